package eta.action;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.SparseDoubleMatrix2D;

import cytoscape.CyNetwork;
import cytoscape.CyNode;
import cytoscape.Cytoscape;
import cytoscape.util.CytoscapeAction;
import cytoscape.visual.VisualPropertyType;
import cytoscape.visual.VisualStyle;
import cytoscape.visual.calculators.BasicCalculator;
import cytoscape.visual.mappings.DiscreteMapping;

import eta.ETAConstants;
import eta.data.NodeEtaData;

import giny.model.Edge;
import giny.model.Node;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jmol.dialog.FileChooser;

/**
 * Saves the current network as a weighted edge list followed by the known
 * EC of each node, along with ETA specific metadata in a separate
 * .backbonedat file.
 */
public class SaveNetwork extends CytoscapeAction {

	private static final long serialVersionUID = 1L;
	private static final String ENDOFSTRINGDATA = "_____________________";
	public SaveNetwork() {
		super("Save Current Network");
		setPreferredMenu(ETAConstants.MENU_NAME);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		int n;
		do
		{
			JFileChooser fc = new JFileChooser();
	
			int returnVal = fc.showOpenDialog(Cytoscape.getDesktop());
	
			if (returnVal == JFileChooser.APPROVE_OPTION) 
			{
			    File file = fc.getSelectedFile();
			    
				if (file.exists()) {
					n = JOptionPane.showConfirmDialog(Cytoscape.getDesktop(), "File already exists, overwrite?", "Overwrite?", JOptionPane.YES_NO_CANCEL_OPTION);
				} else {
					n = JOptionPane.YES_OPTION;
				}
				
				if (n == JOptionPane.YES_OPTION)
				{
					saveNetwork(Cytoscape.getCurrentNetwork(), file);
				}
			}
			else 
			{
				n = JOptionPane.CANCEL_OPTION;
			}
		}
		while(n == JOptionPane.NO_OPTION);
	}
	
