/*
 * Keeps the ink tab of the PDF options dialog in step with the model's outputtype option, and
 * shows or hides the use-case panel according to the ticket. As a property change listener, it
 * reacts to an outputtype change by first saving the ink panel of the old type. It then swaps the
 * tab at index 3 between the composite and separations pages and refreshes the panel that is now
 * active. update() runs the same swap and the use-case visibility check. launch() marks the ticket
 * as having shown use cases and saves the active ink panel.
 */
package com.ralletor.bg.core.pdfout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TUseCasesPanel;
import com.ralletor.bg.core.server.Localization.Loc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class PDFXOut_TMVController implements PropertyChangeListener
{
	/**
	 * Key in the ticket info table that records whether the use-case panel has already been
	 * passed.
	 */
	protected static String sShowUseCase = "showUseCase";
	
	protected PDFXOut_IOptionsPanel iPanel;
	protected PDFXOut_TOptionsModel iModel;
	
	/**
	 * @param {PDFXOut_TOptionsModel} theModel
	 */
	public PDFXOut_TMVController( PDFXOut_TOptionsModel theModel, PDFXOut_IOptionsPanel thePanel )
	{
		iModel = theModel;
		iPanel = thePanel;
	}
	
	public void propertyChange( PropertyChangeEvent ev )
	{
	    if ("outputtype".equals(ev.getPropertyName())) 
	    {
	        // The old value tells which panel held the user's edits, so that panel is saved before
	        // the tabs are swapped and the other panel is refreshed.
	        if ("separate".equals(ev.getOldValue()))
	            iPanel.getSeparationsPanel().save();
	        else
	            iPanel.getCompositePanel().save();
	        updateInksPanel();
	    }
	}
	
	/**
	 * When the outputtype changes, the "inks" tab or "separations" tab has to be used:
	 *  - change the caption (Inks & separations)
	 *  - change the TabPanel 
	 */
	private void updateInksPanel()
	{
	    JTabbedPane tabgroup = iPanel.getTabGroup();
	    JPanel composite = iPanel.getCompositeTab();
	    JPanel separations = iPanel.getSeparationsTab();
	    if ("separate".equals(iModel.getOption("outputtype")))
	    {
	        // The swap happens only when tab 3 carries the translated inks caption, so a repeated
	        // call does not insert a second separations tab, and nothing happens with fewer than
	        // four tabs.
	        if (tabgroup.getTabCount() >= 4 && tabgroup.getTitleAt(3).equals(Loc.translate("apdlout.ps.caption.inks")))
	        {
	            tabgroup.remove(composite);
	            tabgroup.insertTab(Loc.translate("apdlout.ps.caption.separations"),
	                                           null, separations, "", 3);
	            
	        }
			updateHideTechs();
	        iPanel.getSeparationsPanel().update();
	    }
	    else
	    {
	        if (tabgroup.getTabCount() >= 4 && tabgroup.getTitleAt(3).equals(Loc.translate("apdlout.ps.caption.separations")))
	        {
	            tabgroup.remove(separations);
	            tabgroup.insertTab(Loc.translate("apdlout.ps.caption.inks"),
	                                           null, composite, "", 3);
	        }
			updateHideTechs();
	        iPanel.getCompositePanel().update();
	    } 
	}  
	
	// Move the value of the allowtechnical option to the HideTechs option.
	private void updateHideTechs()
	{
		// When the option is present, its value is moved under HideTechs and the old key is
		// removed; when it is absent, HideTechs is left alone.
		Boolean hideTechs = (Boolean) iModel.getOption("allowtechnical"); 
		if (hideTechs != null)
		{
			iModel.removeOption("allowtechnical");
			iModel.setOption( "HideTechs", hideTechs );
		}
	}
	
	public void update()
	{
		updateInksPanel();
		updateUseCasePanel();
	}
	
	private Hashtable getTicketInfo()
	{
		return iModel.getTicketInfo();
	}
	
	protected String getTicketName()
	{
		String ticketName = null;
		if (getTicketInfo() != null)
			ticketName = (String) getTicketInfo().get("Name");
		return ticketName;
	}
	
	private boolean isDefaultTicket()
	{
		boolean isDefault = false;

		String ticketName = getTicketName();
		if (ticketName != null)
		{
			// Only the part after the last '/' is compared, so "a/b/Default" counts as default; a
			// name without '/' is compared whole.
			int idx = ticketName.lastIndexOf('/');
			if (idx >= 0)
				ticketName = ticketName.substring(idx+1);
			isDefault = "Default".equals(ticketName); 
		}
		return isDefault;
	}
	
	protected boolean getShowUseCase()
	{
		Boolean showUseCase = Boolean.FALSE;
		
		Hashtable ticketInfo = getTicketInfo();
		if (ticketInfo != null)
		{
			// A missing entry counts as false, as does a missing ticket info table above.
			showUseCase = (Boolean) ticketInfo.get(sShowUseCase);
			if (showUseCase == null)
				showUseCase = Boolean.FALSE;
		}
		
		return showUseCase;
	}
	
	protected void setShowUseCase(boolean showUseCase)
	{
		Hashtable ticketInfo = getTicketInfo();
		if (ticketInfo != null)
			ticketInfo.put(sShowUseCase, (showUseCase ? Boolean.TRUE : Boolean.FALSE));
	}
	
	private void updateUseCasePanel()
	{
		APDL_TUseCasesPanel useCasePanel = iPanel.getUseCasePanel(); 
		if (useCasePanel == null)
			return;
			
		boolean isDefaultTicket = this.isDefaultTicket();
		boolean showUseCase = this.getShowUseCase();
		
		// The panel is visible only for the default ticket and only until launch() has set the
		// flag; it is refreshed only when it is shown.
		useCasePanel.setVisible(isDefaultTicket && !showUseCase);
		if (isDefaultTicket && !showUseCase)
			useCasePanel.update();
	}
	
	public void launch()
	{
		setShowUseCase(true);
		if ( !"separate".equals(iModel.getOption("outputtype")) )
	        iPanel.getCompositePanel().save();
	    else
	        iPanel.getSeparationsPanel().save();
	}
}
