package eta.action;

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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javax.swing.JOptionPane;

import util.ConvertAminoAcids;

/**
 * Adds five nodes copied from randomly picked existing nodes. Each copy shares the original's
 * library data under "newnode"+id and is linked to its mutual matches.
 */
public class DummyAddNode extends CytoscapeAction {

	/**
	 * This is the distance that the computed distance between two CA atoms is
	 * allowed to differ from the corresponding distance in the template, and
	 * still be considered part of a pattern. For example, if a given pair of
	 * calpha atoms is 4.0 apart, it will match a template pair with a
	 * TEMPLATEMATCHDISTANCE of 2.5 if the template pair is between 1.5 and 6.5
	 * apart.
	 */
	private static final double TEMPLATEMATCHDISTANCE = 2.5;

	
	public DummyAddNode() {
		super ( "Add dummy node" );
        setPreferredMenu( ETAConstants.MENU_NAME );
	}

	public void actionPerformed(ActionEvent actionEvent) {
		
		List<Integer> l = new ArrayList<Integer>();
		for (int i : Cytoscape.getCurrentNetwork().getNodeIndicesArray()) {
			l.add(i);
		}
		if (l.isEmpty()) {
			return;
		}
		long starttime = System.currentTimeMillis();
		for (int count = 0; count < 5; count++) {
			// The index is in [0, nodeCount), and the same node may be picked more than once.
			int i = Cytoscape.getCurrentNetwork().getNodeIndicesArray()[(int)(Math.random()*Cytoscape.getCurrentNetwork().getNodeCount())];
			
			try {
				String id = Cytoscape.getCurrentNetwork().getNode(i).getIdentifier();
				CyNode newnode = Cytoscape.getCyNode("newnode"+id, true);
				Cytoscape.getCurrentNetwork().addNode(newnode);
				// Without this library entry, the new ID has no data and every match check returns
				// false.
				NodeEtaData.getLibraryNodeEtaData().put("newnode"+id, NodeEtaData.getLibraryNodeEtaData().get(id));
				List<Node> matches = doManyToOne(Cytoscape.getCurrentNetwork(), newnode);
				for (Node mynode : matches) {
				}
				for (Node matchnode : matches) {
					CyEdge edge = Cytoscape.getCyEdge(newnode, matchnode, "interaction", ETAConstants.EDGETITLE, true);
					Cytoscape.getCurrentNetwork().addEdge(edge);
					Cytoscape.getEdgeAttributes().setAttribute(edge.getIdentifier(), ETAConstants.WEIGHTTITLE, 1.0);
				}
				
				Cytoscape.getCurrentNetworkView().setSelected(new CyNode[] {newnode });
			} catch (Exception e) {
				JOptionPane.showMessageDialog(Cytoscape.getDesktop(),
						"Error adding node: "+e.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE );
				e.printStackTrace();
			}
			long secondsspent = (System.currentTimeMillis()-starttime)/1000;
			// Average minutes per add so far; for example, 300 s after 2 adds prints 2.5.
			System.out.println("minutes per add: " + secondsspent*1.0/(count+1)/60.0);
		}
		
	}

	/**
	 * Checks the new node against every other node in the current network, including the node it
	 * was copied from.
	 */
	private List<Node> doManyToOne(CyNetwork currentNetwork, CyNode node) throws ClassNotFoundException, IOException {
		//iterate over currentNetwork nodes
		List<Node> retval = new ArrayList<Node>();
		for(int nodeid : Cytoscape.getCurrentNetwork().getNodeIndicesArray()) {
			if (Cytoscape.getCurrentNetwork().getNode(nodeid).getIdentifier().equals("2v62B")) {
				System.out.println("blah");
			}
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
	 * true if each node's backbone matches the other's template
	 * @param node1
	 * @param node2
	 * @return
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	private boolean checkMatch(Node node1, Node node2) throws IOException, ClassNotFoundException {
		// The reverse direction runs only if the forward one matches. There is no SVM filter here.
		return (matchBackboneToTemplate(node1, node2) && matchBackboneToTemplate(node2, node1));
	}

	@SuppressWarnings("unchecked")
	private boolean matchBackboneToTemplate(Node backboneNode,
			Node templateNode) throws IOException, ClassNotFoundException {
		// Nodes without a library entry never match.
		NodeEtaData templateEtaData = NodeEtaData.getLibraryNodeEtaData().get(templateNode.getIdentifier());
		NodeEtaData backboneEtaData = NodeEtaData.getLibraryNodeEtaData().get(backboneNode.getIdentifier());

		/*
		 * supplied node data lacks a backbone or template, so nothing can match
		 */
		if (backboneEtaData == null ||
				templateEtaData == null ||
				templateEtaData.getBackbone() == null || templateEtaData.getTemplate()==null)
			return false;

		ETATemplate template = templateEtaData.getTemplate();
		backboneEtaData.getBackbone();

		//test each type set, may obtain a hit on any of them.
			for (List<String> listOfTypes : template.getResidueTypeSets()) {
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
					matchingLists = keepthese;					
					x++;
				}
				//if we got at least one path through the entire set, it is a match
				if (matchingLists.size() != 0) {
					return true;	
				}
			}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private boolean validateAddition(CalphaAtom nextatom,
			List<CalphaAtom> matchingList, String expectedType, int currentposition, NodeEtaData templateData) {
		if (!nextatom.getType().equals(expectedType)) return false;
		int x = 0;
		for (CalphaAtom atom : matchingList) {
			double distance = getDistance(atom, nextatom);
			
			int templateRnum1 = templateData.getTemplate().getResidueNumbers().get(currentposition);
			int templateRnum2 = templateData.getTemplate().getResidueNumbers().get(x);
			
			CalphaAtom position1 = templateData.getPosition(templateRnum1);
			CalphaAtom position2 = templateData.getPosition(templateRnum2);
			
			if (position1==null || position2==null) return false;
			
			double distance2 = getDistance(position1, position2);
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

	private double getDistance(CalphaAtom a1, CalphaAtom a2) {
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
		System.out.println(x + " - " + y);
	}
}
