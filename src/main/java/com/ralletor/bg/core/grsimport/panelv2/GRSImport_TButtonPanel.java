package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Holds the buttons "New", "Edit", "Remove" and "Reset".
 *
 */
public class GRSImport_TButtonPanel extends JPanel
{
	//instance variables
	protected GRSImport_TModel iModel;
	protected JButton iNew;
	protected JButton iDelete;
	protected JButton iEdit;
	protected JButton iReset;
	/**
	 * Flipped on every "CTDIR" event and on every Reset click; only the Reset click feeds it back
	 * into the button's enabled state.
	 */
	protected boolean iEnableReset;
	//Constructors
	
	/**
     * Constructor for GRSImport_TButtonPanel
     * @param model the GRSImport_TModel
     */
	public GRSImport_TButtonPanel(GRSImport_TModel model)
	{
		iModel = model;
		//create objects
		iNew = new JButton(Loc.translate("grsimport.advanced.caption.New"));
		iDelete = new JButton(Loc.translate("grsimport.advanced.caption.Remove"));
		iEdit = new JButton(Loc.translate("grsimport.advanced.caption.Edit"));
		iReset = new JButton(Loc.translate("grsimport.advanced.caption.Reset"));
		//tooltips
		iNew.setToolTipText(Loc.translate("grsimport.advanced.caption.NewTool"));
		iDelete.setToolTipText(Loc.translate("grsimport.advanced.caption.RemoveTool"));
		iEdit.setToolTipText(Loc.translate("grsimport.advanced.caption.EditTool"));
		iReset.setToolTipText(Loc.translate("grsimport.advanced.caption.ResetTool"));
		//enable reset
		iEnableReset = false;
		iReset.setEnabled(iEnableReset);
		//create listener
		ButtonPanelListener bl = new ButtonPanelListener();
		//add listeners
		iNew.addActionListener(bl);
		iDelete.addActionListener(bl);
		iEdit.addActionListener(bl);
		iReset.addActionListener(bl);
		//create propertychangelistener
		ButtonProps bp = new ButtonProps();
		// These six property names are the whole contract with the model. The "Enable"/"Disable"
		// pairs and "CTDIR"/"disCTDIR" switch buttons on and off. Edit and Remove start enabled
		// until a "Disable" event arrives. This class never removes the listener.
		iModel.addPropertyChangeListener("CTDIR", bp);
		iModel.addPropertyChangeListener("disCTDIR", bp);
		iModel.addPropertyChangeListener("EnableEdit", bp);
		iModel.addPropertyChangeListener("DisableEdit", bp);
		iModel.addPropertyChangeListener("EnableRemove", bp);
		iModel.addPropertyChangeListener("DisableRemove", bp);

		layoutonpanel();
	} //end Constructor GRSImport_TButtonPanel
	
	/**
     * Method for testing purposes
     */
	public void dimensions()
	{
		// Writes to standard output only; nothing in this panel calls it.
		System.out.println(iNew.getPreferredSize());
		System.out.println(iDelete.getPreferredSize());
	} //end dimensions()
	
	/**
     * Lay out components on panel
     */
	private void layoutonpanel()
	{
		//create layout
		GridLayout grid = new GridLayout(1, 5);
		//set layout
		setLayout(grid);
		//set hgap
		grid.setHgap(5);
		// GridLayout(1, 5) has a nonzero row count, so the 5 is ignored and the four buttons get
		// four equal cells with 5 px gaps. New also copies Remove's preferred size.
		Dimension d = new Dimension(iDelete.getPreferredSize());
		iNew.setPreferredSize(d);
		//add components
		add(iNew);
		// Add order is the on-screen order: New, Edit, Remove, Reset.
		add(iEdit);
		add(iDelete);
		add(iReset);
	} //end layoutonpanel()
	
