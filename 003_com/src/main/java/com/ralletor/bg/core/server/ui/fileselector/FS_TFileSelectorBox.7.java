package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

public class FS_TFileSelectorBox extends JPanel implements BG_IFreeable
{

  static private final String FILE_TYPE_NEW_LOCALIZED;

  private FS_TFolderSelector iFolderSelector;
  private FS_TFileSelector iFileSelector;
  private FS_IJobHandler iJobHandler;
  private boolean iAcViewerEnableable = true;
  private Observer iFileDoubleClickObserver = null;
  private FS_TTypeUpdater iTypeUpdater;

  /**
   * Cached folder listings keyed by folder URL. The garbage collector may clear them at any time,
   * so every use checks get() for null.
   */
  private SoftReference<HashMap<BG_TURL, FS_TNode>> iCachedFolderListings;

  private class FolderEventHandler implements FS_TFolderEventProvider.FS_IFolderEventListener
  {
    private boolean iIgnoreRemoves = false;
    private boolean iIgnoreAll = false;

    /**
     * While set, folderRemoved and filesRemoved do nothing. Additions and updates are still
     * applied.
     */
    public boolean SetIgnoreRemoves(boolean aDontDeleteSubFolders)
    {
      boolean wasIgnore = iIgnoreAll;
      iIgnoreRemoves = aDontDeleteSubFolders;
      return wasIgnore;
    }

    @Override
    public void folderRemoved(BG_TURL aURL)
    {
      if (!iIgnoreAll && !iIgnoreRemoves)
      {
        // Tree model and cache changes are made while holding the folder selector's lock, as in
        // folderAdded and folderUpdated.
        synchronized (iFolderSelector)
        {
          FS_TTreeModel treeModel = (FS_TTreeModel) iFolderSelector.getModel();
          treeModel.folderRemoved(aURL);

          HashMap<BG_TURL, FS_TNode> listings = iCachedFolderListings.get();
          if (listings != null)
          {
            // Drop the cached listings of every folder below the removed one, then the removed
            // folder's own entry.
            listings.keySet().removeIf(url -> aURL.IsAncestorOf(url));
            listings.remove(aURL);
          }
        }
      }
    }

    @Override
    public void folderAdded(BG_TURL aURLAfterThisURL, String aNewFolderName)
    {
      if (iIgnoreAll)
      {
        return;
      }
      synchronized (iFolderSelector)
      {
        FS_TTreeModel treeModel = (FS_TTreeModel) iFolderSelector.getModel();
        treeModel.folderAdded(aURLAfterThisURL, aNewFolderName);
      }
    }

