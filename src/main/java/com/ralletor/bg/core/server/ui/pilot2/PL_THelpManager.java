package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.help.BG_IHelpManager;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Help manager implementation for Pilot
 */
public class PL_THelpManager implements BG_IHelpManager {

    private static final String CONTEXT_HELP_URL_TEMPLATE = "https://help.example/en/HelpDocuments?language={0}&productname=automationengine&versionname={1}&docname=userguide&filename=";

    @Override
    public void openContextHelp(String aId) {
        // Failures are only printed, which goes to the log once PL_TLogger has redirected
        // System.err. Callers never see an exception.
        try {
            BGUtilities.OpenURL(createContextHelpURL(aId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String createContextHelpURL(String aId) {
        // Fills {0} with the language tag and {1} with the version, for example "en-US" and the
        // build version label.
        String url = MessageFormat.format(CONTEXT_HELP_URL_TEMPLATE, getLanguage(), getVersion());

        // The template already contains '?', so the id is appended with '&'. An id of 42 gives
        // "...&filename=&contextid=42".
        return appendParameter(url, "contextid="+aId);
    }

    /**
     * A new parameter is added to an existing url either with a '?' or '&'
     *
     * @param aUrl 		the existing url to which the parmeter should be added
     * @param aParameter 	the parameter to add
     * @return 	the url with the new parmeter added
     */
    private static String appendParameter(String aUrl, String aParameter) {
        String urlWithParameter = aUrl;

        if (aUrl.contains("?")) {
            urlWithParameter = urlWithParameter + "&"+ aParameter;
        } else {
            urlWithParameter = urlWithParameter + "?" + aParameter;
        }

        return urlWithParameter;
    }

    /**
     * Joins language and country with a hyphen, for example "en" and "US" give "en-US". With no
     * country the result is just "en".
     */
    private static String getLanguage() {
        final Locale locale = Locale.getDefault();
        final String lang = locale.getLanguage();
        final String country = locale.getCountry();

        final StringBuffer result = new StringBuffer(lang);

        if(country != null && !country.isEmpty()) {
            result.append("-");
            result.append(country);
        }
        return result.toString();
    }

    private static String getVersion() {
        // a property which can overrule the help version
        String overrucleVersion = System.getProperty("pilot.helpversion");

        // A non-empty pilot.helpversion system property takes precedence over the build version
        // label.
        if (overrucleVersion != null && !overrucleVersion.isEmpty()) {
            return overrucleVersion;
        }

        return BG_TBuildInfo.GetVersionLabel();
    }

}
