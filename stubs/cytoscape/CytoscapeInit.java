/*
 * Stand-in for the Cytoscape 2.x API: the session's properties and the user's settings folder.
 */
package cytoscape;

import java.io.File;
import java.util.Properties;

public class CytoscapeInit {
	private static final Properties properties = new Properties();

	public static Properties getProperties() {
		return properties;
	}

	/**
	 * A file in the settings folder ~/.cytoscape, which is created when missing.
	 */
	public static File getConfigFile(String name) {
		File folder = new File(System.getProperty("user.home"), ".cytoscape");
		folder.mkdirs();
		return new File(folder, name);
	}
}
