/*
 * Panel of PDF object options: a default RGB profile combo and three check boxes, each bound to an
 * option on an IE_OptionsModel. The constructor only creates the widgets, and the first update()
 * lays them out and installs the model's template names. Every update fills empty error options
 * with defaults and refreshes each widget. The outdated-external-reference row is added only if
 * showOutdatedExtRefError() is true at that first update.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;

import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class IE_PDFObjectsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	private IE_OptionsModel iModel;
	
	private T_TName iSNTemplate;
	private SN_TModel iSNModel;
	
	private TGC_TSmartCombo iImageDefaultRGBCombo;
	protected TGC_TParameterContainer iImageDefaultRGBContainer;
	
	private TGC_TTemplateCheckBox iCurvesFromFileCheck;
	protected TGC_TParameterContainer iCurvesFromFileContainer;
	
	private TGC_TTemplateCheckBox iFailIfFontHintingError;
	protected TGC_TParameterContainer iFailIfFontHintingErrorContainer;
	
	private TGC_TTemplateCheckBox iFailIfOutdatedExtRef;
	protected TGC_TParameterContainer iFailIfOutdatedExtRefContainer;
	
	/**
	 * Makes the layout and template setup in update() run once only.
	 */
	private boolean iInitialized = false;
	
	protected TGC_TParameterGroup iLayout;
	
	
	public IE_PDFObjectsPanel(IE_OptionsModel model)
	{
		super();
		iModel = model;
		initializeComponents();
	}

	private void initializeComponents()
	{
		iLayout = new TGC_TParameterGroup(true);
		iSNTemplate = new T_TName();
		iSNModel = new SN_TModel();
		
		String lImageDefaultRGBLabel = Loc.translate("ie.pdfObjects.label.RGBProf") + ":";
		// Profile names serve as both the option values and the displayed texts.
		Vector<String> lAllRgbProfiles = getAllRgbProfiles(false);
		String[] lAllRgbProfilesTexts = lAllRgbProfiles.toArray(new String[lAllRgbProfiles.size()]);
		iImageDefaultRGBCombo = new TGC_TSmartCombo(iModel, "ImageRGB", lAllRgbProfiles, lAllRgbProfilesTexts, iSNTemplate);
		iImageDefaultRGBContainer = new TGC_TParameterContainer(iLayout, iImageDefaultRGBCombo, lImageDefaultRGBLabel, true);
		iImageDefaultRGBContainer.getLabel().setLabelFor(iImageDefaultRGBCombo);
		
		String lCurvesFromFileText = Loc.translate("ie.pdfObjects.label.curvesFromFile");
		iCurvesFromFileCheck = new TGC_TTemplateCheckBox(iModel, "CurvesFromFile", lCurvesFromFileText, iSNModel);
		iCurvesFromFileContainer = new TGC_TParameterContainer(iLayout, iCurvesFromFileCheck, "", true);
		
		String lFailIfFontHintingErrorText = Loc.translate("ie.pdfObjects.label.FailIfFontHintingError");
		iFailIfFontHintingError = new TGC_TTemplateCheckBox(iModel, "ErrorIfFontHintingError", lFailIfFontHintingErrorText, iSNModel);
		iFailIfFontHintingErrorContainer = new TGC_TParameterContainer(iLayout, iFailIfFontHintingError, "", true);
		
		String lFailIfOutdatedExtRefText = Loc.translate("ie.pdfObjects.label.FailIfOutdatedExtRef");
		iFailIfOutdatedExtRef = new TGC_TTemplateCheckBox(iModel, "ErrorIfOutdatedExtRef", lFailIfOutdatedExtRefText, iSNModel);
		iFailIfOutdatedExtRefContainer = new TGC_TParameterContainer(iLayout, iFailIfOutdatedExtRef, "", true);
	}
	
	private void buildOnPanel() 
	{
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		add(iImageDefaultRGBContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iCurvesFromFileContainer);
		add(iFailIfFontHintingErrorContainer);
		if (iModel.showOutdatedExtRefError())
		{
			add(iFailIfOutdatedExtRefContainer);
		}
	}

	public void update()
	{
		if (!iInitialized)
		{
			// Layout is delayed until the first update, so showOutdatedExtRefError() is read then
			// and not at construction.
			buildOnPanel();
			iSNTemplate = iModel.getTemplateNames();
			iSNModel.SetTName(iSNTemplate);
			iImageDefaultRGBCombo.setSNTemplate(iSNTemplate);
			iInitialized = true;
		}
		
		// Empty options get defaults before the refresh: "true" for the font hinting error and
		// "false" for the outdated reference error.
		if (StringUtils.isEmpty((String) iModel.getOption("ErrorIfFontHintingError")))
		{
			iModel.setOption("ErrorIfFontHintingError", "true");
		}
		if (StringUtils.isEmpty((String) iModel.getOption("ErrorIfOutdatedExtRef")))
		{
			iModel.setOption("ErrorIfOutdatedExtRef", "false");
		}
		
		iImageDefaultRGBCombo.update();
		iCurvesFromFileCheck.update();
		iFailIfFontHintingError.update();
		iFailIfOutdatedExtRef.update();
	}

	/**
	 * Joins the CMS server's monitor and scanner process lists, with null lists treated as empty.
	 * Unless non-ICC processes are included, it drops each name for which IsICCProcess does not
	 * return 1.
	 */
	private static Vector<String> getAllRgbProfiles(boolean includeNonIccProcesses)
	{
		Vector<String> result = new Vector<String>();
		try 
		{
			CMS_TProxy lCmsService = Finder.getCMSServer();
			result = lCmsService.MonitorProcesses();	
			if (null == result)
			{
				result = new Vector<String>();
			}
			Vector<String> scannerProcesses = lCmsService.ScannerProcesses();
			if (null != scannerProcesses) 
			{
				result.addAll(scannerProcesses);
			}
			if (!includeNonIccProcesses)
			{
				// Walks backwards so each removal shifts only indices already visited.
				for (int i= result.size() - 1; i >= 0; i--)
				{
					if (lCmsService.IsICCProcess(result.get(i)).intValue() != 1)
					{
						result.remove(i);
					}
				}
			}
		} catch (Exception e) {
			//do nothing
		}
		return result;
	}
}
