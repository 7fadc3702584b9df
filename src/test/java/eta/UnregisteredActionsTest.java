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
import eta.action.LoadEtaNetwork;
import eta.action.TestAddNodeMenuAction;
import eta.data.NodeEtaData;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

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
		File file = File.createTempFile("edges", ".txt");
		Files.write(file.toPath(), "0a01A\t0a02A\t0.8\n0a01A\t0b01A\t0.8\n%\n0a01A\t3.4.21.4\n0a02A\t3.4.21.4\n0b01A\t2.7.11.1\n".getBytes());
		TestSupport.answer(file, "No");
		fire(new LoadEtaNetwork());
		assertEquals("ids: 0a01A, 0b01A\n", printed(new EdgeValidator()));
	}

	@Test
	public void buildFromScratchJoinsTheLibraryEntriesThatMatch() {
		fire(new BuildNetworkFromScratch());
		CyNetwork network = Cytoscape.getCurrentNetwork();
		assertEquals(46, network.getNodeCount());
		int joins = 0;
		for (int e : network.getEdgeIndicesArray()) {
			if (network.getEdge(e).getSource() != network.getEdge(e).getTarget()) joins++;
		}
		// each chain also matches itself; the bundled network is a filtered subset of the joins
		assertEquals(47, joins);
		assertEquals(93, network.getEdgeIndicesArray().length);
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
