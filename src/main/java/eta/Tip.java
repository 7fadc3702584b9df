package eta;

import cytoscape.Cytoscape;

import eta.action.ImportETAMenuAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.Timer;

public abstract class Tip {
	
	public static final String TUTORIAL_ON = "tutorialOn?";
	public abstract String getMessage();
	public abstract String getTitle();
	public abstract String getUniqueName();
	
	/**
	 * The tip shows only if it was not switched off permanently, not already answered this
	 * session, and tutorial mode is still on. Unset keys count as "yes", but for tutorial mode,
	 * which a tutorial declined for good in an earlier session leaves off.
	 */
	public void runTipIfNeeded() {
		
		String showTipPersistent = ETAPlugin.persistentConfigurationProperties.getProperty(getUniqueName(), "yes");
		String showTipSession = ETAPlugin.sessionConfigurationProperties.getProperty(getUniqueName(), "yes");
		String tutorialOnSession = ETAPlugin.sessionConfigurationProperties.getProperty(TUTORIAL_ON,
				ETAPlugin.persistentConfigurationProperties.getProperty("tutorialmode", "yes"));

		if(showTipPersistent.equals("yes") && showTipSession.equals("yes") && tutorialOnSession.equals("yes")) {
			int response; 
			
			response = JOptionPane.showOptionDialog(Cytoscape.getDesktop(),
					getMessage(),
					"Tutorial Mode: " + getTitle(), 
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null, // Icon		
					new String[] {"Yes", "Not Now", "Don't Show This Tip Again"}, // only show non-localized buttons
					null
			);	
				
			// A closed dialog is handled like "Not Now". CANCEL_OPTION is the third button, "Don't
			// Show This Tip Again". Every answer hides the tip for the rest of the
			// session.
			switch(response) {		
			case JOptionPane.CLOSED_OPTION:
				/*falls*/
			case JOptionPane.NO_OPTION:
				ETAPlugin.sessionConfigurationProperties.setProperty(getUniqueName(), "no");
				noOrClosedOption();
				break;
			case JOptionPane.YES_OPTION:						
				ETAPlugin.sessionConfigurationProperties.setProperty(getUniqueName(), "no");
				executeAction();
				break;
			case JOptionPane.CANCEL_OPTION:
				ETAPlugin.sessionConfigurationProperties.setProperty(getUniqueName(), "no");
				ETAPlugin.persistentConfigurationProperties.setProperty(getUniqueName(), "no");
				cancelOption();
				break;
			}
		}
	}
	
	protected abstract void executeAction();

	public void noOrClosedOption() {
		//optional method
	}
	public void cancelOption() {
		//optional method
	}
	
	public static void checkForTutorial() {

		// Fires once, 6000 ms later, on the Swing event thread. This keeps the dialog off the
		// background thread that calls this method.
		Timer timer = new Timer(6000, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Tip tutorial = new Tip() {
					public String getMessage() {
						return "You have installed the ETA Network Plugin.  \n\nTutorial mode will guide you through the features of this plugin, starting by \nimporting the default protein network (Also accessible from Plugins->ETA Network Plugin->Load Default Network).  \n\nRun in tutorial mode?";
					}
					public String getTitle() {
						return "Run in Tutorial Mode?";
					}
					public String getUniqueName() {
						return "tutorialmode";
					}
					
					protected void executeAction() {
						ETAPlugin.sessionConfigurationProperties.setProperty(Tip.TUTORIAL_ON, "yes");
						ImportETAMenuAction.fireAction();
					}				
	
					// Declining the tutorial turns tutorial mode off for the session, which
					// suppresses every other tip too.
					public void noOrClosedOption() {
						cancelOption();
					}

					public void cancelOption() {
						ETAPlugin.sessionConfigurationProperties.setProperty(Tip.TUTORIAL_ON, "no");
					}
				};
				tutorial.runTipIfNeeded();
			}
		});
		
		timer.setRepeats(false);
		timer.start();		
	}
}
