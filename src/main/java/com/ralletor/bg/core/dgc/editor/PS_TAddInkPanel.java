/*
 * Lets the user pick an ink book from one combo box and an ink name from a second, editable one
 * whose entries are reloaded each time the book changes. GUI book names are translated through the
 * proxy's handle into BG book names before inks are listed or looked up. A typed ink name is
 * normalised through abbreviation and name lookups, then matched against the list. Each change
 * fires an "ink" property change, and the proxy turns the final book and ink pair into an ink.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;

class PS_TAddInkPanel extends JPanel
{
	private PS_TCMSProxy mCMSProxy;

	private JComboBox mInkBooksCombo;
	private JComboBox mInksCombo;

	public PS_TAddInkPanel( PS_TCMSProxy cmsProxy )
	{
		super( new GridBagLayout() );

		mCMSProxy = cmsProxy;
		JLabel inkBooksLabel = new JLabel( "Ink Book:", new BG_TImageIcon("inkbooks.png"), SwingConstants.LEADING );
		JLabel inksLabel = new JLabel( "Ink Name:", new BG_TImageIcon("inksnames.png"), SwingConstants.LEADING );

		Vector inkBooks = new Vector();
		try
		{
			// If this call throws, the vector stays empty and the book combo starts with no
			// entries.
			inkBooks = mCMSProxy.getHandle().GetListOfBooks();
		}
		catch ( Exception e ) {} 
		// The "process" entry is dropped so it is not offered as a choice.
		inkBooks.remove( "process" );

		mInkBooksCombo = new JComboBox( inkBooks );
		// The prototype value only sets the preferred width; it is never added as an entry.
		mInkBooksCombo.setPrototypeDisplayValue( "XXXXXXXXXXXXXXXXXX" );
		mInkBooksCombo.setEditable( false );
		mInkBooksCombo.addActionListener( new InkBookListener() );
		mInkBooksCombo.setRenderer( new MarginizedListCellRenderer() );

		mInksCombo = new JComboBox();
		mInksCombo.setPrototypeDisplayValue( "XXXXXXXXXXXXXXXXXX" );
		// Editable so an ink name can be typed instead of picked from the list.
		mInksCombo.setEditable( true );
		mInksCombo.setEditor( new MarginizedComboBoxEditor() );
		mInksCombo.addActionListener( new InkListener() );
		mInksCombo.setRenderer( new MarginizedListCellRenderer() );

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0,0,0,0);
		add( inkBooksLabel, gbc );

		gbc.gridx++;
		gbc.weightx = 10.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0,5,0,0);
		add( mInkBooksCombo, gbc );

		gbc.gridy++; gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(10,0,0,0);
		add( inksLabel, gbc );

		gbc.gridx++;
		gbc.weightx = 10.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(10,5,0,0);
		add( mInksCombo, gbc );

		// Fills the ink combo for whichever book the book combo selected first, so both lists are
		// populated when construction ends.
		inkBookNameChanged();
	}

	public boolean isInkBookInList( String inkBook )
	{
		// The comparison ignores case, so "abc" matches a listed "ABC".
		DefaultComboBoxModel model = (DefaultComboBoxModel)mInkBooksCombo.getModel();
		for ( int i=0; i<model.getSize(); i++ )
		{
			if ( ((String)model.getElementAt( i )).equalsIgnoreCase( inkBook ) )
				return true;
		}
		return false;
	}

	public PSC_TInk getSelectedInk()
	{
		String gui_book_name = (String)mInkBooksCombo.getSelectedItem();
		String gui_inkname = (String)mInksCombo.getSelectedItem();

		// Passes the GUI names unchanged; no BG-name translation happens here.
		return mCMSProxy.createInk( gui_book_name, gui_inkname );
	}

	private class MarginizedListCellRenderer extends DefaultListCellRenderer
	{
    @Override
    public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// The super call resets the border on each call, so wrapping it again does not stack
			// padding across renders.
			super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
      // Adds two pixels of left padding inside the existing border.
      setBorder ( new CompoundBorder ( getBorder(), new EmptyBorder ( 0, 2, 0, 0 ) ) );
			return this;
		}
	}

	private class MarginizedComboBoxEditor extends BasicComboBoxEditor
	{
		public MarginizedComboBoxEditor()
		{
		  JTextField field = new JTextField();
      field.setBorder( new EmptyBorder ( 0, 3, 0, 0 ) );
		  // Replaces the inherited text field so typed text starts three pixels in from the left
		  // edge.
		  editor = field;
		}
	}

	private class InkBookListener implements ActionListener
	{
    @Override
    public void actionPerformed ( ActionEvent e)
		{
			inkBookNameChanged();
		}
	}

	/**
	 * Reacts only to action events from the ink combo, choosing what to do by the action command.
	 */
	private class InkListener implements ActionListener
	{
    @Override
    public void actionPerformed ( ActionEvent e)
		{
			// Edits are only validated once the selection actually changes
			if ("comboBoxEdited".equals(e.getActionCommand()))
			{
			}
			else if ("comboBoxChanged".equals(e.getActionCommand()))
				inkNameChanged();
		}
	}

	private void inkBookNameChanged()
	{
		String inkBook = (String)mInkBooksCombo.getSelectedItem();

		String bgBook = inkBook;
		// If the translation throws, the GUI name itself is used as the BG name.
		try { bgBook = mCMSProxy.getHandle().GUINameToBGNameOfBook( inkBook ); } catch( Exception ex ) { ex.printStackTrace(); }
		
		// We need to check the given ink with the current book.
		// Therefore we need the Ink Names, to fill the ink combobox
		// with the name.
		Vector inks = new Vector();

		// Only search for ink names when the book actually is in the
		// ink class list.
		if ( mCMSProxy.isRegisteredInkBook( inkBook ) )
		{
			// The lookup uses the BG name while the registration check above uses the GUI name; a
			// failing lookup leaves the ink list empty.
			try { inks = mCMSProxy.getHandle().GetListOfInks( bgBook ); } catch ( Exception e ) { e.printStackTrace(); }
		}
		else
		{
			// An unregistered book gets a single placeholder entry instead of real ink names.
			inks = new Vector( 1 );
			inks.addElement( new String("<unregistered inkbook>") );
		}
		// A fresh model replaces the old one, so no entries from the previous book remain.
		mInksCombo.setModel( new DefaultComboBoxModel( inks ) );	
		
		// The old and new values differ, so the property change is always delivered to listeners.
		firePropertyChange("ink", "", "gmg");
	}

	private void inkNameChanged()
	{
		String gui_book_name = (String)mInkBooksCombo.getSelectedItem();
		String bg_book_name = gui_book_name;
		// Same fallback as when the book changes: a failed translation keeps the GUI name.
		try { bg_book_name = mCMSProxy.getHandle().GUINameToBGNameOfBook( gui_book_name ); } catch( Exception ex ) { ex.printStackTrace(); }
		
		String newInkName = (String)mInksCombo.getSelectedItem(); 
		DefaultComboBoxModel model = (DefaultComboBoxModel)mInksCombo.getModel();
		// An empty name is rejected: an error is shown, the first list entry is reselected when
		// one exists, and no further checks run.
		if ( newInkName.equalsIgnoreCase( "" ) )
		{
			Msg.error ( this, "You must type an inkname or select one from the list" );
			if ( model.getSize() > 0 )
				mInksCombo.setSelectedIndex ( 0 );
			return;
		}

		boolean existingInk = false;
		// Only a registered book triggers the lookups; otherwise existingInk stays false and only
		// a warning follows.
		boolean existingInkbook = mCMSProxy.isRegisteredInkBook( gui_book_name );
		if ( existingInkbook )
		{
			// Maybe the given inkname is an old inkname (a so-called abbreviation)...
			// We try to find a match in the current TIDB...
			try
			{
				// Maybe the given ink name is a disguised abbreviation
				// so first convert it to a BG Name
				String bgInkName = mCMSProxy.getHandle().TIDB_AbbreviationToBGNameOfInk( bg_book_name, newInkName );
				// A null or empty result means no abbreviation matched; either way a BG name is
				// mapped to a GUI name before matching.
				if ( bgInkName == null || bgInkName.equals( "" ) )
					// ... it probably was a good BG ink name already
					newInkName = mCMSProxy.getHandle().TIDB_BGNameToGUINameOfInk( bg_book_name, newInkName );
				else
					// The inkname is indeed a disguised abbreviation.
					// We must convert the returned bg name to a gui name
					newInkName = mCMSProxy.getHandle().TIDB_BGNameToGUINameOfInk( bg_book_name, bgInkName );

				// Check whether the given inkname is in the ink combo list
				int index = -1;
				// The search ignores case. For example, if conversion gives "red 032" and the list
				// holds "Red 032" at index 0, index becomes 0 and that list entry is selected.
				for ( int i=0; i<model.getSize(); i++ )
				{
					if ( newInkName.equalsIgnoreCase( (String)model.getElementAt( i ) ) )
					{
						index = i;
						break;
					}
				}
				// get the inkname from the combos' list, to make sure that they match
				if ( index > -1 )
				{
					existingInk = true;
					mInksCombo.setSelectedIndex ( index );
				}
			}
			catch( Exception ex ) { ex.printStackTrace(); }
		}

		// A lookup that threw leaves existingInk false, so the not-found error is shown.
		if ( !existingInkbook )
		{
			// For an unregistered book no conversion ran, so the warning shows the name as typed.
			Msg.warning ( this, "The ink book \"" + gui_book_name + "\" is an unregistered Ink Book containing ink name \"" + newInkName + "\"" );
		}
		else if ( !existingInk )
			Msg.error ( this, "The \"" + gui_book_name + "\" inkbook does not contain an ink with name \"" + newInkName + "\"" );

		// Fires after an error or warning too; only the empty-name case returns before reaching
		// it.
		firePropertyChange("ink", "", "nbxm");
	}
}
