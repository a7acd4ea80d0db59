/*
 * Shows the number of copies for a proof, with a pair of radio buttons that choose between the
 * driver's count and a count the user types into a numeric field. The radio and field listeners
 * write the "FromDriver" and "NrCopies" options into the shared model, and update reads them back
 * into the controls. The driver choice is enabled only when the configuration's output type is
 * "Windows Printer". If the driver choice was set for any other output type, update resets it to
 * user-defined and shows a warning. On a "Conf" change, update runs first and then
 * updateFromXFServer. That method opens a lazy server session and copies the server's copy count
 * into the model and field. It does so only when the queue sets no copies, merging is off, the
 * count is user-defined and the output type is not "Windows Printer". launch or BGFree ends the
 * session.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.frip.utils.flexproofer.eficonnect.javaproxy.EFIConnect_TProxy;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This panel give u te opportunity to select the number of copies of a proof.<BR>
 * These can be from the driver or specified by the user.
 */
public class FlexProof_TNumCopiesPanel extends JPanel implements BG_IFreeable
{
	/**
	 * Server session proxy; it is null while no session is open.
	 */
	EFIConnect_TProxy iEFIProxy = null;

	/**
	 * Private paramater.
	 */
	protected FRPProof_IOptionsModel iOptionsModel;

	/**
	 * Aantal kopieen weergave.
	 */
	protected TGC_TLabelFieldCardLayout iNumCopies;

	/**
	 * Aantal komt uit driver.
	 */
	private JRadioButton iFromDriver;

	/**
	 * Aantal wordt door de user opgegeven.
	 */
	private JRadioButton iUserDefined;

	/**
	 * Het aantal uit de driver weergave.
	 */
	private JLabel iCopFromDriver;

	/**
	 * Het aantal wat de gebruiker heeft opgegeven.
	 */
	private BG_TNumericTextField iCopUser;

	/**
	 * Groepeer de radiobuttons.
	 */
	protected ButtonGroup iButtonGroup;

	/**
	 * Ingeschakeld beeldscherm.
	 */
	private boolean iEnabled;

	/**
	 * Model option key for the user copy count, stored as a BG_TUInt32.
	 */
	public static String sNrCopies = "NrCopies";

	/**
	 * Een Boolean optie die waar is als het aantal uit de driver komt.
	 */
	public static String sFromDriver = "FromDriver";

	/**
	 * Key into the getInfoForConfig table for the output type, which is compared with
	 * sWindowsPrinter.
	 */
	public static String sOutputType = "OutputType";

	public static String sWindowsPrinter = "Windows Printer";

	/**
	 * Key into the config info for the driver's copy count, read only when the output type is
	 * "Windows Printer".
	 */
	public static String sDriverNrCopies = "Driver Nr Copies";

