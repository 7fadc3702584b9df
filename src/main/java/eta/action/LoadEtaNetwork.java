/*
 * Loads an ETA network from a user-chosen text file and a companion serialized file of per-node
 * data, then builds a Cytoscape network with a styled, laid-out view and attaches focus and
 * selection listeners to it. One BufferedReader is read in two passes that share its position:
 * loadNetwork consumes tab-separated edge rows up to a "%" line, then loadAnnotations reads node
 * annotation rows from where it stopped. MyTask.run drives this sequence under a task dialog. Its
 * colour step must come before the node style step, because only setColors creates the shared
 * visual style when it is absent. Once the network exists, actionPerformed reads the companion map
 * and attaches it through NodeEtaData.
 */
package eta.action;

import browser.AttributeBrowserPlugin;
import browser.DataObjectType;

import cytoscape.CyNetwork;
import cytoscape.CyNode;
import cytoscape.Cytoscape;
import cytoscape.CytoscapeInit;
import cytoscape.data.SelectEvent;
import cytoscape.data.SelectEventListener;
import cytoscape.layout.CyLayoutAlgorithm;
import cytoscape.layout.CyLayouts;
import cytoscape.layout.LayoutTask;
import cytoscape.task.Task;
import cytoscape.task.TaskMonitor;
import cytoscape.task.ui.JTaskConfig;
import cytoscape.task.util.TaskManager;
import cytoscape.util.CytoscapeAction;
import cytoscape.view.CyNetworkView;
import cytoscape.visual.NodeShape;
import cytoscape.visual.VisualPropertyType;
import cytoscape.visual.VisualStyle;
import cytoscape.visual.calculators.BasicCalculator;
import cytoscape.visual.calculators.Calculator;
import cytoscape.visual.mappings.DiscreteMapping;
import cytoscape.visual.mappings.PassThroughMapping;

import eta.ETAConstants;
import eta.ETAPlugin;
import eta.Tip;
import eta.data.NodeEtaData;

