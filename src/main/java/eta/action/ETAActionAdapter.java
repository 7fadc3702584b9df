/*
 * Base for menu actions whose runAction may throw: actionPerformed runs it, and any exception
 * becomes an error dialog on the Cytoscape desktop plus a printed stack trace.
 */
package eta.action;

import cytoscape.Cytoscape;
import cytoscape.util.CytoscapeAction;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public abstract class ETAActionAdapter extends CytoscapeAction {

	public ETAActionAdapter(String name) {
		super(name);
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		try {
			runAction(actionEvent);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(Cytoscape.getDesktop(),
					"Error: "+e.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE );
			e.printStackTrace();
		}
	}
	
	public abstract void runAction(ActionEvent actionEvent) throws Exception;
}
