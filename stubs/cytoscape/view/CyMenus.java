/*
 * Stand-in for the Cytoscape 2.x API: puts actions into the desktop's menu bar.
 */
package cytoscape.view;

import cytoscape.util.CytoscapeAction;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class CyMenus {
	private final JMenuBar menuBar;
	private final Set<CytoscapeAction> added = new HashSet<CytoscapeAction>();

	CyMenus(JMenuBar menuBar) {
		this.menuBar = menuBar;
	}

	/**
	 * Adds the action under its preferred menu path, dots splitting the levels; an action that is
	 * there already is not added again.
	 */
	public void addCytoscapeAction(CytoscapeAction action) {
		if (!added.add(action)) return;
		JComponent parent = menuBar;
		for (String name : action.getPreferredMenu().split("\\.")) {
			parent = getMenu(parent, name);
		}
		((JMenu) parent).add(action);
		menuBar.revalidate();
	}

	private JMenu getMenu(JComponent parent, String name) {
		Component[] children = parent instanceof JMenu ? ((JMenu) parent).getMenuComponents() : parent.getComponents();
		for (Component child : children) {
			if (child instanceof JMenu && ((JMenu) child).getText().equals(name)) return (JMenu) child;
		}
		JMenu menu = new JMenu(name);
		parent.add(menu);
		return menu;
	}
}
