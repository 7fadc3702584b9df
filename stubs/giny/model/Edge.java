/*
 * Stand-in for the Cytoscape 2.x API (giny): a directed edge of the root graph.
 */
package giny.model;

public interface Edge {
	String getIdentifier();
	Node getSource();
	Node getTarget();
}
