/*
 * Stand-in for the Cytoscape 2.x API: a style's node properties, each from its calculator or
 * else from the default appearance.
 */
package cytoscape.visual;

import cytoscape.visual.calculators.Calculator;

import java.util.HashMap;
import java.util.Map;

public class NodeAppearanceCalculator {
	private final Map<VisualPropertyType, Calculator> calculators = new HashMap<VisualPropertyType, Calculator>();
	private final NodeAppearance defaultAppearance = new NodeAppearance();

	public void setCalculator(Calculator calculator) {
		calculators.put(calculator.getVisualPropertyType(), calculator);
	}

	public NodeAppearance getDefaultAppearance() {
		return defaultAppearance;
	}

	public Object getNodeProperty(VisualPropertyType type, String nodeId) {
		Calculator calculator = calculators.get(type);
		Object value = calculator == null ? null : calculator.getRangeValue(nodeId);
		return value != null ? value : defaultAppearance.get(type);
	}
}
