/*
 * Edits one SAP access point in a Swing form and reads it back. The constructor builds a server
 * combo filled from the config server's children of Resources/SAP/Servers, a program ID field and
 * a communication type combo that flips a CardLayout between an idoc card and an rfc card.
 * setPoint unmarshals the point's opt4 text into an SAPAccessPointRecord and loads the widgets,
 * and getPoint writes the widgets back into the same point. isValidPoint checks the required
 * fields, asks the SAP server over RPC whether an RFC function exists, then checks uniqueness
 * against the other SAP points on the same gateway. While the panel is displayed, config changes
 * under the servers key reload the server list through a SwingWorker.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_IIF;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;
import com.dorviza.server.sap.service.SAPAccessPointRecord;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

/**
 * Callers must run isValidPoint before relying on validateSapPoint, because isValidPoint stores
 * the gateway fields that the uniqueness check compares against.
 */
public class UPLC_TSAPPointSettingsPanel extends UPLC_TAbstractPointSettingsPanel  {

	/**
	 * Event keys are matched with startsWith against this path, so a change to any entry under it
	 * triggers a reload of the server list.
	 */
	private static final String CFS_SAP_SERVERS_KEY = "/Resources/SAP/Servers";

	private static final BG_TImageIcon INFO_ICON = BG_TImageIcon.LoadImageFor ("info_14x14");
	
	/**
	 * Split into the two timeout fields as 120/60 = 2 minutes and 120%60 = 0 seconds whenever an
	 * idoc point or no point is loaded.
	 */
	private static final int DEFAULT_TIMEOUT = 120; // seconds (2 min)
	
	/**
	 * The point being edited. It is null until setPoint supplies one or getPoint creates one, and
	 * getPoint mutates and returns this same instance. getBUCPoints uses its name to leave it out
	 * of the uniqueness check.
	 */
	private BUC_TPoint iPoint;
		
	/**
	 * Internal codes, index-aligned with the items of iCommunicationType: index 0 is idoc and
	 * index 1 is rfc. A new type needs an entry here, a combo item at the same index and a card
	 * with the same name, because updateEnabledState shows the card whose name equals the code.
	 */
	private Vector<String> iCommunicationTypes;
	private BG_TLocalizedComboBox<String> iSapServer;
	private BG_TLabel iSapServerLabel;
	private BG_TTextField iProgId;
	private BG_TComboBox<String> iCommunicationType;
	private BG_TTextField iIDocType;
	private FunctionSelector iRfcFunctionName;
	private CardLayout iActionCardLayout;
	private JPanel iActionCardPanel;
	/**
	 * Together with iTimeoutSeconds this holds the RFC sync timeout, which getTimeout recombines
	 * as minutes*60 + seconds.
	 */
	private BG_TNumericTextField iTimeoutMinutes;
	private BG_TNumericTextField iTimeoutSeconds;
	private BG_TCheckBox iSynchronousMode;
	private JLabel iSynchronousModeInfo;
	private JLabel iFunctionNameLabel;
	private BG_TCheckBox iSendFileContentMode;
	private BG_TNumericTextField iFileSize;
	private BG_TParameterContainer iTimeoutContainer;
	private BG_TParameterContainer iFileSizeContainer;
	/**
	 * Gateway host and server of the selected SAP server, read from the config tree by
	 * isValidPoint and compared by validateSapPoint.
	 */
	private String iGatewayHost;
	private String iGatewayServer;
	
	/**
	 * When true, getBUCPoints does not exclude the current point's name, so a copy is also checked
	 * against the point it was made from.
	 */
	private boolean iDuplicate;
	
	/**
	 * Registered in addNotify. removeNotify unregisters it and sets the field to null.
	 */
	private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();
	
