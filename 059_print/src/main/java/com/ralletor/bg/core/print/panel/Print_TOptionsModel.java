/*
 * Keeps print options for a panel on top of the PostScript output model, holding printer-specific
 * options in a separate nested map and caching, per printer name, a PPD spec fetched from the
 * print server. Each update re-registers those options and then selects the current output
 * printer. Launch derives the Tumble value from the PPD duplex choices that match the chosen
 * Duplex option.
 */
package com.ralletor.bg.core.print.panel;

import com.ralletor.bg.core.print.print.Print_TProxy;
import com.ralletor.bg.core.psout.panel.PSOut_TOptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;

import java.util.Hashtable;
import java.util.Vector;

public class Print_TOptionsModel extends PSOut_TOptionsModel {
    /**
     * Nested map stored under "PRNTROptions" in the inherited options; it stays null until update
     * runs, so getOptionClass returns null for printer option names before then.
     */
    private Hashtable iPrinterOptions = null;
    /**
     * Its keys mark which option names getOptionClass routes to iPrinterOptions.
     */
    private Hashtable iPrinterOptionsList;
    /**
     * PPD specs keyed by printer name, so each printer's spec is fetched from the server once per
     * model.
     */
    private Hashtable iPrinterPPDSpecs;
    private Print_TProxy iPrint_TProxy;

    public boolean getAllowPublicParameters() {
        return true;
    }

    public Print_TOptionsModel() {
        super("Print");
        try {
            this.iPrinterPPDSpecs = new Hashtable();
            this.iPrinterOptionsList = new Hashtable();
            // If this throws, the proxy stays null and later printer lookups fail inside their own
            // catch blocks.
            this.iPrint_TProxy = new Print_TProxy(this.iServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void launch() {
        super.launch();
        setDuplex();
    }

    private void setDuplex() {
        Vector ppdOption = (Vector) getPPDOption("duplex");
        int found = 0;
        if (!(ppdOption == null || ppdOption.getClass().toString().equals("ILLEGAL"))) {
            if (!isOptionNil("Duplex")) {
                // Entries come in groups of three; the third one holds the Tumble value.
                for (int i = 0; i < ppdOption.size(); i += 3) {
                    String longChoice = (String) ppdOption.elementAt(i);
                    // A choice matches either as stored or with a "Duplex" prefix, so a stored
                    // "LongEdge" matches the option "LongEdge" or "DuplexLongEdge".
                    String shortChoice = "Duplex" + ppdOption.elementAt(i);
                    if (longChoice.compareTo((String) getOption("Duplex")) == 0 || shortChoice.compareTo((String) getOption("Duplex")) == 0) {
                        setOption("Tumble", ppdOption.elementAt(i+2));
                        found = 1;
                    }
                }
            }
        }
        // Tumble is dropped when the PPD has no duplex entries, Duplex is nil, or no choice
        // matched.
        if (found == 0) {
            removeOption("Tumble");
        }
    }

    @Override
    public void update() {
        try {
            super.update();
            this.iPrinterOptions = (Hashtable) this.iOptions.get("PRNTROptions");
            if (this.iPrinterOptions == null) {
                this.iPrinterOptions = new Hashtable();
                this.iOptions.put("PRNTROptions", this.iPrinterOptions);
            }
            // Events are off while the printer options are registered and back on before the
            // printer is selected.
            setFireEventsEnabled(false);
            registerPrinterOptions();
            setFireEventsEnabled(true);
            setPrinterName(getOutputName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Hashtable getOptionClass(String name) {
        if (this.iPrinterOptionsList.containsKey(name)) {
            return this.iPrinterOptions;
        }
        return super.getOptionClass(name);
    }

    private void registerPrinterOptions() {
        registerOption(this.iPrinterOptionsList, "Tumble", BG_TAnyNull.sInstance);
        registerOption(this.iPrinterOptionsList, "checkreachprinter", new Boolean(true));
        registerOption(this.iPrinterOptionsList, "printername", BG_TAnyNull.sInstance);
        registerOption(this.iPrinterOptionsList, "applname", BG_TAnyNull.sInstance);
    }

    public Vector getPsPrinters() {
        Vector printers = new Vector();
        try {
            // On failure the empty Vector made above is returned instead of null.
            printers = this.iPrint_TProxy.enumPsPrinters();
        } catch (Exception e) {
            System.out.println("Print: An error occurred while retrieving printers from the print-server");
            e.printStackTrace();
        }
        return printers;
    }

    private void setPrinterName(String printerName) {
        try {
            String ppd;
            String ppdspec = "";
            // Only a cache miss calls the server; a failing call skips both setOption and
            // setPrinter and caches nothing.
            if (this.iPrinterPPDSpecs.containsKey(printerName)) {
                ppd = (String) this.iPrinterPPDSpecs.get(printerName);
            } else {
                ppd = this.iPrint_TProxy.ppdSpec(printerName);
                this.iPrinterPPDSpecs.put(printerName, ppd);
            }
            setOption("printername", printerName);
            setPrinter(ppd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
