package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;
import com.dorviza.server.buc.clt.BUC_TSite;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Component that allows to edit the SFTP settings.
 */
public class UPLC_TSFTPPointSettingsPanel extends UPLC_TAbstractPointSettingsPanel 
{

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Instance variables
	
	private BUC_TPoint iPoint;
	/**
	 * Values are site IDs and the shown text is site names. getPoint stores the selected ID in the
	 * point's user field.
	 */
	private BG_TLocalizedComboBox<String> iServer;
	private BG_TTextField iFolder;

	private BG_TLabel iServerLabel;

	private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();


	/////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	
	/**
	 * Creates a new <code>UPLC_TSFTPPointSettingsPanel</code> instance.
	 * 
	 * @param aProxyProvider a proxy provider
	 * @param parameterGroup the parameter group to adapt the look-and-feel of this panel to
	 */
	public UPLC_TSFTPPointSettingsPanel(PL_TProxyProvider aProxyProvider, BG_TParameterGroup parameterGroup) 
	{
		super(aProxyProvider);

		// Create child components
		iServerLabel = new BG_TLabel(Loc.translate("upl.point.sftp.server")); //$NON-NLS-1$
		iServerLabel.setWarningToolTipText(Loc.translate("upl.point.sftp.tooltip.sftpservernotavailable")); //$NON-NLS-1$
		
		iServer = new BG_TLocalizedComboBox<String>();
		// This lets a point keep a site that is no longer in the list. ServerHandler then shows
		// the warning on iServerLabel.
		iServer.setUnavailableValueAllowed(true);
		iServer.setEmptyListText(Loc.translate("upl.point.sftp.nosftpserversconfigured")); //$NON-NLS-1$
		iServer.setPlaceholderText(Loc.translate("upl.point.sftp.nosftpserverselected")); //$NON-NLS-1$

		iFolder = new BG_TTextField(25);

		// Fill the server combo box
		updateServers();

		// Create the custom server controls panel
		BG_TLineBox configureLine = new BG_TLineBox();
		configureLine.add(iServer, "None"); //$NON-NLS-1$
		configureLine.add(Box.createHorizontalGlue());
		configureLine.add(new BG_TButton(new ConfigureAction()));
		
		BG_TInfoTextArea folderInfo = new BG_TInfoTextArea(Loc.translate("upl.point.sftp.folder.info")); //$NON-NLS-1$

		// Layout the items in a box layout
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(new BG_TParameterContainer(parameterGroup, configureLine, iServerLabel, 1));
		add(BG_TParameterSeparator.createGradientSeparator());
		add(new BG_TParameterContainer(parameterGroup, iFolder, new JLabel(Loc.translate("upl.point.sftp.folder")), 1)); //$NON-NLS-1$
		add(new BG_TParameterContainer(parameterGroup, folderInfo, null, 1));
		add(BG_TParameterSeparator.createGradientSeparator());
		add(new BG_TParameterContainer(parameterGroup, getCustomerSelector(), new JLabel(Loc.translate("upl.point.ftp.customer")), 1)); //$NON-NLS-1$
				
		// Add listeners
		iServer.addActionListener(new ServerHandler());
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods

	@Override
    public void setPoint(BUC_TPoint aPoint)
    {
    	// The point is kept so that getPoint updates this same instance instead of creating a new
    	// one.
    	iPoint = aPoint;

    	if (aPoint != null)
    	{
			if (aPoint.getUser() != null)
			{
				String user = aPoint.getUser();
				
				// The point stores only the site ID, so it is used as both value and text here.
				iServer.setSelectedLocalizedValue(new BG_TLocalizedValue<String>(user, user));
			}
			else
			{
				iServer.setSelectedLocalizedValue(null);
			}
	
			iFolder.setText(aPoint.getOpt2());

			getCustomerSelector().setSelectedCustomer(aPoint.getCustomerId());
			
    	}
    	else
    	{
			iServer.setSelectedLocalizedValue(null);
			iFolder.setText(null);

			getCustomerSelector().setSelectedCustomer(null); 
    	}
    }


	@Override
    public BUC_TPoint getPoint()
    {
		// A new point is made only when none was set or null was set. It is always SFTP, active
		// "Y" and dated now, while an existing point keeps its own values.
		if (iPoint == null)
		{
			iPoint = new BUC_TPoint();
			iPoint.setProtocol("SFTP"); //$NON-NLS-1$
			iPoint.setCreationDate(new Date());
			iPoint.setActive("Y"); //$NON-NLS-1$
		}
		// The user field carries the selected site ID, not a user name.
		iPoint.setUser(iServer.getSelectedValue());
		iPoint.setOpt2(iFolder.getText());

		iPoint.setCustomerId(getCustomerSelector().getSelectedCustomer());
		
	    return iPoint;
    }


	@Override
	public boolean isValidPoint()
	{
		// Only the folder is required. An empty server or customer still passes.
		if (iFolder.getText() == null || iFolder.getText().isEmpty())
		{
			Msg.warning(this, "upl.point.sftp.folder.notfilledin.message");
			iFolder.requestFocusInWindow();
			
			return false;
		}
		
		return true;
	}
	
	
	@Override
	public void addNotify() 
	{
		try 
		{
			// A failed registration is only printed and the panel is still shown, but its site
			// list will then not follow site events.
			BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
		} 
		catch (Exception x) 
		{
			x.printStackTrace();
		}
		
		super.addNotify();
	}


	@Override
	public void removeNotify() 
	{
		// The handler is cleared after unregistering, so a second removeNotify does not unregister
		// it again.
		super.removeNotify();
		
		if (iEventBrokerHandler != null)
		{
			try 
			{
				BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
			} 
			catch (Exception x) 
			{
				x.printStackTrace();
			}
			
			iEventBrokerHandler = null;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Private methods

	/**
	 * Gets the list of SFTP servers.
	 * 
	 * @return a list of servers; an empty list if the query failed
	 */
	private List<BUC_TSite> getServers()
	{
		List<BUC_TSite> result = null;
		try
		{
			DB_TFilterSet filters = new DB_TFilterSet();
			// Only sites with column 1 equal to "SFTP" are queried, with no row limit.
			filters.Add(new DB_TFilter(BUC_TProxy.UplSiteColumnName((short) 1), " = ", "SFTP")); //$NON-NLS-1$ //$NON-NLS-2$
			result = getBUCProxy().QuerySiteAll(filters, null, Integer.MAX_VALUE);
		}
		catch (Exception x)
		{
			x.printStackTrace();
			// An empty list on failure keeps updateServers from getting null.
			result = new ArrayList<BUC_TSite>();
		}

		return result;
	}


	/**
	 * Updates the list of server names.
	 */
	private void updateServers()
	{
		List<BUC_TSite> servers = getServers();
		List<BG_TLocalizedValue<String>> values = new ArrayList<BG_TLocalizedValue<String>>(servers.size());

		for (BUC_TSite server : servers)
		{
			values.add(new BG_TLocalizedValue<String>(server.getId(), server.getName()));
		}

		// The initial list uses the same case-insensitive name order as the event updates.
		Collections.sort(values, new NameComparator());

		iServer.setLocalizedValues(values);
		// The box is enabled if it has entries or a stale value is selected. An empty list with no
		// stale value disables it.
		iServer.setEnabled(!iServer.isEmptyList() || iServer.isUnavailableValueSelected());
	}


	/**
	 * Gets the BUC proxy.
	 * 
	 * @return the BUC proxy
	 * @throws Exception
	 */
	private BUC_TProxy getBUCProxy()
		throws Exception
	{
		return iProxyProvider.getResource(BUC_TProxy.class);
	}


	/**
	 * Gets the index of the given site ID in the given list of localized names.
	 * 
	 * @param aServers a list of site ID's with their localized names
	 * @param aSiteId the site ID to look for in the given list
	 * @return the index of the value for the given site ID; -1 if it is not in the list 
	 */
	private static int indexOf(List<BG_TLocalizedValue<String>> aServers, String aSiteId)
	{
		for (int i = 0; i < aServers.size(); i++)
		{
			// This matches on the value (site ID), not the shown name.
			if (aServers.get(i).get().equals(aSiteId))
			{
				return i;
			}
		}
		
		return -1;
	}
	

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Inner classes
	
	private class ConfigureAction extends AbstractAction
	{

		/////////////////////////////////////////////////////////////////////////////////////////////
		// Constructors
		
		public ConfigureAction()
		{
			super(Loc.translate("upl.button.configure")); //$NON-NLS-1$
		}


		/////////////////////////////////////////////////////////////////////////////////////////////
		// Public methods

		@Override
        public void actionPerformed(ActionEvent e)
        {
			String site = null;
			BG_TLocalizedValue<String> value = iServer.getSelectedLocalizedValue();
			if (value != null)
			{
				// The config editor gets the site's shown name, not its ID.
				site = value.getText();
			}
			
			Window window = SwingUtilities.getWindowAncestor(UPLC_TSFTPPointSettingsPanel.this);
			CFS_TManager.getInstance().openConfig(window, "com.dorviza.server.buc.cfsedt.CFS_TSFTPSites", site);
        }

	}

	/**
	 * Action handler that updates the warning icon after changing a selection.
	 */
	private class ServerHandler implements ActionListener
	{

		@Override
		public void actionPerformed(ActionEvent e) 
		{
			// The warning and enabled state are re-evaluated on every selection change.
			iServerLabel.setWarningVisible(iServer.isUnavailableValueSelected());
			iServer.setEnabled(!iServer.isEmptyList() || iServer.isUnavailableValueSelected());
		}

	}


	/**
	 * Event broker handler that will update the list of available servers in the combo box
	 * when a site is created or deleted.
	 */
	private class EventBrokerHandler implements EB_IHandler
	{

		//////////////////////////////////////////////////////////////////////////////////////////
		// Global methods

		@Override
		public void HandleEvent(final Hashtable<?, ?> eventData)
		{
			// Check if this event is something we are interested in
			if ("BUC".equals(eventData.get("Type"))) //$NON-NLS-1$ //$NON-NLS-2$
			{
				Object operation = eventData.get("Operation"); //$NON-NLS-1$
				if ("SCreated".equals(operation)) //$NON-NLS-1$
				{
					final BUC_TSite site = (BUC_TSite) eventData.get("siteinst"); //$NON-NLS-1$
					// The combo box is changed only on the Swing event thread.
					SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								List<BG_TLocalizedValue<String>> servers = iServer.getLocalizedValues();
								
								int index = indexOf(servers, site.getId());
								// A site that is already listed is not added twice.
								if (index == -1)
								{
									// A copy is edited and then set, so the list returned by the
									// box is never changed in place.
									List<BG_TLocalizedValue<String>> newServers = new ArrayList<BG_TLocalizedValue<String>>(servers);
									newServers.add(new BG_TLocalizedValue<String>(site.getId(), site.getName()));
									
									Collections.sort(newServers, new NameComparator());
									
									iServer.setLocalizedValues(newServers);
									iServer.setEnabled(!iServer.isEmptyList() || iServer.isUnavailableValueSelected());
									iServerLabel.setWarningVisible(iServer.isUnavailableValueSelected());
								}
							}
						});
				}
				else if ("SDeleted".equals(operation)) //$NON-NLS-1$
				{
					final String siteId = (String) eventData.get("siteid"); //$NON-NLS-1$
					SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								List<BG_TLocalizedValue<String>> servers = iServer.getLocalizedValues();

								int index= indexOf(servers, siteId);
								if (index >= 0)
								{
									List<BG_TLocalizedValue<String>> newServers = new ArrayList<BG_TLocalizedValue<String>>(servers);
									// Removing keeps the rest in name order, so no re-sort is
									// needed.
									newServers.remove(index);
									
									iServer.setLocalizedValues(newServers);
									iServer.setEnabled(!iServer.isEmptyList() || iServer.isUnavailableValueSelected());
									iServerLabel.setWarningVisible(iServer.isUnavailableValueSelected());
								}
							}
						});
				}
			}
		}
		
	}

	
	/**
	 * A comparator to make sure servers are always listed in alphabetical order.
	 */
	private static class NameComparator implements Comparator<BG_TLocalizedValue<String>>
	{

		public int compare(BG_TLocalizedValue<String> aValue1, BG_TLocalizedValue<String> aValue2)
		{
			String n1 = aValue1.getText();
			String n2 = aValue2.getText();
			// Case is ignored, e.g. "alpha" sorts before "Beta".
			return String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
		}
		
	}
}
