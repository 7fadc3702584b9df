/*
 * Stand-in for the Cytoscape 2.x API (no registry serves Cytoscape 2.x): the host's global state,
 * that is the root graph, the attributes, the networks with their views, the current network and
 * the desktop. Only the members the ETA plugin calls, with plain state and a plain look.
 */
package cytoscape;

import cytoscape.data.CyAttributes;
import cytoscape.view.CyNetworkView;
import cytoscape.view.CytoscapeDesktop;
import cytoscape.visual.VisualMappingManager;

import ding.view.DGraphView;

import giny.model.Edge;
import giny.model.Node;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Cytoscape {
	private static final CytoscapeRootGraph rootGraph = new CytoscapeRootGraph();
	private static final CyAttributes nodeAttributes = new CyAttributes(), edgeAttributes = new CyAttributes();
	private static final Set<CyNetwork> networks = new LinkedHashSet<CyNetwork>();
	private static final Map<CyNetwork, CyNetworkView> views = new HashMap<CyNetwork, CyNetworkView>();
	private static final VisualMappingManager visualMappingManager = new VisualMappingManager();
	/** Current while no network exists; it is in no network set and has a view that is never shown. */
	private static final CyNetwork nullNetwork = new CyNetwork("0", "");
	private static final CyNetworkView nullNetworkView = new DGraphView(nullNetwork);
	private static CyNetwork currentNetwork = nullNetwork;
	private static CytoscapeDesktop desktop;
	private static int networkCount = 0;

	public static CytoscapeRootGraph getRootGraph() {
		return rootGraph;
	}

	public static CyAttributes getNodeAttributes() {
		return nodeAttributes;
	}

	public static CyAttributes getEdgeAttributes() {
		return edgeAttributes;
	}

	public static VisualMappingManager getVisualMappingManager() {
		return visualMappingManager;
	}

	public static synchronized CytoscapeDesktop getDesktop() {
		if (desktop == null) desktop = new CytoscapeDesktop();
		return desktop;
	}

	public static CyNode getCyNode(String identifier) {
		return getCyNode(identifier, false);
	}

	/**
	 * The one node of that identifier for the whole run; null when absent and create is false.
	 */
	public static CyNode getCyNode(String identifier, boolean create) {
		return rootGraph.getNode(identifier, create);
	}

	/**
	 * The edge joining a and b in either direction with that attribute value, else a new edge
	 * from a to b when create is true, else null.
	 */
	public static CyEdge getCyEdge(Node a, Node b, String attribute, Object value, boolean create) {
		for (String id : new String[] {edgeId(a, value, b), edgeId(b, value, a)}) {
			CyEdge edge = rootGraph.getEdge(id);
			if (edge != null && value.equals(edgeAttributes.getAttribute(id, attribute))) return edge;
		}
		if (!create) return null;
		CyEdge edge = rootGraph.createEdge(a, b, edgeId(a, value, b));
		edgeAttributes.setAttribute(edge.getIdentifier(), attribute, value.toString());
		return edge;
	}

	private static String edgeId(Node source, Object value, Node target) {
		return source.getIdentifier() + " (" + value + ") " + target.getIdentifier();
	}

	public static Set<CyNetwork> getNetworkSet() {
		return networks;
	}

	/**
	 * The new network becomes the current one.
	 */
	public static CyNetwork createNetwork(String title, boolean createView) {
		CyNetwork network = new CyNetwork(String.valueOf(++networkCount), title);
		networks.add(network);
		currentNetwork = network;
		if (createView) createNetworkView(network, title);
		return network;
	}

	public static CyNetwork createNetwork(Collection<? extends Node> nodes, Collection<? extends Edge> edges, String title) {
		CyNetwork network = createNetwork(title, false);
		for (Node node : nodes) network.addNode(node);
		for (Edge edge : edges) network.addEdge(edge);
		return network;
	}

	/**
	 * Shows the new view in the desktop and makes it current.
	 */
	public static CyNetworkView createNetworkView(CyNetwork network, String title) {
		DGraphView view = new DGraphView(network);
		views.put(network, view);
		getDesktop().getNetworkViewManager().showView(view, network.getTitle());
		setCurrentNetworkView(view);
		return view;
	}

	/**
	 * Called when the user activates a view.
	 */
	public static void setCurrentNetworkView(CyNetworkView view) {
		currentNetwork = view.getNetwork();
	}

	public static CyNetwork getCurrentNetwork() {
		return currentNetwork;
	}

	/**
	 * The current network's view; a network that has none gets one shown.
	 */
	public static CyNetworkView getCurrentNetworkView() {
		if (currentNetwork == nullNetwork) return nullNetworkView;
		CyNetworkView view = views.get(currentNetwork);
		return view != null ? view : createNetworkView(currentNetwork, currentNetwork.getTitle());
	}

	/**
	 * Redraws every view, after a change of the attributes or the style it shows.
	 */
	public static void updateViews() {
		for (CyNetworkView view : views.values()) view.updateView();
	}
}
