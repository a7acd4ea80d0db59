/*
 * Builds the Swing tab that edits duplex and one-up settings held in a DFE_TOptionsModel. Its main
 * control is a sortable list table whose rows are hashtables keyed by input file indices, with
 * optional variable-data database settings. An ancestor listener attaches the model listeners when
 * the panel enters a displayed hierarchy and detaches them when it leaves, so the handlers react
 * only while the tab is shown. Callers refresh it through update(); the first call moves one ups
 * from the old OneUpFronts option to OneUps and notes whether the list started empty, so
 * updateOneUps can generate a default list from the graphical inputs until the user edits it. Rows
 * are edited in a modal OneUpDialog that can open a modal SelectDatabaseFileDialog; both edit a
 * hashtable through an options adapter and return null on cancel. Input file indices are stored
 * zero-based and shown one-based.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSpinner;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSpinner;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableColumn;

/**
 * Panel containing files related settings.<br>
 * Note: The model listeners are only registered while this panel is shown.
 */
public class DFE_TFilesTabPanel extends JPanel implements BG_IFreeable
{
    /**
     * Shared options model: every control, handler and dialog here reads from or writes to it, and
     * the property-change handlers are registered on it.
     */
    private DFE_TOptionsModel iModel;
    /**
     * Option names the task supports; OneUpDialog checks it for "variableData" to decide whether
     * to offer the database and image path fields.
     */
    private HashSet<String> iAvailableOptions;
    /**
     * Template name handed to every smart-name model and destination selector built here,
     * including those inside the dialogs.
     */
    private T_TName iTName;

    /**
     * Combo for the task:duplexSource option; when it holds the from-ticket value, the duplex
     * print and turn/tumble containers are disabled.
     */
    private TGC_TComboBox iDuplexSource;
    /**
     * Checkbox for the Duplex option; the back column, the default one-up pairs and turn/tumble
     * enablement all depend on its value.
     */
    private TGC_TCheckBox iDuplexPrint;
    private TGC_TComboBox iTurnOrTumble;
    /**
     * Combo for the task:oneUpSource option; its from-ticket value disables the one-ups container.
     */
    private TGC_TComboBox iOneUpSource;
    /**
     * Table of one-up rows, each row a hashtable stored in the OneUps option.
     */
    private TGC_TListTable iOneUps;

    /**
     * The containers are kept as fields so their enablement can be toggled later; the source
     * combos sit in containers that stay enabled.
     */
    private TGC_TParameterContainer iDuplexPrintContainer;
    private TGC_TParameterContainer iTurnOrTumbleContainer;
    private TGC_TParameterContainer iOneUpsContainer;

    /**
     * Back index column, captured once so updateOneUps can remove it in simplex and re-insert the
     * same column object in duplex.
     */
    private TableColumn mBackColumn;

