/*
 * Adds device behaviour to the output IMP through a flag that marks the device as expose, the
 * default, or proof; the two queries always give opposite answers. The ink selection is built from
 * the merge model of the underlying TGC_TDeviceOutputOptionsModel. OKToLaunch first rejects an
 * empty ink selection, then runs the superclass checks, and for expose devices may ask the user
 * about trimboxes. launch runs the superclass launch, then copies the device sizes into the
 * impose-proof paper options when impose proof is on. Both cast GetGRSModel to
 * TGC_TDeviceOutputOptionsModel without checking.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Component;
import java.util.Vector;

/**
 * Device specific functions of an output IMP
 */
public class TGC_TDeviceOutputOptionsModelIMP extends TGC_TOutputOptionsModelIMP implements TGC_IDevice
{
    /**
     * True marks an expose device and false a proof device; isProofDevice is simply its negation.
     */
    private boolean iExposeDevice = true;

// CONSTRUCTOR
    public TGC_TDeviceOutputOptionsModelIMP(TGC_TDeviceOutputOptionsModel pModel)
    {
        // The one-argument constructor yields an expose device.
        this(pModel, true);
    }

    public TGC_TDeviceOutputOptionsModelIMP(TGC_TDeviceOutputOptionsModel pModel, boolean aExposeDevice)
    {
        super(pModel);
        iExposeDevice = aExposeDevice;
    }

    public TGC_TDeviceOutputOptionsModelIMP(TGC_TDeviceOutputOptionsModel pModel, boolean aExposeDevice, boolean aUnused)
    {
        this(pModel, aExposeDevice);
    }

    protected TGC_IInkSelection createInkSelection(TGF_IOptions pModel)
    {
        // The pModel argument is ignored; the merge model of the GRS model goes to the superclass
        // instead.
        return super.createInkSelection(((TGC_TDeviceOutputOptionsModel) GetGRSModel()).getMergeModel());
    }

    public boolean isExposeDevice()
    {
        return iExposeDevice;
    }

    public boolean isProofDevice()
    {
        return !iExposeDevice;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------
    // Functions
    // ---------------------------------------------------------------------------------------------------------------------------------------


    public void setExposeDevice(boolean pExposeDevice)
    {
        iExposeDevice = pExposeDevice;
    }

    public String getDevice()
    {
        // Returns the output name as a String, not a device object.
        return getOutputName(); 
    }

    public void launch()
    {
        try
        {
            // The superclass launch runs first; the paper size is copied only if it returns
            // without throwing.
            super.launch();
            TGC_IImposeProofOptionsModel lIMP2GRSModel = getIMP2GRSModel();
            // PaperWidth is taken from DeviceHSize and PaperHeight from DeviceVSize. Any throwable
            // is printed and passed on to the caller.
            Boolean lImposeProof = (Boolean)lIMP2GRSModel.getImposeProofOption("ImposeProof");
            // guard against an unset option
            if(lImposeProof != null && lImposeProof.booleanValue())
            {
                lIMP2GRSModel.setImposeProofOption("PaperWidth", ((TGC_TDeviceOutputOptionsModel)GetGRSModel()).getMergeOption("DeviceHSize"));
                lIMP2GRSModel.setImposeProofOption("PaperHeight", ((TGC_TDeviceOutputOptionsModel)GetGRSModel()).getMergeOption("DeviceVSize"));
            }
        }
        catch(Throwable lThrowable)
        {
            lThrowable.printStackTrace();
            if (lThrowable instanceof RuntimeException)
                throw (RuntimeException) lThrowable;
            if (lThrowable instanceof Error)
                throw (Error) lThrowable;
            // Checked throwables are wrapped in RuntimeException because launch declares none,
            // while runtime exceptions and errors keep their own type.
            throw new RuntimeException(lThrowable);
        }
    }

    /**
     * Checks the ink selection and, for expose devices, asks the user to confirm when trimboxes are selected
     *
     * @return false if the user declined the trimboxes question or the super check failed
     * @throws Exception if the ink selection is empty
     */
    public boolean OKToLaunch() throws Exception
    {

        // Only a Vector selection is checked. An empty Vector, or one holding a single null,
        // throws before any superclass check; a selection of any other type passes on.
        Object lInkSelection = ((TGC_TDeviceOutputOptionsModel)GetGRSModel()).getInkOptions().get("InkSelection");
        if(lInkSelection instanceof Vector)
        {
            if(((Vector)lInkSelection).size() <= 0 || (((Vector)lInkSelection).size() == 1 && ((Vector)lInkSelection).elementAt(0) == null))
                throw new Exception(Loc.translate("tgc.msg.NO_VALID_INKSELECTION"));
        }

        if (!super.OKToLaunch()) return false;

        boolean lIsOK = true;
        if (isExposeDevice())
        {
            // A missing AskWhenTrimboxesOn option counts as true, so by default the question is
            // asked.
            Boolean lAskTrimboxes = (Boolean)getIMP2GRSModel().getOption("AskWhenTrimboxesOn");
            if (lAskTrimboxes == null)
             lAskTrimboxes = Boolean.TRUE;

            if (lAskTrimboxes.booleanValue())
            {
                Vector lLayerSelection = null;
                boolean lDoAsk = false;
                // The default Yes leaves lIsOK true when no dialog is shown.
                int lYesNo = Msg.YES;
                Object lLayerSelections = getIMP2GRSModel().getSheetsOption("LayerSelection");
                // Any layer selection that is not a Vector, including a String or null, leads
                // straight to the question; only a Vector is checked element by element.
                if (lLayerSelections instanceof String)
                    lDoAsk = true;
                else if (lLayerSelections instanceof Vector)
                    lLayerSelection = (Vector)lLayerSelections;
                else
                    lDoAsk = true;

                if (lDoAsk)
                    lYesNo = Msg.yesno((Component) null, "tgc.msg.TRIMBOXES_SELECTED", new Object[0]);
                else
                {
                    for (int i = 0; i < lLayerSelection.size(); i++)
                    {
                        // Each layer whose value is 0 opens the dialog again and only the last
                        // answer stays in lYesNo; a Vector with no 0 entry shows no dialog.
                        // Elements must be BG_TUInt32 or the cast throws.
                        if (((BG_TUInt32)lLayerSelection.elementAt(i)).intValue() == 0)
                        {
                            lYesNo = Msg.yesno((Component) null, "tgc.msg.TRIMBOXES_SELECTED", new Object[0]);
                        }
                    }
                }

                // A No answer makes the check fail.
                if (lYesNo == Msg.NO)
                    lIsOK = false;
             }
        }
        return lIsOK;
    }

}
