/*
 * Builds the options panel for the remote-proof task: a host combo, a device combo or a no-devices
 * label, an info button and, in advanced mode, a keep-files check box, all bound to the model. The
 * constructor reads two config flags, collects the host list, then asks an EFIConnect proxy for
 * the devices of the first host. When the model's host option changes, hostListener rebuilds the
 * device choices from the proxy and lays the panel out again. The proxy session is kept for one
 * host at a time and is ended on a host switch, in launch and in BGFree.
 */
package com.ralletor.bg.core.proof.processremoteprooftask.panel;

import com.ralletor.bg.core.frip.utils.flexproofer.eficonnect.javaproxy.EFIConnect_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Options panel for remote proofing
 */


public class ProcessRemoteProof_TOptionsPanel extends TGF_TAbstractOptionsPanel {
	/**
	 * Option name shared by the host combo and the listener registered in the constructor.
	 */
	private static final String sHost = "host";

	// Our model
	// -------
	protected ProcessRemoteProof_TModel iModel;

	// GUI components
	// --------------
    protected TGC_TLabel iLabel_hosts;

    protected TGC_TComboBox iCB_hosts;
    protected TGC_TLabel iLabel_devices;
    protected TGC_TComboBox iCB_devices;
    protected TGC_TCheckBox iChB_keepTempFiles;
    /**
     * Host labels and values are parallel, both holding the same lowercased names from getHosts.
     */
    private String[] sHosts;
    private Vector vHosts;
    /**
     * Device labels and values are parallel: slot 0 is Automatic with value -1, and each later
     * slot pairs a device name with an ID other than -1. Both are null when no list could be read.
     */
    private String[] sDevices;
    private Vector vDevices;
    // EFIConnect X for devices info
    protected EFIConnect_TProxy iEFIProxy = null;
    /**
     * Host the current proxy session was opened for; the proxy itself is null when no session is
     * open.
     */
    protected String iEFIProxyHost = "";
    protected boolean iAcceptMultipleHosts;
    protected boolean iAdvancedMode;
    /**
     * Set by setDevices and hostListener; it decides whether the panel shows the device combo or
     * the no-devices label.
     */
    protected boolean iAvailableDevices;

    private JButton iInfoButton;
    private ProcessRemoteProof_TOutputDeviceInfoDialog iDeviceInfo;


	/**
	 * Keeps one proxy session. A host argument other than the current one ends the old session,
	 * ignoring errors, and drops the proxy. A new proxy connected to Finder.getHost is then
	 * initialized for the requested host. An init result of 0, or any exception, leaves the proxy
	 * null, so later calls on it throw and are caught by their callers.
	 */
	private void updateEFIProxy(String pHostName) {
        if (pHostName != iEFIProxyHost) {
            // clean up previous host
            if (iEFIProxy != null) {
                try {
                    iEFIProxy.XF_End(iEFIProxyHost);
                } catch (Exception e) {
                    // ignore
                }
                iEFIProxy = null;
            }
        }
        if (iEFIProxy == null) {
            iEFIProxyHost = pHostName;
            try {
                iEFIProxy = new EFIConnect_TProxy(Finder.getHost());
                if (iEFIProxy.XF_Init(iEFIProxyHost).intValue() == 0) {
                    iEFIProxy = null;
                }
            } catch (Exception e) {
                iEFIProxy = null;
            }
        }
	}

	/**
	 * Ends the open proxy session, if any, and drops the proxy so that a second call does nothing.
	 */
	public void BGFree() {
		if (iEFIProxy != null) {
			try {
				iEFIProxy.XF_End(iEFIProxyHost);
			} catch (Exception e) {
				// ignore
			}
			iEFIProxy = null;
		}
	}