    /**
     * Initialise the gui. The event listeners are added when this component is shown.
     */
    public DFE_TFilesTabPanel(DFE_TOptionsModel aModel, HashSet<String> aAvailableOptions, DFE_IDevCapsProvider aDevCaps, T_TName aTName, TGC_TParameterManager aTGCPanel, DFE_TStepAndRepeatManager aStepAndRepeatManager)
    {
        // Not opaque, so the parent's background shows through the tab.
        setOpaque(false);
        
        iModel = aModel;
        iAvailableOptions = aAvailableOptions;
        
        iTName = aTName;

        // One formatter instance is shared by the two index column renderers and by OneUpDialog's
        // file name labels.
        iInputFileIndexFormatter = new InputFileIndexFormatter(iModel);

        // The handlers are created once and kept, because AncestorHandler must pass the same
        // instances to removePropertyChangeListener that it passed to addPropertyChangeListener.
        iDuplexSourceChangeHandler = new DuplexSourceChangeHandler();
        iDuplexChangeHandler = new DuplexChangeHandler();
        iOneUpSourceChangeHandler = new OneUpSourceChangeHandler();
        iOneUpsChangeHandler = new OneUpsChangeHandler();

        ///////////////////////////////////////////////////////////////////////////
        // Source.
        ///////////////////////////////////////////////////////////////////////////

        SN_TModel model = new SN_TModel(iTName);
        // URLs are disallowed in this smart-name model, which the source combos and table
        // renderers share.
        model.SetURLAllowed(false);

        iBrowseStartPoint = null;
        // The browse start point comes from the first chain input: with type code 0 its URL is
        // used as is, with any other code its parent; if there are no inputs or Parent() throws,
        // the job folder URL is used, and with neither the start point stays null.
        BG_TFileInfo[] inputs = iModel.getChainInputs();

        if ((inputs != null) && (0 < inputs.length))
        {
            if (0 == inputs[0].GetType())
            {
                iBrowseStartPoint = inputs[0].GetURL();
            }
            else
            {
                try
                {
                    iBrowseStartPoint = inputs[0].GetURL().Parent();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        // Fallback applies both when there were no chain inputs and when resolving the parent
        // failed.
        if (iBrowseStartPoint == null)
        {
            BG_TJFRef jobFolder = iModel.GetJobFolder();
            
            if (jobFolder != null)
            {
                iBrowseStartPoint = jobFolder.GetUrl();
            }
        }

        // The stored values and the display strings are parallel arrays; index 1 stores and shows
        // the same from-ticket literal, untranslated.
        Vector<String> duplexSourceChoicesModel = new Vector<String>(Arrays.asList(new String[] { "custom", "<dfe:FromJDFTicket/>" }));
        String[] duplexSourceChoices = new String[] { Loc.translate("dfetaskpanel.choice.custom"), "<dfe:FromJDFTicket/>" };
        iDuplexSource = new TGC_TComboBox(iModel, "task:duplexSource", duplexSourceChoicesModel, duplexSourceChoices);
        // Marks the combo as holding smart names so the from-ticket entry can be rendered through
        // the shared model.
        iDuplexSource.setContainsSmartNames(model);
        iDuplexSource.setDisplayName(Loc.translate("dfetaskpanel.pp.duplexsource"));

        ///////////////////////////////////////////////////////////////////////////
        // Duplex Print.
        ///////////////////////////////////////////////////////////////////////////

        // Enablement is controlled in updateDuplexPrint.
        iDuplexPrint = new TGC_TCheckBox(iModel, Loc.translate("dfetaskpanel.chb.duplexprint"), "Duplex");

        ///////////////////////////////////////////////////////////////////////////
        // Turn/Tumble.
        ///////////////////////////////////////////////////////////////////////////

        iTurnOrTumble = new TGC_TComboBox(iModel, "tumble", new Vector<Boolean>(Arrays.asList(new Boolean[] { Boolean.FALSE, Boolean.TRUE })), new String[] { Loc.translate("dfetaskpanel.choice.turn"), Loc.translate("dfetaskpanel.choice.tumble") });

        ///////////////////////////////////////////////////////////////////////////
        // 1-Up settings.
        ///////////////////////////////////////////////////////////////////////////
        
        Vector<String> oneUpSourceChoicesModel = new Vector<String>(Arrays.asList(new String[] { "custom", "<dfe:FromJDFTicket/>" }));
        // Same two choices as the duplex source, stored under task:oneUpSource instead.
        String[] oneUpSourceChoices = new String[] { Loc.translate("dfetaskpanel.choice.custom"), "<dfe:FromJDFTicket/>" };
        iOneUpSource = new TGC_TComboBox(iModel, "task:oneUpSource", oneUpSourceChoicesModel, oneUpSourceChoices);
        iOneUpSource.setContainsSmartNames(model);
        iOneUpSource.setDisplayName(Loc.translate("dfetaskpanel.pp.oneupsource"));
        
        // Enablement is controlled in updateOneUpsEnabled.
        oneUps: {
            // The editor replaces inline editing: a row is added or changed through OneUpEditor,
            // which opens OneUpDialog.
            iOneUps = new TGC_TListTable(iModel, "OneUps");
            iOneUps.setEditor(new OneUpEditor());
            // Four view columns, all rendering the whole row hashtable: front index, back index,
            // database summary and image path.
            iOneUps.setColumnCount(4);
            iOneUps.setColumnName(0, Loc.translate("dfetaskpanel.header.front"));
            iOneUps.setColumnName(1, Loc.translate("dfetaskpanel.header.back"));
            iOneUps.setColumnName(2, Loc.translate("dfetaskpanel.header.dbfile"));
            iOneUps.setColumnName(3, Loc.translate("dfetaskpanel.header.imagepath"));
            // The adapter is given the row key to read, so the front column formats InputFileIndex
            // and the back column InputFileIndex2 with the shared index formatter.
            iOneUps.setCellRenderer(0, new SN_TTextTableCellRenderer(model, new TGC_THashtableFormatterAdapter("InputFileIndex", iInputFileIndexFormatter)));
            iOneUps.setCellRenderer(1, new SN_TTextTableCellRenderer(model, new TGC_THashtableFormatterAdapter("InputFileIndex2", iInputFileIndexFormatter)));
            // The database column passes the whole row to DatabaseFileFormatter, which picks the
            // keys by variableDataDbType.
            iOneUps.setCellRenderer(2, new SN_TTextTableCellRenderer(model, new DatabaseFileFormatter()));
            iOneUps.setCellRenderer(3, new SN_TTextTableCellRenderer(model, new TGC_THashtableFormatterAdapter("variableDataImageMarkPath", new ImagePathFormatter())));
            // Sorting the front column compares rows by their InputFileIndex as ints; every row
            // must carry a Number under that key, otherwise compare throws.
            iOneUps.getTable().setComparator(0, new Comparator<Object>()
            {
                @Override
                public int compare(Object aO1, Object aO2)
                {
                    Hashtable<String,?> v1 = (Hashtable<String,?>)aO1;
                    Hashtable<String,?> v2 = (Hashtable<String,?>)aO2;

                    Number if1 = (Number)v1.get("InputFileIndex");
                    Number if2 = (Number)v2.get("InputFileIndex");
                    
                    Integer i1 = Integer.valueOf(if1.intValue());
                    Integer i2 = Integer.valueOf(if2.intValue());
                    
                    return i1.compareTo(i2);
                }
            });
            // Header 0 is selected initially, the column that has the comparator above.
            iOneUps.getTable().selectColumnHeader(0);

            // Stored values and labels of the database type popup are built as parallel lists,
            // then both are extended with the same external-ticket entries from
            // DFE_TPressOptionsPanel so the indexes stay aligned.
            Vector<String> databaseTypeChoicesModel = new Vector<String>(Arrays.asList(new String[] { "virtual", "CSV" }));
            String[] databaseTypeChoices = new String[] { Loc.translate("dfetaskpanel.choice.simpledb"), Loc.translate("dfetaskpanel.choice.csvfile") };

            Vector<String> dbTypeChoices = new Vector<String>(Arrays.asList(databaseTypeChoices));
            dbTypeChoices.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

            Vector<String> dbTypeChoicesModel = new Vector<String>(databaseTypeChoicesModel);
            dbTypeChoicesModel.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

            AT_TPopupType variableDataDbType = new AT_TPopupType(dbTypeChoices, dbTypeChoicesModel);
            // Three parallel vectors describe the row keys: option names, translated labels and
            // value types; an entry at one index in one vector pairs with the same index in the
            // other two, so any new key must be added to all three in the same place.
            AT_TListType oneUpsTypeInfo = new AT_TListType(new Vector<String>(Arrays.asList(new String[] {
                    "InputFileIndex",
                    "InputFileIndex2",
                    "variableDataDbType",
                    "variableDataCSVFileName",
                    "variableDataCSVEncoding",
                    "variableDataCSVSeparator",
                    "variableDataCSVUseHeader",
                    "variableDataCSVHeaderName",
                    "variableDataSimpleNrRecords",
                    "variableDataImageMarkPath" }
                    )),
                    new Vector<String>(Arrays.asList(new String[] {
                        Loc.translate("dfetaskpanel.pp.frontinputfilenumber"),
                        Loc.translate("dfetaskpanel.pp.backinputfilenumber"),
                        Loc.translate("dfetaskpanel.pp.source"),
                        Loc.translate("dfetaskpanel.pp.fileloc"),
                        Loc.translate("dfetaskpanel.pp.encoding"),
                        Loc.translate("dfetaskpanel.pp.fieldsep"),
                        Loc.translate("dfetaskpanel.pp.useheader"),
                        Loc.translate("dfetaskpanel.pp.headerfileloc"),
                        Loc.translate("dfetaskpanel.pp.numberofrecords"),
                        Loc.translate("dfetaskpanel.pp.imagepath") }
                    )),
                    new Vector<AT_ITypeInfo>(Arrays.asList(new AT_ITypeInfo[] {
                        new AT_TSimpleType(AT_TSimpleType.Type.Int32),
                        new AT_TSimpleType(AT_TSimpleType.Type.Int32),
                        variableDataDbType,
                        new AT_TURLType(true),
                        new AT_TSimpleType(AT_TSimpleType.Type.SmartText),
                        new AT_TSimpleType(AT_TSimpleType.Type.SmartText),
                        new AT_TSimpleType(AT_TSimpleType.Type.Boolean),
                        new AT_TURLType(true),
                        new AT_TSimpleType(AT_TSimpleType.Type.Int32, true),
                        new AT_TURLType(true) }
                    )));

            iOneUps.setTypeInfo(oneUpsTypeInfo);
            iOneUps.setDisplayName(Loc.translate("dfetaskpanel.pp.oneups"));
            // Ten rows are requested as the visible height of the table.
            iOneUps.setVisibleRowCount(10);

            // Taken while the column model still holds all four columns, so index 1 is the back
            // column.
            mBackColumn = iOneUps.getTable().getColumnModel().getColumn(1);
        }

        ///////////////////////////////////////////////////////////////////////////
        // Add controls to panels and panel to this.
        ///////////////////////////////////////////////////////////////////////////

        TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);
        // All containers share one parameter group; the boolean passed last is true only for the
        // one-ups container, the one that holds the table.
        iDuplexPrintContainer = new TGC_TParameterContainer(parameterGroup, iDuplexPrint, null, false);
        iTurnOrTumbleContainer = new TGC_TParameterContainer(parameterGroup, iTurnOrTumble, Loc.translate("dfetaskpanel.label.backingup"), false);
        iOneUpsContainer = new TGC_TParameterContainer(parameterGroup, iOneUps, Loc.translate("dfetaskpanel.label.oneups"), true);
        
        setBorder(BG_TBorderFactory.createDefaultTabBorder());
        // Controls are stacked vertically in this order, with glue at the end absorbing spare
        // height.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        add(new TGC_TParameterContainer(parameterGroup, iDuplexSource, Loc.translate("dfetaskpanel.label.duplexsettings"), false));
        add(iDuplexPrintContainer);
        add(iTurnOrTumbleContainer);
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(parameterGroup, iOneUpSource, Loc.translate("dfetaskpanel.label.oneupsettings"), false));
        add(iOneUpsContainer);
        add(Box.createGlue());

        // Model listeners are added and removed from this handler instead of here, so a panel that
        // is never shown never listens to the model.
        addAncestorListener(new AncestorHandler());
    }

    /**
     * Update the gui
     */
    public void update()
    {
        // initialize runs before any control update so the OneUps migration and iNoOneUpsAtInit
        // are settled before updateOneUps reads them.
        if (!iInitialized)
        {
            initialize();
            iInitialized = true;
        }

        iDuplexSource.update();
        // The duplex checkbox is updated before updateOneUps, which reads the Duplex option to
        // show the back column and to pair default entries.
        updateDuplexPrint();
        updateTurnOrTumble();
        iOneUpSource.update();
        updateOneUps();
        // Enablement is recomputed last, after the one-ups source combo reflects the model.
        updateOneUpsEnabled();
    }

    /**
     * BGFree gui elements
     */
    @Override
    public void BGFree()
    {
        // Frees each control built by the constructor; the containers and dialogs are not freed
        // here.
        iDuplexSource.BGFree();
        iDuplexPrint.BGFree();
        iTurnOrTumble.BGFree();
        iOneUpSource.BGFree();
        iOneUps.BGFree();
    }

    /**
     *  Sets the workflow type, which controls whether the One-Ups table is enabled.
     *
     *  @param aWorkflowType
     */
    void setDFEWorkflowType(String aWorkflowType)
    {
        // Only the value "classicWorkflow" matters: it disables the one-ups container, and null or
        // any other type leaves that to the one-ups source.
        iWorkflowType = aWorkflowType;

        updateOneUpsEnabled();
    }
    
    /**
     * Called from update, performs one-time initialization.
     */
    private void initialize() 
    {
        // Move the one ups stored under the old option name to the current one.
        Object oneUpFrontsObject = iModel.getOption("OneUpFronts");
        
        // A list found under the old OneUpFronts name is moved to OneUps and the old option
        // cleared; this happens once per panel, on the first update.
        if (null != oneUpFrontsObject)
        {
            iModel.setOption("OneUps", oneUpFrontsObject);
            iModel.setOption("OneUpFronts", null);
        }
        
        // Get the list of one ups, can be empty. 
        Vector<Hashtable<String,Object>> oneUps = (Vector<Hashtable<String,Object>>)iModel.getOption("OneUps");
        
        // True when the list is missing or empty after migration; this keeps default generation in
        // updateOneUps active until the user changes the list.
        iNoOneUpsAtInit = ((null == oneUps) || oneUps.isEmpty());
    }
    
    /**
     * Builds a simplex row holding only the front index, boxed to an Integer.
     */
    private Hashtable<String,Object> createOneUp(int aInputFileIndexFront)
    {
        Hashtable<String, Object> o = new Hashtable<String, Object>();
        o.put("InputFileIndex", aInputFileIndexFront);
        return o;
    }
    
    /**
     * Builds a duplex row with front and back indices.
     */
    private Hashtable<String,Object> createOneUp(int aInputFileIndexFront, int aInputFileIndexBack)
    {
        Hashtable<String, Object> o = new Hashtable<String, Object>();
        o.put("InputFileIndex", aInputFileIndexFront);
        o.put("InputFileIndex2", aInputFileIndexBack);
        return o;
    }

    /**
     * Update the One-Ups table: show or hide the back column depending on duplex, 
     * and fill in a default list of one ups when there were none at initialization and the list was not changed.
     */
    private void updateOneUps()
    {
        // Anything but Boolean.TRUE, null included, counts as simplex and hides the back column.
        boolean enableBack = Boolean.TRUE.equals(iModel.getOption("Duplex"));
        
        boolean back = false;
        // Checks whether the saved back column is currently in the column model, comparing by
        // identity.
        for (Enumeration<TableColumn> en = iOneUps.getTable().getColumnModel().getColumns(); en.hasMoreElements();)
        {
            TableColumn c = en.nextElement();
            
            if (c == mBackColumn)
            {
                back = true;
                break;
            }
        }
        
        if (enableBack)
        {
            if (!back)
            {
                // addColumn appends at the end, so the column is moved to view position 1, right
                // after the front column.
                iOneUps.getTable().addColumn(mBackColumn);
                iOneUps.getTable().moveColumn(iOneUps.getTable().getColumnCount() - 1, 1);
            }
        }
        else 
        {
            if (back)
            {
                iOneUps.getTable().removeColumn(mBackColumn);
            }
        }

        // While the panel started without one ups and the user has not changed the list, every
        // call rebuilds the default list, so toggling Duplex re-pairs the entries.
        if (iNoOneUpsAtInit && (!iOneUpsChanged))
        {
            Vector<Hashtable<String,Object>> oneUps = new Vector<Hashtable<String,Object>>();
            BG_TFileInfo[] inputs = iModel.getGraphicalInputs();
            
            if ((null != inputs) && (0 < inputs.length))
            {
                // Example with 5 graphical inputs in duplex: rows (0,1), (2,3) and (4); in
                // simplex: (0), (1), (2), (3), (4).
                for (int i = 0; i < inputs.length; i++)
                {
                    if (enableBack && (i + 1 < inputs.length))
                    {
                        // Java evaluates arguments left to right, so i++ passes i as front and
                        // then i+1 as back; the loop's own increment then skips past the back
                        // input.
                        oneUps.add(createOneUp(i++, i));
                    }
                    else
                    {
                        oneUps.add(createOneUp(i));
                    }
                }
            }
            else
            {
                // Without graphical inputs a single default row is created, paired (0,1) in
                // duplex.
                if (enableBack)
                {
                    oneUps.add(createOneUp(0, 1));
                }
                else
                {
                    oneUps.add(createOneUp(0));
                }
            }
            
            // The flag makes OneUpsChangeHandler ignore the change this setOption causes, so a
            // generated list is not taken as a user edit; the guard only covers events delivered
            // while setOption runs.
            iIgnoreOneUpsChangeEvent = true;
            iModel.setOption("OneUps", oneUps);
            iIgnoreOneUpsChangeEvent = false;
        }
        
        // Refreshes the table from the OneUps option after any column change or default list.
        iOneUps.update();
    }
    
    /**
     * Enable or disable oneUpsContainer (contains One-Ups table)
     */
    private void updateOneUpsEnabled()
    {
        // Disabled when the workflow type is classicWorkflow or the one-up source is the
        // from-ticket value; enabled otherwise, including while the workflow type is still null.
        iOneUpsContainer.setEnabled((!"classicWorkflow".equals(iWorkflowType)) && (!"<dfe:FromJDFTicket/>".equals(iModel.getOption("task:oneUpSource"))));
    }

    /**
     * Update the duplexprint
     */
    private void updateDuplexPrint()
    {
        iDuplexPrint.update();
        // The checkbox is disabled when the duplex source is the from-ticket value.
        iDuplexPrintContainer.setEnabled(!"<dfe:FromJDFTicket/>".equals(iModel.getOption("task:duplexSource")));
    }

    /**
     * Update turn or tumble
     */
    private void updateTurnOrTumble()
    {
        iTurnOrTumble.update();
        // Turn/tumble is only enabled for a non-ticket duplex source with Duplex exactly
        // Boolean.TRUE.
        iTurnOrTumbleContainer.setEnabled((!"<dfe:FromJDFTicket/>".equals(iModel.getOption("task:duplexSource"))) && Boolean.TRUE.equals(iModel.getOption("Duplex")));
    }

    /**
     * Ties listener registration to the component hierarchy: added when an ancestor becomes part
     * of a shown hierarchy, removed when it is removed, so events are handled only while the tab
     * is displayed.
     */
    private class AncestorHandler implements AncestorListener
    {
        @Override
        public void ancestorAdded(AncestorEvent aAncestorEvent)
        {
            // Each key gets its own handler, and ancestorRemoved removes exactly these four pairs.
            iModel.addPropertyChangeListener("task:duplexSource", iDuplexSourceChangeHandler);
            iModel.addPropertyChangeListener("Duplex", iDuplexChangeHandler);
            iModel.addPropertyChangeListener("task:oneUpSource", iOneUpSourceChangeHandler);
            iModel.addPropertyChangeListener("OneUps", iOneUpsChangeHandler);
        }

        @Override
        public void ancestorRemoved(AncestorEvent aAncestorEvent)
        {
            iModel.removePropertyChangeListener("task:duplexSource", iDuplexSourceChangeHandler);
            iModel.removePropertyChangeListener("Duplex", iDuplexChangeHandler);
            iModel.removePropertyChangeListener("task:oneUpSource", iOneUpSourceChangeHandler);
            iModel.removePropertyChangeListener("OneUps", iOneUpsChangeHandler);
        }

        /**
         * Moving the panel changes nothing the handlers depend on.
         */
        @Override
        public void ancestorMoved(AncestorEvent aAncestorEvent)
        {
        }
    }

    /**
     * The duplex source affects both the duplex checkbox and turn/tumble enablement.
     */
    private class DuplexSourceChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent aEvt)
        {
            updateDuplexPrint();
            updateTurnOrTumble();
        }
    }

    /**
     * Duplex changes turn/tumble enablement and, through updateOneUps, the back column and the
     * default pairing.
     */
    private class DuplexChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent aEvt)
        {
            updateTurnOrTumble();
            updateOneUps();
        }
    }
    
    private class OneUpSourceChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent aEvt)
        {
            updateOneUpsEnabled();
        }
    }

    /**
     * Marks the list as changed by the user; once set the flag is never cleared, so default
     * generation stops for the life of the panel.
     */
    private class OneUpsChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent aEvt)
        {
            if (iIgnoreOneUpsChangeEvent)
            {
                return;
            }
            
            iOneUpsChanged = true;
        }
    }

    /**
     * Summarises a row's database settings for the table column and for the read-only field in
     * OneUpDialog.
     */
    private class DatabaseFileFormatter implements BG_IFormatter<Object>
    {
        @Override
        public String getString(Object aObject)
        {
            // Non-hashtable values, null included, render as an empty string.
            if (!(aObject instanceof Hashtable))
            {
                return "";
            }

            Hashtable<?,?> value = (Hashtable<?,?>)aObject;
            Object dbType = value.get("variableDataDbType");
            
            if ("CSV".equals(dbType))
            {
                // CSV rows show the file name as stored, which can be null when the key is absent.
                return (String)value.get("variableDataCSVFileName");
            }
            else if ("virtual".equals(dbType))
            {
                // Virtual rows are expected to carry the record count as a String; an empty count
                // is shown as is, otherwise it is inserted into a translated text, for example "5"
                // gives the simple_n_records message with 5.
                String nrOfRecords = (String)value.get("variableDataSimpleNrRecords");
                
                if (nrOfRecords.isEmpty())
                {
                    return nrOfRecords;
                }
                else
                {
                    return Loc.translate("dfetaskpanel.info.simple_n_records", nrOfRecords);
                }
            }
            else if ("<dfe:FromJDFTicket/>".equals(dbType))
            {
                // The from-ticket type is shown as its own literal.
                return (String)dbType;
            }

            // Other types, such as the remaining external-ticket choices, and a missing type
            // render as empty.
            return "";
        }
    }

    /**
     * Renders the image mark path of a row; a single trailing slash is dropped, so "images/marks/"
     * shows as "images/marks".
     */
    private static class ImagePathFormatter implements BG_IFormatter<Object>
    {
        @Override
        public String getString(Object aValue)
        {
            if (aValue == null)
            {
                return "";
            }

            String stringValue = null;
            
            if (aValue instanceof BG_TURL)
            {
                // BG_TURL values are rendered with toString2 before the slash is stripped.
                stringValue = ((BG_TURL)aValue).toString2();
            }
            else if (aValue instanceof String)
            {
                stringValue = (String)aValue;
            }

            if (stringValue != null)
            {
                if (stringValue.endsWith("/"))
                {
                    stringValue = stringValue.substring(0, stringValue.length() - 1);
                }
            }
            else
            {
                // Values of any other type fall back to toString and keep any trailing slash.
                stringValue = aValue.toString();
            }

            return stringValue;
        }
    }

    /**
     * Modal dialog that edits the database settings of a one up as a hashtable of variableData
     * keys; getValue returns the edited table, or null after cancel.
     */
    private class SelectDatabaseFileDialog extends BG_TOptionDialog
    {
        private Hashtable<String,Object> iValue;
        
        private TGC_TComboBox iSource;
        /**
         * The trailing comments mark which card each control sits on; the source combo selects the
         * card.
         */
        private TGC_TSmartDestinationSelector iFileLocation; // only for CSV mode
        private TGC_TSmartCombo iEncoding; // only for CSV mode
        private TGC_TSmartCombo iFieldSeparator; // only for CSV mode
        private TGC_TCheckBox iFieldNamesFromHeaderFile; // only for CSV mode
        private TGC_TSmartDestinationSelector iHeaderFileLocation; // only for CSV mode
        private TGC_TFormattedTemplateTextField iNumberOfRecords; // only for simple DB mode
        private JPanel iCardPanel;
        
        /**
         * One constructor per owner type, since the dialog needs either a Dialog or a Frame owner.
         */
        public SelectDatabaseFileDialog(Dialog aOwner, Hashtable<String,Object> aValue)
        {
            super(aOwner);
            initialize(aValue);
        }
        
        public SelectDatabaseFileDialog(Frame aOwner, Hashtable<String,Object> aValue)
        {
            super(aOwner);
            initialize(aValue);
        }
        
        @Override
        public void cancel()
        {
            // Nulling the value before closing is what tells the caller the edit was cancelled.
            iValue = null;
            super.cancel();
        }
        
        private void initialize(Hashtable<String,Object> aValue)
        {
            setModal(true);
            setTitle(Loc.translate("dfetaskpanel.title.selectdatabasefile"));
            
            iValue = aValue;
            
            // A null value starts a new CSV setup: UTF-8 encoding, the first separator choice, no
            // header file and one record for the virtual mode.
            if (iValue == null)
            {
                iValue = new Hashtable<String,Object>();
                iValue.put("variableDataDbType", "CSV");
                iValue.put("variableDataCSVFileName", "");
                iValue.put("variableDataCSVEncoding", "utf-8");
                iValue.put("variableDataCSVSeparator", "");
                iValue.put("variableDataCSVUseHeader", Boolean.FALSE);
                iValue.put("variableDataCSVHeaderName", "");
                iValue.put("variableDataSimpleNrRecords", "1");
            }
            
            // Controls edit iValue through this adapter; the option listener and update() below
            // read iValue directly.
            TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(iValue);

  
            SN_TModel model = new SN_TModel(iTName);
            model.SetURLAllowed(false);
            
            // These stored values also serve as the card names added to iCardPanel, so both sets
            // must match exactly.
            Vector<String> sourceChoicesModel = new Vector<String>(Arrays.asList(new String[] { "virtual", "CSV", "<dfe:FromJDFTicket/>" }));
            Vector<String> sourceChoices = new Vector<String>(Arrays.asList(new String[] { Loc.translate("dfetaskpanel.choice.simpledb"), Loc.translate("dfetaskpanel.choice.csvfile"), "<dfe:FromJDFTicket/>" }));
            
            iSource = new TGC_TComboBox(optionsAdapter, "variableDataDbType", sourceChoicesModel, sourceChoices.toArray(new String[sourceChoices.size()]));
            iSource.setContainsSmartNames(model);
            
            ///////////////////////////////////////////////////////////////////////////
            // CSV mode controls.
            ///////////////////////////////////////////////////////////////////////////

            iFileLocation = new TGC_TSmartDestinationSelector(optionsAdapter, "variableDataCSVFileName");
            // Forty columns set the preferred width of the CSV file field, which also sets the
            // dialog width after pack.
            iFileLocation.setColumns(40);
            iFileLocation.setTemplate(iTName);
            
            // Without a start point the selectors browse from their own default.
            if (iBrowseStartPoint != null)
            {
                iFileLocation.setBrowseStartPoint(iBrowseStartPoint, null);
            }
            
            // Directories pass the filter so the user can navigate; files are matched on their
            // type, ignoring case.
            ResourceFilter csvFilter = new ResourceFilter()
            {
                @Override
                public String getDescription()
                {
                    return Loc.translate("dfetaskpanel.choice.csvfiles");
                }

                @Override
                public boolean accept(IResource aResource)
                {
                    return aResource.isDirectory() || "CSV".equalsIgnoreCase(aResource.getType());
                }
            };
            
            ResourceFilter txtFilter = new ResourceFilter()
            {
                @Override
                public String getDescription()
                {
                    return Loc.translate("dfetaskpanel.choice.txtfiles");
                }
                
                @Override
                public boolean accept(IResource aResource)
                {
                    return aResource.isDirectory() || "TXT".equalsIgnoreCase(aResource.getType());
                }
            };
            
            // Both filters are offered, CSV preselected; the header selector below reuses the same
            // filter instances.
            iFileLocation.addFilter(csvFilter);
            iFileLocation.addFilter(txtFilter);
            iFileLocation.setSelectedFilter(csvFilter);
            
            // Stored encoding values and their translated labels are parallel lists; a new
            // encoding needs an entry at the same index in both.
            iEncoding = new TGC_TSmartCombo
            (
                optionsAdapter,
                "variableDataCSVEncoding",
                new Vector<String>
                (   
                    Arrays.asList
                    (
                        new String[]
                        {
                            "utf-8",    // UTF-8
                            "Mac Roman",// Macintosh
                            "1250",     // Windows 1250 
                            "1251",     // 1251
                            "1252",     // 1252
                            "1253",     // 1253
                            "1254",     // 1254
                            "1255",     // 1255
                            "1256",     // 1256
                            "1257",     // 1257
                            "1258",     // 1258
                            "1361",     // Korean
                            "874",      // Thai
                            "950",      // Chinese
                            "936",      // Chinese
                            "932"       // Japanese
                        }
                    )
                ),
                new String[]
                {
                    Loc.translate("smartnames.choice.utf8"),
                    Loc.translate("smartnames.choice.macroman"),
                    Loc.translate("dfetaskpanel.choice.1250"),
                    Loc.translate("dfetaskpanel.choice.1251"),
                    Loc.translate("dfetaskpanel.choice.1252"),
                    Loc.translate("dfetaskpanel.choice.1253"),
                    Loc.translate("dfetaskpanel.choice.1254"),
                    Loc.translate("dfetaskpanel.choice.1255"),
                    Loc.translate("dfetaskpanel.choice.1256"),
                    Loc.translate("dfetaskpanel.choice.1257"),
                    Loc.translate("dfetaskpanel.choice.1258"),
                    Loc.translate("dfetaskpanel.choice.1361"),
                    Loc.translate("dfetaskpanel.choice.874"),
                    Loc.translate("dfetaskpanel.choice.950"),
                    Loc.translate("dfetaskpanel.choice.936"),
                    Loc.translate("dfetaskpanel.choice.932")
                },
                iTName
            );


            // Stored separators and translated labels are parallel lists; the first entry is the
            // auto-detect choice and is also the new-setup default.
            iFieldSeparator = new TGC_TSmartCombo
            (
                optionsAdapter,
                "variableDataCSVSeparator",
                new Vector<String>
                (
                    Arrays.asList
                    (
                        new String[]
                        {
                            "",     // Auto-detect
                            ",",    // Comma
                            ";",    // Semicolon
                            " ",    // Space
                            "\t"    // Tab
                        }
                    )
                ),
                new String[]
                {
                    Loc.translate("dfetaskpanel.choice.autodetect"),
                    Loc.translate("smartnames.choice.COMMA"),
                    Loc.translate("smartnames.choice.SEMICOLON"),
                    Loc.translate("dfetaskpanel.choice.space"),
                    Loc.translate("smartnames.choice.TAB")
                },
                iTName
            );

            // Toggling this option enables or disables the header file selector through the
            // listener below.
            iFieldNamesFromHeaderFile = new TGC_TCheckBox(optionsAdapter, Loc.translate("dfetaskpanel.chb.useheader"), "variableDataCSVUseHeader");

            iHeaderFileLocation = new TGC_TSmartDestinationSelector(optionsAdapter, "variableDataCSVHeaderName");
            iHeaderFileLocation.setTemplate(iTName);
            
            if (iBrowseStartPoint != null)
            {
                iHeaderFileLocation.setBrowseStartPoint(iBrowseStartPoint, null);
            }
            
            iHeaderFileLocation.addFilter(csvFilter);
            iHeaderFileLocation.addFilter(txtFilter);
            iHeaderFileLocation.setSelectedFilter(csvFilter);
            

            ///////////////////////////////////////////////////////////////////////////
            // virtual db mode controls.
            ///////////////////////////////////////////////////////////////////////////

            iNumberOfRecords = new TGC_TFormattedTemplateTextField(true, optionsAdapter, "variableDataSimpleNrRecords", model, 10);
            // Zero fraction digits and integer-only parsing keep the record count a whole number.
            SN_TUnitFormat format = new SN_TUnitFormat("percent_one", "percent_one", "");
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(0);
            format.setParseIntegerOnly(true);
            iNumberOfRecords.setFormat(format);
            
            
            
            ///////////////////////////////////////////////////////////////////////////
            // Add controls to panels and panel to this.
            ///////////////////////////////////////////////////////////////////////////
            
            JLabel sourceCaption = new JLabel(Loc.translate("dfetaskpanel.label.source"));
            JLabel numberOfRecordsCaption = new JLabel(Loc.translate("dfetaskpanel.label.numberofrecords"));
            JLabel fileLocCaption = new JLabel(Loc.translate("dfetaskpanel.label.fileloc"));
            JLabel encodingCaption = new JLabel(Loc.translate("dfetaskpanel.label.encoding"));
            JLabel fieldSepCaption = new JLabel(Loc.translate("dfetaskpanel.label.fieldsep"));

            // gbcValue places a value on the current row, gbcCaption right-aligns a caption that
            // takes spare width, gbcNLastValue ends the row, gbcFillValue ends it stretched,
            // gbcLine draws a full-width separator.
            GridBagConstraints gbcValue = new GridBagConstraints();
            gbcValue.anchor = GridBagConstraints.LINE_START;
            gbcValue.insets.bottom = 5;
            gbcValue.insets.right = 5;

            GridBagConstraints gbcCaption = new GridBagConstraints();
            gbcCaption.anchor = GridBagConstraints.LINE_END;
            gbcCaption.insets.bottom = 5;
            gbcCaption.insets.right = 5;
            gbcCaption.weightx = 1.0;
            
            GridBagConstraints gbcNLastValue = new GridBagConstraints();
            gbcNLastValue.anchor = GridBagConstraints.LINE_START;
            gbcNLastValue.gridwidth = GridBagConstraints.REMAINDER;
            gbcNLastValue.weightx = 1.0;
            gbcNLastValue.insets.bottom = 5;

            // Cloned so the fill change does not alter gbcNLastValue, which is still used
            // afterwards.
            GridBagConstraints gbcFillValue = (GridBagConstraints)gbcNLastValue.clone();
            gbcFillValue.fill = GridBagConstraints.HORIZONTAL;

            GridBagConstraints gbcLine = new GridBagConstraints();
            gbcLine.weightx = 1.0;
            gbcLine.fill = GridBagConstraints.HORIZONTAL;
            gbcLine.gridwidth = GridBagConstraints.REMAINDER;
            gbcLine.insets.top = 5;
            gbcLine.insets.bottom = 10;
            
            
            JPanel commonPanel = new JPanel(new GridBagLayout());
            commonPanel.add(sourceCaption, gbcCaption);
            commonPanel.add(iSource, gbcNLastValue);
            commonPanel.add(new BG_TSeparator(), gbcLine);
            
            JPanel simpleDBPanel = new JPanel(new GridBagLayout());
            simpleDBPanel.add(numberOfRecordsCaption, gbcCaption);
            simpleDBPanel.add(iNumberOfRecords, gbcNLastValue);

            // PAGE_START in a BorderLayout keeps the grid at the top of the card instead of
            // centring it when another card is taller.
            JPanel simpleDBWrapperPanel = new JPanel(new BorderLayout());
            simpleDBWrapperPanel.add(simpleDBPanel, BorderLayout.PAGE_START);
           
            // GridBagLayout copies constraints on add, so changing gbcCaption here only affects
            // later adds: from now on captions take a full row and sit at the left.
            gbcCaption.gridwidth = GridBagConstraints.REMAINDER;
            gbcCaption.anchor = GridBagConstraints.LINE_START;
            
            JPanel csvDBPanel = new JPanel(new GridBagLayout());
            // Rows: file caption, file selector, encoding and separator captions, the two combos,
            // the header checkbox, then the header file selector.
            csvDBPanel.add(fileLocCaption, gbcCaption);
            csvDBPanel.add(iFileLocation, gbcFillValue);
            csvDBPanel.add(encodingCaption, gbcValue);
            csvDBPanel.add(fieldSepCaption, gbcNLastValue);
            csvDBPanel.add(iEncoding, gbcValue);
            csvDBPanel.add(iFieldSeparator, gbcNLastValue);
            csvDBPanel.add(iFieldNamesFromHeaderFile, gbcCaption);
            csvDBPanel.add(iHeaderFileLocation, gbcFillValue);

            JPanel csvDBWrapperPanel = new JPanel(new BorderLayout());
            csvDBWrapperPanel.add(csvDBPanel, BorderLayout.PAGE_START);
            
            // Card names are the variableDataDbType values; the from-ticket card is an empty label
            // because that mode has no settings.
            iCardPanel = new JPanel(new CardLayout());
            iCardPanel.add(simpleDBWrapperPanel, "virtual");
            iCardPanel.add(csvDBWrapperPanel, "CSV");
            iCardPanel.add(new JLabel(), "<dfe:FromJDFTicket/>");
            
            
            JPanel content = new JPanel(new BorderLayout());
            content.add(commonPanel, BorderLayout.PAGE_START);
            content.add(iCardPanel, BorderLayout.CENTER);

            setContent(content);
            // Controls are filled before pack so the packed size fits the actual values, and that
            // size becomes the minimum size.
            update();
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
            pack();
            setMinimumSize(getSize());
            // A null component centres the dialog on the screen.
            setLocationRelativeTo(null);
            
            // Registered after the initial update, so it only reacts to later edits.
            optionsAdapter.addOptionChangeListener(new TGF_IOptionChangeListener()
            {
                @Override
                public void optionChange(TGF_TOptionChangeEvent aEvent)
                {
                    if ("variableDataDbType".equals(aEvent.getOptionName()))
                    {
                        CardLayout l = (CardLayout)iCardPanel.getLayout();
                        // The new type is used as the card name, so it must be one of the three
                        // names added above.
                        l.show(iCardPanel, (String)aEvent.getNewValue());
                    }
                    else if ("variableDataCSVUseHeader".equals(aEvent.getOptionName()))
                    {
                        // The selector is enabled only when the flag is exactly Boolean.TRUE.
                        iHeaderFileLocation.setEnabled(Boolean.TRUE.equals(iValue.get("variableDataCSVUseHeader")));
                    }
                }
            });
        }
        
        private Hashtable<String,Object> getValue()
        {
            return iValue;
        }
        
        /**
         * Shows the card for the current type and refreshes every control from iValue, whichever
         * card is visible.
         */
        private void update()
        {
            iSource.update();

            CardLayout l = (CardLayout)iCardPanel.getLayout();
            l.show(iCardPanel, (String)iValue.get("variableDataDbType"));

            iNumberOfRecords.update();
            iFileLocation.update();
            iEncoding.update();
            iFieldSeparator.update();
            iFieldNamesFromHeaderFile.update();
            iHeaderFileLocation.update();
            iHeaderFileLocation.setEnabled(Boolean.TRUE.equals(iValue.get("variableDataCSVUseHeader")));
        }
    }
    
    /**
     * Shows input file indices one-based while the values stay zero-based.
     */
    private static class InputFileIndexFormatterFactory extends JFormattedTextField.AbstractFormatterFactory
    {
        /**
         * Formatter the spinner editor had before, used for the actual parsing and printing.
         */
        private JFormattedTextField.AbstractFormatter iDelegateFormatter;
        /**
         * When true, blank text means -1 (no file) and values below zero show as blank.
         */
        private boolean iAllowEmpty;
        
        public InputFileIndexFormatterFactory(JFormattedTextField.AbstractFormatter aFormatter)
        {
            this(aFormatter, false);
        }
        
        public InputFileIndexFormatterFactory(JFormattedTextField.AbstractFormatter aFormatter, boolean aAllowEmpty)
        {
            iDelegateFormatter = aFormatter;
            iAllowEmpty = aAllowEmpty;
        }
        
        /**
         * Each call returns a new formatter wrapping the same delegate, shifting numbers by one in
         * each direction.
         */
        @Override
        public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField aField)
        {
            return new JFormattedTextField.AbstractFormatter()
            {
                @Override
                public Object stringToValue(String aString) throws ParseException
                {
                    // Blank text is accepted only when empty values are allowed, giving -1.
                    if (iAllowEmpty && ((aString == null) || aString.isEmpty()))
                    {
                        return -1;
                    }
                    
                    Object value = iDelegateFormatter.stringToValue(aString);
                    
                    if (value instanceof Number)
                    {
                        // Typing "3" stores 2; non-number results from the delegate pass through
                        // unchanged.
                        value = ((Number)value).intValue() - 1;
                    }
                    
                    return value;
                }

                @Override
                public String valueToString(Object aValue) throws ParseException
                {
                    // With empty values allowed, null or a negative number shows as blank text.
                    if (iAllowEmpty && ((aValue == null) || ((aValue instanceof Number) && (((Number)aValue).intValue() < 0))))
                    {
                        return "";
                    }
                    
                    // A stored 0 shows as "1"; negative numbers are passed to the delegate
                    // unshifted when empty values are not allowed.
                    if ((aValue instanceof Number) && (((Number)aValue).intValue() >= 0))
                    {
                        aValue = ((Number)aValue).intValue() + 1;
                    }
                    return iDelegateFormatter.valueToString(aValue);
                }
            };
        }
    }
    
    /**
     * Builds the text of an index cell, for example index 2 with three graphical inputs gives the
     * inputfile message with 3, followed by " - " and the third input's file name.
     */
    static class InputFileIndexFormatter implements BG_IFormatter<Object>
    {
        private DFE_TOptionsModel iModel;
        
        public InputFileIndexFormatter(DFE_TOptionsModel aModel)
        {
            iModel = aModel;
        }

        @Override
        public String getString(Object aObject)
        {
            // Null and negative indices render empty; a non-number is passed to the message as is,
            // without a file name.
            if (aObject == null)
            {
                return "";
            }

            String inputName = "";

            if (aObject instanceof Number)
            {
                int index = ((Number)aObject).intValue();

                if (index < 0)
                {
                    return "";
                }

                inputName = getInputFileNameForInputFileIndex(index);
                aObject = index + 1;
            }

            // Without a known file name only the numbered message is shown.
            if (inputName.isEmpty())
            {
                return Loc.translate("dfetaskpanel.val.inputfile", aObject);
            }
            
            return Loc.translate("dfetaskpanel.val.inputfile", aObject) + " - " + inputName;
        }

        /**
         * Looks the index up in the model's current graphical inputs; negative, out-of-range
         * indices and a missing or empty list all give an empty string.
         */
        private String getInputFileNameForInputFileIndex(int aIndex)
        {
            if (aIndex < 0)
            {
                return "";
            }
            
            BG_TFileInfo[] graphicalInputs = iModel.getGraphicalInputs();
            
            if ((graphicalInputs == null) || (graphicalInputs.length <= 0))
            {
                return "";
            }
                            
            if (aIndex < graphicalInputs.length)
            {
                return graphicalInputs[aIndex].GetURL().FileName();
            }
            
            return "";
        }
    }
    
    /**
     * Opens OneUpDialog owned by the table's window and returns its result; null stands for a
     * cancelled edit and also for an owner that is neither a Dialog nor a Frame.
     */
    private class OneUpEditor implements TGC_TListTable.Editor
    {
        @Override
        public Hashtable<String, Object> editValue(Window aWindow, Hashtable<String, Object> aValue)
        {
            OneUpDialog dialog;
            
            if (aWindow instanceof Dialog)
            {
                dialog = new OneUpDialog((Dialog)aWindow, aValue);
            }
            else if (aWindow instanceof Frame)
            {
                dialog = new OneUpDialog((Frame)aWindow, aValue);
            }
            else
            {
                return null;
            }

            // The dialog is modal, so setVisible blocks until it closes and getValue then returns
            // the edited row or null.
            dialog.setVisible(true);
            return dialog.getValue();
        }
    }

    /**
     * Modal dialog that edits one row of the one-ups table; the back index spinner exists only
     * when Duplex is on, and the database and image path fields only when variableData is
     * available.
     */
    private class OneUpDialog extends BG_TOptionDialog
    {
        private Hashtable<String,Object> iValue;
        private TGC_TSpinner iInputFileIndex;
        /**
         * These stay null in simplex, and update and updateInputFileInfo skip them then.
         */
        private TGC_TSpinner iInputFileIndex2 = null;
        private JLabel iInputFileInfo;
        private JLabel iInputFileInfo2 = null;
        private SN_TTextField iDatabaseFile;
        private JButton iSelectDatabaseFile;
        private TGC_TSmartDestinationSelector iImagePath;

        public OneUpDialog(Dialog aOwner, Hashtable<String, Object> aValue)
        {
            super(aOwner);
            initialize(aValue);
        }

        public OneUpDialog(Frame aOwner, Hashtable<String, Object> aValue)
        {
            super(aOwner);
            initialize(aValue);
        }

        @Override
        public void cancel()
        {
            // A null value tells OneUpEditor the edit was cancelled.
            iValue = null;
            super.cancel();
        }

        /**
         * Initialise dialog
         *
         * @param aValue the one up to edit, or null to add a new one
         */
        private void initialize(Hashtable<String, Object> aValue)
        {
            setModal(true);
            setTitle(Loc.translate("dfetaskpanel.title.oneup"));

            iValue = aValue;
            // Duplex is read from the panel's model when the dialog opens and decides which
            // spinners exist.
            boolean duplex = Boolean.TRUE.equals(iModel.getOption("Duplex"));
            
            // A new row starts at the first unused input file indices; the back index is only
            // added in duplex.
            if (iValue == null)
            {
                iValue = new Hashtable<String, Object>();
                
                int[] nextInputFileIndices = getNextInputFileIndices();
                iValue.put("InputFileIndex", nextInputFileIndices[0]);
                
                if (duplex)
                {
                    iValue.put("InputFileIndex2", nextInputFileIndices[1]);
                }
            }

            TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(iValue);
            iInputFileIndex = new MySpinner(optionsAdapter, "InputFileIndex");
            // Front index ranges from 0 upwards; the model's starting 0 is replaced by the row
            // value on update.
            SpinnerNumberModel frontModel = new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1);
            iInputFileIndex.setModel(frontModel);
            JComponent frontComponent = iInputFileIndex.getEditor();
            
            // The one-based formatter is installed only when the spinner uses a default editor
            // with a text field.
            if (frontComponent instanceof JSpinner.DefaultEditor)
            {
                JFormattedTextField frontInputFileIndex = ((JSpinner.DefaultEditor)frontComponent).getTextField();
                frontInputFileIndex.setFormatterFactory(new InputFileIndexFormatterFactory(frontInputFileIndex.getFormatter()));
            }

            iInputFileInfo = new JLabel();
            // Requests the small size variant from look-and-feels that honour this client
            // property.
            iInputFileInfo.putClientProperty("JComponent.sizeVariant", "small");

            if (duplex)
            {
                iInputFileIndex2 = new MySpinner(optionsAdapter, "InputFileIndex2");
                // Minimum -1 lets the back index mean no file, shown as blank by the factory
                // created with empty values allowed.
                SpinnerNumberModel backModel = new SpinnerNumberModel(-1, -1, Integer.MAX_VALUE, 1);
                iInputFileIndex2.setModel(backModel);
                JComponent backComponent = iInputFileIndex2.getEditor();
                
                if (backComponent instanceof JSpinner.DefaultEditor)
                {
                    JFormattedTextField backInputFileIndex = ((JSpinner.DefaultEditor)backComponent).getTextField();
                    backInputFileIndex.setFormatterFactory(new InputFileIndexFormatterFactory(backInputFileIndex.getFormatter(), true));
                }

                iInputFileInfo2 = new JLabel();
                iInputFileInfo2.putClientProperty("JComponent.sizeVariant", "small");
            }

            SN_TModel model = new SN_TModel();
            model.SetURLAllowed(false);
            model.SetTName(iTName);

            // Without variableData these controls stay null and are left out of the layout and
            // updates.
            if (iAvailableOptions.contains("variableData"))
            {
                iDatabaseFile = new SN_TTextField(model);
                // The database field is read-only: its smart-name button is swapped for a Select
                // button that opens SelectDatabaseFileDialog.
                iDatabaseFile.setEditable(false);
                iDatabaseFile.GetScrollPane().removeButton(iDatabaseFile.GetSmartNameButton());
                iSelectDatabaseFile = new BG_TButton(new SelectDatabaseFileAction());
                iSelectDatabaseFile.setText(Loc.translate("applications.caption.SELECT"));
                iSelectDatabaseFile.setUI(new BG_TTextFieldButtonUI());
                iDatabaseFile.GetScrollPane().addButton(iSelectDatabaseFile);
                iDatabaseFile.setColumns(30);

                iImagePath = new TGC_TSmartDestinationSelector(optionsAdapter, "variableDataImageMarkPath");
                iImagePath.setTemplate(iTName);
                // Image mark paths are folders, so only directories can be browsed.
                iImagePath.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
                
                if (iBrowseStartPoint != null)
                {
                    iImagePath.setBrowseStartPoint(iBrowseStartPoint, null);
                }
            }

            TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);
            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));

            JPanel frontPanel = new JPanel(new BorderLayout(5, 0));
            frontPanel.add(iInputFileIndex, BorderLayout.LINE_START);
            frontPanel.add(iInputFileInfo, BorderLayout.CENTER);
            mainPanel.add(new TGC_TParameterContainer(parameterGroup, frontPanel, Loc.translate("dfetaskpanel.label.frontinputfilenumber"), true));
            
            if (iInputFileIndex2 != null)
            {
                JPanel backPanel = new JPanel(new BorderLayout(5, 0));
                backPanel.add(iInputFileIndex2, BorderLayout.LINE_START);
                backPanel.add(iInputFileInfo2, BorderLayout.CENTER);
                mainPanel.add(new TGC_TParameterContainer(parameterGroup, backPanel, Loc.translate("dfetaskpanel.label.backinputfilenumber"), true));
            }
            
            if (iDatabaseFile != null)
            {
                mainPanel.add(new TGC_TParameterContainer(parameterGroup, iDatabaseFile.GetScrollPane(), Loc.translate("dfetaskpanel.label.databasefile"), true));
            }
            
            if (iImagePath != null)
            {
                mainPanel.add(new TGC_TParameterContainer(parameterGroup, iImagePath, Loc.translate("dfetaskpanel.label.imagepath"), true));
            }

            setContent(mainPanel);
            // Controls are filled before pack so the packed size fits them; that size becomes the
            // minimum.
            update();
            
            // A new row turns the confirm button into an Add button.
            if (aValue == null)
            {
                getYesButton().setText(Loc.translate("applications.caption.ADD"));
            }
            
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
            pack();
            setMinimumSize(getSize());
            setLocationRelativeTo(null);
            
            // Index changes refresh the file name labels next to the spinners.
            optionsAdapter.addOptionChangeListener(new TGF_IOptionChangeListener()
            {
                @Override
                public void optionChange(TGF_TOptionChangeEvent aEvent)
                {
                    if ("InputFileIndex".equals(aEvent.getOptionName()) || "InputFileIndex2".equals(aEvent.getOptionName()))
                    {
                        updateInputFileInfo();
                    }
                }
            });
        }

        /**
         * Generate the 2 indices of the next free inputfiles.
         *
         * @return the front and back inputfile indices
         */
        private int[] getNextInputFileIndices()
        {
            // Defaults 0 and 1 are used when the OneUps option is null or empty.
            int frontIndex = 0;
            int backIndex = 1;
            
            Vector<Hashtable<String,Object>> oneUps = (Vector<Hashtable<String,Object>>)iModel.getOption("OneUps");
            boolean duplex = Boolean.TRUE.equals(iModel.getOption("Duplex"));
            
            if ((oneUps != null) && !oneUps.isEmpty())
            {
                // Sorted set of every front index used, plus every back index in duplex;
                // non-number entries are skipped.
                TreeSet<Integer> indices = new TreeSet<Integer>();
                
                for (int i = 0; i < oneUps.size(); i++)
                {
                    Hashtable<String,Object> oneUp = oneUps.get(i);
                    Object frontIndexObj = oneUp.get("InputFileIndex");
                    
                    if (frontIndexObj instanceof Number)
                    {
                        indices.add(((Number)frontIndexObj).intValue());
                    }
                    
                    if (duplex)
                    {
                        Object backIndexObj = oneUp.get("InputFileIndex2");
                        
                        if (backIndexObj instanceof Number)
                        {
                            indices.add(((Number)backIndexObj).intValue());
                        }
                    }
                }

                // First unused index.
                frontIndex = 0;
                // Walks the sorted indices while they equal 0, 1, 2 and so on; the first gap is
                // the front index, for example used {0, 1, 3} gives 2. The != compares values
                // because the Integer is unboxed.
                for (Iterator<Integer> iter = indices.iterator(); iter.hasNext();)
                {
                    if (frontIndex != iter.next())
                    {
                        break;
                    }
                    frontIndex++;
                }
                
                // The front index is reserved before the second scan so the back index differs
                // from it; with {0, 1, 3} plus 2 the back index becomes 4.
                indices.add(frontIndex);

                // First unused index after reserving the front index.
                backIndex = 0;
                for (Iterator<Integer> iter = indices.iterator(); iter.hasNext();)
                {
                    if (backIndex != iter.next())
                    {
                        break;
                    }
                    backIndex++;
                }
            }
            
            // In simplex only the front index is used by initialize.
            return new int[] { frontIndex, backIndex };
        }

        /**
         * Get the value from the dialog
         *
         * @return the options
         */
        private Hashtable<String,Object> getValue()
        {
            return iValue;
        }

        /**
         * Update the entire Gui
         */
        private void update()
        {
            // Refreshes spinners, file name labels, the database summary and the image path from
            // iValue.
            iInputFileIndex.update();
            
            if (iInputFileIndex2 != null)
            {
                iInputFileIndex2.update();
            }
            
            updateInputFileInfo();
            
            updateDatabaseFile();
            
            if (iImagePath != null)
            {
                iImagePath.update();
            }
        }

        private void updateDatabaseFile()
        {
            if (iDatabaseFile == null)
            {
                return;
            }

            // The whole row is formatted, so the text follows variableDataDbType just like the
            // table column.
            DatabaseFileFormatter formatter = new DatabaseFileFormatter();
            iDatabaseFile.setText(formatter.getString(iValue));
        }

        /**
         * Update the labels with the selected filename of the selected inputfiles.
         */
        private void updateInputFileInfo()
        {
            // InputFileIndex must be a Number; new rows get one in initialize.
            int frontIndex = ((Number)(iValue.get("InputFileIndex"))).intValue();
            String frontName = iInputFileIndexFormatter.getInputFileNameForInputFileIndex(frontIndex);

            // Known file names appear in parentheses next to the spinner, unknown ones leave the
            // label blank.
            if (frontName.isEmpty())
            {
                iInputFileInfo.setText(frontName);
            }
            else
            {
                iInputFileInfo.setText("(" + frontName + ")");
            }

            if (iInputFileInfo2 != null)
            {
                // A missing or non-number back index is treated as -1, which yields an empty name.
                int backIndex = -1;
                
                if (iValue.get("InputFileIndex2") instanceof Number)
                {
                    backIndex = ((Number)(iValue.get("InputFileIndex2"))).intValue();
                }
                
                String backName = iInputFileIndexFormatter.getInputFileNameForInputFileIndex(backIndex);
                
                if (backName.isEmpty())
                {
                    iInputFileInfo2.setText(backName);
                }
                else
                {
                    iInputFileInfo2.setText("(" + backName + ")");
                }
            }
        }

        /**
         * Opens SelectDatabaseFileDialog for this row and merges the accepted result back into
         * iValue.
         */
        private class SelectDatabaseFileAction extends AbstractAction
        {
            @Override
            public void actionPerformed(ActionEvent aEvent)
            {
                Window owner = SwingUtilities.getWindowAncestor((Component)aEvent.getSource());
                
                Hashtable<String,Object> value = null;
                
                // A copy is passed when a CSV file name is already stored, so cancelling leaves
                // iValue untouched; otherwise null makes the dialog start with defaults.
                if (iValue.get("variableDataCSVFileName") != null) 
                {
                    value = new Hashtable<String,Object>(iValue);
                }
                
                SelectDatabaseFileDialog dialog;
                
                if (owner instanceof Dialog)
                {
                    dialog = new SelectDatabaseFileDialog((Dialog)owner, value);
                }
                else if (owner instanceof Frame)
                {
                    dialog = new SelectDatabaseFileDialog((Frame)owner, value);
                }
                else
                {
                    // Without a Dialog or Frame owner nothing is opened.
                    return;
                }
    
                dialog.setVisible(true);
                value = dialog.getValue();
                
                if (value != null)
                {
                    // putAll only adds or overwrites the returned keys; keys the dialog did not
                    // return keep their values in the row.
                    iValue.putAll(value);
                }

                // Update the text field in the edit dialog.
                updateDatabaseFile();
            }
        }
    }
    
    /**
     * Spinner whose preferred width fits three digits.
     */
    private static class MySpinner extends TGC_TSpinner 
    {
        /**
         * Spinner bound to an option name, sized for three-digit indices.
         */
        public MySpinner(TGF_IOptions aModel, String aOptionName)
        {
            super(aModel, aOptionName);
        }

        @Override
        public Dimension getPreferredSize()
        {
            // Width comes from a throwaway spinner limited to 999, height from this spinner, so
            // the width stays the same whatever the real model's maximum is.
            Dimension d = super.getPreferredSize();
            
            SpinnerNumberModel model = new SpinnerNumberModel(0, 0, 999, 1);
            BG_TSpinner spinner = new BG_TSpinner();
            spinner.setModel(model);

            return new Dimension(spinner.getPreferredSize().width, d.height);
        }
    }

    /**
     * Set by the first update so initialize runs once.
     */
    private boolean iInitialized = false;
    private InputFileIndexFormatter iInputFileIndexFormatter;
    /**
     * Start folder for the file and image path browsers; stays null when neither a chain input nor
     * a job folder is available.
     */
    private BG_TURL iBrowseStartPoint;
    private DuplexChangeHandler iDuplexChangeHandler;
    private DuplexSourceChangeHandler iDuplexSourceChangeHandler;
    private OneUpSourceChangeHandler iOneUpSourceChangeHandler;
    private OneUpsChangeHandler iOneUpsChangeHandler;
    /**
     * Null until setDFEWorkflowType is called; only "classicWorkflow" disables the one-ups
     * container.
     */
    private String iWorkflowType = null;
    /**
     * Set once by initialize; with iOneUpsChanged false it keeps default one-up generation active.
     */
    private boolean iNoOneUpsAtInit = false;
    /**
     * Set by OneUpsChangeHandler on the first user change to OneUps and never reset.
     */
    private boolean iOneUpsChanged = false;
    /**
     * True only while updateOneUps writes a generated list, so that write is not counted as a user
     * change.
     */
    private boolean iIgnoreOneUpsChangeEvent = false;
}
