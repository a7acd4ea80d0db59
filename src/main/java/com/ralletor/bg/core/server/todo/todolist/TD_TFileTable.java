/*
 * Shows to-do files in a Swing table with a file-name column, an optional view column and a
 * fixed-width folder column, and offers open, open-with, view, go-to-file and file-info actions
 * for the selected rows. The constructor sets up renderers and column widths, removes the view
 * column, and registers mouse, model and selection listeners. Every model or selection change
 * calls updateEnabledState, which recomputes which actions apply. The view column and view action
 * exist only after setViewerHandler is given a non-null handler, the viewer license is present and
 * the view column is enabled by configuration. Double clicks in the name or folder column open the
 * file or its parent, and a click in the view column passes the file to the viewer handler.
 */
package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDataProvider;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDelegate;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TAttributedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

public class TD_TFileTable extends BG_TTable {

  /**
   * Read once per class load; it stays false if reading the setting throws.
   */
  private static boolean sViewColumnEnabled = false;
  
  static {
    try {
      // The setting defaults to "1", so the column is enabled unless it is configured as exactly
      // "0".
      sViewColumnEnabled = !(BGUtilities.GetString("fs.viewcol.enb", "1").equals("0"));
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  /**
   * Light grey painted behind unselected odd rows by the renderers below.
   */
  private Color mAlternateColor = new Color(243, 243, 243);
  private TD_TFileTableModel    mModel         ;
  /**
   * Kept after being removed from the column model so setViewerHandler can add it back.
   */
  private TableColumn               mViewColumn           ;
  private PL_TProxyProvider mProxyProvider ;
  /**
   * Null until setViewerHandler succeeds; the view action and view-column clicks call into it.
   */
  private FS_IViewerHandler   mViewerHandler    ;

  public TD_TFileTable(TD_TFileTableModel aModel, PL_TProxyProvider aProxyProvider) {
    super(aModel);
    mProxyProvider = aProxyProvider;
    mModel = aModel;

    // The actions must exist before updateEnabledState runs at the end of the constructor; the
    // open-with menu reads its files through FileSelector.
    mOpenAction     = new OpenAction();
    mOpenWithMenu   = BG_TOpenWithMenu.GetOpenWithMenu(new FileSelector());
    mGoToFileAction = new GoToFileAction();
    mFileInfoAction = new FileInfoAction();

    putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

    setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    TableColumn cTableColumn = getColumnModel().getColumn(0);
    cTableColumn.setCellRenderer(new FileRenderer());
    cTableColumn.setPreferredWidth(100);

    // the folder column is fixed to the width of its icon
    FolderRenderer cFolderRenderer = new FolderRenderer();
    // The folder renderer ignores the value and row, so it can be asked for its size with null and
    // -1 to get the icon's width; row -1 gives -1 % 2, so no alternate color is applied.
    int cPrefWidth = cFolderRenderer.getTableCellRendererComponent(
        this, null, false, false, -1, -1).getPreferredSize().width;
    cTableColumn = getColumnModel().getColumn(2);
    cTableColumn.setCellRenderer(cFolderRenderer);
    cTableColumn.setPreferredWidth(cPrefWidth);
    // Min, max and preferred widths are all equal, so auto-resize cannot stretch or shrink the
    // folder column.
    cTableColumn.setMaxWidth(cPrefWidth);
    cTableColumn.setMinWidth(cPrefWidth);
    cTableColumn.setResizable(false);

    mViewColumn = getColumnModel().getColumn(1);
    mViewColumn.setCellRenderer(new ViewRenderer());
    mViewColumn.setPreferredWidth(60);
    mViewColumn.setMaxWidth(60);
    mViewColumn.setMinWidth(60);
    mViewColumn.setResizable(false);

    // the view column is only shown once a viewer handler is set
    removeColumn(mViewColumn);

    // setViewerHandler places the view column by position, which relies on the columns keeping
    // their order.
    getTableHeader().setReorderingAllowed(false);

    setRowHeight(getRowHeight() + 2);

    // No rows are selected yet, so this disables open, go-to-file and file info; the view action
    // is still null and is skipped.
    updateEnabledState();
    
    addMouseListener(new MouseHandler());
    addMouseMotionListener(new MouseMotionHandler());
    getModel().addTableModelListener(new TableModelHandler());
    getSelectionModel().addListSelectionListener(new ListSelectionHandler());
  }

  public void setViewerHandler(FS_IViewerHandler aViewerHandler) {
    // Without the license the model is not told about the handler either; past this check the
    // model gets the handler even when it is null or the column is disabled.
    if (!FS_TFileSelectorBox.HasViewerLicense()) {
      return;
    }
    if (mModel != null) {
      mModel.setViewerHandler(aViewerHandler);
    }
    if (!sViewColumnEnabled) {
      return;
    }
    if (aViewerHandler == null) {
      return;
    }
    // addColumn appends at the end, so with columns [name, folder] the view column lands at index
    // 2 and moveColumn(2, 1) gives [name, view, folder].
    addColumn(mViewColumn);
    moveColumn(getColumnCount() - 1, getColumnCount() - 2);
    mViewerHandler = aViewerHandler;
    // Created only here, so getViewAction returns null until a handler has been accepted.
    mViewAction = new ViewAction();
  }

  /**
   * aParentOfSelected true opens the folder containing the selected file instead of the file.
   */
  void openFiles(boolean aParentOfSelected) throws Exception {
    // Does nothing unless exactly one row is selected.
    if (getSelectedRows().length != 1) {
      return;
    }
    // The selected row index is passed to the model as is.
    int             cModelRow = getSelectedRow() ;
    TD_TFile    cFile     = mModel.getFile(cModelRow);
    BG_TURL cURL      = cFile.getUrl();
    if (aParentOfSelected) {
      cURL = cURL.Parent();
    }
    // Uses the file server from Finder, whereas double clicks in the mouse handler use the proxy
    // provider's file server.
    BGUtilities.OpenURL(cURL, (Finder.getFileServer()));
  }

  /**
   * The view action stays null until setViewerHandler accepts a handler.
   */
  private OpenAction            mOpenAction    ;
  private BG_TOpenWithMenu mOpenWithMenu  ;
  private ViewAction            mViewAction    ;
  private GoToFileAction        mGoToFileAction;
  private FileInfoAction        mFileInfoAction;
  private class OpenAction extends AbstractAction {
    public OpenAction() {
      putValue(Action.NAME, Loc.translate("applications.caption.OPEN"));
    }
    public void actionPerformed(ActionEvent event) {
      try {
        // Any failure while opening is printed and otherwise ignored.
        openFiles(false);
      }
      catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }  
  private class ViewAction extends AbstractAction {
    public ViewAction() {
      putValue(Action.NAME, Loc.translate("appl.fs.popup.viewer"));
    }

    /**
     * Collects file infos for every selected file that is viewable and has file info, silently
     * skipping the rest; if none qualify the handler is not called.
     */
    public void actionPerformed(ActionEvent event) {
      int cRows[] = getSelectedRows();
      if (cRows.length == 0) {
        return;
      }
      List cFiles = new ArrayList();
      for (int i = 0; i < cRows.length; i++) {
        int cRow = cRows[i];
        TD_TFile cFile = mModel.getFile(cRow);
        if (cFile.isViewable()) {
          if (cFile.getFileInfo() != null) {
            cFiles.add(cFile.getFileInfo());
          }
        }
      }
      if (!cFiles.isEmpty()) {
        BG_TFileInfo[] cFileInfoArray =  new BG_TFileInfo[cFiles.size()];
        cFiles.toArray(cFileInfoArray);
        Window cWindow = SwingUtilities.getWindowAncestor(TD_TFileTable.this);
        try {
          // mViewerHandler is non-null here because this action is only created after the handler
          // is stored.
          mViewerHandler.View(cWindow, cFileInfoArray);
        }
        catch (Exception e2) {
          e2.printStackTrace();
        }
      }
    }
  }
  private class GoToFileAction extends AbstractAction { 
        public GoToFileAction() {
          putValue(Action.NAME, Loc.translate("p.m.GoToFil")); 
          }
          public void actionPerformed(ActionEvent e) { 
            try {
              int[] sels = getSelectedRows();
              // Works on a single selection only, like the open and file-info actions.
              if (sels.length != 1) {
                return;
              }
              int sel = sels[0];
              BG_TURL url = getFileTableModel().getFile(sel).getUrl();
              if (url != null) {
                // The event consumer is looked up from the shared resource container on each
                // invocation rather than held by the table.
                TM_IEventConsumer ec = BG_TResourceContainer.getInstance().getResource(TM_IEventConsumer.class); 
                ec.GoToFile(url);
              }
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
  }
  
  private class FileInfoAction extends AbstractAction { 
        public FileInfoAction() {
          putValue(Action.NAME, Loc.translate("tgf.toolbar.info")); 
          }
          /**
           * Returns without showing anything unless exactly one row is selected and its file has a
           * URL.
           */
          public void actionPerformed(ActionEvent e) { 
            int[] sels = getSelectedRows();
            if (sels.length != 1) {
              return;
            }
            int sel = sels[0];
            BG_TURL url = getFileTableModel().getFile(sel).getUrl();
            if (url != null) {
              requestFileInfo(url);
            }
          }
          /**
           * Gathers the file server, color and configuration server proxies from the resource
           * container, builds the data provider and delegate from them, and shows the info dialog
           * anchored on this table; any failure is printed.
           */
          private void requestFileInfo(BG_TURL url) {
            try {
              BG_IResourceContainer rc = BG_TResourceContainer.getInstance();
              FS_TProxy fsp = rc.getResource(FS_TProxy.class);   
              CMS_TProxy cms = rc.getResource(CMS_TProxy.class);                            
              CFS_TProxy cfsp = rc.getResource(CFS_TProxy.class);
              
              FS_TFileInfoDataProvider dp = new FS_TFileInfoDataProvider(fsp, cms);
              FS_TFileInfoDelegate del = new FS_TFileInfoDelegate(cfsp);
              FI_TData data = new FI_TData(url, dp);
              FI_TDialog.ShowInfo(TD_TFileTable.this, data, del, true);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
  }
  
  TD_TFileTableModel getFileTableModel() {
    return mModel;
  }
  
  Action getOpenAction() {
    return mOpenAction;
  }
  
  BG_TOpenWithMenu getOpenWithMenu() {
    return mOpenWithMenu;
  }
  /**
   * May return null when no viewer handler has been accepted.
   */
  Action getViewAction() {
    return mViewAction;
  }
  
  Action getGoToFileAction() {
    return mGoToFileAction;
  }
  
  Action getFileInfoAction() {
    return mFileInfoAction;
  }
  
  /**
   * Open, go-to-file and file info need exactly one selected row; view needs at least one selected
   * row that is viewable and has file info. Example: rows 0 and 3 selected with only row 3
   * viewable and having info enables view and disables the other three.
   */
  private void updateEnabledState() {
    int[] cRows = getSelectedRows();
    boolean cFound = false;
    for (int i = 0; i < cRows.length; i++) {
      int cRow = cRows[i];
      TD_TFile cFile = mModel.getFile(cRow);
      if (cFile.isViewable() && cFile.getFileInfo() != null) {
        cFound = true;
        break;
      }
    }
    
    mOpenAction.setEnabled(cRows.length == 1);
    // The view action exists only after setViewerHandler, so it is skipped until then.
    if (mViewAction != null) {
      mViewAction.setEnabled(cFound);
    }
    mGoToFileAction.setEnabled(cRows.length == 1);
    mFileInfoAction.setEnabled(cRows.length == 1);
  }


  private class AlternateBackgroundTableCellRenderer extends BG_TDefaultTableCellRenderer {
    public Component getTableCellRendererComponent(
        JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn
    ) {
      super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);

      // Rows 1, 3, 5 and so on get the alternate color unless selected, giving striped rows while
      // keeping the selection color.
      if (aRow % 2 == 1 && ! aIsSelected) {
        setBackground(mAlternateColor);
      }

      return this;
    }
  }

  private class FileRenderer extends AlternateBackgroundTableCellRenderer {
    public Component getTableCellRendererComponent(
        JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn
    ) {
      // Focus is always passed as false, so the focused cell is drawn like any other.
      super.getTableCellRendererComponent(aTable, aValue, aIsSelected, false, aRow, aColumn);

      if (aValue != null) {
        TD_TFile cFile     = (TD_TFile)aValue;
        BG_TURL   cFileURL  = cFile.getUrl();
        String         cFileType = cFile.getFileType();
        setText(cFileURL.toString2());

        // The icon key is the lower-cased file type plus "-file", for example type "PDF" looks up
        // "pdf-file"; the look-and-feel's default file icon is used when none is found.
        BG_TImageIcon cIcon = BG_TImageIcon.LoadImageFor(cFileType.toLowerCase() + "-file");
        if (! cIcon.isFound()) {
          setIcon(UIManager.getIcon("FileView.fileIcon"));
        }
        else {
          setIcon(cIcon);
        }

        // Rebuilds the border as an empty border with the same insets but a zero left inset, so
        // the icon sits at the cell's left edge.
        Border cBorder = getBorder();
        if (cBorder != null) {
          Insets cInsets = cBorder.getBorderInsets(this);
          cInsets.left = 0;
          setBorder(new EmptyBorder(cInsets));
        }
      }
      // Applied even for null values, so empty cells share the left alignment.
      setHorizontalAlignment(LEFT);

      return this;
    }
  }
  private class FolderRenderer extends AlternateBackgroundTableCellRenderer {
    /**
     * Loaded lazily on the first render and reused by this renderer instance afterwards.
     */
    private Icon sFolderIcon;

    public Component getTableCellRendererComponent(
        JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn
    ) {
      super.getTableCellRendererComponent(aTable, aValue, aIsSelected, false, aRow, aColumn);

      if (sFolderIcon == null) {
        sFolderIcon = UIManager.getIcon("Tree.closedIcon");
      }

      setIcon(sFolderIcon);
      // Text and tool tip are cleared, so the column shows only the closed-folder icon whatever
      // the value.
      setText("");
      setToolTipText("");

      return this;
    }
  }
  private class ViewRenderer extends BG_TAttributedTableCellRenderer {
    private ViewColumnAttributedStringProvider    mAttributedStringProvider = new ViewColumnAttributedStringProvider();
    private ViewColumnAttributedToolTipProvider mAttributedToolTipProvider = new ViewColumnAttributedToolTipProvider();

    public Component getTableCellRendererComponent(
        JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn
    ) {
      // Turns off automatic tool tips so only the view-state tool tip set below is shown.
      setAutoCreateDefaultToolTipText(false);

      if (aValue == null) {
        super.getTableCellRendererComponent(aTable, aValue, aIsSelected, false, aRow, aColumn);
      }
      else {
        Color cColor = null;
        // Blue is applied only to unselected rows; selected rows keep the selection foreground.
        if (! aIsSelected) {
          cColor = Color.BLUE;
        }
        TD_TFile cFile   = (TD_TFile)aValue;
        AttributedString cAttributedString = mAttributedStringProvider.getAttributedString(cFile.getViewState(), cColor);
        String               cToolTip          = mAttributedToolTipProvider.getString(cFile.getViewState());

        setAttributedText(cAttributedString);
        setToolTipText(cToolTip);

        // The base renderer is called after the attributed text is set, with the current text as
        // its value, so its setup of colors and border follows the new content.
        super.getTableCellRendererComponent(aTable, getText(), aIsSelected, false, aRow, aColumn);
      }

      // Repeats the row striping because this renderer does not extend the alternate-background
      // renderer.
      if (aRow % 2 == 1 && ! aIsSelected) {
        setBackground(mAlternateColor);
      }
      return this;
    }
  }
  private static class ViewColumnAttributedToolTipProvider {
    private String mView;
    private String mPrepared;
    private String mNeedViewData;

    public ViewColumnAttributedToolTipProvider() {
      mView         = Loc.translate("applications.cap.VIEW");
      mPrepared     = Loc.translate("applications.cap.PREPARED");
      mNeedViewData = Loc.translate("applications.cap.NEED_VIEW_DATA");
    }

    // aViewState is a view state as returned by TD_TFile.getViewState()
    public String getString(byte aViewState) {
      // States 1, 3, 4 and 6 give the view label followed by the prepared label in parentheses,
      // state 5 gives a dash with the need-view-data label, and any other state gives null, which
      // leaves the cell without a tool tip.
      switch (aViewState) {
        case 1:
        case 3:
        case 4:
        case 6: {
          return mView + " (" + mPrepared + ")";
        }
        case 5: {
          return "- (" + mNeedViewData + ")";
        }
      }
      return null;
    }
  }
  private static class ViewColumnAttributedStringProvider {
    private String mView;

    public ViewColumnAttributedStringProvider() {
      mView = Loc.translate("applications.cap.VIEW");
    }

    // aViewState is a view state as returned by TD_TFile.getViewState()
    public AttributedString getAttributedString(byte aViewState, Color aColor) {
      // State -1 shows the plain view label, states 1, 2 and 4 show it underlined and optionally
      // colored, and every other state shows a dash.
      switch (aViewState) {
        case -1: {
          return new AttributedString(mView);
        }
        case 1:
        case 2:
        case 4: {
          AttributedString cResult = new AttributedString(mView);
          // With Quartz rendering a normal underline is used; otherwise the low one-pixel
          // input-method underline is used.
          if (BG_TSystem.QUARTZ_RENDERING) {
            cResult.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, mView.length());
          }
          else {
            cResult.addAttribute(TextAttribute.INPUT_METHOD_UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, 0, mView.length());
          }
          // A null color leaves the default foreground in place, as happens for selected rows.
          if (aColor != null) {
            cResult.addAttribute(TextAttribute.FOREGROUND, aColor, 0, mView.length());
          }

          return cResult;
        }
      }
      return new AttributedString("-");
    }
  }
  private class FileSelector implements BG_TOpenWithMenu.BG_IFileSelector {
    /**
     * Returns one URL per selected row in selection order for the open-with menu; with no
     * selection it returns an empty array.
     */
    public BG_TURL[] GetFiles() { 
      int[] sels = getSelectedRows();
            BG_TURL[] urls = new BG_TURL[sels.length];
            for (int i = 0; i < sels.length; i++) {
              int sel = sels[i];
              urls[i] = getFileTableModel().getFile(sel).getUrl();
            }
            return urls;
    }
  }
  private class TableModelHandler implements TableModelListener {
    public void tableChanged(TableModelEvent event) {
      // Model changes can change which selected files are viewable, so enablement is recomputed
      // here as well as on selection changes.
      updateEnabledState();
    }
  }
  private class ListSelectionHandler implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent event) {
      updateEnabledState();
    }
  }
  private class MouseMotionHandler extends MouseMotionAdapter {
    public void mouseMoved(MouseEvent aEvent) {
      Point cPoint       = aEvent.getPoint();
      int       cJColumnIndex = columnAtPoint(cPoint);
      // Only the view column is checked by its model index, so the test still holds after the view
      // column has been moved.
      if (convertColumnIndexToModel(cJColumnIndex) == 1) {
        int cModelRow = rowAtPoint(cPoint);
        if (cModelRow == -1) {
          setCursor(null);
        }
        else {
          TD_TFile cFile = mModel.getFile(cModelRow);
          // The hand cursor appears over any viewable file, while a click also requires the file
          // to have file info; a null cursor makes the table use its parent's cursor.
          if (cFile != null && cFile.isViewable() ) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
          }
          else {
            setCursor(null);
          }
        }
      }
      else {
        setCursor(null);
      }
    }
  }

  private class MouseHandler extends MouseAdapter {
    public void mouseClicked(MouseEvent aEvent) {
      // Ignores clicks whose source is some other component that this listener may be attached to.
      if (aEvent.getComponent() != TD_TFileTable.this) {
        return;
      }

      int cJColumnIndex = TD_TFileTable.super.columnAtPoint(aEvent.getPoint());
      int cColumnIndex  = TD_TFileTable.this.convertColumnIndexToModel(cJColumnIndex);
      // A click outside any column gives -1 here and outside any row gives -1 below; both are
      // ignored.
      if (cColumnIndex == -1)  {
        return;
      }
      int cRow = TD_TFileTable.this.rowAtPoint(aEvent.getPoint());
      if (cRow == -1) {
        return;
      }

      TD_TFile         cFile = mModel.getFile(cRow);
      BG_TURL   cURL  = cFile.getUrl();
      if (cColumnIndex == 0) {
        // Only a left double click opens the file; the busy indicator is switched off in finally
        // so it is cleared even if opening fails.
        if (aEvent.getButton() == MouseEvent.BUTTON1 && aEvent.getClickCount() == 2) {
          Window cWindow = (Window)BGUtilities.WOAForComponent(TD_TFileTable.this);
          BGUtilities.setGlobalBusyOn(cWindow);
          try {
            BGUtilities.OpenURL(cURL, mProxyProvider.GetFileServerProxy());
          }
          catch (Exception e2) {
            e2.printStackTrace();
          }
          finally {
            BGUtilities.setGlobalBusyOff(cWindow);
          }
        }
      }
      else if (cColumnIndex == 2) {
        // A left double click in the folder column opens the file's parent folder the same way.
        if (aEvent.getButton() == MouseEvent.BUTTON1 && aEvent.getClickCount() == 2) {
          Window cWindow = (Window)BGUtilities.WOAForComponent(TD_TFileTable.this);
          BGUtilities.setGlobalBusyOn(cWindow);
          try {
            BGUtilities.OpenURL(cURL.Parent(), mProxyProvider.GetFileServerProxy());
          }
          catch (Exception e2) {
            e2.printStackTrace();
          }
          finally {
            BGUtilities.setGlobalBusyOff(cWindow);
          }
        }
      }
      else if (cColumnIndex == 1) {
        // In the view column a single click with any button views just this file, provided it is
        // viewable and has file info.
        if (cFile.isViewable() && cFile.getFileInfo() != null) {
          try {
            Window cWindow = SwingUtilities.getWindowAncestor(TD_TFileTable.this);
            mViewerHandler.View(cWindow, new BG_TFileInfo[] { cFile.getFileInfo() });
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
}
