package eta.action;

import cytoscape.Cytoscape;

import eta.ETAConstants;

import giny.model.Node;

import java.awt.event.ActionEvent;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

/**
 * Offers the EC numbers of the current network, known or predicted by diffusion, and selects
 * exactly the nodes whose known or predicted EC is the one chosen.
 */
public class SelectFunction extends ETAActionAdapter {

	private static final long serialVersionUID = 1L;

	public SelectFunction() {
		super("Select Function");
		setPreferredMenu(ETAConstants.MENU_NAME);
		setEnabled(false);
	}

	@Override
	public void runAction(ActionEvent actionEvent) {
		Set<String> ecNumbers = new TreeSet<String>();
		for (int index : Cytoscape.getCurrentNetwork().getNodeIndicesArray()) {
			ecNumbers.addAll(getECs(Cytoscape.getCurrentNetwork().getNode(index)));
		}
		if (ecNumbers.isEmpty()) {
			JOptionPane.showMessageDialog(Cytoscape.getDesktop(), "There are no EC numbers in this network.");
			return;
		}
		String[] choices = ecNumbers.toArray(new String[ecNumbers.size()]);
		Object ec = JOptionPane.showInputDialog(Cytoscape.getDesktop(), "Select the proteins of function:",
				"Select Function", JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
		if (ec == null) return;

		for (int index : Cytoscape.getCurrentNetwork().getNodeIndicesArray()) {
			Node node = Cytoscape.getCurrentNetwork().getNode(index);
			Cytoscape.getCurrentNetwork().setSelectedNodeState(node, getECs(node).contains(ec));
		}
	}

	// the node's known and predicted EC numbers, leaving out empty values and "No Prediction"
	private Set<String> getECs(Node node) {
		Set<String> retval = new TreeSet<String>();
		for (String name : new String[] {ETAConstants.ORIGINAL_VALUE_TITLE, ETAConstants.DIFFUSION_RESULT_NAME}) {
			String ec = Cytoscape.getNodeAttributes().getStringAttribute(node.getIdentifier(), name);
			if (ec != null && !ec.equals("") && !ec.equals(RunDiffusion.NO_PREDICTION)) retval.add(ec);
		}
		return retval;
	}
}
