/*
 * Extends the inherited separations rendering panel with anti-aliasing and resampling controls
 * from IE_ResamplingOptions, placed between the resolution settings and the identical one-up
 * option. On its first call, update() does a one-time setup after the superclass has refreshed; on
 * every call it then refreshes the resampling controls and applies the locks. The listener
 * refreshes resampling when AntiAliasing changes. When FileAssembly changes to any literal value
 * other than FilePerSeparation, it sets GenerateSkipAreasFile to false.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_RenderingPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ResamplingOptions;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import javax.swing.Box;

import org.apache.commons.lang.StringUtils;

public class CS_RenderingPanel extends IESep_RenderingPanel {
	private static final long serialVersionUID = 1L;
	private CS_OptionsModel iModel;
	private IE_ResamplingOptions iResampleOptions;
	private TGC_TParameterManager iParameterManager;

	private boolean initialized = false;

	public CS_RenderingPanel(CS_OptionsModel model) {
		super(model);
		iModel = model;
		initializeComponents();
		buildOnPanel();
		RenderingPanelListener listener = new RenderingPanelListener();
		iModel.addOptionChangeListener(listener);
	}

	private void initializeComponents() {
		iParameterManager = new TGC_TParameterManager();

		// resampling
		iResampleOptions = new IE_ResamplingOptions(iModel, iSNTemplate, iLayout, 4);
	}

	private void buildOnPanel() {
		removeAll();

		add(iResolutionContainer);
		add(iCenterscanContainer);
		
		add(Box.createVerticalStrut(10));

		add(iResampleOptions.getAntiAliasContainer());
		add(iResampleOptions.getResampleImagesContainer());

		add(TGC_TParameterSeparator.createGradientSeparator());

		add(iIdenticalOneUpContainer);

		add(TGC_TParameterSeparator.createGradientSeparator());

		add(iAdvancedSettingsContainer);
	}

	@Override
	public void update() {
		super.update();
		// Runs once: the template is sent to the resampling options again after super.update(),
		// and an input type of "JDF" in any case disables the identical one-up and resampling
		// controls; a null input type leaves them enabled.
		if (!initialized) {
			iResampleOptions.setSNTemplate(iSNTemplate);
			String inputType = iModel.getInputType();
			if (inputType != null && inputType.equalsIgnoreCase("JDF")) {
				iIdenticalOneUpContainer.setEnabled(false);
				iResampleOptions.setEnabled(false);
			}
			initialized = true;
		}
		iResampleOptions.update();
		iParameterManager.update();
	}

	private class RenderingPanelListener implements TGF_IOptionChangeListener {
		public RenderingPanelListener() {
		}

		public void optionChange(TGF_TOptionChangeEvent event) {
			String name = event.getOptionName();

			if (name.equals("AntiAliasing")) {
				iResampleOptions.update();
			} else if (name.equals("FileAssembly")) {
				String assembly = (String) iModel.getOption("FileAssembly");
				// Values containing templates are ignored, and the comparison ignores case, so
				// "FilePerPage" clears skip-area generation here even though no checkbox is
				// refreshed.
				if (!SmartName.ContainsTemplates(assembly) && !StringUtils.equalsIgnoreCase(assembly, "FilePerSeparation")) {
					iModel.setOption("GenerateSkipAreasFile", Boolean.toString(false));
				}
				iParameterManager.update();
			}
		}
	}
}
