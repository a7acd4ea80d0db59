/*
 * Wraps an editable TGC_TAutomaticDGCComboBox in a panel whose list cells and edit area are
 * smart-name text fields sharing one SN_TModel, together with an SN_TButton bound to that same
 * model. The model's template name comes either from the caller or from the config server, and
 * SetJID merges the chosen job's parameters into it. Edits are committed only when the editor
 * component loses focus: the edited text becomes the combo selection, which is then written into
 * the options model under the combo's option name. The nested Publishable plugs the panel into the
 * publish framework and builds an Editor around a fresh copy of the panel that holds only this
 * option.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxCompleter;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class TGC_TAutomaticDGCComboBox_SNenabled
    extends JPanel
{
    private static final long serialVersionUID = 1L;
    /**
     * Shared by the renderer, the editor and the smart-name button, so changing its template name
     * through setTemplate or SetJID affects all three at once.
     */
    private SN_TModel iSNModel;

    /**
     * The same instance is returned for every row of the drop-down list, so each call must reset
     * its text and its colours.
     */
    private static class SingleCurveDGCCellRenderer
        extends SN_TTextField
        implements ListCellRenderer
    {
        private static final long serialVersionUID = 1L;
        /**
         * Null when the "none" display is off; otherwise it holds the placeholder shown for empty
         * or non-string values.
         */
        private String iNoneKey;

        public SingleCurveDGCCellRenderer(SN_TModel aModel, boolean aShowNone) {
            super(aModel, true);
            if (aShowNone) {
                iNoneKey = "<" + Loc.translate("applications.none") + ">";
            } else {
                iNoneKey = null;
            }
            // Pads the cell with the look-and-feel text field margin so the list text lines up
            // with the edit area.
            setBorder(new EmptyBorder((Insets) UIManager.get("TextField.margin")));
        }

        /*
         * Shows the value as smart-name text; empty or non-string values show the "none" text when enabled.
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object objValue, int index, boolean isSelected, boolean cellHasFocus)
        {
            // With "none" off, null shows as empty text and anything else as its toString(). With
            // it on, "" and any non-String (including null) show the placeholder, and "abc" shows
            // as "abc".
            if (iNoneKey == null) {
                setText(objValue == null ? "" : objValue.toString());
            } else if (objValue instanceof String) {
                if (((String) objValue).length() <= 0) {
                    setText(iNoneKey);
                } else {
                    setText((String) objValue);
                }
            } else {
                setText(iNoneKey);
            }
            // The colours are set on every call because the shared instance would otherwise keep
            // the selection colours of the previously painted row.
            setBackground(isSelected ? getSelectionColor() : Color.white);
            setForeground(isSelected ? getSelectedTextColor() : Color.black);
            return this;
        }
    }

    /**
     * The combo box embeds the scroll pane returned by getEditorComponent, not the text field
     * itself, so key bindings and the enabled state are handled on both.
     */
    private static class SingleCurveDGCCellEditor
        extends SN_TTextField
        implements ComboBoxEditor
    {
        private static final long serialVersionUID = 1L;
        private String iNoneKey;
        private JScrollPane iScroll;

        public SingleCurveDGCCellEditor(SN_TModel aModel, boolean aShowNone) {
            super(aModel, true);
            if (aShowNone) {
                iNoneKey = "<" + Loc.translate("applications.none") + ">";
            } else {
                iNoneKey = null;
            }
            // The margin border is applied only when not running on macOS; there the field keeps
            // its default border.
            if (!BG_TUtils.RunningOnMacX()) {
                setBorder(new EmptyBorder((Insets) UIManager.get("TextField.margin")));
            }
            iScroll = GetScrollPane();
            // SN-Field Scroll Pane
            {
                // Binding up/down and keypad up/down to "nop" in the scroll pane's ancestor map
                // and in the field's focused map shadows the default arrow bindings those maps
                // would otherwise use.
                InputMap lMap = iScroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
                lMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "nop");
                lMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), "nop");
                lMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "nop");
                lMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), "nop");
            }
            // SN-Field SN_TTextField's ItemEditor
            {
                InputMap lMap = getInputMap(WHEN_FOCUSED);
                lMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "nop");
                lMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), "nop");
                lMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "nop");
                lMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), "nop");
            }
            // Editor Scroll Pane
            iScroll.addPropertyChangeListener("enabled", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent aEvt)
                {
                    // Both the property name and the Boolean type are checked before unboxing, so
                    // an event with any other value is ignored.
                    if ("enabled".equals(aEvt.getPropertyName()) && aEvt.getNewValue() instanceof Boolean) {
                        setEnabled(((Boolean) aEvt.getNewValue()).booleanValue());
                    }
                }
            });
        }

        /**
         * Listeners registered by the combo box are dropped, so this editor never fires editor
         * actions; the value is committed by FL1 on focus loss instead.
         */
        @Override
        public void addActionListener(ActionListener l)
        {
            // Do nothing
        }

        @Override
        public Component getEditorComponent()
        {
            return iScroll;
        }

        @Override
        public Object getItem()
        {
            // FL1 copies this value into the combo selection, so what gets stored comes from
            // getModelString(), not from the text that setItem displays.
            return getModelString();
        }

        @Override
        public void removeActionListener(ActionListener l)
        {
            // Do nothing
        }

        @Override
        public void selectAll()
        {
            // Do nothing
        }

        @Override
        public void setItem(Object anObject)
        {
            // Uses the same mapping as the renderer, so the edit area and the list show a given
            // value identically.
            if (iNoneKey == null) {
                if (anObject == null) {
                    setText("");
                } else {
                    setText(anObject.toString());
                }
            } else if (anObject instanceof String) {
                if (((String) anObject).length() <= 0) {
                    setText(iNoneKey);
                } else {
                    setText((String) anObject);
                }
            } else {
                setText(iNoneKey);
            }
            // The viewport reset is queued on the event thread so it runs after the text change is
            // handled, and a long name is shown from its start.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    iScroll.getViewport().setViewPosition(new Point(0, 0));
                }
            });
        }
    }

    /**
     * Every public accessor delegates to this combo box, and it is nulled by BGFree.
     */
    private TGC_TAutomaticDGCComboBox iCmb;
    private SingleCurveDGCCellRenderer iRenderer;
    private SingleCurveDGCCellEditor iEditor;
    private BG_TComboBoxCompleter iComboBoxCompleter;
    /**
     * The last job id passed to SetJID, used to skip repeated calls with the same id.
     */
    private String iJID;
    /**
     * The parameters merged into the template name for iJID, kept so they can be removed from it
     * again when the job changes.
     */
    private J_TJobParamWrapper[] iCurrentJobParams = null;
    /**
     * Receives all publish-framework calls made on this panel.
     */
    private Publishable iPublishable;
    private SN_TButton iSNButton;

    /**
     * Publish aware DGC chooser which is capable of displaying information as Template names.
     * The template name is built from the config server.
     */
    @Deprecated
    public TGC_TAutomaticDGCComboBox_SNenabled(TGF_IOptions aOPTIONS_Curveset, String aPath)
    {
        // Each call builds a new template name from the config server through buildTName.
        this(aOPTIONS_Curveset, aPath, buildTName());
    }

    /**
     * publish aware DGC chooser which is capable of displaying information as Template names
     */
    public TGC_TAutomaticDGCComboBox_SNenabled(TGF_IOptions aOPTIONS_Curveset, String aPath, T_TName aTName)
    {
        iSNModel = new SN_TModel();
        iSNModel.SetURLAllowed(false);
        // A null template name leaves the model's own template untouched.
        if (aTName != null) {
            iSNModel.SetTName(aTName);
        }
        // The "none" placeholder is turned off here, so empty values show as empty text in both
        // the list and the editor.
        Build(aPath, aOPTIONS_Curveset, false);
        // Created after Build, so iCmb already exists by the time the publish methods reach it
        // through the getters.
        iPublishable = new Publishable(this);
    }

    public void setTemplate(T_TName aTName)
    {
        // A later SetJID still strips the old job parameters from, and merges the new ones into,
        // whatever template the model holds at that point.
        iSNModel.SetTName(aTName, false);
    }

    /**
     * support for publish framework, override to return an instance of your editor component class if you have subclassed
     * this component.
     */
    protected TGC_TAutomaticDGCComboBox_SNenabled createEditorComponent(TGF_IOptions aOptions, String aOptionPath)
    {
        // Subclasses must override this method; otherwise the call throws a RuntimeException
        // naming the subclass. For example, a subclass Foo that does not override it gets an
        // exception mentioning Foo twice.
        if (!(getClass().equals(com.ralletor.bg.core.server.ui.tgc.TGC_TAutomaticDGCComboBox_SNenabled.class))) {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName()
                + ". Please override createEditorComponent() for " + getClass().getSimpleName());
        }
        // The two-argument constructor is used, so the copy builds its own template name from the
        // config server instead of reusing this panel's.
        return new com.ralletor.bg.core.server.ui.tgc.TGC_TAutomaticDGCComboBox_SNenabled(aOptions, aOptionPath);
    }

    /** supports publishing framework: returns whether public parameter support is allowed */
    public boolean getAllowPublicParameterSupport()
    {
        return iPublishable.getAllowPublicParameterSupport();
    }

    /** supports publishing framework: returns displayed parameter name, if any */
    public String getDisplayName()
    {
        return iPublishable.getDisplayName();
    }

    /** supports publishing framework: sets whether public parameter support is allowed */
    public void setAllowPublicParameterSupport(boolean aSupport)
    {
        iPublishable.setAllowPublicParameterSupport(aSupport);
    }

    /** supports publishing framework: sets the String name of this parameter, if any */
    public void setDisplayName(String aName)
    {
        iPublishable.setDisplayName(aName);
    }

    /**
     * for public parameter support, returns the option name associated with this component. May return null if this component
     * is not associated with an option name.
     */
    public String getOptionName()
    {
        return iCmb.getOptionName();
    }

    /**
     * for public parameter support, returns the options model of the underlying combo box.
     */
    public TGF_IOptions getOptionsModel()
    {
        return iCmb.getOptionsModel();
    }

    // --------------------------------------------------------------------------------------------------------------------
    private static T_TName buildTName()
    {
        // fill the template name from the server tree and the task template names
        T_TName lTName = new T_TName();
        // Any failure is only printed, and the possibly partly filled or empty T_TName is
        // returned, so construction goes on without the config server.
        try {
            CFS_TProxy lCFS = Finder.getConfigServer();
            String lServerName = lCFS.GetServerTreeName().toLowerCase();
            T_TCFS.FillTempl(lTName, lCFS, lServerName, null, null, null);
            // The first pass fills the template from the server tree itself; this second pass adds
            // the "TaskTemplateNames" entries under "batchbrix.marks".
            T_TCFS.FillTempl(lTName, lCFS, lServerName, "TaskTemplateNames", "batchbrix.marks", null);
            lCFS = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return lTName;
    }

    public void SetJID(String aJID)
    {
        // Returns early when the id is unchanged, including null to null. For example, calling
        // SetJID("A") twice makes the second call return before any server call.
        if (aJID == null) {
            if (iJID == null) {
                return;
            }
        } else if (iJID != null) {
            if (aJID.equals(iJID)) {
                return;
            }
        }
        // The template is edited in place and handed back to the model at the end, so the model
        // picks up the change.
        T_TName lTName = iSNModel.GetTName();
        iJID = aJID;
        // The previous job's parameters are removed first, so parameters from different jobs do
        // not pile up in the template.
        if (iCurrentJobParams != null) {
            J_TProxy.UnJPFromTName(iCurrentJobParams, lTName);
        }
        if (iJID == null) {
            iCurrentJobParams = null;
        } else {
            // On failure a localized error is shown, and the template ends up with no job
            // parameters at all.
            try {
                iCurrentJobParams = Finder.getJobServer().GetJobParameters(iJID);
            } catch (Exception e) {
                e.printStackTrace();
                Msg.error(this, Loc.translate("cp.err.jobparams", e.getMessage()), new Object[0]);
                iCurrentJobParams = null;
            }
        }
        if (iCurrentJobParams != null) {
            J_TProxy.JP2TName(iCurrentJobParams, lTName);
        }
        iSNModel.SetTName(lTName);
    }

    // --------------------------------------------------------------------------------------------------------------------
    private void Build(String aPath, TGF_IOptions aOptions, boolean aShowNone)
    {
        // The combo must be editable so that the custom editor set below is shown and used.
        iCmb = new TGC_TAutomaticDGCComboBox(aOptions, aPath);
        iCmb.setEditable(true);
        // Disabled on the inner combo because this panel publishes itself through iPublishable.
        iCmb.setAllowPublicParameterSupport(false);
        iRenderer = new SingleCurveDGCCellRenderer(iSNModel, aShowNone);
        iSNButton = new SN_TButton(iSNModel, false);
        // The button is registered with both the renderer and the editor field, the two views of
        // the shared model.
        iSNButton.RegisterTextField(iRenderer);
        iEditor = new SingleCurveDGCCellEditor(iSNModel, aShowNone);
        // F5 in the focused editor runs AutomaticDGCActionListener1, which refreshes the combo box
        // and then calls recall().
        iEditor.registerKeyboardAction(new AutomaticDGCActionListener1(),
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
            WHEN_FOCUSED);
        iSNButton.RegisterTextField(iEditor);
        iCmb.setRenderer(iRenderer);
        iCmb.setEditor(iEditor);
        iComboBoxCompleter = new BG_TComboBoxCompleter(iCmb);
        // This must come after setEditor, since setMyFocusList looks up the editor component
        // (iScroll) from the combo box.
        setMyFocusList(new FL1());
        setLayout(new GridBagLayout());
        GridBagConstraints lGbc = new GridBagConstraints();
        {
            // A single grid cell that stretches the combo box horizontally across the panel.
            lGbc.gridx = 0;
            lGbc.gridy = 0;
            lGbc.anchor = GridBagConstraints.WEST;
            lGbc.fill = GridBagConstraints.HORIZONTAL;
            lGbc.insets = new Insets(0, 0, 0, 0);
            lGbc.weightx = 1;
            add(iCmb, lGbc);
        }
    }

    // --------------------------------------------------------------------------------------------------------------------
    private void setMyFocusList(FocusListener aFocusListener)
    {
        // Errors are printed and not thrown, so a combo box without an editor simply gets no focus
        // listener.
        try {
            ComboBoxEditor lEditor = iCmb.getEditor();
            Component lEC = lEditor != null ? lEditor.getEditorComponent() : null;
            if (lEC != null) {
                lEC.addFocusListener(aFocusListener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // --------------------------------------------------------------------------------------------------------------------
    private class AutomaticDGCActionListener1
        implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent aArg0)
        {
            iCmb.update();
            iCmb.recall();
        }
    }

    // --------------------------------------------------------------------------------------------------------------------
    private class FL1
        extends FocusAdapter
    {
        // --------------------------------------------------------------------------------------------------------------------
        @Override
        public void focusLost(FocusEvent aArg0)
        {
            try {
                // The order matters: the editor item becomes the selection first, so
                // getSelectedItem() then returns the edited value that is written to the options
                // model.
                ComboBoxEditor lEditor = iCmb.getEditor();
                if (lEditor != null) {
                    iCmb.setSelectedItem(lEditor.getItem());
                }
                getOptionsModel().setOption(getOptionName(), iCmb.getSelectedItem());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------------------
    public void update()
    {
        iCmb.update();
    }

    public ComboBoxModel getModel()
    {
        return iCmb.getModel();
    }

    // ----------------------------------------------------------------------------------------------------------------
    public void BGFree()
    {
        try {
            // After this call the panel must not be used, because its methods forward to iCmb and
            // iSNButton, which are now null.
            iComboBoxCompleter.dispose();
            iComboBoxCompleter = null;
            iSNModel = null;
            iSNButton.BGFree();
            iSNButton = null;
            iRenderer = null;
            iEditor = null;
            iCmb = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setSelectedItem(String string)
    {
        iCmb.setSelectedItem(string);
    }

    public void setSelectedIndex(int index)
    {
        iCmb.setSelectedIndex(index);
    }

    @Override
    public void setEnabled(boolean aEnabled)
    {
        // Only the combo box and the button are switched; super.setEnabled is not called, so the
        // panel's own enabled flag stays as it was.
        iCmb.setEnabled(aEnabled);
        iSNButton.setEnabled(aEnabled);
    }

    // ----------------------------------------------------------------------------------------------------------------
    private static class Publishable
        extends TGFS_TAbstractPublishable
    {
        /**
         * This value is passed under key "P1" in the type info options.
         */
        private static short sDGCResourceType = 7;

        public Publishable(TGC_TAutomaticDGCComboBox_SNenabled aComp)
        {
            super(aComp);
        }

        @Override
        protected AT_ITypeInfo createTypeInfo()
        {
            // create the DGC options to pass to the AT_TRPCType
            Hashtable lDGCOptions = new Hashtable();
            lDGCOptions.put("P1", new Short(sDGCResourceType));
            lDGCOptions.put("P2", Boolean.TRUE);
            lDGCOptions.put("P3", Boolean.FALSE);
            // create the AT_TRPCType
            AT_TRPCType lType = new AT_TRPCType("DGCServer",
                "List",
                lDGCOptions);
            lType.setAddNone(true);
            return lType;
        }

        @Override
        protected void addPublicParameterMouseListener(MouseListener aListener)
        {
            // The listener is also added to the combo box, to each of its direct child components
            // at this moment, and to the smart-name button.
            super.addPublicParameterMouseListener(aListener);
            // also listen on the combo box, its child components and the smart-name button
            TGC_TAutomaticDGCComboBox_SNenabled lEd = (TGC_TAutomaticDGCComboBox_SNenabled) getComponent();
            lEd.iCmb.addMouseListener(aListener);
            Component lContents[] = lEd.iCmb.getComponents();
            for (Component lObj : lContents) {
                lObj.addMouseListener(aListener);
            }
            lEd.iSNButton.addMouseListener(aListener);
        }

        @Override
        protected void removePublicParameterMouseListener(MouseListener aListener)
        {
            TGC_TAutomaticDGCComboBox_SNenabled lEd = (TGC_TAutomaticDGCComboBox_SNenabled) getComponent();
            // Mirrors the add step over the combo box's current children before the superclass
            // removes its own registration.
            Component lContents[] = lEd.iCmb.getComponents();
            for (Component lObj : lContents) {
                lObj.removeMouseListener(aListener);
            }
            lEd.iCmb.removeMouseListener(aListener);
            lEd.iSNButton.removeMouseListener(aListener);
            super.removePublicParameterMouseListener(aListener);
        }

        /** return the option name associated with the component being published */
        @Override
        public String getOptionName()
        {
            return ((com.ralletor.bg.core.server.ui.tgc.TGC_TAutomaticDGCComboBox_SNenabled) getComponent()).getOptionName();
        }

        /** return the public parameters model of the component being published */
        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            com.ralletor.bg.core.server.ui.tgc.TGC_TAutomaticDGCComboBox_SNenabled lComp = (com.ralletor.bg.core.server.ui.tgc.TGC_TAutomaticDGCComboBox_SNenabled) getComponent();
            // Returns null when the combo box has no options model.
            return lComp.getOptionsModel() == null ? null : lComp.getOptionsModel().getPublicParametersModel();
        }

        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            TGC_TAutomaticDGCComboBox_SNenabled dtc_s = (TGC_TAutomaticDGCComboBox_SNenabled) getComponent();
            // create an option model with only the specific option
            TGF_IOptions options = new TGF_TSimpleOptionsModel();
            // The new options model holds only this option's current value, so the editor copy
            // cannot change any other option.
            options.setOption(getOptionName(), dtc_s.getOptionsModel().getOption(getOptionName()));
            // always create a new instance of the component...
            TGC_TAutomaticDGCComboBox_SNenabled dtc = dtc_s.createEditorComponent(options, dtc_s.getOptionName());
            dtc.update();
            return new Editor(dtc);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    private static class Editor
        extends TGFS_TAbstractPublishableEditor
    {
        private static final long serialVersionUID = 1L;

        public Editor(TGC_TAutomaticDGCComboBox_SNenabled aComp)
        {
            super(aComp);
        }

        @Override
        protected Object launch()
        {
            TGC_TAutomaticDGCComboBox_SNenabled lComp = (TGC_TAutomaticDGCComboBox_SNenabled) getEditorComponent();
            // Reads the current value from the editor copy's single-option model.
            return lComp.getOptionsModel().getOption(lComp.getOptionName());
        }

        @Override
        protected void update(Object aValue)
        {
            TGC_TAutomaticDGCComboBox_SNenabled lComp = (TGC_TAutomaticDGCComboBox_SNenabled) getEditorComponent();
            // Writes the value into the copy's model and then refreshes its combo box so the
            // change is shown.
            lComp.getOptionsModel().setOption(lComp.getOptionName(), aValue);
            lComp.update();
        }
    }
}
