/*
 * Lets the user add proteins to the current network. It opens a web page tagged with a random
 * session id, then polls the server's index for finished results and loads each one as a new node.
 * A modal dialog collects a map from identifier to server path. A background task then builds each
 * node's data, compares it against every node in the network and adds weighted edges to the
 * matches. Matching finds atom sets in one protein that reproduce the pairwise distances of the
 * other's template residues, then scores each set by RMSD and coverage differences through an SVM
 * filter. Proteins with no match are collected in shared state and reported after the task ends.
 */
package eta.action;

import fenmeVel.SVMFilter;

import csplugins.quickfind.util.QuickFindFactory;
import csplugins.quickfind.util.QuickFindListener;

import cytoscape.CyEdge;
import cytoscape.CyNetwork;
import cytoscape.CyNode;
import cytoscape.Cytoscape;
import cytoscape.task.Task;
import cytoscape.task.TaskMonitor;
import cytoscape.task.ui.JTaskConfig;
import cytoscape.task.util.TaskManager;
import cytoscape.util.CytoscapeAction;

import ding.view.DGraphView;

import eta.ETAConstants;
import eta.data.CalphaAtom;
import eta.data.ETATemplate;
import eta.data.NodeEtaData;

import giny.model.Edge;
import giny.model.Node;
import giny.view.NodeView;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import util.BareBonesBrowserLaunch;
import util.ConvertAminoAcids;
import util.FastRMSD;
import util.FetchUrl;

public class AddNodeMenuAction extends CytoscapeAction {
	/**
	 * Besides labelling the dialog buttons, these strings are compared with the option pane's
	 * value to decide what the dialog loop does, so a label change changes both.
	 */
	private static final String ADDSTRING = "Add these to Network", CANCELSTRING = "Cancel";
	private static final String ADDANOTHERSTRING = "Add Another";
	private static final String SERVERROOT = "http://eta-server.example/eta/output";
	private static final String INITIALMESSAGESTRING = "Use your internet browser to add a protein to the network.\nIf the window does not open automatically, use the Copy URL button below.\nNo results found yet, waiting for website completion.";
	/**
	 * Reset at the start of each action, filled by the task while it runs, and read by
	 * actionPerformed once executeTask returns.
	 */
	private Set<String> noneighborsPdbs;
	/**
	 * Static, so it counts across every use of the action; each unconnected node is pushed further
	 * right by NEW_NODE_X_SPACING times this count, e.g. the third one gets an offset of twice the
	 * spacing.
	 */
	private static int unconnectedNodesAddedThisSession = 0;
	private static final String COPYURLTOCLIPBOARDSTRING = "Copy URL to Clipboard";
	/**
	 * Largest allowed gap between a candidate pair's distance and the corresponding template
	 * pair's distance, in the atoms' coordinate units.
	 */
	private static final double TEMPLATEMATCHDISTANCE = 2.5;
	/**
	 * Created lazily on the first checkMatch and then shared by all instances.
	 */
	private static SVMFilter filter;

	public AddNodeMenuAction() {
		super("Add New Protein to Network");
		setPreferredMenu(ETAConstants.MENU_NAME);
		this.setEnabled(false);
	}
	
