package com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * This is the base class for the auto tabs in the SmartLocation plugin. It
 * offers the possibility to add rules which allow to select the destination
 * location on the basis of a source field.
 */
public abstract class SL_TAutoTab extends BG_TPageBox
{

	// Class variables
	protected static final short sColCount = 2;
	/**
	 * Column indices double as switch cases in getValueAt and as column model positions; they must
	 * stay 0 to sColCount - 1 and match the order of sCols.
	 */
	protected static final short sColCondition = 0;
	protected static final short sColURL = 1;
	/**
	 * Headers are translated once, when the class loads, so a later change of language does not
	 * rename them. Entry order must follow sColCondition and sColURL.
	 */
	private static final String[] sCols = { Loc.translate("sl.at.col.condition"), // Condition
		Loc.translate("sl.at.col.url") // URL
	};


	// Instance variables
	private ActionHandler iAL;
	private ListSelectionHandler iLSL;
	private BG_TTable iTable;

	/**
	 * This is set in the constructor from getTableModel(), so it is null while that call is
	 * running.
	 */
	protected RulesTableModel iTableModel = null;

	private JButton iBMoveUp;
	private JButton iBMoveDown;
	private JButton iBRemoveRule;
	private JButton iBEditRule;
	private SN_TModel iSNModel;


	/**
	 * Inner class RulesTableModel
	 */
	protected class RulesTableModel extends AbstractTableModel
	{

		// Instance variables
		protected Vector iRules = null;


		/**
		 * Default constructor
		 */
		public RulesTableModel()
		{
		}


		/**
		 * Sets the list of current rules
		 * @param pRules The rules to set
		 */
		public void SetRules( Vector pRules )
		{
			// The given vector is kept as is, not copied: later adds, removes and moves change the
			// caller's vector, and GetRules returns that same object.
			iRules = pRules;
			fireTableDataChanged();
		}


		/**
		 * Retrieves list of current rules
		 * @return The current rules
		 */
		public Vector GetRules()
		{
			return iRules;
		}


		/**
		 * Retrieves a given rule from index
		 * @param pIndex The index of the rule to retrieve
		 * @return The hashtable of the rule at index
		 */
		public Hashtable GetRule( int pIndex )
		{
			// Throws if no rules were set or pIndex is out of range. Callers pass a selected row,
			// which only exists when rules are present.
			return ( (Hashtable) iRules.elementAt( pIndex ) );
		}


		/**
		 * Returns the number of rules available in the model. If the vector has
		 * no rules set to 0 rules are available. The inherent 2 dimensional
		 * model like features of the TableModel is kind of hidden in this
		 * behaviour.
		 * @return The number of rows in the table, which means actually the
		 *         number of rules
		 */
		public int getRowCount()
		{
			if ( null == iRules )
			{
				return 0;
			}
			return iRules.size();
		}


		/**
		 * Retrieves the number of columns used in the table
		 * @return The number of columns, actually the number of fields of a rule
		 */
		public int getColumnCount()
		{
			return sColCount;
		}


		/**
		 * Retrieves the name of the column at position column
		 * @param column The index of the column
		 * @return The name of the column
		 */
		public String getColumnName( int column )
		{
			return sCols[column];
		}


		/**
		 * Retrieves the class of the element in column
		 * @param column The column index
		 * @return The class of element at column
		 */
		public Class getColumnClass( int column )
		{
			return String.class;
		}


		/**
		 * Retrieves the Object in Cell(pRow, pColumn)
		 * @param pRow The index of the Row
		 * @param pColumn The index of the column
		 * @return The object inside the cell
		 */
		public Object getValueAt( int pRow, int pColumn )
		{
			if ( null == iRules )
			{
				return null;
			}
			// Each rule must hold the keys sourcefield, regex, container and path. The container
			// must be a BG_TURL, or the cast below fails.
			Hashtable rule = ( (Hashtable) iRules.elementAt( pRow ) );
			switch( pColumn )
			{
				case SL_TAutoTab.sColCondition:
					return Loc.translate( "sl.at.lab.matches",
							(String) rule.get( "sourcefield" ),
							(String) rule.get( "regex" ) );
				case SL_TAutoTab.sColURL:
					// The cell shows the container file name and the path, joined by a slash. For
					// example, Jobs and in give Jobs/in. A missing path shows as Jobs/null.
					StringBuffer paths = new StringBuffer( ( (BG_TURL)rule
							.get( "container" ) ).FileName() );
					paths.append( "/" );
					paths.append( (String) rule.get( "path" ) );
					return paths.toString();
				default:
					return null;
			}
		}


