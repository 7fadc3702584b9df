/*
 * Builds a Cytoscape network of protein backbones by adding one node per ID and joining it to each
 * node already in the current network that it matches in both directions. A match needs two
 * things: each backbone must hold atoms of the other's template residue types whose pairwise
 * distances agree with the template within TEMPLATEMATCHDISTANCE, and at least one such atom
 * assignment in each direction must pass the shared SVM filter on RMSD and coverage differences.
 * actionPerformed reads the ID list from a resource file and sends each ID through addNode,
 * findMatches, checkMatch and matchBackboneToTemplate. getNewNodePaths separately polls a server
 * index while a modal dialog waits for the user.
 */
package eta.action;

import fenmeVel.SVMFilter;

import cytoscape.CyEdge;
import cytoscape.CyNetwork;
import cytoscape.CyNode;
import cytoscape.Cytoscape;
import cytoscape.util.CytoscapeAction;

import eta.ETAConstants;
import eta.data.CalphaAtom;
import eta.data.ETATemplate;
import eta.data.NodeEtaData;

import giny.model.Node;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import util.BareBonesBrowserLaunch;
import util.ConvertAminoAcids;
import util.FastRMSD;
import util.FetchUrl;

public class BuildNetworkFromScratch extends CytoscapeAction {

	private static final String ADDSTRING = "Add these Network";
	private static final String CANCELSTRING = "Cancel";
	private static final String ADDANOTHERSTRING = "Add Another";
	/**
	 * Base for the results index polled in getNewNodePaths and for the file locations built by
	 * getPath.
	 */
	private static final String SERVERROOT = "http://eta-server.example/eta/output";

	/**
	 * This is the distance that the computed distance between two CA atoms is
	 * allowed to differ from the corresponding distance in the template, and
	 * still be considered part of a pattern. For example, if a given pair of
	 * calpha atoms is 4.0 apart, it will match a template pair with a
	 * TEMPLATEMATCHDISTANCE of 2.5 if the template pair is between 1.5 and 6.5
	 * apart.
	 */
	private static final double TEMPLATEMATCHDISTANCE = 2.5;
	/**
	 * Created on first use in checkMatch and then shared by every instance, because the field is
	 * static.
	 */
	private static SVMFilter filter;

	
	public BuildNetworkFromScratch() {
		super ( "Build from scratch" );
        setPreferredMenu( ETAConstants.MENU_NAME );
	}

