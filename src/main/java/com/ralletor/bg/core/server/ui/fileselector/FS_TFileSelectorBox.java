/*
 * Builds a Swing file browser panel in which a folder tree and a paged file list sit side by side
 * in a split pane. Choosing a folder in the tree re-roots the list through treeSelectionChanged,
 * which also keeps a soft-referenced cache of earlier listings keyed by URL. Most commands run
 * through one FileSelectorAction that branches on its command string and calls the job, hot
 * folder, viewer or file handlers set on the box, or a file server proxy fetched lazily from the
 * proxy provider. Selection and focus listeners decide which actions are enabled and which popup
 * entries are built, so the selected nodes and the tracked focus byte are the state most commands
 * read. Folder events from the provider patch the tree, the list and the cache in place, and
 * selecting a file by URL is a chain of scroll-page listeners that each wait for a fetch to finish
 * before taking the next step; BGFree detaches everything, after which the box cannot be used
 * again.
 */
package com.ralletor.bg.core.server.ui.fileselector;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TEditWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.predicate.BG_IPredicate;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditListener;
import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import java.awt.event.FocusEvent;
import java.util.Collections;
import java.util.Hashtable;
import java.util.function.Consumer;
import javax.swing.event.UndoableEditEvent;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import com.ralletor.bg.core.server.ui.general.BG_TFileDownloader;
import java.awt.Window;
import java.io.File;
import java.util.Enumeration;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;
import javax.swing.JOptionPane;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.Icon;
import javax.swing.tree.TreePath;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TFileUploader;
import com.ralletor.bg.core.server.ui.general.BG_TFtpUploader;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import java.awt.Container;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.fileinfo.summary.FI_TSumData;
import com.ralletor.bg.core.server.ui.general.BG_TTimeConsumingAcDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.InvocationTargetException;
import javax.swing.JFrame;
import javax.swing.WindowConstants;
import com.ralletor.bg.core.server.ui.general.BG_TFileDeleter;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;


/**
 * Panel that pairs a folder selector with a file selector. It forwards selection, colours, roots
 * and paging listeners to them, and hands out actions that depend on licenses and on which
 * handlers are set.
 *
 * Panel that pairs a folder tree (left) with a paged file list (right) in a split pane, with a
 * path bar under the file list and an optional toolbar on top. The file list sits in a card panel
 * so a text message can be shown in its place.
 *
 * File browser panel that combines a folder tree and a file list and builds their context menus,
 * whose entries depend on the root mode, the folder type, the optional handlers and the licenses.
 *
 * This is a composite component that bundles a folder, a file selector
 * and other items into a file chooser.
 *
 * Panel that joins a folder tree and a file list, with a scope bar whose predicate filters the
 * files. Background work reports to the user through SwingUtilities.invokeAndWait.
 *
 * <P>{@link FS_TFileSelectorBox} is a {@link JPanel} that contains a {@link FS_TFileSelector} and a {@link FS_TFolderSelector}.</P>
 */
public class FS_TFileSelectorBox extends JPanel implements BG_IFreeable
{
	/**
	 * Stores the box in one static slot that every instance shares. RenameItemEdit and
	 * UploadFilesEdit read this slot when they are undone or redone, so those edits act through
	 * whichever box is stored at that moment. With null stored, the static renameItem returns
	 * false without renaming anything.
	 */
	public static void setActiveFileSelectorBox(FS_TFileSelectorBox inS)
	{
		sActiveFileSelectorBox = inS;
	}

	/**
	 * Returns the box last stored by setActiveFileSelectorBox, or null if nothing has been stored
	 * yet.
	 */
	public static FS_TFileSelectorBox getActiveFileSelectorBox()
	{
		return sActiveFileSelectorBox;
	}

	/**
	 * Registered on the folder tree in build and removed in BGFree. Each tree selection change
	 * runs treeSelectionChanged, which reviews the folder actions and then re-roots the file list.
	 */
	private class TreeSelectionHandler implements TreeSelectionListener
	{
		public void valueChanged(TreeSelectionEvent inTSE)
		{
			treeSelectionChanged();
		}
}

    // PREFERENCES
	private class PreferenceHandler implements PL_IPreferenceListener
	{
		/**
		 * Registered on the PL_TPreferenceModel singleton in build and removed again in BGFree, so
		 * preference changes reach this box only between those two calls.
		 */
		public void preferenceChanged(String inID, Object inValue, Object inOldValue)
		{
			// Null values are ignored, so a preference that is cleared never reaches the dialogs.
            // A null new value is ignored, so no dialog is touched.
      // Null values and keys other than DIST_PREC are ignored. For DIST_PREC the value must be an
      // Integer, and it is applied to every open info dialog.
			if(inValue == null)
				return;

			// The new distance precision goes to every open info dialog, and the value must be an
			// Integer or the cast fails.
            // Pushes the new precision to every open info dialog. The value is cast to Integer, so
            // any other type throws ClassCastException here.
			if("DIST_PREC".equals(inID))
			{
				// The dialog list comes from a static FI_TDialog call that is given no reference
				// to this box.
				FI_TDialog[] fiDialogs = FI_TDialog.getInfoDialogs();

				// Each open info dialog gets the same unboxed precision value, one call per
				// dialog.
				for(FI_TDialog fiDialog : fiDialogs)
					fiDialog.setDistanceFractionDigits((Integer)inValue);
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

    /**
     * Focus listener on both selectors. focusGained records which selector got focus, 1 for the
     * file list and 2 for the tree, and focusLost resets the value to 3 only on a permanent loss.
     * Rename, delete, duplicate and properties read these values through fileSelectorHasFocus and
     * folderSelectorHasFocus to choose between the file selection and the folder selection.
     */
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
      // The event is passed on only after iFocus is updated, so anything reached through
      // notifyTopContainer already sees the new owner.
      notifyTopContainer(aE);
    }

    @Override
    public void focusLost(FocusEvent aE)
    {
      // only a permanent focus loss resets the state
      if (aE.isTemporary() == false)
      {
        iFocus = 3;
      }
      // Temporary losses are still forwarded, even though iFocus keeps its previous value for
      // them.
      notifyTopContainer(aE);
    }

    /**
     * The literals 1, 2 and 3 match FOCUS_FILES, FOCUS_FOLDERS and FOCUS_NONE declared on the
     * outer class.
     */
    public boolean FileSelectorHasFocus()
    {
      return iFocus == 1;
    }

    public boolean FolderSelectorHasFocus()
    {
      return iFocus == 2;
    }

    /**
     * Focus moving between the two selectors stays inside the box. processFocusEvent on the panel
     * runs only when the other party is neither selector (or null), so the panel's own focus
     * listeners see the box gain or lose focus as one unit.
     */
    private void notifyTopContainer(FocusEvent aE)
    {
      if (aE.getOppositeComponent() != iFileSelector && aE.getOppositeComponent() != iFolderSelector)
      {
        // if the other focused component is not ours then we fire the event
        FS_TFileSelectorBox.this.processFocusEvent(aE);
      }
      // Internal focus listeners get every gained and lost event, including the moves between tree
      // and list that the test above keeps away from the panel's own listeners.
      FS_TFileSelectorBox.this.fireInternalFocusEvent(aE);
    }
  }

  /**
   * One instance is attached to both selectors in build. Clicks are handled only for the file list
   * and releases only for the folder tree; each method tells them apart by comparing the event
   * source.
   */
  private class MouseHandler extends MouseAdapter
  {
    @Override
    public void mouseClicked(MouseEvent aE)
    {
      if (aE.getSource() == iFileSelector)
      {
        // rowAtPoint gives -1 when the point lies on no row, which sends the click to the else
        // branch that clears the file selection.
        final int y = iFileSelector.rowAtPoint(new Point(aE.getX(), aE.getY()));

        if (y >= 0)
        {
          // -17: no column; 1: the view column
          int x = -17;
          // Without the viewer license the column is not looked up here, x keeps its initial
          // value, and none of the column-1 handling below applies.
          if (FS_TFileSelectorBox.HasViewerLicense())
          {
            x = iFileSelector.columnAtPoint(aE.getPoint());
          }
          int clickCount = aE.getClickCount();
          // Clicks on column 1 are downgraded to single clicks unless they are a double click with
          // a double-click observer set. Example: a left double click on column 1 with no observer
          // becomes clickCount 1, skips the double-click branch and reaches the single-click
          // branch, which calls doView(true) when viewing is enabled. With an observer set, the
          // same double click keeps the count 2 and the observer is notified instead.
          if (x == 1 && (clickCount != 2 || iFileDoubleClickObserver == null))
          {
            clickCount = 1;
          }
          // A left double click opens the first selected file through openFile when no observer is
          // set. With an observer set, only the observer is told, receiving null as the Observable
          // and the selected nodes as the argument.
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
            // A single click on column 1 views the selection after purging its cached view info
            // when the viewer action is enableable; otherwise it notifies the observer, if one is
            // set. This branch does not check the mouse button, so other buttons reach it as well.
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
          // A click outside every row clears the file selection; the emptiness check avoids a
          // deselect call when nothing is selected.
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
        // Handled on release, so the second release of a left double click opens the job. Without
        // a job handler, double clicks in the tree do nothing here.
        if ((aE.getButton() == MouseEvent.BUTTON1) && (aE.getClickCount() == 2) && (iJobHandler != null))
        {
          // a double-clicked job folder other than the root opens its job
          Vector<FS_TNode> selectedNodes = iFolderSelector.getSelectedNodes();
          // Only a single selected node is acted on; none or several return at once.
          if (selectedNodes.size() != 1)
          {
            return;
          }
          FS_TNode node = selectedNodes.elementAt(0);
          // Only job folders qualify, and the tree's current root is skipped even when it is
          // itself a job folder.
          if (node.getType().equals("jobfolder") && !node.equals(iFolderSelector.getRoot()))
          {
            try
            {
              // The window passed to OpenJob is the one that contains this box.
              Window aWindow = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
              iJobHandler.OpenJob(aWindow, node.getURL());
            }
            catch (Exception e)
            {
              // Failures are printed and shown with the localized job-open error, anchored on the
              // tree.
              e.printStackTrace();
              Msg.error(iFolderSelector, Loc.translate("fs.err.OPENJOB", e.getMessage()));
            }
          }
        }
      }
    }
  }

  /**
   * One action class backs most commands of the box. Menus, toolbar buttons and key bindings all
   * take their action command from ACTION_COMMAND_KEY, so the key given to the constructor selects
   * the branch of actionPerformed whatever fired the action. createActions uses the same string as
   * the registration id.
   */
  private class FileSelectorAction extends AbstractAction
  {

    /**
     * aK becomes the action name, shown as the menu or button text; a null icon leaves SMALL_ICON
     * unset.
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


		/** {@inheritDoc} */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The command is matched against a chain of string literals equal to the sAc
			// constants. A command that matches no branch does nothing.
			String command = e.getActionCommand();
			if (command.equals("properties"))
			{
				// properties uses the file selection unless the tree holds focus or no file is
				// selected. Example: with two files selected and the list focused, info dialogs
				// open for the two files; after a click in the tree, the tree's selection is used
				// instead.
				Vector nodes = iFileSelector.getSelectedNodes();
				if (folderSelectorHasFocus() || nodes.isEmpty())
				{
					nodes = iFolderSelector.getSelectedNodes();
				}
				if (!nodes.isEmpty())
				{
					//Special case: properties of a single job folder
					if (nodes.size() == 1 && ((FS_TNode) nodes.elementAt(0)).getType().equals("jobfolder") && iJobHandler != null)
					{
						// A single job folder goes to the job handler's properties dialog when a
						// handler is set. Any other selection, including several job folders, gets
						// info dialogs built on a background thread.
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						iJobHandler.PropertiesJob(p, ((FS_TNode) nodes.elementAt(0)).getURL());
					}
					else
					{
						// showInfoDialogLater returns at once; the dialogs come from the thread it
						// starts.
						showInfoDialogLater(nodes);
					}
				}
			}
			else if (command.equals("summary"))
			{
				// Unlike properties, focus is not consulted here: any selected file takes
				// precedence over the tree selection.
				Vector nodes = iFileSelector.getSelectedNodes();
				if (nodes.isEmpty())
				{
					nodes = iFolderSelector.getSelectedNodes();
				}
				if (!nodes.isEmpty())
				{
					showSummaryDialogLater(nodes);
				}
			}
			else if (command.equals("resethotfolder"))
			{
				// The busy state is set on the tree and cleared in finally whatever the outcome.
				// reviewFolderActions enables this action only for one selected hot folder, which
				// is where the selection path below comes from. The tree is refreshed only when
				// doResetHotFolder reports that the reset ran.
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					BG_TURL url = ((FS_TNode) iFolderSelector.getSelectionPath().getLastPathComponent()).getURL();
					if (doResetHotFolder(url))
						iFolderSelector.refresh();
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("2hf"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					BG_TURL url = ((FS_TNode) iFolderSelector.getSelectionPath().getLastPathComponent()).getURL();
					try
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						// CreateHF gets the window containing this box and the selected folder
						// URL. The tree is refreshed only if CreateHF returns without throwing;
						// otherwise the localized hot folder error is shown.
						iHFHandler.CreateHF(p, url);
						iFolderSelector.refresh();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Msg.error(FS_TFileSelectorBox.this, Loc.translate("hotfolders.error.couldnotcreatehotfolder", ex.getMessage()));
					}
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("newjob"))
			{
				// newjob picks the job context from the tree selection. One node: a hot folder, a
				// node of root mode 3 or a null node leaves the context null; a folder or a job
				// folder gives its own URL; any other type leaves null. Several nodes: after a yes
				// answer, CreateJobs receives all their URLs. No node: CreateJob runs with a null
				// context. The tree is refreshed afterwards in every case, including after a no
				// answer.
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					if (nodes.size() == 1)
					{
						FS_TNode node = (FS_TNode) nodes.elementAt(0);
						BG_TURL context = null;
						if (!(node == null || node.getType().equals("hotfolder") || node.getRootMode() == 3))
						{
							if (node.getType().equalsIgnoreCase("folder"))
							{
								context = node.getURL();
								// The ancestor walk below runs only when the tree model's root has
								// no URL; otherwise a folder keeps its own URL as context even
								// when it sits inside a job folder.
								if (((FS_TNode) iFolderSelector.getModel().getRoot()).getURL() == null)
								{
									// In case the node belongs to a job folder, don't use a context, as that is not
									// allowed.
									for (FS_TNode n = node.getParent(); n != null; n = n.getParent())
									{
										if (n.getType().equalsIgnoreCase("jobfolder"))
										{
											context = null;
											break;
										}
									}
								}
							}
							else if (node.getType().equalsIgnoreCase("jobfolder"))
							{
								context = node.getURL();
							}
						}

						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						iJobHandler.CreateJob(p, context);
					}
					else if (!nodes.isEmpty())
					{
						if (Msg.yesno(FS_TFileSelectorBox.this, Loc.translate("fs.info.CREATEJOBS")) == Msg.YES)
						{
							// The URLs are passed in selection order, whatever the node types are.
							Vector vct = new Vector(nodes.size());
							for (Iterator it = nodes.iterator(); it.hasNext();)
							{
								FS_TNode node = (FS_TNode) it.next();
								vct.add(node.getURL());
							}

							Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
							iJobHandler.CreateJobs(p, vct);
						}
					}
					else
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						iJobHandler.CreateJob(p, null);
					}

