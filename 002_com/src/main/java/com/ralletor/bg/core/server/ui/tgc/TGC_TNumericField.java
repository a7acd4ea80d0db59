/*
 * A Swing numeric field bound to one named option of a TGF_IOptions model and limited to the
 * numeric class given at construction. That class sets the field's bounds and whether only
 * integers parse. A change listener writes each edited value back into the model, converting it
 * when the parsed class differs. update() pulls the option back into the field. For
 * public-parameter support, the nested Publishable copies the field onto a temporary options model
 * and wraps the copy in an Editor, which commits it and reads the value back.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TGC_TNumericField extends BG_TNumericTextField implements BG_IFreeable {

    /**
     * Key under which this field reads and writes its value in iModel.
     */
    private String              	iOptionName;
    /**
     * Selects the bounds, integer-only parsing, value conversion and ticket type info used
     * throughout the class.
     */
    private Class<? extends Number>	iClass;
    private TGF_IOptions        	iModel;
    /**
     * Created at the end of the constructor and cleared by BGFree; the display-name and
     * public-parameter accessors delegate to it.
     */
    private Publishable				iPublishable;


    public TGC_TNumericField(TGF_IOptions aModel, String aOptionName, int aColumns, Class<? extends Number> aClass) {
        // Uses the default locale's number format, cast to DecimalFormat for the superclass
        // constructor.
        super((DecimalFormat) NumberFormat.getInstance());

        setColumns(aColumns);
        iModel = aModel;
        iOptionName = aOptionName;
        iClass = aClass;
        // The minimum is 0 for every class, signed and Double included, so negatives are rejected
        // unless setMin lowers it.
        SetMin(0);

        // Only Double accepts fractional input; every other class, the unsigned wrappers included,
        // parses integers only.
        SetParseIntegerOnly(iClass != Double.class);
        
        if (iClass == Integer.class) {
            SetMax(Integer.MAX_VALUE);
        }
        else if (iClass == Short.class) {
            SetMax(Short.MAX_VALUE);
        }
        else if (iClass == Byte.class) {
            SetMax(Byte.MAX_VALUE);
        }
        else if (iClass == BG_TUInt32.class) {
            // Computed in long so it doesn't overflow int: 2 * 2147483647 + 1 = 4294967295, the
            // largest unsigned 32-bit value.
            SetMax((float)(2L*Integer.MAX_VALUE+1L));
        }
        else if (iClass == BG_TUInt16.class) {
            // 0xFFFF is 65535, the largest unsigned 16-bit value.
            SetMax(0xFFFF);
        }
        else if (iClass == BG_TUInt8.class) {
            // 0xFF is 255, the largest unsigned 8-bit value.
            SetMax(0xFF);
        }
        else if (iClass == Double.class) {
            SetMax(Double.MAX_VALUE);
        }

        addChangeListener(new ChangeHandler());

        // Taken after setColumns so the size reflects the column count; pinning min and max to it
        // keeps layouts from stretching or shrinking the field.
        Dimension pref = getPreferredSize();
        setMinimumSize(pref);
        setMaximumSize(pref);

        iPublishable = new Publishable(this);
    }

    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean aAllows) {
        iPublishable.setAllowPublicParameterSupport(aAllows);
    }

    public void setDisplayName(String aName) {
        iPublishable.setDisplayName(aName);
    }

    public void setMin(Integer aMin) {
        SetMin(aMin);
    }

    public void update() {
        // The option is cast to Number, so the model must hold a numeric value or null under this
        // name.
        Number value = (Number) iModel.getOption(iOptionName);

        if (value != null) {
            setValue(value);
        }
        else {
            setValue(new Integer(0));
        }
    }

    @Override
    public void BGFree() {
        // The null check makes repeated calls harmless; deactivate runs only once.
        if (iPublishable != null) {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    protected TGC_TNumericField createEditorComponent(TGF_IOptions aOptions, String aOptionName) {
        // An exact class match is required, so a subclass that doesn't override this throws
        // instead of silently getting a plain TGC_TNumericField copy.
        if (getClass().equals(TGC_TNumericField.class)) {
        	return new TGC_TNumericField(aOptions, aOptionName, getColumns(), iClass);
        }
        else {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
        }
    }

    /**
     * Maps iClass to the matching ticket simple type; any other class yields null.
     * Publishable.createTypeInfo calls it.
     */
    private AT_ITypeInfo getTypeInfo() {
    	AT_TSimpleType result = null;
        if (iClass == Integer.class) {
            result = new AT_TSimpleType (AT_TSimpleType.Type.Int32);
        }
        else if (iClass == Short.class) {
        	result = new AT_TSimpleType ( AT_TSimpleType.Type.Int16);
        }
        else if (iClass == Byte.class) {
            result = new AT_TSimpleType (AT_TSimpleType.Type.Int8);
        }
        else if (iClass == Double.class) {
            result = new AT_TSimpleType (AT_TSimpleType.Type.Double);
        }
        else if (iClass == BG_TUInt32.class) {
            result = new AT_TSimpleType (AT_TSimpleType.Type.UInt32);
        }
        else if (iClass == BG_TUInt16.class) {
            result = new AT_TSimpleType (AT_TSimpleType.Type.UInt16);
        }
        else if (iClass == BG_TUInt8.class) {
            result = new AT_TSimpleType (AT_TSimpleType.Type.UInt8);
        }
        return result;
    }

    private class ChangeHandler implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent aEvent) {

            Number num = (Number) TGC_TNumericField.this.getValue();

            // A value already of iClass is stored as is; this path has no try/catch, so a
            // setOption failure propagates to the listener's caller.
            if (num.getClass() == iClass) {
                TGC_TNumericField.this.iModel.setOption(iOptionName, num);
            }
            else {
                // obj stays null if iClass is none of the listed classes, and null is then stored.
                Object              obj = null;
                // Every conversion goes through double. For example, with iClass Short and a
                // parsed Long 300: 300.0 becomes (int) 300, then Short 300.
                double              db = num.doubleValue();

                if (iClass == Integer.class) {
                    obj = new Integer((int)db);
                }
                else if (iClass == Short.class) {
                    obj = new Short((short)(int)db);
                }
                else if (iClass == Byte.class) {
                    obj = new Byte((byte)(int)db);
                }
                else if (iClass == Double.class) {
                    obj = new Double(db);
                }
                else if (iClass == BG_TUInt32.class) {
                    // The long cast keeps values above Integer.MAX_VALUE intact for the unsigned
                    // 32-bit type.
                    obj = new BG_TUInt32((long)db);
                }
                else if (iClass == BG_TUInt16.class) {
                    obj = new BG_TUInt16((int)db);
                }
                else if (iClass == BG_TUInt8.class) {
                    obj = new BG_TUInt8((int)db);
                }

                try {
                    iModel.setOption(iOptionName, obj);
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Answers publishing queries by reading the wrapped field's option name, model and type info.
     */
    private static class Publishable extends TGFS_TAbstractPublishable {

        public Publishable(TGC_TNumericField aComponent) {
            super(aComponent);
        }

        @Override
        protected AT_ITypeInfo createTypeInfo() {
            return getNumericTextField().getTypeInfo();
        }

        @Override
        public String getOptionName() {
            return getNumericTextField().iOptionName;
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel() {
            TGC_TNumericField           editableField = getNumericTextField();

            // A field without a model reports no public parameters model.
            return (editableField.iModel == null) ? null : editableField.iModel.getPublicParametersModel();
        }

        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
            TGC_TNumericField           realComponent = getNumericTextField();

            // Seeding a temporary model with the current value means the copy edits it, not the
            // real field's model.
            TGF_IOptions tempModel = new TGF_TSimpleOptionsModel();
            tempModel.setOption(getOptionName(), realComponent.iModel.getOption(getOptionName()));
            TGC_TNumericField editableField = realComponent.createEditorComponent(tempModel, realComponent.iOptionName);
            // Bounds, format and allow-empty are copied from the live field. update() then loads
            // the seeded value into the copy.
            editableField.setMin((Number) realComponent.getMin());
            editableField.setMax(realComponent.getMax());
            editableField.setFormat(realComponent.getFormat());
            editableField.setAllowEmpty(realComponent.getAllowEmpty());
            editableField.update();
            return new Editor(editableField);
        }

        private TGC_TNumericField getNumericTextField() {
            return (TGC_TNumericField) getComponent();
        }
    }

    private static class Editor extends TGFS_TAbstractPublishableEditor {

        public Editor(TGC_TNumericField aComponent) {
            super (aComponent);
        }

        @Override
        protected Object launch() {
            TGC_TNumericField editableField = getNumericTextField();
            // The typed text is committed before the option is read, so the returned value
            // includes text still being edited.
            editableField.commitEdit();

            return editableField.iModel.getOption(editableField.iOptionName);
        }

        @Override
        protected void update(Object aValue) {
            TGC_TNumericField editableField = getNumericTextField();

            // A null value leaves the model unchanged, but the field is still refreshed from it.
            if (aValue != null) {
                editableField.iModel.setOption(editableField.iOptionName, aValue);
            }
            editableField.update();
        }

        private TGC_TNumericField getNumericTextField() {
            return (TGC_TNumericField) getEditorComponent();
        }
    }
}
