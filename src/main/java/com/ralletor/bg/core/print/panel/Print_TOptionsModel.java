/*
 * Print options model that keeps printer-specific options in a separate table stored under
 * "PRNTROptions" in the shared options. Each update sets printername and loads the printer's PPD
 * spec through a Print_TProxy, caching one spec per printer name. On launch it derives the Tumble
 * option from the current Duplex choice and the PPD's duplex data.
 */
package com.ralletor.bg.core.print.panel;

import com.ralletor.bg.core.print.print.Print_TProxy;
import com.ralletor.bg.core.psout.panel.PSOut_TOptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Print options model class
 */

public class Print_TOptionsModel extends PSOut_TOptionsModel {

    private Hashtable iPrinterOptions = null;
    /**
     * Maps each printer name to its PPD spec string, so each printer's spec is fetched from the
     * server once per model.
     */
    private Hashtable iPrinterPPDSpecs;

    /**
     * Any name that is a key here is routed to iPrinterOptions by getOptionClass.
     */
    private Hashtable iPrinterOptionsList;
    private Print_TProxy iPrint_TProxy;

    public Print_TOptionsModel() {
        super("Print");
        try {
            iPrinterPPDSpecs = new Hashtable();
            iPrinterOptionsList = new Hashtable();
            iPrint_TProxy = new Print_TProxy(iServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return true, public parameters are allowed for the output
     */
    public boolean getAllowPublicParameters()
    {
        return true;
    }
    public void launch() {
        super.launch();
        // Tumble depends on the Duplex option, so it is set after the superclass launch.
        setDuplex();
    }

    private void setDuplex() {
        Vector v = (Vector)getPPDOption("duplex");
        int i;
        boolean duplexChanged = false;
        if (v!=null && !v.getClass().toString().equals("ILLEGAL") && !isOptionNil("Duplex")) {
            // The duplex data is read in groups of three: element i is a choice name, and element
            // i+2 is the Tumble value for that choice.
            for (i=0;i<v.size();i+=3) {
                String s = (String)v.elementAt(i);
                String s0 = "Duplex"+v.elementAt(i);
                // A match is the bare name or the name prefixed with "Duplex"; for a choice "X", a
                // Duplex value of "X" or "DuplexX" matches.
                if (s.compareTo((String)getOption("Duplex"))==0 || s0.compareTo((String)getOption("Duplex"))==0) {
                    setOption("Tumble",v.elementAt(i+2));
                    duplexChanged = true;
                }
            }
        }
        // With no matching choice, or with Duplex unset, Tumble is removed.
        if (!duplexChanged)
            removeOption("Tumble");
    }

    public void update() {
        try {
            super.update();
            iPrinterOptions = (Hashtable)iOptions.get("PRNTROptions");
            // The table is created and stored if it is missing, so later updates and
            // getOptionClass use the same instance.
            if (iPrinterOptions == null) {
                iPrinterOptions = new Hashtable();
                iOptions.put("PRNTROptions",iPrinterOptions);
            }
            // Registration runs with event firing off, and firing is turned back on before
            // printername is set.
            setFireEventsEnabled(false);
            registerPrinterOptions();
            setFireEventsEnabled(true);
            setPrinterName(getOutputName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Hashtable getOptionClass(String aName)
    {
        if ( iPrinterOptionsList.containsKey(aName) )
        {
            return iPrinterOptions;
        }
        else
        {
            return super.getOptionClass(aName);
        }
    }

    private void registerPrinterOptions() {
        registerOption(iPrinterOptionsList, "Tumble", BG_TAnyNull.sInstance);
        registerOption(iPrinterOptionsList, "checkreachprinter",true);
        registerOption(iPrinterOptionsList, "printername",BG_TAnyNull.sInstance);
        registerOption(iPrinterOptionsList, "applname",BG_TAnyNull.sInstance);
     }

    /**
     * @return Vector
     */
    public Vector getPsPrinters() {
        try {
            return iPrint_TProxy.enumPsPrinters();
        } catch(Exception e) {
            // On failure it prints a message and returns an empty Vector, which the panel treats
            // as having no printers.
            System.out.println("Print: An error occurred while retrieving printers from the print-server");
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * @param printerName String
     */
    private void setPrinterName(String printerName) {
        try {
            String ppdSpec = "";
            // A null printerName makes Hashtable throw here; the exception is caught and no option
            // is changed.
            if (iPrinterPPDSpecs.containsKey(printerName))
                ppdSpec = (String)iPrinterPPDSpecs.get(printerName);
            else {
                ppdSpec = iPrint_TProxy.ppdSpec(printerName);
                iPrinterPPDSpecs.put(printerName,ppdSpec);
            }

            // This line is reached only after the spec is known, so a failed ppdSpec call leaves
            // both printername and the printer unchanged.
            setOption("printername",printerName);
            setPrinter(ppdSpec);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
