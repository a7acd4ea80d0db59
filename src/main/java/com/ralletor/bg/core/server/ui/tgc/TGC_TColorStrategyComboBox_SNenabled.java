/*
 * Wraps a colour strategy combo box in a panel and makes it editable through smart-name text
 * fields for both the list cells and the editor, all sharing one SN_TModel with an SN_TButton. The
 * constructor fills the model's template names from the options model or from the config server.
 * Build then picks one of three combo types from the option name and constraint and wires up the
 * renderer, the editor, a completer and a focus listener. That listener writes the edited text
 * back into the option when focus leaves. SetJID layers a job's parameters onto the template
 * names, and a static Publishable exposes the option as smart text and edits it on a temporary
 * copy of the panel.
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
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxCompleter;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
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

import javax.swing.ComboBoxEditor;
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

/**
 * Panel holding an editable colour strategy combo box whose renderer and editor
 * support smart names.
 */
public class TGC_TColorStrategyComboBox_SNenabled extends JPanel implements BG_IFreeable
{
    /**
     * One smart-name model shared by the renderer, the editor and the button, so a template change
     * reaches all three.
     */
    private SN_TModel iSNModel;
    private SN_TButton iSNButton;
    /**
     * Inner combo that holds the list and the option binding; most public methods of the panel
     * simply delegate to it.
     */
    private TGC_TColorStrategyComboBox iCmb;
    private ColorStrategyCellRenderer iRenderer;
    private ColorStrategyCellEditor iEditor;

