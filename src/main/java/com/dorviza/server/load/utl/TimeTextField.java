/*
 * Provides an editable combo box of times of day, prefilled with the 48 half-hour steps from
 * midnight in the locale's short time format. getTime parses the typed or chosen text, trying
 * several DateFormat styles in turn. updateTime stores that result and fires a "time" property
 * change; it is triggered by actions, by permanent focus loss and by setTime. Focus listeners and
 * focus-owner checks also cover the editor and the renderer.
 */
package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.ui.general.BG_TComboBoxEditor;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JComboBox;

/**
	implement a combo-box with default-times
	(full and half hours) in it

*/
public class TimeTextField extends JComboBox {

    private static int[] sStyles = new int[] {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL, DateFormat.DEFAULT};
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, added to every parsed time.
     */
    private static long sBG_TTimeWorkAround = 24L * 60L * 60L * 1000L;

    private BG_TComboBoxRenderer iRenderer;
    private BG_TComboBoxEditor iEditor;
	private Date iTime;

	public TimeTextField() {
		super(CreateContentsVector());
		this.setEditable(true);
		iRenderer = new BG_TComboBoxRenderer();
		iEditor = new BG_TComboBoxEditor();
		this.setEditor(iEditor);
		// Sizes the combo box from the Prototype text instead of measuring every item.
		this.setPrototypeDisplayValue(new Prototype());
		this.setRenderer(iRenderer);
		// Starts with no selection, so getTime returns null until a time is chosen or typed.
		this.setSelectedItem(null);
        this.addFocusListener(new FocusHandler());
        this.addActionListener(new ActionHandler());
	}

	private static Vector CreateContentsVector() {
		// fill combo-box with default-times
		GregorianCalendar pCal = new GregorianCalendar();
		pCal.set(Calendar.HOUR_OF_DAY, 0);
		pCal.set(Calendar.MINUTE, 0);
		pCal.set(Calendar.SECOND, 0);
		pCal.set(Calendar.MILLISECOND, 0);
		DateFormat pDf = DateFormat.getTimeInstance(DateFormat.SHORT);
		Vector pVctr = new Vector(50);
		synchronized ( pVctr ) {
			// 48 steps of 30 minutes cover 00:00 through 23:30.
			for ( int i = 0; i < 48; i++ ) {
				pVctr.addElement(pDf.format(pCal.getTime()));
				pCal.add(Calendar.MINUTE, 30);
			}
		}
		return(pVctr);
	}

	/**
	 * iEditor and iRenderer are null until the constructor assigns them, so these checks guard
	 * calls made before then; listeners added afterwards also reach the editor and the renderer.
	 */
	public void addFocusListener(FocusListener l) {
		super.addFocusListener(l);
		if ( iEditor != null ) {
			iEditor.addFocusListener(l);
		}
		if ( iRenderer != null ) {
			iRenderer.addFocusListener(l);
		}
	}

	public void removeFocusListener(FocusListener l) {
		super.removeFocusListener(l);
		if ( iEditor != null ) {
			iEditor.removeFocusListener(l);
		}
		if ( iRenderer != null ) {
			iRenderer.removeFocusListener(l);
		}
	}

	public boolean isFocusOwner() {
		boolean pRc = super.isFocusOwner();
		if ( iEditor != null ) {
			if ( iEditor.isFocusOwner() ) {
				pRc = true;
			}
		}
		if ( iRenderer != null ) {
			if ( iRenderer.isFocusOwner() ) {
				pRc = true;
			}
		}
		return(pRc);
	}

	public Date getTime() throws ParseException {
		String pS = (String) this.getSelectedItem();

		// Styles are tried in sStyles order: i is incremented before each attempt, so after SHORT
		// fails sStyles[1] is used, and after the fifth failure i equals 5 and the last
		// ParseException is thrown. Null or empty text yields null.
		if ( (pS != null) && !pS.equals("") ) {
			int pSty = sStyles[0];
			for ( int i = 0; ; ) {
        i++;
        try {
          DateFormat pF = DateFormat.getTimeInstance(pSty);
          Date pD = pF.parse(pS);
          // work-around for BG_TTime
					pD.setTime(sBG_TTimeWorkAround + pD.getTime());
					return(pD);
        }
        catch ( ParseException Ex ) {
          if ( i < sStyles.length ) {
            pSty = sStyles[i];
          }
          else {
            throw Ex;
          }
        }
			}
		}
		return(null);
	}

	public void setTime(Date pDate) {
		if ( pDate == null ) {
			this.setSelectedItem(null);
		}
		else {
			DateFormat pF = DateFormat.getTimeInstance(DateFormat.SHORT);
			// Formatted in SHORT style, the first style getTime tries.
			this.setSelectedItem(pF.format(pDate));
		}
		this.updateTime();
	}

	private void updateTime() {
		Date pOld = iTime;
		Date pNew = null;
		try {
			pNew = getTime();
		}
		catch ( ParseException Ex ) {
			Ex.printStackTrace();
		}
		iTime = pNew;
		// A parse failure prints the trace and leaves iTime null; the event is not fired when old
		// and new are equal non-null dates.
		this.firePropertyChange("time", pOld, pNew);
	}

	private class Prototype {

		Prototype() {
			super();
		}

		public String toString() {
			String pS = "";
			GregorianCalendar pCal = new GregorianCalendar();
			pCal.set(Calendar.HOUR_OF_DAY, 11);
			pCal.set(Calendar.MINUTE, 0);
			pCal.set(Calendar.SECOND, 0);
			// 11:00 in the default time style plus three spaces sets the sizing width.
			pS = DateFormat.getTimeInstance().format(pCal.getTime()) + "   ";
			return(pS);
		}
	}

	private class FocusHandler implements FocusListener {

		public void focusGained(FocusEvent pEv) {
		}

		public void focusLost(FocusEvent pEv) {
			// Temporary focus loss, such as switching windows, does not update the time.
			if ( !pEv.isTemporary() ) {
				updateTime();
			}
		}

	}

	private class ActionHandler implements ActionListener {

		public void actionPerformed(ActionEvent pEv) {
			updateTime();
		}

	}


}
