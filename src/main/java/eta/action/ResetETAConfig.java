/*
 * Menu action that clears both the persistent and the session configuration properties of
 * ETAPlugin, then calls Tip.checkForTutorial so that the tutorial check runs against the emptied
 * settings.
 */
package eta.action;

import cytoscape.util.CytoscapeAction;

import eta.ETAConstants;
import eta.ETAPlugin;
import eta.Tip;

import java.awt.event.ActionEvent;

public class ResetETAConfig extends CytoscapeAction{

	public ResetETAConfig() {
		super("Reset ETA Tutorial");
		setPreferredMenu(ETAConstants.MENU_NAME);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ETAPlugin.persistentConfigurationProperties.clear();
		ETAPlugin.sessionConfigurationProperties.clear();
		Tip.checkForTutorial();
	}

}
