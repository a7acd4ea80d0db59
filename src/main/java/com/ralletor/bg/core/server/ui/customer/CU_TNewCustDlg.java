/*
 * Modal Swing dialog that creates, imports or edits a customer record and sends it to the job
 * server. One of three static factories builds the dialog in a mode, may preload the fields from
 * an existing customer or from a cloud partner, shows the dialog modally and returns iCustomer
 * after it closes. On confirm, commit copies the fields and the three location selections into a
 * customer object. yes then either switches to the tab of the first invalid location or calls
 * CreateCustomer or UpdateCustomer. Importing first fetches a prefix from the config server on a
 * background worker, and only then fills the form from the partner data.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.locationselector.SFL_TLocationSelector;
import com.ralletor.bg.core.server.ui.locationselector.SJL_TLocationSelector;
import com.ralletor.bg.core.server.ui.locationselector.SL_ENoValidLocation;
import com.ralletor.bg.core.server.ui.locationselector.SPL_TLocationSelector;
import com.dorviza.server.cloud.map.clt.CM_TIAMPartner;

import java.awt.Window;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The constructor is private, so instances come only from the three factories; iMode decides which
 * server call yes makes and whether cancel clears the result.
 */
public class CU_TNewCustDlg extends BG_TOptionDialog 
{
	/**
	 * Config server path whose value is the prefix stripped from imported partner ids.
	 */
	private static final String CFS_MIS_PREFIX_PATH = "/Resources/MIS/Name";
	/**
	 * Values for iMode, chosen by the factory that builds the dialog.
	 */
	private static final String MODE_IMPORT = "import";
	private static final String MODE_CREATE = "create";
	private static final String MODE_MODIFY = "modify";
	
	static {
		// Runs once at class initialization, before any factory or constructor calls Loc.translate
		// with the cus.* keys.
		Loc.addDatabase("customer");
	}
	
	/**
	 * Returns the created customer, or null unless CreateCustomer succeeded. setPartner only
	 * starts the prefix lookup, so the form is filled later on the event thread while the modal
	 * dialog is already showing.
	 */
	public static J_TCustomerWrapper importCustomer(Window aParent,CM_TIAMPartner aPartner) {
		final CU_TNewCustDlg dlg = new CU_TNewCustDlg(aParent,MODE_IMPORT);
		dlg.getYesButton().setText(Loc.translate("cus.button.import"));
		dlg.setTitle(Loc.translate("cus.title.import"));
		dlg.setPartner(aPartner);
		// Blocks until the dialog closes, because the constructor makes it modal; only then is the
		// result read.
		dlg.setVisible(true);
		return dlg.getCreatedCustomer();
	}
	
	/**
	 * Same flow with an empty form; the id is cut to 32 characters in yes before CreateCustomer.
	 */
	public static J_TCustomerWrapper createCustomer(Window aParent) {
		final CU_TNewCustDlg dlg = new CU_TNewCustDlg(aParent,MODE_CREATE);
		dlg.setTitle(Loc.translate("cus.tit.new"));
		dlg.setVisible(true);
		return dlg.getCreatedCustomer();
	}
	
	/**
	 * Returns the same aCustomer object, edited in place when confirmed. cancel keeps iCustomer in
	 * this mode, so a cancelled edit also returns it.
	 */
	public static J_TCustomerWrapper modifyCustomer(Window aParent, J_TCustomerWrapper aCustomer) {
		final CU_TNewCustDlg dlg = new CU_TNewCustDlg(aParent,MODE_MODIFY);
		dlg.setTitle(Loc.translate("cus.tit.mdf",aCustomer.getName()));
		dlg.setCustomer(aCustomer);
		dlg.setVisible(true);
		return dlg.getCreatedCustomer();
	}
	