	public ProcessRemoteProof_TOptionsPanel() {

		super(new ProcessRemoteProof_TModel());	// call parent

		iModel = (ProcessRemoteProof_TModel) getModel();
		// Listens only to the host option, so device and keep-files changes do not rebuild
		// anything.
		iModel.addPropertyChangeListener(sHost, new hostListener());

        Loc.addDatabase("processremoteproof");

		// Both flags are read before getHosts, which depends on iAcceptMultipleHosts.
		iAcceptMultipleHosts=acceptMultipleHosts();
		iAdvancedMode=advancedMode();

		vHosts=getHosts();
		sHosts=new String[vHosts.size()];
		for (int i=0;i<vHosts.size();i++) {
			sHosts[i]=vHosts.elementAt(i).toString();

		}

		iCB_hosts=new TGC_TComboBox(iModel,sHost,vHosts,sHosts);

        iLabel_hosts = new TGC_TLabel("Host:");
        iLabel_hosts.setLabelFor(iCB_hosts);

		// getHosts always puts the local host first, so index 0 exists. This call also sets
		// iAvailableDevices before the device combo below is created.
		setDevices(sHosts[0]);

		// With no devices the combo stays null until hostListener creates it.
		if (iAvailableDevices)
        iCB_devices=new TGC_TComboBox(iModel,"device",vDevices,sDevices);

        iLabel_devices = new TGC_TLabel("Output Device:");
        iLabel_devices.setLabelFor(iCB_devices);

        if (iAdvancedMode) {
        	iChB_keepTempFiles = new TGC_TCheckBox(iModel, Loc.translate("Keep files"), "KeepXFJob", false);
        }

        iDeviceInfo = new ProcessRemoteProof_TOutputDeviceInfoDialog(
        		Loc.translate("processremoteproof.infoDialog.caption"),
        		Loc.translate("processremoteproof.infoDialog.content1"),
        		Loc.translate("processremoteproof.infoDialog.content2")
        		);
        iDeviceInfo.addWindowListener(new WindowAdapter(){
           // Hide the info dialog instead of closing it
           public void windowClosing(WindowEvent e) {
        	   iDeviceInfo.setVisible(false);
           }
        });

        BG_TImageIcon icon = new BG_TImageIcon("get_info_small");
        iInfoButton = new JButton(icon);
        iInfoButton.addActionListener(new InfoListener());

		// Layout all our components on the panel.
		// ---------------------------------------
		layoutonPanel();

        // size all objects
		// --------------------------------------------------
        setSizesObjs();
	}

	/**
	 * Can run again from hostListener, so it clears the panel first. Row 1 holds the hosts, only
	 * when multiple hosts are allowed. Row 2 holds the device label, the device combo or the
	 * no-devices text, and the info button in column 3. Row 3 holds the keep-files box, and row 4
	 * an empty filler.
	 */
	private void layoutonPanel() {

		removeAll();

		GridBagLayout	layout = new GridBagLayout();
		setLayout(layout);

		GridBagConstraints	c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0,5,0,5);

		int row = 1;
		if (iAcceptMultipleHosts) {
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.insets = new Insets(0,5,0,5);
            layout.setConstraints(iLabel_hosts, c);
            add(iLabel_hosts);

			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.insets = new Insets(0,5,0,5);
			layout.setConstraints(iCB_hosts, c);
			add(iCB_hosts);
		}

		c.gridx = 0;
		c.gridy = row+1;
		c.gridwidth = 1;
        c.insets = new Insets(0,5,0,5);
        layout.setConstraints(iLabel_devices, c);
        add(iLabel_devices);

		c.gridx = 1;
		c.gridy = row+1;
		c.gridwidth = 2;
		c.insets = new Insets(0,5,0,5);
		if (iAvailableDevices) {
			layout.setConstraints(iCB_devices, c);
			add(iCB_devices);
		} else {
			JLabel l=new JLabel();
			l.setText(Loc.translate("processremoteproof.option.NoDevicesAvailable"));
			layout.setConstraints(l, c);
			add(l);
		}

		c.gridx = 3;
		c.gridy = row+1;
		c.gridwidth = 1;
        c.insets = new Insets(0,5,0,5);
        layout.setConstraints(iInfoButton, c);
        add(iInfoButton);

		if (iAdvancedMode) {
		 	c.gridx = 0;
			// gridy goes from 2 to 3; gridwidth is still 1 from the info button.
			c.gridy++;

			c.insets = new Insets(0,5,0,5);
			layout.setConstraints(iChB_keepTempFiles, c);
			add(iChB_keepTempFiles);
		 }

		// This empty label's weights take the spare space, which keeps the real controls at the
		// top left.
		JLabel l=new javax.swing.JLabel();
		c.gridy = row+3;
		c.weighty = 10;
		c.weightx = 100;
		c.fill = GridBagConstraints.VERTICAL;

