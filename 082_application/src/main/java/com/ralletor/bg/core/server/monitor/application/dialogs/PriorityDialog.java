/*
 * Shows a modal dialog where the user picks one of four priority levels from a list and confirms
 * with OK or Cancel. getInstance creates one shared dialog on first use and re-centers it on the
 * caller's window on every call. showDialog stores whether high priorities are permitted,
 * preselects the given value and blocks in the modal show until a button hides the dialog;
 * getResult then returns the chosen byte. The permission flag is read by the cell renderer, which
 * greys out high and immediate entries, and by the OK handler, which rejects them. Cancel, closing
 * the window or an unexpected error all leave PRIORITY_IDLE as the result.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * A dialog to get a priority from the user.<br>
 * All captions and icons are loaded during the static initialization <br>
 */
public class PriorityDialog extends JDialog
{
	/** Lowest possible priority value; also the result of a cancelled dialog. */
	public static final byte PRIORITY_IDLE = Byte.MIN_VALUE;

	/** Priority value for a low priority. */
	public static final byte PRIORITY_LOW = -50;

	/** Priority value for a normal priority. */
	public static final byte PRIORITY_NORMAL = 0;

	/** Priority value for a high priority. */
	public final static byte PRIORITY_HIGH = 50;

	/** Priority value just below the highest possible priority. */
	public final static byte PRIORITY_RUSH = Byte.MAX_VALUE - 1;

	/** Highest possible priority value. */
	public static final byte PRIORITY_IMMEDIATE = Byte.MAX_VALUE;

	/**
	 * Translated once in the static block and shared by every dialog and renderer.
	 */
	public static final String sSPriorityImmediate;
	public static final String sSPriorityHigh;
	public static final String sSPriorityNormal;
	public static final String sSPriorityLow;

	public static final BG_TImageIcon sIPriorityImmediate;
	public static final BG_TImageIcon sIPriorityHigh;
	/**
	 * Declared as a plain Icon because it is an empty placeholder sized from the high-priority
	 * icon, not a loaded image.
	 */
	public static final Icon sIPriorityNormal;
	public static final BG_TImageIcon sIPriorityLow;

	/**
	 * Returned by getPreferredSize, so pack() sizes the dialog to 200 by 150.
	 */
	private static Dimension sStartUpsize;
	/**
	 * Created once and reused, so the owner and title passed on the first getInstance call stay
	 * for all later calls.
	 */
	private static PriorityDialog sInstance = null;

	// user interface components
	private JList iPriorities;
	/**
	 * Written only by the button handler; a caller reads it through getResult after showDialog
	 * returns.
	 */
	private byte iPriority;
	private JButton iBOk = new JButton(Loc.translate("dialogs.button.ok"));
	private JButton iBCancel = new JButton(Loc.translate("dialogs.button.cancel"));
	/**
	 * Set anew by each showDialog call before the dialog becomes visible.
	 */
	private boolean iLicHigh;
	private MyButtonListener iMyButtonListener = new MyButtonListener();

	// initialize static content
	static
	{
		// The database must be registered before the translate calls below can resolve their keys.
		Loc.addDatabase("dialogs");
		sSPriorityImmediate = Loc.translate("dialogs.caption.immediate");
		sSPriorityHigh = Loc.translate("dialogs.caption.high");
		sSPriorityNormal = Loc.translate("dialogs.caption.normal");
		sSPriorityLow = Loc.translate("dialogs.caption.low");

		sIPriorityImmediate = BG_TImageIcon.LoadImageFor("priority_immediate");
		sIPriorityHigh = BG_TImageIcon.LoadImageFor("priority_high");
		// Needs sIPriorityHigh to be loaded first, so this line must stay after the high icon is
		// loaded.
		sIPriorityNormal = BG_TImageIcon.GetEmptyIcon(sIPriorityHigh.getIconHeight(), sIPriorityHigh.getIconWidth());
		sIPriorityLow = BG_TImageIcon.LoadImageFor("priority_low");

		sStartUpsize = new Dimension(200, 150);
	}

	/**
	 * Get an instance of the dialog, centered on the window of the given
	 * component.
	 * 
	 * @param parent
	 *            component whose window owns the dialog
	 * @param title
	 *            dialog title
	 * 
	 * @return an instance of <code>PriorityDialog</code>
	 */
	public static PriorityDialog getInstance(Component parent, String title) throws Exception
	{
		Window comp = DialogUtil.getWindowForComponent(parent);
		if (sInstance == null)
		{
			// The owner window is cast to Frame, so on the first call the parent must sit inside a
			// Frame; later calls use the window only for centering.
			sInstance = new PriorityDialog((Frame) comp, title);
		}

		BGUtilities.setLocationCentered(comp, sInstance);
		return sInstance;
	}

	// not instantiable standalone
	private PriorityDialog(Frame aOwningFrame, String title) throws Exception
	{
		// The true flag makes the dialog modal, which is why show() in showDialog blocks.
		super(aOwningFrame, title, true);
		Build();
		// Closing the window does nothing by itself; the listener below clicks Cancel so that
		// closing gives the same result as cancelling.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new CancelOnCloseListener(iBCancel));
	}

	public Dimension getPreferredSize()
	{
		return sStartUpsize;
	}

