package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A reminder choice box.
 */
public class PL_TReminder extends BG_TPageBox {
	
	static {
		// Static initializers run in textual order, so the database must be added before
		// CHOICES_LOCALIZED is translated below.
		Loc.addDatabase("utl");
	}

	private static final BG_TImageIcon ICON_REMINDER;

	static {
    	ICON_REMINDER = BG_TImageIcon.LoadImageFor("notification_with_rules_xs");
	}

	/**
	 * Indices into the full CHOICES array: 6 is one hour and 24 is the "other" entry.
	 */
	private static final short INDEX_ONE_HOUR = 6;
	private static final short INDEX_OTHER = 24;

	/**
	 * Durations in milliseconds. The largest, 2 weeks, is 1,209,600,000 and fits in an int. The -2
	 * sentinel marks "other", a free date picked in the date selector.
	 */
	private static final Integer[] CHOICES = {
		1000,//	1 second
		60000,//	1 minute
		5 * 60000,//	5 minutes
		10 * 60000,//	10 minutes
		15 * 60000,//	15 minutes
		30 * 60000,//	30 minutes
		1 * 60 * 60000,//	1 hour
		2 * 60 * 60000,//	2 hours
		3 * 60 * 60000,//	3 hours
		4 * 60 * 60000,//	4 hours
		5 * 60 * 60000,//	5 hours
		6 * 60 * 60000,//	6 hours
		7 * 60 * 60000,//	7 hours
		8 * 60 * 60000,//	8 hours
		9 * 60 * 60000,//	9 hours
		10 * 60 * 60000,//	10 hours
		11 * 60 * 60000,//	11 hours
		12 * 60 * 60000,//	12 hours
		18 * 60 * 60000,//	18 hours
		1 * 24 * 60 * 60000,//	1 day
		2 * 24 * 60 * 60000,//	2 days
		4 * 24 * 60 * 60000,//	4 days
		7 * 24 * 60 * 60000,//	1 week
		2 * 7 * 24 * 60 * 60000,//	2 weeks
		-2, // other
	};
	/**
	 * Must stay parallel to CHOICES, with the same length and order, so that entry i labels
	 * CHOICES[i]. Here 12 hours is labelled as 0.5 days.
	 */
	private static final String[] CHOICES_LOCALIZED = {
		Loc.translate("ms.rem.second", String.valueOf(1)),//	1 second
		Loc.translate("ms.rem.minute", String.valueOf(1)),//	1 minute
		Loc.translate("ms.rem.minutes", String.valueOf(5)),//	5 minutes
		Loc.translate("ms.rem.minutes", String.valueOf(10)),//	10 minutes
		Loc.translate("ms.rem.minutes", String.valueOf(15)),//	15 minutes
		Loc.translate("ms.rem.minutes", String.valueOf(30)),//	30 minutes
		Loc.translate("ms.rem.hour", String.valueOf(1)),//	1 hour
		Loc.translate("ms.rem.hours", String.valueOf(2)),//	2 hours
		Loc.translate("ms.rem.hours", String.valueOf(3)),//	3 hours
		Loc.translate("ms.rem.hours", String.valueOf(4)),//	4 hours
		Loc.translate("ms.rem.hours", String.valueOf(5)),//	5 hours
		Loc.translate("ms.rem.hours", String.valueOf(6)),//	6 hours
		Loc.translate("ms.rem.hours", String.valueOf(7)),//	7 hours
		Loc.translate("ms.rem.hours", String.valueOf(8)),//	8 hours
		Loc.translate("ms.rem.hours", String.valueOf(9)),//	9 hours
		Loc.translate("ms.rem.hours", String.valueOf(10)),//	10 hours
		Loc.translate("ms.rem.hours", String.valueOf(11)),//	11 hours
		Loc.translate("ms.rem.days", String.valueOf(0.5)),//	0.5 days
		Loc.translate("ms.rem.hours", String.valueOf(18)),//	18 hours
		Loc.translate("ms.rem.day", String.valueOf(1)),//	1 day
		Loc.translate("ms.rem.days", String.valueOf(2)),//	2 days
		Loc.translate("ms.rem.days", String.valueOf(4)),//	4 days
		Loc.translate("ms.rem.week", String.valueOf(1)),//	1 week
		Loc.translate("ms.rem.weeks", String.valueOf(2)),//	2 weeks
		Loc.translate("ms.rem.other"),//	other
	};
	
	/**
	 * Sign applied to the chosen duration: -1 gives a time before the start date, 1 a time after
	 * it.
	 */
	private int iMultiplier;

	private BG_TComboBox<Integer> iChoice;
	private ChoiceComboBoxModel iChoiceModel;
	private DateSelectorPanel iDateSelector;
	private JLabel iReminderIcon;

	public PL_TReminder() {
		this(ICON_REMINDER, -1);
	}

