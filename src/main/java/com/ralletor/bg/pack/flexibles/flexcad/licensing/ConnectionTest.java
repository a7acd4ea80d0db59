/*
 * Reports whether the activation server is reachable through the given proxy, by handing the check
 * to the shared licensing context.
 */
package com.ralletor.bg.pack.flexibles.flexcad.licensing;

import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.ui.licensing.HTTPProxySettings;

public class ConnectionTest implements com.ralletor.bg.pack.ui.licensing.ConnectionTest {
    @Override
    public boolean connectionAvailable(HTTPProxySettings proxy) {
        return LicensingContext.getLicensingContext().checkActivationServerConnection(proxy);
    }
}
