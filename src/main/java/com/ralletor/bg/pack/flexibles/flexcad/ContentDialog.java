/*
 * Modal dialog that edits the content settings of a design in a ContentPanel, then keeps or drops
 * the result. The constructor stores the object from Design.newDesign, and buildContent gives that
 * same object to the panel, with a Cancel/OK row below it. After the dialog closes, getDesign
 * returns the object to the caller. Cancel sets the field to null, so a null from getDesign means
 * the edits were dropped.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Design;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ContentDialog extends ModalDialog {
    JButton iOK;

    JButton iCancel;

    ContentPanel iContentPanel;

    Design iDesign;

    public ContentDialog(JFrame frame, Design design) {
        super(Localization.translate("flexcad.content.Content"), frame);
        this.iDesign = Design.newDesign(design);
    }

    @Override
    public void cancel() {
        this.iDesign = null;
        this.setVisible(false);
    }

    @Override
    public void buildContent() {
        this.iContentPanel = new ContentPanel(false);
        this.iContentPanel.setDesign(this.iDesign);
        this.getContentPane().add(this.iContentPanel, BorderLayout.CENTER);

        this.iOK = new TextButton(Localization.translate("flexcad.label.OK"));
        this.iOK.setMinimumSize(new Dimension(69, 0));
        this.iOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // OK closes the dialog only when FormattedField.canReleaseFocus() allows it;
                // otherwise the dialog stays open and the design is kept.
                if (FormattedField.canReleaseFocus()) ContentDialog.this.setVisible(false);
            }
        });
        this.iCancel = new TextButton(Localization.translate("flexcad.label.Cancel"));
        this.iCancel.setMinimumSize(new Dimension(69, 0));
        this.iCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ContentDialog.this.cancel();
            }
        });
        JPanel buttonPanel = new JPanel();
        // JPanel's default FlowLayout places components in the order added, so Cancel appears to
        // the left of OK.
        buttonPanel.add(this.iCancel);
        buttonPanel.add(this.iOK);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    public Design getDesign() {
        return this.iDesign;
    }
}
