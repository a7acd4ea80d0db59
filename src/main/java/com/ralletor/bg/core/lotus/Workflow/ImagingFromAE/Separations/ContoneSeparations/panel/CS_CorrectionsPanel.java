/*
 * Builds and refreshes the corrections section of a separations page from a shared options model.
 * It holds a curve picker for CorrectionCurve, an order combo for CorrectionCurveOrder that a
 * locker ties to CorrectionCurve, and a tone range panel. The constructor registers a listener,
 * creates the components, then stacks them vertically. update() fills in missing options, swaps in
 * the model's template names on its first call, and refreshes each child. When CorrectionCurve
 * changes, the listener reapplies only the lock and the tone range state.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Corrections panel of the Separations page
 */
public class CS_CorrectionsPanel extends JPanel 
{
	private static final long serialVersionUID = 1L;
	
	//Options model
	private CS_OptionsModel iModel;
	
	//Layout of this panel
	private TGC_TParameterGroup iLayout;
		
	// Only retrieve the TemplateNames once, with a local copy
	private T_TName iSNTemplate;
	protected SN_TModel iSNModel;
	
	// Loc prefix
	private static String sCorrectionsOptionBase = "ie.corrections.option.";
	
		
	//Correction order
	private static String sNone = "None";	
	/**
	 * Data values of the order combo, each also a localization key suffix under
	 * sCorrectionsOptionBase; index 1 is the default written by setDefaultValues.
	 */
	private static String[] sCorrectionOrderOptions = new String[]{"BeforePress", "BetweenPressAndPlate", "AfterPlate"};
	// Parameter manager of the iCorrectionCurveContainer and iCorrectionOrderContainer 
	private TGC_TParameterManager iParameterManager;
	
	/**
	 * Set once by the first update() so that the template names are swapped only one time.
	 */
	private Boolean initialized = false;
	
	//Parameters of this panel
	//tgc
	private CS_CurvePanel iCorrectionCurvePanel;
	private TGC_TParameterContainer iCorrectionCurveContainer;
	private TGC_TSmartCombo iCorrectionOrder;
	private TGC_TParameterContainer iCorrectionOrderContainer;
	private CS_ToneRangePanel iToneRangePanel;
	
	
	
	
	/**
	 * Constructor
	 * @param aModel
	 */
	public CS_CorrectionsPanel(CS_OptionsModel aModel)
	{
		iModel = aModel;
		
		CorrectionsPanelListener lListener = new CorrectionsPanelListener();
		iModel.addOptionChangeListener(lListener);
		
		initializeComponents();
		buildOnPanel();
	}
	
	
	
	
	/*-----------------------------------------------------------------------------------
	 * 	INITIALIZING COMPONENTS METHODS
	 * ---------------------------------------------------------------------------------*/
	
	
	
	
	/**
	 * Initializes all the components of this panel and adds them to the layout
	 */
	private void initializeComponents()
	{
		// This local T_TName is what the curve panel and order combo receive at construction; the
		// first update() replaces it in both with the model's template names.
		iSNTemplate = new T_TName();
		iSNModel = new SN_TModel();
		iParameterManager = new TGC_TParameterManager();
		iLayout = new TGC_TParameterGroup(true);
		
		//------------------------------------------------------------------	
		//Single curves
		//------------------------------------------------------------------
		
		String[] lCurves = iModel.getSingleCurves();
		Vector<String> lDataValues = new Vector<String>();
		// Data values begin with None and view values with its translated label, so curves are
		// shifted by one; for example, curves {a, b} give view values {translated None, a, b}.
		String[] lViewValues = new String[lCurves.length+1];
		lDataValues.add(sNone);
		lViewValues[0] = Loc.translate(sCorrectionsOptionBase + sNone);
		
		for (int i = 0; i < lCurves.length; i++) 
		{
			String lCurve = lCurves[i];
			lDataValues.add(lCurve);
			lViewValues[i+1] = lCurve;
		}
		
		
		//------------------------------------------------------------------
		//Correction Curve
		//------------------------------------------------------------------
		
		iCorrectionCurvePanel = new CS_CurvePanel(iModel, "CorrectionCurve", iSNModel, iSNTemplate, false);
		iCorrectionCurveContainer = new TGC_TParameterContainer(iLayout, iCorrectionCurvePanel, Loc.translate("ie.corrections.label.correctionCurve") + ":", true);
		// The container label adds a colon, while the display name passed on to the choices combo
		// is the bare translated text.
		iCorrectionCurvePanel.setDisplayName(Loc.translate("ie.corrections.label.correctionCurve"));
		
		
		//------------------------------------------------------------------
		//Correction Curve Order
		//------------------------------------------------------------------
		
		Vector<String> lOrderDataValues = new Vector<String>();
		String[] lOrderViewValues= new String[sCorrectionOrderOptions.length];
		// Each order option gets its translated label at the same index, so view and data entries
		// line up one to one.
		for (int i = 0; i < sCorrectionOrderOptions.length; i++) 
		{
			String lCurveOrder = sCorrectionOrderOptions[i];
			lOrderDataValues.add(lCurveOrder);
			lOrderViewValues[i] = Loc.translate(sCorrectionsOptionBase + lCurveOrder);
		}
		
		iCorrectionOrder = new TGC_TSmartCombo(iModel, "CorrectionCurveOrder", lOrderDataValues, lOrderViewValues, iSNTemplate);
		iCorrectionOrderContainer = new TGC_TParameterContainer(iLayout, iCorrectionOrder, Loc.translate("ie.corrections.label.applyCorrectionCurve") + ":", false);
		// Associates the container's label with the combo in Swing, for mnemonics and
		// accessibility.
		iCorrectionOrderContainer.getLabel().setLabelFor(iCorrectionOrder);	

		// Registers the order container with the manager against the CorrectionCurve option; the
		// lock state is reapplied each time iParameterManager.update() runs.
		TGC_TParameterLocker lOrderLocker = new TGC_TParameterLocker(iModel, "CorrectionCurve", "");
		iParameterManager.addLocker(iCorrectionOrderContainer, lOrderLocker);
		
		
		//------------------------------------------------------------------
		//Tone Range
		//------------------------------------------------------------------
		
		iToneRangePanel = new CS_ToneRangePanel(iModel, iLayout);
	}	
	
	
	
	
	/**
	 * Builds the components on this panel
	 */
	private void buildOnPanel()
	{
		this.setOpaque(false);
		
		// Leaves 10 pixels above and below and 20 pixels left and right.
		this.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		// PAGE_AXIS stacks the children top to bottom in this add order.
		this.add(iCorrectionCurveContainer);
		this.add(iCorrectionOrderContainer);	
		
		this.add(TGC_TParameterSeparator.createGradientSeparator());
		
		this.add(iToneRangePanel);
	}
	
	
	
	
	/*-----------------------------------------------------------------------------------
	 * 	PUBLIC METHODS
	 * ---------------------------------------------------------------------------------*/
	
	
	public void update() 
	{
		// Runs first so the children read non-null values: a missing CorrectionCurve becomes None
		// and a missing order becomes BetweenPressAndPlate.
		setDefaultValues();

		//Update correction curve
		if (!initialized)
		{
			// (Re)set the TemplateNames to the global version
			iSNTemplate = iModel.getTemplateNames();
			// Both children get the same template names object, so they resolve templates alike.
			iCorrectionCurvePanel.setSNTemplate(iSNTemplate);
			iCorrectionOrder.setSNTemplate(iSNTemplate);
			iCorrectionOrder.setEditable(false);

			initialized = true;
		}	
		// Lockers and the tone range are refreshed after the children, since both read the
		// CorrectionCurve value that may just have been defaulted.
		iCorrectionCurvePanel.update();

		//CorrectionOrder
		iCorrectionOrder.update();

		//Update the lockers
		iParameterManager.update();
		
		updateToneRange();
	}

