/*
 * Defines the string keys under which the PitStop task's settings are stored as ticket parameters,
 * together with the fixed values that some keys may hold. Each key is the literal text written to
 * and read from the ticket, so changing a string changes which entry a reader finds, even when the
 * constant name stays the same. Keys share the PitStopTask. prefix and are grouped by dotted
 * sub-names such as Report, ICC and Certified. The verify options panel in this document binds its
 * checkbox to TICKET_PARAM_CERTIFIED_VERIFY and its profile selector to
 * TICKET_PARAM_CERTIFIED_VERIFY_PROFILE.
 */
package com.ralletor.bg.core.io.pitstoptask.client;

//====================================================================
// Configuration constants
//====================================================================
public interface ConfigConstants {
    // Profile
    public static final String TICKET_PARAM_PROFILE = "PitStopTask.Profile";
    // Actions
    public static final String TICKET_PARAM_ACTION = "PitStopTask.Actions";
    // Generate report
    public static final String TICKET_PARAM_REPORT_GEN = "PitStopTask.GenerateReport";
    // Report name
    public static final String TICKET_PARAM_REPORT = "PitStopTask.Report";
    // Fail Error
    public static final String TICKET_PARAM_FAIL_ERROR = "PitStopTask.FailError";
    // Warn error
    public static final String TICKET_PARAM_WARN_ERROR = "PitStopTask.WarnError";
    
    // Report type
    public static final String TICKET_PARAM_REPORT_TYPE = "PitStopTask.Report.Type";
    // Report units
    public static final String TICKET_PARAM_REPORT_UNITS = "PitStopTask.Report.Units";
    // Report language
    public static final String TICKET_PARAM_REPORT_LANG = "PitStopTask.Report.Language";

    //ICC Enable
    public static final String TICKET_PARAM_ICC_ENABLE    = "PitStopTask.ICC.Enable";
    /**
     * The grayscale, CMYK, RGB and Lab keys belong to the same PitStopTask.ICC group as the enable
     * key above, with one separate key for each colour space.
     */
    public static final String TICKET_PARAM_ICC_GRAY      = "PitStopTask.ICC.Grayscale";
    public static final String TICKET_PARAM_ICC_CMYK      = "PitStopTask.ICC.CMYK";
    public static final String TICKET_PARAM_ICC_RGB       = "PitStopTask.ICC.RGB";
    public static final String TICKET_PARAM_ICC_LAB       = "PitStopTask.ICC.Lab";
    
    // Verify Certified
    public static final String TICKET_PARAM_CERTIFIED_VERIFY  = "PitStopTask.Certified.Verify";
    // Constant values for TICKET_PARAM_CERTIFIED_VERIFY
    public static final String TICKET_PARAM_CERTIFIED_VERIFY_NOTHING = "VERIFY_NOTHING";
    /**
     * The verify panel's checkbox switches TICKET_PARAM_CERTIFIED_VERIFY between only these two
     * values, and the panel's profile selector is unlocked only while the key holds
     * VERIFY_VERSUS_PROFILE; VERIFY_NOTHING is not one of the checkbox's values.
     */
    public static final String TICKET_PARAM_CERTIFIED_VERIFY_CERTIFIED = "VERIFY_CERTIFIED";
    public static final String TICKET_PARAM_CERTIFIED_VERIFY_VERSUS_PROFILE = "VERIFY_VERSUS_PROFILE";
    // Verify profile
    public static final String TICKET_PARAM_CERTIFIED_VERIFY_PROFILE  = "PitStopTask.Certified.VerifyProfile";
    // Verify profile list
    public static final String TICKET_PARAM_CERTIFIED_VERIFY_PROFILES = "PitStopTask.Certified.VerifyProfiles";
    // Certify
    public static final String TICKET_PARAM_CERTIFIED_CERTIFY = "PitStopTask.Certified.Certify";
    // Constant values for TICKET_PARAM_CERTIFIED_CERTIFY
    public static final String TICKET_PARAM_CERTIFIED_CERTIFY_ALL = "MAKE_CERTIFIED";
    /**
     * The stored strings do not follow the constant names: CERTIFY_CERTIFIED stores
     * LEAVE_UNCHANGED, so any comparison must use the constant and not a string built from its
     * name.
     */
    public static final String TICKET_PARAM_CERTIFIED_CERTIFY_CERTIFIED = "LEAVE_UNCHANGED";
    /**
     * Likewise, CERTIFY_NONE stores MAKE_UNCERTIFIED, and CERTIFY_ALL above stores MAKE_CERTIFIED.
     */
    public static final String TICKET_PARAM_CERTIFIED_CERTIFY_NONE = "MAKE_UNCERTIFIED";
    // Preserve history
    public static final String TICKET_PARAM_CERTIFIED_PRESERVE_HISTORY = "PitStopTask.Certified.PreserveHistory";
    // Comment
    public static final String TICKET_PARAM_CERTIFIED_COMMENT = "PitStopTask.Certified.Comment";
    // User
    public static final String TICKET_PARAM_CERTIFIED_USER = "PitStopTask.Certified.User";
    // User company
    public static final String TICKET_PARAM_CERTIFIED_USER_COMPANY = "PitStopTask.Certified.UserCompany";
    // User street
    public static final String TICKET_PARAM_CERTIFIED_USER_STREET = "PitStopTask.Certified.UserStreet";
    // User city
    public static final String TICKET_PARAM_CERTIFIED_USER_CITY = "PitStopTask.Certified.UserCity";
    // User state
    public static final String TICKET_PARAM_CERTIFIED_USER_STATE = "PitStopTask.Certified.UserState";
    // User country
    public static final String TICKET_PARAM_CERTIFIED_USER_COUNTRY = "PitStopTask.Certified.UserCountry";
    // User postal code
    public static final String TICKET_PARAM_CERTIFIED_USER_POSTAL_CODE = "PitStopTask.Certified.UserPostalCode";
    // User phone
    public static final String TICKET_PARAM_CERTIFIED_USER_PHONE = "PitStopTask.Certified.UserPhone";
    // User fax
    public static final String TICKET_PARAM_CERTIFIED_USER_FAX = "PitStopTask.Certified.UserFax";
    // User email
    public static final String TICKET_PARAM_CERTIFIED_USER_EMAIL = "PitStopTask.Certified.UserEmail";
    // User message
    public static final String TICKET_PARAM_CERTIFIED_USER_MESSAGE = "PitStopTask.Certified.UserMessage";
}
