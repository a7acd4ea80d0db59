/*
 * Modal dialog that shows a text report, one line per list row, with a Close button. The buffer is
 * held by reference and split into lines on every setVisible call, so the list shows the buffer's
 * content at that moment.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class ICPro_TPackInfoDialog extends JDialog {
	private JList<String> iLogList;
	/**
	 * Not copied here; whatever the buffer holds when setVisible runs is what the list shows.
	 */
	private StringBuffer iContents;
	private JButton iCloseButton;
	
	public ICPro_TPackInfoDialog(ICPro_TApplWindow pParentFrame, String pTitle, StringBuffer pContents) {
		super(pParentFrame, pTitle, true);
		
		iContents = pContents;
		// Default placement and size; the pack dialog moves it before showing it.
		setLocation(50, 80);
		setSize(600, 400);
		
		iLogList = new JList<String>(new DefaultListModel<String>());
		iCloseButton = new JButton(Loc.translate("dgceditor.label.CLOSE"));
		iCloseButton.addActionListener(new CloseListener());
		LayoutOnPanel();
		Update();
	}
	
	private void LayoutOnPanel() {
		JPanel lTopPanel = new JPanel(new GridBagLayout());
		lTopPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		JScrollPane lScrollPane = new JScrollPane();
		lScrollPane.getViewport().add(iLogList);
		
		GridBagConstraints lHighVertConstraints = new GridBagConstraints();
		lHighVertConstraints.gridwidth = GridBagConstraints.REMAINDER;
		lHighVertConstraints.fill = GridBagConstraints.BOTH;
		lHighVertConstraints.weighty = 1;
		lHighVertConstraints.weightx = 1;
		lHighVertConstraints.insets = new Insets(0, 0, 5, 0); //bottom margin_y
		
		GridBagConstraints lLowVertConstraints = new GridBagConstraints();
		lLowVertConstraints.gridwidth = GridBagConstraints.REMAINDER;
		lLowVertConstraints.anchor = GridBagConstraints.EAST;
		
		// The list takes all extra space; Close keeps its size at the bottom right.
		lTopPanel.add(lScrollPane, lHighVertConstraints);
		lTopPanel.add(iCloseButton, lLowVertConstraints);
		
		//now lay out our panel flat to the containing frame
		this.getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints lTopConstraints = new GridBagConstraints();
		lTopConstraints.gridwidth = GridBagConstraints.REMAINDER;
		lTopConstraints.fill = GridBagConstraints.BOTH;
		lTopConstraints.weightx = 1.0;
		lTopConstraints.weighty = 1.0;
		getContentPane().add(lTopPanel, lTopConstraints);
	}
	
	
	private void Update() {
	}
	
	
	/**
	 * Also runs when hiding: the list is rebuilt from the buffer before super is called with
	 * either value. A read error shows a notice and returns without changing visibility.
	 */
	public void setVisible(boolean b) {
		BufferedReader lFileReader = new BufferedReader(new StringReader(iContents.toString()));
		DefaultListModel<String> lModel = (DefaultListModel<String>)iLogList.getModel();
		String lStringBuffer;
		lModel.clear();
		try {
			// readLine returns null at the end of the buffer; blank lines, such as the report's
			// separators, become empty rows.
			for (lStringBuffer = lFileReader.readLine(); lStringBuffer != null; lStringBuffer = lFileReader.readLine()) {
				lModel.addElement(lStringBuffer);
			}
		} catch (IOException ioe) {
			Msg.info(this, "Error while generating Pack logging info.");
			return;
		}
		super.setVisible(b);
	}
	
	
	class CloseListener implements ActionListener {
		public void actionPerformed(ActionEvent pEvent) {
			setVisible(false);
		}
	}
}
