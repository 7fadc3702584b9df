/*
 * Reads the bundled license text resource into a string and shows it in a read-only, line-wrapped,
 * scrollable window. The window's Close button hides and disposes it.
 */
package eta.action;

import cytoscape.Cytoscape;

import eta.ETAConstants;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LicensingInfo extends ETAActionAdapter {

	public LicensingInfo() {
		super("Licensing Information");
		setPreferredMenu(ETAConstants.MENU_NAME);
	}

	@Override
	public void runAction(ActionEvent ev) throws Exception {

		// Each line gets a newline appended back, because readLine strips line terminators. The
		// reader is closed even when reading fails.
		BufferedReader reader = ImportETAMenuAction
				.getReader("/resource/license.txt");
		String info = "", line;
		try {
			while ((line = reader.readLine()) != null) {
				info += line + "\n";
			}
		} finally {
			reader.close();
		}

		final JFrame f = new JFrame("Licensing Info");
		f.getContentPane().setLayout(new FlowLayout());

		JTextArea ta = new JTextArea(info, 20, 100);
		ta.setEditable(false);
		ta.setLineWrap(true);
		JScrollPane sbrText = new JScrollPane(ta);
		sbrText.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		JButton btnQuit = new JButton("Close");
		btnQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				f.setVisible(false);
				f.dispose();
			}
		});

		f.getContentPane().add(sbrText);
		f.getContentPane().add(btnQuit);
		f.pack();

		f.setVisible(true);
		// Centres the window on the Cytoscape desktop after it is made visible.
		f.setLocationRelativeTo(Cytoscape.getDesktop());
	}
}
