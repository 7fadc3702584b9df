/*
 * Menu action that loads a precomputed network bundled as a resource, shows any load error in a
 * dialog, and then offers two tips. The first tip offers to run diffusion. The second selects a
 * sample pair of connected nodes and zooms to one of them. The static lastActionCreated lets
 * fireAction rerun the most recently constructed instance without a real event.
 */
package eta.action;

import cytoscape.Cytoscape;
import cytoscape.util.CytoscapeAction;

import ding.view.DGraphView;

import eta.ETAConstants;
import eta.Tip;

import giny.model.Node;
import giny.view.NodeView;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.JOptionPane;

public class ImportETAMenuAction extends CytoscapeAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Set by each constructor; fireAction calls through it, so fireAction throws
	 * NullPointerException if no instance has been built yet.
	 */
	private static ImportETAMenuAction lastActionCreated;

	public ImportETAMenuAction() {
		super("Import Precalculated ETA Network");
		setPreferredMenu(ETAConstants.MENU_NAME);
		lastActionCreated = this;
	}

	public void actionPerformed(ActionEvent e) {
		try {
		// A failed load is only reported, and the tips below are still offered afterwards.
		LoadEtaNetwork.loadFile(getReader("/resource/basicETAnetwork_5_filtered.dat"));
		} catch (Exception exception) {
			JOptionPane.showConfirmDialog(Cytoscape.getDesktop(),
					"Error loading file: " + exception.getMessage(), "Error",
					JOptionPane.YES_NO_OPTION);
		}
		
		new Tip() {
			
			@Override
			public String getMessage() {
				return "This is a network of annotated and unannotated proteins, connected by the strength of their template matches.\n" +
				"You can run diffusion on this network, predicting the function of unannotated proteins by clicking " +
				"Plugins->ETAScape->Run Diffusion\nWould you like to run diffusion on the network you have imported?";
			}
			
			@Override
			public String getTitle() {
				return "Run Diffusion";
			}
			
			@Override
			public String getUniqueName() {
				return "diffusiontip";
			}
			@Override
			protected void executeAction() {
				// Acting on this tip starts diffusion through RunDiffusion's static entry point.
				RunDiffusion.fireAction();
			}
		}.runTipIfNeeded();
		
		new Tip() {
			
			@Override
			public String getMessage() {
				return "You can select a node to see information on it in the Data Panel (Bottom of Window) including it's\n" +
				"EC Number and, if you have run diffusion, the EC it is predicted to have based on its neighbors.\nSelect some sample nodes now?";
			}
			
			@Override
			public String getTitle() {
				return "Select Nodes?";
			}
			
			@Override
			public String getUniqueName() {
				return "nodeselecttip";
			}
			@Override
			protected void executeAction() {
				String target1id = "2f2gB";
				String target2id = "1rtwD";
				// Matches the sample pair in either edge direction; on a match, both ends are
				// selected, the view is centred on the first, and the method returns.
				for (int x : Cytoscape.getCurrentNetwork().getEdgeIndicesArray()) {
					Node node1 = Cytoscape.getCurrentNetwork().getEdge(x).getSource();
					String node1id = node1.getIdentifier();
					Node node2 = Cytoscape.getCurrentNetwork().getEdge(x).getTarget();
					String node2id = node2.getIdentifier();
					if (node1id.equals(target1id) && node2id.equals(target2id) ||
						node2id.equals(target1id) && node1id.equals(target2id)) {
						Cytoscape.getCurrentNetwork().setSelectedNodeState(node1,true);
						zoomToNode(node1);
						Cytoscape.getCurrentNetwork().setSelectedNodeState(node2,true);
						return;
					}
				}
				// sample pair not found: fall back to the ends of the first edge, if there is one
				if (Cytoscape.getCurrentNetwork().getEdgeIndicesArray().length == 0) {
					return;
				}
				int edgeid = Cytoscape.getCurrentNetwork().getEdgeIndicesArray()[0];
				// The fallback maps each endpoint of the first edge through its root graph index
				// back to a node of the current network.
				int nodeid1 = Cytoscape.getCurrentNetwork().getEdge(edgeid).getSource().getRootGraphIndex();
				Node node1 = Cytoscape.getCurrentNetwork().getNode(nodeid1);
				Cytoscape.getCurrentNetwork().setSelectedNodeState(node1,true);
				zoomToNode(node1);
				int nodeid2 = Cytoscape.getCurrentNetwork().getEdge(edgeid).getTarget().getRootGraphIndex();
				Node node2 = Cytoscape.getCurrentNetwork().getNode(nodeid2);
				Cytoscape.getCurrentNetwork().setSelectedNodeState(node2,true);
			}

			// Centres the view on the node's position and sets the zoom to 0.5. The cast throws
			// ClassCastException if the current view is not a DGraphView.
			private void zoomToNode(Node node) {
				NodeView nodeView = Cytoscape.getCurrentNetworkView().getNodeView(node);
				DGraphView graphView = (DGraphView)Cytoscape.getCurrentNetworkView();
				graphView.setCenter(nodeView.getXPosition(), nodeView.getYPosition());
				graphView.setZoom(.5);
			}
		}.runTipIfNeeded();				
	}

	/**
	 * getResourceAsStream returns null for a missing resource, which makes InputStreamReader
	 * throw; that is caught, and the same path is then tried under "src/" relative to the working
	 * directory. If both fail, the two stack traces are printed and a RuntimeException wrapping
	 * the first error is thrown.
	 */
	public static BufferedReader getReader(String resourceSource) {
		try {
			Reader reader = new InputStreamReader(
					ImportETAMenuAction.class.getResourceAsStream(resourceSource));
			return new BufferedReader(reader);
		} catch (Exception e) {
			try {
				return new BufferedReader(new FileReader(new File("src/"
						+ resourceSource)));
			} catch (FileNotFoundException e1) {
				System.err
						.println("Error when trying to load from resource:");
				System.err.println();
				e.printStackTrace();
				System.err.println();
				System.out.println("Error when trying to load from src/:");
				e1.printStackTrace();
				System.err.println();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The null event is never read by actionPerformed.
	 */
	public static void fireAction() {
		lastActionCreated.actionPerformed(null);
	}
}