	public void actionPerformed(ActionEvent actionEvent) {
		// Connectivity is checked first so no browser page or dialog opens when the server cannot
		// be reached.
		if (!this.networkStatusOkay()) return;
		
		noneighborsPdbs = new HashSet<String>();
		JTaskConfig jTaskConfig = null;
		try {
			// Current milliseconds followed by a random integer below 1000000; the same id goes
			// into the browser URL and into the index path polled later, which links the web
			// submission to this dialog.
			String myid = System.currentTimeMillis() + ""+ ((int)(Math.random()*1000000));
			String url = "http://eta-server.example/eta/?cytoscapeId="+myid;
			BareBonesBrowserLaunch.openURL(url);
			Map<String,String> pdbToPath = getNewNodePaths(myid, url);
			// Null means the user cancelled or closed the dialog.
			if (pdbToPath == null) return;
			
			jTaskConfig = new JTaskConfig();
			jTaskConfig.setOwner(Cytoscape.getDesktop());
			jTaskConfig.displayCloseButton(true);
			jTaskConfig.displayCancelButton(false);
			jTaskConfig.displayStatus(true);
			jTaskConfig.setAutoDispose(true);

			
			MyTask task = new MyTask(pdbToPath);
			TaskManager.executeTask(task, jTaskConfig);
			// The task stores its exception instead of throwing it, so it is rethrown here to
			// reach the shared error dialog below.
			if (task.exception != null) throw task.exception;
			if (!noneighborsPdbs.isEmpty()) {
				// Builds a newline-separated list of the identifiers that received no edges.
				Iterator iter = noneighborsPdbs.iterator();
				String message = iter.next().toString();
				while (iter.hasNext()) message += "\n"+iter.next();
				JOptionPane.showMessageDialog(Cytoscape.getDesktop(), "The following proteins had no matches to the existing network:\n"+message,"Warning", JOptionPane.WARNING_MESSAGE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			String message = "Error adding node: "+e.getMessage();
			JOptionPane.showMessageDialog(Cytoscape.getDesktop(), message,"Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private boolean networkStatusOkay() {
		// Internet access counts as working if any one of the three sites answers; only then is
		// the project server tried, so the two messages separate a local connection problem from a
		// server outage.
		if (!canFetchUrl("http://www.google.com") &&
			!canFetchUrl("http://www.yahoo.com") &&
			!canFetchUrl("http://www.msn.com")) {
			
				String message = "Network problem: unable to connect to the internet.  Possible causes:\n"+
				"-Firewall\n"+
				"-VPN\n"+
				"-No internet connection\n\n"+
				"You will be unable to add proteins to the network without an internet connection.";
				
				JOptionPane.showMessageDialog(Cytoscape.getDesktop(), message,"Network error", JOptionPane.ERROR_MESSAGE);
				return false;
		} else if (!canFetchUrl("http://eta-server.example")) {
			JOptionPane.showMessageDialog(Cytoscape.getDesktop(), "The ETAscape server is currently down.  Other features will continue to function, but adding a new protein to the network will not.","Network error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	private boolean canFetchUrl(String url) {
		try {
			String content = FetchUrl.fetchURL(url, true, 1);
			// Adds a short pause after each probe; any exception, including an interrupted sleep,
			// counts as unreachable.
			Thread.sleep(50);
			return content != null;
		} catch (Exception _e) {
			return false;
		}
	}
	
	/**
	 * The NodeEtaData object is constructed and not kept; later lookups go through
	 * NodeEtaData.getBackboneFor by identifier. Returns true when the new node received no edges.
	 */
	private boolean addNode(String pdbid, String path,  MyTask task, int currentnum, int size) throws IOException, ClassNotFoundException {
		new NodeEtaData(pdbid, path, Cytoscape.getCurrentNetwork());
		CyNode newnode = Cytoscape.getCyNode(pdbid, true);
		Cytoscape.getCurrentNetwork().addNode(newnode);
		Cytoscape.getNodeAttributes().setAttribute(pdbid, ETAConstants.ORIGINAL_VALUE_TITLE, "");		
		// Only identifiers of five or more characters get a PDB_ID, taken as the first four
		// characters, e.g. "1abcA" gives "1abc".
		if (pdbid.length() >= 5) Cytoscape.getNodeAttributes().setAttribute(pdbid, ETAConstants.PDB_ID, pdbid.substring(0, 4));
		
		boolean noneighbors = addNode(newnode, task, currentnum, size);
		Cytoscape.getCurrentNetworkView().redrawGraph(true,true);
		
		return noneighbors;
	}
	/**
	 * Shows a modal dialog and loops until the user chooses add or cancel; returns the collected
	 * identifier-to-path map, or null on cancel.
	 */
	private Map<String,String> getNewNodePaths(String myid, String url) {
		Map<String,String> pdbidToPathMap = new HashMap<String,String>();
		final JOptionPane optionPane = new JOptionPane(INITIALMESSAGESTRING,
			    JOptionPane.QUESTION_MESSAGE,
			    JOptionPane.YES_NO_CANCEL_OPTION,
			    null,
			    new String[] {ADDSTRING,ADDANOTHERSTRING,CANCELSTRING,COPYURLTOCLIPBOARDSTRING});
		final JDialog dialog = new JDialog(Cytoscape.getDesktop(),
			                         "Adding proteins to network",
			                         true);
		dialog.setContentPane(optionPane);
		// Closing the window sets the cancel value, so the loop below ends instead of reopening
		// the dialog.
		dialog.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent we) {
		        optionPane.setValue(CANCELSTRING);
		    }
		});
		// Any change of the pane's value hides the dialog, which returns control from the blocking
		// setVisible(true) call in the loop.
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
		    public void propertyChange(PropertyChangeEvent e) {
		        String prop = e.getPropertyName();
		        if (dialog.isVisible() 
		         && (e.getSource() == optionPane)
		         && (prop.equals(JOptionPane.VALUE_PROPERTY))) {
		        	dialog.setVisible(false);
		        }
		    }
		});

		// Every five seconds the index for this id is fetched and the message refreshed; a failed
		// fetch restores the waiting text. Entries are only ever added to the map, so results from
		// earlier polls stay in it.
		Timer t = new Timer(5000,new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane component = ((JOptionPane)dialog.getContentPane());
				String message;
				try {
					String urlcontent = FetchUrl.fetchURL(SERVERROOT+"/cytoscapeindex/"+myid,true,1);
					message = "Results found, ready to add:\n";
					// Splitting on both newlines and slashes turns lines of the form path/id into
					// alternating path, id tokens; e.g. "p1/1abcA\np2/2xyzB" gives 1abcA→p1 and
					// 2xyzB→p2. The pairing holds only when each line has exactly one slash.
					String[] split = urlcontent.split("[\n/]");
					for (int x = 1; x < split.length; x=x+2) {
						message += split[x]+"\n";
						pdbidToPathMap.put(split[x], split[x-1]);
					}
					message += "\nClick \""+ADDSTRING+"\" to continue.";
				} catch (FetchUrl.UrlFetchFailedException uff) {
					message = INITIALMESSAGESTRING;
				}
				component.setMessage(message);
				dialog.pack();
			}
		});
		t.start();	
		
