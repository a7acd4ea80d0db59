package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;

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

/**
 * Modal prompt for a ticket name. getTicketName is null after Cancel or closing the window.
 */
public class T2K_TTicketSaveDialog extends JDialog
{

	private JOptionPane iOptionPane;
	private JTextField	iTextField;
	private String iTicketName = null;
	private String iYes, iNo;
	
	/**
	 * @return Returns the iTicketName.
	 */
	public String getTicketName()
	{
		return iTicketName;
	}
	/**
	 *	@see JDialog
	 *	@throws HeadlessException
	 */
	public T2K_TTicketSaveDialog(Frame aFrame, String aTitle, String aOkText)
	{
		// Being modal, showDialog blocks until the property listener below hides the dialog.
		super(aFrame, true/*true-> modal*/);
		setTitle(aTitle);
		
		// Both databases must be loaded before the translate calls below.
		Loc.addDatabase("applications");
		Loc.addDatabase("t2k");
		iYes = aOkText;
		iNo = Loc.translate("applications.caption.CANCEL");
		
		Build(aFrame);
		
	}
	
	public void setText(String aText)
	{
		iTextField.setText(aText);
	}
	
	public void showDialog()
	{
		// Returns only after the dialog is hidden, so getTicketName is final by then.
		setVisible(true);
		iTextField.requestFocus();
	}
	
	public void Build(Frame aFrame)
	{
		String question = Loc.translate("t2k.ticket.name.question");
		

        iTextField = new JTextField(32);
                
        Object[] array = {question, iTextField};
        Object[] options = {iYes, iNo};
        
        //Create the JOptionPane.
        iOptionPane = new JOptionPane(array,
        		JOptionPane.QUESTION_MESSAGE,
        		JOptionPane.YES_NO_OPTION,
                null,
                options,
                options[0]);

        //Make this dialog display it.
        setContentPane(iOptionPane);

        //Handle window closing correctly.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        pack();
        
        if (aFrame != null)
        	setLocationRelativeTo(aFrame);
        
        // Closing sets CLOSED_OPTION, which never equals iYes, so the name becomes null.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                /*
                 * Instead of directly closing the window,
                 * we're going to change the JOptionPane's
                 * value property.
                 */
                iOptionPane.setValue(new Integer(
                                JOptionPane.CLOSED_OPTION));
            }
        });

        //Pressing Enter in the text field confirms the dialog.
        iTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Enter counts as confirming with the OK option.
            	iOptionPane.setValue(iYes);
            }
        });
        
        //Register an event handler that reacts to option pane state changes.
        iOptionPane.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String prop = e.getPropertyName();

                if (isVisible() && e.getSource() == iOptionPane
                     && (prop.equals(JOptionPane.VALUE_PROPERTY) ||
                         prop.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
                    Object value = iOptionPane.getValue();

                    // Ignores the change fired by the reset just below.
                    if (value == JOptionPane.UNINITIALIZED_VALUE)
                        return;
                    
                    // Reset the JOptionPane's value since we can't have an 
                    // uninitialized value for the next visibility command
                    iOptionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

                    // Matches by the OK caption. The text is kept as typed and may be empty.
                    if (value.equals(iYes))
                    	iTicketName = iTextField.getText();
                    else
                    	iTicketName = null;
                        
                    setVisible(false);                        
                }
            }
        });
	}
	
}
