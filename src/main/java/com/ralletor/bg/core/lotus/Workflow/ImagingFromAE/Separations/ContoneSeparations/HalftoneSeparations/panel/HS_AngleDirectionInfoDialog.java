/*
 * Shows a modal warning about screen angle direction, whose message gains a "continue" line when
 * the dialog is continuable. Cancel is shown and tracked only in that case, so callers read
 * isCancelPressed after the modal dialog returns. A details button lazily builds a scrollable text
 * area for the long explanation and toggles it on each click.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class HS_AngleDirectionInfoDialog extends BG_TAlertDialog
{
	private String iMessage;
	private String iDetailsMessage;
	private Component iDetails;
	/**
	 * Set only by the Cancel listener, which is registered only when the dialog is continuable, so
	 * it stays false otherwise.
	 */
	private boolean iCancelIsPressed = false;
	private static String sKBUrl = "http://wiki.vendor.example/pages/viewpage.action?pageId=174657217";
	
	public HS_AngleDirectionInfoDialog(Window aParentWindow, boolean isContinuable)
	{
		super(aParentWindow);
		iMessage = Loc.translate("ie.separations.screenAngleDirection.shortInfo");
		
		if(isContinuable)
		{
			iMessage = iMessage + "\n" + Loc.translate("ie.separations.screenAngleDirection.continue"); 
		}
		
		iDetailsMessage = Loc.translate("ie.separations.screenAngleDirection.detailedInfo");
		
		this.setModal(true);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		setTitle(Loc.translate("ie.separations.label.ScreenAngleDirection"));
		setIcon(UIManager.getIcon("OptionPane.warningIcon"));
		setMessage(iMessage);
		JButton lShowHideDetailsButton = new JButton(new ShowHideDetailsAction());
		
		if(isContinuable)
		{
			//remember that the user cancelled
			getCancelButton().addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					iCancelIsPressed = true;
					
				}
			});
		}	
		
		getHelpButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try { BGUtilities.OpenURL(sKBUrl); } catch (Exception ex){}
			}
		});
		
		getYesButton().setVisible(true);
		getCancelButton().setVisible(isContinuable);
		getHelpButton().setVisible(true);
		addActionButton(lShowHideDetailsButton);
		
		pack();
	}
	
	/**
	 * Only meaningful once the modal dialog has closed; it is true only if Cancel was clicked in a
	 * continuable dialog.
	 */
	public boolean isCancelPressed()
	{
		return iCancelIsPressed;
	}
	
	private class ShowHideDetailsAction extends AbstractAction
	{
		/**
		 * Starts hidden, so the first click shows the details and every further click flips the
		 * state.
		 */
		private boolean iDetailsVisible = false;
		
		public ShowHideDetailsAction()
		{
			putValue(Action.NAME, Loc.translate("applications.caption.SHOW_DETAILS"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// The details pane is built and attached once, on the first click; later clicks reuse
			// it and only change its visibility.
			if( iDetails == null )
			{
				JTextArea lTextArea = new JTextArea(iDetailsMessage);
				lTextArea.setMargin(new Insets(5,5,5,5));
				lTextArea.setRows(10);
				lTextArea.setColumns(10);
				lTextArea.setEditable(false);
				lTextArea.setBackground(Color.white);
				lTextArea.setWrapStyleWord(true);
				lTextArea.setLineWrap(true);
				Component lDetails = new BG_TScrollPane(lTextArea);
				setOptionalContent(lDetails);
				iDetails = lDetails;
			}
			iDetailsVisible = !iDetailsVisible;
			iDetails.setVisible(iDetailsVisible);
			// The dialog can be resized only while the details are shown.
			setResizable(iDetailsVisible);
			putValue(Action.NAME, iDetailsVisible ? Loc.translate("applications.caption.HIDE_DETAILS"): 
				Loc.translate("applications.caption.SHOW_DETAILS"));
			// Clearing the old minimum before packing lets the dialog shrink again when the
			// details are hidden; the packed size then becomes the new minimum.
			setMinimumSize(null);
			setSize(300,300);
			validate();
			pack();
			setMinimumSize(getSize());
		}
	}
}
