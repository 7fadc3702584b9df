/*
 * Adds a node with the fixed identifier "TEST NODE" to the current network, gives it an empty
 * original-value attribute and redraws the current view; the menu entry starts disabled.
 */
package eta.action;

import cytoscape.CyNode;
import cytoscape.Cytoscape;
import cytoscape.util.CytoscapeAction;

import eta.ETAConstants;

import java.awt.event.ActionEvent;

public class TestAddNodeMenuAction extends CytoscapeAction {
	private static final long serialVersionUID = 1L;

	public TestAddNodeMenuAction() {
		super("Test Add New Node");
		setPreferredMenu(ETAConstants.MENU_NAME);
		setEnabled(false);
	}

	private void addNode() {
		/* getCyNode returns the existing node if one with this
		 * identifier already exists. */
		CyNode newnode = Cytoscape.getCyNode("TEST NODE", true);

		Cytoscape.getCurrentNetwork().addNode(newnode);

		// An empty original value is what countUnannotated in ShowNearbyProteinsMenuAction counts
		// as unannotated, so this node adds one to that count.
		Cytoscape.getNodeAttributes().setAttribute("TEST NODE", ETAConstants.ORIGINAL_VALUE_TITLE, "");

		Cytoscape.getCurrentNetworkView().redrawGraph(true, true);
	}

	public void actionPerformed(ActionEvent actionEvent) {
		addNode();
	}
}
