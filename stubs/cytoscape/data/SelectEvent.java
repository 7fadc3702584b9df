/*
 * Stand-in for the Cytoscape 2.x API: a change of a network's node selection.
 */
package cytoscape.data;

import java.util.EventObject;

public class SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public SelectEvent(Object network) {
		super(network);
	}
}
