/*
 * Stand-in for the Cytoscape 2.x API: shows each network view in an internal frame of the
 * desktop; the view of the frame the user activates becomes current and gets the focus.
 */
package cytoscape.view;

import cytoscape.Cytoscape;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class NetworkViewManager {
	private final JDesktopPane desktopPane;
	private final Map<CyNetworkView, JInternalFrame> frames = new HashMap<CyNetworkView, JInternalFrame>();

	NetworkViewManager(JDesktopPane desktopPane) {
		this.desktopPane = desktopPane;
	}

	public JInternalFrame getInternalFrame(CyNetworkView view) {
		return frames.get(view);
	}

	public void showView(final CyNetworkView view, String title) {
		JInternalFrame frame = new JInternalFrame(title, true, false, true, true);
		frame.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameActivated(InternalFrameEvent e) {
				Cytoscape.setCurrentNetworkView(view);
				view.getComponent().requestFocusInWindow();
			}
		});
		frame.getContentPane().add(view.getComponent());
		frame.setBounds(30 * frames.size(), 30 * frames.size(), 650, 500);
		frames.put(view, frame);
		desktopPane.add(frame);
		frame.setVisible(true);
		try {
			frame.setSelected(true);
		} catch (java.beans.PropertyVetoException e) {
			// the frame stays inactive
		}
	}
}
