/*
 * Stand-in for the Cytoscape 2.x API: node property values.
 */
package cytoscape.visual;

import java.util.HashMap;
import java.util.Map;

public class NodeAppearance {
	private final Map<VisualPropertyType, Object> values = new HashMap<VisualPropertyType, Object>();

	public void set(VisualPropertyType type, Object value) {
		values.put(type, value);
	}

	public Object get(VisualPropertyType type) {
		return values.get(type);
	}
}
