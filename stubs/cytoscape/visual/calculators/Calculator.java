/*
 * Stand-in for the Cytoscape 2.x API: gives one visual property of a node.
 */
package cytoscape.visual.calculators;

import cytoscape.visual.VisualPropertyType;

public interface Calculator {
	VisualPropertyType getVisualPropertyType();
	Object getRangeValue(String nodeId);
}