		layout.setConstraints(l,c);
		add(l);
	}

	/**
	 * Fixes both combos at 530 pixels wide and at the default combo height, so long names do not
	 * resize the layout. The device combo is skipped while it is null.
	 */
	private void setSizesObjs() {
		// calculate the required dimension
		JComboBox temp=new JComboBox();
		Dimension size=new Dimension();

		size.height = temp.getPreferredSize().height;
		size.width = 530;

		iCB_hosts.setSize(size);
		iCB_hosts.setPreferredSize(size);
		iCB_hosts.setMaximumSize(size);
		iCB_hosts.setMinimumSize(size);

		if (iCB_devices != null) {
			iCB_devices.setSize(size);
			iCB_devices.setPreferredSize(size);
			iCB_devices.setMaximumSize(size);
			iCB_devices.setMinimumSize(size);
		}
	}

	/**
	 * Pulls the current widget values into the model. When no device list exists it stores an
	 * empty device, which the model's OKToLaunch then rejects; that write fires only the listeners
	 * of the device option.
	 */
	public void update() {

		iCB_hosts.update();

		if (iCB_devices!=null && iAvailableDevices) {
			iCB_devices.update();
		} else {
			iModel.setOption("device","");
		}

		if (iAdvancedMode)
			iChB_keepTempFiles.update();
	}

	/**
	 * Same cleanup as BGFree, so no proxy session stays open once the task is launched.
	 */
	public void launch() {
		if (iEFIProxy != null) {
			try {
				iEFIProxy.XF_End(iEFIProxyHost);
			} catch (Exception e) {
				// ignore
			}
			iEFIProxy = null;
		}
	}

	/**
	 * Only the exact config value yes turns the flag on; a missing entry, any other value or any
	 * failure leaves it false.
	 */
	private boolean acceptMultipleHosts() {
		boolean result=false;

		CFS_TProxy	server	= Finder.getConfigServer();
		try {
			String stringresult=(String) server.Get("Tasks/Instances/processremoteproof_task/acceptMultipleHosts");
			if (stringresult.equals("yes"))
				result=true;
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Same rule as acceptMultipleHosts, applied to the advancedMode entry.
	 */
	private boolean advancedMode() {
		boolean result=false;

		CFS_TProxy	server	= Finder.getConfigServer();
		try {
			String stringresult=(String) server.Get("Tasks/Instances/processremoteproof_task/advancedMode");
			if (stringresult.equals("yes"))
				result=true;
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Reads extraHost1, extraHost2 and so on until a read throws. Empty values are skipped but
	 * still advance the index; for example, extraHost1 = a, extraHost2 empty and extraHost3
	 * throwing give [a].
	 */
	private Vector getExtraHosts() {
		Vector extraHosts;

		extraHosts=new Vector();
		CFS_TProxy	server	= Finder.getConfigServer();

		int i=1;
		boolean stop=false;
		while (!stop) {
			try {
				String stringresult=(String) server.Get("Tasks/Instances/processremoteproof_task/extraHost"+i);

				if (!(stringresult.equals("")))
					extraHosts.add(stringresult);

				i++;
			} catch (Exception e) {
				stop=true;
			}
		}

		return extraHosts;
	}

	/**
	 * Starts with the local host, lowercased. When multiple hosts are allowed it adds the RIP node
	 * of each device of class Proofer Output, then the extra hosts, all lowercased and without
	 * duplicates. An exception stops the gathering but keeps the hosts found so far.
	 */
	private Vector getHosts() {

		Vector result;
		String[] temp;
        String stringresult="";

		result=new Vector();
        result.add(Finder.getHost().toString().toLowerCase());

		if (iAcceptMultipleHosts) {

			CFS_TProxy	server	= Finder.getConfigServer();

			try {
				temp = ((BG_TTree) server.Get("Devices/Instances/")).GetChildrenList();
				for (int i = 0; i < temp.length; i++)
					if (((String) server.Get("Devices/Instances/"+ temp[i] + "/Class")).equals("Proofer Output")) {
						stringresult = (String) server.Get("Devices/Instances/" + temp[i] + "/Rip/Dispatcher/RipNodeName");
						if (!result.contains(stringresult.toLowerCase()))
							result.add(stringresult.toString().toLowerCase());
					}

				Vector extraHosts=getExtraHosts();
				for (int i=0;i<extraHosts.size();i++) {
					stringresult=extraHosts.elementAt(i).toString().toLowerCase();
					if (!result.contains(stringresult))
						result.add(stringresult);
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Lists the host's output device names through the proxy, or returns null when the proxy is
	 * missing or the call fails. Outside advanced mode, only devices whose Model attribute
	 * contains one of the three listed model strings are kept. A device whose attributes cannot be
	 * read counts as a non-match.
	 */
	private Vector getDevices(String pHostName) {
        Vector result = null;

        updateEFIProxy(pHostName);
        try {
            result = iEFIProxy.getXFOutputDeviceNames(iEFIProxyHost);
        } catch (Exception ex) {
            result = null;
        }
        if (null == result) {
            return null;
        }

        if (!iAdvancedMode) {
            Vector devices = new Vector();
            for (int i = 0; i < result.size(); i++) {
                String devAttrModel = "";
                try {
                    devAttrModel = iEFIProxy.getXFOutputDeviceAttributes(iEFIProxyHost, result.elementAt(i).toString()).get("Model").toString();
                } catch (Exception ex) {
                    // ignore
                }
                if (devAttrModel.contains("Epson Stylus Pro 4900/4910") || devAttrModel.contains("Epson Stylus Pro 7900/7910") || devAttrModel.contains("Epson Stylus Pro 9900/9910")) {
                    devices.add(result.elementAt(i));
                }
            }
            result = devices;
        }
		return result;
	}

	/**
	 * Returns the device's ID from the proxy, or -1 when the lookup fails; setDevices treats -1 as
	 * unusable.
	 */
	private int getDeviceID(String pHostName, String pDeviceName) {
		int  eskoID = -1;

        updateEFIProxy(pHostName);
        try {
            eskoID = iEFIProxy.getXFOutputDeviceEskoID(iEFIProxyHost, pDeviceName);
        } catch (Exception ex) {
            // ignore
        }

		return eskoID;
	}

	/**
	 * Rebuilds the parallel device arrays in two passes. The first pass fetches each ID and counts
	 * those other than -1; the second copies the usable ones after the Automatic slot. For
	 * example, A with ID 5, B with -1 and C with 7 give labels [Automatic, A, C] and values [-1,
	 * 5, 7].
	 */
	private void setDevices(String hostname) {

		sDevices=null;
		vDevices=null;

		Vector temp=getDevices(hostname);
		// Returns with both arrays null and iAvailableDevices unchanged; hostListener sets the
		// flag to false in that case.
		if (temp==null)
			return;
		int[] eskoIDs=new int[temp.size()];
		int addedDevices=0;
		for (int i=0;i<temp.size();i++) {
			int eskoID = getDeviceID(hostname, temp.elementAt(i).toString());
			if (eskoID!=-1) {
				addedDevices++;
			}
			eskoIDs[i]=eskoID;
		}

		// Devices exist but none has a usable ID, so both arrays stay null.
		if (addedDevices==0) {
			iAvailableDevices=false;
			return;
		}

		iAvailableDevices=true;

		sDevices=new String[addedDevices+1];
		vDevices=new Vector(addedDevices+1);

		int index=0;
		for (int i=0;i<temp.size();i++) {
			if (eskoIDs[i]!=-1) {
				sDevices[index+1]=temp.elementAt(i).toString();
				// Inserting at index here and later at 0 keeps each value in step with its label,
				// which is shifted by one.
				vDevices.add(index,new Integer(eskoIDs[i]));
				index++;
			}
		}

		sDevices[0]=Loc.translate("processremoteproof.option.Automatic");
		vDevices.add(0,new Integer(-1));
	}

	/**
	 * Rebuilds the device choices for the new host and selects "Automatic"; with no list the combo
	 * is disabled and no device is stored.
	 */
	public class hostListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {

			String newHost=(String)evt.getNewValue();
			setDevices(newHost);
			// With no list, the new layout shows the no-devices text and update stores an empty
			// device.
			if (vDevices==null) {
				iAvailableDevices=false;
				if (iCB_devices!=null)
					iCB_devices.setEnabled(false);
				layoutonPanel();
				update();
			} else if (iCB_devices==null) {
				iCB_devices=new TGC_TComboBox(iModel,"device",vDevices,sDevices);
				iLabel_devices.setLabelFor(iCB_devices);
				setSizesObjs();
				layoutonPanel();
				update();
			} else {
				iCB_devices.setEnabled(true);
				iCB_devices.SetChoices(vDevices,sDevices,0);
				layoutonPanel();
				update();
			}
		}
	}

    ////
    // Shows the output device info dialog.
    ////
    private class InfoListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Refreshes the dialog before showing it; because closing only hides the dialog, the
            // same instance is reused.
            iDeviceInfo.update();
            iDeviceInfo.setVisible(true);
        }
    }


	// config option names
	// -------------------
	private static final String sPrintReport							= "PrintReport";
	private static final String sPrintReportOnSuccess					= "PrintReportOnSuccess";

}
