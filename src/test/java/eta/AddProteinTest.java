/*
 * Runs the add-protein and interesting-node actions against a local server process, reached by
 * pointing the HTTP proxy properties at its port. The server starts once for the class, proxy
 * settings are set in each test and cleared after it, and modal dialogs are answered through
 * TestSupport.
 */
package eta;

import static eta.NetworkJobsTest.fire;
import static eta.TestSupport.attr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cytoscape.CyNetwork;
import cytoscape.Cytoscape;

import eta.action.AddNodeMenuAction;
import eta.action.InterestingNodeFinder;
import eta.action.LoadEtaNetwork;
import eta.action.SaveNetwork;
import eta.data.NodeEtaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AddProteinTest {
	private static Process server;
	private static String port;

	@BeforeClass
	public static void startServers() throws Exception {
		// Binding port 0 gets a free port from the system; the socket is closed again so the
		// server process can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = String.valueOf(s.getLocalPort());
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EtaServer.java",
				port, "stubs/eta-server-files").redirectErrorStream(true).start();
		// Blocks until the server prints its first line, with its errors merged into the same
		// stream, so no test starts before that line appears.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServers() {
		server.destroy();
	}

	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	private static void useProxy(String proxyPort) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", proxyPort);
	}

	@Test
	public void submittedProteinsAreAddedWithEdgesToTheChainsTheyMatchAndSavedWithTheNetwork() throws Exception {
		useProxy(port);
		TestSupport.importBundledNetwork();

		// The two answers begin only after 9000 ms; the first dialog lists the chains to add, the
		// second names those that matched nothing.
		List<String> messages = TestSupport.answerAfter(9000, "Add these to Network", "OK");
		fire(new AddNodeMenuAction());
		CyNetwork network = Cytoscape.getCurrentNetwork();
		// Two chains join the 46 of the bundled network: 0n01A, linked by weighted edges only to
		// chains of family 0a, and 0n02A, left without edges.
		assertEquals(48, network.getNodeCount());
		assertEquals("", attr("0n01A", "Known EC"));
		assertEquals("0n01", attr("0n01A", "pdbID"));
		int[] edges = network.getAdjacentEdgeIndicesArray(Cytoscape.getCyNode("0n01A").getRootGraphIndex(), true, true, true);
		assertTrue(edges.length >= 4);
		for (int e : edges) {
			String id = network.getEdge(e).getIdentifier();
			assertTrue(id, id.contains("0a"));
			double weight = Cytoscape.getEdgeAttributes().getDoubleAttribute(id, "Weight");
			assertTrue(weight > 0 && weight <= 1);
		}
		assertEquals(0, network.getAdjacentEdgeIndicesArray(Cytoscape.getCyNode("0n02A").getRootGraphIndex(), true, true, true).length);
		assertTrue(messages.get(0).contains("0n01A\n0n02A"));
		assertTrue(messages.get(1).contains("no matches to the existing network:\n0n02A"));

		// Saving and loading back must keep the added chain's edges and its six-residue template
		// in the node data written beside the network file.
		File file = File.createTempFile("added", ".txt");
		TestSupport.answer(file, "Yes");
		fire(new SaveNetwork());
		TestSupport.answer(file);
		fire(new LoadEtaNetwork());
		CyNetwork loaded = Cytoscape.getCurrentNetwork();
		assertTrue(loaded != network);
		assertEquals(edges.length, loaded.getAdjacentEdgeIndicesArray(Cytoscape.getCyNode("0n01A").getRootGraphIndex(), true, true, true).length);
		assertEquals(6, NodeEtaData.getNetworkETAData(loaded).get("0n01A").getTemplate().getResidueNumbers().size());
	}

	@Test
	public void interestingNodesHaveOnlyUnannotatedNeighboursAndNoEcOnPdbsum() {
		useProxy(port);
		NetworkJobsTest.importAndDiffuse();
		String printed = NetworkJobsTest.printed(new InterestingNodeFinder());
		// the page of 0d06 has a CATH number only
		assertTrue(printed, printed.endsWith("0d06A\n1\n"));
	}

	@Test
	public void withoutTheServersItSaysItCannotConnectAndWithoutTheEtaServerThatItIsDown() {
		TestSupport.importBundledNetwork();
		// A proxy on port 1 makes the connection check fail first, and the dialog says the
		// internet cannot be reached.
		useProxy("1");
		List<String> messages = TestSupport.answer("OK");
		fire(new AddNodeMenuAction());
		assertTrue(messages.get(0).contains("unable to connect to the internet"));

		// the connection check's hosts answer, the ETA server is looked for directly and not found
		useProxy(port);
		System.setProperty("http.nonProxyHosts", "eta-server.example");
		messages = TestSupport.answer("OK");
		fire(new AddNodeMenuAction());
		assertTrue(messages.get(0).contains("server is currently down"));
		assertEquals(46, Cytoscape.getCurrentNetwork().getNodeCount());
	}
}