	public UPLC_TSAPPointSettingsPanel(PL_TProxyProvider aProxyProvider, BG_TParameterGroup aParamGroup, boolean aDuplicate) {
    	super(aProxyProvider);
    	
    	iDuplicate = aDuplicate;
    	
    	// Create all components
    	// #####################
    	
    	iCommunicationTypes = new Vector<String>();
    	// The insertion order must match the combo items added below, since both lists are read by
    	// the same index.
    	iCommunicationTypes.add("idoc");
    	iCommunicationTypes.add("rfc"); 
        	
    	// Sap Server names
        iSapServer = new BG_TLocalizedComboBox<String>();
        // Lets the combo keep a host that setPoint loads even when that host is not in the
        // configured list. ServerHandler then shows the label warning for such a value.
        iSapServer.setUnavailableValueAllowed(true);
        iSapServer.setEmptyListText(Loc.translate("upl.point.sap.nosapserversconfigured"));
        iSapServer.setPlaceholderText(Loc.translate("upl.point.sap.nosapserverselected"));
        iSapServerLabel = new BG_TLabel(Loc.translate("upl.point.sap.servername"));
        iSapServerLabel.setWarningToolTipText(Loc.translate("upl.point.sap.tooltip.sapserverunavailable"));
        // The first fill runs synchronously on the constructing thread. Later refreshes come from
        // UpdateSapServersWorker.
        updateSapServers(getSapServerNames());
        
        BG_TButton cfsButton = new BG_TButton(new ConfigureAction());
        BG_TLineBox sapServerComp = new BG_TLineBox();
        sapServerComp.add(iSapServer,"None");
        sapServerComp.add(Box.createGlue());
        sapServerComp.add(cfsButton);     
    	
    	// Program ID
        iProgId = new BG_TTextField(25);
    	
    	// Communication type
        iCommunicationType = new BG_TComboBox<String>();
        iCommunicationType.addItem(Loc.translate("upl.point.sap.commtype.idoc"));
        iCommunicationType.addItem(Loc.translate("upl.point.sap.commtype.rfc"));
        // Each change of type re-runs updateEnabledState, which switches the visible card.
        iCommunicationType.addActionListener(new CommunicationModeActionHandler());

        // IDoc: idoctype
        iIDocType = new BG_TTextField(25);

        BG_TParameterContainer idocTypeContainer = new BG_TParameterContainer(aParamGroup, iIDocType, new JLabel(Loc.translate("upl.point.sap.idoctype")), 1);
        BG_TInfoTextArea idocTypeInfo = new BG_TInfoTextArea(Loc.translate("upl.point.sap.idoctypetext"));
        
        // RFC communication
        iFunctionNameLabel = new JLabel(Loc.translate("upl.point.sap.funcname"));
        iFunctionNameLabel.setIconTextGap(6);
        // A text field with an embedded Check button. Its text is the RFC function name that is
        // stored and validated.
        iRfcFunctionName = new FunctionSelector();
        BG_TParameterContainer rfcFunctionNameContainer = new BG_TParameterContainer(aParamGroup, iRfcFunctionName, iFunctionNameLabel,1);
        BG_TInfoTextArea rfcFunctionNameInfo = new BG_TInfoTextArea(Loc.translate("upl.point.sap.rfcfunctext"));
        
        iSynchronousMode = new BG_TCheckBox(Loc.translate("upl.point.synchronouscommunication"));
        iSynchronousMode.setOpaque(false);
        // Toggling synchronous mode changes which RFC options are enabled, so the enabled state is
        // recomputed.
        iSynchronousMode.addActionListener(new SynchronousModeActionHandler());
        
        iSynchronousModeInfo = new JLabel(INFO_ICON,SwingConstants.LEFT);
        // Clicking the info icon shows a message explaining synchronous RFC mode.
        iSynchronousModeInfo.addMouseListener(new SynchRFCInfoHandler());
        iSynchronousModeInfo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        
        iSendFileContentMode = new BG_TCheckBox(Loc.translate("upl.point.rfcsynchronous.filecontent"));
        iSendFileContentMode.setOpaque(false);
        iSendFileContentMode.addActionListener(new SendFileContentModeActionHandler());


        // Components definition
        //#######################
        
        BG_TLineBox synchronousRFCContainer = new BG_TLineBox();
        synchronousRFCContainer.add(iSynchronousMode);
        // The spacer is 4 pixels wide on Windows and 0 elsewhere, and the same rule is used for
        // the other label gaps below.
        synchronousRFCContainer.add(Box.createHorizontalStrut(BG_TSystem.WINDOWS ? 4 : 0));
        synchronousRFCContainer.add(iSynchronousModeInfo);
        
        BG_TLineBox sendFileContentContainer = new BG_TLineBox();
        sendFileContentContainer.add(iSendFileContentMode);
        
        iTimeoutMinutes = new BG_TNumericTextField(4);
        // Integer-only input with a minimum of 0. getTimeout parses this text with
        // Integer.parseInt, so it must hold digits when an rfc point is read.
        iTimeoutMinutes.SetParseIntegerOnly(true);
        iTimeoutMinutes.SetMin(0);        
        iTimeoutMinutes.SetMax(Integer.MAX_VALUE);
        iTimeoutMinutes.setMinimumSize(iTimeoutMinutes.getPreferredSize());
        iTimeoutSeconds = new BG_TNumericTextField(4);
        iTimeoutSeconds.SetParseIntegerOnly(true);
        iTimeoutSeconds.SetMin(0);        
        iTimeoutSeconds.SetMax(Integer.MAX_VALUE);
        iTimeoutSeconds.setMinimumSize(iTimeoutSeconds.getPreferredSize());
        
        BG_TLineBox timeoutContainer = new BG_TLineBox();
        timeoutContainer.add(iTimeoutMinutes);
        timeoutContainer.add(Box.createHorizontalStrut(BG_TSystem.WINDOWS ? 4 : 0));
        timeoutContainer.add(new JLabel(Loc.translate("upl.point.timeout.minutes")));
        timeoutContainer.add(Box.createHorizontalStrut(4));
        timeoutContainer.add(iTimeoutSeconds);
        timeoutContainer.add(Box.createHorizontalStrut(BG_TSystem.WINDOWS ? 4 : 0));
        timeoutContainer.add(new JLabel(Loc.translate("upl.point.timeout.seconds")));
        
        iFileSize = new BG_TNumericTextField(4);
        iFileSize.SetParseIntegerOnly(true);
        iFileSize.SetMin(0);        
        iFileSize.SetMax(Integer.MAX_VALUE);
        iFileSize.setMinimumSize(iFileSize.getPreferredSize());
        
        BG_TLineBox fileSizeContainerComp = new BG_TLineBox();
        fileSizeContainerComp.add(iFileSize);
        fileSizeContainerComp.add(Box.createHorizontalStrut(BG_TSystem.WINDOWS ? 4 : 0));
        fileSizeContainerComp.add(new JLabel(Loc.translate("upl.point.rfcsynchronous.filesize.limit")));
        
       
        
        // Components grouping
    	// ###################
    	
        JPanel idocPanel = new JPanel();
        idocPanel.setOpaque(false);
        idocPanel.setLayout(new BoxLayout (idocPanel, BoxLayout.PAGE_AXIS));
        idocPanel.add(idocTypeContainer);
        idocPanel.add(new BG_TParameterContainer(aParamGroup, idocTypeInfo, null, 1));
        
        // Both containers are kept as fields so that updateEnabledState can enable or disable them
        // as a whole.
        iFileSizeContainer = new BG_TParameterContainer(aParamGroup, fileSizeContainerComp, new JLabel(Loc.translate("upl.point.rfcsynchronous.filesize.label")));
        iTimeoutContainer = new BG_TParameterContainer(aParamGroup, timeoutContainer, new JLabel(Loc.translate("upl.point.timeout")));
        
        JPanel rfcPanel = new JPanel();
        rfcPanel.setOpaque(false);
        rfcPanel.setLayout(new BoxLayout (rfcPanel,BoxLayout.PAGE_AXIS));
        rfcPanel.add(rfcFunctionNameContainer);
        rfcPanel.add(new BG_TParameterContainer(aParamGroup, rfcFunctionNameInfo, null, 1));
        rfcPanel.add(BG_TParameterSeparator.createGradientSeparator());
        rfcPanel.add(new BG_TParameterContainer(aParamGroup, synchronousRFCContainer, new JLabel(Loc.translate("upl.point.rfcmode")), 1));
        rfcPanel.add(new BG_TParameterContainer(aParamGroup, sendFileContentContainer));
        rfcPanel.add(iFileSizeContainer);
        rfcPanel.add(iTimeoutContainer);

        // Dynamic area 
        iActionCardLayout = new CardLayout();
        iActionCardPanel = new JPanel(iActionCardLayout);
        iActionCardPanel.setOpaque(false);
        // The card names must equal the codes in iCommunicationTypes, because updateEnabledState
        // passes the selected code straight to CardLayout.show.
        iActionCardPanel.add(idocPanel, "idoc");
        iActionCardPanel.add(rfcPanel, "rfc");
        
        // Main panel
        //############
        
        this.setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
        
        // Sap server name / program id
        
        this.add(new BG_TParameterContainer(aParamGroup, sapServerComp, iSapServerLabel,1));
        this.add(new BG_TParameterContainer(aParamGroup, iProgId, new JLabel(Loc.translate("upl.point.sap.progid")), 1));
        this.add(BG_TParameterSeparator.createGradientSeparator());
        
        // Communcation type
        this.add(new BG_TParameterContainer(aParamGroup, iCommunicationType,new JLabel(Loc.translate("upl.point.sap.communicationtype"))));       
        this.add(iActionCardPanel); 
        
        // Each selection refreshes the warning on the server label and re-evaluates whether the
        // combo is enabled.
        iSapServer.addActionListener(new ServerHandler());
        
	}
		
