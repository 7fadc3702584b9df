/*
 * Stand-in for the Cytoscape 2.x attribute browser: one browser for nodes, one for edges.
 */
package browser;

import java.util.EnumMap;
import java.util.Map;

public class AttributeBrowserPlugin {
	private static final Map<DataObjectType, AttributeBrowser> browsers = new EnumMap<DataObjectType, AttributeBrowser>(DataObjectType.class);

	public static synchronized AttributeBrowser getAttributeBrowser(DataObjectType type) {
		AttributeBrowser browser = browsers.get(type);
		if (browser == null) browsers.put(type, browser = new AttributeBrowser());
		return browser;
	}
}
