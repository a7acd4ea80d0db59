/*
 * Wraps a PressSync curve set in an application document window and builds a
 * PS_ManageCurveSetsPanel to edit it. The constructor first checks whether the set needs the
 * PressSyncPro feature and whether Flexible PressSync options apply. It can stop early, leaving
 * the document invalid and without a panel, which is why the methods that forward to the panel
 * test it for null. Saving is done by the curve set itself: Save writes under the current name,
 * and SaveAs asks for a name through a shared dialog. Both show a wait cursor and report failures
 * using the error number from the curve set's exception.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IHistory;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IHistory_Element;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_MeasuredDataElement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Cursor;
import java.awt.Dimension;

public class PS_TDocument extends ICPro_TAbstractDocument
{
    private PSC_TCurveSet mCurveSet;

    /**
     * Static, so one dialog is shared by all documents; each constructor that gets past the
     * license check replaces it with one created for its application window.
     */
    private static PS_TSaveAsWindow mSaveAsDialog;

    private PS_TCMSProxy mCmsProxy;

    private boolean mHasPrintingCondition;

    private boolean mHasPressSyncProMode;

    /**
     * Starts from the application-wide Flexible PressSync mode, but is forced on when the curve
     * set history already holds a flexible curve, so it can differ from the preference.
     */
    private boolean mFlexiblePressSyncEnabledForThisDoc;

    private String mPrintingConditionName;

    /**
     * Set to true only after the license check passes; stays false when the constructor returns
     * early.
     */
    private boolean mIsValid;

    private PS_ManageCurveSetsPanel mManageCurveSetsPanel;

    /**
     * Used as both the preferred and the minimum size, so the window neither opens nor shrinks
     * below 470 by 780.
     */
    private static Dimension sDefSize = new Dimension(470, 780);

    public PS_TDocument(PSC_TCurveSet curveSet, ICPro_TApplWindow appl)
    {
        super("", true, true, true, true, appl);
        setFrameIcon(new BG_TImageIcon("bg_file_icpro"));
        mCurveSet = curveSet;
        mCmsProxy = new PS_TCMSProxy(new Cms_THandle());

        mIsValid = false;
        // Read before the printing condition search, because a curve set that carries a printing
        // condition is refused without this feature.
        mHasPressSyncProMode = appl.GetFeaturesManager().getFeature("PressSyncPro");
        mHasPrintingCondition = false;
        // An empty printing condition name counts as none, so only a non-empty name triggers the
        // license check.
        mPrintingConditionName = PS_TDocument.searchPrintingCondition(mCurveSet);
        // Curve contains printing condtion name?
        if ((mPrintingConditionName != null) && (mPrintingConditionName.length() > 0))
        {
            // Licensed for printing condition?
            if (!mHasPressSyncProMode)
            {
                // No license. Curveset cannot be handled
                String msg = "The curveset "+mCurveSet.GetName()+" requires license "+
                             "PressSyncPro"+".\n";
                msg += "This license is not installed on your system.\n";
                msg += "Please contact Contoso.";
                Msg.error(this, msg);
                // Return without creating GUI to prevent user to edit the curveset.
                return;
            }
            // Licensed for printing condition
            mHasPrintingCondition = true;
        }

        mIsValid = true;

        // A mode above zero enables Flexible PressSync for every curve set; otherwise the history
        // scan below can still enable it for this document alone.
        mFlexiblePressSyncEnabledForThisDoc = (getApplParent().getFlexiblePressSyncMode()>0);

        if (! flexiblePressSyncEnabled())
        {
            // First search for Flexible PressSync Features
            if (PS_TDocument.searchFlexiblePressSyncFeatures(mCurveSet))
            {
                // Flexible PressSync Features found, you cannot disable Flexible PressSync for this curveset
                String msg = "The curveset "+mCurveSet.GetName()+" uses Flexible PressSync Curves.\n";
                msg += "Therefore Flexible PressSync is enabled for this curveset.\n";
                Msg.info(appl, msg+"To show Flexible PressSync options for all curvesets, goto the preferences menu.");
				mFlexiblePressSyncEnabledForThisDoc=true;
            }
        }

        mSaveAsDialog = new PS_TSaveAsWindow(iApplParent);

        // Set name of document
        String docName = mCurveSet.GetName();
        // A curve set with no name gets a generated unique name plus the PressSync curve set
        // extension as its title; the curve set keeps its empty name, so Save later goes through
        // SaveAs.
        if (docName.equals(""))
        {
            docName = iApplParent.searchUniqueNameForNewDocument() + ICPro_TApplWindow.sPSCurveSetExtension;
        }
        setTitle(docName);



        // The panel is added before the strategy check, so a failed check below still leaves the
        // panel in place.
        mManageCurveSetsPanel = new PS_ManageCurveSetsPanel(this);
        getContentPane().add(mManageCurveSetsPanel);


        // Check to see if the curveset is valid
        PSC_TPressSyncStrategy strategy = null;
        try
        {
            strategy = mCurveSet.getPressyncStrategy();
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception ex)
        {
            String strg = Loc.translate("dgceditor.prsync.ERR_INVALIDPSCURVE", ex.getLocalizedMessage());
            // An error stops construction here, after the panel is added but before the size is
            // set and the frame packed; a warning continues with a null strategy, which skips the
            // validity message below.
            if (ex.isError())
            {
                Msg.error(this, strg);
                return;
            }

            Msg.warning(this, strg);
        }

        // The strategy reports its own validity against the CMS proxy; a non-null text is shown as
        // a warning on the application window, not on this document.
        String errorMsg = (strategy == null) ? null : strategy.getInValidMessage(mCmsProxy);
        if (errorMsg != null)
        {
            Msg.warning(appl, "dgceditor.prsync.WARNING_INVALIDPSCURVE", new Object[] {errorMsg});
        }


        setPreferredSize(sDefSize);
        setMinimumSize(sDefSize);
        pack();
    }

    public boolean isValidCurveSet()
    {
        return mIsValid;
    }

    public boolean hasPressSyncProMode()
    {
        return mHasPressSyncProMode;
    }

    public boolean hasPrintingCondition()
    {
        return mHasPrintingCondition;
    }

    public boolean flexiblePressSyncEnabled()
    {
        return mFlexiblePressSyncEnabledForThisDoc;
    }

    public PS_TCMSProxy getCMSProxy()
    {
        return mCmsProxy;
    }

    public PSC_TCurveSet getCurveSet()
    {
        return mCurveSet;
    }

    /**
     * Public accessor for PS_ManageCurveSetsPanel's StartMeasureItem method
     * @param measurementType PSC_IMeasurement.Type
     * @param measurementSubType PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes
     */
    public void MeasureItem(PSC_IMeasurement.Type measurementType, PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes measurementSubType)
    {
        // Sanity check
        if (this.mManageCurveSetsPanel == null)
            return;

        // Call the Method
        this.mManageCurveSetsPanel.StartMeasureItem(measurementType, measurementSubType);
    }

    /**
     * Forwards to the panel to edit a stored measurement and its history element; does nothing
     * when construction stopped before the panel was made.
     */
    public void EditItem(PSC_IMeasurement measurement, PSC_IHistory_Element historyElement)
    {
        // Sanity check
        if (this.mManageCurveSetsPanel == null)
            return;

        // Call the Method
        this.mManageCurveSetsPanel.EditMeasureItem(measurement, historyElement);
    }


    /**
     * Search the PrintingCondition name in the Curvset
     * @param curveSet PSC_TCurveSet
     * @return String
     */
    private static String searchPrintingCondition(PSC_TCurveSet curveSet)
    {
        String printingConditionName = null;
        // The info tag wins whenever it is present, even if empty; the constructor then treats an
        // empty value as no printing condition and the screen search is not tried.
        printingConditionName = curveSet.GetCurvesetInfoTagValue("PrintingConditionName");
        if (printingConditionName != null)
        {
            // Found
            return printingConditionName;
        }

        // Curve not found. We'll search in the toneSetupChannels
        if (curveSet.getActiveSetup() == null)
            return null;

        // Without the tag, any tone setup channel with a non-empty screen name marks the set as
        // having a printing condition, but the screen name is not what gets returned.
        String[] channelNames = curveSet.getActiveSetup().getToneSetupChannelNames();
        String screenName = null;

        for (String str : channelNames)
        {
            PSC_IToneSetupChannel toneSetupChannel = null;
            try
            {
                toneSetupChannel = curveSet.getActiveSetup().getToneSetupChannel(str);
            }
            catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
            {
                // A channel that cannot be read is skipped instead of ending the search.
                toneSetupChannel = null;
            }

            if (toneSetupChannel == null)
                continue;

            screenName = toneSetupChannel.getScreenInfo().getScreenName();

            if (screenName == null)
                continue;

            // Stops at the first non-empty screen name; a null or empty name moves on to the next
            // channel.
            if (screenName.length() > 0)
            {
                break;
            }
        }

        // Covers both a setup with no channels and a loop that ended on a null or empty name.
        if (screenName == null || screenName.isEmpty())
        {
            // Printing condition not found
            return null;
        }

        // Screen name found. Get Meta Printing Condition
        printingConditionName = curveSet.GetName();
        // Strip the extension
        int extPos = printingConditionName.lastIndexOf(".");
        // Drops the text from the last dot on, so "Coated.v2.psc" gives "Coated.v2"; extPos > 0
        // leaves a name whose only dot is at the start, such as ".psc", unchanged.
        if (extPos > 0)
            printingConditionName = printingConditionName.substring(0, extPos);
        return printingConditionName;
    }

    /**
     * Determines if PressSync Curveset uses Flexible PressSync Curves
     * @param curveSet PSC_TCurveSet
     * @return boolean: true if Flexible PressSync Curves are used
     */
    private static boolean searchFlexiblePressSyncFeatures(PSC_TCurveSet curveSet)
    {
        PSC_IHistory history = null;
        try
        {
            // A history that cannot be read counts as having no flexible features.
            history = curveSet.getHistory();
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception ex)
        {
            history = null;
        }

        if (history != null)
        {
            // Search through all history elements
            for (PSC_IHistory_Element element : history.getHistoryElements(true))
            {
                // Search through all inks of the history element
                for (PSC_TInk ink : element.getPSStrategy().getInks())
                {
                    // Returns true at the first ink whose curve is flexible in any history
                    // element; an empty history or elements without inks give false.
                    if (element.getPSStrategy().getPressSyncCurve(ink).isFlexiblePressSyncCurve())
                    {
                        // Feature found
                        return true;
                    }
                }
            }
        }
        return false;
    }



    @Override
    public void Update()
    {
        // Refreshes only when the panel was built; passes true to the panel's own Update.
        if (mManageCurveSetsPanel != null)
        {
            mManageCurveSetsPanel.Update(true);
        }
    }

    @Override
    public void UpdateDgc(String fileName)
    {
        // Left empty: a PressSync document takes no action here.
        return;
    }

    @Override
    public void UpdateDgcCombos()
    {
        return;
    }

    @Override
    public int GetDocumentType()
    {
        return sPressSyncDoc;
    }

    @Override
    public boolean prepareToSave()
    {
        // No preparation is done, so saving always goes ahead.
        return true;
    }

    @Override
    public boolean NeedsSaving()
    {
        // Relies on the curve set's own dirty flag; the document keeps no unsaved state of its
        // own.
        return mCurveSet.isDirty();
    }

    @Override
    public boolean Save()
    {
        // With no name there is no file to write to, so the name is asked for through SaveAs.
        if (mCurveSet.GetName().equals(""))
        {
            return SaveAs();
        }
        // Show busy signal
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
            // Writes under the current name with false; SaveAs passes true for a newly chosen
            // name.
            mCurveSet.saveCurveSet(mCurveSet.GetName(), false);
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception ex)
        {
            // Only an error fails the save; a warning is shown and the save still counts as done,
            // with the cursor restored below.
            if (ex.isError())
            {
                // The file could not be saved

                int nr = ex.getErrorNr();
                Msg.error(this, "dgceditor.prsync.ERR_SAVE", new Object[]{mCurveSet.GetName(), Integer.toString(nr)});
                // The cursor must be reset on this early return, since the reset at the end of the
                // method is skipped.
                this.setCursor(Cursor.getDefaultCursor());
                return false;
            }

            Msg.warning(this, ex.getLocalizedMessage());

        }
        // Restore regular cursor
        this.setCursor(Cursor.getDefaultCursor());
        return true;
    }

    @Override
    public boolean SaveAs()
    {
        // The dialog is seeded with the title minus its extension; a cancel returns false and
        // nothing is written.
        if (mSaveAsDialog.showDialog(ICPro_TApplWindow.StripExtension(getTitle())))
        {
            // Show busy signal
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try
            {
                mCurveSet.saveCurveSet(mSaveAsDialog.getFileName(), true);
            }
            catch (PSC_TCurveSet.CPressSyncCalc_Exception ex)
            {
                // The cursor is reset before any message box so the wait cursor is not shown
                // during it; it is reset again on the error path and after the block.
                this.setCursor(Cursor.getDefaultCursor());
                if (ex.isError() == false)
                {
                    Msg.warning(this, ex.getLocalizedMessage());
                }
                else
                {
                    // The file could not be saved
                    int nr = ex.getErrorNr();
                    Msg.error(this, "dgceditor.prsync.ERR_SAVE", new Object[]{mSaveAsDialog.getFileName(), Integer.toString(nr)});
                    this.setCursor(Cursor.getDefaultCursor());
                    return false;
                }
            }
            // Restore regular cursor
            this.setCursor(Cursor.getDefaultCursor());
        }
        else
        {
            return false;
        }
        // Set name of document
        String docName = mCurveSet.GetName();
        // The title is rebuilt from the curve set name after saving, with the same unique-name
        // fallback as the constructor.
        if (docName.equals(""))
        {
            docName = iApplParent.searchUniqueNameForNewDocument() + ICPro_TApplWindow.sPSCurveSetExtension;
        }
        setTitle(docName);
        // Update this document
        Update();
        return true;
    }

    @Override
    public ICPro_TGeneralCurveHandle GetCurveHandle()
    {
        // No general curve handle is offered for this document type; null is returned.
        return null;
    }

    @Override
    public String getDocumentName()
    {
        // Returns null when there is no curve set instead of throwing.
        return mCurveSet == null ? null : mCurveSet.GetName();
    }

}
