package com.ralletor.bg.core.io.pitstoptask.client;

/**
 * <b>Ticket parameter keys of the PitStop task.</b><br><font size="-1">
 * This interface contains static constants that are used as parameter names
 * by the PitStop task.</font>
 *
 */
public interface ConfigConstants
   {
   	/**
	 * This defines the location (full path) of the Preflight report file.
	 */
	public static final String TICKET_PARAM_REPORT = "PitStopTask.Report";
	
	/**
	 * This defines the location (full path) of the Preflight profile file.
	 */
	public static final String TICKET_PARAM_PROFILE = "PitStopTask.Profile";
	
	/**
	 * This defines the location (full path) of the Preflight Action file.
	 */
	public static final String TICKET_PARAM_ACTION  = "PitStopTask.Actions";
	
	/**
	 * This defines the location (full path) of the Preflight fail error file.
	 */
	public static final String TICKET_PARAM_FAIL_ERROR = "PitStopTask.FailError";
	
	/**
	 * This defines the location (full path) of the Preflight warning error file.
	 */
	public static final String TICKET_PARAM_WARN_ERROR = "PitStopTask.WarnError";
	
	
	/* PitStopTask.Report.* parameters */
	
	public static final String TICKET_PARAM_REPORT_TYPE = "PitStopTask.Report.Type";          // Report  type
	/**
	 * The Report sub-keys extend the report key with a dot-separated suffix, so each is a separate
	 * ticket parameter from the report path itself.
	 */
	public static final String TICKET_PARAM_REPORT_UNITS = "PitStopTask.Report.Units";        // Report  units
	public static final String TICKET_PARAM_REPORT_LANG = "PitStopTask.Report.Language";      // Report language
	
	
	/* PitStopTask.ICC.* parameters */
	
	public static final String TICKET_PARAM_ICC_ENABLE = "PitStopTask.ICC.Enable";        //  ICC conversion enabled
	/**
	 * Enable switch for the ICC group; the profile-name keys below each take a profile name rather
	 * than a file path.
	 */
	public static final String TICKET_PARAM_ICC_GRAY = "PitStopTask.ICC.Grayscale";    //  ICC profile name for Grayscale conversion
	/**
	 * Profile name used for CMYK source content.
	 */
	public static final String TICKET_PARAM_ICC_CMYK = "PitStopTask.ICC.CMYK";         //  ICC profile name for CMYK source
	/**
	 * Profile name used for RGB source content.
	 */
	public static final String TICKET_PARAM_ICC_RGB  = "PitStopTask.ICC.RGB";          //  ICC profile name for RGB source
	/**
	 * Profile name used for Lab source content.
	 */
	public static final String TICKET_PARAM_ICC_LAB  = "PitStopTask.ICC.Lab";          //  ICC profile name for Lab source
}
