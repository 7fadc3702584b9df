/*
 * Prints to standard output each unannotated node of the current network that passes a chain of
 * filters, then prints their count. A node counts only if it is not excluded: it needs two or more
 * neighbours, a prediction with the top confidence label, no annotated neighbour, and no EC-like
 * number on a fetched web page. Its connected component must also hold at least 5 nodes, at least
 * 3 of them annotated. getConnectedNodes builds an undirected adjacency map lazily, both component
 * walks read it, and their results are cached per node id.
 */
package eta.action;

import cytoscape.Cytoscape;
import cytoscape.util.CytoscapeAction;

import eta.ETAConstants;

import giny.model.Edge;
import giny.model.Node;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.FetchUrl;

public class InterestingNodeFinder extends CytoscapeAction {

    private static final double TEMPLATEMATCHDISTANCE = 2.5;
	public InterestingNodeFinder() {
        super("find interesting nodes");
        setPreferredMenu(ETAConstants.MENU_NAME);
    }
	
	public void actionPerformed(ActionEvent actionEvent) {
		// the neighbours and counts of an earlier run may be of another network
		connections = null;
		knownNetworkSize.clear();
		knownAnnotationInSubnetwork.clear();
		int[] originalArray = Cytoscape.getCurrentNetwork().getNodeIndicesArray();
		int count = 0;
		for (int x : originalArray) {
			Node node = Cytoscape.getCurrentNetwork().getNode(x);
			if (node.getIdentifier().equals("2gpzC")) {
				System.out.println("blah");
			}
			// The order of checks matters: isExcluded fills the connections map, which
			// the two subnetwork counts read, and short-circuiting guarantees it has run first.
			if (!isAnnotated(node) && !isExcluded(node) && annotationsInSubnetwork(node) >= 3 && subnetworkSize(node) >= 5) {
					count++;
					System.out.println(node.getIdentifier());
			}
		}
		System.out.println(count);
	}

	
	/**
	 * One walk stores the size under every node it reached, so each component is walked only once
	 * per run.
	 */
	Map<String,Integer> knownNetworkSize = new HashMap<String, Integer>();
	/**
	 * Example: for a component A–B–C, the first call from A walks three nodes and stores 3 for A,
	 * B and C, so later calls for B or C return at once.
	 */
	private int subnetworkSize(Node node) {
		if (knownNetworkSize.containsKey(node.getIdentifier())) {
			return knownNetworkSize.get(node.getIdentifier());
		}
		Set<String> visited = new HashSet<String>();
		int size = subnetworkSize(node.getIdentifier(), visited);
		for (String id : visited) {
			knownNetworkSize.put(id, size);
		}
		return size;
	}

	/**
	 * Visited nodes return 0, so cycles count each node once. Every node reached through an edge
	 * has an entry in connections, and the start node already passed hasTooFewConnections.
	 */
	private int subnetworkSize(String nodeid, Set<String> visited) {
		if (visited.contains(nodeid)) {
			return 0;
		}
		int retval = 1;
		visited.add(nodeid);
		for (String connection: connections.get(nodeid)) {
			retval += subnetworkSize(connection, visited);
		}
		return retval;
	}

	Map<String,Integer> knownAnnotationInSubnetwork = new HashMap<String, Integer>();
	
	private int annotationsInSubnetwork(Node node) {
		if (knownAnnotationInSubnetwork.containsKey(node.getIdentifier())) {
			return knownAnnotationInSubnetwork.get(node.getIdentifier());
		}
		Set<String> visited = new HashSet<String>();
		int annotationscount = annotationsInSubnetwork(node.getIdentifier(),visited);
		for (String visitedid : visited) {
			knownAnnotationInSubnetwork.put(visitedid,annotationscount);
		}
		return annotationscount;
	}

	/**
	 * Counts the component's nodes whose original value is not blank, using the same visited-set
	 * walk as the size count.
	 */
	private int annotationsInSubnetwork(String nodeid, Set<String> visited) {
		if (visited.contains(nodeid)) {
			return 0;
		}
		int retval = 0;
		visited.add(nodeid);
		Object attribute = Cytoscape.getNodeAttributes().getAttribute(nodeid, ETAConstants.ORIGINAL_VALUE_TITLE);
		if (attribute != null) {
			if (!((String)attribute).trim().equals("")) {
				retval++;
			}
		}
		Set<String> myconnections = connections.get(nodeid);
		for (String connection : myconnections) {
			retval += annotationsInSubnetwork(connection, visited);
		}
		return retval;
	}

