/*
 * A panel that wraps an editable TGC_TSingleCurveDGCComboBox and shows its values through
 * smart-name text fields. One SN_TModel is shared by the list renderer, the editor and an
 * SN_TButton. The template names in that model come from the constructor or from the config
 * server, and SetJID merges a job's parameters into them. When the editor loses focus, its text
 * becomes the selected item and is written to the options model under the bound option name.
 * Publishable and Editor add public-parameter support by building a second instance bound to a
 * simple options model that holds a copy of the current value.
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

/**
 * ComboBox for the selection of a Single Curve DGC.<br>
 */
public class TGC_TSingleCurveDGCComboBox_SNenabled extends JPanel
{

    // change if any serialized field changes
    private static final long serialVersionUID = 1L;

// -------------------------------------------------------------------------------------------------------------------------

    private SN_TModel iSNModel;
    /**
     * Created and registered with the renderer and editor in Build, but Build adds only iCmb to
     * this panel's layout.
     */
    private SN_TButton iSNButton;
    /**
     * The wrapped combo box. Most public methods delegate to it, so it must exist from Build until
     * BGFree.
     */
    private TGC_TSingleCurveDGCComboBox iCmb;

    ///<summary>
    /// The renderer that is used for displaying the available values.
    ///</summary>
    private static class SingleCurveDGCCellRenderer extends SN_TTextField implements ListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        /**
         * Holds the bracketed, localized "none" label, or null. Build passes false, so in this
         * class it stays null.
         */
        private String iNoneKey;   // != null if the "none" key should be displayed's instead of ""

        //**********************************************************************************************************
        public SingleCurveDGCCellRenderer(SN_TModel pModel, boolean pNone)
        //**********************************************************************************************************
        {
            super(pModel, true);

            if (pNone) iNoneKey = "<"+Loc.translate("applications.none")+">";
            else iNoneKey = null;
            // Takes its padding from the look-and-feel "TextField.margin" so list cells line up
            // with the editor's text.
            setBorder(new EmptyBorder((Insets)UIManager.get("TextField.margin")));
        }

