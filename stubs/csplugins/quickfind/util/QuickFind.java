/*
 * Stand-in for the Cytoscape 2.x QuickFind: an index of node identifiers by network.
 */
package csplugins.quickfind.util;

import cytoscape.CyNetwork;
import cytoscape.task.TaskMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuickFind {
	private final List<QuickFindListener> listeners = new ArrayList<QuickFindListener>();
	private final Map<CyNetwork, Set<String>> index = new HashMap<CyNetwork, Set<String>>();

	public void addQuickFindListener(QuickFindListener listener) {
		listeners.add(listener);
	}

	public QuickFindListener[] getQuickFindListeners() {
		return listeners.toArray(new QuickFindListener[listeners.size()]);
	}

	/**
	 * Indexes the network's node identifiers anew and tells the listeners.
	 */
	public void addNetwork(CyNetwork network, TaskMonitor monitor) {
		monitor.setStatus("Indexing " + network.getTitle());
		Set<String> ids = new HashSet<String>();
		for (int i : network.getNodeIndicesArray()) ids.add(network.getNode(i).getIdentifier());
		index.put(network, ids);
		monitor.setPercentCompleted(100);
		for (QuickFindListener listener : getQuickFindListeners()) listener.networkAddedToIndex(network);
	}
}
