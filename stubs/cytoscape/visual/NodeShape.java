/*
 * Stand-in for the Cytoscape 2.x API: node shapes.
 */
package cytoscape.visual;

public enum NodeShape {
	ELLIPSE
}