	/**
	 * @return the proof mode of the device host
	 */
	private String getProofMode()
	{
		// Returns "PROOFSERVER" only when the logon proxy on the device host reports
		// FlexInfo("XFServerWin32") as true. Any exception is printed and leaves "NOPROOFSERVER".
		String retval = "NOPROOFSERVER";
		try
		{
			final Logon_TProxy lLogonProxy = new Logon_TProxy(this.getDeviceHost());
			final boolean lRet = lLogonProxy.FlexInfo("XFServerWin32");

			if( lRet )
			{
				retval = "PROOFSERVER";
			}
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Opens at most one session. If XF_Init returns 0 or throws, the proxy is cleared, so the next
	 * call retries.
	 */
	private void updateEFIProxy()
	{
		final String lProofModus = this.getProofMode();

		if( lProofModus.equals("NOPROOFSERVER") || lProofModus.equals("VERIFICATION") )
		{
			return;
		}

		if( iEFIProxy == null )
		{
			try
			{
				iEFIProxy = new EFIConnect_TProxy(Finder.getHost());
				final Integer lRet = iEFIProxy.XF_Init(this.getDeviceHost());
				if( lRet.intValue() == 0 )
				{
					iEFIProxy = null;
				}
			}
			catch( final Exception e )
			{
				iEFIProxy = null;
			}
		}
	}

	/**
	 * Looks up the proof node host of the model's device in the config server. It returns "None"
	 * when there is no model and "NONE" when the lookup fails.
	 */
	private String getDeviceHost()
	{
		if( iOptionsModel == null )
		{
			return "None";
		}
		final String lDevice = iOptionsModel.getDevice();

		final CFS_TProxy lConfigServer = Finder.getConfigServer();
		String lHost = "NONE";
		try
		{
			lHost = (String)lConfigServer.Get("Devices/Instances/" + lDevice + "/DownLoader/ProofNode/ProofNodeName");
		}
		catch( final Exception e )
		{
		}
		return lHost;
	}

	/**
	 * Constructor.
	 * 
	 * @param pModel the options model
	 */
	public FlexProof_TNumCopiesPanel(FRPProof_IOptionsModel pModel)
	{
		this.iOptionsModel = pModel;

		iEFIProxy = null;

		iFromDriver = new JRadioButton(Loc.translate("frpproof.output.caption.FromDriver"));
		iFromDriver.setOpaque(false);
		iUserDefined = new JRadioButton(Loc.translate("frpproof.output.caption.UserDefined"));
		iUserDefined.setOpaque(false);

		// The group keeps exactly one of the two choices selected once either has been selected.
		iButtonGroup = new ButtonGroup();
		iButtonGroup.add(iFromDriver);
		iButtonGroup.add(iUserDefined);

		// Both buttons share one listener. It fires on deselect as well as select, and each time
		// it rewrites "FromDriver" from the state of iFromDriver.
		final RadioListener lRadioListener = new RadioListener();
		iFromDriver.addItemListener(lRadioListener);
		iUserDefined.addItemListener(lRadioListener);

		iCopFromDriver = new JLabel("");
		final DecimalFormat lFilterFormat = new DecimalFormat();
		// Integer pattern with no fraction digits, for example 12 is shown as "12".
		lFilterFormat.applyPattern("#######0"); // enkel geldige formaten
		// worden geaccepteerd.
		iCopUser = new BG_TNumericTextField(lFilterFormat);

		// Every change in the user field is written straight to the model as NrCopies.
		copiesListner numList = new copiesListner();
		iCopUser.addChangeListener(numList);

		// The card component wraps iCopUser and is the one that is enabled and disabled.
		iNumCopies = new TGC_TLabelFieldCardLayout(iCopUser);
		iOptionsModel.addPropertyChangeListener("Conf", new ConfListener());

		// Must be set before buildpanel and before any update, which pass it on to the controls.
		iEnabled = true;
		this.buildpanel();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
	 */
	public void BGFree()
	{
		if( iEFIProxy != null )
		{
			try
			{
				iEFIProxy.XF_End(this.getDeviceHost());
			}
			catch( final Exception e )
			{
			}
			iEFIProxy = null;
		}
	}

	/**
	 * Bouw het beeldscherm op.
	 */
	private void buildpanel()
	{
		// Puts a titled border outside whatever border the panel already had.
		this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Loc
				.translate("frpproof.output.caption.nrofcopies")), this.getBorder()));
		final GridBagLayout lLayout = new GridBagLayout();
		this.setLayout(lLayout);
		this.setOpaque(false);
		final GridBagConstraints lc = new GridBagConstraints();
		// Row 0 holds the driver radio across both columns. Row 1 holds the user radio and the
		// copies field, and the field takes the extra width.
		lc.gridx = 0;
		lc.gridy = 0;
		lc.gridwidth = 2;
		lc.weightx = 0;
		lc.anchor = GridBagConstraints.NORTHWEST;
		lc.fill = GridBagConstraints.HORIZONTAL;
		lLayout.setConstraints(iFromDriver, lc);
		this.add(iFromDriver);

		lc.gridx = 0;
		lc.gridy = 1;
		lc.gridwidth = 1;
		lc.weightx = 0;
		lc.insets = new Insets(0, 0, 5, 5);
		lLayout.setConstraints(iUserDefined, lc);
		this.add(iUserDefined);

		lc.gridx = 1;
		lc.weightx = 10.0;
		lc.insets = new Insets(2, 5, 5, 5);
		lLayout.setConstraints(iNumCopies, lc);
		this.add(iNumCopies);
	}

	/**
	 * Passes the update on to the copies field.
	 */
	public void update(int pComponent, String pEnum)
	{
		// The arguments are passed unchanged to the card component.
		iNumCopies.update(pComponent, pEnum);
	}

