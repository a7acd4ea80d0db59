package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TThrobber;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.pilot2.plugins.accounts.PL_TUsersEditRedAlertsDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class TDV_TViewerPanel extends JPanel implements BG_IFreeable
{
	private static Border sLabelBorder;

	private TDV_TActions iActions;
	private TDV_TMenu iMenu;
	private TDV_TTodoList iTable;
	private JLabel iStatus;
	private BG_TThrobber iThrobber;
	private TDV_TTodoListModel iTableModel;
	private TD_TProxy iProxy;
	private String iHost;
	private boolean iIsAdmin = false;
	private BG_TEBListener iEventBroker;
	private EventBrokerHandler iEventBrokerHandler;
	private RetrieveRedAlertsWorker iWorker;

	static {
		// The label border is chosen once per platform. Platforms other than these two get an
		// etched frame around the padding.
		if (BG_TSystem.MAC_OS_X) {
			sLabelBorder = new EmptyBorder(0, 5, 0, 5);
		}
		else if (BG_TSystem.useWindows7LookAndFeel()) {
			sLabelBorder = new EmptyBorder(0, 5, 0, 5);
		}
		else {
			sLabelBorder = BorderFactory.createCompoundBorder(
					BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), 
					BorderFactory.createEmptyBorder(0, 5, 0, 5));
		}
	}

	/**
	 * constructor
	 */
	protected TDV_TViewerPanel(Window inParent) throws Exception
	{
		super();

		// If the host lookup fails, the panel falls back to "localhost" instead of failing
		// construction.
		try {
			iHost = Finder.getHost();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			iHost = "localhost"; //I hope it is on the localhost.
		}


		//
		// Create the table model, table and actions
		//
		iActions = new TDV_TActions(this);
		iTableModel = new TDV_TTodoListModel();
		iTable = new TDV_TTodoList(iTableModel);
		iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
		iTable.addMouseListener(new MouseHandler());
		iTable.getModel().addTableModelListener(new TableModelHandler());

		//
		// Create a scroll pane for the table
		//
		BG_TScrollPane scrollPane = new BG_TScrollPane(iTable);
		if (BG_TSystem.MAC_OS_X) {
			scrollPane.setCorner(BG_TScrollPane.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
			scrollPane.setLowerRightCornerPolicy(1);
		}
		scrollPane.setBorder(BorderFactory.createEmptyBorder());


		//
		// Create the status bar.
		//
		iStatus = new JLabel();
		iStatus.setBorder(sLabelBorder);

		if (BG_TSystem.MAC_OS_X) {
			iStatus.setUI(new BG_TEmphasizedLabelUI());
			// The small size variant is applied only on macOS releases other than the ones listed
			// here.
			if (!BG_TSystem.TIGER &&
					!BG_TSystem.LEOPARD &&
					!BG_TSystem.SNOW_LEOPARD &&
					!BG_TSystem.LION &&
					!BG_TSystem.MOUNTAIN_LION &&
					!BG_TSystem.MAVERICKS &&
					!BG_TSystem.YOSEMITE &&
					!BG_TSystem.EL_CAPITAN &&
					!BG_TSystem.SIERRA && 
					!BG_TSystem.HIGH_SIERRA &&
					!BG_TSystem.MOJAVE &&
					!BG_TSystem.CATALINA) {
				iStatus.putClientProperty("JComponent.sizeVariant", "small");
			}
		}

		//
		// Display a throbber while the red alerts are being retrieved.
		//
		iThrobber = new BG_TThrobber();
		iThrobber.setVisible(false);

		//
		// Add the status bar and throbber to a bottom bar container.
		//
		BG_TLineBox statusBox = new BG_TLineBox();
		statusBox.setOpaque(false);
		statusBox.add(iStatus);
		statusBox.add(new JLabel(" "));
		statusBox.add(Box.createHorizontalGlue());
		statusBox.add(iThrobber);
		statusBox.add(Box.createHorizontalStrut(7));
		statusBox.setBorder(new EmptyBorder(5, 6, 11, 6));

		BG_TBottomBarContainer bottomBar = new BG_TBottomBarContainer(inParent, statusBox);

		//
		// Add components to the panel.
		//
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		add(bottomBar, BorderLayout.SOUTH);

		//
		// Set the status to the initial value.
		//
		updateStatus();
	}

	/**
	 * A fixed preferred size is returned regardless of the table contents.
	 */
	public Dimension getPreferredSize()
	{
		return new Dimension(600, 400);
	}

	/**
	 * This method should normally be called after an instance has been created.
	 * All 'live' actions within the panel are only applied when this method is executed.
	 */
	public void start() throws Exception
	{
		//
		// Create a proxy to the server (if necessary)
		//
		if (iProxy == null) {
			// The proxy is reused across repeated start() calls.
			iProxy = new TD_TProxy(iHost);
		}

		//
		// Register event broker handler (if necessary)
		//
		if (iEventBrokerHandler == null) {
			// Both the filter and the handler are registered only once, so calling start() again
			// does not add duplicate listeners.
			try {
				//
				// Create the filter.
				//
				Hashtable filter = new Hashtable(1);
				filter.put("Type", "ElemServer");
				filter.put("ElemType", "todo");
				filter.put("TodoType", "RedAlert");

				//
				// Register the filter to the event broker.
				//
				iEventBroker = Finder.getEBListener();
				iEventBroker.AddFilter(filter);

				//
				// Register the handler to the event broker.
				//
				iEventBrokerHandler = new EventBrokerHandler();
				iEventBroker.AddEBListener(iEventBrokerHandler);

			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		//
		// Check if the user is an administrator and update the
		// menu tooltip if necessary.
		//
		iIsAdmin = BG_TPerm.IsAdministrator();
		// iMenu is only created in CreateJMenu, so that method must have run before start().
		if (!iIsAdmin) {
			iMenu.SetTooltipsMenu(Loc.translate("viewer.tooltip.onlyadministrators"));
		}

		//
		// Load the red alert todo's. We create an own worker so that
		// we can call start one more time if required.
		//
		if (iWorker != null) {
			iWorker.cancel(true);
			iWorker = null;
		}
		iWorker = new RetrieveRedAlertsWorker();
		iWorker.execute();
	}

	/**
	 * This method should be called when the panel is removed from the component hierarchy.
	 * All running actions are stopped when this method is executed.
	 */
	public void stop()
	{
		//
		// nothing to do
		//
	}

	public JMenuBar CreateJMenu()
	{
		//
		// Create an action object if necessary.
		//
		if (iActions == null) {
			iActions = new TDV_TActions(this);

		}
		//
		// Create a menu containing the actions.
		//
		if (iMenu == null) {
			iMenu = new TDV_TMenu(iActions);
		}

		return iMenu.CreateJMenu();
	}

	public void BGFree()
	{
		//
		// Stop a running retrieval.
		//
		if (iWorker != null) {
			iWorker.cancel(true);
			iWorker = null;
		}

		//
		// Release the throbber.
		//
		if (iThrobber != null) {
			iThrobber.dispose();
			iThrobber = null;
		}

		//
		// Deregister event broker handler (if necessary)
		//
		if (iEventBroker != null && iEventBrokerHandler != null) {
			iEventBroker.RemoveEBListener(iEventBrokerHandler);
			iEventBrokerHandler = null;
			iEventBroker = null;
		}
		//
		// Free the table model and table
		//
		iTableModel = null;
		iTable = null;

		//
		// Get rid of the proxy
		//
		if (iProxy != null) {
			// The server connection is cancelled and the proxy dropped, so start() would create a
			// new one.
			iProxy.CancelConnection();
			iProxy = null;
		}
	}
	
	//
	// Action methods
	//

	protected void closeWindow()
	{
		// Sending WINDOW_CLOSING makes the frame's window listeners run as if the user had closed
		// it.
		Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, this);
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
	}

	protected void showDetails()
	{
		// The busy indicator is switched off in finally, so an exception cannot leave it on.
		BGUtilities.setGlobalBusyOn(this);
		try {
			int selected = iTable.getSelectedRow();
			if (selected >=0 && selected <= iTableModel.getRowCount()) {
				Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, this);
				TDV_TViewerDetails.ShowDetails(frame, iTableModel.getTodoAt(selected));
			}
			else {
				Msg.error(this, Loc.translate("viewer.error.selectentry"));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			BGUtilities.setGlobalBusyOff(this);
		}
	}

	protected void deleteSelected()
	{
		BGUtilities.setGlobalBusyOn(this);
		try {
			//
			// Check if we have one or more entries selected.
			//
			int rows[] = iTable.getSelectedRows();
			if (rows.length == 0) {
				Msg.error(this, Loc.translate("viewer.error.selectentry"));
			}
			else {
				// A return value of 0 from yesno is taken as confirmation. Any other answer
				// deletes nothing.
				if (Msg.yesno(this, Loc.translate("viewer.yesno.suredeletion", Integer.toString(rows.length))) == Msg.YES) {
					String todoId = null;
					Vector idList = new Vector(rows.length);
					for (int i=0; i<rows.length; i++) {
						int row = rows[i];
						todoId = (String)iTableModel.getValueAt(row, 4);
						idList.addElement(todoId);
					}

					//
					// The entries are removed via an event and not via the proxy return value.
					//
					iProxy.DeleteTodos(idList);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Msg.error(this, Loc.translate("viewer.error.couldnotdelete", ex.toString()));
		}
		finally {
			BGUtilities.setGlobalBusyOff(this);
		}
	}

	protected void editRedAlerts()
	{
		PL_TUsersEditRedAlertsDialog.editRedAlerts(SwingUtilities.getWindowAncestor(this), UserInfo.getCurrentUser());
	}

	protected void refresh()
	{
		//
		// Load the red alert todo's. We create an own worker so that
		// we can call start one more time if required.
		//
		if (iWorker != null) {
			iWorker.cancel(true);
			iWorker = null;
		}
		iWorker = new RetrieveRedAlertsWorker();
		iWorker.execute();
	}

	//
	// Utility methods
	//

	private void updateEnabledState()
	{
		int rows[] = iTable.getSelectedRows();
		iActions.setEnabled(1, rows.length == 1);
		iActions.setEnabled(2, iIsAdmin && rows.length > 0);
		// Action 3 is enabled only when no retrieval is in progress, or once the throbber has been
		// released.
		iActions.setEnabled(3, (iThrobber == null ) || !iThrobber.isVisible());
	}

	private void updateStatus()
	{
		if (iTable.getSelectedRowCount() == 0) {
			// Exactly one row gets the singular text. Zero rows use the plural form with the
			// count.
			if (iTable.getModel().getRowCount() == 1) {
				iStatus.setText(Loc.translate("viewer.status.oneredalert"));
			}
			else {
				iStatus.setText(Loc.translate("viewer.status.multipleredalert", iTable.getModel().getRowCount()));
			}
		}
		else {
			iStatus.setText(Loc.translate("viewer.status.selectedredalert", iTable.getSelectedRowCount(), iTable.getModel().getRowCount()));
		}
	}

	//
	// Private classes
	//

	private class RetrieveRedAlertsWorker extends SwingWorker<List<TD_TTodoWrapper>,Void>
	{
		public RetrieveRedAlertsWorker()
		{
			// This runs on the creating thread before execute(). Showing the throbber first makes
			// updateEnabledState disable action 3 until done().
			iThrobber.setVisible(true);
			updateEnabledState();
		}

		protected List<TD_TTodoWrapper> doInBackground() throws Exception
		{
			Vector value = new Vector(1);
			value.add(Short.valueOf((short) -10));
			return iProxy.QueryRedAlerts(value);
		}

		protected void done()
		{
			// The throbber is hidden before get(), so it clears on success, failure and
			// cancellation alike.
			if (iThrobber == null) {
				return;
			}
			iThrobber.setVisible(false);
			updateEnabledState();
			try {
				List<TD_TTodoWrapper> list = get();
				iTableModel.setData(list);
			}
			catch (CancellationException ex) {
				//
				// ignore
				//
			}
			catch (InterruptedException | ExecutionException ex) {
				ex.printStackTrace();
				try {
					// If the query fails, the server is asked only for the count to put in the
					// message. If that also fails, the message has no details.
					int redAlerts = iProxy.GetRedAlertCount();
					Msg.err(TDV_TViewerPanel.this, Loc.translate("viewer.error.failedtogetredalerts"), Loc.translate("viewer.info.failedtogetredalerts", redAlerts));
				}
				catch (Exception ex2) {
					ex2.printStackTrace();
					Msg.err(TDV_TViewerPanel.this, Loc.translate("viewer.error.failedtogetredalerts"), null);
				}
			}
		}
	}



	private class ListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent evt)
		{
			updateEnabledState();
			updateStatus();
		}
	}

	private class TableModelHandler implements TableModelListener
	{
		public void tableChanged(TableModelEvent ev)
		{
			updateStatus();
		}
	}

	private class EventBrokerHandler implements EB_IHandler
	{
		public void HandleEvent(final Hashtable<?,?> inEvent)
		{
			if ("ElemServer".equals(inEvent.get("Type")) &&
					"todo".equals(inEvent.get("ElemType"))) {
				// While a retrieval is still running, broker events are dropped, because done()
				// replaces the whole table with the query result.
				if (iWorker != null && !iWorker.isDone()) {
					return;
				}

				final String operation = (String)inEvent.get("Operation");
				if ("Added".equals(operation)) {
					// Model changes are posted to the Swing event thread rather than applied on
					// the thread that delivers the broker event.
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							TD_TTodoWrapper id = (TD_TTodoWrapper)inEvent.get("ID");
							iTableModel.addTodo(id);
						}
					});
				}
				else if ("Removed".equals(operation)) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							TD_TTodoWrapper id = (TD_TTodoWrapper)inEvent.get("ID");
							iTableModel.removeTodo(id);
						}
					});
				}
			}
		}
	}

	private class MouseHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent ev)
		{
			// Only a left-button double click opens the details.
			if (ev.getButton() == MouseEvent.BUTTON1 && ev.getClickCount() == 2) {
				showDetails();
			}
		}
	}
}
