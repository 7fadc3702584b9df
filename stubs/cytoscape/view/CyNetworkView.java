/*
 * Stand-in for the Cytoscape 2.x API: a shown network with node positions.
 */
package cytoscape.view;

import cytoscape.CyNetwork;
import cytoscape.CyNode;
import cytoscape.layout.CyLayoutAlgorithm;

import giny.model.Node;
import giny.view.NodeView;

import javax.swing.JComponent;

public interface CyNetworkView {
	CyNetwork getNetwork();
	NodeView getNodeView(Node node);
	int[] getSelectedNodeIndices();
	void setSelected(CyNode[] nodes);
	void applyLayout(CyLayoutAlgorithm layout);
	void redrawGraph(boolean layout, boolean vizmap);
	void updateView();
	/**
	 * This stub returns nothing, while Cytoscape's GraphView.addNodeView returns the new NodeView.
	 */
	void addNodeView(int nodeIndex);
	void showGraphObject(Object graphObject);
	JComponent getComponent();
}
