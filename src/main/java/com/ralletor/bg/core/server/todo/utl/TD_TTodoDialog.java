package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.todo.todolist.TD_TActions;
import com.ralletor.bg.core.server.todo.todolist.TD_TDetailPanel;
import com.ralletor.bg.core.server.todo.todolist.TD_TDetailPanelModel;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class TD_TTodoDialog extends JFrame
{
  private static Map<List<Object>, TD_TTodoDialog> sDialogs = new Hashtable<List<Object>, TD_TTodoDialog>();

  private TD_TTodoWrapper mTodo;
  private PL_TProxyProvider mProxyProvider;
  private TD_TDetailPanel mDetailPanel;
  private ForwardTodoAction mForwardTodoAction;
  private DeleteTodoAction mDeleteTodoAction;

  /**
   * Creates and shows a todo dialog showing the content of the given TD_TTodoWrapper object.
   */
  public static TD_TTodoDialog showDialog(Window owner, TD_TTodoWrapper todo, PL_TProxyProvider proxyProv, 
      FS_IViewerHandler viewHandler)
  {
    TD_TTodoDialog dialog = new TD_TTodoDialog(owner, todo, proxyProv, viewHandler);

    // The key must be built the same way here, in getDialog and in WindowClosedHandler, or lookups
    // and removals miss.
    List<Object> key = new ArrayList<Object>(1);
    key.add(todo.getTodoId());
    sDialogs.put(key, dialog);
    // The listener is added before the window is shown.
    dialog.addWindowListener(new WindowClosedHandler());

    dialog.setVisible(true);
    return dialog;
  }

  /**
   * Gets a todo dialog showing the content of the given TD_TTodoWrapper object.
   */
  public static TD_TTodoDialog getDialog(Window owner, TD_TTodoWrapper todo)
  {
    List<Object> key = new ArrayList<Object>(1);
    key.add(todo.getTodoId());
    TD_TTodoDialog dialog = sDialogs.get(key);
    
    return dialog;
  }
  
  /**
   * Constructor for the dialog.
   */
  public TD_TTodoDialog(Window owner, TD_TTodoWrapper todo, PL_TProxyProvider proxyProv, 
      FS_IViewerHandler viewHandler)
  {
    mTodo = todo;
    mProxyProvider = proxyProv;

    // Disposing is what fires windowClosed, which WindowClosedHandler needs in order to drop the
    // registry entry.
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    if (BG_TSystem.WINDOWS) setIconImage(BG_TImageIcon.LoadImageFor("f_fast2do_16").getImage());

    JMenuBar menuBar = new JMenuBar();
    if (BG_TSystem.MAC_OS_X) menuBar.add(new BG_TWindowMenu());
    setJMenuBar(menuBar);

    List<TD_TTodoWrapper> todoList = new ArrayList<TD_TTodoWrapper>(1);
    todoList.add(todo);

    // The second argument is true exactly when no viewer handler was given.
    mDetailPanel = new TD_TDetailPanel(proxyProv, viewHandler == null);
    mDetailPanel.setViewerHandler(viewHandler);
    mDetailPanel.getModel().setToDos(todoList);
    mDetailPanel.getModel().addDetailListener(new TodoHandler());

    setTitle(mDetailPanel.getModel().getSubject());

    // Build the toolbar
    JToolBar mToolBar = new JToolBar();
    mToolBar.setLayout(new BoxLayout(mToolBar,BoxLayout.LINE_AXIS));
    mToolBar.setFloatable(false);
    mToolBar.setRollover(true);
    mToolBar.setFocusable(false);
    mForwardTodoAction = new ForwardTodoAction();
    mDeleteTodoAction = new DeleteTodoAction();
    // On Mac OS X the buttons get 5-pixel struts between them; on both branches the trailing glue
    // pushes the buttons to the left.
    if (BG_TSystem.MAC_OS_X)
    {
      mToolBar.add(Box.createHorizontalStrut(5));
      mToolBar.add(new BG_TToolbarIconButton(mForwardTodoAction));
      mToolBar.add(Box.createHorizontalStrut(5));
      mToolBar.add(mDetailPanel.getReleaseToButton());
      mToolBar.add(Box.createHorizontalStrut(5));
      mToolBar.add(new BG_TToolbarIconButton(mDeleteTodoAction));
      mToolBar.add(Box.createHorizontalGlue());
    }
    else
    {
      mToolBar.add(new BG_TToolbarIconButton(mForwardTodoAction));
      mToolBar.add(mDetailPanel.getReleaseToButton());
      mToolBar.add(new BG_TToolbarIconButton(mDeleteTodoAction));
      mToolBar.add(Box.createHorizontalGlue());
    }
    BG_TToolbarContainer toolbarContainer = new BG_TToolbarContainer(this, mToolBar);

    Container cp = getContentPane();
    cp.setLayout(new BorderLayout());
    cp.add(toolbarContainer, BorderLayout.NORTH);
    cp.add(mDetailPanel, BorderLayout.CENTER);

    update();

    // Width is fixed at 760; height is at least 420 or the packed preferred height, capped at four
    // fifths of the owner's screen height. For example, preferred 1000 on a 1080-pixel screen
    // gives min(1000, 864) = 864, while preferred 300 gives 420. owner must be non-null here.
    int w = 760;
    int h = 420;
    pack();
    h = Math.max(h, getPreferredSize().height);
    GraphicsConfiguration gc = owner.getGraphicsConfiguration();
    if (gc != null)
    {
      h = Math.min(h, 4 * gc.getBounds().height / 5);
    }
    setSize(w, h);
    setMinimumSize(new Dimension(w, 420));
    // Passing null routes through the override below, which positions the window relative to the
    // current focus owner.
    setLocationRelativeTo(null);

    // Ctrl+W, or Cmd+W on Mac, closes the window through the same WINDOW_CLOSING path as the
    // title-bar button.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
    getRootPane().getActionMap().put("close", new CloseWindowAction());
  }

  /**
   * Sets the location of this TTodoDialog relative to the specified component;
   * the current focus owner is used when it is null.
   * @param relativeTo specified component
   */
  @Override
  public void setLocationRelativeTo(final Component relativeTo)
  {
    Component comp = relativeTo;
    // When there is no focus owner either, null is passed on to the helper.
    if (comp == null) comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    BG_TSwingUtilities.setWindowLocationRelativeTo(this, comp);
  }

  // -- Private methods ----------------------------------------------------------------------------------

  private void close()
  {
    // Dispatching WINDOW_CLOSING instead of calling dispose lets the default close operation
    // dispose the window, so the windowClosed listener still removes the registry entry.
    dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  private void update()
  {
    boolean todosEditable = TD_TActions.areToDosEditableByCurrentUser(mDetailPanel.getModel().getToDos());
    mForwardTodoAction.setEnabled(todosEditable);
    mDeleteTodoAction.setEnabled(todosEditable);
  }

  // -- Private inner classes ----------------------------------------------------------------------------

  private class ForwardTodoAction extends AbstractAction
  {
    public ForwardTodoAction()
    {
      super(Loc.translate("todolist.tbi.FORWARD_ACTION"));
      putValue(Action.ACTION_COMMAND_KEY, "For");
      putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor("todo_forward_button"));
      putValue(Action.SHORT_DESCRIPTION, Loc.translate("td.tt.forward"));
    }

    public void actionPerformed(ActionEvent event)
    {
      // Busy state is switched off in the finally block, so it is also cleared on the early return
      // and on exceptions.
      BGUtilities.setGlobalBusyOn(TD_TTodoDialog.this);
      try
      {
        if (mTodo == null) return;

        String title = Loc.translate("td.title.forward", mTodo.getLocalizedSubject());
        TD_TTodoWrapper todo = TD_TTodoEditor.forwardTodo(TD_TTodoDialog.this, title, mTodo);
        if (todo != null)
        {
          List<TD_TTodoWrapper> todoList = new ArrayList<TD_TTodoWrapper>(1);
          todoList.add(todo);
          mDetailPanel.getModel().setToDos(todoList);
          mDetailPanel.getModel().updateTodos();
        }
      }
      finally
      {
        BGUtilities.setGlobalBusyOff(TD_TTodoDialog.this);
      }
    }
  }

  private class DeleteTodoAction extends AbstractAction
  {
    public DeleteTodoAction()
    {
      super(Loc.translate("td.ac.delete"));
      putValue(Action.ACTION_COMMAND_KEY, "For");
      putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor("delete_button"));
      putValue(Action.SHORT_DESCRIPTION, Loc.translate("td.tt.delete"));
    }

    public void actionPerformed(ActionEvent event)
    {
      if (Msg.yesc(
          TD_TTodoDialog.this,
          Loc.translate("todo.message.DELETE_TODO", mTodo.getLocalizedSubject()),
          Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
          Loc.translate("applications.caption.DELETE")) == JOptionPane.YES_OPTION)
      {
        if (mTodo.getTodoId() != null)
        {
          try
          {
            TD_TProxy proxy = mProxyProvider.getResource(TD_TProxy.class);
            proxy.DeleteTodo(mTodo.getTodoId());
            // The window closes only after the server call returns; if it throws, the window stays
            // open and the error shows the subject and the exception message.
            close();
          }
          catch (Exception e)
          {
            e.printStackTrace();
            String message = e.getMessage();
            String subject = mTodo.getLocalizedSubject();
            Msg.error(TD_TTodoDialog.this, Loc.translate("todo.err.del", subject, message));
          }
        }
      }
    }
  }

  private class CloseWindowAction extends AbstractAction
  {
    public void actionPerformed(ActionEvent event)
    {
      // Same path as close(), so disposal and registry cleanup happen the same way.
      dispatchEvent(new WindowEvent(TD_TTodoDialog.this, WindowEvent.WINDOW_CLOSING));
    }
  }

  private class TodoHandler implements TD_TDetailPanelModel.TD_IDetailListener
  {
    public void todoDetailChanged()
    {
      update();
      repaint();
    }

    public void todoDetailRouted()
    {
      close();
    }
  }

  private static class WindowClosedHandler extends WindowAdapter
  {
    @Override
    public void windowClosed(WindowEvent event)
    {
      Object src = event.getSource();
      if (src instanceof TD_TTodoDialog)
      {
        TD_TTodoDialog dialog = (TD_TTodoDialog) src;

        List<Object> key = new ArrayList<Object>(1);
        key.add(dialog.mTodo.getTodoId());
        sDialogs.remove(key);
      }
    }
  }
}
