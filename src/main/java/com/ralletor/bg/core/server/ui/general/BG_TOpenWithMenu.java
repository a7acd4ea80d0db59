/*
 * Builds an "open with" menu that lists registered applications by name, each opening the files
 * given by a file selector. The name-to-path map is loaded from the config server through
 * BGUtilities on first use and cached in a static field shared by every menu. Each menu keeps the
 * map it was last built from and rebuilds its items when it is selected and the cached map
 * differs. The manage action lets the user edit the map in a dialog, saves the result to the
 * server and the cache, then may open the files with an application chosen in that dialog.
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

public class BG_TOpenWithMenu extends JMenu
{
	public interface BG_IFileSelector
	{
		public BG_TURL[] GetFiles();
	}

	/**
	 * Null means the map has not been loaded yet; volatile so that a replacement made by one menu
	 * is seen by the others.
	 */
	private static volatile Map<String, String> sApplications = null;

	private BG_IFileSelector iFileSelector = null;

	private Action iManageApplicationsAction;

	private Map<String, String> iApplications;

	static
	{
		Loc.addDatabase("applications");
	}

	public static BG_TOpenWithMenu GetOpenWithMenu(BG_IFileSelector aFileSelector)
	{
		Map<String, String> aMap = getRegisteredApplications();
		return (new BG_TOpenWithMenu(aMap, aFileSelector));
	}

	public void setFileSelector(BG_IFileSelector aFileSelector)
	{
		iFileSelector = aFileSelector;
	}

	@Override
	public void setSelected(boolean selected)
	{
		try
		{
			if (selected)
			{
				Map<String, String> aApplications = getRegisteredApplications();
				// Map equality compares entries, so the items are rebuilt only when the content
				// has changed, for example after another menu's manage action replaced the cache.
				if (!aApplications.equals(iApplications))
				{
					update(aApplications);
					iApplications = aApplications;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		super.setSelected(selected);
	}

	private BG_TOpenWithMenu(Map<String, String> aApplications, BG_IFileSelector aFileSelector)
	{
		super(Loc.translate("applications.openwith"));

		iApplications = aApplications;
		iFileSelector = aFileSelector;
		iManageApplicationsAction = new ManageApplicationsAction(Loc.translate("applications.manageapplications"));

		update(aApplications);
	}

	private void update(Map<String, String> aApplicationsMap)
	{
		// Clearing first keeps repeated rebuilds from duplicating items; the manage item is always
		// added back last.
		removeAll();
		if (aApplicationsMap != null)
		{
			final List<String> aList = new ArrayList<String>(aApplicationsMap.keySet());
			// Sorting ignores case, so "editor" comes before "Viewer".
			Collections.sort(aList, String.CASE_INSENSITIVE_ORDER);

			for (String aName : aList)
			{
				try
				{
					String aApplicationPath = aApplicationsMap.get(aName);
					// The action constructor throws when the path is not an existing file, which
					// leaves that application out of the menu without an error.
					OpenFileWithAction aOpenFileWithAction = new OpenFileWithAction(aName, aApplicationPath);
					this.add(new JMenuItem(aOpenFileWithAction));
				} catch (ApplicationNotFoundException anfe)
				{
					// ignore
				}
			}
		}

		// The separator is added only when at least one application item survived, so with none
		// the menu holds just the manage item.
		if (getItemCount() != 0)
		{
			addSeparator();
		}

		add(new JMenuItem(iManageApplicationsAction));
	}

	/**
	 * Synchronized so that concurrent first calls load the map only once; a null answer from the
	 * server is cached as an empty map, so the server is not asked again.
	 */
	private static synchronized Map<String, String> getRegisteredApplications()
	{
		// initialise applications (if needed)
		if (sApplications == null)
		{
			// get the applications map that is stored server side
			sApplications = BGUtilities.getRegisteredApplications(Finder.getConfigServer());
			if (sApplications == null)
			{
				sApplications = new Hashtable<String, String>();
			}
		}
		return sApplications;
	}

	private static synchronized void setRegisteredApplications(Map<String, String> aApplications) throws Exception
	{
		// The cache is replaced before the server save, so if the save throws, the cache already
		// holds the new map.
		sApplications = aApplications;
		BGUtilities.setRegisteredApplications(sApplications, Finder.getConfigServer());
	}

	private static class ApplicationNotFoundException extends Exception
	{
		/**
		 * Constructor
		 * 
		 * @param aData
		 *            the data
		 */
		public ApplicationNotFoundException(String aData)
		{
			super(aData);
		}
	}

    /**
     * Inner class for opening the selected files with an application.
     */
    private class OpenFileWithAction extends AbstractAction
    {
    	private String iApplicationPath;
    	
        public OpenFileWithAction(String aName, String aApplicationPath) throws ApplicationNotFoundException
        {
            super(aName);
            
            // The file's existence is checked only when the menu is built; it also supplies the
            // item's icon.
            final File aApplicationFile = new File(aApplicationPath);
            if (aApplicationFile.exists())
            {
            	iApplicationPath = aApplicationPath;
            	
            	putValue(SMALL_ICON, BG_TFileIconProvider.getIcon(aApplicationFile));
            }
            else
            {
            	throw new ApplicationNotFoundException(aApplicationPath);
            }
        }

        public void actionPerformed(ActionEvent aEvent)
        {
        	// The files are requested at click time, so the selector must be set by then; a null
        	// array does nothing, and a failure to open is only printed.
        	final BG_TURL[] aFiles = iFileSelector.GetFiles();
            if (iApplicationPath != null && aFiles != null)
            {
            	try
				{
					BGUtilities.OpenFilesWith(iApplicationPath, aFiles);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
            } 
        }
    }

    /**
     * Inner class for managing applications.
     */
    private class ManageApplicationsAction extends AbstractAction
    {
        public ManageApplicationsAction(String aName)
        {
            super(aName);
        }

        public void actionPerformed(ActionEvent aEvent)
        {
            // first allow the user to update and manage the registered applications
            Hashtable aApplications = new Hashtable(getRegisteredApplications());
            Window aWindow = BGUtilities.WindowForComponent((JComponent) aEvent.getSource());
            BG_TManageApplicationsDialog aManageApplicationsDialog = new BG_TManageApplicationsDialog(aWindow, aApplications);
            aManageApplicationsDialog.setVisible(true);

            // get the new assigned applications and store them
            Map aNewApplications = aManageApplicationsDialog.getApplications();
            // When the dialog returns no map, the cache and the menu stay unchanged.
            if (aNewApplications != null)
            {
                try
                {
                    // store the newly assigned applications
                    setRegisteredApplications(aNewApplications);
                    update(aNewApplications);
                    iApplications = aNewApplications;
                } catch (Exception e)
                {
                    e.printStackTrace();
                    Msg.error(aWindow, e.getMessage(), e);
                }
            }
            
            String[] applicationNameAndPath = aManageApplicationsDialog.getSelectedApplication();
            if (applicationNameAndPath != null)
            {
            	final BG_TURL[] aFiles = iFileSelector.GetFiles();
            	// Index 1 of the returned pair holds the application path.
            	String applicationPath = applicationNameAndPath[1];
                if (applicationPath != null && aFiles != null)
                {
                	try
    				{
    					BGUtilities.OpenFilesWith(applicationPath, aFiles);
    				} catch (Exception e)
    				{
    					e.printStackTrace();
    				}
                } 
            }
        }
    }

}