    @Override
    public void folderUpdated(BG_TURL aUpdatedURL, String aNewFolderName)
    {
      if (iIgnoreAll)
      {
        return;
      }
      synchronized (iFolderSelector)
      {
        FS_TTreeModel treeModel = (FS_TTreeModel) iFolderSelector.getModel();
        FS_TNode node = treeModel.folderUpdated(aUpdatedURL, aNewFolderName);

        HashMap<BG_TURL, FS_TNode> listings = iCachedFolderListings.get();
        if (listings != null)
        {
          // The cached listing of the updated folder is dropped even when the tree has no node for
          // it, so its next listing is read afresh.
          listings.remove(aUpdatedURL);
        }

        if (node == null)
        {
          return;
        }
        try
        {
          if (iFileSelector.getRoot() instanceof FS_TNode aRoot)
          {
            BG_TURL fileSelectorShowsURL = aRoot.getURL();
            // Reload the file list only when it currently shows the updated folder.
            if (fileSelectorShowsURL != null && fileSelectorShowsURL.equals(aUpdatedURL))
            {
              iFileSelector.refresh();
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void filesRemoved(BG_TURL aURL, Vector<String> aRemovedFiles)
    {
      if (iIgnoreAll || iIgnoreRemoves)
      {
        return;
      }
      if (isFileSelectorShowing(aURL))
      {
        FS_TTreeModel treeModel = (FS_TTreeModel) iFolderSelector.getModel();
        FS_TDataModel dataModel = (FS_TDataModel) iFileSelector.getModel();
        FS_TNode root = dataModel.getRoot();
        // Null names are skipped. Each name is removed from the folder tree if it has a node
        // there, and from the shown listing. The view is updated once, after the loop.
        for (Iterator<String> files = aRemovedFiles.iterator(); files.hasNext();)
        {
          String file = files.next();
          if (file == null)
          {
            continue;
          }
          BG_TURL fileURL = aURL.Child(file);
          FS_TNode node = treeModel.GetNodeForURL(fileURL);
          if (node != null)
          {
            treeModel.nodeRemoved(node);
          }
          root.removeChild(fileURL);
        }
        dataModel.updateNodes();
      }
      else
      {
        HashMap<BG_TURL, FS_TNode> listings = iCachedFolderListings.get();
        if (listings != null)
        {
          FS_TNode node = listings.get(aURL);
          if (node != null)
          {
            for (Iterator<String> files = aRemovedFiles.iterator(); files.hasNext();)
            {
              String file = files.next();
              node.removeChild(aURL.Child(file));
            }
          }
        }
      }
    }

    @Override
    public void filesUpdated(BG_TURL aURL, Vector<String> aUpdatedFiles)
    {
      if (iIgnoreAll)
      {
        return;
      }
      try
      {
        if (isFileSelectorShowing(aURL))
        {
          // Above 10 names a full reload is used instead of per-file updates. For example, 11
          // names reload the list, while 10 are patched one by one.
          if (aUpdatedFiles.size() > 10)
          {
            iFileSelector.refresh();
            return;
          }

          FS_TTreeModel treeModel = (FS_TTreeModel) iFolderSelector.getModel();
          FS_TDataModel dataModel = (FS_TDataModel) iFileSelector.getModel();
          FS_TNode root = dataModel.getRoot();

          BG_TFileInfo rootInfo = root.getInfo();
          // Placeholder entries start as copies of the folder's own info, or an empty info when
          // the folder has none.
          BG_TFileInfo info = rootInfo != null ? rootInfo.clone() : new BG_TFileInfo();

          for (Iterator<String> files = aUpdatedFiles.iterator(); files.hasNext();)
          {
            String file = files.next();
            if (file == null)
            {
              continue;
            }
            BG_TURL fileURL = aURL.Child(file);

            FS_TNode node = treeModel.GetNodeForURL(fileURL);
            if (node != null)
            {
              // A stale tree node for this name is removed, whatever it now is.
              treeModel.nodeRemoved(node);
            }

            FS_TNode rootChild = root.getChild(file);

            // An existing entry gets its info and size marked stale so the type updater fetches
            // them again. An unknown, non-hidden name gets a placeholder: type 1, no times, the
            // localized "new" file type and size -1.0.
            if (rootChild != null)
            {
              rootChild.invalidateFileInfo();
              rootChild.setSizeUnfilledFlag();
            }
            else
            {
              if (isHiddenFile(fileURL))
              {
                continue;
              }
              BG_TFileInfo newInfo = info.clone();
              newInfo.SetURL(fileURL);
              newInfo.SetType((byte) 1);
              newInfo.SetCreationTime(null);
              newInfo.SetAccessTime(null);
              newInfo.SetModificationTime(null);
              newInfo.SetFileType(FILE_TYPE_NEW_LOCALIZED);
              newInfo.SetSize(-1.0);
              FS_TNode newNode = new FS_TNode(root, newInfo);
              newNode.setSizeUnfilledFlag();
              root.addChild(newNode);
            }
          }
          // New entries were appended, so the listing is sorted again by the data model's current
          // criterion and direction.
          root.sortBy(dataModel.getCriterium(), dataModel.getInverted());

          dataModel.updateNodes();

          // Fill in the real info and resolve the entries in the background.
          iTypeUpdater.updateFileInfoForAllNodesAsync();
          iTypeUpdater.resolveAllNodesAsync();
        }
        else
        {
          try
          {
            // If Parent() throws, folderAdded is skipped and the exception is dropped.
            aURL.Parent();
            folderAdded(aURL, null);
          }
          catch (Exception e)
          {
            // ignore
          }
          FS_TTreeModel treeModel = (FS_TTreeModel) iFolderSelector.getModel();
          if (treeModel != null)
          {
            FS_TNode parentNode = treeModel.GetNodeForURL(aURL);
            if (parentNode != null)
            {
              for (Iterator<String> files = aUpdatedFiles.iterator(); files.hasNext();)
              {
                String aUpdatedFile = files.next();
                BG_TURL fileURL = aURL.Child(aUpdatedFile);
                FS_TNode node = parentNode.findChild(fileURL);
                if (node != null)
                {
                  // Type 0 entries are folders and are removed through the tree model. Other
                  // entries are removed from the parent node directly.
                  if (node.getInfo() != null && 0 == node.getInfo().GetType())
                  {
                    // it was a folder.
                    treeModel.nodeRemoved(node);
                  }
                  else
                  {
                    // was not a folder.
                    parentNode.removeChild(fileURL);
                  }
                }
              }
            }
          }
          HashMap<BG_TURL, FS_TNode> listings = iCachedFolderListings.get();
          if (listings != null)
          {
            FS_TNode node = listings.get(aURL);
            if (node != null)
            {
              // Each updated name in a cached listing is replaced by a placeholder entry built the
              // same way as for the shown listing.
              for (Iterator<String> files = aUpdatedFiles.iterator(); files.hasNext();)
              {
                String file = files.next();
                BG_TURL fileURL = aURL.Child(file);
                node.removeChild(fileURL);

                BG_TFileInfo rootInfo = node.getInfo();
                BG_TFileInfo info = rootInfo != null ? rootInfo.clone() : new BG_TFileInfo();
                info.SetURL(fileURL);
                info.SetType((byte) 1);
                info.SetFileType(FILE_TYPE_NEW_LOCALIZED);
                info.SetSize(-1.0);
                info.SetModificationTime(null);
                info.SetCreationTime(null);
                info.SetAccessTime(null);
                FS_TNode newNode = new FS_TNode(node, info);
                newNode.setSizeUnfilledFlag();
                node.addChild(newNode);

              }
            }
          }
        }
      }
      catch (Exception e)
      {
        // Any failure in the incremental update falls back to reloading both views. The folder
        // selection is captured before the tree reload and restored afterwards.
        e.printStackTrace();
        // the incremental update failed, so rebuild both views
        try
        {
          iFileSelector.refresh();
          TreePath selectionPath = iFolderSelector.getSelectionPath();
          iFolderSelector.refresh();
          iFolderSelector.setSelectionPath(selectionPath);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }

    @Override
    public void viewFilesCreated(BG_TURL aURL, Vector<String> aNewViewFiles)
    {
      if (iIgnoreAll)
      {
        return;
      }

      try
      {
        if (isFileSelectorShowing(aURL))
        {
          FS_TNode root = iFileSelector.getRoot();
          if (root != null)
          {
            for (Iterator<String> files = aNewViewFiles.iterator(); files.hasNext();)
            {
              String file = files.next();
              if (file == null)
              {
                continue;
              }
              BG_TURL fileURL = aURL.Child(file);
              FS_TNode child = root.findChild(fileURL);
              if (child != null)
              {
                // Resetting to unknown makes the next resolve pass decide again whether the entry
                // is viewable.
                child.setViewInfo(FS_TNode.VIEWEABLE_UNKNOWN);
              }
            }
          }
          iTypeUpdater.resolveAllNodesAsync();
        }
        else
        {
          HashMap<BG_TURL, FS_TNode> listings = iCachedFolderListings.get();
          if (listings != null)
          {
            FS_TNode node = listings.get(aURL);
            if (node != null)
            {
              for (Iterator<String> files = aNewViewFiles.iterator(); files.hasNext();)
              {
                String file = files.next();
                if (file == null)
                {
                  continue;
                }
                BG_TURL fileURL = aURL.Child(file);
                FS_TNode child = node.findChild(fileURL);
                if (child != null)
                {
                  child.setViewInfo(FS_TNode.VIEWEABLE_UNKNOWN);
                }
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    /**
     * True only when the file list root is an FS_TNode whose URL equals aURL. Any other root gives
     * false.
     */
    private boolean isFileSelectorShowing(BG_TURL aURL)
    {
      boolean test = false;
      if (iFileSelector.getRoot() instanceof FS_TNode aRoot)
      {
        BG_TURL fileSelectorShowsURL = aRoot.getURL();
        if (aURL.equals(fileSelectorShowsURL))
        {
          test = true;
        }
      }
      return test;
    }
  }

  private class ViewportChangedHandler implements ChangeListener
  {

    @Override
    public void stateChanged(ChangeEvent aE)
    {
      // Any viewport change, such as scrolling, triggers another resolve pass.
      iTypeUpdater.resolveAllNodesAsync();
    }
  }



  private class PreferenceHandler implements PL_IPreferenceListener
  {
    @Override
    public void preferenceChanged(String key, Object value, Object oldValue)
    {
      // Null values and keys other than DIST_PREC are ignored. For DIST_PREC the value must be an
      // Integer, and it is applied to every open info dialog.
      if (value == null)
      {
        return;
      }
      if ("DIST_PREC".equals(key))
      {
        FI_TDialog[] infoDialogs = FI_TDialog.getInfoDialogs();
        for (FI_TDialog dialog : infoDialogs)
        {
          dialog.setDistanceFractionDigits((Integer) value);
        }
      }
    }
  }

  /**
   * We are interested in knowing if a control such as the folderselector or the fileselector have the focus as this is necessary input for
   * enabling or disabling menu items or buttons
   */
  private class FocusHandler implements FocusListener
  {
    // 1: file selector, 2: folder selector, 3: neither
    private byte iFocus = 3;

    @Override
    public void focusGained(FocusEvent aE)
    {
      if (aE.getSource() == iFileSelector)
      {
        iFocus = 1;
      }
      if (aE.getSource() == iFolderSelector)
      {
        iFocus = 2;
      }
      notifyTopContainer(aE);
    }

    @Override
    public void focusLost(FocusEvent aE)
    {
      // only a permanent focus loss resets the state
      if (aE.isTemporary() == false)
      {
        // A temporary loss, such as focus moving to a popup, keeps the last owner so menu state
        // does not flicker.
        iFocus = 3;
      }
      notifyTopContainer(aE);
    }

    public boolean FileSelectorHasFocus()
    {
      return iFocus == 1;
    }

    public boolean FolderSelectorHasFocus()
    {
      return iFocus == 2;
    }

    private void notifyTopContainer(FocusEvent aE)
    {
      // Focus moving between the two selectors is not reported as the box itself gaining or losing
      // focus. The internal event is fired in every case.
      if (aE.getOppositeComponent() != iFileSelector && aE.getOppositeComponent() != iFolderSelector)
      {
        // if the other focused component is not ours then we fire the event
        FS_TFileSelectorBox.this.processFocusEvent(aE);
      }
      FS_TFileSelectorBox.this.fireInternalFocusEvent(aE);
    }
  }

  private class MouseHandler extends MouseAdapter
  {
    @Override
    public void mouseClicked(MouseEvent aE)
    {
      if (aE.getSource() == iFileSelector)
      {
        final int y = iFileSelector.rowAtPoint(new Point(aE.getX(), aE.getY()));

        // A click below the last row gives -1 and clears the selection instead.
        if (y >= 0)
        {
          // -17: no column; 1: the view column
          int x = -17;
          // Without a viewer licence the column stays -17, so view-column handling never triggers.
          if (FS_TFileSelectorBox.HasViewerLicense())
          {
            x = iFileSelector.columnAtPoint(aE.getPoint());
          }
          int clickCount = aE.getClickCount();
          // In the view column every click counts as a single click, except a double click while
          // an observer is registered. For example, a triple click there becomes 1.
          if (x == 1 && (clickCount != 2 || iFileDoubleClickObserver == null))
          {
            clickCount = 1;
          }
          // A left double click opens the file, or passes the selected nodes to the observer when
          // one is registered.
          if ((aE.getButton() == MouseEvent.BUTTON1) && (clickCount == 2))
          {
            if (iFileDoubleClickObserver == null)
            {
              if (x == 1)
              {
                doView(false);
              }
              else
              {
                openFile();
              }
            }
            else
            {
              iFileDoubleClickObserver.update(null, iFileSelector.getSelectedNodes());
            }
          }
          else if (clickCount == 1 && x == 1)
          {
            // A single click in the view column shows the file when the viewer may be enabled, and
            // otherwise notifies the observer.
            if (iAcViewerEnableable)
            {
              doView(true);
            }
            else if (iFileDoubleClickObserver != null)
            {
              iFileDoubleClickObserver.update(null, iFileSelector.getSelectedNodes());
            }
          }
        }
        else
        {
          Vector<FS_TNode> selectedNodes = iFileSelector.getSelectedNodes();
          if (selectedNodes.isEmpty() == false)
          {
            iFileSelector.deselect(selectedNodes);
          }
        }
      }
    }

    @Override
    public void mouseReleased(MouseEvent aE)
    {
      if (aE.getSource() == iFolderSelector)
      {
        // Only left double clicks on the folder tree with a job handler registered are handled.
        if ((aE.getButton() == MouseEvent.BUTTON1) && (aE.getClickCount() == 2) && (iJobHandler != null))
        {
          // a double-clicked job folder other than the root opens its job
          Vector<FS_TNode> selectedNodes = iFolderSelector.getSelectedNodes();
          // Nothing happens unless exactly one folder is selected.
          if (selectedNodes.size() != 1)
          {
            return;
          }
          FS_TNode node = selectedNodes.elementAt(0);
          // The tree root is never opened as a job, even if its type is jobfolder.
          if (node.getType().equals("jobfolder") && !node.equals(iFolderSelector.getRoot()))
          {
            try
            {
              Window aWindow = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
              iJobHandler.OpenJob(aWindow, node.getURL());
            }
            catch (Exception e)
            {
              e.printStackTrace();
              Msg.error(iFolderSelector, Loc.translate("fs.err.OPENJOB", e.getMessage()));
            }
          }
        }
      }
    }
  }

  private class FileSelectorAction extends AbstractAction
  {

    /**
     * aK becomes the action name. The icon is set only when given, and aActionCommandKey becomes
     * the action command.
     */
    public FileSelectorAction(String aK, Icon aIcon, String aActionCommandKey)
    {
      super(aK);
      if (aIcon != null)
      {
        putValue(SMALL_ICON, aIcon);
      }
      putValue(ACTION_COMMAND_KEY, aActionCommandKey);
    }
  }

}
