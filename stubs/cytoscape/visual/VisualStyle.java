/*
 * Stand-in for the Cytoscape 2.x API: a named visual style.
 */
package cytoscape.visual;

public class VisualStyle {
	private final String name;
	private final NodeAppearanceCalculator nodeAppearanceCalculator = new NodeAppearanceCalculator();

	public VisualStyle(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public NodeAppearanceCalculator getNodeAppearanceCalculator() {
		return nodeAppearanceCalculator;
	}
}
