/*
 * Builds a Swing panel of proof job options (a sample-quality combo box, a number-of-copies
 * subpanel, and reverse and reading toggles) that all edit one shared options model. When the
 * model's "Conf" property changes, the inner listener first refreshes every component from the
 * model and then asks the proof server for the workflow options of the new configuration. The
 * reverse and reading values from the server are written into the model only when neither the
 * dispatcher queue settings nor the job parameters already hold them. The server session in
 * iEFIProxy is opened lazily by updateEFIProxy and stays open until launch or BGFree ends it.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TUtl;
import com.ralletor.bg.core.frip.utils.flexproofer.eficonnect.javaproxy.EFIConnect_TProxy;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IOptionsModel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IUIitems;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_THorTogglePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Beeldschermgebonden opties.
 */
public class FlexProof_TJobOptionsPanel extends JPanel implements BG_IFreeable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Private model
	 */
	private FRPProof_IOptionsModel iModel;

	/**
	 * Aantal
	 */
	private FlexProof_TNumCopiesPanel iNumCopies;

	/**
	 * Spiegelen
	 */
	private TGC_THorTogglePanel iReversePanel;

	/**
	 * Omkeren
	 */
	private TGC_THorTogglePanel iReadingPanel;

	/**
	 * Combo box bound to the model option "Algoritme"; it offers the values 7, 4 and 1, built in
	 * the constructor.
	 */
	protected TGC_TComboBox iSampleOption;

	/**
	 * Read by layoutonpanel to choose between the reading toggle and an empty placeholder; the
	 * constructor sets it to true.
	 */
	private boolean iVisibleReading;

	/**
	 * Read by layoutonpanel for the reverse toggle in the same way; the constructor sets it to
	 * true.
	 */
	private boolean iVisibleReverse;

	/**
	 * Read by layoutonpanel for the sample label and combo box; the constructor sets it to true.
	 */
	private boolean iVisibleSample;

	/**
	 * proxy to the EFI connect
	 */
	EFIConnect_TProxy iEFIProxy = null;

	/**
	 * Returns "PROOFSERVER" only when the logon proxy on the device host answers true to
	 * FlexInfo("XFServerWin32"). Otherwise it returns "NOPROOFSERVER", and any exception is
	 * printed and gives "NOPROOFSERVER" too. Each call creates a new proxy and does a fresh config
	 * lookup through getDeviceHost.
	 */
	private String getProofMode()
	{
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
	 * Opens at most one session: an existing proxy is kept. If XF_Init returns 0 or throws, the
	 * proxy is dropped, so the next call tries again.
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
				// The proxy connects to the host from Finder, while the session is initialised for
				// the device's proof node host.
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
	 * Reads the proof node name of the model's device from the config server. For device "P1" the
	 * key is "Devices/Instances/P1/DownLoader/ProofNode/ProofNodeName". Without a model it returns
	 * "None". If the lookup or the String cast throws, it returns "NONE".
	 */
	private String getDeviceHost()
	{
		if( iModel == null )
		{
			return "None";
		}
		final String lDevice = iModel.getDevice();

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
	public FlexProof_TJobOptionsPanel(FRPProof_IOptionsModel pModel)
	{
		this.iModel = pModel;

		iEFIProxy = null;

		// Values match the captions by index: 7 is FAST, 4 is ACCURATE and 1 is SUPERACCURATE.
		final java.util.Vector lCorrectieOpties = new java.util.Vector();
		Integer lCorrectieOptie = new Integer(7);
		lCorrectieOpties.addElement(lCorrectieOptie);
		lCorrectieOptie = new Integer(4);
		lCorrectieOpties.addElement(lCorrectieOptie);
		lCorrectieOptie = new Integer(1);
		lCorrectieOpties.addElement(lCorrectieOptie);

		final String[] lCorrectieCaptions =
		{ Loc.translate("frpproof.output.caption.FAST"), Loc.translate("frpproof.output.caption.ACCURATE"),
				Loc.translate("frpproof.output.caption.SUPERACCURATE") };

		iSampleOption = new TGC_TComboBox(iModel, "Algoritme", lCorrectieOpties, lCorrectieCaptions);

		// The model must also implement FRPProof_IUIitems, or this cast throws ClassCastException.
		iNumCopies = new FlexProof_TNumCopiesPanel((FRPProof_IUIitems)iModel);
		iVisibleReverse = true;
		iVisibleReading = true;
		iVisibleSample = true;

		// The copies panel registers its own "Conf" listener as well, so one configuration change
		// refreshes both panels.
		iModel.addPropertyChangeListener("Conf", new ConfsPropertyChangeListener());

		// Must run after iSampleOption and iNumCopies exist, because the layout adds them.
		this.layoutonpanel();
	}

	/**
	 * Clears the panel and builds three full-width rows: sample choice, copies subpanel and toggle
	 * panel. Each visibility setter calls it again, which creates a new toggle panel and reassigns
	 * iReversePanel and iReadingPanel.
	 */
	private void layoutonpanel()
	{
		this.removeAll();
		final GridBagLayout gbl = new GridBagLayout();
		this.setLayout(gbl);
		final GridBagConstraints gbc = new GridBagConstraints();
		this.setOpaque(false);

		final JPanel lUpperPanel = new JPanel();
		lUpperPanel.setOpaque(false);
		final GridBagLayout gblUpper = new GridBagLayout();
		lUpperPanel.setLayout(gblUpper);
		final GridBagConstraints gbcUpper = new GridBagConstraints();
		if( iVisibleSample )
		{
			// Sample
			gbcUpper.gridx = 0;
			gbcUpper.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 5);
			gbcUpper.weightx = 0;
			gbcUpper.fill = GridBagConstraints.NONE;
			final JLabel lLabels = new JLabel(Loc.translate("frpproof.output.caption.SAMPLE"));
			gblUpper.setConstraints(lLabels, gbcUpper);
			lUpperPanel.add(lLabels);

			gbcUpper.gridx = 1;
			gbcUpper.gridy = 0;
			gbc.insets = new Insets(0, 5, 0, 0);
			gbcUpper.weightx = 1;
			gbcUpper.fill = GridBagConstraints.HORIZONTAL;
			gblUpper.setConstraints(iSampleOption, gbcUpper);

			lUpperPanel.add(iSampleOption);
		}
		else
		{
			// Sample
			gbcUpper.gridx = 0;
			gbcUpper.gridy = 0;
			gbcUpper.weightx = 0;
			gbcUpper.fill = GridBagConstraints.HORIZONTAL;
			// When the sample option is hidden, two empty labels take the same two cells, so the
			// upper row keeps its shape.
			final JLabel lLabels = new JLabel();
			gblUpper.setConstraints(lLabels, gbcUpper);
			lUpperPanel.add(lLabels);

			gbcUpper.gridx = 1;
			gbcUpper.gridy = 0;
			gbcUpper.weightx = 1;
			final JLabel lLabel = new JLabel();
			gblUpper.setConstraints(lLabel, gbcUpper);

			lUpperPanel.add(lLabel);

		}

		// Sample
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbl.setConstraints(lUpperPanel, gbc);
		this.add(lUpperPanel);

		// Aantal
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 10.0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbl.setConstraints(iNumCopies, gbc);
		this.add(iNumCopies);

		// Omkeren/spiegelen

		final JPanel lLowerPanel = FRPGen_TUtl.CreateTogglePanel(iModel);
		if( iVisibleReverse )
		{
			this.iReversePanel = (TGC_THorTogglePanel)(Object)lLowerPanel.getComponent(0);
			iReversePanel.setOpaque(false);
		}
		else
		{
			// The placeholder is inserted at the same index, so index 1 still refers to the
			// reading toggle below.
			lLowerPanel.remove(0);
			lLowerPanel.add(new JLabel(), 0);
		}
		if( iVisibleReading )
		{
			this.iReadingPanel = (TGC_THorTogglePanel)(Object)lLowerPanel.getComponent(1);
			iReadingPanel.setOpaque(false);
		}
		else
		{
			lLowerPanel.remove(1);
			lLowerPanel.add(new JLabel(), 1);
		}
		lLowerPanel.setOpaque(false);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 2;
		gbl.setConstraints(lLowerPanel, gbc);
		this.add(lLowerPanel);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
	 */
	public void BGFree()
	{
		// Ends the server session for the device host and ignores any error. Clearing the proxy
		// lets a later updateFromXFServer open a new session.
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
	 * Refreshes the components from the model.
	 */
	public void update()
	{
		// iReversePanel and iReadingPanel are only assigned when their toggles were visible at a
		// layout.
		iReversePanel.update();
		iReadingPanel.update();
		iSampleOption.update();
		// Forwards component 0 with an empty enum to the copies card field, then refreshes the
		// copies panel from the model.
		iNumCopies.update(0, "");
		iNumCopies.update();

		// With merging enabled the copy count cannot be edited. Enabling the copies panel also
		// reruns its update.
		if( iModel.mergingEnabled() )
		{
			iNumCopies.setEnabled(false);
		}
		else
		{
			iNumCopies.setEnabled(true);
		}
	}

	/**
	 * Ends the EFI connect session.
	 */
	public void launch()
	{
		// Same teardown as BGFree, so a later configuration change starts a new session.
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
	 * @param iVisibleSample whether the sample option is shown
	 */
	public void setVisibleSampleOption(boolean iVisibleSample)
	{
		// Each visibility setter rebuilds the whole layout immediately.
		this.iVisibleSample = iVisibleSample;
		layoutonpanel();
	}

	/**
	 * @param iVisibleReverse whether the reverse toggle is shown
	 */
	public void setVisibleReverse(boolean iVisibleReverse)
	{
		this.iVisibleReverse = iVisibleReverse;
		layoutonpanel();
	}

	/**
	 * @param iVisibleReading whether the reading toggle is shown
	 */
	public void setVisibleReading(boolean iVisibleReading)
	{
		this.iVisibleReading = iVisibleReading;
		layoutonpanel();
	}

	/**
	 * Gets the current values from the XF server.
	 */
	public void updateFromXFServer()
	{
		// Goes through a chain of checks and stops quietly at the first one that fails: a session
		// exists, the workflow id is at least 1, the workflow type is 0, and the option vector
		// exists with a nonzero element 0.
		this.updateEFIProxy();

		// *********** Get the current config
		String lConfig_name = "";
		Vector lVec = null;
		try
		{
			// A null "Conf" option throws here; the outer catch prints the error and returns.
			final Object lConfig = iModel.getOption("Conf");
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
			int lWorkflowType = -1;
			try
			{
				lWorkflowType = iEFIProxy.getXFWorkflowType(this.getDeviceHost(), lConfig_name);
			}
			catch( final Exception e )
			{
			}

			if( lWorkflowType != 0 ) // is not Proof
			{
				return;
			}
			lVec = null; // something goes wrong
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
			// The option vector holds strings. A non-numeric element 0 throws
			// NumberFormatException, which the outer catch handles.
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
		Hashtable lJobParameters = null;
		Hashtable lQueueValues = null;
		try
		{
			lJobParameters = iModel.getJobParameters();
			lQueueValues = iModel.getDispatcherQueueSettings();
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

		// reverse not set by the queue or the job parameters
		if( !lQueueValues.containsKey("Reverse") && !lJobParameters.containsKey("Reverse") && lVec.size() > 4 )
		{
			// update the reverse/not reverse
			String lSpiegel = (String)lVec.elementAt(4);
			// A parse failure here is not caught in this method and goes up to the caller.
			// ConfsPropertyChangeListener swallows it.
			Integer lSpiegelInt = new Integer(lSpiegel);
			if( lSpiegelInt.intValue() > 0 )
			{
				iModel.setOption("Reverse", new Boolean(true));
			}
			else
			{
				iModel.setOption("Reverse", new Boolean(false));
			}
			iReversePanel.update();
		}

		// reading not set by the queue or the job parameters
		if( !lQueueValues.containsKey("Left") && !lJobParameters.containsKey("Left") && lVec.size() > 6 )
		{
			// update the reading direction
			String lReading = (String)lVec.elementAt(6);
			Integer lReadingInt = new Integer(lReading);
			if( lReadingInt.intValue() > 0 )
			{
				iModel.setOption("Left", new Boolean(true));
			}
			else
			{
				iModel.setOption("Left", new Boolean(false));
			}
			iReadingPanel.update();
		}

	}

	/**
	 * Refreshes from the model before querying the server, so server values overwrite what was
	 * just shown. Any exception from either step is swallowed.
	 */
	class ConfsPropertyChangeListener implements PropertyChangeListener
	{

		/**
		 * @see java.beans.PropertyChangeListener#propertyChange(PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{
			try
			{
				update();
				updateFromXFServer();
			}
			catch( final Exception e )
			{

			}
		}

	}
}
