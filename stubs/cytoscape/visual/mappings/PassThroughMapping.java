/*
 * Stand-in for the Cytoscape 2.x API: the attribute value itself is the visual property value.
 */
package cytoscape.visual.mappings;

public class PassThroughMapping implements ObjectMapping {
	private final String attributeName;

	public PassThroughMapping(Class<?> rangeClass, String attributeName) {
		this.attributeName = attributeName;
	}

	public String getControllingAttributeName() {
		return attributeName;
	}

	public Object getRangeValue(Object attributeValue) {
		return attributeValue;
	}
}
