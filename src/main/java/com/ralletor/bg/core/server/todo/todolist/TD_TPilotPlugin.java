/*
 * Provides a to-do list plugin for the pilot frame, built around one TD_TPanel that holds the
 * table, scope bar, filter combo box and search field. It is created either by the pilot frame
 * through init(PL_IFrameContext) or by the static show methods, which wrap it in a PL_TToolDialog;
 * both paths end in the private init, which wires the panel, listeners and filter provider.
 * Toolbar items, menus and a keystroke all use actions from one TD_TActions, whose commands reach
 * ActionHandler and are dispatched to the panel. Job changes from the frame context and
 * event-broker reconnects are deferred while the plugin is hidden: the panel is suspended, iDirty
 * is set, and show() later resumes it. destroy() unregisters the listeners, frees the Swing tree
 * and nulls the fields.
 */
package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfoException;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterManagerDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TViewerHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolDialog;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class TD_TPilotPlugin extends PL_IPlugin {
	/**
	 * Holds the single shuttle window. It is set when shown and cleared by
	 * ShuttleTodoWindowClosedHandler, so a second request only brings the existing window to the
	 * front.
	 */
	private static Window sShuttleTodoWindow;
	
	private TD_TActions iActionModel;
	
	private TD_TPanel iMainPanel;

	// context
	private PL_IFrameContext iContext;

	/**
	 * True only on the showShuttleToDoList path. It removes "new", "openjob", the filter combo and
	 * the view filter and column items, and skips the scope-bar filter provider and save button.
	 */
	private boolean iShuttleContext;

	// filters
	private TD_TFilterProvider iFilterProvider;

	private EventBrokerConnectionHandler iEventBrokerConnectionHandler;

	private FrameContextHandler iFrameContextHandler;

	private ActionHandler iActionHandler;

	/**
	 * Built on the first getToolbarItems call and reused afterwards, so aShowSwitchDockingMode
	 * only has an effect on that first call.
	 */
	private Object[] iToolbarItems;

	private boolean iVisible=false;

	/**
	 * Starts true so the first show() unsuspends the panel and loads the job, even if setJob never
	 * deferred anything.
	 */
	private boolean iDirty=true;
	
	/**
	 * Returns null after printing the stack trace when whoAmI throws, so callers must accept a
	 * null user.
	 */
	public static BG_TUserInfo GetUser() {
		try {
			return UserInfo.whoAmI(null);
		} catch (UserInfoException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Passes no viewer handler, info label or frame context. Because iContext stays null,
	 * "openjob" is disabled and no job is ever loaded. The implicit predicate restricts the list
	 * to the current user's or any-user to-dos.
	 */
	static public void showShuttleToDoList(PL_TProxyProvider aProvider) {
		if(sShuttleTodoWindow!=null){
			sShuttleTodoWindow.toFront();
			return;
		}
		
		BG_IPredicate predicate=createShuttleImplicitPredicate();
		
		TD_TPilotPlugin plugin = new TD_TPilotPlugin();
		plugin.init(aProvider, null, predicate, null,true);

		String title=Loc.translate("p.m.TODOLIST");
		PL_TToolDialog d = new PL_TToolDialog(title, plugin,"f_fast2do_16");
		sShuttleTodoWindow=d;
		
		sShuttleTodoWindow.addWindowListener(new ShuttleTodoWindowClosedHandler());
		d.setVisible(true);
		
	}

	/**
	 * Unlike the shuttle variant, this opens a new dialog on every call. For example, aTitle "X"
	 * gives the translated to-do list title followed by " - X".
	 */
	static public void showToDoList(PL_TProxyProvider aProvider, PL_TViewerHandler aHandler, BG_IPredicate aImplicitPredicate, String aTitle, String aInfoLabel) {
		
		TD_TPilotPlugin plugin = new TD_TPilotPlugin();
		plugin.init(aProvider, aHandler, aImplicitPredicate, aInfoLabel, false);

		String title=Loc.translate("p.m.TODOLIST");
		if (aTitle != null) {
			title += " - " + aTitle;
		}
		PL_TToolDialog d = new PL_TToolDialog(title, plugin, "f_fast2do_16");
		d.setVisible(true);
	}

	/**
	 * The action model must exist before init, because the panel, toolbar and menus take their
	 * actions from it. Its commands are routed to iActionHandler.
	 */
	public TD_TPilotPlugin() {
		Loc.addDatabase("todolist");
		iActionHandler=new ActionHandler();
		iActionModel=new TD_TActions(iActionHandler);
		
	}
	
	/**
	 * The context is stored before calling the private init, because init reads iContext to
	 * register FrameContextHandler and load the current job.
	 */
	public void init(PL_IFrameContext aFrameContext) {
		iContext = aFrameContext;
		init(iContext.GetProxyProvider(), iContext.GetViewerHandler(), null, null,false);
	}

	/**
	 * Stores the panel preferences under the key "MainPanel"; SetUserPreferences reads the same
	 * key back. A null argument there is ignored.
	 */
	public Object GetUserPreferences() {
		Hashtable t=new Hashtable(1);
		t.put("MainPanel", iMainPanel.getPreferences());
		return t;
	}

	public void SetUserPreferences(Object aPrefs) {
		Hashtable t=(Hashtable) aPrefs;
		if(t!=null){
			iMainPanel.setPreferences(t.get("MainPanel"));
		}
	}
	
	/**
	 * Does work only while dirty. It unsuspends the panel and re-reads the job from the context;
	 * setJob now applies it because iVisible is already true.
	 */
	public void show() {
		iVisible=true;
		if(iDirty){
			iMainPanel.setSuspended(false);
			if(iContext!=null){
				setJob((PL_TJobElement) iContext.GetJob());
			}
			iDirty=false;
		}
	}

	public void hide() {
		iVisible=false;
	}

	/**
	 * Each unregistration sits in its own try, so one failure does not prevent the rest.
	 * Afterwards the fields are null and the plugin cannot be reused. updateStatus checks for a
	 * null panel, so late table events are ignored.
	 */
	public void destroy() {
		System.out.println("TD_TPilotPlugin - destroy");
		
		try {
			if(iFilterProvider!=null){
				iFilterProvider.dispose();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		iFilterProvider=null;
		
		try {
			if(iEventBrokerConnectionHandler!=null){
				BG_TEBListener.GetInstance().removeConnectionListener(iEventBrokerConnectionHandler);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		iEventBrokerConnectionHandler=null;

		try {
			if(iFrameContextHandler!=null){
				iContext.RemoveListener(iFrameContextHandler);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		iFrameContextHandler=null;

		// Frees from the enclosing JFrame's root pane when there is one, otherwise from the
		// panel's parent container, such as a dialog content pane.
		JFrame jFrame=(JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, iMainPanel);
		if (jFrame != null) {
			BG_TFree.BGFree(jFrame.getRootPane());
		} else {
			BG_TFree.BGFree(iMainPanel.getParent());
		}
		
		iActionModel.dispose();
		
		iMainPanel=null;
		iActionModel=null;
		iActionHandler=null;
		iContext=null;
	}

	public Object[] getToolbarItems(boolean aShowSwitchDockingMode) {
		if (iToolbarItems==null) {
			
			ArrayList s=new ArrayList();
			
			// Null entries are placed between groups of toolbar items.
			if(!iShuttleContext){
				s.add(new BG_TActionAdapter(iActionModel.getAction("new"),Loc.translate("todolist.tbi.NEW_ACTION")));
				s.add(null);			
			}
			s.add(new BG_TActionAdapter(iActionModel.getAction("For"),Loc.translate("todolist.tbi.FORWARD_ACTION")));
			s.add(iMainPanel.getReleaseToButton());
			s.add(iActionModel.getAction("delete"));

			// The filter combo box is added only outside the shuttle context and only when the
			// caller asks for it.
			if ( (!iShuttleContext) && aShowSwitchDockingMode) {
				BG_TToolbarItemContainer tic=new BG_TToolbarItemContainer(iMainPanel.getFilterComboBox());
				tic.setText(Loc.translate("todolist.tbi.FILTER"));
				s.add(null);
				s.add(tic);												
			}
			
			// The glue absorbs spare width, so the search field sits at the trailing end of the
			// toolbar.
			s.add(Box.createHorizontalGlue());
			s.add(iMainPanel.getSearchField());

			iToolbarItems=new Object[s.size()];
			s.toArray(iToolbarItems);
		}
		return iToolbarItems;
	}

	/**
	 * Routes the three search-related ids to the scope bar's actions. Any other id is looked up by
	 * the same name in the action model, which may return no action.
	 */
	public Action GetActionForMenuItem(String aMenuItemID) {
		if("find".equals(aMenuItemID)){
			return iMainPanel.getScopeBar().getFindAction();
		}else if("search".equals(aMenuItemID)){
			return iMainPanel.getScopeBar().getSearchAction();
		}else if("viewsearchcriteria".equals(aMenuItemID)){
			return iMainPanel.getScopeBar().getToggleSearchCriteriaAction();
		}else{
			return iActionModel.getAction(aMenuItemID);
		}
	}
	
	/**
	 * Builds fresh menus on each call. Shortcuts use the platform menu key mask; "openjob" adds
	 * ALT to it, and "delete" uses the bare Delete key.
	 */
	public JMenu[] getToolMenus() {

		JMenu file = new JMenu(Loc.translate("td.m.file"));
		JMenu edit = new JMenu(Loc.translate("td.m.edit"));
		JMenu view = new JMenu(Loc.translate("td.m.view"));

		JMenu bugMenu=null;
		
		JMenuItem mi;
		
		if(!iShuttleContext){
			mi=file.add(iActionModel.getAction("new"));
			mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			mi.setIcon(null);						
		}
		mi=file.add(iActionModel.getAction("open"));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		if(!iShuttleContext){
			file.addSeparator();
			mi=file.add(iActionModel.getAction("openjob"));
			mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + KeyEvent.ALT_MASK));
		}
	

		mi=edit.add(iActionModel.getAction("For"));
		// The same shortcut is also bound in init through the panel's input map, so forwarding
		// works in windows without this menu.
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.setIcon(null);
		
		edit.addSeparator();

		mi=edit.add(iActionModel.getAction("delete"));
		mi.setIcon(null);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

		edit.addSeparator();

		mi=edit.add(iActionModel.getAction("selectall"));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		edit.addSeparator();

		mi=edit.add(iActionModel.getAction("refresh"));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		if(!iShuttleContext){
			// "F" opens the filter manager dialog through ActionHandler.
			mi=view.add(iActionModel.getAction("F"));
			mi.setIcon(null);
			mi=view.add(iActionModel.getAction("columns"));
			view.addSeparator();
		}
		view.add(iMainPanel.getScopeBar().getToggleSearchCriteriaAction());
		
		return new JMenu[] {file, edit, view};
								
	}

	public JPanel getPanel() {
		return iMainPanel;
	}

	public Dimension getDialogSize() {
		return new Dimension(760,665);
	}
	
	public boolean usePanelBorder() {
		return false;
	}

	public boolean useNativeToolbar() {
		return true;
	}

	public boolean useStatusBar() {
		return true;
	}
	
	public PL_ISearchHandler getSearchHandler() {
		return iMainPanel.getSearchHandler();
	}	
	
	/**
	 * Only the "SelectTodo" action is handled; any other request is ignored.
	 */
	public void performRequest(Hashtable<String,Object> aCommand) {
		if("SelectTodo".equals(aCommand.get("Action"))){
			// Clear the current filter before selecting the todo
			getSearchHandler().applyFilter(null, null);
			String todoId = (String)aCommand.get("TodoID");
			iMainPanel.requestSelectTodo(todoId);
		}
	}
	
	/**
	 * The panel is created first because every later step reads from it. The viewer handler is set
	 * only with a viewer license, and its failure is only printed. A null iContext disables
	 * "openjob". updateStatus runs once so the status bar has text before any table event arrives.
	 */
	private void init(PL_TProxyProvider aProvider, PL_TViewerHandler aHandler, BG_IPredicate aPredicate, String aInfoLabel,boolean isShuttleContext) {

		iShuttleContext=isShuttleContext;
		iMainPanel = new TD_TPanel(iActionModel, aProvider,iShuttleContext);
		
		if(aInfoLabel!= null) {
			iMainPanel.setInfoLabel(aInfoLabel);
		}

		if (aPredicate != null) {
			iMainPanel.setImplicitPredicate(aPredicate);
		}

		if(FS_TFileSelectorBox.HasViewerLicense()){
			try {
				iMainPanel.setViewerHandler(aHandler);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		if(iContext!=null){
			iFrameContextHandler = new FrameContextHandler();
			try {
				iContext.AddListener(iFrameContextHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// iVisible is still false here, so this call only suspends the panel and keeps iDirty
			// set until show().
			setJob((PL_TJobElement) iContext.GetJob());
		}else{
			iActionModel.getAction("openjob").setEnabled(false);
		}

		iEventBrokerConnectionHandler=new EventBrokerConnectionHandler();
		try {
			BG_TEBListener.GetInstance().addConnectionListener(iEventBrokerConnectionHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ActionMap am=iMainPanel.getActionMap();
		// WHEN_IN_FOCUSED_WINDOW makes the "Forward" keystroke work anywhere in the panel's
		// window, not only when the panel itself has focus.
		InputMap im=iMainPanel.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW);
		am.put("Forward", iActionModel.getAction("For"));
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Forward");
		
		TD_TTable table=iMainPanel.getTable();
		table.getModel().addTableModelListener(new TodoTableModelHandler());
		table.getSelectionModel().addListSelectionListener(new TodoLisSelectionHandler());		
	
		// Once the panel is placed inside a PL_TToolDialog, it stops following job selection in
		// the frame.
		iMainPanel.addAncestorListener(new RemoveJobContextHandler());
		
		updateStatus();
		
		iFilterProvider=new TD_TFilterProvider();
		// iContext may be null on the static show paths; the same provider backs the combo box,
		// the scope bar and the predicate templates.
		iFilterProvider.init(iContext);
		iMainPanel.getFilterComboBox().setFilterProvider(iFilterProvider);

		if(!iShuttleContext){
			iMainPanel.getScopeBar().setFilterProvider(iFilterProvider);
			iMainPanel.getScopeBar().getSaveButton().setVisible(true);
		}
		iMainPanel.getScopeBar().getPredicateEditor().setTemplates(iFilterProvider.getTemplates());

	}

	/**
	 * While hidden, the passed job is dropped; show() later re-reads the job from the context
	 * instead. When visible, the job is applied and the list reloaded at once.
	 */
	private void setJob(PL_TJobElement aJob) {
		if(!iVisible){
			iMainPanel.setSuspended(true);
			iDirty=true;
			return;
		}
		iMainPanel.setJob(aJob);
		iMainPanel.refresh();
	}

	/**
	 * Builds the status text from the table. No selection and 1 row gives the single-to-do text;
	 * no selection with 0 or 5 rows gives the count text with that number; 2 selected of 7 gives
	 * the selected text with 2 and 7.
	 */
	private void updateStatus() {
		if(iMainPanel==null){
			return;
		}
		TD_TTable table=iMainPanel.getTable();
		if(table==null){
			return;
		}
		if (table.getSelectedRowCount() == 0) {
			if (table.getModel().getRowCount() == 1) {
				setStatus(Loc.translate("todolist.status.onetodo"));
			} else {
				setStatus(Loc.translate("todolist.status.multipletodos", Integer.valueOf(table.getModel().getRowCount())));
			}
		} else {
			setStatus(Loc.translate("todolist.status.selectedtodos", Integer.valueOf(table.getSelectedRowCount()), Integer.valueOf(table.getModel().getRowCount())));
		}
	}

	/**
	 * Builds an OR of two equality rules on the receiver column: the current user's name or the
	 * any-user value.
	 */
	private static BG_IPredicate createShuttleImplicitPredicate() {
		ArrayList<BG_IPredicate> predicates=new ArrayList<BG_IPredicate>();
		predicates.add(new BG_TComparisonPredicate(TD_IIF.sCols[TD_IIF.sColReceiver], new BG_TStringRule(BG_TStringRule.Operator.IS, UserInfo.Who().toString2())));
		predicates.add(new BG_TComparisonPredicate(TD_IIF.sCols[TD_IIF.sColReceiver], new BG_TStringRule(BG_TStringRule.Operator.IS, TD_IIF.sAnyUser.toString2())));

		BG_IPredicate predicate=new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, predicates.toArray(new BG_IPredicate[predicates.size()]));

		return predicate;
	}

	private class TodoLisSelectionHandler implements ListSelectionListener{
		public void valueChanged(ListSelectionEvent aEvent) {
			updateStatus();
		}
	}

	private class TodoTableModelHandler implements TableModelListener{
		public void tableChanged(TableModelEvent aEvent) {
			updateStatus();
		}
	}

	private class FrameContextHandler extends PL_IHandler {

		public FrameContextHandler() {
			super(null);
		}
		
		/**
		 * Only "JobSelected" events change the job; other operations are ignored.
		 */
		public void HandleCEEvent(Hashtable<?, ?> aEvent) {
			String operation=(String) aEvent.get("Operation");
			if(operation.equals("JobSelected")){
				PL_TJobElement job=(PL_TJobElement) aEvent.get("Job");
				setJob(job);
			}
		}
		
		public void HandleEBEvent(Hashtable<?, ?> aMsg) {
		}
	}

	private class EventBrokerConnectionHandler implements EB_IConnectionListener {

		public void connectionLost(EB_TConnectionEvent aEvent) {

		}

		/**
		 * Mirrors setJob's deferral while hidden. When visible, the refresh is posted to the Swing
		 * event thread with invokeLater.
		 */
		public void connectionRestored(EB_TConnectionEvent aEvent) {
			if(!iVisible){
				iMainPanel.setSuspended(true);
				iDirty=true;
				return;
			}
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					iMainPanel.refresh();
				}
			});
		}
	}

	private class ActionHandler implements ActionListener{
		public void actionPerformed(ActionEvent aE) {
			final String cmd=aE.getActionCommand();
			
			// The filter manager uses its own new provider rather than iFilterProvider. The
			// finally block clears the global busy state on the frame's content pane even when the
			// dialog fails.
			if(cmd.equals("F")){
				Frame frame=BGUtilities.FrameForComponent((Component) aE.getSource());
				try {

					TD_TFilterProvider filterProvider=new TD_TFilterProvider();
					filterProvider.init(iContext);
				
					new PL_TFilterManagerDialog(frame,filterProvider).setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
					Msg.error(frame,Loc.translate("p.err.JFILTERS", e.getMessage()),e);
				}finally{
					BGUtilities.setGlobalBusyOff(((JFrame) frame).getContentPane());
				}
			}else if (cmd.equals("new")) {
				// A new to-do is linked to the current job's wrapper only when a context and a job
				// both exist.
				if(iContext==null || iContext.GetJob()==null){
					iMainPanel.newTodo(null);
				}else{
					iMainPanel.newTodo(((PL_TJobElement) iContext.GetJob()).GetWrapper());
				}
				
			}else if (cmd.equals("open")) {
				iMainPanel.open();
				
			}else if (cmd.equals("delete")) {
				iMainPanel.delete();

			}else if (cmd.equals("selectall")) {
				iMainPanel.selectAll();

			}else if (cmd.equals("refresh")) {
				iMainPanel.refresh();

			}else if (cmd.equals("For")) {
				iMainPanel.edit();

			}else if (cmd.equals("openjob")) {
				// Opens the job named in the panel. If there is none, it asks the context to
				// select a job in the panel's window. Nothing happens without a context, and any
				// failure is shown as an error message.
				try {
					if(iContext!=null){
						final String job = iMainPanel.getJob();
						if (job != null && !job.isEmpty())
							iContext.OpenJob(job);
						else {
							Window window = SwingUtilities.getWindowAncestor(iMainPanel);
							iContext.SelectJob(window);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Msg.error(iMainPanel, Loc.translate("td.err.OPEN_JOB"), new Object[] {});
				}
				
			}else if (cmd.equals("columns")) {
				iMainPanel.configureColumns();

			}else if (cmd.equals("sitv")) {
				iMainPanel.showInTasksView();

			}
			
		}
	}
	
    /**
     * Static because it only clears the static window field, so the next showShuttleToDoList
     * builds a new dialog.
     */
    private static class ShuttleTodoWindowClosedHandler extends WindowAdapter{
        public void windowClosed(WindowEvent aE) {
        	sShuttleTodoWindow=null;
        }
    }

    private class RemoveJobContextHandler implements AncestorListener {
    	
		/**
		 * Fires when the panel gains an ancestor. Inside a PL_TToolDialog, it removes the frame
		 * listener once and clears the job; while the plugin is hidden, this only suspends the
		 * panel.
		 */
		public void ancestorAdded(AncestorEvent aE) {
			if(SwingUtilities.getWindowAncestor(iMainPanel) instanceof PL_TToolDialog){
				try {
					if(iFrameContextHandler!=null){
						iContext.RemoveListener(iFrameContextHandler);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				iFrameContextHandler=null;
				setJob(null);
			}
		}

		public void ancestorMoved(AncestorEvent aE) {
		}

		public void ancestorRemoved(AncestorEvent aE) {
		}
	}
	
}
