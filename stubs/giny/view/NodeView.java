/*
 * Stand-in for the Cytoscape 2.x API (giny): the position of a node in a network view.
 */
package giny.view;

public interface NodeView {
	double getXPosition();
	double getYPosition();
	void setXPosition(double x);
	void setYPosition(double y);
}
