package util;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Opens a page in the system's browser.
 */
public class BareBonesBrowserLaunch {
	private static final String[] BROWSERS = {"xdg-open", "sensible-browser", "firefox", "chromium"};

	/**
	 * Where no browser can be launched the user is told so, with the URL.
	 */
	public static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch (Exception e) {
			// try the browsers below
		}
		for (String browser : BROWSERS) {
			try {
				new ProcessBuilder(browser, url).start();
				return;
			} catch (Exception e) {
				// not installed, try the next one
			}
		}
		JOptionPane.showMessageDialog(null, "Unable to open a web browser. Please open this page yourself:\n" + url,
				"Browser", JOptionPane.WARNING_MESSAGE);
	}
}
