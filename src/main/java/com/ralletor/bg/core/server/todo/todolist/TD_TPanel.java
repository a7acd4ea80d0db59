/*
 * Builds the Swing panel for a list of to-dos: a table of to-dos above a detail view in a vertical
 * split, with a scope bar on top for searching and filtering. Filter changes flow from the filter
 * combo box through the search handler and the predicate debouncer into the table model, which is
 * then refreshed. Row selection drives the detail view and enables or disables the shared actions.
 * User commands (new, open, edit, forward, finish, delete) show dialogs and send the changes
 * through a to-do proxy that is cached in the proxy provider. Bulk finish and delete run in
 * progress dialogs that marshal their UI updates back to the event dispatch thread.
 */
package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.todo.utl.TD_TTodoCreator;
import com.ralletor.bg.core.server.todo.utl.TD_TTodoEditor;
import com.ralletor.bg.core.server.todo.utl.TD_TTodoViewer;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBar;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TTimeConsumingAcDialog;
import com.ralletor.bg.core.server.ui.general.BG_TUserComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterComboBox;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * toDo List panel.
 *
 */
class TD_TPanel extends JPanel implements BG_IFreeable {
    /**
     * Shared action set; the popup menu and the selection listener look actions up here by key
     * ("new", "open", "For", "delete", "openjob", "sitv") and toggle their enabled state.
     */
    private TD_TActions mActionModel = null;
    /**
     * Holds the to-do returned by the creator dialog in newTodo, including null when the dialog
     * yields nothing.
     */
    private TD_TPanelModel mModel = new TD_TPanelModel();
    /**
     * Created in the field initializer so it already exists when initialize() builds the TopPanel,
     * whose table is constructed on this model.
     */
    private TD_TTableModel mTableModel = new TD_TTableModel();
    private TopPanel mTopPanel = null;
    private TD_TDetailPanel mDetailPanel = null;
    private BG_TSplitPane mSplitter;
    private BG_TSearchField mSearchField = null;
    private PL_TFilterComboBox mFilterComboBox = null;
    private PL_TScopeBar mScopeBar = null;
    private BG_TPredicateDebouncer mPredicateDebouncer = null;
    private FS_IViewerHandler mViewerHandler;
    private PL_TProxyProvider mProxyProvider;
    /**
     * When true, the popup menu leaves out the "new", "openjob" and "sitv" entries.
     */
    private boolean mShuttleContext = false;
    /**
     * When set, the popup menu leaves out the "openjob" entry.
     */
    private PL_TJobElement mJob;
    /**
     * Assigned inside the TopPanel constructor, so setInfoLabel works only after initialize() has
     * run.
     */
    private StatusPanel mInfoContainer = null;
    private SearchHandler mSearchHandler;
    static {
        // Registers the translation database once, when the class loads, so every Loc.translate
        // call in the constructors and dialogs can resolve its keys.
        Loc.addDatabase("todo_utl");
    }
    
    public TD_TPanel(TD_TActions model, PL_TProxyProvider pp) {
        this(model, pp, false);
    }

    /**
     * The detail panel must exist before initialize(): buildPanel places it in the split pane, and
     * TopPanel's selection listener and popup menu use it. It starts hidden and becomes visible
     * only when exactly one row is selected.
     */
    public TD_TPanel(TD_TActions model, PL_TProxyProvider pp, boolean inShuttle) {
        mShuttleContext = inShuttle;
        mActionModel = model;
        mProxyProvider = pp;
        mDetailPanel = new TD_TDetailPanel(mProxyProvider, false);
        mDetailPanel.setVisible(false);
        initialize();
    }

    public PL_ISearchHandler getSearchHandler() {
        return mSearchHandler;
    }


    public BG_TSearchField getSearchField() {
        return mSearchField;
    }


    public PL_TFilterComboBox getFilterComboBox() {
        return mFilterComboBox;
    }


    public PL_TScopeBar getScopeBar() {
        return mScopeBar;
    }
    
    public JButton getReleaseToButton() {
        return mDetailPanel.getReleaseToButton();
    }

    public void setJob(PL_TJobElement pje) {
        mJob = pje;
        mTableModel.setJob(mJob);
    }

    public void setSuspended(boolean value) {
        mTableModel.setSuspended(value);
    }

    public void setImplicitPredicate(com.dorviza.core.predicate.BG_IPredicate p) {
        mTableModel.setImplicitPredicate(p);
    }
    
    /**
     * A null or empty text hides the status bar, so callers clear the message by passing either
     * one.
     */
    public void setInfoLabel(String info) {
        mInfoContainer.setInfoText(info);
        mInfoContainer.setVisible(info != null && ! info.isEmpty());
    }
    
    public void setViewerHandler(FS_IViewerHandler vh) {
        mViewerHandler = vh;
        mDetailPanel.setViewerHandler(vh);
    }

