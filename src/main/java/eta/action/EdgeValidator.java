package eta.action;

import cytoscape.Cytoscape;
import cytoscape.util.CytoscapeAction;

import eta.ETAConstants;
import eta.data.CalphaAtom;

import giny.model.Edge;

import java.awt.event.ActionEvent;
import java.util.List;

public class EdgeValidator extends CytoscapeAction {

	/**
	 * This is the distance that the computed distance between two CA atoms is
	 * allowed to differ from the corresponding distance in the template, and
	 * still be considered part of a pattern.
	 */
	@SuppressWarnings("unused")
	private static final double TEMPLATEMATCHDISTANCE = 2.5;

	
	public EdgeValidator() {
		super ( "validate edges" );
        setPreferredMenu( ETAConstants.MENU_NAME );
	}

	/**
	 * Counts edges whose endpoints match each other's template in both directions and prints the
	 * IDs of those that don't. An edge whose check throws is counted as neither good nor bad.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		
		int[] edgeIndicesArray = Cytoscape.getCurrentNetwork().getEdgeIndicesArray();
		int good = 0, bad = 0;
		for (int edgeid : edgeIndicesArray  ) {
			Edge edge = Cytoscape.getCurrentNetwork().getEdge(edgeid);
			try {
				// First the target is the backbone and the source the template, then the roles are
				// swapped.
				List<List<CalphaAtom>> listOfMatches1to2 = AddNodeMenuAction.matchBackboneToTemplate(edge.getTarget(), edge.getSource());
				List<List<CalphaAtom>> listOfMatches2to1 = AddNodeMenuAction.matchBackboneToTemplate(edge.getSource(), edge.getTarget());
				if (listOfMatches1to2==null || listOfMatches1to2.size()==0 || listOfMatches2to1==null || listOfMatches2to1.size()==0) {
					bad++;
					System.out.println("ids: " + edge.getSource().getIdentifier() + ", " + edge.getTarget().getIdentifier());
				} else {
					good++;
				}
			} catch (Exception e) {
			}
			
		}
	}
}