        //**********************************************************************************************************
        public Component getListCellRendererComponent(JList pList, Object pValue, int pI, boolean pIsSelected,boolean pHasFocus)
        //**********************************************************************************************************
        {
            if (iNoneKey == null) setText(pValue.toString());
            else
            {
                if (pValue instanceof String)
                {
                    if (((String)pValue).length() <= 0) setText(iNoneKey);
                    else setText((String)pValue);
                }
                else setText(iNoneKey);
            }
            // Every cell is drawn by this single instance, so both colours are set on each call.
            // Selected rows use the field's selection colours; unselected rows use fixed white and
            // black.
            setBackground(pIsSelected ? getSelectionColor() : Color.white);
            setForeground(pIsSelected ? getSelectedTextColor() : Color.black);
            return this;
        }

    }

    ///<summary>
    /// The editor that is used for displaying the selcted value.
    ///</summary>
    private static class SingleCurveDGCCellEditor extends SN_TTextField implements ComboBoxEditor
    {
        private static final long serialVersionUID = 1L;

        private String iNoneKey;   // != null if the "none" key should be displayed's instead of ""
        /**
         * The scroll pane that wraps this field. getEditorComponent returns it, so the combo
         * embeds and toggles the pane rather than the field itself.
         */
        private JScrollPane iScroll;

        //**********************************************************************************************************
        public SingleCurveDGCCellEditor(SN_TModel pModel, boolean pNone)
        //**********************************************************************************************************
        {
            super(pModel, true);

            if (pNone) iNoneKey = "<"+Loc.translate("applications.none")+">";
            else iNoneKey = null;
            // On Mac OS X the field keeps its default border; elsewhere it gets the look-and-feel
            // text margin, as the renderer does.
            if (!BG_TUtils.RunningOnMacX()) setBorder(new EmptyBorder((Insets)UIManager.get("TextField.margin")));

            iScroll = GetScrollPane();

            // Disable the up/down keys in the editor and its scroll pane
            InputMap im = iScroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            // Up and down, including the keypad keys, are rebound to "nop" both in the pane's
            // ancestor map and in the field's focused map. This replaces whatever scrolling or
            // caret action these keys had in those maps.
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0), "nop");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN,0), "nop");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,0), "nop");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP,0), "nop");

            im = getInputMap(JComponent.WHEN_FOCUSED);
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0), "nop");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN,0), "nop");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,0), "nop");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP,0), "nop");

            // The combo box enables and disables the scroll pane it got from getEditorComponent.
            // This listener copies that state onto the text field inside the pane.
            iScroll.addPropertyChangeListener("enabled",
                new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        if ("enabled".equals(evt.getPropertyName()) && evt.getNewValue() instanceof Boolean)
                        {
                            setEnabled((Boolean) evt.getNewValue());
                        }
                    }
                }
            );
        }
        public Component getEditorComponent() {
            return iScroll;
        }
        /**
         * Returns the field's model string rather than getText(), so the displayed none label is
         * never handed back as the item.
         */
        public Object getItem() { return getModelString(); }
        public void setItem(Object pItem) {
            // Follows the renderer's rule, except that without a none key a null item becomes an
            // empty string instead of being passed to toString.
            if (iNoneKey == null) setText(pItem == null ? "" : pItem.toString());
            else
            {
                if (pItem instanceof String)
                {
                    if (((String)pItem).length() <= 0) setText(iNoneKey);
                    else setText((String)pItem);
                }
                else setText(iNoneKey);
            }
            // Deferred to the event queue so the viewport returns to the top-left corner after the
            // new text has been laid out. The start of the value stays visible.
            SwingUtilities.invokeLater(
                new Runnable() { public void run() { iScroll.getViewport().setViewPosition(new Point(0,0)); } }
            );
        }
        /**
         * These are no-ops. The combo gets no action events from this editor; values are committed
         * by FL1 on focus loss.
         */
        public void selectAll() {}
        public void addActionListener(ActionListener pL) {}
        public void removeActionListener(ActionListener pL) {}

    }

    /**
     * Attached to iCmb in Build and disposed in BGFree.
     */
    private BG_TComboBoxCompleter iComboBoxCompleter;
    /**
     * The job ID whose parameters are currently merged into the template names, or null when none
     * are.
     */
    private String iJID;
    /**
     * The parameters last merged into the template names. They are kept so SetJID can strip them
     * out with UnJPFromTName before merging another job's.
     */
    private J_TJobParamWrapper[] iCurrentJobParams = null;

    /**
     * Each call contacts the config server through buildTName to fill a fresh set of template
     * names.
     */
    @Deprecated
    public TGC_TSingleCurveDGCComboBox_SNenabled(TGF_IOptions pModel, String pOptionName)
    {
        this(pModel, pOptionName, buildTName());
    }

    /**
     * The order matters. The model must exist before Build, which hands it to the renderer, editor
     * and button. Publishable is created last because it wraps the finished component. A null
     * templates argument leaves the model's own names in place.
     */
    public TGC_TSingleCurveDGCComboBox_SNenabled(TGF_IOptions pModel, String pOptionName, T_TName templates)
    {
        iSNModel = new SN_TModel();
        iSNModel.SetURLAllowed(false);
        if (templates!=null)
        {
            iSNModel.SetTName(templates);
        }
        Build(pOptionName, pModel, false);
        iPublishable = new Publishable(this);
    }
    public void setTemplate(T_TName templates)
    {
        iSNModel.SetTName(templates,false);
    }

    /**
     * Builds the component that the public-parameter editor shows. A subclass that does not
     * override this gets a RuntimeException. The copy goes through the deprecated constructor, so
     * its template names are rebuilt from the config server and carry no job parameters.
     */
    protected TGC_TSingleCurveDGCComboBox_SNenabled createEditorComponent(TGF_IOptions pModel, String pOptionName)
    {
        if (getClass().equals(TGC_TSingleCurveDGCComboBox_SNenabled.class) == false)
        {
            throw new RuntimeException("Wrong editor component for "+getClass().getSimpleName()+". Please override " +
                    "createEditorComponent() for "+getClass().getSimpleName());
        }
        return new TGC_TSingleCurveDGCComboBox_SNenabled(pModel, pOptionName);
    }

    /**
     * These four accessors only forward to iPublishable.
     */
    public boolean getAllowPublicParameterSupport()
    {
        return iPublishable.getAllowPublicParameterSupport();
    }
    public String getDisplayName()
    {
        return iPublishable.getDisplayName();
    }
    public void setAllowPublicParameterSupport(boolean pVal)
    {
        iPublishable.setAllowPublicParameterSupport(pVal);
    }
    public void setDisplayName(String pVal)
    {
        iPublishable.setDisplayName(pVal);
    }
    private Publishable iPublishable;



    ///<summary>
    /// Retrieves the name of the option this component is bound to.
    ///</summary>
    ///<returns>
    /// The name of the option this component is bound to.
    ///</returns>
    public String getOptionName(){
        return iCmb.getOptionName();
    }
    ///<summary>
    /// Retrieves the options object this component is bound to.
    ///</summary>
    ///<returns>
    /// The options object this component is bound to.
    ///</returns>
    public TGF_IOptions getOptionsModel(){
        return iCmb.getOptionsModel();
    }
    /**
     * Fills the names from the lowercased server tree root twice: once with no section, then from
     * "TaskTemplateNames" with "batchbrix.marks". Any failure is printed and the names filled so
     * far are returned, so the result is never null.
     */
    private static T_TName buildTName()
    {
        T_TName templateNames = new T_TName();
        try {
            CFS_TProxy cfs = Finder.getConfigServer();
            String root = cfs.GetServerTreeName().toLowerCase();
            T_TCFS.FillTempl(templateNames,cfs,root,null,null,null);
            T_TCFS.FillTempl(templateNames,cfs,root,"TaskTemplateNames","batchbrix.marks",null);
            Object url = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return templateNames;
    }
    ///<summary>
    /// Set the JobId whose job parameters are applied to the template names.
    ///</summary>
    ///<param name="pJID">
    /// The JID to use.
    ///</param>
    public void SetJID(String pJID)
    {
        // A call with the same ID, or null again, returns here without touching the names or
        // calling the job server.
        if ((pJID == null) && (iJID == null)) return;
        if ((pJID != null) && (iJID != null) && (pJID.equals(iJID))) return;

        T_TName name = iSNModel.GetTName();
        // iJID takes the new value even if fetching its parameters fails below. A later call with
        // the same ID then stops at the early check. The previous job's parameters are removed
        // from the shared names before anything new is merged.
        iJID = pJID;

        // Remove previous jobparams if necessary...
        if (iCurrentJobParams != null) J_TProxy.UnJPFromTName(iCurrentJobParams,name);
        if (iJID == null) iCurrentJobParams = null;
        else
        {
            try
            {
                // On failure the error is printed and shown as the localized "cp.err.jobparams"
                // message. The parameters become null, so the names end up with no job parameters
                // at all.
                iCurrentJobParams = Finder.getJobServer().GetJobParameters(iJID);
            }
            catch(Exception pEx)
            {
                pEx.printStackTrace();
                Msg.error(this,Loc.translate("cp.err.jobparams",pEx.getMessage()));
                iCurrentJobParams = null;
            }
        }

        // The names are edited in place and then handed back to the model with SetTName.
        if (iCurrentJobParams != null) J_TProxy.JP2TName(iCurrentJobParams,name);
        iSNModel.SetTName(name);
    }

    /**
     * pOrderByName is passed on as the renderer's and editor's none flag. setEditor must run
     * before setMyFocusList, which attaches the listener to the current editor's component. The
     * combo fills a single horizontal grid cell with weightx 1.
     */
    private void Build(String pOptionName, TGF_IOptions pOptionsModel,boolean pOrderByName)
    {
        iCmb = new TGC_TSingleCurveDGCComboBox(pOptionsModel, pOptionName);
        // Must be editable for the combo to use the custom editor set below.
        iCmb.setEditable(true);
        // Disabled on the inner combo so that public-parameter handling comes only from this
        // wrapper's Publishable.
        iCmb.setAllowPublicParameterSupport(false);

        iRenderer = new SingleCurveDGCCellRenderer(iSNModel,pOrderByName);

        iSNButton = new SN_TButton(iSNModel, false);
        iSNButton.RegisterTextField(iRenderer);
        iEditor = new SingleCurveDGCCellEditor(iSNModel,pOrderByName);
        // F5 in the focused editor field runs SingleCurveDGCActionListener1.
        iEditor.registerKeyboardAction(new SingleCurveDGCActionListener1(), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), WHEN_FOCUSED);
        iSNButton.RegisterTextField(iEditor);
        iCmb.setRenderer(iRenderer);
        iCmb.setEditor(iEditor);

        iComboBoxCompleter = new BG_TComboBoxCompleter(iCmb);

        setMyFocusList(new FL1());
        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0,0,0,0);
        gbc.weightx=1;
        this.add(iCmb, gbc);
    }

    private class FL1 extends FocusAdapter
    {
        //**********************************************************************************************************
        public void focusLost(FocusEvent e)
        //**********************************************************************************************************
        {
            // First copies the editor's model string into the selection, then stores the selected
            // item in the options model. Errors are printed and swallowed so focus handling goes
            // on.
            try
            {
                ComboBoxEditor ed = iCmb.getEditor();
                if (ed != null) iCmb.setSelectedItem(ed.getItem());
                getOptionsModel().setOption(getOptionName(), iCmb.getSelectedItem());
            }
            catch(Throwable t){ t.printStackTrace();}
        }
    }
    private void setMyFocusList(FocusListener pFL)
    {
        try
        {
            ComboBoxEditor ed = iCmb.getEditor();
            // Attaches the listener to the scroll pane from getEditorComponent, not to the text
            // field inside it.
            Component component = ed != null ? ed.getEditorComponent() : null;
            if (component != null) component.addFocusListener(pFL);
        }
        catch(Throwable t){ t.printStackTrace();}
    }

    public void update() { iCmb.update(); }
    public ComboBoxModel getModel() { return iCmb.getModel(); }
    /**
     * Disposes the completer and button and drops every reference. After this, methods that
     * delegate to iCmb, such as update or getOptionName, fail with a NullPointerException.
     */
    public void BGFree()
    {
        try
        {
            iComboBoxCompleter.dispose(); iComboBoxCompleter = null;
            iSNModel = null;
            iSNButton.BGFree(); iSNButton = null;
            iRenderer = null;
            iEditor = null;
            iCmb = null;
        }
        catch(Throwable t){ t.printStackTrace();}
    }

    public void setSelectedItem(String pVal)
    {
        iCmb.setSelectedItem(pVal);
    }
    public void setSelectedIndex(int pIndex)
    {
        iCmb.setSelectedIndex(pIndex);
    }

    /**
     * Does not call super, so the panel's own enabled flag is unchanged. The editor field follows
     * through the scroll pane listener in SingleCurveDGCCellEditor.
     */
    public void setEnabled(boolean pEn)
    {
        iCmb.setEnabled(pEn);
        iSNButton.setEnabled(pEn);
    }

    ///<summary>
    /// The ActionListener bound to the F5 key.
    /// It will activate the update and recall functions of the combo box.
    ///</summary>
    private class SingleCurveDGCActionListener1 implements ActionListener
    {
        ///<summary>
        /// Updates and recalls the combo box.
        ///</summary>
        ///<param name="e">
        /// The ActionEvent that caused the event.
        ///</param>
        public void actionPerformed(ActionEvent e)
        {
            // update runs before recall, so the recall works on refreshed contents.
            iCmb.update();
            iCmb.recall();
        }
    }

    ///<summary>
    /// Make the component public parameter enabled.
    ///</summary>
    private static class Publishable
        extends TGFS_TAbstractPublishable
    {
        //**********************************************************************************************************
        public Publishable(TGC_TSingleCurveDGCComboBox_SNenabled pComponent)
        //**********************************************************************************************************
        {
            super(pComponent);
        }
        protected AT_ITypeInfo createTypeInfo()
        {
           // Describes the parameter's value list as the "DGCServer" RPC type "List", with the
           // three arguments given as they stand. setAddNone adds a none entry to that list.
           Hashtable list = new Hashtable();
           list.put("P1", new Short((short)1));
           list.put("P2", Boolean.TRUE);
           list.put("P3", Boolean.FALSE);
           AT_TRPCType result = new AT_TRPCType("DGCServer", "List", list);
           result.setAddNone(true);
           return result;
        }
        protected void addPublicParameterMouseListener(MouseListener pL)
        {
            // The listener goes on the component through super, on the inner combo, on each of the
            // combo's direct children and on the button, so a click on any visible part reaches
            // it. Removal undoes this in reverse order. Components nested deeper, such as the
            // field inside the editor's scroll pane, are not reached.
            super.addPublicParameterMouseListener(pL);
            TGC_TSingleCurveDGCComboBox_SNenabled me = (TGC_TSingleCurveDGCComboBox_SNenabled)getComponent();
            me.iCmb.addMouseListener(pL);
            Component[] comps = me.iCmb.getComponents();
            for(int i=0; i<comps.length; i++)
            {
                comps[i].addMouseListener(pL);
            }
            me.iSNButton.addMouseListener(pL);
        }

        protected void removePublicParameterMouseListener(MouseListener pL)
        {
            TGC_TSingleCurveDGCComboBox_SNenabled me = (TGC_TSingleCurveDGCComboBox_SNenabled)getComponent();
            Component[] comps = me.iCmb.getComponents();
            for(int i=0; i<comps.length; i++)
            {
                comps[i].removeMouseListener(pL);
            }
            me.iCmb.removeMouseListener(pL);
            me.iSNButton.removeMouseListener(pL);
            super.removePublicParameterMouseListener(pL);
        }
        public String getOptionName()
        {
            return ((TGC_TSingleCurveDGCComboBox_SNenabled)getComponent()).getOptionName();
        }
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            TGC_TSingleCurveDGCComboBox_SNenabled me = (TGC_TSingleCurveDGCComboBox_SNenabled)getComponent();
            // Returns null when no options model is bound.
            return me.getOptionsModel() == null ? null : me.getOptionsModel().getPublicParametersModel();
        }
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            TGC_TSingleCurveDGCComboBox_SNenabled me = (TGC_TSingleCurveDGCComboBox_SNenabled)getComponent();
            // The editor copy gets its own simple options model, seeded with the current value
            // under the same option name, so edits there change only that copy.
            TGF_IOptions model =
                    new TGF_TSimpleOptionsModel();
            model.setOption(getOptionName(), me.getOptionsModel().getOption(getOptionName()));
            TGC_TSingleCurveDGCComboBox_SNenabled newComp = me.createEditorComponent(model,me.getOptionName());
            // Loads the seeded value into the copy's combo before the editor is shown.
            newComp.update();
            return new Editor(newComp);
        }
    }
    private static class Editor extends TGFS_TAbstractPublishableEditor
    {
        private static final long serialVersionUID = 1L;

        //**********************************************************************************************************
        public Editor(TGC_TSingleCurveDGCComboBox_SNenabled pComponent)
        //**********************************************************************************************************
        {
            super(pComponent);
        }
        protected Object launch()
        {
            TGC_TSingleCurveDGCComboBox_SNenabled me =
                    (TGC_TSingleCurveDGCComboBox_SNenabled)getEditorComponent();
            // Reads the value back from the copy's own options model, not from the original
            // component.
            return me.getOptionsModel().getOption(me.getOptionName());
        }
        protected void update(Object pValue)
        {
            TGC_TSingleCurveDGCComboBox_SNenabled me =
                    (TGC_TSingleCurveDGCComboBox_SNenabled)getEditorComponent();
            // Writes the value into the copy's model, then refreshes its combo so it shows the
            // value.
            me.getOptionsModel().setOption(me.getOptionName(), pValue);
            me.update();
        }
    }

    /**
     * The renderer and editor are created in Build and set to null in BGFree.
     */
    private SingleCurveDGCCellRenderer iRenderer;
    private SingleCurveDGCCellEditor iEditor;
}
