/*
 * Shows a modal form for editing the print settings of one or more gang-run jobs at once, and
 * sends only the settings the user changed to the server proxy. The constructor folds the jobs
 * into one OptionalMixedValue per setting: a field shows the shared value when all jobs agree, and
 * a "mixed values" placeholder or entry when they differ. On confirm, yes() commits pending edits
 * and calls getChangedValues. That method rebuilds the same per-setting summary from mJobs and
 * compares it with the widgets. Any differences are sent in one UpdateSnDJobs call for the IDs of
 * every job.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.borders.BG_TDefaultTabBorder;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.server.snd.clt.SD_TJob;
import com.dorviza.server.snd.clt.SD_TProxy;
import com.dorviza.server.snd.clt.SD_TStockEntry;

import java.awt.Window;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

/**
 * Both the layout and the change detection depend on SD_TJob's field-name constants, which serve
 * as keys in the initial-value map and the changed-value map.
 */
public class PL_TGRJobEditDialog extends BG_TOptionDialog
{
    /**
     * Passed unchanged to UpdateSnDJobs along with mPermissionId when the changes are sent.
     */
    private String mIdentification;
    private String mPermissionId;

    private BG_TComboBox<BG_TLocalizedValue<String>> mSubstrateSize;
    private BG_TFormattedTextField mQuantity;
    private BG_TFormattedTextField mScale;
    private BG_TComboBox<BG_TLocalizedValue<String>> mRotation;
    private DateSelectorPanel mDueDate;
    private BG_TTextField mGroupingKey1;
    private BG_TTextField mGroupingKey2;
    private BG_TTextField mGroupingKey3;
    private BG_TTextField mGroupingKey4;

    /**
     * The jobs being edited. Their IDs select what the update applies to, and getChangedValues
     * recomputes the initial state from them, so they are read again on confirm.
     */
    private List<SD_TJob> mJobs;

    /**
     * Registers the translation databases when the class loads, before the constructor makes any
     * Loc.translate call with "icut." or "gangruns." keys.
     */
    static
    {
        Loc.addDatabase("icut");
        Loc.addDatabase("gangruns");
    }

    /**
     * The jobs list must not be empty, because the constructor reads the first job's substrate and
     * file name.
     */
    public static List<SD_TJob> editJobs(Window theWindow, List<SD_TJob> theJobs, String theIdentification,
                                         String thePermissionId)
    {
        PL_TGRJobEditDialog aDialog = new PL_TGRJobEditDialog(theWindow, theJobs, theIdentification, thePermissionId);
        // Packing first and then using the packed size as the minimum keeps the dialog from being
        // shrunk below its laid-out size.
        aDialog.pack();
        aDialog.setMinimumSize(aDialog.getSize());
        aDialog.setLocationRelativeTo(null);
        // The constructor makes the dialog modal, so this call blocks until the user closes it,
        // and by then yes() has already sent any changes.
        aDialog.setVisible(true);
        return null;
    }

//===============================event processing=========================

    @Override
    public void yes()
    {
        // Pushes text that is still being edited into the fields' values, so getChangedValues sees
        // what the user typed even if a field still has focus.
        BG_TSwingUtilities.commitWindow(this);
        Map<String, Object> aChangedValues = getChangedValues();
        // If nothing differs from the initial state, no server call is made at all.
        if(!aChangedValues.isEmpty())
        {
            // One update covers all edited jobs; only their IDs and the map of changed field names
            // to new values are sent.
            List<String> aJobIDs = new ArrayList<String>(mJobs.size());
            for(SD_TJob aJob : mJobs)
                aJobIDs.add(aJob.getId());

            try
            {
                SD_TProxy aProxy = BG_TResourceContainer.getInstance().getResource(SD_TProxy.class);
                aProxy.UpdateSnDJobs(mIdentification, mPermissionId, aJobIDs, aChangedValues);
            }
            catch(Exception theException)
            {
                theException.printStackTrace();
                Msg.exerr(this, Loc.translate("gangruns.editgraphicsfailed.message"), theException.getLocalizedMessage(),
                    theException);
            }
        }
        super.yes();
    }