	/**
     * Class ButtonProps implements PropertyChangeListener
     *
     */
	class ButtonProps implements PropertyChangeListener 
	{
		/**
	     * Method to detect propertyChanged
	     * @param e the PropertyChangeEvent
	     */
		public void propertyChange(PropertyChangeEvent e) 
		{
			//if button disabled value is changed
			if(e.getPropertyName().equals("CTDIR"))
			{
				iEnableReset = !iEnableReset;
				//enable button
				iReset.setEnabled(true);
			} //end if
			else if(e.getPropertyName().equals("disCTDIR"))
			{
				//disable button
				iReset.setEnabled(false);
			} //end else if
			else if(e.getPropertyName().equals("EnableEdit"))
			{
				//enable button
				iEdit.setEnabled(true);
			} //end else if
			else if(e.getPropertyName().equals("DisableEdit"))
			{
				//disable button
				iEdit.setEnabled(false);
			} //end else if
			else if(e.getPropertyName().equals("EnableRemove"))
			{
				//enable button
				iDelete.setEnabled(true);
			} //end else if
			else if(e.getPropertyName().equals("DisableRemove"))
			{
				//disable button
				iDelete.setEnabled(false);
			} //end else if
		} //end void propertyChange(PropertyChangeEvent)
	} //end class ButtonProps implements PropertyChangeListener 
	
	/**
     * Class ButtonPanelListener implements ActionListener. Notifies you when a component was used
     */
	class ButtonPanelListener implements ActionListener
	{
		/**
		     * Handles the event when a button was clicked
		     * @param e the ActionEvent
		     */
		public void actionPerformed(ActionEvent e)
		{
			// One listener serves all four buttons, so the branch is chosen by comparing the event
			// source by identity.
			if(e.getSource() == iNew)
			{
				//open the "Advanced New" Dialog
                GRSImport_TAdvancedDialog gtd = new GRSImport_TAdvancedDialog(iModel, Loc.translate("grsimport.advanced.caption.newtitle"), null, true);
                //allow Dialog to close
				gtd.addWindowListener(new WindowAdapter()
				{
                //react on windowclosing
                public void windowClosing(WindowEvent e)
                {
                   // A new dialog is built on every click, so closing disposes it rather than
                   // hiding it for reuse.
                   gtd.dispose();
                } //end void windowClosing(WindowEvent)
                });  //end addWindowListener(WindowAdapter())
                // Same dialog class as Edit; only the title and the last argument (true here,
                // false for Edit) differ.
                gtd.setVisible(true);
            } //end if
			else if(e.getSource() == iDelete)
			{
				//call deleteSelection with currentselected items
				iModel.deleteSelection((Vector)iModel.getOption("CurrentSelection"));
			} //end else if
            else if(e.getSource() == iEdit)
            {
				//open the "Advanced Edit" Dialog
            	GRSImport_TAdvancedDialog gtd = new GRSImport_TAdvancedDialog(iModel, Loc.translate("grsimport.advanced.caption.edittitle"), null, false);
            	//allow Dialog to close
				gtd.addWindowListener(new WindowAdapter()
				{
                //react on windowclosing
                public void windowClosing(WindowEvent e)
                {
                   gtd.dispose();
                } //end void windowClosing(WindowEvent)
                });  //end addWindowListener(WindowAdapter())
                gtd.setVisible(true);
			} //end else if
            else if(e.getSource() == iReset)
            {
            	// The click flips the flag and applies it to the button, then marks the model
            	// reset and stores an empty string as "ResetSelection".
            	iEnableReset = !iEnableReset;
            	//enable or disable button
            	iReset.setEnabled(iEnableReset);
            	//set reset = true
            	iModel.setReset(true);
            	//"clear" the resetselection
            	iModel.setOption("ResetSelection", "");
            } //end else if
		} //end void actionPerformed(ActionEvent)
	} //end class ButtonPanelListener implements ActionListener
} //end class GRSImport_TButtonPanel extends JPanel
