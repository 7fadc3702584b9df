package eta.action;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

import cytoscape.CyNetwork;
import cytoscape.Cytoscape;
import cytoscape.layout.CyLayoutAlgorithm;
import cytoscape.layout.CyLayouts;
import cytoscape.util.CytoscapeAction;
import cytoscape.view.CyNetworkView;

import eta.ETAConstants;
import eta.GraphDiffusion;

import giny.model.Edge;
import giny.model.Node;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Menu action that spreads a diffusion out from the selected nodes across their connected
 * component. It then opens a new network holding up to 20 of the nodes the diffusion reached.
 */
public class ShowNearbyProteinsMenuAction extends CytoscapeAction {
	private static final long serialVersionUID = 1L;

	public ShowNearbyProteinsMenuAction() {
		super("Show Influencing Proteins");
		setPreferredMenu(ETAConstants.MENU_NAME);
		// Starts disabled, so the menu item does nothing until the action is enabled.
		setEnabled(false);
	}

	@SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent actionEvent) {
		// Counted over the whole current network, not just the component. A node is counted only
		// when its "Known EC" attribute is exactly "". A node with no such attribute is not
		// counted.
		final int unannotatedCount = countUnannotated();
		try {

			//figure out which nodes are selected
			int[] selectedNodes = Cytoscape.getCurrentNetworkView().getSelectedNodeIndices();

			//basic validation
			if (selectedNodes.length == 0) {
				JOptionPane.showMessageDialog(Cytoscape.getDesktop(),
						"Please select at least one node.");
				return;
			}

			//get the entire connected graph containing selected nodes, as a list of indices
			List<Integer> connectedNodeIndexes = getNodesConnectedTo(selectedNodes);

			//create the weight matrix
			DoubleMatrix2D weights = makeWeightMatrix(Cytoscape.getCurrentNetwork(), connectedNodeIndexes);

			/*
			 * For the GraphDiffusion to do its work, we need the unique labels,
			 * which are {"start"}, and one label per node: "start" for selected
			 * nodes and "" for the rest.  The labels parallel the rows of weights.
			 */

			List<String> uniqueLabelsList = new ArrayList<String>();
			uniqueLabelsList.add("start");

			List<String> labelsList = new ArrayList<String>();
			for (int i : connectedNodeIndexes) {
				if (arrayContains(selectedNodes, i)) {
					labelsList.add("start");
				} else {
					labelsList.add("");
				}
			}

			//need to convert the nodes/indices to work in weightmatrix (subselection)
			List<Integer> selectedIndexesInWeightMatrix = new ArrayList<Integer>();
			List<Node> origSelectedNodes = new ArrayList<Node>();
			for (int i : selectedNodes) {
				origSelectedNodes.add(Cytoscape.getCurrentNetwork().getNode(i));

				// The position in connectedNodeIndexes is the row and column of that node in the
				// weight matrix.
				if (connectedNodeIndexes.contains(i)) {
					//this node is in this connected network ...
					selectedIndexesInWeightMatrix.add(connectedNodeIndexes.indexOf(i));
				}
			}

			GraphDiffusion diffuser =  new GraphDiffusion(weights);
			GraphDiffusion.DiffusionResult predictions = diffuser.predict(selectedIndexesInWeightMatrix, uniqueLabelsList, labelsList,unannotatedCount);

			/* Make a list of the nodes reached by the diffusion, at most 20.
			 * DiffusionResult gives us the distances,
			 * connectedNodeIndices gives us the nodes again.
			 */
			List<Node> nearbyNodes = new ArrayList<Node>();
			// Position i in nodeDistances is read as row i of the weight matrix, so it maps back
			// through connectedNodeIndexes.
			for (int diffusionIndex = 0; diffusionIndex < predictions.nodeDistances.size(); diffusionIndex++) {
				double dist = predictions.nodeDistances.get(diffusionIndex);
				int cyIndex = connectedNodeIndexes.get(diffusionIndex);
				// Distances at or below 1e-4 count as not reached.
				if (dist > 1e-4) {
					nearbyNodes.add(Cytoscape.getCurrentNetwork().getNode(cyIndex));
					// The cap keeps the first 20 reached nodes in traversal order, not the 20
					// closest.
					if (nearbyNodes.size() >= 20) {
						break;
					}
				}
			}

			// Create a new network with the nearby nodes and the edges between them.
			// Then, lay it out with the force directed layout.

			List nearbyEdges = Cytoscape.getCurrentNetwork().getConnectingEdges(nearbyNodes);

			CyNetwork subnet = Cytoscape.createNetwork(nearbyNodes, nearbyEdges, "Nearby Proteins to ...");

			CyNetworkView viewnetwork = Cytoscape.createNetworkView(subnet,
					"subnetwork");

			CyLayoutAlgorithm layout = CyLayouts.getLayout("force-directed");
			viewnetwork.applyLayout(layout);

			// The nodes selected in the source network are selected again in the new subnetwork.
			for (Node node : origSelectedNodes) {
				subnet.setSelectedNodeState(node, true);
			}

		} catch (Exception e) {
			JOptionPane.showMessageDialog(Cytoscape.getDesktop(),
					"Error adding node: " + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Returns how many nodes in the current network have an empty "Known EC" value.
	 */
	private int countUnannotated() {
		int count = 0;
		for (int nodeIndex : Cytoscape.getCurrentNetwork().getNodeIndicesArray()) {
			Node n = Cytoscape.getCurrentNetwork().getNode(nodeIndex);
			String ec =  Cytoscape.getNodeAttributes().getStringAttribute(n.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE);
			if ("".equals(ec))
				count++;
		}
		return count;
	}

	private boolean arrayContains(int[] selectedNodes, int i) {
		for (int t : selectedNodes) {
			if (t == i) return true;
		}
		return false;
	}

	/**
	 * Returns the indices of all nodes connected to the given nodes, including themselves.
	 */
	public List<Integer> getNodesConnectedTo(int[] n) {
		// Depth-first, starting from each given node in turn. Nodes already listed are skipped, so
		// every index appears once. This order fixes the rows of the weight matrix.
		List<Integer> retval = new ArrayList<Integer>();
		for (int t : n) {
			addNodeAndNeighbors(t, retval);
		}
		return retval;
	}

	/**
	 * Recursion depth grows with the length of the path being followed. Each visit does a linear
	 * contains check on the list.
	 */
	private void addNodeAndNeighbors(Integer i, List<Integer> allConnectedNodeIndices) {
		if (i == null || allConnectedNodeIndices.contains(i))
			return;

		allConnectedNodeIndices.add(i);

		//add nearby to this one.
		for (int adjacentEdgeIndices : Cytoscape.getCurrentNetwork().getAdjacentEdgeIndicesArray(i, true, true, true)) {
			Edge e = Cytoscape.getCurrentNetwork().getEdge(adjacentEdgeIndices);
			int neighborindex = 0;

			// On a self-loop the neighbour is i itself, which is already listed, so the call
			// returns at once.
			if (e.getTarget().getRootGraphIndex() == i) {
				neighborindex = e.getSource().getRootGraphIndex();
			} else {
				neighborindex = e.getTarget().getRootGraphIndex();
			}

			addNodeAndNeighbors(neighborindex, allConnectedNodeIndices);
		}
	}

	/**
	 * Returns a symmetric weight matrix built from the "Weight" attribute of the
	 * structural motif match edges between the given nodes.
	 */
	private DoubleMatrix2D makeWeightMatrix(CyNetwork currentNetwork, List<Integer> connectedNodeIndexes) {
		// Each unordered pair is visited twice, as (x,y) and as (y,x). Both cells are written on
		// each visit, so the later visit's value ends up in both and the matrix stays symmetric.
		DoubleMatrix2D retval = DoubleFactory2D.sparse.make(connectedNodeIndexes.size(), connectedNodeIndexes.size());
		for (int x = 0; x < connectedNodeIndexes.size(); x++) {
			int nodeindex1 = connectedNodeIndexes.get(x);
			for (int y = 0; y < connectedNodeIndexes.size(); y++) {
				int nodeindex2 = connectedNodeIndexes.get(y);
				double weight = 0;
				if (x == y) {
					weight = 0; // graph diffusion relies on the diagonal being zero
				} else {
					Node node1 = currentNetwork.getNode(nodeindex1);
					Node node2 = currentNetwork.getNode(nodeindex2);
					// With the create flag false no edge is added. When no matching edge exists
					// the weight stays 0.
					Edge edge = Cytoscape.getCyEdge(node1, node2, "interaction", ETAConstants.EDGETITLE, false);
					if (edge != null) {
						weight = Cytoscape.getEdgeAttributes().getDoubleAttribute(edge.getIdentifier(), ETAConstants.WEIGHTTITLE);
					}
				}
				retval.setQuick(x, y, weight);
				retval.setQuick(y, x, weight);
			}
		}
		return retval;
	}
}
