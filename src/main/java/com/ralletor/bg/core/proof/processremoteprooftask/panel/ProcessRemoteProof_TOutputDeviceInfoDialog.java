package com.ralletor.bg.core.proof.processremoteprooftask.panel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Information dialog of the output device choice: a caption and two paragraphs of text. The
 * owner hides it on closing, so one instance is shown again and again.
 */
class ProcessRemoteProof_TOutputDeviceInfoDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final String iContent1;
    private final String iContent2;
    private final JTextArea iText;

    ProcessRemoteProof_TOutputDeviceInfoDialog(String aCaption, String aContent1, String aContent2) {
        super((java.awt.Frame) null, aCaption, false);
        iContent1 = aContent1;
        iContent2 = aContent2;
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        iText = new JTextArea(12, 40);
        iText.setEditable(false);
        iText.setLineWrap(true);
        iText.setWrapStyleWord(true);
        iText.setBackground(null);
        iText.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(BorderLayout.CENTER, iText);
        update();
    }

    /**
     * Fills the text and sizes the dialog to it, centred on the screen.
     */
    public void update() {
        iText.setText(iContent1 + "\n\n" + iContent2);
        pack();
        setLocationRelativeTo(null);
    }
}
