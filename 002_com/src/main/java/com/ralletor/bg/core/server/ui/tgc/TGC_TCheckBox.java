/*
 * Binds a check box to one named option in a TGF_IOptions model. update() reads the option and
 * sets the selection, and the click listener writes the state back as a Boolean, a BG_TUInt32 of 1
 * or 0, or one of two strings, inverted first when reverse is set. The nested Publishable exposes
 * the option as a public parameter, with type info that matches how the value is stored. Its
 * Editor wraps a copy made by createEditorComponent over a separate simple options model. BGFree
 * detaches both the publishable and the listener.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class TGC_TCheckBox extends BG_TCheckBox implements BG_IFreeable {
	/**
	 * Index 0 is the false text and index 1 the true text; update() only compares against index 1.
	 */
	public static final String[] sFalseTrue = new String[] { "False", "True" };
    
	protected TGF_IOptions iModel;
	private String iOption;
	private boolean iReverse;
	/**
	 * When set, it needs at least two entries: [0] is written for logical false and [1] for
	 * logical true.
	 */
	private String[] iStrVals;
	private boolean iIntValues;
	private CheckBoxListener iCheckBoxListener;
	private Publishable iPublishable;

	public TGC_TCheckBox(TGF_IOptions inModel, String inCaption, final String inOption) {
		this(inModel, inCaption, inOption, false);
	}

	public TGC_TCheckBox(TGF_IOptions iModel, String inCaption, final String inOption, final boolean inReverse) {
		this(iModel, inCaption, inOption, inReverse, false);
	}
	public TGC_TCheckBox(TGF_IOptions iModel, String inCaption, final String inOption, final boolean inReverse, final boolean inIntValues) {
		super(inCaption);
        
		setOpaque(false);
		this.iModel = iModel;
		this.iOption = inOption;
		this.iReverse = inReverse;
		this.iIntValues = inIntValues;
        
		// The listener is kept in a field so that BGFree can remove the same instance.
		addActionListener(iCheckBoxListener = new CheckBoxListener());
        iPublishable = new Publishable(this);
        // The display name is the trimmed caption with one trailing colon stripped, so "Enabled :"
        // becomes "Enabled"; a null caption gives a null name.
        String dispName = inCaption == null ? null :  inCaption.trim();
        if (dispName != null && dispName.endsWith(":")) {
        	dispName = dispName.substring(0, dispName.length()-1).trim();
        }
        iPublishable.setDisplayName(dispName);
        
	} // TGC_TCheckBox

	public TGF_IOptions getOptionsModel() {
		return iModel;
	}

    /**
     * Get the option name
     */
    public String getOptionName() {
        return iOption;
    }
    
    public boolean getAllowPublicParameterSupport(){
    	return iPublishable.getAllowPublicParameterSupport();
    }
    
    public void setAllowPublicParameterSupport(boolean allow){
    	iPublishable.setAllowPublicParameterSupport(allow);
    }
    
    public String getDisplayName() {
    	return iPublishable.getDisplayName();
	}
    
    public void setDisplayName(String name) {
    	iPublishable.setDisplayName(name);
	}
    
    
	public void setUseStringValues(String[] strings) {
		this.iStrVals = strings;
	}

	public void update() {
		// A missing model or a null option value leaves the current selection untouched.
		if (iModel == null)
			return;

		Object val = iModel.getOption(iOption);
		if (val == null)
			return;

		boolean  displayAsSelected = false;
		// Booleans are used as they are and any nonzero number counts as true. A string counts as
		// true only if it matches the true text, ignoring case. Any other type gives false.
		if (val instanceof Boolean) {
			displayAsSelected = ((Boolean)val).booleanValue();
		} else if (val instanceof Number) {
			displayAsSelected = ((Number)val).intValue() != 0;
		} else if (val instanceof String) {
			String str = (String)val;
			if (iStrVals != null) {
				// Any string other than iStrVals[1], including unknown ones, reads as false.
				displayAsSelected = iStrVals[1].equalsIgnoreCase(str);
			} else {
				displayAsSelected = sFalseTrue[1].equalsIgnoreCase(str);
			}
		}
		// This is iReverse XOR the stored value; with reverse set, a stored true shows the box
		// unchecked.
		setSelected((iReverse && !displayAsSelected) || (!iReverse && displayAsSelected));
	}
	
	/**
	 * Called when the public parameters editor is launched.
	 * Does nothing by default.
	 */
	public void launch() 
	{;}

    /*************************************************************************************/
	public void BGFree() {
		// The field is nulled after deactivation, so a second BGFree call skips this step.
		if(iPublishable != null){
			iPublishable.deactivate(false);
			iPublishable = null;
		}
		if (iCheckBoxListener != null){
			removeActionListener(iCheckBoxListener);
			iCheckBoxListener = null;
		}
	}
	
    /**
     * Subclasses have to override this, so we return a correct GUI.
     * If the subclass did not override, a RuntimeException is thrown.
     **/
    protected TGC_TCheckBox createEditorComponent(TGF_IOptions inOptionsModel,
			final String inOptionName) {
		// The exact class check makes every subclass override this method; otherwise it fails at
		// once instead of returning a plain check box.
		if (! getClass().equals(TGC_TCheckBox.class)){
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName()+
					". Please override createEditorComponent() for "+getClass().getSimpleName());
		}
		
		// The copy keeps the caption, option name, reverse flag and integer flag, so its
		// constructor derives the same display name.
		final TGC_TCheckBox c = new TGC_TCheckBox(inOptionsModel, getText(),
				getOptionName(), iReverse, iIntValues);
		
		if (iStrVals != null) {
			c.setUseStringValues (iStrVals);
		}
		return c;
	}
   
	
	/*************************************************************************************/
	/**
	 * The listener for a change on the check box
	 */
	private class CheckBoxListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (iModel == null)
				return;

			// After the inversion, tmpS holds the logical value to store, not the visual state.
			Boolean tmpS = new Boolean(isSelected());
			if (iReverse) 
				tmpS = !tmpS.booleanValue();

			Object val = null;
			// Integer mode wins when string values are also set.
			if (iIntValues) {
				val = new BG_TUInt32(tmpS.booleanValue() ? 1 : 0);
			} else if (iStrVals != null) {
				// tmpS already accounts for iReverse
				int idx = tmpS.booleanValue() ? 1 : 0;
				val = iStrVals[idx];
			} else {
				val = tmpS;
			}
			iModel.setOption(iOption, val);
		}
	}

	/*************************************************************************************/
	
    /*
     * Public parameter support for the checkbox.
     *
     * Integer values, string values or a reversed checkbox use an AT_TPopupType
     * with 2 entries; otherwise a simple Boolean type is used.
     */
    private static class Publishable extends TGFS_TAbstractPublishable {
        public Publishable(TGC_TCheckBox inOwnerComponent) {
            super(inOwnerComponent);
        }
        
        @SuppressWarnings("unchecked")
        protected AT_ITypeInfo createTypeInfo() {

        	AT_ITypeInfo info = null;
        	TGC_TCheckBox owner = getCB();
        	// With no options model there is no type info, so null is returned.
        	if (owner.iModel == null)
        		return info;
        		
        	if (owner.iIntValues) {
        		Vector names = new Vector(2);
        		names.add(Loc.translate("applications.caption.YES"));
        		names.add(Loc.translate("applications.caption.NO"));

        		Vector choices = new Vector(2);
				// Without reverse, YES maps to 1 and NO to 0; with reverse, YES maps to 0 and NO
				// to 1.
				choices.add(new BG_TUInt32(owner.iReverse ? 0 : 1));
				choices.add(new BG_TUInt32(owner.iReverse ? 1 : 0));
        		info = new AT_TPopupType (names, choices);
        		
        	} else if (owner.iStrVals != null) {
        		Vector names = new Vector(2);
        		Vector choices = new Vector(2);
        		
        		// Names and choices both use the string values themselves. Without reverse the
        		// order is [0] then [1]; with reverse it is [1] then [0].
        		int idx = owner.iReverse ? 1 : 0;
	    		names.add(owner.iStrVals[idx]);
	    		choices.add(owner.iStrVals[idx]);

	    		idx = idx == 1 ? 0 : 1;
	    		names.add(owner.iStrVals[idx]);
         		choices.add(owner.iStrVals[idx]);
        		
        		info = new AT_TPopupType (names, choices);
        		
        	} else {
        		// Only the plain, non-reversed Boolean case uses a simple Boolean type.
        		if (! owner.iReverse) {
        			info = new AT_TSimpleType(AT_TSimpleType.Type.Boolean);
        		} else {
	           		Vector names = new Vector(2);
	        		names.add(Loc.translate("applications.caption.YES"));
	        		names.add(Loc.translate("applications.caption.NO"));

	        		Vector choices = new Vector(2);
					// In reversed Boolean mode, YES stores FALSE and NO stores TRUE, matching the
					// inverted display.
					choices.add(Boolean.FALSE);
					choices.add(Boolean.TRUE);
	        		info = new AT_TPopupType (names, choices);
        		}
        	}
        	return info;
        }
        

        public String getOptionName() {
            return getCB().getOptionName();
        }
        
        private TGC_TCheckBox getCB() {
            return (TGC_TCheckBox) getComponent();
        }
    
        protected Editor getPublishableEditor() {
        	// The editor component reads and writes its own simple options model, seeded with the
        	// owner's current value for this option.
        	TGF_IOptions opts = new TGF_TSimpleOptionsModel();
        	opts.setOption(getOptionName(), getCB().iModel.getOption(getOptionName() ));
			TGC_TCheckBox editorComponent = getCB().
					createEditorComponent(opts, getOptionName());
			// Calling update() makes the new editor show the seeded value before it is wrapped.
			editorComponent.update();
            return new Editor(editorComponent);
        }

        public TGFS_TPublicParametersModel getPublicParametersModel() {
        	// Returns null when the owner has no options model.
        	return getCB().getOptionsModel() == null ? null : getCB().getOptionsModel().getPublicParametersModel();
        }
    }
    
    /*************************************************************************************/
    private static class Editor extends TGFS_TAbstractPublishableEditor {
        public Editor(TGC_TCheckBox inBitsPerPixelEditor) {
            super(inBitsPerPixelEditor);
        }

        protected void update(final Object inValue) {
            TGC_TCheckBox editor = (TGC_TCheckBox) getEditorComponent();
            // The incoming value is written into the editor's own model, and the check box is then
            // refreshed from it.
            editor.getOptionsModel().setOption(editor.getOptionName(), inValue);
            editor.update();
        }

		@Override
        protected Object launch() {
            TGC_TCheckBox editor = (TGC_TCheckBox) getEditorComponent();
            // The launch hook runs first; the result is whatever value the editor's model holds
            // afterwards.
            editor.launch();
            
            return  editor.getOptionsModel().getOption(editor.getOptionName());
        }

    }

	
}
