/*
 * Stand-in for the Cytoscape 2.x API (ding): a plain network view. It draws the nodes at their
 * positions, filled with the colour the current visual style maps, joined by their edges, and
 * lists the nodes in a table with the attribute columns the attribute browser shows; the table's
 * selection and the network's selection follow each other.
 */
package ding.view;

import browser.AttributeBrowserPlugin;
import browser.DataObjectType;

import cytoscape.CyNetwork;
import cytoscape.CyNode;
import cytoscape.Cytoscape;
import cytoscape.data.SelectEvent;
import cytoscape.data.SelectEventListener;
import cytoscape.layout.CyLayoutAlgorithm;
import cytoscape.view.CyNetworkView;
import cytoscape.visual.VisualPropertyType;
import cytoscape.visual.VisualStyle;

import giny.model.Edge;
import giny.model.Node;
import giny.view.NodeView;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class DGraphView implements CyNetworkView, SelectEventListener {
	private static final int NODE_SIZE = 30;
	private final CyNetwork network;
	private final Map<Integer, NodeView> nodeViews = new HashMap<Integer, NodeView>();
	private double centerX, centerY, zoom = 1;
	private final JPanel component = new JPanel(new BorderLayout());
	private final NodeTableModel model = new NodeTableModel();
	private final JTable table = new JTable(model);
	private boolean syncing;

	public DGraphView(CyNetwork network) {
		this.network = network;
		network.addSelectEventListener(this);
		final JPanel canvas = new JPanel() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintNetwork((Graphics2D) g, getWidth(), getHeight());
			}
		};
		canvas.setBackground(Color.WHITE);
		canvas.setPreferredSize(new Dimension(600, 300));
		canvas.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				component.requestFocusInWindow();
			}
		});
		component.setFocusable(true);
		JScrollPane tablePane = new JScrollPane(table);
		tablePane.setPreferredSize(new Dimension(600, 150));
		// Cytoscape's view shows only the graph, and the node table beneath it belongs to this
		// stub alone.
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, canvas, tablePane);
		split.setResizeWeight(0.6);
		component.add(split);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (syncing || e.getValueIsAdjusting()) return;
				syncing = true;
				for (int row = 0; row < model.rows.size(); row++) {
					network.setSelectedNodeState(model.rows.get(row), table.isRowSelected(row));
				}
				syncing = false;
				canvas.repaint();
			}
		});
	}

	private void paintNetwork(Graphics2D g, int width, int height) {
		g.translate(width / 2, height / 2);
		g.scale(zoom, zoom);
		g.translate(-centerX, -centerY);
		g.setColor(Color.GRAY);
		for (int i : network.getEdgeIndicesArray()) {
			Edge edge = network.getEdge(i);
			NodeView a = getNodeView(edge.getSource()), b = getNodeView(edge.getTarget());
			g.drawLine((int) a.getXPosition(), (int) a.getYPosition(), (int) b.getXPosition(), (int) b.getYPosition());
		}
		VisualStyle style = Cytoscape.getVisualMappingManager().getVisualStyle();
		for (int i : network.getNodeIndicesArray()) {
			Node node = network.getNode(i);
			NodeView view = getNodeView(node);
			// Every node is drawn as a fixed-size circle labelled with its identifier, whatever
			// the style maps, while Cytoscape takes size, shape and label from the visual style.
			int x = (int) view.getXPosition() - NODE_SIZE / 2, y = (int) view.getYPosition() - NODE_SIZE / 2;
			Object fill = style == null ? null
					: style.getNodeAppearanceCalculator().getNodeProperty(VisualPropertyType.NODE_FILL_COLOR, node.getIdentifier());
			g.setColor(fill instanceof Color ? (Color) fill : Color.LIGHT_GRAY);
			g.fillOval(x, y, NODE_SIZE, NODE_SIZE);
			boolean selected = network.getSelectedNodes().contains(node);
			g.setColor(selected ? Color.YELLOW : Color.DARK_GRAY);
			g.setStroke(new BasicStroke(selected ? 4 : 1));
			g.drawOval(x, y, NODE_SIZE, NODE_SIZE);
			g.setColor(Color.BLACK);
			g.drawString(node.getIdentifier(), x, y + NODE_SIZE + 12);
		}
	}

	public CyNetwork getNetwork() {
		return network;
	}

	/**
	 * A node added to the network after the view was made gets its view at the origin.
	 */
	public NodeView getNodeView(Node node) {
		// Cytoscape's view gives null for a node that has no view, while this stub makes one at
		// the origin.
		NodeView view = nodeViews.get(node.getRootGraphIndex());
		if (view == null) nodeViews.put(node.getRootGraphIndex(), view = new NodeView() {
			private double x, y;

			public double getXPosition() {
				return x;
			}

			public double getYPosition() {
				return y;
			}

			public void setXPosition(double x) {
				this.x = x;
			}

			public void setYPosition(double y) {
				this.y = y;
			}
		});
		return view;
	}

	public int[] getSelectedNodeIndices() {
		List<Node> selected = new ArrayList<Node>(network.getSelectedNodes());
		int[] retval = new int[selected.size()];
		for (int x = 0; x < retval.length; x++) retval[x] = selected.get(x).getRootGraphIndex();
		return retval;
	}

	/**
	 * Selects the nodes through the network.
	 */
	public void setSelected(CyNode[] nodes) {
		for (CyNode node : nodes) network.setSelectedNodeState(node, true);
	}

	public void applyLayout(CyLayoutAlgorithm layout) {
		layout.doLayout(this);
	}

	/**
	 * This stub ignores both flags and only rereads the table, while Cytoscape reapplies the
	 * layout or the visual style when the matching flag is true.
	 */
	public void redrawGraph(boolean layout, boolean vizmap) {
		updateView();
	}

	/**
	 * Rereads the network's nodes, the attribute columns and the selection.
	 */
	public void updateView() {
		model.rows.clear();
		for (int i : network.getNodeIndicesArray()) model.rows.add(network.getNode(i));
		model.columns.clear();
		for (String name : AttributeBrowserPlugin.getAttributeBrowser(DataObjectType.NODES).getSelectedAttributes()) {
			if (Cytoscape.getNodeAttributes().getUserVisible(name)) model.columns.add(name);
		}
		syncing = true;
		model.fireTableStructureChanged();
		syncing = false;
		onSelectEvent(null);
	}

	public void addNodeView(int nodeIndex) {
		getNodeView(network.getNode(nodeIndex));
		updateView();
	}

	/**
	 * Centres the view on the node.
	 */
	public void showGraphObject(Object graphObject) {
		NodeView view = getNodeView((Node) graphObject);
		setCenter(view.getXPosition(), view.getYPosition());
	}

	public JComponent getComponent() {
		return component;
	}

	public void setCenter(double x, double y) {
		centerX = x;
		centerY = y;
		component.repaint();
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
		component.repaint();
	}

	/**
	 * Brings the table's selection in step with the network's.
	 */
	public void onSelectEvent(SelectEvent event) {
		if (syncing) return;
		if (model.rows.size() != network.getNodeCount()) {
			updateView();
			return;
		}
		syncing = true;
		table.clearSelection();
		for (int row = 0; row < model.rows.size(); row++) {
			if (network.getSelectedNodes().contains(model.rows.get(row))) table.addRowSelectionInterval(row, row);
		}
		syncing = false;
		component.repaint();
	}

	private static class NodeTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		final List<Node> rows = new ArrayList<Node>();
		final List<String> columns = new ArrayList<String>();

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return columns.size();
		}

		public String getColumnName(int column) {
			return columns.get(column);
		}

		public Object getValueAt(int row, int column) {
			String id = rows.get(row).getIdentifier();
			return columns.get(column).equals("ID") ? id : Cytoscape.getNodeAttributes().getAttribute(id, columns.get(column));
		}
	}
}