		do {
			dialog.pack();
			// The dialog is modal, so this call blocks until the property listener hides it.
			dialog.setVisible(true);
			String value = optionPane.getValue().toString();
			if (value.equals(ADDSTRING)) {
				t.stop();
				dialog.dispose();
				// If add is pressed before any poll succeeded, the map is empty and the task adds
				// nothing.
				return pdbidToPathMap;
			}
			if (value.equals(CANCELSTRING)) {
				t.stop();
				dialog.dispose();
				return null;
			}
			if (value.equals(ADDANOTHERSTRING)) {
				BareBonesBrowserLaunch.openURL(url);
				// Clearing the value lets a later click on the same button register as a change
				// again and hide the dialog.
				optionPane.setValue(null);
			}
			if (value.equals(COPYURLTOCLIPBOARDSTRING)) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null);
				optionPane.setValue(null);
			}
		} while (true);
		
	}
	
	/**
	 * @return true if no neighbors found, otherwise false
	 */
	public boolean addNode(CyNode newnode, MyTask task, int currentnum, int size) throws IOException, ClassNotFoundException { 		
 		// Edges run from the new node to each match and carry the match score as their weight; the
 		// node is then selected, given a view, reindexed for QuickFind and centered.
 		Cytoscape.getCurrentNetwork().addNode(newnode);
 		Cytoscape.getNodeAttributes().setAttribute(newnode.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE, "");
 		Map<Node,Double> matches = findMatches(Cytoscape.getCurrentNetwork(), newnode, task, currentnum, size);
		for (Node matchnode : matches.keySet()) {
			double weight = matches.get(matchnode);
			CyEdge edge = Cytoscape.getCyEdge(newnode, matchnode, "interaction", ETAConstants.EDGETITLE,true);
			Cytoscape.getCurrentNetwork().addEdge(edge);
			Cytoscape.getEdgeAttributes().setAttribute(edge.getIdentifier(), ETAConstants.WEIGHTTITLE, weight);
		}
		Cytoscape.getCurrentNetworkView().setSelected(new CyNode[]{newnode});
		Cytoscape.getCurrentNetworkView().addNodeView(newnode.getRootGraphIndex());
		Cytoscape.getCurrentNetworkView().updateView();
		
		// Tell QuickFind to update its internal index
		QuickFindListener[] quickFindListeners = QuickFindFactory.getGlobalQuickFindInstance().getQuickFindListeners();
		for (QuickFindListener qfl : quickFindListeners) qfl.networkAddedToIndex(Cytoscape.getCurrentNetwork());

		//Set the view to center on this node
		Cytoscape.getCurrentNetworkView().showGraphObject(newnode);
		this.setPositionAndZoom(newnode);
		
		return matches.isEmpty();
	}
	
	/**
	 * A connected node is placed at the mean position of its neighbours; e.g. neighbours at (0,0)
	 * and (100,50) put it at (50,25). An unconnected node is shifted from its current position by
	 * the session counter and a fixed vertical offset.
	 */
	private void setPositionAndZoom(CyNode newnode) {
		DGraphView graphView = (DGraphView)Cytoscape.getCurrentNetworkView();
		NodeView nodeView = Cytoscape.getCurrentNetworkView().getNodeView(newnode);
		int[] adjacentEdgeIndicesArray = Cytoscape.getCurrentNetwork().getAdjacentEdgeIndicesArray(newnode.getRootGraphIndex(), true, true, true);
		double sumx = 0;
		double sumy = 0;
		int count = 0;
		for (int edgeid : adjacentEdgeIndicesArray) {
			Edge edge = Cytoscape.getCurrentNetwork().getEdge(edgeid);
			Node othernode = edge.getSource().equals(newnode) ? edge.getTarget() : edge.getSource();
			NodeView otherNodeView = Cytoscape.getCurrentNetworkView().getNodeView(othernode);
			sumx += otherNodeView.getXPosition();
			sumy += otherNodeView.getYPosition();
			count++;
		}

		if (count != 0) {
			nodeView.setXPosition(sumx/count);
			nodeView.setYPosition(sumy/count);
		}
		else {
			nodeView.setXPosition(nodeView.getXPosition()+(ETAConstants.NEW_NODE_X_SPACING*unconnectedNodesAddedThisSession));
			nodeView.setYPosition(nodeView.getYPosition()+ETAConstants.NEW_NODE_Y_OFFSET);
			unconnectedNodesAddedThisSession++;
		}

		graphView.setCenter(nodeView.getXPosition(), nodeView.getYPosition());
		// The zoom is set to a fixed 0.5 whatever the previous zoom was.
		graphView.setZoom(.5);
	}
	
	/**
	 * Compares the node with every node in the network, itself included; checkMatch turns the
	 * self-comparison into no match. Only nodes with a real score are returned.
	 */
	private Map<Node,Double> findMatches(CyNetwork currentNetwork, CyNode node, MyTask task, int currentnum, int size) throws ClassNotFoundException, IOException {
		Map<Node,Double> retval = new HashMap<Node,Double>();
		String basicstatus = "Comparing "+node.getIdentifier()+" against known nodes ("+currentnum+"/"+size+").";  
		task.getTaskMonitor().setStatus(basicstatus);
		int nodescompleted = 0;
		long starttime = System.currentTimeMillis();
		int totalnodes = Cytoscape.getCurrentNetwork().getNodeIndicesArray().length;
		for (int nodeid : Cytoscape.getCurrentNetwork().getNodeIndicesArray()) {
			// The counter is read before it is incremented, so the first node reports 0 percent.
			task.getTaskMonitor().setPercentCompleted(nodescompleted++ * 100/totalnodes);
			// The estimate starts after five nodes: average milliseconds per node times remaining
			// nodes, divided by 1000. E.g. 6 nodes in 3000 ms with 106 in total gives 500 × 100 /
			// 1000 = 50 seconds, shown as "0:50".
			if (nodescompleted > 5) {
				long timespent = System.currentTimeMillis() - starttime;
				long secondsleft = ((timespent / nodescompleted) * (totalnodes - nodescompleted)) / 1000;
				String seconds = String.valueOf(secondsleft % 60);
				if (seconds.length() < 2) seconds = "0"+seconds; 
				task.getTaskMonitor().setStatus(basicstatus + " Tme remaining - " + (secondsleft / 60) + ":"+seconds);
			}
			double weight = checkMatch(node, Cytoscape.getCurrentNetwork().getNode(nodeid));
			// Double.MIN_VALUE is the "no match" marker used throughout the matching methods.
			if (weight != Double.MIN_VALUE)
				retval.put(Cytoscape.getCurrentNetwork().getNode(nodeid), weight);
		}

		return retval;
	}
	
	/**
	 * A match needs a template alignment in both directions and, in each direction, at least one
	 * alignment that passes the SVM filter; the result is the larger of the two best scores.
	 */
	private double checkMatch(Node node1, Node node2) throws IOException, ClassNotFoundException {
		if (node1.getIdentifier().equals(node2.getIdentifier())) return Double.MIN_VALUE;
		NodeEtaData backbone1 = NodeEtaData.getBackboneFor(node1.getIdentifier());
		NodeEtaData backbone2 = NodeEtaData.getBackboneFor(node2.getIdentifier());
		List<List<CalphaAtom>> list1 = matchBackboneToTemplate(backbone1, backbone2);
		if (list1 == null || list1.size() == 0) return Double.MIN_VALUE;
		List<List<CalphaAtom>> list2 = matchBackboneToTemplate(backbone2, backbone1);
		if (list2 == null || list2.size() == 0) return Double.MIN_VALUE;
		
		if (filter == null)
			filter = new SVMFilter();
		double finalweight1 = Double.MIN_VALUE;
		for (List<CalphaAtom> list : list1) {
			double tempweight = checkSVMMatch(list, backbone2);
			if (tempweight != Double.MIN_VALUE) finalweight1 =  Math.max(finalweight1, tempweight);
		}
		if (finalweight1 == Double.MIN_VALUE) return Double.MIN_VALUE;
		
		double finalweight2 = Double.MIN_VALUE;
		for (List<CalphaAtom> list : list2) {
			double tempweight = checkSVMMatch(list, backbone1);
			if (tempweight != Double.MIN_VALUE) finalweight2 =  Math.max(finalweight2, tempweight);
		}
		if (finalweight2 == Double.MIN_VALUE) return Double.MIN_VALUE;
		
		return Math.max(finalweight1,finalweight2);
	}

	/**
	 * Pairs the candidate atoms with the template's alpha carbons by index, takes the per-atom
	 * coverage differences and the RMSD, and only scores the pair if the filter accepts them.
	 */
	private double checkSVMMatch(List<CalphaAtom> list, NodeEtaData backbone2) {
		CalphaAtom[] backboneCalphas = backbone2.getTemplateCalphas();
		CalphaAtom[] listCalphas = list.toArray(new CalphaAtom[list.size()]);
		// The loop indexes both arrays by the template's length, so the candidate list must be the
		// same length; the assert is only checked when assertions are enabled.
		assert backboneCalphas.length == listCalphas.length;
		FastRMSD calc = new FastRMSD();
		float[] etdiffs = new float[backboneCalphas.length];
		for (int x = 0; x < etdiffs.length; x++) {
			etdiffs[x] = (float)(listCalphas[x].getRvetcoverage() - backboneCalphas[x].getRvetcoverage());
		}
		float rmsd = (float)calc.computeRMSD(listCalphas, backboneCalphas);
		
		if (filter.matchPassesFilter(rmsd, etdiffs)) {
			double avgetdiff = average(etdiffs);
			// The score is one minus the mean of the two scaled values, so smaller differences
			// give higher weights; e.g. scaled values 0.2 and 0.4 give 1 − 0.3 = 0.7.
			return 1.0-( (scale(avgetdiff,ETAConstants.ETSCOREMAX,ETAConstants.ETSCOREMIN,ETAConstants.ETSCOREMEAN,ETAConstants.ETSCORESIGMA) + scale(rmsd, ETAConstants.RMSDMAX,ETAConstants.RMSDMIN,ETAConstants.RMSDMEAN,ETAConstants.RMSDSIGMA)) /2);
		} else {
			return Double.MIN_VALUE;
		}
	}
	
	/**
	 * Because the z-score transform is linear, mean and sigma cancel and this equals (value − min)
	 * / (max − min); e.g. min 0, max 10, value 2.5 gives 0.25. Values outside min..max fall
	 * outside 0..1.
	 */
	private double scale(double value, double max, double min, double mean, double sigma) {
		double zvalue = convertToZscore(value, mean, sigma);
		double zmin = convertToZscore(min, mean, sigma);
		double zmax = convertToZscore(max, mean, sigma);
		return (zvalue-zmin)/(zmax-zmin);
	}
	
	private double convertToZscore(double value, double mean, double sigma) {
		return (value-mean)/sigma;
	}
	
	private float average(float[] etdiffs) {
		float sum = 0;
		for (float x : etdiffs)
			sum += x;
		// An empty array gives 0/0, which is NaN for floats.
		return sum / etdiffs.length;
	}

	/**
	 * Convenience overload that looks up both backbones by node identifier.
	 */
	public static List<List<CalphaAtom>> matchBackboneToTemplate(Node backbonenode, Node templatenode) throws IOException, ClassNotFoundException {
		return matchBackboneToTemplate(NodeEtaData.getBackboneFor(backbonenode.getIdentifier()), NodeEtaData.getBackboneFor(templatenode.getIdentifier()));
	}

	/**
	 * For each residue-type set of the template in turn, candidate lists grow one position at a
	 * time. Starting from one empty list, each list is extended by every backbone atom of the next
	 * type that passes validateAddition, so e.g. 2 atoms for the first type and 3 for the second
	 * allow up to 6 lists. The lists from the first set that completes are returned; null means no
	 * set matched.
	 */
	public static List<List<CalphaAtom>> matchBackboneToTemplate(NodeEtaData backboneEtaData, NodeEtaData templateEtaData) throws IOException, ClassNotFoundException {
		if (backboneEtaData == null || templateEtaData == null ||
				templateEtaData.getBackbone() == null || templateEtaData.getTemplate() == null) return null;
		
		ETATemplate template = templateEtaData.getTemplate();
		backboneEtaData.getBackbone();
		
		for (List<String> listOfTypes : template.getResidueTypeSets()) {
			List<List<CalphaAtom>> matchingLists = new ArrayList<List<CalphaAtom>>();
			matchingLists.add(new ArrayList<CalphaAtom>());
			int x = 0;
			for (String type : listOfTypes) {
				List<List<CalphaAtom>> keepthese = new ArrayList<List<CalphaAtom>>();
				for (List<CalphaAtom> matchingList : matchingLists) {
					for (CalphaAtom nextatom : backboneEtaData.getByType(type)) {
						// The template's type is converted with oneToThree before comparison,
						// because validateAddition compares it with the atom's own type string.
						if (validateAddition(nextatom, matchingList, ConvertAminoAcids.oneToThree(type), x, templateEtaData)) {
							List<CalphaAtom> newlist = new ArrayList<CalphaAtom>();
							newlist.addAll(matchingList);
							newlist.add(nextatom);
							keepthese.add(newlist);
						}
					}
				}
				// Once no list survives, later types have nothing to extend and this set yields no
				// match.
				matchingLists = keepthese;
				x++;
			}
			if (matchingLists.size() != 0)
				return matchingLists;
		}
		return null;
	}
	
	/**
	 * Accepts a candidate only if it has the expected type and, for each atom already placed at
	 * position x, its distance to that atom is within TEMPLATEMATCHDISTANCE of the template
	 * distance between positions currentposition and x. E.g. a template distance of 6.0 accepts
	 * 7.9 (gap 1.9) and rejects 8.6 (gap 2.6). A missing template position rejects the candidate.
	 */
	private static boolean validateAddition(CalphaAtom nextatom, List<CalphaAtom> matchingList, String expectedType, int currentposition, NodeEtaData templateData) {
		if (!nextatom.getType().equals(expectedType)) return false;
		int x = 0;
		for (CalphaAtom atom : matchingList) {
			double distance = getDistance(atom, nextatom);
			int templateRnum1 = templateData.getTemplate().getResidueNumbers().get(currentposition);
			int templateRnum2 = templateData.getTemplate().getResidueNumbers().get(x);
			CalphaAtom position1 = templateData.getPosition(templateRnum1);
			CalphaAtom position2 = templateData.getPosition(templateRnum2);
			if (position1 == null || position2 == null) return false;
			double distance2 = getDistance(position1, position2);
			if (Math.abs(distance - distance2) > TEMPLATEMATCHDISTANCE) return false;
			x++;
		}
		return true;
	}

	/**
	 * Returns true if any two distinct backbone atoms lie at a distance strictly within
	 * TEMPLATEMATCHDISTANCE of the atom1–atom2 distance. The type checks depend only on atom1,
	 * atom2, x and y, so they allow either every pair or none.
	 */
	private boolean findMatch(CalphaAtom atom1, CalphaAtom atom2, SortedSet<CalphaAtom> backbone, List<String> listOfTypes, int x, int y) {
		for (CalphaAtom a1 : backbone) 
			for (CalphaAtom a2 : backbone) {
				if (a1.equals(a2)) continue;
				if (!listOfTypes.get(x).equals(atom1.getType())) continue;
				if (!listOfTypes.get(y).equals(atom2.getType())) continue;
				double distance1 = getDistance(a1, a2);
				double distance2 = getDistance(atom1, atom2);
				if (distance1 < (distance2+TEMPLATEMATCHDISTANCE) && 
					distance1 > (distance2-TEMPLATEMATCHDISTANCE))
					return true;
			}
		return false;
	}
	
	/**
	 * Plain Euclidean distance between the two atoms' coordinates.
	 */
	private static double getDistance(CalphaAtom a1, CalphaAtom a2) {
		double xdist = a1.getX()-a2.getX();
		double ydist = a1.getY()-a2.getY();
		double zdist = a1.getZ()-a2.getZ();
		return Math.sqrt(xdist*xdist + ydist*ydist + zdist*zdist);
	}

	/**
	 * Prints each library entry that has a template, then the total entry count and the count with
	 * templates, as "total - withTemplate".
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		int x = 0, y = 0;
		for (String s : NodeEtaData.getLibraryNodeEtaData().keySet()) {
			NodeEtaData node = NodeEtaData.getLibraryNodeEtaData().get(s);
			if (node.getTemplate() != null) {
				System.out.println(s);
				y++;
			}
			x++;
		}
		System.out.println(x+" - "+y);
	}
	
	/**
	 * E.g. ("1abcA", "p1", "pdb") yields the server root followed by "/p1/1abcA.pdb".
	 */
	public static String getPath(String pdbid, String path, String filetype) {
		return SERVERROOT+"/"+path+"/"+pdbid+"."+filetype;
	}
	
	/**
	 * Work run by TaskManager: adds each protein in turn, reports progress, and stores any
	 * exception in a field for actionPerformed to rethrow.
	 */
	private class MyTask implements Task {
		private Map<String, String> pdbToPath;
		private TaskMonitor taskMonitor;
		public Exception exception;

		public MyTask(Map<String, String> pdbToPath) {
			this.pdbToPath = pdbToPath;
		}
		
		public void run() {
			try {
				int count = 0;
				for (String pdbid : pdbToPath.keySet()) {
					boolean noneighbors = addNode(pdbid, pdbToPath.get(pdbid), this, count+1, pdbToPath.keySet().size());
					if (noneighbors) noneighborsPdbs.add(pdbid);
					count++;	
					// With three proteins, progress goes 33, 66, 100.
					int progress = (int) (count * 100.0 / pdbToPath.size());
					taskMonitor.setPercentCompleted(progress);	  
				  }	
				// Once all nodes are added, the network is registered with QuickFind again; the
				// progress monitor ignores every call.
				QuickFindFactory.getGlobalQuickFindInstance().addNetwork(Cytoscape.getCurrentNetwork(), new TaskMonitor() {
					public void setException(Throwable arg0, String arg1) throws IllegalThreadStateException {}
					public void setException(Throwable arg0, String arg1, String arg2) throws IllegalThreadStateException {}
					public void setEstimatedTimeRemaining(long arg0) throws IllegalThreadStateException {}
					public void setPercentCompleted(int arg0) throws IllegalThreadStateException, IllegalArgumentException {}
					public void setStatus(String arg0) throws IllegalThreadStateException, NullPointerException { 	} });
			  } catch (Exception e) { 
				  exception = e;
			  }
		}
		
		/**
		 * Does nothing; the task config hides the cancel button, so the task is not expected to be
		 * stopped.
		 */
		public void halt() {
		}
		
		public void setTaskMonitor(TaskMonitor taskMonitor) throws IllegalThreadStateException {
			this.taskMonitor = taskMonitor;
		}
		public String getTitle() {
			return "Matching Nodes to Network...";
		}
		public TaskMonitor getTaskMonitor() {
			return taskMonitor;
		}
}
}
