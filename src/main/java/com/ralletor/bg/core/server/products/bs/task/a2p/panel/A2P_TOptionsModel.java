/*
 * Panel options model that stores values in the base class's getOptions() collection, keyed by
 * A2P_TOptionNames constants. update() fills three defaults when they are missing.
 */
package com.ralletor.bg.core.server.products.bs.task.a2p.panel;

import com.ralletor.bg.core.server.products.bs.task.a2p.A2P_TOptionNames;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

public class A2P_TOptionsModel extends TGF_TAbstractOptionsModel {

	public boolean getAllowPublicParameters() {
		return true;
	}
	
	public boolean IsOutputSectionDisabled() {
		return true;
	}

	@Override
	public Object getOption(final String tsName) {
		// update() treats a null result as an unset option.
		return (getOptions().get(tsName));
	}

	@Override
	public Object setOption(final String tsName, final Object toValue) {
		return (getOptions().put(tsName, toValue));
	}

	// Fills in default values for options that are not set yet.
	public void update() {
		// Each cast runs before the null check, so a stored value of another type throws
		// ClassCastException.
		if (((Boolean) getOption(A2P_TOptionNames.sCreateCustomer)) == null) {
			setOption(A2P_TOptionNames.sCreateCustomer, false);
		}

		if (((String) getOption(A2P_TOptionNames.sCusID)) == null) {
			setOption(A2P_TOptionNames.sCusID, "");
		}

		if (((String) getOption(A2P_TOptionNames.sOrderMaterial)) == null) {
			setOption(A2P_TOptionNames.sOrderMaterial, "<<bstpr:productomatname/>>");
		}
	}
}
