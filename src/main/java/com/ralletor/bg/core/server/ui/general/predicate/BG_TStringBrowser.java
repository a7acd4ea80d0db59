/*
 * A modal dialog that lists the given strings in a single titled column and lets the user select
 * several rows, including rows that are not next to each other. The constructor sets up the table,
 * fills it and centres the dialog. After the dialog closes, getStrings returns the selected
 * strings as an array.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ListSelectionModel;

public class BG_TStringBrowser  extends BG_TTableSelectionDialog<String>
{
	public BG_TStringBrowser( Window owner, String message, String columnTitle, String[] items )
	{
		// Passes one column title and one default formatter, so the table has a single column.
		super( owner, Collections.singletonList( columnTitle ), Collections.singletonList( new BG_TDefaultFormatter() ) );
		setModal( true );
		setTitle( Loc.translate( "applications.title.SELECT" ) );
		setMessage( message );
		setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		setValues( Arrays.asList( items ) );
		pack();
		// A null argument centres the dialog on the screen.
		setLocationRelativeTo( null );
	}

	//---------------------------------------------------------------------

	public void setSelectionMode( int selectionMode )
	{
		getTable().setSelectionMode( selectionMode );
	}

	//----------------------------------------------------------------------

	public String[] getStrings()
	{
		List<String> selectedValues = getSelectedValues();
		// Null from getSelectedValues is returned as null instead of an empty array.
		if (selectedValues == null) return null;
		String[] array = new String[ selectedValues.size() ];
		selectedValues.toArray( array );
		return array;
	}

}
