/*
 * Stand-in for the Cytoscape 2.x API: a directed edge between two nodes.
 */
package cytoscape;

import giny.model.Edge;
import giny.model.Node;

public class CyEdge implements Edge {
	private final String identifier;
	private final Node source, target;
	final int index;

	CyEdge(String identifier, Node source, Node target, int index) {
		this.identifier = identifier;
		this.source = source;
		this.target = target;
		this.index = index;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Node getSource() {
		return source;
	}

	public Node getTarget() {
		return target;
	}
}
