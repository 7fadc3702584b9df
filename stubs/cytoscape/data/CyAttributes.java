/*
 * Stand-in for the Cytoscape 2.x API: attribute values of nodes or edges, by identifier and name.
 */
package cytoscape.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CyAttributes {
	private final Map<String, Map<String, Object>> values = new HashMap<String, Map<String, Object>>();
	private final Set<String> hidden = new HashSet<String>();

	/**
	 * Any value type goes under a name here, while Cytoscape's CyAttributes throws
	 * IllegalArgumentException when a name already holds a value of another type.
	 */
	private void set(String id, String name, Object value) {
		Map<String, Object> map = values.get(id);
		if (map == null) values.put(id, map = new HashMap<String, Object>());
		map.put(name, value);
	}

	public void setAttribute(String id, String name, String value) {
		set(id, name, value);
	}

	public void setAttribute(String id, String name, Double value) {
		set(id, name, value);
	}

	public void setAttribute(String id, String name, Boolean value) {
		set(id, name, value);
	}

	public Object getAttribute(String id, String name) {
		Map<String, Object> map = values.get(id);
		return map == null ? null : map.get(name);
	}

	public String getStringAttribute(String id, String name) {
		return (String) getAttribute(id, name);
	}

	public Double getDoubleAttribute(String id, String name) {
		return (Double) getAttribute(id, name);
	}

	public Boolean getBooleanAttribute(String id, String name) {
		return (Boolean) getAttribute(id, name);
	}

	public void setUserVisible(String name, boolean visible) {
		if (visible) hidden.remove(name);
		else hidden.add(name);
	}

	public boolean getUserVisible(String name) {
		return !hidden.contains(name);
	}
}
