/*
 * Deactivates a product key online through the licensing context using the given proxy settings,
 * and wraps the outcome as an activation result.
 */
package com.ralletor.bg.pack.flexibles.flexcad.licensing;

import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.ui.licensing.ActivationResult;
import com.ralletor.bg.pack.ui.licensing.HTTPProxySettings;
import com.ralletor.bg.pack.ui.licensing.ProductKey;

public class Deactivator implements com.ralletor.bg.pack.ui.licensing.Deactivator {
    @Override
    public ActivationResult deactivate(ProductKey productKey, HTTPProxySettings proxySettings) {
        LicensingContext.Result res = LicensingContext.getLicensingContext().networkDeactivate(proxySettings, productKey.getString());
        if (res.successful()) {
            return ActivationResult.success(res.products);
        }
        // The product list is passed along on failure too, next to the failure value.
        return ActivationResult.failure(res.products, res.failure);
    }
}
