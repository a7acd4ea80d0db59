/*
 * Binds a text field to one string option of an options model. update() copies the option into the
 * text, and commitEdit() writes the text back on Enter or on focus loss, then redisplays whatever
 * the model holds. A Publishable helper exposes the option as a public parameter of simple string
 * type. Its editor is a new field over a one-option copy of the model, built through
 * createEditorComponent, which subclasses must override. BGFree deactivates the helper.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

public class TGC_TTextField extends BG_TTextField 
        implements BG_IFreeable {

    private final TGF_IOptions iModel;
    private final String iOption;
    
    private Publishable iPublishable;

    public TGC_TTextField(TGF_IOptions aModel, String aOption) {
        iModel = aModel;
        iOption = aOption;
        iPublishable = new Publishable(this);
        addFocusListener(new FocusHandler());
    }

    public String getOptionName() {
        return iOption;
    }
    
    public TGF_IOptions getOptionsModel() {
        return iModel;
    }
    
    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }
    
    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }
    
    public void setAllowPublicParameterSupport(boolean aSupport) {
        iPublishable.setAllowPublicParameterSupport(aSupport);
    }
    
    public void setDisplayName(String aDisplayName) {
        iPublishable.setDisplayName(aDisplayName);
    }
    
    /**
     * Reading the option back, instead of keeping the typed text, makes the field show what the
     * model holds after setOption; a non-String option value fails the cast.
     */
    public void commitEdit() {
        String newValue = getText();
        iModel.setOption(iOption, newValue);
        setText((String) iModel.getOption(iOption));
    }
    
    public void update() {
        // A null option clears the text, since setText(null) deletes the old text.
        setText((String)iModel.getOption(iOption));
    }
    
    /**
     * Hook called by Editor.launch right after pending text is committed.
     */
    public void launch() { /* nothing */ }
    
    public void BGFree() {
        if(iPublishable != null) {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }
    
    @Deprecated
    protected TGC_TTextField createEditorComponent() {
        TGF_TSimpleOptionsModel model = new TGF_TSimpleOptionsModel();
        model.setOption(getOptionName(), iModel.getOption(getOptionName()));
        return createEditorComponent(model, getOptionName());   
    }
    
    /**
     * Any subclass instance reaching this throws, so each subclass must return an editor of its
     * own type; only a plain TGC_TTextField builds a new TGC_TTextField.
     */
    protected TGC_TTextField createEditorComponent(TGF_IOptions aModel, String aOptionName) {
        if(!getClass().equals(TGC_TTextField.class)) {
            throw new RuntimeException("Wrong editor component for "+getClass().getSimpleName()+ ". Please override createEditorComponent() for " + getClass().getSimpleName());
        } else {
            return new TGC_TTextField(aModel,aOptionName);
        }
    }
    
    @Override
    protected void processKeyEvent(KeyEvent aEvent) {
       // Both the press and the release of Enter match, since key-typed events carry VK_UNDEFINED,
       // so one keystroke can commit twice before normal key handling continues.
       if (aEvent.getKeyCode() == KeyEvent.VK_ENTER) {
            commitEdit();
        }
        super.processKeyEvent(aEvent);
    }
    
    private class FocusHandler extends FocusAdapter {
        
        /**
         * Exceptions from the commit are printed rather than thrown out of the focus event.
         */
        public void focusLost(FocusEvent aE) {
            try {
                commitEdit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private static class Editor extends TGFS_TAbstractPublishableEditor {
        public Editor(TGC_TTextField aEditorComponent) {
            super(aEditorComponent);
        }

        protected Object launch() {
            TGC_TTextField tgc = (TGC_TTextField) getEditorComponent();
            // Commits text still being typed, so the returned value includes it.
            tgc.commitEdit();
            tgc.launch();
            return tgc.getOptionsModel().getOption(tgc.getOptionName()); 
        }
        
        protected void update(Object aValue) {
            TGC_TTextField tgc = (TGC_TTextField) getEditorComponent();
            tgc.getOptionsModel().setOption(tgc.getOptionName(), aValue);
            tgc.update();
        }
        
    }
    
    private static class Publishable extends TGFS_TAbstractPublishable {
        
        public Publishable(TGC_TTextField aComponent) {
            super(aComponent);
        }
        
        private TGC_TTextField getTF() {
            return (TGC_TTextField) getComponent();
        }
        
        public String getOptionName() {
            return getTF().getOptionName();
        }
        
        protected Editor getPublishableEditor() {
            TGC_TTextField tf = getTF();
            TGF_IOptions model = new TGF_TSimpleOptionsModel();
            // The editor gets a single-option copy holding the current value, so it does not write
            // to this field's model.
            model.setOption(getOptionName(), tf.iModel.getOption(getOptionName()));
            TGC_TTextField editor = tf.createEditorComponent(model, getOptionName());
            // Without this the new editor would show empty text instead of the copied value.
            editor.update();    
            return new Editor(editor);
        }

        public TGFS_TPublicParametersModel getPublicParametersModel() {
            return (getTF().getOptionsModel() == null ? null : getTF().getOptionsModel().getPublicParametersModel());
        }

        protected AT_ITypeInfo createTypeInfo() {
            return new AT_TSimpleType(AT_TSimpleType.Type.String);
        }
    }

}
