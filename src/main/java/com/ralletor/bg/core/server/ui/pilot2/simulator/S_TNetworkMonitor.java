/*
 * Records every invocation event delivered to listeners registered on BGM_TClient,
 * BGM_TAsyncClient and NTF_TProxy, and shows them in a window where they can be filtered,
 * inspected, copied and compared in time. InvocationHandler wraps each event in an Invocation on
 * the thread that fired it, drops heartbeats unless a system property enables them, and then
 * appends the row on the Swing event thread. A bounded one-column table model holds whole
 * Invocation objects, and each of the fifteen view columns derives its text, icon or drawing from
 * that object. InvocationDictionary maps the scope bar's predicate keys to values taken from the
 * same object, so filtering and display read the same fields. The listener is registered in the
 * constructor and removed only in dispose, so a monitor keeps collecting until it is disposed.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_IInvocationListener;
import com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TInvocationEvent;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TPartialResultException;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TRichTextField;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * This window shows all method invocations made via BGM_TClient, BGM_TAsyncClient and NTF_TProxy.
 */
public class S_TNetworkMonitor extends BG_TFrame
{
	/**
	 * Each call builds a new, independent monitor window with its own listener registration, so
	 * two calls give two windows that both receive every event. The resourceContainer argument is
	 * passed to the constructor as is.
	 */
	public static void showNetworkMonitor(BG_IResourceContainer resourceContainer)
	{
		S_TNetworkMonitor monitor = new S_TNetworkMonitor(resourceContainer);

		// Closing must dispose the frame, because dispose is where the listener is removed from
		// all three event sources; a frame that was only hidden would keep collecting invocations.
		monitor.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Packing comes before centering because setLocationRelativeTo(null) centers the window
		// using its current size.
		monitor.pack();
		monitor.setLocationRelativeTo(null); // Center on screen

		monitor.setVisible(true);
	}

	@Override
	public void dispose()
	{
		// The handler is assigned near the end of the constructor, so this check skips
		// unregistering if it was never set.
		if (mInvocationHandler != null)
		{
			// These three removals mirror the three registrations in the constructor, and the same
			// handler instance must be used so that each source can find and drop it.
			BGM_TClient.removeInvocationListener(mInvocationHandler);
			BGM_TAsyncClient.removeInvocationListener(mInvocationHandler);
			NTF_TProxy.removeTransferInvocationListener(mInvocationHandler);
		}

		super.dispose();
	}

