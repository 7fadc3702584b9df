/*
 * Stand-in launcher for the Cytoscape 2.x host: shows the desktop, constructs each class named
 * on the command line the way the host does (a plugin, or an action that goes into the menu) and
 * calls onCytoscapeExit() on the plugins when the desktop closes.
 */
package cytoscape;

import cytoscape.plugin.CytoscapePlugin;
import cytoscape.util.CytoscapeAction;
import cytoscape.view.CytoscapeDesktop;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class CyMain {

	public static void main(final String[] args) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					start(args);
					Cytoscape.getDesktop().addWindowListener(new WindowAdapter() {
						public void windowClosed(WindowEvent e) {
							System.exit(0);
						}
					});
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	public static List<CytoscapePlugin> start(String... classNames) throws ReflectiveOperationException {
		final List<CytoscapePlugin> plugins = new ArrayList<CytoscapePlugin>();
		CytoscapeDesktop desktop = Cytoscape.getDesktop();
		for (String name : classNames) {
			Object o = Class.forName(name).getDeclaredConstructor().newInstance();
			if (o instanceof CytoscapePlugin) plugins.add((CytoscapePlugin) o);
			else {
				// a caller that adds an action to use it enables it (Test Add New Node starts disabled)
				((CytoscapeAction) o).setEnabled(true);
				desktop.getCyMenus().addCytoscapeAction((CytoscapeAction) o);
			}
		}
		desktop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		desktop.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				for (CytoscapePlugin plugin : plugins) plugin.onCytoscapeExit();
			}
		});
		desktop.setVisible(true);
		return plugins;
	}
}
