/*
 * Offers only the configurations whose ink count fits the constraint key. getFripInfoObjects takes
 * the configuration names from ripinfo and reads each one's NRInks from the options model passed
 * to the constructor. Any key except the default "MULTICHANNEL" keeps only configurations with 4
 * inks or fewer.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TConfigurationsComboBox;

import java.util.Enumeration;
import java.util.Vector;

public class FRPProof_TConstrainableConfigurationsComboBox extends TGC_TConfigurationsComboBox {
	protected String iConstraintKey = "MULTICHANNEL";
	protected FRPProof_IUIitems originalModel;

	public FRPProof_TConstrainableConfigurationsComboBox(String ref, FRPProof_IUIitems options) {
		super(ref, options);
		originalModel = options;
	}

	public FRPProof_TConstrainableConfigurationsComboBox(FRPProof_IUIitems options) {
		super(options);
		originalModel = options;
	}

	public void setConstraint(String key) {
		iConstraintKey = key;

	}

	public Object[] getFripInfoObjects(TGC_IFripInfo ripinfo) throws TGC_EFripInfoException {
		final String NRINKS = "NRInks";
		Vector v = ripinfo.getConfigurations();
		Object[] vlist = new Object[v.size()];
		Enumeration e = v.elements();

		int i = 0;

		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			// A failed lookup counts as 4 inks, so that configuration is kept.
			Integer inks = 4;

			try {

				inks = (Integer) originalModel.getInfoForConfig((String) o).get(NRINKS);
			} catch (Exception er) {
				inks = 4;
				er.printStackTrace();
			}

			// unless multichannel is allowed, only keep configurations with at most 4 inks
			if ((iConstraintKey.equals("MULTICHANNEL")) || inks <= 4) {
				vlist[i] = o;
				i++;
			}

		}
		// Copies the kept entries into an array of exactly i elements. Example: inks 4, 6, 2 under
		// key "CMYK" give i = 2, keeping the first and third.
		Object[] toreturn = new Object[i];

		for (int j = 0; j < i; j++) {
			toreturn[j] = vlist[j];
		}
		return toreturn;
	}

}
