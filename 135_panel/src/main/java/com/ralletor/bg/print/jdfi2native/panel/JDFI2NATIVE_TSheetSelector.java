package com.ralletor.bg.print.jdfi2native.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

//	this panel lets the user select the front and back sheet ranges
//	(all sheets or a range) and stores them in the given options.

public class JDFI2NATIVE_TSheetSelector extends JPanel
{
	private static final String OPTION_SHEETS_FRONT		= "Sheets.Front";
	private static final String OPTION_SHEETS_BACK		= "Sheets.Back";
	private static final String OPTION_SHEETS_RANGE_FRONT	= "Sheets.Range.Front";
	private static final String OPTION_SHEETS_RANGE_BACK	= "Sheets.Range.Back";
	private static final String LOC_SHEETS_ALL		= "jdfi2native." + "sheets.all";
	private static final String LOC_SHEETS_RANGE		= "jdfi2native." + "sheets.range";
	private static final String LOC_SHEETS_FRONT		= "jdfi2native." + "sheets.title.front";
	private static final String LOC_SHEETS_BACK		= "jdfi2native." + "sheets.title.back";

	//	GUI members
	protected TRangeField iRangeFieldSheetsFront;
	protected TRangeField iRangeFieldSheetsBack;
	//	non GUI members
	protected TGF_IOptions iOptions;
	//	SheetsRangeField listeners
	SheetsRadioBtnsListener iSheetsRadioBtnsListener = new
		SheetsRadioBtnsListener ();
	/**
	 * Both range fields share this listener, and it cannot tell them apart, so it rewrites both
	 * range strings.
	 */
	SheetsEditFieldListener iSheetsEditFieldListener = new SheetsEditFieldListener ();

	public JDFI2NATIVE_TSheetSelector (TGF_IOptions o)
	{
		//	set the options to be displayed int this view
		iOptions 	= o;

		//	Sheets front/back
		Loc.addDatabase ("jdfi2native");
		// The jdfi2native localization database is added before the range fields are built, since
		// their constructors translate these label keys.
		iRangeFieldSheetsFront 	= new TRangeField (LOC_SHEETS_ALL, LOC_SHEETS_RANGE, LOC_SHEETS_FRONT);
		iRangeFieldSheetsBack	= new TRangeField (LOC_SHEETS_ALL, LOC_SHEETS_RANGE, LOC_SHEETS_BACK);
		iRangeFieldSheetsFront.setEditListener (iSheetsEditFieldListener);
		iRangeFieldSheetsFront.setRadioBtnsListener (iSheetsRadioBtnsListener);
		iRangeFieldSheetsBack.setEditListener (iSheetsEditFieldListener);
		iRangeFieldSheetsBack.setRadioBtnsListener (iSheetsRadioBtnsListener);

		BG_TGridPanel gridPanel = new BG_TGridPanel(17, 1,false);
		gridPanel.add(0,0,iRangeFieldSheetsFront, 17, 1);
		gridPanel.add(1,0,iRangeFieldSheetsBack, 17, 1);
		this.add(gridPanel);
	}

	public void update ()
	{
		BG_TUInt32 v;
		String str;

 		//	Sheets front
		v = (BG_TUInt32) iOptions.getOption (OPTION_SHEETS_FRONT);
		str = (String) iOptions.getOption (OPTION_SHEETS_RANGE_FRONT);
		// A missing option is shown as "all"; only 1 selects the range, and any other value also
		// means "all".
		iRangeFieldSheetsFront.setValue ((v == null) ? 0 : v.intValue());
		// The range text is loaded even when "all" is selected, so it is still there if the user
		// switches to range.
		iRangeFieldSheetsFront.setValue (str);

		//	Sheets back
		v = (BG_TUInt32) iOptions.getOption (OPTION_SHEETS_BACK);
		str = (String) iOptions.getOption (OPTION_SHEETS_RANGE_BACK);
		iRangeFieldSheetsBack.setValue ((v == null) ?  0 : v.intValue());
		iRangeFieldSheetsBack.setValue (str);
	}

	/**
	 * Sheets.Front and Sheets.Back are written only when a radio button is clicked, because
	 * setSelected in update fires no action event.
	 */
	public void launch ()
	{
		//	just set/use range strings, others are set by the listeners
		iOptions.setOption (OPTION_SHEETS_RANGE_FRONT, iRangeFieldSheetsFront.getTxtValue());
		iOptions.setOption (OPTION_SHEETS_RANGE_BACK, iRangeFieldSheetsBack.getTxtValue());
	}

