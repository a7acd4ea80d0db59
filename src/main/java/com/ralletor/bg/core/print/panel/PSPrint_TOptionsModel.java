/*
 * Options model that, on update, registers the printername and applname options with a null
 * placeholder and then sets printername to the output name. A Print_TProxy bound to the Finder's
 * host is built in the constructor and used only to list printers.
 */
package com.ralletor.bg.core.print.panel;

import com.ralletor.bg.core.print.print.Print_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Vector;

public class PSPrint_TOptionsModel extends TGF_TDefaultOptionsModel {

    private Print_TProxy iPrint_TProxy;

public PSPrint_TOptionsModel() {
    super();
    try {
        iPrint_TProxy = new Print_TProxy(Finder.getHost());
    } catch (Exception e) {
        // If the proxy cannot be built, iPrint_TProxy stays null; getPsPrinters then catches the
        // resulting exception and returns an empty Vector.
        e.printStackTrace();
    }
}

public void update() {
    try {
        registerPrinterOptions();
        // Runs after registration, so the output name replaces the placeholder.
        setPrinterName(getOutputName());
    } catch (Exception e) {
        e.printStackTrace();
    }
}

private void registerPrinterOptions() {
    registerOption("printername",BG_TAnyNull.sInstance);
    registerOption("applname",BG_TAnyNull.sInstance);
}

/**
 * @return Vector
 */
Vector getPsPrinters() {
    try {
        return iPrint_TProxy.enumPsPrinters();
    } catch(Exception e) {
        e.printStackTrace();
        // An empty Vector on any failure lets callers treat an error the same as having no
        // printers.
        return new Vector();
    }
}

/**
 * @param printerName String
 */
private void setPrinterName(String printerName) {
    setOption("printername",printerName);
}

/**
 * @param name String
 * @param value Object
 */
private void registerOption(String name, Object value) {
    if (name==null)
        return;
    setDefaultOption(name,value);
}


private Object setDefaultOption(String name, Object value) {
    // A null name or value registers nothing and returns null.
    if (name==null || value==null)
        return null;
    // An option that already has a value keeps it, so registration never overwrites a saved
    // setting; setOption runs only for new names.
    if (getOptions().containsKey(name)) {
        return getOptions().get(name);
    }
    else
        return setOption(name,value);
}
}
