/*
 * Stand-in for the Cytoscape 2.x QuickFind: the one global instance.
 */
package csplugins.quickfind.util;

public class QuickFindFactory {
	private static final QuickFind quickFind = new QuickFind();

	public static QuickFind getGlobalQuickFindInstance() {
		return quickFind;
	}
}
