/*
 * Shows a combo box bound to the model's "FileFilter" option, plus a read-only text area that
 * lists the chosen "FileTypes" when the filter is "@FileTypes". update fills the combo on first
 * use through Init1, which asks the file server proxy for supported types and caches the choices
 * statically. Picking an item stores it in the model, and picking "@FileTypes" also opens a
 * file-type dialog and saves the confirmed list. Afterwards update re-syncs the combo and the
 * label.
 */
package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.workflowtasks.general.WF_TSelectFileTypesDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextArea;

class WF_TFilterFTypePanel2 extends JPanel
{
	static
	{
		// Registers the localization database when the class initializes, before any Loc.translate
		// call made here.
		Loc.addDatabase( "workflowtasks" );
	}

	/**
	 * Constructs a WF_TFilterFTypePanel2 instance which uses aModel, as underlying data model.
	 * @param aModel WF_TOptionsModel
	 */
	WF_TFilterFTypePanel2( WF_TOptionsModel aModel )
	{
		super( new GridBagLayout() );
		iModel = aModel;
		iCombo = new TGC_TComboBox( aModel, "FileFilter", new Vector( 1 ),
				new String[ 0 ] );

		iLFileTypesSelected = new JTextArea();
		iLFileTypesSelected.setBackground( getBackground() );
		iLFileTypesSelected.setEditable( false );
		iLFileTypesSelected.setBorder( null );
		iLFileTypesSelected.setWrapStyleWord( true );
		iLFileTypesSelected.setLineWrap( true );

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.gridx = 0;
		add( iCombo, c );

		// c is reused, so weightx 1 and WEST carry over to the text area; gridx 2 leaves column 1
		// empty, and only the text area gets the 6-pixel left gap and horizontal fill.
		c.insets.left = 6;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 2;
		add( iLFileTypesSelected, c );
	}

	void update()
	{
		// The listener is detached during the refresh and reattached at the end, so events fired
		// meanwhile never reach AL and it stays registered only once.
		if ( iAL != null )
			iCombo.removeActionListener( iAL );
		// The combo starts with an empty Vector of choices, so a size of 0 or 1 means the real
		// list has not been loaded yet.
		if ( ( (Vector)( iCombo.GetChoices()[ 0 ] ) ).size() <= 1 )
		{
			Init1();
		}
		iCombo.update();
		RecallFTypes();
		if ( iAL == null )
			iAL = new AL();
		iCombo.addActionListener( iAL );
	}

	/**
	 * Retrieve the previously selected file types list from the model and display the corresponding label
	 */
	private void RecallFTypes()
	{
		// The label is visible only for "@FileTypes"; otherwise it is hidden and keeps its old
		// text.
		boolean vis =
			"@FileTypes".equals( iModel.getOption( "FileFilter" ) );

		if ( vis )
		{
			Vector ft =
				(Vector)iModel.getOption( "FileTypes" );
			iLFileTypesSelected.setText( FileTypes2String( ft ) );
		}
		iLFileTypesSelected.setVisible( vis );
	}

	private class AL implements ActionListener
	{
		public void actionPerformed( ActionEvent aEvent )
		{
			Object o = iCombo.getSelectedItem();
			iModel.setOption( "FileFilter", o );
			if ( "@FileTypes".equals( o ) )
			{
				FS_TProxy sp = iModel.GetProxyProvider().GetFileServerProxy();
				// The dialog needs an owning window; if the panel sits in neither a Dialog nor a
				// Frame, no dialog opens and the types stay unchanged.
				Window aComp = BGUtilities.WindowForComponent( WF_TFilterFTypePanel2.this );
				WF_TSelectFileTypesDialog dialog =
					null;
				if ( aComp instanceof Dialog )
					dialog =
						new WF_TSelectFileTypesDialog(
								(Dialog)aComp, sp );
				else if ( aComp instanceof Frame )
					dialog =
						new WF_TSelectFileTypesDialog(
								(Frame)aComp, sp );
				if ( dialog != null )
				{

					if ( iModel.containsOption( "FileTypes" ) )
						dialog.SetFileTypes( (Vector)iModel.getOption( "FileTypes" ) );
					// A copy of the dialog's list is stored only when ShowDialog returns true;
					// otherwise the model keeps its earlier FileTypes.
					if ( dialog.ShowDialog() )
					{
						Vector fts =
							new Vector( dialog.GetFileTypes() );
						iModel.setOption( "FileTypes", fts );
					}
				}
			}
			WF_TFilterFTypePanel2.this.update();
		}
	}

