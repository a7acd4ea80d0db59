/*
 * Builds an options panel holding one radio group, bound to the "EXISTING" key of its
 * ZIP_TOptionsModel, which offers the choices FAIL and REPLACE with localized captions. The static
 * block registers the "zip" localization database when the class initializes, which happens before
 * any constructor runs. update refreshes the radio group, and launch does nothing.
 */
package com.ralletor.bg.core.zip.ziptask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class ZIP_TOptionsPanel extends TGF_TAbstractOptionsPanel
	{

	/**
	 * Kept as a field so that update() can refresh it.
	 */
	TGC_TRadioGroup iRadios;


	//------------------------------------------------------------------------------
	//-----------------------    CONSTRUCTORS/DESTRUCTORS    -----------------------
	//------------------------------------------------------------------------------
	static
		{
		Loc.addDatabase("zip");
		}


	public ZIP_TOptionsPanel()
		{
		super(new ZIP_TOptionsModel());
		// Fetches the model back from the base class, so the radio group binds to the same
		// instance that was passed to super.
		ZIP_TOptionsModel model = (ZIP_TOptionsModel)getModel();
		// ids and titles are parallel arrays: index 0 pairs FAIL with the zip.cap.fail caption.
		Object[] ids = {"FAIL", "REPLACE"};
		String[] titles = {Loc.translate("zip.cap.fail"), Loc.translate("zip.cap.replace")};
		iRadios = new TGC_TRadioGroup(model, "EXISTING", ids, titles,
																	Loc.translate("zip.tit.existing"));

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.NORTHWEST;
		// With both weights at 1.0, the cell takes all spare space. The NORTHWEST anchor and
		// horizontal fill keep the group at the top left, stretched across the width only.
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(iRadios, c);
		}


	//------------------------------------------------------------------------------
	//-----------------------------    METHODS    ----------------------------------
	//------------------------------------------------------------------------------
	public void launch()
		{
		}


	public void update()
		{
		iRadios.update();
		}

	}
