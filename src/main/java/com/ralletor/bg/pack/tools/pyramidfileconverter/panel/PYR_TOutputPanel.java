/*
 * Output settings box for the pyramid task. Three grouped radio buttons choose the output mode,
 * stored as Integer 0, 1 or 2 under "OutputMode", and a ticket combo box bound to
 * "PDFOutTicketName" picks the ticket used for PDF output. update pulls the mode from the model
 * into the buttons, and the listener pushes button changes back. Both end in checkOptions, which
 * enables the ticket controls only in PDF mode. The ticket selector is started lazily, on the
 * first update.
 */
package com.ralletor.bg.pack.tools.pyramidfileconverter.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTicketComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

public class PYR_TOutputPanel extends JPanel {

    private TGF_TAbstractOptionsModel iModel;
	private TGC_TTicketComboBox       iTicketSelector;
    private JLabel                    iTicketLabel;
    private JRadioButton              iOutputNone;
	private JRadioButton              iOutputPDF;
    private JRadioButton              iOutputInput;
	/**
	 * Guards the one-time start of the ticket selector in update.
	 */
	private boolean                   iIsReady = false;

	private static String sOutputMode = "OutputMode";
    private static String sPDFOutTicketName = "PDFOutTicketName";
    /**
     * Modes are compared with equals, so any Integer of equal value read from the model matches.
     */
    private static Integer sOutputNone = new Integer (0);
    private static Integer sOutputPDF   = new Integer (1);
    private static Integer sOutputInput = new Integer (2);

    public PYR_TOutputPanel(TGF_TAbstractOptionsModel aModel) {
        iModel = aModel;
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Loc.translate("pyr.caption.outputoptions")));

        ButtonGroup   buttonGroup = new ButtonGroup();
        OutputModeListener modeListener = new OutputModeListener ();


        iOutputNone = new JRadioButton(Loc.translate("pyr.caption.output.none"));
        iOutputNone.addActionListener (modeListener);
        buttonGroup.add(iOutputNone);

        iOutputPDF = new JRadioButton (Loc.translate("pyr.caption.output.pdf"));
        iOutputPDF.addActionListener (modeListener);
        buttonGroup.add (iOutputPDF);

        iOutputInput = new JRadioButton (Loc.translate ("pyr.caption.output.input"));
        iOutputInput.addActionListener (modeListener);
        buttonGroup.add (iOutputInput);

		iTicketLabel   	= new JLabel       (Loc.translate("pyr.caption.ticket"));
		iTicketSelector = new TGC_TTicketComboBox (
							iModel,
							sPDFOutTicketName);



        layoutOnPanel();
    }


    public void update() {


		// This block runs only on the first update; later calls just refresh the selector.
		if (!iIsReady) {

			iIsReady = true;
			iTicketSelector.start(TGFS_TTicketMonitor.getRegisteredInstance(iModel.GetProxyProvider ()), "batchbrix.pdfout");
		}


        // The stored value must be an Integer or null, or the cast throws. When it is unset, PDF
        // is shown as selected, but that default is not written to the model until a button fires.
        Integer value = (Integer) iModel.getOption (sOutputMode);

        if (value == null) {

            value = sOutputPDF;
        }

        // For 0, 1 or 2 the matching button is selected, and the ButtonGroup keeps the three
        // exclusive.
        iOutputNone.setSelected (value.equals (sOutputNone));
        iOutputPDF.setSelected (value.equals (sOutputPDF));
        iOutputInput.setSelected (value.equals (sOutputInput));


		iTicketSelector.update();


        checkOptions();
    }


    public void launch() {

    }


    /**
     * Rows: 0 is the PDF button across two columns; 1 is the indented ticket label beside the
     * selector; 2 is the input button; 3 is the none button. Row 4 is an empty label that takes
     * all spare space, so the controls stay packed at the top left.
     */
    private void layoutOnPanel() {

        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        GridBagConstraints constraints = new GridBagConstraints();

        Insets insetsDefault = new Insets(2, 2, 2, 2);
        Insets insetsIndent  = new Insets(2, 30, 2, 2);



        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = insetsDefault;
        constraints.gridwidth = 2;
        layout.setConstraints(iOutputPDF, constraints);
        add(iOutputPDF);

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.insets = insetsIndent;
        constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(iTicketLabel, constraints);
		add(iTicketLabel);

		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.insets = insetsDefault;
		// weightx 1 and fill HORIZONTAL set here are never reset, so they also apply to every row
		// added after this one.
		constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(iTicketSelector, constraints);
		add(iTicketSelector);


        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = insetsDefault;
        constraints.gridwidth = 2;
        layout.setConstraints (iOutputInput, constraints);
        add (iOutputInput);

        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = insetsDefault;
        constraints.gridwidth = 2;
        layout.setConstraints(iOutputNone, constraints);
        add(iOutputNone);

		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.insets = insetsDefault;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		JLabel label = new JLabel();
		layout.setConstraints(label, constraints);
		add(label);
    }


    private void checkOptions() {
		// The ticket label and selector are usable only while PDF output is chosen.
		iTicketLabel.setEnabled (iOutputPDF.isSelected ());
		iTicketSelector.setEnabled (iOutputPDF.isSelected ());
    }


    private class OutputModeListener implements ActionListener {

        public OutputModeListener () {
        }


        /**
         * The ButtonGroup keeps one button selected, so exactly one of the three checks writes its
         * mode. checkOptions then updates the ticket controls at once.
         */
        public void actionPerformed (ActionEvent event) {

            if (iOutputNone.isSelected ()) {
                iModel.setOption (sOutputMode, sOutputNone);
            }

            if (iOutputPDF.isSelected ()) {
                iModel.setOption (sOutputMode, sOutputPDF);
            }

            if (iOutputInput.isSelected ()) {
                iModel.setOption (sOutputMode, sOutputInput);
            }
            checkOptions ();
        }
    }
}