	/**
	 * Builds the UI in this order: search field and scope bar, table columns, toolbar, status bar,
	 * layout and menus. Only then does it register the invocation listener and the table,
	 * selection and predicate handlers. mInvocationsModel already exists here because field
	 * initializers run before the constructor body.
	 */
	private S_TNetworkMonitor(BG_IResourceContainer resourceContainer)
	{
		super("Network Monitor");

		// The same search field instance goes to the scope bar, to its scope editor and to the
		// toolbar container further down, so text typed in the toolbar drives the scope bar's
		// search.
		mSearchField = new BG_TSearchField();
		mScopeBar = createScopeBar(mSearchField);
		mScopeBar.setVisible(false);

		// Created before the table handlers so DoubleClickHandler can call it for a plain double
		// click.
		mOpenInvocationAction = new OpenInvocationAction();

		mInvocationsTable = new BG_TListTable<Invocation>(mInvocationsModel);
		mInvocationsTable.putClientProperty("paintInactiveSelectionBackground", true);
		// The view has fifteen columns even though the model reports one. The blocks below use
		// indexes 0 to 14 in order, so adding a column means raising this count and adding a block
		// in the right position.
		mInvocationsTable.setColumnCount(15);
		// Gives the table a copy-only transfer handler, so copying selected rows puts one text
		// line per invocation on the clipboard.
		mInvocationsTable.setTransferHandler(new InvocationTransferHandler());
		mInvocationsTable.getTableHeader().setReorderingAllowed(true);
		// i walks the column indexes in declaration order. Each block takes the next column, so
		// the order of the blocks decides which header and renderer each index gets.
		int i = 0;
		TableColumn timeStampColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		timeStampColumn.setHeaderValue("Timestamp");
		timeStampColumn.setCellRenderer(new BG_TTextTableRenderer(new TimestampFormatter()));

		TableColumn zipColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		zipColumn.setHeaderValue("Zipped");
		zipColumn.setCellRenderer(new BG_TTextTableRenderer(new ZippedIconProvider()));
		// i was already advanced by the getColumn call, so i-1 is the Zipped column. Its preferred
		// width is measured from the provider's prototype icon and then used as minimum, preferred
		// and maximum, so the icon column cannot be resized.
		int w = mInvocationsTable.getPreferredColumnWidth(i-1);
		zipColumn.setMinWidth(w);
		zipColumn.setPreferredWidth(w);
		zipColumn.setMaxWidth(w);
		
		TableColumn asynColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		asynColumn.setHeaderValue("Async");
		asynColumn.setCellRenderer(new BG_TTextTableRenderer(new AsynchronousRequestIconProvider()));
		// Same fixed-width treatment as the Zipped column, measured from the asynchronous icon.
		w = mInvocationsTable.getPreferredColumnWidth(i-1);
		asynColumn.setMinWidth(w);
		asynColumn.setPreferredWidth(w);
		asynColumn.setMaxWidth(w);
		
		TableColumn exceptionColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		exceptionColumn.setHeaderValue("Exception");
		exceptionColumn.setCellRenderer(new BG_TTextTableRenderer(new CompletedExceptionallyIconProvider()));
		// Same fixed-width treatment, measured from the warning icon that marks a Throwable
		// response.
		w = mInvocationsTable.getPreferredColumnWidth(i-1);
		exceptionColumn.setMinWidth(w);
		exceptionColumn.setPreferredWidth(w);
		exceptionColumn.setMaxWidth(w);
		
		TableColumn threadNameColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		threadNameColumn.setHeaderValue("Thread");
		threadNameColumn.setCellRenderer(new BG_TTextTableRenderer(new ThreadNameFormatter()));
		threadNameColumn.setPreferredWidth(200);
		
		TableColumn serverNameColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		serverNameColumn.setHeaderValue("Server Name");
		serverNameColumn.setCellRenderer(new BG_TTextTableRenderer(new ServerNameFormatter()));
		serverNameColumn.setPreferredWidth(200);

		TableColumn methodColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		// The header text "M" matches the request map key that MethodFormatter reads and the
		// display name given to the Method template and scope.
		methodColumn.setHeaderValue("M");
		methodColumn.setCellRenderer(new BG_TTextTableRenderer(new MethodFormatter()));
		methodColumn.setPreferredWidth(300);

		TableColumn requestColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		requestColumn.setHeaderValue("Request");
		requestColumn.setCellRenderer(new BG_TTextTableRenderer(new RequestFormatter()));
		requestColumn.setPreferredWidth(500);

		TableColumn serverProcessTimeColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		serverProcessTimeColumn.setHeaderValue("Server Process Time");
		serverProcessTimeColumn.setCellRenderer(new BG_TTextTableRenderer(new ServerProcessTimeFormatter()));
		// The numeric time and size columns are capped at 70 pixels because they show short
		// integers.
		serverProcessTimeColumn.setMaxWidth(70);

		TableColumn serverTotalTimeColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		serverTotalTimeColumn.setHeaderValue("Server Total Time");
		serverTotalTimeColumn.setCellRenderer(new BG_TTextTableRenderer(new ServerTotalTimeFormatter()));
		serverTotalTimeColumn.setMaxWidth(70);
		
		TableColumn responseSizeColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		// Shows whole kilobytes from SizeFormatter, which divides the byte count by 1024 and drops
		// the remainder.
		responseSizeColumn.setHeaderValue("KB");
		responseSizeColumn.setCellRenderer(new BG_TTextTableRenderer(new SizeFormatter()));
		responseSizeColumn.setMaxWidth(70);

		TableColumn totalTimeColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		// Shows the event's total time exactly as reported, without scaling.
		totalTimeColumn.setHeaderValue("ms");
		totalTimeColumn.setCellRenderer(new BG_TTextTableRenderer(new TotalTimeFormatter()));
		totalTimeColumn.setMaxWidth(70);
		
		TableColumn clientIDColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		clientIDColumn.setHeaderValue("Client ID");
		clientIDColumn.setCellRenderer(new BG_TTextTableRenderer(new ClientIDFormatter()));

		TableColumn timingsColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		timingsColumn.setHeaderValue("Timings");
		// Timings uses a custom renderer that paints a bar instead of text, so it takes no
		// formatter.
		timingsColumn.setCellRenderer(new TimingsRenderer());

		TableColumn sourceIDColumn = mInvocationsTable.getColumnModel().getColumn(i++);
		sourceIDColumn.setHeaderValue("Source ID");
		sourceIDColumn.setCellRenderer(new BG_TTextTableRenderer(new SourceIDFormatter()));

		// All fifteen columns are collected before any are removed, so the column selector knows
		// about the hidden ones and can add them back from the header popup.
		TableColumn[] columns = new TableColumn[mInvocationsTable.getColumnModel().getColumnCount()];
		for (i = 0; i < columns.length; i++)
		{
			columns[i] = mInvocationsTable.getColumnModel().getColumn(i);
		}
		mColumnSelector = new BG_TDefaultColumnSelector(mInvocationsTable, columns);
		// Seven columns start hidden (Timestamp, Zipped, Server Process Time, Server Total Time,
		// Client ID, Timings, Source ID), which leaves eight visible: Async, Exception, Thread,
		// Server Name, M, Request, KB and ms.
		mInvocationsTable.removeColumn(timeStampColumn);
		mInvocationsTable.removeColumn(zipColumn);
		mInvocationsTable.removeColumn(serverProcessTimeColumn);
		mInvocationsTable.removeColumn(serverTotalTimeColumn);
		mInvocationsTable.removeColumn(clientIDColumn);
		mInvocationsTable.removeColumn(timingsColumn);
		mInvocationsTable.removeColumn(sourceIDColumn);
		// Right-clicking the table header opens a menu built on the column selector, which lets
		// the user show or hide any of the fifteen columns.
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(mInvocationsTable.getTableHeader(),
				new BG_TColumnSelectionPopupMenu(mColumnSelector));

		mScrollPane = new BG_TScrollPane(mInvocationsTable);
		mScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		BG_TToolbarItemContainer searchFieldContainer = new BG_TToolbarItemContainer(mSearchField);
		searchFieldContainer.setText("Search");

		mToolBar = new JToolBar();
		mToolBar.setOpaque(false);
		mToolBar.setFloatable(false);
		mToolBar.setRollover(true);
		mToolBar.setFocusable(false);
		ClearMonitorAction clearMonitorAction = new ClearMonitorAction();
		mToolBar.add(new BG_TToolbarIconButton(clearMonitorAction));
		// The glue takes up the free width, which pushes the search field container to the right
		// end of the toolbar.
		mToolBar.add(Box.createHorizontalGlue());
		mToolBar.add(searchFieldContainer);

		// This text is replaced almost at once by updateStatus below, which writes "0 invocation
		// events" for an empty model.
		mStatusLabel = new JLabel("0 invocations");
		mStatusLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
		// Only on macOS is the status label given the emphasized label look.
		if (BG_TSystem.MAC_OS_X)
		{
			BG_TEmphasizedLabelUI ui = new BG_TEmphasizedLabelUI();
			mStatusLabel.setUI(ui);
		}

		BG_TParameterBox box = new BG_TParameterBox();
		box.add(mStatusLabel);
		box.add(Box.createHorizontalGlue());
		box.setBorder(new EmptyBorder(5, 6, 11, 6));
		BG_TBottomBarContainer bottomBar = new BG_TBottomBarContainer(this, box);

		// Layout:
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		// The scope bar sits above the table inside contentPanel, so when it is shown it appears
		// between the toolbar and the rows, not above the toolbar.
		contentPanel.add(mScopeBar, BorderLayout.NORTH);
		contentPanel.add(mScrollPane, BorderLayout.CENTER);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new BG_TToolbarContainer(this, mToolBar), BorderLayout.NORTH);
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		getContentPane().add(bottomBar, BorderLayout.SOUTH);

		// The Find and Search menu items wrap the scope bar's own actions and override only their
		// text and shortcuts.
		JMenuItem findItem = new JMenuItem(mScopeBar.getFindAction());
		findItem.setText("Find");
		// Find uses the platform menu shortcut plus F (Command on macOS, Control elsewhere), and
		// Search below adds Alt to the same key, so the two do not clash.
		findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		JMenuItem searchItem = new JMenuItem(mScopeBar.getSearchAction());
		searchItem.setText("Search");
		searchItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.ALT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		JMenu fileMenu = new JMenu("File");
		// The close item gets its Command/Control+W shortcut from CloseWindowAction itself.
		fileMenu.add(new JMenuItem(new CloseWindowAction()));
		fileMenu.addSeparator();
		fileMenu.add(findItem);
		fileMenu.add(searchItem);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		// The extra Window menu is added only on macOS.
		if (BG_TSystem.MAC_OS_X)
		{
			menuBar.add(new BG_TWindowMenu());
		}

		setJMenuBar(menuBar);

