/*
 * Shared constants: attribute and column titles, the config file name, menu path and style name,
 * fixed statistics for ET scores and RMSD, offsets for placing new nodes, and a helper that turns
 * a z-score into a confidence label.
 */
package eta;

public class ETAConstants {
    public static final String EDGETITLE = "mutual structural motif match";

    public static final String WEIGHTTITLE = "Weight";

	public static final String DIFFUSION_RESULT_NAME = "Diffusion Predicted EC";
	public static final String CONFIDENCE_NAME = "Confidence Level";
	public static final String CONFIGFILENAME = "Eta Network Plugin.config";
	public static final String ORIGINAL_VALUE_TITLE = "Known EC";
	public static final String VISUAL_STYLE_NAME = "ec style";
	public static final String PDB_ID = "pdbID";
	public static final String MENU_NAME = "Plugins.ETAscape";
	public static final String ZSCORE_NAME = "Z Score";

	public static final double ETSCOREMAX = 0.99457;
	public static final double ETSCOREMIN = 0.0;
	public static final double ETSCOREMEAN = 0.051;
	public static final double ETSCORESIGMA = 0.096;

	public static final double RMSDSIGMA=0.553;
	public static final double RMSDMEAN = 0.827;
	public static final double RMSDMIN = 0.0;
	public static final double RMSDMAX = 1.999986;

    public static final int NEW_NODE_X_SPACING = 100;
    public static final double NEW_NODE_Y_OFFSET = -300;
	
	public static String getZScoreQualityString(Double zscore) {
		// Null or below 0.5 gives an empty label, 0.5 up to just under 1.5 gives moderate, and
		// anything higher gives high, so 1.2 yields "Moderate confidence" and 1.5 yields "High
		// confidence".
		if(zscore == null || zscore < 0.5) return "";
		if(zscore < 1.5) return "Moderate confidence";
		else return "High confidence";
	}

}