	/**
	 * If null, assign default values
	 */
	private void setDefaultValues() 
	{
		// Only null counts as missing; an empty string is kept as it is.
		if (iModel.getOption("CorrectionCurve")==null)
			iModel.setOption("CorrectionCurve", sNone);
		
		if (iModel.getOption("CorrectionCurveOrder")==null)
			iModel.setOption("CorrectionCurveOrder", sCorrectionOrderOptions[1]);
	}

	/**
	 * Enable the tone range if applicable
	 */
	private void updateToneRange()
	{
		//Set disabled/enabled
		iToneRangePanel.setEnabled(true);
		// The panel is enabled first, then disabled only for a concrete name whose last extension
		// is .icpro or .scrdgc, compared ignoring case.
		String lCorrectionCurveChoice = (String) iModel.getOption("CorrectionCurve");
		// A value containing templates skips the extension check and stays enabled.
		if (!SmartName.ContainsTemplates(lCorrectionCurveChoice))
		{
			int lIndexOfLastDot = lCorrectionCurveChoice.lastIndexOf(".");
			// Requiring a dot after the first character means a bare .icpro is not checked; for
			// curve.v2.ICPRO the substring from the last dot is .ICPRO, which matches and disables
			// the panel.
			if (lIndexOfLastDot > 0)
			{
				String lSubstring = lCorrectionCurveChoice.substring(lIndexOfLastDot, lCorrectionCurveChoice.length());
				if (lSubstring.equalsIgnoreCase(".icpro")||lSubstring.equalsIgnoreCase(".scrdgc"))
					iToneRangePanel.setEnabled(false);
			}
		}

		// Refreshed after the enabled state is set, so the update sees the final state.
		iToneRangePanel.update();
	}

	/*-----------------------------------------------------------------------------------
	 * 	INNER CLASSES
	 * ---------------------------------------------------------------------------------*/


	/**
	 * CorrectionsPanelListener, listens to option changes
	 */
	private class CorrectionsPanelListener implements TGF_IOptionChangeListener 
	{
		public void optionChange(TGF_TOptionChangeEvent aOptionChangeEvent) 
		{
			// Only CorrectionCurve is handled here; the curve panel refreshes itself through its
			// own listener.
			if (aOptionChangeEvent.getOptionName().equals("CorrectionCurve"))
			{
				// Unlike update(), this path writes no defaults and does not refresh the children.
				iParameterManager.update();
				updateToneRange();						
			}
		}
	}
}
