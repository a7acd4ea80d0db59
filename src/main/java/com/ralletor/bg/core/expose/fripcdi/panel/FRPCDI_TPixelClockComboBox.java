/*
 * Lists the pixel clocks from a device's frip info as combo items, drawn by
 * FRPCDI_TAutomaticCBRenderer and bound to the "PixelClock" option unless another key is given.
 */
package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractFripInfoComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Enumeration;
import java.util.Hashtable;

public class FRPCDI_TPixelClockComboBox 
extends TGC_TAbstractFripInfoComboBox  {

    public FRPCDI_TPixelClockComboBox(String key, TGF_IOptions model) {
        super(key, model);
        setRenderer(new FRPCDI_TAutomaticCBRenderer());
    }

    public FRPCDI_TPixelClockComboBox(TGF_IOptions model) {
        this("PixelClock", model);
    }

    /**
     * Copies the table's values in Hashtable enumeration order, so the items are not sorted; each
     * value is cast to Integer, and a value of another type throws ClassCastException.
     */
    public Object[] getFripInfoObjects(TGC_IFripInfo fripInfo) 
    throws TGC_EFripInfoException {
        Hashtable pcs = fripInfo.getPixelClock();
        Object[] objs = new Object[pcs.size()];
        int i = 0;
        for (Enumeration e = pcs.elements(); e.hasMoreElements(); ) {
            objs[i++] = (Integer) e.nextElement();
        }
        return objs;
    }

    protected TGC_TAbstractFripInfoComboBox 
    createEditorComponent(String key, TGF_IOptions model) {
        // Only this exact class may make its copy here; a subclass that does not override this
        // method throws on every call.
        if (!getClass().equals(FRPCDI_TPixelClockComboBox.class))
            throw new RuntimeException(
                    "Wrong editor component for " + getClass().getSimpleName() +
                    ". Please override createEditorComponent() for " + getClass().getSimpleName());
        // The copy shares this combo's editable flag, renderer and editor and is filled for the
        // same iDevice; a TGC_EFripInfoException is swallowed, so the copy may come back without
        // items.
        FRPCDI_TPixelClockComboBox result = new FRPCDI_TPixelClockComboBox(key, model);
        result.setEditable(isEditable);
        result.setRenderer(getRenderer());
        result.setEditor(getEditor());
        try {
        result.update(iDevice);
        } catch(TGC_EFripInfoException e) {
            ;
        }
        return result;
    }
}
