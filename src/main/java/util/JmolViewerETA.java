/*
 * Shows a Jmol viewer in a window of its own. The frame holds one panel, the panel owns the viewer
 * and has it draw the scene on every paint, and callers drive the display through script commands
 * or the viewer itself.
 */
package util;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jmol.adapter.smarter.SmarterJmolAdapter;
import org.jmol.api.JmolViewer;

/**
 * A window showing one Jmol viewer.
 */
public class JmolViewerETA {
	private final JFrame frame = new JFrame();
	private final JmolPanel panel = new JmolPanel();

	/**
	 * The frame is packed to the panel's preferred size and shown at once, so a window appears as
	 * soon as one is built.
	 */
	public JmolViewerETA(int width, int height) {
		panel.setPreferredSize(new Dimension(width, height));
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	public JmolViewerETA(int width, int height, int x, int y) {
		this(width, height);
		frame.setLocation(x, y);
	}

	public void setTitle(String title) {
		frame.setTitle(title);
	}

	public JmolViewer getViewer() {
		return panel.viewer;
	}

	/**
	 * Runs a Jmol script command, e.g. "select 12;color red".
	 */
	public void executeCmd(String command) {
		panel.viewer.evalString(command);
	}

	public JFrame getFrame() {
		return frame;
	}

	@SuppressWarnings("serial")
	private static class JmolPanel extends JPanel {
		final JmolViewer viewer = JmolViewer.allocateViewer(this, new SmarterJmolAdapter(), null, null, null, null, null);
		private final Dimension size = new Dimension();

		@Override
		public void paint(Graphics g) {
			// Each paint reads the panel's current size into the one reused Dimension, so after a
			// resize the viewer renders at the new width and height.
			getSize(size);
			viewer.renderScreenImage(g, size.width, size.height);
		}
	}
}
