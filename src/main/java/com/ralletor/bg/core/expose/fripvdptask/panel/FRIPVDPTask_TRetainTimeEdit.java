/*
 * Swing panel that edits one duration option, stored in the model as a total number of minutes
 * where a negative value means forever. update() splits the stored minutes into day, hour and
 * minute edits and sets the Forever box. Edits to any of the three fields recombine them into
 * minutes and write the result. Toggling Forever writes -1 or restores iPreviousValue, the last
 * finite total, and then calls update() to refresh the controls.
 */
package com.ralletor.bg.core.expose.fripvdptask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TNumericEdit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * \brief Specify a retain time in days, hours and minutes, or forever.
 * 
 * The time is stored in the model as a number of minutes; a negative
 * value means forever.
 **/
public class FRIPVDPTask_TRetainTimeEdit extends JPanel implements ItemListener, ChangeListener
{
	private static final long 			serialVersionUID  = 1L;

	/**
	 * Fallback used when the option is absent: -1 makes update() show Forever checked with all
	 * fields at zero.
	 */
	protected static final Integer		sRetainDefault = -1;

	protected FRIPVDPTask_TExpOptionsModel		iModel;
	protected String					iOptionName;
	/**
	 * Last finite minute total, restored when Forever is unchecked; -1 marks it as not yet seeded
	 * by update().
	 */
	protected int						iPreviousValue;
	
	protected JLabel					iDayLbl;
	protected BG_TNumericEdit			iDayEdit;
	protected JLabel					iHourLbl;
	protected BG_TNumericEdit			iHourEdit;
	protected JLabel					iMinuteLbl;
	protected BG_TNumericEdit			iMinuteEdit;
	protected JCheckBox					iForever;

	// ------------------------------------------------------------------------
	
	/**
	 * \brief Default constructor.
	 * 
	 * @param aModel Options model holding the retain time.
	 * @param aOptionName Name of the option in the model.
	 */
	public FRIPVDPTask_TRetainTimeEdit(FRIPVDPTask_TExpOptionsModel aModel, String aOptionName)
	{
		iModel = aModel;
		iOptionName = aOptionName;
		iPreviousValue = -1;
		
		BuildControls ();
		LayoutControls ();
	}

	// ------------------------------------------------------------------------
	
	protected void BuildControls ()
	{
		iDayLbl = new JLabel (Loc.translate("fripvdptask.retain.caption.Day"));
		// Field ranges are 0..99 days, 0..23 hours and 0..59 minutes, so the largest total the
		// three edits can produce is 99*1440 + 23*60 + 59 = 143999 minutes.
		iDayEdit = new BG_TNumericEdit (2);
		iDayEdit.setFloat (false);
		iDayEdit.setMin (0);
		iDayEdit.setMax (99);
		iDayEdit.addChangeListener(this);

		iHourLbl = new JLabel (Loc.translate("fripvdptask.retain.caption.Hour"));
		iHourEdit = new BG_TNumericEdit (2);
		iHourEdit.setFloat (false);
		iHourEdit.setMin (0);
		iHourEdit.setMax (23);
		iHourEdit.addChangeListener(this);
		
		iMinuteLbl = new JLabel (Loc.translate("fripvdptask.retain.caption.Minute"));
		iMinuteEdit = new BG_TNumericEdit (2);
		iMinuteEdit.setFloat (false);
		iMinuteEdit.setMin (0);
		iMinuteEdit.setMax (59);
		iMinuteEdit.addChangeListener(this);
		
		iForever = new JCheckBox(Loc.translate("fripvdptask.retain.caption.Forever"));
		iForever.addItemListener(this);
	}
	
	// ------------------------------------------------------------------------
	