	/**
	 * read the default number of copie
	 */
	public void updateFromXFServer()
	{
		// Uses the same stop-early checks as the job options panel: a session, workflow id at
		// least 1, workflow type 0, and an option vector with a nonzero element 0. Exceptions in
		// those checks are printed and end the method.
		this.updateEFIProxy();

		// *********** Get the current config
		String lConfig_name = "";
		Vector lVec = null;
		try
		{
			final Object lConfig = iOptionsModel.getOption("Conf");
			lConfig_name = lConfig.toString();

			if( iEFIProxy == null )
			{
				return;
			}

			int lId = -1; // there is a problem to get the workflow id
			try
			{
				lId = iEFIProxy.getXFWorkflowID(this.getDeviceHost(), lConfig_name);
			}
			catch( final Exception e )
			{
			}
			if( lId < 1 )
			{
				return; // leads to problems
			}
			int lWorkflowType = -1; // something goes wrong
			try
			{
				lWorkflowType = iEFIProxy.getXFWorkflowType(this.getDeviceHost(), lConfig_name);
			}
			catch( final Exception e )
			{
			}
			if( lWorkflowType != 0 ) // is not an Proof
			{
				return;
			}
			lVec = null;
			try
			{
				lVec = iEFIProxy.getXFOptions(this.getDeviceHost(), lConfig_name);
			}
			catch( final Exception e )
			{
			}
			if( lVec == null )
			{
				return; // leads to problems
			}
			final Integer lOption = new Integer((String)lVec.elementAt(0));

			if( lOption.intValue() == 0 )
			{
				return;
			}

		}
		catch( final Exception e1 )
		{
			e1.printStackTrace();
			return;
		}
		Hashtable lQueueValues = null;
		try
		{
			lQueueValues = iOptionsModel.getDispatcherQueueSettings();
		}
		catch( final TGC_EFripInfoException e2 )
		{
			e2.printStackTrace();
			return;
		}
		catch( final Exception e3 )
		{
			e3.printStackTrace();
			return;
		}

		// copies not set by the queue and no merging
		if( !lQueueValues.containsKey("copies") && !iOptionsModel.mergingEnabled() )
		{
			// update the copies
			Hashtable lCopies2XF = null;
			Object lCopies2GUI = null;
			Boolean lFromDriverB = null;
			try
			{
				// A missing or unreadable FromDriver is taken as false, and config info that fails
				// to load as null.
				lFromDriverB = (Boolean)iOptionsModel.getOption(FlexProof_TNumCopiesPanel.sFromDriver);
				lCopies2XF = iOptionsModel.getInfoForConfig();
			}
			catch( final Exception e4 )
			{
				lFromDriverB = new Boolean(false);
				lCopies2XF = null;
			}
			if( lFromDriverB == null )
			{
				lFromDriverB = new Boolean(false);
			}

			// Requires a user-defined count, a known output type other than "Windows Printer", and
			// at least 2 vector entries.
			if( !lFromDriverB.booleanValue() //
					&& lCopies2XF != null //
					&& lCopies2XF.get(sOutputType) != null //
					&& !lCopies2XF.get(sOutputType).toString().equals(sWindowsPrinter) //
					&& lVec.size() > 1 //
			)
			{

				// Element 1 is the server copy count. For "3", NrCopies becomes 3 and the field
				// shows 3. A non-numeric value throws, and neither this method nor ConfListener
				// catches it.
				final String lCopiesS = (String)lVec.elementAt(1);
				Integer lCopiesI = null;
				lCopiesI = new Integer(lCopiesS);

				iOptionsModel.setOption(sNrCopies, new BG_TUInt32(lCopiesI.intValue()));
				iCopUser.setValue(new BG_TUInt32(lCopiesI.intValue()));
			}
		}
	}

