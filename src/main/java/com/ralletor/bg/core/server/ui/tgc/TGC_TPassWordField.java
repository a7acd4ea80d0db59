package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.dorviza.utl.crypto.secdc;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * 
 * A specialized text field that treats the content as a password, and can
 * store it encrypted.
 * @see BG_TDataBlock
 * 
 */
public class TGC_TPassWordField extends BG_TPasswordField implements BG_IFreeable {
	
	/**
	 * FocusListener for the text field.
	 */
	private class PasswordFieldHandler implements FocusListener {
		@Override
		public void focusGained(FocusEvent e) {
			// Do nothing.
		}
		@Override
		public void focusLost(FocusEvent e) {
			// Commit the modified option.
			try {
				// Committing on focus loss is the only automatic write to the model. Exceptions
				// are printed and swallowed so a failing commit does not disturb the focus change.
				upd();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private final void upd() {
			commitEdit();
		}
	}
	
	/**
	 * Publishable implementation for this editor. 
	 */
	private static class Publishable extends TGFS_TAbstractPublishable {
		public Publishable(TGC_TPassWordField aComp) {
			super(aComp);
		}
		
		@Override
		protected AT_ITypeInfo createTypeInfo() {
			// The published type follows the encryption flag, so consumers know whether the value
			// is a BG_TDataBlock or plain text.
			return new AT_TSimpleType(
			        ((TGC_TPassWordField)getComponent()).iEncrypted ? 
			        AT_TSimpleType.Type.EncryptedPassword : AT_TSimpleType.Type.Password);
		}
		
		@Override
		public String getOptionName() {
			return ((TGC_TPassWordField)getComponent()).getOptionName();
		}
		
		@Override
        public TGFS_TPublicParametersModel getPublicParametersModel() {
			TGC_TPassWordField comp = (TGC_TPassWordField)getComponent();
			return comp.getOptionsModel() == null ? null : comp.getOptionsModel().getPublicParametersModel();
        }

		@Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			TGC_TPassWordField publishable = (TGC_TPassWordField)getComponent();
			// The editor gets a separate one-option model holding a copy of the current value, so
			// edits in it leave this field's model alone until the caller applies the result.
			TGF_IOptions opt = new TGF_TSimpleOptionsModel();
			opt.setOption(getOptionName(), publishable.iModel.getOption(getOptionName()));
			TGC_TPassWordField editor = publishable.createEditorComponent(
				opt, 
		        publishable.getOptionName(),
				publishable.iEncrypted);
			editor.update();
	        return new Editor(editor);
        }
	}
	
	/**
	 * Editor implementation for a password publishable.
	 */
	private static class Editor extends TGFS_TAbstractPublishableEditor {
		public Editor(TGC_TPassWordField aEditor) {
			super(aEditor);
		}

		@Override
        protected Object launch() {
			TGC_TPassWordField pwField = (TGC_TPassWordField)getEditorComponent();
			// Commit first so the value read back reflects the typed text. With encryption on,
			// that value is a BG_TDataBlock rather than a String.
			pwField.commitEdit();
			Object res = pwField.getOptionsModel().getOption(pwField.getOptionName());
			return res;
        }

		@Override
        protected void update(Object aValue) {
			TGC_TPassWordField pwField = (TGC_TPassWordField)getEditorComponent();
			// Write the model first, then refresh, because update() reads the text back from the
			// model.
			pwField.getOptionsModel().setOption(pwField.getOptionName(), aValue);
			pwField.update();
        }
	}
	
	/** Set to true if the field should be encrypted after the edit. */
	private final boolean iEncrypted;
	/** Field name in the current editor model that this field views/edits. */
	private String iOption;
	/** The options model for the current editor. */
	private TGF_IOptions iModel;
	/** Focus handler for the text field. */
	private PasswordFieldHandler iPasswordFieldHandler;
	/** Publishable handler for the text field. */
	private Publishable iPublishable;
	
