/*
 * Predicts a label for every node of the current Cytoscape network by graph diffusion and stores
 * the prediction, a confidence grade and a z-score as node attributes. actionPerformed passes all
 * node indices to a DiffusionTask run through TaskManager. The task takes one connected component
 * at a time, found by recursive traversal, and builds a weight matrix from its edge weights. It
 * passes that matrix, with each node's known EC label, to GraphDiffusion. Anything thrown inside
 * the task is kept and reported once executeTask returns.
 */
package eta.action;

import browser.AttributeBrowserPlugin;
import browser.DataObjectType;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

import cytoscape.CyNetwork;
import cytoscape.Cytoscape;
import cytoscape.data.SelectEvent;
import cytoscape.data.SelectEventListener;
import cytoscape.task.Task;
import cytoscape.task.TaskMonitor;
import cytoscape.task.ui.JTaskConfig;
import cytoscape.task.util.TaskManager;
import cytoscape.util.CytoscapeAction;

import eta.ETAConstants;
import eta.ETAPlugin;
import eta.GraphDiffusion;

import giny.model.Edge;
import giny.model.Node;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class RunDiffusion extends CytoscapeAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constructor call overwrites this, and fireAction depends on it, so fireAction needs at
	 * least one instance to have been constructed.
	 */
	private static RunDiffusion lastRunDiffusion;

	// this is just a flag if the diffusion produced a prediction
	public static final String NO_PREDICTION = "No Prediction";
	
	public RunDiffusion() {
		super("Run Diffusion");
		setPreferredMenu(ETAConstants.MENU_NAME);
		lastRunDiffusion = this;
	}

	public void actionPerformed(ActionEvent evt) {
		// every node of the current network is diffused
		int[] selectedNodes = Cytoscape.getCurrentNetwork().getNodeIndicesArray();
		
		// This is how cytoscape likes to make tasks into a thread
		JTaskConfig jTaskConfig = new JTaskConfig();
		jTaskConfig.setOwner(Cytoscape.getDesktop());
		jTaskConfig.displayCloseButton(true);
		jTaskConfig.displayCancelButton(false);
		jTaskConfig.displayStatus(true);
		jTaskConfig.setAutoDispose(true);

		DiffusionTask task = new DiffusionTask(selectedNodes);

		TaskManager.executeTask(task, jTaskConfig);
		// error is set only by the catch in run(); the dialog shows the throwable's class and its
		// top stack frame.
		if (task.error != null) {
			JOptionPane.showMessageDialog(new JFrame(), "ERROR: "+task.error.getClass()+" at "+task.error.getStackTrace()[0], "Error", JOptionPane.ERROR_MESSAGE);
			task.error.printStackTrace();
		}
	}

	public static class DiffusionTask implements FocusListener, SelectEventListener, Task {
		private TaskMonitor taskMonitor;
		private String networkId = null;
		
		private int[] selectedNodes;
		
		protected Throwable error = null;
		
		public DiffusionTask(int[] selectedNodes) {
			this.selectedNodes = selectedNodes; 
		}
		
		public void run() {
			try {
				// Holds nodes not yet covered by any component; each component's nodes are removed
				// as it is handled, so the loop ends after one pass per component.
				Set<Integer> uncalculatedNode = new HashSet<Integer>();

				for (int i : selectedNodes) {
					uncalculatedNode.add(i);
				}
			
				// Counted once over the whole network and passed unchanged to the predict call for
				// every component.
				int unannotatedCount = countUnannotated();
			
				int nodesdone = 0;
			
				taskMonitor.setStatus("Diffusing");

				// each pass diffuses one connected component of the network
				while (!uncalculatedNode.isEmpty())
				{
					int nextNodeIndex = uncalculatedNode.iterator().next();
				
					// Taken before this component is added, with integer division; for example 30
					// of 120 nodes done gives 25.
					taskMonitor.setPercentCompleted(100 * nodesdone / Cytoscape.getCurrentNetwork().getNodeCount());
				
					// The order of this list fixes the row and column order of the weight matrix
					// and of both label lists.
					List<Integer> connectedNodeIndexes = getNodesConnectedTo(nextNodeIndex);
				
					nodesdone += connectedNodeIndexes.size();
				
					uncalculatedNode.removeAll(connectedNodeIndexes);
				
					DoubleMatrix2D weights = makeWeightMatrix(Cytoscape.getCurrentNetwork(), connectedNodeIndexes);
					GraphDiffusion diffuser = new GraphDiffusion(weights);
				
					// Converts network node indices into row positions in the matrix via indexOf
					// on the component list.
					List<Integer> selectedIndexesInWeightMatrix = new ArrayList<Integer>();
				
					for (int i: selectedNodes)
					{
						if (connectedNodeIndexes.contains(i))
						{
							selectedIndexesInWeightMatrix.add(connectedNodeIndexes.indexOf(i));
						}
					}
				
					// fullLabelsList is aligned with the matrix rows; uniqueLabelsList holds each
					// distinct label once, in first-seen order.
					List<String> fullLabelsList = new ArrayList<String>();
					List<String> uniqueLabelsList = new ArrayList<String>();
				
					for (int i: connectedNodeIndexes)
					{
						Node n = Cytoscape.getCurrentNetwork().getNode(i);
						String ec = Cytoscape.getNodeAttributes().getStringAttribute(n.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE);
						fullLabelsList.add(ec);
						if (!uniqueLabelsList.contains(ec))
							uniqueLabelsList.add(ec);
					}
				
					GraphDiffusion.DiffusionResult predictions = diffuser.predict(selectedIndexesInWeightMatrix, uniqueLabelsList, fullLabelsList, unannotatedCount);
					for (int weightmatrixindex : selectedIndexesInWeightMatrix)
					{
						String predict = predictions.predictions.get(weightmatrixindex);
						Double zscore = predictions.zScores.get(weightmatrixindex);
						int nodeindex = connectedNodeIndexes.get(weightmatrixindex);
						Node node = Cytoscape.getCurrentNetwork().getNode(nodeindex);
						// Below 0.5 only the label becomes NO_PREDICTION; confidence and z-score
						// are still written, e.g. 0.49 is stored as "0.49".
						if (zscore < 0.5) {
							predict = NO_PREDICTION;
						}

						Cytoscape.getNodeAttributes().setAttribute(node.getIdentifier(), ETAConstants.DIFFUSION_RESULT_NAME, predict);
						Cytoscape.getNodeAttributes().setAttribute(node.getIdentifier(), ETAConstants.CONFIDENCE_NAME, ETAConstants.getZScoreQualityString(zscore));

						// Keeps at most two decimals and drops trailing zeros, so 1.23456 becomes
						// "1.23" and 2.0 becomes "2".
						DecimalFormat df = new DecimalFormat("#.##");

						Cytoscape.getNodeAttributes().setAttribute(node.getIdentifier(), ETAConstants.ZSCORE_NAME, df.format(zscore));
					}
				}

				// Show the result attributes in the attribute browser
				AttributeBrowserPlugin.getAttributeBrowser(DataObjectType.NODES).setSelectedAttributes(
						Arrays.asList(new String[]{"ID", ETAConstants.ORIGINAL_VALUE_TITLE, ETAConstants.DIFFUSION_RESULT_NAME, ETAConstants.CONFIDENCE_NAME, ETAConstants.ZSCORE_NAME}));
			} catch (Throwable t) {
				// reported by actionPerformed once the task has ended
				error = t;
			}
		}

		// counts the nodes of the current network that have no known EC
		private int countUnannotated() {
			int count = 0;
			for (int nodeIndex : Cytoscape.getCurrentNetwork().getNodeIndicesArray())
			{
				Node n = Cytoscape.getCurrentNetwork().getNode(nodeIndex);
				String ec = Cytoscape.getNodeAttributes().getStringAttribute(n.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE);
				// A node whose attribute is missing makes getStringAttribute's result fail this
				// equals test, so it is not counted.
				if ("".equals(ec))
					count++;
			}
			return count;
		}

		public String getTitle() {
			return "Diffusion Progress";
		}

		public void halt() {
		}

		public void setTaskMonitor(TaskMonitor tm) {
			taskMonitor = tm;
		}

		public void onSelectEvent(SelectEvent arg0) {
		}

		public void focusGained(FocusEvent e) {
			ETAPlugin.setNetworkOnlyActionsEnabled(true);
		}

		public void focusLost(FocusEvent e) {
			// Actions are disabled only when networkId is set and differs from the current
			// network's identifier.
			if (networkId != null && !networkId.equals(Cytoscape.getCurrentNetwork().getIdentifier())) {
				ETAPlugin.setNetworkOnlyActionsEnabled(false);
			}
		}
	}

	/**
	 * Builds a k-by-k matrix for a component of k nodes with a zero diagonal. Each entry is the
	 * WEIGHTTITLE value of the edge that getCyEdge finds without creating one, or 0 if no edge
	 * exists. Every pair is written in both cells on both visits, so the value looked up when x is
	 * the larger index is the one kept.
	 */
	private static DoubleMatrix2D makeWeightMatrix(CyNetwork currentNetwork, List<Integer> connectedNodeIndexes) 
	{
		DoubleMatrix2D retval = DoubleFactory2D.sparse.make(connectedNodeIndexes.size(), connectedNodeIndexes.size());
		for (int x = 0; x < connectedNodeIndexes.size(); x++)
		{
			int nodeindex1 = connectedNodeIndexes.get(x);
			for (int y = 0; y < connectedNodeIndexes.size(); y++)
			{
				int nodeindex2 = connectedNodeIndexes.get(y);

				double weight = 0;
				if (x == y) {
					weight = 0;
				} else {
					Node node1 = currentNetwork.getNode(nodeindex1);
					Node node2 = currentNetwork.getNode(nodeindex2);
					Edge edge = Cytoscape.getCyEdge(node1, node2, "interaction", ETAConstants.EDGETITLE, false);
				
					if (edge != null)
						weight = Cytoscape.getEdgeAttributes().getDoubleAttribute(edge.getIdentifier(), ETAConstants.WEIGHTTITLE);
				}
				
				retval.setQuick(x, y, weight);
				retval.setQuick(y, x, weight);
			}
		}
		
		return retval;
	}
	
	/**
	 * Depth-first search that returns n first and then the other nodes in the order they are
	 * reached; recursion depth grows with the length of the explored path.
	 */
	public static List<Integer> getNodesConnectedTo(int n)
	{
		List<Integer> retval = new ArrayList<Integer>();
		addNodeAndNeighbors(n, retval);
		return retval;
	}
	
	private static void addNodeAndNeighbors(Integer i, List<Integer> allConnectedNodeIndices) 
	{
		if (i == null)
			return;
		
		// List lookup is linear, so a component of k nodes costs on the order of k squared checks.
		if (allConnectedNodeIndices.contains(i))
			return;
		
		allConnectedNodeIndices.add(i);
		// All three edge kinds are requested, so edge direction does not limit the traversal.
		int[] adjacentEdgeIndicesArray = Cytoscape.getCurrentNetwork().getAdjacentEdgeIndicesArray(i, true, true, true);
		for (int edgeIndexes: adjacentEdgeIndicesArray)
		{
			Edge e = Cytoscape.getCurrentNetwork().getEdge(edgeIndexes);
			// Takes the endpoint other than i; a self-loop yields i, which is already listed and
			// returns at once.
			int neighborindex = e.getTarget().getRootGraphIndex() == i ? e.getSource().getRootGraphIndex() : e.getTarget().getRootGraphIndex();
			addNodeAndNeighbors(neighborindex, allConnectedNodeIndices);
		}
	}

	
	public static void fireAction() {
		// actionPerformed ignores its event, so a null event is accepted.
		lastRunDiffusion.actionPerformed(null);
	}
}
