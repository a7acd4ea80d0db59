/*
 * Holds the options and output contexts for the nesting step, in one of two variants chosen by the
 * constructor flag. update reads the ticket's output context names into iOutputs and adds the
 * standard contexts, keeping "Error" last. It writes the whole list and each context's Name,
 * Description and Type back to the ticket, then fills option defaults before the base update.
 * launch clears whichever output directory options the AllInSameFolder choice leaves unused.
 * setOption fires a property change around each write.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

public class ICUT_TNestingOptionsModel extends TGF_TDefaultOptionsModel
	                                   implements TGC_IMarksOptionsModel
{
    /**
     * Local copy of the output context names. It is rebuilt from the ticket on each update, and
     * every change is pushed back through updateOutputContext.
     */
    private Vector<String> iOutputs = new Vector<String>();
    /**
     * True selects the DoneGraphics and RemainingGraphics contexts. False selects Offcuts and the
     * ReportResolution default.
     */
    private boolean iIsNestingPanel;

    public boolean getAllowPublicParameters()
    {
        return true;
    }

    public boolean IsOutputSectionDisabled()
    {
        return true;
    }

    /**
     * The Boolean cast is unboxed, so AllInSameFolder must exist; registerOptions defaults it to
     * true. When it is true, the three per-type directories are cleared and BaseDir is kept. When
     * it is false, BaseDir is cleared instead.
     */
    public void launch()
    {
        if((Boolean)getOption("AllInSameFolder")) {
            setOption("PrintOutputDir", "");
            setOption("CutOutputDir", "");
            setOption("ReportOutputDir", "");
        } else {
            setOption("BaseDir", "");
        }
        
        super.launch();
    }

    public Object setMarksOption(String key, Object value)
    {
        return setOption(key, value);
    }

    public Object getMarksOption(String key)
    {
        return getOption(key);
    }

    public Object setOption(String key, Object value)
	{
        Object oldValue=getOption(key);
        Object retval = super.setOption(key, value);
		firePropertyChange(key, oldValue, value);
        return retval;
    }

    /**
     * Existing keys keep their value and are returned. Null arguments are ignored because a
     * Hashtable rejects nulls.
     */
    public Object setDefaultOption(Hashtable<String,Object> hash, String sKey, Object oValue)
    {
        if(sKey == null || oValue == null || hash == null)
            return null;
        if(hash.containsKey(sKey))
            return hash.get(sKey);
        else
            return hash.put(sKey, oValue);
    }

    /**
     * The no-argument form builds the non-nesting variant.
     */
    public ICUT_TNestingOptionsModel()
    {
        this(false);
    }

    public ICUT_TNestingOptionsModel(boolean isNestingPanel)
    {
        super();
        iIsNestingPanel = isNestingPanel;
    }

    /**
     * Does nothing if the context is already listed, so repeated updates do not create duplicates.
     */
    public void ensureOutputContext(String aContext, String aName, String aDescription, String aType)
    {
        if(iOutputs.contains(aContext))
            return;

        // When the list already ends with "Error", the new context is inserted just before it, so
        // "Error" stays last. For example, [PrintFiles, Error] plus CuttingFiles gives
        // [PrintFiles, CuttingFiles, Error]. Otherwise the context is appended.
        boolean add=true;
        if(iOutputs.size() > 0) {
            String last=iOutputs.lastElement();
            if(last.equals("Error"))
                add=false;
        }

        if(add)
            iOutputs.add(aContext);
        else
            iOutputs.insertElementAt(aContext, iOutputs.size() - 1);

        // The full list is pushed to the ticket on every change, not only the new name.
        updateOutputContext();
        
        // The definition info is a Hashtable with the keys Name, Description and Type, stored on
        // the ticket under the context name.
        Hashtable hash=new Hashtable();

        hash.put("Name", aName);
        hash.put("Description", aDescription);
        hash.put("Type", aType);

        SetOutputContextDefinitionInfo(aContext, hash); 
    }

    /**
     * A context that is not present is ignored. Otherwise its name is dropped from the list and
     * its definition info is cleared with null.
     */
    public void removeOutputContext(String aContext)
    {
        if(!iOutputs.contains(aContext))
            return;
        
        iOutputs.removeElement(aContext);
        updateOutputContext();
        SetOutputContextDefinitionInfo(aContext, null);
    }

    /**
     * Clearing and reloading from the ticket makes iOutputs match what the ticket holds before the
     * standard contexts are ensured. The order below sets the positions: PrintFiles, CuttingFiles,
     * then the variant-specific contexts, then Error.
     */
    public void update()
    {
        String[] defs = getOutputContextDefinitions();
        iOutputs.clear();

        for(int i = 0; i < defs.length; i++)
            iOutputs.add(defs[i]);

        ensureOutputContext("PrintFiles",
                            Loc.translate("icut.outputcontext.printfiles"),
                            Loc.translate("icut.outputcontext.printfiles.descr"),
                            "OK");
        ensureOutputContext("CuttingFiles",
                            Loc.translate("icut.outputcontext.cutfiles"),
                            Loc.translate("icut.outputcontext.cuttfiles.descr"),
                            "OK");

        // The nesting variant adds the done and remaining graphics contexts. The other variant
        // adds Offcuts and removes any DoneGraphics context left on the ticket.
        if(iIsNestingPanel) {
            ensureOutputContext("DoneGraphics",
                                Loc.translate("icut.outputcontext.donefiles"),
                                Loc.translate("icut.outputcontext.donefiles.descr"),
                                "OK");
            ensureOutputContext("RemainingGraphics",
                                Loc.translate("icut.outputcontext.remainingfiles"),
                                Loc.translate("icut.outputcontext.remainingfiles.descr"),
                                "OK");
        } else {
            ensureOutputContext("Offcuts",
                                Loc.translate("icut.outputcontext.offcuts"),
                                Loc.translate("icut.outputcontext.offcuts.descr"),
                                "OK");
            removeOutputContext("DoneGraphics");
        }

        // Ensured last with type "ERROR". If it was not present yet, it is appended after every
        // other context.
        ensureOutputContext("Error",
                            Loc.translate("icut.outputcontext.error"),
                            Loc.translate("icut.outputcontext.error.descr"),
                            "ERROR");

        // Defaults are filled after the output contexts are in place and before the base update
        // runs.
        registerOptions();

        super.update();
    }

    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo aFileinfos[],
                                        AT_TTicket aSubmittedTicket,
                                        TGFS_ITaskLaunchOptionsModel aOptionsModel)
    {
        return GroupedLaunching(aFileinfos, aSubmittedTicket, aOptionsModel);
    }

    /**
     * Both accessors read directly from the ticket, while iOptions holds the local copy.
     */
    public String[] getOutputContextDefinitions()
    {
        return((AT_TTicket) M1()).GetOutputContextDefinitions();
    }

    public Object getOutputContextDefinitionInfo(String aOutputContext)
    {
        return((AT_TTicket) M1()).GetOutputContextDefinitionInfo(aOutputContext);
    }

    /**
     * Copies iOptions into an array in the same order, so the ticket's list order matches the
     * local list.
     */
    public void updateOutputContext()
    {
        String[] aDefs = new String[iOutputs.size()];
        for(int i = 0; i < iOutputs.size(); i++)
            aDefs[i] = iOutputs.get(i);

        SetOutputContextDefinitions(aDefs);
    }

    public T_TName getMarksTemplates()
    {
        return createTemplateNames("batchbrix.marks");
    }

    /**
     * Every default goes through setDefaultOption, so any key already present in the ticket keeps
     * its saved value.
     */
    private void registerOptions()
    {
        Hashtable hashtable = getOptions();
        
        setDefaultOption(hashtable, "NumTries", new Integer(3));
        setDefaultOption(hashtable, "Mode", "Custom");
        setDefaultOption(hashtable, "Plate", "[" + Loc.translate("icut.nest.plate.custom") + "]");
        setDefaultOption(hashtable, "VPlate", "1000");
        setDefaultOption(hashtable, "HPlate", "2000");
        
        // A legacy single Margins value, if present, seeds all four margin defaults. Otherwise
        // they default to "10". For example, with Margins "5" and TopMargin already "8", TopMargin
        // stays "8" and the other three become "5". The cast expects the stored value to be a
        // String.
        String margins = (String)hashtable.get("Margins");
        if(margins == null)
            margins = new String("10");
        
        setDefaultOption(hashtable, "TopMargin", margins);
        setDefaultOption(hashtable, "BottomMargin", margins);
        setDefaultOption(hashtable, "LeftMargin", margins);
        setDefaultOption(hashtable, "RightMargin", margins);
        
        setDefaultOption(hashtable, "MinFill", "75");
        setDefaultOption(hashtable, "Gutter", "0");
        setDefaultOption(hashtable, "MaxOverrun", "0");
        
        setDefaultOption(hashtable, "NumTries", new Integer(2));
        setDefaultOption(hashtable, "Algorithm", new Integer(0));
        setDefaultOption(hashtable, "PrimaryFill", new Integer(0));
        setDefaultOption(hashtable, "StartFill", new Integer(0));
        
        setDefaultOption(hashtable, "Resort", new Boolean(true));
        setDefaultOption(hashtable, "MultiPagePDF", new Boolean(false));
        setDefaultOption(hashtable, "PrintSideUp", new Boolean(true));
        setDefaultOption(hashtable, "Sequence", new Boolean(false));
        setDefaultOption(hashtable, "CutAcrossGaps", new Boolean(false));
        setDefaultOption(hashtable, "CutType", "jdfkbg");
        setDefaultOption(hashtable, "Substrate", "");
        setDefaultOption(hashtable, "GMF", "");
        setDefaultOption(hashtable, "StructuralInks", "");
        
        setDefaultOption(hashtable, "WriteLayoutReport", new Boolean(false));
        setDefaultOption(hashtable, "WriteLayoutPDFReport", new Boolean(false));
        setDefaultOption(hashtable, "WriteLayoutXMLReport", new Boolean(false));
        setDefaultOption(hashtable, "Write1upReport", new Boolean(false));

        setDefaultOption(hashtable, "PrintOutputDir", "");
        setDefaultOption(hashtable, "CutOutputDir", "");
        setDefaultOption(hashtable, "ReportOutputDir", "");
        setDefaultOption(hashtable, "RemainingOutputDir", "");
        // ReportResolution gets a default of "150.0" only in the non-nesting variant.
        if(!iIsNestingPanel)
            setDefaultOption(hashtable, "ReportResolution", "150.0");
        setDefaultOption(hashtable, "AllInSameFolder", new Boolean(true));

        // Backward compatibility
        Object oValue=hashtable.get("OutputDir");
        // Legacy OutputDir and OutputName become BaseDir and BaseName when those keys are absent.
        // The "" defaults that follow apply only when neither the new keys nor the legacy keys are
        // present.
        if(oValue != null)
            setDefaultOption(hashtable, "BaseDir", oValue);
        oValue=hashtable.get("OutputName");
        if(oValue != null)
            setDefaultOption(hashtable, "BaseName", oValue);
        setDefaultOption(hashtable, "BaseName", "");
        setDefaultOption(hashtable, "BaseDir", "");
    }
}
