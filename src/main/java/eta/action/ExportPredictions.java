/*
 * Writes the diffusion results stored on the current network's nodes to a user-chosen CSV file,
 * one row per node. The constructor's flag picks the menu label and the mode: every predicted
 * node, or only nodes whose prediction differs from their original annotation. runAction asks for
 * a file, writes a header, then reads four string attributes per node and filters each row.
 */
package eta.action;

import cytoscape.Cytoscape;

import eta.ETAConstants;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ExportPredictions extends ETAActionAdapter {

	/**
	 * When true, a row is written only if it has a prediction and an original value, and the two
	 * differ.
	 */
	private boolean novelonly;
	private static final String NOVEL_MENU_NAME = "Novel Predictions Only";
	private static final String ALL_MENU_NAME = "All Predictions";

	public ExportPredictions(boolean novelonly) {
		super(novelonly ? NOVEL_MENU_NAME : ALL_MENU_NAME);
		this.novelonly = novelonly;
		setPreferredMenu(ETAConstants.MENU_NAME + ".Export Predictions");
		// The entry starts greyed out and stays unusable until setEnabled(true) is called on it.
		setEnabled(false);
	}

	@Override
	public void runAction(ActionEvent actionEvent) throws IOException {
		File file = SaveNetwork.getSaveFile();
		// A null file means no file was chosen, so nothing is created or written.
		if (file == null)
			return;

		// The header row goes out before any node is checked, so a failed check below still leaves
		// the header, and the rows before it, in the closed file.
		try (FileWriter fw = new FileWriter(file)) {
			fw.write("Pdb Id,Predicted EC Number,Original EC,Prediction Confidence,Prediction Zscore\n");
			int[] nodeIndicesArray = Cytoscape.getCurrentNetwork()
					.getNodeIndicesArray();
			for (int index : nodeIndicesArray) {
				String id = Cytoscape.getCurrentNetwork().getNode(index).getIdentifier();
				String predicted = Cytoscape.getNodeAttributes().getStringAttribute(id,
						ETAConstants.DIFFUSION_RESULT_NAME);
				String original = Cytoscape.getNodeAttributes().getStringAttribute(id,
						ETAConstants.ORIGINAL_VALUE_TITLE);
				String confidence = Cytoscape.getNodeAttributes().getStringAttribute(id,
						ETAConstants.CONFIDENCE_NAME);
				String zscore = Cytoscape.getNodeAttributes().getStringAttribute(id, 
						ETAConstants.ZSCORE_NAME);
				// The z-score check comes first, so a node lacking both the z-score and the
				// prediction reports the z-score message.
				if (zscore == null) {
					throw new RuntimeException(
							"Before exporting predictions, you must run diffusion to make predictions.\n"
									+ "Click Plugins->Run Diffusion, then export again.");
				}
				// Any text Double.parseDouble rejects is written as "inf"; "NaN" and "Infinity"
				// parse and are kept unchanged.
				if (notANumber(zscore)) {
					zscore = "inf";
				}
				if (predicted == null) {
					throw new RuntimeException(
							"Predicted EC Number not found.  \n\nYou must first run diffusion (Plugins->ETAscape->Run Diffusion) before exporting results");
				}
		
				if (!novelonly // if not novel only, do them all
						|| (predicted != null && original != null && !predicted
								.equals(original))) {
					//if predicted is equal to "no prediction" dont write it
					if(!predicted.equals(RunDiffusion.NO_PREDICTION)) {
						// Fields are joined by commas without quoting, and a missing confidence
						// prints as "null".
						fw.write(id + "," + predicted + "," + 
							((original == null || original.equals("")) ? "Originally unannotated" : original) + "," + confidence + "," + zscore
							+ "\n");
					}
				}

			}
		}
	}
	
	private boolean notANumber(String zscore) {
		try {
			Double.parseDouble(zscore);
			return false;
		} catch (NumberFormatException nfe) {
			return true;
		}
	}
}
