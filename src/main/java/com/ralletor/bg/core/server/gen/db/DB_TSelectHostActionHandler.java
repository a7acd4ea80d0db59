/*
 * Lets the user pick a database server instance for a text component: the action opens a modal
 * dialog that lists host records, and the chosen host's display name is written back into the
 * component. On the first opening, before any list has been cached, a background worker queries
 * the hosts through a proxy. A property-change listener caches the result, fills the dialog's
 * table and preselects the host whose name matches the component's current text. Once a list is
 * cached, later openings reuse it unless the user presses the refresh key. Each host is a
 * hashtable read through the keys ServerName, InstanceName and VersionString.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TProxy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

public class DB_TSelectHostActionHandler
  implements ActionListener
{
  /**
   * Cached host list; stays null until a fetch completes without error, after which openings show
   * it without fetching again.
   */
  private List<Hashtable<String, Object>> iRetrievedHosts;
  private JTextComponent iHostComponent;
  /**
   * Worker of the fetch in progress, if any; the refresh action checks it so two fetches never run
   * at once, and it is nulled after the dialog closes.
   */
  private RetrieveHostsWorker iRetrieveHostsWorker;

  public DB_TSelectHostActionHandler(JTextComponent component)
  {
    iHostComponent = component;
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
  {
    // The event source must be a Component; the dialog is parented to the window that contains it.
    Window window = SwingUtilities.getWindowAncestor((Component)actionEvent.getSource());
    HostBrowser browser = new HostBrowser(window);
    browser.setRefreshAction(new RefreshHostsAction());
    // The worker fills the dialog through its listener, usually while the modal dialog is already
    // showing.
    if (iRetrievedHosts == null)
    {
      iRetrieveHostsWorker = new RetrieveHostsWorker();
      iRetrieveHostsWorker.addPropertyChangeListener(new RetrieveHostsDoneHandler(browser));
      iRetrieveHostsWorker.execute();
    }
    else
    {
      browser.setHosts(iRetrievedHosts);
      if (iHostComponent.getText() != null && !iHostComponent.getText().isEmpty())
      {
        browser.setSelectedHost(forName(iHostComponent.getText(), iRetrievedHosts));
      }
    }
    // The dialog is modal, so this call returns only after yes or cancel has closed it.
    browser.setVisible(true);
    // A fetch still running when the dialog closes is cancelled; get() then throws in the done
    // handler, so the cache stays null and the next opening fetches again.
    if (iRetrieveHostsWorker != null)
    {
      synchronized (iRetrieveHostsWorker)
      {
        if (!iRetrieveHostsWorker.isDone())
        {
          iRetrieveHostsWorker.cancel(true);
        }
      }
      iRetrieveHostsWorker = null;
    }
    // Null after cancel, or after yes with no row selected; the text is then left unchanged.
    Hashtable selected = browser.getSelectedHost();
    if (selected != null)
    {
      iHostComponent.setText(getName(selected));
    }
  }

  /**
   * Builds the display name used for rendering, matching and sorting: ServerName "DB1" with
   * InstanceName "SQLEXPRESS" gives "DB1\SQLEXPRESS", while a missing instance or "MSSQLSERVER" in
   * any case gives just "DB1".
   */
  private static String getName(Hashtable<String, Object> host)
  {
    String instance = (String)host.get("InstanceName");
    if (instance == null || "MSSQLSERVER".equalsIgnoreCase(instance))
    {
      instance = "";
    }
    String name = (String)host.get("ServerName");
    if (!instance.isEmpty())
    {
      name = name + "\\" + instance;
    }
    return name;
  }

  /**
   * Case-insensitive linear search returning the first match, or null when nothing matches, which
   * makes setSelectedHost clear the selection.
   */
  private static Hashtable<String, Object> forName(String host, List<Hashtable<String, Object>> hosts)
  {
    Hashtable game = null;
    for (Hashtable item : hosts)
    {
      if (getName(item).equalsIgnoreCase(host))
      {
        return item;
      }
    }
    return game;
  }

  /**
   * Turns VersionString into display text: "10.50.1600.1" gives key cfshis.SQL_SERVER_10_50 and
   * version "10.50", while "11.0.2100" gives key cfshis.SQL_SERVER_11 and "11.0". A string with a
   * single part such as "9" is returned as is. If translate returns the key itself, the
   * translation is taken as missing and the shortened version is shown.
   */
  private static String getVersion(Hashtable<String, Object> host)
  {
    String version = (String)host.get("VersionString");
    if (version == null)
    {
      return "";
    }
    String[] split = version.split("\\.");
    if (split.length < 2)
    {
      return version;
    }
    String major = split[0];
    if ("10".equals(major) && "50".equals(split[1]))
    {
      major = major + "_" + split[1];
    }
    String key = "cfshis.SQL_SERVER_" + major;
    if (split.length > 2)
    {
      version = split[0] + "." + split[1];
    }
    String rc = Loc.translate(key, version);
    if (key.equals(rc))
    {
      return version;
    }
    return rc;
  }

  /**
   * Returns numeric part i of VersionString, or 0 when the string is missing or has too few parts;
   * a non-numeric part makes parseInt throw NumberFormatException.
   */
  private static int getVersion(Hashtable<String, Object> host, int i)
  {
    String version = (String)host.get("VersionString");
    if (version == null)
    {
      return 0;
    }
    String[] split = version.split("\\.");
    if (split.length < i + 1)
    {
      return 0;
    }
    return Integer.parseInt(split[i]);
  }

  /**
   * Every Throwable from the proxy is printed and swallowed, and the connection is cancelled in
   * the finally block; a failure or null result becomes an empty list, so a completed fetch always
   * yields a non-null list.
   */
  private static class RetrieveHostsWorker
    extends SwingWorker<List<Hashtable<String, Object>>, Object>
  {
    @Override
    protected List<Hashtable<String, Object>> doInBackground()
      throws Exception
    {
      List<Hashtable<String, Object>> result = null;
      WF_TProxy wfs = null;
      try
      {
        wfs = new WF_TProxy(Finder.getHost());
        result = wfs.queryMSSQLInfos();
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      finally
      {
        if (wfs != null)
        {
          wfs.cancelConnection();
        }
      }
      if (result == null)
      {
        result = Collections.emptyList();
      }
      return result;
    }
  }

  private static class NameComparator
    implements Comparator<Hashtable<String, Object>>
  {
    @Override
    public int compare(Hashtable<String, Object> host1, Hashtable<String, Object> host2)
    {
      String h1 = DB_TSelectHostActionHandler.getName(host1);
      String h2 = DB_TSelectHostActionHandler.getName(host2);
      // Locale-sensitive ordering using the default locale's collator.
      return Collator.getInstance().compare(h1, h2);
    }
  }

  private static class VersionComparator
    implements Comparator<Hashtable<String, Object>>
  {
    @Override
    public int compare(Hashtable<String, Object> host1, Hashtable<String, Object> host2)
    {
      // Compares up to four numeric parts and stops at the first difference, with missing parts
      // counted as 0. For example, "10.50.1600" against "10.0.5500" ties on part 0, then part 1
      // gives 50 - 0, so it sorts after.
      int diff = DB_TSelectHostActionHandler.getVersion(host1, 0) - DB_TSelectHostActionHandler.getVersion(host2, 0);
      for (int i = 1; diff == 0 && i < 4; i++)
      {
        diff = DB_TSelectHostActionHandler.getVersion(host1, i) - DB_TSelectHostActionHandler.getVersion(host2, i);
      }
      return diff;
    }
  }

  private static class HostBrowser
    extends BG_TOptionDialog
  {
    private BG_TListTable<Hashtable<String, Object>> iHostsTable;
    private ListTableModel<Hashtable<String, Object>> iHostsModel;
    private Hashtable<String, Object> iSelectedHost;
    private TextOverlayBorder iRetrievingDataBorder;

    public HostBrowser(Window window)
    {
      super(window);
      setModal(true);
      setTitle(Loc.translate("cfshis.tit.BROWSE_FOR_SERVERS"));

      initialize();
    }

    private void initialize()
    {
      Box label = Box.createHorizontalBox();
      label.add(new JLabel(Loc.translate("cfshis.lbl.SELECT_INSTANCE")));
      label.add(Box.createHorizontalStrut(20));
      label.add(Box.createHorizontalGlue());

      // The model has a single column holding the whole record; the table is given two view
      // columns, and each one renders that record through its own formatter.
      iHostsModel = new ListTableModel(Collections.EMPTY_LIST);
      iHostsTable = new BG_TListTable(iHostsModel);
      iHostsTable.setColumnCount(2);
      iHostsTable.selectColumnHeader(0);
      iHostsTable.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
      iHostsTable.setRowHeight(iHostsTable.getRowHeight() + 2);
      iHostsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      BG_IFormatter<Hashtable<String, Object>> nameFormatter = new BG_IFormatter<Hashtable<String, Object>>()
      {
        @Override
        public String getString(Hashtable<String, Object> host)
        {
          return DB_TSelectHostActionHandler.getName(host);
        }
      };
      TableColumn column = iHostsTable.getColumnModel().getColumn(0);
      column.setCellRenderer(new BG_TTextTableRenderer(nameFormatter));
      column.setHeaderValue(Loc.translate("cfshis.col.SERVER"));
      iHostsTable.setComparator(0, new NameComparator());
      iHostsTable.setMatcher(0, new BG_TMatcher(nameFormatter));
      BG_IFormatter<Hashtable<String, Object>> versionFormatter = new BG_IFormatter<Hashtable<String, Object>>()
      {
        @Override
        public String getString(Hashtable<String, Object> host)
        {
          return DB_TSelectHostActionHandler.getVersion(host);
        }
      };
      column = iHostsTable.getColumnModel().getColumn(1);
      column.setCellRenderer(new BG_TTextTableRenderer(versionFormatter));
      column.setHeaderValue(Loc.translate("cfshis.col.VERSION"));
      // Version sorting falls back to name order when versions tie.
      iHostsTable.setComparator(1, new BG_TCompoundComparator(new VersionComparator(), new NameComparator()));
      iHostsTable.setPreferredScrollableViewportSize(new Dimension(570, 16 * iHostsTable.getRowHeight()));
      JPanel contentPane = new JPanel();
      contentPane.setLayout(new BorderLayout(0, 10));
      contentPane.add(label, BorderLayout.PAGE_START);
      contentPane.add(new BG_TScrollPane(iHostsTable), BorderLayout.CENTER);
      // Overlay text painted over the table until a list arrives; setHosts switches it on and off.
      iRetrievingDataBorder = new TextOverlayBorder(Loc.translate("cfshis.info.RETRIEVING_DATA"));
      // The compound border keeps the table's existing border on the outside; the overlay reports
      // zero insets, so the cells do not shift.
      iHostsTable.setBorder(BorderFactory.createCompoundBorder(iHostsTable.getBorder(), iRetrievingDataBorder));
      setContent(contentPane);
      getYesButton().setVisible(true);
      getCancelButton().setVisible(true);
      pack();
      setLocationRelativeTo(null);
      iHostsTable.addMouseListener(new DoubleClickHandler());
      // Replaces the table's Enter binding in this map, so Enter no longer triggers the table's
      // default row-advance action.
      iHostsTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");
    }

    @Override
    public void yes()
    {
      // The view row is converted to a model row because sorting can reorder the view; the record
      // is stored before the dialog closes.
      int selected = iHostsTable.getSelectedRow();
      if (selected >= 0)
      {
        iSelectedHost = iHostsModel.getValueAt(iHostsTable.convertToModel(selected), 0);
      }
      super.yes();
    }

    @Override
    public void cancel()
    {
      // Cleared so the caller reads null, even if a record was stored earlier.
      iSelectedHost = null;
      super.cancel();
    }

    private Hashtable<String, Object> getSelectedHost()
    {
      return iSelectedHost;
    }

    /**
     * Null means a fetch is in progress: the table is emptied and the overlay shows the retrieving
     * text; a list hides the overlay and replaces the rows.
     */
    private void setHosts(List<Hashtable<String, Object>> hosts)
    {
      if (hosts == null)
      {
        iHostsModel.setValues(Collections.EMPTY_LIST);
        iRetrievingDataBorder.setText(Loc.translate("cfshis.info.RETRIEVING_DATA"));
      }
      else
      {
        iRetrievingDataBorder.setText(null);
        iHostsModel.setValues(hosts);
      }
    }

    private void setSelectedHost(Hashtable<String, Object> host)
    {
      // Hashtable equality compares contents; a null host is not found, so the selection is
      // cleared.
      int hostIndex = iHostsModel.indexOf(host);
      if (hostIndex < 0)
      {
        iHostsTable.clearSelection();
      }
      else
      {
        // The model index is converted to a view index because the table may be sorted.
        hostIndex = iHostsTable.convertToView(hostIndex);
        iHostsTable.getSelectionModel().setSelectionInterval(hostIndex, hostIndex);
        iHostsTable.ensureRowIsVisible(hostIndex);
      }
    }

    /**
     * Binds the menu-shortcut key plus R on macOS and F5 elsewhere, active anywhere in the dialog
     * window.
     */
    private void setRefreshAction(Action refreshAction)
    {
      if (BG_TSystem.MAC_OS_X)
      {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "refresh");
      }
      else
      {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
      }
      getRootPane().getActionMap().put("refresh", refreshAction);
    }

    /**
     * Wraps the given list without copying it; setValues swaps the reference and notifies the
     * table so rows are reread.
     */
    private static class ListTableModel<E>
      extends AbstractTableModel
    {
      private List<E> iValues;

      public ListTableModel(List<E> values)
      {
        iValues = values;
      }

      @Override
      public int getRowCount()
      {
        return iValues.size();
      }

      @Override
      public int getColumnCount()
      {
        return 1;
      }

      @Override
      public E getValueAt(int rowIndex, int columnIndex)
      {
        return iValues.get(rowIndex);
      }

      private void setValues(List<E> values)
      {
        iValues = values;
        fireTableDataChanged();
      }

      private int indexOf(E value)
      {
        return iValues.indexOf(value);
      }
    }

    private static class TextOverlayBorder
      implements Border
    {
      private String iText;

      public TextOverlayBorder(String text)
      {
        iText = text;
      }

      @Override
      public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
      {
        if (iText == null || iText.isEmpty())
        {
          return;
        }
        int xOffset = 0;
        int yOffset = 10;
        // A copy of the graphics context is used so the added hints do not leak to other painting;
        // it is disposed at the end.
        Graphics2D g2 = (Graphics2D)g.create();
        // Applies the desktop's font hints when the toolkit provides them; otherwise the default
        // rendering is kept.
        Map map = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (map != null)
        {
          g2.addRenderingHints(map);
        }

        int xPos = xOffset + (c.getWidth() / 2 - g2.getFontMetrics().stringWidth(iText) / 2);
        int yPos = yOffset + g2.getFontMetrics().getHeight();
        g2.drawString(iText, x + xPos, y + yPos);
        g2.dispose();
      }

      @Override
      public Insets getBorderInsets(Component c)
      {
        return new Insets(0, 0, 0, 0);
      }

      @Override
      public boolean isBorderOpaque()
      {
        return false;
      }

      private void setText(String text)
      {
        iText = text;
      }
    }

    private class DoubleClickHandler
      extends MouseAdapter
    {
      @Override
      public void mouseClicked(MouseEvent evt)
      {
        // A double-click with the left button acts like the yes button, but only while that button
        // is enabled.
        if (evt.getButton() == 1 && evt.getClickCount() == 2)
        {
          if (getYesButton().isEnabled())
          {
            yes();
          }
        }
      }
    }
  }

  /**
   * Inner class because it writes the outer handler's cache and reads its text component.
   */
  private class RetrieveHostsDoneHandler
    implements PropertyChangeListener
  {
    private DB_TSelectHostActionHandler.HostBrowser iHostBrowser;

    public RetrieveHostsDoneHandler(DB_TSelectHostActionHandler.HostBrowser iHostBrowser)
    {
      this.iHostBrowser = iHostBrowser;
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      // Reacts only to the worker's transition to DONE; SwingWorker fires this on the event
      // dispatch thread, so touching the table here is allowed.
      if (("state".equals(evt.getPropertyName())) && (SwingWorker.StateValue.DONE == evt.getNewValue()))
      {
        try
        {
          // get() returns without waiting because the worker is done; if it throws because of
          // cancellation or failure, the exception is ignored and the cache and overlay stay as
          // they were.
          iRetrievedHosts = (List)((DB_TSelectHostActionHandler.RetrieveHostsWorker)evt.getSource()).get();
          iHostBrowser.setHosts(iRetrievedHosts);
          if (iHostComponent.getText() != null && !iHostComponent.getText().isEmpty())
          {
            iHostBrowser.setSelectedHost(forName(iHostComponent.getText(), iRetrievedHosts));
          }
        }
        catch (Exception ex)
        {
          // Do nothing, don't care.
        }
      }
    }
  }

  /**
   * Ignores the key while a fetch is running; otherwise it clears the table, shows the overlay and
   * starts a new worker, and the cache is replaced only when that worker completes.
   */
  private class RefreshHostsAction
    extends AbstractAction
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      if (iRetrieveHostsWorker == null || iRetrieveHostsWorker.isDone())
      {
        // For a key binding the event source is a component inside the dialog, so the lookup
        // climbs to the enclosing HostBrowser.
        DB_TSelectHostActionHandler.HostBrowser browser = (DB_TSelectHostActionHandler.HostBrowser)SwingUtilities.getAncestorOfClass(DB_TSelectHostActionHandler.HostBrowser.class, (Component)e.getSource());
        browser.setHosts(null);
        iRetrieveHostsWorker = new RetrieveHostsWorker();
        iRetrieveHostsWorker.addPropertyChangeListener(new DB_TSelectHostActionHandler.RetrieveHostsDoneHandler(browser));
        iRetrieveHostsWorker.execute();
      }
    }
  }
}
