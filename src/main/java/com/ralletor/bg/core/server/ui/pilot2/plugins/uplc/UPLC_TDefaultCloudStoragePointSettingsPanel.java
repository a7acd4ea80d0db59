/*
 * Builds a Swing panel that edits one cloud storage upload point (BUC_TPoint) for the
 * GOOGLE_DRIVE, ONEDRIVE, BOX or AMAZON_S3 point types. The constructor fills an account combo box
 * from a proxy query filtered by the point type's protocol. For AMAZON_S3 it also adds region and
 * bucket fields, each with a picker button whose SwingWorker loads choices into a selection
 * dialog. setPoint copies a point's fields into the widgets and getPoint writes them back. An
 * event broker handler is registered in addNotify and removed in removeNotify, and it keeps the
 * account list in step with account create, update and delete events.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TAuth;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Default upload point settings panel for cloud storage points.
 */
public class UPLC_TDefaultCloudStoragePointSettingsPanel extends UPLC_TAbstractPointSettingsPanel
{
	
	/**
	 * Point being edited; it stays null until setPoint supplies one or getPoint creates one, and
	 * getPoint then keeps returning this same instance.
	 */
	private BUC_TPoint iPoint;
	private UPLC_TPointType iPointType;
	private BG_TLocalizedComboBox<BUC_TAuth> iCloudStorageAccount;
	/**
	 * Region and bucket fields exist only for AMAZON_S3 and are null otherwise, so every use
	 * null-checks them instead of testing the point type again.
	 */
	private BG_TTextField iRegion;
	private BG_TTextField iBucket;
	private BG_TTextField iFolder;
	private BG_TLabel iCloudStorageLabel;


	
	/**
	 * Builds the widgets, loads the accounts synchronously, then lays out rows top to bottom:
	 * account, separator, optional region, optional bucket, folder.
	 */
	public UPLC_TDefaultCloudStoragePointSettingsPanel(PL_TProxyProvider aProxyProvider, BG_TParameterGroup aGroup, UPLC_TPointType aPointType)
	{
		super(aProxyProvider);
		this.iPointType = aPointType;

		iCloudStorageLabel = new BG_TLabel(Loc.translate("upl.point.cloudstorage.account"));
		iCloudStorageLabel.setWarningToolTipText(Loc.translate("upl.point.cloudstorage.tooltip.cloudstorageaccountnotavailable"));

		iCloudStorageAccount = new BG_TLocalizedComboBox<>();
		// Lets the combo show a saved account name that is not in the loaded list, as setPoint
		// does with a name-only BUC_TAuth.
		iCloudStorageAccount.setUnavailableValueAllowed(true);
		iCloudStorageAccount.setEmptyListText(Loc.translate("upl.point.cloudstorage.nocloudstorageaccountsconfigured"));
		iCloudStorageAccount.setPlaceholderText(Loc.translate("upl.point.cloudstorage.nocloudstorageaccountselected"));
		
		// add configure cloud storage button
		BG_TButton theConfigureButton = new BG_TButton(new ConfigureAction());		
		BG_TLineBox line = new BG_TLineBox();
		line.add(iCloudStorageAccount, "None");
		line.add(Box.createGlue());
		line.add(theConfigureButton);
	
		// The point type is fixed at construction, so whether region and bucket rows exist never
		// changes for this panel.
		if (isAmazonS3())
		{
			iRegion = new BG_TTextField(25);
			iBucket = new BG_TTextField(25);
		}
		iFolder = new BG_TTextField(25);
		
		BG_TInfoPane thePane = new BG_TInfoPane(iFolder, Loc.translate("upl.point.cloudstorage.folder.info"));

		// A failed query, including the IllegalArgumentException for an unknown point type, is
		// only printed and the combo keeps no accounts.
		try
		{
			// and add some cloud storage accounts to it
			List<BUC_TAuth> theAuths = getCloudStorageAccounts(iPointType);
			updateCloudStorageAccountNames(theAuths);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(new BG_TParameterContainer(aGroup, line, iCloudStorageLabel, 1));
		add(BG_TParameterSeparator.createGradientSeparator());
		if (iRegion != null)
		{
			JButton selectRegionButton = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
			selectRegionButton.setUI(new BG_TIconButtonUI());
			selectRegionButton.setFocusable(false);
			selectRegionButton.addActionListener(new SelectRegionAction());

			BG_TTextFieldPane thePane2 = new BG_TTextFieldPane(iRegion);
			thePane2.addButton(selectRegionButton);
			add(new BG_TParameterContainer(aGroup, thePane2, new JLabel(Loc.translate("upl.point.cloudstorage.region")), 1));
		}
		if (iBucket != null)
		{
			JButton selectBucketButton = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
			selectBucketButton.setUI(new BG_TIconButtonUI());
			selectBucketButton.setFocusable(false);
			selectBucketButton.addActionListener(new SelectBucketAction());

			BG_TTextFieldPane thePane2 = new BG_TTextFieldPane(iBucket);
			thePane2.addButton(selectBucketButton);
			add(new BG_TParameterContainer(aGroup, thePane2, new JLabel(Loc.translate("upl.point.cloudstorage.bucket")), 1));
		}
		add(new BG_TParameterContainer(aGroup, thePane, new JLabel(Loc.translate("upl.point.cloudstorage.folder")), 1));


		// Registered after the initial fill, so the constructor's updateCloudStorageAccountNames
		// call reaches no AccountHandler.
		iCloudStorageAccount.addActionListener(new AccountHandler());
	}
	

	/**
	 * Fields map as user to account name, opt2 to folder, password to region and host to bucket; a
	 * null point clears every widget.
	 */
	@Override
	public void setPoint(BUC_TPoint aPoint)
	{
		this.iPoint = aPoint;
		if (aPoint != null)
		{
			// show the saved user name as the cloud storage account name
			String theSavedCloudStorageAccountName = aPoint.getUser();
			BG_TLocalizedValue<BUC_TAuth> theCloudStorageAccountValue = null;
			if (theSavedCloudStorageAccountName != null && !theSavedCloudStorageAccountName.isEmpty())
			{
				BUC_TAuth theSavedCloudStorageAccount = new BUC_TAuth();
				theSavedCloudStorageAccount.setName(theSavedCloudStorageAccountName);
				theCloudStorageAccountValue = new BG_TLocalizedValue<BUC_TAuth>(theSavedCloudStorageAccount, theSavedCloudStorageAccount.getName());
			}

			iCloudStorageAccount.setSelectedLocalizedValue(theCloudStorageAccountValue);
			iFolder.setText(aPoint.getOpt2());
			if (iRegion != null)
			{
				iRegion.setText(aPoint.getPassword());
			}
			if (iBucket != null)
			{
				iBucket.setText(aPoint.getHost());
			}
		}
		else
		{
			iCloudStorageAccount.setSelectedLocalizedValue(null);
			iFolder.setText(null);
			if (iRegion != null)
			{
				iRegion.setText(null);
			}
			if (iBucket != null)
			{
				iBucket.setText(null);
			}
		}
	}
	

	/**
	 * Accepts any input, including no selected account and empty fields.
	 */
	@Override
	public boolean isValidPoint()
	{
		return true;
	}
	

	/**
	 * A new point gets the protocol from the point type, the current date and active "Y"; then the
	 * widget values are written over it on every call.
	 */
	@Override
	public BUC_TPoint getPoint()
	{
		if (this.iPoint == null)
		{
			this.iPoint = new BUC_TPoint();
			this.iPoint.setProtocol(getProtocolFromPointType(iPointType));
			this.iPoint.setCreationDate(new Date());
			this.iPoint.setActive("Y");
		}

		BUC_TAuth theAuth = this.iCloudStorageAccount.getSelectedValue();

		// the protocol of the selected account is authoritative
		if (theAuth != null && theAuth.getProtocol() != null)
		{
			iPoint.setProtocol(theAuth.getProtocol());
		}

		// With no account selected the point keeps whatever user it already had.
		if (theAuth != null)
		{
			iPoint.setUser(theAuth.getName());
		}
		iPoint.setOpt2(this.iFolder.getText());
		if (iRegion != null)
		{
			iPoint.setPassword(this.iRegion.getText());
		}
		if (iBucket != null)
		{
			iPoint.setHost(this.iBucket.getText());
		}

		return this.iPoint;

	}


	/**
	 * Subscribes to event broker events while the panel is part of a displayed hierarchy.
	 */
	@Override
	public void addNotify()
	{
		try
		{
			BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.addNotify();
	}


	/**
	 * Unsubscribes when the panel leaves the hierarchy.
	 */
	@Override
	public void removeNotify()
	{
		super.removeNotify();

		if (iEventBrokerHandler != null)
		{
			try
			{
				BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			iEventBrokerHandler = null;
		}
	}


	private boolean isAmazonS3()
	{
		return UPLC_TPointType.AMAZON_S3.equals(iPointType);
	}


	/**
	 * Wraps each account with its name as display text, sorts, replaces the combo contents, then
	 * recomputes the enabled state.
	 */
	private void updateCloudStorageAccountNames(List<BUC_TAuth> aAuths) throws Exception
	{
		List<BG_TLocalizedValue<BUC_TAuth>> theCloudStorageAccountValues = new ArrayList<BG_TLocalizedValue<BUC_TAuth>>(aAuths.size());

		for(BUC_TAuth theAuth : aAuths)
		{
			theCloudStorageAccountValues.add(new BG_TLocalizedValue<BUC_TAuth>(theAuth, theAuth.getName()));
		}
		// sort by auth name
		Collections.sort(theCloudStorageAccountValues, new NameComparator());

		iCloudStorageAccount.setLocalizedValues(theCloudStorageAccountValues);

		// disable the drop down unless some account is available or an unavailable one is selected
		iCloudStorageAccount.setEnabled(!iCloudStorageAccount.isEmptyList() || iCloudStorageAccount.isUnavailableValueSelected());
	}
	

	/**
	 * Queries all accounts whose auth column 1 matches the protocol, ordered by column 0, with
	 * Integer.MAX_VALUE as the row limit.
	 */
	private List<BUC_TAuth> getCloudStorageAccounts(UPLC_TPointType aPointType) throws Exception
	{
		String theProtocol = getProtocolFromPointType(aPointType);

		DB_TFilterSet theFilter = new DB_TFilterSet();

		// Only ONEDRIVE maps to "ODRIVE", and that type lists both "ODRIVE" and "O4B" accounts
		// with an " in " filter.
		if ("ODRIVE".equals(theProtocol) ||

				"O4B".equals(theProtocol))
		{
			theFilter.Add(new DB_TFilter(BUC_TProxy.UplpAuthColumnName((short) 1), " in ", new String[]
					{ "ODRIVE", "O4B" }));
		}
		else
		{
			theFilter.Add(new DB_TFilter(BUC_TProxy.UplpAuthColumnName((short) 1), " = ", theProtocol));
		}

		return getBucProxy().QueryAuthAll(theFilter, new short[]
		{ 0 }, Integer.MAX_VALUE);
	}


	/**
	 * For an S3 account the account's user field holds its default region; null for no selection
	 * or any other protocol.
	 */
	private String getDefaultRegion()
	{
		BUC_TAuth theAuth = this.iCloudStorageAccount.getSelectedValue();
		if (theAuth == null)
		{
			return null;
		}

		if (!"S3".equals(theAuth.getProtocol()))
		{
			// region not supported for non-S3 accounts
			return null;
		}
		
		return theAuth.getUser();
	}


	/**
	 * The default region becomes the region field's placeholder, shown while the field is empty.
	 */
	private void updateDefaultRegion()
	{
		if (iRegion != null)
		{
			String theDefaultRegion = getDefaultRegion();
			this.iRegion.setPlaceholderText(theDefaultRegion);
		}
	}


	/**
	 * Reports a missing default only for a selected S3 account whose user is null or empty; no
	 * selection or another protocol counts as configured.
	 */
	private boolean isDefaultRegionConfigured()
	{
		BUC_TAuth theAuth = this.iCloudStorageAccount.getSelectedValue();
		if (theAuth == null)
		{
			return true;
		}

		if (!"S3".equals(theAuth.getProtocol()))
		{
			return true;
		}

		if (theAuth.getUser() == null || theAuth.getUser().isEmpty())
		{
			return false;
		}

		return true;
	}


	/**
	 * The unavailable-account warning wins over the missing-region warning; the region check runs
	 * only when the region field exists.
	 */
	private void updateAccountWarning()
	{
		if (iCloudStorageAccount.isUnavailableValueSelected())
		{
			this.iCloudStorageLabel.setWarningToolTipText(Loc.translate("upl.point.cloudstorage.tooltip.cloudstorageaccountnotavailable"));
			this.iCloudStorageLabel.setWarningVisible(true);
		}
		else if (iRegion != null && !isDefaultRegionConfigured())
		{
			this.iCloudStorageLabel.setWarningToolTipText(Loc.translate("upl.point.cloudstorage.tooltip.nodefaultregion"));
			this.iCloudStorageLabel.setWarningVisible(true);
		}
		else
		{
			this.iCloudStorageLabel.setWarningVisible(false);
		}
	}


	/**
	 * Opens a region picker whose list loads in a background worker.
	 */
	private class SelectRegionAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent aEvent)
		{
			Window theWindow = SwingUtilities.getWindowAncestor(UPLC_TDefaultCloudStoragePointSettingsPanel.this);
			BG_TTableSelectionDialog<String> thePickRegionDialog = new BG_TTableSelectionDialog<String>(theWindow, Loc.translate("upl.point.cloudstorage.column.region"), (BG_IFormatter) new BG_TDefaultFormatter());
			thePickRegionDialog.setTitle(Loc.translate("applications.title.SELECT"));
			thePickRegionDialog.setMessage(Loc.translate("upl.point.cloudstorage.message.selectregion"));

			// The worker starts before the dialog is shown so loading runs while it is open; its
			// done callback fills the dialog.
			RetrieveRegionsWorker theWorker = new RetrieveRegionsWorker(thePickRegionDialog);
			theWorker.execute();

			thePickRegionDialog.setVisible(true);
			List<String> theRegion = thePickRegionDialog.getSelectedValues();

			// Only exactly one selected region is applied; none or several leave the field
			// unchanged.
			if (theRegion != null && theRegion.size() == 1)
			{
				String theValue = theRegion.get(0);
				iRegion.setText(theValue);
				iRegion.requestFocusInWindow();
			}
		}
	}


	/**
	 * Same flow as the region picker, but lists buckets for the selected account.
	 */
	private class SelectBucketAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent aEvent)
		{
			Window theWindow = SwingUtilities.getWindowAncestor(UPLC_TDefaultCloudStoragePointSettingsPanel.this);
			BG_TTableSelectionDialog<String> thePickBucketDialog = new BG_TTableSelectionDialog<String>(theWindow, Loc.translate("upl.point.cloudstorage.column.bucket"), (BG_IFormatter) new BG_TDefaultFormatter());
			thePickBucketDialog.setTitle(Loc.translate("applications.title.SELECT"));
			thePickBucketDialog.setMessage(Loc.translate("upl.point.cloudstorage.message.selectbucket"));

