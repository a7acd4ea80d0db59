/*
 * Lists the metrics offered in the editor, each with a translated display name, an info text, and
 * flags for relative versus absolute, colorimetric and selectable. Names and info are translated
 * once when the enum initializes. Info that needs a parameter is kept as its key and translated on
 * each getMetricInfo(String) call. Lookup goes by translated name, and the selectable subset feeds
 * a list of names.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.Vector;

public enum PSC_TMetric {
    DENSITY                     ("dgceditor.metric.density",                    "dgceditor.metric.density.condition",                   true,   false, false, true),
    PERCENT_DOT_AREA            ("dgceditor.metric.percent_dot_area",           "dgceditor.metric.percent_dot_area.condition",          true,   false, true),
    DELTA_E                     ("dgceditor.metric.delta_e",                    "dgceditor.metric.delta_e.condition",                   false,  true, true),
    PERCENT_DELTA_E             ("dgceditor.metric.percent_delta_e",            "dgceditor.metric.percent_delta_e.condition",           true,   true, true),
    CTV                         ("dgceditor.metric.ctv",                        "dgceditor.metric.ctv.condition",                       false,  true, false),
    SCTV                        ("dgceditor.metric.sctv",                       "dgceditor.metric.sctv.condition",                      true,   true, true),

    TONE                        ("dgceditor.metric.tone",						"dgceditor.metric.tone.condition",                      true,   false, false),
    ;

    private String iLocalizedName;
    private String iLocalizedInfo;
    private boolean iInfoNeedsParameter;
    private boolean iIsRelative;
    private boolean iIsColorimetric;
    private boolean iIsSelectable;

    // info key is translated directly, without a parameter
    PSC_TMetric(String localizedNameKey, String localizedInfoKeyAndParameter, boolean infoNeedsParameter, boolean isRelative, boolean isColorimetric) {
        // Delegates with infoNeedsParameter fixed to false, shifting this form's three booleans
        // into isRelative, isColorimetric and isSelectable in that order; for DELTA_E, (false,
        // true, true) gives absolute, colorimetric and selectable.
        this(localizedNameKey,localizedInfoKeyAndParameter, false, infoNeedsParameter, isRelative, isColorimetric);
    }

    PSC_TMetric(String localizedNameKey, String localizedOrPartialInfoKey, boolean infoNeedsParameter, boolean isRelative, boolean isColorimetric, boolean isSelectable){
        iLocalizedName = Loc.translate(localizedNameKey);
        iInfoNeedsParameter = infoNeedsParameter;
        // Only DENSITY passes true here, so its info stays an untranslated key until a parameter
        // is supplied.
        if (iInfoNeedsParameter) {
            iLocalizedInfo = localizedOrPartialInfoKey;
        } else {
            iLocalizedInfo = Loc.translate(localizedOrPartialInfoKey);
        }
        iIsRelative = isRelative;
        iIsColorimetric = isColorimetric;
        iIsSelectable = isSelectable;
    }


    public String getMetricName(){
        return iLocalizedName;
    }

    public String getMetricInfo(){
        // For DENSITY this returns the raw key, not translated text.
        return iLocalizedInfo;
    }

    public String getMetricInfo(String replaceParam) {
        if (iInfoNeedsParameter) {
            return Loc.translate(iLocalizedInfo, replaceParam);
        } else {
            return iLocalizedInfo;
        }
    }

    public boolean isRelative() {
        return iIsRelative;
    }

    public boolean isAbsolute() {
        return !iIsRelative;
    }

    public boolean isColorimetric() {
        return iIsColorimetric;
    }

    private boolean isSelectable(){
        return iIsSelectable;
    }

    public static PSC_TMetric getMetric(String name){
    	// Falls back to DENSITY when nothing matches, including a null name; the loop does not
    	// stop at a match, so if two names coincide the later constant wins.
    	PSC_TMetric m = DENSITY;
    	
        for(PSC_TMetric metric : values()) {
        	if(metric.getMetricName().equalsIgnoreCase(name)){
        		m = metric;
        	}
        }
        
        return m;
    }

    public static String[] getSelectableMetrics(){
        Vector<String> metricNames = new Vector<String>();
        for(PSC_TMetric metric : values()) {
            // CTV and TONE are built with isSelectable false, so five of the seven names are
            // returned, in declaration order.
            if(metric.isSelectable()){
                metricNames.add(metric.getMetricName());
            }
        }

        return metricNames.toArray(new String[metricNames.size()]);
    }



}
