/*
 * Builds the proofing version of the transformations panel: a scale-mode combo, a pair of vertical
 * and horizontal percent fields with a chain toggle for keeping the aspect ratio, and the
 * inherited rotation control, all bound to named options in the options model. The constructor
 * creates the widgets, lays them out, then registers a listener that reacts to changes of Scale,
 * the two percents, KeepAspectRatio, the substrate size and Rotate. update() refreshes everything
 * from the model; its first call swaps in the model's template names. Both update() and the
 * listener raise the inherited iIgnoreModelEvents flag while they write options, so their own
 * writes are not handled again. The fit modes derive the percentages from the media sizes and
 * iOriginalSizes, swapping axes for 90 and 270 degree rotation.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_SingleSNUnitFormat;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_TransformationsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPackedBorderLayout;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class IEPrf_TransformationsPanel extends IE_TransformationsPanel
{
	/**
	 * Typed reference to the model handed to the constructor; every option read and write in this
	 * class goes through it.
	 */
	private IEPrf_OptionsModel		iModel;
	private SN_TModel					iSNModel;
	private T_TName					iSNTemplate;
	/**
	 * Default of 2 is replaced in initializeComponents by the DIST_PREC preference; it sets both
	 * the fraction digits of the percent format and the field widths.
	 */
	private int 					iPreferredPrecision	= 2;
	private TGC_TParameterManager	iParameterManager;
	private TGC_TSmartCombo			iScaleCombo;
	private TGC_TParameterContainer	iScaleContainer;
	private TGC_TFormattedTemplateTextField	iVScalePercent;
	private TGC_TFormattedTemplateTextField	iHScalePercent;
	private LockablePanel			iScalePercentPanel;
	/**
	 * Prefix for the localization keys of the scale modes, so "ByPercent" is looked up as
	 * "ie.transformations.scale.ByPercent".
	 */
	private static String			scaleBase = "ie.transformations.scale.";
	
	/**
	 * False until the first update() has installed the model's template names on the combo and the
	 * smart-name model.
	 */
	private boolean					initialized = false;			

	/**
	 * The field must be assigned before initializeComponents, which reads the scalings from it;
	 * the listener is added only after all widgets exist, because its handlers update them.
	 */
	public IEPrf_TransformationsPanel(IEPrf_OptionsModel iModel, String[] pCropPanels)
	{
		super(iModel, pCropPanels);
		
		this.iModel = iModel;
		initializeComponents();
		buildOnPanel();

		Proof_TransformationsPanelListener listener = new Proof_TransformationsPanelListener();
		this.iModel.addOptionChangeListener(listener);						

	}

	private void initializeComponents()
	{
		iParameterManager = new TGC_TParameterManager();

		iSNTemplate = new T_TName();
		iSNModel = new SN_TModel();

		// The preference is cast to Integer and unboxed, so a missing or non-integer value throws
		// here.
		iPreferredPrecision = (Integer)(PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC"));

		//scale
		//
		String title = Loc.translate("ie.transformations.label.scale")+":";
		// The combo holds the raw scaling keys while the parallel array holds their translated
		// labels at the same index.
		Vector combobox = new Vector<String>();
		String[] possibleScalings = iModel.getPossibleScalings();
		String[] possibleScalingsTranslation = new String[possibleScalings.length];
			for(int i =0; i<possibleScalings.length;i++)
			{
				String scaling = possibleScalings[i];
				combobox.add(scaling);
				possibleScalingsTranslation[i] =Loc.translate(scaleBase + scaling);

			}
		
		iScaleCombo = new TGC_TSmartCombo(iModel, "Scale",combobox,possibleScalingsTranslation, iSNTemplate);
		

		iScaleContainer = new TGC_TParameterContainer(iLayout, iScaleCombo, title, true);
		iScaleContainer.getLabel().setLabelFor(iScaleCombo);

		//scalepercentpanel
		//prepare format:
		IE_SingleSNUnitFormat format = new IE_SingleSNUnitFormat("percent", "percent");
		// Accepted range is 10 to 1000 percent, with as many fraction digits as the preferred
		// precision.
		format.setMinimumValue(10);  //10%
		format.setMaximumValue(1000); //1000%
		format.setMaximumFractionDigits(iPreferredPrecision);
		// One format and one type info are shared by the vertical and horizontal fields.
		AT_TUnitType typeInfo = new AT_TUnitType(AT_TUnitType.Unit.Percent, true);

		iVScalePercent = new TGC_TFormattedTemplateTextField(iModel, "VScale", iSNModel);
		iVScalePercent.setDisplayName(Loc.translate("ie.transformations.label.vscale"));
		iVScalePercent.setFormat(format);
		iVScalePercent.setAllowEmpty(false);
		// Width grows with the precision: precision 2 gives 10 columns.
		iVScalePercent.setColumns(8 + iPreferredPrecision);
		iVScalePercent.setTypeInfo(typeInfo);

		iHScalePercent = new TGC_TFormattedTemplateTextField(iModel, "HScale", iSNModel);
		iHScalePercent.setDisplayName(Loc.translate("ie.transformations.label.hscale"));
		iHScalePercent.setFormat(format);
		iHScalePercent.setAllowEmpty(false);
		iHScalePercent.setColumns(8 + iPreferredPrecision);
		iHScalePercent.setTypeInfo(typeInfo);

		iScalePercentPanel = new LockablePanel(iVScalePercent, "Scale_vertical", iHScalePercent, "Scale_horizontal", iLayout);

		// One locker per Scale value other than ByPercent, so whether the percent panel is locked
		// depends on Scale holding one of those values.
		Vector<TGC_ILocker> lockersBegin = new Vector<TGC_ILocker>();

		for (String possibleScaling: possibleScalings)
		{
			if(!possibleScaling.equalsIgnoreCase("ByPercent"))
			{
				lockersBegin.add(new TGC_TParameterLocker(iModel, "Scale", possibleScaling));
			}
		}

		// Lockers are folded into a left-nested OR chain; with Not, FitSize and FitWidth the
		// result is OR(OR(Not, FitSize), FitWidth). With no such scaling no locker is registered
		// at all.
		if(lockersBegin.size() > 1)
		{

			TGC_TCompoundLocker compoundLocker = new TGC_TCompoundLocker(lockersBegin.get(0), lockersBegin.get(1), TGC_TCompoundLocker.Operator.OR);
			int i=2;
			while (i < lockersBegin.size())
			{
				compoundLocker = new TGC_TCompoundLocker(compoundLocker, lockersBegin.get(i++), TGC_TCompoundLocker.Operator.OR);
			}
			iParameterManager.addLocker(iScalePercentPanel, compoundLocker);
		}
		else if(lockersBegin.size() == 1)
		{
			iParameterManager.addLocker(iScalePercentPanel, lockersBegin.get(0));
		}


	}

	private void buildOnPanel()
	{
		// Stacks top to bottom: scale combo, percent panel, separator, the inherited rotation
		// container, separator.
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(iScaleContainer);
		add(iScalePercentPanel);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iRotateContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
	}

	@Override
	public void update()
	{
		// The base class refreshes its own controls before the scale controls are refreshed.
		super.update();

		// One-time setup: the placeholder template made in initializeComponents is replaced by the
		// model's template names, and the smart-name model is told not to allow URLs.
		if(!initialized)
		{
			iSNTemplate = iModel.getTemplateNames();
			iScaleCombo.setSNTemplate(iSNTemplate);
			iSNModel.SetURLAllowed(false);
			iSNModel.SetTName(iSNTemplate);
			initialized = true;
		}
		// Raised so the option writes made by updateInitialScalings do not trigger the listener's
		// handling; it is lowered again only after every widget has been refreshed.
		iIgnoreModelEvents = true;
		updateInitialScalings(true);

		iScaleCombo.update();

		iVScalePercent.update();
		iHScalePercent.update();

		iScalePercentPanel.update();

		iParameterManager.update();//must always be last

		iIgnoreModelEvents = false;
	}

	/**
	 * Rewrites the scale options to match the chosen Scale mode. "Not" forces 100% on both axes
	 * and locks the ratio. ByPercent resets to 100 only when initial is false, and update() always
	 * passes true, so a refresh keeps the user's stored percentages. A ticket without Scale (a new
	 * one) rewrites nothing.
	 */
	private void updateInitialScalings(boolean initial)
	{
		// Scale may be absent; since each test calls equalsIgnoreCase on the literal, a null value
		// simply matches no branch.
		String scaling = (String)iModel.getOption("Scale");


		if("Not".equalsIgnoreCase(scaling))
		{
			iModel.setOption("KeepAspectRatio", true);
			iModel.setOption("VScale", "100");
			iModel.setOption("HScale", "100");

		}
		else if("ByPercent".equalsIgnoreCase(scaling) && !initial)
		{
			iModel.setOption("VScale", "100");
			iModel.setOption("HScale", "100");

		}
		else if("FitSize".equalsIgnoreCase(scaling))
		{
			iModel.setOption("KeepAspectRatio", true);
			fitSizes();
		}
		else if("FitWidth".equalsIgnoreCase(scaling))
		{
			iModel.setOption("KeepAspectRatio", true);
			fitWidth();
		}

		iHScalePercent.update();
		iVScalePercent.update();


		// Runs even when no branch matched, so the derived sizes always follow the current scales.
		updateNewSizes();

	}

	/**
	 * Scales by media width alone and applies the same percent to both axes. With media width 210
	 * and original width 420 (no rotation) both options become "50.0"; at 90 or 270 degrees the
	 * original height is used instead.
	 */
	private void fitWidth()
	{
		double[] mediaSizes = iModel.getSizesOfMedia();
		double mediaWidth = mediaSizes[0];
		Double hScale = null;
		Double vScale = null;;
		if(mediaWidth != 0 && iOriginalSizes != null)
		{
			String rotation = (String)iModel.getOption("Rotate");

			if(rotation.equalsIgnoreCase("90") || rotation
					.equalsIgnoreCase("270"))
			{
				hScale = mediaWidth/ iOriginalSizes[1]*100;
			}
			else
			{
				hScale = mediaWidth/ iOriginalSizes[0]*100;
			}

			vScale = hScale;

			iModel.setOption("HScale", hScale.toString());
			iModel.setOption("VScale", vScale.toString());
		}
		else
		{
			// A zero media width or unknown original sizes leaves both percents blank rather than
			// writing a ratio.
			iModel.setOption("HScale", "");
			iModel.setOption("VScale", "");
		}
	}
	/**
	 * Scales so the image fits inside the media on both axes, keeping the ratio by using the
	 * smaller of the two percents.
	 */
	private void fitSizes()
	{
		double[] mediaSizes = iModel.getSizesOfMedia();
		String rotation = (String)iModel.getOption("Rotate");
		// Under a quarter turn the image's width lies along the media's height, so the media
		// dimensions are swapped before comparing.
		if(rotation.equalsIgnoreCase("90") || rotation
				.equalsIgnoreCase("270"))
		{
			double temp = mediaSizes[0];
			mediaSizes[0] = mediaSizes[1];
			mediaSizes[1] = temp;
		}

		if(mediaSizes[0] != 0 && mediaSizes[1] != 0 && iOriginalSizes != null)
		{
			// Example: media 200 by 300 and original 400 by 400 give 50 and 75; the smaller, 50,
			// is written to both axes. On a tie the vertical value, which is equal, is used.
			Double hScale = mediaSizes[0]/iOriginalSizes[0]*100;
			Double vScale = mediaSizes[1]/iOriginalSizes[1]*100;
			if(hScale < vScale)
			{
				iModel.setOption("VScale", hScale.toString());
				iModel.setOption("HScale", hScale.toString());
			}
			else
			{
				iModel.setOption("VScale", vScale.toString());
				iModel.setOption("HScale", vScale.toString());
			}
		}
		else
		{
			// Either media dimension being zero or original sizes being unknown blanks both
			// percents.
			iModel.setOption("HScale", "");
			iModel.setOption("VScale", "");
		}

	}


	/**
	 * Shows the two percent fields with axis icons and a chain toggle. The open and locked buttons
	 * sit in separate toolbars that share one slot, and revealers bound to KeepAspectRatio decide
	 * which of them is shown.
	 */
	private class LockablePanel extends JPanel
	{
		private static final long serialVersionUID = 1L;
		private TGC_TParameterContainer iVerticalComp;
		private TGC_TParameterContainer iHorizontalComp;

		private JToolBar iOpenToolBar;
		private JButton iOpenButton;
	
		private JToolBar iLockedToolBar;
		private JButton iLockedButton;

		private boolean initialisation =true;

		public LockablePanel(Component pVerticalComp, String pVerticalIcon, Component pHorizontalComp, String pHorizontalIcon, TGC_TParameterGroup pGroup)
		{
			initializeLockButton( pVerticalComp,  pVerticalIcon,  pHorizontalComp,  pHorizontalIcon,   pGroup);
			buildPanel();
		}


		private void initializeLockButton(Component pVerticalComp, String pVerticalIcon, Component pHorizontalComp, String pHorizontalIcon, TGC_TParameterGroup pGroup)
		{
			BG_TImageIcon verticalIcon = new BG_TImageIcon(pVerticalIcon);
			BG_TImageIcon horizontalIcon= new BG_TImageIcon(pHorizontalIcon);
			
			iVerticalComp = new TGC_TParameterContainer(pGroup, pVerticalComp, "", true);
			iVerticalComp.getLabel().setIcon(verticalIcon);
			iVerticalComp.getLabel().setLabelFor(pVerticalComp);

			iHorizontalComp = new TGC_TParameterContainer(pGroup, pHorizontalComp, "", true);
			iHorizontalComp.getLabel().setIcon(horizontalIcon);
			iHorizontalComp.getLabel().setLabelFor(pHorizontalComp);
			// Starts disabled, matching a kept ratio; the first update() then sets it from the
			// model.
			iHorizontalComp.setEnabled(false);

			BG_TImageIcon openIcon = new BG_TImageIcon("chain_open");
			iOpenButton = new JButton(openIcon);
			iOpenButton.setOpaque(false);
			iOpenButton.setFocusable(false);

			// The open chain is shown while the ratio is free; clicking it keeps the ratio and
			// disables the horizontal field, which from then on follows the vertical one.
			iOpenButton.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent pEvent)
						{
							iModel.setOption("KeepAspectRatio", true);
							iHorizontalComp.setEnabled(false);
						}
					});

			iOpenToolBar = new JToolBar();
			iOpenToolBar.setOpaque(false);
			iOpenToolBar.setFloatable(false);
			iOpenToolBar.setRollover(true);
			iOpenToolBar.setFocusable(false);
			iOpenToolBar.setBorder(BorderFactory.createEmptyBorder());
			iOpenToolBar.add(iOpenButton);
			
			BG_TImageIcon lockedIcon = new BG_TImageIcon("chain_locked");
			iLockedButton = new JButton(lockedIcon);
			iLockedButton.setOpaque(false);
			iLockedButton.setFocusable(false);

			// The locked chain is shown while the ratio is kept; clicking it frees the ratio and
			// re-enables the horizontal field.
			iLockedButton.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent pEvent)
						{
							iModel.setOption("KeepAspectRatio", false);
							iHorizontalComp.setEnabled(true);
						}
					});

			iLockedToolBar = new JToolBar();
			iLockedToolBar.setOpaque(false);
			iLockedToolBar.setFloatable(false);
			iLockedToolBar.setRollover(true);
			iLockedToolBar.setFocusable(false);
			iLockedToolBar.setBorder(BorderFactory.createEmptyBorder());
			iLockedToolBar.add(iLockedButton);



			// Open toolbar is revealed when KeepAspectRatio is false, locked toolbar when it is
			// true.
			TGC_TParameterRevealer ParameterRevealerOpen = new TGC_TParameterRevealer(iModel, "KeepAspectRatio", false);
			TGC_TParameterRevealer ParameterRevealerLock = new TGC_TParameterRevealer(iModel, "KeepAspectRatio", true);
			
			iParameterManager.addRevealer(iLockedToolBar, ParameterRevealerLock);
			iParameterManager.addRevealer(iOpenToolBar, ParameterRevealerOpen);

		}

		private void buildPanel()
		{
			setOpaque(false);
			// Fields are stacked in the centre with the chain toolbar to their east, then padded
			// on the right.
			setLayout(new BG_TPackedBorderLayout(false, true));

			JPanel parameterPanel = new JPanel();
			parameterPanel.setOpaque(false);
			parameterPanel.setLayout(new BoxLayout(parameterPanel, BoxLayout.PAGE_AXIS));

			parameterPanel.add(iVerticalComp);
			parameterPanel.add(iHorizontalComp);

			JPanel toolBarPanel = new JPanel();
			toolBarPanel.setOpaque(false);
			toolBarPanel.setLayout(new CardLayout());
			toolBarPanel.add(iOpenToolBar,"0");
			toolBarPanel.add(iLockedToolBar,"1");
			

			JPanel parameterPanelWithToolbar = new JPanel();
			parameterPanelWithToolbar.setOpaque(false);
			parameterPanelWithToolbar.setLayout(new BG_TPackedBorderLayout(false, true));
			parameterPanelWithToolbar.add(parameterPanel, BorderLayout.CENTER);

			JPanel buttonsAndIcons = new JPanel();
			buttonsAndIcons.setOpaque(false);
			buttonsAndIcons.setLayout(new BoxLayout(buttonsAndIcons, BoxLayout.PAGE_AXIS));
			buttonsAndIcons.add(Box.createVerticalStrut(5));
			buttonsAndIcons.add(toolBarPanel);

			parameterPanelWithToolbar.add(buttonsAndIcons, BorderLayout.EAST);

			// The strut fills the gap between the toolbar column and the inherited arrow-button
			// width, minus two pixels on macOS, so this panel lines up with the other rows.
			Double panelWidth = buttonsAndIcons.getPreferredSize().getWidth();
			int widthDiff = getArrowButtonWidth() - panelWidth.intValue();
			if(BG_TUtils.RunningOnMac())
			{
				widthDiff -=2;
			}

			JPanel totalPanel = new JPanel();
			totalPanel.setOpaque(false);
			totalPanel.setLayout(new BoxLayout(totalPanel, BoxLayout.LINE_AXIS));

			totalPanel.add(parameterPanelWithToolbar);
			totalPanel.add(Box.createHorizontalStrut(widthDiff));


			add(totalPanel,BorderLayout.CENTER);

		}

		public void update()
		{// update is called a few times, but the lock buttons
			// may only be initialised from the model the first time,
			// so we need a boolean to keep track of that.
			if(initialisation)
			{
				// doClick runs the button's action listener, which writes the same KeepAspectRatio
				// value back and, more importantly, sets the horizontal field's enabled state to
				// match it.
				if((Boolean)iModel.getOption("KeepAspectRatio"))
				{
					iOpenButton.doClick();
				}
				else
				{
					iLockedButton.doClick();
				}
				initialisation=false;
			}
			

			iParameterManager.update();
		}


		/**
		 * While the ratio is kept the horizontal field stays disabled whatever pEnabled is, so it
		 * cannot drift from the vertical one; the toolbars and buttons simply follow pEnabled.
		 */
		public void setEnabled(boolean pEnabled)
		{
			iVerticalComp.setEnabled(pEnabled);
			if((Boolean)iModel.getOption("KeepAspectRatio"))
			{
				iHorizontalComp.setEnabled(false);	
			}
			else
			{
			iHorizontalComp.setEnabled(pEnabled);	
			}
			
			iOpenToolBar.setEnabled(pEnabled);
			iOpenButton.setEnabled(pEnabled);
			iLockedToolBar.setEnabled(pEnabled);
			iLockedButton.setEnabled(pEnabled);
		}


	}

	/**
	 * Keeps the scale options consistent with each other as single options change. Each option
	 * name is tested in its own if block, and the ignore flag stays up for the whole handler, so
	 * the handler's own setOption calls are not processed again.
	 */
	private class Proof_TransformationsPanelListener implements TGF_IOptionChangeListener
	{
		/**
		 * Decides which axis wins when the ratio is re-locked.
		 */
		private boolean verticalPercentIsLastUsed = true; //true if the vertical scale was edited last
		public Proof_TransformationsPanelListener()
		{
			super();
		}

		public void optionChange(TGF_TOptionChangeEvent pEvent)
		{
			if(!(iIgnoreModelEvents))
			{
				iIgnoreModelEvents = true;
				String pOptionName = pEvent.getOptionName();

				if(pOptionName.equalsIgnoreCase("KeepAspectRatio"))
				{
					iScalePercentPanel.update();

					// Re-locking in ByPercent mode copies the last-edited axis to the other: with
					// V 150 and H 120 after editing V, both become 150.
					if(((Boolean)iModel.getOption("KeepAspectRatio")) == true && ((String)iModel.getOption("Scale")).equalsIgnoreCase("ByPercent"))
					{
						if(verticalPercentIsLastUsed)
						{
							iModel.setOption("HScale", iModel.getOption("VScale"));
							iHScalePercent.update();
						}
						else
						{
							iModel.setOption("VScale", iModel.getOption("HScale"));
							iVScalePercent.update();
						}
					}
					updateNewSizes();

				}

				// A new scale mode rewrites the percents through updateSizes, then the combo is
				// redrawn.
				if(pOptionName.equalsIgnoreCase("Scale"))
				{
					updateSizes();
					iScaleCombo.update();
				}

				if(pOptionName.equalsIgnoreCase("VScale") || pOptionName.equalsIgnoreCase("HScale"))
				{
					// With the ratio kept, an edit to either axis is copied to the other, and the
					// edited axis is recorded for a later re-lock.
					Boolean keepaspectratio = (Boolean)iModel.getOption("KeepAspectRatio");
					if(pOptionName.equalsIgnoreCase("VScale"))
					{
						verticalPercentIsLastUsed=true;
						if(keepaspectratio == true) //keep ratio --> change hscale too
						{
							iModel.setOption("HScale", iModel.getOption("VScale"));
							iHScalePercent.update();
						}
						iVScalePercent.update();
					}
					else 
					{
						verticalPercentIsLastUsed=false;
						if(keepaspectratio == true) //keep ratio --> change vscale too
						{
							iModel.setOption("VScale", iModel.getOption("HScale"));
							iVScalePercent.update();
						}
						iHScalePercent.update();
					}
					updateNewSizes();


				}
				// A substrate change alters the media sizes, so the fit modes recompute their
				// percents; Not and ByPercent values are left as they are.
				if (pOptionName.equalsIgnoreCase("Substrate") ||
						pOptionName.equalsIgnoreCase("SubstrateHeight") ||
						pOptionName.equalsIgnoreCase("SubstrateWidth") 
				)
				{
					String scaling = (String)iModel.getOption("Scale");
 
					if("FitSize".equalsIgnoreCase(scaling))
					{
							iModel.setOption("KeepAspectRatio", true);
							fitSizes();
							iHScalePercent.update();
							iVScalePercent.update();
					}
					else if("FitWidth".equalsIgnoreCase(scaling))
					{
						iModel.setOption("KeepAspectRatio", true);
						fitWidth();
						iHScalePercent.update();
						iVScalePercent.update();
					}

				}

				if(pOptionName.equalsIgnoreCase("Rotate"))
				{
					String Rotation = (String)iModel.getOption("Rotate");
					// The inherited iPreviousRotation is compared first, so sizes are recomputed
					// only when the rotation really changed, and it is then updated to the new
					// value.
					if(!iPreviousRotation.equalsIgnoreCase(Rotation))
					{
						updateNewSizes();
						iRotateCombo.update();
						iPreviousRotation = Rotation;
					}
				}
				iIgnoreModelEvents = false;
			}



		}

		/**
		 * Unlike updateInitialScalings, switching to ByPercent keeps the stored percents and only
		 * refreshes the fields; Not, FitSize and FitWidth also force a kept ratio.
		 */
		private void updateSizes()
		{

			String newScaling= (String)iModel.getOption("Scale");
			if(newScaling.equalsIgnoreCase("Not"))
			{
				iModel.setOption("KeepAspectRatio", true);
				iModel.setOption("VScale", "100");
				iVScalePercent.update();

				iModel.setOption("HScale", "100");
				iHScalePercent.update();

			}
			else if(newScaling.equalsIgnoreCase("ByPercent"))
			{
				iVScalePercent.update();
				iHScalePercent.update();
			}

			else if(newScaling.equalsIgnoreCase("FitSize"))
			{
				iModel.setOption("KeepAspectRatio", true);
				fitSizes();
				iHScalePercent.update();
				iVScalePercent.update();
			}

			else if(newScaling.equalsIgnoreCase("FitWidth"))
			{
				iModel.setOption("KeepAspectRatio", true);
				fitWidth();
				iHScalePercent.update();
				iVScalePercent.update();

			}
			updateNewSizes();
			// The parameter manager runs after all options are written, so lockers and revealers
			// see the final values.
			iParameterManager.update(); //must be updated last!!!


		}
	}




}
