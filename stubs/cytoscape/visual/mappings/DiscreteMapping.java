/*
 * Stand-in for the Cytoscape 2.x API: a visual property value for each attribute value.
 */
package cytoscape.visual.mappings;

import java.util.HashMap;
import java.util.Map;

public class DiscreteMapping implements ObjectMapping {
	private final String attributeName;
	private final Map<Object, Object> values = new HashMap<Object, Object>();

	public DiscreteMapping(Class<?> rangeClass, String attributeName) {
		this.attributeName = attributeName;
	}

	public void putMapValue(Object attributeValue, Object rangeValue) {
		values.put(attributeValue, rangeValue);
	}

	public String getControllingAttributeName() {
		return attributeName;
	}

	public Object getRangeValue(Object attributeValue) {
		return values.get(attributeValue);
	}
}