    //-----------------------------constructor-------------------------------
    private PL_TGRJobEditDialog(Window theWindow, List<SD_TJob> theJobs, String theIdentification,
                                String thePermissionId)
    {
        // Field state is stored before the widgets are built, because the layout and
        // getChangedValues both read it.
        super(theWindow);
        setModal(true);
        mJobs = theJobs;
        mIdentification = theIdentification;
        mPermissionId = thePermissionId;

        String aTitle;
        // A single job shows its file name in the title, and several jobs get a generic title.
        if(theJobs.size() == 1)
            aTitle = Loc.translate("gangruns.title.editgrahic", theJobs.get(0).getFileName());
        else
            aTitle = Loc.translate("gangruns.title.editgrahics");
        setTitle(aTitle);
        // Quantity uses a unitless measure that parses integers only and allows no negative
        // values. Arithmetic input is accepted, so an expression can be typed instead of a plain
        // number.
        BG_TMeasureFormat aMeasureFormat = BG_TMeasureFormat.getInstance(new Unit());
        aMeasureFormat.setArithmeticAllowed(true);
        aMeasureFormat.getNumberFormat().setParseIntegerOnly(true);
        aMeasureFormat.setMinimum(new Measure(0.0, new Unit()));
        // Scale is entered as a percentage with a minimum of zero; unlike quantity, fractional
        // values are accepted.
        BG_TMeasureFormat aMeasureFormat2 = BG_TMeasureFormat.getInstance(Unit.getPercentageUnit());
        aMeasureFormat2.setArithmeticAllowed(true);
        aMeasureFormat2.setMinimum(new Measure(0.0, Unit.getPercentageUnit()));
        mSubstrateSize = new BG_TComboBox<BG_TLocalizedValue<String>>();
        mQuantity = new BG_TFormattedTextField();
        mQuantity.setColumns(20);
        mQuantity.setFormat(aMeasureFormat);
        mScale = new BG_TFormattedTextField();
        mScale.setColumns(20);
        mScale.setFormat(aMeasureFormat2);
        mRotation = new BG_TComboBox<BG_TLocalizedValue<String>>();
        mDueDate = new DateSelectorPanel();
        mGroupingKey1 = new BG_TTextField(20);
        mGroupingKey2 = new BG_TTextField(20);
        mGroupingKey3 = new BG_TTextField(20);
        mGroupingKey4 = new BG_TTextField(20);

        // Every later lookup in this constructor expects all nine keys to be present.
        // getOptionalMixedValues fills all of them for a non-empty list.
        Map<String, OptionalMixedValue> aInitialValues = getOptionalMixedValues(theJobs);
        OptionalMixedValue aOptionalQuantity = aInitialValues.get(SD_TJob.sQuantity);
        OptionalMixedValue aOptionalSize = aInitialValues.get(SD_TJob.sSubstrateSize);
        OptionalMixedValue aOptionalScale = aInitialValues.get(SD_TJob.sScale);
        OptionalMixedValue aOptionalRotation = aInitialValues.get(SD_TJob.sRotation);
        OptionalMixedValue aGroupingKey1 = aInitialValues.get(SD_TJob.sGroupingKey1);
        OptionalMixedValue aGroupingKey2 = aInitialValues.get(SD_TJob.sGroupingKey2);
        OptionalMixedValue aGroupingKey3 = aInitialValues.get(SD_TJob.sGroupingKey3);
        OptionalMixedValue aGroupingKey4 = aInitialValues.get(SD_TJob.sGroupingKey4);
        OptionalMixedValue aDueDate = aInitialValues.get(SD_TJob.sDueDate);

        // Mixed or "fill as much as possible" quantities leave the field value empty and show only
        // a placeholder, so getChangedValues sends no quantity unless the user types one.
        if(aOptionalQuantity.isMixed())
            mQuantity.setPlaceholderText(Loc.translate("gangruns.placeholder.mixedvalues"));
        else
        {
            int aQuantity = ((Number)aOptionalQuantity.get()).intValue();
            // -1 means the sheet is filled as far as possible
            if(aQuantity == -1)
                mQuantity.setPlaceholderText(Loc.translate("gangruns.placeholder.maximumfill"));
            else
                mQuantity.setValue(new Measure(aQuantity, new Unit()));
        }

        // The first entry has an empty key and stands for any sheet. If it is selected, the empty
        // string is sent as the substrate size.
        Vector<BG_TLocalizedValue<String>> aSizes = new Vector<BG_TLocalizedValue<String>>();
        aSizes.add(new BG_TLocalizedValue<String>("", Loc.translate("icut.Sheet.any")));
        try
        {
            SD_TProxy aProxy = BG_TResourceContainer.getInstance().getResource(SD_TProxy.class);
            // Stock sizes are queried only for the first job's substrate, even when several jobs
            // are edited.
            String aOrderMaterial = theJobs.get(0).getSubstrate();
            Vector<SD_TStockEntry> aStockEntries = (Vector<SD_TStockEntry>)(Vector)aProxy.QueryStockSubstrate(aOrderMaterial, new short[]
            {
                2
            });
            for(SD_TStockEntry aStockEntry : aStockEntries)
                aSizes.add(new BG_TLocalizedValue<String>(aStockEntry.getName(), aStockEntry.getName()));
        }
        catch(Exception theException)
        {
            theException.printStackTrace();
            // The shared size stays selectable even without the stock list, so it is kept on confirm.
            if(!aOptionalSize.isMixed() && aOptionalSize.get() != null &&
                !aSizes.contains(new BG_TLocalizedValue<String>((String)aOptionalSize.get(), null)))
                aSizes.add(new BG_TLocalizedValue<String>((String)aOptionalSize.get(), (String)aOptionalSize.get()));
        }
        // The "mixed" entry goes to index 0 and is the only one added without selecting anything,
        // so a DefaultComboBoxModel shows it initially. getChangedValues never sends the "mixed"
        // key.
        if(aOptionalSize.isMixed())
            aSizes.add(0, new BG_TLocalizedValue<String>("mixed", Loc.translate("gangruns.placeholder.mixedvalues")));
        mSubstrateSize.setModel(new DefaultComboBoxModel<BG_TLocalizedValue<String>>(aSizes));
        // The lookup item carries only the key, which matches the entry whose key equals the
        // shared size. An empty key selects the "any" entry.
        if(!aOptionalSize.isMixed())
            mSubstrateSize.setSelectedItem(new BG_TLocalizedValue<String>((String)aOptionalSize.get(), null));

        // The scale is shown in the percentage unit. getChangedValues converts it back to that
        // unit, so any unit the user types is normalized before sending.
        if(aOptionalScale.isMixed())
            mScale.setPlaceholderText(Loc.translate("gangruns.placeholder.mixedvalues"));
        else
            mScale.setValue(new Measure(((Number)aOptionalScale.get()).doubleValue(), Unit.getPercentageUnit()));

        // The keys sent for rotation are "sub", "0", "90", "180", "270" and "any". The labels are
        // translated separately, so changing a label does not change what is stored.
        Vector<BG_TLocalizedValue<String>> aPossibleRotations = new Vector<BG_TLocalizedValue<String>>();
        aPossibleRotations.add(new BG_TLocalizedValue<String>(
            "sub", Loc.translate("icut.rotation.bysubstrate")));
        aPossibleRotations.add(new BG_TLocalizedValue<String>(
            "0", Loc.translate("icut.rotation.forceangle", 0)));
        aPossibleRotations.add(new BG_TLocalizedValue<String>(
            "90", Loc.translate("icut.rotation.forceangle", 90)));
        aPossibleRotations.add(new BG_TLocalizedValue<String>(
            "180", Loc.translate("icut.rotation.forceangle", 180)));
        aPossibleRotations.add(new BG_TLocalizedValue<String>(
            "270", Loc.translate("icut.rotation.forceangle", 270)));
        aPossibleRotations.add(new BG_TLocalizedValue<String>(
            "any", Loc.translate("icut.rotation.forceanyangle")));
        // As with size, a mixed rotation adds a "mixed" entry at the top. It stays selected unless
        // the user picks a concrete rotation.
        if(aOptionalRotation.isMixed())
            aPossibleRotations.add(0, new BG_TLocalizedValue<String>(
                "mixed", Loc.translate("gangruns.placeholder.mixedvalues")));
        mRotation.setModel(new DefaultComboBoxModel<BG_TLocalizedValue<String>>(aPossibleRotations));
        if(!aOptionalRotation.isMixed())
            mRotation.setSelectedItem(new BG_TLocalizedValue<String>((String)aOptionalRotation.get(), null));

        // The four grouping keys follow the same pattern: mixed shows a placeholder over empty
        // text, and otherwise the shared text is filled in.
        if(aGroupingKey1.isMixed())
            mGroupingKey1.setPlaceholderText(Loc.translate("gangruns.placeholder.mixedvalues"));
        else
            mGroupingKey1.setText((String)aGroupingKey1.get());

        if(aGroupingKey2.isMixed())
            mGroupingKey2.setPlaceholderText(Loc.translate("gangruns.placeholder.mixedvalues"));
        else
            mGroupingKey2.setText((String)aGroupingKey2.get());

        if(aGroupingKey3.isMixed())
            mGroupingKey3.setPlaceholderText(Loc.translate("gangruns.placeholder.mixedvalues"));
        else
            mGroupingKey3.setText((String)aGroupingKey3.get());

        if(aGroupingKey4.isMixed())
            mGroupingKey4.setPlaceholderText(Loc.translate("gangruns.placeholder.mixedvalues"));
        else
            mGroupingKey4.setText((String)aGroupingKey4.get());

        // The due date follows the same pattern, with the shared date (possibly null) set directly
        // in the selector.
        if(aDueDate.isMixed())
            mDueDate.setPlaceholderText(Loc.translate("gangruns.placeholder.mixedvalues"));
        else
            mDueDate.setDate((Date)aDueDate.get());

        //------------------------------the layout---------------------------
        String[] aGroupingKeyNames = getGroupingKeyNames();
        BG_TParameterGroup aGroup = new BG_TParameterGroup(true);
        String aColon = Loc.translate("applications.colon");

        // The first tab holds the job settings. The second holds the four grouping keys, labeled
        // with their custom field names.
        BG_TPageBox aGeneralTab = new BG_TPageBox();
        aGeneralTab.setBorder(new BG_TDefaultTabBorder());
        aGeneralTab.add(new BG_TParameterContainer(aGroup, mQuantity,
            new JLabel(Loc.translate("icut.caption.quantity") + aColon),
            1));
        aGeneralTab.add(BG_TParameterSeparator.createGradientSeparator());
        aGeneralTab.add(new BG_TParameterContainer(aGroup, mSubstrateSize,
            new JLabel(Loc.translate("icut.SheetSubstrateSize") + aColon)));
        aGeneralTab.add(BG_TParameterSeparator.createGradientSeparator());
        aGeneralTab.add(new BG_TParameterContainer(aGroup, mScale,
            new JLabel(Loc.translate("icut.caption.scale") + aColon),
            1));
        aGeneralTab.add(new BG_TParameterContainer(aGroup, mRotation,
            new JLabel(Loc.translate("icut.caption.rotation") + aColon)));
        aGeneralTab.add(BG_TParameterSeparator.createGradientSeparator());
        aGeneralTab.add(new BG_TParameterContainer(aGroup, mDueDate,
            new JLabel(Loc.translate("icut.caption.useduedate") + aColon)));

        BG_TPageBox aCustomFieldsTab = new BG_TPageBox();
        aCustomFieldsTab.setBorder(new BG_TDefaultTabBorder());
        aCustomFieldsTab.add(new BG_TParameterContainer(aGroup, mGroupingKey1,
            new JLabel(aGroupingKeyNames[0] + aColon),
            1));
        aCustomFieldsTab.add(new BG_TParameterContainer(aGroup, mGroupingKey2,
            new JLabel(aGroupingKeyNames[1] + aColon),
            1));
        aCustomFieldsTab.add(new BG_TParameterContainer(aGroup, mGroupingKey3,
            new JLabel(aGroupingKeyNames[2] + aColon),
            1));
        aCustomFieldsTab.add(new BG_TParameterContainer(aGroup, mGroupingKey4,
            new JLabel(aGroupingKeyNames[3] + aColon),
            1));

        BG_TTabbedPane aTabbedPane = new BG_TTabbedPane();
        aTabbedPane.addTab(Loc.translate("gangruns.tabtitle.general"), aGeneralTab);

        aTabbedPane.addTab(Loc.translate("gangruns.tabtitle.customfields"), aCustomFieldsTab);

        // Both Yes and Cancel are shown. Only Yes routes through yes() and sends changes.
        setContent(aTabbedPane);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
    }

