/*
 * A modal dialog with one role text field and OK/Cancel buttons. Both buttons hide the dialog and
 * forward the same ActionEvent, re-sourced to the dialog, to listeners registered through
 * addActionListener. A listener tells the two apart by comparing the action command with
 * sOKCommand or sCancelCommand, and reads the entered value with getRole.
 */
package com.ralletor.bg.print.publish.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;

public class CFS_TRolesEditor extends JDialog implements ActionListener
{
	private JLabel iRoleL;
	private JTextField iRole;

	private JButton iOkButton;
	private JButton iCancelButton;

	public static final String sOKCommand = "OK";
	public static final String sCancelCommand = "CANCEL";

	protected EventListenerList iListenerList = new EventListenerList();
	/**
	 * One Dimension shared by all dialogs; getPreferredSize returns it, so pack sizes each dialog
	 * to 400x200.
	 */
	private static Dimension sPreferredSize = new Dimension(400, 200);

	public CFS_TRolesEditor(Frame aFrame)
	{
		super(aFrame, Loc.translate("cfsremoteapproval.caption.AddRole"), true);
		// Closing from the title bar disposes the dialog without notifying any listener.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.build();
	}

	public String getRole()
	{
		return iRole.getText();
	}

	public void setRole(String aRole)
	{
		iRole.setText(aRole);
	}

	public Dimension getPreferredSize()
	{
		return sPreferredSize;
	}

	private void build()
	{
		JPanel lContentPane = (JPanel) getContentPane();
		Border lBorder = lContentPane.getBorder();
		// Keeps the content pane's existing border and adds 6 pixels of padding inside it.
		lBorder = BorderFactory.createCompoundBorder(lBorder, BorderFactory.createEmptyBorder(6, 6, 6, 6));
		lContentPane.setBorder(lBorder);
		lContentPane.setLayout(new BorderLayout(6, 6));

		JPanel lRtnTmPnl = new JPanel(new BorderLayout(4, 0));

		this.iRoleL = new JLabel(Loc.translate("cfsremoteapproval.caption.Role"));
		lRtnTmPnl.add(BorderLayout.WEST, this.iRoleL);
		this.iRole = new JTextField();
		lRtnTmPnl.add(BorderLayout.CENTER, this.iRole);
		lContentPane.add(BorderLayout.NORTH, lRtnTmPnl);

		// OK/Cancel Buttons at South
		this.iOkButton = new JButton(Loc.translate("applications.caption.OK"));
		this.iOkButton.setActionCommand(sOKCommand);
		this.iOkButton.addActionListener(this);

		this.iCancelButton = new JButton(Loc.translate("applications.caption.CANCEL"));
		this.iCancelButton.setActionCommand(sCancelCommand);
		this.iCancelButton.addActionListener(this);

		// A 1x2 GridLayout gives both buttons the same width, and placing it EAST right-aligns the
		// pair.
		JPanel lButtonsPanel = new JPanel(new GridLayout(1, 2, 2, 2));
		lButtonsPanel.add(this.iOkButton);
		lButtonsPanel.add(this.iCancelButton);

		JPanel lButtonsContainer = new JPanel(new BorderLayout());
		lButtonsContainer.add(BorderLayout.EAST, lButtonsPanel);
		lContentPane.add(BorderLayout.SOUTH, lButtonsContainer);

		pack();
	}

	public void addActionListener(ActionListener aL)
	{
		this.iListenerList.add(ActionListener.class, aL);
	}

	public void removeActionListener(ActionListener aL)
	{
		this.iListenerList.remove(ActionListener.class, aL);
	}

	protected void fireActionEvent(ActionEvent aE)
	{
		Object[] lListeners = this.iListenerList.getListenerList();
		// Changes the incoming event itself, so listeners see the dialog as the source instead of
		// the button.
		aE.setSource(this);
		// EventListenerList stores class/listener pairs, so the loop steps by two from the last
		// pair; with two listeners the array length is 4, and i visits 2 and then 0, newest
		// listener first.
		for (int i = lListeners.length - 2; i >= 0; i -= 2)
			if (lListeners[i] == ActionListener.class)
			{
				((ActionListener) lListeners[i + 1]).actionPerformed(aE);
			}
	}

	public void actionPerformed(ActionEvent aE)
	{
		// Commands other than OK and Cancel are ignored, and the dialog stays visible.
		String lACmd = aE.getActionCommand();
		if (lACmd.equals(sOKCommand))
		{
			this.setVisible(false);
			this.fireActionEvent(aE);
		}
		else if (lACmd.equals(sCancelCommand))
		{
			this.setVisible(false);
			this.fireActionEvent(aE);
		}
	}
}
