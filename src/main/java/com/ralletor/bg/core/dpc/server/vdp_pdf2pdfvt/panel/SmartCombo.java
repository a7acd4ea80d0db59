package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

/**
 * Smart version of TGC_TSmartCombo
 * 
 * One use to create a Smart Combo
 * 
 */
public class SmartCombo extends TGC_TSmartCombo {
	private static final long serialVersionUID = 1L;

	/**
	 * the menu items available in this combobox
	 */
	private Vector<String> iChoices;
	private String[] iChoicesLoc;
	private T_TName iTNames;

	/**
	 * constructor for a non-editable combo
	 * 
	 * @param aoptions
	 *            options
	 * @param adata
	 *            data
	 * @param amenuitems
	 *            menu items
	 * @param adescription
	 *            description (for option)
	 */

	public SmartCombo(TGF_IOptions aoptions, String adata, Vector<String> amenuitems,
			String[] adescription, T_TName aname) {
		// Passes false, so a combo built this way starts non-editable whenever options are given.
		this(aoptions, adata, amenuitems, adescription, aname, false);
	}

	/**
	 * constructor
	 * 
	 * @param aoptions
	 *            options
	 * @param adata
	 *            data
	 * @param amenuitems
	 *            menu items
	 * @param adescription
	 *            description (for option)
	 * @param ishowaction
	 *            whether the combo is editable (only applied when options are given)
	 */
	public SmartCombo(TGF_IOptions aoptions, String adata, Vector<String> amenuitems,
			String[] adescription, T_TName aname, boolean ishowaction) {

		// The same choice and description objects go to the superclass and are kept in the fields
		// below without copying. Subclasses pass static arrays shared by all their instances, so
		// changing them affects every combo of that type.
		super(aoptions, adata, amenuitems, adescription, aname);

		// set menu items:
		iChoices = amenuitems;
		// set description:
		iChoicesLoc = adescription;
		// set name:
		iTNames = aname;
		if (aoptions != null) {
			setEditable(ishowaction);
		}
	}

	/**
	 * After this the choice, description and name fields are null, so createTypeInfo and
	 * createEditorComponent must not run on a freed combo.
	 */
	@Override
	public void BGFree() {

		// free memory:
		iChoices = null;
		iChoicesLoc = null;
		iTNames = null;
		super.BGFree();
	}

	/**
	 * commit
	 */
	public void commit() {
		if (isEditable()) {
			// The combo's action handler receives a null event here and must not dereference it.
			getCombo().actionPerformed(null);
		}
	}

	/**
	 * Creates a copy of this combo to be used as editor component
	 * 
	 * @param aoptions
	 *            needed for the smartcombo combobox setup
	 * @param asmart
	 *            the original smartcombo for which this one is a copy
	 * @return the new smartcombo
	 */
	protected TGC_TSmartCombo createEditorComponent(
			TGF_IOptions aoptions, TGC_TSmartCombo asmart) {

		// The copy takes its data from the original's option name, but its choices, descriptions
		// and name come from this combo. It then takes the original's editability, overriding
		// whatever the constructor set.
		SmartCombo lnewsmart = new SmartCombo(aoptions, asmart.getOptionName(),
				iChoices, iChoicesLoc, iTNames);
		lnewsmart.setEditable(asmart.isEditable());
		return lnewsmart;
	}

	/**
	 * Creates a publishable version of this SmartCombo.
	 * 
	 * @return the instance of the publishable smartcombo
	 */
	protected Publishable createPublishable() {
		return new SmartComboPublishable(this);
	}

	/**
	 * Creates a typeinfo from this menu, skipping separator and action items
	 * 
	 * @return the popup type info
	 */
	protected AT_ITypeInfo createTypeInfo() {
		Vector ldescriptions = new Vector();
		Vector lchoices = new Vector();
		for (int i = 0; i < this.iChoices.size(); i++) {
			Object lchoice = this.iChoices.get(i);

			if (!TGC_TComboBox.sSeparator.equals(lchoice)
					&& !TGC_TComboBox.sAction.equals(lchoice)) {
				lchoices.add(lchoice);
				// Uses the unfiltered index i, so the description array must be at least as long
				// as the choices and aligned with them. The filtered lists stay paired because
				// both are appended together.
				ldescriptions.add(this.iChoicesLoc[i]);
			}

		}
		AT_TPopupType ltype = new AT_TPopupType(
				(String[]) ldescriptions.toArray(new String[0]), lchoices);
		ltype.setSmart(true);
		return ltype;
	}

	/**
	 * Smartcombo but implementing Publishable.
	 * 
	 */
	static protected class SmartComboPublishable extends
			TGC_TSmartCombo.Publishable {
		/**
		 * @param acombo
		 *            the smartcombo for which this is the publishable
		 *            smartcombo
		 */
		public SmartComboPublishable(SmartCombo acombo) {
			super(acombo);
		}

		/**
		 * Creates an AT_TTypeinfo (it is the same as the typeinfo of the
		 * SmartCombo itself)
		 */
		protected AT_ITypeInfo createTypeInfo() {
			// Relies on getComponent returning the SmartCombo given to the constructor, the only
			// type it accepts.
			return ((SmartCombo) getComponent()).createTypeInfo();
		}

		/**
		 * Creates the public parameter representing this option with its
		 * current value;
		 * 
		 * @return the public parameter
		 */
		public AT_TPublicParameter createPublicParameter() {
			return createPublicParameter(false);
		}
	}
}
