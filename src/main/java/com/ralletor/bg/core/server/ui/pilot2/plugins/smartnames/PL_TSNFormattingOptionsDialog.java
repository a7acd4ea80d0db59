/*
 * Modal Swing dialog for editing how a Smart Name value is formatted as text, number or date/time,
 * with a live preview of the result. A combo box picks the data format, and a card layout shows
 * the matching options panel. Each panel keeps its own option table, edits it through an options
 * adapter and fires a "formattingOptions" property change after each edit. That change starts a
 * background resolve of the definition against the template, and the result is posted back to the
 * event thread. Nested modal dialogs edit input formats, custom find/replace encodings and unit
 * conversion on copies of the panel options, which are merged back when the dialog returns a
 * table.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TEditableComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSpinner;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterConcealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.measure.UnitFormatSymbols;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultFormatterFactory;

/**
 * The Formatting Options dialog
 */
public class PL_TSNFormattingOptionsDialog extends BG_TOptionDialog
{
    // internal properties
    private final Hashtable<String, Object> iDefinition;
    /**
     * Assigned only in yes(), from the visible panel, so it stays null until the dialog is
     * accepted with a panel selected; getFormattingOptions() hands it out as is.
     */
    private Hashtable<String, Object> iFormattingOptions;

    /**
     * Template the preview is resolved against; when it is null the resolver thread returns
     * without posting any result.
     */
    private T_TName iTemplate;

    /**
     * Data format keys in the same order as the combo box items, so a selected index maps to a key
     * and to the card with that name; the two lists must be kept in step.
     */
    private Vector<String> iDataFormats;

    /**
     * One handler instance is registered on all three panels, so an edit in any of them leads to
     * resolve().
     */
    private FormattingOptionsChangeHandler iFormattingOptionsChangeHandler;

    /**
     * Non-null while a resolve runs; it is cleared on the event thread after the result is shown,
     * and only then can resolve() start a new thread.
     */
    private Thread iResolverThread;
    /**
     * Set when resolve() is called while a thread is still running, so a burst of edits ends in
     * one follow-up resolve instead of one thread per edit.
     */
    private boolean iResolvePending = false;

    // GUI
    private JComboBox iDataFormat;

    private CardLayout iFormattingOptionsCardLayout;
    private JPanel iFormattingOptionsCardPanel;
    private TextFormattingOptionsPanel iTextFormattingOptionsPanel;
    private NumberFormattingOptionsPanel iNumberFormattingOptionsPanel;
    private DateTimeFormattingOptionsPanel iDateTimeFormattingOptionsPanel;

    /**
     * Shows either the resolving message or the string produced by the latest resolve.
     */
    private PL_TSNResultPanel iResultPanel;

    /**
     * Enabled only while NUMBER or DATETIME is selected, because only those data formats have a
     * panel in the input format dialog.
     */
    private JButton iInputFormatOptionsButton;

    /**
     * Creates a new Formatting Options dialog
     * 
     * @param aOwner The owner (parent) window
     * @param aDefinition The definition of the Smart Name (in Hashtable form)
     * @param aTemplate The TemplateName associated with the Smart Name
     */
    public PL_TSNFormattingOptionsDialog(Window aOwner, Hashtable<String, Object> aDefinition, T_TName aTemplate)
    {
        super(aOwner, Loc.translate("smartnames.title.formattingoptions"));

        // The caller's table is stored without copying; resolve() writes the visible panel's
        // options into it under "FormattingOptions", so the caller's table gains or changes that
        // key.
        iDefinition = aDefinition;
        iTemplate = aTemplate;

        // Order here must match the three items added to the combo box in build().
        iDataFormats = new Vector<String>();
        iDataFormats.add("TEXT");
        iDataFormats.add("NUMBER");
        iDataFormats.add("DATETIME");

        iFormattingOptionsChangeHandler = new FormattingOptionsChangeHandler();

        // Modal, so the caller's setVisible(true) blocks until yes or cancel, after which
        // getFormattingOptions() can be read.
        setModal(true);
        setResizable(false);
        setHeightForWidth(true);

        // build
        build();
        // Resolving before pack puts the resolving message into the result panel so the first
        // layout already has room for it; the real result arrives later and packs the dialog
        // again.
        resolve();
        pack();

        // The size from the first pack becomes the minimum size.
        setMinimumSize(getSize());
        // A null argument centres the dialog on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * Sets the formatting options to edit
     * 
     * @param aFormattingOptions The formatting options in Hashtable format
     */
    public void setFormattingOptions(Hashtable<String, Object> aFormattingOptions)
    {
        // Precondition: a table is required, as its "DataFormat" entry picks the card.
        if(aFormattingOptions==null)
            throw new IllegalArgumentException("The formatting options may not be null.");

        // The "DataFormat" value selects the combo entry by its position in iDataFormats, e.g.
        // "NUMBER" gives index 1; the combo's action handler switches the card and the input
        // button.
        String dataFormat = (String)aFormattingOptions.get("DataFormat");
        iDataFormat.setSelectedIndex(iDataFormats.indexOf(dataFormat));

        // Fetched after the selection change so the options go to the panel of the new data
        // format; the panels of other formats keep their own values.
        AbstractFormattingOptionsPanel panel = getFormattingOptionsPanel();
        if(panel!=null)
            panel.setFormattingOptions(aFormattingOptions);

        // Controls are refreshed from the merged table first, then the preview is resolved from
        // the same table, so both show the same values.
        update();
        resolve();
    }

    /**
     * Gets the formatting options that were edited
     * 
     * @return The formatting options in Hashtable format.
     */
    public Hashtable<String, Object> getFormattingOptions()
    {
        return iFormattingOptions;
    }

    /**
     * Accepting copies the visible panel's options into iFormattingOptions before the base class
     * handles yes; a failed check returns early and the dialog stays open.
     */
    public void yes()
    {
        // Runs before the check so that whatever it commits from the window's editors is in place
        // when the options are validated.
        BG_TSwingUtilities.commitWindow(this);
        // A panel that rejects its options shows its own warning and moves focus to the offending
        // field.
        if(!isValidFormattingOptions())
        {
            // don't close
            return;
        }

        // The stored result is a fresh table from the panel holding only the keys that belong to
        // the chosen data format.
        AbstractFormattingOptionsPanel panel = getFormattingOptionsPanel();
        if(panel!=null)
            iFormattingOptions = panel.getFormattingOptions();

        super.yes();
    }

    /**
     * Clearing the pending flag as the dialog leaves the screen means a resolve still running will
     * post its result but will not start another one.
     */
    public void removeNotify()
    {
        iResolvePending = false;

        super.removeNotify();
    }

    /**
     * Lays out the data format row, the three option cards and the result preview top to bottom,
     * and adds the input format button next to yes and cancel.
     */
    private void build()
    {
        // Shared by the containers of all three panels so their rows belong to one parameter
        // group.
        TGC_TParameterGroup group = new TGC_TParameterGroup(true);

        // Items are added in the order of iDataFormats: text, number, date/time.
        iDataFormat = new JComboBox();
        iDataFormat.addItem(Loc.translate("smartnames.formattingoptions.choice.text"));
        iDataFormat.addItem(Loc.translate("smartnames.formattingoptions.choice.number"));
        iDataFormat.addItem(Loc.translate("smartnames.formattingoptions.choice.dateandtime"));
        // The listener is added after the items, so selecting the first item while filling the
        // combo does not reach it.
        iDataFormat.addActionListener(new DataFormatHandler());

        JPanel northPanel = new JPanel();
        northPanel.setBorder(new EmptyBorder(0,23,0,23));
        northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.PAGE_AXIS));
        // The data format row uses its own group, separate from the one shared by the option
        // cards.
        northPanel.add(new TGC_TParameterContainer(new TGC_TParameterGroup(false), iDataFormat, Loc.translate("smartnames.formattingoptions.label.dataformat")));

        // Each panel reports its edits as a "formattingOptions" property change, which the shared
        // handler turns into a resolve.
        iTextFormattingOptionsPanel = new TextFormattingOptionsPanel(group);
        iTextFormattingOptionsPanel.addPropertyChangeListener("formattingOptions", iFormattingOptionsChangeHandler);

        iNumberFormattingOptionsPanel = new NumberFormattingOptionsPanel(group);
        iNumberFormattingOptionsPanel.addPropertyChangeListener("formattingOptions", iFormattingOptionsChangeHandler);

        iDateTimeFormattingOptionsPanel = new DateTimeFormattingOptionsPanel(group);
        iDateTimeFormattingOptionsPanel.addPropertyChangeListener("formattingOptions", iFormattingOptionsChangeHandler);

        // Card names equal the data format keys, which lets DataFormatHandler show a card by the
        // key it reads from iDataFormats.
        iFormattingOptionsCardLayout = new CardLayout();
        iFormattingOptionsCardPanel = new JPanel(iFormattingOptionsCardLayout);
        iFormattingOptionsCardPanel.setOpaque(false);
        iFormattingOptionsCardPanel.setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
        iFormattingOptionsCardPanel.add(iTextFormattingOptionsPanel, "TEXT");
        iFormattingOptionsCardPanel.add(iNumberFormattingOptionsPanel, "NUMBER");
        iFormattingOptionsCardPanel.add(iDateTimeFormattingOptionsPanel, "DATETIME");