			RetrieveBucketsWorker theWorker = new RetrieveBucketsWorker(thePickBucketDialog);
			theWorker.execute();

			thePickBucketDialog.setVisible(true);
			List<String> theBuckets = thePickBucketDialog.getSelectedValues();

			// Only exactly one selected bucket is applied to the field.
			if (theBuckets != null && theBuckets.size() == 1)
			{
				String theValue = theBuckets.get(0);
				iBucket.setText(theValue);
				iBucket.requestFocusInWindow();
			}
		}
	}


	/**
	 * Runs the account query off the Swing event thread; done runs on that thread and replaces the
	 * combo contents, and errors are only printed.
	 */
	private class RetrieveCloudStorageAccountsWorker extends SwingWorker<List<BUC_TAuth>, Void>
	{
		@Override
		protected List<BUC_TAuth> doInBackground() throws Exception
		{
			return UPLC_TDefaultCloudStoragePointSettingsPanel.this.getCloudStorageAccounts(UPLC_TDefaultCloudStoragePointSettingsPanel.this.iPointType);
		}
		

		@Override
		protected void done()
		{
			try
			{
				List<BUC_TAuth> theAuths = this.get();

				UPLC_TDefaultCloudStoragePointSettingsPanel.this.updateCloudStorageAccountNames(theAuths);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Loads the region list with the proxy's listAWSRegions; the throbber is shown at construction
	 * and hidden in done whatever the outcome.
	 */
	private class RetrieveRegionsWorker extends SwingWorker<List<String>, Void>
	{
		private BG_TTableSelectionDialog<String> iDialog;


		public RetrieveRegionsWorker(BG_TTableSelectionDialog<String> aDialog)
		{
			iDialog = aDialog;
			iDialog.getThrobber().setVisible(true);
		}
		

		@Override
		protected List<String> doInBackground() throws Exception
		{
			return UPLC_TDefaultCloudStoragePointSettingsPanel.this.getBucProxy().listAWSRegions();
		}
		

		@Override
		protected void done()
		{
			iDialog.getThrobber().setVisible(false);

			try
			{
				List<String> theRegions = get();

				// On failure the catch blocks only print, so the dialog keeps its empty list.
				iDialog.setValues(theRegions);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (ExecutionException e)
			{
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Loads bucket names for the currently selected account, with the same throbber handling as
	 * the region worker.
	 */
	private class RetrieveBucketsWorker extends SwingWorker<List<String>, Void>
	{
		private BG_TTableSelectionDialog<String> iDialog;


		public RetrieveBucketsWorker(BG_TTableSelectionDialog<String> aDialog)
		{
			iDialog = aDialog;
			iDialog.getThrobber().setVisible(true);
		}
		

		@Override
		protected List<String> doInBackground() throws Exception
		{
			BUC_TAuth theCloudStorageAccount = UPLC_TDefaultCloudStoragePointSettingsPanel.this.iCloudStorageAccount.getSelectedValue();

			// No selected account yields an empty list instead of a proxy call.
			if (theCloudStorageAccount == null)
			{
				return new ArrayList<>();
			}

			return UPLC_TDefaultCloudStoragePointSettingsPanel.this.getBucProxy().listS3Buckets(theCloudStorageAccount.getName());
		}
		

		@Override
		protected void done()
		{
			iDialog.getThrobber().setVisible(false);

			try
			{
				List<String> theBuckets = get();
				iDialog.setValues(theBuckets);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (ExecutionException e)
			{
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Looks up the BUC proxy from the provider given to the superclass.
	 */
	private BUC_TProxy getBucProxy() throws Exception
	{
		return iProxyProvider.getResource(BUC_TProxy.class);
	}


	/**
	 * Asynchronous counterpart of the constructor's synchronous account load.
	 */
	private void refreshCloudStorageAccounts()
	{
		new RetrieveCloudStorageAccountsWorker().execute();
	}


	/**
	 * Maps the four supported point types to protocol codes and throws IllegalArgumentException
	 * for any other type, including null.
	 */
	private static String getProtocolFromPointType(UPLC_TPointType aPointType)
	{
		if (UPLC_TPointType.GOOGLE_DRIVE.equals(aPointType))
		{
			return "GDv3";
		}
		else if (UPLC_TPointType.ONEDRIVE.equals(aPointType))
		{
			return "ODRIVE";
		}
		else if (UPLC_TPointType.BOX.equals(aPointType))
		{
			return "BOX";
		}
		else if (UPLC_TPointType.AMAZON_S3.equals(aPointType))
		{
			return "S3";
		}
		else
		{
			throw new IllegalArgumentException("unknown point type: " + aPointType);
		}
	}


	/**
	 * On each selection change, recomputes the enabled state, the region placeholder and the label
	 * warning.
	 */
	private class AccountHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			iCloudStorageAccount.setEnabled(!iCloudStorageAccount.isEmptyList() || iCloudStorageAccount.isUnavailableValueSelected());
			updateDefaultRegion();
			updateAccountWarning();
		}
	}

	private class ConfigureAction extends AbstractAction
	{
		public ConfigureAction()
		{
			super(Loc.translate("upl.button.configure"));
		}
		

		/**
		 * Opens the cloud storage services configuration editor, passing the selected account's
		 * name or an empty string when none is selected.
		 */
		@Override
		public void actionPerformed(ActionEvent aEvent)
		{
			String theCloudStorageCfgName = "";

			BUC_TAuth theAppplicationAuth = iCloudStorageAccount.getSelectedValue();
			if (theAppplicationAuth != null)
			{
				theCloudStorageCfgName = theAppplicationAuth.getName();
			}

			Window w = SwingUtilities.getWindowAncestor(UPLC_TDefaultCloudStoragePointSettingsPanel.this);
			CFS_TManager.getInstance().openConfig(w, "com.dorviza.server.buc.cfsedt.CFS_TCloudStorageServices", null, theCloudStorageCfgName);
		}
	}


	/**
	 * Linear search by exact, case-sensitive account name; returns -1 when absent.
	 */
	private static int indexOf(List<BG_TLocalizedValue<BUC_TAuth>> aList, String aName)
	{
		for (int i = 0; i < aList.size(); i++)
		{
			BG_TLocalizedValue<BUC_TAuth> theAccount = aList.get(i);
			if (theAccount.get().getName().equals(aName))
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * Orders by display text ignoring case, so "alpha" sorts before "Beta".
	 */
	private static class NameComparator implements Comparator<BG_TLocalizedValue<BUC_TAuth>>
	{
		@Override
		public int compare(BG_TLocalizedValue<BUC_TAuth> aLeft, BG_TLocalizedValue<BUC_TAuth> aRight)
		{
			String theLeft = aLeft.getText();
			String theRight = aRight.getText();

			return String.CASE_INSENSITIVE_ORDER.compare(theLeft, theRight);
		}
	}
	
	/**
	 * Created with the panel and registered in addNotify.
	 */
	private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();
	

	private class EventBrokerHandler implements EB_IHandler
	{
		@Override
		public void HandleEvent(Hashtable<?, ?> params)
		{
			// Only events of type "BUC" are handled; the operation chooses between adding,
			// re-querying and removing accounts.
			if ("BUC".equals(params.get("Type")))
			{
				Object op = params.get("Operation");

				if ("ACreated".equals(op))
				{
					final BUC_TAuth account = (BUC_TAuth) params.get("authinst");

					// Combo changes are posted to the Swing event thread with invokeLater.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							List<BG_TLocalizedValue<BUC_TAuth>> theValues = iCloudStorageAccount.getLocalizedValues();
							int index = indexOf(theValues, account.getName());
							// An account whose name is already listed is not added twice;
							// otherwise a copied list gets the new entry and is re-sorted.
							if (index == -1)
							{
								List<BG_TLocalizedValue<BUC_TAuth>> theNewValues = new ArrayList<>(theValues);
								theNewValues.add(new BG_TLocalizedValue<BUC_TAuth>(account, account.getName()));
								Collections.sort(theNewValues, new NameComparator());
								iCloudStorageAccount.setLocalizedValues(theNewValues);
							}
						}
					});
				}
				else if ("AUpdated".equals(op))
				{
					// An update re-queries the whole list rather than patching one entry.
					refreshCloudStorageAccounts();
				}
				else if ("ADeleted".equals(op))
				{
					// A delete identifies the account by the name carried in "authid".
					final String accountName = (String) params.get("authid");

					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							List<BG_TLocalizedValue<BUC_TAuth>> theValues = iCloudStorageAccount.getLocalizedValues();
							int index = indexOf(theValues, accountName);
							if (index >= 0)
							{
								// Removes from a copy and sets it back, as the created case does.
								List<BG_TLocalizedValue<BUC_TAuth>> theNewValues = new ArrayList<>(theValues);
								theNewValues.remove(index);
								iCloudStorageAccount.setLocalizedValues(theNewValues);
							}
						}
					});
				}
			}
		}
	}


}
