/*
 * Shows a modal editor for one source-to-destination pair: a free-text "From" value and a
 * read-only "To" destination held as a BG_TURL in cur_url. Browse opens a GRSImport_TDirSelector
 * bound to the model's "Alturl" option, and the model's "Alturl" property change is what carries
 * the picked destination back into cur_url and the To field. OK checks that both fields are filled
 * and updates the caller's selection vector in place. It then hands the model a fresh two-element
 * vector (source, cur_url) under "changed_curselection" and disposes the dialog. Cancel only
 * disposes it.
 */
package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GRSImport_TAltPathDialog extends JDialog {

    GRSImport_TModel iModel;
    JButton iOk = new JButton("OK");
    JButton iCancel = new JButton("Cancel");
    JButton iBrowse = new JButton("Browse");
    JTextField iFrom;
    JTextField iTo;

    JLabel iFromLabel;
    JLabel iToLabel;
    /**
     * The caller's pair, edited in place by OK: element 0 is the source (shown via toString),
     * element 1 must be a BG_TURL destination.
     */
    Vector iSelection;
    /**
     * Destination currently shown in To; set from the selection, replaced on every "Alturl"
     * change, and always the value sent to the model on OK.
     */
    BG_TURL cur_url;


    /**
     * selection must be non-null; when non-empty it must hold at least two elements with a BG_TURL
     * at index 1, or the casts and elementAt calls below throw.
     */
    public GRSImport_TAltPathDialog(GRSImport_TModel pmodel, Vector selection) {
        super((Frame)null, "Alternative Path Editor");
        iModel = pmodel;
        iFrom = new JTextField(30);
        iFrom.setEditable(true);
        iTo = new JTextField(30);
        // To is not editable, so the destination can change only through Browse and the resulting
        // "Alturl" event.
        iTo.setEditable(false);
        iFromLabel = new JLabel("From");
        iToLabel = new JLabel("To");
        buttonListener listener = new buttonListener();
        iOk.addActionListener(listener);
        iCancel.addActionListener(listener);
        iBrowse.addActionListener(listener);
        iFrom.addActionListener(new fieldListener());
        if (selection.size()>0){
            iFrom.setText(selection.elementAt(0).toString());
            try{
                // LocalName may throw for some URLs; the catch falls back to the full toString
                // form.
                iTo.setText(((BG_TURL)selection.elementAt(1)).LocalName());
            } catch (Exception e){
                iTo.setText(((BG_TURL)selection.elementAt(1)).toString());
            }
            cur_url = (BG_TURL)selection.elementAt(1);
        }
        iSelection = selection;
        // The dialog listens only for "Alturl", the same option name the Browse selector is
        // created with.
        iModel.addPropertyChangeListener("Alturl", new propListener());
        layoutonpanel();
        setSize(new Dimension(400,130));
        // Being modal, setVisible(true) on this dialog blocks the caller until OK or Cancel
        // disposes it.
        setModal(true);
    }

	private void layoutonpanel(){
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        JPanel panel = (JPanel) this.getContentPane();
        getContentPane().setLayout(layout);

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(5, 5, 5, 5);
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		// Constraints are registered here first because the plain panel.add below passes no
		// constraints, which GridBagLayout ignores, so the earlier ones stay in effect; they are
		// copied, so the one constraints object can be changed and reused.
		layout.addLayoutComponent(iFromLabel, constraints);
		panel.add(iFromLabel);
		constraints.gridx = 1;
		constraints.gridwidth = 4;
		constraints.weightx = 10.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.addLayoutComponent(iFrom, constraints);
		panel.add(iFrom);
        // Empty label in column 5 takes weight 1.0 so the From field lines up with the To field,
        // whose column 5 holds Browse.
        JLabel box = new JLabel();
        constraints.gridx = 5;
		constraints.gridwidth = 1;
		constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.NONE;
		layout.addLayoutComponent(box, constraints);
		panel.add(box);

        constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		layout.addLayoutComponent(iToLabel, constraints);
		panel.add(iToLabel);
		constraints.gridx = 1;
		constraints.gridwidth = 4;
		constraints.weightx = 10.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.addLayoutComponent(iTo, constraints);
		panel.add(iTo);
        constraints.gridx = 5;
		constraints.gridwidth = 1;
		constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
		layout.addLayoutComponent(iBrowse, constraints);
		panel.add(iBrowse);

        // Row 2 keeps gridwidth 1, weightx 0 and fill NONE from the Browse cell, so OK and Cancel
        // sit at their preferred size in columns 0 and 1.
        constraints.gridx = 0;
		constraints.gridy = 2;

        layout.addLayoutComponent(iOk, constraints);
		panel.add(iOk);
        constraints.gridx = 1;

        layout.addLayoutComponent(iCancel, constraints);
        panel.add(iCancel);
        JLabel box1 = new JLabel();
		constraints.gridx = 3;
		constraints.gridwidth = 4;
        constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.addLayoutComponent(box1, constraints);
		panel.add(box1);
    }

    /**
     * Called by the model when "Alturl" changes, typically after a pick in the Browse selector; it
     * updates both cur_url and the displayed To text.
     */
    class propListener implements PropertyChangeListener{
        public void propertyChange(PropertyChangeEvent e){
            if(e.getPropertyName().equals("Alturl")){
                cur_url =(BG_TURL)e.getNewValue();
                try{
                    iTo.setText(cur_url.LocalName());
                } catch (Exception exc){
                    iTo.setText(cur_url.toString());
                }
            }
        }
    }

    class fieldListener implements ActionListener{
        public void actionPerformed(ActionEvent e){
            if (e.getSource() == iFrom){

            }
        }
    }

    class buttonListener implements ActionListener{
        public void actionPerformed(ActionEvent e){
            if (e.getSource() == iOk){
                // An empty field shows an error and leaves the dialog open; no model update
                // happens.
                if (iTo.getText().equals("") || iFrom.getText().equals("")){
                     Msg.error(GRSImport_TAltPathDialog.this, "One of the field is empty!");
                }
                else {
                    try {
                        // Null or empty selection: a new pair is built by appending the From text.
                        // With only that one element, elementAt(1) throws, so the catch appends
                        // cur_url as the destination.
                        if (iSelection == null || iSelection.size() == 0 ) {
                            if (iSelection == null) iSelection = new Vector();
                            iSelection.addElement(iFrom.getText());
                            try{
                                if (!iTo.getText().equals(((BG_TURL)iSelection.elementAt(1)).toString2())){
                                    iSelection.addElement(new BG_TURL(iTo.getText()));
                                }
                            }
                            catch (Exception f){
                                iSelection.addElement(cur_url);
                            }
                        }
                        else if (!(new String(iFrom.getText()).equals(iSelection.elementAt(0).toString()) &&
                                    cur_url.toString().equals(((BG_TURL)iSelection.elementAt(1)).toString()))){
                            if (!iFrom.getText().equals(iSelection.elementAt(0).toString())) iSelection.setElementAt(iFrom.getText(),0);
                            try{
                                if (!cur_url.toString().equals(((BG_TURL)iSelection.elementAt(1)).toString())) iSelection.setElementAt(new BG_TURL(iTo.getText()),1);
                            }
                            catch(Exception f){
                                iSelection.setElementAt(cur_url,1);
                            }
                        }
                    } catch (Exception ex){
                        // Any failure while editing the pair is printed, and the code still goes
                        // on to send the result and close.
                        System.out.println("severe error");
                        ex.printStackTrace();
                    }
                    // The model receives a new vector rather than iSelection itself: element 0
                    // from the edited pair, element 1 always cur_url.
                    Vector selection = new Vector();
                    selection.addElement(iSelection.elementAt(0));
                    selection.addElement(cur_url);
                    iModel.setOption("changed_curselection", selection);
                    GRSImport_TAltPathDialog.this.dispose();
                }
            }
            else if (e.getSource() == iCancel){
                GRSImport_TAltPathDialog.this.dispose();
            }
            else if (e.getSource() == iBrowse){
                // The selector reports its choice by setting the "Alturl" option, which
                // propListener picks up.
                final GRSImport_TDirSelector browse =
                                new GRSImport_TDirSelector(iModel,"Alturl", null, "Alternative Path Selector",null, false);
                browse.addWindowListener(new WindowAdapter(){
                    public void windowClosing(WindowEvent we){
                        browse.dispose();
                    }
                });
                browse.setVisible(true);
            }
        }
    }

}
