/*
 * Checks the plugin menu registered at start and the tutorial settings, which live in a session
 * property set and in a persistent one written to the host's config file on exit. Tests put back
 * the values they change, in finally blocks.
 */
package eta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cytoscape.Cytoscape;
import cytoscape.CytoscapeInit;

import eta.action.ResetETAConfig;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

public class PluginStartTest {

	static JMenu pluginMenu() {
		// Building a TestSupport forces its static start of the host if that has not run yet; the
		// plugin menu is the first entry of the menu bar's first menu.
		new TestSupport();
		JMenu plugins = Cytoscape.getDesktop().getJMenuBar().getMenu(0);
		assertEquals("Plugins", plugins.getText());
		return (JMenu) plugins.getMenuComponent(0);
	}

	@Test
	public void startRegistersTheMenuWithNetworkOnlyItemsDisabled() {
		JMenu menu = pluginMenu();
		assertEquals("ETAscape", menu.getText());
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item instanceof JMenu) {
				assertEquals("Export Predictions", item.getText());
				assertEquals(2, ((JMenu) item).getItemCount());
				assertEquals("Novel Predictions Only", ((JMenu) item).getItem(0).getText());
				assertEquals("All Predictions", ((JMenu) item).getItem(1).getText());
			}
		}
		// Of the 11 items, only the five named are enabled at start; the rest wait for a network.
		assertEquals(11, menu.getItemCount());
		assertEquals("[Import Precalculated ETA Network, Load ETA Network From File, Reset ETA Tutorial, Export Predictions, Licensing Information]",
				TestSupport.ENABLED_AT_START.toString());
	}

	@Test
	public void aTutorialDeclinedForGoodInAnEarlierRunShowsNoOtherTip() throws Exception {
		pluginMenu();
		// With no session answer and a persistent "no", a tip must return without showing a
		// dialog; the tip runs on a daemon thread, so a shown dialog left unanswered would keep it
		// alive past the three-second join.
		ETAPlugin.sessionConfigurationProperties.remove(Tip.TUTORIAL_ON);
		ETAPlugin.persistentConfigurationProperties.setProperty("tutorialmode", "no");
		try {
			Thread tip = new Thread() {
				public void run() {
					new Tip() {
						public String getMessage() {
							return "A later tip";
						}
						public String getTitle() {
							return "Later Tip";
						}
						public String getUniqueName() {
							return "latertip";
						}
						protected void executeAction() {
						}
					}.runTipIfNeeded();
				}
			};
			tip.setDaemon(true);
			tip.start();
			tip.join(3000);
			assertFalse("the tip was shown", tip.isAlive());
		} finally {
			ETAPlugin.sessionConfigurationProperties.setProperty(Tip.TUTORIAL_ON, "no");
			ETAPlugin.persistentConfigurationProperties.remove("tutorialmode");
		}
	}

	@Test
	public void dontShowAgainIsWrittenOnExitAndReadOnStartAndResetClearsIt() throws Exception {
		pluginMenu();
		// the start's own tutorial check has passed by then, with the tutorial off
		Thread.sleep(Math.max(0, TestSupport.STARTED + 7000 - System.currentTimeMillis()));
		ETAPlugin.sessionConfigurationProperties.setProperty(Tip.TUTORIAL_ON, "yes");
		try {
			List<String> messages = TestSupport.answer("Don't Show This Tip Again");
			// The answer "Don't Show This Tip Again" must store "no" persistently; the 9 s sleep
			// lets the question appear and be answered.
			Tip.checkForTutorial();
			Thread.sleep(9000);
			assertTrue(messages.get(0).contains("Run in tutorial mode?"));
		} finally {
			ETAPlugin.sessionConfigurationProperties.setProperty(Tip.TUTORIAL_ON, "no");
		}
		assertEquals("no", ETAPlugin.persistentConfigurationProperties.getProperty("tutorialmode"));

		// Closing is disabled so the closing event writes the config file without shutting the
		// desktop down; clearing the properties and restoring them then proves the value is read
		// back from that file.
		Cytoscape.getDesktop().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		Cytoscape.getDesktop().dispatchEvent(new WindowEvent(Cytoscape.getDesktop(), WindowEvent.WINDOW_CLOSING));
		File config = CytoscapeInit.getConfigFile(ETAConstants.CONFIGFILENAME);
		assertTrue(new String(Files.readAllBytes(config.toPath())).contains("<entry key=\"tutorialmode\">no</entry>"));
		ETAPlugin.persistentConfigurationProperties.clear();
		TestSupport.plugin.restoreInitState();
		assertEquals("no", ETAPlugin.persistentConfigurationProperties.getProperty("tutorialmode"));

		List<String> messages = TestSupport.answer("Not Now");
		// Reset removes the persistent value, so the question is asked again, and answering "Not
		// Now" leaves the session flag at "no".
		new ResetETAConfig().actionPerformed(null);
		assertFalse(ETAPlugin.persistentConfigurationProperties.containsKey("tutorialmode"));
		Thread.sleep(9000);
		assertTrue(messages.get(0).contains("Run in tutorial mode?"));
		assertEquals("no", ETAPlugin.sessionConfigurationProperties.getProperty(Tip.TUTORIAL_ON));
	}
}
