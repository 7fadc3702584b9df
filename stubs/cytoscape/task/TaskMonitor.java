/*
 * Stand-in for the Cytoscape 2.x API: what a running task reports.
 */
package cytoscape.task;

public interface TaskMonitor {
	void setPercentCompleted(int percent) throws IllegalThreadStateException, IllegalArgumentException;
	void setEstimatedTimeRemaining(long time) throws IllegalThreadStateException;
	void setException(Throwable t, String message) throws IllegalThreadStateException;
	void setException(Throwable t, String message, String hint) throws IllegalThreadStateException;
	void setStatus(String message) throws IllegalThreadStateException, NullPointerException;
}
