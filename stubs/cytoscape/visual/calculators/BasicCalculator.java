/*
 * Stand-in for the Cytoscape 2.x API: a visual property mapped from a node attribute.
 */
package cytoscape.visual.calculators;

import cytoscape.Cytoscape;
import cytoscape.visual.VisualPropertyType;
import cytoscape.visual.mappings.ObjectMapping;

public class BasicCalculator implements Calculator {
	private final ObjectMapping mapping;
	private final VisualPropertyType type;

	public BasicCalculator(String name, ObjectMapping mapping, VisualPropertyType type) {
		this.mapping = mapping;
		this.type = type;
	}

	public VisualPropertyType getVisualPropertyType() {
		return type;
	}

	public Object getRangeValue(String nodeId) {
		return mapping.getRangeValue(Cytoscape.getNodeAttributes().getAttribute(nodeId, mapping.getControllingAttributeName()));
	}
}
