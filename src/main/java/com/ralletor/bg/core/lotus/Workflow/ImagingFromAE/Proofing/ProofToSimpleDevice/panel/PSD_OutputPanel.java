/*
 * Output tab of the simple-device proofing options, with a number-of-copies field bound to the
 * "Copies" option and a check box bound to "KeepXFJob". Both controls share one smart-name model,
 * so either may hold templates. The template names are loaded on the first update. A listener
 * refreshes the copies field whenever the model changes "Copies", including when a workflow's copy
 * count is written into the ticket.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class PSD_OutputPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private PSD_OptionsModel iModel;
	
	// Template text
	private T_TName iSNTemplate;
	// A model for all the smartnames
	private SN_TModel iSNModel;
	
	// Layout
	protected TGC_TParameterGroup iLayout;
	
	/**
	 * Set true once the template names have been loaded into iSNModel, so the fetch happens only
	 * on the first update.
	 */
	private boolean initialized = false;
				
	// number of copies
	protected TGC_TParameterContainer iNumberOfCopiesContainer;
	private   TGC_TFormattedTemplateTextField iNumberOfCopiesField;
	
	// Keep XF Job
	protected TGC_TParameterContainer iKeepFilesForRelaunchContainer;
	private   TGC_TTemplateCheckBox   iKeepFilesForRelaunchCheck;
	
		
	// #########################################################################
	// Public constructors
	// #########################################################################
	
	public PSD_OutputPanel(PSD_OptionsModel model) {
		iModel = model;
		
		initializeComponents();
		buildOnPanel();
		
		// Registered after the controls exist, because the listener refreshes
		// iNumberOfCopiesField.
		iModel.addOptionChangeListener(new OutputPanelListener());
	}
	
	// #########################################################################
	// Private methods
	// #########################################################################

	private void initializeComponents() {
		// Layout
		iLayout = new TGC_TParameterGroup(true);
		
		// Template text
		iSNTemplate = new T_TName();
		// The model
		iSNModel = new SN_TModel();
		
		String label;

		// Number of copies
		label = Loc.translate("ie.output.label.numberOfCopies") + ":";
		iNumberOfCopiesField = new TGC_TFormattedTemplateTextField(iModel, "Copies", iSNModel);
		// The custom format accepts only positive whole numbers or templated text.
		iNumberOfCopiesField.setFormat(new CopiesFormat());
		iNumberOfCopiesContainer = new TGC_TParameterContainer(iLayout, iNumberOfCopiesField, label, true);
		iNumberOfCopiesContainer.getLabel().setLabelFor(iNumberOfCopiesField);

		// Keep XF Job
		iKeepFilesForRelaunchCheck = new TGC_TTemplateCheckBox(iModel, "KeepXFJob", Loc
				.translate("ie.output.label.keepXFJob"), iSNModel);
		// The label text is empty because the check box carries its own translated text.
		iKeepFilesForRelaunchContainer = new TGC_TParameterContainer(iLayout, iKeepFilesForRelaunchCheck, "", true);
	}

	private void buildOnPanel() {
		this.setOpaque(false);
		this.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.add(Box.createVerticalStrut(10));

		this.add(iNumberOfCopiesContainer);
		this.add(TGC_TParameterSeparator.createGradientSeparator());
		this.add(iKeepFilesForRelaunchContainer);
	}
	
	// #########################################################################
	// Public methods
	// #########################################################################
	
	public void update() {
		if (!initialized) {
			// Template text
			iSNTemplate = iModel.getTemplateNames();
			iSNModel.SetTName(iSNTemplate);
			
			initialized = true;
		}
		
		iNumberOfCopiesField.update();
		iKeepFilesForRelaunchCheck.update();
	}
	
	// #########################################################################
	// Private classes
	// #########################################################################

	private class CopiesFormat extends Format {
		private static final long serialVersionUID = 1L;

		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// Only String values are written out; any other value, or null, leaves the buffer
			// unchanged.
			if (obj != null && (obj instanceof String))
				toAppendTo.append(obj);
			return toAppendTo;
		}

		public Object parseObject(String source, ParsePosition pos) {
			boolean isInvalid = false;
			// Templated text is not parsed, so a value that is only resolved later is accepted as
			// it is.
			if (!SmartName.ContainsTemplates(source)) {
				try {
					int parsedInt = Integer.parseInt(source);
					// Example: "3" passes, while "0", "-2" and "abc" are rejected with a warning.
					if (parsedInt < 1)
						isInvalid = true;
				} catch (NumberFormatException e) {
					isInvalid = true;
				}
			}

			if (isInvalid) {
				Msg.warning(iNumberOfCopiesField, Loc.translate("ie.proofer.warning.InvalidNumberOfCopies"));
				// Returns null and leaves pos at its start, which under the Format contract means
				// the parse failed.
				return null;
			}

			// Moving the index to the end marks the whole text as consumed, so the source string
			// is returned unchanged as the value.
			pos.setIndex(source.length());
			return source;
		}
	} // end class CopiesFormat
	
	private class OutputPanelListener implements TGF_IOptionChangeListener {
		public void optionChange(TGF_TOptionChangeEvent event) {
			// Other option changes are ignored; only changes to "Copies" refresh the field.
			if (event.getOptionName().equals("Copies")) {
				iNumberOfCopiesField.update();
			}
		}
	}
	
} // end PSD_OutputPanel
