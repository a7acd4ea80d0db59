/*
 * Activates a product key online through the licensing context, using account credentials and
 * proxy settings. The context's product list goes into both the success and the failure results.
 */
package com.ralletor.bg.pack.flexibles.flexcad.licensing;

import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.ui.licensing.ActivationResult;
import com.ralletor.bg.pack.ui.licensing.HTTPProxySettings;
import com.ralletor.bg.pack.ui.licensing.ProductKey;

public class Activator implements com.ralletor.bg.pack.ui.licensing.Activator {
    @Override
    public ActivationResult activate(String username, String password, ProductKey productKey, HTTPProxySettings proxySettings) {
        LicensingContext.Result res = LicensingContext.getLicensingContext().networkActivate(proxySettings, username, password, productKey.getString());
        if (res.successful()) {
            return ActivationResult.success(res.products);
        }
        // Products are forwarded on failure as well, next to the failure value.
        return ActivationResult.failure(res.products, res.failure);
    }    
}