	/**
	 * Creates a point only when none was set, giving it protocol SAP, the current date and active
	 * flag Y. Every call then overwrites host, opt4, opt3, timeout and sync from the current
	 * widget values.
	 */
	public BUC_TPoint getPoint() {
		if (iPoint == null) {

			iPoint = new BUC_TPoint();
			iPoint.setProtocol("SAP");
			iPoint.setCreationDate(new Date());
			iPoint.setActive("Y");
		}
		
        iPoint.setHost(iSapServer.getSelectedValue());
        iPoint.setOpt4(getSAPRecordText());
                
        // opt3 holds the plain code. The list only contains idoc and rfc, so every selection other
        // than idoc is stored as rfc.
        if (iCommunicationTypes.get(iCommunicationType.getSelectedIndex()).equalsIgnoreCase("idoc")) {
        	iPoint.setOpt3("idoc");
        }
        else {
        	iPoint.setOpt3("rfc");
        }
        
        // getTimeout gives 0 for idoc. Sync is Y only for rfc with the synchronous box checked,
        // and it is the empty string in every other case.
        iPoint.setSyncTimeout(getTimeout());
        if (iCommunicationTypes.get(iCommunicationType.getSelectedIndex()).equalsIgnoreCase("rfc")) {
                iPoint.setSync(iSynchronousMode.isSelected() ? "Y" : "");
        }
        else {
                iPoint.setSync("");
        }
        return iPoint;
	}
	
