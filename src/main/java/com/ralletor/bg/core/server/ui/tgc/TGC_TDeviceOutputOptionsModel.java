/*
 * Keeps the option tables of a marks, pre-RIP and merge ticket sequence and exposes each table
 * through its own getters, setters and public-parameter adapter. update() binds the three tables
 * to the parameters of the last sequence tickets and inserts a marks ticket when only two exist.
 * It must run before launch() or any option setter has an effect, because the tables start null.
 * Merge writes fire property change events per key according to the iFireEvent flags, while
 * pre-RIP and marks writes never fire. launch() copies the master size into the merge table,
 * OKToLaunch() checks the page and ink selections, and getJobParameters() flattens applied job
 * parameter XML into translated option names.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.expose.ticketcontext.AT_TExposeXMLTicketTransl;
import com.ralletor.bg.core.expose.ticketcontext.FRPGen_ExposeToFlexrip_TTicketContext;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Default options model for a RIP device output chain. The marks, pre-RIP and merge
 * options are taken from the parameters of the last three sequence tickets, each with
 * its own public parameters model.
 */
public abstract class TGC_TDeviceOutputOptionsModel extends TGF_TAbstractOptionsModel implements TGC_IDevice,
        TGC_IMergeOptionsModel, TGC_IPreRipOptionsModel, TGC_IMarksOptionsModel, TGC_IPagesModel, TGC_IDotshapeModel {

    /**
     * Name of the output device
     */
    protected String iDevice;

    /**
     * HashTable containing the merge properties
     */
    private Hashtable iMergeOptions;

    /**
     * Hashtable containing the Prerip properties
     */
    private Hashtable iPreRipOptions;

    /**
     * Hashtable containing the marks properties
     */
    private Hashtable iMarksOptions;

    /**
     * Adapters over the inherited public parameters model, each pointing at one ticket index:
     * marks at 0, pre-RIP at 1 and merge at 2. This matches the order update() produces when it
     * inserts a marks ticket in front of a two-ticket sequence.
     */
    private final TGFS_TPublicParametersModelAdapter iPreRipPublicParametersModel;
    private final TGFS_TPublicParametersModelAdapter iMergePublicParametersModel;
    /**
     * Created during field initialization, before the constructor body runs, so
     * getPublicParametersModel() is already called at that point for index 0.
     */
    private final TGFS_TPublicParametersModelAdapter iMarksPublicParametersModel =
            new TGFS_TPublicParametersModelAdapter(getPublicParametersModel(), "SequenceTickets[0]");

    /**
     * Both views forward to this model's option tables, so they see whichever tables the latest
     * update() bound.
     */
    private final TGC_IMarksOptionsModel iMarksModel;
    private final TGF_IOptions iMergeModel;

    public TGC_TDeviceOutputOptionsModel() {
        iPreRipPublicParametersModel =
                new TGFS_TPublicParametersModelAdapter(getPublicParametersModel(), "SequenceTickets[1]");
        iMergePublicParametersModel =
                new TGFS_TPublicParametersModelAdapter(getPublicParametersModel(), "SequenceTickets[2]");
        iMarksModel = new MarksModel(this);
        iMergeModel = new MergeModel();
        // The flag table must exist before the calls below, which store into it; a key with no
        // entry is treated as not firing.
        iFireEvent = new Hashtable(5);
        setFirePageEvents(false);
        // Only Merge and Conf fire by default; PageSelection was just stored as false, so page
        // selection changes stay silent until setFirePageEvents(true).
        setFireEvent("Merge", true);
        setFireEvent("Conf", true);
    }

    public TGF_IOptions getMergeModel() {
        return iMergeModel;
    }

    public TGC_IMarksOptionsModel getMarksModel() {
        return iMarksModel;
    }


    /**
     * Checks the page selection and the ink selection before launching.
     */
    public boolean OKToLaunch() throws Exception {
        // override this for other devices
        Object strTemp = getPageSelection();

        // Only a Vector page selection is checked; any other value, including null, passes. An
        // empty Vector rejects the launch, with "<>" filled into the message.
        if (strTemp instanceof Vector) {
            if (((Vector) strTemp).size() <= 0) {
                Object[] Args = {"<>"};
                String MsgTxt;
                MsgTxt = MessageFormat.format(Loc.translate("tgc.message.NO_VALID_PAGE_RANGE"), Args);
                throw new Exception(MsgTxt);
            }
        }

        // check ink selection

        strTemp = getInkOptions().get("InkSelection");
        // getInkOptions() returns the merge table, so InkSelection is read from the merge ticket
        // parameters. An empty Vector, or one holding a single null element, is rejected.
        if (strTemp instanceof Vector
                && ((((Vector) strTemp).size() <= 0) || ((((Vector) strTemp).size() == 1) && ((Vector) strTemp).elementAt(0) == null))) {
            throw new Exception(Loc.translate("tgc.msg.NO_VALID_INKSELECTION"));
        }

        // Both local checks passed, so the inherited checks decide.
        return super.OKToLaunch();
    }

    public final Hashtable getMergeOptions() {
        return iMergeOptions;
    }

    public final java.lang.String getDevice() {
        return (iDevice);
    }

    public final Hashtable getInkOptions() {
        // Same table as getMergeOptions(): ink settings live in the merge ticket parameters.
        return iMergeOptions;
    }


    /**
     * Reads the marks, pre-RIP and merge options from the sequence tickets,
     * adding a marks ticket when there is none.
     */
    public void update() {
        Vector v_SequenceTickets = getSequenceTickets();

        // With no sequence, the tables and device name bound earlier are kept.
        if (v_SequenceTickets == null) {
            return;
        }

        // Set before the ticket lookups, so the device name is updated even when the lookups below
        // fail.
        iDevice = getOutputName();

        try {
            // The merge ticket is the last one and the pre-RIP ticket the one before it. With
            // fewer than two tickets the index goes negative, the lookup throws, and the catch
            // leaves all three tables as they were.
            AT_TTicket MergeTicket = (AT_TTicket) v_SequenceTickets.elementAt(v_SequenceTickets.size() - 1);
            AT_TTicket PreRipTicket = (AT_TTicket) v_SequenceTickets.elementAt(v_SequenceTickets.size() - 2);
            AT_TTicket MarksTicket = null;

            // With more than two tickets, the marks ticket is third from last. With exactly two, a
            // new marks ticket is inserted at index 0, so the vector becomes marks, pre-RIP,
            // merge.
            if (v_SequenceTickets.size() > 2) {
                MarksTicket = (AT_TTicket) v_SequenceTickets.elementAt(v_SequenceTickets.size() - 3);
            } else {
                MarksTicket = new AT_TTicket();
                MarksTicket.SetTaskName("batchbrix.marks");
                v_SequenceTickets.insertElementAt(MarksTicket, 0);
            }

            // Make sure the parameter "GMF" exists
            if (MarksTicket.Parameters().get("GMF") == null) {
                MarksTicket.Parameters().put("GMF", "");
            }
            // Make sure the parameter "YMSteps" exists
            if (MergeTicket.Parameters().get("YMSteps") == null) {
                MergeTicket.Parameters().put("YMSteps", "0");
            }
            // Make sure the parameter "CommonOnTop" exists
            String localCommonOnTop = "CommonOnTop";
            if (MergeTicket.Parameters().get(localCommonOnTop) == null) {
                MergeTicket.Parameters().put(localCommonOnTop, Boolean.FALSE);
            }

            // Assigned only after every lookup and default has succeeded, so a failure leaves all
            // three tables unchanged together.
            iMarksOptions = MarksTicket.Parameters();
            iPreRipOptions = PreRipTicket.Parameters();
            iMergeOptions = MergeTicket.Parameters();
        } catch (Exception E) {
            // incomplete sequence tickets are ignored
        }
    }

    /**
     * Pushes the settings to the model.
     */
    public void launch() {
        double[] dsize;

        // getMasterSize() gives height at [0] and width at [1], or null when the size is unknown;
        // in that case the merge table is left untouched.
        dsize = getMasterSize();

        if (dsize != null) {
            // Relies on update() having bound iMergeOptions. The long cast truncates fractions,
            // e.g. a height of 1200.9 becomes a DeviceVSize of 1200.
            iMergeOptions.put(
                    "DeviceVSize",
                    new BG_TUInt32((long) (dsize[0])));
            iMergeOptions.put(
                    "DeviceHSize",
                    new BG_TUInt32((long) (dsize[1])));
        }
    }



    /**
     * Per-key flags that decide whether setOption and setMergeOption fire a property change; the
     * constructor fills them.
     */
    private Hashtable iFireEvent;


    public void setFireEvent(String aKey, boolean aFlag) {
        Boolean lFlag = aFlag ? Boolean.TRUE : Boolean.FALSE;
        iFireEvent.put(aKey, lFlag);
    }

    public Object setOption(String key, Object value) {
        // A key with no flag entry is stored without an event.
        Boolean lFireEvent = (Boolean) iFireEvent.get(key);
        // Merge writes pass removeIfNull true, so a null value deletes the key instead of storing
        // it.
        return setOption(iMergeOptions, key, value, lFireEvent == null ? false : lFireEvent.booleanValue(), true);
    }

    public Object getOption(String key) {
        return getMergeOption(key);
    }


    /**
     * Same path as setOption(String, Object): both write the merge table using the key's fire
     * flag.
     */
    public Object setMergeOption(String key, Object value) {
        Boolean lFireEvent = (Boolean) iFireEvent.get(key);
        return setOption(iMergeOptions, key, value, lFireEvent == null ? false : lFireEvent.booleanValue(), true);
    }


    public Object getMergeOption(String key) {
        // Null until update() has bound the merge ticket.
        if (iMergeOptions == null) {
            return null;
        }
        return iMergeOptions.get(key);

    }


    public Object setPreRipOption(String key, Object value) {
        // Pre-RIP writes never fire an event and do not remove keys on null.
        return setOption(iPreRipOptions, key, value, false, false);
    }

    public TGFS_TPublicParametersModel getMarksPublicParametersModel() {
        return iMarksPublicParametersModel;
    }

    public TGFS_TPublicParametersModel getMergePublicParametersModel() {
        return iMergePublicParametersModel;
    }

    public Object getPreRipOption(String key) {
        if (iPreRipOptions == null) {
            return null;
        }
        return iPreRipOptions.get(key);
    }

    public TGFS_TPublicParametersModel getPreRipPublicParametersModel() {
        return iPreRipPublicParametersModel;
    }

    public Object setMarksOption(String key, Object value) {
        // Marks writes, like pre-RIP writes, are silent and do not remove keys on null.
        return setOption(iMarksOptions, key, value, false, false);
    }

    public Object getMarksOption(String key) {
        if (iMarksOptions == null) {
            return null;
        }
        return iMarksOptions.get(key);
    }

    public T_TName getMarksTemplates() {
        // Goes through MarksModel, which builds the names for the batchbrix.marks task.
        return getMarksModel().getMarksTemplates();
    }

    /**
     * Shared write path for all three tables. It does nothing and returns null while the table is
     * unbound; otherwise it returns the key's previous value, which is also the old value in any
     * fired event. Example: writing "A" over "B" returns "B" and, when fire is true, reports a
     * change from B to A.
     */
    Object setOption(Hashtable anOptions, String key, Object value, boolean fire, boolean removeIfNull) {
        if (anOptions == null) {
            return null;
        }

        Object lPreviousValue = null;

        if (value == null && removeIfNull) {
            lPreviousValue = anOptions.remove(key);

        } else {
            lPreviousValue = anOptions.put(key, value);
        }
        if (fire) {
            firePropertyChange(key, lPreviousValue, value);
        }
        return lPreviousValue;
    }


    /**
     * Enables or disables firing property change events for the page selection.
     */
    public void setFirePageEvents(boolean fire) {
        // Stores the flag under the PageSelection key, which setPageSelection passes through
        // setOption.
        setFireEvent("PageSelection", fire);
    }

    public Object getPageSelection() {
        return getOption("PageSelection");
    }

    public Object setPageSelection(Object value) {
        // The page selection is kept in the merge table, under the PageSelection fire flag.
        return setOption("PageSelection", value);
    }



    /*////////////////////////////////////////////////////////////////// *
     *                       Own abstract methods
     * ////////////////////////////////////////////////////////////////// */

    /**
     * Called when the master size is needed. When the size cannot be
     * determined, null is returned.
     *
     * @return a two dimensional array representing the master size ( [0] = height, [1] = width)
     */
    public abstract double[] getMasterSize();


    /*////////////////////////////////////////////////////////////////// *
     *         Override the following methods when needed
     * ////////////////////////////////////////////////////////////////// */


    /**
     * Gets the applied job parameters, keyed by their translated option names.
     */
    public Hashtable getJobParameters() {

        Hashtable jobParameters = new Hashtable();
        // A null result from the inherited lookup yields an empty table.
        J_TJobParamWrapper[] currallJobParms = GetAppliedJobParameters();
        if (currallJobParms == null)
            return jobParameters;

        // LoadXML over the values and translate them using FRPGen_ExposeToFlexrip_TTicketContext
        for (int ii = 0; ii < currallJobParms.length; ii++) {
            // Each wrapper's value is XML text parsed on its own, so a failing value is printed
            // and skipped while the others are still read.
            String baseXML = currallJobParms[ii].getValue();
            try {
                byte[] xmlPath = baseXML.getBytes("UTF-8");
                AT_TExposeXMLTicketTransl exposeParser = new AT_TExposeXMLTicketTransl(false);
                FRPGen_ExposeToFlexrip_TTicketContext flexTicketContext = new FRPGen_ExposeToFlexrip_TTicketContext();
                exposeParser.LoadXML(xmlPath);
                Hashtable jobParam = exposeParser.GetOptionsDict();
                Enumeration optionEnum = jobParam.keys();
                while (optionEnum.hasMoreElements()) {
                    String optionName = (String) optionEnum.nextElement();
                    String optionTranslation = flexTicketContext.getOptionTranslation(optionName);

                    Object OptionValueParam = jobParam.get(optionName);
                    // The class-name test matches only java.util.Hashtable itself, not subclasses.
                    // For a nested table the outer option's translation is unused: each sub-key is
                    // translated and stored at the top level, flattening one level.
                    if (OptionValueParam.getClass().getName().equalsIgnoreCase("java.util.hashtable")) { // nested options
                        Hashtable optionValueParam = (Hashtable) OptionValueParam;
                        Enumeration subOptionEnum = optionValueParam.keys();
                        while (subOptionEnum.hasMoreElements()) {
                            String keyStr = (String) subOptionEnum.nextElement();
                            String valueStr = flexTicketContext.getOptionTranslation(keyStr);
                            Object valueObj = optionValueParam.get(keyStr);
                            // All entries share one flat table, so a later option with the same
                            // translated name overwrites an earlier one.
                            jobParameters.put(valueStr, valueObj);
                        }
                    } else {
                        Object svalue = jobParam.get(optionName);
                        jobParameters.put(optionTranslation, svalue);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jobParameters;
    }


    /**
     * Merge view for other components. Option access goes through the outer merge getter and
     * setter, so it keeps the same fire flags and null removal, and it uses the SequenceTickets[2]
     * adapter.
     */
    private class MergeModel implements TGC_IDotshapeModel, TGC_IDevice {
        public Object getOption(String aKey) {
            return getMergeOption(aKey);
        }

        public TGFS_TPublicParametersModel getPublicParametersModel() {
            return iMergePublicParametersModel;
        }

        public Object setOption(String aKey, Object aValue) {
            return setMergeOption(aKey, aValue);
        }

        /**
         * Inputs, chain inputs, the big job bag flag and the device name all come from the outer
         * model.
         */
        public BG_TFileInfo[] getInputs() {
            return TGC_TDeviceOutputOptionsModel.this.getInputs();
        }

        public BG_TFileInfo[] getChainInputs() {
            return TGC_TDeviceOutputOptionsModel.this.getChainInputs();
        }

        public boolean isBigJobBag() {
            return TGC_TDeviceOutputOptionsModel.this.isBigJobBag();
        }

        public final String getDevice() {
            return TGC_TDeviceOutputOptionsModel.this.getDevice();
        }
    }

    /**
     * Marks view that forwards to the given model's marks table; its writes are silent, like
     * setMarksOption.
     */
    private class MarksModel implements TGC_IMarksOptionsModel {
        private TGC_TDeviceOutputOptionsModel iDelegate;

        private MarksModel(TGC_TDeviceOutputOptionsModel aModel) {
            iDelegate = aModel;
        }

        public TGFS_TPublicParametersModel getPublicParametersModel() {
            return iMarksPublicParametersModel;
        }

        public Object getMarksOption(String aKey) {
            return iDelegate.getMarksOption(aKey);
        }

        public Object setMarksOption(String aKey, Object aValue) {
            return iDelegate.setMarksOption(aKey, aValue);
        }

        public T_TName getMarksTemplates() {
            // Uses the same task name that update() gives a marks ticket it creates.
            return iDelegate.createTemplateNames("batchbrix.marks");
        }
    }
}
