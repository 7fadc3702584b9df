/*
 * Stand-in for the Cytoscape 2.x API: a task that applies a layout to a view.
 */
package cytoscape.layout;

import cytoscape.task.Task;
import cytoscape.task.TaskMonitor;
import cytoscape.view.CyNetworkView;

public class LayoutTask implements Task {
	private final CyLayoutAlgorithm layout;
	private final CyNetworkView view;
	private TaskMonitor taskMonitor;

	public LayoutTask(CyLayoutAlgorithm layout, CyNetworkView view) {
		this.layout = layout;
		this.view = view;
	}

	public void run() {
		taskMonitor.setStatus(getTitle());
		view.applyLayout(layout);
	}

	public void halt() {
	}

	public void setTaskMonitor(TaskMonitor taskMonitor) {
		this.taskMonitor = taskMonitor;
	}

	public String getTitle() {
		return "Layout";
	}
}