	protected void LayoutControls ()
	{
		// Controls are placed directly on this panel; column 0 is left empty because the grid
		// starts at gridx 1.
		JPanel p = this;
		p.setLayout (new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints ();
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		iDayEdit.setMinimumSize (iDayEdit.getPreferredSize ());
		iHourEdit.setMinimumSize (iHourEdit.getPreferredSize ());
		iMinuteEdit.setMinimumSize (iMinuteEdit.getPreferredSize ());

		gbc.gridy = 0;
		gbc.gridx = 1;
		gbc.insets = new Insets (0, 0, 2, 0);
		p.add (iDayEdit, gbc);
		gbc.gridx++;
		gbc.insets = new Insets (0, 4, 2, 0);
		p.add (iDayLbl, gbc);

		gbc.gridx++;
		p.add (iHourEdit, gbc);
		gbc.gridx++;
		p.add (iHourLbl, gbc);

		gbc.gridx++;
		p.add (iMinuteEdit, gbc);
		gbc.gridx++;
		p.add (iMinuteLbl, gbc);
		
		gbc.gridx = 1;
		gbc.gridy++;
		// The Forever box sits on its own row, spanning the six columns used by the three edit and
		// label pairs.
		gbc.gridwidth = 6;
		gbc.weightx = 1;
		gbc.insets = new Insets (2, 0, 0, 0);
		p.add (iForever, gbc);

		setMinimumSize(getPreferredSize());
	}

	// ------------------------------------------------------------------------

	public void update ()
	{
		// The option must hold an Integer; an absent option yields the -1 default, which means
		// forever.
		int val = (Integer) iModel.getOption (iOptionName, sRetainDefault);
		
		// Seeded only on the first call; a stored negative becomes 0, so unchecking Forever then
		// gives a zero duration instead of -1.
		if (iPreviousValue == -1)
			iPreviousValue = val < 0 ? 0 : val;
		
		boolean enabled;
		int d, h, m;
		if (val < 0) {
			enabled = true;
			d = h = m = 0;
		} else {
			enabled = false;
			// Example: 1530 minutes gives d = 1530/60/24 = 1, h = 25 % 24 = 1 and m = 1530 % 60 =
			// 30, which is 1 day, 1 hour and 30 minutes.
			d = val / 60 / 24;
			h = val / 60 % 24;
			m = val % 60;
		}
		
		iForever.setSelected (enabled);

		iDayEdit.setValue (d);
		iHourEdit.setValue (h);
		iMinuteEdit.setValue (m);

		// Forever always disables the three edits. Otherwise they are re-enabled only while this
		// panel itself is enabled, so a disabled panel keeps them greyed.
		if (enabled) {
			iDayEdit.setEnabled (false);
			iHourEdit.setEnabled (false);
			iMinuteEdit.setEnabled (false);
		} else if (isEnabled()) {
			iDayEdit.setEnabled (true);
			iHourEdit.setEnabled (true);
			iMinuteEdit.setEnabled (true);
		} 
	}
	
	// ------------------------------------------------------------------------

	@Override
	public void itemStateChanged(ItemEvent ev) 
	{
		ItemSelectable is = ev.getItemSelectable();
		boolean state = (ev.getStateChange() == ItemEvent.SELECTED);
		
		if (is == iForever) {
			// Checking the box stores -1; unchecking it restores the last finite total kept in
			// iPreviousValue.
			iModel.setOption (iOptionName, state ? -1 : iPreviousValue);
		}
		
		update ();
	}

	// ------------------------------------------------------------------------
	
	@Override
	public void stateChanged(ChangeEvent ev)
	{
		Object o = ev.getSource ();
		
		if (o == iDayEdit || o == iHourEdit || o == iMinuteEdit) {
			int d = iDayEdit.getValue ().intValue ();
			int h = iHourEdit.getValue ().intValue (); 
			int m = iMinuteEdit.getValue ().intValue ();
			
			// Inverse of the split in update(): 1 day, 1 hour and 30 minutes gives 30 + 60*(1 +
			// 24*1) = 1530.
			int val = m + 60 * (h + 24 * d);
			// The total is remembered so that toggling Forever on and off brings this duration
			// back.
			iPreviousValue = val;
			iModel.setOption (iOptionName, val);
		}
	}

}
