/*
 * Stand-in for the Cytoscape 2.x API: the visual properties a style can set.
 */
package cytoscape.visual;

public enum VisualPropertyType {
	NODE_FILL_COLOR, NODE_LABEL, NODE_SHAPE, NODE_SIZE, EDGE_LINE_WIDTH
}
