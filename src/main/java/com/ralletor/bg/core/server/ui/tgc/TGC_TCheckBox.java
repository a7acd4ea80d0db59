/*
 * Binds a check box to one option of a TGF_IOptions model: clicking writes the option through
 * CheckBoxHandler, and update() reads it back into the selection. The stored value is a Boolean, a
 * BG_TUInt32 of 0 or 1, or one of two strings, and the reverse flag inverts the mapping in both
 * directions. A Publishable helper exposes the option as a public parameter. It chooses its type
 * info from the same flags and edits a copy of the check box built by createEditorComponent.
 * BGFree detaches the helper and the listener.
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
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterNameAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPopupMenu;

/** Check box bound to an option of a TGF_IOptions model,
 *  which can be published as a public parameter.
 *  
 *  Derived classes must override the protected method
 *  createEditorComponent(options,label) and return an instance
 *  of their own; otherwise creating the editor component fails.
 */
public class TGC_TCheckBox extends BG_TCheckBox implements BG_IFreeable  {

	/**
	 * Converts the new selection into the form the model stores. Example: with reverse on and the
	 * box checked, v is false, so the option becomes BG_TUInt32 0 with int values,
	 * iStringValues[0] with string values, or Boolean.FALSE otherwise.
	 */
	private class CheckBoxHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Without a model there is nowhere to write, so the click only changes what the box
			// shows.
			if (iModel == null) {
				return;
			}
			
