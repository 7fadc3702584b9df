/*
 * Stand-in for the Cytoscape 2.x API: told of every selection change of a network.
 */
package cytoscape.data;

public interface SelectEventListener {
	void onSelectEvent(SelectEvent event);
}