	//##########################################################################
	//
	//	interne Klasen
	//
	//	this class is used as radio button selection listener
	private class SheetsRadioBtnsListener implements ActionListener
	{
		//	action performed
		//
		public void actionPerformed (ActionEvent e)
		{
			System.out.println ("JDFI2NATIVE_TOptionsPanel::SheetsRadioBtnsListener");

			Object source = e.getSource();
			// Comparing by identity works because TRangeField re-sends radio events with itself as
			// the source.
			if (source == iRangeFieldSheetsFront)
			{
				System.out.println ("*****Source is iRangeFieldSheetsFront");
				// Stores BG_TUInt32 1 for range or 0 for all, the same type update casts back.
				iOptions.setOption (OPTION_SHEETS_FRONT, iRangeFieldSheetsFront.getValue());
			}
			else if (source == iRangeFieldSheetsBack)
			{
				System.out.println ("*****Source is iRangeFieldSheetsBack");
				iOptions.setOption (OPTION_SHEETS_BACK, iRangeFieldSheetsBack.getValue());
			}
		}
	}

	//	this class is used as edit field change listener
	private class SheetsEditFieldListener implements CaretListener
	{
		//	text of edit field has changed
		//
		public void caretUpdate(CaretEvent e)
		{
			System.out.println ("JDFI2NATIVE_TOptionsPanel::SheetsEditFieldListener");
			// Runs on every caret move in either field, including plain cursor movement, so both
			// strings are written each time.
			iOptions.setOption (OPTION_SHEETS_RANGE_FRONT, iRangeFieldSheetsFront.getTxtValue());
			iOptions.setOption (OPTION_SHEETS_RANGE_BACK, iRangeFieldSheetsBack.getTxtValue());
		}
	}

	//	edit field of a range field
	//	this edit field accepts only digits, ',' and '-' (range)
	protected class TRangeTextField extends JTextField
	{
		private RangeTextWatcher iRangeTextWatcher = new RangeTextWatcher ();
		private RangeKeyListener iRangeKeyListener = new RangeKeyListener ();

		//	Range Feld
		//
		TRangeTextField()
		{
			// 20 columns sets only the preferred width; the text length is not limited.
			super (20);
			addActionListener (iRangeTextWatcher);
			addFocusListener (iRangeTextWatcher);
			addKeyListener (iRangeKeyListener);
		}
		//	Range Feld
		//
		public void setValue (String value)
		{
			setText (value);
		}

		//#####
		// implementation of text field listener
		//
		//#####
		// watching actions inside edit field
		//
		private class RangeTextWatcher implements FocusListener, ActionListener
		{
			private Hashtable iH;

			RangeTextWatcher ()
			{
				iH = new Hashtable (1);
				iH.put ("Info", "");
			}

			public void focusLost(FocusEvent e)
			{
			}

			public void focusGained(FocusEvent e)
			{
			}

			public void actionPerformed(ActionEvent e)
			{
			}
		}

		// key
		//
		private class RangeKeyListener implements KeyListener
		{
			// do not process any key passed..
			//
			public void keyPressed(KeyEvent e)
			{
			}

			// do not process any key passed..
			//
			public void keyReleased(KeyEvent e)
			{
			}

			// process key after it was typed
			// Sort out all characters that are not digits, ',' or '-' - ignore them.
			public void keyTyped( KeyEvent e )
			{
				// Only typed characters are filtered. Any other character is replaced by 0 so
				// nothing is inserted. Pasted text and values set through setValue are not
				// checked, and range syntax such as order or repeated '-' is never validated.
				char eingabe = e.getKeyChar();

				// Digits are always OK
				if ( eingabe >= '0' && eingabe <= '9')            return;

				// A ',' or '-' is always OK
				if ( eingabe == ','		) 		return;
				if ( eingabe == '-'		) 		return;

				// Other characters are an error => mute them
				e.setKeyChar( (char)0 );
			}
		}
	}

	//	view implementation of a range field (ALL/RANGE)
	//
	protected class TRangeField extends JPanel
	{
		//	GUI members
		protected JRadioButton iRadioBtnAll;
		protected JRadioButton iRadioBtnRange;
		protected TRangeTextField iRangeTxtFieldRange;
		//	Listener members
		private ActionListener iRadioBtnExportListener = null;
		private CaretListener iEditExportListener = null;
		//	radio button listener
		RangeActionListener iRangeActionListener = new RangeActionListener ();
		RangeCaretListener iRangeCaretListener = new RangeCaretListener ();

