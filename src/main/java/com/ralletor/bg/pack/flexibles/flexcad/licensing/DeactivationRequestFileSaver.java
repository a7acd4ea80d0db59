/*
 * Writes an offline deactivation request for a product key to a file through the licensing
 * context, and maps the outcome to a file-save result.
 */
package com.ralletor.bg.pack.flexibles.flexcad.licensing;

import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.ui.licensing.FileSaveResult;
import com.ralletor.bg.pack.ui.licensing.ProductKey;

public class DeactivationRequestFileSaver implements com.ralletor.bg.pack.ui.licensing.DeactivationRequestFileSaver {
    @Override
    public FileSaveResult save(ProductKey key, String file) {
        LicensingContext.Result res = LicensingContext.getLicensingContext().saveDeactivationRequest(key.getString(), file);
        if (res.successful()) {
            return FileSaveResult.success();
        }
        // Only the failure value is kept; no products are reported.
        return FileSaveResult.failure(res.failure);
    }    
}