    /**
     * The first job seeds a concrete value for each of the nine settings, and each later job turns
     * a setting mixed at its first mismatch. A mixed setting is never checked again, so it stays
     * mixed. Example: quantities 100, 100 and 50 give 100 after the second job and mixed after the
     * third. For an empty list the loop never runs and the result is null.
     */
    private Map<String, OptionalMixedValue> getOptionalMixedValues(List<SD_TJob> theJobs)
    {
        Map<String, OptionalMixedValue> aOptionalValues = null;
        for(SD_TJob theJob : theJobs)
        {
            if(aOptionalValues == null)
            {
                aOptionalValues = new HashMap<String, OptionalMixedValue>();
                aOptionalValues.put(SD_TJob.sQuantity, new OptionalMixedValue(theJob.getQuantity()));
                aOptionalValues.put(SD_TJob.sSubstrateSize, new OptionalMixedValue(theJob.getSubstrateSize()));
                aOptionalValues.put(SD_TJob.sScale, new OptionalMixedValue(theJob.getScale()));
                aOptionalValues.put(SD_TJob.sRotation, new OptionalMixedValue(theJob.getRotation()));
                aOptionalValues.put(SD_TJob.sGroupingKey1, new OptionalMixedValue(theJob.getGroupingKey1()));
                aOptionalValues.put(SD_TJob.sGroupingKey2, new OptionalMixedValue(theJob.getGroupingKey2()));
                aOptionalValues.put(SD_TJob.sGroupingKey3, new OptionalMixedValue(theJob.getGroupingKey3()));
                aOptionalValues.put(SD_TJob.sGroupingKey4, new OptionalMixedValue(theJob.getGroupingKey4()));
                aOptionalValues.put(SD_TJob.sDueDate, new OptionalMixedValue(theJob.getDueDate()));
            }
            else
            {
                OptionalMixedValue aOptionalQuantity = aOptionalValues.get(SD_TJob.sQuantity);
                OptionalMixedValue aOptionalSize = aOptionalValues.get(SD_TJob.sSubstrateSize);
                OptionalMixedValue aOptionalScale = aOptionalValues.get(SD_TJob.sScale);
                OptionalMixedValue aOptionalRotation = aOptionalValues.get(SD_TJob.sRotation);
                OptionalMixedValue aGroupingKey1 = aOptionalValues.get(SD_TJob.sGroupingKey1);
                OptionalMixedValue aGroupingKey2 = aOptionalValues.get(SD_TJob.sGroupingKey2);
                OptionalMixedValue aGroupingKey3 = aOptionalValues.get(SD_TJob.sGroupingKey3);
                OptionalMixedValue aGroupingKey4 = aOptionalValues.get(SD_TJob.sGroupingKey4);
                OptionalMixedValue aDueDate = aOptionalValues.get(SD_TJob.sDueDate);

                // Objects.equals treats two null values as equal, so jobs that all lack a setting
                // share a null value instead of being mixed.
                if(!aOptionalQuantity.isMixed())
                {
                    if(!Objects.equals(aOptionalQuantity.get(), theJob.getQuantity()))
                        aOptionalValues.put(SD_TJob.sQuantity, new OptionalMixedValue());
                }
                if(!aOptionalSize.isMixed())
                {
                    if(!Objects.equals(aOptionalSize.get(), theJob.getSubstrateSize()))
                        aOptionalValues.put(SD_TJob.sSubstrateSize, new OptionalMixedValue());
                }
                if(!aOptionalScale.isMixed())
                {
                    if(!Objects.equals(aOptionalScale.get(), theJob.getScale()))
                        aOptionalValues.put(SD_TJob.sScale, new OptionalMixedValue());
                }
                if(!aOptionalRotation.isMixed())
                {
                    if(!Objects.equals(aOptionalRotation.get(), theJob.getRotation()))
                        aOptionalValues.put(SD_TJob.sRotation, new OptionalMixedValue());
                }
                if(!aGroupingKey1.isMixed())
                {
                    if(!Objects.equals(aGroupingKey1.get(), theJob.getGroupingKey1()))
                        aOptionalValues.put(SD_TJob.sGroupingKey1, new OptionalMixedValue());
                }
                if(!aGroupingKey2.isMixed())
                {
                    if(!Objects.equals(aGroupingKey2.get(), theJob.getGroupingKey2()))
                        aOptionalValues.put(SD_TJob.sGroupingKey2, new OptionalMixedValue());
                }
                if(!aGroupingKey3.isMixed())
                {
                    if(!Objects.equals(aGroupingKey3.get(), theJob.getGroupingKey3()))
                        aOptionalValues.put(SD_TJob.sGroupingKey3, new OptionalMixedValue());
                }
                if(!aGroupingKey4.isMixed())
                {
                    if(!Objects.equals(aGroupingKey4.get(), theJob.getGroupingKey4()))
                        aOptionalValues.put(SD_TJob.sGroupingKey4, new OptionalMixedValue());
                }
                if(!aDueDate.isMixed())
                {
                    if(!Objects.equals(aDueDate.get(), theJob.getDueDate()))
                        aOptionalValues.put(SD_TJob.sDueDate, new OptionalMixedValue());
                }
            }
        }

        return aOptionalValues;
    }

