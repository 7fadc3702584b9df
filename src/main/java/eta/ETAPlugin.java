/*
 * Registers the plugin's menu actions on the Cytoscape desktop and keeps those that need a network
 * in a list, so they can be enabled or disabled together. The constructor loads persistent
 * settings from an XML config file, and onCytoscapeExit writes them back; session settings live
 * only in memory. The constructor ends by handing Tip.checkForTutorial to a new thread, which
 * schedules the tutorial prompt.
 */
package eta;

import cytoscape.Cytoscape;
import cytoscape.CytoscapeInit;
import cytoscape.plugin.CytoscapePlugin;
import cytoscape.util.CytoscapeAction;

import eta.action.AddNodeMenuAction;
import eta.action.ExportPredictions;
import eta.action.ImportETAMenuAction;
import eta.action.JmolViewerMenuAction;
import eta.action.LicensingInfo;
import eta.action.LoadEtaNetwork;
import eta.action.ResetETAConfig;
import eta.action.RunDiffusion;
import eta.action.SaveNetwork;
import eta.action.SelectFunction;
import eta.action.ShowNearbyProteinsMenuAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ETAPlugin extends CytoscapePlugin {
	
	/**
	 * Filled only by the constructor, so setNetworkOnlyActionsEnabled must not run before a plugin
	 * instance exists.
	 */
	private static List<CytoscapeAction> onNetworkOnly;
	public static final Properties 
		persistentConfigurationProperties = new Properties(),
		sessionConfigurationProperties = new Properties(); //used to keep track of startup tips that have been shown this session 
	
	public ETAPlugin() {		
		
		onNetworkOnly = new ArrayList<CytoscapeAction>();
		
		/********** Menu Items **************/
		
		addToMenu(new RunDiffusion(), true);	
		addToMenu(new ImportETAMenuAction(), false);
		addToMenu(new SaveNetwork(), true);		
		addToMenu(new LoadEtaNetwork(), false);
		addToMenu(new AddNodeMenuAction(), true);
		addToMenu(new JmolViewerMenuAction(), true);
		addToMenu(new ShowNearbyProteinsMenuAction(), true);
		addToMenu(new ResetETAConfig(), false);
		addToMenu(new ExportPredictions(true), true);
		addToMenu(new ExportPredictions(false), true);
		addToMenu(new SelectFunction(), true);
		addToMenu(new LicensingInfo(), false);			
		
		for(CytoscapeAction action : onNetworkOnly) {
			Cytoscape.getDesktop().getCyMenus().addCytoscapeAction(action);
		}
		
		// Network-only actions start disabled and stay so until setNetworkOnlyActionsEnabled(true)
		// is called.
		setNetworkOnlyActionsEnabled(false);
	
		//load persistent configuration
		restoreInitState();
	
		// checkForTutorial only starts a one-shot six-second Swing timer, so the prompt appears
		// after construction has finished.
		Runnable r = new Runnable() {
			public void run() {
				Tip.checkForTutorial();
			}
		};
		
		Thread thread = new Thread(r);
		thread.start();

	}

	/* isOnNetworkOnly indicates whether the menu item should be grayed out when no network is shown */
	private void addToMenu(CytoscapeAction action, boolean isOnNetworkOnly) {
		if(isOnNetworkOnly) {
			onNetworkOnly.add(action);
		}
		Cytoscape.getDesktop().getCyMenus().addCytoscapeAction(action);		
	}
	
	public static void setNetworkOnlyActionsEnabled(boolean enabled) {
		for(CytoscapeAction action : onNetworkOnly) {
			action.setEnabled(enabled);
		}		
	}

	/**
	 * Writes the persistent properties as XML to the config file; on an IOException only a message
	 * is printed and these settings are not stored. Session properties are never saved.
	 */
	public void onCytoscapeExit() {
		// save persistent configuration
		File configfile = CytoscapeInit.getConfigFile(ETAConstants.CONFIGFILENAME);
		try (FileOutputStream fos = new FileOutputStream( configfile)) {
			persistentConfigurationProperties.storeToXML(fos,"ETA Plugin Configuration");
		} catch (IOException e) {
			System.err.println( "Error saving persistentConfigurationProperties state");
		}
	}

	public void restoreInitState() {
		File configfile = CytoscapeInit.getConfigFile(ETAConstants.CONFIGFILENAME);
		// A missing or unreadable file leaves the properties as they were, and loadFromXML adds to
		// any existing keys rather than clearing them.
		try (FileInputStream fis = new FileInputStream(configfile)) {
			persistentConfigurationProperties.loadFromXML(fis);
		} catch (IOException e) {
			// a missing or unreadable configuration is ignored
		}				
	}
	
}
