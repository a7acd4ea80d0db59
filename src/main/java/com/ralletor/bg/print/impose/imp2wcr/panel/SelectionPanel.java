/*
 * Shows a book/pages selection group and a layer list side by side, both fed by the models given
 * to the constructor. Both are visible only when there is exactly one input and its file type is
 * IMP, compared without regard to case. update refreshes them only in that case and then
 * recomputes visibility, while launch either launches the layer list or writes the default page
 * and book selections. If a refresh fails, an error is shown and the enclosing options panel is
 * cancelled.
 */
package com.ralletor.bg.print.impose.imp2wcr.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_IOptionNames;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_IBookPagesModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_ISheetsOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TBookPagesGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLayersList;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPlugInDoesNotKnowException;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class SelectionPanel extends JPanel {

	public static String CaptionForTab() {
		return Loc.translate("Selection");
	}

	public SelectionPanel(TGC_IBookPagesModel aBookPagesModel, TGC_ISheetsOptionsModel aSheetsModel) {
		super();
		setOpaque(false);
		iSheetsModel = aSheetsModel;
		iBookPagesModel = aBookPagesModel;
		// The layer list reads the sheets-options model, and the book pages group reads the
		// book-pages model.
		iLayersList = new TGC_TLayersList(iSheetsModel);
		iBookPageSel = new TGC_TBookPagesGroup(aBookPagesModel);
		iBookPageSel.doLayout();	

		// One row of two columns, so the book pages group, added first, sits to the left of the
		// layer list.
		iLeftLayout = new GridLayout();
		iLeftLayout.setColumns(2);
		iLeftLayout.setRows(1);
		JPanel aPanel = new JPanel();
		aPanel.setOpaque(false);
		aPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		aPanel.setLayout(iLeftLayout);
		aPanel.add(iBookPageSel);
		aPanel.add(iLayersList);
		
		add(aPanel);
	}

	/**
	 * Another UI event received.
	 * Update the Selection panel according to the input and the current options model.
	 */
	public void update() {
		Boolean aNeedDummies = Boolean.FALSE;
		int aSingle = 0;
		BG_TFileInfo[] aInputs = iSheetsModel.getInputs();
		// The null and length checks guard the access to index 0; upper-casing the file type means
		// "imp" also matches.
		if (aInputs != null && aInputs.length == 1 && aInputs[0].GetFileType().toUpperCase().equals("IMP")) {
			update1();
		}
		// Visibility is recomputed for every input, so both sub panels are hidden whenever the
		// input is not a single IMP file.
		Recall();
	}


	private void update1() {
		try {
			BG_TFileInfo[] aInputFiles = iSheetsModel.getInputs();
			iLayersList.update();
			iBookPageSel.update();
		} catch (TGC_TPlugInDoesNotKnowException e) {
			e.printStackTrace();
			
			String aMessage = e.getMessage();
			if (aMessage != null) {
				Msg.error(this, aMessage, new Object[0]);
			}

			try {
				TGF_TAbstractOptionsPanel aActionPanel =
					(TGF_TAbstractOptionsPanel)
						SwingUtilities.getAncestorOfClass(TGF_TAbstractOptionsPanel.class, this);
				if (aActionPanel != null)
					aActionPanel.Cancel();
			}
			catch (Throwable aThrowable) {
				aThrowable.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Msg.error(this, "tgc.message.IMP_EXCEPTION", new Object[]{e.toString()});
			try	{
				TGF_TAbstractOptionsPanel aActionPanel =
					(TGF_TAbstractOptionsPanel)
						SwingUtilities.getAncestorOfClass(TGF_TAbstractOptionsPanel.class, this);
				if	(aActionPanel != null)
					aActionPanel.Cancel();
			}
			catch( Throwable	aThrowable)	{
				aThrowable.printStackTrace();
			}
		}

	}

	/**
	* 'launch' launches the layers list for a single input, and otherwise
	* assigns the default page and book selection.
	*/
	public void launch() {
		BG_TFileInfo[] aInputFiles = iSheetsModel.getInputs();
		// A single input of any file type launches the layer list; a null, empty or multi-file
		// input gets the default selections instead.
		if (aInputFiles != null && aInputFiles.length == 1) {
			launch1();
		} else {
			launch2();
		}
	}
	
	private void launch1() {
		iLayersList.launch();
	}

	private void launch2() {
		iBookPagesModel.setPageSelection(AT_IOptionNames.sDefaultPageSelection);
		iBookPagesModel.setBookSelection(AT_IOptionNames.sDefaultBookSelection);		
	}

	/**
	 * Recomputes the visibility of both sub panels whenever an action is received.
	 */
	private class AL1 implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Recall() ;
		}
	}

	/**
	 * Shows or hides both sub panels together, using the same single-IMP-input test as update.
	 */
	private void Recall() {
		BG_TFileInfo[] aInputs = iSheetsModel.getInputs();
		// hidden unless the only input is an IMP file
		boolean aLayerIsVisible = false;
		if (aInputs != null && aInputs.length == 1 && aInputs[0].GetFileType().toUpperCase().equals("IMP")) {
			aLayerIsVisible = true;
		}
		iBookPageSel.setVisible( aLayerIsVisible );
		iLayersList.setVisible( aLayerIsVisible );
	}
	private static final int sPressSheet = 0 ;

	private GridLayout iLeftLayout ;
		private TGC_TLayersList iLayersList ;

	// Booksection
		private TGC_IBookPagesModel iBookPagesModel ;
		private TGC_TBookPagesGroup iBookPageSel ;

	private TGC_ISheetsOptionsModel iSheetsModel ;
}