	@Override
	public void yes() {
		boolean dispose = false;
		// In modify mode the customer being edited is filled itself; otherwise commit creates a
		// new one. commit returns the object even when a location was invalid, so the flags, not
		// the return value, tell whether it may be sent.
		J_TCustomerWrapper customer = commit((MODE_MODIFY.equals(iMode) ? iCustomer : null));
		// All three flags are false only if every location selector returned a value in commit.
		if (!iNoValidJobLocation && !iNoValidProductLocation && !iNoValidUploadLocation) {
			try {
				if (MODE_CREATE.equals(iMode)) {
					// Example: a 40 character id keeps its first 32 characters, and an empty id
					// becomes null through truncate.
					customer.setId(truncate(customer.getId(),32));
				}
				J_TProxy server = Finder.getJobServer();
				if (MODE_MODIFY.equals(iMode)) {
					server.UpdateCustomer(customer);
				} else {
					server.CreateCustomer(customer);
					// Only create and import record a result; in modify mode iCustomer already
					// holds the object.
					setCreatedCustomer(customer);
				}
				// Reached only when the server call did not throw.
				dispose = true;
			} catch (BG_EException e) {
				e.printStackTrace();
				if ("DB_EDuplKeyException".equals(e.GetSubClassName())) {
					Msg.error(this,"cus.err.DUPL_CUSNAME",customer.getId());
					iCustomerId.selectAll();
					// Queued on the event thread, so the focus request runs after this handler has
					// returned.
					SwingUtilities.invokeLater(new BG_TFocusGrabber(iCustomerId));
				}	else {
					Msg.error(this,"cus.err.CREATE_CUST",e.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
				Msg.error(this,"cus.err.CREATE_CUST",e.getMessage());
			}
		} else if (iNoValidJobLocation) {
			iTabs.setSelectedComponent(iJobLocPanel);
			Msg.error(this, iNoValidLocErrMsg);
		} else if (iNoValidProductLocation) {
			iTabs.setSelectedComponent(iProductLocationPanel);
			Msg.error(this, iNoValidLocErrMsg);
		} else if (iNoValidUploadLocation) {
			iTabs.setSelectedComponent(iUploadLocationPanel);
			Msg.error(this, iNoValidLocErrMsg);
		}
		// Reset for the next attempt. commit only ever clears flags, so without this reset a flag
		// cleared in an earlier failed attempt would stay false, and the checks above could show
		// the wrong tab.
		iNoValidJobLocation = true;
		iNoValidProductLocation = true;
		iNoValidUploadLocation = true;
		// The dialog closes only after a successful server call; otherwise it stays open for
		// correction.
		if (dispose) {
			super.yes();
		}
	}

	@Override
	public void cancel() {
		// In modify mode iCustomer is the caller's object and is kept; in the other modes clearing
		// it makes the factory return null.
		if (!MODE_MODIFY.equals(iMode)) {
			setCreatedCustomer(null);
		}
		super.cancel();
	}
	
	@Override
	public void dispose() {
		// Runs BG_TFree over the content pane before the window itself is disposed.
		BG_TFree.BGFree(getContentPane());
		super.dispose();
	}
	
	private String 								iMode;
	/**
	 * Set once partner data has been loaded; when it is not null, commit stamps the cloud id, time
	 * and user onto the customer.
	 */
	private CM_TIAMPartner 				iPartner;
	/**
	 * In modify mode, the customer being edited, set before the dialog shows; in create and import
	 * mode, null until the server accepts the new customer.
	 */
	private J_TCustomerWrapper				iCustomer;
	private BG_TTextField					iCustomerId;
	private BG_TTextField					iCustomerName;
	private JTextArea						iDescription;
	private BG_TTextField					iStreet1;
	private BG_TTextField					iStreet2;
	private BG_TTextField					iZipCode;
	private BG_TTextField					iCity;
	private BG_TTextField					iCountry;
	private BG_TTextField					iContact1;
	private BG_TTextField					iMail1;
	private BG_TTextField					iContact2;
	private BG_TTextField					iMail2;
	private BG_TTextField					iContact3;
	private BG_TTextField					iMail3;
	private BG_TTextField					iInfo1;
	private BG_TTextField					iInfo2;
	private BG_TTextField					iInfo3;
	private BG_TTextField					iInfo4;
	private BG_TTextField					iInfo5;
	private SJL_TLocationSelector			iJobLocation;
	private JPanel							iJobLocPanel;
	private SPL_TLocationSelector			iProductLocation;
	private JPanel							iProductLocationPanel;
	private SFL_TLocationSelector			iUploadLocation;
	private JPanel							iUploadLocationPanel;
	/**
	 * Each stays true until commit gets a value from its selector; yes reads the three flags and
	 * sets them back to true after every attempt.
	 */
	private boolean							iNoValidJobLocation = true;
	private boolean							iNoValidProductLocation = true;
	private boolean							iNoValidUploadLocation = true;
	/**
	 * Message of the last SL_ENoValidLocation caught in commit, shown by yes.
	 */
	private String							iNoValidLocErrMsg = "";
	private JTabbedPane						iTabs; 
	
	/**
	 * Builds every input field and seven tabs: general, contacts, address, additional info and one
	 * per location selector. The fields are kept in members so setCustomer, setPartner and commit
	 * can reach them.
	 */
	private CU_TNewCustDlg(Window aParent,String aMode) {
		super(aParent);
		final BG_TPageBox generalPanel,contactsPanel,addressPanel,infoPanel;
		final JLabel contact1Label,contact2Label,contact3Label,mail1Label,mail2Label,mail3Label,street1Label,
					 street2Label,zipLabel,cityLabel,countryLabel,info1Label,info2Label,info3Label,info4Label,
					 info5Label;
		final BG_TParameterGroup idsBox,contactsBox,adressBox,infoBox;
		final BG_TTextAreaScrollPane descriptionPane;
		
		iMode = aMode;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Modal, so setVisible in the factories blocks until the dialog is closed.
		setModal(true);
		
		iCustomerId = new BG_TTextField();
		iCustomerName = new BG_TTextField();
		
		iDescription = new JTextArea();
		descriptionPane = new BG_TTextAreaScrollPane(iDescription);
		
		generalPanel = new BG_TPageBox();
		generalPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		idsBox = new BG_TParameterGroup(true);
		contactsBox = new BG_TParameterGroup(true);
		adressBox = new BG_TParameterGroup(true);
		infoBox = new BG_TParameterGroup(true);
		
		generalPanel.add(new BG_TParameterContainer(idsBox,iCustomerId,new JLabel(Loc.translate("cus.lab.id")),1));
		generalPanel.add(new BG_TParameterContainer(idsBox,iCustomerName,new JLabel(Loc.translate("cus.lab.nam")),1));
		generalPanel.add(new BG_TParameterContainer(idsBox,descriptionPane,new JLabel(Loc.translate("cus.lab.desc")),2));
		
		contact1Label = new JLabel(Loc.translate("cus.lab.contact1"));
		contact2Label = new JLabel(Loc.translate("cus.lab.contact2"));
		contact3Label = new JLabel(Loc.translate("cus.lab.contact3"));
		mail1Label = new JLabel(Loc.translate("cus.lab.mail1"));
		mail2Label = new JLabel(Loc.translate("cus.lab.mail2"));
		mail3Label = new JLabel(Loc.translate("cus.lab.mail3"));
		iContact1 = new BG_TTextField();
		iContact2 = new BG_TTextField();
		iContact3 = new BG_TTextField();
		iMail1 = new BG_TTextField();
		iMail2 = new BG_TTextField();
		iMail3 = new BG_TTextField();
		contactsPanel = new BG_TPageBox();
		contactsPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		contactsPanel.add(new BG_TParameterContainer(contactsBox,iContact1,contact1Label,1));
		contactsPanel.add(new BG_TParameterContainer(contactsBox,iMail1,mail1Label,1));
		contactsPanel.add(BG_TParameterSeparator.createGradientSeparator());
		contactsPanel.add(new BG_TParameterContainer(contactsBox,iContact2,contact2Label,1));
		contactsPanel.add(new BG_TParameterContainer(contactsBox,iMail2,mail2Label,1));
		contactsPanel.add(BG_TParameterSeparator.createGradientSeparator());
		contactsPanel.add(new BG_TParameterContainer(contactsBox,iContact3,contact3Label,1));
		contactsPanel.add(new BG_TParameterContainer(contactsBox,iMail3,mail3Label,1));
		
		zipLabel = new JLabel(Loc.translate("cus.lab.zip"));
		countryLabel = new JLabel(Loc.translate("cus.lab.country"));
		street1Label = new JLabel(Loc.translate("cus.lab.street1"));
		street2Label = new JLabel(Loc.translate("cus.lab.street2"));
		cityLabel = new JLabel(Loc.translate("cus.lab.city"));
		iStreet1 = new BG_TTextField();
		iStreet2 = new BG_TTextField();
		iZipCode = new BG_TTextField();
		iCity = new BG_TTextField();
		iCountry = new BG_TTextField();
		addressPanel = new BG_TPageBox();
		addressPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		addressPanel.add(new BG_TParameterContainer(adressBox,iStreet1,street1Label,1));
		addressPanel.add(new BG_TParameterContainer(adressBox,iStreet2,street2Label,1));
		addressPanel.add(new BG_TParameterContainer(adressBox,iZipCode,zipLabel,1));
		addressPanel.add(new BG_TParameterContainer(adressBox,iCity,cityLabel,1));
		addressPanel.add(new BG_TParameterContainer(adressBox,iCountry,countryLabel,1));
		
		info1Label = new JLabel(Loc.translate("cus.lab.info1"));
		info2Label = new JLabel(Loc.translate("cus.lab.info2"));
		info3Label = new JLabel(Loc.translate("cus.lab.info3"));
		info4Label = new JLabel(Loc.translate("cus.lab.info4"));
		info5Label = new JLabel(Loc.translate("cus.lab.info5"));
		iInfo1 = new BG_TTextField();
		iInfo2 = new BG_TTextField();
		iInfo3 = new BG_TTextField();
		iInfo4 = new BG_TTextField();
		iInfo5 = new BG_TTextField();
		infoPanel = new BG_TPageBox();
		infoPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		infoPanel.add(new BG_TParameterContainer(infoBox,iInfo1,info1Label,1));
		infoPanel.add(new BG_TParameterContainer(infoBox,iInfo2,info2Label,1));
		infoPanel.add(new BG_TParameterContainer(infoBox,iInfo3,info3Label,1));
		infoPanel.add(new BG_TParameterContainer(infoBox,iInfo4,info4Label,1));
		infoPanel.add(new BG_TParameterContainer(infoBox,iInfo5,info5Label,1));
		
		iJobLocation = new SJL_TLocationSelector();
		iJobLocation.setOpaque(false);
		iJobLocPanel = new BG_TPageBox();
		iJobLocPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		iJobLocPanel.add(iJobLocation);
		
		iProductLocation = new SPL_TLocationSelector();
		iProductLocationPanel = new BG_TPageBox();
		iProductLocationPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		iProductLocationPanel.add(iProductLocation);
		
		iUploadLocation = new SFL_TLocationSelector();
		iUploadLocationPanel = new BG_TPageBox();
		iUploadLocationPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		iUploadLocationPanel.add(iUploadLocation);
		
		iTabs = new BG_TTabbedPane();
		iTabs.add(Loc.translate("cus.tab.general"),generalPanel);
		iTabs.add(Loc.translate("cus.tab.contacts"),contactsPanel);
		iTabs.add(Loc.translate("cus.tab.address"),addressPanel);
		iTabs.add(Loc.translate("cus.tab.addinfo"),infoPanel);
		iTabs.add(Loc.translate("cus.tab.jobloc"),iJobLocPanel);
		iTabs.add(Loc.translate("cus.tab.prdloc"),iProductLocationPanel);
		iTabs.add(Loc.translate("cus.tab.uplloc"),iUploadLocationPanel);
		
		setContent(iTabs);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		pack();
		// The packed size becomes the minimum, so the dialog can grow but never shrink below its
		// first layout; a null argument centres it on the screen.
		setMinimumSize(getSize());
		setLocationRelativeTo(null);
		

	}


	private J_TCustomerWrapper getCreatedCustomer() {
		return iCustomer;
	}
	private void setCreatedCustomer(J_TCustomerWrapper aCustomer) {
		iCustomer = aCustomer;
	}
	
	private void setCustomer(J_TCustomerWrapper aCustomer) {
		iCustomer = aCustomer;
		// Locked because modify mode sends the customer with its existing id to UpdateCustomer.
		iCustomerId.setEditable(false);
		udpate(aCustomer);
	}
	
	private void setPartner(CM_TIAMPartner aPartner) {
		// Only starts the worker; its done method fills the fields later on the event thread.
		RetrieveMisPrefixWorker precondition = new RetrieveMisPrefixWorker(aPartner);
		precondition.execute();
	}
	
	/**
	 * Fills the form from the partner. aMisPrefix is null when the lookup failed, and then the
	 * partner id is used unchanged.
	 */
	private void setPartner(CM_TIAMPartner aPartner,String aMisPrefix) {
		iPartner = aPartner;
		
		final String prefix;
		String cusId = aPartner.getId();
		// partner ids may carry the MIS prefix; strip it for the customer id
		if (aMisPrefix != null && aMisPrefix.isEmpty() == false) {
			// Example: prefix "M1" gives "M1/C/", so partner id "M1/C/4711" becomes customer id
			// "4711"; an id that does not start this way is kept whole.
			prefix = aMisPrefix + "/C" + "/";
			if (cusId.startsWith(prefix)) {
				cusId = cusId.substring(prefix.length());
			}
		} 
		iCustomerId.setText(cusId);
		// Locked because the id is derived from the partner.
		iCustomerId.setEditable(false);
		iDescription.setText(aPartner.getDescription());
		iCustomerName.setText(aPartner.getName());
		iStreet1.setText(aPartner.getAddrStreet1());
		iStreet2.setText(aPartner.getAddrStreet2());
		iZipCode.setText(aPartner.getAddrZip());
		iCity.setText(aPartner.getAddrCity());
		iCountry.setText(aPartner.getAddrCountry());
		// Partner info and contact slots are indexed from 0, so index 0 goes to field 1.
		iInfo1.setText(aPartner.getInfo(0));
		iInfo2.setText(aPartner.getInfo(1));
		iInfo3.setText(aPartner.getInfo(2));
		iInfo4.setText(aPartner.getInfo(3));
		iInfo5.setText(aPartner.getInfo(4));
		iContact1.setText(aPartner.getContact(0));
		iContact2.setText(aPartner.getContact(1));
		iContact3.setText(aPartner.getContact(2));
		iMail1.setText(aPartner.getEMail(0));
		iMail2.setText(aPartner.getEMail(1));
		iMail3.setText(aPartner.getEMail(2));
	}
	
	/**
	 * Copies every customer field into the form for modify mode; with a null customer the form
	 * stays empty.
	 */
	private void udpate(J_TCustomerWrapper aCustomer) {
		if(aCustomer != null) {
			iCustomerId.setText(aCustomer.getId());
			iCustomerName.setText(aCustomer.getName());
			iDescription.setText(aCustomer.getDescription());
			iContact1.setText(aCustomer.getContact1());
			iContact2.setText(aCustomer.getContact2());
			iContact3.setText(aCustomer.getContact3());
			iMail1.setText(aCustomer.getEMail1());
			iMail2.setText(aCustomer.getEMail2());
			iMail3.setText(aCustomer.getEMail3());
			iStreet1.setText(aCustomer.getStreet1());
			iStreet2.setText(aCustomer.getStreet2());
			iZipCode.setText(aCustomer.getZip());
			iCity.setText(aCustomer.getCity());
			iCountry.setText(aCustomer.getCountry());
			iInfo1.setText(aCustomer.getInfo1());
			iInfo2.setText(aCustomer.getInfo2());
			iInfo3.setText(aCustomer.getInfo3());
			iInfo4.setText(aCustomer.getInfo4());
			iInfo5.setText(aCustomer.getInfo5());
			try {
				// If the selector rejects the stored location, the user is told, the location is
				// cleared on the customer and the change is sent to the job server at once, before
				// the dialog is confirmed. A failure of that update is only printed.
				iJobLocation.Set(aCustomer.getJobLocation());
			} catch (SL_ENoValidLocation e) {
				Msg.error(this,Loc.translate("cu.err.locnotvalid",aCustomer.getJobLocation()),e);
				try {
					aCustomer.setJobLocation(null);
					Finder.getJobServer().UpdateCustomer(aCustomer);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			try {
				// Same handling for the product location.
				iProductLocation.Set(aCustomer.getPrdLocation());
			} catch (SL_ENoValidLocation e) {
				Msg.error(this,Loc.translate("cu.err.prdlocnotvalid",aCustomer.getPrdLocation()),e);
				try {
					aCustomer.setPrdLocation(null);
					Finder.getJobServer().UpdateCustomer(aCustomer);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			try {
				// Same handling for the upload location.
				iUploadLocation.Set(aCustomer.getUplLocation());
			} catch (SL_ENoValidLocation e) {
				Msg.error(this,Loc.translate("cu.err.upllocnotvalid",aCustomer.getUplLocation()),e);
				try {
					aCustomer.setUplLocation(null);
					Finder.getJobServer().UpdateCustomer(aCustomer);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} 
	}
	
	/**
	 * Reads the locations first, so an invalid one throws before any field is copied. The customer
	 * is then returned without changes from this call, and iNoValidLocErrMsg holds the message.
	 */
	private J_TCustomerWrapper commit(J_TCustomerWrapper aNewCustomer) {
		J_TCustomerWrapper customer = aNewCustomer == null ? new J_TCustomerWrapper() : aNewCustomer;
		try {
			String joblocation = iJobLocation.Get();
			// Each flag is cleared right after its own Get succeeds; yes depends on this order.
			iNoValidJobLocation = false;
			String prodlocation = iProductLocation.Get();
			iNoValidProductLocation = false;
			String upllocation = iUploadLocation.Get();
			iNoValidUploadLocation = false;
			
			customer.setId(iCustomerId.getText());
			customer.setName(iCustomerName.getText());
			customer.setDescription(iDescription.getText());
			customer.setContact1(iContact1.getText());
			customer.setContact2(iContact2.getText());
			customer.setContact3(iContact3.getText());
			customer.setEMail1(iMail1.getText());
			customer.setEMail2(iMail2.getText());
			customer.setEMail3(iMail3.getText());
			customer.setStreet1(iStreet1.getText());
			customer.setStreet2(iStreet2.getText());
			customer.setZip(iZipCode.getText());
			customer.setCountry(iCountry.getText());
			customer.setCity(iCity.getText());
			customer.setInfo1(iInfo1.getText());
			customer.setInfo2(iInfo2.getText());
			customer.setInfo3(iInfo3.getText());
			customer.setInfo4(iInfo4.getText());
			customer.setInfo5(iInfo5.getText());
			customer.setJobLocation(joblocation);
			customer.setPrdLocation(prodlocation);
			customer.setUplLocation(upllocation);
			// Only imported customers get cloud data: the partner's node id, the current time and
			// the current user.
			if(iPartner != null) {
				customer.setCloudId(iPartner.getNodeId());
				customer.setCloudAt(new Date());
				customer.setCloudBy(UserInfo.Who().toString2());
			}
		} catch (SL_ENoValidLocation e) {
			iNoValidLocErrMsg = e.getMessage();
		}

		return customer;
	}

	
	
	/**
	 * Returns null for null or empty input, and s unchanged for a negative maxlen or a shorter
	 * string; otherwise it returns the first maxlen characters. For example, "ABCDEF" with maxlen
	 * 4 gives "ABCD", and a string of exactly maxlen characters comes back whole through
	 * substring.
	 */
	private final static String truncate(String s,int maxlen) {
		if(s == null) return s;
		if (s.length() <= 0) return null;
		if (maxlen < 0) return s;
		if (s.length() < maxlen) return s;
		
		return s.substring(0,maxlen);
	}
	
	/**
	 * Inner class, so it can use the dialog's throbber and Yes button. Its own iPartner hides the
	 * dialog field of the same name and only carries the partner to done.
	 */
	private class RetrieveMisPrefixWorker extends SwingWorker<String,Void> {
		
		private CM_TIAMPartner iPartner; 
		
		public RetrieveMisPrefixWorker(CM_TIAMPartner aPartner) {
			iPartner = aPartner;
			// Created on the event thread by setPartner, so Yes is disabled before the lookup can
			// finish and stays disabled until the form is filled.
			getThrobber().setVisible(true);
			getYesButton().setEnabled(false);
		}
		@Override
		protected String doInBackground() throws Exception {
			
			CFS_TProxy configServer = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
			// Runs off the event thread; any exception, including one from calling toString on a
			// null result, reaches done through get.
			return configServer.Get(CFS_MIS_PREFIX_PATH).toString();
		}
		@Override
		protected void done() {
			// done runs on the event thread, so the Swing components can be changed here.
			getThrobber().setVisible(false);
			getYesButton().setEnabled(true);
			String prefix = null;
			try {
				// get rethrows a failure of doInBackground wrapped in an ExecutionException; it is
				// printed, and prefix stays null.
				prefix = get();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Called even after a failed lookup, so the form is still filled from the partner.
			setPartner(iPartner,prefix);
		}
	}
	
}
