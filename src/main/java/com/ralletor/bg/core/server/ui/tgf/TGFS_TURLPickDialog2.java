/*
 * Modal dialog in which the user picks files in a file selector box, optionally limited to one job
 * chosen in a job selector, and which returns the chosen file infos from Show. A caller sets a
 * filter and a job folder, then calls Show. Show seeds the start location, sets the select
 * button's state and shows the dialog. The inner Handler receives job selections, file selections
 * and double-clicks: a job selection reroots the file selector, a file selection re-checks the
 * select button, and a double-click confirms the dialog when that button would be enabled. yes
 * stores the selection and cancel stores null, and Show returns whichever was stored.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileselector.FS_IFilter;
import com.ralletor.bg.core.server.ui.fileselector.FS_IListener;
import com.ralletor.bg.core.server.ui.fileselector.FS_IScopeBarFactory;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.ralletor.bg.core.server.ui.fileselector.FS_TNode;
import com.ralletor.bg.core.server.ui.fileselector.FS_TSelectionEvent;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPackedBorderLayout;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbar;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_IJSelectorListener;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJSelector;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJSelectorModel;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TGoToFolderDialog;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TGFS_TURLPickDialog2 extends BG_TOptionDialog
{
	/**
	 * Fixed size returned by getPreferredSize, so pack gives the dialog 780 by 500 pixels whatever
	 * its content.
	 */
	private static Dimension sStartUpsize = new Dimension(780, 500);

	private FS_TFileSelectorBox iFileSelectorBox;
	private PL_TProxyProvider iProxyProvider;
	/**
	 * Set by yes to the selection and by cancel to null; Show returns it once setVisible comes
	 * back.
	 */
	private BG_TFileInfo[] iResults;
	/**
	 * Extra check that updateYesButton applies to a non-empty selection; when it is null, any
	 * non-empty selection enables the select button.
	 */
	private FS_IFilter iFilter;
	/**
	 * Only created when the mode is not 2; otherwise it stays null.
	 */
	private PL_TJSelectorModel iJobSelectorModel;
	/**
	 * SetJobFolder passes the caller's folder to SetRef on this object, and updateBrowseStartPoint
	 * reads its URL.
	 */
	private BG_TJFRef iCurrentJobFolder;
	/**
	 * Explicit start location from SetJobFolder; while it is non-null, Show does not jump to the
	 * remembered default directory.
	 */
	private BG_TURL iBrowseStartPoint;
	/**
	 * When true, getSelectedFiles asks the selector box for viewable files only instead of every
	 * selected entry.
	 */
	private boolean iViewableRequired = false;
	/**
	 * One listener object registered on both the file selector box and the job selector model;
	 * dispose removes it from the selector box.
	 */
	private Handler iHandler;

	
  	static { Loc.addDatabase("tgf");}

	/**
	 * Supplies the selector box with a PL_TScopeBar that is wired to its search field and default
	 * predicate; the constructor's casts of getScopeBar to PL_TScopeBar depend on this factory.
	 */
	@SuppressWarnings("serial")
	private class ScopeBarFactory implements FS_IScopeBarFactory
	{
		@Override
		public BG_TScopeBar createScopeBar(BG_TSearchField aSearchField, BG_TCompoundPredicate aDefaultPredicate)
		{
			
			PL_TScopeBar scopeBar = new PL_TScopeBar();
			
			scopeBar.setSearchField(aSearchField);
			
			scopeBar.setDefaultPredicate(aDefaultPredicate);
			
			return scopeBar;
		}
	}
	
	
	/**
	 * Builds the layout from top to bottom: a toolbar with the optional job selector, glue and the
	 * search field, then the scope bar above the file selector box. aMode goes to the selector
	 * box, and when it equals 2 the job selector and its model are not created. The scope bar
	 * starts hidden, and root-pane shortcuts are bound for file info, find, search and go-to-path.
	 */
	public TGFS_TURLPickDialog2(PL_TProxyProvider aProxyProvider, final Frame aParent, byte aMode)
	{
		super(aParent);
		
		setModal(true);
		
		setTitle(Loc.translate("tgf.cap.sel"));

		iProxyProvider = aProxyProvider;

		iCurrentJobFolder = new BG_TJFRef();

		
		iHandler = new Handler();

		iFileSelectorBox = new FS_TFileSelectorBox(aProxyProvider, null, aMode, false, false);
		FS_IScopeBarFactory scopeBarFactory = new ScopeBarFactory();
		iFileSelectorBox.setScopeBarFactory(scopeBarFactory);
		
		iFileSelectorBox.addListener(iHandler);
		// A double-click on a file reaches Handler.update.
		iFileSelectorBox.SetFileDoubleClickObserver(iHandler);

		// no job selector in mode 2
		PL_TJSelector jobSelector = null;
		if (aMode != 2)
		{
			iJobSelectorModel = new PL_TJSelectorModel();
			// A failure to initialise the model for the current user is only printed; the selector
			// is still built on the model.
			try { iJobSelectorModel.init(UserInfo.Who());}catch(Throwable aThr){aThr.printStackTrace();}
			// Job and container selections reach Handler.selectionChanged(String, String), which
			// reroots the file selector.
			iJobSelectorModel.addSelectionListener(iHandler);
			jobSelector = new PL_TJSelector(iJobSelectorModel, false);
		}

		BG_TToolbar toolBar = new BG_TToolbar();
		toolBar.setBorder(null);
		toolBar.setOpaque(true);
		if (jobSelector != null) 
			toolBar.add(new BG_TToolbarItemContainer(jobSelector));
		toolBar.add(Box.createHorizontalGlue());
		toolBar.add(iFileSelectorBox.getSearchField());
		// Hides the text of each wrapped toolbar item; the job selector container is the only one
		// added here.
		for (Component lComp : toolBar.getComponents())
			if (lComp instanceof BG_TToolbarItemContainer) 
				((BG_TToolbarItemContainer)lComp).setTextVisible(false);

		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BG_TPackedBorderLayout(true, false));

		JPanel fileSelectorPanel = new JPanel(new BorderLayout());
		fileSelectorPanel.setOpaque(false);
		fileSelectorPanel.add(iFileSelectorBox.getScopeBar(), BorderLayout.NORTH);
		fileSelectorPanel.add(iFileSelectorBox, BorderLayout.CENTER);

		JPanel cpnt = new JPanel(new BorderLayout());
		cpnt.add(toolBar, BorderLayout.NORTH);
		cpnt.add(fileSelectorPanel, BorderLayout.CENTER);
		
		// On macOS a line above and below frames the selector area, and the content insets keep a
		// 7-pixel top and the existing bottom. Elsewhere the scope bar and predicate editor lose
		// their left and right insets, and the selector box takes the standard scroll pane border.
		if (BG_TSystem.MAC_OS_X)
		{
			final Insets  lContentInsets = getContentInsets();
			
			fileSelectorPanel.setBorder(new MatteBorder(1, 0, 1, 0, BG_TTableBorder.TOP_COLOR));
			toolBar.setBorder(new EmptyBorder(0, 5, 3, 5));
			setContentInsets(new Insets(7, 0, lContentInsets.bottom, 0));
		}
		else
		{
			toolBar.setBorder(new EmptyBorder(0, 0, 7, 0));
			Insets insets;
			iFileSelectorBox.getScopeBar().setBorder(new EmptyBorder(0,0,0,0));
			// The insets object is edited in place and written back through the setter; a null
			// result leaves the header insets as they are.
			insets = iFileSelectorBox.getScopeBar().getHeaderInsets();
			if (insets != null)
			{
				insets.left = 0;
				insets.right = 0;
				iFileSelectorBox.getScopeBar().setHeaderInsets(insets);
			}
			BG_TPredicateEditor predEditor = iFileSelectorBox.getScopeBar().getPredicateEditor();
			if (predEditor != null)
			{
				insets = predEditor.getRowInsets();
				if (insets != null)
				{
					insets.left = 0;
					insets.right = 0;
					predEditor.setRowInsets(insets);
				}
			}
			
			iFileSelectorBox.setBorder(UIManager.getBorder("ScrollPane.border"));
		}
	
		setContent(cpnt);
		
		// The confirm button reuses the title text.
		getYesButton().setText(Loc.translate("tgf.cap.sel"));
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		// Hidden at start; the find and search actions bound below belong to this scope bar.
		iFileSelectorBox.getScopeBar().setVisible(false); 

		// Runs after all content is in place; because getPreferredSize is overridden, it yields
		// the fixed start-up size.
		pack();
		
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "show info");

		getRootPane().getActionMap().put("show info", iFileSelectorBox.getFileInfoAction());
		
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");

		getRootPane().getActionMap().put("find", ((PL_TScopeBar)iFileSelectorBox.getScopeBar()).getFindAction());
	
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + KeyEvent.ALT_MASK), "search");

		getRootPane().getActionMap().put("search", ((PL_TScopeBar)iFileSelectorBox.getScopeBar()).getSearchAction());
		
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + KeyEvent.SHIFT_MASK), "goToPath");

		getRootPane().getActionMap().put("goToPath", new GoToPathAction());
	}

	/**
	 * Returns the shared 780 by 500 size whatever the content holds.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		return sStartUpsize;
	}

	/**
	 * Takes effect at the next updateYesButton call, such as the one in Show or on a selection
	 * change.
	 */
	public void SetFilter(FS_IFilter aFilter)
	{
		iFilter = aFilter;
	}

	/**
	 * Points the job selector at aJobFolder, or at container mode when the folder has no URL. It
	 * then selects aBrowseStartPoint if one is given and refreshes the select button. Handler, the
	 * model's listener, reroots the file selector on these job selections.
	 */
	public void SetJobFolder(BG_TJFRef aJobFolder, BG_TURL aBrowseStartPoint)
	{
		iBrowseStartPoint = aBrowseStartPoint;

		iCurrentJobFolder.SetRef(aJobFolder);

		if (iCurrentJobFolder.GetUrl() == null)
			iJobSelectorModel.SelectContainerMode();
		else
			iJobSelectorModel.SelectJob(aJobFolder.GetJID(), aJobFolder.Name(), null);

		if (aBrowseStartPoint != null)
		{
			try
			{
				// A failure to select the start point is ignored, and the dialog keeps its current
				// selection.
				iFileSelectorBox.selectFileByUrl(aBrowseStartPoint);
			}
			catch(Throwable t)
			{
			}
			;
		}

		updateYesButton();
	}

	/**
	 * Seeds the default directory when no start point was given, centres the dialog on screen and
	 * refreshes the select button before showing it. The result is read only after setVisible
	 * returns, so it reflects yes or cancel.
	 */
	public BG_TFileInfo[] Show()
	{
		updateBrowseStartPoint();

		setLocationRelativeTo(null);

		updateYesButton();

		setVisible(true);

		return iResults;
	}

	/**
	 * When exactly one folder is selected, its URL becomes the default directory for later
	 * dialogs; with zero or several folders the default is unchanged. A failure at that step is
	 * printed and does not stop the confirm.
	 */
	@Override
	public void yes()
	{
		try
		{
			Vector lNodes = iFileSelectorBox.getSelectedFolderNodes();

			if (lNodes != null && lNodes.size() == 1)
			{
				FS_TNode lNode = (FS_TNode)lNodes.get(0);
				BG_TURL lDir = lNode.getURL();
				if(lDir!=null)
					BG_TBG_TURL.setDefaultDirectory(lDir);
			}
		}
		catch(Exception aE)
		{
			aE.printStackTrace();
		}

		// Read before super.yes; after dispose the selector box field is null and can no longer be
		// queried.
		iResults = getSelectedFiles();
		
		super.yes();
	}

	@Override
	public void cancel()
	{
		// A null result tells the caller of Show that the user cancelled.
		iResults = null;

		super.cancel();
	}

	/**
	 * Frees the content pane, disposes the job selector model and detaches Handler from the
	 * selector box before dropping the references. A failure is printed, and super.dispose still
	 * runs.
	 */
	@Override
	public void dispose()
	{
		try
		{
			BG_TFree.BGFree(getContentPane());
			
			if (iJobSelectorModel != null)
				iJobSelectorModel.dispose();

			if (iFileSelectorBox != null)
			{
				iFileSelectorBox.removeListener(iHandler);
				iFileSelectorBox.SetFileDoubleClickObserver(null);
			}
			iFileSelectorBox = null;
			iHandler = null;
			iJobSelectorModel = null;
			iFilter = null;
		}
		catch(Throwable aThr){aThr.printStackTrace();};

		super.dispose();
	}


	/**
	 * TGFS_TURLSelector uses this package-private access to set up the selector box before Show.
	 */
	FS_TFileSelectorBox GetFileSelectorBox()
	{
		return iFileSelectorBox;
	}

	/**
	 * Set this before Show, since the updateYesButton call in Show already uses it.
	 */
	void setViewableRequired(boolean aFlag)
	{
		iViewableRequired = aFlag;
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// private code
	// //////////////////////////////////////////////////////////////////////////

	private BG_TFileInfo[] getSelectedFiles()
	{
		BG_TFileInfo[] lFiles = null;

		// With viewable files required, the selector box decides which files qualify. Otherwise
		// every entry returned by getSelected(true) is copied into an array, which may have length
		// zero.
		if (iViewableRequired)
		{
			lFiles = iFileSelectorBox.getSelectedViewableFiles();
		}
		else
		{
			Vector lFilesV = iFileSelectorBox.getSelected(true);
			lFiles = new BG_TFileInfo[lFilesV.size()];
			lFilesV.copyInto(lFiles);
		}

		return lFiles;
	}

	/**
	 * Selects the remembered default directory only when no explicit start point was set and a
	 * default exists. With a job folder, the default must lie inside it: for job folder J, a
	 * default of J/in is selected and a default outside J changes nothing. Selection errors are
	 * ignored.
	 */
	private void updateBrowseStartPoint()
	{
		if (iBrowseStartPoint != null)
			return;

		BG_TURL lHome = BG_TBG_TURL.getDefaultDirectory();

		if (lHome == null)
			return;

		BG_TURL lURL = iCurrentJobFolder.GetUrl();

		if (lURL != null)
		{
			if (!lURL.IsAncestorOf(lHome))
				return;
		}

		try
		{
			iFileSelectorBox.selectFileByUrl(lHome);
		}
		catch(Throwable aThr){};
	}

	/**
	 * Enabled only for a non-empty selection that also passes iFilter when one is set; a null or
	 * empty array disables it.
	 */
	private void updateYesButton()
	{
		boolean lEnabled = false;

		BG_TFileInfo[] lFiles = getSelectedFiles();
		lEnabled = (lFiles != null && lFiles.length > 0);

		if (lEnabled && iFilter != null)
			lEnabled = iFilter.accept(lFiles);

		getYesButton().setEnabled(lEnabled);
	}
	
	/**
	 * Opens a go-to-folder dialog prefilled with the single selected folder, or else with the
	 * selector root. A chosen URL inside the current root, or any URL when there is no root, is
	 * selected directly. For a URL outside the root, SetJobFolder gets an empty job folder
	 * reference with the URL as its start point.
	 */
	private class GoToPathAction extends AbstractAction 
	{
		@Override
		public void actionPerformed(ActionEvent aEvent) 
		{
			BG_TURL lURL = null;
			Vector lSelectedNodes = iFileSelectorBox.getSelectedFolderNodes();
			
			if (lSelectedNodes != null && lSelectedNodes.size() == 1)
			{
				FS_TNode lNode = (FS_TNode)lSelectedNodes.get(0);
				lURL = lNode.getURL();
			}
			else
				lURL = iFileSelectorBox.getRoot();
				
			PL_TGoToFolderDialog lGoToDlg = new PL_TGoToFolderDialog(TGFS_TURLPickDialog2.this, lURL);
		
			lGoToDlg.setVisible(true);
			
			// A null URL means nothing was chosen and leaves the selection unchanged.
			lURL = lGoToDlg.getUrl();
			
			if(lURL != null) 
			{
				try
				{
					BG_TURL lRoot = iFileSelectorBox.getRoot();
					
					if(lRoot == null || lRoot.IsAncestorOf(lURL))
					{
						iFileSelectorBox.selectFileByUrl(lURL);
					}
					else
					{
						SetJobFolder(new BG_TJFRef(), lURL);
					}
				}
				catch (Exception aExc)
				{
					aExc.printStackTrace();
				}
			}
		}
	}


	// //////////////////////////////////////////////////////////////////////////
	// helper
	// //////////////////////////////////////////////////////////////////////////

	private class Handler implements PL_IJSelectorListener, FS_IListener, Observer
	{
		@Override
		public void selectionChanged(String aType, String aID)
		{
			// JM carries a job ID, and that job's URL becomes the selector root. CM clears the
			// root, and other types are ignored. A failed job lookup is printed and leaves the
			// root unchanged.
			if ("JM".equals(aType))
			{
				try
				{
					J_TProxy lJProxy = iProxyProvider.GetJobProxy();

					iFileSelectorBox.setRoot(lJProxy.GetJob(aID).getUrl());
				}
				catch(Throwable aThr){aThr.printStackTrace();};
			}
			else if ("CM".equals(aType))
			{
				iFileSelectorBox.setRoot(null);
			}
		}

		@Override
		public void selectionChanged(FS_TSelectionEvent aEvent)
		{
			// Each change of file selection re-checks the select button.
			updateYesButton();
		}


		/**
		 * The double-click path confirms only when the current selection enables the select
		 * button, so a double-click on a file the filter rejects does nothing.
		 */
		public void update(Observable aObservable, Object aArg)
		{
			updateYesButton();
			if (getYesButton().isEnabled())
				TGFS_TURLPickDialog2.this.yes();
		}
	}
	


}
