/*
 * A modal dialog that collects a time range plus either a workflow name or the global
 * queueing-times option. The OK and Cancel listener writes iResult and hides the dialog, and
 * GetResult then reads it. The default range runs from yesterday midnight to today midnight.
 */
package com.dorviza.server.load.utl;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

class LD_TSelectWF extends JDialog{
	private JComboBox		iWFCombo;
	private DateSelectorPanel 	iFrom;
	private DateSelectorPanel 	iTill;
	private JRadioButton	iRadioWF;
	private JRadioButton	iRadioQT;
	/**
	 * Null until OK succeeds, and reset to null by Cancel or a failure inside the OK handling.
	 */
	private Object[]		iResult;
	
	LD_TSelectWF(Frame owner, ComboBoxModel wfmodel, String infotitle){
		super(owner,infotitle, true);
		iFrom = new DateSelectorPanel();
		iTill = new DateSelectorPanel();
		
		Calendar cal = Calendar.getInstance();
		// Hour, minute and second are zeroed but milliseconds are left as they were.
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
	
		iTill.setDate(cal.getTime());
		// For example, at 14:30 on day D, till is D 00:00 and from is D-1 00:00.
		cal.add(Calendar.DAY_OF_YEAR,-1);//previous day
		iFrom.setDate(cal.getTime());
		
		GridBagConstraints constr = new GridBagConstraints();
		JPanel p1 = new JPanel(new GridBagLayout());
		//row 1
		constr.gridx = 0; constr.anchor = GridBagConstraints.EAST;
		constr.gridy = 0;p1.add(new JLabel("Period from:",JLabel.RIGHT),constr);
		constr.gridy = 1;p1.add(new JLabel("Period till:",JLabel.RIGHT),constr);
		constr.gridx = 1; constr.insets.left = constr.insets.left + 10;
		constr.anchor = GridBagConstraints.WEST;
		constr.gridy = 0;p1.add(iFrom,constr);
		constr.gridy = 1;p1.add(iTill,constr);
		constr.weightx = 1.0;
		constr.fill = GridBagConstraints.HORIZONTAL;
		// An empty filler with weightx 1 absorbs extra width, so the date pickers stay
		// left-aligned.
		constr.gridx = 2;p1.add(new JPanel(),constr);
		
		iWFCombo = new JComboBox(wfmodel);
		iWFCombo.setEditable(true);
		// extend the dimension of iWFCombo
		final Dimension dim = iWFCombo.getPreferredSize();
		iWFCombo.setPreferredSize(new Dimension(dim.width + 80, dim.height));
		iRadioWF = new JRadioButton("Workflow ticket");
		iRadioQT = new JRadioButton("Global queueing times");
		ButtonGroup group = new ButtonGroup();
		group.add(iRadioWF);
		group.add(iRadioQT);
		// Workflow ticket is preselected, so OK with no change returns the "WF" form.
		iRadioWF.setSelected(true);
		
		JPanel p2 = new JPanel(new GridBagLayout());
		constr = new GridBagConstraints();
		constr.gridx = 0;
		constr.anchor = GridBagConstraints.WEST;
		constr.gridy = 0;p2.add(iRadioWF,constr);
		constr.gridy = 1;p2.add(iRadioQT,constr);
		constr.insets.left = constr.insets.left + 10;
		constr.weightx = 1.0;
		constr.fill = GridBagConstraints.HORIZONTAL;
		// The combo sits only beside the workflow radio, in row 0.
		constr.gridx = 1;constr.gridy = 0; p2.add(iWFCombo,constr);
		
																															
		JButton ok = new JButton("OK");
		JButton ca = new JButton("Cancel");
		
		ButtonActionListener listener = new ButtonActionListener();
		ok.addActionListener(listener);
		ok.setActionCommand("ok");
		ca.addActionListener(listener);
		ca.setActionCommand("ca");
		
		JPanel okca = new JPanel(new GridLayout(1,2));
		okca.add(ok);okca.add(ca);
		
		//final place
		JPanel cont = new JPanel(new GridBagLayout());															
		cont.setBorder(new EmptyBorder(10,10,10,10));	
		constr = new GridBagConstraints();
		//row 1
		constr.anchor = GridBagConstraints.WEST;
		constr.gridy = 0;cont.add(p1,constr);
		//row2
		constr.insets.top += 15;
		constr.gridy = 1;cont.add(p2,constr);
		//row3
		constr.anchor = GridBagConstraints.EAST;
		constr.gridy = 2;cont.add(okca,constr);
		
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add("Center",cont);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getRootPane().setDefaultButton(ok);
		pack();
	}

	/**
	 * Does not wait. It returns whatever the listener last stored, which is null if the window was
	 * closed without a button.
	 */
	Object[] GetResult(){return iResult;}
	
	private class ButtonActionListener implements ActionListener {
    	ButtonActionListener(){
    	}
    	
    	public void actionPerformed(ActionEvent ae){
	    	if(ae.getActionCommand().equals("ok")) {
	    		try {
		    		// The layout is {from, till, {"WF", name}} or {from, till, {"QT", null}},
		    		// since wfs[1] stays null for QT.
		    		String[] wfs = new String[2]; 
		    		iResult = new Object[3];
		    		iResult[0] = iFrom.getDate();
		    		iResult[1] = iTill.getDate();
		    		iResult[2] = wfs;
		    		if(iRadioWF.isSelected()) {
		    			wfs[0] = "WF";
		    			wfs[1] = (String) iWFCombo.getSelectedItem();
		    		} else {
		    			wfs[0] = "QT";
		    		}
	    		} catch(Throwable t) {
	    			t.printStackTrace();
	    			// Any failure discards the partly filled result.
	    			iResult = null;
	    		}
			} else if(ae.getActionCommand().equals("ca")) {
				iResult = null;
   			}
	    	// Both buttons hide the dialog rather than dispose it, so the owner can still call
	    	// GetResult.
	    	setVisible(false);
    	}
	}
}
