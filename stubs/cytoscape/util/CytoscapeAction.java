/*
 * Stand-in for the Cytoscape 2.x API: a menu action with its menu path, dots splitting the levels.
 */
package cytoscape.util;

import javax.swing.AbstractAction;

public abstract class CytoscapeAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private String preferredMenu = "Plugins";

	public CytoscapeAction(String name) {
		super(name);
	}

	public void setPreferredMenu(String preferredMenu) {
		this.preferredMenu = preferredMenu;
	}

	public String getPreferredMenu() {
		return preferredMenu;
	}
}