        //********************************************************************************************
        //                                ; result preview
        //********************************************************************************************
        iResultPanel = new PL_TSNResultPanel();

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS));
        contentPanel.add(northPanel);
        contentPanel.add(Box.createVerticalStrut(12));
        contentPanel.add(iFormattingOptionsCardPanel);
        contentPanel.add(Box.createVerticalStrut(6));
        contentPanel.add(iResultPanel);

        setContent(contentPanel);

        // Starts disabled to match the first data format, TEXT, which has no input format options.
        iInputFormatOptionsButton = new BG_TButton(Loc.translate("smartnames.formattingoptions.caption.inputformatoptions"));
        iInputFormatOptionsButton.setEnabled(false);
        iInputFormatOptionsButton.addActionListener(new InputFormatOptionsHandler());

        addActionButton(iInputFormatOptionsButton);

        //********************************************************************************************
        //                                ; buttons
        //********************************************************************************************
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
    }

    /**
     * Refreshes only the visible panel's controls from its option table.
     */
    private void update()
    {
        AbstractFormattingOptionsPanel panel = getFormattingOptionsPanel();
        if(panel!=null)
            panel.update();
    }

    /**
     * Starts at most one resolver thread at a time; a call during a running resolve only marks a
     * pending request, which the thread's event-thread callback picks up once it finishes.
     */
    private void resolve()
    {
        // Busy: defer; setResultLater() calls resolve() again once the running thread is done.
        if(iResolverThread!=null)
        {
            iResolvePending = true;
            return;
        }

        // start resolve thread
        iResultPanel.setResult(Loc.translate("smartnames.info.RESOLVING"));

        // The visible panel's options are written into the definition before the thread starts, so
        // the resolver sees them under "FormattingOptions"; with no panel, any earlier entry stays
        // as it was.
        AbstractFormattingOptionsPanel panel = getFormattingOptionsPanel();
        Hashtable<String, Object> formattingOptions = null;
        if(panel!=null)
            formattingOptions=panel.getFormattingOptions();
        if(formattingOptions!=null)
            iDefinition.put("FormattingOptions", formattingOptions);

        // The resolver is given the same definition table, not a copy.
        iResolverThread = new Thread(new Resolver(iDefinition));
        iResolverThread.start();
    }

    /**
     * Delegates to the visible panel; with no panel there is nothing to check and the options
     * pass.
     */
    private boolean isValidFormattingOptions()
    {
        AbstractFormattingOptionsPanel panel = getFormattingOptionsPanel();
        if(panel!=null)
            return panel.isValidFormattingOptions();
        return true;
    }

    /**
     * Maps the combo selection to its panel through iDataFormats, e.g. index 2 gives "DATETIME"
     * and the date/time panel; null only when the key is none of the three.
     */
    private AbstractFormattingOptionsPanel getFormattingOptionsPanel()
    {
        String dataFormat = iDataFormats.get(iDataFormat.getSelectedIndex());
        if("TEXT".equals(dataFormat))
            return iTextFormattingOptionsPanel;
        else if("NUMBER".equals(dataFormat))
            return iNumberFormattingOptionsPanel;
        else if("DATETIME".equals(dataFormat))
            return iDateTimeFormattingOptionsPanel;
        return null;
    }

    // listeners
    private class DataFormatHandler implements ActionListener
    {
        /**
         * Switches the card and the input button state; resolving is left to the panels' property
         * changes and to setFormattingOptions().
         */
        public void actionPerformed(ActionEvent e)
        {
            String dataFormat = iDataFormats.get(iDataFormat.getSelectedIndex());

            iFormattingOptionsCardLayout.show(iFormattingOptionsCardPanel, dataFormat);

            // Only NUMBER and DATETIME have input format panels in InputFormatOptionsDialog.
            iInputFormatOptionsButton.setEnabled("NUMBER".equals(dataFormat)||"DATETIME".equals(dataFormat));
        }
    }

    // panels
    private static class TextFormattingOptionsPanel extends AbstractFormattingOptionsPanel
    {
        /**
         * Starts from the TEXT defaults; setFormattingOptions() merges into this table and the
         * controls edit it through the adapter.
         */
        private Hashtable<String, Object> iFormattingOptions = PL_TSNFormattingOptions.getDefaultFormattingOptions("TEXT");

        private TGC_TParameterManager iParameterManager;

        private TGC_TCheckBox iRemoveSpaces;
        private TGC_TComboBox iTransformation;
        private TGC_TComboBox iEncoding;

        public TextFormattingOptionsPanel(TGC_TParameterGroup aParameterGroup)
        {
            super();

            // The adapter wraps this panel's table, so every control below reads and writes the
            // same map.
            TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(iFormattingOptions);
            //********************************************************************************************
            //                                ; transformation options
            //********************************************************************************************
            iRemoveSpaces = new TGC_TCheckBox(optionsAdapter, Loc.translate("smartnames.formattingoptions.caption.removespaces"), "RemoveSpaces");
            // Values come from getTransformations() and display names from
            // getTransformationNames(), matched by position.
            iTransformation = new TGC_TComboBox(optionsAdapter, "Transformation", getTransformations(), getTransformationNames());
            // Values NONE, XML, URL and CUSTOM, shown through the localized names at the same
            // positions.
            iEncoding = new TGC_TComboBox(optionsAdapter, "Encoding", getEncodings(), getEncodingNames());

            // Opens the find/replace editor; its enabled state is tied to the Encoding option
            // below.
            JButton editCustomEncodingButton = new BG_TButton(Loc.translate("smartnames.formattingoptions.caption.edit"));
            editCustomEncodingButton.addActionListener(new EditCustomEncodingHandler());

            BG_TParameterBox encodingParameterBox = new BG_TParameterBox();
            encodingParameterBox.add(iEncoding, "None");
            encodingParameterBox.add(Box.createHorizontalGlue());
            encodingParameterBox.add(editCustomEncodingButton);

            JPanel transformationsPanel = new JPanel();
            transformationsPanel.setOpaque(false);
            transformationsPanel.setLayout(new BoxLayout(transformationsPanel, BoxLayout.PAGE_AXIS));
            transformationsPanel.add(new TGC_TParameterContainer(aParameterGroup, iRemoveSpaces));
            transformationsPanel.add(new TGC_TParameterContainer(aParameterGroup, iTransformation, Loc.translate("smartnames.formattingoptions.label.textcase")));
            // Encoding row: the combo plus the edit button, with glue pushing the button to the
            // right.
            transformationsPanel.add(new TGC_TParameterContainer(aParameterGroup, encodingParameterBox, Loc.translate("smartnames.formattingoptions.label.encoding"), true));

            setOpaque(false);
            setLayout(new BorderLayout());
            add(transformationsPanel, BorderLayout.PAGE_START);

            iParameterManager = new TGC_TParameterManager();
            // Ties the edit button's lock to the Encoding option having the value CUSTOM.
            iParameterManager.addLocker(editCustomEncodingButton, new TGC_TParameterUnlocker(optionsAdapter, "Encoding", "CUSTOM"));

            // Every option edit goes through this handler, which raises the panel's
            // "formattingOptions" property change.
            optionsAdapter.addOptionChangeListener(new OptionChangeHandler());

            // Loads the controls from the default table once they are built.
            update();
        }

        /**
         * Text options have no invalid combinations.
         */
        public boolean isValidFormattingOptions()
        {
            return true;
        }

        /**
         * Merge, not replace: keys missing from the argument keep their current values, and
         * unrelated keys such as number options are kept too.
         */
        public void setFormattingOptions(Hashtable<String, Object> aFormattingOptions)
        {
            iFormattingOptions.putAll(aFormattingOptions);
        }

        /**
         * Builds a new table of text keys only; CustomEncoding is added only when Encoding is
         * CUSTOM and a custom encoding exists, e.g. Encoding XML with an old custom list yields no
         * CustomEncoding key.
         */
        public Hashtable<String, Object> getFormattingOptions()
        {
            Hashtable<String, Object> formattingOptions = new Hashtable<String, Object>();
            formattingOptions.put("DataFormat", "TEXT");
            formattingOptions.put("RemoveSpaces", iFormattingOptions.get("RemoveSpaces"));
            formattingOptions.put("Transformation", iFormattingOptions.get("Transformation"));
            formattingOptions.put("Encoding", iFormattingOptions.get("Encoding"));

            if("CUSTOM".equals(iFormattingOptions.get("Encoding"))&&iFormattingOptions.get("CustomEncoding")!=null)
                formattingOptions.put("CustomEncoding", iFormattingOptions.get("CustomEncoding"));

            return formattingOptions;
        }

        /**
         * The parameter manager is refreshed after the controls so the edit button follows the
         * current Encoding value.
         */
        public void update()
        {
            iRemoveSpaces.update();
            iTransformation.update();
            iEncoding.update();
            iParameterManager.update();
        }

        /**
         * Option values in the order NONE, UPPERCASE, LOWERCASE; the display names use the same
         * positions.
         */
        private Vector<String> getTransformations()
        {
            Vector<String> transformations = new Vector<String>();
            transformations.add("NONE");
            transformations.add("UPPERCASE");
            transformations.add("LOWERCASE");
            return transformations;
        }

        private String[] getTransformationNames()
        {
            String[] transformationNames = new String[4];
            transformationNames[0] = Loc.translate("smartnames.formattingoptions.choice.keep");
            transformationNames[1] = Loc.translate("smartnames.formattingoptions.choice.makeuppercase");
            transformationNames[2] = Loc.translate("smartnames.formattingoptions.choice.makelowercase");
            return transformationNames;
        }
        
        /**
         * The order here must match getEncodingNames().
         */
        private Vector<String> getEncodings()
        {
            Vector<String> encodings = new Vector<String>();
            encodings.add("NONE");
            encodings.add("XML");
            encodings.add("URL");
            encodings.add("CUSTOM");
            return encodings;
        }

        private String[] getEncodingNames()
        {
            String[] encodingNames = new String[4];
            encodingNames[0] = Loc.translate("smartnames.formattingoptions.choice.none");
            encodingNames[1] = Loc.translate("smartnames.formattingoptions.choice.xmlencoding");
            encodingNames[2] = Loc.translate("smartnames.formattingoptions.choice.urlencoding");
            encodingNames[3] = Loc.translate("smartnames.formattingoptions.choice.customencoding");

            return encodingNames;
        }

        // listeners
        private class EditCustomEncodingHandler implements ActionListener
        {
            /**
             * Edits a copy of this panel's table in a modal dialog; a non-null result is merged
             * back, while cancel returns null and leaves the table as it was.
             */
            public void actionPerformed(ActionEvent e)
            {
                // The window holding this panel becomes the owner of the editor dialog.
                Window owner = SwingUtilities.getWindowAncestor(TextFormattingOptionsPanel.this);

                CustomEncodingEditDialog customEncodingEditDialog = new CustomEncodingEditDialog(
                        owner,
                        new Hashtable<String, Object>(iFormattingOptions)
                        );
                // Blocks until the modal editor closes.
                customEncodingEditDialog.setVisible(true);

                Hashtable<String, Object> formattingOptions = customEncodingEditDialog.getFormattingOptions();
                if(formattingOptions!=null)
                    iFormattingOptions.putAll(formattingOptions);

                // property changed
                firePropertyChange("formattingOptions", null, iFormattingOptions);
            }
        }
        
        private class OptionChangeHandler implements TGF_IOptionChangeListener
        {
            /**
             * Only an Encoding change can flip the edit button's lock, so only then is the
             * parameter manager refreshed.
             */
            public void optionChange(TGF_TOptionChangeEvent aEvent)
            {
                if("Encoding".equals(aEvent.getOptionName()))
                    iParameterManager.update();

                // property changed
                firePropertyChange("formattingOptions", null, iFormattingOptions);
            }
        }
    }

    private static class NumberFormattingOptionsPanel extends AbstractFormattingOptionsPanel
    {
        /**
         * Starts from the NUMBER defaults; the input separator keys edited in
         * InputFormatOptionsDialog also live in this table once merged.
         */
        private Hashtable<String, Object> iFormattingOptions = PL_TSNFormattingOptions.getDefaultFormattingOptions("NUMBER");

        private TGC_TParameterManager iParameterManager;

        private ChoicesSpinner<Integer> iDecimals;
        private DecimalSeparatorComboBox iDecimalSeparator;
        private ThousandsSeparatorComboBox iThousandsSeparator;
        private TGC_TCheckBox iAddLeadingZeros;
        private TGC_TSpinner iPreferredIntegerLength;
        private TGC_TCheckBox iConvert;

        public NumberFormattingOptionsPanel(TGC_TParameterGroup aParameterGroup)
        {
            super();

            // All number controls share this adapter over the panel's table.
            TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(iFormattingOptions);
            //********************************************************************************************
            //                                ; number options
            //********************************************************************************************
            // note: uses ChoicesSpinner to show a display name for -1 (auto)
            iDecimals = new ChoicesSpinner<Integer>(optionsAdapter, "Decimals", getDecimals(), getDecimalNames());
            // Editable combos; the separators used must differ, which isValidFormattingOptions()
            // checks.
            iDecimalSeparator = new DecimalSeparatorComboBox(optionsAdapter, "DecimalSeparator");
            iThousandsSeparator = new ThousandsSeparatorComboBox(optionsAdapter, "ThousandsSeparator");
            iAddLeadingZeros = new TGC_TCheckBox(optionsAdapter, Loc.translate("smartnames.formattingoptions.caption.addleadingzeros"), "AddLeadingZeros");
            // Needed integer digits, limited by the model to 0 through 20 in steps of 1, starting
            // at 0.
            iPreferredIntegerLength = new TGC_TSpinner(optionsAdapter, "PreferredIntegerLength");
            iPreferredIntegerLength.setModel(new SpinnerNumberModel(0, 0, 20, 1));
            iConvert = new TGC_TCheckBox(optionsAdapter, Loc.translate("smartnames.formattingoptions.caption.convert"), "Convert");

            // Opens ConvertOptionsDialog; locked unless Convert is TRUE.
            JButton convertOptionsButton = new BG_TButton(Loc.translate("smartnames.formattingoptions.caption.options"));
            convertOptionsButton.addActionListener(new ConvertOptionsHandler());

            JPanel convertPanel = new TGC_TParameterBox();
            convertPanel.add(iConvert);
            convertPanel.add(Box.createGlue());
            convertPanel.add(convertOptionsButton);

            // Kept in a variable so the parameter manager can lock the whole row, label included,
            // on AddLeadingZeros.
            TGC_TParameterContainer preferredIntegerLengthParameter = new TGC_TParameterContainer(
                    aParameterGroup,
                    iPreferredIntegerLength,
                    Loc.translate("smartnames.formattingoptions.label.neededdigits"));

            // create panel
            JPanel numberOptionsPanel = new JPanel();
            numberOptionsPanel.setOpaque(false);
            numberOptionsPanel.setLayout(new BoxLayout(numberOptionsPanel, BoxLayout.PAGE_AXIS));
            numberOptionsPanel.add(new TGC_TParameterContainer(aParameterGroup, iDecimals, Loc.translate("smartnames.formattingoptions.label.decimals")));
            numberOptionsPanel.add(new TGC_TParameterContainer(aParameterGroup, iDecimalSeparator, Loc.translate("smartnames.formattingoptions.label.decimalseparator")));
            numberOptionsPanel.add(new TGC_TParameterContainer(aParameterGroup, iThousandsSeparator, Loc.translate("smartnames.formattingoptions.label.thousandsseparator")));
            numberOptionsPanel.add(TGC_TParameterSeparator.createGradientSeparator());
            numberOptionsPanel.add(Box.createVerticalStrut(-3));
            numberOptionsPanel.add(new TGC_TParameterContainer(aParameterGroup, iAddLeadingZeros));
            numberOptionsPanel.add(preferredIntegerLengthParameter);
            numberOptionsPanel.add(TGC_TParameterSeparator.createGradientSeparator());
            numberOptionsPanel.add(Box.createVerticalStrut(-4));
            numberOptionsPanel.add(new TGC_TParameterContainer(aParameterGroup, convertPanel, null, true));

            // make thousands and decimal separators same width
            int maxPreferredSeparatorWidth = Math.max(iDecimalSeparator.getPreferredSize().width, iThousandsSeparator.getPreferredSize().width);

            // Decimals, the separators and the digit count all get the width of the wider
            // separator combo so the column lines up; the two spinners get one pixel less.
            iDecimals.setPreferredSize(new Dimension(maxPreferredSeparatorWidth-1,
                    iDecimals.getPreferredSize().height));

            iDecimalSeparator.setPreferredSize(new Dimension(maxPreferredSeparatorWidth,
                    iDecimalSeparator.getPreferredSize().height));

            iThousandsSeparator.setPreferredSize(new Dimension(maxPreferredSeparatorWidth,
                    iThousandsSeparator.getPreferredSize().height));

            iPreferredIntegerLength.setPreferredSize(new Dimension(maxPreferredSeparatorWidth-1,
                    iPreferredIntegerLength.getPreferredSize().height));

            setOpaque(false);
            setLayout(new BorderLayout());
            add(numberOptionsPanel, BorderLayout.PAGE_START);

            iParameterManager = new TGC_TParameterManager();
            // AddLeadingZeros TRUE unlocks the needed digits row, and Convert TRUE unlocks the
            // convert options button.
            iParameterManager.addLocker(preferredIntegerLengthParameter, new TGC_TParameterUnlocker(optionsAdapter, "AddLeadingZeros", Boolean.TRUE));
            iParameterManager.addLocker(convertOptionsButton, new TGC_TParameterUnlocker(optionsAdapter, "Convert", Boolean.TRUE));

            // Each edit is reported as a "formattingOptions" property change by
            // OptionChangeHandler.
            optionsAdapter.addOptionChangeListener(new OptionChangeHandler());

            update();
        }

        /**
         * Rejects equal decimal and thousands separators, e.g. "," for both; "." with the empty
         * "none" separator passes.
         */
        public boolean isValidFormattingOptions()
        {
            // check separators
            String decimalSeparator = (String)iFormattingOptions.get("DecimalSeparator");
            String thousandsSeparator = (String)iFormattingOptions.get("ThousandsSeparator");
            if(decimalSeparator.equals(thousandsSeparator))
            {
                // The warning is shown and focus goes to the thousands separator before returning
                // false, which keeps the dialog open.
                Msg.warning(this, "smartnames.formattingoptions.warning.invalidseparators.message");
                iThousandsSeparator.requestFocusInWindow();
                return false;
            }

            return true;
        }

        public void setFormattingOptions(Hashtable<String, Object> aFormattingOptions)
        {
            iFormattingOptions.putAll(aFormattingOptions);
        }

        /**
         * Builds a fresh table with the number keys; conversion keys appear only when Convert is
         * TRUE, while the input separators are copied in every case.
         */
        public Hashtable<String, Object> getFormattingOptions()
        {
            Hashtable<String, Object> formattingOptions = new Hashtable<String, Object>();
            formattingOptions.put("DataFormat", "NUMBER");
            formattingOptions.put("Decimals", iFormattingOptions.get("Decimals"));
            formattingOptions.put("DecimalSeparator", iFormattingOptions.get("DecimalSeparator"));
            formattingOptions.put("ThousandsSeparator", iFormattingOptions.get("ThousandsSeparator"));
            formattingOptions.put("AddLeadingZeros", iFormattingOptions.get("AddLeadingZeros"));
            formattingOptions.put("PreferredIntegerLength", iFormattingOptions.get("PreferredIntegerLength"));
            formattingOptions.put("Convert", iFormattingOptions.get("Convert"));

            if(Boolean.TRUE.equals(iFormattingOptions.get("Convert")))
            {
                formattingOptions.put("ConvertUnitCategory", iFormattingOptions.get("ConvertUnitCategory"));
                formattingOptions.put("ConvertFromUnit", iFormattingOptions.get("ConvertFromUnit"));
                formattingOptions.put("ConvertToUnit", iFormattingOptions.get("ConvertToUnit"));
            }

            // Copied so that the input format dialog, which starts from this table, receives the
            // input separators.
            formattingOptions.put("InputDecimalSeparator", iFormattingOptions.get("InputDecimalSeparator"));
            formattingOptions.put("InputThousandsSeparator", iFormattingOptions.get("InputThousandsSeparator"));

            return formattingOptions;
        }

        /**
         * The parameter manager runs last so the locks follow the values just loaded.
         */
        public void update()
        {
            iDecimals.update();
            iDecimalSeparator.update();
            iThousandsSeparator.update();
            iPreferredIntegerLength.update();
            iAddLeadingZeros.update();
            iConvert.update();
            iParameterManager.update();
        }

        /**
         * Returns 32 values: -1 at index 0, then 0 through 30 at indices 1 to 31.
         */
        @SuppressWarnings("boxing")
        private Vector<Integer> getDecimals()
        {
            // -1 means auto, followed by 0..30
            Vector<Integer> decimals = new Vector<Integer>();
            decimals.add(-1);
            for(int i=0;i<=30;i++)
                decimals.add(i);
            return decimals;
        }

        /**
         * Display names by the same positions: a localized name for -1, then the digits "0" to
         * "30".
         */
        private Vector<String> getDecimalNames()
        {
            Vector<String> decimalNames = new Vector<String>();
            decimalNames.add(Loc.translate("smartnames.formattingoptions.choice.auto"));
            for(int i=0;i<=30;i++)
                decimalNames.add(""+i);
            return decimalNames;
        }

        // listeners
        private class ConvertOptionsHandler implements ActionListener
        {
            /**
             * Edits a copy of the panel's table in a modal dialog; only a non-null result, from
             * yes, is merged back.
             */
            public void actionPerformed(ActionEvent e)
            {
                Window owner = SwingUtilities.getWindowAncestor(NumberFormattingOptionsPanel.this);

                ConvertOptionsDialog convertOptionsDialog = new ConvertOptionsDialog(
                        owner,
                        new Hashtable<String, Object>(iFormattingOptions)
                        );
                convertOptionsDialog.setVisible(true);

                Hashtable<String, Object> formattingOptions = convertOptionsDialog.getFormattingOptions();
                if(formattingOptions!=null)
                    iFormattingOptions.putAll(formattingOptions);

                // property changed
                firePropertyChange("formattingOptions", null, iFormattingOptions);
            }
        }

        private class OptionChangeHandler implements TGF_IOptionChangeListener
        {
            /**
             * AddLeadingZeros and Convert drive the two locks, so only their changes refresh the
             * parameter manager.
             */
            public void optionChange(TGF_TOptionChangeEvent aEvent)
            {
                if("AddLeadingZeros".equals(aEvent.getOptionName())||"Convert".equals(aEvent.getOptionName()))
                    iParameterManager.update();

                // property changed
                firePropertyChange("formattingOptions", null, iFormattingOptions);
            }
        }
    }

    private static class DateTimeFormattingOptionsPanel extends AbstractFormattingOptionsPanel
    {
        /**
         * Starts from the DATETIME defaults, including the input format keys edited by
         * InputFormatOptionsDialog.
         */
        private Hashtable<String, Object> iFormattingOptions = PL_TSNFormattingOptions.getDefaultFormattingOptions("DATETIME");

        private TGC_TParameterManager iParameterManager;

        // GUI
        private DateTimeFormatComboBox iDateTimeFormat;
        private LanguageComboBox iLanguage;
        private CustomDateTimeFormatComboBox iCustomDateTimeFormat;
        private TimeZoneComboBox iTimeZone;

        public DateTimeFormattingOptionsPanel(TGC_TParameterGroup aParameterGroup)
        {
            super();

            // All date/time controls edit this panel's table through one adapter.
            TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(iFormattingOptions);
            //********************************************************************************************
            //                                ; datetime options
            //********************************************************************************************
            iDateTimeFormat = new DateTimeFormatComboBox(optionsAdapter, "DateTimeFormat");
            iLanguage = new LanguageComboBox(optionsAdapter, "Language");
            // Editable; choices are patterns for the Language option, replaced by setLanguage() in
            // update().
            iCustomDateTimeFormat = new CustomDateTimeFormatComboBox(optionsAdapter, "CustomDateTimeFormat");
            // Help text shown under the custom format field, on its own row.
            BG_TInfoTextArea customDateTimeFormatInfoTextArea = new BG_TInfoTextArea(Loc.translate("smartnames.formattingoptions.info.customformat"));
            customDateTimeFormatInfoTextArea.setBorder(new EmptyBorder(0,3,8,3));
            iTimeZone = new TimeZoneComboBox(optionsAdapter, "TimeZone");

            // These containers are kept in variables so the parameter manager can show or hide
            // each row.
            TGC_TParameterContainer languageParameter = new TGC_TParameterContainer(
                    aParameterGroup,
                    iLanguage,
                    Loc.translate("smartnames.formattingoptions.label.language"));

            TGC_TParameterContainer customDateTimeFormatParameter = new TGC_TParameterContainer(
                    aParameterGroup,
                    iCustomDateTimeFormat,
                    Loc.translate("smartnames.formattingoptions.label.customformat"));

            TGC_TParameterContainer customDateTimeFormatInfoTextParameter = new TGC_TParameterContainer(
                    aParameterGroup,
                    customDateTimeFormatInfoTextArea,
                    null,
                    true);

            TGC_TParameterContainer timeZoneParameter = new TGC_TParameterContainer(
                    aParameterGroup,
                    iTimeZone,
                    Loc.translate("smartnames.formattingoptions.label.timezone"));

            // create panel
            JPanel dateTimeOptionsPanel = new JPanel();
            dateTimeOptionsPanel.setOpaque(false);
            dateTimeOptionsPanel.setLayout(new BoxLayout(dateTimeOptionsPanel, BoxLayout.PAGE_AXIS));
            dateTimeOptionsPanel.add(new TGC_TParameterContainer(aParameterGroup, iDateTimeFormat, Loc.translate("smartnames.formattingoptions.label.format")));
            dateTimeOptionsPanel.add(languageParameter);
            dateTimeOptionsPanel.add(customDateTimeFormatParameter);
            dateTimeOptionsPanel.add(customDateTimeFormatInfoTextParameter);
            dateTimeOptionsPanel.add(timeZoneParameter);

            setOpaque(false);
            setLayout(new BorderLayout());
            add(dateTimeOptionsPanel, BorderLayout.PAGE_START);

            iParameterManager = new TGC_TParameterManager();
            // Language, custom format and its help row are tied to DateTimeFormat being CUSTOM
            // through revealers; the time zone row is tied to DateTimeFormat being UNIX through a
            // concealer.
            iParameterManager.addRevealer(customDateTimeFormatParameter, new TGC_TParameterRevealer(optionsAdapter, "DateTimeFormat", "CUSTOM"));
            iParameterManager.addRevealer(customDateTimeFormatInfoTextParameter, new TGC_TParameterRevealer(optionsAdapter, "DateTimeFormat", "CUSTOM"));
            iParameterManager.addRevealer(timeZoneParameter, new TGC_TParameterConcealer(optionsAdapter, "DateTimeFormat", "UNIX"));
            iParameterManager.addRevealer(languageParameter, new TGC_TParameterRevealer(optionsAdapter, "DateTimeFormat", "CUSTOM"));

            optionsAdapter.addOptionChangeListener(new OptionChangeHandler());

            update();
        }

        /**
         * Only a CUSTOM format is checked: the pattern must be non-empty and accepted by
         * SimpleDateFormat; ISO8601 and UNIX pass as is.
         */
        public boolean isValidFormattingOptions()
        {
            // check custom date/time format
            String dateTimeFormat = (String)iFormattingOptions.get("DateTimeFormat");
            if("CUSTOM".equals(dateTimeFormat))
            {
                String customDateTimeFormat = (String)iFormattingOptions.get("CustomDateTimeFormat");
                // A missing or empty pattern is reported before parsing is tried.
                if(customDateTimeFormat==null||customDateTimeFormat.isEmpty())
                {
                    Msg.warning(this, "smartnames.formattingoptions.warning.customdatetimeformatnotfilledin.message");
                    iCustomDateTimeFormat.requestFocusInWindow();
                    return false;
                }

                try
                {
                    // The constructor throws for unknown pattern letters, e.g. "yyyy-qq" fails
                    // while "yyyy-MM-dd" passes; the object is only built for that check.
                    new SimpleDateFormat(customDateTimeFormat);
                } catch(Exception ex)
                {
                    Msg.warning(this, "smartnames.formattingoptions.warning.invalidcustomdatetimeformat.message", customDateTimeFormat);
                    iCustomDateTimeFormat.requestFocusInWindow();
                    return false;
                }
            }

            return true;
        }

        public void setFormattingOptions(Hashtable<String, Object> aFormattingOptions)
        {
            iFormattingOptions.putAll(aFormattingOptions);
        }

        /**
         * Builds a fresh table: TimeZone for ISO8601 and CUSTOM, Language and the pattern for
         * CUSTOM only, and nothing more for UNIX; the input keys follow the same rule for CUSTOM.
         */
        public Hashtable<String, Object> getFormattingOptions()
        {
            Hashtable<String, Object> formattingOptions = new Hashtable<String, Object>();
            formattingOptions.put("DataFormat", "DATETIME");
            formattingOptions.put("DateTimeFormat", iFormattingOptions.get("DateTimeFormat"));
            if("ISO8601".equals(iFormattingOptions.get("DateTimeFormat")))
                formattingOptions.put("TimeZone", iFormattingOptions.get("TimeZone"));
            else if("CUSTOM".equals(iFormattingOptions.get("DateTimeFormat")))
            {
                formattingOptions.put("CustomDateTimeFormat",
                        iFormattingOptions.get("CustomDateTimeFormat"));

                formattingOptions.put("TimeZone", iFormattingOptions.get("TimeZone"));
                formattingOptions.put("Language", iFormattingOptions.get("Language"));
            }
            // The input format is copied in every case so InputFormatOptionsDialog and the
            // resolver see it.
            formattingOptions.put("InputDateTimeFormat", iFormattingOptions.get("InputDateTimeFormat"));
            if("CUSTOM".equals(iFormattingOptions.get("InputDateTimeFormat")))
            {
                formattingOptions.put("CustomInputDateTimeFormat",
                        iFormattingOptions.get("CustomInputDateTimeFormat"));

                formattingOptions.put("InputTimeZone", iFormattingOptions.get("InputTimeZone"));
                formattingOptions.put("InputLanguage", iFormattingOptions.get("InputLanguage"));
            }

            return formattingOptions;
        }

        /**
         * Language goes first so the custom format combo holds that language's patterns before its
         * update selects the current value.
         */
        public void update()
        {
            // update custom datetime format first with new language
            String language = (String)iFormattingOptions.get("Language");
            // Swapping the choice list can also rewrite the selected pattern into the new
            // language, see setLanguage().
            iCustomDateTimeFormat.setLanguage(language);

            iDateTimeFormat.update();
            iLanguage.update();
            iCustomDateTimeFormat.update();
            iTimeZone.update();
            iParameterManager.update();
        }
        
        private class OptionChangeHandler implements TGF_IOptionChangeListener
        {
            /**
             * After handling the specific option, each change is reported as a "formattingOptions"
             * property change.
             */
            public void optionChange(TGF_TOptionChangeEvent aEvent)
            {
                // DateTimeFormat drives which rows are shown, so it refreshes the parameter
                // manager.
                if("DateTimeFormat".equals(aEvent.getOptionName()))
                    iParameterManager.update();
                else if("Language".equals(aEvent.getOptionName()))
                {
                    // update custom datetime format with new language
                    iCustomDateTimeFormat.setLanguage((String)aEvent.getNewValue());
                    // Refreshes the combo so it shows the value setLanguage() may have rewritten.
                    iCustomDateTimeFormat.update();
                }
                else if("TimeZone".equals(aEvent.getOptionName()))
                {
                    // fail-safe: don't update if it's not one of the live choices!
                    if(!aEvent.getNewValue().equals(aEvent.getOldValue()))
                    {
                        // value has actually changed
                        @SuppressWarnings("unchecked")
                        Vector<String> choices = (Vector<String>)iTimeZone.GetChoices()[0];
                        // A typed zone such as "Mars/Base" is not among the IDs, so the old value
                        // goes back into the table and the combo is refreshed to show it.
                        if(choices.indexOf(aEvent.getNewValue())==-1)
                        {
                            // but not in list: keep old value
                            iFormattingOptions.put("TimeZone", aEvent.getOldValue());

                            iTimeZone.update();
                        }
                    }
                }

                // property changed
                firePropertyChange("formattingOptions", null, iFormattingOptions);
            }
        }
    }

    /**
     * Contract shared by the three option cards and the two input format panels: validate, merge
     * options in, hand options out, and refresh the controls.
     */
    private static abstract class AbstractFormattingOptionsPanel extends JPanel
    {
        public abstract boolean isValidFormattingOptions();
        public abstract void setFormattingOptions(Hashtable<String, Object> aFormattingOptions);
        public abstract Hashtable<String, Object> getFormattingOptions();
        public abstract void update();
    }

    // controls

    private static class ChoicesSpinner<T> extends TGC_TSpinner
    {
        /**
         * Spinner over a fixed list of values whose text shows a display name per value, e.g. -1
         * shown as the localized auto name.
         */
        public ChoicesSpinner(TGF_IOptions options, String optionName, List<T> choices, List<String> displayNames)
        {
            super(options, optionName);
            // A list model steps through the choices in their given order.
            setModel(new SpinnerListModel(choices));
            setEditor(new ChoicesListEditor(this, choices, displayNames));

            // Text is right-aligned in the editor field.
            setHorizontalAlignment(SwingConstants.TRAILING);
        }

        private static class ChoicesListEditor extends JSpinner.ListEditor
        {
            /**
             * Replaces the list editor's formatting so values and display names convert by
             * matching positions in the two lists.
             */
            public ChoicesListEditor(JSpinner spinner, List<?> choices, List<String> displayNames)
            {
                super(spinner);

                ChoicesListFormatter choicesListFormatter = new ChoicesListFormatter(choices, displayNames);
                // The factory hands the same formatter to the field for display and editing.
                getTextField().setFormatterFactory(new DefaultFormatterFactory(choicesListFormatter));

                // adjust size of editor
                int maxModelLength = getMaxLength(displayNames);
                // Columns equal the longest display name's length, so every name fits.
                getTextField().setColumns(maxModelLength);
            }

            /**
             * Longest string length in the list; 0 for an empty list.
             */
            private int getMaxLength(List<String> aStrings)
            {
                int maxLength = 0;
                for(String string:aStrings)
                {
                    if(string.length()>maxLength)
                        maxLength = string.length();
                }
                return maxLength;
            }

            /**
             * Converts between values and display names by position; both lists must have the same
             * length and order.
             */
            private class ChoicesListFormatter extends JFormattedTextField.AbstractFormatter
            {
                private List<?> iValues;
                private List<String> iDisplayNames;

                public ChoicesListFormatter(List<?> aValues, List<String> aDisplayNames)
                {
                    iValues = aValues;
                    iDisplayNames = aDisplayNames;
                }

                /**
                 * Finds the value's position in the value list and returns the name at that
                 * position, e.g. Integer 2 is at index 3 and shows "2".
                 */
                @Override
                public String valueToString(Object value) throws ParseException
                {
                    if(value==null)
                        return "";

                    int index = iValues.indexOf(value);
                    return iDisplayNames.get(index);
                }

                /**
                 * Reverse lookup: the text must match one display name exactly, and the value at
                 * the same position is returned.
                 */
                @Override
                public Object stringToValue(String string) throws ParseException
                {
                    // A null string gives an empty string rather than a list value.
                    if(string==null)
                        return "";

                    int index = iDisplayNames.indexOf(string);
                    return iValues.get(index);
                }
            }
        }
    }

    /**
     * Editable combo with "." and "," as choices; the lists are static, built on first use and
     * shared by every instance, including the input format panel.
     */
    private static class DecimalSeparatorComboBox extends TGC_TEditableComboBox
    {
        private static Vector<String> sDecimalSeparators;
        private static String[] sDecimalSeparatorNames;

        public DecimalSeparatorComboBox(TGF_IOptions options, String optionName)
        {
            super(options, optionName, getDecimalSeparators(), getDecimalSeparatorNames());
        }

        private static Vector<String> getDecimalSeparators()
        {
            // Lazy initialisation: the lists are built on the first constructor call.
            if(sDecimalSeparators==null)
            {
                sDecimalSeparators = new Vector<String>();
                sDecimalSeparators.add(".");
                sDecimalSeparators.add(",");
            }
            return sDecimalSeparators;
        }

        private static String[] getDecimalSeparatorNames()
        {
            if(sDecimalSeparatorNames==null)
            {
                sDecimalSeparatorNames = new String[2];
                sDecimalSeparatorNames[0] = ".";
                sDecimalSeparatorNames[1] = ",";
            }

            return sDecimalSeparatorNames;
        }
    }

    /**
     * Editable combo with five choices: ".", ",", a space, an apostrophe and the empty string,
     * which stands for no thousands separator.
     */
    private static class ThousandsSeparatorComboBox extends TGC_TEditableComboBox
    {
        private static Vector<String> sThousandsSeparators;
        private static String[] sThousandsSeparatorNames;

        public ThousandsSeparatorComboBox(TGF_IOptions options, String optionName)
        {
            super(options, optionName, getThousandsSeparators(), getThousandsSeparatorNames());
        }

        private static Vector<String> getThousandsSeparators()
        {
            // Built once and reused by every instance.
            if(sThousandsSeparators==null)
            {
                sThousandsSeparators = new Vector<String>();
                sThousandsSeparators.add(".");
                sThousandsSeparators.add(",");
                sThousandsSeparators.add(" ");
                sThousandsSeparators.add("'");
                sThousandsSeparators.add("");
            }
            return sThousandsSeparators;
        }

        private static String[] getThousandsSeparatorNames()
        {
            // Names follow the separator positions; the space and the empty separator get
            // localized names instead of showing as blanks.
            if(sThousandsSeparatorNames==null)
            {
                sThousandsSeparatorNames = new String[5];
                sThousandsSeparatorNames[0] = ".";
                sThousandsSeparatorNames[1] = ",";
                sThousandsSeparatorNames[2] = Loc.translate("smartnames.formattingoptions.choice.space");
                sThousandsSeparatorNames[3] = "'";
                sThousandsSeparatorNames[4] = Loc.translate("smartnames.formattingoptions.choice.none");
            }
            return sThousandsSeparatorNames;
        }
    }

    /**
     * The format values ISO8601, UNIX and CUSTOM are the same strings used by the card names, the
     * revealers and getFormattingOptions(), so they must match exactly.
     */
    private static class DateTimeFormatComboBox extends TGC_TComboBox
    {
        private static Vector<String> sDateTimeFormats;
        private static String[] sDateTimeFormatNames;

        public DateTimeFormatComboBox(TGF_IOptions options, String optionName)
        {
            super(options, optionName, getDateTimeFormats(), getDateTimeFormatNames());
        }

        private static Vector<String> getDateTimeFormats()
        {
            // Built once and shared by the main and input panels.
            if(sDateTimeFormats==null)
            {
                sDateTimeFormats = new Vector<String>();
                sDateTimeFormats.add("ISO8601");
                sDateTimeFormats.add("UNIX");
                sDateTimeFormats.add("CUSTOM");
            }
            return sDateTimeFormats;
        }

        private static String[] getDateTimeFormatNames()
        {
            if(sDateTimeFormatNames==null)
            {
                sDateTimeFormatNames = new String[3];
                sDateTimeFormatNames[0] = Loc.translate("smartnames.formattingoptions.choice.iso8601");
                sDateTimeFormatNames[1] = Loc.translate("smartnames.formattingoptions.choice.unixtimeinmilliseconds");
                sDateTimeFormatNames[2] = Loc.translate("smartnames.formattingoptions.choice.custom");
            }
            return sDateTimeFormatNames;
        }
    }

    /**
     * Editable combo of date/time patterns whose choices are the localized standard patterns of
     * the selected language; any other typed pattern is kept as the value.
     */
    private static class CustomDateTimeFormatComboBox extends TGC_TEditableComboBox
    {
        public CustomDateTimeFormatComboBox(TGF_IOptions options, String optionName)
        {
            // Starts with English patterns until setLanguage() replaces them.
            super(options, optionName, getCustomDateTimeFormats("en"), getCustomDateTimeFormatNames("en"));
        }

        /**
         * Swaps the choices to the patterns of the given language and, if the current value was
         * one of the old predefined patterns, selects the pattern at the same position in the new
         * list, e.g. the medium date pattern stays the medium date pattern; a typed pattern stays
         * unchanged.
         */
        public void setLanguage(String language)
        {
            // Read before the choices change, so its position in the old list can be found.
            String customDateTimeFormat = (String)getOptionsModel().getOption(getOptionName());

            // find index of old
            @SuppressWarnings("unchecked")
            Vector<String> oldChoices = (Vector<String>)GetChoices()[0];
            // -1 when the value is a hand-typed pattern not in the old list.
            int index = oldChoices.indexOf(customDateTimeFormat);

            // set new
            Vector<String> newCustomDateTimeFormatChoices = getCustomDateTimeFormats(language);
            // Values and names are both the pattern strings, see getCustomDateTimeFormatNames().
            SetChoices(newCustomDateTimeFormatChoices, getCustomDateTimeFormatNames(language));

            // find current
            if(index!=-1)
            {
                // a predefined format was selected: select the same entry in the new language
                getOptionsModel().setOption(getOptionName(), newCustomDateTimeFormatChoices.get(index));
            }
        }

        /**
         * Twelve patterns in a fixed order: date-time, then date, then time, each as full, long,
         * medium and short; setLanguage() relies on this order being the same for every language.
         */
        private static Vector<String> getCustomDateTimeFormats(String language)
        {
            Locale locale;
            // "zh_TW" needs its own locale: the one-argument constructor treats the whole string
            // as a language code, which would not select the Taiwan form.
            if("zh_TW".equals(language))
                locale = Locale.TRADITIONAL_CHINESE;
            else
                locale = new Locale(language);

            Vector<String> customDateTimeFormats = new Vector<String>();

            // full/long/medium/short
            customDateTimeFormats.add(getCustomDateTimeFormat(DateFormat.FULL, locale));
            customDateTimeFormats.add(getCustomDateTimeFormat(DateFormat.LONG, locale));
            customDateTimeFormats.add(getCustomDateTimeFormat(DateFormat.MEDIUM, locale));
            customDateTimeFormats.add(getCustomDateTimeFormat(DateFormat.SHORT, locale));

            // full/long/medium/short
            customDateTimeFormats.add(getCustomDateFormat(DateFormat.FULL, locale));
            customDateTimeFormats.add(getCustomDateFormat(DateFormat.LONG, locale));
            customDateTimeFormats.add(getCustomDateFormat(DateFormat.MEDIUM, locale));
            customDateTimeFormats.add(getCustomDateFormat(DateFormat.SHORT, locale));

            // full/long/medium/short
            customDateTimeFormats.add(getCustomTimeFormat(DateFormat.FULL, locale));
            customDateTimeFormats.add(getCustomTimeFormat(DateFormat.LONG, locale));
            customDateTimeFormats.add(getCustomTimeFormat(DateFormat.MEDIUM, locale));
            customDateTimeFormats.add(getCustomTimeFormat(DateFormat.SHORT, locale));

            return customDateTimeFormats;
        }

        /**
         * Names are the patterns themselves, so the list shows raw patterns such as "yyyy-MM-dd".
         */
        private static String[] getCustomDateTimeFormatNames(String language)
        {
            // same as the formats
            Vector<String> customDateTimeFormats = getCustomDateTimeFormats(language);
            String[] customDateTimeFormatNames = new String[customDateTimeFormats.size()];
            for(int i=0;i<customDateTimeFormats.size();i++)
                customDateTimeFormatNames[i] = customDateTimeFormats.get(i);
            return customDateTimeFormatNames;
        }

        /**
         * The cast relies on the DateFormat factory returning a SimpleDateFormat, whose
         * toPattern() gives the pattern text.
         */
        private static String getCustomDateTimeFormat(int style, Locale locale)
        {
            return ((SimpleDateFormat)DateFormat.getDateTimeInstance(style, style, locale)).toPattern();
        }

        private static String getCustomDateFormat(int style, Locale locale)
        {
            return ((SimpleDateFormat)DateFormat.getDateInstance(style, locale)).toPattern();
        }

        private static String getCustomTimeFormat(int style, Locale locale)
        {
            return ((SimpleDateFormat)DateFormat.getTimeInstance(style, locale)).toPattern();
        }
    }

    /**
     * Editable combo of city-based time zone IDs, shown as reversed, spaced names with the raw UTC
     * offset.
     */
    private static class TimeZoneComboBox extends TGC_TEditableComboBox
    {
        // only show Time Zones with city names
        private static final String TIMEZONE_ID_PREFIXES =
                "^(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.*";

        /**
         * Static caches built on first use; IDs and names are both derived from the sorted zone
         * list, so their positions match.
         */
        private static List<TimeZone> sTimeZones;
        private static Vector<String> sTimeZoneIDs;
        private static String[] sTimeZoneNames;

        public TimeZoneComboBox(TGF_IOptions options, String optionName)
        {
            super(options, optionName, getTimeZoneIDs(), getTimeZoneNames());
        }

        /**
         * One ID per zone in sorted order; these are the values stored in the option.
         */
        private static Vector<String> getTimeZoneIDs()
        {
            if(sTimeZoneIDs==null)
            {
                List<TimeZone> timeZones = getTimeZones();
                sTimeZoneIDs = new Vector<String>(timeZones.size());
                for(TimeZone timeZone:timeZones)
                    sTimeZoneIDs.add(timeZone.getID());
            }
            return sTimeZoneIDs;
        }

        /**
         * Each name is the reversed ID plus the raw offset, e.g. "Paris - Europe (UTC+01:00)"; a
         * zero offset shows plain "UTC".
         */
        private static String[] getTimeZoneNames()
        {
            if(sTimeZoneNames==null)
            {
                List<TimeZone> timeZones = getTimeZones();
                sTimeZoneNames = new String[timeZones.size()];
                for(int i=0;i<timeZones.size();i++)
                {
                    TimeZone timeZone = timeZones.get(i);
                    String name = getTimeZoneName(timeZone);
                    // The raw offset leaves out daylight saving time, so the shown offset is the
                    // standard one.
                    int offsetSeconds = timeZone.getRawOffset()/1000;
                    int offsetHours = offsetSeconds/3600;
                    // For a negative offset both parts come out negative, e.g. -19800 s gives -5
                    // hours and -30 minutes, so the absolute values are formatted after a "-"
                    // sign: "UTC-05:30".
                    int offsetMinutes = (offsetSeconds%3600)/60;
                    String offsetString = "UTC";
                    if(offsetSeconds>0)
                        offsetString += "+"+String.format("%02d:%02d", offsetHours, offsetMinutes);
                    else if(offsetSeconds<0)
                        offsetString += "-"+String.format("%02d:%02d", Math.abs(offsetHours), Math.abs(offsetMinutes));
                    sTimeZoneNames[i] = name+" ("+offsetString+")";
                }
            }
            return sTimeZoneNames;
        }

        /**
         * Keeps the available IDs that match the region pattern and sorts them by their display
         * name, so cities sort before their continents.
         */
        private static List<TimeZone> getTimeZones()
        {
            if(sTimeZones==null)
            {
                sTimeZones = new ArrayList<TimeZone>();
                for(String id:TimeZone.getAvailableIDs())
                {
                    // String.matches() tests the whole ID, so an ID must start with one of the
                    // listed regions and a slash.
                    if(id.matches(TIMEZONE_ID_PREFIXES))
                        sTimeZones.add(TimeZone.getTimeZone(id));
                }

                // continent last (reversed)
                Collections.sort(sTimeZones, new Comparator<TimeZone>() {
                    @Override
                    public int compare(TimeZone o1, TimeZone o2)
                    {
                        // Compares the reversed names with String.compareTo, which orders by
                        // character codes, not by locale collation.
                        return getTimeZoneName(o1).compareTo(getTimeZoneName(o2));
                    }
                });
            }

            return sTimeZones;
        }

        /**
         * Reverses the ID parts and joins them with " - ", e.g. "America/Argentina/Buenos_Aires"
         * becomes "Buenos Aires - Argentina - America".
         */
        private static String getTimeZoneName(TimeZone aTimeZone)
        {
            // ID parts in reverse order, e.g. city - continent
            String[] parts = aTimeZone.getID().split("/");
            String name = "";
            for(int i=0;i<parts.length;i++)
                name = name+parts[parts.length-i-1]+" - ";
            // Removes the " - " left after the last part; the ID filter ensures there are at least
            // two parts.
            name = name.substring(0, name.length()-3);

            // Underscores in city names become spaces.
            name = name.replaceAll("_", " ");

            return name;
        }
    }

    /**
     * Eight language codes; "zh_TW" is mapped to a locale specially in
     * CustomDateTimeFormatComboBox.
     */
    private static class LanguageComboBox extends TGC_TComboBox
    {
        private static Vector<String> sLanguages;
        private static String[] sLanguageNames;

        public LanguageComboBox(TGF_IOptions options, String optionName)
        {
            super(options, optionName, getLanguages(), getLanguageNames());
        }

        private static Vector<String> getLanguages()
        {
            // Built once and reused by both date/time panels.
            if(sLanguages==null)
            {
                sLanguages = new Vector<String>();
                sLanguages.add("en");
                sLanguages.add("de");
                sLanguages.add("fr");
                sLanguages.add("it");
                sLanguages.add("es");
                sLanguages.add("ja");
                sLanguages.add("zh");
                sLanguages.add("zh_TW");
            }
            return sLanguages;
        }

        private static String[] getLanguageNames()
        {
            if(sLanguageNames==null)
            {
                sLanguageNames = new String[8];
                sLanguageNames[0] = Loc.translate("smartnames.formattingoptions.choice.english");
                sLanguageNames[1] = Loc.translate("smartnames.formattingoptions.choice.german");
                sLanguageNames[2] = Loc.translate("smartnames.formattingoptions.choice.french");
                sLanguageNames[3] = Loc.translate("smartnames.formattingoptions.choice.italian");
                sLanguageNames[4] = Loc.translate("smartnames.formattingoptions.choice.spanish");
                sLanguageNames[5] = Loc.translate("smartnames.formattingoptions.choice.japanese");
                sLanguageNames[6] = Loc.translate("smartnames.formattingoptions.choice.simplifiedchinese");
                sLanguageNames[7] = Loc.translate("smartnames.formattingoptions.choice.traditionalchinese");
            }
            return sLanguageNames;
        }
    }

    // listeners
    private class InputFormatOptionsHandler implements ActionListener
    {
        /**
         * Sends a copy of the visible panel's options to the input format dialog and, when it
         * returns a table, feeds it back through setFormattingOptions(), which also refreshes the
         * controls and resolves the preview.
         */
        public void actionPerformed(ActionEvent e)
        {
            AbstractFormattingOptionsPanel panel = getFormattingOptionsPanel();
            Hashtable<String, Object> formattingOptions = null;
            if(panel!=null)
                formattingOptions=panel.getFormattingOptions();

            // The dialog edits a copy, so a cancel does not touch the panel's own table.
            InputFormatOptionsDialog inputFormatOptionsDialog = new InputFormatOptionsDialog(
                    PL_TSNFormattingOptionsDialog.this,
                    new Hashtable<String, Object>(formattingOptions));
            inputFormatOptionsDialog.setVisible(true);

            // Only yes() replaces the dialog's table, so after any other close it returns the copy
            // it was given.
            formattingOptions = inputFormatOptionsDialog.getFormattingOptions();
            if(formattingOptions!=null)
                setFormattingOptions(formattingOptions);
        }
    }

    // owned dialogs
    /**
     * The Input Format Options dialog
     */
    private static class InputFormatOptionsDialog extends BG_TOptionDialog
    {
        // internal properties
        private Hashtable<String, Object> iFormattingOptions;

        // GUI
        private NumberInputFormatOptionsPanel iNumberInputFormatOptionsPanel;
        private DateTimeInputFormatOptionsPanel iDateTimeInputFormatOptionsPanel;

        /**
         * Edits the input side of the number or date/time options; the panel is chosen by the
         * table's "DataFormat" and created lazily in build().
         */
        public InputFormatOptionsDialog(Window aOwner, Hashtable<String, Object> aFormattingOptions)
        {
            super(aOwner, Loc.translate("smartnames.formattingoptions.title.inputformatoptions"));

            // Kept as given; the caller passes in a copy.
            iFormattingOptions = aFormattingOptions;

            setModal(true);
            setResizable(false);

            // build
            build();

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
            pack();

            setMinimumSize(getSize());
            setLocationRelativeTo(null);

            // Runs after packing to load the panel's controls from its table.
            update();
        }

        /**
         * Also read internally for "DataFormat"; after yes it is the panel's full table.
         */
        public Hashtable<String, Object> getFormattingOptions()
        {
            return iFormattingOptions;
        }

        /**
         * Same order as the main dialog: commit, validate, then take the panel's table; a failed
         * check keeps the dialog open.
         */
        public void yes()
        {
            BG_TSwingUtilities.commitWindow(this);
            if(!isValidFormattingOptions())
            {
                // don't close
                return;
            }

            // Takes the panel's own table, which holds the panel defaults merged with every key
            // passed in.
            AbstractFormattingOptionsPanel panel = getInputFormatOptionsPanel();
            if(panel!=null)
                iFormattingOptions = panel.getFormattingOptions();

            super.yes();
        }

        /**
         * Packs, invalidates the panel and packs again so the second pass uses the panel's
         * recomputed size.
         */
        public void pack()
        {
            super.pack();
            // pack again after invalidating the panel so its size is recomputed
            getInputFormatOptionsPanel().invalidate();
            super.pack();
        }

        /**
         * Creates the panel for the current data format and makes it the dialog content.
         */
        private void build()
        {
            setContent(getInputFormatOptionsPanel());
        }

        /**
         * Refreshes only the panel for the current data format, which build() already created.
         */
        private void update()
        {
            AbstractFormattingOptionsPanel panel;
            String dataFormat = (String)getFormattingOptions().get("DataFormat");
            if("NUMBER".equals(dataFormat))
            {
                panel = iNumberInputFormatOptionsPanel;
                panel.update();
            }
            else if("DATETIME".equals(dataFormat))
            {
                panel = iDateTimeInputFormatOptionsPanel;
                panel.update();
            }
        }

        private boolean isValidFormattingOptions()
        {
            AbstractFormattingOptionsPanel panel = getInputFormatOptionsPanel();
            if(panel!=null)
                return panel.isValidFormattingOptions();
            return true;
        }

        /**
         * Creates the panel on first request and merges the given options over its defaults, so
         * every key of the caller's table is carried through.
         */
        private AbstractFormattingOptionsPanel getInputFormatOptionsPanel()
        {
            String dataFormat = (String)getFormattingOptions().get("DataFormat");
            if("NUMBER".equals(dataFormat))
            {
                if(iNumberInputFormatOptionsPanel==null)
                {
                    iNumberInputFormatOptionsPanel = new NumberInputFormatOptionsPanel();
                    iNumberInputFormatOptionsPanel.setFormattingOptions(getFormattingOptions());
                }
                return iNumberInputFormatOptionsPanel;
            }
            else if("DATETIME".equals(dataFormat))
            {
                if(iDateTimeInputFormatOptionsPanel==null)
                {
                    iDateTimeInputFormatOptionsPanel = new DateTimeInputFormatOptionsPanel();
                    iDateTimeInputFormatOptionsPanel.setFormattingOptions(getFormattingOptions());
                }
                return iDateTimeInputFormatOptionsPanel;
            }
            return null;
        }

        // panels
        private static class NumberInputFormatOptionsPanel extends AbstractFormattingOptionsPanel
        {
            /**
             * Number defaults, overlaid by the table passed in; the controls below edit the input
             * separator keys.
             */
            private Hashtable<String, Object> iFormattingOptions = PL_TSNFormattingOptions.getDefaultFormattingOptions("NUMBER");

            // GUI
            private DecimalSeparatorComboBox iDecimalSeparator;
            private ThousandsSeparatorComboBox iThousandsSeparator;

            public NumberInputFormatOptionsPanel()
            {
                super();

                TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(iFormattingOptions);
                TGC_TParameterGroup extendedParameterGroup = new TGC_TParameterGroup(true);
                //********************************************************************************************
                //                                ; number options
                //********************************************************************************************
                iDecimalSeparator = new DecimalSeparatorComboBox(optionsAdapter, "InputDecimalSeparator");
                // Same separator lists as the output side, bound to the input keys.
                iThousandsSeparator = new ThousandsSeparatorComboBox(optionsAdapter, "InputThousandsSeparator");

                // make separators same width
                int maxPreferredSeparatorWidth = Math.max(iDecimalSeparator.getPreferredSize().width, iThousandsSeparator.getPreferredSize().width);

                iDecimalSeparator.setPreferredSize(new Dimension(maxPreferredSeparatorWidth,
                        iDecimalSeparator.getPreferredSize().height));

                iThousandsSeparator.setPreferredSize(new Dimension(maxPreferredSeparatorWidth,
                        iThousandsSeparator.getPreferredSize().height));

                // Two rows stacked vertically, with their own parameter group.
                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                setBorder(new EmptyBorder(0,0,0,0));
                add(new TGC_TParameterContainer(extendedParameterGroup, iDecimalSeparator, Loc.translate("smartnames.formattingoptions.label.decimalseparator")));
                add(new TGC_TParameterContainer(extendedParameterGroup, iThousandsSeparator, Loc.translate("smartnames.formattingoptions.label.thousandsseparator")));
            }

            /**
             * Equal input separators are rejected, e.g. "." for both, with a warning and focus
             * moved to the thousands separator.
             */
            public boolean isValidFormattingOptions()
            {
                // check separators
                String inputDecimalSeparator = (String)getFormattingOptions().get("InputDecimalSeparator");
                String inputThousandsSeparator = (String)getFormattingOptions().get("InputThousandsSeparator");
                if(inputDecimalSeparator.equals(inputThousandsSeparator))
                {
                    Msg.warning(this, "smartnames.formattingoptions.warning.invalidseparators.message");
                    iThousandsSeparator.requestFocusInWindow();
                    return false;
                }

                return true;
            }

            public void setFormattingOptions(Hashtable<String, Object> aFormattingOptions)
            {
                iFormattingOptions.putAll(aFormattingOptions);
            }

            /**
             * Returns the live table, not a copy.
             */
            public Hashtable<String, Object> getFormattingOptions()
            {
                return iFormattingOptions;
            }

            @Override
            public void update()
            {
                iDecimalSeparator.update();
                iThousandsSeparator.update();
            }
        }

        /**
         * Input date/time options with a card per format; only the CUSTOM card has controls, as
         * ISO8601 and UNIX need none.
         */
        private static class DateTimeInputFormatOptionsPanel extends AbstractFormattingOptionsPanel
        {
            /**
             * Date/time defaults overlaid by the caller's table; the controls edit the Input...
             * keys.
             */
            private Hashtable<String, Object> iFormattingOptions = PL_TSNFormattingOptions.getDefaultFormattingOptions("DATETIME");

            // GUI
            private DateTimeFormatComboBox iDateTimeFormat;
            private CardLayout iDateTimeFormatOptionsCardLayout;
            private JPanel iDateTimeFormatOptionsCardPanel;
            private JPanel iCustomPanel;
            private LanguageComboBox iLanguage;
            private CustomDateTimeFormatComboBox iCustomDateTimeFormat;
            private TimeZoneComboBox iTimeZone;

            public DateTimeInputFormatOptionsPanel()
            {
                super();

                // One adapter over the panel's table for all four controls.
                TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(iFormattingOptions);
                TGC_TParameterGroup extendedParameterGroup = new TGC_TParameterGroup(true);
                //********************************************************************************************
                //                                ; datetime format
                //********************************************************************************************
                iDateTimeFormat = new DateTimeFormatComboBox(optionsAdapter, "InputDateTimeFormat");
                iLanguage = new LanguageComboBox(optionsAdapter, "InputLanguage");
                // Starts in English; update() switches it to the InputLanguage patterns.
                iCustomDateTimeFormat = new CustomDateTimeFormatComboBox(optionsAdapter, "CustomInputDateTimeFormat");
                BG_TInfoTextArea customDateTimeFormatInfoTextArea = new BG_TInfoTextArea(Loc.translate("smartnames.formattingoptions.info.customformat"));
                customDateTimeFormatInfoTextArea.setBorder(new EmptyBorder(0,3,8,3));
                iTimeZone = new TimeZoneComboBox(optionsAdapter, "InputTimeZone");

                GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
                gridBagConstraints1.anchor = GridBagConstraints.BASELINE_TRAILING;
                gridBagConstraints1.insets.top = 5;
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.anchor = GridBagConstraints.BASELINE_LEADING;
                gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
                gridBagConstraints2.insets.top = 5;
                gridBagConstraints2.insets.left = 5;
                gridBagConstraints2.weightx = 1.0;
                GridBagConstraints gridBagConstraints3 = (GridBagConstraints)gridBagConstraints2.clone();
                gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
                GridBagConstraints gridBagConstraints4 = (GridBagConstraints)gridBagConstraints3.clone();
                gridBagConstraints4.weighty = 1.0;
                gridBagConstraints4.fill = GridBagConstraints.BOTH;

                JPanel iso8601Panel = new JPanel();
                iso8601Panel.setOpaque(false);
                iso8601Panel.setLayout(new BoxLayout(iso8601Panel, BoxLayout.PAGE_AXIS));

                // The UNIX card is empty, like the ISO8601 card.
                JPanel unixPanel = new JPanel(new BorderLayout());
                unixPanel.setOpaque(false);
                unixPanel.setLayout(new BoxLayout(unixPanel, BoxLayout.PAGE_AXIS));

                // Holds language, custom pattern, help text and time zone, shown only for CUSTOM.
                iCustomPanel = new JPanel();
                iCustomPanel.setOpaque(false);
                iCustomPanel.setBorder(new EmptyBorder(-5,0,0,0));
                iCustomPanel.setLayout(new BoxLayout(iCustomPanel, BoxLayout.PAGE_AXIS));
                iCustomPanel.add(new TGC_TParameterContainer(
                        extendedParameterGroup,
                        iLanguage,
                        Loc.translate("smartnames.formattingoptions.label.language")));
                iCustomPanel.add(new TGC_TParameterContainer(
                        extendedParameterGroup,
                        iCustomDateTimeFormat,
                        Loc.translate("smartnames.formattingoptions.label.customformat")));
                iCustomPanel.add(new TGC_TParameterContainer(
                        extendedParameterGroup,
                        customDateTimeFormatInfoTextArea,
                        null,
                        1));
                iCustomPanel.add(new TGC_TParameterContainer(
                        extendedParameterGroup,
                        iTimeZone,
                        Loc.translate("smartnames.formattingoptions.label.timezone")));

                // Card names equal the InputDateTimeFormat values, so the value is shown as a card
                // directly.
                iDateTimeFormatOptionsCardLayout = new CardLayout();
                iDateTimeFormatOptionsCardPanel = new JPanel(iDateTimeFormatOptionsCardLayout);
                iDateTimeFormatOptionsCardPanel.setOpaque(false);
                iDateTimeFormatOptionsCardPanel.add(iso8601Panel, "ISO8601");
                iDateTimeFormatOptionsCardPanel.add(unixPanel, "UNIX");
                iDateTimeFormatOptionsCardPanel.add(iCustomPanel, "CUSTOM");

                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                setBorder(new EmptyBorder(0,0,0,0));
                add(new TGC_TParameterContainer(extendedParameterGroup, iDateTimeFormat, Loc.translate("smartnames.formattingoptions.label.format")));
                add(iDateTimeFormatOptionsCardPanel);

                // Unlike the main panels, no property change is fired, as this dialog has no
                // preview.
                optionsAdapter.addOptionChangeListener(new OptionChangeHandler());
            }

            /**
             * Input options are not checked; any pattern typed here is accepted.
             */
            public boolean isValidFormattingOptions()
            {
                return true;
            }

            /**
             * Merge: keys missing from the argument keep their default values.
             */
            public void setFormattingOptions(Hashtable<String, Object> aFormattingOptions)
            {
                iFormattingOptions.putAll(aFormattingOptions);
            }

            public Hashtable<String, Object> getFormattingOptions()
            {
                return iFormattingOptions;
            }

            /**
             * Language first, so the custom pattern choices are in that language before the combos
             * update; the card is picked last.
             */
            public void update()
            {
                // update custom datetime format first with new language
                String language = (String)iFormattingOptions.get("InputLanguage");
                iCustomDateTimeFormat.setLanguage(language);

                iDateTimeFormat.update();
                iLanguage.update();
                iCustomDateTimeFormat.update();
                iTimeZone.update();
                updateDateTimeFormatOptionsCardPanel();
            }

            /**
             * The custom card is invalidated as well so that its size is recomputed when the
             * dialog packs.
             */
            public void invalidate()
            {
                // also invalidate the custom card so the dialog size is recomputed on pack
                iCustomPanel.invalidate();
                super.invalidate();
            }

            /**
             * Shows the card named after the current InputDateTimeFormat value.
             */
            private void updateDateTimeFormatOptionsCardPanel()
            {
                String dateTimeFormat = (String)iFormattingOptions.get("InputDateTimeFormat");
                iDateTimeFormatOptionsCardLayout.show(iDateTimeFormatOptionsCardPanel, dateTimeFormat);
            }

            // listeners
            private class OptionChangeHandler implements TGF_IOptionChangeListener
            {
                /**
                 * Same handling as the main date/time panel, on the Input... keys and the card
                 * panel.
                 */
                public void optionChange(TGF_TOptionChangeEvent aEvent)
                {
                    if("InputDateTimeFormat".equals(aEvent.getOptionName()))
                        updateDateTimeFormatOptionsCardPanel();
                    else if("InputLanguage".equals(aEvent.getOptionName()))
                    {
                        // update custom datetime format with new language
                        iCustomDateTimeFormat.setLanguage((String)aEvent.getNewValue());
                        // Refreshes the combo after setLanguage() may have rewritten its value.
                        iCustomDateTimeFormat.update();
                    }
                    else if("InputTimeZone".equals(aEvent.getOptionName()))
                    {
                        // fail-safe: don't update if it's not one of the live choices!
                        if(!aEvent.getNewValue().equals(aEvent.getOldValue()))
                        {
                            // value has actually changed
                            @SuppressWarnings("unchecked")
                            Vector<String> choices = (Vector<String>)iTimeZone.GetChoices()[0];
                            // A typed ID that is not a known zone is undone by putting back the
                            // old value and refreshing the combo.
                            if(choices.indexOf(aEvent.getNewValue())==-1)
                            {
                                // but not in list: keep old value
                                iFormattingOptions.put("InputTimeZone", aEvent.getOldValue());

                                iTimeZone.update();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The Edit Custom Encoding tool dialog.
     * Allows editing custom encoding through Find/Replace pairs.
     */
    private static class CustomEncodingEditDialog extends AbstractFormattingOptionsDialog
    {
        /**
         * The table's preferred viewport width, in pixels.
         */
        private static final int PREFERRED_TABLE_WIDTH = 300;
        /**
         * Rows shown without scrolling; also sizes the viewport height.
         */
        private static final int PREFERRED_NUMBER_OF_ROWS = 5;

        // GUI
        private TGC_TListTable iFindReplacePairsListTable;

        /**
         * The base constructor calls build() and update() on the table passed in, a copy of the
         * text panel's options.
         */
        public CustomEncodingEditDialog(Window aOwner, Hashtable<String, Object> aFormattingOptions)
        {
            super(aOwner,
                    Loc.translate("smartnames.formattingoptions.title.editcustomencoding"),
                    aFormattingOptions
                    );
        }

        /**
         * Called from the base constructor before this class's field initializers run, so fields
         * set here must have no initializer, or it would overwrite them.
         */
        protected void build()
        {
            TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(getFormattingOptions());
            //********************************************************************************************
            //                                ; encoding map table editor
            //********************************************************************************************
            // NOTE: no public parameter support
            iFindReplacePairsListTable = new TGC_TListTable(optionsAdapter, "CustomEncoding", !BG_TSystem.MAC_OS_X);
            // Public parameters are switched off for this table.
            iFindReplacePairsListTable.setAllowPublicParameterSupport(false);
            // Rows can be reordered by dragging inside the table.
            iFindReplacePairsListTable.setInnerDragAndDropEnabled(true);
            iFindReplacePairsListTable.setVisibleRowCount(PREFERRED_NUMBER_OF_ROWS);

            // two columns: find and replace
            iFindReplacePairsListTable.setColumnCount(2);
            // Adding or editing a row opens FindReplacePairEditDialog through this editor.
            iFindReplacePairsListTable.setEditor(new FindReplacePairEditor());
            // New rows are inserted below the selected row.
            iFindReplacePairsListTable.setInsertPolicy(TGC_TListTable.InsertPolicy.INSERT_ROWS_BELOW);
            iFindReplacePairsListTable.setColumnName(0, Loc.translate("smartnames.formattingoptions.column.find"));
            // Each column renders its own key of the pair table: Find in column 0, Replace in
            // column 1.
            iFindReplacePairsListTable.setCellRenderer(0, new BG_TTextTableRenderer(new FindFormatter()));
            iFindReplacePairsListTable.setColumnName(1, Loc.translate("smartnames.formattingoptions.column.replace"));
            iFindReplacePairsListTable.setCellRenderer(1, new BG_TTextTableRenderer(new ReplaceFormatter()));

            // Viewport height is five rows times the row height, e.g. 5 × 18 px gives a 300 × 90
            // px viewport.
            iFindReplacePairsListTable.getTable().setPreferredScrollableViewportSize(new Dimension(PREFERRED_TABLE_WIDTH, PREFERRED_NUMBER_OF_ROWS*iFindReplacePairsListTable.getTable().getRowHeight()));

            JPanel customEncodingPanel = new JPanel(new BorderLayout());
            customEncodingPanel.setOpaque(false);
            customEncodingPanel.add(iFindReplacePairsListTable, BorderLayout.CENTER);

            setContent(customEncodingPanel);
        }

        /**
         * Loads the list from the CustomEncoding option of the table.
         */
        protected void update()
        {
            iFindReplacePairsListTable.update();
        }

        // listeners
        private class FindReplacePairEditor implements TGC_TListTable.Editor
        {
            /**
             * Edits one pair modally; the table gets a new pair when null is passed in, and null
             * back on cancel.
             */
            public Hashtable<String, Object> editValue(Window aOwner, Hashtable<String, Object> aFindReplacePair)
            {
                FindReplacePairEditDialog findReplacePairEditDialog = new FindReplacePairEditDialog(
                        CustomEncodingEditDialog.this,
                        aFindReplacePair);
                findReplacePairEditDialog.setVisible(true);

                return findReplacePairEditDialog.getFindReplacePair();
            }
        }

        // owned dialogs
        private static class FindReplacePairEditDialog extends BG_TOptionDialog
        {
            // internal properties
            private Hashtable<String, Object> iFindReplacePair;

            // GUI
            private TGC_TTextField iFindTextField;
            private TGC_TTextField iReplaceTextField;

            /**
             * A null pair means a new row, which starts with empty Find and Replace strings.
             */
            public FindReplacePairEditDialog(Window aOwner, Hashtable<String, Object> aFindReplacePair)
            {
                super(aOwner, Loc.translate("smartnames.formattingoptions.title.findreplace"));

                // An existing pair is edited in place.
                iFindReplacePair = aFindReplacePair;
                if(iFindReplacePair==null)
                {
                    iFindReplacePair = new Hashtable<String, Object>();
                    iFindReplacePair.put("Find", "");
                    iFindReplacePair.put("Replace", "");
                }

                setModal(true);
                setResizable(false);

                build();
                update();

                pack();

                setMinimumSize(getSize());
                setLocationRelativeTo(null);
            }

            /**
             * The edited pair, or null after cancel.
             */
            public Hashtable<String, Object> getFindReplacePair()
            {
                return iFindReplacePair;
            }

            /**
             * Nulling before the base cancel marks the result as cancelled for editValue().
             */
            public void cancel()
            {
                iFindReplacePair = null;

                super.cancel();
            }

            /**
             * Two text fields bound to the Find and Replace keys of the pair table.
             */
            private void build()
            {
                TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(iFindReplacePair);
                TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);
                //********************************************************************************************
                //                                ; find/replace
                //********************************************************************************************
                iFindTextField = new TGC_TTextField(optionsAdapter, "Find");
                iReplaceTextField = new TGC_TTextField(optionsAdapter, "Replace");

                JPanel findReplacePanel = new JPanel();
                findReplacePanel.setOpaque(false);
                findReplacePanel.setLayout(new BoxLayout(findReplacePanel, BoxLayout.PAGE_AXIS));
                findReplacePanel.add(new TGC_TParameterContainer(parameterGroup, iFindTextField, Loc.translate("smartnames.formattingoptions.label.find"), true));
                findReplacePanel.add(new TGC_TParameterContainer(parameterGroup, iReplaceTextField, Loc.translate("smartnames.formattingoptions.label.replace"), true));

                setContent(findReplacePanel);

                getYesButton().setVisible(true);
                getCancelButton().setVisible(true);
            }

            /**
             * Loads both fields from the pair table.
             */
            private void update()
            {
                iFindTextField.update();
                iReplaceTextField.update();
            }
        }

        // model
        private class FindFormatter implements BG_IFormatter<Hashtable<String, Object>>
        {
            /**
             * Shows the Find string of a pair in column 0.
             */
            public String getString(Hashtable<String, Object> aFindReplacePair)
            {
                return (String)aFindReplacePair.get("Find");
            }
        }

        private class ReplaceFormatter implements BG_IFormatter<Hashtable<String, Object>>
        {
            /**
             * Shows the Replace string of a pair in column 1.
             */
            public String getString(Hashtable<String, Object> aFindReplacePair)
            {
                return (String)aFindReplacePair.get("Replace");
            }
        }
    }

    /**
     * The Convert tool dialog
     */
    private static class ConvertOptionsDialog extends AbstractFormattingOptionsDialog
    {
        /**
         * Category list built once, with names translated on first use, then shared by every
         * dialog.
         */
        private static Vector<UnitCategory> sUnitCategories;

        // GUI
        private TGC_TComboBox iUnitCategory;
        private TGC_TComboBox iFromUnit;
        private TGC_TComboBox iToUnit;

        /**
         * Edits a copy of the number panel's options; the base constructor runs build() and then
         * update().
         */
        public ConvertOptionsDialog(Window aOwner, Hashtable<String, Object> aFormattingOptions)
        {
            super(aOwner,
                    Loc.translate("smartnames.formattingoptions.title.convert"),
                    aFormattingOptions
                    );
        }

        /**
         * Commits the editors before the base yes so the table returned holds what was typed last.
         */
        public void yes()
        {
            BG_TSwingUtilities.commitWindow(this);

            super.yes();
        }

        /**
         * Both unit combos start with all 26 units, so the maximum row counts below are set to 26;
         * update() then narrows them to the chosen category.
         */
        protected void build()
        {
            TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(getFormattingOptions());
            TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);
            //********************************************************************************************
            //                                ; convert
            //********************************************************************************************
            // all unit categories
            iUnitCategory = new TGC_TComboBox(optionsAdapter, "ConvertUnitCategory", getUnitCategoriesModel(), getUnitCategoryNames());
            // all units
            iFromUnit = new TGC_TComboBox(optionsAdapter, "ConvertFromUnit", getUnitsModel("ALL"), getUnitNames("ALL"));
            // Public parameters are switched off for both unit combos.
            iFromUnit.setAllowPublicParameterSupport(false);
            iFromUnit.setMaximumRowCount(iFromUnit.getItemCount()); // show all units without scrolling
            iToUnit = new TGC_TComboBox(optionsAdapter, "ConvertToUnit", getUnitsModel("ALL"), getUnitNames("ALL"));
            iToUnit.setAllowPublicParameterSupport(false);
            iToUnit.setMaximumRowCount(iToUnit.getItemCount()); // show all units without scrolling

            JPanel convertPanel = new JPanel();
            convertPanel.setOpaque(false);
            convertPanel.setLayout(new BoxLayout(convertPanel, BoxLayout.PAGE_AXIS));
            convertPanel.add(new TGC_TParameterContainer(parameterGroup, iUnitCategory, Loc.translate("smartnames.formattingoptions.label.convert"), true));
            convertPanel.add(Box.createVerticalStrut(10));
            convertPanel.add(new TGC_TParameterContainer(parameterGroup, iFromUnit, Loc.translate("smartnames.formattingoptions.label.from"), true));
            convertPanel.add(new TGC_TParameterContainer(parameterGroup, iToUnit, Loc.translate("smartnames.formattingoptions.label.to"), true));

            setContent(convertPanel);

            // Reacts to category changes by reloading the unit lists, see OptionChangeHandler.
            optionsAdapter.addOptionChangeListener(new OptionChangeHandler());
        }

        /**
         * Unit lists are narrowed to the category first, so the combos then select their stored
         * units from the right list.
         */
        protected void update()
        {
            updateFromToUnits();
            iUnitCategory.update();
            iFromUnit.update();
            iToUnit.update();
        }

        /**
         * Reloads both unit combos with the units of the stored category; both get the same list.
         */
        private void updateFromToUnits()
        {
            // set units
            String unitCategory = (String)getFormattingOptions().get("ConvertUnitCategory");
            Vector<String> unitsModel = getUnitsModel(unitCategory);
            String[] unitNames = getUnitNames(unitCategory);
            iFromUnit.SetChoices(unitsModel, unitNames);
            iToUnit.SetChoices(unitsModel, unitNames);
        }

        /**
         * Category IDs in the sorted order, matching getUnitCategoryNames() by position.
         */
        private Vector<String> getUnitCategoriesModel()
        {
            Vector<UnitCategory> unitCategories = getUnitCategories();
            Vector<String> unitCategoriesModel = new Vector<String>(unitCategories.size());
            for(UnitCategory unitCategory:unitCategories)
                unitCategoriesModel.add(unitCategory.getID());
            return unitCategoriesModel;
        }

        private String[] getUnitCategoryNames()
        {
            Vector<UnitCategory> unitCategories = getUnitCategories();
            String[] unitCategoryNames = new String[unitCategories.size()];
            for(int i=0;i<unitCategories.size();i++)
                unitCategoryNames[i] = unitCategories.get(i).getName();
            return unitCategoryNames;
        }

        /**
         * Five categories sorted by their localized names, so the combo order depends on the
         * language.
         */
        private static Vector<UnitCategory> getUnitCategories()
        {
            if(sUnitCategories==null)
            {
                sUnitCategories = new Vector<UnitCategory>();
                sUnitCategories.add(new UnitCategory("LENGTH", Loc.translate("smartnames.formattingoptions.choice.length")));
                sUnitCategories.add(new UnitCategory("TIME", Loc.translate("smartnames.formattingoptions.choice.time")));
                sUnitCategories.add(new UnitCategory("ANGLE", Loc.translate("smartnames.formattingoptions.choice.angle")));
                sUnitCategories.add(new UnitCategory("FILESIZE", Loc.translate("smartnames.formattingoptions.choice.filesize")));
                sUnitCategories.add(new UnitCategory("RESOLUTION", Loc.translate("smartnames.formattingoptions.choice.resolution")));
                // sort on resolved name
                Collections.sort(sUnitCategories, new UnitCategoryComparator());
            }

            return sUnitCategories;
        }

        /**
         * Option values are the UCUM symbols of the units, in the order of getUnits().
         */
        private Vector<String> getUnitsModel(String aUnitCategory)
        {
            UnitFormatSymbols unitFormatSymbols = UnitFormatSymbols.getUCUMInstance();
            Vector<Unit> units = getUnits(aUnitCategory);
            Vector<String> unitsModel = new Vector<String>(units.size());
            for(Unit unit:units)
                unitsModel.add(unitFormatSymbols.getSymbol(unit));
            return unitsModel;
        }

        /**
         * Display names are localized with a key built from each unit's string form.
         */
        private String[] getUnitNames(String aUnitCategory)
        {
            Vector<Unit> units = getUnits(aUnitCategory);
            String[] unitNames = new String[units.size()];
            for(int i=0;i<units.size();i++)
                unitNames[i] = Loc.translate("smartnames.formattingoptions.choice."+units.get(i));
            return unitNames;
        }

        /**
         * Units per category, in fixed order: LENGTH 7, TIME 6, ANGLE 2, FILESIZE 5, RESOLUTION 6;
         * "ALL" joins every group in this order, 26 units.
         */
        private Vector<Unit> getUnits(String aUnitCategory)
        {
            Vector<Unit> unitsModel = new Vector<Unit>();
            if("ALL".equals(aUnitCategory)||"LENGTH".equals(aUnitCategory))
            {
                unitsModel.add(Unit.getMillimeterUnit());
                unitsModel.add(Unit.getCentimeterUnit());
                unitsModel.add(Unit.getDecimeterUnit());
                unitsModel.add(Unit.getMeterUnit());
                unitsModel.add(Unit.getInchUnit());
                unitsModel.add(Unit.getMilUnit());
                unitsModel.add(Unit.getPointUnit());
            }
            if("ALL".equals(aUnitCategory)||"TIME".equals(aUnitCategory))
            {
                unitsModel.add(Unit.getMillisecondUnit());
                unitsModel.add(Unit.getSecondUnit());
                unitsModel.add(Unit.getMinuteUnit());
                unitsModel.add(Unit.getHourUnit());
                unitsModel.add(Unit.getDayUnit());
                unitsModel.add(Unit.getWeekUnit());
            }
            if("ALL".equals(aUnitCategory)||"ANGLE".equals(aUnitCategory))
            {
                unitsModel.add(Unit.getRadianUnit());
                unitsModel.add(Unit.getDegreeUnit());
            }
            if("ALL".equals(aUnitCategory)||"FILESIZE".equals(aUnitCategory))
            {
                unitsModel.add(Unit.getByteUnit());
                unitsModel.add(Unit.getKilobyteUnit());
                unitsModel.add(Unit.getMegabyteUnit());
                unitsModel.add(Unit.getGigabyteUnit());
                unitsModel.add(Unit.getTerabyteUnit());
            }
            if("ALL".equals(aUnitCategory)||"RESOLUTION".equals(aUnitCategory))
            {
                unitsModel.add(Unit.getPixelsPerInchUnit());
                unitsModel.add(Unit.getPixelsPerMillimeterUnit());
                unitsModel.add(Unit.getPixelsPerCentimeterUnit());
                unitsModel.add(Unit.getLinesPerInchUnit());
                unitsModel.add(Unit.getLinesPerMillimeterUnit());
                unitsModel.add(Unit.getLinesPerCentimeterUnit());
            }
            return unitsModel;
        }

        // compare UnitCategories
        private static class UnitCategoryComparator implements Comparator<UnitCategory>
        {
            /**
             * Orders by localized name with String.compareTo, which compares character codes
             * rather than using locale collation.
             */
            public int compare(UnitCategory aUnitCategory1, UnitCategory aUnitCategory2)
            {
                return aUnitCategory1.getName().compareTo(aUnitCategory2.getName());
            }
        }

        // model
        private static class UnitCategory
        {
            // values
            private String iID;
            private String iName;

            /**
             * Pairs a category ID, stored in the option, with its localized display name.
             */
            public UnitCategory(String aID, String aName)
            {
                iID = aID;
                iName = aName;
            }

            public String getID()
            {
                return iID;
            }

            public String getName()
            {
                return iName;
            }
        }

        // listeners
        private class OptionChangeHandler implements TGF_IOptionChangeListener
        {
            /**
             * A category change reloads both unit lists; the target then moves to the second
             * entry, e.g. for LENGTH from millimetre to centimetre, unless the list has only one
             * unit.
             */
            public void optionChange(TGF_TOptionChangeEvent aEvent)
            {
                if("ConvertUnitCategory".equals(aEvent.getOptionName()))
                {
                    updateFromToUnits();
                    // select the second unit as target after a category change
                    if(iToUnit.getItemCount()>1)
                        iToUnit.setSelectedIndex(1);
                }
            }
        }
    }

    /**
     * Modal base for the nested tool dialogs: edits the given table in place and returns it from
     * getFormattingOptions(), or null after cancel.
     */
    private static abstract class AbstractFormattingOptionsDialog extends BG_TOptionDialog
    {
        // internal properties
        private Hashtable<String, Object> iFormattingOptions;

        /**
         * Fixed order: build() creates the controls, the buttons are shown, pack() sizes the
         * dialog, and update() loads the controls; subclasses must not need their own fields
         * initialised before build().
         */
        public AbstractFormattingOptionsDialog(Window aOwner, String aTitle, Hashtable<String, Object> aFormattingOptions)
        {
            super(aOwner, aTitle);

            iFormattingOptions = aFormattingOptions;

            setModal(true);
            setResizable(false);

            build();

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            pack();

            // The packed size becomes the minimum, and a null argument centres the dialog on the
            // screen.
            setMinimumSize(getSize());
            setLocationRelativeTo(null);

            update();
        }

        public Hashtable<String, Object> getFormattingOptions()
        {
            return iFormattingOptions;
        }

        /**
         * Nulling the table tells callers to skip the merge, as they only merge a non-null result.
         */
        public void cancel()
        {
            iFormattingOptions = null;

            super.cancel();
        }

        protected abstract void build();

        protected abstract void update();
    }

    // listeners
    private class FormattingOptionsChangeHandler implements PropertyChangeListener
    {
        /**
         * Each panel change asks for a resolve; resolve() folds changes arriving while a thread is
         * busy into one pending resolve.
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            // (re)resolve
            resolve();
        }
    }

    // threads
    private class Resolver implements Runnable
    {
        /**
         * Same table as the dialog's definition, read on the resolver thread.
         */
        private Hashtable<String, Object> iDefinition;

        public Resolver(Hashtable<String, Object> aDefinition)
        {
            iDefinition = aDefinition;
        }

        /**
         * Runs on its own thread; the result, or the message of a runtime exception, is handed to
         * the event thread by setResultLater().
         */
        public void run()
        {
            // Without a template nothing is resolved and no result is posted.
            if(iTemplate==null)
                return;

            try
            {
                setResultLater(getResolvedValue());
            }
            catch(RuntimeException e)
            {
                // String.valueOf turns a null message into the text "null" instead of failing.
                setResultLater(String.valueOf(e.getMessage()));
            }
        }

        /**
         * Defines the definition under a temporary name, resolves a tag that refers to it and
         * removes the name again.
         */
        private String getResolvedValue()
        {
            defineTemplate(iTemplate, "TNameConfigExample", iDefinition);
            try
            {
                return iTemplate.Resolve("<TNameConfigExample/>");
            }
            finally
            {
                // Removal happens in finally, so a failing resolve does not leave the temporary
                // name defined.
                iTemplate.UnDefine("TNameConfigExample");
            }
        }

        /**
         * Wraps each definition entry, including the FormattingOptions table, in its own BG_TTree
         * node under its key, and defines the resulting tree under the given name.
         */
        private void defineTemplate(T_TName aTemplate, String aName, Hashtable<String, Object> aDefinition)
        {
            BG_TTree bgTTree = new BG_TTree();
            for(Map.Entry<String, Object> smartNamePartParameterEntry:aDefinition.entrySet())
            {
                String optionName = smartNamePartParameterEntry.getKey();
                Object optionValue = smartNamePartParameterEntry.getValue();

                bgTTree.Add(optionName, new BG_TTree(optionValue));
            }
            aTemplate.Define(aName, bgTTree);
        }

        /**
         * Posts the result to the event thread, where the dialog's fields and Swing components are
         * updated.
         */
        private void setResultLater(final String aResult)
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    iResultPanel.setResult(aResult);

                    // Packs again because a longer or shorter result can change the preview's
                    // size.
                    pack(); // the result can change the dialog size

                    // Clearing the thread reference first lets the resolve() call below start a
                    // new thread instead of just setting the flag again.
                    iResolverThread = null;

                    // A request that came in while this thread ran is served now, with the options
                    // current at this moment.
                    if(iResolvePending)
                    {
                        // something changed while we were resolving: resolve again!
                        iResolvePending = false;
                        resolve();
                    }
                }
            });
        }
    }
}
