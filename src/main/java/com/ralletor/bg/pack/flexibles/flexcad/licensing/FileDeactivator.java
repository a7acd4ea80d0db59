/*
 * Deactivates using a file processed by the licensing context and turns the outcome into an
 * activation result that carries the returned products.
 */
package com.ralletor.bg.pack.flexibles.flexcad.licensing;

import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.ui.licensing.ActivationResult;

public class FileDeactivator implements com.ralletor.bg.pack.ui.licensing.FileDeactivator {
    @Override
    public ActivationResult deactivate(String inputFile) {
        LicensingContext.Result res = LicensingContext.getLicensingContext().fileDeactivate(inputFile);
        if (res.successful()) {
            return ActivationResult.success(res.products);
        }
        // Failures are also written to standard error with the failure value.
        System.err.println("Activation failed: " + res.failure);
        return ActivationResult.failure(res.products, res.failure);
    }
}
