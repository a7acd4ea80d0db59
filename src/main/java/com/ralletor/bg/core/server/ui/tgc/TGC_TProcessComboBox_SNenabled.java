/*
 * Provides a panel around an editable process combo box. Its list renderer and its editor are
 * smart-name text fields that share one SN_TModel with an SN_TButton, so the template name set in
 * that model applies to all three. Build wires the combo box, the renderer, the editor, an
 * auto-completer and a focus listener. On focus loss the listener commits the editor's text to the
 * selection and then to the options model under the combo's option name. SetJID merges a job's
 * parameters into the model's template name. The Publishable and Editor classes add
 * public-parameter support by editing a one-option copy in a second instance of this panel.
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
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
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
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class TGC_TProcessComboBox_SNenabled extends JPanel implements BG_IFreeable {
    private static final long serialVersionUID = 1L;

    /**
     * Smart-name model shared by the renderer, the editor and the button; the constructors and
     * SetJID set its template name.
     */
    private SN_TModel iSNModel;
    private SN_TButton iSNButton;

    private TGC_TProcessComboBox iCmb;

    private ProcessCellRenderer iRenderer;
    private ProcessCellEditor iEditor;

    private BG_TComboBoxCompleter iComboBoxCompleter;

    /**
     * Job ID last passed to SetJID; SetJID compares against it to skip repeated calls.
     */
    private String iJID;

    /**
     * Shows list entries as smart-name text fields. When built with aAddNone, an empty string or a
     * non-String value is shown as the translated "none" label in angle brackets.
     */
    private static class ProcessCellRenderer extends SN_TTextField implements ListCellRenderer {
        private static final long serialVersionUID = 1L;

        private String iNoneKey;

        public ProcessCellRenderer(SN_TModel aSNModel, boolean aAddNone) {
            super(aSNModel, true);
            if (aAddNone) {
                iNoneKey = "<" + Loc.translate("applications.none") + ">";
            } else {
                iNoneKey = null;
            }
            setBorder(new EmptyBorder((Insets) UIManager.get("TextField.margin")));
        }

        /**
         * Example with aAddNone true: a value of "" or any non-String object shows the bracketed
         * none label, and "proc1" shows "proc1". Without aAddNone the value's toString() is shown
         * unchanged.
         */
        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {
            if (iNoneKey == null) {
                setText(value.toString());
            } else {
                if ((value instanceof String)) {
                    if (((String) value).length() <= 0) {
                        setText(iNoneKey);
                    } else {
                        setText((String) value);
                    }
                } else {
                    setText(iNoneKey);
                }
            }
            // Selection colours come from the text field itself; unselected rows are always white
            // with black text, whatever the list's own colours are.
            setBackground(isSelected ? getSelectionColor() : Color.white);
            setForeground(isSelected ? getSelectedTextColor() : Color.black);

            return this;
        }
    }

    /**
     * Editor for the combo box. The component it hands to the combo box is the field's scroll
     * pane, not the field itself. Its display rules for empty and non-String items match the
     * renderer's.
     */
    private static class ProcessCellEditor extends SN_TTextField implements ComboBoxEditor {
        private static final long serialVersionUID = 1L;

        private String iNoneKey;

        private BG_TTextPaneScrollPane iScroll;

        public ProcessCellEditor( SN_TModel aSNModel, boolean aAddNone) {
            super(aSNModel, true);

            if (aAddNone) {
                iNoneKey = "<" + Loc.translate("applications.none") + ">";
            } else {
                iNoneKey = null;
            }
            iScroll = GetScrollPane();
            {
                // Binds plain and keypad up and down arrows to the name "nop", both on the scroll
                // pane while the field has focus and on the field itself. This masks any up/down
                // bindings the two components would otherwise inherit for these keys.
                InputMap iScrollKeyMap =
                    iScroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
                iScrollKeyMap.put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                    "nop");
                iScrollKeyMap.put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0),
                    "nop");
                iScrollKeyMap.put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                    "nop");
                iScrollKeyMap.put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0),
                    "nop");

                InputMap iKeyMap = getInputMap(JComponent.WHEN_FOCUSED);
                iKeyMap.put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                    "nop");
                iKeyMap.put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0),
                    "nop");
                iKeyMap.put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                    "nop");
                iKeyMap.put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0),
                    "nop");
            }

            // Forward the enabled state of the scroll pane to the text field
            iScroll.addPropertyChangeListener("enabled",
                                   new PropertyChangeListener(){
                        public void propertyChange (PropertyChangeEvent aEvt) {
                            if ("enabled".equals( aEvt.getPropertyName())
                                && (aEvt.getNewValue() instanceof Boolean))
                            {
                                // The instanceof test above makes sure the new value is a non-null
                                // Boolean before it is unboxed here.
                                ProcessCellEditor.this.setEnabled( (Boolean) aEvt.getNewValue());
                            }
                        }
                    });



            // On macOS the scroll pane and border keep their defaults. Elsewhere the button gap is
            // removed and the field gets the look-and-feel text-field margin, matching the
            // renderer.
            if (BG_TUtils.RunningOnMacX()) {
            } else {
                iScroll.setButtonGap(0);
                setBorder(new EmptyBorder((Insets) UIManager.get("TextField.margin")));
            }
        }

        /**
         * Returning the scroll pane means that setMyFocusList attaches the focus listener to the
         * scroll pane rather than to the text field.
         */
        public Component getEditorComponent() {
            return iScroll;
        }

        // Intentionally does nothing
        public void selectAll() {
        }

        // Intentionally does nothing
        public void addActionListener(ActionListener l) {
        }

        // Intentionally does nothing
        public void removeActionListener(ActionListener l) {
        }

        /**
         * Returns the shared model's string through getModelString rather than getText. FL1 copies
         * this value into the selection.
         */
        public Object getItem() {
            return getModelString();
        }

        /**
         * Same mapping as the renderer, except that null without a none key becomes an empty
         * string instead of being passed to toString(). Example with aAddNone true: setItem(null)
         * shows the bracketed none label.
         */
        public void setItem(Object obj) {
            if (iNoneKey == null) {
                if (obj == null) {
                    setText("");
                } else {
                    setText(obj.toString());
                }
            } else {
                if ((obj instanceof String)) {
                    if (((String) obj).length() <= 0) {
                        setText(iNoneKey);
                    } else {
                        setText((String) obj);
                    }
                } else {
                    setText(iNoneKey);
                }
            }
            // The viewport reset is queued on the event thread so that it runs after the current
            // event finishes. This leaves the start of the new text visible.
            SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            iScroll.getViewport().setViewPosition(new Point( 0, 0));
                        }
                    });
        }
    }

    /**
     * Uses the template name built from the config server and adds the none entry when aAddNone is
     * true.
     */
    public TGC_TProcessComboBox_SNenabled( String aCaption, TGF_IOptions aOptionsModel,
                                boolean aAddNone
                                )
    {
        this( aCaption, aOptionsModel,
              buildTName(),
              aAddNone
              );
    }

    /**
     * Uses the config-server template name and no none entry.
     */
    public TGC_TProcessComboBox_SNenabled( String aCaption, TGF_IOptions aOptionsModel
                                )
    {
        this( aCaption, aOptionsModel,
              buildTName()
              );
    }

    public TGC_TProcessComboBox_SNenabled( String aCaption, TGF_IOptions aOptionsModel,
                                T_TName aTName
                                )
    {
        this( aCaption, aOptionsModel,
              aTName,
              false
              );
    }

    /**
     * Main constructor. A null aTName leaves the model's own template name unchanged. The
     * publishable helper is created last, after Build has set iCmb and iSNButton, which its
     * listener methods read.
     */
    public TGC_TProcessComboBox_SNenabled( String aCaption, TGF_IOptions aOptionsModel,
                                T_TName aTName,
                                boolean aAddNone
                                )
    {
        iSNModel = new SN_TModel();
        iSNModel.SetURLAllowed( false );
        if (null!=aTName) {
            iSNModel.SetTName( aTName );
        }
        Build( aCaption, aOptionsModel, aAddNone);
        iPublishable = new Publishable(this);
    }

    /**
     * A subclass must override this, because the class check throws for any subclass. The copy
     * gets the default config-server template name, the given options and option name, and this
     * panel's aAddNone setting.
     */
    protected TGC_TProcessComboBox_SNenabled createEditorComponent( TGF_IOptions aOptions, String aOptionName)
    {
        if (!getClass().equals(TGC_TProcessComboBox_SNenabled.class)) throw new RuntimeException("Wrong editor component for "+getClass().getSimpleName()+". Please override createEditorComponent() for "+getClass().getSimpleName());
        return  new TGC_TProcessComboBox_SNenabled( aOptionName, aOptions, getAddNone());
    }

    public void setTemplate(T_TName aTname){
        iSNModel.SetTName(aTname, false);
    }

    /**
     * The public-parameter and display-name accessors delegate to the Publishable helper. The
     * inner combo's own support is turned off in Build.
     */
    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean aAllowPublicParameterSupport) {
        iPublishable.setAllowPublicParameterSupport(aAllowPublicParameterSupport);
    }

    public void setDisplayName(String aDisplayName) {
        iPublishable.setDisplayName(aDisplayName);
    }

    public String getOptionName() {
        return iCmb.getOptionName();
    }

    public  TGF_IOptions getOptionsModel() {
        return iCmb.getOptionsModel();
    }

    public boolean getAddNone() {
        return iCmb.getAddNone();
    }

    /**
     * Fills a fresh template name in two passes from the config server, first with the root tree
     * defaults and then with the TaskTemplateNames / batchbrix.marks section. Any Throwable is
     * printed, and the partly filled or empty name is still returned, so the result is never null.
     */
    private static T_TName buildTName() {
        T_TName lLocalTName = new T_TName();

        try{
            CFS_TProxy lCfg = Finder.getConfigServer();
            String lRootID = lCfg.GetServerTreeName().toLowerCase();

            T_TCFS.FillTempl( lLocalTName, lCfg,
                    lRootID, null, null, null
                    );

            T_TCFS.FillTempl( lLocalTName, lCfg,
                lRootID, "TaskTemplateNames", "batchbrix.marks", null
                );
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return lLocalTName;
    }

    /**
     * Returns early when both IDs are null or when they are equal. Otherwise the old job's
     * parameters are removed from the template name before new ones are loaded. Example: going
     * from "A" to "B" removes A's parameters, fetches B's, merges them, and stores the result back
     * in the model. If the fetch fails, an error message is shown and no job parameters stay
     * merged.
     */
    public void SetJID( String aJID) {
        if ((aJID == null) && ( iJID == null)) {
            return;
        }

        if (( aJID != null) && ( iJID != null)) {
            if (aJID.equals( iJID)) {
                return;
            }
        }

        T_TName lTMP = iSNModel.GetTName();
        // iJID is updated before the fetch, so a failed fetch still records the new ID, and the
        // next call with the same ID returns early.
        iJID = aJID;

        if (iCurrentJobParams != null) {
            J_TProxy.UnJPFromTName( iCurrentJobParams, lTMP);
        }

        if (iJID == null) {
            iCurrentJobParams = null;
        } else {
            try {
                iCurrentJobParams = Finder.getJobServer().GetJobParameters( iJID);
            } catch (Exception ex) {
                ex.printStackTrace();
                Msg.error( this, Loc.translate( "cp.err.jobparams", ex.getMessage()));
                iCurrentJobParams = null;
            }
        }
        if (iCurrentJobParams != null) {
            J_TProxy.JP2TName( iCurrentJobParams, lTMP);
        }
        iSNModel.SetTName( lTMP);
    }

    /**
     * The order of steps matters here. Both text fields are registered with the button. F5 on the
     * editor reloads the list. The completer is built only after the renderer and editor are
     * installed, and the focus listener is added after setEditor because setMyFocusList reads
     * iCmb.getEditor().
     */
    private void Build( String aCaption, TGF_IOptions aOptionsModel, boolean aAddNone) {
        iCmb = new TGC_TProcessComboBox( aOptionsModel, aCaption, aAddNone);
        iCmb.setEditable(true);
        // Public-parameter handling is done by this panel's Publishable, not by the inner combo
        // box.
        iCmb.setAllowPublicParameterSupport(false);
        
        iRenderer = new ProcessCellRenderer( iSNModel, aAddNone);
        iSNButton = new SN_TButton( iSNModel, false);
        iSNButton.RegisterTextField( iRenderer);
        iEditor = new ProcessCellEditor( iSNModel, aAddNone);
        iEditor.registerKeyboardAction( new ProcessActionListener1(),
                             KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0),
                             JComponent.WHEN_FOCUSED);
        iSNButton.RegisterTextField( iEditor);
        iCmb.setRenderer( iRenderer);
        iCmb.setEditor( iEditor);
        iComboBoxCompleter = new BG_TComboBoxCompleter( iCmb);
        setMyFocusList( new FL1());

        setLayout( new GridBagLayout());
        GridBagConstraints gridBagConstraints;
        {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets= new Insets( 0, 0, 0, 0);
            gridBagConstraints.weightx = 1.0;
            add( iCmb, gridBagConstraints);
        }
    }

    /**
     * Adds the listener to the current editor component, the scroll pane for ProcessCellEditor.
     * Any Throwable is printed and swallowed, so a failure leaves no listener attached.
     */
    private void setMyFocusList(FocusListener aFocusListener) {
        try {
            ComboBoxEditor lEditor = iCmb.getEditor();
            Component comp = (lEditor != null) ? lEditor.getEditorComponent() : null;

            if(comp != null) {
                comp.addFocusListener(aFocusListener);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * On focus loss, the editor's item is first made the selected item, and that selection is then
     * stored in the options model under the combo's option name. Errors are printed and the option
     * is left unchanged.
     */
    private class FL1 extends FocusAdapter {
        public void focusLost(FocusEvent aFE) {
            try{
                ComboBoxEditor lEditor = iCmb.getEditor();
                if(lEditor != null) {
                    iCmb.setSelectedItem(lEditor.getItem());
                }
                getOptionsModel().setOption(getOptionName(), iCmb.getSelectedItem());
            }catch (Throwable t){
                t.printStackTrace();
            }
        }
    }

    public void update() {
        iCmb.update();
    }

    /**
     * The publishable helper is deactivated first, while the combo box and button are still set.
     * After this call the panel cannot be used, because most methods dereference iCmb. If a step
     * throws, the fields after it keep their values.
     */
    public void BGFree(){
        try {
            if (null!=iPublishable){
                 iPublishable.deactivate(false);
                 iPublishable = null;
             }

            iComboBoxCompleter.dispose();
            iComboBoxCompleter = null;
            iSNModel = null;
            iSNButton.BGFree();
            iSNButton = null;
            iRenderer = null;
            iEditor = null;
            iCmb = null;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reloads the process list by clearing it, recalling its contents and updating the display. F5
     * in the editor does the same.
     */
    public void Refresh(){
        iCmb.ClearContents();
        iCmb.Recall();
        iCmb.update();
    }
    public String CaptionForLabel(){
        return iCmb.CaptionForLabel();
    }

    /**
     * The list accessors and selection setters below forward straight to the inner process combo
     * box.
     */
    public void setProcesses( Vector aProcesses) {iCmb.setProcesses(aProcesses);}
    public void setProcList(int aTypeOfList) {iCmb.setProcList(aTypeOfList);}
    public Vector getProcList() {return iCmb.getProcList(); }
    public Vector getRGBProcs(String aProfile) {return iCmb.getRGBProcs(aProfile);}
    public Vector get_ICC_RGBProcs(String aProfile) {return iCmb.get_ICC_RGBProcs(aProfile);}
    public Vector get_Esko_RGBProcs(String aProfile) {return iCmb.get_Esko_RGBProcs(aProfile);}
    public Vector getRGBProcs() {return iCmb.getRGBProcs();}
    public Vector getCMYProcs(String aProfile) {return iCmb.getCMYProcs(aProfile);}
    public Vector get_ICC_CMYProcs(String aProfile) {return iCmb.get_ICC_CMYProcs(aProfile);}
    public Vector get_Esko_CMYProcs(String aProfile) {return iCmb.get_Esko_CMYProcs(aProfile);}
    public Vector getCMYProcs() {return iCmb.getCMYProcs();}
    public Vector getCMYKProcs(String aProfile) {return iCmb.getCMYKProcs(aProfile);}
    public Vector get_ICC_CMYKProcs(String aProfile) {return iCmb.get_ICC_CMYKProcs(aProfile);}
    public Vector get_Esko_CMYKProcs(String aProfile) {return iCmb.get_Esko_CMYKProcs(aProfile);}
    public Vector getCMYKProcs() {return iCmb.getCMYKProcs();}
    public Vector getCMYKOGVProcs(String aProfile, int aInkCount) {return iCmb.getCMYKOGVProcs(aProfile,aInkCount);}
    public Vector getGrayProcs(String aProfile) {return iCmb.getGrayProcs(aProfile);}
    public Vector get_ICC_GrayProcs(String aProfile) {return iCmb.get_ICC_GrayProcs(aProfile);}
    public Vector get_Esko_GrayProcs(String aProfile) {return iCmb.get_Esko_GrayProcs(aProfile);}
    public Vector getGrayProcs() {return iCmb.getGrayProcs();}
    public Vector getAllProcs() {return iCmb.getAllProcs();}
    public Vector get_ICC_AllProcs() {return iCmb.get_ICC_AllProcs();}
    public Vector get_Esko_Procs() {return iCmb.get_Esko_Procs();}
    public Vector getAllProoferProcs() {return iCmb.getAllProoferProcs();}
    public void setSelectedItem(String aItem) {iCmb.setSelectedItem(aItem);}
    public void setSelectedIndex(int aIndex) {iCmb.setSelectedIndex(aIndex);}

    /**
     * Enables or disables the combo box and the smart-name button together. The panel's own
     * enabled flag is not passed to super.
     */
    public void setEnabled(boolean aEnabled) {
        iCmb.setEnabled(aEnabled);
        iSNButton.setEnabled(aEnabled);
    }


    private class ProcessActionListener1 implements ActionListener {
        public void actionPerformed(ActionEvent aAE) {
            iCmb.ClearContents();
            iCmb.Recall();
            iCmb.update();
        }
    }

    /**
     * Publishes the value as a SmartText type and routes public-parameter mouse listeners and
     * editing to the wrapped panel.
     */
    private static class Publishable extends TGFS_TAbstractPublishable {

        public Publishable(TGC_TProcessComboBox_SNenabled aComponent) {
            super(aComponent);
        }

        protected AT_ITypeInfo createTypeInfo() {
            return new AT_TSimpleType(AT_TSimpleType.Type.SmartText);
        }

        /**
         * Adds the listener to the combo box, to each of its direct child components and to the
         * smart-name button. The children are read at call time, so components added to the combo
         * box later do not get the listener.
         */
        protected void addPublicParameterMouseListener(MouseListener aL){
            super.addPublicParameterMouseListener(aL);

            TGC_TProcessComboBox_SNenabled lTComponent = (TGC_TProcessComboBox_SNenabled)getComponent();

            lTComponent.iCmb.addMouseListener(aL);

            for (Component lComponent : lTComponent.iCmb.getComponents()) {
                lComponent.addMouseListener(aL);
            }

            lTComponent.iSNButton.addMouseListener(aL);
        }

        /**
         * Removes the listeners in roughly the reverse order, calling super last.
         */
        protected void removePublicParameterMouseListener(MouseListener aL){

            TGC_TProcessComboBox_SNenabled lTComponent = (TGC_TProcessComboBox_SNenabled)getComponent();
            for (Component lComponent : lTComponent.iCmb.getComponents()) {
                lComponent.removeMouseListener(aL);
            }
            
            lTComponent.iCmb.removeMouseListener(aL);
            lTComponent.iSNButton.removeMouseListener(aL);

            super.removePublicParameterMouseListener(aL);
        }

        public String getOptionName() {
            return ((TGC_TProcessComboBox_SNenabled)getComponent()).getOptionName();
        }

        /**
         * Returns null when the panel has no options model.
         */
        public TGFS_TPublicParametersModel getPublicParametersModel(){
            TGC_TProcessComboBox_SNenabled lTComponent = (TGC_TProcessComboBox_SNenabled)getComponent();
            return (lTComponent.getOptionsModel()== null)
                ?null
                :lTComponent.getOptionsModel().getPublicParametersModel();
        }

        /**
         * Copies the current option value into a one-option simple model and builds a second panel
         * over it with createEditorComponent. It sets process type 6 on that copy, shares the
         * original combo's full proxy with it, and refreshes it before wrapping it. The original
         * panel must have a non-null options model here.
         */
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
            TGC_TProcessComboBox_SNenabled lTComponent = (TGC_TProcessComboBox_SNenabled)getComponent();

            TGF_TSimpleOptionsModel lSimpleOptionsModel = new TGF_TSimpleOptionsModel();
            lSimpleOptionsModel.setOption(getOptionName(), lTComponent.getOptionsModel().getOption(getOptionName()));

            TGC_TProcessComboBox_SNenabled lETComponent = lTComponent.createEditorComponent(lSimpleOptionsModel, lTComponent.getOptionName());

            lETComponent.iCmb.setProcessType(6);

            lETComponent.iCmb.setFullProxy(lTComponent.iCmb.getFullProxy());
            lETComponent.update();
            return new Editor(lETComponent);
        }

    }

    /**
     * Dialog editor around the copy panel. launch returns the copy's current option value, and
     * update writes a new value back into the copy and refreshes it.
     */
    private static class Editor extends TGFS_TAbstractPublishableEditor {
        private static final long serialVersionUID = 1L;

        public Editor(TGC_TProcessComboBox_SNenabled aComponent) {
            super(aComponent);
        }

        protected Object launch() {
            TGC_TProcessComboBox_SNenabled lETComponent = (TGC_TProcessComboBox_SNenabled)getEditorComponent();
            return lETComponent.getOptionsModel().getOption(lETComponent.getOptionName());
        }

        protected void update(Object aNewValue) {
            TGC_TProcessComboBox_SNenabled lETComponent = (TGC_TProcessComboBox_SNenabled)getEditorComponent();
            lETComponent.getOptionsModel().setOption(lETComponent.getOptionName(), aNewValue);
            lETComponent.update();
        }

    }

    /**
     * Job parameters currently merged into the model's template name; null when no job is set or
     * the last fetch failed.
     */
    private J_TJobParamWrapper[] iCurrentJobParams = null;

    /**
     * Public-parameter helper; BGFree deactivates it and sets it to null.
     */
    private Publishable iPublishable;
}
