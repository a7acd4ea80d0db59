/*
 * Builds a Swing panel for choosing a proofing substrate and editing its width and height. Each
 * widget is bound by option name ("Substrate", "SubstrateWidth", "SubstrateHeight") to a shared
 * CP_OptionsModel. The constructor creates and lays out the widgets, then registers a listener on
 * the model. update() must run before use: on its first call it binds the model's template names,
 * and each call reloads the widgets while iIgnoreModelEvents is raised. The listener keeps
 * substrate and size consistent: picking a named substrate copies its known dimensions into the
 * size options, and a size that differs from that substrate's dimension turns the substrate into
 * "Custom".
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.ContoneProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingSubstrates;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.Component;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class CP_ProoferPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private CP_OptionsModel iModel;

	private SN_TModel iSNModel;
	private T_TName iSNTemplate;

	/**
	 * Set by the first update() once the model's template names are bound; later calls skip that
	 * step.
	 */
	private boolean initialized = false;
	/**
	 * Last substrate picked by name, meaning neither a template value nor "Custom"; typed sizes
	 * are compared with its dimensions. Stays null until such a pick happens.
	 */
	private String iLastSubstrateName = null;
	/**
	 * Raised while the panel reloads widgets or writes options itself, so the listener returns at
	 * once instead of reacting to those changes.
	 */
	private boolean iIgnoreModelEvents = false;

	private TGC_TSmartCombo iSubstrateCombo;
	private static String[] sSubstrates = ImagingSubstrates.getSubstrateNames();

	private TGC_TParameterContainer iSubstrateContainer;
	private TGC_TFormattedTemplateTextField iWidth;
	private TGC_TFormattedTemplateTextField iHeight;
	private TGC_TLabel iHeightLabel;
	private TGC_TParameterContainer iSizeContainer;
	private JPanel iSizePanel;

	public CP_ProoferPanel(CP_OptionsModel iModel)
	{
		super();
		this.iModel = iModel;

		initializeComponents();
		buildOnPanel();

		ProoferPanelListener listener = new ProoferPanelListener();
		this.iModel.addOptionChangeListener(listener);
	}

	private void initializeComponents()
	{
		iSNModel = new SN_TModel();
		iSNTemplate = new T_TName();

		TGC_TParameterGroup group = new TGC_TParameterGroup(true);

		// Substrate
		String s = Loc.translate("ie.output.label.substrate") + ":";
		Vector vector = new Vector();
		// vector holds the internal names and names the localized labels at the same index, so
		// index t pairs sSubstrates[t] with the text for key "ie.output.option.substrate." +
		// sSubstrates[t].
		String[] names = new String[sSubstrates.length];
		for (int t = 0; t < sSubstrates.length; t++)
		{
			String name = sSubstrates[t];
			vector.add(name);
			String iName = Loc.translate("ie.output.option.substrate." + name);
			names[t] = iName;
		}
		iSubstrateCombo = new TGC_TSmartCombo(iModel, "Substrate", vector, names, iSNTemplate);
		iSubstrateCombo.setAutoCompleteAllowed(true);
		iSubstrateContainer = new TGC_TParameterContainer(group, iSubstrateCombo, s, true);
		iSubstrateContainer.getLabel().setLabelFor(iSubstrateCombo);

		// Size
		String units = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		int digits = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
		// Converts between millimetre values and the user's unit, shows at most the preferred
		// number of decimals and sets a minimum value of 10.
		SN_TUnitFormat format = new SN_TUnitFormat("mm", units, Loc.translate("tgc.units." + units));
		format.setMaximumFractionDigits(digits);
		format.setMinimumValue(10);

		AT_TUnitType dimension = new AT_TUnitType(AT_TUnitType.Unit.MM, true);

		iWidth = new TGC_TFormattedTemplateTextField(iModel, "SubstrateWidth", iSNModel);
		iWidth.setFormat(format);
		// Field width grows with precision: with DIST_PREC 2 each field gets 10 columns.
		iWidth.setColumns(8 + digits);
		iWidth.setTypeInfo(dimension);

		iHeight = new TGC_TFormattedTemplateTextField(iModel, "SubstrateHeight", iSNModel);
		iHeight.setFormat(format);
		iHeight.setColumns(8 + digits);
		iHeight.setTypeInfo(dimension);

		String widthCaption = Loc.translate("ie.output.label.width") + ":";
		String heightCaption = Loc.translate("ie.output.label.height") + ":";
		// Size row, left to right: width field, 20-pixel gap, height label, 5-pixel gap, height
		// field, then a trailing strut as wide as the combo's arrow.
		iSizePanel = new JPanel();
		iSizePanel.setOpaque(false);
		iSizePanel.setLayout(new BoxLayout(iSizePanel, BoxLayout.LINE_AXIS));

		iSizePanel.add(iWidth);
		iSizePanel.add(Box.createHorizontalStrut(20));

		iHeightLabel = new TGC_TLabel(Loc.translate(heightCaption));
		iHeightLabel.setLabelFor(iHeight);
		iSizePanel.add(iHeightLabel);

		iSizePanel.add(Box.createHorizontalStrut(5));
		iSizePanel.add(iHeight);

		iSizeContainer = new TGC_TParameterContainer(group, iSizePanel, widthCaption, true);

		int width = calculateArrowWidth();
		iSizePanel.add(Box.createHorizontalStrut(width));

		iSizeContainer.getLabel().setLabelFor(iWidth);
	}

	/**
	 * @return the width of the substrate combo's arrow component, used as trailing strut of the size panel
	 */
	private int calculateArrowWidth()
	{
		// Treats the combo's first child as its arrow. Example: an 18-pixel button with a border
		// gives 20, plus 10 on a Mac gives 30, minus 2 gives 28; a borderless button off a Mac
		// gives 16.
		Component arrow1 = iSubstrateCombo.getCombo().getComponent(0);
		int width = 20;
		if (arrow1 instanceof JButton)
		{
			JButton b = (JButton) arrow1;
			double w = b.getPreferredSize().getWidth();
			width = Double.valueOf(w).intValue();
			if (b.getBorder() != null)
				width += 2;
		}
		else
			width = arrow1.getPreferredSize().width;

		// Extra width on the Mac
		if (BG_TUtils.RunningOnMac())
			width += 10;

		width -= 2;

		return width;
	}

	private void buildOnPanel()
	{
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		this.add(iSubstrateContainer);
		this.add(iSizeContainer);
	}

	public void update()
	{
		// Template names are fetched from the model here rather than in the constructor, and bound
		// once to the combo and the smart-name model, with URLs disallowed.
		if (!initialized)
		{
			iSNTemplate = iModel.getTemplateNames();
			iSubstrateCombo.setSNTemplate(iSNTemplate);

			iSNModel.SetURLAllowed(false);
			iSNModel.SetTName(iSNTemplate);

			initialized = true;
		}

		// Makes the listener ignore any option events raised while the three widgets reload their
		// values.
		iIgnoreModelEvents = true;

		iSubstrateCombo.update();
		iWidth.update();
		iHeight.update();

		iIgnoreModelEvents = false;
	}

	//////////////////////////////////////
	//Inner class
	///////////////////////////////////////

	/**
	 * Listener for events in the input options
	 */
	private class ProoferPanelListener implements TGF_IOptionChangeListener
	{
		public ProoferPanelListener()
		{
			super();
		}

		public void optionChange(TGF_TOptionChangeEvent event)
		{
			// Returns at once during the panel's own refreshes; otherwise it raises the flag so
			// that option writes made below are not acted on again.
			if (iIgnoreModelEvents)
				return;

			iIgnoreModelEvents = true;

			String optionName = event.getOptionName();
			if (optionName.equalsIgnoreCase("Substrate"))
			{
				String substrateName = (String) iModel.getOption("Substrate");
				// Template values and "Custom" leave both the size and iLastSubstrateName as they
				// are. A dimension of 0 or less leaves that option unchanged.
				if (!SmartName.ContainsTemplates(substrateName) && !substrateName.equals("Custom"))
				{
					iLastSubstrateName = substrateName;

					// update the width
					double w = ImagingSubstrates.getWidth(substrateName);
					if (w > 0)
					{
						// Stored as text, so 210.0 becomes "210.0", which the width branch parses
						// back with Double.valueOf.
						iModel.setOption("SubstrateWidth", String.valueOf(w));
						iWidth.update();
					}

					// update the height
					double h = ImagingSubstrates.getHeight(substrateName);
					if (h > 0)
					{
						iModel.setOption("SubstrateHeight", String.valueOf(h));
						iHeight.update();
					}
				}
			}

			if (optionName.equalsIgnoreCase("SubstrateWidth"))
			{
				Object optionValue = iModel.getOption("SubstrateWidth");
				if (optionValue instanceof String)
				{
					try
					{
						double width = Double.valueOf((String) optionValue).doubleValue();
						double d = ImagingSubstrates.getWidth(iLastSubstrateName);
						// Exact comparison with the last named substrate's width: if that is
						// 210.0, typed "210" parses to 210.0 and keeps the substrate, while "211"
						// or unparsable text sets "Custom" and reloads the combo.
						if (width != d)
						{
							iModel.setOption("Substrate", "Custom");
							iSubstrateCombo.update();
						}
					}
					catch (NumberFormatException ex)
					{
						iModel.setOption("Substrate", "Custom");
						iSubstrateCombo.update();
					}
				}
			}
			if (optionName.equalsIgnoreCase("SubstrateHeight"))
			{
				Object optionValue = iModel.getOption("SubstrateHeight");
				if (optionValue instanceof String)
				{
					try
					{
						// Same rule as for the width, checked against the last named substrate's
						// height.
						double height = Double.valueOf((String) optionValue).doubleValue();
						double d = ImagingSubstrates.getHeight(iLastSubstrateName);
						if (height != d)
						{
							iModel.setOption("Substrate", "Custom");
							iSubstrateCombo.update();
						}
					}
					catch (NumberFormatException ex)
					{
						iModel.setOption("Substrate", "Custom");
						iSubstrateCombo.update();
					}
				}
			}

			iIgnoreModelEvents = false;
		}
	}
}