		//	Constructor
		//
		public TRangeField (String labelAll, String labelRange, String label)
		{
			super (new BorderLayout (2, 2));
			setBorder (new TitledBorder (" " + Loc.translate (label) + " "));
			{
				//	build radio box panel
				iRadioBtnAll = new JRadioButton (Loc.translate (labelAll));
				iRadioBtnRange = new JRadioButton (Loc.translate (labelRange));
				iRangeTxtFieldRange = new TRangeTextField ();
				//	add Listeners to implement syncronisation
				iRadioBtnAll.addActionListener (iRangeActionListener);
				iRadioBtnRange.addActionListener (iRangeActionListener);
				iRangeTxtFieldRange.addCaretListener (iRangeCaretListener);
				//	component panel
				ButtonGroup  	btnGroup = new ButtonGroup ();
				// The group keeps at most one button selected; until setValue is called neither
				// is, and getValue then returns 0.
				btnGroup.add (iRadioBtnAll);
				btnGroup.add (iRadioBtnRange);
				//
				JPanel radioBtnPanel = new JPanel (new GridLayout (2, 1, 2, 2));
				{
					radioBtnPanel.add (iRadioBtnAll);
					radioBtnPanel.add (iRadioBtnRange);
				}
				add (radioBtnPanel, BorderLayout.NORTH);
			}

			{
				//	build panel for the range edit field
				JPanel cbSubPanel = new JPanel (new BorderLayout (2, 2));
				{
					JPanel editPanel = new JPanel (new FlowLayout (FlowLayout.LEFT, 2, 2));
					{
						JPanel space = new JPanel ();
						// The 15x15 empty panel indents the text field under the radio buttons.
						space.setPreferredSize (new Dimension(15,15));
						editPanel.add (space);
						editPanel.add (iRangeTxtFieldRange);
					}
					cbSubPanel.add (editPanel, BorderLayout.NORTH);
				}
				add (cbSubPanel, BorderLayout.CENTER);
			}
		}

		//	Set the value of the UI object
		//
		public void setValue (String value)
		{
			iRangeTxtFieldRange.setValue (value);
		}

		public void setValue (int value)
		{
			// Only 1 selects the range and enables the text field; every other value selects "all"
			// and disables it.
			if (value == 1 )
			{
				iRadioBtnRange.setSelected (true);
				iRangeTxtFieldRange.setEnabled (true);
			}
			else
			{
				iRadioBtnAll.setSelected (true);
				iRangeTxtFieldRange.setEnabled (false);
			}
		}

		//	Get the value displyed in the UI object
		//
		public Number getValue ()
		{
			if (iRadioBtnRange.isSelected ())
				return new BG_TUInt32 (1L);
			else
				return new BG_TUInt32 (0L);
		}

		//	Get the value displyed in the UI object
		//
		public String getTxtValue ()
		{
			return iRangeTxtFieldRange.getText();
		}

		//	method to set publish action Listener
		//
		public void setEditListener (CaretListener l)
		{
			// Only one listener is kept; a second call replaces the first.
			iEditExportListener = l;
		}

		public void setRadioBtnsListener (ActionListener l)
		{
			iRadioBtnExportListener = l;
		}

		private class RangeActionListener implements ActionListener
		{
			//	implementation of ActionListener interface of sublistener
			//
			public void actionPerformed (ActionEvent e)
			{
				System.out.println ("TRangeField::RangeActionListener");

				// The outer listener is notified before the text field is enabled or disabled.
				if (iRadioBtnExportListener != null)
				{
					//	redirect action events from this object
					iRadioBtnExportListener.actionPerformed
					(
						new ActionEvent ( TRangeField.this,
							ActionEvent.ACTION_PERFORMED,
							e.getActionCommand (),
							e.getModifiers()
						)
					);
				}
				//	processing of RadioButton
				Object source = e.getSource();
				if (source == iRadioBtnAll)
					iRangeTxtFieldRange.setEnabled (false);
				else if (source == iRadioBtnRange)
					iRangeTxtFieldRange.setEnabled (true);
			}
		}

		private class RangeCaretListener implements CaretListener
		{
			//	implementation of CaretListener interface of sublistener
			//
			public void caretUpdate(CaretEvent e)
			{
				System.out.println ("TRangeField::RangeCaretListener");

				if (iEditExportListener != null)
				{
					//	redirect caret events from this object
					iEditExportListener.caretUpdate(e);
				}
			}
		}
	}
}

// EOF
