/*
 * Writes an offline activation request for a product key to a file through the shared licensing
 * context, then turns the context's result into the UI's file-save result.
 */
package com.ralletor.bg.pack.flexibles.flexcad.licensing;

import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.ui.licensing.FileSaveResult;
import com.ralletor.bg.pack.ui.licensing.ProductKey;

public class ActivationRequestFileSaver implements com.ralletor.bg.pack.ui.licensing.ActivationRequestFileSaver {
    @Override
    public FileSaveResult save(ProductKey key, String file, String productKeyAlias) {
        LicensingContext.Result res = LicensingContext.getLicensingContext().saveActivationRequest(key.getString(), file, productKeyAlias);
        if (res.successful()) {
            return FileSaveResult.success();
        }
        // On failure, the context's failure value is carried into the result.
        return FileSaveResult.failure(res.failure);
    }    
}
