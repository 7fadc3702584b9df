/*
 * Drives the plugin's network actions through the host as a user would and checks the resulting
 * networks, attributes, files and messages. Each action runs on the event thread and returns only
 * when done; dialogs it raises are answered by TestSupport's thread, so the answers are queued
 * before the action fires. Most tests start from the bundled network imported and diffused, and
 * small networks are written as text: edge lines of two chains and a weight, a "%" line, then one
 * line per chain with its known EC, if any.
 */
package eta;

import static eta.TestSupport.attr;
import static eta.TestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cytoscape.CyNetwork;
import cytoscape.Cytoscape;
import cytoscape.visual.VisualPropertyType;

import eta.action.ApplyDefaultLayoutMenuAction;
import eta.action.ExportPredictions;
import eta.action.LoadEtaNetwork;
import eta.action.RunDiffusion;
import eta.action.SaveNetwork;
import eta.action.SelectFunction;
import eta.action.ShowNearbyProteinsMenuAction;
import eta.data.NodeEtaData;

import giny.model.Edge;
import giny.model.Node;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.swing.Action;

import org.junit.Test;

import util.ObjectLoader;

public class NetworkJobsTest {

	static CyNetwork importAndDiffuse() {
		TestSupport.importBundledNetwork();
		fire(new RunDiffusion());
		return Cytoscape.getCurrentNetwork();
	}

	/**
	 * The action gets a null event; invokeAndWait makes the call wait until it has finished on the
	 * event thread, including any modal dialog it shows.
	 */
	static void fire(final Action action) {
		onEdt(new Runnable() {
			public void run() {
				action.actionPerformed(null);
			}
		});
	}

	// what the action prints to standard output
	static String printed(final Action action) {
		return printed(new Runnable() {
			public void run() {
				fire(action);
			}
		});
	}

