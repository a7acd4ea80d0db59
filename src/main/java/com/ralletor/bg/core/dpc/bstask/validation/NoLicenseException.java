/*
 * Checked exception that names an unlicensed feature; its message is "No license for " followed by
 * that feature.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public class NoLicenseException extends Exception {
    private final String iFeature;

    public NoLicenseException(String pFeature) {
        super("No license for " + pFeature);
        iFeature = pFeature;
    }

    public String getFeature() {
        return iFeature;
    }
}
