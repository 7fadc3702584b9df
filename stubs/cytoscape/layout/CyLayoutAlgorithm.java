/*
 * Stand-in for the Cytoscape 2.x API: a layout places the nodes of a view.
 */
package cytoscape.layout;

import cytoscape.view.CyNetworkView;

public interface CyLayoutAlgorithm {
	void doLayout(CyNetworkView view);
}
