/*
 * Builds a Swing panel of approval options bound to a shared options model: a checkbox that starts
 * an approval cycle, a due-date checkbox paired with a date selector, and a destination selector
 * for an annotations report. Each control is built with the model and a property key string.
 * checkOptions keeps the enabled states consistent: every control below the approval checkbox
 * follows it, and the date selector also needs the due-date checkbox. update refreshes each
 * control and then re-applies that enabling.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDateSelector5;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PUB_TApprovalPanel extends JPanel
{
	private PUB_TOptionsModel iModel;
	private TGC_TCheckBox iStartApprovalCycle;
	private TGC_TCheckBox iDueDateCB;
	private TGC_TDateSelector5 iOther;
	private TGC_TLabel iReportsLabel;
	private TGC_TSmartDestinationSelector iReportsBrowser;

	public PUB_TApprovalPanel(PUB_TOptionsModel aModel)
	{
		setOpaque(false);
		setBorder(BG_TBorderFactory.createDefaultTabBorder());
		iModel = aModel;		
		iStartApprovalCycle = new TGC_TCheckBox(iModel, Loc.translate("pub.caption.startapprovalcycle"), "RequestApproval", false);
		// Both checkboxes re-run checkOptions when clicked, so toggling either one immediately
		// updates the controls that depend on it.
		iStartApprovalCycle.addActionListener(new ApprovalCycleListener());
		iDueDateCB = new TGC_TCheckBox(iModel, Loc.translate("pub.caption.duedate"), "RequestDueDate", false);		
		iDueDateCB.setVerticalAlignment(SwingConstants.TOP);
		iDueDateCB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent aEvent)
			{
				checkOptions();
			} 
		});
		// The date selector and the reports browser both receive the model's template names.
		iOther = new TGC_TDateSelector5(iModel, "ApprovalDueDate", new SN_TModel(iModel.getTemplateNames()));
		iOther.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("pub.caption.duedate")));		
		iReportsBrowser = new TGC_TSmartDestinationSelector(iModel, "AnnotationsReportSpec");
		iReportsBrowser.setTemplate(iModel.getTemplateNames());
		//
		// Build panel
		//
		TGC_TParameterGroup lPG = new TGC_TParameterGroup(true);
		TGC_TParameterContainer lDate = new TGC_TParameterContainer(lPG, iStartApprovalCycle);
		TGC_TParameterBox myDateBox = new TGC_TParameterBox();
		myDateBox.add(iDueDateCB);	
		myDateBox.add(Box.createHorizontalStrut(5));
		myDateBox.add(iOther);
		TGC_TParameterContainer lFilter = new TGC_TParameterContainer(lPG, myDateBox, null, true);
		TGC_TParameterContainer lNotify = new TGC_TParameterContainer(lPG, iReportsBrowser, Loc.translate("pub.caption.annotations"), true);
		// The container's label is kept in a field so checkOptions and setVisibleReportsPanel can
		// enable or hide it together with the browser.
		iReportsLabel = lNotify.getLabel();
		iReportsLabel.setLabelFor(iReportsBrowser);	
		//		
		// Build UI
		//
		JPanel myMainPanel = new JPanel();
		myMainPanel.setOpaque(false);
		myMainPanel.setLayout(new BoxLayout(myMainPanel, BoxLayout.PAGE_AXIS));
		myMainPanel.add(lDate);
		myMainPanel.add(lFilter);
		myMainPanel.add(lNotify);
		setLayout(new BorderLayout());
		add(myMainPanel, BorderLayout.CENTER);
	}
	//
	// PUBLIC METHODS
	//
	public void update()
	{
		iStartApprovalCycle.update();
		iDueDateCB.update();
		iOther.update();
		iReportsBrowser.update();
		// checkOptions must run after the updates, because it reads the checkboxes' refreshed
		// selection state.
		checkOptions();
	}
	//
	// PRIVATE METHODS
	//
	private void checkOptions()
	{
		boolean myState = iStartApprovalCycle.isSelected();
		iDueDateCB.setEnabled(myState);
		// With approval on and due date off, the due-date checkbox is enabled but the date
		// selector is disabled; with approval off, all four are disabled whatever the due-date
		// checkbox holds.
		iOther.setEnabled(myState&&iDueDateCB.isSelected());		
		iReportsLabel.setEnabled(myState);
		iReportsBrowser.setEnabled(myState);
	}

	/**
	 * Only the approval checkbox and the date selector are launched; an exception from the date
	 * selector is caught and its stack trace printed, so launch returns normally.
	 */
	public void launch()
	{
		iStartApprovalCycle.launch();
		try
		{
			iOther.launch();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
//**********************************************************************************************
//*PRIVATE CLASSES
//**********************************************************************************************
	
	//*******************************************************************************************
	//* Class ApprovalCycleListener
	//*******************************************************************************************
	private class ApprovalCycleListener implements ActionListener
	{
		public void actionPerformed(ActionEvent aEvent)
		{
			checkOptions();
		}
	}

	/**
	 * The label and browser are shown or hidden as a pair; this is separate from the enabled state
	 * that checkOptions sets.
	 */
	public void setVisibleReportsPanel(boolean myArg) {
		iReportsLabel.setVisible(myArg);
		iReportsBrowser.setVisible(myArg);
	}

	/**
	 * Package-private; hides or shows the due-date checkbox and its date selector together.
	 */
	void setVisibleDueDate(boolean myArg) {
		iDueDateCB.setVisible(myArg);
		iOther.setVisible(myArg);		
	}
}