    /**
     * Expects a Hashtable in the form getPreferences produces. A null argument is ignored, and
     * each missing key leaves the current setting unchanged. The filter ID is restored through the
     * combo box, which fires the same listener a user selection would fire.
     */
    public void setPreferences(Object obj) {
        Hashtable props = (Hashtable) obj;

        if(props != null) {
            mTopPanel.getTable().setPreferences(props.get("Table"));
            Integer divLoc = (Integer) props.get("dividerLocation");
            if(divLoc != null) mSplitter.setPreferredDividerLocation(divLoc.intValue());
            String filterid = (String) props.get("filterID");
            if(filterid != null) mFilterComboBox.setSelectedFilterID(filterid);
        }
    }

    /**
     * Stores the table settings, the preferred divider location (autoboxed to Integer, which
     * setPreferences casts back), and the filter ID only when a filter is selected.
     */
    public Object getPreferences() {
        Hashtable props = new Hashtable(1);
        props.put("Table", mTopPanel.getTable().getPreferences());
        props.put("dividerLocation", mSplitter.getPreferredDividerLocation());
        if (mFilterComboBox.getSelectedFilterID() != null) {
            props.put("filterID", mFilterComboBox.getSelectedFilterID());
        } else {
            props.remove("filterID");
        }
        return props;
    }

    /**
     * Translates the to-do ID to a model row and then to a view row, because sorting or filtering
     * can reorder rows or hide them. If the ID is unknown or the row is not shown, nothing is
     * selected and focus does not move.
     */
    public void requestSelectTodo(String id) {
        int disprow = mTableModel.indexOf(id);
        if(disprow >= 0) {
            int viewrow = mTopPanel.getTable().convertToView(disprow);
            if(viewrow >= 0) {
                mTopPanel.getTable().requestFocusInWindow();
                mTopPanel.getTable().ensureRowIsVisible(viewrow);
                mTopPanel.getTable().getSelectionModel().setSelectionInterval(viewrow, viewrow);
                return;
            }
        }
    }

