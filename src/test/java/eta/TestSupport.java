package eta;

import cytoscape.CyMain;
import cytoscape.Cytoscape;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the host with the plugin once per test run, with a settings folder of its own and the
 * tutorial off, and answers modal dialogs from another thread so that no test waits on one.
 */
public class TestSupport {
	public static final File HOME;
	public static final ETAPlugin plugin;
	public static final long STARTED = System.currentTimeMillis();
	/** The plugin's menu items that were enabled right after the start. */
	public static final List<String> ENABLED_AT_START;

	static {
		try {
			HOME = Files.createTempDirectory("eta-home").toFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("user.home", HOME.getPath());
		ETAPlugin.sessionConfigurationProperties.setProperty(Tip.TUTORIAL_ON, "no");
		// the class is still being initialised here, so the event thread must not touch its fields
		final List<ETAPlugin> plugins = new ArrayList<ETAPlugin>();
		onEdt(new Runnable() {
			public void run() {
				try {
					plugins.add((ETAPlugin) CyMain.start("eta.ETAPlugin").get(0));
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		});
		plugin = plugins.get(0);
		final List<String> enabled = new ArrayList<String>();
		onEdt(new Runnable() {
			public void run() {
				JMenu menu = (JMenu) Cytoscape.getDesktop().getJMenuBar().getMenu(0).getMenuComponent(0);
				for (int i = 0; i < menu.getItemCount(); i++) {
					if (menu.getItem(i).isEnabled()) enabled.add(menu.getItem(i).getText());
				}
			}
		});
		ENABLED_AT_START = enabled;
	}

	public static void onEdt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Imports the bundled network the way the menu does and returns nothing until it is current.
	 */
	public static void importBundledNetwork() {
		onEdt(new Runnable() {
			public void run() {
				eta.action.ImportETAMenuAction.fireAction();
			}
		});
	}

	/**
	 * Answers the next modal dialogs in turn from another thread: a file chooser with the file, an
	 * option pane by the button of that text, or by choosing that value in its list. The messages
	 * of the option panes it answered are kept in the returned list.
	 */
	public static List<String> answer(final Object... answers) {
		return answerAfter(0, answers);
	}

	public static List<String> answerAfter(final long delay, final Object... answers) {
		final List<String> messages = new ArrayList<String>();
		Thread thread = new Thread() {
			public void run() {
				pause(delay);
				for (final Object answer : answers) {
					long end = System.currentTimeMillis() + 60000;
					boolean done = false;
					while (!done && System.currentTimeMillis() < end) {
						for (Window w : Window.getWindows()) {
							// a dialog that has just appeared resets its value once shown, so it is given time
							if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal() && pause(700) && tryAnswer(w, answer, messages)) {
								done = true;
								break;
							}
						}
						pause(200);
					}
					pause(300);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return messages;
	}

	private static boolean tryAnswer(Window w, final Object answer, List<String> messages) {
		final JFileChooser chooser = find(w, JFileChooser.class, null);
		if (chooser != null) {
			if (!(answer instanceof File)) return false;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					chooser.setSelectedFile((File) answer);
					chooser.approveSelection();
				}
			});
			return true;
		}
		final JOptionPane pane = find(w, JOptionPane.class, null);
		if (pane == null || answer instanceof File) return false;
		if (String.valueOf(pane.getMessage()).startsWith("Unable to open a web browser")) {
			// no browser on a test machine: the user is told so, which is not the answer looked for
			find(w, AbstractButton.class, "OK").doClick();
			return false;
		}
		final AbstractButton button = find(w, AbstractButton.class, answer.toString());
		final JComboBox<?> combo = find(w, JComboBox.class, null);
		final JList<?> list = find(w, JList.class, null);
		if (button == null && combo == null && list == null) return false;
		messages.add(String.valueOf(pane.getMessage()));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (button != null) {
					button.doClick();
					return;
				}
				if (combo != null) combo.setSelectedItem(answer);
				else list.setSelectedValue(answer, true);
				find(pane, AbstractButton.class, "OK").doClick();
			}
		});
		return true;
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return (T) c;
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static boolean pause(long ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static String attr(String id, String name) {
		return Cytoscape.getNodeAttributes().getStringAttribute(id, name);
	}
}
