/*
 * Shows a labelled combo box for choosing the black aim point: index 0 is the G7 choice and index
 * 1 is the measured solid. setBlackAimPoint and isSolidFromMeasured both map the boolean "solid"
 * onto index 1. Selection events from the combo are passed on to one registered listener as new
 * events that come from this component.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 *		The BlackAimPoint viewer for Advanced Grey Balance Control
 */
class PS_BlackAimPoint extends JComponent implements ActionListener
{

	/**
	 * Holds only one listener; a later call to addActionListener replaces both the listener and
	 * its command string.
	 */
	private ActionListener			mActionListener = null;					// a listener notified when the selection changes
	private String 					mActionString;

	/******************************************* CONTROLS *******************************************/
	private JLabel				mLBLBlackAimPoint;
	private JComboBox<String>		mCMBBlackAimPoint;

	static String kActionUseG7Solid = "Use G7 Solid";
	static String kActionUseMeasuredSolid = "Use Measured Solid";
	/**
	 *		Constructor
	 */
	public PS_BlackAimPoint (boolean  solid)
	{

		mLBLBlackAimPoint = new JLabel(Loc.translate("dgceditor.advGrayBalanceControl.blackAim"));

		String choices[] = {Loc.translate("dgceditor.advGrayBalanceControl.blackAim.UseG7"),
				Loc.translate("dgceditor.advGrayBalanceControl.blackAim.UseMeasuredSolid")};
		mCMBBlackAimPoint = new JComboBox<String>(choices);
		// Registered before the first selection is set, so any event from that selection reaches
		// actionPerformed, which passes nothing on while no listener is stored.
		mCMBBlackAimPoint.addActionListener(this);

		setBlackAimPoint(solid);

		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(mLBLBlackAimPoint);
		add(Box.createHorizontalStrut(5));
		add(mCMBBlackAimPoint);
		add(Box.createGlue());
	}

	/**
	 * A true value selects the measured solid (index 1) and false selects the G7 entry (index 0).
	 */
	public void setBlackAimPoint(boolean solid)
	{
		if (solid)
		{
			mCMBBlackAimPoint.setSelectedIndex(1);
		}
		else
		{
			mCMBBlackAimPoint.setSelectedIndex(0);
		}
	}
	public void addActionListener (ActionListener actionListener, String actionString)
	{
		mActionListener = actionListener;
		mActionString = actionString;
	}

	public boolean isSolidFromMeasured()
	{
		// Returns true only for index 1, the same mapping that setBlackAimPoint uses.
		return (mCMBBlackAimPoint .getSelectedIndex() == 1) ? true : false;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (mActionListener == null) return;
		// The event is re-sourced to this component and
		// carries the command string given to addActionListener.
		ActionEvent repostEvent = new ActionEvent (this, ActionEvent.ACTION_PERFORMED, mActionString);
		mActionListener.actionPerformed(repostEvent);
	}

	/**
	 * JComponent does not cascade its enabled state, so the label and the combo are disabled along
	 * with this component.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		mCMBBlackAimPoint.setEnabled(enabled);
		mLBLBlackAimPoint.setEnabled(enabled);
	}
}