	/**
	 * Creates a reminder component.
	 * 
	 * @param pIcon An additional icon for the component
	 * @param pMultiplier Is it used before (-1) or after (1) the date.
	 */
	public PL_TReminder(BG_TImageIcon pIcon, int pMultiplier) {
		this(pIcon, pMultiplier, 1);
	}

	/**
	 * Creates a reminder component.
	 * 
	 * @param pIcon An additional icon for the component
	 * @param aMultiplier Is it used before (-1) or after (1) the date.
	 * @param aMinimumSkipCount Hide the first entry when this is 1
	 */
	public PL_TReminder(BG_TImageIcon pIcon, int aMultiplier, int aMinimumSkipCount) {
		setOpaque(false);
		
		iMultiplier = aMultiplier;
		
		// Only a skip count of 1 trims the list, dropping the first entry (1 second); any other
		// value keeps all choices. Both arrays are trimmed alike so they stay parallel.
		if (aMinimumSkipCount == 1) {
			Integer[] c = new Integer[CHOICES.length - aMinimumSkipCount];
			String[] loc = new String[CHOICES_LOCALIZED.length - aMinimumSkipCount];
			System.arraycopy(CHOICES, aMinimumSkipCount, c, 0, c.length);
			System.arraycopy(CHOICES_LOCALIZED, aMinimumSkipCount, loc, 0, loc.length);
			iChoiceModel = new ChoiceComboBoxModel(c, loc);
		} else {
			iChoiceModel = new ChoiceComboBoxModel(CHOICES, CHOICES_LOCALIZED);
		}
		iChoice = new BG_TComboBox<Integer>(iChoiceModel);
		ListCellRenderer r = iChoice.getRenderer();
		iChoice.setRenderer(new ChoiceListCellRenderer(r, iChoiceModel.getChoices(), iChoiceModel.getLocChoices()));
		iChoice.addActionListener(new ChoiceActionHandler());
		iDateSelector = new DateSelectorPanel();
		iDateSelector.setEnabled(false);

		if (pIcon != null) {
			iReminderIcon = new JLabel(pIcon);
			iReminderIcon.setVisible(false);
		}

		BG_TParameterBox tChoiceBox = new BG_TParameterBox();
		tChoiceBox.add(iChoice);
		if (iReminderIcon != null) {
			tChoiceBox.add(iReminderIcon);
		}

		BG_TParameterGroup tGroup = new BG_TParameterGroup();
		add(new BG_TParameterContainer(tGroup, tChoiceBox));
		add(new BG_TParameterContainer(tGroup, iDateSelector));

		// Selected by value rather than index, so this also works on the trimmed list.
		iChoice.setSelectedItem(CHOICES[INDEX_ONE_HOUR]);
	}

	public void setEnabled(boolean enabled) {
		iChoice.setEnabled(enabled);
		if (iReminderIcon != null) {
			iReminderIcon.setVisible(enabled);
		}
		// When "other" is not selected the date is cleared as well, so a stale date is never kept.
		if (enabled) {
			if (iChoiceModel.isOtherSelected()) { 
				iDateSelector.setEnabled(true);
			} else {
				iDateSelector.setEnabled(false);
				iDateSelector.setDate(null);
			}
		} else {
			iDateSelector.setDate(null);
			iDateSelector.setEnabled(false);
		}
	}

	/**
	 * Selects an item based on the duration between the start and end dates.
	 *
	 * @param aStartDate the start date
	 * @param aEndDate the end date
	 */
	public void SetReminderDate(Date aStartDate, Date aEndDate) {
		int d = (int) (aEndDate.getTime() - aStartDate.getTime());
		boolean selected = false;
		// Tries the raw difference first, then the difference divided by the multiplier. With
		// multiplier -1, a difference of -3,600,000 maps to 3,600,000 and selects 1 hour. If
		// neither matches, "other" is selected with the start date.
		int index = iChoiceModel.getIndexOf(d);
		if (index >= 0 && index < iChoiceModel.getSize()) {
			iChoice.setSelectedIndex(index);
			selected = true;
		} else {
			index = iChoiceModel.getIndexOf(d / iMultiplier);
			if (index >= 0 && index < iChoiceModel.getSize()) {
				iChoice.setSelectedIndex(index);
				selected = true;
			}
		}
		if (!selected) {
			iChoice.setSelectedItem(CHOICES[INDEX_OTHER]);
			iDateSelector.setDate(aStartDate);
		}
	}

	/**
	 *  Returns the selected reminder.
	 *
	 * @return a <code>Date</code> (for 'other') or a number of milliseconds
	 * multiplied by the multiplier
	 */
	public Object Get() throws Exception {
		if (iChoiceModel.isOtherSelected()) {
			Date d = iDateSelector.getDate();
			if (d == null) {
				// "Other" with no date entered yields the current time.
				return new Date();
			}
			return d;
		}
		// With multiplier -1 and 1 hour selected this returns -3,600,000.
		return Integer.valueOf(iMultiplier * (Integer) iChoiceModel.getSelectedItem());
	}

