package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_PDFObjectsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;

import java.util.Vector;

/**
 * This panel is used to set the PDF object details.
 */
public class IESep_PDFObjectsPanel
	extends
	IE_PDFObjectsPanel
	{
	/**
	 * The use output intent from file checkbox
	 */
	private TGC_TTemplateCheckBox iUseOutputIntentFromFile;
	/**
	 * The use output intent from file container
	 */
	private TGC_TParameterContainer iUseOutputIntentFromFileContainer;
	/**
	 * The output intent combo box.
	 */
	private TGC_TSmartCombo iOutputIntentCombo;
	/**
	 * The output intent container.
	 */
	private TGC_TParameterContainer iOutputIntentContainer;
	/**
	 * The model for this panel.
	 */
	private IESep_OptionsModel iModel;
	/**
	 * The smart name template for all panels.
	 */
	private T_TName iSNTemplate;
	/**
	 * The smart name model for all panels.
	 */
	private SN_TModel iSNModel;

	/**
	 * Flag set after this panel has been initialized for the first time
	 */
	private boolean iInitialized = false;

	/**
	 * Create panel.
	 * @param aModel The model
	 */
	public IESep_PDFObjectsPanel(IESep_OptionsModel aModel)
		{
		super(aModel);
		iModel = aModel;
		initializeComponents();
		buildOnPanel();
		}

	/**
	 * Initialize all components on this panel.
	 */
	private void initializeComponents()
		{
		// A placeholder template and smart-name model let the controls be built before the model's
		// template names are available. The first update replaces them.
		iSNTemplate = new T_TName();
		iSNModel = new SN_TModel();

		// Use output intent from file checkbox
		iUseOutputIntentFromFile = new TGC_TTemplateCheckBox(iModel, "OutputIntentFromFile", Loc.translate("ie.pdfObjects.label.OutputIntentFromFile"), iSNModel);
		// The title is empty because the checkbox carries its own label.
		iUseOutputIntentFromFileContainer = new TGC_TParameterContainer(iLayout, iUseOutputIntentFromFile, "", false);

		// Output intent combo
		String lvOutputIntentTitle = Loc.translate("ie.pdfObjects.label.OutputCP") + ":";
		// The profile list is fetched once, at construction. It is never null and is empty when
		// the profile lookup fails. Titles are the profile names themselves.
		Vector lvOutputColorProfiles = iModel.getOutputColorProfiles();
		String[] lvTitles = (String[]) lvOutputColorProfiles.toArray(new String[lvOutputColorProfiles.size()]);
		// This combo is bound to the SourceProfile option.
		iOutputIntentCombo = new TGC_TSmartCombo(iModel, "SourceProfile", lvOutputColorProfiles, lvTitles, iSNTemplate); //$NON-NLS-1$
		// Auto-complete allows typing a profile name in the combo.
		iOutputIntentCombo.setAutoCompleteAllowed(true);
		iOutputIntentContainer = new TGC_TParameterContainer(iLayout, iOutputIntentCombo, lvOutputIntentTitle, true); //$NON-NLS-1$
		iOutputIntentContainer.getLabel().setLabelFor(iOutputIntentCombo);
		}

	/**
	 * Put all components on this panel.
	 */
	private void buildOnPanel()
		{
		removeAll();
		add(iImageDefaultRGBContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iUseOutputIntentFromFileContainer);
		add(iOutputIntentContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iCurvesFromFileContainer);
		add(iFailIfFontHintingErrorContainer);
		}

	/**
	 * Update this panel.
	 */
	@Override
	public void update()
		{
		super.update();

		// Update the panel
		if (!iInitialized)
			{
			// First time it needs to initialized
			iSNTemplate = iModel.getTemplateNames();
			iSNModel.SetTName(iSNTemplate);
			iOutputIntentCombo.setSNTemplate(iSNTemplate);
			iInitialized = true;
			}
		// refresh the output intent controls
		iUseOutputIntentFromFile.update();
		iOutputIntentCombo.update();
		}
	}
