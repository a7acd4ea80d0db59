/*
 * Device-class plug-in that asks the PrintServer on the Finder's host for its printers and returns
 * their names as an array.
 */
package com.ralletor.bg.core.print.panel;

import com.ralletor.bg.core.print.print.Print_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IDeviceClassPlugIn;

import java.util.Vector;

public class Print_TPlugin implements TGFS_IDeviceClassPlugIn {

public String[] GetDevicesList(String device_class) {
    try {
        String host = Finder.getHost();
        Vector response = new Print_TProxy(host).enumPsPrinters();
        String printers[] = new String[response.size()];
        // Each element is cast to String, so a non-String reply throws and falls through to the
        // empty result.
        for(int i=0; i<response.size(); i++)
            printers[i] = (String)response.elementAt(i);
        return printers;
    } catch(Exception e) {
        e.printStackTrace();
    }
    // Any failure yields an empty array rather than null.
    return new String[0];
}
}
