package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog around a node's parameter panel, with OK and Cancel. OK asks the panel to write its
 * values (notifyOK) and closes only when the panel accepts; Cancel and closing the window call
 * notifyCancel. showModal returns 0 after OK, 1 after Cancel.
 */
public class WFE_TParamDialog extends JDialog
{
	public static final int OK = 0;
	public static final int CANCEL = 1;

	private WFE_TAbstractParamPanel iPanel;
	private JPanel iActionButtons;
	private JButton iOKButton;
	private JButton iCancelButton;
	private int iResult = CANCEL;

	public WFE_TParamDialog(Window aOwner)
	{
		super(aOwner, Dialog.ModalityType.MODELESS);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		iOKButton = new JButton(WFE_TLoc.translate("wfedit.ok"));
		iCancelButton = new JButton(WFE_TLoc.translate("wfedit.cancel"));
		iCancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				cancel();
			}
		});

		iActionButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel okCancel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		okCancel.add(iCancelButton);
		okCancel.add(iOKButton);
		JPanel south = new JPanel(new BorderLayout());
		south.add(iActionButtons, BorderLayout.WEST);
		south.add(okCancel, BorderLayout.EAST);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(south, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(iOKButton);
	}

	/**
	 * Puts the panel in the dialog.
	 */
	public void setWFNodeParamPanel(WFE_TAbstractParamPanel aPanel)
	{
		if (iPanel != null)
			getContentPane().remove(iPanel);
		iPanel = aPanel;
		aPanel.setOKHandler(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ok();
			}
		});
		iOKButton.setAction(aPanel.getOKAction());
		iOKButton.setText(WFE_TLoc.translate("wfedit.ok"));
		aPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		getContentPane().add(aPanel, BorderLayout.CENTER);
		pack();
	}

	public WFE_TAbstractParamPanel getWFNodeParamPanel()
	{
		return iPanel;
	}

	/**
	 * Adds a component to the left of the OK and Cancel buttons.
	 */
	public void addActionButton(JComponent aComponent)
	{
		iActionButtons.add(aComponent);
		pack();
	}

	public JButton getOKButton()
	{
		return iOKButton;
	}

	public JButton getCancelButton()
	{
		return iCancelButton;
	}

	/**
	 * Shows the dialog modal and waits until it is closed.
	 *
	 * @return OK (0) or CANCEL (1)
	 */
	public int showModal()
	{
		iResult = CANCEL;
		setModal(true);
		setVisible(true);
		return iResult;
	}

	/**
	 * @return how the dialog was closed the last time: OK (0) or CANCEL (1)
	 */
	public int getResult()
	{
		return iResult;
	}

	/**
	 * Confirms the dialog as the OK button does.
	 */
	public void ok()
	{
		if (iPanel == null || iPanel.notifyOK())
		{
			iResult = OK;
			setVisible(false);
		}
	}

	/**
	 * Cancels the dialog as the Cancel button does.
	 */
	public void cancel()
	{
		if (iPanel == null || iPanel.notifyCancel())
		{
			iResult = CANCEL;
			setVisible(false);
		}
	}
}
