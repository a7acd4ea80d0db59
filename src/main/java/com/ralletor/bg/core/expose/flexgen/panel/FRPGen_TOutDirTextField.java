package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * Contains the functionality for the output directory of the export panel
 */
public class FRPGen_TOutDirTextField extends JTextField {
    /**
     * The model containing the current options of the export panel
     */
    private TGF_IOptions iModel;
    /**
     * The label of the option this instance of the textfield represents
     */
    private String    iOption;

/**
 * idemModel: the options model
 * idemModelOption: the option in the model this textfield is
 */
public FRPGen_TOutDirTextField(TGF_IOptions idemModel, String idemModelOption) {
    // One listener handles both Enter and focus loss, so the model is written whichever way the
    // user leaves the field.
    super();
    iModel       = idemModel;
    iOption  = idemModelOption;

    TextFieldListener listener = new TextFieldListener();
    addActionListener(listener);
    addFocusListener(listener);
}
/**
 * Sets the text of this textfield from the option in the model
 */
public void update() {
    String outputName =(String)iModel.getOption(iOption);
    setText(stripOutDir(outputName));
}
/**
 * Sets the text of this textfield regarding to given String
 *
 * @param Output a String
 */
public void update(String Output) {
    setText(stripOutDir(Output));
}
/**
 * Does nothing
 */
public void launch() {
    //The option model already updated the models internal data
}
/**
 * Strips trailing backslashes and surrounding whitespace from the entered directory name
 */
private String stripOutDir(String s) {
    // Trims repeatedly so backslashes separated by spaces all go. For example, " C:\out\ \ "
    // becomes "C:\out", and "C:\" becomes "C:". s must not be null.
    String o = s.trim();
    while (o.endsWith("\\"))
        o = o.substring(0, o.length()-1).trim();

    return o.trim();
}
/**
 * A textfieldlistener listening to enter and focuslost events. In case one of
 * these events occurs, the value in this textfield is filled in into the
 * datamodel
 */
private class TextFieldListener implements ActionListener, FocusListener {
    /**
     *
     * @param e the actionEvent
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        upd();
    }
    /**
     *
     * @param e the FocusEvent
     */
    @Override
    public void focusLost(FocusEvent e) {
        // Temporary focus loss, such as switching windows, is ignored. Only a permanent loss
        // commits the value.
        if (!e.isTemporary())
            upd();
    }
    /**
     *
     * @param e the FocusEvent
     */
    @Override
    public void focusGained(FocusEvent e) {
        //we don't need this event
    }
    /**
     * Places the entered value into the data model
     */
    private final void upd() {
        String t = new String(getText());
        t = stripOutDir(t);
        iModel.setOption(iOption,t);
        // Writes the stripped value back so the field shows exactly what was stored in the model.
        setText(t);
    }
}

}
