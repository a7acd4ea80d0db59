/*
 * Modal dialog that creates an order material when given null and edits a copy of the given one
 * otherwise. editOrderMaterial builds the dialog, shows it and then returns getOrderMaterial. That
 * result is the wrapper returned by the server after a successful yes(), and null if no save
 * succeeded. yes() checks the name and reads thickness in millimeters and weight in grams. It
 * copies the values onto a clone or a new wrapper and saves it through the order-material proxy.
 * On any failure it shows a message and skips super.yes().
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.ordermaterial;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TRichTextField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.server.ordermaterial.clt.OMAT_EException;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;
import com.dorviza.server.ordermaterial.clt.OMAT_TProxy;

import java.awt.Window;
import java.text.Format;

import javax.swing.JLabel;

public class OMAT_TEditDialog extends BG_TOptionDialog {
	static {
		Loc.addDatabase("ordermaterial");
	}

	public static OMAT_TOrderMaterialWrapper editOrderMaterial(Window parent, OMAT_TOrderMaterialWrapper orderMaterial) {
		OMAT_TEditDialog dialog = new OMAT_TEditDialog(parent, orderMaterial);
		dialog.pack();
		// setModal(true) in the constructor makes setVisible block until the dialog closes, so
		// getOrderMaterial is read only after the user is done.
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		return dialog.getOrderMaterial();
	}

	private BG_TTextField mName;
	private BG_TFormattedTextField mThickness;
	private BG_TFormattedTextField mWeight;
	private BG_TRichTextField mDescription;
	/**
	 * The caller's object; never changed, because yes() edits a clone. Null selects create mode.
	 */
	private OMAT_TOrderMaterialWrapper mOldOrderMaterial;
	/**
	 * Stays null unless the proxy call in yes() returns without an exception.
	 */
	private OMAT_TOrderMaterialWrapper mNewOrderMaterial;

	private OMAT_TEditDialog(Window parent, OMAT_TOrderMaterialWrapper orderMaterial) {
		super(parent);

		setModal(true);
		setTitle((orderMaterial == null) ? Loc.translate("ordermaterial.title.newordermaterial") : Loc.translate("ordermaterial.title.editordermaterial"));

		mOldOrderMaterial = orderMaterial;

		mName = new BG_TTextField(20);
		mName.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));

		mThickness = new BG_TFormattedTextField(20);
		// Thickness is shown in the user's DIST_UNIT preference, but yes() converts it back to
		// millimeters before saving.
		mThickness.setFormat(getDistanceFormat());

		mWeight = new BG_TFormattedTextField(20);
		mWeight.setFormat(getWeightFormat());

		mDescription = new BG_TRichTextField();
		mDescription.setTextPaneMode(true);
		mDescription.setMultiline(true);
		mDescription.setColumns(20);
		mDescription.setRows(4);

		BG_TParameterGroup group = new BG_TParameterGroup(true);
		BG_TPageBox box = new BG_TPageBox();
		box.add(new BG_TParameterContainer(group, mName, new JLabel(Loc.translate("ordermaterial.label.name")), 1));
		box.add(new BG_TParameterContainer(group, mThickness, new JLabel(Loc.translate("ordermaterial.label.thickness")), 1));
		box.add(new BG_TParameterContainer(group, mWeight, new JLabel(Loc.translate("ordermaterial.label.weight")), 1));
		box.add(new BG_TParameterContainer(group, mDescription.getScrollPane(), new JLabel(Loc.translate("ordermaterial.label.description")), 2));

		// New materials start at 0 mm and 0 g, so both formatted fields hold a Measure that yes()
		// casts.
		if (mOldOrderMaterial == null) {
			mThickness.setValue(new Measure(0.0, Unit.getMillimeterUnit()));
			mWeight.setValue(new Measure(0.0, Unit.getGramUnit()));
		} else {
			mName.setText(mOldOrderMaterial.getName());
			mThickness.setValue(new Measure(mOldOrderMaterial.getThickness(), Unit.getMillimeterUnit()));
			mWeight.setValue(new Measure(mOldOrderMaterial.getWeight(), Unit.getGramUnit()));
			mDescription.setText(mOldOrderMaterial.getDescription());
		}

		setContent(box);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		pack();
		// The preferred size after pack becomes the minimum, so the window cannot shrink below its
		// laid-out fields.
		setMinimumSize(getPreferredSize());
	}

	@Override
	public void yes() {
		BG_TSwingUtilities.commitWindow(this);

		String name = mName.getText();

		// Only null or empty names are rejected. A name of just spaces, such as "  ", passes this
		// check.
		if ((name == null) || (name.isEmpty())) {
			Msg.err(this, Loc.translate("ordermaterial.message.namerequired"), Loc.translate("ordermaterial.info.namerequired"));
			return;
		}

		// Converts from the displayed unit to stored millimeters. For example, 1 inch typed in the
		// field is saved as 25.4.
		double thickness = ((Measure)mThickness.getValue()).convert(Unit.getMillimeterUnit()).getValue();
		double weight = ((Measure)mWeight.getValue()).convert(Unit.getGramUnit()).getValue();
		String description = mDescription.getText();

		OMAT_TOrderMaterialWrapper orderMaterial;

		if (mOldOrderMaterial != null) {
			// The clone keeps the old wrapper's other properties and leaves the caller's object
			// untouched if the save fails.
			orderMaterial = (OMAT_TOrderMaterialWrapper)mOldOrderMaterial.clone();
		} else {
			orderMaterial = new OMAT_TOrderMaterialWrapper();
		}

		orderMaterial.setName(name);
		orderMaterial.setThickness(thickness);
		orderMaterial.setWeight(weight);
		orderMaterial.setDescription(description);

		try {
			OMAT_TProxy proxy = BG_TResourceContainer.getInstance().getResource(OMAT_TProxy.class);
			// Create or modify is chosen by whether the dialog was opened with a material, not by
			// anything the user entered.
			if (mOldOrderMaterial == null) {
				mNewOrderMaterial = proxy.addOrderMaterial(orderMaterial);
			} else {
				mNewOrderMaterial = proxy.modifyOrderMaterial(orderMaterial);
			}
		} catch (OMAT_EException.OrderMaterialNameExists e) {
			Msg.err(this, Loc.translate("ordermaterial.message.ordermaterialalreadyexists"), Loc.translate("ordermaterial.info.ordermaterialalreadyexists"));
			return;
		} catch(Exception e) {
			// Any other failure is printed and shown with its localized message. super.yes() is
			// skipped here too.
			e.printStackTrace();
			Msg.exerr(this, Loc.translate("ordermaterial.message.failedtocreateordermaterial"), e.getLocalizedMessage(), e);
			return;
		}


		// Reached only after the proxy call succeeded.
		super.yes();
	}

	public OMAT_TOrderMaterialWrapper getOrderMaterial() {
		return mNewOrderMaterial;
	}

	private Format getDistanceFormat() {
		// The unit comes from the current user's "DIST_UNIT" preference, read each time the dialog
		// is built.
		Unit unit = BG_TMeasureFormatAdapter.toUnit((String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT"));
		BG_TMeasureFormat tmeasureFormat = BG_TMeasureFormat.getInstance(unit);
		// Arithmetic is enabled on both measure formats, the same as for weight below.
		tmeasureFormat.setArithmeticAllowed(true);
		return tmeasureFormat;
	}

	private Format getWeightFormat() {
		BG_TMeasureFormat tmeasureFormat = BG_TMeasureFormat.getInstance(Unit.getGramUnit());
		tmeasureFormat.setArithmeticAllowed(true);
		return tmeasureFormat;
	}
}
