/*
 * Supplies the names of all credentials of type 6 held by the authentication server as smart-combo
 * choices, fetched in pages of 100.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.dorviza.server.auth.clt.A_TCredential;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TGC_TCredentialsDataProvider extends TGC_TSmartCombo.TAbstractDataProvider {

    /**
     * addNone is ignored; no none entry is ever added.
     */
    @Override
    public Vector<?> getChoices(boolean addNone) {
        return getAllCredentialNames();
    }

    private Vector<String> getAllCredentialNames() {
        try {
            int delta = 100;
            // Only credentials of this single type are listed.
            short[] types = new short[] {6};
            List<A_TCredential> credentials = new ArrayList<A_TCredential>();
            int firstIndex = 1;
            int lastIndex = firstIndex+delta-1;
            // fetch the credentials page by page until the reported total is reached
            int totalListSize = UserInfo.getAuthenticateServer().listCredentials(credentials, null, types, firstIndex, lastIndex);
            // Example: a total of 250 fetches 1–100, then 101–200 and 201–300, and stops because
            // 300 is not below 250; a total of up to 100 needs a single call.
            while (lastIndex<totalListSize) {
                firstIndex += delta;
                lastIndex += delta;
                List<A_TCredential> creds = new ArrayList<A_TCredential>();
                UserInfo.getAuthenticateServer().listCredentials(creds, null, types, firstIndex, lastIndex);
                credentials.addAll(creds);
            }
            Vector<String> credentialsNames = new Vector<String>();
            for (A_TCredential credential : credentials) {
                    credentialsNames.add(credential.getName());
            }
            return credentialsNames;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Vector();
    }
}
