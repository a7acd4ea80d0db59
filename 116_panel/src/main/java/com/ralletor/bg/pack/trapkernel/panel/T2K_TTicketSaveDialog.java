/*
 * Asks for a ticket name in a modal dialog built from a JOptionPane that holds a prompt and a text
 * field. The constructor loads the localization databases and captions before Build lays out the
 * pane. Each way of closing the dialog (either button, Enter in the field, or the close box) sets
 * the pane's value. The pane's property listener then stores the typed text for the confirm
 * button, or null otherwise, and hides the dialog. A caller reads getTicketName after showDialog
 * returns.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TProxy;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class T2K_TTicketSaveDialog extends JDialog
{
	private AT_TProxy				iTicketServer = null;

	private JOptionPane             iOptionPane;
	private JTextField              iTextField;
	private String                  iNo;
	private String					iYes;
	private String					iTicketName = null;

	public String getTicketName() {return iTicketName;}

	/**
	 * buttonText is both the confirm button's caption and the value that button sets on the pane,
	 * which the listener compares against; a null owner leaves the dialog uncentred.
	 */
	public T2K_TTicketSaveDialog(Frame owner, String title, String buttonText)
	{
		super(owner, true);
		setTitle(title);
		Loc.addDatabase("applications");
		Loc.addDatabase("t2k");
		iYes = buttonText;
		iNo = Loc.translate("applications.caption.CANCEL");
		Build(owner);
	}


    public void setText(String text)
    {
	    iTextField.setText(text);
    }

    public void showDialog()
    {
    	show();
    	iTextField.requestFocus();
   	}

	public void Build (Frame frame)
	{
		String msgString1 = Loc.translate("t2k.ticket.name.question");
		iTextField = new JTextField(32);
		Object[] array = {msgString1, iTextField};

		Object[] options = {iYes, iNo};

		iOptionPane = new JOptionPane(array,
		                              JOptionPane.QUESTION_MESSAGE,
		                              JOptionPane.YES_NO_OPTION,
		                              null,
		                              options,
		                              options[0]);

		setContentPane(iOptionPane);

		// The window listener below turns a close into CLOSED_OPTION, so the dialog hides with a
		// null name.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		pack();
		if (frame != null) setLocationRelativeTo(frame); // center dialog in its owner window

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we)
			{
			    iOptionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});

		iTextField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Enter in the text field counts as the confirm button.
				iOptionPane.setValue(iYes);
			}
		});

		iOptionPane.addPropertyChangeListener(new PropertyChangeListener() {
		    public void propertyChange(PropertyChangeEvent e)
			{
			    String prop = e.getPropertyName();

				if (isVisible()
			        && (e.getSource() == iOptionPane)
			        && (prop.equals(JOptionPane.VALUE_PROPERTY) ||
			            prop.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
					Object value = iOptionPane.getValue();

					if (value == JOptionPane.UNINITIALIZED_VALUE) {
						// ignore reset
					return;
			}

		    // Reset the JOptionPane's value.
			// If you don't do this, then if the user
			// presses the same button next time, no
			// property change event will be fired.

			iOptionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			// Only the confirm button or Enter yield iYes; iNo or the CLOSED_OPTION Integer give
			// null.
			if (value.equals((String)iYes)) {
			iTicketName = iTextField.getText();
			} else { // user closed dialog or clicked cancel
			iTicketName = null;
			}
			setVisible(false);
	}
	}});
	}
}