	// what the code prints to standard output
	static String printed(Runnable code) {
		// System.out is swapped for an auto-flushing buffer and restored in finally, so a failing
		// run still leaves output going to the console.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			code.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	// loads a network file of that text, with no saved node data beside it, and gives the messages
	static List<String> load(String network) throws Exception {
		File file = File.createTempFile("network", ".txt");
		Files.write(file.toPath(), network.getBytes());
		// The chooser gets the file and the next dialog the answer "No"; only messages of answered
		// option panes, not of the chooser, fill the returned list.
		List<String> messages = TestSupport.answer(file, "No");
		fire(new LoadEtaNetwork());
		return messages;
	}

	@Test
	public void importColoursLaysOutAndEnablesTheNetworkItems() throws Exception {
		TestSupport.importBundledNetwork();
		CyNetwork network = Cytoscape.getCurrentNetwork();
		assertEquals(46, network.getNodeCount());
		assertEquals(38, network.getEdgeIndicesArray().length);
		assertEquals("3.4.21.4", attr("0a01A", "Known EC"));
		assertEquals("", attr("0a05A", "Known EC"));
		assertEquals("0a05", attr("0a05A", "pdbID"));
		Object grey = Cytoscape.getVisualMappingManager().getVisualStyle().getNodeAppearanceCalculator()
				.getNodeProperty(VisualPropertyType.NODE_FILL_COLOR, "0a05A");
		// A chain whose known EC is empty is filled grey.
		assertEquals(Color.GRAY, grey);
		assertTrue(Cytoscape.getCurrentNetworkView().getNodeView(network.getNode(network.getNodeIndicesArray()[3])).getXPosition() != 0);
		Thread.sleep(1000);
		assertTrue(PluginStartTest.pluginMenu().getItem(0).isEnabled());
	}

	@Test
	public void diffusionPredictsTheFamilyOfUnannotatedChains() {
		importAndDiffuse();
		assertEquals("3.4.21.4", attr("0a05A", "Diffusion Predicted EC"));
		assertEquals("2.7.11.1", attr("0b05A", "Diffusion Predicted EC"));
		assertEquals("1.1.1.1", attr("0c05B", "Diffusion Predicted EC"));
		assertEquals("4.2.1.1", attr("0d06A", "Diffusion Predicted EC"));
		assertEquals("High confidence", attr("0d06A", "Confidence Level"));
		assertEquals("4.05", attr("0a05A", "Z Score"));
		// a chain that matches nothing gets no prediction
		assertEquals("0", attr("0e01A", "Z Score"));
		assertEquals("", attr("0e01A", "Confidence Level"));
	}

	@Test
	public void exportStopsBeforeDiffusionThenWritesAllOrNovelRows() throws Exception {
		// chains that no diffusion has seen
		File file = File.createTempFile("undiffused", ".txt");
		Files.write(file.toPath(), "0y01A\t0y02A\t0.5\n%\n0y01A\t3.4.21.4\n0y02A\n".getBytes());
		File csv = File.createTempFile("predictions", ".csv");
		csv.delete();
		// Answers in order: the network file, "No", the export file, "OK"; file answers add no
		// message, so messages.get(1) is the text of the dialog answered "OK".
		List<String> messages = TestSupport.answer(file, "No", csv, "OK");
		fire(new LoadEtaNetwork());
		fire(new ExportPredictions(false));
		assertTrue(messages.get(1).contains("you must run diffusion"));

		importAndDiffuse();
		TestSupport.answer(csv, "Yes");
		fire(new ExportPredictions(false));
		List<String> all = Files.readAllLines(csv.toPath());
		assertEquals("Pdb Id,Predicted EC Number,Original EC,Prediction Confidence,Prediction Zscore", all.get(0));
		assertEquals(23, all.size());
		assertTrue(all.contains("0a05A,3.4.21.4,Originally unannotated,High confidence,4.05"));

		TestSupport.answer(csv, "Yes");
		fire(new ExportPredictions(true));
		List<String> novel = Files.readAllLines(csv.toPath());
		// With novel predictions only, 7 rows remain beside the header, and each is a chain whose
		// original EC was empty.
		assertEquals(8, novel.size());
		for (String row : novel.subList(1, 8)) assertTrue(row, row.contains("Originally unannotated"));
	}

	@Test
	public void savedNetworkLoadsBackWithItsEdgesWeightsAndKnownEC() throws Exception {
		CyNetwork saved = importAndDiffuse();
		File file = File.createTempFile("network", ".txt");
		TestSupport.answer(file, "Yes");
		fire(new SaveNetwork());
		// Saving writes the node data next to the network file, under its name with ".backbonedat"
		// appended.
		assertTrue(new File(file + ".backbonedat").isFile());

		TestSupport.answer(file);
		fire(new LoadEtaNetwork());
		CyNetwork loaded = Cytoscape.getCurrentNetwork();
		assertTrue(loaded != saved);
		// Node indices are compared as text, so the loaded network must hold the same nodes in the
		// same order.
		assertEquals(Arrays.toString(saved.getNodeIndicesArray()), Arrays.toString(loaded.getNodeIndicesArray()));
		assertEquals(edges(saved), edges(loaded));
		// Show Templates looks a chain up in the library, then in each network's data
		NodeEtaData.pdbToEtaData = null;
		assertEquals(6, NodeEtaData.getBackboneFor("0a01A").getTemplate().getResidueNumbers().size());
		// Diffusion on the loaded network must give 0b05A the prediction it had before saving.
		fire(new RunDiffusion());
		assertEquals("2.7.11.1", attr("0b05A", "Diffusion Predicted EC"));
	}

	/**
	 * Each edge becomes "id weight sourceKnownEC" in a sorted set, so two networks compare equal
	 * whatever the order of their edge arrays.
	 */
	private static String edges(CyNetwork network) {
		TreeSet<String> retval = new TreeSet<String>();
		for (int i : network.getEdgeIndicesArray()) {
			Edge edge = network.getEdge(i);
			retval.add(edge.getIdentifier() + " " + Cytoscape.getEdgeAttributes().getDoubleAttribute(edge.getIdentifier(), "Weight")
					+ " " + attr(edge.getSource().getIdentifier(), "Known EC"));
		}
		return retval.toString();
	}

	@Test
	public void duplicateEdgeLinesKeepOneEdgeWithTheLargerWeight() throws Exception {
		// Trace: 0x01A to 0x02A at 0.3 and the reversed pair at 0.7 leave one edge weighing 0.7;
		// the file also holds a self-loop line, and the first message reports an error loading the
		// file while both chains and that edge remain.
		List<String> messages = load("0x01A\t0x02A\t0.3\n0x02A\t0x01A\t0.7\n0x01A\t0x01A\t1.0\n%\n0x01A\t3.4.21.4\n0x02A\n");
		assertTrue(messages.get(0).startsWith("Error loading file"));
		CyNetwork network = Cytoscape.getCurrentNetwork();
		assertEquals(2, network.getNodeCount());
		assertEquals(1, network.getEdgeIndicesArray().length);
		String edge = network.getEdge(network.getEdgeIndicesArray()[0]).getIdentifier();
		assertEquals(0.7, Cytoscape.getEdgeAttributes().getDoubleAttribute(edge, "Weight"), 0);
		assertEquals("", attr("0x02A", "Known EC"));
	}

	@Test
	public void loadGivesEachNewECClassItsColourAndLeavesOthersUncoloured() throws Exception {
		TestSupport.importBundledNetwork();
		// 0x05A's fill must be a colour other than grey, and the current view must show the three
		// loaded chains.
		load("0x05A\t0x07A\t0.5\n0x07A\t0x08A\t0.5\n%\n0x05A\t5.1.1.1\n0x07A\t7.1.1.1\n0x08A\t3.-.-.-\n");
		Object fill = Cytoscape.getVisualMappingManager().getVisualStyle().getNodeAppearanceCalculator()
				.getNodeProperty(VisualPropertyType.NODE_FILL_COLOR, "0x05A");
		assertTrue(String.valueOf(fill), fill instanceof Color && !Color.GRAY.equals(fill));
		assertEquals(3, Cytoscape.getCurrentNetworkView().getNetwork().getNodeCount());
	}

	@Test
	public void savedNodeDataOfAnotherClassIsRefused() throws Exception {
		File file = File.createTempFile("network", ".txt");
		Files.write(file.toPath(), "0x01A\t0x02A\t0.5\n%\n0x01A\n0x02A\n".getBytes());
		HashMap<String, Object> data = new HashMap<String, Object>();
		// A Date stored under a chain id where node data belongs makes loading fail with a message
		// naming that class, and no node data is kept.
		data.put("0x01A", new Date());
		ObjectLoader.saveObject(data, file + ".backbonedat");
		List<String> messages = TestSupport.answer(file, "No");
		fire(new LoadEtaNetwork());
		assertTrue(messages.get(0), messages.get(0).startsWith("Error loading file: java.util.Date"));
		assertTrue(NodeEtaData.getNetworkETAData(Cytoscape.getCurrentNetwork()).isEmpty());
	}

	@Test
	public void influencingProteinsOpenANetworkOfTheReachedNodes() {
		CyNetwork network = importAndDiffuse();
		List<String> messages = TestSupport.answer("OK");
		fire(new ShowNearbyProteinsMenuAction());
		assertTrue(messages.get(0).contains("Please select at least one node."));

		// The new network becomes current, which is how the test reads it back; only the seed
		// chain stays selected in it.
		network.setSelectedNodeState(Cytoscape.getCyNode("0b02A"), true);
		fire(new ShowNearbyProteinsMenuAction());
		CyNetwork nearby = Cytoscape.getCurrentNetwork();
		assertEquals("Nearby Proteins to ...", nearby.getTitle());
		assertEquals(5, nearby.getNodeCount());
		assertEquals(10, nearby.getEdgeIndicesArray().length);
		assertEquals(Arrays.asList((Node) Cytoscape.getCyNode("0b02A")), Arrays.asList(nearby.getSelectedNodes().toArray()));
	}

	@Test
	public void selectFunctionSelectsExactlyTheNodesOfThatEC() {
		CyNetwork network = importAndDiffuse();
		network.setSelectedNodeState(Cytoscape.getCyNode("0c01A"), true);
		TestSupport.answer("2.7.11.1");
		fire(new SelectFunction());
		TreeSet<String> selected = new TreeSet<String>();
		for (Node node : network.getSelectedNodes()) selected.add(node.getIdentifier());
		assertEquals("[0b01A, 0b02A, 0b03A, 0b05A]", selected.toString());
	}

	@Test
	public void defaultLayoutPlacesEveryNode() {
		CyNetwork network = importAndDiffuse();
		for (int i : network.getNodeIndicesArray()) {
			// Every x is set to 0 first, so any node the layout skips is counted as unplaced.
			Cytoscape.getCurrentNetworkView().getNodeView(network.getNode(i)).setXPosition(0);
		}
		fire(new ApplyDefaultLayoutMenuAction());
		int placed = 0;
		for (int i : network.getNodeIndicesArray()) {
			if (Cytoscape.getCurrentNetworkView().getNodeView(network.getNode(i)).getXPosition() != 0) placed++;
		}
		assertEquals(network.getNodeCount(), placed);
	}
}
