/*
 * Stand-in for the Cytoscape 2.x API: how TaskManager shows a task.
 */
package cytoscape.task.ui;

import java.awt.Component;

public class JTaskConfig {
	/**
	 * Only the status flag is read back in this stub, while Cytoscape's task dialog uses these.
	 */
	Component owner;
	boolean closeButton, cancelButton, status, autoDispose;

	public void setOwner(Component owner) {
		this.owner = owner;
	}

	public void displayCloseButton(boolean closeButton) {
		this.closeButton = closeButton;
	}

	public void displayCancelButton(boolean cancelButton) {
		this.cancelButton = cancelButton;
	}

	public void displayStatus(boolean status) {
		this.status = status;
	}

	public void setAutoDispose(boolean autoDispose) {
		this.autoDispose = autoDispose;
	}

	public boolean isStatusDisplayed() {
		return status;
	}
}
