/*
 * Stand-in for the Cytoscape 2.x API: a node, one per identifier for the whole run.
 */
package cytoscape;

import giny.model.Node;

public class CyNode implements Node {
	private final String identifier;
	private final int index;

	CyNode(String identifier, int index) {
		this.identifier = identifier;
		this.index = index;
	}

	public String getIdentifier() {
		return identifier;
	}

	public int getRootGraphIndex() {
		return index;
	}

	public String toString() {
		return identifier;
	}
}
