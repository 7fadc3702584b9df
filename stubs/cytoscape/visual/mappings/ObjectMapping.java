/*
 * Stand-in for the Cytoscape 2.x API: maps an attribute value to a visual property value.
 */
package cytoscape.visual.mappings;

public interface ObjectMapping {
	String getControllingAttributeName();
	Object getRangeValue(Object attributeValue);
}