		/**
		 * Convenience method to add another rule to the table. The new rule is
		 * added after the highest existing row.
		 * @param pRuleData The hashtable containing the data of the new rule
		 */
		public void AddRule( Hashtable pRuleData )
		{
			if ( null == iRules )
			{
				iRules = new Vector();
			}
			iRules.add( pRuleData );
			// Only the appended row is announced. With three rules after the add, that is row 2.
			fireTableRowsInserted( iRules.size() - 1, iRules.size() - 1 );
		}


		/**
		 * Convenience method to delete a rule from the table. The rule is removed
		 * and will shift all the rows below.
		 * @param pRow The index of the rule to remove
		 */
		public void RemoveRule( int pRow )
		{
			if ( null == iRules )
			{
				return;
			}
			// Throws for an index out of range, including -1. removeRule only calls this with a
			// selected row.
			iRules.remove( pRow );
			fireTableRowsDeleted( pRow, pRow );
		}


		/**
		 * Convenience method to replace an existing rule with a new one. The new
		 * rule is put at the given row.
		 * @param pRow The index of the rule to replace
		 * @param pRule The new rule to add in place
		 */
		public void ReplaceRule( int pRow, Hashtable pRule )
		{
			if ( null == iRules )
			{
				return;
			}
			// Removing and reinserting at the same index keeps the rule in its place, so only that
			// row needs repainting.
			iRules.removeElementAt( pRow );
			iRules.insertElementAt( pRule, pRow );
			fireTableRowsUpdated( pRow, pRow );
		}


		/**
		 * Moves a rule of the table up one position.
		 * @param pRow The index of the rule to move up
		 */
		public void MoveRuleUp( int pRow )
		{
			if ( null == iRules )
			{
				return;
			}
			// Valid only for 1 to size - 1. Row 0 would insert at -1 and throw, so the move up
			// button is disabled for the top row.
			Hashtable rule = (Hashtable)iRules.elementAt( pRow );

			iRules.remove( pRow );
			iRules.insertElementAt( rule, pRow - 1 );
			// Two rows change place, so the whole table is announced as changed.
			fireTableDataChanged();
		}


		/**
		 * Moves a rule of the table down one position.
		 * @param pRow The index of the rule to move down
		 */
		public void MoveRuleDown( int pRow )
		{
			if ( null == iRules )
			{
				return;
			}
			Hashtable rule = (Hashtable)iRules.elementAt( pRow );

			iRules.remove( pRow );
			// Valid only below the last row. With three rules and pRow 2, the removal leaves size
			// 2 and inserting at 3 throws. The move down button is disabled for the bottom row.
			iRules.insertElementAt( rule, pRow + 1 );
			fireTableDataChanged();
		}

	}	// END inner class RulesTableModel


	/**
	 * Creates the instance with all its contents
	 */
	public SL_TAutoTab()
	{
		setOpaque( false );
		JScrollPane scrollPane;

		// Create the table and initialise it
		iTable = new BG_TTable();
		// This abstract call runs before the subclass's own fields are initialised, so
		// implementations must not depend on them. The same holds for the renderer and TName calls
		// below.
		iTableModel = getTableModel();
		iTable.setModel( iTableModel );

		// Make sure one row can be selected at a time + listeners
		iLSL = new ListSelectionHandler();
		iTable.getSelectionModel().addListSelectionListener( iLSL );
		iTable.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION );

		// Add edit accelerators
		iTable.getInputMap().put(
				KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "delete" );
		// Delete works even while the remove button is disabled. removeRule ignores the call when
		// no row is selected.
		iTable.getActionMap().put( "delete", new DeleteRowAction() );
		iTable.getInputMap().put(
				KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 ),
				"refresh" );
		// F5 swaps the smart name model to the live TName. Until then it uses the one from
		// getTName(false).
		iTable.getActionMap().put( "refresh", new RefreshAction() );

		// Renderer for the condition column
		TableColumn column = iTable.getColumnModel().getColumn(
				SL_TAutoTab.sColCondition );
		SN_TTableCellRenderer renderer = getConditionColumnCellRenderer();
		renderer.setFocusable( false );
		column.setCellRenderer(renderer);

		// SmartName support
		column = iTable.getColumnModel().getColumn( SL_TAutoTab.sColURL );
		iSNModel = new SN_TModel( getTName( false ) );
		renderer = new SN_TTableCellRenderer( iSNModel );
		renderer.setFocusable( false );
		column.setCellRenderer( renderer );

		// Allow nothing to be sorted
		for ( int i = 0; i < iTableModel.getColumnCount(); i++ )
		{
			// Rows must keep model order. The selected view row is passed straight to the model as
			// a rule index, so sorting would edit, move or remove the wrong rule.
			iTable.setSortable( i, false );
		}

		// Create the addremovepane instance
		scrollPane = new BG_TScrollPane( iTable );
		scrollPane.getViewport().setBackground( iTable.getBackground() );
		BG_TAddRemovePane addremovepane = new BG_TAddRemovePane( scrollPane );

		// Change button layout for the pane
		addremovepane.getAddButton().setVisible( true );
		addremovepane.getRemoveButton().setVisible( true );
		addremovepane.getEditButton().setVisible( true );
		addremovepane.getMoveUpButton().setVisible( true );
		addremovepane.getMoveDownButton().setVisible( true );

		// Retrieve the necessary buttons
		JButton addButton = addremovepane.getAddButton();
		iBRemoveRule = addremovepane.getRemoveButton();
		iBEditRule = addremovepane.getEditButton();
		this.iBMoveUp = addremovepane.getMoveUpButton();
		this.iBMoveDown = addremovepane.getMoveDownButton();

		// Add listeners
		iAL = new ActionHandler();
		addButton.addActionListener( iAL );
		iBRemoveRule.addActionListener( iAL );
		iBEditRule.addActionListener( iAL );
		iBMoveUp.addActionListener( iAL );
		iBMoveDown.addActionListener( iAL );

		// Add action commands
		addButton.setActionCommand( "newrule" );
		iBRemoveRule.setActionCommand( "removerule" );
		iBEditRule.setActionCommand( "editrule" );
		iBMoveUp.setActionCommand( "moveup" );
		iBMoveDown.setActionCommand( "movedown" );

		// Disable remove, edit and move initially
		iBRemoveRule.setEnabled( false );
		iBEditRule.setEnabled( false );
		iBMoveUp.setEnabled( false );
		iBMoveDown.setEnabled( false );

		// Description label
		EG_TMultiLineLabel description = new EG_TMultiLineLabel(
				Loc.translate( "sl.at.lab.info" ) );
		description.setOpaque( false );

		// Finally set the border and add the components
		setBorder( BG_TBorderFactory.createDefaultTabBorder() );
		setGap( 5 );
		add( description, "Horizontal" );
		add( addremovepane, "Vertical" );

		// Set MouseListener for editing
		iTable.addMouseListener( new EditRowHandler() );
	}


	/**
	 * Creates a new rule
	 * @return The hashtable containing the created rule
	 */
	protected abstract Hashtable CreateNewRule();


	/**
	 * Edits a selected rule and returns the hashtable containing the changed
	 * rule
	 * @param pRule The rule to be edited
	 * @return The edited hashtable
	 */
	protected abstract Hashtable EditRule( Hashtable pRule );


	/**
	 * Returns the TName used by the smart name model of the URL column
	 * @param pLive Indicates if the TName should be live
	 * @return The TName to use
	 */
	protected abstract T_TName getTName( boolean pLive );


	/**
	 * Returns the cell renderer for the condition column
	 * @return The renderer to use for the condition column
	 */
	protected abstract SN_TTableCellRenderer getConditionColumnCellRenderer();


	/**
	 * Returns the tablemodel to use for internal rules storage, typically a
	 * specialization of the RulesTableModel class defined in the auto tab class
	 * @return The table model to use
	 */
	protected abstract RulesTableModel getTableModel();


	/**
	 * Sets the rules from the given vector
	 * @param pRules The rules to use
	 */
	public void SetRules( Vector pRules )
	{
		iTableModel.SetRules( pRules );
	}


	/**
	 * Returns the current rules
	 * @return The rules currently available
	 */
	public Vector GetRules()
	{
		return iTableModel.GetRules();
	}


	/**
	 * Removes a selected rule from the table and thus from the list
	 */
	private void removeRule()
	{
		// -1 means no selection; in that case the call does nothing.
		int row = iTable.getSelectedRow();
		if ( -1 != row )
		{
			iTableModel.RemoveRule( row );
		}
	}


	/**
	 * Edits a selected rule and replaces it with the value in the rule
	 * hashtable
	 */
	private void editRule()
	{
		int row = iTable.getSelectedRow();
		if ( -1 != row )
		{
			// Retrieve current rule
			Hashtable rule = iTableModel.GetRule( row );
			if ( null != rule )
			{

				// Edit the new rule and if changed make modifications
				Hashtable newRule = EditRule( rule );
				// A null result from EditRule means the edit was dropped, and the old rule stays.
				if ( null != newRule )
					iTableModel.ReplaceRule( row, newRule );
			}
		}
	}


	/**
	 * Moves the current rule up one place in the list
	 */
	private void moveRuleUp()
	{
		int row = iTable.getSelectedRow();
		// There is no -1 check here. This relies on the move buttons being enabled only while a
		// valid row is selected.
		iTableModel.MoveRuleUp( row );
	}


	/**
	 * Moves the current rule down one place in the list
	 */
	private void moveRuleDown()
	{
		int row = iTable.getSelectedRow();
		iTableModel.MoveRuleDown( row );
	}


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
				iBMoveUp.setEnabled( false );
				iBMoveDown.setEnabled( false );
				iBRemoveRule.setEnabled( false );
				iBEditRule.setEnabled( false );
			}
			else
			{
				iBRemoveRule.setEnabled( true );
				iBEditRule.setEnabled( true );
				iBMoveUp.setEnabled( true );
				iBMoveDown.setEnabled( true );

				// Disable buttons for top or bottom rows
				if ( 0 == row )
				{
					iBMoveUp.setEnabled( false );
				}
				// With a single row, both the move up and the move down buttons end up disabled.
				if ( row == iTable.getRowCount() - 1 )
				{
					iBMoveDown.setEnabled( false );
				}
			}
		}

	}	// END inner class ListSelectionHandler


	/**
	 * Inner class DeleteRowAction
	 */
	private class DeleteRowAction extends AbstractAction
	{

		/**
		 * Called when a KeyEvent has been registered that the user wants to
		 * delete the currently selected row
		 * @param AE The action event that was fired
		 */
		public void actionPerformed( ActionEvent AE )
		{
			SL_TAutoTab.this.removeRule();
		}

	}	// END inner class DeleteRowAction


	/**
	 * Inner class EditRowHandler
	 */
	private class EditRowHandler extends MouseAdapter
	{

		/**
		 * Called to check if a mouse event occured that wants to edit the
		 * currently selected rows
		 * @param pEvent The mouseevent that occured
		 */
		public void mouseClicked( MouseEvent pEvent )
		{
			// Check if double leftclick in row
			if ( pEvent.getClickCount() == 2
					&& pEvent.getButton() == MouseEvent.BUTTON1 )
			{
				if ( SL_TAutoTab.this.iTable.getSelectedRow() >= 0 )
				{
					SL_TAutoTab.this.editRule();
				}
			}
		}

	}	// END inner class EditRowHandler


	/**
	 * Inner class RefreshAction
	 */
	private class RefreshAction extends AbstractAction
	{

		/**
		 * Called if User wants to refresh the available variables for display
		 * @param AE The action event raised when hitting the key
		 */
		public void actionPerformed( ActionEvent AE )
		{
			// Only the URL column model is refreshed; the condition renderer comes from
			// getConditionColumnCellRenderer and is not touched.
			iSNModel.SetTName( getTName( true ) );
		}

	}	// End inner class RefreshAction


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

			// Which event type
			String command = pEvent.getActionCommand();

			// These strings must match the action commands set on the buttons in the constructor.
			// Unknown commands are ignored.
			if ( "newrule".equals( command ) )
			{

				// Create the new rule
				Hashtable newRule = CreateNewRule();
				// A null result from CreateNewRule means no rule was created, and the table stays
				// unchanged.
				if ( null != newRule )
				{
					iTableModel.AddRule( newRule );
				}

			}
			else if ( "removerule".equals( command ) )
			{

				// Remove the selected rule
				removeRule();

			}
			else if ( "editrule".equals( command ) )
			{

				// Edit the selected rule
				editRule();

			}
			else if ( "moveup".equals( command ) )
			{

				// Move the rule up one in the list
				moveRuleUp();

			}
			else if ( "movedown".equals( command ) )
			{

				// Move the rule down one in the list
				moveRuleDown();
			}
		}

	}	// END inner class ActionHandler

}