    /**
     * Exceptions from the model refresh are printed and swallowed, so a failed reload leaves the
     * table showing its previous contents.
     */
    public void refresh() {
        try {
            mTableModel.refresh();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Releases the table model's resources; the panel should not be used after this.
     */
    public void BGFree() {
        if(mTableModel != null) {
            mTableModel.dispose();
        }
    }

    TD_TTable getTable() {
        if(mTopPanel == null) return null;
        return mTopPanel.getTable();

    }

    /**
     * The creator dialog needs an owner of a concrete type, so the enclosing window is tested for
     * Dialog and then Frame. If it is neither, td stays null, the panel model is cleared and
     * nothing is sent to the server.
     */
    void newTodo(J_TJobWrapper jw) {

        Window w = BGUtilities.WindowForComponent(this);
        TD_TTodoWrapper td = null;
        if(w instanceof Dialog) {
            td = TD_TTodoCreator.CreateTodo((Dialog)w, Loc.translate("todo.title.new"), jw);
        } else if(w instanceof Frame) {
            td = TD_TTodoCreator.CreateTodo((Frame)w, Loc.translate("todo.title.new"), jw);
        }
        mModel.setToDoItem(td);

        if(td != null) {

            // New to-dos created from this panel are always given the type "UserAction" before
            // they are sent.
            td.setType("UserAction");

            try {
                TD_TProxy gtp = getProxy();
                gtp.CreateTodo(td);
            } catch(Exception x) {
                x.printStackTrace();
                Msg.error(this, Loc.translate("todo.err.create", x.toString()));
            }
        }
    }

    /**
     * Shows the single selected to-do in the viewer. Any Throwable, including errors, is printed
     * and swallowed so a viewer failure cannot escape into the action handler.
     */
    void open() {
        try {
            TD_TTodoWrapper td = mTopPanel.mTable.getSelectedTodo();
            if(td == null) return;
    
            Window w = BGUtilities.WindowForComponent(this);

            TD_TTodoViewer.ViewToDo(w, td, mProxyProvider, mViewerHandler);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The global busy indicator is switched on before the detail panel opens the files and
     * switched off after any Exception has been reported.
     */
    void openFil(final boolean job) {
        BGUtilities.setGlobalBusyOn(this);
        try {
            mDetailPanel.openFiles(job);
        } catch(Exception x) {
            x.printStackTrace();
            Msg.error(this, x.getMessage());
        }
        BGUtilities.setGlobalBusyOff(this);
    }

    /**
     * After confirmation, collects the wrappers of all selected rows. The count shown in the
     * progress dialog's description is the number of collected entries, e.g. 3 for three selected
     * rows. The Deleter's PerformAction below does the per-item deletes.
     */
    void delete() {
        final String message = Loc.translate("todo.confirm.DELETE");

        if(Msg.yesno(this, message) == Msg.YES) {

            int[] sel = mTopPanel.mTable.getSelectedRows();
            ArrayList<TD_TTodoWrapper> ids = new ArrayList<TD_TTodoWrapper>(sel.length);
            for(int i = 0; i < sel.length; i++) {
                ids.add(mTopPanel.mTable.getTodo(sel[i]));
            }

            Window w = BGUtilities.WindowForComponent(this);
            Deleter del = null;

            // An owner that is neither a Frame nor a Dialog leaves del null, so the confirmation
            // is accepted but nothing is deleted.
            if(w instanceof Frame) {
                del = new Deleter((Frame)w,
                        Loc.translate("todo.title.DEL_TODOS"),
                        Loc.translate("todo.desc.DEL_TODOS", String.valueOf(ids.size())),
                        ids);
            } else if(w instanceof Dialog) {
                del = new Deleter((Dialog)w,
                        Loc.translate("todo.title.DEL_TODOS"),
                        Loc.translate("todo.desc.DEL_TODOS", String.valueOf(ids.size())),
                        ids);
            }

            if(del != null) {
                del.StartAction();
            }
        }
    }

    /**
     * Same flow as delete(), but the collected to-dos go to a Finisher, which updates each one on
     * the server instead of removing it.
     */
    void finish() {
        final String message = Loc.translate("todo.confirm.FINISH");

        if(Msg.yesno(this, message) == Msg.YES) {

            int[] sel = mTopPanel.mTable.getSelectedRows();
            ArrayList<TD_TTodoWrapper> ids = new ArrayList<TD_TTodoWrapper>(sel.length);
            for(int i = 0; i < sel.length; i++) {
                ids.add(mTopPanel.mTable.getTodo(sel[i]));
            }

            Finisher fin = null;
            Window w = BGUtilities.WindowForComponent(this);

            if(w instanceof Frame) {
                fin = new Finisher((Frame)w,
                        Loc.translate("todo.title.FIN_TODOS"),
                        Loc.translate("todo.desc.FIN_TODOS", String.valueOf(ids.size())),
                        ids);
            } else if(w instanceof Dialog) {
                fin = new Finisher((Dialog)w,
                        Loc.translate("todo.title.FIN_TODOS"),
                        Loc.translate("todo.desc.FIN_TODOS", String.valueOf(ids.size())),
                        ids);
            }

            if(fin != null) {
                fin.StartAction();
            }
        }
    }

    void selectAll() {
        mTopPanel.mTable.selectAll();
    }

    void viewFil() {
    }

    /**
     * Returns the job ID of the selected to-do, or null when no to-do is selected.
     */
    String getJob() {
        String jobid = null;

        TD_TTodoWrapper selectedtodo = mTopPanel.mTable.getSelectedTodo();
        if(selectedtodo != null) {
            jobid = selectedtodo.getJobId();
        }

        return jobid;
    }

    /**
     * One selected row opens the single-item editor; two or more go to the bulk forward dialog;
     * zero does nothing.
     */
    void edit() {
        int NoToDos = mTopPanel.mTable.getSelectedRowCount();
        if(NoToDos == 1)
            editSingleTodo();
        else if(NoToDos > 1)
            forward();
    }

    /**
     * Modify a single to do.
     */
    void editSingleTodo() {

        // The editor dialog is titled with the forward key and the to-do's subject. A null result,
        // returned when nothing was edited, skips the server update.
        Window w = BGUtilities.WindowForComponent(this);
        int selected = mTopPanel.mTable.getSelectedRow();
        TD_TTodoWrapper td = mTopPanel.mTable.getTodo(selected);
        if(td == null) return;

        TD_TTodoWrapper edited = TD_TTodoEditor.forwardTodo(w, Loc.translate("td.title.forward", td.getSubject()), td);

        if(edited != null) {
            try {
                TD_TProxy gtp = getProxy();
                // The sender identity comes from the nearest Frame ancestor of this panel, which
                // is passed to UserInfo.whoAmI; its toString2() form goes to UpdateTodo.
                final Frame f = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
                final BG_TUserInfo ui = UserInfo.whoAmI(f);
                gtp.UpdateTodo(edited, ui.toString2());
            } catch(Exception x) {
                x.printStackTrace();
                Msg.error(this, Loc.translate("ms.err.editac", edited.getSubject(), x.toString()));
            }
        }

    }

    /**
     * Forwards the selected to do's to another user, preselecting their common receiver.
     */
    void forward() {
        Window w = BGUtilities.WindowForComponent(this);

        int[] selected = mTopPanel.mTable.getSelectedRows();
        final List<TD_TTodoWrapper> todos = mTopPanel.mTable.getTodos(selected);
        if (todos == null || todos.isEmpty()) {
            return;
        }
        /* Check if all todos have the same receiver.
         * If so, preset it in the user dialog.
         */
        BG_TUserInfo preselect = null;
        // Keeps the receiver only if every to-do has the same one. For receivers A, A, B:
        // preselect becomes A, stays A at the second, then becomes null at B and the loop stops. A
        // null receiver never fixes the value, so a later receiver can still become the
        // preselection.
        for(TD_TTodoWrapper td : todos) {
            BG_TUserInfo receiver = td.getReceiver();
            if (preselect == null) {
                preselect = receiver;
                continue;
            }
            if (!preselect.equals(receiver)) {
                preselect = null;
                break;
            }
        }

        // The title uses the number of selected rows; the dialog is modal, so getUser() is read
        // only after the user closes it.
        final String title = Loc.translate("todolist.title.forwardmultiple", Integer.valueOf(selected.length));
        final ForwardTodosDialog dialog = new ForwardTodosDialog(w, title, preselect);
        dialog.setVisible(true);
        final BG_TUserInfo selUser = dialog.getUser();
        /* If user selects same user for all selected todo's, no meaningful reassignment is possible.
         * To not raise a confusing error, just don't do anything in that case.
         *  */
        if (selUser != null && !selUser.equals(preselect)) {
            // Sends all IDs in one ForwardTodos call, with the chosen user and the current user as
            // sender, both in their toString2() form.
            final List<String> todoIds = new ArrayList<String>(todos.size());
            for(TD_TTodoWrapper td : todos) {
                todoIds.add(td.getTodoId());
            }

            try {
                TD_TProxy gtp = getProxy();
                gtp.ForwardTodos(todoIds, selUser.toString2(), UserInfo.Who().toString2());

            } catch(Exception x) {
                x.printStackTrace();
                Msg.err(this, Loc.translate("todolist.message.forwardfailed"), x.getLocalizedMessage());
            }
        }
    }

    /**
     * Opens the table's own dialog for choosing which columns are shown.
     */
    void configureColumns() {
        final TD_TTable table = mTopPanel.getTable();
        table.showColumnSelectionDialog();
    }


    /**
     * Uses the selected row's type ID to ask the task monitor, if the provider has registered one,
     * to show the matching task. With no selection or no registered consumer, nothing happens.
     */
    void showInTasksView() {
        final int selected = mTopPanel.mTable.getSelectedRow();
        final TD_TTodoWrapper todo = mTopPanel.mTable.getTodo(selected);
        if (todo == null) {
            return;
        }
        final TM_IEventConsumer eventConsumer = (TM_IEventConsumer) mProxyProvider.GetResource("com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer");
        if (eventConsumer != null) {
            eventConsumer.GoToTask(todo.getTypeId());
        }
    }


    /**
     * Order matters: the debouncer and its listener must exist before any filter change can
     * arrive; the scope bar must exist before the SearchHandler anchored on it; the TopPanel must
     * exist before buildPanel places it in the split pane.
     */
    private void initialize() {
        mPredicateDebouncer = new BG_TPredicateDebouncer();
        mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

        mSearchField = new BG_TSearchField();
        mFilterComboBox = new PL_TFilterComboBox();
        mFilterComboBox.setEmptyValueText(Loc.translate("todolist.allactions"));
        if (BG_TSystem.MAC_OS_X) {
            mFilterComboBox.putClientProperty("JComboBox.buttonType", "segmentedTextured");
        }
        mFilterComboBox.addPropertyChangeListener("selectedFilterID", new TodoFilterChangeHandler());
        mScopeBar = createScopeBar(mSearchField);
        mScopeBar.setVisible(false);
        mSearchHandler = new SearchHandler(mScopeBar);
        mTopPanel = new TopPanel();
        buildPanel();
    }


    /**
     * Applies a filter through the base handler and then asks the debouncer to update its
     * predicate, so the table model is reset and refreshed afterwards.
     */
    private class SearchHandler extends PL_TSearchHandler {

        public SearchHandler(PL_TScopeBar anchor) {
            super(anchor);
        }

        @Override
        public void applyFilter(PL_TFilter inFilter, Object inAnchor) {
            super.applyFilter(inFilter, inAnchor);
            mPredicateDebouncer.updatePredicate();
        }
    }


    /**
     * On macOS the detail panel sits directly under a gradient divider. On other platforms it gets
     * a titled "details" header and a zero-width divider with a border. Both layouts start the
     * divider at 146 pixels and keep its position across resizes.
     */
    private void buildPanel() {
        if (BG_TSystem.MAC_OS_X) {
            final JPanel infoContainer = new JPanel();
            infoContainer.setMinimumSize(new Dimension(10, 30));
            infoContainer.setBackground(UIManager.getColor("Table.background"));
            infoContainer.setLayout(new BorderLayout());
            infoContainer.add(mDetailPanel, BorderLayout.CENTER);
            mSplitter = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT, mTopPanel, infoContainer);
            mSplitter.setUI(new BG_TGradientSplitPaneUI());
            mSplitter.setBorder(BorderFactory.createEmptyBorder());
        } else {
            final JLabel detailsLabel = new JLabel(Loc.translate("td.lab.details"));
            JPanel detailsPanel = new JPanel(new BorderLayout());
            detailsPanel.setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(), new EmptyBorder(0,5,0,5)));
            detailsPanel.add(detailsLabel, BorderLayout.CENTER);

            final JPanel infoContainer = new JPanel();
            infoContainer.setMinimumSize(new Dimension(10, 36));
            infoContainer.setBackground(UIManager.getColor("Table.background"));
            infoContainer.setLayout(new BorderLayout());
            infoContainer.add(detailsPanel, BorderLayout.NORTH);
            infoContainer.add(mDetailPanel, BorderLayout.CENTER);
            infoContainer.setBorder(BG_TTheme.createZeroWidthDividerBorder(1));
            mSplitter = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT, mTopPanel, infoContainer);
            mSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
            mSplitter.setBorder(BorderFactory.createEmptyBorder());
        }
        mSplitter.setContinuousLayout(true);
        mSplitter.setPreserveDividerLocation(true);
        mSplitter.setPreferredDividerLocation(146);

        setLayout(new BorderLayout());
        add(mScopeBar, BorderLayout.NORTH);
        add(mSplitter, BorderLayout.CENTER);
    }