	/**
	 * Creates a new text field.
	 * 
	 * @param aModel
	 *        The options model for the current editor.
	 * @param aOptionName
	 *        The name of the option that this field views/edits.
	 */
	public TGC_TPassWordField(TGF_IOptions aModel, String aOptionName) {
		this(aModel, aOptionName, false);
	}
	/**
	 * Creates a new text field.
	 * 
	 * @param aModel
	 *        The options model for the current editor.
	 * @param aOptionName
	 *        The name of the option that this field views/edits.
	 * @param aEncrypted
	 *        Set to true to encrypt the input on edit.
	 */
	public TGC_TPassWordField(TGF_IOptions aModel, String aOptionName, boolean aEncrypted) {
		super();
		iModel = aModel;
		iOption = aOptionName;
		iEncrypted = aEncrypted;
		iPasswordFieldHandler = new PasswordFieldHandler();
		addFocusListener(iPasswordFieldHandler);
		// Created last, once the option name and encryption flag are set, since the Publishable
		// reads both from this component.
		iPublishable = new Publishable(this);
	}

	/**
	 * @return True if the field allows public parameter support.
	 */
	public boolean getAllowPublicParameterSupport() {
		return iPublishable.getAllowPublicParameterSupport();
	}
	/**
	 * @return The display name of the current option (used to list it in the 
	 * public parameters list).
	 */
	public String getDisplayName() {
		return iPublishable.getDisplayName();
	}
	/**
	 * Sets whether the field allows public parameter support.
	 * @param aAllow
	 *        True to allow support.
	 */
	public void setAllowPublicParameterSupport(boolean aAllow) {
		iPublishable.setAllowPublicParameterSupport(aAllow);
	}
	/**
	 * Sets a display name for the current option (used to list it in the 
	 * public parameters list).
	 * @param aDisplayName
	 *        The display name to use in public parameter support
	 */
	public void setDisplayName(String aDisplayName) {
		iPublishable.setDisplayName(aDisplayName);
	}
	
	/**
	 * @return The options model for the current editor.
	 */
	public TGF_IOptions getOptionsModel() {return iModel;}
	/**
	 * @return The name of the option that this field views/edits.
	 */
	public String getOptionName() {return iOption;}

	/**
	 * Updates the view to display the currently stored option. Note that this
	 * does not change the value of the model.
	 */
	public void update() {
		Object o = iModel.getOption(iOption);
		if(o instanceof BG_TDataBlock) {
			// A BG_TDataBlock is taken to hold secdc-encrypted data, so the field shows the
			// decrypted text. Every other value is cast to String, so a value of another type
			// throws ClassCastException here; null clears the field.
			setText(secdc.decrypt(((BG_TDataBlock)o).GetData()));
		}
		else {
			setText((String)o);
		}
	}
	
	/**
	 * Does nothing.
	 */
	public void launch() {
		// Ignore.
	}
	
	/**
	 * Updates the associated option in the current model. If {@link #iEncrypted}
	 * is true, the resulting password will be encrypted.
	 */
	public void commitEdit() {
		String pw = getText();
		if(iEncrypted && pw != null) {
			// Encrypted values are stored as a BG_TDataBlock wrapping the secdc.encrypt result,
			// which is the form update() recognises and decrypts. Null text skips encryption and
			// is stored as plain null.
			iModel.setOption(iOption, new BG_TDataBlock(secdc.encrypt(pw)));
		}
		else {
			iModel.setOption(iOption, pw);
		}
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public void BGFree() {
		if(iPublishable != null) {
			// iPublishable is cleared after deactivation, so a second BGFree skips it. The
			// public-parameter accessors dereference it and must not be called after freeing.
			iPublishable.deactivate(false);
			iPublishable = null;
		}
		if(iPasswordFieldHandler != null) {
			removeFocusListener(iPasswordFieldHandler);
		}
	}

	/**
	 * @return A new component for this single-option editor. The default implementation will 
	 *         return the type of this editor.
	 */
	protected TGC_TPassWordField createEditorComponent(TGF_IOptions aOptions, String aOption) {
	    // This overload always creates a non-encrypting editor.
	    return createEditorComponent(aOptions, aOption, false);
	}
	/**
	 * @return A new component for this single-option editor. The default implementation will 
	 *         return the type of this editor.
	 */
	protected TGC_TPassWordField createEditorComponent(TGF_IOptions aOptions, String aOption, boolean aEncrypt) {
	    // The check is for the exact class, so any subclass must override this method. Otherwise
	    // creating a public-parameter editor fails with this exception.
	    if(!this.getClass().equals(TGC_TPassWordField.class)) {
	        throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName() +
	        "." +
	        " Please override createEditorComponent() for " + this.getClass().getSimpleName()
	        );
	    }
	    return new TGC_TPassWordField(aOptions, aOption, aEncrypt);
	}
    
}
