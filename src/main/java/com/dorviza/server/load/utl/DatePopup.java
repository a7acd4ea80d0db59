package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A day selector popup for the 
 * {@link DateTextField}.
 * 
 * @see {@link DateTextField}
 * 
 */
public class DatePopup
	implements ComboPopup, MouseMotionListener,
							  MouseListener, KeyListener, PopupMenuListener {
	
	/** Month labels */
	private static final String sMonths[] = {
		Loc.translate("dateselector.month.january"), 
		Loc.translate("dateselector.month.february"), 
		Loc.translate("dateselector.month.march"),
		Loc.translate("dateselector.month.april"), 
		Loc.translate("dateselector.month.may"), 
		Loc.translate("dateselector.month.june"),
		Loc.translate("dateselector.month.july"), 
		Loc.translate("dateselector.month.august"), 
		Loc.translate("dateselector.month.september"),
		Loc.translate("dateselector.month.october"), 
		Loc.translate("dateselector.month.november"), 
		Loc.translate("dateselector.month.december")
		};
	
	/** Weekday labels */
	private static final String sWeekdays[] = {
		Loc.translate("dateselector.weekday.sunday"), 
		Loc.translate("dateselector.weekday.monday"),
		Loc.translate("dateselector.weekday.tuesday"), 
		Loc.translate("dateselector.weekday.wednesday"),
		Loc.translate("dateselector.weekday.thursday"), 
		Loc.translate("dateselector.weekday.friday"), 
		Loc.translate("dateselector.weekday.saturday")
	};
	
	/** The forward button icon */
	private static BG_TImageIcon sBNext = BG_TImageIcon.LoadImageFor("arrow_right_w9");
	/** The backward button icon */
	private static BG_TImageIcon sBPrev = BG_TImageIcon.LoadImageFor("arrow_left_w9");
	
	/** The popup menu */
	JPopupMenu iPopup;
	
	/** The date elements */
	private DateElement iDateElements[][] = new DateElement[6][7];
	/** A label showing the current month and year */
	private JLabel iLMonthYear;
	/** A panel containing all the days of the month */
	private JPanel iCalendarPanel;
	/** The today button */
	private JButton iBToday;
	/** The button that navigates to the next month */
	private JButton iBNextMonth;
	/** The button that navigates to the previous month */
	private JButton iBPrevMonth;
	
	/** The current day */
	protected int iDay = -1;
	/** The current month */
	protected int iMonth;
	/** The current year */
	protected int iYear;
	
	/** The current date */
	private GregorianCalendar iCurrentCal = new GregorianCalendar();
	/** The minimum possible date */
	private GregorianCalendar iMin = null;
	/** The maximum possible date */
	private GregorianCalendar iMax = null;
	
	/** The month mode (past or future) */
	private short iMode = 0;
	
	/** The parent */
	private JComboBox iPar;
	/** The list object */
	protected JList list = new JList();
	/** The action listener that handles everything */
	protected AL iAL = new AL();
	
	
	/**
	 * Create a new day selector popup
	 * 
	 * @param c	Reference to the parent <code>JComboBox</code>
	 */
	public DatePopup(JComboBox c) {
		// The popup and its parts are built once here; later calls to show() and the arrow buttons
		// only rebuild the day grid.
		iPar = c;
		Build();
	}
	
	
	/**
	 * Change the current displayed calendar
	 * 
	 * @param cal	The calendar
	 */
	public void SetCurrentCalendar(GregorianCalendar cal) {
		// Stored as given, not copied. Passing null makes the next show() take the date from a
		// DateTextField parent, or now when that gives none.
		iCurrentCal = cal;
	}


	/**
	 * Sets the month mode
	 * 
	 * @param mode		The mode
	 * 
	 * @see DateTextField#SetMode(short)
	 */
	public void SetMode(short mode) {
		this.iMode = mode;
	}


	/**
	 * Sets the maximum date
	 * 
	 * @param d		The maximum date
	 */
	public void SetMaximum(Date d) {
		// null removes the bound. The full timestamp is kept, and AddDateButton compares day cells
		// against it with before() and after().
		if (d != null) {
			iMax = new GregorianCalendar();
			iMax.setTime(d);
		}
		else {
			iMax = null;
		}
	}	
	
	
	/**
	 * Sets the minimum date
	 * 
	 * @param d		The minimum date
	 */
	public void SetMinimum(Date d) {
		if (d != null) {
			iMin = new GregorianCalendar();
			iMin.setTime(d);
		}
		else {
			iMin = null;
		}
	}
	
	
	/**
	 * Shows the popup
	 */
	public void show() {
		// Falls back first to the parent DateTextField's date, then to the current date and time.
		if (iCurrentCal == null) {
			if (iPar != null && iPar instanceof DateTextField) {
				iCurrentCal = ((DateTextField)iPar).getCurrentDate();
			}
			if (iCurrentCal == null)
				iCurrentCal = new GregorianCalendar();
		}
		// The shown month always restarts at the selected date, so Prev/Next browsing from an
		// earlier opening is not kept.
		iYear = iCurrentCal.get(Calendar.YEAR);
		iMonth = iCurrentCal.get(Calendar.MONTH);
		iDay = iCurrentCal.get(Calendar.DAY_OF_MONTH);
		updateCalendarDisplay();
		// Opens directly below the parent, with left edges aligned.
		iPopup.show(iPar, 0, iPar.getHeight());
	}
	
	
	/**
	 * Hides the popup
	 */
	public void hide() {
		iPopup.setVisible(false);
	}
	
	
	/**
	 * Get the list object
	 * 
	 * @return	The list
	 */
	public JList getList() {
		return list;
	}
	
	
	/**
	 * Get the mouselistener
	 * 
	 * @return	The mouselistener (this object)
	 */
	public MouseListener getMouseListener() {
		return this;
	}
	
	
	/**
	 * Gets the mouse motion listener
	 * 
	 * @return	The mouse motion listener (this object)
	 */
	public MouseMotionListener getMouseMotionListener() {
		return this;
	}
	
	
	/**
	 * Gets the keylistener
	 * 
	 * @return	The keylistener (this object)
	 */
	public KeyListener getKeyListener() {
		return this;
	}
	
	
	/**
	 * Returns true if the popup is currently showing
	 * 
	 * @return	true if the popup is visible
	 */
	public boolean isVisible() {
		return iPopup.isVisible();
	}
	
	
	/**
	 * Handles uninstalling the popup
	 */
	public void uninstallingUI() {
		iPopup.removePopupMenuListener(this);	
	}
	
	
	///////////////////////////////////////////////////////////
	// Mouse listener methods
	///////////////////////////////////////////////////////////
	
	
	/**
	 * MousePressed event
	 * 
	 * @param e		The event
	 */
	public void mousePressed(MouseEvent e) {}
	
	
	/**
	 * Mouse released event
	 * 
	 * @param e		The event
	 */
	public void mouseReleased(MouseEvent e) {}
	
	
	/**
	 * Mouse clicked event
	 * 
	 * @param e		The event
	 */
	public void mouseClicked(MouseEvent e) {
		 // Only a left click on an enabled parent toggles. Focus moves to the editor when the
		 // combo is editable, so typing continues there.
		 if (!SwingUtilities.isLeftMouseButton(e))
			 return;
				
	      if (!iPar.isEnabled())
	        return;
	      
	      if (iPar.isEditable())
	         iPar.getEditor().getEditorComponent().requestFocus();
	      else
	         iPar.requestFocus();
	      
		  togglePopup();
	      
	}
	
	
	/** The mouse pointer is inside the selector */
	protected boolean mouseInside = false;
	
	
	/**
	 * Mouse entered event
	 * 
	 * @param e		The event
	 */
	public void mouseEntered(MouseEvent e) {
		mouseInside = true;
	}
	
	
	/**
	 * Mouse exited event
	 * 
	 * @param e 	The event
	 */
	public void mouseExited(MouseEvent e) {
		mouseInside = false;
	}
	
	
	///////////////////////////////////////////////////////////
	// mouse motion listener methods
	///////////////////////////////////////////////////////////
	
	
	/**
	 * Mouse dragged event
	 * 
	 * @param e		The event
	 */
	public void mouseDragged(MouseEvent e) {}
	
	
	/**
	 * Mouse moved event
	 * 
	 * @param e		The event
	 */
	public void mouseMoved(MouseEvent e) {}
	
	
	///////////////////////////////////////////////////////////
	// key listener methods
	///////////////////////////////////////////////////////////
	
	
	/**
	 * Key pressed event
	 */
	public void keyPressed(KeyEvent e) {
		
	}
	
	
	/**
	 * Key typed event
	 */
	public void keyTyped(KeyEvent e) {
		
	}
	
	
	/**
	 * Key released event. Shows the popup if the space bar or return is
	 * pressed.
	 */
	public void keyReleased(KeyEvent e) {
		// Space or Enter toggles on release, the same way a click does.
		if (e.getKeyCode() == KeyEvent.VK_SPACE ||
			e.getKeyCode() == KeyEvent.VK_ENTER)
				togglePopup();
	}
	
	
	///////////////////////////////////////////////////////////
	// PopupMenuListener methods
	///////////////////////////////////////////////////////////
	
	
	/**
	 * Popup canceled event
	 * @param e		The event
	 */
	public void popupMenuCanceled(PopupMenuEvent e) {
		
	}
	
	
	/** Hide the popup in the next check */
	protected boolean hideNext = false;
	
	
	/**
	 * Popup will become invisible event. This occurs when the selector
	 * is clicked, thus hiding the selector again. In this case, this
	 * method is called before any mouseClicked events fire, so the hide can
	 * already be known here.
	 * 
	 * @param e		The event
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		// The menu closes itself on a press outside it, and this runs before mouseClicked. If that
		// press was over the component carrying this listener, hideNext makes the following
		// togglePopup hide instead of reopening.
		hideNext = mouseInside;
	}
	
	
	/**
	 * Popup menu will become visible event, does nothing.
	 * 
	 * @param e		The event
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		
	}
	
	
	/**
	 * Shows the popup unless it is visible or was just closed by a
	 * click on the selector, otherwise hides it
	 */
	protected void togglePopup() {
		// hideNext is cleared after every toggle, so it blocks at most one reopen.
		if (!isVisible() && !hideNext) {
			show();
		}
		else {
			hide();
		}
		hideNext = false;
	}
	
	
	///////////////////////////////////////////////////////////
	// JButton listener
	///////////////////////////////////////////////////////////
	
	
	/**
	 * Handles all kinds of action events 
	 */
	class AL implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			String s = evt.getActionCommand();
			// Months are 0-based (Calendar.JANUARY is 0). Going back from 0 wraps to 11 and the
			// previous year.
			if (s.compareTo("Prev") == 0) {
				iMonth = iMonth - 1;
				if (iMonth < 0) {
					iMonth = 11;
					iYear = iYear - 1;
				}
				updateCalendarDisplay();
			} 
			else if (s.compareTo("Next") == 0) {
				// Going forward from 11 wraps to 0 and the next year.
				iMonth = iMonth + 1;
				if (iMonth == 12) {
					iMonth = 0;
					iYear = iYear + 1;
				}
				updateCalendarDisplay();
			} else if (s.compareTo("today") == 0) { // today was clicked
				// The combo receives text in DateFormat's default date style, not a Date.
				// iCurrentCal keeps the current time of day.
				GregorianCalendar g = new GregorianCalendar();
				iYear = g.get(Calendar.YEAR);
				iMonth = g.get(Calendar.MONTH);
				iDay = g.get(Calendar.DAY_OF_MONTH);
				g = new GregorianCalendar();
				g.set(iYear, iMonth, iDay);
				iCurrentCal = g;
				iPar.setSelectedItem(DateFormat
						.getDateInstance().format(g.getTime()));
				
				hide();
			} else { // a calendar item was clicked
				// Any other command is a day button's "row_col" from AddDateButton. It indexes
				// iDateElements as last filled by CalculateCalendar.
				StringTokenizer st = new StringTokenizer(s, "_");
				int row = Integer.parseInt(st.nextToken());
				int col = Integer.parseInt(st.nextToken());
				DateElement d = iDateElements[row][col];
				iDay = d.GetDay(); // day of month clicked
				// Grey leading or trailing days select the neighbouring month, so iMonth can
				// become -1 or 12. GregorianCalendar is lenient by default, so set() rolls that
				// into December of the previous year or January of the next. show() recomputes
				// iMonth from iCurrentCal.
				if (d.InPreviousMonth(iMonth))
					iMonth--;
				else if (d.InNextMonth(iMonth))
					iMonth++;
				

				// set global reference
				GregorianCalendar cal = new GregorianCalendar();
				cal.set(iYear, iMonth, iDay);
				iCurrentCal = cal;
				iPar.setSelectedItem(DateFormat.getDateInstance().format(cal.getTime()));
				
				hide();
			}
		}
	}
	

	///////////////////////////////////////////////////////////
	// Graphics operations
	///////////////////////////////////////////////////////////
	
	/**
	 * Build a date selector popup panel
	 */
	protected void Build() {
		iLMonthYear = new JLabel("");
		iCalendarPanel = new JPanel();
		iBToday = new JButton(Loc.translate("dateselector.button.today"));
		iBNextMonth = new JButton(sBNext);
		iBPrevMonth = new JButton(sBPrev);
		GregorianCalendar g = new GregorianCalendar();
		// Sets the current month and year so the header has text before the first show().
		iMonth = g.get(Calendar.MONTH);
		iYear = g.get(Calendar.YEAR);
		iBPrevMonth.setActionCommand("Prev");
		iBNextMonth.setActionCommand("Next");
		iBPrevMonth.setFocusPainted(false);
		iBNextMonth.setFocusPainted(false);
		iBNextMonth.setContentAreaFilled(false);
		iBPrevMonth.setContentAreaFilled(false);
		iLMonthYear = new JLabel();
		iLMonthYear.setText(sMonths[iMonth] + " " + iYear);
		iLMonthYear.setBackground(iBPrevMonth.getBackground());
		iBPrevMonth.setBorder(new EmptyBorder(2, 2, 2, 2));
		iBNextMonth.setBorder(new EmptyBorder(2, 2, 2, 2));
		iLMonthYear.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		// Prev and Next take columns 0 and 2 with weight 0.5 each, and the label takes column 1
		// with weight 0. Spare width goes to the arrow columns, which keeps the label centred.
		// Columns come from gridx, not from the order of add.
		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.setBackground(UIManager.getColor("Button.background"));
		topPanel.setBorder(BorderFactory.createEtchedBorder());
		GridBagConstraints topC = new GridBagConstraints();
		topC.insets = new Insets(0, 0, 0, 0);
		topC.anchor = GridBagConstraints.WEST;
		topC.weightx = 0.5;
		topPanel.add(iBPrevMonth, topC);
		
		topC.anchor = GridBagConstraints.EAST;
		topC.gridx = 2;
		topPanel.add(iBNextMonth, topC);
		
		topC.gridx = 1;
		topC.weightx = 0;
		topC.anchor = GridBagConstraints.CENTER;
		topPanel.add(iLMonthYear, topC);
		
		JPanel weekPanel = new JPanel(new GridLayout(1, 7, 2, 2));
		weekPanel.setBackground(java.awt.Color.white);
		
		// Calendar.SUNDAY is 1, so weekday i is sWeekdays[i-1]. The two loops rotate the headers
		// to start at the locale's first day of week: firstDay 2 gives indices 1..6, then 0. This
		// order must match the columns built by CalculateCalendar.
		int firstDay = (GregorianCalendar.getInstance()).getFirstDayOfWeek();
	
		for (int i = firstDay; i <= 7; i++) {
			weekPanel.add(new JLabel(sWeekdays[i-1].toUpperCase().substring(0,1), JLabel.RIGHT));
		}
		
		for (int i = 1; i < firstDay; i++) {
			weekPanel.add(new JLabel(sWeekdays[i-1].toUpperCase().substring(0,1), JLabel.RIGHT));
		}
		
		JPanel centerPanel = new JPanel(new GridBagLayout());
		GridBagConstraints centerC = new GridBagConstraints();
		centerC.insets = new Insets(0, 0, 0, 0);
		centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		centerPanel.setBackground(java.awt.Color.white);
		
		centerC.gridx = 0;
		centerC.gridy = 0;
		centerC.weightx = 1.0;
		centerC.weighty = 1.0;
		centerC.fill = GridBagConstraints.BOTH;
		centerPanel.add(weekPanel, centerC);
		centerC.gridy = 1;
		centerPanel.add(new JSeparator(), centerC);
		centerC.gridy = 2;
		centerPanel.add(iCalendarPanel, centerC);
		centerC.gridy = 3;
		centerPanel.add(new JSeparator(), centerC);
		centerC.gridy = 4;
		// Only the Today row gets no extra space, so the button keeps its preferred size.
		centerC.weighty = 0.0;
		centerC.weightx = 0;
		centerC.fill = GridBagConstraints.NONE;
		centerC.anchor = GridBagConstraints.CENTER;
		iBToday.setActionCommand("today");
		centerPanel.add(iBToday, centerC);

		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(new BevelBorder(BevelBorder.RAISED));
		p.add(topPanel, BorderLayout.NORTH);
		p.add(centerPanel, BorderLayout.CENTER);
	
		// The navigation buttons, the Today button and every day button share one AL and are told
		// apart by action command.
		iBPrevMonth.addActionListener(iAL);
		iBNextMonth.addActionListener(iAL);
		iBToday.addActionListener(iAL);
		
		iPopup = new JPopupMenu();
		iPopup.setBorder(BorderFactory.createLineBorder(Color.black));
		iPopup.setLayout(new BorderLayout());
		iPopup.setBackground(UIManager.getColor("Combobox.background"));
		// hideNext depends on this listener. uninstallingUI removes it again.
		iPopup.addPopupMenuListener(this);
	
		iPopup.add("Center", p);
	}

	/**
	 * Updates the calendar for the current month and year
	 */
	public void updateCalendarDisplay() {
		// CalculateCalendar must run first because it refills iDateElements, which the loop below
		// reads. All 42 buttons are recreated on each call.
		CalculateCalendar();
		iLMonthYear.setText(sMonths[iMonth] + " " + String.valueOf(iYear));
		iCalendarPanel.removeAll();
		iCalendarPanel.setLayout(new GridLayout(6, 7, 2, 2));
		iCalendarPanel.setBackground(java.awt.Color.white);
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 7; j++) {
				DateElement d = iDateElements[i][j];
				if (d.InMonth(iMonth)) {
					AddDateButton(d, true);
				} 
				else {
					AddDateButton(d, false);
				}
			}
		}
		// Needed after removeAll/add so the new buttons are laid out.
		iCalendarPanel.validate();
		iPar.repaint();
	}


	/**
	 * Calculate the date positions in the calendar
	 */
	private void CalculateCalendar() {
		GregorianCalendar today = new GregorianCalendar();
		GregorianCalendar calDate = new GregorianCalendar(iYear, iMonth, 1);
		GregorianCalendar prevDate = new GregorianCalendar(iYear, iMonth, calDate.getMaximum(Calendar.DAY_OF_MONTH));
		int m = prevDate.get(Calendar.MONTH);
		while (m > iMonth) {
			prevDate.add(Calendar.DAY_OF_MONTH, -1);
			m = prevDate.get(Calendar.MONTH);
		}
		// figure out start
		int dayofWeek = calDate.get(Calendar.DAY_OF_WEEK);
		int firstDay = (GregorianCalendar.getInstance()).getFirstDayOfWeek(); 
		GregorianCalendar start = new GregorianCalendar(iYear, iMonth, 1);
		if (firstDay < dayofWeek) {
			// Steps back to the locale's first weekday. Example: firstDay Sunday (1) and the 1st
			// on a Wednesday (4) goes back 3 days.
			start.add(Calendar.DAY_OF_MONTH, -(dayofWeek-firstDay));
		}
		else if (firstDay > dayofWeek) {
			// With a lenient calendar, DAY_OF_MONTH 0 is the last day of the previous month.
			// Example: firstDay Monday (2) and the 1st on a Sunday (1) gives -6+2-1 = -5, six days
			// before the 1st, which is a Monday.
			start.set(Calendar.DAY_OF_MONTH, -6 + firstDay - dayofWeek);
		}
		// Six rows of seven always cover a month: at most 6 leading days plus 31 days is 37 of the
		// 42 cells.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 7; j++) {
				// start advances right after each element is made, so each element must hold its
				// own calendar rather than a reference to start.
				iDateElements[i][j] = new DateElement(start, i, j);
				start.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		// Both arrows are enabled first, then each rule that applies disables one. Mode 2 blocks
		// going back from the current month, and mode 1 blocks going forward from it.
		iBNextMonth.setEnabled(true);
		iBPrevMonth.setEnabled(true);
		if (iMonth == today.get(Calendar.MONTH) && 
			iYear == today.get(Calendar.YEAR)) {
			if (iMode == 2) {
				iBPrevMonth.setEnabled(false);
			}
			else if (iMode == 1) {
				iBNextMonth.setEnabled(false);
			}
		}
		// The minimum and maximum only block navigation when the shown month is the bound's month.
		if ((iMin != null) && 
			(iMonth == iMin.get(Calendar.MONTH)) && 
			(iYear == iMin.get(Calendar.YEAR))) {
			iBPrevMonth.setEnabled(false);
		}
		if ((iMax != null) && 
			(iMonth == iMax.get(Calendar.MONTH)) && 
			(iYear == iMax.get(Calendar.YEAR))) {
			iBNextMonth.setEnabled(false);
		}
	}
	
	
	/**
	 * Add a date button to the calendar
	 * 
	 * @param d		The current date value
	 * @param inMonth	true if the date is in the displayed month
	 */
	private void AddDateButton(DateElement d, boolean inMonth) {
		GregorianCalendar today = new GregorianCalendar(); 
		JButton b = new JButton(String.valueOf(d.GetDayOfMonth()));
		// The selected day is shaded. Days outside the month are greyed unless selected.
		// CompareDate ignores time of day.
		if (d.CompareDate(iCurrentCal)) {
			b.setBackground(java.awt.Color.lightGray);
		}
		else {
			b.setBackground(iCalendarPanel.getBackground());
			if (!inMonth) {
				b.setForeground(java.awt.Color.lightGray);
			}
		}
		// Other buttons get a border in their own background colour, so they take the same space
		// as today's red-bordered one.
		if (d.CompareDate(today)) {
			b.setBorder(BorderFactory.createLineBorder(java.awt.Color.red));
		}
		else {
			b.setBorder(BorderFactory.createLineBorder(b.getBackground()));
		}
		b.addActionListener(iAL);
		// Must stay in the "row_col" form that AL parses.
		b.setActionCommand(d.GetRow() + "_" + d.GetCol());
		b.setContentAreaFilled(false);
		
		if ( !BG_TUtils.RunningOnMacX() ) {
			b.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		
		// Mode 2 disables days before today and mode 1 days after today. The min and max checks
		// apply on top, and any one of them leaves the button disabled.
		if ((iMode == 2) && 
			(d.GetDate().before(today)) && !d.CompareDate(today)) {
			b.setEnabled(false);
		}
		else if ((iMode == 1) && 
				 (d.GetDate().after(today))) {
			b.setEnabled(false);
		}
		if (iMin != null) {
			if (d.GetDate().before(iMin) && !d.CompareDate(iMin)) {
				b.setEnabled(false);
			}
		}
		if (iMax != null) {
			if (d.GetDate().after(iMax)) {
				b.setEnabled(false);
			}
		}
		
		iCalendarPanel.add(b);
	}
	

	
	///////////////////////////////////////////////////////////
	// Date elements
	///////////////////////////////////////////////////////////
	
	
	/**
	 * Datum in the calendar display. 
	 */
	class DateElement { // internal structure to keep track of positions on the calendar.
		/** The date */
		GregorianCalendar iDate;
		/** The row */
		int iRow;
		/** The column */
		int iCol;
		
		/**
		 * Create a new element
		 * 
		 * @param date	The date value
		 * @param row	The row
		 * @param col	The column
		 */
		DateElement(GregorianCalendar date, int row, int col) {
			iDate = (GregorianCalendar)UTL_TObjectCopier.Copy(date);
			iRow = row;
			iCol = col;
		}
		
		
		/**
		 * Determine whether the date is in a certain month
		 * 
		 * @param month		The month to query for
		 * @return		true if the date is in the given month
		 */
		boolean InMonth(int month) {
			// Comparing the month alone is enough because a 42-day grid never holds the same month
			// of two years.
			return (iDate.get(Calendar.MONTH) == month);
		}
		
		
		/**
		 * Determine whether the date is in the next month
		 * 
		 * @param month		The month to compare with
		 * @return		true if the date is in the next month
		 */
		boolean InNextMonth(int month) {
			int m = iDate.get(Calendar.MONTH);
			// December is followed by January of the next year.
			if (month == Calendar.DECEMBER) {
				return (m == Calendar.JANUARY);
			}
			else {
				return (m == (month + 1));
			}
		}
		
		
		/**
		 * Determine whether the date is in the previous month
		 * 
		 * @param month		The month to compare with
		 * @return		true if the date is in the previous month
		 */
		boolean InPreviousMonth(int month) {
			int m = iDate.get(Calendar.MONTH);
			// January is preceded by December of the previous year.
			if (month == Calendar.JANUARY) {
				return (m == Calendar.DECEMBER);
			}
			else {
				return (m == (month - 1));
			}
		}
		
		
		/**
		 * Get the day of month
		 * 
		 * @return		The day of the month
		 */
		int GetDayOfMonth() {
			return iDate.get(Calendar.DAY_OF_MONTH);
		}
		
		
		/**
		 * Get the date value
		 * 
		 * @return 	The date
		 */
		GregorianCalendar GetDate() {
			return iDate;
		}
		
		
		/**
		 * Get the day
		 * 
		 * @return		The day
		 */
		int GetDay() {
			return iDate.get(Calendar.DAY_OF_MONTH);
		}
		
		
		/**
		 * Get the row position in the calendar of this date
		 * 
		 * @return		The row
		 */
		int GetRow() {
			return iRow;
		}
		
		
		/**
		 * Get the column position in the calendar of this date
		 * 
		 * @return		The column
		 */
		int GetCol() {
			return iCol;
		}
		
		
		/**
		 * Checks whether the current date matches another date
		 * 
		 * @param d	The other date to compare
		 * 
		 * @return	true if the current date and the given date are equal
		 */
		private boolean CompareDate(GregorianCalendar d) {
			// Only day, month and year are compared, so times of day never matter here.
			return (iDate.get(Calendar.DAY_OF_MONTH) == d.get(Calendar.DAY_OF_MONTH) &&
					iDate.get(Calendar.MONTH) == d.get(Calendar.MONTH) &&
					iDate.get(Calendar.YEAR) == d.get(Calendar.YEAR));
		}
	}
	
	
	

	
}
