/*
 * A modal dialog that asks for a server name, a WAN flag and either a user and password or a
 * single sign-on provider, then logs on through a new A_TProxy. Every button and the WAN box
 * report to ButtonActionListener. Ticking WAN makes whenWANSelected fetch the server's
 * authentication methods and show up to six SSO buttons. OK calls login directly. An SSO button
 * calls triggerIDPLogon and then polls in a SwingWorker behind a progress dialog. The outcome,
 * host, user and proxy, or null, is handed over through iResult and iResultReady under
 * iResultLock, and GetResult blocks until setResult or a window close marks it ready.
 */
package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.ui.general.BG_THyperlinkButton;
import com.ralletor.bg.core.server.ui.general.BG_TSwingWorkerProgressDialog;
import com.dorviza.server.auth.clt.A_TProxy;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

class LD_TSelectServer extends JDialog {
	private JComboBox 					iSrvCombo;
	private JCheckBox					iWANBox;
	private JPanel						iUsrPanel;
	private JTextField					iUsr;
	private JPasswordField				iPw;
	/**
	 * Fixed pool of six SSO buttons. Each button's text is later used as the identity provider
	 * name, so it must match a method's "name".
	 */
	private BG_THyperlinkButton[]		iLoginWithSsoButtons;
	/**
	 * iResult and iResultReady are written only while holding iResultLock. iResult is non-null
	 * only after a successful logon.
	 */
	private Object[]					iResult;
	private boolean						iResultReady;
	private Object						iResultLock;
	/**
	 * Cached authentication methods for iPrevHost, so ticking WAN again for the same host does not
	 * query the server again.
	 */
	private List<Map<String, Object>> 	iAuthMethods;
	private String						iPrevHost;
	
	LD_TSelectServer(Frame owner, String srv){
		super(owner, "Select AE-Server to connect to", true);
		iResultReady = false;
		iResultLock = new Object();
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		// A null srv leaves the editable combo empty for the user to type into.
		if(srv != null) model.addElement(srv);
		iSrvCombo = new JComboBox(model);
		iSrvCombo.setEditable(true);
		// extend the dimension of iSrvCombo
		final Dimension dim = iSrvCombo.getPreferredSize();
		iSrvCombo.setPreferredSize(new Dimension(dim.width + 80, dim.height));
		
		JLabel lblSrv = new JLabel("AE-Server");
		
		JButton ok = new JButton("OK");
		JButton ca = new JButton("CANCEL");
		iWANBox = new JCheckBox("WAN");
		iLoginWithSsoButtons = new BG_THyperlinkButton[6];
		for(int b = 0; b < iLoginWithSsoButtons.length; b++) iLoginWithSsoButtons[b] = new BG_THyperlinkButton("Login with SSO");
		
		ButtonActionListener listener = new ButtonActionListener();
		ok.setActionCommand("ok");
		ca.setActionCommand("ca");
		iWANBox.setActionCommand("wan");
		// All SSO buttons share one command, and the listener tells them apart by the source
		// button's text.
		for(int b = 0; b < iLoginWithSsoButtons.length; b++) iLoginWithSsoButtons[b].setActionCommand("sso");
		ok.addActionListener(listener);
		ca.addActionListener(listener);
		iWANBox.addActionListener(listener);
		for(int b = 0; b < iLoginWithSsoButtons.length; b++) iLoginWithSsoButtons[b].addActionListener(listener);
		GridBagLayout		grid = new GridBagLayout();
		GridBagConstraints	constraint = new GridBagConstraints();
		
		iUsrPanel = new JPanel(grid);
		JLabel lblUsr = new JLabel("User");
		JLabel lblPw = new JLabel("Password");
		iUsr = new JTextField(30);
		iPw = new JPasswordField(30);
		
		constraint.anchor = GridBagConstraints.EAST;
		constraint.gridx = constraint.gridy = 0;
		grid.setConstraints(lblUsr, constraint);
		iUsrPanel.add(lblUsr);
		++constraint.gridy;
		grid.setConstraints(lblPw, constraint);
		iUsrPanel.add(lblPw);
		// Shifts the second column 10 px from the labels. The constraint object is reused, so
		// every later cell keeps this inset.
		constraint.insets.left += 10;
		constraint.gridx = 1;
		constraint.gridy = 0;
		grid.setConstraints(iUsr, constraint);
		iUsrPanel.add(iUsr);
		++constraint.gridy;
		grid.setConstraints(iPw, constraint);
		iUsrPanel.add(iPw);
		for(int b = 0; b < iLoginWithSsoButtons.length; b++) {
			// SSO buttons stack in column 1, rows 2 to 7, below the password field.
			constraint.gridy = 2 + b;
			grid.setConstraints(iLoginWithSsoButtons[b], constraint);
			iUsrPanel.add(iLoginWithSsoButtons[b]);
		}
		for(int b = 0; b < iLoginWithSsoButtons.length; b++) iLoginWithSsoButtons[b].setVisible(false);
		
		JPanel panelOkCa = new JPanel(new GridLayout(1, 2));
		panelOkCa.add(ok);
		panelOkCa.add(ca);
		
		GridBagLayout		grid2 = new GridBagLayout();
		GridBagConstraints	constraint2 = new GridBagConstraints();
		JPanel panel = new JPanel(grid2);
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		//row1
		constraint2.gridx = 0;
		// GridBag places cells by gridy, not by add order, so the WAN box still lands below the
		// server label.
		constraint2.gridy = 1;
		grid2.setConstraints(iWANBox, constraint2);
		panel.add(iWANBox);
		constraint2.gridy = 0;
		grid2.setConstraints(lblSrv, constraint2);
		panel.add(lblSrv);
		constraint2.insets.left += 10;
		constraint2.gridx = 1;
		constraint2.weightx = 1.0;
		constraint2.fill = GridBagConstraints.HORIZONTAL;
		grid2.setConstraints(iSrvCombo, constraint2);
		panel.add(iSrvCombo);
		//row2
		constraint2.gridx = 0;
		constraint2.gridy = 2;
		constraint2.gridwidth = 2;
		grid2.setConstraints(iUsrPanel, constraint2);
		panel.add(iUsrPanel);
		//row3
		constraint2.gridy = 3;
		constraint2.gridx = 1;
		constraint2.insets.top += 10;
		constraint2.fill = GridBagConstraints.NONE;
		constraint2.anchor = GridBagConstraints.EAST;
		constraint2.gridwidth = 1;
		grid2.setConstraints(panelOkCa, constraint2);
		panel.add(panelOkCa);
		
		Container cont = getContentPane();
		cont.setLayout(new BorderLayout());
		cont.add("Center", panel);
		 
		iUsrPanel.setVisible(true);
	 	
		// On a window close, WindowCloseListener still runs and marks the result ready without
		// changing iResult.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		getRootPane().setDefaultButton(ok);
		
		addWindowListener(new WindowCloseListener());
		pack();
	}
	
