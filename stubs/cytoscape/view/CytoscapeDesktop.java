/*
 * Stand-in for the Cytoscape 2.x API: the host's main window, with its menu bar, the network
 * views as internal frames and a status line.
 */
package cytoscape.view;

import java.awt.BorderLayout;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;

public class CytoscapeDesktop extends JFrame {
	private static final long serialVersionUID = 1L;
	private final CyMenus cyMenus;
	private final NetworkViewManager networkViewManager;
	private final JLabel status = new JLabel(" ");

	public CytoscapeDesktop() {
		super("Cytoscape");
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		cyMenus = new CyMenus(menuBar);
		JDesktopPane desktopPane = new JDesktopPane();
		networkViewManager = new NetworkViewManager(desktopPane);
		getContentPane().add(desktopPane, BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);
		setSize(1000, 750);
	}

	public CyMenus getCyMenus() {
		return cyMenus;
	}

	public NetworkViewManager getNetworkViewManager() {
		return networkViewManager;
	}

	public void setStatus(String message) {
		status.setText(message);
	}
}
