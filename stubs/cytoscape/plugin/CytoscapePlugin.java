/*
 * Stand-in for the Cytoscape 2.x API: the base of a plugin, constructed by the host at start.
 */
package cytoscape.plugin;

public abstract class CytoscapePlugin {
	/**
	 * Called when the host closes.
	 */
	public void onCytoscapeExit() {
	}
}
