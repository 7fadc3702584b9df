/*
 * Stand-in for the Cytoscape 2.x API: work run by TaskManager with a monitor.
 */
package cytoscape.task;

public interface Task {
	void run();
	void halt();
	void setTaskMonitor(TaskMonitor taskMonitor) throws IllegalThreadStateException;
	String getTitle();
}