	private void Build()
	{
		// List order is top to bottom in the dialog; PRIORITY_RUSH and PRIORITY_IDLE are never
		// offered.
		Byte[] values =
		{ new Byte(PRIORITY_IMMEDIATE), new Byte(PRIORITY_HIGH), new Byte(PRIORITY_NORMAL), new Byte(PRIORITY_LOW) };

		iPriorities = new JList(values);
		iPriorities.setCellRenderer(new MyCellRenderer());
		iPriorities.setBorder(BorderFactory.createEtchedBorder());
		iPriorities.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel mainPar = new JPanel(new BorderLayout(5, 5));
		mainPar.setBorder(new EmptyBorder(5, 5, 5, 5));
		BG_TGridPanel panGrid = new BG_TGridPanel(10, 2, true);
		iBOk.addActionListener(iMyButtonListener);
		iBCancel.addActionListener(iMyButtonListener);
		panGrid.add(0, 0, iBOk, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		panGrid.add(0, 1, iBCancel, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		mainPar.add(iPriorities, BorderLayout.CENTER);
		mainPar.add(panGrid, BorderLayout.SOUTH);

		Container c = getContentPane();
		c.setLayout(new BorderLayout(5, 5));
		c.add(BorderLayout.CENTER, mainPar);
		// pack() takes its size from the overridden getPreferredSize.
		pack();
	}

	/**
	 * Shows the dialog.<br>
	 * Set the priority before the dialog opens
	 */
	public void showDialog(boolean LicHigh, byte prio)
	{
		// The flag must be set before show(), because the renderer and the OK handler read it
		// while the dialog is open.
		if (LicHigh == false)
		{
			System.out.println("No uar for high prioriy");
			iLicHigh = false;
		}
		else
		{
			System.out.println("UAR for high prioriy present ");
			iLicHigh = true;
		}
		// Byte compares by value, so the matching list entry is selected; false means the list is
		// not scrolled to it.
		iPriorities.setSelectedValue(new Byte(prio), false);
		show();
	}

	/**
	 * Get the selected priority.
	 * 
	 * @return <code>byte</code>
	 */
	public byte getResult()
	{
		return iPriority;
	}

	// list renderer to get graphic items shown for the priority values
	class MyCellRenderer extends JLabel implements ListCellRenderer
	{
		/**
		 * Implement the list cell renderer method.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			setOpaque(true);
			setFont(list.getFont());
			// The cast holds because the list model is built only from Byte values in Build.
			byte prio = ((Byte) value).byteValue();
			if (prio == PRIORITY_IMMEDIATE)
			{
				// A disabled cell is only drawn greyed; it can still be selected, and the OK
				// handler enforces the permission.
				if (!iLicHigh)
					this.setEnabled(false);
				else
					this.setEnabled(true);
				setText(sSPriorityImmediate);
				setIcon(sIPriorityImmediate);
			}
			else if (prio == PRIORITY_HIGH)
			{
				if (!iLicHigh)
					this.setEnabled(false);
				else
					this.setEnabled(true);
				setText(sSPriorityHigh);
				setIcon(sIPriorityHigh);
			}
			else if (prio == PRIORITY_NORMAL)
			{
				this.setEnabled(true);
				setText(sSPriorityNormal);
				setIcon(sIPriorityNormal);
			}
			else if (prio == PRIORITY_LOW)
			{
				this.setEnabled(true);
				setText(sSPriorityLow);
				setIcon(sIPriorityLow);
			}

			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			return this;
		}
	}

	// inner class to handle button events
	private class MyButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent anEvt)
		{
			Object qO = anEvt.getSource();
			if (qO == iBOk)
			{
				try
				{
					// With nothing selected the cast value is null, and the NullPointerException
					// reaches the generic catch below, giving PRIORITY_IDLE and closing the
					// dialog.
					iPriority = ((Byte) iPriorities.getSelectedValue()).byteValue();
					/*
					 * Check UAR and return the rights
					 */
					if (iLicHigh == false)
					{
						// For example, with iLicHigh false and HIGH (50) selected, the exception
						// skips SetParInvisible, so the dialog stays open after the message and
						// the user can choose again.
						if ((iPriority == PRIORITY_HIGH) || (iPriority == PRIORITY_IMMEDIATE))
							throw new BG_EUARException("tgf.priority.high");
					}
					SetParInvisible();
				}
				catch (BG_EUARException ee)
				{
					BG_EUARException.Msg(PriorityDialog.this, ee);
					// Reset so that an earlier valid choice is not returned if the dialog is later
					// closed some other way.
					iPriority = PRIORITY_IDLE;
				}
				catch (Exception e)
				{
					iPriority = PRIORITY_IDLE;
					e.printStackTrace();
					SetParInvisible();
				}
			}
			else if (qO == iBCancel)
			{
				iPriority = PRIORITY_IDLE;
				SetParInvisible();
			}
		}
	}

	private class CancelOnCloseListener extends WindowAdapter
	{
		JButton iCancelButton;

		CancelOnCloseListener(JButton aButton)
		{
			iCancelButton = aButton;
		}

		public void windowClosing(WindowEvent evt)
		{
			// doClick fires the same action listener as pressing Cancel, so the result becomes
			// PRIORITY_IDLE and the dialog hides.
			iCancelButton.doClick();
		}
	}

	JDialog CalcPar()
	{
		return this;
	}

	void SetParInvisible()
	{
		// Hiding the modal dialog lets the blocked show() call in showDialog return to the caller.
		CalcPar().setVisible(false);
	}
}
