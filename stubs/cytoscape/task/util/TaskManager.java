/*
 * Stand-in for the Cytoscape 2.x API: runs a task to its end on the calling thread, showing its
 * status and progress in the desktop's status line and printing its status.
 */
package cytoscape.task.util;

import cytoscape.Cytoscape;
import cytoscape.task.Task;
import cytoscape.task.TaskMonitor;
import cytoscape.task.ui.JTaskConfig;

public class TaskManager {

	/**
	 * An exception from the task's run() is reported, not rethrown.
	 */
	public static void executeTask(final Task task, final JTaskConfig config) {
		task.setTaskMonitor(new TaskMonitor() {
			private String status = "";

			public void setPercentCompleted(int percent) {
				show(status + " (" + percent + "%)");
			}

			public void setEstimatedTimeRemaining(long time) {
				show(status + " (" + time / 1000 + " s left)");
			}

			public void setException(Throwable t, String message) {
				setException(t, message, null);
			}

			public void setException(Throwable t, String message, String hint) {
				report(task, t, message);
			}

			public void setStatus(String message) {
				status = message;
				System.out.println(task.getTitle() + ": " + message);
				show(message);
			}

			private void show(String message) {
				if (config.isStatusDisplayed()) Cytoscape.getDesktop().setStatus(task.getTitle() + ": " + message);
			}
		});
		try {
			task.run();
			Cytoscape.getDesktop().setStatus(task.getTitle() + ": done");
		} catch (Throwable t) {
			report(task, t, t.toString());
		}
		Cytoscape.updateViews();
	}

	private static void report(Task task, Throwable t, String message) {
		System.err.println(task.getTitle() + " failed: " + message);
		t.printStackTrace();
		Cytoscape.getDesktop().setStatus(task.getTitle() + " failed: " + message);
	}
}
