/*
 * Builds a three-field form for device, node and port that sits inside a JOptionPane, and keeps
 * one combined input string in step with it. Each caret move in any field rebuilds the string by
 * joining the three texts with "@". It then pushes that string to the option pane as its input
 * value, so the pane's result follows the latest edits. fillInFields preloads the fields and the
 * string when an existing entry is being edited. The fields sit in an inner grid-bag panel, with
 * labels in column 0 and stretching text fields in column 1.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.monitor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class PM_TPixelMachineAddPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private JLabel deviceLabel; 
    private JLabel nodeLabel; 
    private JLabel portLabel; 

    private JTextField deviceTextField; 
    private JTextField nodeTextField; 
    private JTextField portTextField; 
    
    /**
     * Joined form of the three fields: device "cam1", node "hostA" and port "8080" give
     * "cam1@hostA@8080", and empty fields give "@@". It stays null until a caret moves or
     * fillInFields runs.
     */
    public String input = null;
    
    /**
     * The listeners keep this option pane, so it must be the pane this panel is shown in for its
     * input value to be updated.
     */
    public PM_TPixelMachineAddPanel(final JOptionPane optionPane) {
    	deviceLabel = new JLabel("Device: ");
    	nodeLabel = new JLabel("Node: ");
    	portLabel = new JLabel("Port: ");
    	
    	deviceTextField = new JTextField(30);
    	// The minimum size keeps the field usable when the grid bag cannot give it its preferred
    	// 30-column width.
    	deviceTextField.setMinimumSize(new Dimension(175,20));
    	nodeTextField = new JTextField(30);
    	nodeTextField.setMinimumSize(new Dimension(175,20));
    	portTextField = new JTextField(30);
    	portTextField.setMinimumSize(new Dimension(175,20));
    	
    	layoutOnPanel();

        // The three listeners share one body, so an edit in any field yields the same joined
        // string.
        deviceTextField.addCaretListener(new CaretListener()
        {
            @Override
            public void caretUpdate(CaretEvent e)
            {
                input = deviceTextField.getText() + "@" + nodeTextField.getText() + "@"+ portTextField.getText();
                optionPane.setInputValue (input);
            }
        });
        nodeTextField.addCaretListener(new CaretListener()
        {
            @Override
            public void caretUpdate(CaretEvent e)
            {
                input = deviceTextField.getText() + "@" + nodeTextField.getText() + "@"+ portTextField.getText();
                optionPane.setInputValue (input);
            }
        });
        portTextField.addCaretListener(new CaretListener()
        {
            @Override
            public void caretUpdate(CaretEvent e)
            {
                input = deviceTextField.getText() + "@" + nodeTextField.getText() + "@"+ portTextField.getText();
                optionPane.setInputValue (input);
            }
        });
    }
    
    /**
     * Only gridx and weightx change from cell to cell; one constraints object can be reused
     * because setConstraints copies it.
     */
    private void layoutOnPanel() {
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.insets = new Insets(5, 5, 5, 2);
        
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(deviceLabel, constraints);
        panel.add(deviceLabel);
        constraints.gridx = 1;
        constraints.weightx = 1;
        layout.setConstraints(deviceTextField, constraints);
        panel.add(deviceTextField);
        
        // Rows after the first drop the top inset, so the gap between rows stays at five pixels.
        constraints.insets = new Insets(0, 5, 5, 2);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 0;
        layout.setConstraints(nodeLabel, constraints);
        panel.add(nodeLabel);
        constraints.gridx = 1;
        constraints.weightx = 1;
        layout.setConstraints(nodeTextField, constraints);
        panel.add(nodeTextField);
        
        constraints.insets = new Insets(0, 5, 5, 2);
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.weightx = 0;
        layout.setConstraints(portLabel, constraints);
        panel.add(portLabel);
        constraints.gridx = 1;
        constraints.weightx = 1;
        layout.setConstraints(portTextField, constraints);
        panel.add(portTextField);
        add(panel);
	}
    
    public void fillInFields(String device, String node, String port) {
    	deviceTextField.setText(device);
    	nodeTextField.setText(node);
    	portTextField.setText(port);
    	// This sets input directly and does not call setInputValue on the option pane.
    	input = deviceTextField.getText() + "@" + nodeTextField.getText() + "@"+ portTextField.getText();
    }
}