    /**
     * The custom field names come from the shared monitor, and a null name falls back to a
     * numbered default label. Example: a null at index 2 becomes the translation of
     * "icut.nest.customfield3".
     */
    private String[] getGroupingKeyNames()
    {
        String[] aCustomFieldNames = PL_TGRCustomFieldsMonitor.getInstance().getCustomFieldNames();
        // The copy is filled in, so the fallback labels never go into the monitor's own array.
        String[] res = Arrays.copyOf(aCustomFieldNames, aCustomFieldNames.length);
        for(int i=0;i<res.length;i++)
        {
            if(res[i] == null)
                res[i] = Loc.translate("icut.nest.customfield" + (i + 1));
        }
        return res;
    }

    /**
     * A setting is reported only when the widget holds a concrete value that differs from the
     * jobs' shared value, or when the jobs were mixed. Empty widgets and the "mixed" entries
     * report nothing, so those settings stay as they are on each job.
     */
    private Map<String, Object> getChangedValues()
    {
        Date aDueDate = null;
        // If the date text cannot be parsed, the date stays null and no due-date change is sent.
        try
        {
            aDueDate = mDueDate.getDate();
        }
        catch(ParseException theException)
        {
            theException.printStackTrace();
        }
        // An empty formatted field gives a null value, which means "leave unchanged" below.
        Measure aQuantity = (Measure)mQuantity.getValue();
        Measure aScale = (Measure)mScale.getValue();
        Double aQuantityValue = aQuantity != null ? aQuantity.getValue() : null;
        // Both combo boxes always have a selection here, because their models are never empty.
        // get() returns the entry's key, not its display label.
        String aSubstrateSizeValue = ((BG_TLocalizedValue<String>)mSubstrateSize.getSelectedItem()).get();
        Double aScaleValue = aScale != null
                             ? aScale.convert(Unit.getPercentageUnit()).getValue()
                             : null;
        String aRotationValue = ((BG_TLocalizedValue<String>)mRotation.getSelectedItem()).get();
        String aGK1 = mGroupingKey1.getText();
        String aGK2 = mGroupingKey2.getText();
        String aGK3 = mGroupingKey3.getText();
        String aGK4 = mGroupingKey4.getText();

        // The initial state is rebuilt from mJobs instead of being kept from the constructor. The
        // comparison therefore uses the jobs' current values.
        Map<String, OptionalMixedValue> aInitialValues = getOptionalMixedValues(mJobs);
        OptionalMixedValue aOptionalQuantity = aInitialValues.get(SD_TJob.sQuantity);
        OptionalMixedValue aOptionalSize = aInitialValues.get(SD_TJob.sSubstrateSize);
        OptionalMixedValue aOptionalScale = aInitialValues.get(SD_TJob.sScale);
        OptionalMixedValue aOptionalRotation = aInitialValues.get(SD_TJob.sRotation);
        OptionalMixedValue aGroupingKey1 = aInitialValues.get(SD_TJob.sGroupingKey1);
        OptionalMixedValue aGroupingKey2 = aInitialValues.get(SD_TJob.sGroupingKey2);
        OptionalMixedValue aGroupingKey3 = aInitialValues.get(SD_TJob.sGroupingKey3);
        OptionalMixedValue aGroupingKey4 = aInitialValues.get(SD_TJob.sGroupingKey4);
        OptionalMixedValue aDueDateValue = aInitialValues.get(SD_TJob.sDueDate);

        Map<String, Object> aChangedValues = new HashMap<String, Object>();
        // Quantity is sent as the Double value of the measure. A mixed state sends any concrete
        // value, because there is no single value to compare with.
        if(aQuantityValue != null && (aOptionalQuantity.isMixed() || !Objects.equals(aQuantityValue, aOptionalQuantity.get())))
            aChangedValues.put(SD_TJob.sQuantity, aQuantityValue);

        // Selecting "any" (empty key) counts as a concrete size, while the "mixed" key is excluded
        // so the placeholder entry is never written to the jobs.
        if(aSubstrateSizeValue != null && !aSubstrateSizeValue.equals("mixed") &&
            (aOptionalSize.isMixed() || !Objects.equals(aSubstrateSizeValue, aOptionalSize.get())))
            aChangedValues.put(SD_TJob.sSubstrateSize, aSubstrateSizeValue);

        if(aScaleValue != null && (aOptionalScale.isMixed() || !Objects.equals(aScaleValue, aOptionalScale.get())))
            aChangedValues.put(SD_TJob.sScale, aScaleValue);

        if(aRotationValue != null && !aRotationValue.equals("mixed") &&
            (aOptionalRotation.isMixed() || !Objects.equals(aRotationValue, aOptionalRotation.get())))
            aChangedValues.put(SD_TJob.sRotation, aRotationValue);

        // A grouping key that shared one value is sent whenever its text differs, including when
        // it is cleared to empty. A mixed key is sent only when non-empty text is typed. Example:
        // shared "A" cleared to "" sends ""; mixed left empty sends nothing.
        if(aGK1 != null && (aGroupingKey1.isMixed() || !Objects.equals(aGK1, aGroupingKey1.get())) &&
            (!aGroupingKey1.isMixed() || !aGK1.isEmpty()))
            aChangedValues.put(SD_TJob.sGroupingKey1, aGK1);

        if(aGK2 != null && (aGroupingKey2.isMixed() || !Objects.equals(aGK2, aGroupingKey2.get())) &&
            (!aGroupingKey2.isMixed() || !aGK2.isEmpty()))
            aChangedValues.put(SD_TJob.sGroupingKey2, aGK2);

        if(aGK3 != null && (aGroupingKey3.isMixed() || !Objects.equals(aGK3, aGroupingKey3.get())) &&
            (!aGroupingKey3.isMixed() || !aGK3.isEmpty()))
            aChangedValues.put(SD_TJob.sGroupingKey3, aGK3);

        if(aGK4 != null && (aGroupingKey4.isMixed() || !Objects.equals(aGK4, aGroupingKey4.get())) &&
            (!aGroupingKey4.isMixed() || !aGK4.isEmpty()))
            aChangedValues.put(SD_TJob.sGroupingKey4, aGK4);

        // The due date can be set or changed, but a null date is never sent, so an existing due
        // date cannot be cleared here.
        if(aDueDate != null && (aDueDateValue.isMixed() || !Objects.equals(aDueDate, aDueDateValue.get())))
            aChangedValues.put(SD_TJob.sDueDate, aDueDate);

        return aChangedValues;
    }

    /**
     * Separates "every job has this value, possibly null" from "jobs disagree", which a plain null
     * could not express.
     */
    private static class OptionalMixedValue
    {
        /**
         * The value is meaningful only when mMixed is false.
         */
        private Object mValue;
        private boolean mMixed;

        /**
         * Creates the mixed state, with no value.
         */
        public OptionalMixedValue()
        {
            mValue = null;
            mMixed = true;
        }

        /**
         * Creates a shared value, which may be null and still counts as not mixed.
         */
        public OptionalMixedValue(Object theValue)
        {
            mValue = theValue;
            mMixed = false;
        }

        /**
         * Throws on a mixed state, so callers always check isMixed() first, as every call site in
         * the dialog does.
         */
        public Object get()
        {
            if(mMixed)
                throw new RuntimeException("No value present. Value is mixed.");
            return mValue;
        }

        public boolean isMixed()
        {
            return mMixed;
        }

        /**
         * For logging only: prints the fixed text "OptionalMixedValue.mixed" for a mixed state and
         * the wrapped value otherwise.
         */
        @Override
        public String toString()
        {
            if(mMixed)
                return "OptionalMixedValue.mixed";
            else
                return String.format("OptionalMixedValue[%s]", mValue);
        }
    }
}