    /**
     * The same text field instance is returned for every list cell and is only given new text and
     * colours for each one.
     */
    private static class ColorStrategyCellRenderer extends SN_TTextField implements ListCellRenderer
    {
        public ColorStrategyCellRenderer(SN_TModel theModel)
        {
            super(theModel, true);
            setBorder(new EmptyBorder(((Insets)UIManager.get("TextField.margin"))));
        }
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // A null list entry makes toString throw here.
            setText(value.toString());
            // Unselected cells always use white and black rather than the list's own colours.
            setBackground(isSelected ? getSelectionColor() : Color.white);
            setForeground(isSelected ? getSelectedTextColor() : Color.black);
            return this;
        }
    }

    private static class ColorStrategyCellEditor extends SN_TTextField implements ComboBoxEditor
    {
        private JScrollPane iScroll;
        public ColorStrategyCellEditor(SN_TModel theModel)
        {
            super(theModel, true);
            if (!BG_TUtils.RunningOnMacX())
            {
                /*
                 * The extra text field margin is not applied on a Mac.
                 */
                setBorder(new EmptyBorder(((Insets)UIManager.get("TextField.margin"))));
            }
            /*
             * The editor is a text field with a scroll pane around it.
             * The scroll pane is what is returned by getEditorComponent().
             */
            iScroll = GetScrollPane();

            /*
             * Scrolling the text field with cursor keys is not allowed.
             */
            InputMap inputMap = iScroll.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "nop");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), "nop");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "nop");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), "nop");

            // The field gets the same bindings because, while it holds focus, its WHEN_FOCUSED map
            // is checked before any ancestor map, so its own up and down bindings would otherwise
            // still run.
            inputMap = getInputMap(WHEN_FOCUSED);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "nop");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), "nop");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "nop");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), "nop");

            // The combo enables or disables the component returned by getEditorComponent, which is
            // the scroll pane; this listener passes that state on to the text field inside it.
            iScroll.addPropertyChangeListener("enabled", new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if ("enabled".equals(evt.getPropertyName()) && evt.getNewValue() instanceof Boolean)
                    {
                        setEnabled((Boolean)(evt.getNewValue()));
                    }
                }
            });
        }

        public Component getEditorComponent()
        {
            return iScroll;
        }

        public Object getItem()
        {
            // The combo receives the smart-name model string, not the field's raw text.
            return getModelString();
        }

        public void setItem(Object anObject)
        {
            if (anObject == null)
            {
                setText("");
            }
            else
            {
                setText(anObject.toString());
            }
            /*
             * Scroll to the beginning of the text field
             * when editing starts.
             */
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    iScroll.getViewport().setViewPosition(new Point(0, 0));
                }
            });
        }

        public void selectAll()
        {
            /*
             * The contents of the editor are intentionally not selected.
             */
        }

        /**
         * Since no action listeners are kept, the combo gets no action events from this editor;
         * the typed value reaches the option through FL1 when focus is lost.
         */
        public void addActionListener(ActionListener l)
        {
            /*
             * Action listener registration is intentionally ignored.
             */
        }

        public void removeActionListener(ActionListener l)
        {
            /*
             * Action listener de-registration is intentionally ignored.
             */
        }
    }; // end of class ColorStrategyCellEditor

    /**
     * Parameters of the job in iJID that are currently merged into the template names; null
     * whenever iJID is null or fetching them failed.
     */
    private J_TJobParamWrapper[] iCurrentJobParams = null;

    private String iJID;

    /**
     * Publishes this panel as a smart-text public parameter; set to null by BGFree.
     */
    private Publishable iPublishable;

    private BG_TComboBoxCompleter iComboBoxCompleter;

    public TGC_TColorStrategyComboBox_SNenabled(TGF_IOptions anOptions)
    {
        // "ColorStrategy" with constraint "NO" makes Build create a plain
        // TGC_TColorStrategyComboBox.
        this("ColorStrategy", anOptions, "NO");
    }

    public TGC_TColorStrategyComboBox_SNenabled(TGF_IOptions anOptions, String aConstraint)
    {
        this("ColorStrategy", anOptions, aConstraint);
    }

    public TGC_TColorStrategyComboBox_SNenabled(String anOptionName, TGF_IOptions anOptions)
    {
        this(anOptionName, anOptions, "NO");
    }

    public TGC_TColorStrategyComboBox_SNenabled(String anOptionName, TGF_IOptions anOptions,
            String aConstraint)
    {
        // buildTName is static because it runs in the constructor chain, before any field of this
        // panel is set.
        this(anOptionName, anOptions, aConstraint, buildTName(anOptions));
    }

    public TGC_TColorStrategyComboBox_SNenabled(String anOptionName, TGF_IOptions anOptions,
            String aConstraint, T_TName aTName)
    {
        iSNModel = new SN_TModel();
        iSNModel.SetURLAllowed(false); // This is a popup (not a URL guy)
        // A null TName leaves the model with whatever template names it was created with.
        if (aTName != null)
        {
            iSNModel.SetTName(aTName);
        }

        // Build must follow the model setup, since the renderer, editor and button are all created
        // on iSNModel.
        this.Build(anOptionName, anOptions, aConstraint);
        iPublishable = new Publishable(this);
    }

    public void setTemplate(T_TName aTName)
    {
        iSNModel.SetTName(aTName, false);
    }

    protected TGC_TColorStrategyComboBox_SNenabled createEditorComponent(TGF_IOptions anOptions,
        String anOptionName)
    {
        // A subclass that does not override this would get a plain panel as its editor, so it is
        // refused at once.
        if (!this.getClass().equals(TGC_TColorStrategyComboBox_SNenabled.class))
        {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() +
                ". Please override createEditorComponent() for " + getClass().getSimpleName());
        }
        // The copy goes through the two-argument constructor, so it always gets the "NO"
        // constraint and template names built from anOptions.
        return new TGC_TColorStrategyComboBox_SNenabled(getOptionName(), anOptions);
    }
    public String getOptionName()
    {
        return iCmb.getOptionName();
    }

    public TGF_IOptions getOptionsModel()
    {
        return iCmb.getOptionsModel();
    }

    public boolean getAllowPublicParameterSupport()
    {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName()
    {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean b)
    {
        iPublishable.setAllowPublicParameterSupport(b);
    }

    public void setDisplayName(String displayName)
    {
        iPublishable.setDisplayName(displayName);
    }

    /**
     * A convenience method for filling the model TName.
     * @param anOptions the options model; its template names are used when available
     * @return the template names for the smart name model
     */
    private static T_TName buildTName(TGF_IOptions anOptions)
    {
        T_TName ans;
        // An abstract options model supplies its own template names; any other model falls back to
        // reading templates from the config server.
        if (anOptions instanceof TGF_TAbstractOptionsModel)
        {
            ans = ((TGF_TAbstractOptionsModel)anOptions).getTemplateNames();
        }
        else
        {
            ans = new T_TName();

            try
            {
                CFS_TProxy configServer = Finder.getConfigServer();
                String serverTreeName = configServer.GetServerTreeName();
                serverTreeName = serverTreeName.toLowerCase();
                T_TCFS.FillTempl(ans, configServer, serverTreeName, null, null, null);
                // The second fill adds the "TaskTemplateNames" entries for "batchbrix.marks" on
                // top of those from the first fill into the same T_TName.
                T_TCFS.FillTempl(ans, configServer, serverTreeName, "TaskTemplateNames", "batchbrix.marks", null);
                configServer = null;
            }
            catch (Throwable th)
            {
                // On any failure the partly filled T_TName is still returned, and the panel is
                // built with it.
                th.printStackTrace();
            }
        }
        return ans;
    }

    /**
     * If JID == null, reset the templates for all job parameters back to what is
     * known of the global settings
     * @param aJobID
     */
    public void SetJID(String aJobID)
    {
        // No job before and none now, so there is nothing to remove and nothing to add.
        if (aJobID == null && iJID == null)
        {
            // If the current job-id is null, the current job parameter array must be null too
            return;
        }
        if (aJobID != null && iJID != null)
        {
            if (aJobID.equals(iJID))
            {
                return; // no change. So...
            }
        }

        // The model's T_TName is edited in place and then set on the model again at the end.
        T_TName tn = iSNModel.GetTName();
        iJID = aJobID;
        if (iCurrentJobParams != null)
        {
            // The previous job's parameters are removed before the new ones are added, so values
            // from two jobs never mix in tn.
            J_TProxy.UnJPFromTName(iCurrentJobParams, tn);
        }
        if (iJID == null)
        {
            iCurrentJobParams = null;
        }
        else
        {
            try
            {
                iCurrentJobParams = Finder.getJobServer().GetJobParameters(iJID);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // After a failed fetch, tn keeps only what remains after the old job's parameters
                // were removed.
                Msg.error(this, Loc.translate("cp.err.jobparams", ex.getMessage()));
                iCurrentJobParams = null;
            }
        }
        if (iCurrentJobParams != null)
        {
            J_TProxy.JP2TName(iCurrentJobParams, tn);
        }
        iSNModel.SetTName(tn);
    }

    private void Build(String anOptionName, TGF_IOptions anOptions, String aConstraint)
    {
        // "ColorStrategy" with "NO" gives the plain combo, "ColorStrategy" with any other
        // constraint gives the constrainable one, and any other option name gives the intermediate
        // combo keyed by that name, with the constraint ignored.
        if ("ColorStrategy".equals(anOptionName) && "NO".equals(aConstraint))
        {
            iCmb = new TGC_TColorStrategyComboBox(anOptions);
        }
        else if ("ColorStrategy".equals(anOptionName))
        {
            iCmb = new TGC_TConstrainableColorStrategyComboBox(anOptions, aConstraint);
        }
        else
        {
            iCmb = new TGC_TIntermediateColorStrategyComboBox(anOptions, anOptionName);
        }
        // The inner combo's own public parameter support is switched off; the panel publishes
        // through iPublishable instead.
        iCmb.setAllowPublicParameterSupport(false);
        iCmb.setEditable(true);
        this.iRenderer = new ColorStrategyCellRenderer(iSNModel);
        this.iSNButton = new SN_TButton(iSNModel, false);
        this.iSNButton.RegisterTextField(iRenderer);
        this.iEditor = new ColorStrategyCellEditor(iSNModel);
        // F5 in the editor reloads the list of strategies
        this.iEditor.registerKeyboardAction(new ColorStrategyActionListener1(),
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), JComponent.WHEN_FOCUSED);
        // The button is registered with both the renderer field and the editor field, so it acts
        // on each of them.
        this.iSNButton.RegisterTextField(iEditor);
        iCmb.setRenderer(iRenderer);
        iCmb.setEditor(iEditor);

        iComboBoxCompleter = new BG_TComboBoxCompleter(iCmb);

        // Must come after setEditor, because setMyFocusList attaches the listener to the editor
        // component, which is the scroll pane.
        this.setMyFocusList(new FL1());

        this.setLayout(new GridBagLayout());

        GridBagConstraints cc = new GridBagConstraints();

        // One grid cell that takes all extra width and stretches the combo horizontally.
        cc.gridx = 0;
        cc.gridy = 0;
        cc.anchor = GridBagConstraints.WEST;
        cc.fill = GridBagConstraints.HORIZONTAL;
        cc.insets = new Insets(0, 0, 0, 0);
        cc.weightx = 1;
        this.add(iCmb, cc);
    }

    private void setMyFocusList(FocusListener aFL)
    {
        try
        {
            ComboBoxEditor ce = iCmb.getEditor();
            Component theComponent = null;
            if (ce != null)
            {
                theComponent = ce.getEditorComponent();
            }
            // No listener is attached when the combo has no editor or its editor returns no
            // component.
            if (theComponent != null)
            {
                theComponent.addFocusListener(aFL);
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
    }

    private class FL1 extends FocusAdapter
    {
        public void focusLost(FocusEvent evt)
        {
            try
            {
                ComboBoxEditor ce = iCmb.getEditor();
                if (ce != null)
                {
                    // The editor's text is first made the combo's selection, then that selection
                    // is written to the option, so typed text reaches the option even if it was
                    // never picked from the list.
                    TGC_TColorStrategyComboBox_SNenabled.this.iCmb.setSelectedItem(ce.getItem());
                }
                getOptionsModel().setOption(getOptionName(), iCmb.getSelectedItem());
            }
            catch (Throwable th)
            {
                th.printStackTrace();
            }
        }
    }

    public void update()
    {
        iCmb.update();
    }

    public String CaptionForLabel()
    {
        return TGC_TColorStrategyComboBox.CaptionForLabel();
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
     */
    public void BGFree()
    {
        try
        {
            if (iPublishable != null)
            {
                iPublishable.deactivate(false);
                iPublishable = null;
            }
            // The completer and the button are used without null checks, so a second call to
            // BGFree throws here, and the exception is only printed.
            iComboBoxCompleter.dispose();
            iComboBoxCompleter = null;
            iSNModel = null;
            iSNButton.BGFree();
            iSNButton = null;
            iRenderer = null;
            iEditor = null;
            iCmb = null;
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
    }

    /**
     * Empties the list, loads it again and refreshes the combo, the same sequence that F5 runs
     * through ColorStrategyActionListener1.
     */
    public void Refresh()
    {
        this.iCmb.ClearContents();
        this.iCmb.Recall();
        this.iCmb.update();
    }

    public void setConstraint(String anID)
    {
        // Exact class comparison: only a TGC_TConstrainableColorStrategyComboBox itself takes the
        // constraint, and any other combo ignores it.
        if (iCmb.getClass() == TGC_TConstrainableColorStrategyComboBox.class)
        {
            ((TGC_TConstrainableColorStrategyComboBox)iCmb).setConstraint(anID);
        }
    }

    public void setNumberOfOutputInks(int aLimit)
    {
        iCmb.setNumberOfOutputInks(aLimit);
    }

    public void setHighestAllowedVersion(int aLimit)
    {
        iCmb.setHighestAllowedVersion(aLimit);
    }

    public void selecteDefaultStrategy()
    {
        iCmb.selecteDefaultStrategy();
    }

    public void setSelectedItem(String aStrategy)
    {
        iCmb.setSelectedItem(aStrategy);
    }

    public void setSelectedIndex(int anIndex)
    {
        iCmb.setSelectedIndex(anIndex);
    }

    public void setEnabled(boolean aFlag)
    {
        // Only the combo and the button change state; the panel's own enabled flag is left as it
        // is, since super.setEnabled is not called.
        iCmb.setEnabled(aFlag);
        iSNButton.setEnabled(aFlag);
    }

    private class ColorStrategyActionListener1 implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            TGC_TColorStrategyComboBox_SNenabled.this.iCmb.ClearContents();
            TGC_TColorStrategyComboBox_SNenabled.this.iCmb.Recall();
            TGC_TColorStrategyComboBox_SNenabled.this.iCmb.update();
        }
    }

    /**
     * Publishes the panel as a smart-text parameter and edits its value on a separate copy of the
     * panel.
     */
    private static class Publishable extends TGFS_TAbstractPublishable
    {
        public Publishable(TGC_TColorStrategyComboBox_SNenabled aComponent)
        {
            super(aComponent);
        }
        protected AT_ITypeInfo createTypeInfo()
        {
            return new AT_TSimpleType(AT_TSimpleType.Type.SmartText);
        }

        protected void addPublicParameterMouseListener(MouseListener aListener)
        {
            // The listener goes on the combo, each of its child components and the smart-name
            // button, so a click anywhere in the panel reaches it.
            super.addPublicParameterMouseListener(aListener);
            TGC_TColorStrategyComboBox_SNenabled component = (TGC_TColorStrategyComboBox_SNenabled)this.getComponent();

            component.iCmb.addMouseListener(aListener);
            for (Component comp : component.iCmb.getComponents())
            {
                comp.addMouseListener(aListener);
            }
            component.iSNButton.addMouseListener(aListener);
        }

        protected void removePublicParameterMouseListener(MouseListener aListener)
        {
            // Removal mirrors addPublicParameterMouseListener in reverse order, with the
            // superclass step last.
            TGC_TColorStrategyComboBox_SNenabled component = (TGC_TColorStrategyComboBox_SNenabled)this.getComponent();

            for (Component comp : component.iCmb.getComponents())
            {
                comp.removeMouseListener(aListener);
            }
            component.iCmb.removeMouseListener(aListener);

            component.iSNButton.removeMouseListener(aListener);
            super.removePublicParameterMouseListener(aListener);
        }
        public String getOptionName()
        {
            return ((TGC_TColorStrategyComboBox_SNenabled)getComponent()).getOptionName();
        }
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            TGC_TColorStrategyComboBox_SNenabled component = (TGC_TColorStrategyComboBox_SNenabled)this.getComponent();
            // A null options model gives a null public parameters model.
            return component.getOptionsModel() == null ? null : component.getOptionsModel().getPublicParametersModel();
        }

        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            TGC_TColorStrategyComboBox_SNenabled component = (TGC_TColorStrategyComboBox_SNenabled)this.getComponent();
            // The current option value is copied into a fresh simple options model, so editing the
            // copy leaves the live options model unchanged.
            TGF_IOptions tmpModel = new TGF_TSimpleOptionsModel();
            tmpModel.setOption(getOptionName(), component.getOptionsModel().getOption(getOptionName()));
            TGC_TColorStrategyComboBox_SNenabled tmpEditor =
                component.createEditorComponent(tmpModel, this.getOptionName());
            tmpEditor.update();
            return new Editor(tmpEditor);
        }
    }

    private static class Editor extends TGFS_TAbstractPublishableEditor
    {
        public Editor(TGC_TColorStrategyComboBox_SNenabled aComponent)
        {
            super(aComponent);
        }

        protected Object launch()
        {
            TGC_TColorStrategyComboBox_SNenabled tmpCB = (TGC_TColorStrategyComboBox_SNenabled)this.getEditorComponent();
            // Returns whatever value the copy's options model holds under the option name.
            return tmpCB.getOptionsModel().getOption(tmpCB.getOptionName());
        }

        protected void update(Object aValue)
        {
            TGC_TColorStrategyComboBox_SNenabled tmpCB = (TGC_TColorStrategyComboBox_SNenabled)this.getEditorComponent();
            // The value is written into the copy's options model and the copy's combo is refreshed
            // to show it.
            tmpCB.getOptionsModel().setOption(tmpCB.getOptionName(), aValue);
            tmpCB.update();
        }
    }

}
