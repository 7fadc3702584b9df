/*
 * Adds a menu item under the plugin's menu that, when chosen, applies the layout registered under
 * the name "force-directed" to the current network view.
 */
package eta.action;

import cytoscape.Cytoscape;
import cytoscape.layout.CyLayoutAlgorithm;
import cytoscape.layout.CyLayouts;
import cytoscape.util.CytoscapeAction;

import eta.ETAConstants;

import java.awt.event.ActionEvent;

public class ApplyDefaultLayoutMenuAction extends CytoscapeAction {
	public ApplyDefaultLayoutMenuAction() {
		super("Apply Default Node Layout");
		setPreferredMenu(ETAConstants.MENU_NAME);
	}

	public void actionPerformed(ActionEvent actionEvent) {
		CyLayoutAlgorithm layout = CyLayouts.getLayout("force-directed");
		Cytoscape.getCurrentNetworkView().applyLayout(layout);
    }
}