	private A_TProxy getAAProxy(String srvname, boolean isWan) {
		return new A_TProxy(srvname, isWan);
	}
	
	/**
	 * Rechecks the flag after each wait of up to 5 s, so a notify that arrives between the check
	 * and the wait costs at most one timeout. Exceptions from wait are swallowed and the loop
	 * simply continues.
	 */
	Object[] GetResult() {
		while(!iResultReady){
			synchronized(iResultLock){
				try{iResultLock.wait(5000);}catch(Throwable t2){}
			}
		}
		return iResult;
	}
	
	/**
	 * A status of false, as used after a failed OK, keeps GetResult waiting and the dialog open
	 * for another try.
	 */
	private void setResult(Object[] result, boolean status) {
		synchronized(iResultLock){
			iResult = result;
			iResultReady = status;
			iResultLock.notifyAll();
		}
	}
	
	/**
	 * Success is the absence of "err". For example, a response with "user"="u1" and no "err" gives
	 * {proxy host, "u1", proxy}. Any "err" prints the error and "status" and returns null.
	 */
	private static Object[] handleLogonResults(A_TProxy aaproxy, Hashtable<String, Object> response){
		Object[] result = null;
		String errorMsg = (String) response.get("err");
		if(errorMsg == null) {
        	result = new Object[3];
        	result[0] = aaproxy.getHost();
        	result[1] = response.get("user");
        	result[2] = aaproxy;
        } else {
        	System.out.println("******************");
	        System.out.println("Authentication failed " + response.get("status"));
	        System.out.println(errorMsg);
        }
		return result;
	}
	
	//Listens to the Ok, Cancel and SSO buttons and the WAN box
	private class ButtonActionListener implements ActionListener{
    	ButtonActionListener(){
    	}
    	
