/*
 * Stand-in for the Cytoscape 2.x API: visual styles by name.
 */
package cytoscape.visual;

import java.util.HashMap;
import java.util.Map;

public class CalculatorCatalog {
	private final Map<String, VisualStyle> styles = new HashMap<String, VisualStyle>();

	/**
	 * Null when there is no style of that name.
	 */
	public VisualStyle getVisualStyle(String name) {
		return styles.get(name);
	}

	public void addVisualStyle(VisualStyle style) {
		styles.put(style.getName(), style);
	}
}
