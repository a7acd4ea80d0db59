package com.ralletor.bg.pack.flexibles.flexcad.licensing;

import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.ui.licensing.LicenseServerAddressStorage;
import com.ralletor.bg.pack.ui.licensing.LicenseServerCheck;
import com.ralletor.bg.pack.ui.licensing.LicenseServerDialog;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * \brief Helper to show the license server dialog.
 */
public class ServerDialog {
    /**
     * These are bit flags: combine them with | to both store and set an accepted address.
     */
    public static final int STORE_NEW_SERVER = 0x1;
    public static final int SET_NEW_SERVER = 0x2;
    
    /**
     * \brief Show the license server dialog.
     * When a new address is accepted, it will, depending on the
     * "onAcceptAction" flags, be set and/or stored in persistent storage.
     * \param onAcceptAction Flags determining what to do with an accepted
     * address. Combination of the \c STORE_NEW_SERVER or \c SET_NEW_SERVER flags.
     * \returns true if an address was accepted and the server address was indeed
     * changed.
     */
    public static boolean run(int onAcceptAction) {
        final int onSet = onAcceptAction;
        // A one-element array lets the anonymous storage callback record the outcome. It stays
        // false if no address is ever accepted.
        final boolean[] changed = {false};
        
        LicenseServerCheck connectionTest = new LicenseServerCheck() {
            public boolean check(String address) {
                // Short delay before checking the connection.
                try {
                    // Waits half a second before each check. An interrupt only ends the wait
                    // early, and the check still runs.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                return LicensingContext.getLicensingContext().checkNetworkLicenseServerConnection(address);
            }
        };
        
        LicenseServerAddressStorage serverAddressStorage = new LicenseServerAddressStorage() {
            public void setAddress(String newAddress) {
                // Read before either flag acts, so changed compares against the address in effect
                // beforehand.
                String oldAddress = getAddress();
                
                LicensingContext lc = LicensingContext.getLicensingContext();
                if((onSet & SET_NEW_SERVER) != 0)
                    lc.setNetworkLicenseServer(newAddress);
                if((onSet & STORE_NEW_SERVER) != 0)
                    lc.storeNetworkLicenseServer(newAddress);

                changed[0] = !newAddress.equals(oldAddress);
            }
            public String getAddress() {
                return LicensingContext.getLicensingContext().getNetworkLicenseServer();
            }
        };
        
        LicenseServerDialog serverInput = new LicenseServerDialog(null, connectionTest, serverAddressStorage);
        Dimension d = serverInput.getToolkit().getScreenSize();
        Rectangle r = serverInput.getBounds();
        // Centers the dialog on the screen. For example, a 400-wide dialog on a 1920-wide screen
        // gets x = (1920 - 400) / 2 = 760.
        serverInput.setLocation((d.width - r.width) / 2,(d.height - r.height) / 2);
        serverInput.show();
        
        return changed[0];
    }
}
