/*
 * A modal dialog that edits dimensions and sealing through a DimensionPanel bound to its own
 * design object, obtained via Design.newDesign from the one passed in. OK closes the dialog and
 * keeps that object. Cancel discards it, so getDesign returns null after a cancel.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Design;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class DimensionDialog extends ModalDialog
{
    public DimensionDialog(JFrame parent, Design design)
    {
        super(Localization.translate("flexcad.dimension.DimensionsandSealing"), parent);
        // The panel edits this object, not the caller's argument.
        iDesign = Design.newDesign(design);
    }

    /**
     * Clearing the design before hiding is what tells the caller, through a null from getDesign,
     * that the edit was abandoned.
     */
    public void cancel()
    {
        iDesign = null;
        setVisible(false);
    }

    public void buildContent()
    {
        iDimensionPanel = new DimensionPanel(false);
        iDimensionPanel.setDesign(iDesign);
        getContentPane().add(iDimensionPanel, "Center");
        iOK = new TextButton(Localization.translate("flexcad.label.OK"));
        iOK.setMinimumSize(new Dimension(69, 0));
        iOK.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                // OK hides the dialog only when the field with focus agrees to give it up;
                // otherwise the dialog stays open.
                if(FormattedField.canReleaseFocus())
                    setVisible(false);
            }

        });
        iCancel = new TextButton(Localization.translate("flexcad.label.Cancel"));
        iCancel.setMinimumSize(new Dimension(69, 0));
        iCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }

        });
        JPanel buttons = new JPanel();
        // Added in this order, so Cancel sits to the left of OK in the button row.
        buttons.add(iCancel);
        buttons.add(iOK);
        getContentPane().add(buttons, "South");
    }

    public Design getDesign()
    {
        return iDesign;
    }

    private JButton iOK;
    private JButton iCancel;
    private DimensionPanel iDimensionPanel;
    private Design iDesign;
}
