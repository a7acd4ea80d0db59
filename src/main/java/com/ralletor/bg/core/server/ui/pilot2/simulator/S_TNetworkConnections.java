/*
 * Shows a live Swing window listing every synchronous and asynchronous client connection known to
 * BGM_TClient and BGM_TAsyncClient. Each table row wraps one client in a Connection entry, and the
 * eight columns derive their text, icons and sort order from that entry. A one-second Swing timer
 * calls refresh, which adds and removes rows to match the clients' static lists. Invocation events
 * from both client classes update an entry's last-used time and thread name on the event thread.
 * dispose unregisters the listener and stops the timer, and the status label tracks the row count
 * and the selection.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgmware.BGM_IInvocationListener;
import com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TInvocationEvent;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TRichTextField;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class S_TNetworkConnections extends BG_TFrame
{
	/**
	 * The constructor is private, so this is the only way to open the window; DISPOSE_ON_CLOSE
	 * makes a window close reach dispose, which releases the listener and the timer.
	 */
	public static void showNetworkConnections()
	{
		S_TNetworkConnections window = new S_TNetworkConnections();
		window.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}

	public void dispose()
	{
		// The handler is registered on static client listener lists, so it must be removed here or
		// those lists would keep notifying and referencing a closed frame.
		if (mInvocationHandler != null)
		{
			BGM_TClient.removeInvocationListener(mInvocationHandler);
			BGM_TAsyncClient.removeInvocationListener(mInvocationHandler);
		}
		// Stopping the timer ends the once-per-second refresh; a running Swing timer would
		// otherwise keep firing against this disposed window.
		mTimer.stop();
		super.dispose();
	}

	private S_TNetworkConnections()
	{
		super("Network Connections");

		JMenu fileMenu = new JMenu("File");
		fileMenu.add(new JMenuItem(new CloseWindowAction()));

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);

		if (BG_TSystem.MAC_OS_X)
		{
			menuBar.add(new BG_TWindowMenu());
		}

		setJMenuBar(menuBar);

		mNetworkConnectionsTableModel = new NetworkConnectionsTableModel();
		mNetworkConnectionsTable = new BG_TListTable<>(mNetworkConnectionsTableModel);
		mNetworkConnectionsTable.putClientProperty("paintInactiveSelectionBackground", true);
		// The model reports a single column whose value is the whole Connection, and each of the
		// eight view columns formats that same object in its own way.
		mNetworkConnectionsTable.setColumnCount(8);
		mNetworkConnectionsTable.getTableHeader().setReorderingAllowed(true);
		mNetworkConnectionsTable.selectColumnHeader(3);

		// Columns are configured strictly in index order, and column is advanced after each block,
		// so reordering a block here changes which header, renderer and comparator share an index.
		int column = 0;

		// Last invocation time
		LastInvocationTimeFormatter lastInvocationTimeFormatter = new LastInvocationTimeFormatter();
		TableColumn lastInvocationTimeTableColumn = mNetworkConnectionsTable.getColumnModel().getColumn(column);
		lastInvocationTimeTableColumn.setHeaderValue("Last Invocation Time");
		lastInvocationTimeTableColumn.setCellRenderer(new BG_TTextTableRenderer<>(lastInvocationTimeFormatter));
		lastInvocationTimeTableColumn.setPreferredWidth(120);
		// Sorting by time uses a Date comparator rather than the formatted text, which keeps rows
		// with no time grouped together and does not depend on the HH:mm:ss.SSS string.
		mNetworkConnectionsTable.setComparator(column, new LastInvocationTimeComparator());
		column++;

		// Connected
		TableColumn socketConnectedTableColumn = mNetworkConnectionsTable.getColumnModel().getColumn(column);
		socketConnectedTableColumn.setHeaderValue("Connected");
		socketConnectedTableColumn.setCellRenderer(new BG_TTextTableRenderer<>(new SocketConnectedIconProvider()));
		int width = mNetworkConnectionsTable.getPreferredColumnWidth(column);
		// Setting min, preferred and max to the same width pins this icon column to its prototype
		// icon's size so the user cannot resize it.
		socketConnectedTableColumn.setMinWidth(width);
		socketConnectedTableColumn.setPreferredWidth(width);
		socketConnectedTableColumn.setMaxWidth(width);
		column++;

		// Async
		TableColumn asyncConnectionTableColumn = mNetworkConnectionsTable.getColumnModel().getColumn(column);
		asyncConnectionTableColumn.setHeaderValue("Async");
		asyncConnectionTableColumn.setCellRenderer(new BG_TTextTableRenderer<>(new AsynchronousConnectionIconProvider()));
		width = mNetworkConnectionsTable.getPreferredColumnWidth(column);
		asyncConnectionTableColumn.setMinWidth(width);
		asyncConnectionTableColumn.setPreferredWidth(width);
		asyncConnectionTableColumn.setMaxWidth(width);
		column++;

		// Last invocation thread name
		ThreadNameFormatter threadNameFormatter = new ThreadNameFormatter();
		TableColumn threadNameTableColumn = mNetworkConnectionsTable.getColumnModel().getColumn(column);
		threadNameTableColumn.setHeaderValue("Last Invocation Thread");
		threadNameTableColumn.setCellRenderer(new BG_TTextTableRenderer<>(threadNameFormatter));
		threadNameTableColumn.setPreferredWidth(380);
		mNetworkConnectionsTable.setComparator(column, new BG_TTextComparator<>(threadNameFormatter));
		column++;

		// Server name
		ServerNameFormatter serverNameFormatter = new ServerNameFormatter();
		TableColumn serverNameTableColumn = mNetworkConnectionsTable.getColumnModel().getColumn(column);
		serverNameTableColumn.setHeaderValue("Server Name");
		serverNameTableColumn.setCellRenderer(new BG_TTextTableRenderer<>(serverNameFormatter));
		serverNameTableColumn.setPreferredWidth(350);
		mNetworkConnectionsTable.setComparator(column, new BG_TTextComparator<>(serverNameFormatter));
		column++;

		// Server port
		ServerPortFormatter serverPortFormatter = new ServerPortFormatter();
		TableColumn serverPortTableColumn = mNetworkConnectionsTable.getColumnModel().getColumn(column);
		serverPortTableColumn.setHeaderValue("Server Port");
		serverPortTableColumn.setCellRenderer(new BG_TTextTableRenderer<>(serverPortFormatter));
		serverPortTableColumn.setPreferredWidth(100);
		mNetworkConnectionsTable.setComparator(column, new BG_TTextComparator<>(serverPortFormatter));
		column++;

		// Client port
		ClientPortFormatter clientPortFormatter = new ClientPortFormatter();
		TableColumn clientPortTableColumn = mNetworkConnectionsTable.getColumnModel().getColumn(column);
		clientPortTableColumn.setHeaderValue("Client Port");
		clientPortTableColumn.setCellRenderer(new BG_TTextTableRenderer<>(clientPortFormatter));
		clientPortTableColumn.setPreferredWidth(100);
		mNetworkConnectionsTable.setComparator(column, new BG_TTextComparator<>(clientPortFormatter));
		column++;

		// Invocation count
		InvocationCountFormatter invocationCountFormatter = new InvocationCountFormatter();
		TableColumn invocationCountTableColumn = mNetworkConnectionsTable.getColumnModel().getColumn(column);
		invocationCountTableColumn.setHeaderValue("Invocation Count");
		invocationCountTableColumn.setCellRenderer(new BG_TTextTableRenderer<>(invocationCountFormatter));
		invocationCountTableColumn.setPreferredWidth(100);
		// Counts are compared as numbers, so 9 sorts before 10, whereas comparing the formatted
		// text would put "10" first.
		mNetworkConnectionsTable.setComparator(column, new InvocationCountComparator());
		column++;

		// Every column is handed to the column selector so the header popup menu can hide or show
		// any of them.
		TableColumn[] columns = new TableColumn[mNetworkConnectionsTable.getColumnModel().getColumnCount()];
		for (int i = 0; i < columns.length; i++)
		{
			columns[i] = mNetworkConnectionsTable.getColumnModel().getColumn(i);
		}
		mColumnSelector = new BG_TDefaultColumnSelector(mNetworkConnectionsTable, columns);
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(mNetworkConnectionsTable.getTableHeader(),
				new BG_TColumnSelectionPopupMenu(mColumnSelector));

		mScrollPane = new BG_TScrollPane(mNetworkConnectionsTable);
		mScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		// This placeholder text is replaced by updateStatus later in the constructor.
		mStatusLabel = new JLabel("2 connections");
		mStatusLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
		if (BG_TSystem.MAC_OS_X)
		{
			BG_TEmphasizedLabelUI ui = new BG_TEmphasizedLabelUI();
			mStatusLabel.setUI(ui);
		}

		BG_TParameterBox bottomBarPanel = new BG_TParameterBox();
		bottomBarPanel.add(mStatusLabel);
		bottomBarPanel.add(Box.createHorizontalGlue());
		bottomBarPanel.setBorder(new EmptyBorder(5, 6, 11, 6));

		BG_TBottomBarContainer bottomBarContainer = new BG_TBottomBarContainer(this, bottomBarPanel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mScrollPane, BorderLayout.CENTER);
		getContentPane().add(bottomBarContainer, BorderLayout.SOUTH);

		mNetworkConnectionsTable.selectColumnHeader(0);
		// The table starts sorted by last invocation time.
		mNetworkConnectionsTable.toggleSortOrder(0);

		// The first refresh runs before the table model listener is attached, so updateStatus is
		// called explicitly below to show the initial count.
		mNetworkConnectionsTableModel.refresh();

		// The handler is registered only after the model holds its first rows, so early events can
		// find their entries.
		mInvocationHandler = new InvocationHandler();
		BGM_TClient.addInvocationListener(mInvocationHandler);
		BGM_TAsyncClient.addInvocationListener(mInvocationHandler);

		updateStatus();

		mNetworkConnectionsTable.addMouseListener(new DoubleClickHandler());
		mNetworkConnectionsTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
		mNetworkConnectionsTable.getModel().addTableModelListener(new TableModelHandler());

		// The timer fires every 1000 ms on the Swing event thread, so refresh can fire table
		// events directly without invokeLater.
		mTimer = new Timer(1000, new TimerHandler());
		mTimer.start();
	}

	/**
	 * The label shows either the total or the selection. For example, 5 rows with none selected
	 * gives "5 network connections", 1 row gives the singular form, and 5 rows with 2 selected
	 * gives "2 of 5 selected".
	 */
	private void updateStatus()
	{
		int itemCount = mNetworkConnectionsTable.getModel().getRowCount();
		int[] selectedIndices = mNetworkConnectionsTable.getSelectedRows();
		if (selectedIndices.length == 0)
		{
			if (itemCount == 1)
			{
				mStatusLabel.setText("1 network connection");
			}
			else
			{
				mStatusLabel.setText(itemCount + " network connections");
			}
		}
		else
		{
			mStatusLabel.setText(selectedIndices.length + " of " + itemCount + " selected");
		}
	}

	// Returns the index of the entry whose wrapped connection equals the given object, or -1.
	private static int indexOf(List<Connection> list, Object o)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).getConnection().equals(o))
			{
				return i;
			}
		}
		return -1;
	}

	private class DoubleClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			if ((event.getButton() == MouseEvent.BUTTON1) && (event.getClickCount() == 2))
			{
				// Only the lead selected row is used; a double-click does nothing when no row is
				// selected.
				int row = mNetworkConnectionsTable.getSelectedRow();
				if (row >= 0)
				{
					// Every column's value is the row's Connection, so column 0 is as good as any
					// other for reaching the wrapped client.
					Connection connection = (Connection) mNetworkConnectionsTable.getValueAt(row, 0);
					Object object = connection.getConnection();
					StackTraceElement[] stackTrace = null;
					if (object instanceof BGM_TClient)
					{
						stackTrace = ((BGM_TClient) object).getStackTrace();
					}
					else if (object instanceof BGM_TAsyncClient)
					{
						stackTrace = ((BGM_TAsyncClient) object).getStackTrace();
					}

					// A stack trace is shown only for the two known client types that return a
					// non-null trace; other rows ignore the double-click.
					if (stackTrace != null)
					{
						StringBuilder builder = new StringBuilder();
						for (StackTraceElement element : stackTrace)
						{
							// Each frame is written on its own tab-indented "at" line, in the same
							// layout Java uses when it prints a stack trace.
							builder.append("\tat " + element + "\n");
						}

						BG_TRichTextField richTextField = new BG_TRichTextField();
						richTextField.setTextPaneMode(true);
						richTextField.setMultiline(true);
						richTextField.setText(builder.toString());

						BG_TOptionDialog dialog = new BG_TOptionDialog(S_TNetworkConnections.this);
						dialog.setTitle("Stack Trace");
						dialog.setContent(richTextField.getScrollPane());
						dialog.setModal(true);
						dialog.getYesButton().setText("Close");
						dialog.getYesButton().setVisible(true);
						// The yes button is relabelled Close and made the cancel default, so
						// Escape also closes the modal dialog.
						dialog.setDefaultCancelButton(dialog.getYesButton());
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						dialog.setVisible(true);
					}
				}
			}
		}
	}

	private class ListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			updateStatus();
		}
	}

	private class TimerHandler extends AbstractAction
	{
		public void actionPerformed(ActionEvent event)
		{
			mNetworkConnectionsTableModel.refresh();
		}
	}

	private class TableModelHandler implements TableModelListener
	{
		/**
		 * Row insertions and deletions from refresh and from invocation events land here, so the
		 * status count stays in step with the model.
		 */
		public void tableChanged(TableModelEvent e)
		{
			updateStatus();
		}
	}

	private class CloseWindowAction extends AbstractAction
	{
		public CloseWindowAction()
		{
			putValue(Action.NAME, "Close Window");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent event)
		{
			// Posting WINDOW_CLOSING instead of calling dispose directly lets the frame's close
			// handling and any window listeners run as if the close box had been clicked.
			dispatchEvent(new WindowEvent(S_TNetworkConnections.this, WindowEvent.WINDOW_CLOSING));
		}
	}

	private class NetworkConnectionsTableModel extends AbstractTableModel
	{
		public NetworkConnectionsTableModel()
		{
		}

		public int getColumnCount()
		{
			return 1;
		}

		public int getRowCount()
		{
			return mConnections.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return mConnections.get(rowIndex);
		}

		/**
		 * Only the one row is marked changed, so just that row repaints after an invocation event.
		 */
		public void valueChanged(int rowIndex)
		{
			fireTableRowsUpdated(rowIndex, rowIndex);
		}

		public int indexOf(Object object)
		{
			return S_TNetworkConnections.indexOf(mConnections, object);
		}

		/**
		 * Synchronises the rows with the clients' current static lists. For example, rows [A, B]
		 * with live clients {B, C}: A is queued for removal and B is dropped from the set, leaving
		 * {C}. A is then deleted at index 0, C is appended at index 1, and finally rows 0 to 1 are
		 * marked updated.
		 */
		public void refresh()
		{
			BGM_TClient[] clients = BGM_TClient.getClients();
			BGM_TAsyncClient[] asynchronousClients = BGM_TAsyncClient.getAsyncClients();

			// Putting both arrays into one set merges any client that appears twice into one
			// candidate row.
			Set<Object> objects = new HashSet<Object>();
			objects.addAll(Arrays.asList(clients));
			objects.addAll(Arrays.asList(asynchronousClients));

			List<Object> objectsToRemove = new ArrayList<Object>();
			for (Connection connection : mConnections)
			{
				Object object = connection.getConnection();
				// A client that already has a row is taken out of the set, so whatever remains
				// afterwards is new and needs a row.
				if (objects.contains(object))
				{
					objects.remove(object);
				}
				else
				{
					objectsToRemove.add(object);
				}
			}

			// Removals run before insertions so that start below is computed from the list after
			// deletion. Each deletion fires its own event so the indices stay valid for the next
			// lookup.
			for (Object object : objectsToRemove)
			{
				int index = indexOf(object);
				if (index >= 0)
				{
					mConnections.remove(index);
					fireTableRowsDeleted(index, index);
				}
			}

			if (!objects.isEmpty())
			{
				int start = mConnections.size();
				int end = start + objects.size() - 1;

				// Set iteration order is unspecified, so new rows are appended in no fixed order;
				// the table's sorter decides what the user sees.
				for (Object object : objects)
				{
					mConnections.add(new Connection(object));
				}

				fireTableRowsInserted(start, end);
			}

			// All rows are marked updated on each refresh because the counts, ports and the
			// time-based connected icon change without any model event.
			if (!mConnections.isEmpty())
			{
				fireTableRowsUpdated(0, mConnections.size() - 1);
			}
		}

		private List<Connection> mConnections = new ArrayList<Connection>();
	}

	private class ServerNameFormatter implements BG_IFormatter<Connection>
	{
		/**
		 * Rows come only from the two client arrays in refresh, so anything that is not a
		 * BGM_TClient is treated as a BGM_TAsyncClient here. A sync client with no server name
		 * shows "#" followed by its port.
		 */
		public String getString(Connection connection)
		{
			Object object = connection.getConnection();
			if (object instanceof BGM_TClient)
			{
				String serverName = ((BGM_TClient) object).GetServerName();
				if (serverName != null)
				{
					return serverName;
				}
				return "#" + ((BGM_TClient) object).getPort();
			}
			else
			{
				return ((BGM_TAsyncClient) object).GetServerName();
			}
		}
	}

	private class ServerPortFormatter implements BG_IFormatter<Connection>
	{
		public String getString(Connection connection)
		{
			Object object = connection.getConnection();
			if (object instanceof BGM_TClient)
			{
				int port = ((BGM_TClient) object).getRemotePort();
				// A remote port of -1 is shown as "--"; async clients always show "--" in this
				// column.
				if (port == -1)
				{
					return "--";
				}
				return String.valueOf(port);
			}
			else
			{
				return "--";
			}
		}
	}

	private class InvocationCountFormatter implements BG_IFormatter<Connection>
	{
		public String getString(Connection connection)
		{
			Object object = connection.getConnection();
			if (object instanceof BGM_TClient)
			{
				return String.valueOf(((BGM_TClient) object).getInvocationCount());
			}
			else if (object instanceof BGM_TAsyncClient)
			{
				return String.valueOf(((BGM_TAsyncClient) object).getInvocationCount());
			}
			else
			{
				return "--";
			}
		}
	}

	private class ClientPortFormatter implements BG_IFormatter<Connection>
	{
		public String getString(Connection connection)
		{
			Object object = connection.getConnection();
			// Shows the text after the first colon of the client id. For example, "host:5120"
			// becomes "5120", and an id without a colon is shown whole. Async clients and null ids
			// show "--".
			if (object instanceof BGM_TClient)
			{
				String text = ((BGM_TClient) object).getClientId();
				if (text != null)
				{
					int i = text.indexOf(":");
					if (i >= 0)
					{
						text = text.substring(i + 1);
					}
				}
				else
				{
					text = "--";
				}
				return text;
			}
			else
			{
				return "--";
			}
		}
	}

	private class ThreadNameFormatter implements BG_IFormatter<Connection>
	{
		public String getString(Connection connection)
		{
			// The name is empty until the first invocation event arrives for this connection.
			return connection.getThreadName();
		}
	}

	private class LastInvocationTimeFormatter implements BG_IFormatter<Connection>
	{
		public LastInvocationTimeFormatter()
		{
		}

		public String getString(Connection connection)
		{
			Date date = connection.getLastUsedTime();
			if (date == null)
			{
				return "--";
			}
			return mDateFormat.format(date);
		}

		/**
		 * Only the time of day down to milliseconds is shown, so events on different days with the
		 * same clock time display identically.
		 */
		private DateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	}

	private class SocketConnectedIconProvider implements BG_IIconProvider<Connection>
	{
		public SocketConnectedIconProvider()
		{
			mConnected = BG_TImageIcon.LoadImageFor("circle_green");
			mUnknown = BG_TImageIcon.LoadImageFor("circle_gray");
			// The blank icon has the green icon's size, so rows keep their height and the fixed
			// column width still fits.
			mEmpty = BG_TImageIcon.GetEmptyIcon(mConnected.getIconHeight(), mConnected.getIconWidth());
		}

		/**
		 * A gray icon means tunneling is off for this client. Otherwise green means an invocation
		 * arrived less than 30 seconds ago; for example, last use at 10:00:00.000 is green until
		 * 10:00:29.999 and blank from 10:00:30.000. A connection never used is blank.
		 */
		public Icon getIcon(Connection connection)
		{
			if (!isTunnelingEnabled(connection))
			{
				return mUnknown;
			}

			Date date = connection.getLastUsedTime();
			if (date == null)
			{
				return mEmpty;
			}

			Date currentTime = Calendar.getInstance().getTime();
			if (currentTime.getTime() < date.getTime() + 30000)
			{
				return mConnected;
			}
			else
			{
				return mEmpty;
			}
		}

		/**
		 * The prototype icon is the one the column's width is measured from.
		 */
		public Icon getPrototypeIcon()
		{
			return mConnected;
		}

		/**
		 * Clients of any other type count as not tunneling and so get the gray icon.
		 */
		private boolean isTunnelingEnabled(Connection connection)
		{
			boolean enabled = false;
			Object object = connection.getConnection();
			if (object instanceof BGM_TClient)
			{
				enabled = ((BGM_TClient) object).isTunnelingEnabled();
			}
			else if (object instanceof BGM_TAsyncClient)
			{
				enabled = ((BGM_TAsyncClient) object).isTunnelingEnabled();
			}
			return enabled;
		}

		private Icon mConnected;
		private Icon mUnknown;
		private Icon mEmpty;
	}

	private class AsynchronousConnectionIconProvider implements BG_IIconProvider<Connection>
	{
		public AsynchronousConnectionIconProvider()
		{
			mAsynchronous = BG_TImageIcon.LoadImageFor("event_asynchronous_template");
			mEmpty = BG_TImageIcon.GetEmptyIcon(mAsynchronous.getIconHeight(), mAsynchronous.getIconWidth());
		}

		public Icon getIcon(Connection connection)
		{
			Object object = connection.getConnection();
			if (object instanceof BGM_TAsyncClient)
			{
				return mAsynchronous;
			}
			else
			{
				return mEmpty;
			}
		}

		public Icon getPrototypeIcon()
		{
			return mAsynchronous;
		}

		private Icon mAsynchronous;
		private Icon mEmpty;
	}

	/**
	 * Wraps one client object together with the last invocation time and thread name seen for it.
	 * The wrapped reference never changes, while the other two fields are written only on the
	 * event thread.
	 */
	private static class Connection
	{
		public Connection(Object connection)
		{
			mConnection = connection;
			mThreadName = "";
		}

		public Object getConnection()
		{
			return mConnection;
		}

		public void setThreadName(String threadName)
		{
			mThreadName = threadName;
		}

		public String getThreadName()
		{
			return mThreadName;
		}

		public void setLastUsedTime(Date date)
		{
			mLastUsed = date;
		}

		public Date getLastUsedTime()
		{
			return mLastUsed;
		}

		private Object mConnection;
		private String mThreadName;
		private Date mLastUsed;
	}

	private class LastInvocationTimeComparator implements Comparator<Connection>
	{
		/**
		 * Rows with no time sort before all timed rows in ascending order, and two untimed rows
		 * compare equal.
		 */
		public int compare(Connection a, Connection b)
		{
			Date dateA = a.getLastUsedTime();
			Date dateB = b.getLastUsedTime();
			if ((dateA == null) && (dateB == null))
			{
				return 0;
			}
			else if (dateA == null)
			{
				return -1;
			}
			else if (dateB == null)
			{
				return 1;
			}
			else
			{
				return dateA.compareTo(dateB);
			}
		}
	}

	private class InvocationCountComparator implements Comparator<Connection>
	{
		public int compare(Connection a, Connection b)
		{
			long invocationCountA = getInvocationCount(a.getConnection());
			long invocationCountB = getInvocationCount(b.getConnection());
			return Long.compare(invocationCountA, invocationCountB);
		}

		/**
		 * Any other object counts as zero invocations, so it sorts with unused clients.
		 */
		public long getInvocationCount(Object object)
		{
			long result = 0;
			if (object instanceof BGM_TClient)
			{
				result = ((BGM_TClient) object).getInvocationCount();
			}
			else if (object instanceof BGM_TAsyncClient)
			{
				result = ((BGM_TAsyncClient) object).getInvocationCount();
			}
			return result;
		}
	}

	private class InvocationHandler implements BGM_IInvocationListener
	{
		public void methodInvoked(BGM_TInvocationEvent event)
		{
			// This method may be invoked on a non-AWT thread. We must not access any UI
			// classes on this thread. Instead, the table update is deferred to the AWT thread.
			final String threadName = Thread.currentThread().getName();
			final Date currentTime = Calendar.getInstance().getTime();
			final Object source = event.getSource();

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Events for a client that has no row yet are dropped; its row appears with
					// empty values at the next timer refresh.
					int index = mNetworkConnectionsTableModel.indexOf(source);
					if (index >= 0)
					{
						Connection connection = (Connection) mNetworkConnectionsTableModel.getValueAt(index, 0);
						connection.setLastUsedTime(currentTime);
						connection.setThreadName(threadName);
						mNetworkConnectionsTableModel.valueChanged(index);
					}
				}
			});
		}
	}

	/**
	 * Text is set only by updateStatus, which the selection and table model listeners call.
	 */
	private JLabel mStatusLabel;
	private NetworkConnectionsTableModel mNetworkConnectionsTableModel;
	private BG_TScrollPane mScrollPane;
	private BG_TListTable<Connection> mNetworkConnectionsTable;
	private BG_TDefaultColumnSelector mColumnSelector;
	/**
	 * Stopped in dispose; between construction and disposal it calls refresh once per second.
	 */
	private Timer mTimer;
	/**
	 * Kept as a field so dispose can remove the same instance from both client classes.
	 */
	private InvocationHandler mInvocationHandler;
}