    /**
     * Looks up a shared proxy by class name in the provider's registry. The first call creates one
     * for the provider's host and registers it, so later calls from this or any other panel using
     * the same provider reuse it.
     */
    private TD_TProxy getProxy() throws Exception {
        TD_TProxy gtp;
        gtp = (TD_TProxy)mProxyProvider.GetResource("com.ralletor.bg.core.server.todo.todoserver.TD_TProxy");
        if(gtp == null) {
            gtp = new TD_TProxy(mProxyProvider.GetHost());
            mProxyProvider.RegisterResource("com.ralletor.bg.core.server.todo.todoserver.TD_TProxy", gtp);
        }
        return gtp;
    }


    /**
     * Forwards each new scope bar predicate to the debouncer instead of the table model, so bursts
     * of edits (e.g. typing in the search field) can be grouped before a refresh.
     */
    private class PredicateChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            mPredicateDebouncer.setPredicate((BG_IPredicate)evt.getNewValue());
        }
    }


    /**
     * Reacts to the debouncer's "predicate" property. It reads the current predicate from the
     * scope bar, not from the event, and reloads the table.
     */
    private class FilterChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            mTableModel.setPredicate(mScopeBar.getPredicate());
            refresh();
        }
    }


    /**
     * The two arrays are paired by position: the column names from TD_IIF.sCols and the localized
     * button labels must stay in the same order, or a button would search the wrong column.
     */
    private PL_TScopeBar createScopeBar(BG_TSearchField inSearchField) {
        final BG_TPredicateEditor predEditor = new BG_TPredicateEditor();
        final String[] allScopes = {
            TD_IIF.sCols[TD_IIF.sColSubject],
            TD_IIF.sCols[TD_IIF.sColBody],
            TD_IIF.sCols[TD_IIF.sColFiles],
        };
        final String[] scopeIds = {
            Loc.translate("todolist.scopebutton.SUBJECT"),
            Loc.translate("todolist.scopebutton.BODY"),
            Loc.translate("todolist.scopebutton.FILES"),
        };
        final BG_TScopeEditor scopeEditor = new BG_TScopeEditor(allScopes, scopeIds);
        scopeEditor.setSearchField(inSearchField);
        // The default scope bar predicate compares the due date with a WITHIN_NEXT rule of 0
        // days.
        final BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
                new BG_IPredicate[] { new BG_TComparisonPredicate(TD_IIF.sCols[TD_IIF.sColDueDate],
                        new BG_TDateRule(BG_TDateRule.Operator.WITHIN_NEXT, 0, BG_TDateRule.Unit.DAY)) });
        final PL_TScopeBar scopeBar = new PL_TScopeBar();
        scopeBar.setScopeEditor(scopeEditor);
        scopeBar.setPredicateEditor(predEditor);
        scopeBar.setSearchField(inSearchField);
        scopeBar.setDefaultPredicate(defaultPredicate);
        scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());

        return scopeBar;
    }


    /**
     * A null filter ID, or a combo box without a filter provider, applies a null filter. An ID the
     * provider does not know is logged and ignored, leaving the current filter in place.
     */
    private class TodoFilterChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            final String selectedFilterID = mFilterComboBox.getSelectedFilterID();
            PL_TFilter filter = null;
            if (selectedFilterID == null) {
                // Do nothing
            } else if (mFilterComboBox.getFilterProvider() != null) {
                filter = mFilterComboBox.getFilterProvider().getFilters().get(selectedFilterID);
                if (filter == null) {
                    System.out.println("The selected filter " + selectedFilterID + " is not part of the filters in the filter provider.");
                    return;
                }
            }
            getSearchHandler().applyFilter(filter, null);
        }
    }


    /**
     * Shows the error on the event dispatch thread and blocks the calling worker until the message
     * is dismissed. Called on the event dispatch thread itself, invokeAndWait throws an Error that
     * the empty catch swallows, so no message appears.
     */
    private void doError(final String mess) {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    Msg.error(TD_TPanel.this, mess);
                }
            });
        } catch(Throwable E) {
        }
    }

    /**
     * The container for the to do table and its header.
     */
    private class TopPanel extends JPanel {
        /**
         * Shared with the enclosing panel, which reads selections directly from this field.
         */
        private TD_TTable mTable;
        private ActionTableListSelectionListener mATLSListener = new ActionTableListSelectionListener();
        private ActionTableMouseListener mATMListener;

        public TopPanel() {
            super();

            mATMListener = new ActionTableMouseListener();
            mTable = new TD_TTable(mTableModel);

            mTable.getSelectionModel().addListSelectionListener(mATLSListener);
            mTable.addMouseListener(mATMListener);

            final JScrollPane sp = new BG_TScrollPane(mTable);
            // The scroll pane keeps its minimum width but is never shorter than five table rows.
            Dimension minSize = new Dimension(sp.getMinimumSize().width, mTable.getRowHeight() * 5);
            sp.addMouseListener(new TableScrollViewListener());
            sp.setMinimumSize(minSize);
            sp.getViewport().setBackground(mTable.getBackground());
            sp.setBorder(BorderFactory.createEmptyBorder());

            if(BG_TSystem.MAC_OS_X) {
                setLayout(new BorderLayout());
                
                mInfoContainer = new StatusPanel();
                mInfoContainer.setVisible(false);
                add(mInfoContainer, BorderLayout.NORTH);
                add(sp, BorderLayout.CENTER);
            } else {
                setLayout(new BorderLayout());
                JPanel tabContainer = new JPanel();
                tabContainer.setLayout(new BoxLayout(tabContainer, BoxLayout.Y_AXIS));
                
                mInfoContainer = new StatusPanel();
                mInfoContainer.setVisible(false);
                tabContainer.add(mInfoContainer);
                Box bRefLabels = new Box(BoxLayout.X_AXIS);
                bRefLabels.add(new JLabel(Loc.translate("td.lab.actions"))); 
                bRefLabels.add(Box.createHorizontalStrut(8));
                bRefLabels.add(Box.createHorizontalGlue());
                bRefLabels.setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(), new EmptyBorder(0,5,0,5)));
                tabContainer.add(bRefLabels);

                add(tabContainer, BorderLayout.NORTH);
                add(sp, BorderLayout.CENTER);
            }
        }

        public TD_TTable getTable() {
            return mTable;
        }

        /**
         * Built anew for each popup, so it reflects the current shuttle flag, job and output menu.
         * The "For" entry is bound to the platform menu-shortcut key plus L. An output menu
         * without entries is still shown, but disabled.
         */
        private JPopupMenu createPopupMenu() {
            JPopupMenu pop = new JPopupMenu();
            JMenuItem item = null;

            if(! mShuttleContext) {
                item = pop.add(mActionModel.getAction("new"));
                item.setIcon(null);
            }
            pop.add(mActionModel.getAction("open"));
            item = pop.add(mActionModel.getAction("For"));
            item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            item.setIcon(null);
            pop.addSeparator();
            final JMenu outputMenu = mDetailPanel.getModel().createOutputMenu();
            if(outputMenu.getMenuComponentCount() == 0) {
                outputMenu.setEnabled(false);
            }
            pop.add(outputMenu);
            pop.addSeparator();
            item = pop.add(mActionModel.getAction("delete"));
            item.setIcon(null);
            if(! mShuttleContext) {
                pop.addSeparator();
                if(mJob == null) pop.add(mActionModel.getAction("openjob"));
                pop.add(mActionModel.getAction("sitv"));
            }

            return pop;
        }

        /**
         * The ActionTable's mouse listener. Shows the popup menu and opens a to do on double click.
         */
        private class ActionTableMouseListener extends MouseAdapter {
            /**
             * The popup trigger is checked on both press and release because platforms report it
             * on different events.
             */
            public void mousePressed(MouseEvent e) {
                if(e.isPopupTrigger()) {
                    DoPopup(e);
                }
            }

            public void mouseReleased(MouseEvent e) {
                if(e.isPopupTrigger()) {
                    DoPopup(e);

                }
            }

            /**
             * Only a left-button double click on a row opens the viewer; a double click below the
             * last row gives row -1 and is ignored.
             */
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    // get the coordinates of the mouse click
                    Point p = new Point(e.getX(), e.getY());
                    // get the row index that contains that coordinate
                    int rowNumber = mTable.rowAtPoint(p);
                    if(rowNumber == -1)
                        return;
                    // Select the double clicked row.
                    mTable.setRowSelectionInterval(rowNumber, rowNumber);
                    try {
                        TD_TTodoWrapper td = mTable.getTodo(mTable.getSelectedRow());
                        if(td != null) {
                            TD_TTodoViewer.ViewToDo(BGUtilities.WindowForComponent(TD_TPanel.this), td, mProxyProvider, mViewerHandler);
                        }
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } // mouseClicked

            /**
             * Shows the popup menu for the row under the mouse, selecting it
             * if it is not yet part of the selection.
             *
             * @param e The MouseEvent.
             */
            private void DoPopup(MouseEvent e) {
                // get the coordinates of the mouse click
                Point p = new Point(e.getX(), e.getY());
                // get the row index that contains that coordinate
                int rowNumber = mTable.rowAtPoint(p);

                // A click outside any row shows no menu.
                if(rowNumber == -1)
                    return;

                // If the clicked row is not selected, select only that row.
                if(!mTable.getSelectionModel().isSelectedIndex(rowNumber)) {
                    // Right-clicking inside an existing multi-row selection keeps it, so the menu
                    // actions apply to all selected rows.
                    mTable.clearSelection();
                    mTable.addRowSelectionInterval(rowNumber, rowNumber);
                }

                JPopupMenu pop = createPopupMenu();
                pop.show((Component)e.getSource(), e.getX(), e.getY());
            }
        }

        /**
         * This listens to selections.
         */
        private class ActionTableListSelectionListener implements ListSelectionListener {
            /**
             * Copies the selected to-dos into the detail model and sets the actions' enabled state
             * from the selection.
             */
            public void valueChanged(ListSelectionEvent e) {
                // Ignore extra messages.
                if(e.getValueIsAdjusting())
                    return;

                final int[] sel = mTable.getSelectedRows();
                ArrayList<TD_TTodoWrapper> list = new ArrayList<TD_TTodoWrapper>();
                for(int index : sel) list.add(mTable.getTodo(index));
                mDetailPanel.getModel().setToDos(list);
                // Computed for the whole list; for an empty selection its result is ignored
                // because each dependent action also requires at least one row.
                final boolean currentUserMayEdit = TD_TActions.areToDosEditableByCurrentUser(list);
                // With exactly one row, "open" is always enabled, "sitv" only for a to-do of type
                // "CheckPoint", and the detail panel is shown. With zero or several rows, the
                // detail panel is hidden and "open" and "sitv" are disabled.
                if(sel.length == 1) {
                    mActionModel.getAction("open").setEnabled(true);
                    mActionModel.getAction("For").setEnabled(currentUserMayEdit);
                    mActionModel.getAction("delete").setEnabled(currentUserMayEdit);
                    mActionModel.getAction("sitv").setEnabled(mDetailPanel.getModel().getToDos().get(0).getType().equals("CheckPoint"));
                    mDetailPanel.setVisible(true);
                } else {
                    mActionModel.getAction("open").setEnabled(false);
                    mActionModel.getAction("For").setEnabled(currentUserMayEdit && (sel.length > 0));
                    mActionModel.getAction("delete").setEnabled(currentUserMayEdit && (sel.length > 0));
                    mActionModel.getAction("sitv").setEnabled(false);
                    mDetailPanel.setVisible(false);
                }
            }
        }

        /**
         * Releasing the mouse on the scroll pane outside the table rows clears the selection and
         * moves focus to the table's parent.
         */
        private class TableScrollViewListener extends MouseAdapter {
            public void mouseReleased(MouseEvent e) {
                mTable.getSelectionModel().clearSelection();
                mTable.getParent().requestFocus();
            }
        }
    }
    
    /**
     * A navigation bar with a single left-aligned label; the horizontal glue takes up the
     * remaining width.
     */
    private class StatusPanel extends BG_TNavigationBar {
        private BG_TNavigationBarLabel mInfoLabel = new BG_TNavigationBarLabel();
        
        public StatusPanel() {
            super();
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(mInfoLabel);
            add(Box.createHorizontalGlue());
        }
        
        public void setInfoText(final String text) {
            mInfoLabel.setText(text);
        }
    }

    /**
     * Sets each to-do's state to 2 and sends it to the server. Progress, error dialogs and the
     * final table update are marshalled to the event dispatch thread.
     */
    private class Finisher extends BG_TTimeConsumingAcDialog<TD_TTodoWrapper> {
        /**
         * Set by Cancel() and checked before each item, so the item in progress finishes before
         * the loop stops. A cancelled run skips the final table update.
         */
        private boolean iCanceled = false;
        private int iCurrentCount = 0;

        public Finisher(Window owner, String title, String desc, ArrayList<TD_TTodoWrapper> todointfos) {
            super(owner, title);
            SetDescription(desc);
            SetObjects(todointfos);
        }

        public void PerformAction(List<TD_TTodoWrapper> todointfos) {
            // Items without an ID are not sent but are still counted. A failed update is reported
            // and the loop goes on with the next item.
            final int maxCount = todointfos.size();
            final Iterator<TD_TTodoWrapper> it = todointfos.iterator();

            while(it.hasNext()) {
                if(iCanceled) {
                    return;
                }
                TD_TTodoWrapper toDo = it.next();
                if(toDo.getTodoId() != null) {
                    toDo.setState((short) 2);
                    try {
                        final TD_TProxy gtp = getProxy();
                        final String sWho = UserInfo.Who().toString2();
                        gtp.UpdateTodo(toDo, sWho);
                    } catch(Exception x) {
                        x.printStackTrace();
                        String mess = x.getMessage();
                        String sub = toDo.getSubject();
                        doError(Loc.translate("todo.err.fin", sub, mess));
                    }
                }
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            // Runs on the event dispatch thread, so the counter is only changed
                            // there. With 3 items the bar goes to 33, then 66, then 100, truncated
                            // by the int cast.
                            iCurrentCount++;
                            float p = iCurrentCount;
                            p = p/maxCount;
                            SetProgress((int)(100*p));
                        }
                    });
                } catch(Exception x) {
                    x.printStackTrace();
                }
            }

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // Tells the table its data changed so the finished to-dos are redrawn
                        // once, after the whole batch.
                        mTableModel.fireTableDataChanged();
                    }
                });
            } catch(InvocationTargetException x) {
                x.printStackTrace();
                doError(Loc.translate("todo.err.updatetable", x.getMessage()));
            } catch(InterruptedException x) {
                x.printStackTrace();
                doError(Loc.translate("todo.err.updatetable", x.getMessage()));
            }
        }

        public void Cancel() {
            iCanceled = true;
        }
    }

    /**
     * Deletes each to-do on the server, starting in indeterminate progress mode. Unlike Finisher,
     * the first failed delete reports its error and ends the run, leaving later items untouched
     * and skipping the final table update.
     */
    private class Deleter extends BG_TTimeConsumingAcDialog<TD_TTodoWrapper> {
        private boolean iCanceled = false;
        private int iCurrentCount = 0;

        public Deleter(Window owner, String title, String desc, ArrayList<TD_TTodoWrapper> todointfos) {
            super(owner, title);
            SetDescription(desc);
            SetObjects(todointfos);
            SetIndeterminate();
        }

        public void PerformAction(List<TD_TTodoWrapper> todointfos) {
            // Progress is counted as in Finisher, e.g. 50 after the first of two items; items
            // without an ID are skipped but still counted.
            final int maxCount = todointfos.size();
            final Iterator<TD_TTodoWrapper> it = todointfos.iterator();

            while(it.hasNext()) {
                if(iCanceled) {
                    return;
                }
                TD_TTodoWrapper toDo = it.next();
                if(toDo.getTodoId() != null) {
                    try {
                        TD_TProxy gtp = getProxy();
                        gtp.DeleteTodo(toDo.getTodoId());
                    } catch(Exception x) {
                        x.printStackTrace();
                        String mess = x.getMessage();
                        String sub = toDo.getSubject();
                        doError(Loc.translate("todo.err.del", sub, mess));
                        return;
                    }
                }
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            iCurrentCount++;
                            float p = iCurrentCount;
                            p = p/maxCount;
                            SetProgress((int)(100*p));
                        }
                    });
                } catch(Exception x) {
                    x.printStackTrace();
                }
            }

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        mTableModel.fireTableDataChanged();
                    }
                });
            } catch(InvocationTargetException x) {
                x.printStackTrace();
                doError(Loc.translate("todo.err.updatetable", x.getMessage()));
            } catch(InterruptedException x) {
                x.printStackTrace();
                doError(Loc.translate("todo.err.updatetable", x.getMessage()));
            }
        }

        public void Cancel() {
            iCanceled = true;
        }
    }
    
    /**
     * Modal dialog for choosing the receiver of forwarded to-dos. When a common previous receiver
     * is known it is preselected, and the combo box is built with a false flag.
     */
    private class ForwardTodosDialog extends BG_TOptionDialog {
        
        private BG_TUserComboBox iUser;
        private BG_TUserInfo iSelectedUser;
        
        public ForwardTodosDialog(final Window inOwner, final String inTitle, final BG_TUserInfo inOldUser) {
            super(inOwner, inTitle);
            setModal(true);
            // The flag passed to the combo box is true only when there is no common receiver to
            // preselect.
            iUser = new BG_TUserComboBox(inOldUser == null);
            iUser.setPrototypeDisplayValue(null);
            if (inOldUser != null) {
                iUser.setSelectedItem(inOldUser);
            }
            final BG_TParameterGroup pg = new BG_TParameterGroup(true);
            final JPanel inputArea = new BG_TPageBox();
            inputArea.add(new BG_TParameterContainer(pg, iUser, new JLabel(Loc.translate("todo.lab.to")), 0));
            setContent(inputArea);
            getYesButton().setText(Loc.translate("todolist.button.forward"));
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
            pack();
            setMinimumSize(getPreferredSize());
            setLocationRelativeTo(null);
        }
        
        /**
         * Keeps the dialog at least 400 pixels wide; the constructor also uses this value as the
         * minimum size.
         */
        @Override
        public Dimension getPreferredSize() {
            final Dimension ps = super.getPreferredSize();
            ps.width = Math.max(400, ps.width);
            return ps;
        }
        
        /**
         * Records the choice only if the selected item is a BG_TUserInfo; otherwise getUser()
         * stays null and the caller forwards nothing.
         */
        @Override
        public void yes() {
            final Object selected = iUser.getSelectedItem();
            if (selected instanceof BG_TUserInfo) {
                iSelectedUser = (BG_TUserInfo) selected;
            }
            super.yes();
        }
        
        public BG_TUserInfo getUser() {
            return iSelectedUser;
        }
    } 
    
}
