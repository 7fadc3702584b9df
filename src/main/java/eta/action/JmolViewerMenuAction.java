/*
 * Opens Jmol windows showing the protein structures behind the selected network nodes, with their
 * template residues highlighted. actionPerformed checks the selection size, runs MyTask through
 * Cytoscape's TaskManager, waits for it to finish, then either reports the stored exception or
 * brings each viewer to the front. MyTask fills the shared jmolquery array. In the general case it
 * opens one viewer per node. When exactly two selected nodes are joined by an ETA edge, it opens
 * two side-by-side viewers: the second structure is centred and rotated onto the first template's
 * best-RMSD match, and both are colored to show template residues and their matches.
 */
package eta.action;

import cytoscape.Cytoscape;
import cytoscape.task.Task;
import cytoscape.task.TaskMonitor;
import cytoscape.task.ui.JTaskConfig;
import cytoscape.task.util.TaskManager;
import cytoscape.util.CytoscapeAction;

import eta.ETAConstants;
import eta.data.CalphaAtom;
import eta.data.NodeEtaData;

import giny.model.Edge;
import giny.model.Node;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import util.FastRMSD;
import util.JmolViewerETA;
import util.RotationRMSD;

public class JmolViewerMenuAction extends CytoscapeAction {

	/**
	 * Holds the most recently constructed instance so fireAction can trigger the action without a
	 * menu event.
	 */
	private static JmolViewerMenuAction lastJmolViewer;

	public JmolViewerMenuAction() {
		super("Show Templates");
		setPreferredMenu(ETAConstants.MENU_NAME);
		setEnabled(false);
		lastJmolViewer = this;
	}

	/**
	 * One viewer per selected node. MyTask.run fills it and actionPerformed reads it after the
	 * task is done; it is replaced on every run.
	 */
	private JmolViewerETA[] jmolquery;