					iFolderSelector.refresh();
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("restore"))
			{
				// restore, restoredata and importjob share one pattern: the URL of the selected
				// tree node, or null when nothing is selected, goes to the job handler. The tree
				// is refreshed after the call, and any exception is printed and shown with its raw
				// message.
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					TreePath selectionPath = iFolderSelector.getSelectionPath();
					BG_TURL url = null;
					if (selectionPath != null)
					{
						url = ((FS_TNode) selectionPath.getLastPathComponent()).getURL();
					}

					Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
					iJobHandler.RestoreJob(p, url);
					iFolderSelector.refresh();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("restoredata"))
			{
				// Same flow as restore, calling RestoreData.
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					TreePath selectionPath = iFolderSelector.getSelectionPath();
					BG_TURL url = null;
					if (selectionPath != null)
					{
						url = ((FS_TNode) selectionPath.getLastPathComponent()).getURL();
					}

					Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
					iJobHandler.RestoreData(p, url);
					iFolderSelector.refresh();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("importjob"))
			{
				// Same flow as restore, calling ImportJob.
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					TreePath selectionPath = iFolderSelector.getSelectionPath();
					BG_TURL url = null;
					if (selectionPath != null)
					{
						url = ((FS_TNode) selectionPath.getLastPathComponent()).getURL();
					}

					Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
					iJobHandler.ImportJob(p, url);
					iFolderSelector.refresh();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("exportjob"))
			{
				// reviewFolderActions enables exportjob only for one selected job folder, but the
				// list sent to ExportJobs is built from every selected tree node.
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					ArrayList urls = new ArrayList(nodes.size());
					for (Iterator it = nodes.iterator(); it.hasNext();)
					{
						FS_TNode node = (FS_TNode) it.next();
						urls.add(node.getURL());
					}

					Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
					iJobHandler.ExportJobs(p, urls);
					iFolderSelector.refresh();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("sharejob"))
			{
				// sharejob acts only when exactly one tree node is selected; any other count does
				// nothing, and no tree refresh follows.
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					if (nodes != null && nodes.size() == 1)
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						BG_TURL url = ((FS_TNode) nodes.get(0)).getURL();
						iJobHandler.ShareJob(p, url);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("synchronizejob"))
			{
				// Same single-node rule as sharejob, calling SynchronizeJob.
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					if (nodes != null && nodes.size() == 1)
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						BG_TURL url = ((FS_TNode) nodes.get(0)).getURL();
						iJobHandler.SynchronizeJob(p, url);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("movejob"))
			{
				// Same single-node rule as sharejob, calling MoveJob; the tree is not refreshed
				// here.
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					if (nodes != null && nodes.size() == 1)
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						BG_TURL url = ((FS_TNode) nodes.get(0)).getURL();
						iJobHandler.MoveJob(p, url);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("removejob"))
			{
				// URLs are taken from every selected tree node. doRemoveJobs returns false without
				// a job handler, and its result is not used here.
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					List urls = new ArrayList(nodes.size());
					for (Iterator it = nodes.iterator(); it.hasNext();)
					{
						FS_TNode node = (FS_TNode) it.next();
						urls.add(node.getURL());
					}

					doRemoveJobs(urls);
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("changefiletype"))
			{
				// The dialog is created with the file list as parent, the selected nodes and the
				// proxy provider; nothing is kept afterwards.
				new FS_TChangeTypeDialog(iFileSelector, iFileSelector.getSelectedNodes(), iProxyProvider);
			}
			else if (command.equals("jwebspace"))
			{
				// JobWebSpace receives only the URL, without a window. Errors are shown on the
				// tree with the localized web-space error.
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					BG_TURL url = ((FS_TNode) iFolderSelector.getSelectionPath().getLastPathComponent()).getURL();
					try
					{
						iJobHandler.JobWebSpace(url);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Msg.error(iFolderSelector, Loc.translate("fs.err.WEBSPACE", ex.getMessage()));
					}
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("openjob"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					// url stays null unless exactly one job folder is selected that is not the
					// tree root; OpenJob is then called with null.
					Vector nodes = iFolderSelector.getSelectedNodes();
					BG_TURL url = null;
					if (nodes.size() == 1)
					{
						FS_TNode node = (FS_TNode) nodes.elementAt(0);
						if (node.getType().equalsIgnoreCase("jobfolder") && iJobHandler != null && !node.equals(iFolderSelector.getRoot()))
						{
							url = node.getURL();
						}
					}
					try
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						iJobHandler.OpenJob(p, url);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Msg.error(iFolderSelector, Loc.translate("fs.err.OPENJOB", ex.getMessage()));
					}
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("viewerframe"))
			{
				// Opens the viewer on the viewable selected files without purging their view info
				// first.
				doView(false);
			}
			else if (command.equals("compare"))
			{
				doCompare();
			}
			else if (command.equals("useSelectionForCompare"))
			{
				doUseSelectionForCompare();
			}
			else if (command.equals("cleanviewfiles"))
			{
				// The viewer commands return at once without a viewer handler or the viewer
				// license, so such a menu entry does nothing.
				if (iViewerHandler == null || !HasViewerLicense())
				{
					return;
				}

				// Only the first selected tree node is sent to RequestViewFilesDeletion, even when
				// several are selected.
				Vector nodes = iFolderSelector.getSelectedNodes();
				if (!nodes.isEmpty())
				{
					try
					{
						BG_TURL url = ((FS_TNode) nodes.get(0)).getURL();
						Window win = (Window) SwingUtilities.getAncestorOfClass(Window.class, FS_TFileSelectorBox.this);
						iViewerHandler.GetFolderHFVHandler().RequestViewFilesDeletion(win, url);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else if (command.equals("cleanview1F"))
			{
				if (iViewerHandler == null || !HasViewerLicense())
				{
					return;
				}

				// Acts on the file selection; every selected file's URL goes to DeleteViewData in
				// one call.
				Vector nodes = iFileSelector.getSelectedNodes();
				if (nodes == null || nodes.isEmpty())
				{
					return;
				}
				try
				{
					// The array is sized to the selection and filled in iteration order.
					BG_TURL[] urlArray = new BG_TURL[nodes.size()];
					int i = 0;
					for (Iterator it = nodes.iterator(); it.hasNext();)
					{
						FS_TNode n = (FS_TNode) it.next();
						urlArray[i++] = n.getURL();
					}

					Window win = (Window) SwingUtilities.getAncestorOfClass(Window.class, FS_TFileSelectorBox.this);
					iViewerHandler.GetFolderHFVHandler().DeleteViewData(win, urlArray);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				// The cached view info of the nodes is purged even when DeleteViewData threw,
				// because that exception is caught above.
				FS_TNode.purgeViewInfo(nodes, iViewerHandler);
			}
			else if (command.equals("autoviewfiles"))
			{
				if (iViewerHandler == null || !HasViewerLicense())
				{
					return;
				}

				Vector nodes = iFolderSelector.getSelectedNodes();
				if (!nodes.isEmpty())
				{
					try
					{
						BG_TURL url = ((FS_TNode) nodes.get(0)).getURL();
						// Only a check box item toggles this. Its isSelected value is sent as the
						// hot flag, the item is then set to the opposite value, and the tree is
						// refreshed. Fired any other way, the command does nothing.
						if (e.getSource() instanceof JCheckBoxMenuItem)
						{
							JCheckBoxMenuItem cbmi = (JCheckBoxMenuItem) e.getSource();
							boolean hot = cbmi.isSelected();
							iViewerHandler.GetFolderHFVHandler().MarkHotForViewing(url, hot);
							cbmi.setSelected(!hot);
							iFolderSelector.refresh();
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else if (command.equals("newfolder"))
			{
				// The busy state here is on the whole panel rather than on the tree.
				BGUtilities.setGlobalBusyOn(FS_TFileSelectorBox.this);
				try
				{
					// The new folder goes under the first selected tree node; reviewFolderActions
					// enables newfolder only for exactly one. With no tree selection, elementAt(0)
					// throws and the outer catch only prints it.
					FS_TNode par = iFolderSelector.getSelectedNodes().elementAt(0);
					BG_TURL parent = par.getURL();
					Container c = getTopLevelAncestor();
					NewFolderDialog diag = null;
					// The dialog is owned by the top-level window when the box sits in one;
					// otherwise it has no owner.
					if (c instanceof Window)
					{
						diag = new NewFolderDialog((Window) c, parent);
					}
					else
					{
						diag = new NewFolderDialog(parent);
					}
					// The modal dialog blocks until it closes. null means cancel or a closed
					// window, and the return still passes through finally, which clears the busy
					// state.
					String name = diag.getNewFolderName();
					if (name == null)
					{
						return;
					}

					if (GetFileServerProxy() != null)
						try
						{
							// CreateFolderX returns the URL of the folder it made, which is used
							// below to find and select the new node.
							BG_TURL url = GetFileServerProxy().CreateFolderX(parent, name);
							// The tree is updated under its own monitor, the same one
							// FolderEventHandler, rename and doRemoveFolders hold, so the insert,
							// expansion and selection do not interleave with folder events.
							synchronized (iFolderSelector)
							{
								if (null != iFolderEventHandler)
								{
									iFolderEventHandler.folderAdded(url, null);
								}
								else
								{
									// fallback when no folder event handler is set
									iFolderSelector.refresh();
								}
								// The parent path is expanded before the child is looked up. The
								// child is selected and scrolled into view only if findChild now
								// finds it under the parent.
								TreePath tp0 = par.toTreePath();
								iFolderSelector.expandPath(tp0);
								FS_TNode child = par.findChild(url);
								if (child != null)
								{
									TreePath tp = tp0.pathByAddingChild(child);
									iFolderSelector.setSelectionPath(tp);
									iFolderSelector.scrollPathToVisible(tp);
								}
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							Msg.error(FS_TFileSelectorBox.this, ex.getMessage(), ex);
						}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(FS_TFileSelectorBox.this);
				}
			}
			else if (command.equals("delete"))
			{
				// removeSelectedNodes returns true once the file or folder delete flow has run,
				// not only when something was actually deleted.
				boolean deleted = removeSelectedNodes();

				if (deleted)
				{
					DeleteItemEdit undoable = new DeleteItemEdit();
					fireUndoableEditEvent(new UndoableEditEvent(FS_TFileSelectorBox.this, undoable));
				}
			}
			else if (command.equals("refresh"))
			{
				// Refreshes only the list when it has focus; otherwise the tree, the cached
				// listings and the list.
				refreshComponentWithFocus();
			}
			else if (command.equals("explorer"))
			{
				FS_TNode node;
				// Menu items are the source of the events they fire, so a popup entry takes the
				// tree branch. Only an event whose source is the file list itself uses the file
				// selection.
				if (e.getSource() == iFileSelector)
				{
					Vector entries = iFileSelector.getSelectedNodes();
					node = (FS_TNode) entries.elementAt(0);
				}
				else
				{
					Vector entries = iFolderSelector.getSelectedNodes();
					node = (FS_TNode) entries.elementAt(0);
				}

				BGUtilities.setGlobalBusyOn(FS_TFileSelectorBox.this);
				try
				{
					// Except on macOS, a node whose network info is neither null nor LANMAN is
					// refused with a localized message before Explore is tried. That exception
					// takes the same warning path as any Explore failure.
					if (!BG_TUtils.RunningOnMac())
					{
						String network = node.getNetworkInfo();
						if (network != null &&
								!"LANMAN".equals(network))
						{
							throw new Exception(Loc.translate("applications.fs.contacc"));
						}
					}
					// Explore receives the node's URL and runs while the panel shows its busy
					// state.
					BGUtilities.Explore(node.getURL());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// A null exception message falls back to toString, so the warning always
					// carries some text.
					String msg = ex.getMessage();
					if (msg == null)
					{
						msg = ex.toString();
					}
					Msg.warning(FS_TFileSelectorBox.this, "applications.fileselector.warning.OpenURLFailed", new Object[] { msg });
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(FS_TFileSelectorBox.this);
				}
			}
			else if (command.equals("upload"))
			{
				// Files are chosen before any permission check. Without the files.manage right the
				// user sees the access error and nothing is uploaded.
				final FS_TNode node = iFolderSelector.getSelectedNodes().elementAt(0);
				BG_TFileUploader uploader = new BG_TFileUploader(BGUtilities.WindowForComponent(FS_TFileSelectorBox.this), iProxyProvider.GetHost());
				uploader.setDestinationFolder(node.getURL());
				uploader.setCloseWhenDone(true);
				final File[] files = uploader.selectFiles();
				if (files != null)
				{
					if (!HasFilesManageUAR())
					{
						BG_EUARException.Msg(iFolderSelector, new BG_EUARException("files.manage"));
					}
					else
					{
						// The upload runs asynchronously. When it completes, filesUploaded runs on
						// another thread and posts the undo edit to the event thread; the captured
						// files and folder URL are what that edit deletes on undo.
						uploader.uploadFilesAsync(files).thenAcceptAsync(uploaded -> filesUploaded(files, node.getURL()));
					}
				}
			}
			else if (command.equals("uploadfromftp"))
			{
				// Without the FTP license the command does nothing; without files.manage the
				// access error is shown.
				if (HasFtpLicense())
				{
					if (!HasFilesManageUAR())
					{
						BG_EUARException.Msg(iFolderSelector, new BG_EUARException("files.manage"));
					}
					else
					{
						// The FTP upload goes into the first selected tree node and uses the host
						// plus the config and job proxies.
						FS_TNode node = iFolderSelector.getSelectedNodes().elementAt(0);
						BG_TFtpUploader uploader = new BG_TFtpUploader(BGUtilities.WindowForComponent(FS_TFileSelectorBox.this), iProxyProvider.GetHost(),
								iProxyProvider.GetConfigServerProxy(), iProxyProvider.GetJobProxy());
						uploader.SetDestination(node.getURL());
						uploader.Upload();
					}
				}
			}
			else if (command.equals("rename"))
			{
				// rename needs exactly one node. The file selection is used only when it is
				// non-empty and the file list holds focus; otherwise the tree selection is used.
				// Every exception in the flow is only printed.
				try
				{
					Vector nodes = iFileSelector.getSelectedNodes();
					if (nodes == null || nodes.isEmpty() || !fileSelectorHasFocus())
					{
						nodes = iFolderSelector.getSelectedNodes();
					}
					if (nodes == null || nodes.size() != 1)
					{
						return;
					}
					FS_TNode node = (FS_TNode) nodes.get(0);
					if (node != null)
					{
						// GetType 0 marks a folder and selects the folder prompt; any other value
						// selects the file prompt.
						byte type = node.getInfo().GetType();
						String msg = type == 0 ? Loc.translate("applications.fileselector.givenewnamefolder", node.getURL().FileName()) : Loc
								.translate("applications.fileselector.givenewnamefile", node.getURL().FileName());
						String oldName = node.getURL().FileName();

						final BG_TTextField newNameField = new BG_TTextField(30);
						newNameField.setText(oldName);

						BG_TTitledContainer msgPanel = new BG_TTitledContainer(msg, newNameField);

						// The window ancestor, which may be null, owns the modal rename dialog.
						Window w = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.this);
						BG_TOptionDialog diag = new BG_TOptionDialog(w);
						diag.setModal(true);
						diag.setResizable(false);
						diag.setTitle(Loc.translate("applications.fileselector.rename"));
						diag.setContent(msgPanel);
						diag.getYesButton().setText(Loc.translate("applications.caption.RENAME"));
						diag.getYesButton().setVisible(true);
						diag.getCancelButton().setVisible(true);
						diag.pack();
						diag.setLocationRelativeTo(null);

						// For files (type 1) the name without its extension is pre-selected. The
						// runnable is queued before the modal dialog is shown and runs while it is
						// open. Example: for report.final.pdf, lastIndexOf gives 12 and select(0,
						// 12) highlights report.final; a name with no dot keeps the field's
						// default selection.
						if (type == 1)
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								/**
								 * Select name, but not extension
								 */
								@Override
								public void run()
								{
									newNameField.requestFocusInWindow();
									int index = newNameField.getText().lastIndexOf('.');
									if (index >= 0)
									{
										newNameField.select(0, index);
									}
								}
							});
						}

						diag.setVisible(true);

						// Only the YES option continues. Cancel or closing returns, and an
						// unchanged name is also skipped without contacting the server.
						BG_TOptionPane.Option option = diag.getOption();
						if (!BG_TOptionPane.Option.YES.equals(option))
						{
							return;
						}

						String newName = newNameField.getText();
						if (oldName.equals(newName))
						{
							return;
						}

						// The undo edit is built before the rename but fired only when the rename
						// succeeds.
						RenameItemEdit undoable = new RenameItemEdit(type, node.getParent().getURL(), node.getName(), newName);

						boolean renamed = renameItem(type, node.getParent().getURL(), node.getName(), newName);
						if (renamed)
						{
							// The new URL is built from the parent URL and the new name and used
							// to reselect the renamed item after refreshing from the server.
							BG_TURL newURL = node.getParent().getURL().Child(newName);

							if (type == 1)
							{
								iFileSelector.refresh();
								iFileSelector.selectByURL(newURL);
							}
							else
							{
								// Folders are refreshed and reselected under the tree monitor.
								// selectByURL2 returns null when the new folder is not in the
								// refreshed model, and then nothing is selected or expanded.
								synchronized (iFolderSelector)
								{
									iFolderSelector.refresh();
									FS_TNode newNode = ((FS_TTreeModel) iFolderSelector.getModel()).selectByURL2(newURL);
									if (newNode != null)
									{
										iFolderSelector.expandPath(newNode.toTreePath().getParentPath());
										iFolderSelector.setSelectionPath(newNode.toTreePath());
									}
								}
							}

							// The edit is fired with this box as source, after the views show the
							// new name.
							UndoableEditEvent event = new UndoableEditEvent(FS_TFileSelectorBox.this, undoable);
							fireUndoableEditEvent(event);
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if (command.equals("open"))
			{
				openFile();
			}
			else if (command.equals("saveToDownloadsFolder"))
			{
				saveFilesToDownloadsFolder();
			}
			else if (command.equals("close"))
			{
				// Hides this panel only; the box is not freed.
				setVisible(false);
			}
			else if (command.equals("copyfolders"))
			{
				// copyfolders, copyfiles, paste and move forward to actions in the target
				// component's ActionMap, re-sending the event with that component as source and
				// the original id, command, time and modifiers. A missing action means nothing
				// happens.
				final Action action = iFolderSelector.getActionMap().get(BG_TCommandAction.COPY_ACTION);
				if (action != null)
				{
					action.actionPerformed(new ActionEvent(iFolderSelector, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
				}
			}
			else if (command.equals("duplicate"))
			{
				// Duplicates folders when the tree holds the tracked focus; otherwise the selected
				// files, even if none are selected.
				if (folderSelectorHasFocus())
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					List urls = new ArrayList();
					for (Iterator it = nodes.iterator(); it.hasNext();)
					{
						FS_TNode n = (FS_TNode) it.next();
						urls.add(n.getURL());
					}

					BG_TURL[] oldURLs = new BG_TURL[urls.size()];
					urls.toArray(oldURLs);
					// DuplicateFolders receives the URLs as an array in selection order.
					iFolderSelector.DuplicateFolders(oldURLs);
				}
				else
				{
					Vector nodes = iFileSelector.getSelectedNodes();
					List urls = new ArrayList();
					for (Iterator it = nodes.iterator(); it.hasNext();)
					{
						FS_TNode n = (FS_TNode) it.next();
						urls.add(n.getURL());
					}

					BG_TURL[] oldURLs = new BG_TURL[urls.size()];
					urls.toArray(oldURLs);
					// DuplicateFiles receives the URLs as an array in selection order.
					iFileSelector.DuplicateFiles(oldURLs);
				}
			}
			else if (command.equals("copyfiles"))
			{
				final Action action = iFileSelector.getActionMap().get(BG_TCommandAction.COPY_ACTION);
				if (action != null)
				{
					action.actionPerformed(new ActionEvent(iFileSelector, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
				}
			}
			else if (command.equals("paste"))
			{
				final Action action = iFileSelector.getActionMap().get(BG_TCommandAction.PASTE_ACTION);
				if (action != null)
				{
					action.actionPerformed(new ActionEvent(iFileSelector, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
				}
			}
			else if (command.equals("move"))
			{
				// The file list's move entry is the FileSelectorMoveAction installed in build.
				final Action action = iFileSelector.getActionMap().get("move");
				if (action != null)
				{
					action.actionPerformed(new ActionEvent(iFileSelector, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
				}
			}
		}
}

	/**
	 * Records a delete in the undo history without allowing it to be undone or redone.
	 *
	 * Both checks return false, so an undo manager never undoes or redoes a delete.
	 */
	private static class DeleteItemEdit extends AbstractUndoableEdit
	{
		@Override
		public boolean canUndo()
		{
			return false;
		}

		@Override
		public boolean canRedo()
		{
			return false;
		}
}

	/**
	 * Undoable rename. The parent URL and both names are enough to replay it in either direction
	 * through the static renameItem.
	 */
	private static class RenameItemEdit extends AbstractUndoableEdit
	{

		private String mNewName;
		private String mOldName;
		private byte mType;
		private BG_TURL mParent;

		public RenameItemEdit(byte type, BG_TURL parent, String oldName, String newName)
		{
			mType = type;
			mParent = parent;
			mOldName = oldName;
			mNewName = newName;
		}
		@Override
		public String getPresentationName()
		{
			return Loc.translate("applications.caption.RENAME");
		}
		@Override
		public void undo() throws CannotUndoException
		{
			// super.undo() is called first so AbstractUndoableEdit throws CannotUndoException when
			// the edit is not in an undoable state, before any rename is attempted. It also flips
			// the state that makes redo possible.
			// The base call throws if the edit cannot be undone, so it runs before any side
			// effect.
			super.undo();
			rename(mType, mParent, mNewName, mOldName);
		}
		@Override
		public void redo() throws CannotRedoException
		{
			// super.redo throws CannotRedoException unless the edit was undone, so the rename runs
			// only after that check passes.
			super.redo();
			rename(mType, mParent, mOldName, mNewName);
		}
		private void rename(byte type, BG_TURL parent, String oldName, String newName)
		{
			// The rename goes through the currently active box rather than the one that recorded
			// the edit.
			// The box is looked up when the edit is undone or redone, so it can differ from the
			// box where the rename was made.
			final FS_TFileSelectorBox activeBox = getActiveFileSelectorBox();
			renameItem(activeBox, type, parent, oldName, newName);
		}
}

	/**
	 * Undoable upload: undo deletes the uploaded files from the destination folder and redo
	 * uploads the same local files again. Both use the host from BG_TResourceContainer and the
	 * window of the active box.
	 */
	private static class UploadFilesEdit extends AbstractUndoableEdit 
	{
		private BG_TURL mDestinationFolder;
		private File[] mFiles;
		
		public UploadFilesEdit(File[] aFiles, BG_TURL aDestinationFolder)
		{
			mFiles					= aFiles;
			mDestinationFolder		= aDestinationFolder;
		}
		
		@Override
		public String getPresentationName()
		{
			return Loc.translate("applications.upload");
		}
		
		@Override
		public void undo() throws CannotUndoException 
		{
			super.undo();
			try
			{
				// Each remote URL is the destination folder's child named after the local file.
				BG_TURL[] files		= new BG_TURL[mFiles.length];
				for(int i = 0; i < mFiles.length; i++)
				{
					File file		= mFiles[i];
					files[i]		= mDestinationFolder.Child(file.getName());
				}
				// The active box supplies the window that owns the delete dialog.
				Window window = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
				BG_TFileDeleter deleter = new BG_TFileDeleter(window, BG_TResourceContainer.getInstance().GetHost());
				// Deletion runs asynchronously; errors thrown while setting it up are only
				// printed, and the edit still counts as undone.
				deleter.deleteItemsAsync(files);
			}
			catch(Exception aE)
			{
				aE.printStackTrace();
			}
		}
		
		@Override
		public void redo() throws CannotRedoException 
		{
			super.redo();
			Window window = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
			BG_TFileUploader uploader = new BG_TFileUploader(window, BG_TResourceContainer.getInstance().GetHost());
			uploader.setDestinationFolder(mDestinationFolder);
			uploader.setCloseWhenDone(true);
			
			// The local files are read again at redo time, so their current content is uploaded.
			uploader.uploadFilesAsync(mFiles);
		}
	}

    // ACTIONS

    private class FileSelectorMoveAction extends AbstractAction {
        /**
         * Pastes as a move: the clipboard must hold the BG_TURL list flavor, and the listed URLs
         * go to the file list's MoveFiles. Any other clipboard content is ignored, and transfer
         * errors are printed.
         */
        public void actionPerformed( ActionEvent e ) {
            Transferable lTransferable;
            try {
                // getContents throws IllegalStateException when the system clipboard is
                // unavailable; the user then hears a beep and nothing moves.
                lTransferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents( null );
            }
            catch(java.lang.IllegalStateException ise){
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            if ( ( lTransferable != null ) &&
                     ( lTransferable.isDataFlavorSupported( FS_TTransferHandler.BG_TURL_LIST_FLAVOR ) ) ) {
                try {
                    List lFileList  =
                        ( List ) lTransferable.getTransferData( FS_TTransferHandler.BG_TURL_LIST_FLAVOR );
                    BG_TURL lURLArr[]   =   new BG_TURL[lFileList.size()];
                    lFileList.toArray( lURLArr );
                    iFileSelector.MoveFiles( lURLArr );

                } catch( Exception lEx ) {
                    lEx.printStackTrace();
                }
            }
        }
}

    private class NavigateToFolderAction extends AbstractAction {
        public void actionPerformed( ActionEvent e ) {
            // Bound to the menu shortcut key plus Up on the file list by installKeyboardActions.
            iFolderSelector.requestFocusInWindow();
        }
}

	private class NavigateToFilesAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			// Bound to the menu shortcut key plus Down on the tree by installKeyboardActions.
			iFileSelector.requestFocusInWindow();
		}
	}

    private class FileSelectorPopupMenu extends BG_TPopupMenu {
        public FileSelectorPopupMenu() {
            super();
            setAutoSelect( true );
        }
        /**
         * The menu is rebuilt from the current selection each time it is about to show, after
         * focus is requested for the list so focus-dependent commands such as rename and delete
         * pick the file selection.
         */
        protected void preShow( Component aComponent, int aX, int aY ) {
            iFileSelector.requestFocusInWindow();
            removeAll();
            createPopupMenuForFileSelector( this, iFileSelector.getSelectedNodes() );
        }
}

	private class FolderSelectorPopupMenu extends BG_TPopupMenu
	{
	    public FolderSelectorPopupMenu()
	    {
	        setAutoSelect(true);
	        setRequiresSelections(true);
	    }
	    
	    @Override
	    protected void preShow(Component aInvoker, int aX, int aY)
	    {
	    	iFolderSelector.requestFocusInWindow();
	        // The file selection is cleared so commands that prefer selected files, such as
	        // summary and properties, fall back to the tree nodes the menu was opened on.
	        iFileSelector.clearSelection();
	        removeAll();
	        createPopupMenuForFolderSelector(this, iFolderSelector.getSelectedNodes());
	    }
	}

	private class OpenContainerFolderHandler implements BG_TPathBar.LevelListener 
	{

		@Override
		public void levelClicked(BG_TPathBar.LevelEvent aLevelEvent) 
		{
			// The last level is the folder already shown, so only earlier levels navigate.
			if(aLevelEvent.getLevelIndex() == iPathBar.getLevelCount() - 1)
			{
				// The last path bar level is active and we can't select it again!
				return;
			}
			
			// A level without a URL is ignored; others are opened through selectFileByUrl, which
			// selects that folder in the tree.
			BG_TURL url	= iPathBar.getURL(aLevelEvent.getLevelIndex());
			if(url == null)
			{
				return;
			}
			
			selectFileByUrl(url);
		}
	}

    ////////////
    // METHODS
    ////////////

    ////////////////
    // Construction
    ////////////////

    private void registerAction( String aID, Action aAction ) {
        // Registered twice: the map serves getAction and GetActionForMenuItem, and the panel's
        // ActionMap lets key bindings reach the same action by id.
        iActions.put( aID, aAction );
        this.getActionMap().put( aID, aAction );
    }

    private Action getAction( String aID ) {
        // Returns null for ids createActions skipped, such as the viewer group without the viewer
        // license, explorer on a host that is not site-local, or sharejob and synchronizejob
        // without the aecloudenable flag.
        if ( iActions.containsKey( aID ) )
            return( iActions.get( aID) );
        else
            return( null );
    }

    private void build( BG_TURL aStartURL, byte aRootMode, boolean aMultiple, boolean aShowToolBar ) {
        // Assembles the panel. createActions runs first because the toolbar, key bindings and
        // menus look actions up by id. Focus, mouse, selection, paging and undo listeners are
        // attached to both selectors, the file list is placed in a card panel beside the tree, and
        // the type updater, event broker handler, preference listener and key bindings come last.
        String lHost = iProxyProvider.GetHost();
        iRootMode   =   aRootMode;
        createActions();
        JLabel lSelectorLabel = new JLabel(Loc.translate("applications.label.FILES_AND_FOLDERS_ON"));
        if (BG_TSystem.MAC_OS_X) {
            lSelectorLabel.setForeground( new Color(0x5C5C5C) );
        } else if (BG_TTheme.WINDOWS_7) {
            lSelectorLabel.setForeground( new Color(UIManager.getColor("textInactiveText").getRGB()) );
        }
        iMouseHandler = new MouseHandler();
        iFocusHandler = new FocusHandler();
        iSearchField = new BG_TSearchField();
        iSearchField.setToolTipText(Loc.translate("applications.tooltip.pattern"));
        // Predicate pipeline: edits on the scope bar reach PredicateChangeHandler, which feeds the
        // debouncer; when the debouncer fires its own predicate property, FilterChangeHandler
        // applies the scope bar predicate to the file list. iFilterChangeHandler is a field
        // initializer, so it already exists at this point.
        iScopeBar = createScopeBar( iSearchField );
        iPredicateDebouncer = new BG_TPredicateDebouncer();
        iPredicateDebouncer.addPropertyChangeListener( "predicate", iFilterChangeHandler );
        // One forwarder serves both selectors, re-firing their undoable edits to this box's own
        // UndoableEditListeners.
        ForwardUndoableEditHandler lUndoHandler =
		    new ForwardUndoableEditHandler();

        iFolderSelector =
            new FS_TFolderSelector( lHost,
									aStartURL,
									aRootMode );

        // Tree listeners: focus tracking, selection changes for treeSelectionChanged, and undo
        // forwarding.
        iFolderSelector.addFocusListener( iFocusHandler );
        iFolderSelector.addTreeSelectionListener( iTreeSelectionHandler );
        iFolderSelector.addUndoableEditListener( lUndoHandler );

        // The menu shortcut key plus Alt plus V triggers move on whichever selector has focus;
        // each selector gets its own move action.
        iFolderSelector
                .getInputMap()
                .put( KeyStroke.getKeyStroke( KeyEvent.VK_V,
                                              Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK ),
                      "move" );
        iFolderSelector.getActionMap().put( "move", new FolderSelectorMoveAction() );

        iFileSelector   =
            new FS_TFileSelector( lHost,
			                      aStartURL );
        // List listeners: focus tracking, selection through FileSelectionHandler, paging for type
        // updates and undo forwarding.
        iFileSelector.addFocusListener( iFocusHandler );
        iFileSelector.addListener( iFileSelectionHandler );
        // This page listener is added before iTypeUpdater is created further down, which is why it
        // checks for null.
        iFileSelector.addScrollPageListener( new FileScrollPageListener() );
        iFileSelector.addUndoableEditListener( lUndoHandler );
        iFileSelector
                .getInputMap()
                .put( KeyStroke.getKeyStroke( KeyEvent.VK_V,
                                              Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK ),
                      "move" );
        iFileSelector.getActionMap().put( "move", new FileSelectorMoveAction() );
        iPathBar = new FS_TPathBar();
        BG_TScrollPane lFileScrollPane = new BG_TScrollPane( iFileSelector );
        if (BG_TSystem.MAC_OS_X) {
            lFileScrollPane.setBorder( BorderFactory.createEmptyBorder() );
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            lFileScrollPane.setBorder( BorderFactory.createEmptyBorder() );
        }
        // Message shown in place of the file list when treeSelectionChanged switches to the text
        // card, which happens for a job folder other than the tree root while a job handler is
        // set.
        JTextArea lTextArea = new JTextArea( Loc.translate("fs.txt.openjob"));
        lTextArea.setEditable(false);
        lTextArea.setWrapStyleWord(true);
        lTextArea.setLineWrap(true);
        if (BG_TSystem.MAC_OS_X) {
            lTextArea.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
            lTextArea.setFont(lTextArea.getFont().deriveFont(Font.BOLD));
            lTextArea.setForeground(new Color(0x808080));
        }
        JScrollPane lTextPane = new JScrollPane( lTextArea );
        lTextPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        lTextPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
        lTextPane.setBorder( BorderFactory.createEmptyBorder() );
        JPanel lBorderPanel = new JPanel( new BorderLayout() );
        lBorderPanel.setBackground(UIManager.getColor("ScrollPane.background"));
        lBorderPanel.add( lTextPane, BorderLayout.CENTER );

        // Card f holds the file list and card t the message; treeSelectionChanged switches between
        // them by the same literals.
        iFileCardPanel = new JPanel( new CardLayout() );
        iFileCardPanel.add( lFileScrollPane, "f" );
        iFileCardPanel.add( lBorderPanel, "t" );

        // Needs both selectors, so it comes after they are built.
        installTransferHandler();
        BG_TScrollPane lFolderScrollPane = new BG_TScrollPane( iFolderSelector );
        if (BG_TSystem.MAC_OS_X) {
            lFolderScrollPane.setBorder( BorderFactory.createEmptyBorder() );
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            lFolderScrollPane.setBorder( BG_TTheme.createZeroWidthDividerBorder(4) );
        }
        JPanel lFolderPanel = new JPanel();
        lFolderPanel.setLayout( new BorderLayout() );
        lFolderPanel.add( lFolderScrollPane, BorderLayout.CENTER );

        JPanel lFileSelectorPanel = new JPanel();
        lFileSelectorPanel.setLayout( new BorderLayout() );

        lFileSelectorPanel.add( iFileCardPanel, BorderLayout.CENTER );
        lFileSelectorPanel.add( iPathBar, BorderLayout.SOUTH );
        if (BG_TSystem.MAC_OS_X) {
            iPathBar.setBorder( new CompoundBorder(
                    new MatteBorder(1, 0, 0, 0, BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR),
                    new EmptyBorder(3, 3, 3, 3)
            ) );
        } else {
            iFileCardPanel.setBorder( BG_TTheme.createTitleUnderlineBorder() );
        }

        iSplitPane = new BG_TSplitPane( JSplitPane.HORIZONTAL_SPLIT,
                                lFolderPanel,
                                lFileSelectorPanel );

        iSplitPane.setBorder( BorderFactory.createEmptyBorder() );

        iSplitPane.setContinuousLayout( true );
        iSplitPane.setPreserveDividerLocation( true );
        if (BG_TSystem.MAC_OS_X) {
            iSplitPane.setUI( new BG_TZeroWidthSplitPaneUI() );
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            iSplitPane.setUI( new BG_TZeroWidthSplitPaneUI() );
        }

        // initial divider position
        iSplitPane.setPreferredDividerLocation( 300 );

        this.setLayout( new BorderLayout() );
        // Toolbar items: null becomes a separator, an Action becomes a button, and other
        // Components are added as they are. The bar is added only if it ended up with at least one
        // component.
        if( aShowToolBar ) {
            JToolBar lToolBar = new JToolBar();
            Object lItems[] = getToolbarItems();
            for( int i = 0; i < lItems.length; i++ ) {
                Object o = lItems[i];
                if( o == null )
                    lToolBar.addSeparator();
                else if( o instanceof Action )
                    lToolBar.add( (Action) o );
                else if( o instanceof Component )
                    lToolBar.add( (Component) o );
            }
            validate();
            if ( lToolBar.getComponentCount() != 0 ) {
                this.add( lToolBar, BorderLayout.NORTH );
            }
        }

        this.add( iSplitPane, BorderLayout.CENTER );
        // Only create one mouse handler
        if( iMouseHandler == null ) {
            iMouseHandler = new MouseHandler();
        }

        // The same MouseHandler goes on both selectors; its methods tell them apart by event
        // source.
        iFileSelector.addMouseListener( iMouseHandler );
        iFolderSelector.addMouseListener( iMouseHandler );
        // Both popup menus rebuild their entries in preShow, so they reflect the selection at the
        // time they open.
        iFileSelector.setComponentPopupMenu( new FileSelectorPopupMenu() );
        iFolderSelector.setComponentPopupMenu( new FolderSelectorPopupMenu() );
        this.setBorder( null );
        iPathBar.addLevelListener( new OpenContainerFolderHandler() );
        iFileTypeUpdatedHandler = new FileUpdatedHandler();
        // The type updater works on the file list; its callbacks re-sort, re-filter or repaint the
        // list.
        iTypeUpdater = new FS_TTypeUpdater( iFileSelector, lHost );
        iTypeUpdater.addUpdaterListener( iFileTypeUpdatedHandler );
        // Auto true typing, read once from the configuration server, decides whether every
        // viewport change, such as scrolling, asks for another type pass.
        if (isAutoTrueTyping()) {
            lFileScrollPane.getViewport().addChangeListener( new ViewportChangedHandler() );
        }
        // Each settled change of the list selection asks the type updater to resolve the selected
        // nodes.
        iFileSelector.getSelectionModel().addListSelectionListener( new ListSelectionHandler() );
        // Registration failures are only printed, so the box still works without container events.
        installEventBrokerHandler();

        // listen to preference changes
        iPreferenceHandler = new PreferenceHandler();
        PL_TPreferenceModel.getInstance().addPreferenceListener( iPreferenceHandler );

        // install keyboard actions
        installKeyboardActions();
    }

    private void installKeyboardActions() {
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys work while either selector, rather
        // than the panel itself, has focus.
        InputMap lInputMap = this.getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        ActionMap lActionMap = this.getActionMap();

        // register <refresh>
        lInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "refresh");
        // The menu shortcut key is Ctrl on Windows and Command on macOS; F5 is added only on
        // Windows.
        if (BG_TSystem.WINDOWS) {
            lInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        }
        lActionMap.put("refresh", getAction("refresh"));

        // Rename is Enter on macOS and F2 elsewhere; the action itself picks the file or folder
        // selection by focus.
        if (BG_TSystem.MAC_OS_X) {
            lInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "rename" );
        } else {
            lInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "rename");
        }
        lActionMap.put( "rename", getAction( "rename" ) );

        // <navigateToFolder>
        iFileSelector
                .getInputMap()
                .put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask () ),
                      "navigateToFolder" );
        iFileSelector.getActionMap().put( "navigateToFolder", new NavigateToFolderAction() );

        // <navigateToFiles>
        iFolderSelector.getInputMap().put(
				KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask () ),
						"navigateToFiles");
        iFolderSelector.getActionMap().put( "navigateToFiles", new NavigateToFilesAction() );

        // <openFile>
        iFileSelector.getInputMap().put(
				KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask () ),
						"openFile");
        // The keystroke that moves from the tree to the list opens the selected file when pressed
        // in the list. The open action is disabled unless exactly one file is selected, and Swing
        // does not invoke disabled actions through key bindings.
        iFileSelector.getActionMap().put( "openFile", getAction( "open" ) );
    }

    /**
     * Installs a shared transfer handler on the file and folder selectors
     * to enable drag and drop.
     */
    private void installTransferHandler() {
        // One handler instance serves both selectors, so drags between tree and list go through
        // the same transfer logic; DropMode.ON drops onto the item under the pointer.
        FS_TTransferHandler lHandler = new FS_TTransferHandler();
        iFileSelector.setTransferHandler( lHandler );
        iFileSelector.setDropMode( DropMode.ON );
        iFileSelector.setDragEnabled( true );

        iFolderSelector.setTransferHandler( lHandler );
        iFolderSelector.setDropMode( DropMode.ON );
        iFolderSelector.setDragEnabled( true );
    }

    //////////
    // ACTIONS
    //////////

    private void reviewFolderActions() {

        // Sets the enabled state of the folder actions from the tree selection. The per-node tests
        // use the first node only when exactly one is selected, so with several nodes they are all
        // false. Example: two accessible folders with info leave properties, summary and delete
        // enabled, while rename, duplicate, newfolder and upload are disabled.
        Vector<FS_TNode> lSelectedNodes = iFolderSelector.getSelectedNodes();

        // fetch one selected node for use in some predicates
        FS_TNode lFirstNode = ((lSelectedNodes.size() == 1) ? lSelectedNodes.get( 0 ) : null);
        // rootmode home?
        boolean isRootModeHome = ((lFirstNode != null) && (lFirstNode.getRootMode() == 3));
        // accessible?
        boolean lNodeIsAccessible = ((lFirstNode != null) && (lFirstNode.isAccessible()));
        // getproperty works?
        boolean lPropertyAPISupported = ((lFirstNode != null) && (lFirstNode.getInfo() != null));
        // folder?
        boolean lSelectionIsFolder = ((lFirstNode != null) && "folder".equalsIgnoreCase( lFirstNode.getType() ));
        // hot folder?
        boolean lSelectionIsHotFolder =
            ((lFirstNode != null) && "hotfolder".equalsIgnoreCase( lFirstNode.getType() ));
        // job folder?
        boolean lSelectionIsJobFolder =
            ((lFirstNode != null) && "jobfolder".equalsIgnoreCase( lFirstNode.getType() ));

        // job folder list?
        ArrayList<BG_TURL> lAppURLList     = new ArrayList<BG_TURL>();
        // Collects URLs only when every selected node is a job folder; any other node clears the
        // list. An empty result, including one from an empty selection, becomes null.
        for( FS_TNode lFileNode : lSelectedNodes ) {
            if( !"jobfolder".equalsIgnoreCase( lFileNode.getType() ) ){
                lAppURLList.clear();
                break;
            }
            lAppURLList.add( lFileNode.getURL() );
        }
        if( lAppURLList.isEmpty() ) lAppURLList = null;
        // check for at least one node which is not accessible
        boolean lHasNotAccessibleNode = false;
        for (FS_TNode lSelNode : lSelectedNodes) {
            if (!lSelNode.isAccessible()) {
                lHasNotAccessibleNode = true;
                break;
            }
        }
        // check for at least one node which has no info
        boolean lHasNodeWithoutPermissions = false;
        // A node without info cannot be checked for permissions, so a single such node disables
        // delete.
        for (FS_TNode lSelNode : lSelectedNodes) {
            if (lSelNode.getInfo() == null) {
                lHasNodeWithoutPermissions = true;
                break;
            }
        }
        if ( iJobHandler != null ) {
            // UpdateJobMenu receives null unless the selection consists only of job folders.
            iJobHandler.UpdateJobMenu( lAppURLList );
        }

        getAction( "properties" ).setEnabled( !isRootModeHome && !lSelectedNodes.isEmpty() );
        // summary needs more than one selected node; properties needs at least one.
        getAction( "summary" ).setEnabled( !isRootModeHome && lSelectedNodes.size() > 1 );

        getAction( "resethotfolder" )
                .setEnabled( !isRootModeHome && (iHFHandler != null) && lSelectionIsHotFolder );

        getAction( "2hf" )
                .setEnabled( !isRootModeHome && (iHFHandler != null) && lSelectionIsFolder );

        getAction( "jwebspace" ).setEnabled( !isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder );
        getAction( "newfolder" ).setEnabled( !isRootModeHome && (lSelectedNodes.size() == 1) );
        // rename and duplicate need one accessible node with info that is neither a job folder nor
        // a hot folder.
        getAction( "rename" ).setEnabled( !isRootModeHome && lNodeIsAccessible && lPropertyAPISupported &&
                !lSelectionIsJobFolder && !lSelectionIsHotFolder );
        getAction( "duplicate" ).setEnabled( !isRootModeHome && lNodeIsAccessible && lPropertyAPISupported &&
                !lSelectionIsJobFolder && !lSelectionIsHotFolder );
        // open and saveToDownloadsFolder apply to files, so a tree selection change turns them
        // off; FileSelectionHandler turns them back on for a file selection.
        getAction( "open" ).setEnabled( false );
        getAction( "saveToDownloadsFolder" ).setEnabled( false );
        // Both upload commands need exactly one tree node.
        getAction( "upload" ).setEnabled( !isRootModeHome && (lSelectedNodes.size() == 1) );
        getAction( "uploadfromftp" ).setEnabled( !isRootModeHome && (lSelectedNodes.size() == 1) );
        getAction( "exportjob" ).setEnabled( !isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder );
        getAction( "movejob" ).setEnabled( !isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder );
        getAction( "delete" ).setEnabled( !isRootModeHome && !lSelectedNodes.isEmpty() && !lHasNotAccessibleNode && !lHasNodeWithoutPermissions);
        // iRemoveJobAction is held in a field rather than in the action map, so it is enabled
        // directly.
        iRemoveJobAction.setEnabled( !isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder );

        // sharejob and synchronizejob exist only when createActions saw the aecloudenable flag,
        // hence the null checks; the flag is checked again here.
        Action lSynchronizeAction = getAction( "synchronizejob" );
        if ( lSynchronizeAction != null ) {
            lSynchronizeAction.setEnabled(!isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder &&
                                                  BG_TPerm.FlexInfo( "aecloudenable" ));
        }

        Action lShareJobAction = getAction( "sharejob" );
        if ( lShareJobAction != null ) {
            lShareJobAction.setEnabled(!isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder &&
                                               BG_TPerm.FlexInfo( "aecloudenable" ));
        }

        // explorer is registered only on a site-local server host, hence the null check.
        Action lExplorerAction = getAction( "explorer" );
        if (lExplorerAction != null) {
            lExplorerAction.setEnabled(!isRootModeHome && lNodeIsAccessible && BGUtilities.isSiteLocalServerHost());
        }

        // The viewer group exists only with the viewer license. The file-level entries are turned
        // off on a tree change, while autoviewfiles and cleanviewfiles need exactly one tree node.
        if( HasViewerLicense() ){
            getAction( "cleanview1F" ).setEnabled( false );
            getAction( "viewerframe" ).setEnabled( false );
            getAction( "compare" ).setEnabled( false );

            getAction( "useSelectionForCompare" ).setEnabled( false );
            getAction( "autoviewfiles" ).setEnabled( lSelectedNodes.size() == 1 );
            getAction( "cleanviewfiles" ).setEnabled( lSelectedNodes.size() == 1 );
        }

        // The open-with menu applies to files and is re-enabled by FileSelectionHandler.
        iOpenWithMenu.setEnabled( false );
    }

	private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent inEvent)
		{
			// The new property value is expected to be a predicate; the debouncer decides when it
			// is applied.
			// Changes go through the debouncer instead of straight to the file selector.
			iPredicateDebouncer.setPredicate((BG_IPredicate) inEvent.getNewValue());
		}
}

	/**
	 * Listens to the debouncer's predicate property. The event value is not read; the predicate
	 * currently on the scope bar is applied.
	 */
	private class FilterChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent inEvent)
		{
			// The scope bar predicate is applied to the file list first, and only then is the type
			// updater reconfigured.
			// Applies the scope bar predicate at once and reconfigures the type updater for it.
			iFileSelector.setPredicate(iScopeBar.getPredicate());
			// configureFileTypeUpdater reads the same scope bar predicate to decide how far the
			// type updater reaches.
			configureFileTypeUpdater();
		}
}
	
	
	private class FileUpdatedHandler implements FS_TTypeUpdater.UpdaterListener {
	   public void typesUpdated(FS_TTypeUpdater.UpdaterEvent aEvent) {
			// typesUpdated re-sorts only for sort criterium 1. With another criterium and an
			// active scope predicate the nodes are re-filtered, and otherwise a repaint suffices.
			// Example: sorted by criterium 2 with a Type filter set, updateNodes runs instead of
			// sortBy.
			FS_TDataModel model = (FS_TDataModel) iFileSelector.getModel();
			
			// resort the list when it is sorted on criterium 1
	        if (model.getCriterium() == 1) {
	            model.sortBy(model.getCriterium(), model.getInverted());
	        } else if (iScopeBar != null && iScopeBar.getPredicate() != null) {
				iFileSelector.updateNodes();
			} else {
			    // if not we can live with a simple repaint
	            repaint();
	        }
		}
	   
	    public void fileInfoUpdated(FS_TTypeUpdater.UpdaterEvent aEvent) {
	    	// fileInfoUpdated re-sorts for every criterium except 0; the other cases match
	    	// typesUpdated.
	    	FS_TDataModel model = (FS_TDataModel) iFileSelector.getModel();
	    	
	    	//the sorting likely changed
	        if (model.getCriterium() != 0) {
	            model.sortBy(model.getCriterium(), model.getInverted());
	        } else if (iScopeBar != null && iScopeBar.getPredicate() != null) {
				iFileSelector.updateNodes();
			} else {
			    // if not we can live with a simple repaint
	            repaint();
	        }
	    }
	}

	/**
	 * Gives the open-with and edit-with menus access to the file list selection. The constructor
	 * creates one instance before build, so createActions can hand it to the open-with menu.
	 */
	private class MenuFileSelector implements BG_TOpenWithMenu.BG_IFileSelector, BG_TEditWithMenu.BG_IFileSelector
	{
		/**
		 * Returns null, not an empty array, when nothing is selected.
		 *
		 * Returns null, not an empty array, when no file node is selected.
		 */
		public BG_TURL[] GetFiles()
		{
			BG_TURL[] urls = null;
			Vector vcEntries = iFileSelector.getSelectedNodes();

			if(vcEntries != null && !vcEntries.isEmpty())
			{
				urls = new BG_TURL[vcEntries.size()];
				Iterator itEntries = vcEntries.iterator();
				int index = 0;

				while(itEntries.hasNext())
				{
					FS_TNode nEntry = (FS_TNode)itEntries.next();
					urls[index++] = nEntry.getURL();
				}
			}

			return urls;
		}
}
	
	/**
	 * Background job behind properties and summary. It snapshots the nodes and their types, shows
	 * the info dialogs, then checks whether any type changed. It runs on a daemon thread started
	 * by showInfoDialogLater or showSummaryDialogLater and switches the busy state through the
	 * event thread.
	 */
	private class InfoDialogShower implements Runnable {
	
		private boolean iSummary = false;
		private FS_TNode[] iSelectedNodes;
		private String[] iTypes;
		
		
		/**
		 * Copies the selection into an array so later selection changes do not alter what this run
		 * shows, and records each node's type for the comparison after the dialogs.
		 */
		public InfoDialogShower(Vector<FS_TNode> aSelectedNodes, boolean aSummary) {
			iSummary = aSummary;
			iSelectedNodes = new FS_TNode[aSelectedNodes.size()];
			aSelectedNodes.copyInto(iSelectedNodes);
			iTypes = Nod2Types(iSelectedNodes);
		}
		
		public void run() {
			
			ShowBusy(FS_TFileSelectorBox.this,true);
			
			try {
			
				// The data provider and delegate are created per run; a failure getting the CMS or
				// CFS proxy sends control to the catch below.
				FS_TFileInfoDataProvider prov = new FS_TFileInfoDataProvider(GetFileServerProxy(),
																			 getCMSProxy());
				FS_TFileInfoDelegate del = new FS_TFileInfoDelegate(getCFSProxy());
				
				FI_TData fiData = null;
				FI_TSumData sumData = null;
				// Dialog choice by count and mode. One node: a summary when summary was asked,
				// otherwise a single info dialog. Summary, or more than 20 nodes: one summary,
				// with a warning first when it was not asked for. 11 to 20 nodes: one array call.
				// 2 to 10 nodes: one dialog per node. Example: 15 nodes from properties get the
				// array call; 25 get the warning and a summary.
				if (iSelectedNodes.length == 1) {
				    if (iSummary) {
				    	BG_TURL[] urls = new BG_TURL[iSelectedNodes.length];
				    	for (int i = 0 ; i < iSelectedNodes.length ; i++)
				    		urls[i] = iSelectedNodes[i].getURL();
				    	sumData = new FI_TSumData(urls, prov);
				    	FI_TDialog.ShowInfo(FS_TFileSelectorBox.this,sumData,del,true,
				    					    Loc.translate("applications.fileselector.infodlg.Summary"));
				    } else {
				    	fiData = new FI_TData(iSelectedNodes[0].getURL(), prov);
				    	FI_TDialog.ShowInfo(FS_TFileSelectorBox.this,fiData,del,true);
				    }
				} else if (iSummary || iSelectedNodes.length > 20) {
					//Warn the user that a lot of files were selected
					if (!iSummary) {
						Msg.warning(FS_TFileSelectorBox.this, Loc.translate("fs.info.LOTSOFFILEINFO"));
					}

					//Show one summary instead of a dialog for each file
					BG_TURL[] urls = new BG_TURL[iSelectedNodes.length];
					for (int i = 0 ; i < iSelectedNodes.length ; i++)
				    		urls[i] = iSelectedNodes[i].getURL();
					sumData = new FI_TSumData(urls, prov);
					FI_TDialog.ShowInfo(FS_TFileSelectorBox.this, sumData, del, true,
				    					Loc.translate("applications.fileselector.infodlg.Summary"));
					
				} else if (iSelectedNodes.length > 10) {
					FI_TData[] data = new FI_TData[iSelectedNodes.length];
					for (int i = 0 ; i < iSelectedNodes.length ; i++) {
						data[i] = new FI_TData(iSelectedNodes[i].getURL(), prov);
					}
					FI_TDialog.showInfo(FS_TFileSelectorBox.this, data, del, true);
				} else {
					for (int i = 0 ; i < iSelectedNodes.length ; i++) {
						fiData = new FI_TData(iSelectedNodes[i].getURL(), prov);
						FI_TDialog.ShowInfo(FS_TFileSelectorBox.this,fiData,del,true);
					}
				}
				iFileSelector.repaint();
				
				// Types are read again and compared with the snapshot index by index; the first
				// difference stops the loop.
				String[] reloadTypes = Nod2Types(iSelectedNodes);
				boolean typeChanged = false;
				for (int t = 0 ; !typeChanged && t < iTypes.length ; t++) {
					if (!iTypes[t].equals(reloadTypes[t]))
						typeChanged = true;
				}
				
				// A changed type matters only for nodes still selected. Each currently selected
				// node is looked up in the snapshot by identity, and a change on any of them makes
				// the model fire a selection change. Example: snapshot a:pdf, b:eps and afterwards
				// a:tiff, b:eps; with only b still selected nothing fires, with a selected the
				// event fires.
				if (typeChanged) {
					//tell the file selector that the type of a still selected node has changed
					Vector<FS_TNode> selectedNodes = iFileSelector.getSelectedNodes();
					FS_TNode[] currentSelectedNodes = new FS_TNode[selectedNodes.size()];
					selectedNodes.copyInto(currentSelectedNodes);
					boolean typeStillChanged = false;
					for (int n = 0 ; !typeStillChanged && n < currentSelectedNodes.length ; n++) {
						int t = -1;
						for (int s = 0 ; t < 0 && s < iSelectedNodes.length ; s++) {
							if (currentSelectedNodes[n] == iSelectedNodes[s])
								t = s;
						}
						if (t >= 0 && !iTypes[t].equals(reloadTypes[t]))
							typeStillChanged = true;
					}
					if (typeStillChanged) {
						((FS_TDataModel) iFileSelector.getModel()).fireSelectionChanged(selectedNodes,false);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				final String msg = ex.getMessage();
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						  public void run() {
							  Msg.error(FS_TFileSelectorBox.this, Loc.translate("fs.err.FILEINFO", msg));
						  }});
				} catch (InterruptedException e) {/*exit*/
				} catch (InvocationTargetException e) {/*exit*/}
			} finally {
				// finally clears the busy state even after errors.
				ShowBusy(FS_TFileSelectorBox.this,false);
			}
		}
		
		/**
		 * Busy on and off are switched on the event thread and waited for, so the busy state is
		 * set before the work starts and cleared before the thread ends. invokeAndWait throws when
		 * called from the event thread, so this works only from the worker thread.
		 */
		private void ShowBusy(final Component inComponent, boolean aOnOff) {
			try {
				if (aOnOff) {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							BGUtilities.setGlobalBusyOn(inComponent);
						}
					});
				} else {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							BGUtilities.setGlobalBusyOff(inComponent);
						}
					});
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			} catch (InvocationTargetException ie) {
				ie.printStackTrace();
			}
		}
		
		/**
		 * Returns one type per node in the same order, for the before and after comparison.
		 */
		private String[] Nod2Types(FS_TNode[] aNodes) {
			String[] theRet = new String[aNodes.length];
			for (int i = 0 ; i < aNodes.length ; i++ )
				theRet[i] = aNodes[i].getType();
			return theRet;
		}
		
	}
	
	/**
	 * Modal prompt for a folder name. getNewFolderName shows it, blocks until it closes and
	 * returns the text confirmed with yes, or null after cancel or when the window is closed
	 * without either.
	 */
	private static class NewFolderDialog extends BG_TOptionDialog {

		private String	     iName;
		private BG_TTextField	iNewFolder;

		public NewFolderDialog(Window theFrame, BG_TURL theURL) {
			super(theFrame);
			setModal(true);
			setTitle(Loc.translate("applications.genchooser.newfolder"));
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			build(theURL);
		}

		public NewFolderDialog(BG_TURL theURL) {
			// The cast to JFrame selects one constructor overload for a null owner.
			super((JFrame) null);
			setModal(true);
			setTitle(Loc.translate("applications.genchooser.newfolder"));
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			build(theURL);
		}

		public String getNewFolderName() {
			
			// Packed and centred on the screen each time it is shown.
			pack();
			setLocationRelativeTo(null);
			
			this.setVisible(true);
			return iName;
		}

		public void yes() {
			// iName is set before super.yes, so it already holds the text when getNewFolderName's
			// setVisible returns.
			iName = iNewFolder.getText();
			super.yes();
		}

		public void cancel() {
			iName = null;
			super.cancel();
		}

		/**
		 * Grid layout: row 0 holds the name label and the field, which takes the spare width. Rows
		 * 1 and 2 span both columns with the current-folder label and the parent URL; insets.left
		 * goes back to 0 for them and insets.top adds a 5 pixel gap.
		 */
		private void build(BG_TURL theURL) {

			iNewFolder = new BG_TTextField();
			iNewFolder.setColumns(30);
			JLabel lhs0 = new JLabel(Loc.translate("applications.genchooser.currentfolder"));
			JLabel rhs0 = new JLabel(theURL.toString2());

			JLabel lhs1 = new JLabel(Loc.translate("applications.genchooser.name"));

			JPanel lhs = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.WEST;
			lhs.add(lhs1, gbc);

			gbc.gridx++;
			gbc.weightx = 1;
			gbc.insets.left = 5;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			lhs.add(iNewFolder, gbc);

			gbc.gridy++;
			gbc.gridx = 0;
			gbc.weightx = 0;
			gbc.gridwidth = 2;
			gbc.insets.top = 5;
			gbc.insets.left = 0;
			lhs.add(lhs0, gbc);

			gbc.gridy++;
			lhs.add(rhs0, gbc);

			this.setContent(lhs);
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			setDefaultButton(getYesButton());
			setDefaultCancelButton(getCancelButton());
			
			// Doesn't make sense to resize this panel
			setResizable(false);
		}
	}
	
	
	/**
	 * Progress dialog whose PerformAction deletes nodes through the file server proxy. Every
	 * message is posted with invokeAndWait, which Swing refuses on the event dispatch thread, so
	 * PerformAction works only on a worker thread.
	 */
	private class DeleteFilesDialog extends BG_TTimeConsumingAcDialog<FS_TNode> {
		
		public DeleteFilesDialog(Window theDialog, String theTitle) {
			super(theDialog, theTitle);
			// Progress is indeterminate; the server call below deletes all URLs in one request and
			// reports only at the end.
			this.SetIndeterminate();
		}
		
		@Override
		public void Cancel() {
			//FIXME cannot cancel deletion for the moment
		}
		
		@Override
		public void PerformAction(List<FS_TNode> aNodes) {
			FS_TProxy proxy = GetFileServerProxy();
			if (proxy == null) return;
				
			// Above 10 nodes, remove events are switched off for the bulk delete and the file list
			// is refreshed once at the end instead; the value SetIgnoreRemoves returns is passed
			// back to it afterwards. Example: deleting 12 files triggers one refresh rather than
			// 12 remove updates.
			boolean will_get_delete_events = true;
			boolean delete_events_done = false;
			
			//ignore remove events in bulk mode, the file view is refreshed afterwards
			if (aNodes.size() > 10) {
				will_get_delete_events = false;
				if (iFolderEventHandler != null)
					delete_events_done = iFolderEventHandler.SetIgnoreRemoves(true);
			}
	
			List<BG_TURL> urls = new ArrayList<BG_TURL>(aNodes.size());
			for (FS_TNode node : aNodes) {
				// Null entries are skipped; if none remain, the method returns before calling the
				// server.
				if (node == null) continue;
				urls.add(node.getURL());
			}
			if (urls.isEmpty()) {
				return;
			}
			
			int succeeded = 0;
			try {
				BG_TURL[] urlsa = new BG_TURL[urls.size()];
				urls.toArray(urlsa);
				// DeleteFiles returns one flag per URL in array order, and failures are collected
				// by file name. Fewer than 5 failures show one error each, 5 or more a single
				// message with the count. Example: 3 failures give 3 dialogs, 7 failures one
				// message carrying 7.
				boolean[] results = proxy.DeleteFiles(urlsa);
				List<String> failed_to_delete = null;
				for (int q = 0 ; q < results.length ; q++) {
					if (results[q])
						succeeded++;
					else {
						if (failed_to_delete == null)
							failed_to_delete = new ArrayList<String>(10);
						failed_to_delete.add(urlsa[q].FileName());
					}
				}
				if (failed_to_delete != null) {
					if (failed_to_delete.size() < 5) {
						for (int q = 0 ; q < failed_to_delete.size() ; q++) {
							final String error = failed_to_delete.get(q);
							try {
								SwingUtilities.invokeAndWait(
										  new Runnable() {
											  public void run() {
												  Msg.error(DeleteFilesDialog.this, Loc.translate("fs.info.couldnotdeletefile", error));
											  }
										  });
							} catch (Exception ie) {ie.printStackTrace();}
						}
					} else {
						final int count = failed_to_delete.size();
						try {
							SwingUtilities.invokeAndWait(
									  new Runnable() {
										  public void run() {
											  Msg.error(DeleteFilesDialog.this, Loc.translate("fs.err.bulkdel", ""+count));
										  }
									  });
						} catch (Exception ie) {ie.printStackTrace();}
					}
				}
			} catch (final BG_EUARException accessex) {
				// Access-right failures are caught before the general case and shown with the
				// dedicated access message.
				accessex.printStackTrace();
				try {
					SwingUtilities.invokeAndWait(
							  new Runnable() {
								  public void run() {
									  BG_EUARException.Msg(DeleteFilesDialog.this, accessex);
								  }
							  });
				} catch (Exception ie) {ie.printStackTrace();}
			} catch (final Exception ex) {
				ex.printStackTrace();
				try {
					SwingUtilities.invokeAndWait(
							  new Runnable() {
								  public void run() {
									  Msg.error(DeleteFilesDialog.this, ex.getMessage());
								  }
							  });
				} catch (Exception ie) {ie.printStackTrace();}
			}
			
			//refresh the file view with invokeAndWait before the remove
			//event handling is restored
			if (!will_get_delete_events) {
				// The refresh is skipped when nothing was deleted; in every bulk case the
				// remove-event setting is handed back in finally.
				try {
					if (succeeded > 0) {
						SwingUtilities.invokeAndWait(
								  new Runnable() {
									  public void run() {
										  iFileSelector.refresh();
									  }});
					}
				} catch (Exception ie) {ie.printStackTrace();}
				finally {
					if (iFolderEventHandler != null)
						iFolderEventHandler.SetIgnoreRemoves(delete_events_done);
				}
			}
		}
	}
	
	/**
	 * Receives event broker events. Container add and remove rebuild the tree with hardRefresh and
	 * restore the previous selection path; a status change updates one node's accessibility. All
	 * tree work is posted with invokeLater so it runs on the event thread, and none of it runs
	 * while the tree shows its root.
	 */
	private class EventBrokerHandler implements EB_IHandler {
		
		public void HandleEvent(Hashtable<?, ?> aEvent) {
			// Only Containerserver events with a String Operation are handled; others are ignored.
			if ("Containerserver".equals(aEvent.get("Type"))) {
				Object operation = aEvent.get("Operation");
				if (operation instanceof String) {
					if ("AddJobContainer".equals(operation)) {
						// create folder node maybe for job container
						SwingUtilities.invokeLater(
									new Runnable() {
										public void run() {
											// do not refresh the folder tree if the root is visible
											if (!iFolderSelector.isRootVisible()) {
												TreePath lastSelection = iFolderSelector.getSelectionPath();
												// The path captured before hardRefresh is set again
												// afterwards, so the selection survives the rebuild.
												iFolderSelector.hardRefresh();
												iFolderSelector.setSelectionPath(lastSelection);
											}
										}
									});
					} else if ("RemoveJobContainer".equals(operation)) {
						// remove folder node from for job container
						SwingUtilities.invokeLater(
									new Runnable() {
										public void run() {
											// do not refresh the folder tree if the root is visible
											if (!iFolderSelector.isRootVisible()) {
												TreePath lastSelection = iFolderSelector.getSelectionPath();
												iFolderSelector.hardRefresh();
												iFolderSelector.setSelectionPath(lastSelection);
											}
										}
									});
					} else if ("JobContainerStatusChanged".equals(operation)) {
						// update node for status
						SwingUtilities.invokeLater(
									new Runnable() {
										public void run() {
											// do not update the folder tree if the root is visible
											if (!iFolderSelector.isRootVisible()) {
												// The event carries a Container table with the URL
												// and a status string. Status ACC marks the node
												// accessible and any other value inaccessible; the
												// node is updated only if the model already has one
												// for that URL.
												Hashtable<?, ?> containerInfo = (Hashtable<?, ?>) aEvent.get("Container");
												BG_TURL url = (BG_TURL) containerInfo.get("URL");
												boolean accessible = ((String) containerInfo.get("status")).equals("ACC");
												FS_TTreeModel model = (FS_TTreeModel) iFolderSelector.getModel();
												FS_TNode fsNode = model.GetNodeForURL(url);
												if (fsNode != null) {
													fsNode.setAccessible(accessible);
													model.folderUpdated(url, null);
												}
											}
										}
									});
					}
				}
			}
		}
	}

	/**
	 * Checked at call time by most viewer paths, while createActions registers the viewer actions
	 * only if it held when the box was built.
	 */
	public static boolean HasViewerLicense()
	{
		return (BG_TPerm.FlexInfo("flbstviewer"));
	}

	private static boolean HasFtpLicense()
	{
		return (BG_TPerm.FlexInfo("flftpdownl"));
	}

	/**
	 * Gate for SetHFHandler.
	 */
	private static boolean HasHFLicense()
	{
		return (BG_TPerm.FlexInfo("flhotfolders"));
	}

	/**
	 * Access right checked before uploads; without it the upload commands show an access error.
	 */
	private static boolean HasFilesManageUAR()
	{
		return (BG_TPerm.UAR("files.manage"));
	}

	/**
	 * Card names and focus values matching the literals used in build, treeSelectionChanged and
	 * FocusHandler.
	 */
	private static final String CARD_FILES = "f";
	private static final String CARD_TEXT = "t";

	private static final byte FOCUS_FILES = 1;
	private static final byte FOCUS_FOLDERS = 2;
	private static final byte FOCUS_NONE = 3;

	/**
	 * Command ids equal to the literals used in createActions and actionPerformed;
	 * GetActionForMenuItem compares against these.
	 */
	private static final String sAcResetHF = "resethotfolder";
	private static final String sAcProperties = "properties";
	private static final String sAcSummary = "summary";
	private static final String sAcExplorer = "explorer";
	private static final String sAcNewFolder = "newfolder";
	private static final String sAcUpload = "upload";
	private static final String sAcUpload2 = "uploadfromftp";
	private static final String sAcRestoreData = "restoredata";
	private static final String sAc2HF = "2hf";
	private static final String sAcChangeFT = "changefiletype";
	private static final String sAcDelete = "delete";
	private static final String sAcRename = "rename";
	private static final String sAcOpen = "open";
	private static final String sAcSaveToDownloadsFolder = "saveToDownloadsFolder";
	private static final String sAcRefresh = "refresh";
	private static final String sAcJobWebSpace = "jwebspace";
	private static final String sAcOpenJob = "openjob";
	private static final String sAcNewJob = "newjob";
	private static final String sAcRestore = "restore";
	private static final String sAcExportJob = "exportjob";
	private static final String sAcRemoveJob = "removejob";
	private static final String sAcSharing = "sharejob";
	private static final String sAcSynchronizeJob = "synchronizejob";
	private static final String sAcImportJob = "importjob";
	private static final String sAcMoveJob = "movejob";
	/**
	 * viewer is not registered as an action; GetActionForMenuItem maps it to viewerframe.
	 */
	private static final String sAcViewer = "viewer";
	private static final String sAcCleanViewFiles = "cleanviewfiles";
	private static final String sAcCleanViewFiles1F = "cleanview1F";
	private static final String sAcAutomaticViewFiles = "autoviewfiles";
	private static final String sAcClose = "close";
	private static final String sAcDuplicate = "duplicate";
	private static final String sAcCopyFiles = "copyfiles";
	private static final String sAcCopyFolders = "copyfolders";
	private static final String sAcPaste = "paste";
	private static final String sAcMove = "move";
	private static final String sAcCompare = "compare";
	private static final String sAcUseSelectionForCompare = "useSelectionForCompare";

	/**
	 * Public id of the viewer action; getAction returns null for it without the viewer license.
	 */
	public static final String sAcViewerFrame = "viewerframe";

	/**
	 * Name of the bound property that updateStatus fires, where the same string is written as a
	 * literal.
	 */
	public static final String PROPNAME_STATUS = "status";

	private static final String FILE_TYPE_NEW_LOCALIZED;

	/**
	 * The fileselector database is added before the first translate, so the localized type for new
	 * files is resolved from it once, when the class loads. filesUpdated stamps this string on
	 * placeholder nodes.
	 */
	static
	{
		Loc.addDatabase("fileselector");
		FILE_TYPE_NEW_LOCALIZED = Loc.translate("appl.filtyp.NEW");
	}

	// keeps track of active file selector box
	private static FS_TFileSelectorBox sActiveFileSelectorBox;

    // ------------------------------------------------------------------------
    //
    // Fields
    //
    // UI CONTAINERS
    ////////////
    // INSTANCE
    ////////////
	// Swing components	
	private FS_TFolderSelector iFolderSelector;
	/**
	 * Set in build and nulled by BGFree together with iFolderSelector; most methods reach one of
	 * them.
	 */
	private FS_TFileSelector iFileSelector;
	private BG_TSplitPane iSplitPane;
	private JPanel iFileCardPanel;
	private FS_TPathBar iPathBar;
	private BG_TSearchField iSearchField;
	/**
	 * Used by createScopeBar when set; setScopeBarFactory stores it and rebuilds the scope bar.
	 */
	private FS_IScopeBarFactory iScopeBarFactory;
	private BG_TScopeBar iScopeBar;
    // DRIVER
	private BG_TPredicateDebouncer iPredicateDebouncer;
    /**
     * Mode 2 suppresses both popup menus entirely.
     */
    // MISC
	private byte iRootMode;
	/**
	 * Action id to action, filled by createActions; ids whose registration depends on a license,
	 * the host or a flag may be absent.
	 */
	private Map<String, Action> iActions;
	private MouseHandler iMouseHandler;
	private FocusHandler iFocusHandler;
	private MenuFileSelector iMenuFileSelector;
	/**
	 * Built once by getToolbarItems and shared between callers.
	 */
	private Object[] iToolbarItems;

    // CALLBACKS
	private FileSelectionHandler iFileSelectionHandler = new FileSelectionHandler();
	private TreeSelectionHandler iTreeSelectionHandler = new TreeSelectionHandler();

	// misc
	private FS_IHFHandler iHFHandler;
	/**
	 * Optional handlers: each unlocks its own menu entries and commands, and null turns them off.
	 */
	private FS_IJobHandler iJobHandler;
	private FS_IFileHandler iFileHandler;
	private FS_IViewerHandler iViewerHandler;

	/**
	 * Provider the folder event handler is registered with; BGFree unregisters from it.
	 */
	private FS_TFolderEventProvider iProvider;

	private PredicateChangeHandler iPredicateChangeHandler = new PredicateChangeHandler();
	private FilterChangeHandler iFilterChangeHandler = new FilterChangeHandler();

	/**
	 * Source of host name, proxies and resources, given to the constructor.
	 */
	private PL_TProxyProvider iProxyProvider;
	/**
	 * Filled lazily by GetFileServerProxy unless SetFileServerProxy set it first.
	 */
	private FS_TProxy iFileServerProxy;
	private J_TProxy iJobServerProxy;

	/**
	 * Holds only FS_IListener entries; undo and popup listeners live in the inherited listenerList
	 * instead. BGFree sets it to null.
	 */
	private EventListenerList iListenerList = new EventListenerList();

	/**
	 * Event broker handler, kept so uninstallEventBrokerHandler can remove it.
	 */
	private EventBrokerHandler iHandler;

	private FileSelectorAction iRemoveJobAction;
	/**
	 * Open-with submenu, created once in createActions and enabled by the selection handlers.
	 */
	private BG_TOpenWithMenu iOpenWithMenu;

	/**
	 * Created by SetFolderEventProvider and null until then, which is why the delete and
	 * new-folder paths check it.
	 */
	private FolderEventHandler iFolderEventHandler;

	/**
	 * When false, viewing and comparing from the file list are turned off; set through
	 * SetAcViewerEnableable.
	 */
	private boolean iAcViewerEnableable = true;

	/**
	 * Optional observer told about double clicks and column clicks in the file list instead of the
	 * built-in open and view.
	 */
	private Observer iFileDoubleClickObserver;

	/**
	 * Listeners for focus moves inside the box, including those between tree and list.
	 */
	private Vector<FocusListener> iInternalFocusListeners = new Vector<>();

	/**
	 * Last status text, passed as the old value when updateStatus fires its property change.
	 */
	private String iStatus = "";

    // SCRAPING
	private FS_TTypeUpdater iTypeUpdater;
	private FileUpdatedHandler iFileTypeUpdatedHandler;

	/**
	 * null until isAutoTrueTyping has read the configuration; afterwards TRUE or FALSE for the
	 * life of the box.
	 */
	private Boolean iAutoTrueTyping;

    // PREFERENCES
	private PreferenceHandler iPreferenceHandler;

	/**
	 * Held softly, so the map can be collected under memory pressure; get() may return null at any
	 * time.
	 */
	// cache for locally sorted folder listings
	private SoftReference<HashMap<BG_TURL, FS_TNode>> iCachedFolderListings;

	/**
	 * inFirstFlag reaches build as aMultiple and inSecondFlag as aShowToolBar. The listing cache
	 * and the menu file selector are set up before build, because createActions hands
	 * iMenuFileSelector to the open-with menu.
	 */
	public FS_TFileSelectorBox(PL_TProxyProvider inProxyProvider, BG_TURL inRootURL, byte inRootMode, boolean inFirstFlag, boolean inSecondFlag)
	{
		this.iProxyProvider = inProxyProvider;
		iCachedFolderListings = new SoftReference<>(new HashMap<>());
		iMenuFileSelector = new MenuFileSelector();
		build(inRootURL, inRootMode, inFirstFlag, inSecondFlag);
	}

	public void SetTrueTyping(boolean inEnable)
	{
		// Forwards straight to the file list.
		iFileSelector.SetTrueTyping(inEnable);
	}

	/**
	* Sets the Hot Folder handler for this FileSelectorBox.
	*    Needed to handle the Hot Folder specific actions.
	*/
	public void SetHFHandler(FS_IHFHandler inHandler)
	{
		// Without the hot folder license the handler is dropped and a line is printed; hot folder
		// commands stay unavailable because they test iHFHandler.
		if(HasHFLicense())
			this.iHFHandler = inHandler;
		else
			System.out.println("FS_IHandler not accepted: no HF license");
	}

	/**
	* Sets the Viewer handler for this FileSelectorBox.
	* Only accepted if a viewer license is available.
	*    Needed to handle the viewing specific actions.
	*/
	public void SetViewerHandler(FS_IViewerHandler inHandler)
	{
		// Without the viewer license nothing is stored or forwarded; otherwise the handler also
		// goes to the file list and the type updater.
		if(HasViewerLicense())
		{
			this.iViewerHandler = inHandler;
			iFileSelector.SetViewerHandler(iViewerHandler);

			if(iTypeUpdater != null)
				iTypeUpdater.setViewerHandler(iViewerHandler);
		}
	}

	public void SetAcViewerEnableable(boolean b)
	{
		iAcViewerEnableable = b;
	}

	/**
	* Sets the Job handler for this FileSelectorBox.
	*    Needed to handle the Job specific actions.
	*/
	public void SetJobHandler(FS_IJobHandler inHandler)
	{
		this.iJobHandler = inHandler;
		// Also calls AllowJobBrowsing(false) on the tree on every call, including when the handler
		// is null.
		iFolderSelector.AllowJobBrowsing(false);
	}

	/**
	* Sets the File handler for this FileSelectorBox.
	*/
	public void setFileHandler(FS_IFileHandler inHandler)
	{
		this.iFileHandler = inHandler;
	}

	// registers the folder event handler with the given provider
	public void SetFolderEventProvider(FS_TFolderEventProvider inProvider)
	{
		// One FolderEventHandler is reused. Calling this again adds it to the new provider, and
		// BGFree removes it only from the provider stored last.
		iProvider = inProvider;

		if(iFolderEventHandler == null)
			iFolderEventHandler = new FolderEventHandler();

		iProvider.addListener(iFolderEventHandler);
	}

	public void SetFileServerProxy(FS_TProxy inProxy)
	{
		iFileServerProxy = inProxy;
	}

	public void SetJobServerProxy(J_TProxy inProxy)
	{
		iJobServerProxy = inProxy;
	}

	/**
	* Sets the Observer that handles double clicks/select & press in the file selectors.
	*    Additional handler.
	*/

	public void SetFileDoubleClickObserver(Observer inObserver)
	{
		iFileDoubleClickObserver = inObserver;
	}

	/**
	 * Returns true in every case, and the setter below takes no action.
	 */
	public boolean getDirectoriesOnly()
	{
		return true;
	}

	public void setDirectoriesOnly(boolean inTrue) {}

	/**
	 * Each call returns a new button with a fixed label and no action attached.
	 */
	public JButton GetDirectoriesOnlyButton()
	{
		return new JButton("brolbutton");
	}

	/**
	 * Undo listeners go into JComponent's inherited listenerList, which fireUndoableEditEvent
	 * reads.
	 */
	public void addUndoableEditListener(UndoableEditListener inL)
	{
		listenerList.add(UndoableEditListener.class,inL);
	}

	public void removeUndoableEditListener(UndoableEditListener inL)
	{
		listenerList.remove(UndoableEditListener.class,inL);
	}

	/**
	 * The same listener is added to both selectors, so it hears page fetches from the tree and
	 * from the list.
	 */
	public void addScrollPageListener(BG_IScrollPageListener<FS_TNode> inL)
    {
        iFolderSelector.addScrollPageListener(inL);
        iFileSelector.addScrollPageListener(inL);
    }

    public void removeScrollPageListener(BG_IScrollPageListener<FS_TNode> inL)
    {
        iFolderSelector.removeScrollPageListener(inL);
        iFileSelector.removeScrollPageListener(inL);
    }

	/**
	 * Popup listeners are asked for extra entries each time either popup is built; the entries
	 * they return come first.
	 */
	public void addPopupListener(FS_IPopupListener inL)
	{
		listenerList.add(FS_IPopupListener.class, inL);
	}

	public void removePopupListener(FS_IPopupListener inL)
	{
		listenerList.remove(FS_IPopupListener.class, inL);
	}

	public BG_TOpenWithMenu.BG_IFileSelector GetOpenWithFileSelector()
	{
		return iMenuFileSelector;
	}

	/**
	 * Handler-dependent commands return null while their handler is unset, viewer maps to
	 * viewerframe, and any other id is a plain lookup that may also give null. Example: asking for
	 * exportjob without a job handler returns null even though the action is registered.
	 */
	public Action GetActionForMenuItem(String inAction)
	{
		Action nAction = null;

		if(inAction.equals(sAcResetHF))
		{
			if(iHFHandler != null)
				nAction = getAction(sAcResetHF);
		}
		else if(inAction.equals(sAc2HF))
		{
			if(iHFHandler != null)
				nAction = getAction(sAc2HF);
		}
		else if(inAction.equals(sAcNewJob))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcNewJob);
		}
		else if(inAction.equals(sAcRestore))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcRestore);
		}
		else if(inAction.equals(sAcExportJob))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcExportJob);
		}
		else if(inAction.equals(sAcMoveJob))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcMoveJob);
		}
		else if(inAction.equals(sAcViewer))
		{
			nAction = getAction(sAcViewerFrame);
		}
		else if(inAction.equals(sAcSharing))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcSharing);
		}
		else if(inAction.equals(sAcSynchronizeJob))
		{
			if(iJobHandler != null)
				nAction = getAction(sAcSynchronizeJob);
		}
		else
		{
			nAction = getAction(inAction);
		}

		return nAction;
	}

	public BG_TScopeBar getScopeBar()
	{
		return iScopeBar;
	}

	public Object[] getToolbarItems()
	{
		return getToolbarItems(true);
	}

	/**
	 * The array is built once and cached, so the argument has no effect and every caller shares
	 * the same items: the properties action, horizontal glue, a 5 pixel strut except on macOS, and
	 * the search field.
	 */
	public Object[] getToolbarItems(boolean inInitSearchPredicates)
	{
		if(iToolbarItems == null)
		{
			List items = new ArrayList();
			Action acProperties = getAction(sAcProperties);

			items.add(acProperties);
			items.add(Box.createHorizontalGlue());

			if(!BG_TSystem.MAC_OS_X)
				items.add(Box.createHorizontalStrut(5));

			items.add(iSearchField);

			iToolbarItems = new Object[items.size()];
			items.toArray(iToolbarItems);
		}

		return iToolbarItems;
	}

	public Component getSearchField()
	{
		// Makes sure the toolbar items exist; the search field itself is already created in build.
		getToolbarItems(false);
		return iSearchField;
	}

	public Action getFileInfoAction()
	{
		return getAction(sAcProperties);
	}

	public String getStatus()
	{
		return iStatus;
	}

	/**
	 * Only the tree is re-rooted here.
	 */
	public void setRoot(BG_TURL inURL, boolean inRepopulate)
	{
		iFolderSelector.setRoot(inURL, inRepopulate);
	}
	public void setRoot(BG_TURL inURL)
	{
		setRoot(inURL, false);
	}

	public BG_TURL[] setRoots(BG_TURL[] inURLs)
	{
		return setRoots(inURLs, false);
	}

	public BG_TURL[] setRoots(BG_TURL[] inURLs, boolean inRepopulate)
	{
		return iFolderSelector.setRoots(inURLs, inRepopulate);
	}

	/**
	* Sets the root name for this custom fileselector.
	*/
	public void setCustomRoot(String inName)
	{
		iFolderSelector.setCustomRoot(inName);
	}

	public BG_TURL getRoot()
	{
		// null when the tree has no root node.
		FS_TNode nRoot = iFolderSelector.getRoot();
		return (nRoot == null)?null:nRoot.getURL();
	}

	/**
	* Gets the background color for the selected cells.
	*
	* @return the Color for the selected cells
	*/
	public Color getSelectionBackground()
	{
		return iFileSelector.getSelectionBackground();
	}

	/**
	* Gets the foreground color for the selected cells.
	*
	* @return the Color for the selected cells
	*/
	public Color getSelectionForeground()
	{
		return iFileSelector.getSelectionForeground();
	}

	/**
	* Sets the background color for the selected cells.
	*/
	public void setSelectionBackground(Color inBgColor)
	{
		// Colours go to both selectors, while the getters read only the file list.
		iFileSelector.setSelectionBackground(inBgColor);
		iFolderSelector.setSelectionBackground(inBgColor);
	}

	/**
	* Sets the foreground color for the selected cells.
	*/
	public void setSelectionForeground(Color inFgColor)
	{
		iFileSelector.setSelectionForeground(inFgColor);
		iFolderSelector.setSelectionForeground(inFgColor);
	}

	public void sizeColumnsToFit(int inMargin)
	{
		iFileSelector.sizeColumnsToFit(inMargin);
	}

	public Vector<BG_TFileInfo> getSelected()
	{
		return (getSelected(false));
	}

	/**
	 * Falls back to the tree selection when no file is selected (or none is visible when
	 * inVisibleOnly is set). Nodes without info are left out, so the result can be shorter than
	 * the selection.
	 */
	public Vector<BG_TFileInfo> getSelected(boolean inVisibleOnly)
	{
		Vector vcSelectedNodes = iFileSelector.getSelectedNodes(inVisibleOnly);

		if(vcSelectedNodes.isEmpty())
			vcSelectedNodes = iFolderSelector.getSelectedNodes();

		Vector vcSelectedInfos = new Vector(vcSelectedNodes.size() + 1);

		for(int i = 0; i < vcSelectedNodes.size(); i++)
		{
			FS_TNode fsNode = (FS_TNode)vcSelectedNodes.elementAt(i);

			if(fsNode.getInfo() != null)
				vcSelectedInfos.addElement(fsNode.getInfo());
		}

		return (vcSelectedInfos);
	}

	public Vector<FS_TNode> getSelectedFolderNodes()
	{
		return iFolderSelector.getSelectedNodes();
	}

	/**
	* Fetches the selected files in the file area.
	*    Note: folder selection is ignored.
	*/
	public Vector<BG_TFileInfo> getSelectedFiles()
	{
		Vector vcSelectedNodes = iFileSelector.getSelectedNodes();
		Vector vcSelectedInfos = new Vector(vcSelectedNodes.size() + 1);

		for(int i = 0; i < vcSelectedNodes.size(); i++)
		{
			FS_TNode fsNode = (FS_TNode)vcSelectedNodes.elementAt(i);

			// Only leaf nodes with info are returned; the tree selection is not consulted.
			if(fsNode.isLeaf() && fsNode.getInfo() != null)
				vcSelectedInfos.addElement(fsNode.getInfo());
		}

		return vcSelectedInfos;
	}

	/**
	* Fetches the selected files for the purpose of viewing.
	* Note: this selection depend on the (un)availability of the Viewer component
	*/
	public BG_TFileInfo[] getSelectedViewableFiles()
	{
		// Returns null rather than an empty array when nothing qualifies; isViewStartable, given
		// the current viewer handler, decides which files qualify.
		Vector vcSelectedNodes = iFileSelector.getSelectedNodes();
		List<BG_TFileInfo> vcSelectedInfos = null;

		if(!vcSelectedNodes.isEmpty())
		{
			vcSelectedInfos = new ArrayList<>(vcSelectedNodes.size());

			for(FS_TNode fsNode : (Vector<FS_TNode>) vcSelectedNodes)
			{
				if(fsNode.isViewStartable(iViewerHandler))
					vcSelectedInfos.add(fsNode.getInfo());
			}
		}
		// no selected files are supported
		if(vcSelectedInfos == null || vcSelectedInfos.isEmpty())
			return null;

		BG_TFileInfo[] fileInfos = new BG_TFileInfo[vcSelectedInfos.size()];
		vcSelectedInfos.toArray(fileInfos);

		return fileInfos;
	}

	/**
	* Fetches the selected files for the purpose of viewing in the same frame
	* Note: this selection depend on the (un)availability of the Viewer component
	*/
	public BG_TFileInfo[] getSelectedViewableInFrameFiles()
	{
		Vector vcSelectedNodes = iFileSelector.getSelectedNodes();
		List<BG_TFileInfo> vcSelectedInfos = null;

		if(!vcSelectedNodes.isEmpty())
		{
			vcSelectedInfos = new ArrayList<>(vcSelectedNodes.size());

			for(FS_TNode fsNode : (Vector<FS_TNode>) vcSelectedNodes)
			{
				if(fsNode.isViewStartable(iViewerHandler))
				{
					String extension = fsNode.getInfo().GetFileType();
					// Also leaves out files whose view engine for their file type is the one
					// engine name tested here, the same name isSelectionComparable and doCompare
					// require.
					if (!"ARTPROPLUSNEW".equals(iViewerHandler.GetViewEngine(extension)))
					{
						vcSelectedInfos.add(fsNode.getInfo());
					}
				}
			}
		}
		// no selected files are supported
		if(vcSelectedInfos == null || vcSelectedInfos.isEmpty())
			return null;

		BG_TFileInfo[] fileInfos = new BG_TFileInfo[vcSelectedInfos.size()];
		vcSelectedInfos.toArray(fileInfos);

		return fileInfos;
	}

	public void select(FS_TNode inNode)
	{
		iFileSelector.select(inNode);
	}

	public void deselect(FS_TNode inNode)
	{
		iFileSelector.deselect(inNode);
	}

	public void select(Vector<FS_TNode> inNodes)
	{
		iFileSelector.select(inNodes);
	}

	public void deselect(Vector<FS_TNode> inNodes)
	{
		iFileSelector.deselect(inNodes);
	}

	public void selectByURL(BG_TURL inURL)
	{
		iFileSelector.selectByURL(inURL);
	}

	/**
	* Adds the Files and Folders referenced by the supplied BG_TURL
	* to the currently selected files and folders.
	* @param inFileOrFolderURL the <code>BG_TURL</code> to select in the fileselector
	* @return the <code>FS_TNode</code> that was added to the sel.
	* @throws <code>Exception</code> if the action failed.
	*/
	public FS_TNode addSelection(BG_TURL inFileOrFolderURL) throws Exception
	{
		FS_TNode selectedFolder = null;

		// A URL with an empty extension is taken as a folder and added to the tree selection;
		// otherwise its parent folder is. Example: for .../jobs/a.pdf the folder .../jobs is added
		// to the tree selection.
		FS_TNode nFolderNode = iFolderSelector.addSelection("".equals(inFileOrFolderURL.Extension()) ? inFileOrFolderURL : inFileOrFolderURL.Parent());

		if(nFolderNode != null)
		{
			// With a single folder selected, the file is deselected and then selected again in the
			// list, and its node is returned. With several folders the folder node is returned.
			// The result is null when the folder could not be added.
			if(iFolderSelector.getSelectionCount() == 1)
			{
				iFileSelector.deselectByURL(inFileOrFolderURL);
				selectedFolder = iFileSelector.SelectByURL(inFileOrFolderURL);
			}
			else
			{
				selectedFolder = nFolderNode;
			}
		}

		return selectedFolder;
	}

	/**
	* Clears the current selection.
	*/
	public void clearSelection()
	{
		iFileSelector.clearSelection();
		iFolderSelector.clearSelection();
	}

	/**
	 * Deselects all the elements that refer to this entry.
	 */
	public void deselectByURL(BG_TURL inFileOrFolderURL)
	{
		iFileSelector.deselectByURL(inFileOrFolderURL);
	}

	public void selectByURL(Vector<BG_TURL> inFilesOrFolderURLs)
	{
		iFileSelector.selectByURL(inFilesOrFolderURLs);
	}

	public void deselectByURL(Vector<BG_TURL> inFilesOrFolderURLs)
	{
		iFileSelector.deselectByURL(inFilesOrFolderURLs);
	}

	public void selectByInfo(BG_TFileInfo inInfo)
	{
		iFileSelector.selectByInfo(inInfo);
	}

	public void deselectByInfo(BG_TFileInfo inInfo)
	{
		iFileSelector.deselectByInfo(inInfo);
	}

	public void selectByInfo(Vector<BG_TFileInfo> inInfos)
	{
		iFileSelector.selectByInfo(inInfos);
	}

	public void deselectByInfo(Vector<BG_TFileInfo> inInfos)
	{
		iFileSelector.deselectByInfo(inInfos);
	}

	public void addListener(FS_IListener inL)
	{
		iListenerList.add(FS_IListener.class, inL);
	}

	public void removeListener(FS_IListener inL)
	{
		if(iListenerList != null)
			iListenerList.remove(FS_IListener.class, inL);
	}

	/**
	 * this method is used for goto file functionality
	 * 
	 * @param turl
	 *            URL of the file
	 */
	public void goToFile(BG_TURL turl)
	{
		// Errors are shown later on the event thread through showErrorDialogLater, unless a file
		// handler is set, which then gets the URL in the folder stage instead.
		selectFileByUrl(turl, inEx -> showErrorDialogLater(inEx));

	}

	/**
	 * Shows the selected files.
	 * @param pathes the URLs of the files to select
	 */
	public void selectFilesByUrl(List<BG_TURL> pathes) {
		// If the tree is already fetching, the listener waits for that fetch, then starts its own
		// refresh of the paths and selects after the next fetch. Otherwise the refresh starts now
		// and the selection follows its first fetched event. The listener is added before refresh
		// is called so that event is not missed.
		if (iFolderSelector.isFetching()) {
			iFolderSelector.addScrollPageListener(new SelectFilesByUrlAfterFetchingFolders(pathes, null, true));
		}
		else {
			iFolderSelector.addScrollPageListener(new SelectFilesByUrlAfterFetchingFolders(pathes, null, false));
			iFolderSelector.refresh(pathes);
		}
	}

	public void selectFileByUrl(BG_TURL path) {
		selectFileByUrl(path, null);
	}

	/**
	 * Shows the selected file.
	 * @param path the URL of the file to select
	 * @param onError The action to perform on each error.
	 */
	public void selectFileByUrl(BG_TURL path, Consumer<Exception> onError) {
		// Same two-step wait as selectFilesByUrl for a single URL; onError may be null.
		if (iFolderSelector.isFetching()) {
			iFolderSelector.addScrollPageListener(new SelectFileByUrlAfterFetchingFolders(path, onError, true));
		}
		else {
			iFolderSelector.addScrollPageListener(new SelectFileByUrlAfterFetchingFolders(path, onError, false));
			iFolderSelector.refresh(Collections.singletonList(path));
		}
	}

	/**
	 * The file list gets focus when it has a selection, otherwise the tree.
	 */
	public void grabFocus() {
		Vector selectedNodes = iFileSelector.getSelectedNodes();
		if ((selectedNodes != null && !selectedNodes.isEmpty())) {
			iFileSelector.grabFocus();
		}
		else {
			iFolderSelector.grabFocus();
		}
	}

	public boolean requestFocusInWindow() {
		Vector selectedNodes = iFileSelector.getSelectedNodes();
		if ((selectedNodes != null && !selectedNodes.isEmpty())) {
			return iFileSelector.requestFocusInWindow();
		}
		return iFolderSelector.requestFocusInWindow();
	}

	/**
	 * Adds internal focus listener to the folder and file selection. This
	 * is used to determine which of the two was selected by a mouse click.
	 * 
	 * @param fl the listener to notify
	 */
	public void addInternalFocusListener(FocusListener fl) {
		iInternalFocusListeners.addElement(fl);
	}
	
	/**
	 * Removes the internal focus listener again.
	 * 
	 * @param fl the listener to remove
	 */
	public void removeInternalFocusListener(FocusListener fl) {
		if (iInternalFocusListeners.contains(fl)) {
			iInternalFocusListeners.removeElement(fl);
		}
	}

	/**
	 * Fires an event to all internal focus listeners.
	 * 
	 * @param event the event to fire
	 */
	protected void fireInternalFocusEvent(FocusEvent event) {
		// Only FOCUS_GAINED and FOCUS_LOST events are dispatched; listeners are called in the
		// order they were added.
		Iterator<FocusListener> itListeners = iInternalFocusListeners.iterator();
		FocusListener fl;
		while (itListeners.hasNext()) {
			fl = itListeners.next();
			if (event.getID()==FocusEvent.FOCUS_GAINED) fl.focusGained(event);
			else if (event.getID()==FocusEvent.FOCUS_LOST) fl.focusLost(event);
		}
	}
	
	/**
	 * Returns whether the file selector has focus, as tracked by the
	 * focus handler.
	 * 
	 * @return true if the file selector has focus
	 */
	public boolean fileSelectorHasFocus() {
		// false after BGFree, which clears the focus handler.
		return iFocusHandler!=null?iFocusHandler.FileSelectorHasFocus():false;
	}
	public boolean folderSelectorHasFocus() {
		return iFocusHandler!=null?iFocusHandler.FolderSelectorHasFocus():false;
	}


	/**
	 * Currently has no effect.
	 *
	 * @param b the new visiblity
	 */
	public void setCloseButtonVisible(boolean b) {
	}
	/**
	 * Currently has no effect.
	 *
	 * @param close the action for the close button.
	 */
	public void setCloseAction(Action close) {
	}

	/**
	 * Currently has no effect.
	 */
	public void setFolderTitle(String text) {
	}

	/**
	 * Refresh which panel has focus.
	 */
	public void refreshComponentWithFocus() {
		// With the list focused only the list is refreshed. Otherwise the tree is hard-refreshed
		// and the list refreshed; clear on the SoftReference drops the map itself, so get returns
		// null and treeSelectionChanged starts a new map, while folder events skip cache updates
		// until then. Types are then resolved again.
		if (fileSelectorHasFocus()) {
			iFileSelector.refresh();
		}
		else {
			iFolderSelector.hardRefresh();
			iCachedFolderListings.clear();
			iFileSelector.refresh();
		}
		if (iTypeUpdater != null) {
			iTypeUpdater.resolveAllNodesAsync();
		}
	}

    /**
     * Remove the selected nodes from the tree
     */
    public boolean removeSelectedNodes() {

    	// Chooses the delete target by focus. Files: the list has a selection and holds focus.
    	// Folders: the tree holds focus and has a selection other than a single node of root mode
    	// 3. With neither selector focused, or an empty target, it returns false and nothing is
    	// asked. Example: files selected while the tree is focused deletes the tree selection
    	// instead.
    	boolean doFiles = true;
		Vector<FS_TNode> selectedNodes = iFileSelector.getSelectedNodes();
		if (selectedNodes.isEmpty() || !fileSelectorHasFocus()) {
			doFiles = false;
		}
	    if (!doFiles) {
	    	if (!folderSelectorHasFocus()) {
	    		return false;
	    	}
	    	selectedNodes = iFolderSelector.getSelectedNodes();
	    	if (selectedNodes == null || selectedNodes.isEmpty() ||
	    		selectedNodes.size() == 1 && selectedNodes.elementAt(0).getRootMode() == 3) {
	    		return false;
	    	}
	    }
		if (doFiles) {
			doRemoveFiles(selectedNodes);
		}
		else {
			doRemoveFolders(selectedNodes);
		}
		// true here means a delete flow ran, not that anything was removed; the user may still
		// have cancelled.
		return true;
    }
    
    /**
     * Reads a Hashtable: Selected holds a Vector of URLs selected through selectFilesByUrl, and
     * DividerLocation an Integer for the split pane. Any other object is ignored, as are missing
     * keys.
     */
    public void setPreferences(Object aObject) {
    	if (!(aObject instanceof Hashtable)) return;
		Hashtable<?,?> prefs = (Hashtable<?, ?>) aObject;
		// The unchecked cast is not verified at runtime here.
		@SuppressWarnings("unchecked")
		Vector<BG_TURL> sel = (Vector<BG_TURL>) prefs.get("Selected");
		if (sel != null && !sel.isEmpty()) {
			try {
				selectFilesByUrl(sel);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (iSplitPane != null) {
			Integer dl = (Integer) prefs.get("DividerLocation");
			if (dl != null) {
				iSplitPane.setPreferredDividerLocation(dl.intValue());
			}
		}
    }
    
    /**
     * Writes the two keys setPreferences reads. Selected comes from getSelected, so it lists the
     * tree selection when no file is selected.
     */
    public Object getPreferences() {
		Hashtable<String,Object> prefs = new Hashtable<String,Object>(1);
		Vector<BG_TURL> sel = new Vector<BG_TURL>();
		Vector<BG_TFileInfo> fis = getSelected();
		Iterator<BG_TFileInfo> itFis = fis.iterator();
		while (itFis.hasNext()) {
			BG_TFileInfo fi = itFis.next();
			sel.add(fi.GetURL());
		}
		prefs.put("Selected", sel);
		if (iSplitPane != null) {
			prefs.put("DividerLocation", Integer.valueOf(iSplitPane.getPreferredDividerLocation()));
		}
		return prefs;
    }

    /**
     * Uses the tracked selector focus rather than the panel's own focus state.
     */
    public boolean hasFocus(){
    	boolean hasFocus = fileSelectorHasFocus();
    	if (!hasFocus) hasFocus = folderSelectorHasFocus();
    	return hasFocus;
    }

	/**
	 * The old bar is detached from the search field and from the predicate handler before a new
	 * one is built, so the old bar no longer drives the filter.
	 */
	public void setScopeBarFactory(FS_IScopeBarFactory factory)
	{
		if (iScopeBar != null)
		{
			if (iScopeBar.getScopeEditor() != null)
			{
				iScopeBar.getScopeEditor().setSearchField(null);				
			}
			iScopeBar.removePropertyChangeListener("predicate", iPredicateChangeHandler); 
		}

		iScopeBarFactory = factory;
		iScopeBar = createScopeBar(iSearchField);
	}

	/**
	 * Releases listeners and references; afterwards the selectors are null, so the box cannot be
	 * used again. Teardown order: type updater, debouncer, preference model, focus and selection
	 * listeners, mouse handler, folder event provider, and the event broker last.
	 */
	public void BGFree()
	{
		if (iTypeUpdater != null) {
			iTypeUpdater.BGFree();
			iTypeUpdater.removeUpdaterListener(iFileTypeUpdatedHandler);
		}
		
		if (iPredicateDebouncer != null)
			iPredicateDebouncer.removePropertyChangeListener("predicate", iFilterChangeHandler);

		// The preference model is a singleton, so its registration must be removed here or it
		// would keep this box's handler.
		PL_TPreferenceModel.getInstance().removePreferenceListener(iPreferenceHandler);
		
		// Gated on iFileSelectionHandler, which is nulled at the end of the block, so a second
		// BGFree skips this part.
		if (iFileSelectionHandler != null) {
			if (iFolderSelector != null) {
				iFolderSelector.removeFocusListener(iFocusHandler);
				iFolderSelector.removeTreeSelectionListener(iTreeSelectionHandler);
			}
			if (iFileSelector != null) {
				iFileSelector.removeFocusListener(iFocusHandler);
				iFileSelector.removeListener(iFileSelectionHandler);
			}
			iFileSelectionHandler = null;
		}
		iFocusHandler = null;
		if (iMouseHandler != null) {
			if (iFileSelector != null) {
				iFileSelector.removeMouseListener(iMouseHandler);
			}
			if (iFolderSelector != null) {
				iFolderSelector.removeMouseListener(iMouseHandler);
			}
			iMouseHandler = null;
		}
		iFileSelector = null;
		iFolderSelector = null;

		iFileDoubleClickObserver = null;

		if (iFolderEventHandler!=null && iProvider!=null){
			iProvider.removeListener(iFolderEventHandler);
		}
		iFolderEventHandler = null;
		iProvider = null;
		iJobHandler = null;
		iHFHandler = null;
		iSearchField = null;
		if (iActions != null) iActions.clear();
		iActions = null;
		iToolbarItems = null;
		// removeListener checks for this null.
		iListenerList = null;
		uninstallEventBrokerHandler();
	}
	/**
	 * Notifies all registered <code>UndoableEditListener</code>s.
	 *
	 * @param pEvent the event to deliver
	 */
	protected void fireUndoableEditEvent(UndoableEditEvent pEvent) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == UndoableEditListener.class) {
				((UndoableEditListener) listeners[i + 1]).undoableEditHappened(pEvent);
			}
		}
	}

	/**
	 * Walks the listeners from last to first and builds the event once, on the first listener, so
	 * no event is created without listeners.
	 */
	protected void fireSelectionChanged(Vector<FS_TNode> aSelectedNodes, boolean aFolderSelectionChanged) {
		Object[] listeners = iListenerList.getListenerList();
		FS_TSelectionEvent sce = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (sce == null) {
				sce = new FS_TSelectionEvent(this, aSelectedNodes, aFolderSelectionChanged);
			}
			((FS_IListener) listeners[i + 1]).selectionChanged(sce);
		}
	}

    // returns the file server proxy
    protected FS_TProxy GetFileServerProxy() {

        // Fetched once and cached. On failure the error is shown, the field stays null and the
        // next call tries again, so callers check for null.
        if (iFileServerProxy == null) {
            try {
                iFileServerProxy = iProxyProvider.GetFileServerProxy();
            }
            catch (Exception e) {
        		e.printStackTrace();
				Msg.error(this, Loc.translate("fs.err.FSPROXY"));
          	  }
        }
        return iFileServerProxy;
    }
    
    /** returns the job server proxy */
    protected J_TProxy GetJobServerProxy() {
        // Same lazy pattern as GetFileServerProxy, for the job server.
        if (iJobServerProxy == null) {
            try {
                iJobServerProxy = iProxyProvider.GetJobProxy();
            }
            catch (Exception e) {
            	e.printStackTrace();
				Msg.error(this, Loc.translate("fs.err.JPROXY"));
            }
        }
        return iJobServerProxy;
    }
    
    /**
     * Resource lookups are not cached; every call asks the proxy provider.
     */
    private HF_TProxy getHFProxy() throws Exception {
    	return iProxyProvider.getResource(HF_TProxy.class);
    }
    
    private CMS_TProxy getCMSProxy() throws Exception {
    	return iProxyProvider.getResource(CMS_TProxy.class);
    }
    
    private CFS_TProxy getCFSProxy() throws Exception {
    	return iProxyProvider.getResource(CFS_TProxy.class);
    }
    
    /**
     * Reads the configuration flag once and caches it. Example: when the server reports
     * CFS_EValueNotSet or CFS_EIllegalPath, the branch Resources/PilotPlus/FileSelector is
     * created, the key is set to true and true is returned. Any other failure leaves it unset, and
     * false is cached below.
     */
    private boolean isAutoTrueTyping() {
    	if (iAutoTrueTyping == null) {
    		CFS_TProxy cfsProxy = null;
    		String path = "Resources/PilotPlus/FileSelector/AutoTrueTyping";
    		try {
    			cfsProxy = getCFSProxy();
    			iAutoTrueTyping = (Boolean) cfsProxy.Get(path);
    		}
    		catch (BG_EException cfsE) {
				String subClassName = cfsE.GetSubClassName();
				if ("CFS_EValueNotSet".equals(subClassName) || "CFS_EIllegalPath".equals(subClassName)) {
					try {
						// Cuts the path at its last slash to get the parent branch.
						String rootPath = path.substring(0,path.lastIndexOf('/'));
						cfsProxy.BranchAt(rootPath);
						// create the missing key with the default value true
						cfsProxy.SetAt(path, Boolean.TRUE);
						iAutoTrueTyping = Boolean.TRUE;
					}
					catch (Exception e) {
						e.printStackTrace();
					}					
				}
				else {
					cfsE.printStackTrace();
				}
    		}
    		catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	// Every path that set no value caches false, so the server is asked only once per box.
    	if (iAutoTrueTyping == null) iAutoTrueTyping = Boolean.FALSE;
    	return iAutoTrueTyping;
    }
    
    private BG_TEBListener getEBListener() throws Exception {
    	return BG_TEBListener.GetInstance();
    }

    /**
     * Creates the command actions. Most start disabled and are enabled by reviewFolderActions or
     * FileSelectionHandler; newjob, restore, restoredata, importjob, refresh, openjob and the
     * copy, duplicate, paste and move entries start enabled. explorer, the viewer group and the
     * cloud group are registered only when their host, license or flag check passes, and the
     * remove-job action is kept in a field instead of the map.
     */
    private void createActions() {
		iActions = new Hashtable<String,Action>();
		// The properties action carries the info icon used on the toolbar; the popup menus remove
		// it from their own items.
		FileSelectorAction property = new FileSelectorAction(Loc.translate("applications.tooltip.information"), BG_TImageIcon.LoadImageFor("f_info"), "properties");
		property.setEnabled(false);
		registerAction("properties", property);
		FileSelectorAction summary = new FileSelectorAction(Loc.translate("applications.tooltip.summary"), null, "summary");
		summary.setEnabled(false);
		registerAction("summary", summary);
		FileSelectorAction resethf = new FileSelectorAction(Loc.translate("p.m.RESETHF"), null, "resethotfolder");
		resethf.putValue(Action.SHORT_DESCRIPTION, Loc.translate("p.tt.RESETHF"));
		resethf.setEnabled(false);
		registerAction("resethotfolder", resethf);
		FileSelectorAction hf = new FileSelectorAction(Loc.translate("p.m.2HF"), null, "2hf");
		hf.setEnabled(false);
		registerAction("2hf", hf);
		// Job commands start enabled, and reviewFolderActions does not change newjob, restore,
		// restoredata, importjob or openjob.
		registerAction("newjob", new FileSelectorAction(Loc.translate("p.m.2JF"), null, "newjob"));
		registerAction("restore", new FileSelectorAction(Loc.translate("applications.ac.RESTORE"), null, "restore"));
		registerAction("restoredata", new FileSelectorAction(Loc.translate("p.m.RESTORE_DATA"), null, "restoredata"));
		registerAction("importjob", new FileSelectorAction(Loc.translate("fs.ac.IMPORTJOB"), null, "importjob"));
		FileSelectorAction exp = new FileSelectorAction(Loc.translate("fs.ac.EXPORTJOB"), null, "exportjob");
		registerAction("exportjob", exp);
		exp.setEnabled(false);
		FileSelectorAction move = new FileSelectorAction(Loc.translate("fs.ac.MOVEJOB"), null, "movejob");
		registerAction("movejob", move);
		move.setEnabled(false);
		FileSelectorAction change = new FileSelectorAction(Loc.translate("applications.fileselector.popup.ChangeType"), null, "changefiletype");
		change.setEnabled(false);
		registerAction("changefiletype", change);
		
		// allow only for local Explore if site
		if (BGUtilities.isSiteLocalServerHost()) {
			FileSelectorAction explorer = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Explore"), null, "explorer");
			explorer.setEnabled(false);
			registerAction("explorer", explorer);
		}
		
		FileSelectorAction upload = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Upload"), null, "upload");
		upload.setEnabled(false);
		registerAction("upload", upload);
		FileSelectorAction uploadFtp = new FileSelectorAction(Loc.translate("applications.fileselector.popup.UploadFtp"), null, "uploadfromftp");
		uploadFtp.setEnabled(false);
		registerAction("uploadfromftp", uploadFtp);
		if (HasViewerLicense() ) {
			FileSelectorAction view = new FileSelectorAction(Loc.translate("appl.fs.popup.viewer"), null, "viewerframe");
			view.setEnabled(false);
			registerAction("viewerframe", view);
			FileSelectorAction comp = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Compare"), null, "compare");
			comp.setEnabled(false);
			registerAction("compare", comp);
			FileSelectorAction compSel = new FileSelectorAction(Loc.translate("applications.fileselector.popup.UseSelectionForCompare"), null, "useSelectionForCompare");
			compSel.setEnabled(false);
			registerAction("useSelectionForCompare", compSel);
			FileSelectorAction autoViewFiles = new FileSelectorAction(Loc.translate("applications.fileselector.popup.autoviewfiles"), null, "autoviewfiles");
			autoViewFiles.setEnabled(false);
			registerAction("autoviewfiles" , autoViewFiles);
			FileSelectorAction cleanViewFiles = new FileSelectorAction(Loc.translate("appl.fs.popup.cleanviewfiles"), null, "cleanviewfiles");
			cleanViewFiles.setEnabled(false);
			registerAction("cleanviewfiles" , cleanViewFiles);
			FileSelectorAction clean1ViewFiles = new FileSelectorAction(Loc.translate("appl.fs.popup.cleanviewfiles"), null, "cleanview1F");
			clean1ViewFiles.setEnabled(false);
			registerAction("cleanview1F" , clean1ViewFiles);
		}

		FileSelectorAction newf = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Create"), null, "newfolder");
		newf.setEnabled(false);
		registerAction("newfolder", newf);
		
		FileSelectorAction ren = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Rename"), null, "rename");
		ren.setEnabled(false);
		registerAction("rename", ren);
		FileSelectorAction del = new FileSelectorAction(Loc.translate("applications.fileselector.popup.Delete"), null, "delete");
		del.setEnabled(false);
		registerAction("delete", del);
		registerAction("refresh", new FileSelectorAction(Loc.translate("applications.fileselector.popup.Refresh"), null, "refresh"));
		FileSelectorAction open = new FileSelectorAction(Loc.translate("applications.fileselector.popup.OpenFile"), null, "open");
		open.setEnabled(false);
		registerAction("open", open);
		FileSelectorAction saveToDownloadsFolder = new FileSelectorAction(Loc.translate("applications.fileselector.popup.SaveToDownloadsFolder"), null, "saveToDownloadsFolder");
		saveToDownloadsFolder.setEnabled(false);
		registerAction("saveToDownloadsFolder", saveToDownloadsFolder);
		FileSelectorAction jwebspace = new FileSelectorAction(Loc.translate("p.m.JWEBSPACE"), null, "jwebspace");
		jwebspace.setEnabled(false);
		registerAction("jwebspace", jwebspace);
		registerAction("openjob", new FileSelectorAction(Loc.translate("p.m.JOPEN"), null, "openjob"));
		// Created once here; the file popup creates it again only if it is still null.
		if (iOpenWithMenu==null){
			iOpenWithMenu = BG_TOpenWithMenu.GetOpenWithMenu(iMenuFileSelector);
			iOpenWithMenu.setEnabled(false);
		}
        iRemoveJobAction = new FileSelectorAction(Loc.translate("p.m.JREMOVE"), null, "removejob");
        iRemoveJobAction.setEnabled(false);
        if (BG_TPerm.FlexInfo("aecloudenable")) {
			FileSelectorAction shareJob = new FileSelectorAction(Loc.translate("p.m.JSHARING"), null, "sharejob");
			shareJob.setEnabled(false);
			registerAction("sharejob", shareJob);
			FileSelectorAction syncJob = new FileSelectorAction(Loc.translate("p.m.JSYNCHRONIZE"), null, "synchronizejob");
			syncJob.setEnabled(false);
			registerAction("synchronizejob", syncJob);
		}


		// copyfolders and copyfiles share one label; the command string tells them apart.
		registerAction("copyfolders", new FileSelectorAction(Loc.translate("applications.menuitem.COPY"), null, "copyfolders"));
		registerAction("copyfiles", new FileSelectorAction(Loc.translate("applications.menuitem.COPY"), null, "copyfiles"));
		registerAction("duplicate", new FileSelectorAction(Loc.translate("fileselector.menuitem.DUPLICATE"), null, "duplicate"));
		registerAction("paste", new FileSelectorAction(Loc.translate("applications.menuitem.PASTE"), null, "paste"));
		registerAction("move", new FileSelectorAction(Loc.translate("applications.menuitem.MOVE_HERE"), null, "move"));
    }

    ////////////
    // INTERNAL
    ////////////

    private class ForwardUndoableEditHandler implements UndoableEditListener {
        /**
         * Re-fires child edits unchanged, so the event source is still the selector that made the
         * edit.
         */
        public void undoableEditHappened( UndoableEditEvent e ) {
            fireUndoableEditEvent(e);
    }
}

	/**
	 * Two-phase listener for selectFileByUrl. With mRefresh set, the first fetched event only
	 * starts the tree refresh for the URL; the next fetched event removes the listener and
	 * performs the selection.
	 */
	private class SelectFileByUrlAfterFetchingFolders implements
			BG_IScrollPageListener<FS_TNode> {

		private boolean mRefresh;
		private BG_TURL mUrl;

		private Consumer<Exception> mExceptionHandler;

		public SelectFileByUrlAfterFetchingFolders(BG_TURL aUrl,
				Consumer<Exception> aExceptionHandler, boolean aRefresh) {
			mUrl = aUrl;
			mExceptionHandler = aExceptionHandler;
			mRefresh = aRefresh;
		}

		@Override
		public void scrollPageFetching(BG_TScrollPageEvent<FS_TNode> aEvent) {
		}

		@Override
		public void scrollPageFetched(BG_TScrollPageEvent<FS_TNode> aEvent) {
			if (mRefresh) {
				mRefresh = false;
				iFolderSelector.refresh(Collections.singletonList(mUrl));
			} else {
				// removeScrollPageListener is the box's method and removes the listener from both
				// selectors.
				removeScrollPageListener(this);
				selectFileByUrlAfterFetchingFolders(mUrl, mExceptionHandler);
			}
		}

		private void selectFileByUrlAfterFetchingFolders(BG_TURL aUrl,
				Consumer<Exception> aExceptionHandler) {

			// Steps: find the folder for the URL in the tree; if none is found while a job folder
			// is the tree root, close that job and start over. If the folder sits inside a job
			// folder other than the root, open that job and start over. Then the URL is either the
			// folder itself, which focuses the tree, or a file under it, which is selected in the
			// list, waiting for a fetch if needed. Anything else is reported as not found.
			try {
				// Search for the folder in the folder selector
				FS_TNode folder = iFolderSelector.SelectByURL(aUrl);
				// The folder was not found while a job is open in the tree view
				if (folder == null
						&& iFolderSelector.getRoot() != null
						&& iFolderSelector.getRoot().getType()
								.equals("jobfolder")) {
					// Without a job handler the search is not retried, and the not-found branch
					// below reports it.
					if (iJobHandler != null) {
						iJobHandler.CloseCurrentJob();
						selectFileByUrl(aUrl, aExceptionHandler);
						return;
					}
				} else if (folder != null) {
					// if the selected node is found and it is in jobfolder
					
					FS_TNode tempNode = folder;
					boolean isJob = false;
					// Walks up from the found folder to the nearest job folder, starting with the
					// folder itself.
					while(tempNode!=null){
						if("jobfolder".equals(tempNode.getType())){
							isJob = true;
							break;
						}
						else
							tempNode = tempNode.getParent();
					}
					if(isJob){
						// if the job folder is not the root folder, open that job and select again
						if (!tempNode.equals(iFolderSelector.getRoot())) {
							if (iJobHandler != null) {
								Window window = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
								// OpenJob receives the window containing this box, and the search
								// then starts over from the beginning.
								iJobHandler.OpenJob(window, tempNode.getURL());
								selectFileByUrl(aUrl, aExceptionHandler);
								return;
							}
						}
					}
				}
				if (folder != null && folder.getURL() != null
						&& folder.getURL().equals(aUrl)) {
					// The URL names the selected folder itself, so focusing the tree completes the
					// request.
					iFolderSelector.requestFocusInWindow();
					return;
				} else if (folder != null && folder.getURL() != null
						&& folder.getURL().IsAncestorOf(aUrl)) {
					iFileSelector.clearSelection();
					// The file is not in the loaded list yet, so a one-shot listener waits for the
					// refresh to finish and selects it then.
					if (iFileSelector.SelectByURL(aUrl) == null) {
						iFileSelector
								.addScrollPageListener(new SelectFileByUrlAfterSelectingFolder(
										aUrl, aExceptionHandler));
						iFileSelector.refresh();
					} else {
						iFileSelector.requestFocusInWindow();
					}
				} else {
					// Reached when no folder was found, or the folder is neither the URL nor one
					// of its ancestors.
					throw new Exception(Loc.translate(
							"applications.message.URL_NOT_FOUND_IN_CONTAINERS",
							aUrl.toString2()));
				}
			} catch (Exception e) {
				// A file handler takes precedence and is given the URL to show, and the error
				// handler is then not called. Without either, the error is only printed.
				if (iFileHandler != null) {
					iFileHandler.showFile(aUrl);
				} else if (aExceptionHandler != null) {
					aExceptionHandler.accept(e);
				} else {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Multi-URL counterpart of SelectFileByUrlAfterFetchingFolders, with the same
	 * refresh-then-select phases.
	 */
	private class SelectFilesByUrlAfterFetchingFolders implements BG_IScrollPageListener<FS_TNode>  {

		private List<BG_TURL> mUrls;
		private Consumer<Exception> mExceptionHandler ;
		private boolean mRefresh;		

		public SelectFilesByUrlAfterFetchingFolders(List<BG_TURL> aUrls,
				Consumer<Exception> aExceptionHandler ,boolean aRefresh) {
			mUrls = aUrls;
			mRefresh = aRefresh;			
			mExceptionHandler = aExceptionHandler;
		}

		@Override
		public void scrollPageFetching(BG_TScrollPageEvent<FS_TNode> aEvent) {

		}

		@Override
		public void scrollPageFetched(BG_TScrollPageEvent<FS_TNode> aEvent) {
			if(mRefresh){
				mRefresh = false;				
				iFolderSelector.refresh(mUrls);
			}
			else{
				removeScrollPageListener(this);
				selectFilesByUrlAfterFetchingFolders(mUrls, mExceptionHandler);
			}
		}

		private void selectFilesByUrlAfterFetchingFolders(List<BG_TURL> aUrls,
				Consumer<Exception> aExceptionHandler) {
			BG_TURL[] aURLArray = new BG_TURL[aUrls.size()];
			aUrls.toArray(aURLArray);
			// No folders found clears both selections; several folders are only selected in the
			// tree; exactly one folder leads to selecting the files in the list.
			FS_TNode[] folders = iFolderSelector.getFolderNodes(aURLArray);
			if (folders == null || folders.length == 0) {
				clearSelection();
				return;
			} else if (folders.length == 1) {
				iFolderSelector.setSelection(folders);
				// No fetch pending in the FileSelector: just select the files
				FS_TNode selectedFolder = iFileSelector.getFetchingRoot();
				// A null fetching root means no list fetch is pending, so the files are selected
				// at once. A fetching root identical to the list's root makes the listener wait
				// for one fetched event. Any other value makes it refresh the list on the first
				// fetched event and select on the next.
				if (selectedFolder == null) {
					iFileSelector.setSelection(aURLArray);
					ensureSelectionIsVisible();
				} else if (selectedFolder == iFileSelector.getRoot()) {
					iFileSelector
							.addScrollPageListener(new SelectFilesByUrlAfterSelectingFolder(
									aUrls, aExceptionHandler, false));
				} else {
					iFileSelector
							.addScrollPageListener(new SelectFilesByUrlAfterSelectingFolder(
									aUrls, aExceptionHandler, true));
				}
			} else {
				iFolderSelector.setSelection(folders);
			}
		}
	}

	/*
	 * Selects files after the selection of a folder in the folder tree This is
	 * called from SelectFilesByUrlAfterFetchingFolders
	 */
	private class SelectFilesByUrlAfterSelectingFolder implements
			BG_IScrollPageListener<FS_TNode> {
		/**
		 * Selects the URLs in the list after a fetch, optionally running one list refresh first.
		 */
		private List<BG_TURL> mUrls;
		private Consumer<Exception> mExceptionHandler ;
		private boolean mRefresh;

		public SelectFilesByUrlAfterSelectingFolder(List<BG_TURL> aUrls,
				Consumer<Exception> aExceptionHandler, boolean aRefresh) {
			mUrls = aUrls;
			mRefresh = aRefresh;
			mExceptionHandler= aExceptionHandler;
		}

		@Override
		public void scrollPageFetching(BG_TScrollPageEvent<FS_TNode> aEvent) {
		}

		@Override
		public void scrollPageFetched(BG_TScrollPageEvent<FS_TNode> aEvent) {
			// The FileSelector is just fetched. Now let it select files
			if(mRefresh){
				mRefresh = false;	
				iFileSelector.refresh();
			}
			else{
				removeScrollPageListener(this);
				selectFilesByUrlAfterSelectingFolder(mUrls, mExceptionHandler);
			}
		}

		private void selectFilesByUrlAfterSelectingFolder(List<BG_TURL> aUrls,
				Consumer<Exception> aExceptionHandler) {
			BG_TURL[] aURLArray = new BG_TURL[aUrls.size()];
			aUrls.toArray(aURLArray);
			iFileSelector.setSelection(aURLArray);
			ensureSelectionIsVisible();
		}
	}

	private void ensureSelectionIsVisible() {
		// For several rows, the first row is shown, then the last and the first again through the
		// two-argument call with false.
		int[] rows = iFileSelector.getSelectedRows();
		if (rows.length == 1)
			iFileSelector.ensureRowIsVisible(rows[0]);
		else if (rows.length > 1) {
			iFileSelector.ensureRowIsVisible(rows[0]);
			iFileSelector.ensureRowIsVisible(rows[rows.length - 1], false);
			iFileSelector.ensureRowIsVisible(rows[0], false);
		}
	}

	/*
	 * Selects a file after the selection of a folder in the folder tree This is
	 * called from SelectFileByUrlAfterFetchingFolders
	 */
	private class SelectFileByUrlAfterSelectingFolder implements
			BG_IScrollPageListener<FS_TNode> {
		/**
		 * One-shot listener: after the first list fetch it removes itself and selects the file. If
		 * the file is still missing, focus goes to the tree and the not-found error reaches the
		 * error handler, if one was given.
		 */
		private BG_TURL mUrl;
		private Consumer<Exception> mExceptionHandler;

		public SelectFileByUrlAfterSelectingFolder(BG_TURL aUrl,
				Consumer<Exception> aExceptionHandler) {
			mUrl = aUrl;
			mExceptionHandler = aExceptionHandler;
		}

		@Override
		public void scrollPageFetching(BG_TScrollPageEvent<FS_TNode> aEvent) {
		}

		@Override
		public void scrollPageFetched(BG_TScrollPageEvent<FS_TNode> aEvent) {
			// The FileSelector is just fetched. Now let it select the file
			removeScrollPageListener(this);
			selectFileByUrlAfterSelectingFolder(mUrl, mExceptionHandler);
		}

		private void selectFileByUrlAfterSelectingFolder(BG_TURL aUrl,
				Consumer<Exception> aExceptionHandler) {
			try {
				// Search for the file
				FS_TNode file = iFileSelector.SelectByURL(aUrl);
				if (file != null) {
					iFileSelector.requestFocusInWindow();
				} else {
					iFolderSelector.requestFocusInWindow();
					throw new Exception(Loc.translate(
							"applications.message.URL_NOT_FOUND_IN_CONTAINERS",
							aUrl.toString2()));
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (aExceptionHandler != null)
					aExceptionHandler.accept(e);
			}
		}
	}

    private class ListSelectionHandler implements ListSelectionListener {
        public void valueChanged( ListSelectionEvent e ) {
            // Skip intermediate events while the selection is still changing, so selected nodes
            // are resolved once per finished change.
			// Type resolution waits until the selection has settled, so a drag runs it once rather
			// than on every step.
            if ( e.getValueIsAdjusting() )
                return;
            iTypeUpdater.resolveSelectedNodes();
        }
}

	/**
	 * Keeps the file actions in step with the list selection. Example: one file enables rename,
	 * open and change type and disables summary; three files enable duplicate, delete and save to
	 * downloads, disable rename and open, and enable summary. An empty list selection re-runs
	 * reviewFolderActions and takes properties and summary from the tree.
	 */
	private class FileSelectionHandler implements FS_IListener
	{
		public void selectionChanged(FS_TSelectionEvent aEvent) {
			Vector<FS_TNode> selectedNodes = aEvent.getSelection();

			Action view = getAction("viewerframe");
			if (view != null)
				view.setEnabled(isViewable(selectedNodes));

			Action compare = getAction("compare");
			if (compare != null)
				compare.setEnabled(isComparable(selectedNodes));

			Action useSelectionForCompare = getAction("useSelectionForCompare");
			if (useSelectionForCompare != null)
				useSelectionForCompare.setEnabled(selectedNodes.size() == 1
						&& isSelectionComparable(selectedNodes.get(0))); 

			// FS_IListeners added through addListener are told before the action states below
			// change; the event's adjusting flag is passed as the second argument.
			fireSelectionChanged(selectedNodes, aEvent.getValueIsAdjusting());

			getAction("duplicate").setEnabled(!selectedNodes.isEmpty());
			getAction("delete").setEnabled(!selectedNodes.isEmpty());
			getAction("rename").setEnabled(selectedNodes.size() == 1);
			getAction("changefiletype").setEnabled(selectedNodes.size() == 1);
			getAction("open").setEnabled(selectedNodes.size() == 1);
			getAction("saveToDownloadsFolder").setEnabled(!selectedNodes.isEmpty());
			iOpenWithMenu.setEnabled(!selectedNodes.isEmpty());

			Action cleanview = getAction("cleanview1F");
			if (cleanview != null)
				cleanview.setEnabled(selectedNodes.size() == 1);
			if (selectedNodes.isEmpty())
				reviewFolderActions();
			if (getAction("properties") != null) {
				// With no file selected, properties needs at least one folder and summary several.
				if (selectedNodes.isEmpty()) {
					Vector<FS_TNode> selectedFolders = iFolderSelector.getSelectedNodes();
					getAction("summary").setEnabled(selectedFolders.size() > 1);
					getAction("properties").setEnabled(!selectedFolders.isEmpty());
				} else {
					getAction("summary").setEnabled(selectedNodes.size() > 1);
					getAction("properties").setEnabled(true);
				}
			}
			// The status text is recomputed after every list selection change.
			updateStatus();
		}

		/**
		 * @return true if the selection contains viewable files
		 */
		private boolean isViewable(Vector<FS_TNode> selectedNodes) {
			// Only the argument's emptiness is used; the files counted are the list's current
			// selection, and one view-startable file is enough.
			boolean viewable = false;

			if (HasViewerLicense() && iViewerHandler != null && !selectedNodes.isEmpty()) {
				int viewables = 0;
				Vector<FS_TNode> currentNodes = iFileSelector.getSelectedNodes();

				if (!currentNodes.isEmpty()) {
					for (FS_TNode node : currentNodes)
						if (node.isViewStartable(iViewerHandler))
							++viewables;
				}

				viewable = viewables > 0;
			}
			return viewable;
		}

		/**
		 * @return true if the file can be used for source file for comparaison
		 */
		private boolean isSelectionComparable(FS_TNode selectedNodes) {
			// A file can be stored for comparison only when the viewer maps its file type to the
			// single engine name tested here.
			if (iViewerHandler == null || !HasViewerLicense() || selectedNodes == null)
				return false;

			BG_TFileInfo fileInfo = selectedNodes.getInfo();
			if (fileInfo == null)
				return false;

			String filetype = fileInfo.GetFileType();
			if ("ARTPROPLUSNEW".equals(iViewerHandler.GetViewEngine(filetype))) {
				return true;
			}				
			return false;
		}

		/**
		 * @return true if the selection and comparer files are comparable
		 */
		private boolean isComparable(Vector<FS_TNode> selectedNodes) {
			// Every selected file needs info. A single file is paired with the comparer board
			// content when there is any; fewer than two files give false. Example: one file and an
			// empty board gives false without asking the viewer; two files go to IsComparable.
			if (iViewerHandler == null || !HasViewerLicense() || selectedNodes.isEmpty())
				return false;

			Vector<FS_TNode> currentNodes = iFileSelector.getSelectedNodes();
			if (currentNodes.isEmpty())
				return false;

			List<BG_TFileInfo> fileInfos = new ArrayList<BG_TFileInfo>(currentNodes.size());
			for (FS_TNode node : currentNodes) {
				BG_TFileInfo fileInfo = node.getInfo();
				if (fileInfo == null)
					return false;
				fileInfos.add(fileInfo); 
			}

			if (fileInfos.size() == 1) {
				BG_TFileInfo comparerContent = iViewerHandler.GetComparerBoardContent();
				if (comparerContent != null)
					fileInfos.add(comparerContent);
			}
			if (fileInfos.size() < 2)
				return false;
			else {
				return iViewerHandler.IsComparable(fileInfos);
			}
		}
	}

    /**
     * After each page of the list is fetched, file info is updated for all nodes, and types are
     * resolved too when auto true typing is on or the scope predicate depends on types.
     */
    private class FileScrollPageListener implements BG_IScrollPageListener<FS_TNode> {
        @Override
        public void scrollPageFetching( BG_TScrollPageEvent<FS_TNode> aEvent ) {
            // Nothing to do
        }
        @Override
        public void scrollPageFetched( BG_TScrollPageEvent<FS_TNode> aEvent ) {
            // The type updater is created near the end of build(), after this listener is
            // registered. A page fetched before then is skipped rather than failing.
			//Contents fetched.
			//Now update true types if necessary.
            if (iTypeUpdater != null ) {
                // Scrape types
                iTypeUpdater.updateFileInfoForAllNodesAsync();
            }
            if ((iTypeUpdater != null) &&
                        (isAutoTrueTyping() ||
                         ((iScopeBar != null) && isTrueTypeDependent(iScopeBar.getPredicate())))) {
                // Resolve types
                iTypeUpdater.resolveAllNodesAsync();
            }
        }
}

    private class ViewportChangedHandler implements ChangeListener {
        @Override
        public void stateChanged( ChangeEvent e ) {
            // resolve types
      // Any viewport change, such as scrolling, triggers another resolve pass.
            iTypeUpdater.resolveAllNodesAsync();
        }
}

    /**
     * Builds the file-list popup into the menu passed by preShow. Root mode 2, no list root, or a
     * root of root mode 3 return null and leave that menu empty. Popup listener entries come
     * first, then the open, copy and paste, edit, compare and properties groups, each separated
     * only when something was added before it.
     */
    private JPopupMenu createPopupMenuForFileSelector(JPopupMenu menu, Vector< FS_TNode> nodes ) {
        if (iRootMode == 2) {
            return null;
        }
        FS_TNode root = iFileSelector.getRoot();
        if ((root == null) || (root.getRootMode() == 3)) {
            return null;
        }

        if( menu == null ){
            menu = new JPopupMenu();
        }
        BGUtilities.setGlobalBusyOn(this) ;
        try {
            if( !nodes.isEmpty() ){
                BG_TFileInfo[] fis = null;

                // additional menuentries from application
                Object[] listeners = this.listenerList.getListenerList();

                // Listeners are asked from last registered to first. Each receives file infos for
                // the selected nodes, built once and shared, with null entries for nodes without
                // info; a null item becomes a separator and a separator follows each listener's
                // items.
                for ( int i = listeners.length-2 ; i >= 0 ; i-=2 ) {
                    if ( listeners[i] == FS_IPopupListener.class) {
                        if( fis == null ){
                            fis = new BG_TFileInfo[nodes.size()];
                            int count = 0;
                            for( Enumeration<FS_TNode> e = nodes.elements() ; e.hasMoreElements() ; ){
                                FS_TNode node = e.nextElement();
                                fis[count++] = node.getInfo();
                            }
                        }

                        JMenuItem[] items = null;
                        try {
                            FS_IPopupListener l = (FS_IPopupListener) listeners[i+1];
                            // Each listener call is printed with the listener's class name before
                            // and after.
                            String toto = l.getClass().getName() ;
                            System.out.println("calling for additional menu entries:" + toto );
                            items = l.popupSelectionChanged( fis );
                            System.out.println(toto + " done.");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        //Lets say the application does nothing when it returns null for items
                        if (items != null) {
                            for ( int n=0 ; n<items.length ; ++n ){
                                if( items[n] == null ){
                                    menu.addSeparator();
                                }
                                else {
                                     menu.add(items[n]);
                                }
                            }
                            menu.addSeparator();
                        }
                    }
                }
            }

            // FileAction
            boolean sep = false;

            // open
            if (nodes.size() == 1) {
                // Open is offered only for exactly one file.
                menu.add(getAction("open"));
                sep = true;
            }

            if( !nodes.isEmpty() ){
                // Open with menu
                if( iOpenWithMenu == null ){
                    iOpenWithMenu = BG_TOpenWithMenu.GetOpenWithMenu(iMenuFileSelector);
                }
                menu.add(iOpenWithMenu);
                sep = true;
            }
            if( !nodes.isEmpty() ){
                // The viewer entry needs a viewer handler, the license and viewing enabled.
                if ( !( iViewerHandler == null) && HasViewerLicense() && iAcViewerEnableable )
                    menu.add(getAction("viewerframe"));
            }

            if( !nodes.isEmpty() ){
                menu.add(getAction("saveToDownloadsFolder"));
                sep = true;
            }

            if (sep)
                menu.addSeparator();

            boolean hasOneNode = false;

            //Enable copy files option if one or more files is selected
            if( !nodes.isEmpty() ){
                menu.add(new JMenuItem(getAction("copyfiles")));
                hasOneNode = true;
            }
            try {
                // Paste and move appear only when the list's transfer handler can import what the
                // clipboard currently offers; clipboard errors are printed and the entries left
                // out.
                if( (iFileSelector.getTransferHandler() != null) &&
                    (iFileSelector.getTransferHandler().canImport(iFileSelector, Toolkit.getDefaultToolkit().getSystemClipboard().getAvailableDataFlavors()))) {
                    menu.add(new JMenuItem(getAction("paste")));
                    menu.add(new JMenuItem(getAction("move")));
                    hasOneNode = true;
                }
            }
            catch( Exception e ){
                e.printStackTrace();
            }

            if( !nodes.isEmpty() ){
                if (hasOneNode)
                    menu.addSeparator();

                menu.add(new JMenuItem(getAction("duplicate")));

                // The menu item shows no accelerator text.
                JMenuItem mi = new JMenuItem(getAction("delete"));
                mi.setAccelerator(null);
                menu.add(mi);

                // rename
                if (nodes.size()==1) {
                    mi = new JMenuItem(getAction("rename"));
                    mi.setAccelerator(null);
                    menu.add(mi);
                    // Rename, change type and the per-file view cleanup appear only for a single
                    // file.
                    menu.add(getAction("changefiletype"));

                    // view
                    if ((iViewerHandler != null) && HasViewerLicense() && iAcViewerEnableable ) {
                        menu.add(getAction("cleanview1F"));
                    }
                }
                hasOneNode = true;

            }

            // compare
            if( !nodes.isEmpty() ){
                if( (iViewerHandler != null) && HasViewerLicense() && iAcViewerEnableable ){
                    // Compare entries need the viewer to report compare support;
                    // useSelectionForCompare only appears for one file.
                    if( iViewerHandler.IsCompareSupported() ) {
                        if( hasOneNode )
                            menu.addSeparator();

                        menu.add(getAction("compare"));

                        //only add the UseSelectionForCompare action if there is only one node selected
                        if( nodes.size() == 1 )
                            menu.add(getAction("useSelectionForCompare"));

                        hasOneNode = true;
                    }
                }
            }

            // properties
            if( !nodes.isEmpty() ){
                if (hasOneNode)
                    menu.addSeparator();

                // The properties action carries the toolbar icon; the menu item drops it.
                menu.add(getAction("properties")).setIcon(null);

                //Enable summary option if more than one file is selected
                if( nodes.size() != 1 )	{
                    menu.add(getAction("summary"));
                }

            }
       }
        finally {
            BGUtilities.setGlobalBusyOff(this);
        }

        return menu;
    }

    /**
     * Builds the tree popup from the picked folders. Mode 2, an empty pick or a single node of
     * root mode 3 return null. One picked node gets a menu by type: hot folder, job folder, folder
     * or FolderHFV, or any other type; several get at most new job and properties.
     */
    private JPopupMenu createPopupMenuForFolderSelector( JPopupMenu menu, List<FS_TNode> pickedFolders ) {
        if( iRootMode == 2 ) {
             //Nothing allowed in Fileserver mode
            return null;
        }

        if (pickedFolders.isEmpty()) {
            return null;
        }

        if( pickedFolders.size() == 1 )
        {
            FS_TNode picked = pickedFolders.get(0);
            if( picked.getRootMode() == 3 )
                return null;
        }

        if( menu == null )
            menu = new JPopupMenu();

        BGUtilities.setGlobalBusyOn(this) ;
        try {

            Object[] listeners = this.listenerList.getListenerList();
            BG_TFileInfo[] fis = null;

            boolean sep = false;
            for ( int i = listeners.length-2 ; i >= 0 ; i-=2 ) {
                if ( listeners[i] == FS_IPopupListener.class) {
                    if( fis == null ){
                        fis = new BG_TFileInfo[pickedFolders.size()];
                        int count = 0;
                        for( FS_TNode ptf : pickedFolders ){
                            fis[count++] = ptf.getInfo();
                        }
                    }

                    JMenuItem[] items = null;
                    try {
                        // Listener items lose their icons here, unlike in the file popup.
                        items = ((FS_IPopupListener) listeners[i+1]).popupSelectionChanged( fis );
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Lets say the application does nothing when it returns null for items
                    if (items != null) {
                        for ( int n=0 ; n<items.length ; ++n ) {
                            if( items[n] != null ) {
                                // entries are shown without icons
                                items[n].setIcon(null);
                                menu.add(items[n]);
                            }
                            else {
                                menu.addSeparator();
                            }
                        }
                        menu.addSeparator();
                    }
                }
            }

            if (pickedFolders.size()==1) {
                FS_TNode node = pickedFolders.get(0);
                // Hot folder menu: upload first. With a job handler, the separator depends only on
                // whether restore or import was added; without one, upload alone calls for it.
                if( node.getType().equalsIgnoreCase( "hotfolder" ) ) {
                    sep = true;
                    menu.add(getAction("upload"));
                    if( HasFtpLicense() ) {
                        menu.add(getAction("uploadfromftp"));
                    }

                    if( iJobHandler != null ) {
                        sep = false;
                        if( iJobHandler.RestoreEnabled() ) {
                            menu.add(getAction("restore"));
                            sep = true;
                        }

                        if( iJobHandler.ImportAndExportEnabled() ) {
                            menu.add(getAction("importjob"));
                            sep = true;
                        }
                    }

                    if(sep)
                        menu.addSeparator();

                    // New folder is offered inside hot folders, and reset only with a hot folder
                    // handler.
                    menu.add( getAction( "newfolder" ) );
                    if ( iHFHandler != null ) {
                        menu.add( getAction( "resethotfolder" ) ) ;
                    }

                    menu.addSeparator();
                    if (BGUtilities.isSiteLocalServerHost() ) {
                        menu.add( getAction( "explorer" ) ) ;
                    }

                    if ( iHFHandler != null ) {
                        menu.addSeparator();
                        menu.add( getAction( "properties" ) ).setIcon(null);

                    }
                }
                else if( node.getType().equalsIgnoreCase( "jobfolder" ) ) {
                    // Job folder menu: with a job handler it adds open, web space, task menus,
                    // export, paste and move when the job is the tree root, job move under the
                    // aecloudjobs flag, remove, and sharing and synchronize under aecloudenable.
                    if( iJobHandler != null ) {
                        // opening the job is only offered when the tree root has no URL
                        if( ((FS_TNode) iFolderSelector.getModel().getRoot()).getURL() == null )
                            menu.add(getAction("openjob"));
                        // Let's browse webspace
                        menu.add(getAction("jwebspace"));
                    }

                    menu.addSeparator();
                    menu.add(getAction("upload"));
                    if( HasFtpLicense() ) {
                        menu.add(getAction("uploadfromftp"));
                    }

                    if( iJobHandler != null ) {
                        menu.addSeparator();
                        // The handler supplies task submenus for this job folder URL; null adds
                        // none.
                        JMenu[] tms = iJobHandler.GetJobTaskMenus( node.getURL() );
                        if( tms != null ) {
                            for ( int i=0 ; i<tms.length ; i++ ) {
                                menu.add(tms[i]);
                            }
                        }

                        if( iJobHandler.ImportAndExportEnabled() ) {
                            menu.add(getAction("exportjob"));
                        }

                        // copy/paste for Jobs...
                        if( node.equals( iFolderSelector.getRoot() ) ) {
                            try {
                                if( (iFileSelector.getTransferHandler() != null) &&
                                        (iFileSelector.getTransferHandler().canImport(iFileSelector, Toolkit.getDefaultToolkit().getSystemClipboard().getAvailableDataFlavors())) ) {
                                    menu.addSeparator();
                                    menu.add(new JMenuItem(getAction("paste")));
                                    menu.add(new JMenuItem(getAction("move")));
                                }
                            }
                            catch( Exception e ) {
                                 e.printStackTrace();
                            }

                        }

                        //aecloudjobs
                        if (BG_TPerm.FlexInfo( "aecloudjobs" ) ) {
                            menu.add(new JMenuItem(getAction("movejob")));
                        }

                        // remove Jobs
                        if (iJobHandler != null) {
                            menu.add(iRemoveJobAction);
                        }

                        if (BG_TPerm.FlexInfo( "aecloudenable" ) ) {
                            menu.addSeparator();
                            menu.add(getAction("sharejob"));
                            menu.add(getAction("synchronizejob"));
                        }
                    }

                    menu.addSeparator();
                    menu.add( getAction( "newfolder" ) );
                    if( iViewerHandler != null ) {
                        if( HasViewerLicense() ) {
                            menu.addSeparator();
                            menu.add(getAction( "cleanviewfiles" ));
                        }
                    }
                    if (BGUtilities.isSiteLocalServerHost() ) {
                        menu.addSeparator();
                        menu.add( getAction( "explorer" ) );
                    }
                    if( iJobHandler != null ) {
                        menu.addSeparator();
                        menu.add(getAction( "properties" )).setIcon(null);
                    }
                }
                else if( node.getType().equalsIgnoreCase( "folder" ) ||
                        node.getType().equalsIgnoreCase("FolderHFV") ) {
                    // Folder menu, also used for FolderHFV nodes.
                    menu.add(getAction("upload"));
                    if( HasFtpLicense() ) {
                        menu.add(getAction("uploadfromftp"));
                    }

                    if( iJobHandler != null ) {
                        if( iJobHandler.RestoreEnabled() ) {
                            menu.add(getAction("restoredata"));
                        }
                    }

                    menu.addSeparator();
                    sep = false;

                    // djobFolder is true when an ancestor is a job folder and is worked out only
                    // when a job handler is set. It hides new job and is the only case that shows
                    // the automatic view check box.
                    boolean djobFolder = false;
                    if( iJobHandler != null ) {
                        // the folder may be an usual one or inside a job
                        // if inside a job, we do not want to create a new one
                        FS_TNode parent = node.getParent();
                        while ( !djobFolder && (parent != null) ) {
                            if( parent.getType().equalsIgnoreCase( "jobfolder" ) ) {
                                parent = null;
                                djobFolder = true;
                            }
                            else {
                                parent = parent.getParent();
                            }
                        }
                        if( !djobFolder ) {
                            menu.add(getAction("newjob"));
                            sep = true;
                        }

                        if( iJobHandler.RestoreEnabled() ) {
                            menu.add(getAction("restore"));
                            sep = true;
                        }

                        if( iJobHandler.ImportAndExportEnabled() ) {
                            menu.add(getAction("importjob"));
                            sep = true;
                        }
                    }

                    // edit actions  ( copy, paste )
                    if( !pickedFolders.isEmpty() ) {
                        if( sep )
                            menu.addSeparator();

                        menu.add(new JMenuItem(getAction("copyfolders")));
                        if( pickedFolders.size() == 1 ) {
                            try {
                                // Paste and move appear only for one picked folder and a clipboard
                                // the list can import.
                                if( (iFileSelector.getTransferHandler() != null) &&
                                        (iFileSelector.getTransferHandler().canImport(iFileSelector, Toolkit.getDefaultToolkit().getSystemClipboard().getAvailableDataFlavors()))) {
                                    menu.add(new JMenuItem(getAction("paste")));
                                    menu.add(new JMenuItem(getAction("move")));
                                }
                            }
                            catch( Exception e ){
                                e.printStackTrace();
                            }

                        }

                        sep = true;
                    }

                    if( sep )
                        menu.addSeparator();

                    menu.add(getAction("newfolder"));
                    menu.add(new JMenuItem(getAction("duplicate")));

                    JMenuItem mi1 = new JMenuItem(getAction("delete"));
                    mi1.setAccelerator(null);
                    JMenuItem mi2 = new JMenuItem(getAction("rename"));
                    mi2.setAccelerator(null);
                    menu.add(mi1);
                    menu.add(mi2);

                    // Convert to hot folder needs a hot folder handler.
                    if( iHFHandler != null ) {
                        menu.add(getAction("2hf"));
                    }

                    if( iViewerHandler != null ){
                        if( HasViewerLicense() ) {
                            if( djobFolder ) {
                                // The check box is shown checked when this folder's type is
                                // FolderHFV; autoviewfiles reads it when toggled.
                                JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem(getAction("autoviewfiles"));
                                cbmi.setSelected( node.getType().equalsIgnoreCase("FolderHFV") );
                                menu.add(cbmi);
                            }
                            menu.add(getAction( "cleanviewfiles" ));
                        }
                    }

                    if (BGUtilities.isSiteLocalServerHost() ) {
                        menu.addSeparator();
                        menu.add( getAction( "explorer" ) );
                    }

                    // properties *per Folder
                    menu.addSeparator();
                    menu.add(getAction( "properties" )).setIcon(null);

                }
                else {
                    // Any other single node type gets upload, data restore, view cleanup, new
                    // folder, explorer and properties.
                    menu.add(getAction( "upload" ) );
                    if( HasFtpLicense() )
                        menu.add(getAction( "uploadfromftp" ) );
                    if( iJobHandler != null ) {
                        if( iJobHandler.RestoreEnabled() ) {
                            menu.add(getAction( "restoredata" ) );
                        }
                        if( iViewerHandler != null ) {
                            if( HasViewerLicense() ) {
                                menu.addSeparator();
                                menu.add(getAction( "cleanviewfiles" ) );
                            }
                        }
                    }
                    menu.addSeparator();

                    menu.add(getAction("newfolder"));
                    if (BGUtilities.isSiteLocalServerHost() ) {
                        menu.addSeparator();
                        menu.add( getAction( "explorer" ) );
                    }

                    menu.addSeparator();

                    // properties *per Folder
                    menu.add(getAction( "properties" )).setIcon(null);
                }
            }
            else {
                // insert NewJob
                if( iJobHandler != null ) {
                    // New job is offered for several folders only if the job server says none is
                    // inside a job and none contains a job folder. A failure talking to the job
                    // server leaves it offered.
                    boolean allSelectedNotJobFolders = true;
                    try{
                        if( GetJobServerProxy() != null ) {
                            for ( int i = 0 ; i < pickedFolders.size() && allSelectedNotJobFolders ; ++i ) {
                                BG_TURL url = pickedFolders.get(i).getURL() ;
                                // InsideJob's first element is read as a Boolean.
                                if( (Boolean) GetJobServerProxy().InsideJob( url, false ).get(0) ) {
                                    allSelectedNotJobFolders = false;
                                }
                                if( allSelectedNotJobFolders ) {
                                    if( GetJobServerProxy().ContainsFolderOfJob( url ) != null )
                                        allSelectedNotJobFolders = false;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("EXCEPTION so allow NewJob anyway..." );
                    }

                    if( allSelectedNotJobFolders ) {
                        menu.add( getAction( "newjob" ) );
                        menu.addSeparator();
                    }
                }
                // properties
                menu.add( getAction( "properties" ) ).setIcon(null);
            }
        }
        finally {
            BGUtilities.setGlobalBusyOff(this);
        }

        return menu;
    }

    private void openFile() {
        // Only the first selected file is opened, with the MIME type from its info and the file
        // server proxy; failures are shown with the localized message.
        Vector<FS_TNode> nodes = iFileSelector.getSelectedNodes() ;
        if( nodes != null && !nodes.isEmpty() ){
            FS_TNode node = nodes.elementAt(0);
            try {

                BGUtilities.setGlobalBusyOn(this) ;
                try {
                    String mime = node.getInfo().GetFileType();
                    BGUtilities.OpenURL(node.getURL(), mime, GetFileServerProxy());
                }
                finally {
                    BGUtilities.setGlobalBusyOff(this);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Msg.err( this, Loc.translate("applications.message.FAILED_TO_OPEN_FILE"), e.getLocalizedMessage() );
            }

        }
    }

    /**
     * Downloads every selected file asynchronously into the user's downloads folder, passing the
     * summed node sizes; errors are only printed.
     */
    private void saveFilesToDownloadsFolder(){
        try {
            Vector<FS_TNode> nodes = iFileSelector.getSelectedNodes() ;
            if( nodes != null && !nodes.isEmpty() ){
                File destFolder = BGUtilities.getDownloadsFolder();
                long size = 0;
                List< BG_TURL> turlList = new ArrayList<BG_TURL>(nodes.size());
                for( FS_TNode node : nodes ){
                    BG_TURL turl = node.getURL();
                    size += node.getSize();
                    turlList.add(turl);
                }
                final Window window = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.this);
                BG_TFileDownloader fileDownloader = new BG_TFileDownloader(window, iProxyProvider.GetHost());
                fileDownloader.setDestinationFolder(destFolder);
                fileDownloader.downloadFilesAsync( turlList, size);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a viewer handler or when viewing is disabled. With doPurge, the cached
     * view info of the selected nodes is purged and checked before the viewable files are
     * collected; no viewable file means a silent return.
     */
    private void doView(boolean doPurge) {
        if( (iViewerHandler == null) )
            return;

        if( !iAcViewerEnableable )
            return;

        BGUtilities.setGlobalBusyOn(this) ;
        try {
            if( doPurge ) {
                Vector< FS_TNode> nodes = iFileSelector.getSelectedNodes() ;
                FS_TNode.purgeViewInfo( nodes, iViewerHandler );
                FS_TNode.checkForIncompleteViewInfo( nodes, iViewerHandler );
            }

            final BG_TFileInfo[] fileInfo = getSelectedViewableFiles();
            if ((fileInfo == null) || (fileInfo.length == 0)) {
                return;
            }

            final Window ancestorWin = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
            iViewerHandler.View(ancestorWin, fileInfo);
        }
        catch( Exception e ) {
            e.printStackTrace();
            Msg.error(this, Loc.translate( "fs.error.viewer", e.getMessage() ), e);
            return;
        }
        finally {
            BGUtilities.setGlobalBusyOff(this);
        }
    }

    /**
     * Every selected file must have the engine name tested here, otherwise a not-comparable
     * message appears. URLs are passed as strings, and a single file is compared with the comparer
     * board content when there is any. Exceptions, including a file without info, are only
     * printed.
     */
    private void doCompare() {
        if( (iViewerHandler == null) )
            return;

        if( !iAcViewerEnableable )
            return;

        try {
            Vector< FS_TNode> as = iFileSelector.getSelectedNodes() ;
            boolean artProPlusEngineIsNotAvailable = false;
            for ( FS_TNode n : as ) {
                String type = n.getInfo().GetFileType();
                String engine = iViewerHandler.GetViewEngine(type);
                if (!"ARTPROPLUSNEW".equals(engine)) {
                    artProPlusEngineIsNotAvailable = true;
                    break;
                }
            }

            if (artProPlusEngineIsNotAvailable) {
                Msg.err( this, Loc.translate("applications.fileselector.notcomparable.MESSAGE"), Loc.translate("applications.fileselector.notcomparable.INFO") );
                return;
            }

            List< String> urls = new ArrayList< String >();
            for ( FS_TNode n : as ) {
                urls.add( n.getURL().toString());
            }

            if( urls.size()==1 ) {
                BG_TFileInfo tfi = iViewerHandler.GetComparerBoardContent();
                if( tfi != null ) {
                     urls.add( tfi.GetURL().toString() );
                }
            }

            iViewerHandler.CompareInBrowser( urls );
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void doUseSelectionForCompare(){
        if( (iViewerHandler == null) )
            return;

        if( !iAcViewerEnableable )
            return;

        Vector< FS_TNode> as = iFileSelector.getSelectedNodes() ;
        // Stores the single selected file's info on the compare board; other counts do nothing.
        if( as.size() == 1 ){
            BG_TFileInfo tfi = (as.get(0)).getInfo();
            iViewerHandler.SetCompareBoardContent(tfi);
        }
    }

    /**
     * Returns the job handler's result, or false when no job handler is set.
     */
    private boolean doRemoveJobs(List<BG_TURL> jobs) {
        if( iJobHandler != null ) {
            BG_TURL[] jobArray = new BG_TURL[jobs.size()];
            jobs.toArray(jobArray);
            final Window ancestorWin = BGUtilities.WindowForComponent(this);
            return iJobHandler.RemoveJobs( ancestorWin, jobArray );
        }
        return false;
    }

    /**
     * Resets a hotfolder.
     */
    private boolean doResetHotFolder(BG_TURL aURL) {
        // Requires the hf.manage right, then a yes answer, and returns true only after
        // RemoveHotFolder succeeded. Errors are shown with the file name and false is returned.
        boolean resultCode = false;
        try {
            if (!BG_TPerm.UAR("hf.manage")) {
                BG_EUARException.Msg(this, new BG_EUARException("hf.manage"));
                return false;
            }
            // Confirmation.
            int answer = Msg.yesc(this, Loc.translate("applications.fileselector.resethotfolder.MESSAGE", aURL.FileName()),
                    Loc.translate("applications.fileselector.resethotfolder.INFO"));

            if (answer == JOptionPane.YES_OPTION) {
                getHFProxy().RemoveHotFolder(aURL);
                resultCode = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(this, Loc.translate("a.fs.ERR_REMOVEHOTFOLDER", aURL.FileName(), e.toString()));
        }
        return resultCode;
    }

    /**
     * Delete a hotfolder.
     */
    private boolean doRemoveHotFolder(BG_TURL aURL) {
        boolean resultCode = false;
        try {
            if (!BG_TPerm.UAR("hf.manage")) {
                BG_EUARException.Msg(this, new BG_EUARException("hf.manage"));
                return false;
            }
            // Confirmation.
            int answer = Msg.yesc(this, Loc.translate("applications.fileselector.deletehotfolder.MESSAGE", aURL.FileName()),
                    Loc.translate("applications.fileselector.deletehotfolder.INFO"));

            if (answer == JOptionPane.YES_OPTION) {
                // Unlike reset, a confirmed delete also removes the folder itself through
                // doRemoveFolder, with no further prompt.
                getHFProxy().RemoveHotFolder(aURL);
                doRemoveFolder(aURL, false, false);
                resultCode = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(this, Loc.translate("a.fs.ERR_REMOVEHOTFOLDER", aURL.FileName(), e.toString()));
        }
        return resultCode;
    }

    /**
     * Delete all files.
     */
    private void doRemoveFiles(Vector<FS_TNode> aNodeVector) {
        // Ask the user to confirm deleting the files.
        Window parent = SwingUtilities.getWindowAncestor(this);
        // Asks first: singular or plural title and message by count, with the cannot-undo note and
        // a Delete button. Nothing happens unless the answer is YES.
        BG_TAlertDialog ad = new BG_TAlertDialog(parent);
        if (aNodeVector.size() == 1) {
            ad.setTitle(Loc.translate("applications.fs.deletefile.TITLE"));
            ad.setMessage(Loc.translate("applications.fs.deletefile.MESSAGE", aNodeVector.get(0).toString()));
        } else {
            ad.setTitle(Loc.translate("applications.fs.deletefiles.TITLE"));
            ad.setMessage(Loc.translate("applications.fs.deletefiles.MESSAGE"));
        }
        ad.setInfo(Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"));

        // Translate the buttons to shorter words.
        ad.getYesButton().setText(Loc.translate("applications.caption.DELETE"));
        ad.getYesButton().setVisible(true);
        ad.getCancelButton().setVisible(true);
        ad.pack();
        ad.setLocationRelativeTo(null);
        ad.setVisible(true);
        if (ad.getOption().equals(BG_TOptionPane.Option.YES)) {
            // Start as busy.
            BGUtilities.setGlobalBusyOn(this);
            try {
                // The progress dialog is owned by the same window as the confirmation.
                DeleteFilesDialog waitDlg = new DeleteFilesDialog(parent, Loc.translate("fs.tit.delete"));
                if (aNodeVector.size() == 1) {
                    waitDlg.SetDescription(Loc.translate("fs.message.deletingxfile", aNodeVector.size()));
                } else {
                    waitDlg.SetDescription(Loc.translate("fs.message.deletingxfiles", aNodeVector.size()));
                }
                // A copy of the nodes is handed over, so later changes to the caller's vector do
                // not affect the delete.
                waitDlg.SetObjects(new ArrayList<FS_TNode>(aNodeVector));
                waitDlg.StartAction();
            } finally {
                // Busy off after custom action.
                BGUtilities.setGlobalBusyOff(this);
            }
        }
    }

    /**
     * Removes the given folders, job folders and hotfolders, asking the user
     * for confirmation, and updates the folder tree.
     */
    private void doRemoveFolders(Vector<FS_TNode> aNodeVector) {
        // Removes folders one by one, then job folders together, then updates the tree. resultCode
        // starts at 0 so the first folder is confirmed; after a delete-all answer it becomes 1 and
        // later folders are deleted without asking. Example: three folders and delete-all on the
        // first deletes all three after one prompt; cancel returns at once and keeps earlier
        // deletions.
        int resultCode = 0;
        boolean changed = false;
        int numberOfFolders = aNodeVector.size();
        boolean moreThanOneFolder = numberOfFolders > 1;
        List<BG_TURL> jobFolders = null;
        for (FS_TNode node : aNodeVector) {
            if ("folder".equalsIgnoreCase(node.getType())) {
                // The second argument asks for a prompt; the third picks the yes, no, all and
                // cancel dialog when more than one node was selected.
                int tmp = doRemoveFolder(node.getURL(), resultCode == 0, moreThanOneFolder);
                if (tmp == 3) // cancel
                    return;
                else if (tmp == 2) // all
                {
                    changed = true;
                    resultCode = 1;
                } else if (tmp == 0) {
                    changed = true;
                }
            } else if ("jobfolder".equalsIgnoreCase(node.getType())) {
                if (jobFolders == null)
                    jobFolders = new ArrayList<BG_TURL>();

                jobFolders.add(node.getURL());
            } else if ("hotfolder".equalsIgnoreCase(node.getType())) {
                // Hot folders go through doRemoveHotFolder, which asks its own question.
                if (doRemoveHotFolder(node.getURL()))
                    changed = true;
            }
        }
        if (jobFolders != null) {
            // When job folders were selected, changed is replaced by the job removal result.
            changed = doRemoveJobs(jobFolders);
        }
        if (changed) {
            synchronized (iFolderSelector) {
                // Only a single removed node is taken out of the model here, and its parent path
                // is then expanded.
                if (aNodeVector.size() == 1) {
                    FS_TNode node = aNodeVector.elementAt(0);
                    ((FS_TTreeModel) iFolderSelector.getModel()).nodeRemoved(node);
                    iFolderSelector.expandPath(node.toTreePath().getParentPath());
                } else if (1 == 0) {
                    iFolderSelector.refresh();
                }
            }
        }
    }

    /**
     * Remove a folder and its contents. Depending on which messages should be open or not
     * return code can mean different things.
     * 0 == OK, remove only this folder and contents.
     * 1 == NO, the user did not agree to perform the action.
     * 2 == OK, user confirms ‘delete all’.
     * 3 == CANCEL, user cancels the ‘delete folder’ procedure.
     */
    private int doRemoveFolder(BG_TURL aURL, boolean aDialogAll, boolean aDialogIsShown) {
        boolean delete = true;
        int resultCode = 0;
        String folderName = aURL.FileName(); // Make folder name available.
        // Without aDialogAll no prompt is shown and the code is 2, as in a delete-all run.
        if (aDialogAll) {
            if (aDialogIsShown) {
                // Answer mapping: 0 deletes this folder only (code 0), 1 skips it (code 1), 2
                // deletes it and the rest (code 2), and 3 or any other value cancels everything
                // (code 3).
                short answer = Msg.yesnoallc(this,
                        // Caption.
                        Loc.translate("fs.title.delfolder"),
                        // Message.
                        Loc.translate("a.fs.delfolder", folderName),
                        Loc.translate("applications.fileselector.delfolder.INFO"),
                        // Button texts.
                        Loc.translate("applications.caption.DELETE"),
                        Loc.translate("applications.caption.DELETEALL"),
                        Loc.translate("applications.caption.DONT_DELETE"));

                if (answer == 3) {
                    delete = false;
                    resultCode = 3; // Notify calling procedure about the cancel.
                } else if (answer == 1) {
                    delete = false;
                    resultCode = 1;
                } else if (answer == 2) {
                    resultCode = 2;
                } else if (answer == 0) {
                } else {
                    delete = false;
                    resultCode = 3; // Unexpected answer: break down the complete action.
                }
            } else {
                // Confirmation.
                int answer = JOptionPane.CANCEL_OPTION;
                // Single-folder prompt: anything other than yes, including a failure showing the
                // dialog, cancels with code 3.
                try {
                    answer = Msg.yesc(this, Loc.translate("applications.fileselector.delfolder.MESSAGE", folderName),
                            Loc.translate("applications.fileselector.delfolder.INFO"),
                            Loc.translate("applications.caption.DELETE"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (answer == JOptionPane.YES_OPTION) {
                    resultCode = 0;
                } else {
                    delete = false;
                    resultCode = 3; // The user declined: break down the complete action.
                }
            }
        } else {
            resultCode = 2; // No confirmation asked: delete as part of 'delete all'.
        }
        try {
            if (delete) {
                if (this.GetFileServerProxy() != null) {
                    // A false result from DeleteFolder shows the could-not-delete message; the
                    // code already chosen is still returned.
                    if (GetFileServerProxy().DeleteFolder(aURL, true) == false) {
                        Msg.error(this, Loc.translate("fs.info.couldnotdelete", aURL));
                    }
                }
            }
        } catch (BG_EUARException e) {
            e.printStackTrace();
            BG_EUARException.Msg(this, e);
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(this, e.getMessage());
        }
        return resultCode;
    }

    /**
     * Creates a suitable scope bar.
     */
    private BG_TScopeBar createScopeBar(BG_TSearchField aSearchField) {
        // Templates.
        List<BG_TTemplate> templates = new ArrayList<BG_TTemplate>();

        // Renderer for the yes/no choice rule.
        BG_TChoiceRuleRenderer choiceRenderer = new BG_TChoiceRuleRenderer(new Object[]{null, Boolean.TRUE, Boolean.FALSE},
                new String[]{Loc.translate("fileselector.operator.ANY"),
                        Loc.translate("fileselector.operator.YES"),
                        Loc.translate("fileselector.operator.NO")});

        // Five filter templates: Type with the file type choices, Name as text, Size in kilobytes,
        // Date, and Viewable as any, yes or no.
        templates.add(new BG_TTemplate("Type", Loc.translate("fileselector.attribute.TYPE"), "",
                BG_TChoiceRule.class, createFileTypeRenderer()));
        templates.add(new BG_TTemplate("Name", Loc.translate("fileselector.attribute.NAME"), "",
                BG_TStringRule.class));
        templates.add(new BG_TTemplate("Size", Loc.translate("fileselector.attribute.SIZE"), "",
                BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getKilobyteUnit())));
        templates.add(new BG_TTemplate("Date", Loc.translate("fileselector.attribute.DATE"), "",
                BG_TDateRule.class));
        templates.add(new BG_TTemplate("Viewable", Loc.translate("fileselector.attribute.VIEWABLE"), "",
                BG_TChoiceRule.class, choiceRenderer));

        BG_TTemplate[] templateArray = new BG_TTemplate[templates.size()];
        templates.toArray(templateArray);

        // Editors.
        BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
        predicateEditor.setTemplates(templateArray);

        // The scope editor searches Name only and is bound to the search field.
        final BG_TScopeEditor scopeEditor = new BG_TScopeEditor(
                new String[]{"Name",}, new String[]{Loc.translate("applications.caption.Name")});
        scopeEditor.setSearchField(aSearchField);

        // Create 'ScopeBar' using user defined factory (if any specified).
        BG_TCompoundPredicate scope = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
                new BG_IPredicate[]{new BG_TComparisonPredicate("Type", new BG_TChoiceRule())});

        BG_TScopeBar scopeBar;
        // The starting scope, an AND holding one Type comparison, goes only to a factory; the
        // default bar is built without it. A null bar from the factory gets no editors and no
        // predicate listener.
        if (iScopeBarFactory != null)
            scopeBar = iScopeBarFactory.createScopeBar(aSearchField, scope);
        else
            scopeBar = new BG_TScopeBar();

        if (scopeBar != null) {
            scopeBar.setScopeEditor(scopeEditor);
            scopeBar.setPredicateEditor(predicateEditor);
            // Track predicate changes to reconfigure the file type updater.
            scopeBar.addPropertyChangeListener("predicate", iPredicateChangeHandler);
        }

        return scopeBar;
    }

    /**
     * Shows the detailed message dialog with information about a set of items
     * later on.
     */
    private void showInfoDialogLater(Vector<FS_TNode> aVector) {
        // A daemon thread, so an unfinished info run does not keep the JVM alive.
        Thread thread = new Thread(new InfoDialogShower(aVector, false));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows an error dialog later on.
     */
    private void showErrorDialogLater(final Exception aException) {
        // Posted to the event thread, so callers on any thread can report an error this way.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Msg.error(FS_TFileSelectorBox.this, aException.getLocalizedMessage());
            }
        });
    }

    /**
     * Shows the summary dialog with information about a set of items
     * later on.
     */
    private void showSummaryDialogLater(Vector<FS_TNode> aVector) {
        Thread thread = new Thread(new InfoDialogShower(aVector, true));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Attaches to and starts listening to containerserver events.
     */
    private void installEventBrokerHandler() {
        try {
            BG_TEBListener eventBrokerListener = getEBListener();
            // Filters the broker on Type equal to Containerserver, the same type
            // EventBrokerHandler checks.
            Hashtable<String, String> filter = new Hashtable<String, String>(2);
            filter.put("Type", "Containerserver");
            eventBrokerListener.AddFilter(filter);
            iHandler = new EventBrokerHandler();
            eventBrokerListener.AddEBListener(iHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the containerserver event handler for this object.
     */
    private void uninstallEventBrokerHandler() {
        if (iHandler != null) {
            try {
                // iHandler is cleared only when the removal succeeded.
                getEBListener().RemoveEBListener(iHandler);
                iHandler = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the status message.
     */
    private void updateStatus() {
        // Status text by selection. One folder: with no file selected, onefile for one row or
        // multiplefiles with the row count; with files selected, selectedfiles with the selected
        // and total counts. Otherwise selectedfolders with the folder count. Example: 2 of 10 rows
        // selected gives selectedfiles with 2 and 10.
        String oldStatus = iStatus;
        int folderSelectionCount = iFolderSelector.getSelectionCount();
        if (folderSelectionCount == 1) {
            if (iFileSelector.getSelectedRowCount() == 0) {
                if (iFileSelector.getModel().getRowCount() == 1) {
                    iStatus = Loc.translate("applications.status.onefile");
                } else {
                    iStatus = Loc.translate("applications.status.multiplefiles", iFileSelector.getModel().getRowCount());
                }
            } else {
                iStatus = Loc.translate("applications.status.selectedfiles", iFileSelector.getSelectedRowCount(), iFileSelector.getModel().getRowCount());
            }
        } else {
            iStatus = Loc.translate("applications.status.selectedfolders", folderSelectionCount);
        }
        // Listeners on status are told only when the text changed, since firePropertyChange skips
        // equal old and new values.
        firePropertyChange("status", oldStatus, iStatus);
    }

    /**
     * Creates a correct file type renderer.
     */
    private BG_TChoiceRuleRenderer createFileTypeRenderer() {
        // Merges server file types with the private list from the configuration server, sorts them
        // ignoring case and puts null first for Any. Values keep the raw names; labels are
        // translated with a filetype. prefix. Example: PDF and eps sort to eps, PDF, giving values
        // null, eps, PDF.
        List<String> fileTypes = new ArrayList<String>();
        try {
            for (Enumeration e = iProxyProvider.GetFileServerProxy().SupportedFileTypes().elements(); e.hasMoreElements(); ) {
                fileTypes.add((String) e.nextElement());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String cfsKeyName = "Resources/FileSelector/PrivFileTypes";
        BG_TList list = null;
        try {
            // A missing or unreadable private list only prints a line; the server types still form
            // the renderer.
            list = (BG_TList) iProxyProvider.GetConfigServerProxy().Get(cfsKeyName);
            for (Enumeration e = list.elements(); e.hasMoreElements(); ) {
                fileTypes.add((String) e.nextElement());
            }
        } catch (Exception e) {
            System.out.println("Problem fetching CFS key " + cfsKeyName);
        }
        Collections.sort(fileTypes, String.CASE_INSENSITIVE_ORDER);
        fileTypes.add(0, null);
        Object[] values = new Object[fileTypes.size()];
        fileTypes.toArray(values);
        String[] labels = new String[fileTypes.size()];
        fileTypes.toArray(labels);
        labels[0] = Loc.translate("fileselector.operator.ANY");
        for (int i = 1; i < labels.length; i++) {
            labels[i] = Loc.translate("filetype." + labels[i]);
        }
        return new BG_TChoiceRuleRenderer(values, labels);
    }

    /**
     * Configures the file type updater in case of selection
     * changes and model changes.
     */
    private void configureFileTypeUpdater() {
        // A type-dependent predicate makes the updater cover all nodes and resolve them now, with
        // the viewer handler passed only when auto true typing is on or the predicate tests
        // Viewable. Any other predicate limits the updater to the visible nodes.
        BG_IPredicate predicate = iScopeBar.getPredicate();
        boolean shouldUpdateAll = isTrueTypeDependent(predicate);

        if (shouldUpdateAll) {
            boolean autoTrueTyping = isAutoTrueTyping();
            boolean viewerDependent = isViewerDependent(predicate);

            if (autoTrueTyping || viewerDependent)
                iTypeUpdater.setViewerHandler(iViewerHandler);
            else
                iTypeUpdater.setViewerHandler(null);

            // The predicate depends on the file type, hence, we need to
            // update ALL items regardless of viewport visibility.
            iTypeUpdater.setOnlyUpdateViewportNodes(false);

            // Predicate is set and it is truly dependent on the type to
            // determine if a file should make the predicate true.
            iTypeUpdater.resolveAllNodesAsync();

        } else if (iTypeUpdater != null) {
            // The information is needed but not through all nodes.
            iTypeUpdater.setOnlyUpdateViewportNodes(true);
        }
    }

    /**
     * Checks whether a predicate is dependent on the viewer type in order
     * to determine the truth value.
     */
    private boolean isViewerDependent(BG_IPredicate aPredicate) {
        // Recursive: a compound predicate is viewer-dependent if any part is, and a comparison is
        // when it tests Viewable with a non-null choice. Example: AND of Type any and Viewable yes
        // is true; Viewable any alone is false.
        if (aPredicate == null) {
            return false;
        }
        if (aPredicate instanceof BG_TCompoundPredicate) {
            BG_IPredicate[] preds = ((BG_TCompoundPredicate) aPredicate).getPredicates();
            for (BG_IPredicate pred : preds) {
                if (isViewerDependent(pred)) {
                    return true;
                }
            }
            return false;
        } else if (aPredicate instanceof BG_TComparisonPredicate) {
            BG_TComparisonPredicate predicate = (BG_TComparisonPredicate) aPredicate;
            if ("Viewable".equals(predicate.getAttribute())) {
                BG_TChoiceRule rule = (BG_TChoiceRule) predicate.getRule();
                if (rule.getChoice() != null) {
                    return true;
                }
            }
            return false;
        } else {
            // Not a FILE-related predicate! False.
            return false;
        }
    }

    /**
     * Checks whether a predicate is dependent on the type of a file in order
     * to determine the truth value.
     */
    private boolean isTrueTypeDependent(BG_IPredicate aPredicate) {
        // Same recursion as isViewerDependent, but a Type comparison with a non-null choice also
        // counts. Example: a Type choice of PDF is true, while Type any with Viewable any gives
        // false.
        if (aPredicate == null) {
            return false;
        }
        if (aPredicate instanceof BG_TCompoundPredicate) {
            BG_IPredicate[] preds = ((BG_TCompoundPredicate) aPredicate).getPredicates();
            for (BG_IPredicate pred : preds) {
                if (isTrueTypeDependent(pred)) {
                    return true;
                }
            }
            return false;
        } else if (aPredicate instanceof BG_TComparisonPredicate) {
            BG_TComparisonPredicate predicate = (BG_TComparisonPredicate) aPredicate;
            if ("Type".equals(predicate.getAttribute())) {
                BG_TChoiceRule rule = (BG_TChoiceRule) predicate.getRule();
                if (rule.getChoice() != null) {
                    return true;
                }
            }
            if ("Viewable".equals(predicate.getAttribute())) {
                BG_TChoiceRule rule = (BG_TChoiceRule) predicate.getRule();
                if (rule.getChoice() != null) {
                    return true;
                }
            }
            return false;
        } else {
            // Not a FILE-related predicate! False.
            return false;
        }
    }

    /**
     * Renames an item; delegates to the static variant with this box.
     */
    private boolean renameItem(byte aItemType, BG_TURL aOldName, String aNewName, String aObserver) {
        // Delegates to the static variant with this box as the target.
        return renameItem(this, aItemType, aOldName, aNewName, aObserver);
    }

    /**
     * Invoked when tree selection changes.
     */
    private void treeSelectionChanged() {
        // Re-roots the file list on a tree selection. The list's selection listener is taken off
        // while the root changes and put back at the end, and FS_IListeners get one
        // fireSelectionChanged afterwards.
        reviewFolderActions();
        Vector<FS_TNode> nodes = iFolderSelector.getSelectedNodes();
        iFileSelector.removeListener(iFileSelectionHandler);
        String cardName = "f";
        FS_TNode newRoot = null;
        // One node updates the path bar. A job folder other than the tree root, with a job handler
        // set, shows the text card and leaves the list empty; several or no nodes also clear the
        // list.
        if (nodes.size() == 1) {
            newRoot = nodes.elementAt(0);
            iPathBar.setNode(newRoot);
            if (iJobHandler != null && "jobfolder".equals(newRoot.getType()) && !newRoot.equals(iFolderSelector.getRoot())) {
                newRoot = null;
                cardName = "t";
            }
        } else {
            iPathBar.setNode(null);
        }

        ((CardLayout) iFileCardPanel.getLayout()).show(iFileCardPanel, cardName);

        // A node of root mode 3 is not used as the list root.
        if (newRoot != null && newRoot.getRootMode() == 3) {
            newRoot = null;
        }
        // The map may have been collected or cleared; a new one is then made.
        HashMap<BG_TURL, FS_TNode> map = iCachedFolderListings.get();
        if (map == null) {
            map = new HashMap<BG_TURL, FS_TNode>();
            iCachedFolderListings = new SoftReference<HashMap<BG_TURL, FS_TNode>>(map);
        }
        // The outgoing list root is cached under its URL, so going back to that folder reuses its
        // listing.
        FS_TNode currentRoot = iFileSelector.getRoot();
        if (currentRoot != null) {
            BG_TURL absoluteURL = currentRoot.getURL();
            if (absoluteURL != null) {
                map.put(absoluteURL, currentRoot);
            }
        }
        if (newRoot == null) {
            iFileSelector.setRoot((FS_TNode) null);
        } else {
            // A cached listing for the same URL becomes the list root as it is.
            FS_TNode cachedFolder = map.get(newRoot.getURL());
            if (cachedFolder != null) {
                iFileSelector.setRoot(cachedFolder);
            } else {
                FS_TNode folderRoot;
                // Without a cached listing the list gets a new node, built from a clone of the
                // tree node's info or else from its URL, so the list root is a separate node from
                // the tree node. No info and no URL give a null root.
                if (newRoot.getInfo() != null) {
                    folderRoot = new FS_TNode(newRoot.getInfo().clone());
                } else if (newRoot.getURL() != null) {
                    folderRoot = new FS_TNode(newRoot.getURL());
                } else {
                    folderRoot = null;
                }
                iFileSelector.setRoot(folderRoot);
            }
            // Only when there is a new root are file info and, if needed, true types fetched
            // again.
            if (iTypeUpdater != null) {
                iTypeUpdater.updateFileInfoForAllNodesAsync();
            }
            if (iTypeUpdater != null && (isAutoTrueTyping() || (iScopeBar != null && isTrueTypeDependent(iScopeBar.getPredicate())))) {
                iTypeUpdater.resolveAllNodesAsync();
            }
        }
        updateStatus();
        // Re-added only after the status is updated, just before listeners are told.
        iFileSelector.addListener(iFileSelectionHandler);
        fireSelectionChanged(nodes, false);
    }

    /**
     * Handles results from upload operations to the file selector.
     *
     * @param aFiles             the set of files that were uploaded.
     * @param aDestinationFolder the folder uploaded to.
     */
    private void filesUploaded(final File[] aFiles, final BG_TURL aDestinationFolder) {
        // Runs on the thread that completed the upload; the undo edit is fired on the event
        // thread.
        Runnable runnable = new Runnable() {
            public void run() {
                UploadFilesEdit edit = new UploadFilesEdit(aFiles, aDestinationFolder);
                UndoableEditEvent undoEvent = new UndoableEditEvent(FS_TFileSelectorBox.this, edit);
                fireUndoableEditEvent(undoEvent);
            }
        };
        SwingUtilities.invokeLater(runnable);
    }


	/**
	 * Renames through RenameFolder for files as well as folders; nodeType only picks the wording
	 * of error messages. Returns true only when the server reports success; every failure shows a
	 * message and returns false.
	 */
	private static boolean renameItem(FS_TFileSelectorBox fileSelector,
			byte nodeType, BG_TURL parentURL, String oldName, String newName) {
		try {
			if (fileSelector == null)
				return false;

			FS_TProxy proxy = fileSelector.GetFileServerProxy();
			if (proxy == null)
				return false;

			if (proxy.RenameFolder(parentURL, oldName, newName))
				return true;

			String validation = Loc.translate("fs.info.RENAME_UNKNOWNERROR",
					oldName);
			Msg.err(fileSelector, Loc.translate("fs.message.RENAME_FAILED"),
					validation);
		} catch (BG_EUARException uarExc) {
			BG_EUARException.Msg(fileSelector, uarExc);
		} catch (BG_EException e) {
			String modif_failed = Loc.translate("fs.message.RENAME_FAILED");

			// Known server errors get specific texts: an existing target name, or a missing old
			// item or parent. Other BG_EExceptions show their own message.
			if ("FS_ENewFolderExists".equals(e.GetSubClassName())) {
				String validation;

				// node type 0 is a folder
				if (nodeType == 0) {
					validation = Loc.translate(
							"fs.info.RENAME_FOLDERALREADYEXISTS", newName);
				} else {
					validation = Loc.translate(
							"fs.info.RENAME_FILEALREADYEXISTS", newName);
				}
				Msg.err(fileSelector, modif_failed, validation);
			} else if ("FS_EOldFolderDoesNotExist".equals(e.GetSubClassName())
					|| "FS_EParentFolderDoesNotExist".equals(e.GetSubClassName())) {
				String validation;

				if (nodeType == 0) {
					validation = Loc.translate(
							"fs.info.RENAME_OLDFOLDERDOESNOTEXIST", oldName);
				} else {
					validation = Loc.translate(
							"fs.info.RENAME_OLDFILEDOESNOTEXIST", oldName);
				}
				Msg.err(fileSelector, modif_failed, validation);
			} else {
				e.printStackTrace();
				Msg.err(fileSelector, modif_failed, e.getMessage());
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			Msg.err(fileSelector, Loc.translate("fs.message.RENAME_FAILED"),
					exc.getMessage());
		}

		return false;
	}

	/**
	 * Names starting with a dot count as hidden, as do a null URL or a null name. Example: .cache
	 * is hidden, cache is not.
	 */
	private static boolean isHiddenFile(BG_TURL url) {
		if (url == null)
			return true;

		String filename = url.FileName();
		if (filename == null)
			return true;

		if (filename.startsWith("."))
			return true;

		return false;
	}

  /**
   * Applies folder events from the provider to the tree model, the file list and the cached
   * listings. Tree changes run under the tree monitor, and DeleteFilesDialog sets the remove
   * filter around bulk deletes.
   */
  private class FolderEventHandler implements FS_TFolderEventProvider.FS_IFolderEventListener
  {
    private boolean iIgnoreRemoves = false;
    private boolean iIgnoreAll = false;

    /**
     * Sets the remove filter and returns the current iIgnoreAll value.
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
      // Removes the folder from the model and drops the cached listings for it and every folder
      // below it.
      if (!iIgnoreAll && !iIgnoreRemoves)
      {
        synchronized (iFolderSelector)
        {
          FS_TTreeModel treeModel = (FS_TTreeModel) iFolderSelector.getModel();
          treeModel.folderRemoved(aURL);

          HashMap<BG_TURL, FS_TNode> listings = iCachedFolderListings.get();
          if (listings != null)
          {
            // Descendants go first through IsAncestorOf, then the folder's own entry.
            listings.keySet().removeIf(url -> aURL.IsAncestorOf(url));
            listings.remove(aURL);
          }
        }
      }
    }

    /**
     * Additions pass even while removals are being ignored.
     */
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
        // The cached listing for the folder is dropped; if the model knows the node and the list
        // shows that folder, the list is refreshed.
        FS_TNode node = treeModel.folderUpdated(aUpdatedURL, aNewFolderName);

        HashMap<BG_TURL, FS_TNode> listings = iCachedFolderListings.get();
        if (listings != null)
        {
          listings.remove(aUpdatedURL);
        }

        if (node == null)
        {
          return;
        }
        try
        {
          // The instanceof pattern also rules out a null root; the cast to Object keeps it legal
          // on compilers that reject a pattern whose type the expression already has.
          if ((Object) iFileSelector.getRoot() instanceof FS_TNode aRoot)
          {
            BG_TURL fileSelectorShowsURL = aRoot.getURL();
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
      // When the list shows the folder, each removed name is taken out of the tree model and of
      // the list root, then the list recomputes its rows; otherwise only a cached listing for the
      // folder is patched.
      if (isFileSelectorShowing(aURL))
      {
        FS_TTreeModel treeModel = (FS_TTreeModel) iFolderSelector.getModel();
        FS_TDataModel dataModel = (FS_TDataModel) iFileSelector.getModel();
        FS_TNode root = dataModel.getRoot();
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
          // More than 10 updated names trigger a full list refresh instead of per-name patching.
          if (aUpdatedFiles.size() > 10)
          {
            iFileSelector.refresh();
            return;
          }

          FS_TTreeModel treeModel = (FS_TTreeModel) iFolderSelector.getModel();
          FS_TDataModel dataModel = (FS_TDataModel) iFileSelector.getModel();
          FS_TNode root = dataModel.getRoot();

          BG_TFileInfo rootInfo = root.getInfo();
          // New entries start from a clone of the folder's info, or from an empty info if it has
          // none.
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
              treeModel.nodeRemoved(node);
            }

            FS_TNode rootChild = root.getChild(file);

            // Known files have their info invalidated and their size marked unfilled, to be
            // fetched again.
            if (rootChild != null)
            {
              rootChild.invalidateFileInfo();
              rootChild.setSizeUnfilledFlag();
            }
            else
            {
              // Unknown names become placeholder file nodes unless hidden. Example: a.txt in
              // folder X gets URL X/a.txt, type 1, the localized new file type, size -1 and no
              // times.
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
          // Sorted with the list's current criterium before the rows are recomputed; info and
          // types are then fetched asynchronously.
          root.sortBy(dataModel.getCriterium(), dataModel.getInverted());

          dataModel.updateNodes();

          iTypeUpdater.updateFileInfoForAllNodesAsync();
          iTypeUpdater.resolveAllNodesAsync();
        }
        else
        {
          try
          {
            // A Parent call that throws skips folderAdded, and the exception is ignored.
            aURL.Parent();
            folderAdded(aURL, null);
          }
          catch (Exception e)
          {
            // ignore
          }
          // In the tree, updated names that are folders are removed through the model, and file
          // children are removed from the parent node.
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
                  // GetType 0 marks a folder.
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
          // Cached listings get the same placeholders as the shown list, replacing any existing
          // child of that name.
          HashMap<BG_TURL, FS_TNode> listings = iCachedFolderListings.get();
          if (listings != null)
          {
            FS_TNode node = listings.get(aURL);
            if (node != null)
            {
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
        // If incremental patching fails, both views are refreshed and the tree's selection path is
        // restored.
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

    /**
     * Marks the listed files' view info as unknown so it is worked out again; when the list shows
     * the folder, a type pass follows.
     */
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
     * true only when the list has a root whose URL equals aURL.
     */
    private boolean isFileSelectorShowing(BG_TURL aURL)
    {
      boolean test = false;
      if ((Object) iFileSelector.getRoot() instanceof FS_TNode aRoot)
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

	/**
	 * Move bound on the tree: needs exactly one selected folder and a BG_TURL list on the
	 * clipboard, and the URLs go to the file list's MoveFiles.
	 */
	private class FolderSelectorMoveAction extends AbstractAction {
		
		public void actionPerformed(ActionEvent e) {

			//prevent moving to multiple destinations or to no destination
			if (iFolderSelector.getSelectionCount() != 1) return;
			if (iFolderSelector.getSelectionPath() == null) return;

			Transferable contents = null;
			try {
				// An unavailable clipboard gives a beep and no move.
				contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			} catch (IllegalStateException ex) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			if (contents != null) {
				if (contents.isDataFlavorSupported(FS_TTransferHandler.BG_TURL_LIST_FLAVOR)) {
					try {
						List<BG_TURL> turllist = (List<BG_TURL>) contents.getTransferData(FS_TTransferHandler.BG_TURL_LIST_FLAVOR);
						BG_TURL[] urls = new BG_TURL[turllist.size()];
						turllist.toArray(urls);
						iFileSelector.MoveFiles(urls);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