		// Registration comes after the table and model exist because the handler's queued work
		// reads and changes both.
		mInvocationHandler = new InvocationHandler();
		BGM_TClient.addInvocationListener(mInvocationHandler);
		BGM_TAsyncClient.addInvocationListener(mInvocationHandler);
		NTF_TProxy.addTransferInvocationListener(mInvocationHandler);

		// Sets the first status text from the still empty model.
		updateStatus();

		// Handlers:
		mInvocationsTable.addMouseListener(new DoubleClickHandler());
		// Selection changes and model changes both call updateStatus, so the label keeps up with
		// added, trimmed or cleared rows as well as with the selection.
		mInvocationsTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
		mInvocationsTable.getModel().addTableModelListener(new TableModelHandler());
		// The scope bar reports a new predicate through its "predicate" property, and the handler
		// turns it into a table filter or removes the filter.
		mScopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
	}

	/**
	 * Writes either a total or a selection count into the status label. For example, 3 rows with 2
	 * selected gives "2 of 3 selected", and 1 row with none selected gives the singular "1
	 * invocation event".
	 */
	private void updateStatus()
	{
		int rowCount = mInvocationsTable.getModel().getRowCount();
		int[] selectedRows = mInvocationsTable.getSelectedRows();
		if (selectedRows.length == 0)
		{
			if (rowCount == 1)
			{
				mStatusLabel.setText("1 invocation event");
			}
			else
			{
				mStatusLabel.setText(rowCount + " invocation events");
			}
		}
		else
		{
			mStatusLabel.setText(selectedRows.length + " of " + rowCount + " selected");
		}
	}

	/**
	 * Each template name is a key that InvocationDictionary.get resolves. String rules match keys
	 * backed by formatters, and measure rules match TotalTime, ResponseSize and the two server
	 * times, which are shown in milliseconds or kilobytes. A template whose name the dictionary
	 * does not know would get null values.
	 */
	private BG_TTemplate[] createDefaultTemplates()
	{
		ArrayList<BG_TTemplate> list = new ArrayList<BG_TTemplate>();
		list.add(new BG_TTemplate("Method", "M", null, BG_TStringRule.class));
		list.add(new BG_TTemplate("Server", "Server Name", null, BG_TStringRule.class));
		list.add(new BG_TTemplate("TotalTime", "Total Time", null, BG_TMeasureRule.class,
		        new BG_TMeasureRuleRenderer(Unit.getMillisecondUnit())));
		list.add(new BG_TTemplate("ResponseSize", "Response Size", null, BG_TMeasureRule.class,
		        new BG_TMeasureRuleRenderer(Unit.getKilobyteUnit())));
		list.add(new BG_TTemplate("Request", "Request", null, BG_TStringRule.class));
		list.add(new BG_TTemplate("Response", "Response", null, BG_TStringRule.class));
		list.add(new BG_TTemplate("Thread", "Thread", null, BG_TStringRule.class));
		list.add(new BG_TTemplate("ClientID", "Client ID", null, BG_TStringRule.class));
		list.add(new BG_TTemplate("ServerTotalTime", "Server Total Time", null, BG_TMeasureRule.class,
				new BG_TMeasureRuleRenderer(Unit.getMillisecondUnit())));
		list.add(new BG_TTemplate("ServerProcessTime", "Server Process Time", null, BG_TMeasureRule.class,
				new BG_TMeasureRuleRenderer(Unit.getMillisecondUnit())));
		list.add(new BG_TTemplate("SourceID", "Source ID", null, BG_TStringRule.class));
		BG_TTemplate[] templates = new BG_TTemplate[list.size()];
		list.toArray(templates);
		return templates;
	}

	/**
	 * Builds the filter UI from three parts: a scope editor for the quick search over Method or
	 * Server, a predicate editor with the templates above, and the shared search field.
	 */
	private PL_TScopeBar createScopeBar(BG_TSearchField searchField)
	{
		String[] scopes = {"Method", "Server"};
		String[] scopeNames = {"M", "Server Name"};
		BG_TScopeEditor scopeEditor = new BG_TScopeEditor(scopes, scopeNames);
		scopeEditor.setSearchField(searchField);

		BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
		predicateEditor.setTemplates(createDefaultTemplates());

		// The default predicate is an AND with a single TotalTime greater-than rule whose value is
		// left null.
		BG_IPredicate[] cp = new BG_IPredicate[1];
		cp[0] = new BG_TComparisonPredicate("TotalTime", new BG_TMeasureRule(BG_TMeasureRule.Operator.GREATER_THAN, null));
		BG_TCompoundPredicate def = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, cp);

		PL_TScopeBar scopeBar = new PL_TScopeBar();
		scopeBar.setScopeEditor(scopeEditor);
		scopeBar.setPredicateEditor(predicateEditor);
		scopeBar.setSearchField(searchField);
		scopeBar.setDefaultPredicate(def);
		return scopeBar;
	}

	/**
	 * Closes the monitor through the normal window-closing path instead of calling dispose
	 * directly, so the frame's default close operation decides what happens. With DISPOSE_ON_CLOSE
	 * from showNetworkMonitor, that path disposes the frame and unregisters the listener.
	 */
	private class CloseWindowAction extends AbstractAction
	{
		public CloseWindowAction()
		{
			super();
			putValue(Action.NAME, "Close Window");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			dispatchEvent(new WindowEvent(S_TNetworkMonitor.this, WindowEvent.WINDOW_CLOSING));
		}
	}

	/**
	 * A snapshot taken when the event arrives. It is built in methodInvoked before the hand-off to
	 * the event thread, so the thread name, timestamp and stack trace belong to the thread that
	 * fired the event. The timestamp is the arrival time, which TimingsRenderer treats as the end
	 * of the call.
	 */
	private static class Invocation
	{
		private BGM_TInvocationEvent iInvocationEvent;
		private String iThreadName;
		private Date iTimestamp;
		private StackTraceElement[] iStackTrace;

		public Invocation(BGM_TInvocationEvent invocationEvent)
		{
			super();
			iInvocationEvent = invocationEvent;
			iThreadName = Thread.currentThread().getName();
			iTimestamp = Calendar.getInstance().getTime();
			// The captured trace starts with the frames of this capture and of the listener
			// dispatch, followed by the frames of the code that made the remote call.
			iStackTrace = Thread.currentThread().getStackTrace();
		}

		public BGM_TInvocationEvent getInvocationEvent()
		{
			return iInvocationEvent;
		}

		public String getThreadName()
		{
			return iThreadName;
		}

		public Date getTimeStamp()
		{
			return iTimestamp;
		}

		public StackTraceElement[] getStackTrace()
		{
			return iStackTrace;
		}
	}

	/**
	 * Stores Invocation objects in arrival order and reports them through a single column. The row
	 * limit defaults to 1000 and can be changed with the pilot.networkmonitor.rowlimit system
	 * property. Once the limit is passed, the oldest row is dropped on each insert.
	 */
	private static class InvocationsTableModel extends AbstractTableModel
	{
		private Vector<Invocation> iInvocations;
		private int iRowLimit = 1000;

		public InvocationsTableModel()
		{
			super();
			iInvocations = new Vector<Invocation>();
			try
			{
				// Integer.getInteger returns null when the property is missing or is not a valid
				// integer, so both cases keep 1000. Any exception raised while reading it is
				// printed and also keeps the default. A limit of 0 or less keeps the model empty,
				// because each inserted row is removed right away.
				Integer rowLimit = Integer.getInteger("pilot.networkmonitor.rowlimit");
				if (rowLimit != null)
				{
					iRowLimit = rowLimit.intValue();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		@Override
		public int getColumnCount()
		{
			// A single column whose value is the whole Invocation. The formatters and renderers
			// set in the constructor derive each displayed field from that object.
			return 1;
		}

		@Override
		public int getRowCount()
		{
			return iInvocations.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// columnIndex is ignored, so any column asks for the same Invocation.
			return iInvocations.get(rowIndex);
		}

		public void addInvocation(Invocation invocation)
		{
			addInvocation(iInvocations.size(), invocation);
		}

		public void addInvocation(int index, Invocation invocation)
		{
			// The insertion is announced before any trimming, so listeners first see the new row
			// and then the removal of row 0. For example, with the limit at 1000, the 1001st call
			// inserts row 1000, removes row 0 and leaves 1000 rows. When index is 0 and the limit
			// is passed, the removed row is the one just added.
			iInvocations.add(index, invocation);
			fireTableRowsInserted(index, index);
			if (iInvocations.size() > iRowLimit)
			{
				iInvocations.remove(0);
				fireTableRowsDeleted(0, 0);
			}
		}

		public void clear()
		{
			// Returning early on an empty list avoids firing a deletion for the range 0 to -1.
			if (iInvocations.isEmpty())
			{
				return;
			}
			int first = 0;
			int last = iInvocations.size() - 1;
			iInvocations.clear();
			fireTableRowsDeleted(first, last);
		}
	}

	private class TimestampFormatter implements BG_IFormatter<Invocation>
	{
		private DateFormat mDateFormat;

		public TimestampFormatter()
		{
			super();
			// Shows only the time of day in the default time zone, to the millisecond, for example
			// 14:03:07.125, so events from different days are not told apart.
			mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		}

		@Override
		public String getString(Invocation domainObject)
		{
			Date timeStamp = domainObject.getTimeStamp();
			return mDateFormat.format(timeStamp);
		}
	}

	private class ThreadNameFormatter implements BG_IFormatter<Invocation>
	{
		@SuppressWarnings("unchecked")
		@Override
		public String getString(Invocation domainObject)
		{
			return domainObject.getThreadName();
		}
	}

	private class MethodFormatter implements BG_IFormatter<Invocation>
	{
		@SuppressWarnings("unchecked")
		@Override
		public String getString(Invocation domainObject)
		{
			// Reads the method name from the request map entry "M". The cast means an entry of
			// another type throws here, and a missing entry gives null.
			return (String) domainObject.getInvocationEvent().getRequest().get("M");
		}
	}

	private class RequestFormatter implements BG_IFormatter<Invocation>
	{
		@SuppressWarnings("unchecked")
		@Override
		public String getString(Invocation domainObject)
		{
			// Renders the request with the map's own toString, the same text that the clipboard
			// copy appends.
			return domainObject.getInvocationEvent().getRequest().toString();
		}
	}

	private class ResponseFormatter implements BG_IFormatter<Invocation>
	{
		@SuppressWarnings("unchecked")
		@Override
		public String getString(Invocation domainObject)
		{
			// No column uses this; it serves only the "Response" predicate key in
			// InvocationDictionary.
			return domainObject.getInvocationEvent().getResponse().toString();
		}
	}

	private class ServerNameFormatter implements BG_IFormatter<Invocation>
	{
		@SuppressWarnings("unchecked")
		@Override
		public String getString(Invocation domainObject)
		{
			Object source = domainObject.getInvocationEvent().getSource();

            // A BGM_TClient shows its server name, or "#" plus its port when the name is null, so
            // a client on port 5000 with no name shows "#5000". Any other source is cast to
            // BGM_TAsyncClient.
            if (source instanceof BGM_TClient)
			{
				String serverName = ((BGM_TClient) source).GetServerName();

				if (serverName != null)
				{
					return serverName;
				}
				else
				{
                    return "#" + ((BGM_TClient) source).getPort();
				}
			}
			else
			{
				return ((BGM_TAsyncClient) source).GetServerName();
			}            
		}
	}

	private class TotalTimeFormatter implements BG_IFormatter<Invocation>
	{
		@Override
		public String getString(Invocation domainObject)
		{
			return String.valueOf(domainObject.getInvocationEvent().getTotalTime());
		}
	}

	private class ServerProcessTimeFormatter implements
			BG_IFormatter<Invocation>
	{
		@Override
		public String getString(Invocation domainObject)
		{
			long serverProcessTime = domainObject.getInvocationEvent().getServerProcessTime();
			// A negative server process time is shown as "--" instead of a number.
			if (serverProcessTime < 0L)
			{
				return "--";
			}
			return String.valueOf(serverProcessTime);
		}
	}

	private class ServerTotalTimeFormatter implements BG_IFormatter<Invocation>
	{
		@Override
		public String getString(Invocation domainObject)
		{
			long serverTotalTime = domainObject.getInvocationEvent().getServerTotalTime();
			// As with the process time, a negative total is shown as "--".
			if (serverTotalTime < 0L)
			{
				return "--";
			}
			return String.valueOf(serverTotalTime);
		}
	}

	private class SizeFormatter implements BG_IFormatter<Invocation>
	{
		@Override
		public String getString(Invocation domainObject)
		{
			// Integer division by 1024 rounds down, so 1023 bytes show as 0 and 2560 bytes show as
			// 2.
			return String.valueOf(domainObject.getInvocationEvent().getResponseSize() / 1024);
		}
	}

	private class ClientIDFormatter implements BG_IFormatter<Invocation>
	{
		@Override
		public String getString(Invocation domainObject)
		{
			Object source = domainObject.getInvocationEvent().getSource();
			// The identification comes from whichever client type fired the event; any other
			// source shows "--".
			if (source instanceof BGM_TClient)
			{
				return ((BGM_TClient) source).GetIdentification();
			}
			else if (source instanceof BGM_TAsyncClient)
			{
				return ((BGM_TAsyncClient) source).GetIdentification();
			}
			return "--";
		}
	}

	private class SourceIDFormatter implements BG_IFormatter<Invocation>
	{
		@Override
		public String getString(Invocation domainObject)
		{
			// Numbers event sources in the order they are first formatted, not in the order their
			// events arrived. The map and counter are fields of the monitor created on first use,
			// so the Source ID column and the SourceID filter key share one numbering. The
			// identity map gives two distinct source objects distinct numbers even if they are
			// equal. Clearing the table does not reset it, so numbers stay stable across clears.
			if (mSourceIDMap == null)
			{
				mSourceIDMap = new IdentityHashMap<Object, Integer>();
			}
			if (mNextSourceID == null)
			{
				mNextSourceID = 0;
			}
			Object source = domainObject.getInvocationEvent().getSource();
			Integer id = mSourceIDMap.get(source);
			if (id == null)
			{
				id = mNextSourceID;
				mNextSourceID++;
				mSourceIDMap.put(source, id);
			}
			return String.valueOf(id);
		}
	}

	private class ZippedIconProvider implements BG_IIconProvider<Invocation>
	{
		private Icon mZipped;
		private Icon mEmpty;

		public ZippedIconProvider()
		{
			super();
			// The checkmark is both the icon for zipped rows and the prototype used to measure the
			// fixed column width. The empty icon for other rows is built from its dimensions so
			// that rows line up.
			mZipped = BG_TImageIcon.LoadImageFor("checkmark_template");
			mEmpty = BG_TImageIcon.GetEmptyIcon(mZipped.getIconHeight(), mZipped.getIconWidth());
		}

		@Override
		public Icon getIcon(Invocation domainObject)
		{
			if (domainObject.getInvocationEvent().isZipped())
			{
				return mZipped;
			}
			return mEmpty;
		}

		@Override
		public Icon getPrototypeIcon()
		{
			return mZipped;
		}
	}

	private class AsynchronousRequestIconProvider implements BG_IIconProvider<Invocation>
	{
		private Icon mAsynchronous;
		private Icon mEmpty;

		public AsynchronousRequestIconProvider()
		{
			super();
			mAsynchronous = BG_TImageIcon.LoadImageFor("event_asynchronous_template");
			mEmpty = BG_TImageIcon.GetEmptyIcon(mAsynchronous.getIconHeight(), mAsynchronous.getIconWidth());
		}

		@Override
		public Icon getIcon(Invocation domainObject)
		{
			// A request counts as asynchronous when its map holds a non-null AsyncRPCId entry.
			if (domainObject.getInvocationEvent().getRequest().get("AsyncRPCId") != null)
			{
				return mAsynchronous;
			}
			return mEmpty;
		}

		@Override
		public Icon getPrototypeIcon()
		{
			return mAsynchronous;
		}
	}

	private class CompletedExceptionallyIconProvider implements BG_IIconProvider<Invocation>
	{
		private Icon mFailed;
		private Icon mEmpty;

		public CompletedExceptionallyIconProvider()
		{
			super();
			mFailed = BG_TImageIcon.LoadImageFor("rule-warning-list");
			mEmpty = BG_TImageIcon.GetEmptyIcon(mFailed.getIconWidth(), mFailed.getIconHeight());
		}

		@Override
		public Icon getIcon(Invocation domainObject)
		{
			// A failed call is recognized by the response object being a Throwable, which also
			// covers partial result exceptions.
			if (domainObject.getInvocationEvent().getResponse() instanceof Throwable)
			{
				return mFailed;
			}
			return mEmpty;
		}

		@Override
		public Icon getPrototypeIcon()
		{
			return mFailed;
		}
	}

	private class DoubleClickHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Only a left-button double click is handled. The modifier held picks the outcome: the
			// menu shortcut key opens a remote invocation editor, Alt shows the captured stack
			// trace, and no modifier opens the invocation dialog.
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
			{
				if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
				{
					int row = mInvocationsTable.rowAtPoint(e.getPoint());
					if (row >= 0)
					{
						// The clicked row is added to the existing selection without clearing it.
						mInvocationsTable.getSelectionModel().addSelectionInterval(row, row);
					}
					Invocation invocation = (Invocation) mInvocationsTable.getValueAt(row, 0);
					// Reuses ServerNameFormatter so the editor gets the same name the Server Name
					// column shows, including the "#port" form.
					ServerNameFormatter formatter = new ServerNameFormatter();
					String serverName = formatter.getString(invocation);
					S_TInvocationEditor.showRemoteInvocationEditor(BG_TResourceContainer.getInstance().GetHost(), serverName,
							invocation.getInvocationEvent().getRequest());
				}
				else if ((e.getModifiers() & InputEvent.ALT_MASK) != 0)
				{
					int row = mInvocationsTable.rowAtPoint(e.getPoint());
					Invocation invocation = (Invocation) mInvocationsTable.getValueAt(row, 0);
					// The stack trace was captured on the calling thread when the event arrived,
					// so it shows where the network call was made.
					StackTraceElement[] stackTrace = invocation.getStackTrace();
					if (stackTrace != null)
					{
						StringBuilder content = new StringBuilder();
						for (StackTraceElement stackTraceElement : stackTrace)
						{
							// Each frame is written as a tab, "at " and the frame, which matches
							// the layout of a printed Java stack trace.
							content.append("\tat " + stackTraceElement + "\n");
						}
						BG_TRichTextField scriptText = new BG_TRichTextField();
						scriptText.setTextPaneMode(true);
						scriptText.setMultiline(true);
						scriptText.setText(content.toString());
						BG_TOptionDialog dialog = new BG_TOptionDialog(S_TNetworkMonitor.this);
						dialog.setTitle("Stack Trace");
						dialog.setContent(scriptText.getScrollPane());
						dialog.setModal(true);
						dialog.getYesButton().setText("Close");
						dialog.getYesButton().setVisible(true);
						dialog.setDefaultCancelButton(dialog.getYesButton());
						dialog.setMinimumSize(new Dimension(700, 200));
						BG_TSwingUtilities.packScrollableWindow(dialog);
						dialog.setLocationRelativeTo(null);
						dialog.setVisible(true);
					}
				}
				else
				{
					// The open action is called directly with a synthetic event, which reuses its
					// check for exactly one selected row. The beep answers the case where the
					// action is disabled.
					if (mOpenInvocationAction.isEnabled())
					{
						ActionEvent ae = new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "openInvocation");
						mOpenInvocationAction.actionPerformed(ae);
					}
					else
					{
						Toolkit.getDefaultToolkit().beep();
					}
				}
			}
		}
	}

	/**
	 * Keeps the status label's "n of m selected" text in sync with the selection.
	 */
	private class ListSelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			updateStatus();
		}
	}

	/**
	 * Refreshes the status text after rows are added, trimmed or cleared.
	 */
	private class TableModelHandler implements TableModelListener
	{
		@Override
		public void tableChanged(TableModelEvent e)
		{
			updateStatus();
		}
	}

	/**
	 * Turns the selected rows into plain text for the clipboard and supports copying only.
	 */
	private class InvocationTransferHandler extends TransferHandler
	{
		@Override
		public int getSourceActions(JComponent c)
		{
			return COPY;
		}

		@Override
		protected Transferable createTransferable(JComponent c)
		{
			JTable table = (JTable) c;
			int[] rows = table.getSelectedRows();
			if (rows.length == 0)
			{
				// Returning null when nothing is selected means no transfer takes place.
				return null;
			}
			StringBuffer sb = new StringBuffer();
			boolean first = true;
			for (int row : rows)
			{
				if (!first)
				{
					sb.append("\n");
				}
				Invocation invocation = (Invocation) table.getModel().getValueAt(row, 0);
				BGM_TInvocationEvent invocationEvent = invocation.getInvocationEvent();
				Object source = invocationEvent.getSource();
				// Only a BGM_TClient has a port fallback, so the other sources are handled in the
				// branches below.
				BGM_TClient client = (source instanceof BGM_TClient) ? (BGM_TClient) source : null;
				Map request = invocationEvent.getRequest();
				long totalTime = invocationEvent.getTotalTime();
				int responseSize = invocationEvent.getResponseSize();
				int numAttempts = invocationEvent.getAttemptCount();
				String serverName;
				if (client != null)
				{
					serverName = client.GetServerName();
					int port = client.getPort();
					if (serverName == null)
					{
						// Unlike the Server Name column, an unnamed client here gets its bare port
						// number without a leading "#".
						serverName = String.valueOf(port);
					}
				}
				else if (source instanceof BGM_TAsyncClient)
				{
					serverName = ((BGM_TAsyncClient) source).GetServerName();
				}
				else
				{
					serverName = "--";
				}
				String method = (String) request.get("M");
				// Each row becomes one line. For example, 120 ms and 3500 bytes on thread main
				// give "main - 120ms - 3KB - srv-getX - {M=getX}". Size is divided by 1000 here,
				// and " 3 attempts" is appended only when more than one attempt was made.
				sb.append(invocation.getThreadName() + " - " + totalTime + "ms - " + (responseSize / 1000) + "KB - " + serverName
						+ "-" + method + " - " + request + ((numAttempts > 1) ? " " + numAttempts + " attempts" : ""));
				// first stays true only for the first row, so the newline is written only between
				// rows, never before the first or after the last.
				if (first)
				{
					first = false;
				}
			}
			return new StringSelection(sb.toString());
		}
	}

	private class ClearMonitorAction extends AbstractAction
	{
		public ClearMonitorAction()
		{
			super("Clear", new BG_TImageIcon("tool_clear"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Removes every row through the model, whose deletion event also updates the status
			// label through TableModelHandler.
			mInvocationsModel.clear();
		}
	}

	/**
	 * Shows the request of exactly one selected row in a dialog. The request is first written
	 * through BG_THumanReadableOutputStream into a byte buffer and then turned into a string with
	 * the platform default charset. If writing fails, an error message is shown and no dialog
	 * opens.
	 */
	private class OpenInvocationAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			int[] rows = mInvocationsTable.getSelectedRows();
			if (rows.length != 1)
			{
				// With no row or with several rows selected, the action does nothing.
				return;
			}
			Invocation invocation = (Invocation) mInvocationsTable.getModel().getValueAt(rows[0], 0);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BG_THumanReadableOutputStream contentOutput = new BG_THumanReadableOutputStream(baos);
			contentOutput.SetAppendBlank(false);
			try
			{
				contentOutput.WriteObject(invocation.getInvocationEvent().getRequest());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Msg.error(S_TNetworkMonitor.this, "The request cannot be written to a BG_THumanReadableOutputStream.", ex);
				return;
			}
			String requestString = baos.toString();
			BG_TOptionDialog dialog = new BG_TOptionDialog(S_TNetworkMonitor.this);
			JTextArea textArea = new S_TTextArea();
			textArea.setText(requestString);
			// The text area's popup menu offers editing, URL and packable conversion actions, each
			// given the dialog and the text area they work on.
			JPopupMenu popupMenu = new JPopupMenu();
			popupMenu.add(new S_TEditTextAction(dialog, textArea));
			popupMenu.add(new S_TEditDataBlockAction(dialog, textArea));
			popupMenu.addSeparator();
			popupMenu.add(new S_TOpenUrlAction(dialog, textArea));
			popupMenu.add(new S_TDownloadUrlAction(dialog, textArea));
			popupMenu.addSeparator();
			popupMenu.add(new S_TConvertToPackableAction(dialog, textArea));
			popupMenu.add(new S_TEditPackableAction(dialog, textArea));
			textArea.setComponentPopupMenu(popupMenu);
			JScrollPane requestScrollPane = new JScrollPane(textArea);
			BG_TTitledContainer requestContainer = new BG_TTitledContainer("Request:", requestScrollPane);
			dialog.setTitle("Invocation Info");
			dialog.setContent(requestContainer);
			dialog.getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
			dialog.getYesButton().setVisible(true);
			// Adds a second button that opens the response of the same invocation in its own
			// dialog, owned by this one.
			dialog.addActionButton(new BG_TButton(new OpenResponseAction(dialog, invocation)));
			dialog.setDefaultCancelButton(dialog.getYesButton());

			// The Command/Control+F binding is registered with WHEN_IN_FOCUSED_WINDOW, so it fires
			// even while the text area has focus.
			dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");
			dialog.getRootPane().getActionMap().put("find", new S_TFindTextAction(dialog, textArea));

			dialog.setMinimumSize(new Dimension(700, 500));
			BG_TSwingUtilities.packScrollableWindow(dialog);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		}
	}

	/**
	 * Holds the owner window and invocation given by the request dialog, and builds a new
	 * ResponseDialog on every click.
	 */
	private class OpenResponseAction extends AbstractAction
	{
		private Window mOwner;
		private Invocation mInvocation;

		public OpenResponseAction(Window owner, Invocation invocation)
		{
			super();
			mOwner = owner;
			mInvocation = invocation;
			putValue(NAME, "Response...");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			ResponseDialog dialog = new ResponseDialog(mOwner, mInvocation);
			dialog.setTitle("Invocation Response");
			dialog.setVisible(true);
		}
	}

	/**
	 * Resolves predicate keys to values for one Invocation. String keys go through shared
	 * formatter instances and return the same text as the columns. TotalTime and the two server
	 * times return millisecond Measures, and ResponseSize returns a byte Measure. Any other key
	 * yields null.
	 */
	private class InvocationDictionary implements BG_IDictionary<Invocation>
	{
		private Map<String, BG_IFormatter<Invocation>> mFormatters;

		public InvocationDictionary()
		{
			super();
			mFormatters = new HashMap<String, BG_IFormatter<Invocation>>();
			mFormatters.put("Thread", new ThreadNameFormatter());
			mFormatters.put("Method", new MethodFormatter());
			mFormatters.put("Server", new ServerNameFormatter());
			mFormatters.put("Request", new RequestFormatter());
			mFormatters.put("Response", new ResponseFormatter());
			mFormatters.put("ClientID", new ClientIDFormatter());
			mFormatters.put("SourceID", new SourceIDFormatter());
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object get(Invocation object, String key)
		{
			// The formatter map is checked first. The measure keys are not in it, so they fall
			// through to the explicit comparisons below.
			BG_IFormatter formatter = mFormatters.get(key);
			if (formatter != null)
			{
				return formatter.getString(object);
			}
			else if ("TotalTime".equals(key))
			{
				long totalTime = object.getInvocationEvent().getTotalTime();
				return new Measure(totalTime, Unit.getMillisecondUnit());
			}
			else if ("ServerTotalTime".equals(key))
			{
				long serverTotalTime = object.getInvocationEvent().getServerTotalTime();
				// The server times are passed through as raw values, so a negative time that the
				// table shows as "--" reaches the predicate as a negative Measure.
				return new Measure(serverTotalTime, Unit.getMillisecondUnit());
			}
			else if ("ServerProcessTime".equals(key))
			{
				long serverProcessTime = object.getInvocationEvent().getServerProcessTime();
				return new Measure(serverProcessTime, Unit.getMillisecondUnit());
			}
			else if ("ResponseSize".equals(key))
			{
				int responseSize = object.getInvocationEvent().getResponseSize();
				return new Measure(responseSize, Unit.getByteUnit());
			}
			return null;
		}
	}

	/**
	 * Each new predicate replaces the table filter with a fresh InvocationsFilter, while a null
	 * predicate removes filtering so every row is shown again.
	 */
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			BG_IPredicate newPredicate = (BG_IPredicate) evt.getNewValue();
			if (newPredicate != null)
			{
				mInvocationsTable.setFilter(new InvocationsFilter(newPredicate));
			}
			else
			{
				mInvocationsTable.setFilter(null);
			}
		}
	}

	/**
	 * Decides row visibility by evaluating the predicate against each Invocation through a
	 * dictionary created for this filter.
	 */
	private class InvocationsFilter implements BG_IFilter<Invocation>
	{
		private BG_IPredicate mPredicate;
		private BG_TPredicateEvaluator<Invocation> mPredicateEvaluator;

		public InvocationsFilter(BG_IPredicate predicate)
		{
			super();
			mPredicate = predicate;
			mPredicateEvaluator = new BG_TPredicateEvaluator<Invocation>();
			mPredicateEvaluator.setDictionary(new InvocationDictionary());
		}

		@Override
		public boolean include(Invocation object)
		{
			return mPredicateEvaluator.evaluate(object, mPredicate);
		}
	}

	/**
	 * Shows the response of one invocation. When the response is a BG_TPartialResultException, a
	 * toggle button lets the user switch between the exception text and its partial result.
	 */
	private class ResponseDialog extends BG_TOptionDialog
	{
		private Invocation mInvocation;
		private JTextArea mTextArea;
		private boolean mShowingPartialResult;

		public ResponseDialog(Window owner, Invocation invocation)
		{
			super(owner);
			mInvocation = invocation;
			// The toggle state starts false, matching the response text that is shown first.
			mShowingPartialResult = false;
			String responseString = getResponseText();
			mTextArea = new S_TTextArea();
			mTextArea.setText(responseString);
			JPopupMenu popupMenu = new JPopupMenu();
			popupMenu.add(new S_TFormatJsonAction(mTextArea, true));
			popupMenu.add(new S_TFormatXmlAction(mTextArea, true));
			popupMenu.addSeparator();
			popupMenu.add(new S_TEditTextAction(this, mTextArea));
			popupMenu.add(new S_TEditDataBlockAction(this, mTextArea));
			popupMenu.addSeparator();
			popupMenu.add(new S_TOpenUrlAction(this, mTextArea));
			popupMenu.add(new S_TDownloadUrlAction(this, mTextArea));
			mTextArea.setComponentPopupMenu(popupMenu);
			JScrollPane responseScrollPane = new JScrollPane(mTextArea);
			setContent(new BG_TTitledContainer("Response:", responseScrollPane));

			// The toggle button is added only when the response is a partial result exception, so
			// getPartialResultText is not reached for other responses.
			if (hasPartialResult())
			{
				addActionButton(new BG_TButton(new ShowPartialResultAction()));
			}

			getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
			getYesButton().setVisible(true);

			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");
			getRootPane().getActionMap().put("find", new S_TFindTextAction(this, mTextArea));

			setDefaultCancelButton(getYesButton());

			setMinimumSize(new Dimension(700, 500));
			BG_TSwingUtilities.packScrollableWindow(this);
			setLocationRelativeTo(null); // Center on screen
		}

		private boolean hasPartialResult()
		{
			// Check if the response is a BG_TPartialResultException
			if (getResponse() instanceof BG_TPartialResultException)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Returns null for any response that is not a partial result exception, and an empty
		 * string when the partial result is null. When writing the partial result fails, an error
		 * message is shown and an empty string is returned.
		 */
		private String getPartialResultText()
		{
			Object response = getResponse();

			if (!(response instanceof BG_TPartialResultException))
			{
				return null;
			}

			Object partialResult = ((BG_TPartialResultException) response).getPartialResult();

			if (partialResult == null)
			{
				return "";
			}
			else
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BG_THumanReadableOutputStream contentOutput = new BG_THumanReadableOutputStream(baos);
				contentOutput.SetAppendBlank(false);

				try
				{
					contentOutput.WriteObject(partialResult);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					Msg.error(S_TNetworkMonitor.this, "The partial result cannot be written to a BG_THumanReadableOutputStream.", e);
					return "";
				}

				return baos.toString();
			}
		}

		private Object getResponse()
		{
			return mInvocation.getInvocationEvent().getResponse();
		}

		/**
		 * A Throwable response, partial result exceptions included, is shown as its full printed
		 * stack trace. Any other non-null response is written through
		 * BG_THumanReadableOutputStream. A null response gives an empty string, and so does a
		 * write failure after its error message.
		 */
		private String getResponseText()
		{
			String responseString;
			Object response = getResponse();
			if (response != null)
			{
				if (response instanceof Throwable)
				{
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					Throwable t = (Throwable) response;
					t.printStackTrace(pw);
					responseString = sw.toString();
				}
				else
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BG_THumanReadableOutputStream contentOutput = new BG_THumanReadableOutputStream(baos);
					contentOutput.SetAppendBlank(false);
					try
					{
						contentOutput.WriteObject(response);
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						Msg.error(S_TNetworkMonitor.this, "The request cannot be written to a BG_THumanReadableOutputStream.", ex);
						return "";
					}
					responseString = baos.toString();
				}
			}
			else
			{
				responseString = "";
			}
			return responseString;
		}

		/**
		 * Flips the dialog between the response and the partial result on each press. The button
		 * label names the view that the next press will show: the first press shows the partial
		 * result and relabels the button "Show Response".
		 */
		private class ShowPartialResultAction extends AbstractAction
		{
			public ShowPartialResultAction()
			{
				super("Show Partial Result");
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				mShowingPartialResult = !mShowingPartialResult;

				if (mShowingPartialResult)
				{
					mTextArea.setText(getPartialResultText());
					putValue(Action.NAME, "Show Response");
				}
				else
				{
					mTextArea.setText(getResponseText());
					putValue(Action.NAME, "Show Partial Result");
				}
			}
		}
	}

	private class InvocationHandler implements BGM_IInvocationListener
	{
		/**
		 * Heartbeat logging is on only when the pilot.heartbeatlogging system property is exactly
		 * "1". The property is read once when the handler is created.
		 */
		private boolean mHeartbeatLogging = "1".equals(System.getProperty("pilot.heartbeatlogging"));

		public InvocationHandler()
		{
			super();
		}

		@Override
		public void methodInvoked(BGM_TInvocationEvent e)
		{
			// The Invocation is built before the heartbeat check, still on the firing thread, so
			// that its thread name and stack trace describe the caller and not the event thread.
			final Invocation invocation = new Invocation(e);
			if (!mHeartbeatLogging && BGM_TClient.isHeartbeatRequest(e.getRequest()))
			{
				// Ignore the heartbeats...
				return;
			}

			// Run on the event thread
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Runs on the event thread, so the model and table are changed only there even
					// though events come from network threads.
					boolean visibleScroll = false;
					Rectangle r = mInvocationsTable.getVisibleRect();
					// The at-bottom test runs before the row is added, so a user who has scrolled
					// up is not pulled down. The bottom of the view counts as at the end within
					// one row height minus one pixel. For example, with a 2000-pixel table and
					// 20-pixel rows, a view bottom of 1981 or more counts.
					if (r.y + r.height >= mInvocationsTable.getHeight() - (mInvocationsTable.getRowHeight() - 1))
					{
						visibleScroll = true;
					}

					// The row count before the add is the model index the new row receives when it
					// is appended.
					int modelRow = mInvocationsModel.getRowCount();
					mInvocationsModel.addInvocation(invocation);
					if (visibleScroll)
					{
						// A negative result is skipped, so no scrolling happens then.
						int viewRow = mInvocationsTable.convertToView(modelRow);
						if (viewRow >= 0)
						{
							mInvocationsTable.ensureRowIsVisible(viewRow);
						}
					}
				}
			});
		}
	}

	/**
	 * Draws each invocation as an orange bar on a repeating 3-second time axis. The bar starts at
	 * the arrival timestamp minus the total time, so a call's duration and its start inside the
	 * window can be compared across rows. A dark line on the top edge marks the first row whose
	 * call starts in a new 3-second window.
	 */
	private class TimingsRenderer extends BG_TDefaultTableCellRenderer
	{
		private long mSpan;
		private Invocation mPreviousInvocation;
		private Invocation mInvocation;

		public TimingsRenderer()
		{
			super();
			mSpan = 3000L; // 3 seconds
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			// The value is replaced by an empty string, so the superclass sets up colors and
			// selection without drawing any text and only the bar appears.
			super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			mInvocation = null;
			if (value instanceof Invocation)
			{
				mInvocation = (Invocation) value;
				mPreviousInvocation = null;
				if (row > 0)
				{
					// The previous row is needed only to find out whether this row's call starts
					// in a different 3-second window.
					mPreviousInvocation = (Invocation) table.getModel().getValueAt(row - 1, 0);
				}
			}
			return this;
		}

		@Override protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			int w = getWidth();
			int h = getHeight();
			// Maps milliseconds to pixels across the whole cell. For example, a 300-pixel cell
			// gives 0.1 pixel per millisecond.
			double scale = (double) w / (double) mSpan;
			long ts = mInvocation.getTimeStamp().getTime();
			long time = ts - mInvocation.getInvocationEvent().getTotalTime();
			// The start time modulo the span gives its offset inside its 3-second window. A start
			// at 7500 ms gives 1500, which is 150 pixels in a 300-pixel cell, and a 200 ms call
			// then draws a bar 20 pixels wide.
			long x = time % mSpan;
			long ms = mInvocation.getInvocationEvent().getTotalTime();
			g.setColor(Color.ORANGE);
			int i = (int) (x * scale);
			int y = 1;
			// The bar is at least one pixel wide, so calls of zero milliseconds still show. A call
			// longer than the span simply runs past the cell's right edge.
			int j = Math.max(1, (int) (ms * scale));
			int k = h - 2;
			g.fillRect(i, y, j, k);

			if (mPreviousInvocation != null)
			{
				// Compares the 3-second window numbers of this row's start and the previous row's
				// start. For example, 8999 ms falls in window 2 and 9001 ms in window 3, so the
				// separator line is drawn.
				long s = time / mSpan;
				long ts2 = mPreviousInvocation.getTimeStamp().getTime();
				long time2 = ts2 - mPreviousInvocation.getInvocationEvent().getTotalTime();
				if ((time2 / mSpan) != s)
				{
					g.setColor(Color.DARK_GRAY);
					g.fillRect(0, 0, w, 1);
				}
			}
		}
	}

	private BG_TSearchField mSearchField;
	private PL_TScopeBar mScopeBar;
	private JToolBar mToolBar;

	/**
	 * Shared by every SourceIDFormatter and created on first use, so the column and the filter key
	 * give the same number for the same source.
	 */
	private Integer mNextSourceID;
	private Map<Object, Integer> mSourceIDMap;

	/**
	 * Initialized with the field declaration, so it already exists when the constructor builds the
	 * table around it.
	 */
	private InvocationsTableModel mInvocationsModel = new InvocationsTableModel();
	private BG_TScrollPane mScrollPane;
	private BG_TListTable<Invocation> mInvocationsTable;
	private BG_TDefaultColumnSelector mColumnSelector;
	private JLabel mStatusLabel;
	private OpenInvocationAction mOpenInvocationAction;

	/**
	 * Stays null until the constructor registers it, and dispose checks for that before
	 * unregistering.
	 */
	private InvocationHandler mInvocationHandler;
}
