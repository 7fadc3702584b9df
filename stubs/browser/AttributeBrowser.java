/*
 * Stand-in for the Cytoscape 2.x attribute browser: the attribute columns it shows, which the
 * network views list.
 */
package browser;

import cytoscape.Cytoscape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttributeBrowser {
	private List<String> selectedAttributes = Arrays.asList("ID");

	public void setSelectedAttributes(List<String> selectedAttributes) {
		this.selectedAttributes = new ArrayList<String>(selectedAttributes);
		Cytoscape.updateViews();
	}

	public List<String> getSelectedAttributes() {
		return selectedAttributes;
	}
}
