package eta;

import static eta.NetworkJobsTest.fire;
import static eta.NetworkJobsTest.printed;
import static eta.TestSupport.attr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cytoscape.CyNetwork;
import cytoscape.Cytoscape;

import eta.action.BuildNetworkFromScratch;
import eta.action.DummyAddNode;
import eta.action.EdgeValidator;
import eta.action.InterestingNodeFinder;
import eta.action.SaveNetwork;
import eta.action.TestAddNodeMenuAction;
import eta.data.NodeEtaData;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import javax.swing.JMenuItem;

import org.junit.Test;

/**
 * The actions that no menu registers, fired as a caller that adds them to the menu would.
 */
public class UnregisteredActionsTest {

	@Test
	public void testAddNodeAddsAnUnannotatedTestNode() {
		TestSupport.importBundledNetwork();
		fire(new TestAddNodeMenuAction());
		assertTrue(Cytoscape.getCurrentNetwork().containsNode(Cytoscape.getCyNode("TEST NODE")));
		assertEquals("", attr("TEST NODE", "Known EC"));
	}

	@Test
	public void edgeValidatorPrintsOnlyTheEdgesWhoseTemplatesDoNotMatchBothWays() throws Exception {
		NetworkJobsTest.load("0a01A\t0a02A\t0.8\n0a01A\t0b01A\t0.8\n%\n0a01A\t3.4.21.4\n0a02A\t3.4.21.4\n0b01A\t2.7.11.1\n");
		assertEquals("ids: 0a01A, 0b01A\n", printed(new EdgeValidator()));
	}

	@Test
	public void buildFromScratchJoinsTheLibraryEntriesThatMatch() throws Exception {
		// as before any network is loaded
		Cytoscape.getNodeAttributes().setAttribute("0e01A", "Known EC", (String) null);
		fire(new BuildNetworkFromScratch());
		CyNetwork network = Cytoscape.getCurrentNetwork();
		assertEquals(46, network.getNodeCount());
		// no chain is joined to itself; the bundled network is a filtered subset of the joins
		assertEquals(47, network.getEdgeIndicesArray().length);

		// the view is set up as a loaded network's is: its focus enables the network-only items
		ETAPlugin.setNetworkOnlyActionsEnabled(false);
		assertEquals(network, Cytoscape.getCurrentNetworkView().getNetwork());
		Component view = Cytoscape.getCurrentNetworkView().getComponent();
		for (FocusListener l : view.getFocusListeners()) l.focusGained(new FocusEvent(view, FocusEvent.FOCUS_GAINED));
		JMenuItem save = PluginStartTest.pluginMenu().getItem(2);
		assertEquals("Save Current Network", save.getText());
		assertTrue(save.isEnabled());
		File file = File.createTempFile("built", ".txt");
		TestSupport.answer(file, "Yes");
		fire(new SaveNetwork());
		// saved with no known EC, which the loader reads back
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("\n0e01A\t\n"));
	}

	@Test
	public void interestingNodeFinderPassesOverAChainWithoutKnownEC() throws Exception {
		NetworkJobsTest.load("0a01A\t0a02A\t0.8\n%\n0a01A\t3.4.21.4\n0a02A\n");
		Cytoscape.getNodeAttributes().setAttribute("0a02A", "Known EC", (String) null);
		assertEquals("0\n", printed(new InterestingNodeFinder()));
	}

	@Test
	public void dummyNodesAreCopiesJoinedToTheChainTheyCopy() {
		TestSupport.importBundledNetwork();
		fire(new DummyAddNode());
		CyNetwork network = Cytoscape.getCurrentNetwork();
		assertTrue(network.getNodeCount() > 46);
		for (Iterator<String> ids = NodeEtaData.getLibraryNodeEtaData().keySet().iterator(); ids.hasNext();) {
			String id = ids.next();
			if (!id.startsWith("newnode")) continue;
			assertFalse(Cytoscape.getCyEdge(Cytoscape.getCyNode(id), Cytoscape.getCyNode(id.substring(7)), "interaction",
					"mutual structural motif match", false) == null);
			// the copies stay out of the other tests' library
			ids.remove();
		}
	}
}
