/*
 * Stand-in for the Cytoscape 2.x API (giny): a node of the root graph.
 */
package giny.model;

public interface Node {
	String getIdentifier();
	int getRootGraphIndex();
}
