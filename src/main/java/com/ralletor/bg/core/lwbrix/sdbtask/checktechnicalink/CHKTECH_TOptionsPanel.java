/*
 * Builds the settings panel for a task whose only parameter, "ErrorOnCheckFailed", is a Boolean
 * picked with two radio buttons captioned as stopping with a warning or with an error. The
 * constructor first hands a private model to the superclass, then binds the radio group to that
 * model and lays out a caption and the two buttons. update() refreshes the buttons from the model.
 * A static block registers the localization database.
 */
package com.ralletor.bg.core.lwbrix.sdbtask.checktechnicalink;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.Component;

import javax.swing.JLabel;

/**
* This panel displays options for the "Check Technical Ink" Task.
*
*/
public class CHKTECH_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	private TGC_TRadioGroup2 iErrorOnCheckFailed;

	/**
	 * Constructor
	 */
	public CHKTECH_TOptionsPanel()
	{
		super(new OptionsModel());

		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

		// The values and names arrays are index-aligned: FALSE pairs with the warning caption and
		// TRUE with the error caption.
		Boolean[] values = new Boolean[]
			{
				Boolean.FALSE,
				Boolean.TRUE
			};
		String[] names = new String[]
			{
				Loc.translate("chktech.caption.StopWithWarning"),
				Loc.translate("chktech.caption.StopWithError")
			};
		
	    // The group reads and writes "ErrorOnCheckFailed" in getModel(), so it must be created
	    // after super(...) has supplied the model.
	    iErrorOnCheckFailed = new TGC_TRadioGroup2(getModel(),
	    										   "ErrorOnCheckFailed", 
	    										   values, 
	    										   names);

		TGC_TParameterGroup pgDoNotDiscard = new TGC_TParameterGroup(true);
		setLayout(new BG_TPageBoxLayout());
		add(new JLabel(Loc.translate("chktech.failonerror.title")), "Horizontal");
		// Both buttons share pgDoNotDiscard; only the second one has its container border removed.
		add(new TGC_TParameterContainer(pgDoNotDiscard, iErrorOnCheckFailed.GetRadioButtons()[0], "     "));
		add(createBorderLessParameterContainer(pgDoNotDiscard, iErrorOnCheckFailed.GetRadioButtons()[1]));
	}
	
	/**
	 * Updates the panel
	 */
	public void update()
	{
		iErrorOnCheckFailed.update();
		
	}
	
	/**
	 * Creates a TGC_TParameterContainer without a border
	 * @param pParameterGroup the group the container belongs to
	 * @param pParameterControl the control shown in the container
	 * @return the container
	 */
	private TGC_TParameterContainer createBorderLessParameterContainer(TGC_TParameterGroup pParameterGroup, 
																	   Component pParameterControl)
	{
		TGC_TParameterContainer lCaptionPnl = new TGC_TParameterContainer(pParameterGroup, pParameterControl);
		lCaptionPnl.setBorder(TGC_TParameterContainer.NO_BORDER);
		return lCaptionPnl;
	}
	
	// Localization
	static
	{
		// This runs when the class loads, so the "chktech" keys exist before the constructor
		// translates its captions.
		Loc.addDatabase("chktech");
	}
	
	//=======================================
	// INNER CLASS
	//=======================================
	/**
	 * Keeps the parameter information for this panel
	 */
	private static class OptionsModel extends TGF_TDefaultOptionsModel
	{
		/**
		 * Constructor
		 */
		public OptionsModel()
		{
			setAllowPublicParameters(true);
		}
		
		/**
		 * Always true, so this task's options never enable the output section.
		 */
		@Override
		public boolean IsOutputSectionDisabled()
		{
			return true;
		}

	}
}
