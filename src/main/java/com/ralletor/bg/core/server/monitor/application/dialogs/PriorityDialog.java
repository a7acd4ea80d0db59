/*
 * Shows a modal dialog where the user picks one of four priority byte values from a
 * single-selection list, each row drawn with a localized caption and an icon. The constructor
 * preselects the caller's current value and records whether high priorities are allowed. When they
 * are not, the renderer greys out the high and immediate rows, and yes() rejects them. Callers
 * read getResult() once the dialog is done, and a cancel or a failed selection leaves
 * PRIORITY_IDLE there. A left double-click on a row acts like pressing the yes button.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class PriorityDialog extends BG_TOptionDialog
{
	/**
	 * IDLE is never offered in the list; it serves only as the result meaning no priority was
	 * chosen.
	 */
	public static final byte 	PRIORITY_IDLE = Byte.MIN_VALUE;
	public static final byte	PRIORITY_LOW = -50;
	public static final byte 	PRIORITY_NORMAL = 0;
	public static final byte 	PRIORITY_HIGH = 50;
	public static final byte 	PRIORITY_RUSH = 126;
	public static final byte 	PRIORITY_IMMEDIATE = Byte.MAX_VALUE;
	
	public static final String 	sSPriorityLow;
	public static final String 	sSPriorityNormal;
	public static final String 	sSPriorityHigh;
	public static final String 	sSPriorityImmediate;
	
	public static final BG_TImageIcon	sIPriorityLow;
	public static final Icon		sIPriorityNormal;
	public static final BG_TImageIcon	sIPriorityHigh;
	public static final BG_TImageIcon	sIPriorityImmediate;
	
	private static final Dimension STARTUP_SIZE = new Dimension(340, 200);
	 
	private JList<Byte> 	iPriorities;
	private byte 		iPriority;
	private boolean		iHighPriorityAllowed;
	
	static
	{
		Loc.addDatabase("dialogs");
		sSPriorityLow = Loc.translate("dialogs.caption.low");
		sSPriorityNormal = Loc.translate("dialogs.caption.normal");
		sSPriorityHigh = Loc.translate("dialogs.caption.high");
		sSPriorityImmediate = Loc.translate("dialogs.caption.immediate");
		
		sIPriorityLow = BG_TImageIcon.LoadImageFor("priority_low");
		// The normal row gets a blank icon built from the low icon's dimensions, so it still has
		// an icon slot like the other rows.
		sIPriorityNormal = BG_TImageIcon.GetEmptyIcon(sIPriorityLow.getIconHeight(), sIPriorityLow.getIconWidth());
		sIPriorityHigh = BG_TImageIcon.LoadImageFor("priority_high");
		sIPriorityImmediate = BG_TImageIcon.LoadImageFor("priority_immediate");
	}
	
	public PriorityDialog(Window parent, boolean iIsUARAdmin, byte current)
	{
		super(parent);
		
		setModal(true);
		
		setTitle(Loc.translate("monitor.dialogtitle.changePriority"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		Byte []prios = new Byte[]
				{ PRIORITY_LOW, PRIORITY_NORMAL, PRIORITY_HIGH, PRIORITY_IMMEDIATE };
		
		iPriorities = new JList<Byte>(prios);	
		iPriorities.setCellRenderer(new PriorityRenderer());
		iPriorities.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		setContent(new BG_TScrollPane(iPriorities));
		
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		if(!iIsUARAdmin)
		{
			System.out.println("No uar for high prioriy");
			iHighPriorityAllowed = false;
		}
		else
		{
			System.out.println("UAR for high prioriy present ");
			iHighPriorityAllowed = true;
		}
		// The byte is boxed to Byte and matched by equality; a value outside the four listed
		// leaves nothing selected.
		iPriorities.setSelectedValue(current, false);
		pack();
		setMinimumSize(getSize());
		setLocationRelativeTo(null);
		
		iPriorities.addMouseListener(new DoubleClickHandler());
	}
	
	public byte getResult()
	{
		return iPriority;
	}
	
	/**
	 * Because the preferred size is fixed, pack() sizes the dialog to 340x200, and that size then
	 * becomes the minimum.
	 */
	public Dimension getPreferredSize()
	{
		return STARTUP_SIZE;
	}

	private class PriorityRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Passing false for cellHasFocus suppresses the focus border on every row.
			super.getListCellRendererComponent(list, value, index, isSelected, false);
			byte val = ((Byte) value).byteValue();
			
			if(val == PRIORITY_IMMEDIATE)
			{
				// Disabling only greys the rendered label, so the row can still be selected; yes()
				// enforces the rule.
				if(!iHighPriorityAllowed)
				{
					setEnabled(false);
				}
				else
				{
					setEnabled(true);
				}
				setText(sSPriorityImmediate);
				setIcon(sIPriorityImmediate);
			}
			else if( val == PRIORITY_HIGH)
			{
				if(!iHighPriorityAllowed)
				{
					setEnabled(false);
				}
				else
				{
					setEnabled(true);
				}
				setText(sSPriorityHigh);
				setIcon(sIPriorityHigh);
			}
			else if(val == PRIORITY_NORMAL)
			{
				setEnabled(true);
				setText(sSPriorityNormal);
				setIcon(sIPriorityNormal);
			}
			else if(val == PRIORITY_LOW)
			{
				setEnabled(true);
				setText(sSPriorityLow);
				setIcon(sIPriorityLow);
			}
			return this;
		}
	}

	public void yes()
	{
		try
		{
			iPriority = iPriorities.getSelectedValue().byteValue();
			// For example, a non-admin choosing HIGH (50) gets an error message, the result is
			// reset to IDLE, and super.yes() is not called.
			if(!iHighPriorityAllowed && (iPriority == PRIORITY_HIGH || iPriority == PRIORITY_IMMEDIATE))
			{
				throw new BG_EUARException("tgf.priority.high");
			}
			super.yes();
		}
		catch(BG_EUARException e)
		{
			BG_EUARException.Msg(this, e);
			iPriority = PRIORITY_IDLE;
		}
		catch(Exception e)
		{
			iPriority = PRIORITY_IDLE;
			e.printStackTrace();
			super.yes();
		}
	}

	public void cancel()
	{
		iPriority = PRIORITY_IDLE;
		super.cancel();
	}
	
	private class DoubleClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			// The second left click triggers yes(), but only while the yes button is enabled, so a
			// disabled button cannot be bypassed.
			if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
				if(PriorityDialog.this.getYesButton().isEnabled())
					PriorityDialog.this.yes();
		}
	}
}
