/*
 * Shows a modal dialog listing one user's connections, or every user's, as reported by the
 * authentication server. The constructor builds a ConnectionsTable, wires search filtering when no
 * user is given, and starts a RetrieveConnectionsWorker that calls the server off the event thread
 * and, in done(), hands the mapped Connection objects to the table model. Each row's cell value is
 * a whole Connection, and per-column renderers and comparators pull out the field they show.
 * ConnectionDictionary exposes the same fields by key so scope predicates can filter rows. Model
 * events drive the status label, and the Refresh button starts a new worker of the same kind.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TDateComparator;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class PL_TUsersConnectionsDialog extends BG_TSelectionDialog
{
    /**
     * Indices into the table's column model, in the order the columns exist after setColumnCount;
     * COLUMN_COUNT must stay equal to the count passed there (6) for the selector loop to cover
     * every column.
     */
    private static final int COLUMN_USER_NAME = 0;
    private static final int COLUMN_HOST = 1;
    private static final int COLUMN_APPLICATION_NAME = 2;
    private static final int COLUMN_LAST_SIGNED_IN_DATE = 3;
    private static final int COLUMN_LAST_ACCESS_DATE = 4;
    private static final int COLUMN_USER_AGENT = 5;
    private static final int COLUMN_COUNT = 6;
    /**
     * Null means the dialog lists connections of all users; the worker reads it each time it runs.
     */
    private A_TUser mUser;
    /**
     * Evaluates scope predicates against Connection rows through ConnectionDictionary; it is set
     * up once in the constructor and used by PredicateChangeHandler.
     */
    private BG_TPredicateEvaluator<Connection> mPredicateEvaluator;

    private ConnectionsTable mTable;
    private JLabel mStatus;

    /**
     * Runs at class initialization, so the accounts translations are loaded before the constructor
     * or any nested class calls Loc.translate.
     */
    static
    {
        Loc.addDatabase( "accounts" );
    }

    /**
     * Because the dialog is modal, setVisible(true) returns only after the user closes it; the
     * worker started by the constructor still delivers its rows while the dialog is open, since
     * done() runs on the event thread.
     */
    public static void showConnections( Window parent, A_TUser user )
    {
        PL_TUsersConnectionsDialog dialog = new PL_TUsersConnectionsDialog( parent, user );
        dialog.pack();
        dialog.setLocationRelativeTo( null );
        dialog.setVisible( true );
    }

    /**
     * For all users in the system, not just one user!
     */
    public static void showAllConnections( Window parent )
    {
        PL_TUsersConnectionsDialog dialog = new PL_TUsersConnectionsDialog( parent, null );
        dialog.pack();
        dialog.setLocationRelativeTo( null );
        dialog.setVisible( true );
    }

    /**
     * @param parent parent window, or <code>null</code> if the application has no main window.
     * @param user user whose connections we are listing; or <code>null</code> to get connections of all users.
     */
    private PL_TUsersConnectionsDialog( Window parent, A_TUser user )
    {
        super( parent );
        setModal( true );
        setTitle( Loc.translate( "accounts.title.connections" ) );
        // In all-users mode the search scope is enabled and the user name column stays visible;
        // otherwise that column is hidden and rows are ordered by last sign-in.
        final boolean all = user == null;
        mUser = user;

        mPredicateEvaluator = new BG_TPredicateEvaluator<Connection>();
        mPredicateEvaluator.setDictionary( new ConnectionDictionary() );

        // Create class owned components.
        mTable = new ConnectionsTable();
        mTable.setPreferredScrollableViewportSize( new Dimension( 700, 380 ) );

        if ( all )
        {
            // Search scope.
            String[] keys1_3 = { "Name", "remote-ip", "app-name", "app" };
            // Only these four keys are offered as search scope, and each is resolved by
            // ConnectionDictionary.get; Started and Last-Accessed are resolvable there but are not
            // offered.
            BG_TScopeEditor scopeEditor = new BG_TScopeEditor( keys1_3, keys1_3 );
            scopeEditor.setSearchField( getSearchField() );
            getSearchField().setVisible( true );
            // Every new predicate from the editor goes to PredicateChangeHandler, which installs
            // or clears the table filter.
            scopeEditor.addPropertyChangeListener( "predicate", new PredicateChangeHandler() );
            mTable.selectColumnHeader( COLUMN_USER_NAME );
        }
        else
        {
            BG_TColumnUtilities.hideColumn( mTable, COLUMN_USER_NAME );
            // Sort latest connections on top.
            mTable.selectColumnHeader( COLUMN_LAST_SIGNED_IN_DATE );
            mTable.toggleSortOrder( COLUMN_LAST_SIGNED_IN_DATE );
        }

        // Setup user interface.
        BG_TScrollPane scrollPane = new BG_TScrollPane( mTable );
        // A single space keeps the label's height during layout before any status text is set.
        mStatus = new JLabel( " " );
        JPanel panel = new BG_TPageBox();
        panel.add( scrollPane, "Both" );
        panel.add( Box.createVerticalStrut( 4 ) );
        panel.add( mStatus, "Horizontal" );
        setSelectionComponent( panel );
        addActionButton( new BG_TButton( new RefreshAction() ) );
        getYesButton().setText( Loc.translate( "applications.caption.CLOSE" ) );
        getYesButton().setVisible( true );
        setDefaultCancelButton( getYesButton() );
        pack();
        // Uses the packed size as the floor, so the dialog cannot be shrunk below its initial
        // layout.
        setMinimumSize( getPreferredSize() );
        setLocationRelativeTo( null );
        // The table is still empty here, so the status shows the multiple-connections text with a
        // count of 0; TableModelHandler updates it when rows arrive.
        updateStatus();

        // Registered on the model installed by ConnectionsTable's setModel, which is the one
        // setConnections fills, so every reload reaches this listener.
        mTable.getModel().addTableModelListener( new TableModelHandler() );

        // Trigger thread to gather information.
        getThrobber().setVisible( true );
        // A SwingWorker instance runs only once, so each load creates a new one; the throbber
        // stays visible until done() hides it.
        new RetrieveConnectionsWorker().execute();
    }

    /**
     * Called from done() on the event thread, so the model update and the events it fires happen
     * on the thread Swing expects.
     */
    private void setConnections( List<Connection> connections )
    {
        mTable.setConnections( connections );
    }

    /**
     * Each click starts a fresh load; the table keeps its previous rows until the new result
     * replaces them, and keeps them entirely if loading fails.
     */
    private void refresh()
    {
        getThrobber().setVisible( true );
        new RetrieveConnectionsWorker().execute();
    }

    /**
     * Picks the singular text only for exactly one row; 0 and 2 or more both use the plural text
     * with the count, e.g. 5 rows gives the multiple-connections text filled with 5.
     */
    private void updateStatus()
    {
        String status;
        if ( mTable.getRowCount() == 1 )
        {
            status = Loc.translate( "accounts.status.oneconnection" );
        }
        else
        {
            status = Loc.translate( "accounts.status.multipleconnections", mTable.getRowCount() );
        }
        mStatus.setText( status );
    }


    /*
     * Filter has changed, now notify table.
     */
    private class PredicateChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange( PropertyChangeEvent event )
        {
            // A null predicate, or one the evaluator cannot handle, clears the filter so all
            // loaded rows show again instead of applying an unusable query.
            BG_IPredicate newPredicate = (BG_IPredicate) event.getNewValue();
            if ( newPredicate != null && mPredicateEvaluator.canEvaluate( newPredicate ) )
            {
                mTable.setFilter( BG_IFilter.filtering( mPredicateEvaluator, newPredicate ) );
            }
            else
            {
                mTable.setFilter( null );
            }
        }
    }

    /**
     * Any model event refreshes the status, so a reload that replaces rows updates the label
     * twice: once after the deletion and once after the insertion.
     */
    private class TableModelHandler implements TableModelListener
    {
        @Override
        public void tableChanged( TableModelEvent e )
        {
            updateStatus();
        }
    }

    private class RetrieveConnectionsWorker extends SwingWorker<List<Connection>, Void>
    {
        @Override
        protected List<Connection> doInBackground() throws Exception
        {
            // Stays null in all-users mode, matching the constructor's contract that a null user
            // means connections of all users.
            String user = null;
            if ( mUser != null )
            {
                user = mUser.getId();
            }
            // Runs on a background thread, so the server call does not block the event thread;
            // each returned map becomes one Connection below.
            List<Map<String, Object>> connections = UserInfo.getAuthenticateServer().listConnectionsOf( user );
            List<Connection> objects = new ArrayList<Connection>();
            for ( Map<String, Object> connection : connections )
            {
                // A map value of an unexpected type throws ClassCastException inside the
                // Connection constructor, which makes get() in done() fail and report the error.
                objects.add( new Connection( connection ) );
            }
            return objects;
        }

        @Override
        protected void done()
        {
            // Hidden first so the throbber disappears whether loading succeeded or failed.
            getThrobber().setVisible( false );
            try
            {
                // get() rethrows any failure from doInBackground wrapped in an ExecutionException,
                // which lands in the catch below.
                List<Connection> connections = get();
                setConnections( connections );
            }
            catch ( Exception e )
            {
                // On failure setConnections is never called, so the table keeps its earlier rows;
                // the error is printed and shown in a message owned by this dialog.
                e.printStackTrace();
                Msg.exerr( PL_TUsersConnectionsDialog.this, Loc.translate( "accounts.message.failedtogetconnections" ), e.getLocalizedMessage(), e );
            }
        }
    }

    private class RefreshAction extends AbstractAction
    {
        public RefreshAction()
        {
            putValue( Action.NAME, Loc.translate( "accounts.button.refresh" ) );
        }

        @Override
        public void actionPerformed( ActionEvent event )
        {
            refresh();
        }
    }

    /**
     * Connection information as presented by the authentication server.
     */
    private static class Connection
    {
        /**
         * Values are read from the server's map once at construction and are not changed
         * afterwards.
         */
        private String mUserName;
        private String mHost;
        private String mUserAgent;
        private String mApplicationName;
        private Date mLastLogon;
        private Date mLastAccess;

        /**
         * Returns a new connection object.
         *
         * @param info map with the following keys:<br/>
         * Name user name (String)<br/>
         * app-tag1 host (String, optional, may be null)<br/>
         * remote-ip host part of remote ID, used when app-tag1 is missing (String)<br/>
         * app user agent (String)<br/>
         * app-name for Pilot applications, short name of application (String)<br/>
         * Started last logon time (Date)<br/>
         * Last-Accessed last access (Date)
         */
        public Connection( Map<String, Object> info )
        {
            mUserName = (String) info.get( "Name" );
            mHost = (String) info.get( "app-tag1" );
            // The app-tag1 value wins when present and remote-ip is only the fallback, so getHost
            // may return either, and null when both are missing.
            if ( mHost == null )
            {
                mHost = (String) info.get( "remote-ip" );
            }
            mUserAgent = (String) info.get( "app" );
            mApplicationName = (String) info.get( "app-name" );
            mLastLogon = (Date) info.get( "Started" );
            mLastAccess = (Date) info.get( "Last-Accessed" );
        }

        /**
         * Returns the user name of this user.
         */
        public String getUserName()
        {
            return mUserName;
        }

        /**
         * Returns the host name or IP address of the remote host.
         */
        public String getHost()
        {
            return mHost;
        }

        /**
         * Returns the user agent.
         */
        public String getUserAgent()
        {
            return mUserAgent;
        }

        /**
         * Returns the application name.
         */
        public String getApplicationName()
        {
            return mApplicationName;
        }

        /**
         * Returns the time of last log on.
         */
        public Date getLastLogon()
        {
            return mLastLogon;
        }

        /**
         * Returns the time of last access.
         */
        public Date getLastAccess()
        {
            return mLastAccess;
        }
    }

    /**
     * A dictionary interface which exposes a connection as a dictionary of property names
     * and values
     *
     */
    private static class ConnectionDictionary implements BG_IDictionary<Connection>
    {
        /**
         * Returns current value corresponding to the given property key.
         *
         * @param key property key, never <code>null</code>
         * @return key/value property, <code>null</code> if unknown key
         */
        @Override
        public Object get( Connection connection, String key )
        {
            // Keys match the server's map keys except remote-ip, which yields getHost and so may
            // hold the app-tag1 value instead; a null key would throw from the switch.
            switch ( key )
            {
                case "Name":
                    return connection.getUserName();
                case "remote-ip":
                    return connection.getHost();
                case "app":
                    return connection.getUserAgent();
                case "app-name":
                    return connection.getApplicationName();
                case "Started":
                    return connection.getLastLogon();
                case "Last-Accessed":
                    return connection.getLastAccess();
            }

            // Any key not listed, including app-tag1, yields null.
            return null;
        }
    }

    /**
     * Table listing connections.
     */
    private static class ConnectionsTable extends BG_TListTable<Connection>
    {
        private ConnectionsTableModel mModel;

        public ConnectionsTable()
        {
            super( new ConnectionsTableModel() );
            getTableHeader().setReorderingAllowed( true );

            // setModel replaces the model passed to super; mModel is the one later filled by
            // setConnections and watched by the dialog's listener.
            mModel = new ConnectionsTableModel();
            setModel( mModel );

            // Copying selected rows uses each row's user name as the copied text.
            setTransferHandler( new BG_TTableCopyTextTransferHandler( connection -> ( (Connection) connection ).getUserName() ) );

            // Six view columns sit over a model that reports one column; every cell value is the
            // whole Connection, so the renderers below pick out the field each column shows.
            setColumnCount( 6 );

            TableColumn userName = getColumnModel().getColumn( COLUMN_USER_NAME );
            userName.setHeaderValue( Loc.translate( "accounts.column.username" ) );
            userName.setCellRenderer( new BG_TFormattedTableCellRenderer( connection -> ( (Connection) connection ).getUserName() ) );

            TableColumn host = getColumnModel().getColumn( COLUMN_HOST );
            host.setHeaderValue( Loc.translate( "accounts.column.host" ) );
            host.setCellRenderer( new BG_TFormattedTableCellRenderer( connection -> ( (Connection) connection ).getHost() ) );
            // A preferred width below the TableColumn default of 75 leaves more of the table's
            // width to the other columns.
            host.setPreferredWidth( 20 );

            TableColumn applicationName = getColumnModel().getColumn( COLUMN_APPLICATION_NAME );
            applicationName.setHeaderValue( Loc.translate( "accounts.column.applicationname" ) );
            applicationName.setCellRenderer( new BG_TFormattedTableCellRenderer( connection -> ( (Connection) connection ).getApplicationName() ) );

            TableColumn lastLogon = getColumnModel().getColumn( COLUMN_LAST_SIGNED_IN_DATE );
            lastLogon.setHeaderValue( Loc.translate( "accounts.column.lastlogon" ) );
            // The date formatter extracts the last logon Date from the Connection before
            // formatting it, so the cell shows a formatted date rather than the object.
            lastLogon.setCellRenderer( new BG_TFormattedTableCellRenderer( (BG_IFormatter) new BG_TDateFormatter( connection -> ( (Connection) connection ).getLastLogon() ) ) );
            lastLogon.setPreferredWidth( 30 );

            TableColumn lastAccess = getColumnModel().getColumn( COLUMN_LAST_ACCESS_DATE );
            lastAccess.setHeaderValue( Loc.translate( "accounts.column.lastaccess" ) );
            lastAccess.setCellRenderer( new BG_TFormattedTableCellRenderer( (BG_IFormatter) new BG_TDateFormatter( connection -> ( (Connection) connection ).getLastAccess() ) ) );

            TableColumn userAgent = getColumnModel().getColumn( COLUMN_USER_AGENT );
            userAgent.setHeaderValue( Loc.translate( "accounts.column.useragent" ) );
            userAgent.setCellRenderer( new BG_TFormattedTableCellRenderer( connection -> ( (Connection) connection ).getUserAgent() ) );

            // Sorting compares the extracted field, not the cell value, because each cell holds
            // the entire Connection.
            setComparator( COLUMN_USER_NAME, new BG_TTextComparator( connection -> ( (Connection) connection ).getUserName() ) );

            setComparator( COLUMN_HOST, new BG_TTextComparator( connection -> ( (Connection) connection ).getHost() ) );

            setComparator( COLUMN_APPLICATION_NAME, new BG_TTextComparator( connection -> ( (Connection) connection ).getApplicationName() ) );

            setComparator( COLUMN_LAST_SIGNED_IN_DATE, new BG_TDateComparator( connection -> ( (Connection) connection ).getLastLogon() ) );

            setComparator( COLUMN_LAST_ACCESS_DATE, new BG_TDateComparator( connection -> ( (Connection) connection ).getLastAccess() ) );

            setComparator( COLUMN_USER_AGENT, new BG_TTextComparator( connection -> ( (Connection) connection ).getUserAgent() ) );

            // Create vector of table columns, for column selector popup menu.
            TableColumn[] tableColumns = new TableColumn[COLUMN_COUNT];
            // The columns are collected before any is hidden, so the selector popup receives all
            // six, including the two hidden next, and can offer each of them.
            for ( int i = 0; i < COLUMN_COUNT; i++ )
            {
                tableColumns[i] = getColumnModel().getColumn( i );
            }

            // Hide the less important columns.
            BG_TColumnUtilities.hideColumn( this, COLUMN_USER_AGENT );
            BG_TColumnUtilities.hideColumn( this, COLUMN_LAST_ACCESS_DATE );

            // Install column selector popup menu.
            BG_TColumnSelectionPopupMenu columnSelectionPopupMenu = new BG_TColumnSelectionPopupMenu( new BG_TDefaultColumnSelector( this, tableColumns ) );
            BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu( getTableHeader(), columnSelectionPopupMenu );
        }

        public void setConnections( List<Connection> connections )
        {
            // Replaces all rows with the given list through the model, which fires the events that
            // update the view and the status label.
            mModel.setConnections( connections );
        }
    }

    /**
     * Stores connection information.
     */
    private static class ConnectionsTableModel extends AbstractTableModel
    {
        /**
         * Owned by the model: setConnections copies the given elements into this list rather than
         * keeping the caller's list.
         */
        private List<Connection> mConnections;

        public ConnectionsTableModel()
        {
            mConnections = new ArrayList<Connection>();
        }

        @Override
        public int getRowCount()
        {
            return mConnections.size();
        }

        @Override
        public int getColumnCount()
        {
            // One model column is enough because getValueAt ignores the column index and returns
            // the row's Connection.
            return 1;
        }

        @Override
        public Object getValueAt( int rowIndex, int columnIndex )
        {
            return mConnections.get( rowIndex );
        }

        public void setConnections( List<Connection> connections )
        {
            // Removal and insertion are announced separately, and only for non-empty ranges:
            // replacing 3 rows with 5 fires deleted 0..2, then inserted 0..4; loading an empty
            // list after 3 rows fires only the deletion.
            int size = mConnections.size();
            if ( size > 0 )
            {
                mConnections.clear();
                fireTableRowsDeleted( 0, size - 1 );
            }
            // A null list would throw here; the worker's done() passes only the non-null list
            // built in doInBackground.
            size = connections.size();
            if ( size > 0 )
            {
                mConnections.addAll( connections );
                fireTableRowsInserted( 0, size - 1 );
            }
        }
    }
}