	public void actionPerformed(ActionEvent actionEvent) {
		try {
			// Passes an empty input to LoadEtaNetwork.loadFile before any IDs are added.
			LoadEtaNetwork.loadFile(new BufferedReader(new StringReader("")));
			
			BufferedReader br = new BufferedReader(new FileReader(
					new File("src/resource/backboneslist.dat")));
			String line = br.readLine();
			br.close();
			// The list file is read as a single line of comma-separated IDs, so only its first
			// line is used.
			String[] pdbs = line.split(",");
			long starttime = System.currentTimeMillis();
			int total = pdbs.length;
			int current = 0;
			for(String pdbid : pdbs) {
				try {
					addNode(pdbid, null, null);
					// The estimate is the average time per ID so far times the IDs left, in whole
					// minutes, and current is incremented before the subtraction; after 10 of 100
					// IDs in 20000 ms it prints 20000/10*90/1000/60 = 3.
					System.out.println("minutes remaining: " + ((System.currentTimeMillis()-starttime)/(++current)*(total-current))/1000/60);
					System.out.println(current+"/"+total);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the backbone for the given ID, adds a node for it to the current
	 * network and connects it to the nodes it matches.
	 * 
	 * @param pdbid
	 *            A PDB ID
	 * @throws ClassNotFoundException
	 */
	private void addNode(String pdbid, String path, LoadEtaNetwork.MyTask task) throws IOException, ClassNotFoundException {
		NodeEtaData.getBackboneFor(pdbid);
		//create new node in current network, don't add edges
		CyNode newnode = Cytoscape.getCyNode(pdbid, true);
		Cytoscape.getCurrentNetwork().addNode(newnode);
		addNode(newnode, null);
	}

	@SuppressWarnings("serial")
	private Map<String, String> getNewNodePaths(final String myid, final String url) {
		// Filled by the timer on each successful poll and returned as is when the user chooses
		// ADDSTRING.
		final Map<String, String> pdbidToPathMap = new HashMap<String, String>();
		final JOptionPane optionPane = new JOptionPane("Launching browser...",
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION,
				null, new String[] { ADDSTRING, ADDANOTHERSTRING,
						CANCELSTRING });
		 final JDialog dialog = new JDialog(Cytoscape.getDesktop(),
		 "Adding proteins to network", true);
		 dialog.setContentPane(optionPane);
		 // Closing the window counts as Cancel, so the loop below always sees a value it handles.
		 dialog.addWindowListener(new WindowAdapter() {
		 public void windowClosing(WindowEvent we) {
		 optionPane.setValue(CANCELSTRING);
		 }
		 });
		 optionPane.addPropertyChangeListener(new PropertyChangeListener() {
		 public void propertyChange(PropertyChangeEvent e) {
		 String prop = e.getPropertyName();
		 // The listener only hides the dialog while it is visible, so resetting the value to null
		 // after "Add Another" does not close it.
		 if (dialog.isVisible()
		 && (e.getSource() == optionPane)
		 && (prop.equals(JOptionPane.VALUE_PROPERTY))) {
		 dialog.setVisible(false);
		 }
		 }
		 });
		// A Swing timer fires on the event thread, so it keeps updating the modal dialog while
		// setVisible blocks below.
		Timer t = new Timer(5000, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				String message;
				JOptionPane component = (JOptionPane) dialog.getContentPane();
				try {
					String urlcontent = FetchUrl
							.fetchURL(
									SERVERROOT + "/cytoscapeindex/"
											+ myid, true, 1);
					message = "Results found, adding:\n";
					// The index is read as alternating path and ID tokens split on newlines and
					// slashes: "dirA/1abc\ndirB/2xyz" gives 1abc mapped to dirA and 2xyz mapped to
					// dirB.
					String[] split = urlcontent.split("[\n/]");
					for (int x = 1; x < split.length; x += 2) {
						message += split[x] + "\n";
						pdbidToPathMap.put(split[x], split[x - 1]);
					}
				} catch (FetchUrl.UrlFetchFailedException uff) {
					message = "No results found yet,\n waiting for website completion.";
				}
				component.setMessage(message);
				dialog.pack();
			}

		});
		t.start();
		while (true) {
			dialog.pack();
			// This call blocks until the property listener hides the dialog after a button press.
			dialog.setVisible(true);
			String value = optionPane.getValue().toString();
			// Identity comparison works because the pane stores the same String constants passed
			// as options, and String.toString returns the same object.
			if (value == ADDSTRING) {
				t.stop();
				return pdbidToPathMap;
			} else if (value == CANCELSTRING) {
				t.stop(); // Stop the timer, we won't be needing it anymore.
				return null;
			} else if (value == ADDANOTHERSTRING) {
				BareBonesBrowserLaunch.openURL(url);
				// Clears the choice so that the next pass waits for a new button press.
				optionPane.setValue(null);
			}
		}
	}

	public void addNode(CyNode newnode, LoadEtaNetwork.MyTask task) throws IOException,
			ClassNotFoundException {
		Cytoscape.getCurrentNetwork().addNode(newnode);
		// Starts the node with an empty original-value attribute.
		Cytoscape.getNodeAttributes().setAttribute(newnode.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE, "");
		List<Node> matches = findMatches(Cytoscape.getCurrentNetwork(), newnode, task);
		System.out.println("adding " + newnode.getIdentifier() + ", found " + matches.size() + " matches.");
		for (Node matchnode : matches) {
			CyEdge edge = Cytoscape.getCyEdge(newnode, matchnode, "interaction",
					ETAConstants.EDGETITLE, true);
			Cytoscape.getCurrentNetwork().addEdge(edge);
			Cytoscape.getEdgeAttributes().setAttribute(edge.getIdentifier(),
					ETAConstants.WEIGHTTITLE, 1.0);
		}
		Cytoscape.getCurrentNetworkView().setSelected(new CyNode[] { newnode });
	}

	private List<Node> findMatches(CyNetwork currentNetwork, CyNode node, LoadEtaNetwork.MyTask task) throws ClassNotFoundException, IOException {
		//iterate over currentNetwork nodes
		List<Node> retval = new ArrayList<Node>();
		int c = 0;
		for(int nodeid : Cytoscape.getCurrentNetwork().getNodeIndicesArray()) {
			// the node is already in the network; it is not joined to itself
			if (nodeid == node.getRootGraphIndex()) {
				continue;
			}
			boolean matches = checkMatch(node, Cytoscape.getCurrentNetwork().getNode(nodeid));
			if (matches) {
				retval.add(Cytoscape.getCurrentNetwork().getNode(nodeid));
			}
		}
		return retval;
	}
	
	/**
	 * true if each node's backbone matches the other's template and at least
	 * one match in each direction passes the SVM filter
	 * @param node1
	 * @param node2
	 * @return
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	private boolean checkMatch(Node node1, Node node2) throws IOException, ClassNotFoundException {
		
		NodeEtaData backbone1 = NodeEtaData.getBackboneFor(node1.getIdentifier());
		NodeEtaData backbone2 = NodeEtaData.getBackboneFor(node2.getIdentifier());
		List<List<CalphaAtom>> list1 = matchBackboneToTemplate(backbone1, backbone2);
		// A null or empty result in either direction ends the check before the SVM filter is
		// created or used.
		if (list1==null || list1.size()==0) {
			return false;
		}
		List<List<CalphaAtom>> list2 = matchBackboneToTemplate(backbone2, backbone1);
		if (list2==null || list2.size()==0) {
			return false;
		}
		if (filter==null) {
			filter = new SVMFilter();
		}
		boolean match1 = false;
		// Every candidate list is tested; one pass in each direction is enough.
		for (List<CalphaAtom> list : list1) {
			if (checkSVMMatch(list, backbone2))
				match1 = true;
		}
		if (!match1) {
			return false;
		}
		boolean match2 = false;
		for (List<CalphaAtom> list : list2) {
			if (checkSVMMatch(list, backbone1))
				match2 = true;
		}
		
		return match2;
	}

	/**
	 * return true if the SVM classifier validates list against calphas in backbone2
	 * @param list
	 * @param backbone2
	 * @return
	 */
	private boolean checkSVMMatch(List<CalphaAtom> list,
			NodeEtaData backbone2) {
		CalphaAtom[] backboneCalphas = backbone2.getTemplateCalphas();
		CalphaAtom[] listCalphas = list.toArray(new CalphaAtom[list.size()]);
		// The template calphas and the matched list are paired by position, so both must have the
		// same length.
		assert(backboneCalphas.length==listCalphas.length);
		FastRMSD calc = new FastRMSD();
		float[] etdiffs = new float[backboneCalphas.length];
		for (int x = 0; x < etdiffs.length; x++) {
			// Per-position coverage difference, for example 0.3 against 0.1 gives 0.2.
			etdiffs[x] = (float) (listCalphas[x].getRvetcoverage() - backboneCalphas[x].getRvetcoverage());
		}
		float rmsd = (float) calc.computeRMSD(listCalphas, backboneCalphas);
		return filter.matchPassesFilter(rmsd, etdiffs);
	}

	/**
	 * Looks up both nodes' data by identifier and delegates to the NodeEtaData overload.
	 */
	@SuppressWarnings("unchecked")
	public static List<List<CalphaAtom>> matchBackboneToTemplate(Node backboneNode,
			Node templateNode) throws IOException, ClassNotFoundException {
		return matchBackboneToTemplate(NodeEtaData.getBackboneFor(backboneNode.getIdentifier()),
				NodeEtaData.getBackboneFor(templateNode.getIdentifier()));
	}
	
	/**
	 * Returns the full set of atom assignments for the first residue type set that can be
	 * completed, or null if the data is missing or no set completes.
	 */
	public static List<List<CalphaAtom>> matchBackboneToTemplate(NodeEtaData backboneEtaData,
			NodeEtaData templateEtaData) throws IOException, ClassNotFoundException {

		/*
		 * supplied node data lacks a backbone or template, so nothing can match
		 */
		if (backboneEtaData == null ||
				templateEtaData == null ||
				templateEtaData.getBackbone() == null || templateEtaData.getTemplate()==null)
			return null;

		ETATemplate template = templateEtaData.getTemplate();
		backboneEtaData.getBackbone();

		//test each type set, may obtain a hit on any of them.
			for (List<String> listOfTypes : template.getResidueTypeSets()) {
				// Holds partial assignments; each pass over a type keeps only extensions whose new
				// atom fits every atom already chosen, so the count can multiply by the number of
				// atoms of that type.
				List<List<CalphaAtom>> matchingLists = new ArrayList<List<CalphaAtom>>();
				//prime the matchinglists
				matchingLists.add(new ArrayList<CalphaAtom>());
				// investigate adding all currently important members
				int x = 0;
				for (String type : listOfTypes) {
					List<List<CalphaAtom>> keepthese = new ArrayList<List<CalphaAtom>>();
					for (List<CalphaAtom> matchingList : matchingLists) {
						for (CalphaAtom nextatom : backboneEtaData.getByType(type)) {
							if (validateAddition(nextatom, matchingList, ConvertAminoAcids.oneToThree(type), x, templateEtaData)) {
								List<CalphaAtom> newlist = new ArrayList<CalphaAtom>();
								newlist.addAll(matchingList);
								newlist.add(nextatom);
								keepthese.add(newlist);
							}
						}
					}
					// An empty keepthese leaves nothing to extend, so the later types add nothing
					// and this type set fails.
					matchingLists = keepthese;					
					x++;
				}
				//if we got at least one path through the entire set, we return the complete set of paths
				if (matchingLists.size() != 0) {
					return matchingLists;	
				}
			}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private static boolean validateAddition(CalphaAtom nextatom,
			List<CalphaAtom> matchingList, String expectedType, int currentposition, NodeEtaData templateData) {
		// The template type is a one-letter code converted to three letters, so the atom's type
		// must use three-letter form.
		if (!nextatom.getType().equals(expectedType)) return false;
		int x = 0;
		for (CalphaAtom atom : matchingList) {
			// Each chosen atom at index x is checked against the template distance between residue
			// positions x and currentposition; with no chosen atoms only the type is checked.
			double distance = getDistance(atom, nextatom);
			
			int templateRnum1 = templateData.getTemplate().getResidueNumbers().get(currentposition);
			int templateRnum2 = templateData.getTemplate().getResidueNumbers().get(x);
			
			CalphaAtom position1 = templateData.getPosition(templateRnum1);
			CalphaAtom position2 = templateData.getPosition(templateRnum2);
			
			if (position1==null || position2==null) return false;
			
			double distance2 = getDistance(position1, position2);
			// Atoms 4.0 apart pass against a template distance of 6.0 (difference 2.0) but fail
			// against 7.0 (difference 3.0).
			if (Math.abs(distance-distance2)>TEMPLATEMATCHDISTANCE) {
				return false;
			}
			x++;
		}
		return true;
	}

	
	@SuppressWarnings("unused")
	private boolean findMatch(CalphaAtom atom1, CalphaAtom atom2,
			SortedSet<CalphaAtom> backbone, List<String> listOfTypes, int x, int y) {
		for (CalphaAtom a1 : backbone) {
			for (CalphaAtom a2 : backbone) {
				if (!a1.equals(a2)) {
					// This type test depends only on atom1 and atom2, so it gives the same result
					// for every pair from the backbone.
					if (listOfTypes.get(x).equals(atom1.getType()) && listOfTypes.get(y).equals(atom2.getType())) {
						double distance1 = getDistance(a1, a2);
						double distance2 = getDistance(atom1, atom2);
						//matches are within the MATCHDISTANCE around one another
						if (distance1<distance2+TEMPLATEMATCHDISTANCE && distance1>distance2-TEMPLATEMATCHDISTANCE) 
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Euclidean distance between the two atoms' coordinates.
	 */
	private static double getDistance(CalphaAtom a1, CalphaAtom a2) {
		double xdist = a1.getX()-a2.getX();
		double ydist = a1.getY()-a2.getY();
		double zdist = a1.getZ()-a2.getZ();
		return Math.sqrt(xdist*xdist + ydist*ydist + zdist*zdist);
	}

	public static void main(String[] args) throws IOException, ClassNotFoundException {
		int x = 0, y = 0;
		for (String s : NodeEtaData.getLibraryNodeEtaData().keySet()) {
			NodeEtaData node = NodeEtaData.getLibraryNodeEtaData().get(s);
			if (node.getTemplate()!=null) {
				System.out.println(s);
				y++;
			}
			x++;
		}
		// Prints the number of library entries and how many of them have a template.
		System.out.println(x + " - " + y);
	}

	public static String getPath(String pdbid, String path, String filetype) {
		// getPath("1abc", "dirA", "pdb") gives SERVERROOT followed by "/dirA/1abc.pdb".
		return SERVERROOT + "/" + path + "/" + pdbid + "." + filetype;
	}
}
