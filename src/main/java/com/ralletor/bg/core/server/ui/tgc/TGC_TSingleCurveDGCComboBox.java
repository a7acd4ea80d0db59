/*
 * Shows the DGC file names fetched from a server in a combo box and keeps the chosen one in a
 * single named option of an options model. The constructor fills the list, makes each selection
 * write back to the model, and update pulls the model value into the box. The nested Publishable
 * exposes the box as a public parameter. It describes the same server listing call and builds an
 * Editor around a fresh box that holds its own copy of the option value.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.dgc.server.DGC_TBGMProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** A JComboBox specialization to display, edit and store a reference to a .dgc filename as selected by the user. */
public class TGC_TSingleCurveDGCComboBox extends JComboBox implements BG_IFreeable {

    public TGF_IOptions getOptionsModel(){
        return iOptionsModel;
    }

    public String getOptionName() {
        return iOptionName;
    }

    public TGC_TSingleCurveDGCComboBox(final TGF_IOptions aOptionsModel, final String aOptionName){
        iOptionsModel = aOptionsModel;
        iOptionName = aOptionName;
        // Wraps the existing renderer rather than replacing it, so the default look is kept.
        setRenderer(new TGC_TNoneCBRenderer(getRenderer()));
        // Every action event, including user picks, stores the current selection through
        // onSelection.
        addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { onSelection(); }});
        recall();
        // The publishable is created last, so it wraps a box that already has its file list.
        iPublishable = new Publishable(this);
    }

    private final TGF_IOptions iOptionsModel;
    private final String iOptionName;
    private Publishable iPublishable;

    /**
     * Nulling the reference makes a second call do nothing.
     */
    public void BGFree() {
        if(iPublishable != null){
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    // Stores the selected item (or the first entry if nothing is selected) in the options model.
    private void onSelection()
    {
        // Without an options model the selection is only shown, never stored.
        if(iOptionsModel == null){
            return;
        }

        Object newValue = getSelectedItem();
        // In a list built by rpc, element 0 is the empty entry, so "no selection" is stored as "".
        if( newValue == null )
            newValue = getModel().getElementAt(0);
        iOptionsModel.setOption(iOptionName, newValue);
    }

    protected TGC_TSingleCurveDGCComboBox createEditorComponent(String aOptionName, TGF_IOptions aOptions){
        // Only the exact class may use this default, so the editor copy always has the same
        // concrete type; subclasses must override.
        if(!this.getClass().equals(TGC_TSingleCurveDGCComboBox.class)){
            throw new RuntimeException("Wrong editor component for "+this.getClass().getSimpleName()+". Please override createEditorComponent() for "+this.getClass().getSimpleName());
        }
        return new TGC_TSingleCurveDGCComboBox(aOptions, aOptionName);
    }

    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }


    public void setAllowPublicParameterSupport(boolean aAllowSupport) {
        iPublishable.setAllowPublicParameterSupport(aAllowSupport);
    }

    public void setDisplayName(String aDisplayName) {
        iPublishable.setDisplayName(aDisplayName);
    }

    // update GUI from model
    public void update() {
        Object o = iOptionsModel.getOption(iOptionName);
        // A null or BG_TAnyNull value is normalized to "" and written back into the model.
        if(o == null || o instanceof BG_TAnyNull){
            o = "";
            iOptionsModel.setOption(iOptionName, o);
        }
        // Any other stored value must be a String, or this cast throws ClassCastException.
        String selectedFilename = (String) o;

        // if new option contains reference ... do nothing
        if( (0 <= selectedFilename.indexOf("<")) && (selectedFilename.indexOf("<") < selectedFilename.indexOf("/>")) ) {
            // do nothing
        } else {
            // "curve" becomes "curve.dgc", while "" stays empty so it matches the blank first
            // entry.
            if(selectedFilename.length() > 0 && !selectedFilename.endsWith(".dgc")){
                selectedFilename += ".dgc";
            }
            // if new option is NOT in the list ...
            if(((DefaultComboBoxModel) getModel()).getIndexOf(selectedFilename) < 0){
                Msg.warning(this, "tgc.msg.DGC_NONEXISTING", new Object[]{selectedFilename});
                selectedFilename = "";
                getOptionsModel().setOption(getOptionName(), selectedFilename);
            }
        }
        getModel().setSelectedItem(selectedFilename);
    }


    public void recall()
    {
        // Replaces the whole list with a fresh server listing; call update afterwards to reselect
        // the model's value.
        setModel(new DefaultComboBoxModel(rpc()));

    }

    // Fetches the sorted DGC file list from the server, preceded by an empty entry.
    private Vector<String> rpc()
    {
        Vector<String> filesTags;
        try {
            // These three arguments are the same values put under P1 to P3 in createTypeInfo.
            String[] files = DGC_TBGMProxy.GetDGCProxy(Finder.getHost()).List((short) 1, true, false);
            // Sorting ignores case, so "b.dgc" and "A.dgc" become "A.dgc", "b.dgc".
            Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
            filesTags = new Vector<String>(files.length + 1);
            // The blank entry goes first, so index 0 always means no file.
            filesTags.add("");
            Collections.addAll(filesTags, files);
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(this, null, e);
            filesTags = new Vector<String>(1);
            filesTags.add("");
        }
        return filesTags;
    }

    private static class Publishable extends TGFS_TAbstractPublishable{

        public Publishable(TGC_TSingleCurveDGCComboBox aComponent) {
            super(aComponent);
        }

        protected AT_ITypeInfo createTypeInfo() {
            // Describes the same server List call with the same parameters that rpc uses.
            Hashtable aParams = new Hashtable();
            aParams.put("P1", new Short((short) 1));
            aParams.put("P2", Boolean.TRUE);
            aParams.put("P3", Boolean.FALSE);
            AT_TRPCType aTI = new AT_TRPCType("DGCServer", "List", aParams);
            // Matches the blank first entry that rpc adds.
            aTI.setAddNone(true);
            return aTI;
        }

        @Override
        public String getOptionName() {
            return ((TGC_TSingleCurveDGCComboBox)getComponent()).getOptionName();
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel() {
            TGC_TSingleCurveDGCComboBox component = (TGC_TSingleCurveDGCComboBox)getComponent();
            // Returns null when the component has no options model.
            return component.getOptionsModel()==null ? null : component.getOptionsModel().getPublicParametersModel();
        }

        @Override
        protected void addPublicParameterMouseListener(MouseListener aMouseListener) {
            super.addPublicParameterMouseListener(aMouseListener);
            //we add the listener to all child components as well
            Component[] children = getComponent().getComponents();
            // The combo box's child components receive their own mouse events, so each child gets
            // the listener too.
            for(Component child:children){
                child.addMouseListener(aMouseListener);
            }
        }

        @Override
        protected void removePublicParameterMouseListener(MouseListener aMouseListener) {
            // Removes the listener in the reverse order of the add: children first, then the
            // component itself.
            Component[] children = getComponent().getComponents();
            for(Component child:children){
                child.removeMouseListener(aMouseListener);
            }
            super.removePublicParameterMouseListener(aMouseListener);
        }

        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
            TGC_TSingleCurveDGCComboBox component = (TGC_TSingleCurveDGCComboBox)getComponent();
            // The editor gets a separate simple model seeded with the current value, so editing
            // changes that copy rather than the component's model.
            TGF_IOptions options = new TGF_TSimpleOptionsModel();
            options.setOption(getOptionName(), component.getOptionsModel().getOption(getOptionName()));
            TGC_TSingleCurveDGCComboBox editor = component.createEditorComponent(component.getOptionName(), options);
            // Selects the seeded value in the new editor box, normalizing it as update does.
            editor.update();
            return new Editor(editor);
        }
    }

    private static class Editor extends TGFS_TAbstractPublishableEditor{

        public Editor(TGC_TSingleCurveDGCComboBox aEditorComponent) {
            super(aEditorComponent);
        }

        @Override
        protected Object launch() {
            TGC_TSingleCurveDGCComboBox c = (TGC_TSingleCurveDGCComboBox) getEditorComponent();
            // Returns the value currently held in the editor box's own options model.
            return c.getOptionsModel().getOption(c.getOptionName());
        }

        @Override
        protected void update(Object aOptionValue) {
            TGC_TSingleCurveDGCComboBox c = (TGC_TSingleCurveDGCComboBox) getEditorComponent();
            // Writes the value first, so the update that follows shows it. The update may reset
            // the value to "" if it is not in the list.
            c.getOptionsModel().setOption(c.getOptionName(), aOptionValue);
            c.update();
        }
    }
}