	public boolean isValidPoint()
	{
		// If the selected server has no config entry, the whole check is skipped and the point is
		// accepted, even with an empty program ID.
		BG_TTree sapserver = getSAPServerDetails(iSapServer.getSelectedValue());
		if (sapserver == null) { // SAP server not available: allow it anyway (cannot check)
			return true;
		}
		iGatewayHost = (String)sapserver.GetDataOfChild("GatewayHost");
		iGatewayServer = (String)sapserver.GetDataOfChild("GatewayServer");

		if (iProgId.getText() != null && !iProgId.getText().isEmpty()) {
			// The type-specific field is mandatory. idoc needs an IDoc type and rfc needs a
			// function name, and the first field that is missing takes the focus.
			if (iCommunicationTypes.get(iCommunicationType.getSelectedIndex()).equals("idoc") && (iIDocType.getText() == null || iIDocType.getText().isEmpty())) {
				Msg.warning(this, "upl.point.sap.idoctype.notfilledin.message");
				iIDocType.requestFocusInWindow();
				return false;
			}
			if (iCommunicationTypes.get(iCommunicationType.getSelectedIndex()).equals("rfc") && (iRfcFunctionName.getFunctionName() == null || iRfcFunctionName.getFunctionName().isEmpty())) {
				Msg.warning(this, "upl.point.sap.rfcfuncname.notfilledin.message");
				iRfcFunctionName.requestFocusInWindow();
				return false;
			}
			// At this point the name is non-empty, because the check above has already returned
			// for the empty case.
			if (iCommunicationTypes.get(iCommunicationType.getSelectedIndex()).equals("rfc") && !iRfcFunctionName.getFunctionName().isEmpty()) {
				try {
					// This is a blocking remote call on the calling thread. A negative answer and
					// a thrown exception are reported the same way: the label gets a warning icon
					// and a tooltip, which only a successful Check button press clears.
					if (!checkFunctionName(iRfcFunctionName.getFunctionName())) {
						Msg.error(this, "upl.point.sap.functionnotfound.messsage", iRfcFunctionName.getFunctionName());
						iFunctionNameLabel.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
						iFunctionNameLabel.setToolTipText(Loc.translate("upl.point.sap.functionnotavailable.message"));
						iRfcFunctionName.requestFocusInWindow();
						return false;
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
					Msg.error(this, "upl.point.sap.functionnotfound.messsage", iRfcFunctionName.getFunctionName(), e);
					iFunctionNameLabel.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
					iFunctionNameLabel.setToolTipText(Loc.translate("upl.point.sap.functionnotavailable.message"));
					iRfcFunctionName.requestFocusInWindow();
					return false;
				}
			}
		}
		else {
			Msg.warning(this, "upl.point.sap.progid.notfilledin.message");
			iProgId.requestFocusInWindow();
			return false;
		}

		// Reached only after every field check has passed. The gateway fields set above feed the
		// uniqueness comparison.
		return validateSapPoint();

	}
	
	public void setPoint(BUC_TPoint aPoint)
	{
		// The reference is stored as given, so a later getPoint writes into the caller's object.
		iPoint = aPoint;	
		if (aPoint != null)
		{
			// getSAPRecord returns an empty record when opt4 is null, so the getters below can
			// return null without throwing.
			SAPAccessPointRecord rec = getSAPRecord(aPoint);
			
			String host = aPoint.getHost();
			BG_TLocalizedValue sapServerValue;
			// A null or empty host clears the selection. Otherwise the host is used as both value
			// and label, even if that server is no longer configured.
			if (host != null && !host.isEmpty()) {
				sapServerValue = new BG_TLocalizedValue(host, host);
			}
			else {
				sapServerValue = null;
			}

			iSapServer.setSelectedLocalizedValue(sapServerValue);
			
			iProgId.setText(rec.getiProgID());
			// The stored type is matched ignoring case against iCommunicationTypes. A missing or
			// unknown type selects the first type (idoc).
			iCommunicationType.setSelectedIndex(Math.max(0, iCommunicationTypes.indexOf(String.valueOf(rec.getiCommType()).toLowerCase())));

			// Only the fields of the selected card are loaded. Fields of the other card keep
			// whatever they held before.
			if(iCommunicationTypes.get(iCommunicationType.getSelectedIndex()).equals("rfc")){
				iRfcFunctionName.setFunctionName(rec.getiFunctionName());
				// Only the exact string srfc counts as synchronous, and that is the value
				// getSynchronousMode writes.
				boolean synchronousMode = "srfc".equals(rec.getiRFCType());
				iSynchronousMode.setSelected(synchronousMode);
				// Boolean.parseBoolean ignores case, so the True written by getSAPRecordText reads
				// back as selected. null or any other text reads as false.
				boolean sendFileContentMode = Boolean.parseBoolean(rec.getiSendFileContent());
				iSendFileContentMode.setSelected(sendFileContentMode);
				// The stored seconds are split for display. For example, 150 becomes 2 minutes and
				// 30 seconds.
				iTimeoutMinutes.setText(Integer.toString(aPoint.getSyncTimeout()/60));
				iTimeoutSeconds.setText(Integer.toString(aPoint.getSyncTimeout()%60));
				iFileSize.setText(rec.getiFileSizeLimit());
			}
			else{
				iIDocType.setText(rec.getiIdocType());
				iTimeoutMinutes.setText(Integer.toString(UPLC_TSAPPointSettingsPanel.DEFAULT_TIMEOUT/60));
				iTimeoutSeconds.setText(Integer.toString(UPLC_TSAPPointSettingsPanel.DEFAULT_TIMEOUT%60));
			}
		}
		else
		{
			iSapServer.setSelectedLocalizedValue(null);
			iProgId.setText(null);	
			iCommunicationType.setSelectedIndex(0);
			iIDocType.setText(null);
			iRfcFunctionName.setFunctionName(null);
			iTimeoutMinutes.setText(Integer.toString(UPLC_TSAPPointSettingsPanel.DEFAULT_TIMEOUT/60));
			iTimeoutSeconds.setText(Integer.toString(UPLC_TSAPPointSettingsPanel.DEFAULT_TIMEOUT%60));
		}

		// Setting a checkbox with setSelected fires no ActionEvent, so the card and the enabled
		// states are refreshed here explicitly.
		updateEnabledState();
	}

	@Override
	public void addNotify() {
		try {
			// Registers the broker listener when the panel joins a displayable hierarchy. A failed
			// registration is only printed and does not block display.
			BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}			
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		// After unregistering, the field is nulled, and the null check keeps a repeated
		// removeNotify from unregistering twice.
		super.removeNotify();
		
		if (iEventBrokerHandler != null) {
			try {
				BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
			iEventBrokerHandler = null;
		}		
	}
	
	/**
	 * Builds a fresh record from the widgets. idoc sets only the IDoc type. rfc sets the RFC type
	 * (srfc or trfc), the function name, True or False for file content, and the raw file-size
	 * text. The marshalled string becomes opt4.
	 */
	private String getSAPRecordText()
	{
		SAPAccessPointRecord rec = new SAPAccessPointRecord();
		
		rec.setiServerName( iSapServer.getSelectedValue() );
		rec.setiProgID( iProgId.getText() );
		
		rec.setiCommType(iCommunicationTypes.get(iCommunicationType.getSelectedIndex()));
		if(iCommunicationTypes.get(iCommunicationType.getSelectedIndex()).equals("idoc"))
			rec.setiIdocType(iIDocType.getText());
		else{
			rec.setiRFCType(getSynchronousMode());
			rec.setiFunctionName(iRfcFunctionName.getFunctionName());
			rec.setiSendFileContent(iSendFileContentMode.isSelected()?"True":"False");
			rec.setiFileSizeLimit(iFileSize.getText());
		}
		return rec.marshallRecord();
	}
	/**
	 * Returns 0 for idoc. For rfc it returns minutes*60 + seconds, for example 2 and 30 give 150.
	 * Text that is not an integer makes parseInt throw NumberFormatException.
	 */
	private int getTimeout(){
		int returnval = 0;
		if (iCommunicationTypes.get(iCommunicationType.getSelectedIndex()).equalsIgnoreCase("rfc")) {
			int timeoutMinutes = Integer.parseInt(iTimeoutMinutes.getText());
			int timeoutSeconds = Integer.parseInt(iTimeoutSeconds.getText());
			returnval = timeoutMinutes*60 + timeoutSeconds;
		}
		return returnval;
	}	

	/**
	 * A conflict needs the same gateway host, the same gateway server and the same program ID, all
	 * compared ignoring case, plus an equal IDoc type or an equal function name. For example, two
	 * points on different server entries that both name gateway gw1 and program PRG, each with
	 * IDoc type ORDERS05, collide. A null field in the other record never matches, because
	 * equalsIgnoreCase(null) is false.
	 */
	private boolean validateSapPoint(){
		Vector<BUC_TPoint> aPoints = getBUCPoints(iCommunicationTypes.get(iCommunicationType.getSelectedIndex()));
		for (BUC_TPoint aPoint : aPoints) {
			SAPAccessPointRecord rec = getSAPRecord(aPoint);

			BG_TTree sapserver = getSAPServerDetails(rec.getiServerName());
			// Points whose server entry is gone cannot be compared by gateway, so they are
			// skipped.
			if (sapserver == null) { // aPoint has no longer an available SAP server
				continue; // jump to next Point
			}

			if(iGatewayHost.equalsIgnoreCase((String)sapserver.GetDataOfChild("GatewayHost")) && iGatewayServer.equalsIgnoreCase((String)sapserver.GetDataOfChild("GatewayServer"))) {

				if(iProgId.getText().equalsIgnoreCase(rec.getiProgID())) {

					if(iIDocType.getText().equalsIgnoreCase(rec.getiIdocType())) {
						Msg.warning(this, "upl.point.sap.idoctype.notunique.message");
						iIDocType.requestFocusInWindow();
						return false;
					}
					if(iRfcFunctionName.getFunctionName().equalsIgnoreCase(rec.getiFunctionName())) {
						Msg.warning(this, "upl.point.sap.rfctype.notunique.message");
						iRfcFunctionName.requestFocusInWindow();
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Queries every row whose column at index 4 equals SAP. Unless the panel is duplicating, the
	 * row whose column at index 1 equals the current point's name is removed. Any exception yields
	 * an empty vector, and the uniqueness check then passes.
	 */
	private Vector<BUC_TPoint> getBUCPoints(String aOption3)
	{
		Vector<BUC_TPoint> returnval = new Vector<BUC_TPoint>();
		
		try
		{
			BUC_TProxy aBUCProxy = iProxyProvider.getResource(BUC_TProxy.class);

            DB_TFilterSet fs = new DB_TFilterSet();
            fs.Add(new DB_TFilter(BUC_IIF.sAccessPointsCols[4], " = ", "SAP"));
            if (!iDuplicate && iPoint != null) {
            	fs.Add(new DB_TFilter(BUC_IIF.sAccessPointsCols[1], " != ", iPoint.getName()));
            }
            
            returnval = aBUCProxy.QueryPointAll(fs, new short[] { 0 });
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return returnval;
	}

	/**
	 * Shows the card for the selected code. File content is enabled only with synchronous mode,
	 * file size only with both boxes checked, and the timeout only with synchronous mode.
	 */
	private void updateEnabledState()
	{
		String rfcOption = iCommunicationTypes.get(iCommunicationType.getSelectedIndex());
		
		iActionCardLayout.show(iActionCardPanel, rfcOption);
		iSendFileContentMode.setEnabled(iSynchronousMode.isSelected());
		iFileSizeContainer.setEnabled(iSynchronousMode.isSelected() && iSendFileContentMode.isSelected());
		iTimeoutContainer.setEnabled(iSynchronousMode.isSelected());
	}
	
	/**
	 * srfc for synchronous and trfc otherwise. setPoint reads synchronous mode back only from
	 * srfc.
	 */
	private String getSynchronousMode()
	{
		if(iSynchronousMode.isSelected())
			return "srfc";
		else
			return "trfc";
	}
	
	/**
	 * Never returns null. With no point or no opt4 the caller gets an empty record, whose getters
	 * may return null.
	 */
	private SAPAccessPointRecord getSAPRecord(BUC_TPoint aPoint)
	{
		SAPAccessPointRecord rec = new SAPAccessPointRecord();

		if(aPoint != null && aPoint.getOpt4() != null) {
			rec = rec.unmarshallRecord(aPoint.getOpt4());
		}

		return rec;
	}
	
	/**
	 * Returns null when the entry is missing or the lookup throws. isValidPoint and
	 * validateSapPoint treat null as a server that cannot be checked.
	 */
	private BG_TTree getSAPServerDetails(String sapServerName){
	        CFS_TProxy proxy = iProxyProvider.GetConfigServerProxy();
	        BG_TTree details = null;
	        try {
	                details = ((BG_TTree) proxy.Get("Resources/SAP/Servers/"+sapServerName));
	        } catch (Exception e) {
	                e.printStackTrace();
	        }
	        return details;
	}
	
	/**
	 * Returns the child names of the servers node, or an empty array if the node is absent or the
	 * call fails. The combo then shows its empty-list text.
	 */
	private String[] getSapServerNames(){
		String[] returnval = new String[0];
		CFS_TProxy proxy = iProxyProvider.GetConfigServerProxy();
		BG_TTree sapServers;
		try {
			sapServers = (BG_TTree)proxy.Get("Resources/SAP/Servers");
			if (sapServers != null) {
				returnval = sapServers.GetChildrenList();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return returnval;
	}

	/**
	 * Reuses a client registered under the selected server's name. On first use it creates one
	 * connected to the provider host's SAPServer service and registers it, so later checks share
	 * it.
	 */
	private BGM_TClient getSAPServerProxy(){

		BGM_TClient proxy = null;
		String name = iSapServer.getSelectedValue();
		proxy = (BGM_TClient) iProxyProvider.GetResource(name);
		if (proxy == null)
		{
			proxy = new BGM_TClient();
			proxy.SetConnectionAddress(iProxyProvider.GetHost(), "SAPServer");

			iProxyProvider.RegisterResource(name, proxy);
		}
		
		return proxy;
	}

	/**
	 * Sends method CheckFunctionName with the server name as P1 and the function name as P2. Only
	 * a reply equal to Boolean.TRUE means found; null or any other reply means not found.
	 * Exceptions go to the caller.
	 */
	private boolean checkFunctionName(String aFunctionName)
		throws Exception
	{
		String sapServerName = iSapServer.getSelectedValue();
		
		Hashtable ev = new Hashtable();
    	ev.put("M", "CheckFunctionName");
    	ev.put("P1", sapServerName);
    	ev.put("P2", aFunctionName);

   		BGM_TClient proxy = getSAPServerProxy();
    	Object o = proxy.RPC(30000, ev);
    		
    	if (Boolean.TRUE.equals(o)) {
    		return true;
    	}
    	
    	return false;
	}
	
	/**
	 * Sorts the names ignoring case, so beta and Alpha are listed as Alpha, beta, and each name is
	 * both value and label. The combo stays enabled while the list is non-empty or an unavailable
	 * value is still selected.
	 */
	private void updateSapServers(String[] aSapServerNames) {
		List<String> sapServerNames = new ArrayList<String>(aSapServerNames.length);
		sapServerNames.addAll(Arrays.asList(aSapServerNames));
		Collections.sort(sapServerNames, String.CASE_INSENSITIVE_ORDER);

		List<BG_TLocalizedValue<String>> sapServerValues = new ArrayList<BG_TLocalizedValue<String>>(sapServerNames.size());
		for (String sapServer: sapServerNames) {
			sapServerValues.add(new BG_TLocalizedValue<String>(sapServer, sapServer));
		}
		iSapServer.setLocalizedValues(sapServerValues);
		iSapServer.setEnabled(!iSapServer.isEmptyList() || iSapServer.isUnavailableValueSelected());
	}
	
	private class CommunicationModeActionHandler implements ActionListener  {
		public void actionPerformed(ActionEvent e) {
			updateEnabledState();
		}
	}
	
	private class ServerHandler implements ActionListener {
		
		public void actionPerformed(ActionEvent aEvent) {

			// The warning appears while the selected value is not among the configured servers.
			iSapServerLabel.setWarningVisible(iSapServer.isUnavailableValueSelected());
			iSapServer.setEnabled(!iSapServer.isEmptyList() || iSapServer.isUnavailableValueSelected());
		}
	}	
	
	private class SynchronousModeActionHandler implements ActionListener {
		public void actionPerformed(ActionEvent aEvent) {
			updateEnabledState();
		}
	}	
	
	private class SynchRFCInfoHandler extends MouseAdapter {
		
		@Override
		public void mouseClicked(MouseEvent aEvent) {
			Msg.info(iSynchronousModeInfo, Loc.translate("upl.point.rfcsynchronous.info"));
		}
	}

	private class SendFileContentModeActionHandler implements ActionListener {
		public void actionPerformed(ActionEvent aEvent) {
			updateEnabledState();
			}
	}

	/**
	 * Opens the config editor for the selected server. When no server is selected, it passes an
	 * empty key.
	 */
	private class ConfigureAction extends AbstractAction {

		public ConfigureAction() {
			super(Loc.translate("upl.button.configure"));
		}

		public void actionPerformed(ActionEvent aEvent) {

			String key = iSapServer.getSelectedValue();
			if (key == null) {
				key = "";
			}

			Window parent = SwingUtilities.getWindowAncestor(UPLC_TSAPPointSettingsPanel.this);
			CFS_TManager.getInstance().openConfig(parent, "com.dorviza.server.sap.cfsedt.CFS_TSap", key);		
		}
	}

	private class EventBrokerHandler implements EB_IHandler {

		@Override
		public void HandleEvent(Hashtable<?, ?> aEvent) {

			// Only CFS events whose String key starts with the servers path cause a reload. Other
			// events and keys that are not strings are ignored.
			if ("CFS".equals(aEvent.get("Type"))) {

				Object key = aEvent.get("Key");
				if (key instanceof String && ((String) key).startsWith(CFS_SAP_SERVERS_KEY)) {
					// A new worker is started for each matching event, so the config read happens
					// off the event thread.
					new UpdateSapServersWorker().execute();
				}
			}
		}
	}

	/**
	 * doInBackground reads the names on a worker thread, and done applies them to the combo on the
	 * event thread. Cancellation and interruption are ignored, while other failures are printed
	 * and the old list is kept.
	 */
	private class UpdateSapServersWorker extends SwingWorker<String[], Void> {

		@Override
		protected String[] doInBackground() throws Exception {
			return getSapServerNames();
		}

		@Override
		protected void done() {
			try {
				String[] sapServerNames = get();
				updateSapServers(sapServerNames);
			}
			catch (CancellationException e) {
				// ignore
			}
			catch (InterruptedException e) {
				// ignore
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Inner class
	
	private class FunctionSelector extends BG_TLineBox {

		private BG_TTextField iFunctionName;
		private BG_TTextFieldPane iFunctionNameContainer;
		private JButton iCheckButton;

		public FunctionSelector() {
			super();

			iFunctionName = new BG_TTextField();
			iCheckButton = new JButton(Loc.translate("applications.caption.Check"));
			iCheckButton.setUI(new BG_TTextFieldButtonUI());
			iCheckButton.addActionListener(new FunctionNameCheckListener());
			iFunctionNameContainer = new TextFieldPane(iFunctionName);
			iFunctionNameContainer.addButton(iCheckButton);
			
			this.add(iFunctionNameContainer);       
		}

		public String getFunctionName() {
			return iFunctionName.getText();
		}

		public void setFunctionName(String aFunctionName) {
			iFunctionName.setText (aFunctionName);
		}

		/**
		 * Passes the state on to the pane so that the text field and the button follow it.
		 */
		@Override
		public void setEnabled(boolean aEnabledState) {
			super.setEnabled(aEnabledState);
			iFunctionNameContainer.setEnabled(aEnabledState);
		}

		private class TextFieldPane extends BG_TTextFieldPane {

			public TextFieldPane(JTextComponent aTextComponent) {
				super(aTextComponent);
			}

			/**
			 * Enables or disables every child of the pane (the text field and the Check button)
			 * before the pane itself.
			 */
			public void setEnabled(boolean aEnabledState) {
				Component components[] = this.getComponents();
				for (Component component : components) {
					component.setEnabled(aEnabledState);
				}
				super.setEnabled(aEnabledState);
			}
		}
		
		private class FunctionNameCheckListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent aEvent) {

				String functionName = iFunctionName.getText();				
				// With an empty name the button does nothing.
				if (!functionName.isEmpty()) {
					try {
						// A successful check clears any warning icon and tooltip left on the label
						// by isValidPoint or by an earlier failed check.
						if (checkFunctionName(functionName)) {
							Msg.info(UPLC_TSAPPointSettingsPanel.this, "upl.point.sap.functionisok.message");
							iFunctionNameLabel.setIcon(null);
							iFunctionNameLabel.setToolTipText(null);
						}
						else {
							Msg.error(UPLC_TSAPPointSettingsPanel.this, "upl.point.sap.functionnotfound.messsage", functionName);
							iFunctionNameLabel.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
							iFunctionNameLabel.setToolTipText(Loc.translate("upl.point.sap.functionnotavailable.message"));
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
						Msg.error(UPLC_TSAPPointSettingsPanel.this, "upl.point.sap.functionnotfound.messsage", functionName, e);
						iFunctionNameLabel.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
						iFunctionNameLabel.setToolTipText(Loc.translate("upl.point.sap.functionnotavailable.message"));
					}
				}
			}
		}
	}
}