    	public void actionPerformed(ActionEvent ae){
    		String action = ae.getActionCommand();
    		// For an editable combo this is the typed or selected text.
    		String srv = (String)iSrvCombo.getSelectedItem();
	    	if("ca".equals(action)) {
				setResult(null, true);
		        setVisible(false);
   			}else if("wan".equals(action)){
   				// Authentication methods are only fetched while WAN is ticked and a server name is
   				// given; the buttons of earlier methods are hidden first.
   				for(int b = 0; b < iLoginWithSsoButtons.length; b++) iLoginWithSsoButtons[b].setVisible(false);
   				if(iWANBox.isSelected() && srv != null && srv.length() > 0) whenWANSelected(srv);
			}else{
				if(srv != null && srv.length() > 0){
					Object[] result = null;
					Hashtable<String, Object> response = null;
			        // A fresh proxy per attempt, so a change to the WAN box between attempts takes
			        // effect.
			        A_TProxy aaproxy = getAAProxy(srv, iWANBox.isSelected());
			        if("sso".equals(action)) {
			        	String idp = null;
			        	Object so = ae.getSource();
			        	if(so instanceof JButton) {
			        		idp = ((JButton)so).getText();
			        	}
			        	System.out.println("IDP: " + idp);
			        	String state = null;
			        	try {
			        		state = aaproxy.triggerIDPLogon(idp);
			        	} catch(Throwable t) {
			        		t.printStackTrace();
			        	}
			        	// A null state, from an exception or the proxy itself, leaves the dialog
			        	// open with nothing recorded.
			        	if(state != null) {
			        		// The dialog is hidden before waitUntilLoggedIn blocks for the
			        		// progress dialog.
			        		setVisible(false);
			        		TStartSessionActivator activator = new TStartSessionActivator(aaproxy, idp, state);
			        		try{response = waitUntilLoggedIn(activator);}catch(Throwable t) {t.printStackTrace();}
			        		if(response != null) {
			        			result = handleLogonResults(aaproxy, response);
								setResult(result, true);
			        		} else System.exit(0);
			        	}
			        } else if("ok".equals(action)) {
			        	final String usr = iUsr.getText();
			        	// An empty user or password is ignored silently and the dialog stays open.
			        	if(usr == null || usr.length() <= 0) return;
			        	final String pw = String.valueOf(iPw.getPassword());
			        	if(pw == null || pw.length() <= 0) return;
				        try{
				        	response = aaproxy.login(usr, pw.toCharArray());
				        	if(response != null) {
				        		result = handleLogonResults(aaproxy,response);
				        	}
				        }catch(Throwable t){
			        		t.printStackTrace();
				        }
				        // On failure the proxy connection is cancelled and the result left
				        // unready. On success the proxy itself is handed out in the result.
				        if(result == null){
							setResult(null, false);
							aaproxy.CancelConnection();
						}else{
							setResult(result, true);
		            		setVisible(false);
						}
			        }
			    }
    		}
    	}
    }
	
	private class WindowCloseListener extends WindowAdapter {
		WindowCloseListener(){}
		
		public void windowClosing(WindowEvent we){
			synchronized(iResultLock) {
				iResultReady = true;
				iResultLock.notifyAll();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void whenWANSelected(String srv) {
		// Refetches only when nothing is cached or the host changed. iAuthMethods is cleared
		// before the call, so a failed fetch leaves null rather than another host's list and is
		// retried next time.
		if(iAuthMethods == null || !srv.equals(iPrevHost)) {
			A_TProxy aaproxy = getAAProxy(srv, iWANBox.isSelected());
			try {
				iPrevHost = srv;
				iAuthMethods = null;
				iAuthMethods = aaproxy.listAuthenticationMethods();
			} catch(Exception exc) {
				exc.printStackTrace();
			} finally {
				// The proxy serves only this lookup, so its connection is cancelled whether or not
				// the fetch worked.
				if(aaproxy != null) aaproxy.CancelConnection();	
			}
		}
		if(iAuthMethods != null) {
			int i = 0;
			for(Map<String, Object> m : iAuthMethods) {
				Object type = m.get("type");
				// Only the two SSO type strings get a button, and at most six. For example, eight
				// matching methods show the first six, and other types are skipped without using a
				// slot.
				if("okta".equals(type) || "azure".equals(type)) {
					final String name = (String) m.get("name");
					iLoginWithSsoButtons[i].setText(name);
					iLoginWithSsoButtons[i].setVisible(true);
					if(++i >= iLoginWithSsoButtons.length) break;
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	static Hashtable<String, Object> waitUntilLoggedIn(TStartSessionActivator model) {
		Hashtable<String, Object>	result = null;
		BG_TSwingWorkerProgressDialog dlg = new BG_TSwingWorkerProgressDialog(null);
		dlg.setSwingWorker(model);
		dlg.setCancelSwingWorkerAllowed(true);
		dlg.setTitle("");
		dlg.setMessage("Waiting until logged-on.");
		dlg.getProgressBar().setIndeterminate(true);
		dlg.pack();
		dlg.setLocationRelativeTo(null); 
		model.execute();
		dlg.requestVisible();
		try{result = model.get();}catch(Exception exc){exc.printStackTrace();}
		return result;
	}
	
	private static class TStartSessionActivator extends SwingWorker<Hashtable<String, Object>, Object> {
		private A_TProxy	iAAProxy;
		private	String		iIdp;
		private String iState;
		
		TStartSessionActivator(A_TProxy aa, String idp, String state) {
			iAAProxy = aa;
			iIdp = idp;
			iState = state;
		}
		
		public Hashtable<String, Object> doInBackground() {
			Hashtable<String, Object> result = null;
			// Retries immediately after any throwable or null answer until the proxy returns a
			// response.
			while(result == null) {
				try {result = iAAProxy.waitUntilLoggedIn(iState, iIdp);} catch(Throwable t) {
					t.printStackTrace();
				}
			}
			return result;
		}
	}
}
