/*
 * Stand-in for the Cytoscape 2.x API: the root graph that holds every node and edge of the run
 * by index and identifier; networks hold indices into it.
 */
package cytoscape;

import giny.model.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CytoscapeRootGraph {
	private final Map<Integer, CyNode> nodes = new HashMap<Integer, CyNode>();
	private final Map<String, CyNode> nodesById = new HashMap<String, CyNode>();
	private final Map<Integer, CyEdge> edges = new HashMap<Integer, CyEdge>();
	private final Map<String, CyEdge> edgesById = new HashMap<String, CyEdge>();
	private int nextIndex = 1;

	CyNode getNode(String identifier, boolean create) {
		CyNode node = nodesById.get(identifier);
		if (node == null && create) {
			node = new CyNode(identifier, nextIndex++);
			nodes.put(node.getRootGraphIndex(), node);
			nodesById.put(identifier, node);
		}
		return node;
	}

	public CyNode getNode(int index) {
		return nodes.get(index);
	}

	public CyEdge getEdge(int index) {
		return edges.get(index);
	}

	CyEdge getEdge(String identifier) {
		return edgesById.get(identifier);
	}

	CyEdge createEdge(Node source, Node target, String identifier) {
		CyEdge edge = new CyEdge(identifier, source, target, nextIndex++);
		edges.put(edge.index, edge);
		edgesById.put(identifier, edge);
		return edge;
	}

	/**
	 * Removes the node and every edge touching it from the root graph and from every network.
	 */
	public void removeNode(Node node) {
		for (CyEdge edge : new ArrayList<CyEdge>(edges.values())) {
			if (edge.getSource() == node || edge.getTarget() == node) {
				edges.remove(edge.index);
				edgesById.remove(edge.getIdentifier());
				for (CyNetwork network : Cytoscape.getNetworkSet()) network.removeIndex(edge.index);
			}
		}
		for (CyNetwork network : Cytoscape.getNetworkSet()) network.removeIndex(node.getRootGraphIndex());
		nodes.remove(node.getRootGraphIndex());
		nodesById.remove(node.getIdentifier());
	}
}
