/*
 * Activates from a file processed by the licensing context and turns the outcome into an
 * activation result.
 */
package com.ralletor.bg.pack.flexibles.flexcad.licensing;

import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.ui.licensing.ActivationResult;

public class FileActivator implements com.ralletor.bg.pack.ui.licensing.FileActivator {
    @Override
    public ActivationResult activate(String inputFile) {
        LicensingContext.Result res = LicensingContext.getLicensingContext().fileActivate(inputFile);
        if (res.successful()) {
            return ActivationResult.success(res.products);
        }
        // Failures are also written to standard error before they are returned.
        System.err.println("Activation failed: " + res.failure);
        return ActivationResult.failure(res.products, res.failure);
    }
    
}