			Boolean v = TGC_TCheckBox.this.isSelected();
			if (iReverse) {
				v = !v;
			}
			Object mv = v;
			// Int values take precedence over string values when both are set, the same order
			// createTypeInfo uses.
			if (iIntValues){
				mv = new BG_TUInt32(v?1:0);
			} else if (iStringValues!=null){
				boolean sel= v; //v already takes iReverse into account
				mv=iStringValues[sel?1:0];
			}
			iModel.setOption(iOptionName, mv);
		}
	}

        /**
         * Default string pair for String options when no custom values are set; index 1 is the
         * true value, which update compares ignoring case.
         */
        public final static String[] sFalseTrue = new String[]{"False","True"};
	/**
	 * May be null; then clicks and update do nothing and createTypeInfo returns null.
	 */
	protected TGF_IOptions iModel;
	private String iOptionName;
	/**
	 * When true, a checked box means false in the model and the other way round.
	 */
	private boolean iReverse;
        /**
         * Optional pair: index 0 is stored for false and index 1 for true. It is set only through
         * setUseStringValues, after construction.
         */
        private String[] iStringValues;
	private boolean iIntValues;
	
	private CheckBoxHandler iCheckBoxHandler;
	private Publishable iPublishable;

	public TGC_TCheckBox(TGF_IOptions model, String caption, String optionName) {
		this(model, caption, optionName, false);
	}

	public TGC_TCheckBox(TGF_IOptions model, String caption, String optionName, boolean reverse) {
		this(model,caption,optionName,reverse,false);
	}
	
	public TGC_TCheckBox(TGF_IOptions model, String caption, String optionName, boolean reverse,boolean intValues) {
		this(model,caption,optionName,reverse,intValues,false);
	}
	
	/**
	 * Full constructor; noPopupMenu lets callers skip both the public-parameter popup handler and
	 * the copy-name/value context menu.
	 */
	TGC_TCheckBox(TGF_IOptions model, String caption, String optionName, boolean reverse,boolean intValues,boolean noPopupMenu) {
		super(caption);
		
		setOpaque(false);
		
		iModel = model;
		iOptionName = optionName;
		iReverse = reverse;
		iIntValues=intValues;
		
		iCheckBoxHandler = new CheckBoxHandler();
		addActionListener(iCheckBoxHandler);
		
		iPublishable = new Publishable(this);
		
		// The display name drops a trailing colon from the caption, so "Enabled:" becomes
		// "Enabled"; a null caption gives a null display name.
		String displayName = caption == null ? null : caption.trim();
		if (displayName != null && displayName.endsWith(":")) {
			displayName = displayName.substring(0, displayName.length() - 1).trim();
		}
		iPublishable.setDisplayName(displayName);
		
		// Can be switched off when needed.
		if (!noPopupMenu){
			addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
			setComponentPopupMenu(new ComponentPopupMenu());
		}
	}

    public TGF_IOptions getOptionsModel() {
        return iModel;
    }
    
    public String getOptionName() {
        return iOptionName;
    }

    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }
    
    public void setAllowPublicParameterSupport(boolean allow) {
        iPublishable.setAllowPublicParameterSupport(allow);
    }

    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }
    
    public void setDisplayName(String displayName) {
        iPublishable.setDisplayName(displayName);
    }

    /**
     * Pulls the option into the selection. A missing model or a null value leaves the selection as
     * it is. Numbers count as true when non-zero, Strings when they equal the true entry ignoring
     * case, and any other type counts as false.
     */
    public void update() {
        if (iModel == null)
            return;
        Object mv = iModel.getOption(iOptionName);
        if (mv == null)
            return;
        boolean v=false;
        if (mv instanceof Boolean)
            v=((Boolean)mv).booleanValue();
	else if (mv instanceof Number)
		v=((Number)mv).intValue()!=0;
	else if (mv instanceof String)
	{
            if (iStringValues!=null){
                v=iStringValues[1].equalsIgnoreCase((String)mv);
            } else
                v=sFalseTrue[1].equalsIgnoreCase((String)mv);
	}
   		
	
        // Equals v XOR iReverse, the inverse of the mapping in CheckBoxHandler.
        setSelected((iReverse && !v) || (!iReverse && v));
    }

    /**
     * Empty hook; Editor.launch calls it before reading the option back.
     */
    public void launch() {
    }
	
	/** implements BG_IFreeable */

	public void BGFree() {
		// The null checks let BGFree run more than once without failing.
		if (iPublishable != null) {
			iPublishable.deactivate(false);
			iPublishable = null;
		}
		if (iCheckBoxHandler != null) {
			removeActionListener(iCheckBoxHandler);
			iCheckBoxHandler = null;
		}
	}
	
	/**
	 * Builds the detached copy used by the publishable editor. Subclasses must override it,
	 * because otherwise the copy would be a plain TGC_TCheckBox. The copy keeps the caption,
	 * option name, reverse, int and string settings, and it gets its own popup menu.
	 */
	protected TGC_TCheckBox createEditorComponent(TGF_IOptions model, String label) {
		if (!getClass().equals(TGC_TCheckBox.class))
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
		
		TGC_TCheckBox editorComponent = new TGC_TCheckBox(model, getText(), getOptionName(), iReverse,iIntValues);
                if (iStringValues!=null)
                    editorComponent.setUseStringValues(iStringValues);
		return editorComponent;
	}
        
        public void setUseStringValues(String[] values){
            iStringValues=values;
        }
	
	/**
	 * Public-parameter side of the check box; its component is always the owning TGC_TCheckBox, so
	 * the cast in getCB holds.
	 */
	private static class Publishable extends TGFS_TAbstractPublishable {

		public Publishable(TGC_TCheckBox publicParameterComponent) {
			super(publicParameterComponent, true, false);
		}

		private TGC_TCheckBox getCB() {
			return (TGC_TCheckBox) getComponent();
		}
		
		/**
		 * Picks the parameter type from the same flags, checking int values first. Example: int
		 * values with reverse give the captions YES and NO mapped to 0 and 1, so YES still means
		 * checked.
		 */
		protected AT_ITypeInfo createTypeInfo() {
			AT_ITypeInfo typeInfo = null;
			
			TGC_TCheckBox cb = getCB();
			
			if (cb.iModel == null)
				return typeInfo;
 
			if (cb.iIntValues){
				Vector<String> captions = new Vector<String>(2);
				captions.add(Loc.translate("applications.caption.YES"));
				captions.add(Loc.translate("applications.caption.NO"));
				Vector<BG_TUInt32> values = new Vector<BG_TUInt32>(2);
				values.add(new BG_TUInt32(cb.iReverse?0L:1L));
				values.add(new BG_TUInt32(cb.iReverse?1L:0L));
				typeInfo = new AT_TPopupType(captions, values);
			}
                        else if (cb.iStringValues!=null){
                            Vector<String> captions = new Vector<String>(2);
                            Vector values = new Vector(2);
                            // The first popup entry is iStringValues[0], or iStringValues[1] when
                            // reversed; each caption is the stored string itself.
                            int idx=cb.iReverse?1:0;
                            String val=cb.iStringValues[idx];
                            captions.add(val);
                            values.add(val);
                            captions.add(cb.iStringValues[idx==1?0:1]);
                            values.add(cb.iStringValues[idx==1?0:1]);
                            typeInfo = new AT_TPopupType(captions, values);
                        }
                        else if (cb.iReverse) {
				Vector<String> captions = new Vector<String>(2);
				captions.add(Loc.translate("applications.caption.YES"));
				captions.add(Loc.translate("applications.caption.NO"));
				Vector<Boolean> values = new Vector<Boolean>(2);
				values.add(Boolean.FALSE);
				values.add(Boolean.TRUE);
				typeInfo = new AT_TPopupType(captions, values);
			}
			else {
				// A plain Boolean needs no popup because checked equals true.
				typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.Boolean);
			}
			
			return typeInfo;
		}
		
		public String getOptionName() {
			return getCB().getOptionName();
		}
		
		/**
		 * Seeds a fresh TGF_TSimpleOptionsModel with the current value, so the editor copy works
		 * on its own model and the original model is left untouched. This fails if the check box
		 * has no model.
		 */
		protected Editor getPublishableEditor() {
			TGF_IOptions optionsModel = new TGF_TSimpleOptionsModel();
			optionsModel.setOption(getOptionName(), getCB().iModel.getOption(getOptionName()));
			TGC_TCheckBox checkBoxCopy = getCB().createEditorComponent(optionsModel, getOptionName());
			// Without this call the copy would show its default selection instead of the seeded
			// value.
			checkBoxCopy.update();
			return new Editor(checkBoxCopy);
		}
		
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			return getCB().getOptionsModel() == null ? null : getCB().getOptionsModel().getPublicParametersModel();
		}
		
	}
	
	private static class Editor extends TGFS_TAbstractPublishableEditor {
		
		public Editor(TGC_TCheckBox editorComponent) {
			super(editorComponent);
		}
		
		/**
		 * Writes the value into the copy's model first, then refreshes the copy's selection from
		 * it.
		 */
		protected void update(Object value) {
			TGC_TCheckBox editorComponent = (TGC_TCheckBox) getEditorComponent();
			editorComponent.getOptionsModel().setOption(editorComponent.getOptionName(), value);
			editorComponent.update();
		}
		
		/**
		 * Returns the option as the copy's model holds it, in the same form CheckBoxHandler
		 * writes.
		 */
		protected Object launch() {
			TGC_TCheckBox editorComponent = (TGC_TCheckBox) getEditorComponent();
			editorComponent.launch();
			return editorComponent.getOptionsModel().getOption(editorComponent.getOptionName());
		}
		
	}
	
	/**
	 * Context menu to copy the parameter name and value
	 */
	private class ComponentPopupMenu extends JPopupMenu {
		
		/**
		 * The items are rebuilt on every show, so they never pile up and they use the model and
		 * option name current at that moment.
		 */
		public void show(Component invoker, int x, int y) {
			removeAll();
			
			add(new TGFS_TCopyParameterNameAction(iModel, iOptionName));
			add(new TGFS_TCopyParameterValueAction(iModel, iOptionName));
			
			super.show(invoker, x, y);
		}
	}
	
}
