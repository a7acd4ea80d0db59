/*
 * Builds a Swing panel with a configuration label, a configuration combo wrapped in a card-layout
 * field and an info button on one row, and an output group below, all fed by the options model
 * given to the constructor. Changes to the model's "Conf" property reach
 * ConfsPropertyChangeListener, which reloads the configuration info table, copies its profile into
 * the model and its output target into the output group, then checks the workflow through an
 * EFIConnect32 proxy. update() refills the combo from template names, keeps or validates the
 * previous selection, and rebuilds the info dialog and the layout. updateEFIProxy, checkWorkflow,
 * launch and BGFree share one proxy session tied to the proof node host, and launch or BGFree ends
 * it.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.lotus.EFIConnect.javaproxy32.EFIConnect32_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class FRPProof_TConfigurationGroup extends JPanel implements BG_IFreeable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared session proxy; it is ended with XF_End and reset to null on a host change in
	 * updateEFIProxy, in launch and in BGFree.
	 */
	protected EFIConnect32_TProxy iEFIProxy=null;
	/**
	 * Host the current session was opened for, compared with getDeviceHost to detect a change of
	 * proof node.
	 */
	protected String iEFIProxyHost = "";

	protected FRPProof_IUIitems iOptionsModel;
	/**
	 * Source icon picked in update from the ticket "Name"; the config panel shows it only when the
	 * queue settings hold "proof_config".
	 */
	protected TGC_TOptionSource			iDispatcherIcon;

	JLabel							iLabel;
	private FRPProof_TConfigurationsCombobox_SNenabled	iConfigCombo;
	private TGC_TLabelFieldCardLayout					iConfigPanel;
	private JButton                 iInfoButton;
	protected FRPProof_TOutputGroup						iOutputGroup;
	/**
	 * Info for the selected configuration; it stays null until update loads it, and the Conf
	 * listener returns early while it is null.
	 */
	private Hashtable<?,?>        iConfigInfoTable;
	/**
	 * Rebuilt on each update that takes the non-template branch; the info button shows it only
	 * once it exists.
	 */
	private FRPPROOF_TConfigInfoDialog info = null;
	/**
	 * A workflow of type n is warned about only when this level is at least n; the default of 4
	 * warns for all four types.
	 */
	private int                 iEFIWarningLevel=4;

	private boolean useLoc=true;

	/**
	 * Both spellings are looked up, "Output to" first.
	 */
	private static final String sOutputto = "Output to";
	private static final String sOutputTo = "Output To";
	private static final String sProoferProfile = "ProoferProfile";


	/**
	 * Returns the queue's "proofserver_mode" when present; otherwise it asks the logon service on
	 * the device host for FlexInfo("XFServerWin32") and returns "PROOFSERVER" when that is true.
	 * Any failure leaves "NOPROOFSERVER".
	 */
	private String getProofMode ( )
	{
		String									mode = "NOPROOFSERVER";

		Hashtable<?,?>							ticketinfo = new Hashtable<Object, Object>();

		try
		{
			// ProofServer_Mode
			ticketinfo = iOptionsModel.getDispatcherQueueSettings();
			if (ticketinfo.containsKey("proofserver_mode")) {
				mode = (String) ticketinfo.get("proofserver_mode");
			}
			else
			{
				Logon_TProxy logon = null;
				try
				{
					logon = new Logon_TProxy(getDeviceHost());

					if ( logon.FlexInfo("XFServerWin32") == true ) {
						mode = "PROOFSERVER";
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
				finally {
					// Runs even when FlexInfo throws, so the logon connection is always cancelled
					// once it was opened.
					if (logon!=null)
						logon.CancelConnection();
				}
			}
		}
		catch (TGC_EFripInfoException e) {
			e.printStackTrace();
		}
		catch (Exception e)
		{
		}

		return( mode );
	}

	/**
	 * Does nothing in NOPROOFSERVER and VERIFICATION modes. Otherwise, when the device host moved
	 * from "nodeA" to "nodeB", it calls XF_End("nodeA"), drops the proxy, creates a new one on
	 * Finder's host and calls XF_Init("nodeB"); a result of 0 or an exception leaves the proxy
	 * null.
	 */
	private void updateEFIProxy()
	{
		String								mode = getProofMode ( );
		if ( mode.equals( "NOPROOFSERVER" ) || mode.equals( "VERIFICATION" ) ) {
			return ;
		}


		// check if this EFIProxy is still valid
		// if not, destroy the EFIProxy
		if (!Objects.equals(getDeviceHost(), iEFIProxyHost))
		{
			try{iEFIProxy.XF_End(iEFIProxyHost);}catch(Exception e) {}
			iEFIProxy = null;
		}

		if (iEFIProxy==null)
		{
			// Recorded before the attempt, so after a failed init a later call with the same host
			// skips XF_End and retries through the null check.
			iEFIProxyHost = getDeviceHost();
			try
			{
				iEFIProxy = new EFIConnect32_TProxy(Finder.getHost());
				if (iEFIProxy.XF_Init(iEFIProxyHost).intValue() == 0)
					iEFIProxy = null;
			}
			catch(Exception e)
			{
				iEFIProxy = null;
			}
		}
	}

	/**
	 * Returns "None" without a model and "" when getProofNodeName throws.
	 */
	private String getDeviceHost()
	{
		if (iOptionsModel==null)
			return "None";

		String host = "";
		try {host = iOptionsModel.getProofNodeName();}catch(Exception e) {}

		return host;
	}

	// constructor
	public FRPProof_TConfigurationGroup ( FRPProof_IUIitems options )
	{
		// The model must be set before initConfigurationGroup, because the combo is built from it.
		super();

		// remember the model reference
		iOptionsModel = options;

		// register for property changes
		options.addPropertyChangeListener( "Conf", new ConfsPropertyChangeListener() );
		// Only this constructor registers the remote-proof listener; the two-argument one does
		// not.
		options.addPropertyChangeListener( "PrepareRemoteProofing", new RemoteProofPropertyChangeListener() );

		if (useLoc)
			iLabel = new JLabel(Loc.translate("frpproof.output.caption.CONFIGURATION_SET"), SwingConstants.LEFT);
		else
			iLabel = new JLabel("Configuration Set:", SwingConstants.LEFT);


		// init group(s)
		initConfigurationGroup ( );
		// This constructor always builds the output group with hiresoptions true.
		initOutputGroup        ( options,true );

		// layout the panel
		layoutpanel ( );

		// setup sizes
		setSizesObjs ( );

	}

	/**
	 * Same steps as the one-argument constructor, but the caller chooses hiresoptions and no
	 * PrepareRemoteProofing listener is added.
	 */
	public FRPProof_TConfigurationGroup ( FRPProof_IUIitems options, boolean hiresoptions )
	{
		super();

		// remember the model reference
		iOptionsModel = options;

		// register for property changes
		options.addPropertyChangeListener( "Conf", new ConfsPropertyChangeListener() );

		if (useLoc)
			iLabel = new JLabel(Loc.translate("frpproof.output.caption.CONFIGURATION_SET"), SwingConstants.LEFT);
		else
			iLabel = new JLabel("Configuration Set:", SwingConstants.LEFT);


		// init group(s)
		initConfigurationGroup ( );
		initOutputGroup        ( options, hiresoptions );

		// layout the panel
		layoutpanel ( );

		// setup sizes
		setSizesObjs ( );

	}

	/**
	 * The config combo is wrapped in the card-layout field, and that field, not the bare combo, is
	 * what layoutpanel places.
	 */
	private void initConfigurationGroup ( )
	{
		iEFIProxy = null;
		iConfigCombo = new FRPProof_TConfigurationsCombobox_SNenabled ( iOptionsModel );
		iConfigPanel = new TGC_TLabelFieldCardLayout ( iConfigCombo );

		BG_TImageIcon info = new BG_TImageIcon( "get_info_small" );
		iInfoButton = new JButton( info );
		iInfoButton.setOpaque(false);
		iInfoButton.addActionListener(new InfoListener());

	}

	/**
	 * Takes the row height from a default JComboBox's preferred height so every item lines up:
	 * combo 400 wide, its card panel 450, label 100 (115 on Mac OS X), info button its own
	 * preferred width. Equal minimum, preferred and maximum sizes keep GridBagLayout from
	 * stretching or shrinking them.
	 */
	private void setSizesObjs ( )
	{
		Dimension bsize = new Dimension();
		Dimension bpsize = new Dimension();
		JComboBox 						dummy = new JComboBox ( );
		Dimension						tsize = dummy.getPreferredSize();
		int                 mst = 400;

		bsize.height = tsize.height;
		bsize.width = mst;
		iConfigCombo.setSize( bsize );
		iConfigCombo.setPreferredSize( bsize );
		iConfigCombo.setMaximumSize( bsize );
		iConfigCombo.setMinimumSize( bsize );

		mst = 450;
		bsize.width = mst;
		iConfigPanel.setSize( bsize );
		iConfigPanel.setPreferredSize( bsize );
		iConfigPanel.setMaximumSize( bsize );
		iConfigPanel.setMinimumSize( bsize );

		mst = 100;
		bpsize.height = tsize.height;
		bpsize.width = mst;
		if ( BG_TUtils.RunningOnMacX() ) {
			bpsize.width += 15;
		}
		iLabel.setSize( bpsize );
		iLabel.setPreferredSize( bpsize );
		iLabel.setMaximumSize( bpsize );
		iLabel.setMinimumSize( bpsize );

		bsize = iInfoButton.getPreferredSize();
		bsize.height = tsize.height;

		iInfoButton.setSize( bsize );
		iInfoButton.setPreferredSize( bsize );
		iInfoButton.setMaximumSize( bsize );
		iInfoButton.setMinimumSize( bsize );

	}

	private void initOutputGroup ( FRPProof_IUIitems options, boolean hiresoptions )
	{
		iOutputGroup = new FRPProof_TOutputGroup ( options, hiresoptions );
	}

	/**
	 * Ends the session for iEFIProxyHost and drops the proxy; a second call finds null and does
	 * nothing.
	 */
	public void BGFree()
	{
		if ( null != iEFIProxy ) {
			try{ iEFIProxy.XF_End( iEFIProxyHost ); } catch( Exception e ) {}
			iEFIProxy = null;
		}
	}

	/**
	 * Starts with removeAll so update can call it again without adding duplicates. Row 0 holds
	 * label, config panel and info button; row 1 holds the output group.
	 */
	private void layoutpanel ( )
	{
		removeAll();

	 	setOpaque(false);

		GridBagLayout gbag = new GridBagLayout ();
		setLayout( gbag );
		GridBagConstraints gbc = new GridBagConstraints();

		// add the label
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.insets    = new Insets(5,5,0,5);
		gbc.anchor    = GridBagConstraints.NORTHWEST;
		gbc.fill      = GridBagConstraints.NONE;
		gbag.setConstraints( iLabel, gbc );
		add( iLabel );

		// combo
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbag.setConstraints( iConfigPanel, gbc );
		add( iConfigPanel );

		// info button
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbag.setConstraints( iInfoButton, gbc );
		add( iInfoButton );

		// output group
 		gbc.gridx = 0;
		gbc.gridy = 1;
		// Spans the output group under all three columns of row 0.
		gbc.gridwidth = 3;
		gbc.insets    = new Insets(5,5,0,5);
 		gbag.setConstraints ( iOutputGroup, gbc );
 		add ( iOutputGroup );

 		// filler
 		JPanel filler = new JPanel ();
		filler.setOpaque(false);
		filler.setLayout( gbag );
		// The two fillers carry the only non-zero weights, so all spare width and height goes to
		// them and the controls stay at the top left.
		gbc.gridx=3; gbc.gridy=0;
		gbc.weightx=100;gbc.weighty=1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbag.setConstraints( filler, gbc );
		add( filler );

 		// filler
 		JPanel filler1 = new JPanel ();
		filler1.setOpaque(false);
		filler1.setLayout( gbag );
		gbc.gridx=0; gbc.gridy=10;
		gbc.weightx=1;gbc.weighty=100;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbag.setConstraints( filler1, gbc );
		add( filler1 );
	}

	/**
	 * Refills the combo, lets it pick a value for the current device, then either restores a
	 * template-based previous selection or loads the selected configuration's info, profile,
	 * output target and info dialog, and finally refreshes the config panel and layout.
	 */
	public void update ()
		throws TGC_EFripInfoException
	{
		T_TName mytemplnames;
		CFS_TProxy      cfs;

		// create list of available configs
		mytemplnames = new T_TName ();
		try {
			// Names from the model are imported first, then more are filled from the config
			// server's tree; a failure is printed and the combo still gets whatever names were
			// loaded.
			mytemplnames.ImportKeys(((TGF_TAbstractOptionsModel)this.iOptionsModel).getTemplateNames());
			cfs = ((TGF_TAbstractOptionsModel)this.iOptionsModel).GetProxyProvider().GetConfigServerProxy();
			T_TCFS.FillTempl( mytemplnames, cfs, cfs.GetServerTreeName().toLowerCase(), "TaskTemplateNames", "batchbrix.marks", null );
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		iConfigCombo.setTemplate( mytemplnames );

		iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String) iOptionsModel.getTicketInfo()
				.get("Name"));

		String oldConfig = "", newConfig = "";

		// grab the UI items from the model
		String                  device             = iOptionsModel.getDevice();

		// Without a device the combo keeps its old value and no info, panel or layout update
		// happens.
		if ( null == device ) {
			return;
		}

		// update from model
		if ((iConfigCombo != null) && (iConfigCombo.GetValue() != null)) {
			oldConfig = iConfigCombo.GetValue().toString();
		}
		iConfigCombo.update (device);

		if ((iConfigCombo != null) && (iConfigCombo.GetValue() != null)) {
			newConfig = iConfigCombo.GetValue().toString();
		}

		// Warns only when a plain previous selection was replaced: old "A", device update yields
		// "B", so the warning names "B". Names containing templates are exempt and reselected
		// below.
		if ( (oldConfig.equals("") == false) && (oldConfig.equals(newConfig) == false) && (SmartName.ContainsTemplates(oldConfig) == false) )
		{
			Msg.warning( this, "tgc.msg.CONFIGURATIONNOTVALID", new Object[] { newConfig } );
		}

		if ( SmartName.ContainsTemplates(oldConfig) ) {
			selectConfiguration (oldConfig);
		}
		else
		{
			iConfigInfoTable = iOptionsModel.getInfoForConfig ();
			// An empty info result aborts update with an exception, before the output group,
			// dialog, panel and layout are touched.
			if (null==iConfigInfoTable)
				throw new TGC_EFripInfoException(" No configuration found", " There are no configurations valid for the current color management license, held by the dispatcher");

			String s = (String)iConfigInfoTable.get(sProoferProfile);
			// Only DestinationProfileOfConf is set here; the Conf listener also sets
			// DestinationProfile.
			if (s != null)
				iOptionsModel.setOption("DestinationProfileOfConf", s);

			if (iConfigInfoTable.containsKey(sOutputto))
				iOutputGroup.update( (String) iConfigInfoTable.get(sOutputto) );
			else if (iConfigInfoTable.containsKey(sOutputTo))
				iOutputGroup.update( (String) iConfigInfoTable.get(sOutputTo) );

			// The dialog is built for the current Conf option; closing it only hides it, so the
			// info button can show it again.
			info = new FRPPROOF_TConfigInfoDialog (iOptionsModel, iOptionsModel.getOption("Conf").toString());
			if (null==info) return;
			info.addWindowListener(new WindowAdapter () {
				public void windowClosing ( WindowEvent event )
				{
					info.setVisible(false);
				}});
		}

		{
			// With "proof_config" in the queue settings the panel shows that value with the
			// dispatcher icon; otherwise it shows the ticket source with empty text.
			Hashtable<?, ?> specs = iOptionsModel.getDispatcherQueueSettings();
			if (specs.containsKey("proof_config")) {
				String out = (String) specs.get("proof_config");
				iConfigPanel.update(iDispatcherIcon, out);
			}
			else {
				iConfigPanel.update(TGC_TOptionSource.TICKET, "");
			}
		}

		// -- LAYOUT
		layoutpanel ( );
	}

	/** end the EFI session and launch the configuration info dialog
	 */
	public void launch ( )
	{
		// The session is ended before the dialog launches; any exception from either step is
		// dropped.
		try {
			if ( null != iEFIProxy )
			{
				try{ iEFIProxy.XF_End( iEFIProxyHost ); } catch( Exception e1 ) {}
				iEFIProxy = null;
			}

			if (info != null) {
				info.launch();
			}

		}
		catch( Exception e ) { }
	}

	/** public API towards user class to select a particular configuration
	 */
	public void selectConfiguration ( String confname )
	{
		iConfigCombo.setConf ( confname );
	}
	public void enableConfiguration ( boolean enable )
	{
		iConfigCombo.setEnabled ( enable );
	}

	/**
	 * Public API for outputPath
	 */
	public void setOutputPath ( String outPathName )
	{
		iOutputGroup.setOutputPath ( outPathName );
	}
	public void enableOutputPath ( boolean enable )
	{
		iOutputGroup.enableOutputPath ( enable );
	}

	/**
	 * Public API for fileName
	 */
	public void setFileName ( String fileName )
	{
		iOutputGroup.setFileName ( fileName );
	}
	public void enableFileName ( boolean enable )
	{
		iOutputGroup.enableFileName ( enable );
	}

	/**
	 * Negatives become 0, which silences all warnings since checked types start at 1; values above
	 * 4 act like 4.
	 */
	public void setEFIWarningLevel ( int level )
	{
		if (level < 0)
			iEFIWarningLevel = 0;
		else
			iEFIWarningLevel = level;
	}

	/**
	 * Refreshes the session, then for a workflow whose ID is above 0 reads its type and warns when
	 * the level is at least that type. With level 2, types 1 and 2 warn while 3 and 4 stay silent;
	 * other types never warn.
	 */
	public void checkWorkflow(String workflow)
	{
		updateEFIProxy();

		try
		{
			// Reached when the mode skipped the session or init failed; this proxy is created
			// without XF_Init.
			if (iEFIProxy == null) {
				try {
					iEFIProxy = new EFIConnect32_TProxy(Finder.getHost());
				} catch( Exception e ) { }
			}

			// warn about the workflow type, depending on the configured warning level
			if (iEFIProxy.getXFWorkflowID(iEFIProxyHost,workflow).intValue() > 0)
			{
				int workflowType;
				if ((workflowType = iEFIProxy.getXFWorkflowType(iEFIProxyHost,workflow))==1)
				{
					if (iEFIWarningLevel>=1)
						Msg.warning ( this, Loc.translate("frpproof.general.workflowtype1"), new Object[0]);
				}
				else if (workflowType==2)
				{
					if (iEFIWarningLevel>=2)
						Msg.warning ( this, Loc.translate("frpproof.general.workflowtype2"), new Object[0]);
				}
				else if (workflowType==3)
				{
					if (iEFIWarningLevel>=3)
						Msg.warning ( this, Loc.translate("frpproof.general.workflowtype3"), new Object[0]);
				}
				else if (workflowType==4)
				{
					if (iEFIWarningLevel>=4)
						Msg.warning ( this, Loc.translate("frpproof.general.workflowtype4"), new Object[0]);
				}
			}
		}
		catch(Exception e)
		{ e.printStackTrace(); }
	}

	// property change listener
	private class ConfsPropertyChangeListener implements PropertyChangeListener
	{
		public void propertyChange ( PropertyChangeEvent e )
		{
			String propertyName =e.getPropertyName();
			boolean layoutnecessary=false;

			try
			{
				// layoutnecessary is still false here, so this branch runs for a null name or
				// "Conf".
				if ( (null==propertyName) ||
						( (layoutnecessary==false) &&
						propertyName.equals("Conf") ) )
				{
					// Before update has loaded info, a Conf change neither touches profiles nor
					// reaches the workflow check.
					if (iConfigInfoTable==null) return;
					iConfigInfoTable = iOptionsModel.getInfoForConfig ();
					if (iConfigInfoTable != null) {
						// when the configuration changes, set DestinationProfile to the configuration's ProoferProfile
						String s = (String)iConfigInfoTable.get(sProoferProfile);
						// DestinationProfile is set even when the profile is missing, while
						// DestinationProfileOfConf keeps its old value in that case.
						iOptionsModel.setOption("DestinationProfile", s);
						if (null != s) {
							iOptionsModel.setOption("DestinationProfileOfConf", s);
						}

						// update the output path from the configuration info
						if( iConfigInfoTable.containsKey(sOutputto) )
							iOutputGroup.update( (String)iConfigInfoTable.get(sOutputto) );
						else if( iConfigInfoTable.containsKey(sOutputTo) )
							iOutputGroup.update( (String)iConfigInfoTable.get(sOutputTo) );
					}
					else {
						// Clears the profile when the new configuration has no info.
						iOptionsModel.setOption("DestinationProfile", "");
					}
					layoutnecessary=true;
				}

				// The workflow is checked only for named "Conf" events with a non-null Conf
				// option.
				if ( (null!=propertyName) &&
						propertyName.equals("Conf") &&
						( iOptionsModel.getOption("Conf") != null ) )
					checkWorkflow(iOptionsModel.getOption("Conf").toString());
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	// property change listener
	private class RemoteProofPropertyChangeListener implements PropertyChangeListener
	{
		public void propertyChange ( PropertyChangeEvent e )
		{
			// Reruns update whenever the option is non-null; any exception, including
			// TGC_EFripInfoException, is dropped.
			if ( iOptionsModel.getOption("PrepareRemoteProofing") != null )
				try {
					update ( );
				} catch ( Exception ex ) { }
		}
	}

	// info button listener
	private class InfoListener implements ActionListener {

		/**
		 * Does nothing until update has built the dialog; the dialog is refreshed before it is
		 * shown.
		 */
		public void actionPerformed(ActionEvent event ) {
			if ( null != info )
			{
				info.update();
				info.setVisible(true);
			}
		}
	}
}
