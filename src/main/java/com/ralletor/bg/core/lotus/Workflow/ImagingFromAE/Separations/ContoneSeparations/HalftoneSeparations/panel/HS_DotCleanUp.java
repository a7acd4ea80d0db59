/*
 * Builds the dot clean-up page: a template checkbox for the "DotCleanUp" option, a per-separation
 * table bound to "DotCleanUpPerSeparation", a select/deselect-all button and a warning row that
 * starts hidden. The button, table and warning row are registered with a parameter manager through
 * a single locker keyed on "DotCleanUp" with the value "false". The first call to update() has the
 * model rebuild its dot clean-up parameters before anything is refreshed. After that, a model
 * listener refreshes only the parts that depend on the option that changed. The warning row is
 * shown only when the model returns a non-empty warning key.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class HS_DotCleanUp extends BG_TPageBox {

	private static final long serialVersionUID = 1L;

	private HS_OptionsModel iModel;
	private SN_TModel iSNModel;

	/**
	 * Set by the first update() call, so initialize() and its model rebuild run once, not on every
	 * refresh.
	 */
	private boolean iInitialized = false;

	private TGC_TParameterGroup iLayout;

	private TGC_TTemplateCheckBox iDotCleanUpCheckBox;
	private TGC_TParameterContainer iDotCleanUpContainer;

	private HS_DotCleanUpTable iDotCleanUpTable;
	private TGC_TParameterContainer iDotCleanUpTableContainer;

	private TGC_TLabel iWarningLabel;
	private TGC_TParameterContainer iWarningContainer;
	
	private BG_TButton iAllSelectedButton;

	/**
	 * Holds the lockers added in initializeComponents; update() re-applies them, both from this
	 * page's update() and whenever "DotCleanUp" changes.
	 */
	private TGC_TParameterManager iParameterManager;

	/**
	 * All components are created before the listener is added, so any option event that arrives
	 * later finds every field set.
	 */
	public HS_DotCleanUp(HS_OptionsModel pModel, SN_TModel pSNModel, T_TName pTemplateName, TGC_TParameterGroup pLayout) {
		iModel = pModel;
		iSNModel = pSNModel;
		iLayout = pLayout;

		initializeComponents();
		
		iModel.addOptionChangeListener(new DotCleanUpListener());
				
	}

	private void initializeComponents() {
		
		//Remove gray background.
		setOpaque(false);
		
		iDotCleanUpCheckBox = new TGC_TTemplateCheckBox(iModel, "DotCleanUp", Loc.translate("ie.postrip.label.DotCleanUp"), iSNModel);
		iDotCleanUpContainer = new TGC_TParameterContainer(iLayout, iDotCleanUpCheckBox, "", true);
		add(iDotCleanUpContainer);
		
		add(TGC_TParameterSeparator.createGradientSeparator());

		iDotCleanUpTable = new HS_DotCleanUpTable(iModel, "DotCleanUpPerSeparation", iSNModel);
		BG_TInfoPane tableInfoPane = new BG_TInfoPane(iDotCleanUpTable, Loc.translate("ie.postrip.label.clicktoedit"));
		iDotCleanUpTableContainer = new TGC_TParameterContainer(iLayout, tableInfoPane, "", true);
		add(iDotCleanUpTableContainer);
		
		add(Box.createVerticalStrut(4));
		
		iAllSelectedButton = new BG_TButton(new SelectAllAction());
		BG_TLineBox lineBox = new BG_TLineBox();
		lineBox.add(iAllSelectedButton);
		lineBox.add(Box.createHorizontalStrut(3));
		add(lineBox, "Horizontal");
		
		iWarningLabel = new TGC_TLabel(Loc.translate("ie.postrip.label.warning"), BG_TImageIcon.LoadImageFor("rule-warning-list.png"), SwingConstants.CENTER);
		iWarningContainer = new TGC_TParameterContainer(iLayout, iWarningLabel, "", false);
		// Hidden until checkDotCleanUpValues receives a non-empty warning from the model.
		iWarningContainer.setVisible(false);
		add(iWarningContainer);
				
		iParameterManager = new TGC_TParameterManager();
		// One locker shared by the button, the table and the warning row, so all three follow the
		// same "DotCleanUp" value.
		TGC_TParameterLocker parameterLocker = new TGC_TParameterLocker(iModel, "DotCleanUp", "false");
		iParameterManager.addLocker(iAllSelectedButton, parameterLocker);
		iParameterManager.addLocker(iDotCleanUpTable, parameterLocker);
		iParameterManager.addLocker(iWarningContainer, parameterLocker);				
		
		// Deferred to the event queue so focus and the first-row selection happen after
		// construction returns; the row check is needed because changeSelection(0, 0, ...) needs
		// at least one row.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				iDotCleanUpTable.getTable().requestFocus();
				if(iDotCleanUpTable.getTable().getRowCount() > 0) {
					iDotCleanUpTable.getTable().changeSelection(0, 0, false, false);
				}
			}
			
		});
		
	}
	
	/**
	 * Order matters: the one-time model rebuild comes first so the table, checkbox, button label,
	 * lockers and warning all read the rebuilt parameters.
	 */
	public void update() {
		if (!iInitialized) {
			initialize();
			iInitialized = true;
		}

		iDotCleanUpTable.update();
		iDotCleanUpCheckBox.update();
		
		updateSelectAllButtonState();
		
		iParameterManager.update();
		checkDotCleanUpValues();
	}
	
	private void initialize() {
		iModel.updateDotCleanUpParameters(false);
	}
	
	/**
	 * The label offers the opposite action: when the model reports every separation selected, the
	 * button reads "Deselect all", otherwise "Select all".
	 */
	private void updateSelectAllButtonState() {
		boolean selected = iModel.getAllSeparationsSelectedForDotCleanUp();
		iAllSelectedButton.setText(selected ? Loc.translate("applications.caption.DESELECT_ALL") : Loc.translate("applications.caption.SELECT_ALL"));
	}
	
	/**
	 * Dispatches by option name: "DotCleanUp" only re-applies the lockers, "Resolution" only
	 * redraws the table, and printing-condition, selected-ink and per-separation changes also
	 * refresh the warning; the last two names are compared ignoring case.
	 */
	private class DotCleanUpListener implements TGF_IOptionChangeListener {
	
		@Override
		public void optionChange(TGF_TOptionChangeEvent pEvent) {
			String optionName = pEvent.getOptionName();
			if(optionName.equals("DotCleanUp")) {
				iParameterManager.update();
			}
			else if(optionName.equals("Resolution")) {
				iDotCleanUpTable.update();
			}
			else if(optionName.equalsIgnoreCase(IE_OptionsModel.sPrintingConditionChangedOption)) {
				iDotCleanUpTable.update();
				
				//We might have to disable the DotCleanUp checkbox.
				iDotCleanUpCheckBox.update();
				
				//Update the warning image etc.
				checkDotCleanUpValues();
			}
			else if(optionName.equalsIgnoreCase(IE_OptionsModel.sSelectedInksChangedOption)) {
				//Update the DotCleanUp parameters of the model BEFORE the table is updated.
				iModel.updateDotCleanUpParameters(false);
				
				// Updating the table here, after the model rebuild, means rows for the new ink set
				// are displayed.
				iDotCleanUpTable.update();
				checkDotCleanUpValues();
			}			
			else if(optionName.equals("DotCleanUpPerSeparation")) {
				iDotCleanUpTable.update();
				
				//Check values.
				checkDotCleanUpValues();
				
				//Check button state.
				updateSelectAllButtonState();
			}

		}

			
	}
	
	/**
	 * The model returns a localization key; an empty key hides the row, while a non-empty key is
	 * translated and shown with the warning icon.
	 */
	private void checkDotCleanUpValues() {
		String warningMessage = iModel.getModifiedDotCleanUpWarning();
		iWarningLabel.setText(Loc.translate(warningMessage));
		iWarningContainer.setVisible(!warningMessage.isEmpty());		
	}	
	
	/**
	 * Flips the selection of all separations at once: if the model reports all selected, it writes
	 * false, otherwise true, then redraws the table and relabels the button; failures are printed
	 * and leave the page as it was.
	 */
	private class SelectAllAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			try {
				Boolean selected = iModel.getAllSeparationsSelectedForDotCleanUp();
				
				iModel.setAllSeparationsSelectedForDotCleanUp(!selected);
				
				iDotCleanUpTable.update();
				updateSelectAllButtonState();
			} catch(Exception pEx) {
				pEx.printStackTrace();
			}
		}
		
	}

}
