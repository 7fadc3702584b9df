/*
 * Stand-in for the Cytoscape 2.x attribute browser: what a browser lists.
 */
package browser;

public enum DataObjectType {
	NODES, EDGES
}
