/*
 * Stand-in for the Cytoscape 2.x API: the layouts by name. "force-directed" is a plain placement
 * here: the nodes go round a circle, each connected component in one run, so that joined nodes
 * stand near each other.
 */
package cytoscape.layout;

import cytoscape.CyNetwork;
import cytoscape.view.CyNetworkView;

import ding.view.DGraphView;

import giny.model.Edge;
import giny.model.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CyLayouts {
	private static final Map<String, CyLayoutAlgorithm> layouts = new HashMap<String, CyLayoutAlgorithm>();

	static {
		layouts.put("force-directed", new CyLayoutAlgorithm() {
			public void doLayout(CyNetworkView view) {
				CyNetwork network = view.getNetwork();
				List<Node> order = new ArrayList<Node>();
				for (int i : network.getNodeIndicesArray()) {
					if (order.contains(network.getNode(i))) continue;
					order.add(network.getNode(i));
					// breadth first through the component of this node
					for (int x = order.size() - 1; x < order.size(); x++) {
						Node node = order.get(x);
						for (int e : network.getAdjacentEdgeIndicesArray(node.getRootGraphIndex(), true, true, true)) {
							Edge edge = network.getEdge(e);
							Node other = edge.getSource() == node ? edge.getTarget() : edge.getSource();
							if (!order.contains(other)) order.add(other);
						}
					}
				}
				double radius = 6 * order.size() + 40;
				for (int x = 0; x < order.size(); x++) {
					double angle = 2 * Math.PI * x / order.size();
					view.getNodeView(order.get(x)).setXPosition(radius * Math.cos(angle));
					view.getNodeView(order.get(x)).setYPosition(radius * Math.sin(angle));
				}
				// zoomed out so that the circle fits the view, as a layout fits the content
				if (view instanceof DGraphView) ((DGraphView) view).setZoom(Math.min(1, 200 / (radius + 30)));
				view.updateView();
			}
		});
	}

	public static CyLayoutAlgorithm getLayout(String name) {
		return layouts.get(name);
	}
}
