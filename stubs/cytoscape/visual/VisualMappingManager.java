/*
 * Stand-in for the Cytoscape 2.x API: the styles by name and the style the views use.
 */
package cytoscape.visual;

import cytoscape.Cytoscape;

public class VisualMappingManager {
	private final CalculatorCatalog calculatorCatalog = new CalculatorCatalog();
	private VisualStyle visualStyle;

	public CalculatorCatalog getCalculatorCatalog() {
		return calculatorCatalog;
	}

	public void setVisualStyle(VisualStyle visualStyle) {
		this.visualStyle = visualStyle;
		Cytoscape.updateViews();
	}

	public VisualStyle getVisualStyle() {
		return visualStyle;
	}
}
