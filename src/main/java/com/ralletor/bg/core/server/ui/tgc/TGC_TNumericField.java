/*
 * Edits one numeric option of an options model, with the range and integer-only parsing chosen
 * from the number class passed in. Each change in the field reaches ChangeHandler, which writes
 * the value back to the model, converting it first when its class differs from the option's class.
 * update() reads the model value back into the field. A Publishable helper is created in the
 * constructor and dropped by BGFree; it supplies the type info, the option name and the
 * public-parameter model, and it builds an Editor around a copy of this field bound to a separate
 * simple model. Unless hidden, a popup menu with copy-name and copy-value actions is rebuilt on
 * each show.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterNameAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Numeric field bound to an option.
 *
 * @see BG_TNumericTextField
 */
public class TGC_TNumericField extends BG_TNumericTextField implements BG_IFreeable {

	// The option model
	private TGF_IOptions iModel;
	// The name of the option we display
	private String iOptionName;
	// The type of option: Integer, Short, Byte, Double, BG_TUInt32, BG_TUInt16 or BG_TUInt8
	private Class<? extends Number> iClass;	
	/**
	 * Set once in the constructor and cleared by BGFree, so the four delegating accessors below
	 * must not be called after BGFree.
	 */
	private Publishable iPublishable;

	/**
	 * Creates a NumericField from the model.
	 * @param options The options model
	 * @param name The name of the option we display
	 * @param columns The number of columns, used to compute the preferred size.
	 */
	public TGC_TNumericField(TGF_IOptions options, String name, int columns, Class<? extends Number> numberClass) {
		this(options, name, columns, numberClass, false);
	}
	
	/**
	 * Used by the public constructor with hideMenu false; passing true skips both the
	 * public-parameter handler and the popup menu.
	 */
	TGC_TNumericField(TGF_IOptions options, String name, int columns, Class<? extends Number> numberClass, boolean hideMenu) {
		super(new BG_TDecimalRangeFormat());
				
		setColumns(columns);
		iModel = options;
		iOptionName = name;
		iClass = numberClass;
		
		// Default minimum is 0
		SetMin(0);
		// Parse integers for all but Double
		SetParseIntegerOnly(iClass!=Double.class);
		
		// Set the maximum according with the type.
		if(iClass == Integer.class) {
			// A class not listed in this chain sets no maximum here; only the minimum of 0
			// applies.
			SetMax(Integer.MAX_VALUE);
		}
		else if(iClass == Short.class) {
			SetMax(Short.MAX_VALUE);		
		}
		else if(iClass == Byte.class) {
			SetMax(Byte.MAX_VALUE);
		}
		else if(iClass == BG_TUInt32.class) {
			// This is a float literal, so the bound is the float value 4.2949673E9 and not an
			// exact integer.
			SetMax(4.2949673E09F);
		}		
		else if(iClass == BG_TUInt16.class) {
			SetMax(65535);
		}
		else if(iClass == BG_TUInt8.class) {
			SetMax(255);
		}		
		else if(iClass == Double.class) {
			SetMax(Double.MAX_VALUE);
		}
		
		// Handle the change in the GUI
		this.addChangeListener(new ChangeHandler());
		
		// Set the minimum to the preferred size
		Dimension p = getPreferredSize();
		// The preferred size is read after setColumns, so its width follows the column count;
		// fixing both minimum and maximum to it keeps layouts from stretching or squeezing the
		// field.
		setMinimumSize(p);
		
		// Keep the maximum size equal to the preferred size
		setMaximumSize(p);
		
		// The helper gets this field and reads the model and option name from it when it needs
		// them.
		iPublishable = new Publishable(this);
		
		if(!hideMenu) {
			addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
			setComponentPopupMenu(new ComponentPopupMenu());
		}
	}

	public boolean getAllowPublicParameterSupport() {
		return iPublishable.getAllowPublicParameterSupport();
	}
	
	public String getDisplayName() {
		return iPublishable.getDisplayName();
	}
	
	public void setAllowPublicParameterSupport(boolean allowPublicParameterSupport) {
		iPublishable.setAllowPublicParameterSupport(allowPublicParameterSupport);
	}

	public void setDisplayName(String displayName) {
		iPublishable.setDisplayName(displayName);
	}
	
	/**
	 * Sets the minimum value.
	 */
	public void setMin(Integer value) {
		SetMin(value);
	}
	
	/**
	 * This method must be called after an update event external to this
	 * control happens (e.g. a press on the 'reset' button).
	 */
	public void update() {
		// Any stored Number is shown as it is; a missing option displays 0 but does not write 0
		// into the model.
		Number f = (Number)iModel.getOption(iOptionName);
		if(f!=null) {
			setValue(f);
		}
		else {
			// Show 0 when the option is not set
			setValue(0);
		}
	}
	