	/**
	 * Text format: one "source<TAB>target<TAB>weight" line per edge, then a line holding "%", then
	 * one "node<TAB>known EC" line per node. A missing value is written as "null".
	 */
	private void saveNetwork(CyNetwork etaNetwork, File file)
	{
		try (FileWriter fw = new FileWriter(file)) {
			for (int edgeid : etaNetwork.getEdgeIndicesArray())
			{
				Edge edge = etaNetwork.getEdge(edgeid);

				fw.write(edge.getSource().getIdentifier()+"\t"+edge.getTarget().getIdentifier()+"\t"+Cytoscape.getEdgeAttributes().getAttribute(edge.getIdentifier(), ETAConstants.WEIGHTTITLE)+"\n");
			}
			
			fw.write("%\n");

			for (int nodeid : etaNetwork.getNodeIndicesArray())
			{
				Node n = etaNetwork.getNode(nodeid);
				// A NullPointerException here skips only this node's line, and the rest are still
				// written.
				try
				{
					fw.write(n.getIdentifier()+"\t"+Cytoscape.getNodeAttributes().getStringAttribute(n.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE)+"\n");
				} 
				catch (NullPointerException npe)
				{
					npe.printStackTrace();
				}
			}
			
			fw.close();
			
			// E.g. "net.txt" gives "net.txt.backbonedat".
			String backbonedat = file.getAbsolutePath() + ".backbonedat";
			
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(backbonedat));
			
			try {
				oos.writeObject(NodeEtaData.getNetworkETAData(etaNetwork));
			} finally {
				oos.close();
			}
		} catch (Exception e) {
			// Any failure, including in the serialized metadata, reaches the caller as an
			// unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/* This is right now never called.  We can decide what to do with it. */
	private void setAnnotations(HashMap<String, String[]> annotationMap,
			CyNetwork etaNetwork) {
		// Add node attribute: EC value
		for (String nodeID : annotationMap.keySet()) {
			String[] strings = annotationMap.get(nodeID);
			if (strings != null) {
				String ecNumber = strings[0];
				Cytoscape.getNodeAttributes().setAttribute(nodeID, ETAConstants.ORIGINAL_VALUE_TITLE,
						ecNumber);
			} else {
				Cytoscape.getNodeAttributes().setAttribute(nodeID,
						ETAConstants.ORIGINAL_VALUE_TITLE, "");
			}

		}
	}

	/* This is right now never called.  We can decide what to do with it. */
	private void setColors(CyNetwork etaNetwork,
			HashMap<String, String[]> annotationMap, Set<String> ecNumbers) {
		// set coloring
		// Identifies the hue for the first number in the EC number
		int[] hues = { 0, 116, 47, 191, 299, 356, 178 };
		int saturation = 100;
		int minValue = 35;
		int maxValue = 100;
		// Start visual style
		DiscreteMapping dm = new DiscreteMapping(Color.class, ETAConstants.ORIGINAL_VALUE_TITLE);
		// Set each UNIQUE EC number to a certain color.
		// Iterate over every EC number

		for (String ec : ecNumbers) {
			System.out.println(ec);
			int firstDigit = Integer.parseInt(ec.split("\\.")[0]);
			System.out.println(firstDigit);
			Color nodeColor = new Color(Color
					.HSBtoRGB((float) hues[firstDigit] / 360,
							(float) saturation / 100, (float) .8));
			dm.putMapValue(ec, nodeColor);
		}
		// Unannotated nodes, whose value is "", are shown gray.
		dm.putMapValue("", Color.GRAY);

		VisualStyle vs = Cytoscape.getVisualMappingManager()
				.getCalculatorCatalog().getVisualStyle(ETAConstants.VISUAL_STYLE_NAME);
		// When "ec style" already exists it is used as is, and the mapping built above is not
		// applied to it.
		if (vs == null) {
			vs = new VisualStyle(ETAConstants.VISUAL_STYLE_NAME);
			BasicCalculator calc = new BasicCalculator("ec calc", dm,
					VisualPropertyType.NODE_FILL_COLOR);
			vs.getNodeAppearanceCalculator().setCalculator(calc);
			Cytoscape.getVisualMappingManager().getCalculatorCatalog()
					.addVisualStyle(vs);
		}
		Cytoscape.getVisualMappingManager().setVisualStyle(vs);
	}

	/**
	 * Each non-"#" line is a node ID followed by whitespace-separated annotations. A line holding
	 * only an ID maps to null, a repeated ID keeps its last line, and every annotation is added to
	 * ecNumbers. On an IOException the lines read so far are returned.
	 */
	private HashMap<String, String[]> loadAnnotations(Set<String> ecNumbers) {
		HashMap<String, String[]> annotationMap = new HashMap<String, String[]>();
		// Read node annotations
		try {
			BufferedReader input = getAnnotations();
			try {
				String line = null; // not declared within while loop
				/*
				 * readLine is a bit quirky : it returns the content of a line
				 * MINUS the newline. it returns null only for the END of the
				 * stream. it returns an empty String if two newlines appear in a
				 * row.
				 */
				while ((line = input.readLine()) != null) {
					if (line.startsWith("#")) {
						continue;
					}
					// Split the line by whitespace (tab or space)
					String[] row = line.split("\\s+");

					// Access row information
					String nodeID = row[0];
					String[] annotations = null;
					if (row.length > 1) {
						annotations = new String[row.length - 1];
						for (int i = 1; i < row.length; i++) {
							annotations[i - 1] = row[i];
							ecNumbers.add(row[i]);
						}
					}

					annotationMap.put(nodeID, annotations);

				}
			} finally {
				input.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return annotationMap;
	}

	/* This is right now never called.  We can decide what to do with it. */
	private DoubleMatrix2D loadNetwork(CyNetwork etaNetwork) {

		Cytoscape.getEdgeAttributes().setUserVisible(ETAConstants.WEIGHTTITLE, true);
		Cytoscape.getNodeAttributes().setUserVisible(ETAConstants.ORIGINAL_VALUE_TITLE, true);
		SparseDoubleMatrix2D matrix = new SparseDoubleMatrix2D(etaNetwork
				.nodesList().size(), etaNetwork.nodesList().size());
		try {
			BufferedReader input = getGraphReader();
			try {
				String line = null; // not declared within while loop
				/*
				 * readLine is a bit quirky : it returns the content of a line
				 * MINUS the newline. it returns null only for the END of the
				 * stream. it returns an empty String if two newlines appear in a
				 * row.
				 */
				while ((line = input.readLine()) != null) {

					if (line.startsWith("#")) {
						continue;
					}
					// Split the line by tabs
					String[] row = line.split("\t");

					// Access row information
					String nodeID1 = row[0];
					CyNode node1 = Cytoscape.getCyNode(nodeID1, true);
					if (!etaNetwork.containsNode(node1)) {
						// Create node with ID nodeID
						etaNetwork.addNode(node1);
						Cytoscape.getNodeAttributes().setAttribute(
								node1.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE, "");
					}

					
					
					String nodeID2 = row[1];
					CyNode node2 = Cytoscape.getCyNode(nodeID2, true);
					if (!etaNetwork.containsNode(node2)) {
						// Create node with ID nodeID
						etaNetwork.addNode(node2);
						Cytoscape.getNodeAttributes().setAttribute(
								node2.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE, "");
					}
					
					if (nodeID1.equals(nodeID2))
						continue;
					
					
					double weight = Double.parseDouble(row[2]);
					
					int[] connectingEdgeIndicesArray = etaNetwork.getConnectingEdgeIndicesArray(new int[] { node1.getRootGraphIndex(), node2.getRootGraphIndex() }); 
					
					Edge edge;
					
					// Two given nodes may share at most one edge. A second line for the same pair
					// keeps the larger weight.
					if (connectingEdgeIndicesArray.length > 1) {
						throw new RuntimeException("this shouldn't happen...");
					} else if (connectingEdgeIndicesArray.length == 1) {
						edge = etaNetwork.getEdge(connectingEdgeIndicesArray[0]);
						weight = Math.max(Cytoscape.getEdgeAttributes().getDoubleAttribute(edge.getIdentifier(), ETAConstants.WEIGHTTITLE),weight);
					} else {
						edge = Cytoscape.getCyEdge(node1, node2, "interaction", ETAConstants.EDGETITLE, true);
						etaNetwork.addEdge(edge);
					}
					
					Cytoscape.getEdgeAttributes().setAttribute(edge.getIdentifier(), ETAConstants.WEIGHTTITLE, weight);
				}
			} finally {
				input.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return matrix;
	}

	/* This is right now never called.  We can decide what to do with it. */
	private void removeUknownIslands(CyNetwork etaNetwork)
	{
		// search graph and get rid of any unknowns connected to no knowns
		
		int[] nodeIndicesArray = etaNetwork.getNodeIndicesArray();
		
		for (int i : nodeIndicesArray)
		{
			Node node = etaNetwork.getNode(i);
			Cytoscape.getNodeAttributes().setAttribute(node.getIdentifier(), "connected", false);
		}
		
		for (int i : nodeIndicesArray)
		{
			Node node = etaNetwork.getNode(i);
			if (!Cytoscape.getNodeAttributes().getAttribute(node.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE).equals(""))
			{
				setConnected(node, etaNetwork);
			}
		}
		
		for (int i : nodeIndicesArray)
		{
			Node node = etaNetwork.getNode(i);
			if (!Cytoscape.getNodeAttributes().getBooleanAttribute(node.getIdentifier(), "connected"))
			{
				Cytoscape.getRootGraph().removeNode(node);
			}
		}
	}

	/* This is right now never called.  We can decide what to do with it. */
	private void setConnected(Node node, CyNetwork etaNetwork)
	{
		if (node == null)
			return;
		
		if (Cytoscape.getNodeAttributes().getBooleanAttribute(node.getIdentifier(), "connected"))
			return;
		
		// The flag is set before recursing so cycles stop. Both endpoints are visited because the
		// current node may be either one.
		Cytoscape.getNodeAttributes().setAttribute(node.getIdentifier(), "connected", true);
		
		int[] adjacentEdgeIndicesArray = etaNetwork.getAdjacentEdgeIndicesArray(node.getRootGraphIndex(), true, true, true);
		
		for (int edgeindex : adjacentEdgeIndicesArray)
		{
			Edge edge = etaNetwork.getEdge(edgeindex);
			
			setConnected(edge.getSource(), etaNetwork);
			setConnected(edge.getTarget(), etaNetwork);
		}
	}

	/* This is right now never called.  We can decide what to do with it. */
	private BufferedReader getAnnotations() {
		return getReader("src/resource/nodes.6res.newsg.newtestset",
				"/resource/testAnnotations.txt");
	}

	/**
	 * Tries the path relative to the working directory first, then the classpath resource. If
	 * neither exists, the InputStreamReader constructor throws NullPointerException.
	 */
	public static BufferedReader getReader(String filesource,
			String resourceSource) {
		Reader reader = null;

		try {
			reader = new FileReader(filesource);
		} catch (Exception e) {
			// fall back to the bundled resource below
		}

		if (reader == null) {
			reader = new InputStreamReader(SaveNetwork.class
					.getResourceAsStream(resourceSource));
		}

		return new BufferedReader(reader);
	}

	/* This is right now never called.  We can decide what to do with it. */
	private BufferedReader getGraphReader() {
		return getReader("src/resource/newsg.newtestset.network",
				"/resource/testGraph.txt");
	}

	/**
	 * Returns null when the chooser is dismissed or the overwrite prompt is cancelled or closed.
	 * Answering No asks again.
	 */
	public static File getSaveFile() {
		File retval = null;
		int n;
		do {
			// Reset so that only a No answer in this round repeats the loop.
			n = JOptionPane.NO_OPTION;
			final FileChooser fc = new FileChooser();

			int returnVal = fc.showSaveDialog(Cytoscape.getDesktop());

			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return null;
			}

			File file = fc.getSelectedFile();

			if (file.exists()) {
				n = JOptionPane.showConfirmDialog(Cytoscape.getDesktop(),
						"File exists, overwrite?", "Overwrite?",
						JOptionPane.YES_NO_CANCEL_OPTION);
			} else {
				n = JOptionPane.YES_OPTION;
			}

			if (n == JOptionPane.YES_OPTION) {
				retval = file;
			}
		} while (n == JOptionPane.NO_OPTION);

		return retval;
	}

	public static void main(String[] args) {
		System.out.println(getSaveFile());
	}
}
