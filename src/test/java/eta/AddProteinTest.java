package eta;

import static eta.NetworkJobsTest.fire;
import static eta.TestSupport.attr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cytoscape.CyNetwork;
import cytoscape.Cytoscape;

import eta.action.AddNodeMenuAction;
import eta.action.InterestingNodeFinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

public class AddProteinTest {

	@Test
	public void submittedProteinsAreAddedWithEdgesToTheChainsTheyMatch() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EtaServer.java",
				String.valueOf(port), "stubs/eta-server-files").redirectErrorStream(true).start();
		try {
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
			TestSupport.importBundledNetwork();
			fire(new eta.action.RunDiffusion());
			fire(new InterestingNodeFinder());

			List<String> messages = TestSupport.answerAfter(9000, "Add these to Network", "OK");
			fire(new AddNodeMenuAction());
			CyNetwork network = Cytoscape.getCurrentNetwork();
			assertEquals(18, network.getNodeCount());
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
		} finally {
			server.destroy();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void withoutTheServersItSaysItCannotConnect() {
		TestSupport.importBundledNetwork();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		try {
			List<String> messages = TestSupport.answer("OK");
			fire(new AddNodeMenuAction());
			assertTrue(messages.get(0).contains("unable to connect to the internet"));
			assertEquals(16, Cytoscape.getCurrentNetwork().getNodeCount());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