	@Override
	public void BGFree() {
		// A second call finds null and does nothing.
		if(iPublishable!=null) {
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}

	// The change handler: when the GUI changes we change
	// the option.
	private class ChangeHandler implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// Classes are compared by identity, so a subclass of iClass still goes through the
			// conversion branch.
			Number value = (Number)getValue();
			if(value.getClass()==iClass) {
				iModel.setOption(iOptionName,value);
			}
			else {
				Object finalValue = null;

				// Conversion goes through double; for example, a Long 42 on a Short option becomes
				// (short)42.0, stored as Short 42. The int and long casts drop any fractional
				// part.
				double tmp = value.doubleValue();
				
				if(iClass == Integer.class) {
					finalValue = (int)tmp;
				}
				else if(iClass == Short.class) {
					finalValue = (short)tmp;
				}
				else if(iClass == Byte.class) {
					finalValue = (byte)tmp;
				}
				else if(iClass == Double.class) {
					finalValue = tmp;
				}
				else if(iClass == BG_TUInt32.class) {
					finalValue = new BG_TUInt32((long)tmp);
				}
				else if(iClass == BG_TUInt16.class) {
					finalValue = new BG_TUInt16((int)tmp);
				}
				else if(iClass == BG_TUInt8.class) {
					finalValue = new BG_TUInt8((int)tmp);
				}				
				// Only the converted path is guarded; a failure is printed and not rethrown, so
				// the field keeps showing its value.
				try {
					iModel.setOption(iOptionName,finalValue);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	protected TGC_TNumericField createEditorComponent(TGF_IOptions model, String optionName) {
		// This method builds only the plain class, so each subclass has to override it or the
		// editor cannot be created.
		if(!getClass().equals(TGC_TNumericField.class)) {
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
		}
		// Uses the public constructor, so the editor copy gets its own popup menu; columns and
		// number class are carried over.
		return new TGC_TNumericField(model, optionName, getColumns(), iClass);
	}
	
	/**
	 * Mirrors the class chain in the constructor; any other class yields null.
	 */
	private AT_ITypeInfo getTypeInfo() {
		AT_TSimpleType typeInfo = null;
		
		if(iClass == Integer.class) {
			typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.Int32);
		}
		else if(iClass == Short.class) {
			typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.Int16);
		}
		else if(iClass == Byte.class) {
			typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.Int8);
		}
		else if(iClass == Double.class) {
			typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.Double);
		}
		else if(iClass == BG_TUInt32.class) {
			typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.UInt32);
		}
		else if(iClass == BG_TUInt16.class) {
			typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.UInt16);
		}
		else if(iClass == BG_TUInt8.class) {
			typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.UInt8);
		}
		
		return typeInfo;
	}
	
	private class ComponentPopupMenu extends JPopupMenu {
		@Override
		public void show(Component invoker, int x, int y) {
			// Clearing first keeps the items from piling up across repeated shows and binds them
			// to the current model and name.
			removeAll();
			
			add(new TGFS_TCopyParameterNameAction(iModel, iOptionName));
			add(new TGFS_TCopyParameterValueAction(iModel, iOptionName));
			
			super.show(invoker, x, y); 			
		}
	}
	
	private static class Publishable extends TGFS_TAbstractPublishable {
		public Publishable(TGC_TNumericField component) {
			super(component, true, false);
		}
		@Override
		protected AT_ITypeInfo createTypeInfo() {
			TGC_TNumericField component = (TGC_TNumericField)getComponent();
			return component.getTypeInfo();	
		}
		@Override
		public String getOptionName() {
			TGC_TNumericField component = (TGC_TNumericField)getComponent();
			return component.iOptionName;
		}
		
		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			TGC_TNumericField component = (TGC_TNumericField)getComponent();
			// A missing model gives a null public-parameter model instead of an exception.
			return component.iModel==null ? null : component.iModel.getPublicParametersModel();
		}		
		@Override
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			TGC_TNumericField component = (TGC_TNumericField)getComponent();
			// The editor works on a fresh model that holds only this option's current value, so
			// typing in it leaves the field's own model untouched.
			TGF_IOptions model = new TGF_TSimpleOptionsModel();		
			model.setOption(getOptionName(), component.iModel.getOption(getOptionName()));
			TGC_TNumericField editor = component.createEditorComponent(model, component.iOptionName);
			// Range, format and allow-empty are copied before update() so the loaded value is
			// shown under the same rules as the original field.
			editor.setMin(component.getMin());
			editor.setMax(component.getMax());
			editor.setFormat(component.getFormat());
			editor.setAllowEmpty(component.getAllowEmpty());
			editor.update();
			
			return new Editor(editor);
		}
	}
	
	private static class Editor extends TGFS_TAbstractPublishableEditor {
		public Editor(TGC_TNumericField editorComponent) {
			super(editorComponent);
		}

		@Override
		protected Object launch() {
			TGC_TNumericField component = (TGC_TNumericField)getEditorComponent();
			// Committing first applies any pending typed text before the option is read back from
			// the editor's model.
			component.commitEdit();
			return component.iModel.getOption(component.iOptionName);
		}
		
		@Override
		protected void update(Object value) {
			TGC_TNumericField component = (TGC_TNumericField)getEditorComponent();
			// A null value leaves the stored option as it is, but the display is still refreshed
			// from the model.
			if(value!=null) {
				component.iModel.setOption(component.iOptionName, value);
			}
			component.update();
		}
	}
}
