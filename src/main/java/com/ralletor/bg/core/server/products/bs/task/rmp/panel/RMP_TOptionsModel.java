package com.ralletor.bg.core.server.products.bs.task.rmp.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

/**
 * RMP outputs options model
 */
class RMP_TOptionsModel extends TGF_TAbstractOptionsModel {

    public RMP_TOptionsModel() {
    }

    /**
     * Indicates if public parameters are allowed to be controlled by the GUI.
     * 
     * @return Always true.
     */
    public boolean getAllowPublicParameters() {
        return true;
    }

    /**
     * Indicate if output panel is disabled
     * @return Always true.
     */
    public boolean IsOutputSectionDisabled() {
    	return true;
    }

    public Object getOption(String pName) {
        return getOptions().get(pName);
    }

    @Override
    public Object setOption(String pName, Object pVal) {
        // A null value removes the option
        Object oldVal = (pVal == null) ? getOptions().remove(pName) : getOptions()
                .put(pName, pVal);
        // Compared by reference, so an equal but distinct value still fires an event, while
        // setting the same object again or removing an absent option does not.
        if (oldVal != pVal)
            firePropertyChange(pName, oldVal, pVal);
        return oldVal;
    }

    public void update() {
    }

}