	/**
	 * Sets a reminder.
	 *
	 * @param aObject a <code>Date</code> or an <code>Integer</code>
	 * @throws Exception when the parameter is not a valid
	 */
	public void Set(Object aObject) throws Exception {
		if (aObject instanceof Date) {
			iChoice.setSelectedItem(CHOICES[INDEX_OTHER]);
			iDateSelector.setDate((Date) aObject);
		} else if (aObject instanceof Integer) {		
			// The Integer goes to the model as given, so it may be a signed value from Get that is
			// not in the list. The renderer then finds its label through the negated lookup.
			iChoiceModel.setSelectedItem(aObject);
		} else {		
			throw new Exception("Not a valid value: " + aObject);
		}
	}
	
	/**
	 * Returns the calculated reminder date for a start date.
	 *
	 * @param aStartDate The start date
	 * @return a Date
	 * @throws Exception when the selected reminder is invalid, for instance if
	 * the reminder is later than the start date
	 */
	public Date GetReminderDate(Date aStartDate) throws Exception {
		Object v = Get();
		// A chosen date must lie on the multiplier's side of the start date. A null start date
		// skips this check.
		if (v instanceof Date) {
			Date d = (Date) v;
			if (aStartDate != null) {
				if (iMultiplier < 0) {
					if (d.after(aStartDate)) {
						throw new Exception("No valid date");
					}
				} else if (iMultiplier > 0) {
					if (d.before(aStartDate)) {
						throw new Exception("No valid date");
					}
				}
			}
			return d;
		} else if (v instanceof Integer) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(aStartDate);
			cal.add(Calendar.MILLISECOND, (Integer) v);
			return cal.getTime();
		}
		return null;
	}

    private class ChoiceActionHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent pEvent) {
            if (iChoiceModel.isOtherSelected()) {
                iDateSelector.setEnabled(true);
                // Choosing "other" prefills the date with the current time.
                iDateSelector.setDate(new Date());
            } else {
                iDateSelector.setEnabled(false);
                iDateSelector.setDate(null);
            }
        }
    }
    
    private static class ChoiceListCellRenderer implements ListCellRenderer<Integer> {

    	private ListCellRenderer<Object> iDelegate;
    	private Integer[] iChoices;
    	private String[] iChoicesLoc;
    	
    	public ChoiceListCellRenderer(ListCellRenderer<Object> pDelegate, Integer[] pChoices, String[] pChoicesLoc) {
    		iDelegate = pDelegate;
    		iChoices = pChoices;
    		iChoicesLoc = pChoicesLoc;
    	}
		
		@Override
		public Component getListCellRendererComponent(JList<? extends Integer> list, Integer value, int index, boolean isSelected,
				boolean cellHasFocus) {
			String v = null;
			// Index -1 is used when drawing the closed combo's current value, so there the label
			// is found by value instead.
			if (index >= 0 && index < iChoicesLoc.length) {
				v = iChoicesLoc[index];
			} else {
				if (value == null) {
					v = "";
				} else {
					int pos = -1;
					for (int i = 0; pos < 0 && i < iChoices.length; i++) {
						if (iChoices[i].equals(value)) {
							pos = i;
						}
					}
					if (pos < 0 && value instanceof Number) {
						// Values stored with the multiplier's sign, such as -3,600,000, are
						// matched through their negation.
						Integer iv = ((Number) value).intValue() * -1;
						for (int i = 0; pos < 0 && i < iChoices.length; i++) {
							if (iChoices[i].equals(iv)) {
								pos = i;
							}
						}
					}
					if (pos >= 0 && pos < iChoicesLoc.length) {
						v = iChoicesLoc[pos];
					} else {
						v = "";
					}
				}
			}
			
			return iDelegate.getListCellRendererComponent(list, v, index, isSelected, cellHasFocus);
		}

    }
    
    private static class ChoiceComboBoxModel extends DefaultComboBoxModel<Integer> {

    	private Integer[] iChoices;
    	private String[] iChoicesLoc;
    	
    	public ChoiceComboBoxModel(Integer[] pChoices, String[] pChoicesLoc) {
    		super(pChoices);
    		iChoices = pChoices;
    		iChoicesLoc = pChoicesLoc;
    	}
    	
    	public Integer[] getChoices() {
    		return iChoices;
    	}

    	public String[] getLocChoices() {
    		return iChoicesLoc;
    	}

    	/**
    	 * Compares by value against the -2 sentinel, so it also holds for the trimmed list.
    	 */
    	public boolean isOtherSelected() {
    		return CHOICES[INDEX_OTHER].equals(getSelectedItem());
    	}
    }

}
