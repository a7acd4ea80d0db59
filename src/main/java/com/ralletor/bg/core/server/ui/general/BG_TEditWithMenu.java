/*
 * Builds an "edit with" menu with one item per registered external application, sorted by name
 * ignoring case, then a separator and an item that manages the applications. The name-to-path map
 * is loaded once from the config server and cached in a static field that all menus share. If the
 * manage dialog returns changes, they are saved back and this menu is rebuilt. Choosing an
 * application passes the files from the current selector to BGUtilities.EditFilesWith.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class BG_TEditWithMenu extends JMenu
{
	/**
	 * Maps display name to application path; filled lazily by getRegisteredEditors and replaced by
	 * setRegisteredEditors, both synchronized on the class.
	 */
	private static volatile Map<String, String> sEditors;
	private BG_IFileSelector iFileSelector;

	// Objects & Functions for Menu
	private Action iManageApplicationsAction;

	static
	{
		// Registers the localization database before any menu translates its "applications." keys.
		Loc.addDatabase("applications");
	}

	public static BG_TEditWithMenu GetEditWithMenu(BG_IFileSelector aSelector)
	{
		Map<String, String> reg = getRegisteredEditors();
		BG_TEditWithMenu ewm = new BG_TEditWithMenu(reg, aSelector);
		return ewm;
	}

	public void setFileSelector(BG_IFileSelector aSelector)
	{
		iFileSelector = aSelector;
	}

	private BG_TEditWithMenu(Map<String, String> aAllUserEditors, BG_IFileSelector aFileSelector)
	{
		super(Loc.translate("applications.editwith"));
		
		iFileSelector = aFileSelector;
		
		// Menu
		iManageApplicationsAction = new ManageApplicationsAction(Loc.translate("applications.manageapplications"));
		// Runs after the manage action is created, because update adds that action as the last
		// item.
		update(aAllUserEditors);
	}

	private void update(Map<String, String> aAllUserEditors)
	{
		// Clearing first lets a rebuild after the dialog replace the items instead of adding
		// duplicates.
		removeAll();
		if (aAllUserEditors != null)
		{
			List<String> names = new ArrayList<String>(aAllUserEditors.keySet());
			Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
			for (String name : names)
			{
				try
				{
					// An application whose file no longer exists throws here and is left out of
					// the menu.
					Action action = new EditFileWithAction(name, aAllUserEditors.get(name));
					add(new JMenuItem(action));
				} catch (ApplicationNotFoundException ex)
				{
					// de application zal niet toegevoegd worden
				}
			}
		}
		// Adds the separator only when at least one application survived, so an empty list shows
		// just the manage item.
		if (this.getItemCount() != 0)
		{
			addSeparator();
		}
		add(new JMenuItem(iManageApplicationsAction));
	}

	private static synchronized Map<String, String> getRegisteredEditors()
	{
		if (sEditors == null)
		{
			sEditors = BGUtilities.getRegisteredEditors(Finder.getConfigServer());
			if (sEditors == null)
			{
				// An empty map is cached when the config server returns none, so later calls do
				// not query it again.
				sEditors = new Hashtable<String, String>();		
			}
		}
		return sEditors;
	}

	private static synchronized void setRegisteredEditors(Map<String, String> editors) throws Exception
	{
		// The cache is replaced before saving, so the new map stays in memory even if the save
		// throws.
		sEditors = editors;
		BGUtilities.setRegisteredEditors(sEditors, Finder.getConfigServer());
	}

	public interface BG_IFileSelector
	{
		BG_TURL[] GetFiles();
	}

	private static class ApplicationNotFoundException extends Exception
	{
		public ApplicationNotFoundException(String aMessage)
		{
			super(aMessage);
		}
	}

	private class EditFileWithAction extends AbstractAction
	{
		private String iApplicationPath;

		public EditFileWithAction(String aName, String aApplicationPath) throws ApplicationNotFoundException
		{
			super(aName);
			File applicationFile = new File(aApplicationPath);
			if (applicationFile.exists())
			{
				iApplicationPath = aApplicationPath;
				this.putValue(Action.SMALL_ICON, BG_TFileIconProvider.getIcon(applicationFile));
			} else
			{
				throw new ApplicationNotFoundException(aApplicationPath);
			}
		}

		@Override
		public void actionPerformed(ActionEvent aActionEvent)
		{
			// Files are read when the item is clicked, so a selector set through setFileSelector
			// applies to later clicks; a null result does nothing.
			BG_TURL[] files = iFileSelector.GetFiles();
			if (iApplicationPath != null && files != null)
			{
				try
				{
					BGUtilities.EditFilesWith(iApplicationPath, files);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private class ManageApplicationsAction extends AbstractAction
	{

		public ManageApplicationsAction(String aName)
		{
			super(aName);
		}

		@Override
		public void actionPerformed(ActionEvent aActionEvent)
		{
			Map<String, String> applications = getRegisteredEditors();
			// Expects the event source to be a JComponent, such as the menu item, so it can find
			// the dialog's parent window.
			JComponent c = (JComponent) aActionEvent.getSource();
			Window w = BGUtilities.WindowForComponent(c);
			BG_TManageApplicationsDialog dialog = new BG_TManageApplicationsDialog(w, applications);
			dialog.setVisible(true);
			// A null result means the applications were not changed.
			applications = dialog.getApplications();

			// De toepassingen werden gewijzigd
			if (applications != null)
			{
				try
				{
					setRegisteredEditors(applications);
					update(applications);
				} catch (Exception e)
				{
					e.printStackTrace();
					Msg.error(w, e.getMessage(), e);
				}
			}
			// De gebruiker heeft een applicatie geselecteerd
			String[] selectedApplication = dialog.getSelectedApplication();
			if (selectedApplication != null)
			{
				BG_TURL[] files = iFileSelector.GetFiles();
				// Only index 1 of the selected pair is used, as the application path.
				String application = selectedApplication[1];
				if (application != null && files != null)
				{
					try
					{
						BGUtilities.EditFilesWith(application, files);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
}