	private void Init1()
	{
		Vector choices = null;
		String[] choicesLoc = null;

		if ( sChoices == null )
		{
			String[][] doctypes = null;
			BG_TList lfts = null;
			try
			{
				FS_TProxy fp = iModel.GetProxyProvider().GetFileServerProxy();
				// Any failure leaves an empty list, so only "@any" and "@FileTypes" are built, and
				// those two are then cached.
				lfts = fp.SupportedFileTypes();
			}
			catch ( Throwable t )
			{
				lfts = new BG_TList();
				t.printStackTrace();
			}

			{
				doctypes = new String[ lfts.size() ][ 2 ];
				int j = 0;
				for ( Enumeration i = lfts.elements(); i.hasMoreElements(); )
				{
					final String lft = (String)i.nextElement();
					String[] doctype = {
							lft, Loc.translate( "applications.filetypes." + lft ) };
					doctypes[ j++ ] = doctype;
				}

				// sort by localized name
				Arrays.sort( doctypes, new TComp1() );
			}
			// choices and choicesLoc are parallel arrays, so index k holds an option value and its
			// display text; for example, types A and B localized as "Zeta" and "Alpha" give the
			// values [@any, @FileTypes, B, A].
			choices = new Vector( doctypes.length + 3 );
			choices.addElement( "@any" );
			choices.addElement( "@FileTypes" );
			choicesLoc = new String[ doctypes.length + 2 ];
			int k = 0;
			choicesLoc[ k++ ] = Loc.translate( "fft.any" );
			choicesLoc[ k++ ] = Loc.translate( "fft.sel" );

			for ( int i = 0; i < doctypes.length; i++ )
			{
				choices.addElement( doctypes[ i ][ 0 ] );
				choicesLoc[ k++ ] = doctypes[ i ][ 1 ];
			}
			sChoices = choices;
			sChoicesLoc = choicesLoc;
		}
		else
		{
			choices = sChoices;
			choicesLoc = sChoicesLoc;
		}
		iCombo.SetChoices( choices, choicesLoc );
	}

	private static String FileTypes2String( Vector aFTypes )
	{
		// null gives ""; ["a","b"] gives "(a, b)"; an empty Vector gives "()".
		String ret = "";
		if ( aFTypes != null )
		{
			StringBuffer b = new StringBuffer( "(" );
			Iterator iter = aFTypes.iterator();
			while ( iter.hasNext() )
			{
				b.append( (String)iter.next() );
				if ( iter.hasNext() )
					b.append( ", " );
			}
			b.append( ")" );
			ret = b.toString();
		}
		return ret;
	}

	private static class TComp1 implements Comparator
	{
		public boolean equals( Object o )
		{
			if ( o == null )
				return false;
			return o instanceof TComp1;
		}

		public int compare( Object arg0, Object arg1 )
		{
			// Orders rows by the localized name at index 1 using String.compareTo, so the order is
			// case-sensitive and not locale-aware.
			return ( (String[])arg0 )[ 1 ].compareTo( ( (String[])arg1 )[ 1 ] );
		}
	}

	private WF_TOptionsModel iModel;
	private TGC_TComboBox iCombo;
	private JTextArea iLFileTypesSelected;
	/**
	 * Shared by every panel; null until the first Init1, then reused without asking the server
	 * again.
	 */
	private static Vector sChoices = null;
	private static String[] sChoicesLoc = null;
	private ActionListener iAL;
}
