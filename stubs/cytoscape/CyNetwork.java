/*
 * Stand-in for the Cytoscape 2.x API: a network is a set of root graph nodes and edges with its
 * own node selection; each selection change is sent to the select listeners.
 */
package cytoscape;

import cytoscape.data.SelectEvent;
import cytoscape.data.SelectEventListener;

import giny.model.Edge;
import giny.model.Node;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CyNetwork {
	private final String identifier, title;
	private final Set<Integer> nodes = new LinkedHashSet<Integer>(), edges = new LinkedHashSet<Integer>();
	private final Set<Node> selected = new LinkedHashSet<Node>();
	private final List<SelectEventListener> listeners = new ArrayList<SelectEventListener>();

	CyNetwork(String identifier, String title) {
		this.identifier = identifier;
		this.title = title;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getTitle() {
		return title;
	}

	public void addNode(Node node) {
		nodes.add(node.getRootGraphIndex());
	}

	public void addEdge(Edge edge) {
		addNode(edge.getSource());
		addNode(edge.getTarget());
		edges.add(((CyEdge) edge).index);
	}

	public boolean containsNode(Node node) {
		return nodes.contains(node.getRootGraphIndex());
	}

	void removeIndex(int index) {
		nodes.remove(index);
		edges.remove(index);
		selected.remove(Cytoscape.getRootGraph().getNode(index));
	}

	public int getNodeCount() {
		return nodes.size();
	}

	public int[] getNodeIndicesArray() {
		return toArray(nodes);
	}

	public int[] getEdgeIndicesArray() {
		return toArray(edges);
	}

	private static int[] toArray(Set<Integer> indices) {
		int[] retval = new int[indices.size()];
		int x = 0;
		for (int i : indices) retval[x++] = i;
		return retval;
	}

	public CyNode getNode(int index) {
		return nodes.contains(index) ? Cytoscape.getRootGraph().getNode(index) : null;
	}

	public CyEdge getEdge(int index) {
		return edges.contains(index) ? Cytoscape.getRootGraph().getEdge(index) : null;
	}

	public List<Node> nodesList() {
		List<Node> retval = new ArrayList<Node>();
		for (int i : nodes) retval.add(getNode(i));
		return retval;
	}

	/**
	 * The edges of this network that end at the node (incoming) or start at it (outgoing). Every
	 * edge is directed, so the undirected flag adds none.
	 */
	public int[] getAdjacentEdgeIndicesArray(int node, boolean undirected, boolean incoming, boolean outgoing) {
		Set<Integer> retval = new LinkedHashSet<Integer>();
		for (int i : edges) {
			Edge edge = getEdge(i);
			if ((incoming && edge.getTarget().getRootGraphIndex() == node)
					|| (outgoing && edge.getSource().getRootGraphIndex() == node)) retval.add(i);
		}
		return toArray(retval);
	}

	/**
	 * The edges of this network with both ends among the given nodes.
	 */
	public int[] getConnectingEdgeIndicesArray(int[] nodeIndices) {
		List<Node> list = new ArrayList<Node>();
		for (int i : nodeIndices) list.add(Cytoscape.getRootGraph().getNode(i));
		Set<Integer> retval = new LinkedHashSet<Integer>();
		for (Edge edge : getConnectingEdges(list)) retval.add(((CyEdge) edge).index);
		return toArray(retval);
	}

	public List<Edge> getConnectingEdges(List<? extends Node> nodeList) {
		List<Edge> retval = new ArrayList<Edge>();
		for (int i : edges) {
			Edge edge = getEdge(i);
			if (nodeList.contains(edge.getSource()) && nodeList.contains(edge.getTarget())) retval.add(edge);
		}
		return retval;
	}

	public int getEdgeCount(Node from, Node to, boolean countUndirectedEdges) {
		int count = 0;
		for (int i : edges) {
			Edge edge = getEdge(i);
			if (edge.getSource() == from && edge.getTarget() == to) count++;
		}
		return count;
	}

	public Set<Node> getSelectedNodes() {
		return new LinkedHashSet<Node>(selected);
	}

	/**
	 * Only nodes of this network can be selected; a change is sent to every select listener.
	 */
	public void setSelectedNodeState(Node node, boolean state) {
		if (!containsNode(node) || (state ? !selected.add(node) : !selected.remove(node))) return;
		SelectEvent event = new SelectEvent(this);
		for (SelectEventListener listener : new ArrayList<SelectEventListener>(listeners)) {
			listener.onSelectEvent(event);
		}
	}

	public void addSelectEventListener(SelectEventListener listener) {
		listeners.add(listener);
	}
}