import giny.model.Edge;
import giny.model.Node;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class LoadEtaNetwork extends CytoscapeAction {
	private static final long serialVersionUID = 1L;

	// the classes of the node data map that SaveNetwork writes beside a network file
	private static final Set<String> SAVED_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap", "java.util.TreeSet", "java.util.ArrayList", "java.lang.Number",
			"java.lang.Integer", "java.lang.Double", "eta.data.NodeEtaData", "eta.data.ETATemplate",
			"eta.data.CalphaAtom"));

	public LoadEtaNetwork() {
        super("Load ETA Network From File");
        setPreferredMenu(ETAConstants.MENU_NAME);
    }

    /**
     * Tries "ETA Network", then "ETA Network (1)", "ETA Network (2)" and so on, returning the
     * first title that no open network uses; with the first two taken it returns "ETA Network
     * (2)".
     */
    public static String getNextName() {
        int x = 0;
        String name = null;
        do {
            name = getGeneratedName(x);
            x++;
        } while (networkExists(name));

        return name;
    }

    /**
     * Compares against network titles, not identifiers.
     */
    private static boolean networkExists(String name) {
        Set<CyNetwork> networkSet = Cytoscape.getNetworkSet();
        for (CyNetwork network : networkSet) {
            if (network.getTitle().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String getGeneratedName(int x) {
        if (x == 0) {
            return "ETA Network";
        }
        return "ETA Network (" + x + ")";

    }

    /**
     * Builds the network from the chosen text file, then reads a sibling file with the same path
     * plus ".backbonedat"; an exception from that second read reaches the error dialog while the
     * network built from the text stays loaded.
     */
    public void actionPerformed(ActionEvent ae) {
        JFileChooser fc = new JFileChooser();
        int returnVal = fc.showOpenDialog(Cytoscape.getDesktop());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            if (file.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    CyNetwork cyNetwork = loadFile(br);
                    br.close();
                    
                    // Restore the per-node data saved next to the network file; only the classes
                    // that SaveNetwork writes are read from it
                	ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file.getAbsoluteFile() + ".backbonedat")) {
                		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                			if (!SAVED_CLASSES.contains(desc.getName())) {
                				throw new InvalidClassException(desc.getName(), "not a class of saved network data");
                			}
                			return super.resolveClass(desc);
                		}
                	};
                	@SuppressWarnings("unchecked")
					Map<String, NodeEtaData> stringNodeEtaDataMap = (Map<String, NodeEtaData>) ois.readObject();
                	ois.close();
                	// cyNetwork comes from the task and is null if the task's run ended before its
                	// last step.
                	NodeEtaData.addNetworkDataFromFile(cyNetwork, stringNodeEtaDataMap);

                } catch (Exception exception) {
                    JOptionPane.showConfirmDialog(Cytoscape.getDesktop(),
                            "Error loading file: " + exception.getMessage(),
                            "Error",
                            JOptionPane.YES_NO_OPTION);
                }

            } else {
                JOptionPane.showConfirmDialog(Cytoscape.getDesktop(),
                        "File not found.", "File not found",
                        JOptionPane.YES_NO_OPTION);
            }
        }
    }
    /**
     * Runs MyTask under a task dialog with status text and a close button but no cancel button,
     * then returns the network the task recorded.
     */
    protected static CyNetwork loadFile(BufferedReader br) throws FileNotFoundException {
        JTaskConfig jTaskConfig = new JTaskConfig();
        jTaskConfig.setOwner(Cytoscape.getDesktop());
        jTaskConfig.displayCloseButton(true);
        jTaskConfig.displayCancelButton(false);
        jTaskConfig.displayStatus(true);
        jTaskConfig.setAutoDispose(true);
        MyTask task = new MyTask(br);
        //  Execute Task in New Thread; pops open JTask Dialog Box.
        TaskManager.executeTask(task, jTaskConfig);
        return task.network;
    }

    /**
     * Holds the reader, the monitor given by the task framework and the id of the network it
     * creates, and listens for focus on that network's view and for selection in that network.
     */
    public static class MyTask implements Task, FocusListener, SelectEventListener {
        private BufferedReader br;
        private TaskMonitor taskMonitor;
        private String networkId = null;
        /**
         * Starts as the loading title and switches to the layout title just before the layout
         * runs, so getTitle follows the current phase.
         */
        private String title = "Loading Network";
        /**
         * Assigned only as the last step of run, so it stays null when run stops early.
         */
        private CyNetwork network = null;

        public MyTask(BufferedReader br) {
            this.br = br;
        }

        /**
         * The steps are ordered: edges first, then annotations from the same reader, then colours
         * and node style, then the view and its layout, with progress reported as 0, 10, 20, 35
         * and 65.
         */
        public void run() {

            // Sets the attribute browser columns to ID plus the annotation attribute for nodes and
            // the weight attribute for edges, which this load fills.
            AttributeBrowserPlugin.getAttributeBrowser(DataObjectType.NODES).setSelectedAttributes(Arrays.asList("ID", ETAConstants.ORIGINAL_VALUE_TITLE));
            AttributeBrowserPlugin.getAttributeBrowser(DataObjectType.EDGES).setSelectedAttributes(Arrays.asList("ID", ETAConstants.WEIGHTTITLE));

            taskMonitor.setPercentCompleted(0);
            taskMonitor.setStatus("Loading Network");
            // Created without a view; the view is made later, after the styles are set.
            CyNetwork etaNetwork = Cytoscape.createNetwork(getNextName(), false);
            // Kept so that focusLost can tell whether the current network is this one.
            networkId = etaNetwork.getIdentifier();

            // Collects every annotation token found by loadAnnotations for use by setColors.
            Set<String> ecNumbers = new HashSet<String>();
            taskMonitor.setPercentCompleted(10);

            loadNetwork(etaNetwork, br);
            taskMonitor.setPercentCompleted(20);
            taskMonitor.setStatus("Loading Annotations");
            // Must follow loadNetwork, because the reader is now past the "%" line that ended the
            // edge section.
            HashMap<String, String[]> annotationMap = loadAnnotations(ecNumbers, br);
            setAnnotations(annotationMap, etaNetwork);
            taskMonitor.setPercentCompleted(35);

            // setColors runs first because it creates the visual style when it is missing, and
            // setNodeStyle fetches that style by name without a null check.
            setColors(etaNetwork, annotationMap, ecNumbers);
            setNodeStyle(etaNetwork);
            CyNetworkView viewnetwork = Cytoscape.createNetworkView(etaNetwork, "viewnetwork");
            try {
                // A failure to maximize the view frame is ignored and the load continues.
                Cytoscape.getDesktop().getNetworkViewManager().getInternalFrame(viewnetwork).setMaximum(true);
            } catch (Exception e) {

            }
            taskMonitor.setPercentCompleted(65);
            taskMonitor.setStatus("Calculating Layout");
            // Runs the force-directed layout synchronously on this thread, reporting through this
            // task's monitor.
            MyLayoutTask lt = new MyLayoutTask(CyLayouts.getLayout("force-directed"), viewnetwork);
            title = "Performing Force-Directed Layout";
            lt.setTaskMonitor(this.taskMonitor);
            lt.run();
            // Listeners are registered after the layout, so focus and selection handling apply
            // only to the finished view.
            viewnetwork.getComponent().addFocusListener(this);

            etaNetwork.addSelectEventListener(this);

            // Matching keys are collected first and removed in a second loop, since removing from
            // the key set while iterating over it would throw ConcurrentModificationException.
            Set<Object> propKeys = CytoscapeInit.getProperties().keySet();
            ArrayList<Object> toRemove = new ArrayList<Object>();
            for (Object o : propKeys) {
                String propName = o.toString();
                if (propName.startsWith("nodelinkouturl.")) {
                    toRemove.add(o);
                }
            }
            for (Object o : toRemove) {
                CytoscapeInit.getProperties().remove(o);
            }
            // Every earlier nodelinkouturl. entry has been dropped, so these three become the only
            // link-out entries.
            CytoscapeInit.getProperties().setProperty("nodelinkouturl.Evolutionary Trace.UET", "http://trace-server.example/cgi-bin/diff_ET/internal/checkavailable.cgi?PDBID_CHAIN=%ID%&bttnSubmit=Next");
            CytoscapeInit.getProperties().setProperty("nodelinkouturl.Evolutionary Trace.ET Server", "http://trace-server.example/cgi-bin/report_maker_ls/traceServerResults.pl?identifier=%pdbID%");
            CytoscapeInit.getProperties().setProperty("nodelinkouturl.PDB SUM", "http://www.ebi.ac.uk/pdbsum/%pdbID%");
            this.network = etaNetwork;
        }

        /**
         * Does nothing, so a running load cannot be stopped.
         */
        public void halt() {
        }

        public void setTaskMonitor(TaskMonitor taskMonitor) throws IllegalThreadStateException {
            this.taskMonitor = taskMonitor;
        }

        public String getTitle() {
            return title;
        }

        public void focusGained(FocusEvent e) {
            ETAPlugin.setNetworkOnlyActionsEnabled(true);
        }

        /**
         * Disables the network-only actions only when the current network is a different one;
         * before run sets networkId, losing focus changes nothing.
         */
        public void focusLost(FocusEvent e) {
            if (networkId != null) {
                if (!networkId.equals(Cytoscape.getCurrentNetwork().getIdentifier())) {
                    ETAPlugin.setNetworkOnlyActionsEnabled(false);
                }
            }
        }

        /**
         * Acts only when exactly two nodes of the current network are selected and an edge joins
         * them; it then builds a Tip whose action fires JmolViewerMenuAction.
         */
        public void onSelectEvent(SelectEvent selectEvent) {
            if (Cytoscape.getCurrentNetwork().getSelectedNodes().size() == 2) {
                Iterator iter = Cytoscape.getCurrentNetwork().getSelectedNodes().iterator();
                Node n1 = (Node) (iter.next());
                Node n2 = (Node) (iter.next());

                // Both directions are checked because the edge may have been stored with either
                // node as its source.
                if (Cytoscape.getCurrentNetwork().getEdgeCount(n1, n2, true) > 0
                        || Cytoscape.getCurrentNetwork().getEdgeCount(n2, n1, true) > 0) {

                    new Tip() {

                        public String getMessage() {
                            return "You have selected a pair of nodes.  You can view their backbones and templates backbone by going to \n" +
                                    "Plugins->ETA Network Plugin->View Protein Backbone.  \n" +
                                    "\n" +
                                    "View backbone now?";
                        }

                        public String getTitle() {
                            return "View Backbone?";
                        }

                        public String getUniqueName() {
                            return "viewbackbonetip";
                        }

                        protected void executeAction() {
                            JmolViewerMenuAction.fireAction();
                        }
                    }.runTipIfNeeded();
                }

            }

        }
    }

    @SuppressWarnings("unchecked")
	private static void setAnnotations(HashMap<String,String[]> annotationMap,CyNetwork etaNetwork) {
        for (String nodeID : annotationMap.keySet()) {
	    CyNode node1 = Cytoscape.getCyNode(nodeID, true);
	    if (!etaNetwork.containsNode(node1)) {
		etaNetwork.addNode(node1);
		Cytoscape.getNodeAttributes().setAttribute(node1.getIdentifier(),ETAConstants.ORIGINAL_VALUE_TITLE, "");
	    }
	    String [] strings = annotationMap.get(nodeID);
            if (strings != null) {
                String ecNumber = strings[0];
		Cytoscape.getNodeAttributes().setAttribute(nodeID,ETAConstants.ORIGINAL_VALUE_TITLE, ecNumber);
            } else {
		Cytoscape.getNodeAttributes().setAttribute(nodeID,ETAConstants.ORIGINAL_VALUE_TITLE,  "");
            }
	    String pdbID = nodeID;
	    if (pdbID.length() > 4) {
		pdbID = pdbID.substring(0,4);
	    }
            Cytoscape.getNodeAttributes().setAttribute(nodeID,ETAConstants.PDB_ID, pdbID);

        }
    }

    @SuppressWarnings("unchecked")
	private static void setNodeStyle(CyNetwork etaNetwork) {
        PassThroughMapping pm = new PassThroughMapping(String.class, "ID");
        VisualStyle vs = Cytoscape.getVisualMappingManager().getCalculatorCatalog().getVisualStyle(ETAConstants.VISUAL_STYLE_NAME);
        Calculator nodeTextCalc = new BasicCalculator("node label calc", pm, VisualPropertyType.NODE_LABEL);
        vs.getNodeAppearanceCalculator().setCalculator(nodeTextCalc);
        vs.getNodeAppearanceCalculator().getDefaultAppearance().set(VisualPropertyType.NODE_SHAPE, NodeShape.ELLIPSE);
        vs.getNodeAppearanceCalculator().getDefaultAppearance().set(VisualPropertyType.NODE_SIZE, 45.0);
        vs.getNodeAppearanceCalculator().getDefaultAppearance().set(VisualPropertyType.EDGE_LINE_WIDTH, 4.0);

    }



    // an EC number that gets a colour: a class from one to six and a numeric subclass; others,
    // such as "7.1.1.1" or "3.-.-.-", keep the default colour
    private static final String COLOURED_EC = "[1-6]\\.[0-9]+(\\..*)?";

    @SuppressWarnings("unchecked")
	private static void setColors(CyNetwork etaNetwork,HashMap<String,String[]> annotationMap,Set<String> ecNumbers) {
        // Indexed by EC class, and the pattern admits only classes 1 to 6, so only entries 1 to 6
        // are read.
        int[] hues = new int[]{
                0,
                 130,
                        356,
                215,
                280,
                35,
                178
        };
        DiscreteMapping dm = new DiscreteMapping(Color.class, ETAConstants.ORIGINAL_VALUE_TITLE);
        // Position i−1 holds, for class i, a map from subclass number to its rank in ascending
        // order.
        ArrayList<HashMap<Integer, Integer>> ec2map = new ArrayList<HashMap<Integer, Integer>>();
        for (int i = 1; i <= 6; i++) {
            Set<Integer> ec2tmp = new HashSet<Integer>();
            for (String ec : ecNumbers) {
                if (!ec.matches(COLOURED_EC)) {
                    continue;
                }
                String[] ecdigits = ec.split("\\.");
                int firstDigit = Integer.parseInt(ecdigits[0]);
                if (firstDigit == i) {
                    int secondDigit = Integer.parseInt(ecdigits[1]);
                    ec2tmp.add(secondDigit);
                }
            }
            // Sorting gives ranks in numeric order; duplicate subclasses were already merged by
            // the set.
            Object[] ec2tmparray = ec2tmp.toArray();
            Arrays.sort(ec2tmparray);
            HashMap<Integer, Integer> ec2tmpmap = new HashMap<Integer, Integer>();
            for (int j = 0; j < ec2tmparray.length; j++) {
                ec2tmpmap.put((Integer) ec2tmparray[j], j);
            }
            ec2map.add(ec2tmpmap);
        }
        // Every matching token gets a colour, though the mapped attribute holds only each node's
        // first annotation.
        for (String ec : ecNumbers) {
            if (!ec.matches(COLOURED_EC)) {
                continue;
            }
            String[] ecdigits = ec.split("\\.");
            int firstDigit = Integer.parseInt(ec.split("\\.")[0]);
            int secondDigit = Integer.parseInt(ecdigits[1]);
            // Rank divided by count stays below 1, so saturation runs from 1 down to just above
            // 0.1, and a class with a single subclass gets full saturation.
            Color nodeColor = new Color(Color.HSBtoRGB(hues[firstDigit] / 360.0f, 1.0f - 0.9f * ec2map.get(firstDigit - 1).get(secondDigit) / ec2map.get(firstDigit - 1).size(), 0.8f));

            dm.putMapValue(ec, nodeColor);



        }


        // Nodes with no annotation carry "" and are shown grey.
        dm.putMapValue("", Color.GRAY);
        VisualStyle vs = Cytoscape.getVisualMappingManager().getCalculatorCatalog().getVisualStyle(ETAConstants.VISUAL_STYLE_NAME);
        // Creates and registers the shared style when it is absent, which setNodeStyle relies on.
        if (vs == null) {
            vs = new VisualStyle(ETAConstants.VISUAL_STYLE_NAME);
            Cytoscape.getVisualMappingManager().getCalculatorCatalog().addVisualStyle(vs);
        }
        BasicCalculator calc = new BasicCalculator("ec calc", dm, VisualPropertyType.NODE_FILL_COLOR);
        vs.getNodeAppearanceCalculator().setCalculator(calc);
        Cytoscape.getVisualMappingManager().setVisualStyle(vs);
    }



    @SuppressWarnings("unchecked")
	private static HashMap<String, String[]> loadAnnotations(Set<String> ecNumbers, BufferedReader br) {
        HashMap<String, String[]> annotationMap = new HashMap<String, String[]>();

        try {
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.trim().equals("%")) {
		    break;
                }
                if (line.startsWith("#")) {
                    continue;
                }
                String[] row = line.split("\\s+");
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
        } catch (IOException ex) {
            // A read error is printed, and the rows read so far are returned.
            ex.printStackTrace();
        }
        return annotationMap;
    }

    @SuppressWarnings("unchecked")
	private static void loadNetwork(CyNetwork etaNetwork,BufferedReader br) {

        Cytoscape.getEdgeAttributes().setUserVisible(ETAConstants.WEIGHTTITLE, true);
        Cytoscape.getNodeAttributes().setUserVisible(ETAConstants.ORIGINAL_VALUE_TITLE, true);
        String line = null;
        try {
            while ((line = br.readLine()) != null && !line.equals("%")) {
                if (line.startsWith("#")) {
                    continue;
                }
                String[] row = line.split("\t");
                if (row.length < 3) {
                    continue;
                }

                String nodeID1 = row[0];
                CyNode node1 = Cytoscape.getCyNode(nodeID1, true);
                if (!etaNetwork.containsNode(node1)) {
                    etaNetwork.addNode(node1);
                    // Each new node gets "" as its value attribute, which setColors maps to grey
                    // until setAnnotations replaces it.
                    Cytoscape.getNodeAttributes().setAttribute(node1.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE, "");
                }


                String nodeID2 = row[1];
                CyNode node2 = Cytoscape.getCyNode(nodeID2, true);
                if (!etaNetwork.containsNode(node2)) {
                    etaNetwork.addNode(node2);
                    Cytoscape.getNodeAttributes().setAttribute(node2.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE, "");
                }
                // A row naming the same node twice still adds that node but creates no edge.
                if (nodeID1.equals(nodeID2)) {
                    continue;
                }
                double weight = Double.parseDouble(row[2]);
                Edge edge;
                // Looks up edges between the two nodes in either direction, so a repeated pair
                // updates one edge instead of adding another.
                int[] connectingEdgeIndicesArray = etaNetwork.getConnectingEdgeIndicesArray(new int[]{node1.getRootGraphIndex(), node2.getRootGraphIndex()});
                if (connectingEdgeIndicesArray.length > 1) {
                    // More than one connecting edge stops the load with a RuntimeException.
                    throw new RuntimeException("this shouldn't happen...");
                } else if (connectingEdgeIndicesArray.length == 1) {
                    edge = etaNetwork.getEdge(connectingEdgeIndicesArray[0]);
                    // Keeps the larger weight: rows "A B 0.3" and "B A 0.7" leave one edge with
                    // weight 0.7.
                    weight = Math.max(Cytoscape.getEdgeAttributes().getDoubleAttribute(edge.getIdentifier(), ETAConstants.WEIGHTTITLE), weight);
                } else {
                    edge = Cytoscape.getCyEdge(node1, node2, "interaction", ETAConstants.EDGETITLE, true);
                    etaNetwork.addEdge(edge);
                }
                Cytoscape.getEdgeAttributes().setAttribute(edge.getIdentifier(), ETAConstants.WEIGHTTITLE, weight);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    private static void removeUnknownIslands(CyNetwork etaNetwork) {
        int[] nodeIndicesArray = etaNetwork.getNodeIndicesArray();
        for (int i : nodeIndicesArray) {
            Node node = etaNetwork.getNode(i);
            Cytoscape.getNodeAttributes().setAttribute(node.getIdentifier(), "connected", false);
        }

        for (int i : nodeIndicesArray) {
            Node node = etaNetwork.getNode(i);
            if (!Cytoscape.getNodeAttributes().getAttribute(node.getIdentifier(), ETAConstants.ORIGINAL_VALUE_TITLE).equals("")) {
                setConnected(node, etaNetwork);
            }
        }
        for (int i : nodeIndicesArray) {
            Node node = etaNetwork.getNode(i);
            if (!Cytoscape.getNodeAttributes().getBooleanAttribute(node.getIdentifier(), "connected")) {
                Cytoscape.getRootGraph().removeNode(node);
            }
        }

    }

    @SuppressWarnings("unchecked")
	private static void setConnected(Node node, CyNetwork etaNetwork) {
        if (node != null) {


            if (!Cytoscape.getNodeAttributes().getBooleanAttribute(node.getIdentifier(), "connected")) {
                Cytoscape.getNodeAttributes().setAttribute(node.getIdentifier(), "connected", true);
                int[] adjacentEdgeIndicesArray = etaNetwork.getAdjacentEdgeIndicesArray(node.getRootGraphIndex(), true, true, true);
                for (int edgeindex : adjacentEdgeIndicesArray) {
                    Edge edge = etaNetwork.getEdge(edgeindex);
                    setConnected(edge.getSource(), etaNetwork);
                    setConnected(edge.getTarget(), etaNetwork);
                }
            }
        }

    }


    /**
     * Reuses LayoutTask with a fixed title; MyTask calls its run method directly, with its own
     * monitor.
     */
    public static class MyLayoutTask extends LayoutTask implements Task {
        public MyLayoutTask(CyLayoutAlgorithm layout, CyNetworkView view) {
            super(layout, view);
        }

        public String getTitle() {
            return "Performing Force-Directed Layout";
        }
    }

}
