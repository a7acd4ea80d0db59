package com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.ui.customer.CU_TNewCustDlg;
import com.ralletor.bg.core.server.ui.customer.CU_TTable;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is the customer tab in the SmartLocation dialog showing a table of
 * customers whose properties can be edited
 */
public abstract class SL_TCustomerTab extends BG_TPageBox implements BG_IFreeable
{

	/**
	 * Registers the customer localisation database once, at class load, before any instance is
	 * built.
	 */
	static
	{
		Loc.addDatabase("customer");
	}


	// Instance variables
	protected CU_TTable iTable;
	protected String iHost;

	private JButton iBProps;

	private ActionHandler iAL;
	private ListSelectionHandler iLSL;


	/**
	 * Creates the instance with all its contents
	 * @param pHost Name of host to show customers from
	 */
	public SL_TCustomerTab(String pHost)
	{
		// iHost is assigned before getCustomerTable() and getInfo() are called, so implementations
		// may read it. Subclass fields are not yet initialised at that point.
		setOpaque( false );
		// Set the host to browse customers from
		iHost = pHost;

		// Create the table and initialise it
		iTable = getCustomerTable();
		JScrollPane scrollPane = new BG_TScrollPane( iTable );
		// Both the pane and its viewport take the table colour, so the area below the last row
		// matches the rows.
		scrollPane.setBackground( iTable.getBackground() );
		scrollPane.getViewport().setBackground( iTable.getBackground() );
		BG_TAddRemovePane addremovepane = new BG_TAddRemovePane( scrollPane );

		// Change button layout for the pane
		addremovepane.getEditButton().setVisible( true );

		// Retrieve the necessary buttons
		iBProps = addremovepane.getEditButton();

		// Add action commands
		this.iBProps.setActionCommand( "props" );

		// Disable the properties button initially
		this.iBProps.setEnabled( false );

		// Description label
		EG_TMultiLineLabel description = new EG_TMultiLineLabel( getInfo() );
		description.setOpaque( false );

		// Finally set the border and add the components
		setBorder( BG_TBorderFactory.createDefaultTabBorder() );
		setGap( 5 );
		add( description, "Horizontal" );
		add( addremovepane, "Vertical" );

		// Add listeners
		iAL = new ActionHandler();
		iLSL = new ListSelectionHandler();
		iBProps.addActionListener( iAL );
		// Listeners are attached before the first refresh, so a selection made during loading
		// still updates the button.
		iTable.getSelectionModel().addListSelectionListener( iLSL );

		// Initialise table
		iTable.refresh();
	}


	/**
	 * Releases the customer table; the tab must not be used after this.
	 */
	public void BGFree()
	{
		iTable.BGFree();
	}

	/**
	 * Returns the used table showing the customers
	 * @return The used customer table
	 */
	protected abstract CU_TTable getCustomerTable();


	/**
	 * Retrieves additional information used when rendering the info for the
	 * purpose of the customer tab
	 * @return The additional description of the purpose of the tab
	 */
	protected abstract String getInfo();


	/**
	 * Inner class ActionHandler
	 */
	private class ActionHandler implements ActionListener
	{

		/**
		 * Called when an action was performed
		 * @param pEvent The event for the performed action
		 */
		public void actionPerformed( ActionEvent pEvent )
		{

			// Edit customer
			String command = pEvent.getActionCommand();
			// Only the properties command is bound; other commands are ignored.
			if ( "props".equals( command ) )
			{

				// Change selected customer
				J_TCustomerWrapper customer = iTable.GetSelectedCustomer();
				if ( null != customer )
				{
					// The table is reloaded after the call so the changed customer data shows.
					CU_TNewCustDlg.modifyCustomer( SwingUtilities
							.getWindowAncestor( SL_TCustomerTab.this ), customer );

					// After update table
					iTable.refresh();
				}
			}
		}

	}	// END inner class ActionHandler


	/**
	 * Inner class ListSelectionHandler
	 */
	private class ListSelectionHandler implements ListSelectionListener
	{

		/**
		 * Called when the selection in the table changed
		 * @param pEvent The event fired by the table
		 */
		public void valueChanged( ListSelectionEvent pEvent )
		{
			int row = iTable.getSelectedRow();
			if ( -1 == row )
			{
				iBProps.setEnabled( false );
			}
			else
			{
				iBProps.setEnabled( true );
			}
		}

	}	// END inner class ListSelectionHandler

}