	/**
	 * Update the visual components of the panel.
	 */
	public void update()
	{
		// Syncs the radios, the field and the driver label with the model and the config's output
		// type.
		Boolean lFromDriver = null;
		try
		{
			lFromDriver = (Boolean)iOptionsModel.getOption(FlexProof_TNumCopiesPanel.sFromDriver);
		}
		catch( final Exception e )
		{
			lFromDriver = new Boolean(false);
		}

		if( lFromDriver == null ) // not known
		{
			lFromDriver = new Boolean(false);
		}

		// A missing NrCopies defaults to 1 and is stored in the model before being read back.
		if( iOptionsModel.getOption(FlexProof_TNumCopiesPanel.sNrCopies) == null ) // not known
		{
			iOptionsModel.setOption(sNrCopies, new BG_TUInt32(1L));
		}

		// The option must hold a BG_TUInt32, or this cast throws.
		BG_TUInt32 lNrCopies = (BG_TUInt32)iOptionsModel.getOption(FlexProof_TNumCopiesPanel.sNrCopies);
		iCopUser.setValue(lNrCopies);

		// Selecting a radio can fire RadioListener, which writes the same FromDriver value back.
		// iEnabled keeps a panel-wide disable in force.
		if( lFromDriver.booleanValue() )
		{
			iFromDriver.setSelected(true);
			iNumCopies.setEnabled(false);
		}
		else
		{
			iUserDefined.setSelected(true);
			iNumCopies.setEnabled(iEnabled);
		}
		Integer lCopies = null;

		Hashtable lCopies2GUI = null;
		try
		{
			lCopies2GUI = iOptionsModel.getInfoForConfig();
		}
		catch( final Exception e )
		{
			lCopies2GUI = null;
		}
		if( lCopies2GUI != null && lCopies2GUI.get(sOutputType) == null )
		{
			System.out.println("VIMA VIMA " + lCopies2GUI);
		}
		// For a Windows printer the driver count is read from the config. If it is missing or
		// non-numeric, 1 is used, so "2" shows as "2" and a missing value shows as "1".
		if( lCopies2GUI != null //
				&& lCopies2GUI.get(sOutputType) != null //
				&& lCopies2GUI.get(sOutputType).toString().equals(sWindowsPrinter) //
		)
		{
			try
			{
				lCopies = new Integer(lCopies2GUI.get(sDriverNrCopies).toString());
			}
			catch( final Exception e )
			{
				lCopies = new Integer(1);
			}

			String temp;
			temp = lCopies.toString();
			iCopFromDriver.setText(temp);
			iFromDriver.setEnabled(iEnabled);
		}
		else
		{
			// Any other output type cannot use the driver count. If it was selected, the panel
			// switches to user-defined, stores false and shows a warning.
			if( lFromDriver.booleanValue() )
			{
				iUserDefined.setSelected(true);
				iNumCopies.setEnabled(iEnabled);
				iCopUser.setValue(lNrCopies);
				iOptionsModel.setOption(sFromDriver, new Boolean(false));
				Msg.warning(this, Loc.translate("frpproof.output.caption.notwindowsconf"));
			}
			// The driver choice is disabled for every output type except "Windows Printer".
			iFromDriver.setEnabled(false);
		}
	}

	/**
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	public void setEnabled(boolean pEnabled)
	{
		// Both branches apply the flag to all four controls. Enabling also reruns update, which
		// disables the driver parts again where the config requires it.
		iEnabled = pEnabled;
		if( !iEnabled )
		{
			iNumCopies.setEnabled(iEnabled);
			iUserDefined.setEnabled(iEnabled);
			iFromDriver.setEnabled(iEnabled);
			iCopFromDriver.setEnabled(iEnabled);
		}
		else
		{
			iNumCopies.setEnabled(iEnabled);
			iUserDefined.setEnabled(iEnabled);
			iFromDriver.setEnabled(iEnabled);
			iCopFromDriver.setEnabled(iEnabled);
			this.update();
		}
	}

	/**
	 * Ends the server session for the device host, ignores errors and clears the proxy so a later
	 * update reconnects.
	 */
	public void launch()
	{
		if( iEFIProxy != null )
		{
			try
			{
				iEFIProxy.XF_End(this.getDeviceHost());
			}
			catch( final Exception e )
			{
			}
			iEFIProxy = null;
		}
	}

	/**
	 * Deze listener schakelt naar {@link #iFromDriver} en
	 * {@linkplain #iUserDefined}
	 */
	private class RadioListener implements ItemListener
	{
		/**
		 * @see java.awt.event.ItemListener#itemStateChanged(ItemEvent)
		 */
		public void itemStateChanged(ItemEvent pEvent)
		{
			// Driver mode locks the count field. User mode enables it only if the panel as a whole
			// is enabled.
			if( iFromDriver.isSelected() ) // Default weergave.
			{
				iOptionsModel.setOption(sFromDriver, new Boolean(true));
				iNumCopies.setEnabled(false);
			}
			else // aantal opgeven.
			{
				iOptionsModel.setOption(sFromDriver, new Boolean(false));
				iNumCopies.setEnabled(iEnabled);
			}
		}
	}

	/**
	 * Behandel de {@link #iCopUser} component.
	 */
	private class copiesListner implements ChangeListener
	{
		/**
		 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
		 */
		public void stateChanged(ChangeEvent pEvent)
		{

			// The field value must be a Number. intValue truncates any fraction before it is
			// stored as a BG_TUInt32.
			Number temp;
			temp = (Number) iCopUser.getValue();
			iOptionsModel.setOption(sNrCopies, new BG_TUInt32(temp.intValue()));
		}
	}

	/**
	 * Update de inhoud als de configuratie wordt gewijzigd.
	 */
	private class ConfListener implements PropertyChangeListener
	{

		/**
		 * @see java.beans.PropertyChangeListener#propertyChange(PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent pEvent)
		{
			// Refreshes from the model first, so the server count read next overwrites the
			// displayed value.
			FlexProof_TNumCopiesPanel.this.update();
			FlexProof_TNumCopiesPanel.this.updateFromXFServer();
		}
	}

}//EOC
