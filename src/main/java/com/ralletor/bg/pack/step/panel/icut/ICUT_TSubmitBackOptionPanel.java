/*
 * Builds the back-side options tab: a four-choice radio group, a flip checkbox and a PDF file
 * selector, each bound by option name to one shared options model. The constructor creates the
 * controls, lays them out and then listens to the model, so any change to "BackMode" re-runs the
 * enable logic. update() pulls current model values into the controls and reapplies the enable
 * states. The flip checkbox is enabled only for mode 2 and the file selector only for mode 3.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class ICUT_TSubmitBackOptionPanel extends BG_TPageBox
{
	/**
	 * Shared options model; every control here reads and writes its own named option in it, and
	 * the change listener is registered on it.
	 */
	private TGF_TDefaultOptionsModel iModel;
	/**
	 * Supplies the template name handed to the file selector.
	 */
	private SN_TModel iTemplateModel;
	private TGC_TSmartDestinationSelector iVersoGraphicsBrowse;
	private TGC_TCheckBox iFlipGraphic;
	private TGC_TRadioGroup2 iBackGraphicModes;
	
	
	/**
	 * createComponents must run before layoutOnPanel, which reads the radio buttons and wraps the
	 * controls; the listener is added last, once the controls it enables exist.
	 */
	public ICUT_TSubmitBackOptionPanel(TGF_TDefaultOptionsModel aModel, SN_TModel aTemplateModel)
	{
		this.iModel = aModel;
		this.iTemplateModel = aTemplateModel;
		createComponents();
		layoutOnPanel();
		this.iModel.addPropertyChangeListener(new PropertyChangeHandler());
	}
	
	/**
	 * No start-up work for this tab; the parent's launch() calls it alongside the front tab's.
	 */
	public void launch()
	{
	}
	
	/**
	 * An exception from one control is printed and skips the remaining refreshes, but the enable
	 * states are still recomputed afterwards.
	 */
	public void update()
	{
		try
		{
			this.iBackGraphicModes.update();
			this.iFlipGraphic.update();
			this.iVersoGraphicsBrowse.update();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		this.enableDisableBackOptions();
	}
	
	private void createComponents()
	{
		// Recto/Verso
		final String[] modeNames = {
				Loc.translate("icut.caption.backnone"),
				Loc.translate("icut.caption.backeven"),
				Loc.translate("icut.caption.backfront"),
				Loc.translate("icut.caption.backother") + ":"};
		
		// Values pair with modeNames by index; enableDisableBackOptions treats 2 as the flip case
		// and 3 as the file case.
		final BG_TUInt32[] modeValues = {
				new BG_TUInt32(0L),
				new BG_TUInt32(1L),
				new BG_TUInt32(2L),
				new BG_TUInt32(3L)};
		
		// The selected button writes its BG_TUInt32 into the "BackMode" option.
		this.iBackGraphicModes = new TGC_TRadioGroup2(this.iModel, "BackMode", modeValues, modeNames);
		this.iBackGraphicModes.setDisplayName(Loc.translate("icut.caption.backgraphicmode"));
		
		this.iFlipGraphic = new TGC_TCheckBox(this.iModel, Loc.translate("icut.caption.flipgraphic"),
																					"FlipGraphic", false);
		
		// Bound to "BackGraphic"; browsing shows only files, narrowed by the filter to PDFs and
		// directories.
		this.iVersoGraphicsBrowse = new TGC_TSmartDestinationSelector(this.iModel, "BackGraphic");
		this.iVersoGraphicsBrowse.setColumns(25);
		this.iVersoGraphicsBrowse.setTemplate(this.iTemplateModel.GetTName());
		this.iVersoGraphicsBrowse.setAllowPublicParameterSupport(true);
		this.iVersoGraphicsBrowse.addFilter(new VersoGraphicsResourceFilter());
		this.iVersoGraphicsBrowse.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
		this.iVersoGraphicsBrowse.setDisplayName(Loc.translate("icut.shuttle.verso"));
	}
	
	private void layoutOnPanel()
	{
		this.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		
		// left indent of the options that belong to a radio button
		final int kIndent = 23;
		// The rows below index this array 0 to 3 and assume it follows the order of modeValues.
		final JRadioButton[] buttons = this.iBackGraphicModes.GetRadioButtons();
		final EmptyBorder flipborder = new EmptyBorder(0, kIndent, 0, 0);
		
		BG_TLineBox flipContainer = new BG_TLineBox();
		flipContainer.setBorder(flipborder);
		flipContainer.add(this.iFlipGraphic);
		
		final EmptyBorder versoborder = new EmptyBorder(0, kIndent, 0, 0);
		BG_TLineBox versoGraphicsBrowseContainer = new BG_TLineBox();
		versoGraphicsBrowseContainer.setBorder(versoborder);
		versoGraphicsBrowseContainer.add(this.iVersoGraphicsBrowse);
		
		TGC_TParameterGroup transactionGroup = new TGC_TParameterGroup(true);
		
		// Rows interleave the dependent controls: the flip checkbox sits under button 2 and the
		// file selector under button 3, each indented by kIndent.
		this.add(new TGC_TParameterContainer(transactionGroup, buttons[0],
																				 Loc.translate("icut.caption.backgraphicmode") + ":"));
		this.add(new TGC_TParameterContainer(transactionGroup, buttons[1]));
		this.add(new TGC_TParameterContainer(transactionGroup, buttons[2]));
		this.add(new TGC_TParameterContainer(transactionGroup, flipContainer));
		this.add(new TGC_TParameterContainer(transactionGroup, buttons[3]));
		this.add(new TGC_TParameterContainer(transactionGroup, versoGraphicsBrowseContainer, null, 1));
	}
	
	private void enableDisableBackOptions()
	{
		// Requires "BackMode" to hold a BG_TUInt32; the cast and intValue fail if it holds another
		// type or nothing.
		final BG_TUInt32 backMode = (BG_TUInt32)this.iModel.getOption("BackMode");
		// Example: mode 2 enables the flip checkbox and disables the file selector; mode 0 or 1
		// disables both.
		this.iFlipGraphic.setEnabled(backMode.intValue() == 2);
		this.iVersoGraphicsBrowse.setEnabled(backMode.intValue() == 3);
	}
	
	private class VersoGraphicsResourceFilter extends ResourceFilter
	{
		@Override
		public boolean accept(IResource resource)
		{
			// Directories and a null resource pass so browsing can continue; files match a
			// case-insensitive ".pdf" suffix, so "Back.PDF" passes and "back.png" does not.
			if (resource == null || resource.isDirectory() || resource.getName().toLowerCase().endsWith(".pdf"))
				return true;
			return false;
		}
		
		public String getDescription()
		{
			return Loc.translate("station.panel.caption.VersoFileName") + " (*.pdf)";
		}
	}
	
	private class PropertyChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			String property = aEvent.getPropertyName();
			// Only "BackMode" changes matter here; a null property name simply fails the
			// comparison.
			if ("BackMode".equals(property))
				enableDisableBackOptions();
		}
	}
}