	public void actionPerformed(final ActionEvent event) {

		// With nothing selected, tell the user and open no viewers.
		if (Cytoscape.getCurrentNetworkView().getSelectedNodeIndices().length < 1) {
			JOptionPane
					.showMessageDialog(Cytoscape.getDesktop(),
							"To view the template for a protein, please select at least one node.");
			return;
		}

		// More than ten selections asks for confirmation, because each node opens its own window.
		// Only an explicit No cancels; closing the dialog returns a different option, so the
		// action continues.
		if (Cytoscape.getCurrentNetworkView().getSelectedNodeIndices().length > 10) {
			int n = JOptionPane.showOptionDialog(Cytoscape.getDesktop(),
					"You are opening JMol with more than ten proteins.  Are you sure you would like to continue?",
					"Continue?", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE, null, null, null);

			if (n == JOptionPane.NO_OPTION) {
				return;
			}
		}

		// The progress dialog has a close button but no cancel button, which matches the empty
		// halt method.
		JTaskConfig jTaskConfig = new JTaskConfig();
		jTaskConfig.setOwner(Cytoscape.getDesktop());
		jTaskConfig.displayCloseButton(true);
		jTaskConfig.displayCancelButton(false);
		jTaskConfig.displayStatus(true);
		jTaskConfig.setAutoDispose(true);

		MyTask task = new MyTask();
		TaskManager.executeTask(task, jTaskConfig);
		// Polls every half second until run sets done. jmolquery and the task's exception are only
		// read after this point.
		while (!task.isDone()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Exceptions thrown inside run are captured in the task rather than propagated, so they
		// surface here as an error dialog.
		if (task.exception != null) {
			JOptionPane.showMessageDialog(Cytoscape.getDesktop(),
					"Error: " + task.exception.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			task.exception.printStackTrace();
			return;
		}

		for (JmolViewerETA viewer : jmolquery) {
			viewer.getFrame().toFront();
		}
	}

	/**
	 * Replays the action with a null event as if the menu item were chosen. An instance must have
	 * been constructed first, or lastJmolViewer is still null.
	 */
	public static void fireAction() {
		lastJmolViewer.actionPerformed(null);
	}

	private class MyTask implements Task {

		private TaskMonitor monitor;
		/**
		 * Set by run as its last step, whether or not it failed.
		 */
		boolean done = false;

		public boolean isDone() {
			return done;
		}

		public void setDone(boolean done) {
			this.done = done;
		}

		/**
		 * The exception that ended run, or null when run completed normally.
		 */
		private Exception exception = null;

		/**
		 * Averages the x, y and z coordinates of the atoms. For example, atoms at x=0 and x=2 give
		 * 1.0. An empty array gives NaN on every axis, since 0.0/0 is NaN for doubles.
		 */
		double[] getCenterofMass(CalphaAtom[] X) {
			double x = 0.0;
			double y = 0.0;
			double z = 0.0;
			for (CalphaAtom a : X) {
				x += a.getX();
				y += a.getY();
				z += a.getZ();
			}
			double[] com = new double[3];
			com[0] = x * 1.0 / X.length;
			com[1] = y * 1.0 / X.length;
			com[2] = z * 1.0 / X.length;
			return com;
		}

		/**
		 * Builds PDB-style text: a header line starting with '>' and then one ATOM record per
		 * atom. Each record comes from replacing fixed-width placeholder runs in a template line.
		 * Both the atom serial and the residue number come from the atom number. Coordinates are
		 * formatted with %8.3f, so columns stay aligned while values fit in 8 characters.
		 */
		public String makePDBString(String pdbid, String chainid,
				CalphaAtom[] X) {
			StringBuilder sb = new StringBuilder("");
			sb.append(">" + pdbid + "\n");
			// ATOM #####  CA  RRR !@@@@    XXXXXXXXYYYYYYYYZZZZZZZZ  1.00   0.0           C
			for (CalphaAtom a : X) {
				String line = "ATOM  #####  CA  RRR !@@@@    XXXXXXXXYYYYYYYYZZZZZZZZ  1.00   0.0           C  ";
				line = line.replaceFirst("#####", String.format("%5d", a.getNumber())).replaceFirst(
						"RRR", a.getType()).replaceFirst("!",
						chainid).replaceFirst("@@@@",
						String.format("%4d", a.getNumber())).replaceFirst(
						"XXXXXXXX", String.format("%8.3f", a.getX()))
						.replaceFirst("YYYYYYYY",
								String.format("%8.3f", a.getY())).replaceFirst(
								"ZZZZZZZZ", String.format("%8.3f", a.getZ()));
				sb.append(line + "\n");
			}
			return sb.toString();
		}

		@SuppressWarnings("unchecked")
		public void run() {
			try {

				int[] selectedNodeIndices = Cytoscape.getCurrentNetworkView()
						.getSelectedNodeIndices();
				// Splits 100 percent into one step for loading plus one step per node. For
				// example, two nodes give steps of 33.3, and three advances reach about 100.
				double progressperjob = 100.0 / (selectedNodeIndices.length + 1);
				double progress = 0.0;

				monitor.setPercentCompleted(0);

				monitor.setStatus("Loading backbones...");
				monitor.setPercentCompleted((int) (progress += progressperjob));
				jmolquery = new JmolViewerETA[selectedNodeIndices.length];

				// Two selected nodes joined by an ETA edge get the aligned pair view. Any other
				// selection, including two unconnected nodes, gets independent viewers.
				if (jmolquery.length == 2
						&& isConnected(selectedNodeIndices[0],
								selectedNodeIndices[1])) {

					Node node0 = Cytoscape.getCurrentNetwork().getNode(
							selectedNodeIndices[0]);
					Node node1 = Cytoscape.getCurrentNetwork().getNode(
							selectedNodeIndices[1]);

					// Use matched atoms of the partner node as a template to
					// orient the current object.

					// get template and its corresponding atoms from node0
					NodeEtaData node0EtaData = NodeEtaData.getBackboneFor(node0
							.getIdentifier());
					NodeEtaData node1EtaData = NodeEtaData.getBackboneFor(node1
							.getIdentifier());
					CalphaAtom[] node0templateatoms = node0EtaData
							.getTemplateCalphas();

					// get the list of atoms from a match of the template for
					// node0 in node1's backbone
					List<List<CalphaAtom>> listOfMatches1to0 = AddNodeMenuAction
							.matchBackboneToTemplate(node1, node0);
					// If node0's template has no occurrence in node1, the whole task aborts
					// through the stored exception.
					if (listOfMatches1to0 == null || listOfMatches1to0.size() == 0) {
						throw new RuntimeException("error: no matches found");
					}
					// find the best match
					CalphaAtom[] node1matchingatoms = getBestMatch(
							listOfMatches1to0, node0templateatoms);

					// Determine a rotation that will minimize the minRMSD
					RotationRMSD rotRMSD = new RotationRMSD();
					// This is the only call that gives rotRMSD the two atom sets before
					// getRotMinResidual is read below, so it must stay ahead of the transform
					// loop.
					System.out.println("Min RMSD between "
							+ node0.getIdentifier() + " and "
							+ node1.getIdentifier() + ":"
							+ rotRMSD.computeRotationRMSD(node0templateatoms,
									node1matchingatoms));

					// Apply the rotationTrans to the matching backbone in node1
					double[] com = getCenterofMass(node1matchingatoms);
					// Copies every backbone atom, so translating and rotating the copies leaves
					// the atoms held in node1's data unchanged.
					CalphaAtom[] X = new CalphaAtom[node1EtaData
							.getBackbone().size()];
					int i = 0;
					for (CalphaAtom a : node1EtaData.getBackbone()) {
						X[i] = new CalphaAtom(a.getType(), a.getNumber(), a
								.getX(), a.getY(), a.getZ(), a
								.getRvetcoverage());
						X[i].applyTranslation(-com[0], -com[1], -com[2]);
						X[i].applyRotation(rotRMSD.getRotMinResidual());
						++i;
					}

					// node0 is shown from its own data at the screen origin. node1 is shown from
					// the transformed coordinates 500 pixels to the right, beside the
					// 500-pixel-wide first window.
					jmolquery[0] = showJMolOfNode_special(node0, null,
							"cartoon on; spin on", 0, 0);
					monitor.setPercentCompleted((int) (progress += progressperjob));
					String node1string = makePDBString(node1.getIdentifier(),
							"A", X);
					jmolquery[1] = showJMolOfNode_special(node1, node1string,
							"cartoon on; spin on", 500, 0);

					monitor.setPercentCompleted((int) (progress += progressperjob));
					// Coloring order matters. Each viewer first gets its own template in its own
					// color, then matched residues are recolored on top. A match that is also a
					// template residue of the shown node turns purple. So viewer 0 ends up with
					// red for its own template, blue for matches of node1's template, and purple
					// for both.
					colorTemplate(node0, jmolquery[0], "red");
					colorTemplateMatches(node1, node0, jmolquery[1],
							jmolquery[0], "blue", "purple");
					colorTemplate(node1, jmolquery[1], "blue");
					colorTemplateMatches(node0, node1, jmolquery[0],
							jmolquery[1], "red", "purple");
				} else {
					int x = 0;
					for (int nodeindex : selectedNodeIndices) {
						jmolquery[x] = showJMolOfNode(nodeindex);
						x++;
						monitor
								.setPercentCompleted((int) (progress += progressperjob));
					}
				}

			} catch (Exception e) {
				// Any failure, including one from viewer creation, ends the run early and leaves
				// later entries of jmolquery null.
				exception = e;
			}
			setDone(true);
		}

		/**
		 * Opens a 500x500 viewer with the node's stored backbone and turns on cartoon rendering.
		 * The template residues are then shown red as spacefill using a single comma-separated
		 * select. For example, residues 12, 40 and 77 give "select 12,40,77;color red; spacefill
		 * on". The template must have at least one residue, or the first iterator.next throws.
		 */
		private JmolViewerETA showJMolOfNode(int nodeindex) {
			Node n = Cytoscape.getCurrentNetwork().getNode(nodeindex);
			String pdb = n.getIdentifier();
			monitor.setStatus("Loading " + pdb);

			JmolViewerETA jmv_query = new JmolViewerETA(500, 500);

			// create and initialize Jmol viewer for motif queries
			NodeEtaData nodeEtaData = NodeEtaData.getBackboneFor(pdb);
			String mpdbcontent = nodeEtaData.getAsMPdbString("A");
			jmv_query.setTitle("query motif PDB " + pdb);
			jmv_query.getViewer().openStringInline(mpdbcontent);
			jmv_query.executeCmd("cartoon on");
			Iterator<Integer> iterator = nodeEtaData.getTemplate()
					.getResidueNumbers().iterator();
			String rasmolCmd = "select " + iterator.next();
			while (iterator.hasNext()) {
				rasmolCmd += "," + iterator.next();
			}
			rasmolCmd += ";color red; spacefill on";
			System.out.println(rasmolCmd);
			jmv_query.executeCmd(rasmolCmd);

			return jmv_query;
		}

		/**
		 * Like showJMolOfNode, but places the window at the given screen position and runs a
		 * caller-given command. It uses pdbstring when given and falls back to the stored backbone
		 * when it is null. It colors nothing itself.
		 */
		private JmolViewerETA showJMolOfNode_special(Node n, String pdbstring,
				String jmolcmd, int locationx, int locationy) {
			String pdb = n.getIdentifier();
			monitor.setStatus("Loading " + pdb);

			JmolViewerETA jmv_query = new JmolViewerETA(500, 500, locationx,
					locationy);

			// create and initialize Jmol viewer for motif queries
			NodeEtaData nodeEtaData = NodeEtaData.getBackboneFor(pdb);
			String mpdbcontent = pdbstring == null ? nodeEtaData
					.getAsMPdbString("A") : pdbstring;
			jmv_query.setTitle("query motif PDB " + pdb);
			jmv_query.getViewer().openStringInline(mpdbcontent);
			jmv_query.executeCmd(jmolcmd);
			return jmv_query;
		}

		/**
		 * Left empty because the progress dialog offers no cancel button.
		 */
		public void halt() {

		}

		public void setTaskMonitor(TaskMonitor taskMonitor)
				throws IllegalThreadStateException {
			monitor = taskMonitor;
		}

		public String getTitle() {
			return "Opening JMol Viewer...";
		}
	}

	/**
	 * Finds the best-RMSD occurrence of templatenode's template inside targetNode's backbone. Each
	 * matched residue is marked as spacefill in targetJmol: overlapcolor when the residue is also
	 * in targetNode's own template, matchcolor otherwise. Throws when no match exists.
	 */
	private void colorTemplateMatches(Node templatenode, Node targetNode,
			JmolViewerETA templateJmol, JmolViewerETA targetJmol,
			String matchcolor, String overlapcolor)
			throws ClassNotFoundException, IOException {
		// get the template atoms for node0
		CalphaAtom[] node0templateatoms = NodeEtaData.getBackboneFor(
				templatenode.getIdentifier()).getTemplateCalphas();

		// get the list of atoms from a match of the template for node0 in
		// node1's backbone
		List<List<CalphaAtom>> listOfMatches1to0 = AddNodeMenuAction
				.matchBackboneToTemplate(targetNode, templatenode);
		if (listOfMatches1to0 == null || listOfMatches1to0.size() == 0) {
			throw new RuntimeException("error: no matches found");
		}
		// find the best match
		CalphaAtom[] node1matchingatoms = getBestMatch(listOfMatches1to0,
				node0templateatoms);

		NodeEtaData targetBackbone = NodeEtaData.getBackboneFor(targetNode
				.getIdentifier());
		for (CalphaAtom a : node1matchingatoms) {
			String color = (targetBackbone.getTemplate().getResidueNumbers().contains(a.getNumber()) ? overlapcolor
					: matchcolor);
			String rasmolCmd = "select " + a.getNumber();
			rasmolCmd += ";color " + color + "; spacefill on";
			targetJmol.executeCmd(rasmolCmd);
		}
	}

	/**
	 * Selects each template residue of templatenode one at a time and renders it as spacefill in
	 * matchcolor.
	 */
	private void colorTemplate(Node templatenode, JmolViewerETA targetJmol,
			String matchcolor) {
		for (Integer residuenumber : NodeEtaData
				.getBackboneFor(templatenode.getIdentifier()).getTemplate()
				.getResidueNumbers()) {
			String rasmolCmd = "select " + residuenumber;
			rasmolCmd += ";color " + matchcolor + "; spacefill on";
			targetJmol.executeCmd(rasmolCmd);
		}
	}

	private List<CalphaAtom> getBestMatch(List<List<CalphaAtom>> listOfMatches) {
		return listOfMatches.get(0);
	}

	/**
	 * Copies each candidate match into a scratch array, scores it against template t with
	 * FastRMSD, and keeps a copy of the lowest-scoring one. The first candidate is always accepted
	 * through i == 0. Each match must have no more atoms than t. For example, RMSDs of 2.1, 1.4
	 * and 1.9 keep the second match.
	 */
	private CalphaAtom[] getBestMatch(List<List<CalphaAtom>> listOfMatches,
			CalphaAtom[] t) {
		// find the list of atoms that has the lowest RMSD with template
		CalphaAtom[] bestmatch = new CalphaAtom[t.length];
		CalphaAtom[] match = new CalphaAtom[t.length];
		FastRMSD fastRMSD = new FastRMSD();

		// the list that has the lowest rmsd with t
		double minrmsd = -1.0;
		int i = 0;
		for (List<CalphaAtom> mi : listOfMatches) {
			int j = 0;
			for (CalphaAtom a : mi)
				match[j++] = a;
			double rmsd = fastRMSD.computeRMSD(match, t);
			if (i == 0 || rmsd < minrmsd) {
				minrmsd = rmsd;
				// cache the atoms with the lowest rmsd so far
				j = 0;
				for (CalphaAtom a : mi)
					bestmatch[j++] = a;
			}
			++i;
		}

		// Returns null only when listOfMatches was empty, so minrmsd kept its starting value.
		return ((minrmsd != -1.0 ? bestmatch : null));
	}

	/**
	 * True when the current network has an edge between the two nodes whose interaction attribute
	 * equals ETAConstants.EDGETITLE. The false argument makes getCyEdge only look the edge up, not
	 * create it.
	 */
	private boolean isConnected(int selectedNodeIndex1, int selectedNodeIndex2) {
		Node node1 = Cytoscape.getCurrentNetwork().getNode(selectedNodeIndex1);
		Node node2 = Cytoscape.getCurrentNetwork().getNode(selectedNodeIndex2);

		Edge edge = Cytoscape
				.getCyEdge(node1, node2, "interaction",
						ETAConstants.EDGETITLE,
						false);

		return (edge != null);
	}
}