	/**
	 * The checks run cheapest first, so the web fetch happens only for nodes that pass all the
	 * others. The first four characters of the identifier are used as the entry id.
	 */
	private boolean isExcluded(Node node) {
		Set<String> connectedNodes = getConnectedNodes(node);
		if (hasTooFewConnections(connectedNodes)) {
			return true;
		}
		if (noPredictionOrLowZscore(node)) {
			return true;
		}
		for (String nodeid : connectedNodes) {
			if (isAnnotated(Cytoscape.getCyNode(nodeid))) {
					return true;
			}
		}
		if (hasKnownEC(node.getIdentifier().substring(0, 4))) {
			return true;
		}
		return false;
	}

	private boolean noPredictionOrLowZscore(Node node) {
		String prediction = (String)Cytoscape.getNodeAttributes().getAttribute(node.getIdentifier(),ETAConstants.DIFFUSION_RESULT_NAME);
		if (prediction == null || prediction.trim().equals("")) {
			return true;
		}
		String zscore = (String)Cytoscape.getNodeAttributes().getAttribute(node.getIdentifier(),ETAConstants.CONFIDENCE_NAME);
		// Reads the confidence attribute and passes only nodes whose label equals the one
		// ETAConstants gives for a z-score of 500.
		if (!zscore.equals(ETAConstants.getZScoreQualityString(500.0))) {
			return true;
		}
		return false;
	}


	private boolean hasTooFewConnections(Set<String> connectedNodes) {
		// Null means no edge touches the node; a single distinct neighbour also excludes it.
		if (connectedNodes == null || connectedNodes.size() < 2) {
			return true;
		}
		return false;
	}


	Pattern pattern = Pattern.compile(".*[0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}.*");
	// looks up the PDBsum page of the entry and checks it for an EC number outside the CATH lines
	private boolean hasKnownEC(String pdbid) {
		String page = FetchUrl.fetchURL("http://www.ebi.ac.uk/thornton-srv/databases/cgi-bin/pdbsum/GetPage.pl?pdbcode=" + pdbid,true, 5);
		String[] split = page.split("\n");
		for (String line : split) {
			Matcher matcher = pattern.matcher(line);
			// A line counts only if it is EC-like and does not contain "CATH" in any letter case.
			if (matcher.matches() && !line.toUpperCase().contains("CATH")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null until the first getConnectedNodes call of a run; actionPerformed resets it so each run
	 * rebuilds it from the current network.
	 */
	Map<String, Set<String>> connections;
	private Set<String> getConnectedNodes(Node node) {
		if (connections == null) {
			loadConnections();
		}
		return connections.get(node.getIdentifier());
	}


	/**
	 * Each edge is stored in both directions, so lookups ignore edge direction, and a self-loop
	 * puts a node in its own neighbour set.
	 */
	private void loadConnections() {
		int[] edgeIndicesArray = Cytoscape.getCurrentNetwork().getEdgeIndicesArray();
		for (int edgeindex : edgeIndicesArray) {
			Edge edge = Cytoscape.getCurrentNetwork().getEdge(edgeindex);
			addEdge(edge.getSource().getIdentifier(), edge.getTarget().getIdentifier());
			addEdge(edge.getTarget().getIdentifier(), edge.getSource().getIdentifier());
		}	
	}


	private void addEdge(String identifier, String identifier2) {
		if (connections == null) {
			connections = new HashMap<String, Set<String>>();
		}
		Set<String> neighbours = connections.get(identifier);
		if (neighbours == null) {
			neighbours = new HashSet<String>();
			connections.put(identifier,neighbours);
		}
		neighbours.add(identifier2);
		
	}


	private boolean isAnnotated(Node node) {
		String attribute = (String)Cytoscape.getNodeAttributes().getAttribute(node.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE);
		// A value that is only whitespace counts as unannotated.
		return attribute != null && !attribute.trim().equals("");
	}
}
