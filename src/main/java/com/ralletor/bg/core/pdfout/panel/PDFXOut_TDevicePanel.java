package com.ralletor.bg.core.pdfout.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Insets;

import javax.swing.JPanel;

/**
 * The device tab of the PDF options dialog.
 */
public class PDFXOut_TDevicePanel extends JPanel
{
	/**
	 * static intialiser, to make sure the apdlout database is loaded.
	 */
	static
	{ 
		// Loads the apdlout database before CaptionForTab or any child panel translates one of its
		// keys.
		Loc.addDatabase("apdlout"); 
	}
	
	private PDFXOut_TOptionsModel iModel;
	private PDFXOut_TDotGainPanel iP_dotgain;
	
	/**
	 * The constructor throws only if initialize does.
	 */
	public PDFXOut_TDevicePanel(PDFXOut_TOptionsModel theModel) throws Exception {
		iModel = theModel;
		initialize();
	}

	private void initialize() {
		java.awt.GridBagConstraints gridBagConstraints;

		setLayout(new java.awt.GridBagLayout());

		iP_dotgain = new PDFXOut_TDotGainPanel(iModel);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 5 ,2 , 1);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		add(iP_dotgain, gridBagConstraints);

		// An empty filler panel takes all the spare width and height, so the dot gain panel stays
		// at the top-left.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		add(new JPanel(), gridBagConstraints);

	}

	/**
	 * Caption of this panel.
	 */
	public static String CaptionForTab() {
		return Loc.translate("apdlout.pdf.caption.device");
	}
	
	
	/**
	 * Update the panel with the dta from the model.
	 */
	public void update() {
		iP_dotgain.update();
	}
}
