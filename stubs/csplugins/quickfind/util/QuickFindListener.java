/*
 * Stand-in for the Cytoscape 2.x QuickFind: told when a network's index is rebuilt.
 */
package csplugins.quickfind.util;

import cytoscape.CyNetwork;

public interface QuickFindListener {
	void networkAddedToIndex(CyNetwork network);
}
