/*
 * Swing panel for one downloader instance that replaces the first inherited tab with a General tab
 * holding a read-only proof type, an editable proof node name and a Synchronize button. Tree2GUI
 * and GUI2Tree copy these values between the config tree and the fields. The proof-type and confs
 * messages pass between threads through synchronized getters that wait on the panel's monitor
 * until the matching available flag is set, and the setters set it and notify. The button and
 * verifyServer start a ServerChecker and a ListenerThread that share one Messages object; the
 * listener publishes the results into the panel, where waiting code picks them up.
 */
package com.ralletor.bg.core.proof.flexproof.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

// Implementing selection sensitive ( and the other default ) panel -----------------[]
public class CFS_TProofPanel extends CFS_TFripPanel {
	JTextField iProofNodeName;
	JTextField iProofType;
	JButton iCheck;
	JLabel iProofNodeLabel;
	JPanel iGeneralTab;
	String iCurrentQueueName;
	String iProofTypeMessage;
	String iConfsMessage;
	/**
	 * A proof type is accepted only if it contains this text.
	 */
	private final String iMessage="FlexProof";
	/**
	 * Shown instead of a stored type that lacks the iMessage text.
	 */
	public final String iUnknown="Unknown - Please Synchronize";
	
	private boolean iPressedSync;
	/**
	 * True only after GUI2Tree reaches its end; read by CFS_TIDTask.Consolidate to decide whether
	 * to broadcast.
	 */
	private boolean iGUI2TReeOK;
	
	private boolean iProoTypeAvailable;
	
	private boolean iConfsAvailable;
	private String iErrormessages;
	private Vector iMessages;
	// ----------------------------------------------------------------------------------
	public CFS_TProofPanel( String pId, CFS_TProofModel pModel ) {
		// rebuild must run before setlisteners, which attaches to the iCheck button created there.
		// Both availability flags start false, so getProofTypeMessage blocks until Tree2GUI or a
		// listener publishes a type.
		super( pId, false, pModel );
		rebuild();
		setlisteners();
		iPressedSync = false;
		iGUI2TReeOK  = false;
		iProofTypeMessage = null;
		iConfsMessage = null;
		iErrormessages = null;
		iMessages = null;
		this.setProofTypeAvailable(false);
		this.setConfsAvailable(false);
		iModel=pModel;
	}

	// ----------------------------------------------------------------------------------
	public CFS_TProofPanel( JPanel pRoot, CFS_TProofModel pModel ) {
		super( pRoot, false, pModel );
		rebuild();
		setlisteners();
		iPressedSync = false;
		iGUI2TReeOK  = false;
		iProofTypeMessage = null;
		iConfsMessage = null;
		iErrormessages = null;
		iMessages = null;
		this.setProofTypeAvailable(false);
		this.setConfsAvailable(false);
		iModel=pModel;
	}


	// ----------------------------------------------------------------------------------
	@Override
	public void BGFree() {
		super.BGFree();
		// Detaches every listener from the button after the superclass release.
		ActionListener[] listeners = iCheck.getActionListeners();
		for(int i=0; i<listeners.length; i++)
			iCheck.removeActionListener(listeners[i]);
	}
	// ----------------------------------------------------------------------------------
	private void setlisteners() {
		cfs_prflistener listener = new cfs_prflistener();
		
		iCheck.addActionListener(listener);
	}


	// ----------------------------------------------------------------------------------
	private void rebuild(){
		iGeneralTab=new JPanel();
		
		// Drops the inherited first tab; General is inserted back at index 0 and selected.
		iTabPane.removeTabAt(0);
		iProofNodeName = new JTextField(30);
		iCheck = new JButton("Synchronize with ProofNode");
		iProofNodeLabel = new JLabel("Proofer Node: ");
		iProofNodeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		iProofType=new JTextField(30);
		iProofType.setEditable(false);
		JPanel tabNPanel=new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		tabNPanel.setLayout(gbl);
		JLabel label=new JLabel("Type: ");
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		// Grid rows: Type label and field in row 0, node label and field in row 1, the button in
		// column 2 of row 2; weightx 10 gives the text fields most of the extra width.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbl.addLayoutComponent(label, gbc);
		tabNPanel.add(label);
		
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 10.0;
		gbl.addLayoutComponent(iProofType, gbc);
		tabNPanel.add(iProofType);
		
		
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbl.addLayoutComponent(iProofNodeLabel, gbc);
		tabNPanel.add(iProofNodeLabel);
        
	    gbc.gridx = 1;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 10.0;
	    gbl.addLayoutComponent(iProofNodeName, gbc);
	    tabNPanel.add(iProofNodeName);
	
	    gbc.gridy=2;
	    gbc.gridx=2;
	    gbc.fill=GridBagConstraints.NONE;
	    gbc.weightx=1;
	    gbl.addLayoutComponent(iCheck, gbc);
	    tabNPanel.add(iCheck);
		iGeneralTab.setLayout(new BorderLayout());
		iGeneralTab.add(BorderLayout.NORTH,tabNPanel);
		iTabPane.insertTab("General",null ,iGeneralTab, "",0);
		iTabPane.setSelectedIndex(0);
	}


	// ----------------------------------------------------------------------------------
	public void setGUI2TreeOK(boolean pValue) {
		iGUI2TReeOK = pValue;	
	}
	
	// ----------------------------------------------------------------------------------
	@Override
	public synchronized void Tree2GUI( BG_TTree pTree ) {
		// The queue and MRG parts are filled by inherited methods before the proof node fields.
		iPressedSync = false;
		Tree2GUIQueue(pTree);
		
		Tree2GuiMRG(pTree);
		BG_TTree vTemp=pTree.GetChild("DownLoader/ProofNode/ProofNodeName",'/');
		String nodeName=vTemp.GetData().toString();
		iProofNodeName.setText(nodeName);
		
		vTemp=pTree.GetChild("DownLoader/ProofNode/Type",'/');
		// A missing Type node is created with an empty string, so GUI2Tree later finds it.
		if(vTemp==null){
			vTemp=new BG_TTree();
			vTemp.SetData(new String(""));
			pTree.GetChild("DownLoader/ProofNode",'/').Add("Type",vTemp);
		}
		String type=vTemp.GetData().toString();
		// For example a stored empty type lacks the marker and shows iUnknown; publishing the type
		// sets its flag and releases any waiting getter.
		if(type.indexOf(iMessage)>=0){
			iProofType.setText(type);
			setProofTypeMessage(type);
		}
		else{
			iProofType.setText(iUnknown);
			setProofTypeMessage(iUnknown);
		}
		// Remembered for the ServerChecker started by the button or verifyServer.
		iCurrentQueueName=pTree.GetChild("Queue",'/').GetData().toString();
	}


	// ----------------------------------------------------------------------------------
	@Override
	public String GUI2Tree( BG_TTree pTree ) {
		// Cleared first, so every early return, error or exception leaves the flag false.
		iGUI2TReeOK = false;
		GUI2TreeQueue(pTree);
		GUI2TreeMrg(pTree);
		try{
			BG_TTree  vTemp =pTree.GetChild("DownLoader/ProofNode/ProofNodeName",'/');
			vTemp.SetData(iProofNodeName.getText());
			vTemp=pTree.GetChild("DownLoader/ProofNode/Type",'/');
			if(vTemp==null){
				vTemp=new BG_TTree();
				vTemp.SetData(new String(""));
				pTree.GetChild("DownLoader/ProofNode",'/').Add("Type",vTemp);
			}
			// Blocks until a proof type has been published.
			if(getProofTypeMessage().indexOf(iMessage)>=0){
				vTemp.SetData(getProofTypeMessage());
			}else{vTemp.SetData("");}
			BG_TTree confpath=pTree.GetChild("DownLoader/ProofNode/ProofConfigPath",'/');
			BG_TURL  confurl=new BG_TURL("file://"+iProofNodeName.getText()+"/FlexProofConfig");
			confpath.SetData(confurl);
			iCurrentQueueName=pTree.GetChild("Queue",'/').GetData().toString();
			if (iProofNodeName.getText().length()<=0){
				String s1 = "ERROR: No ProofNode defined!";
				Msg.error( this, s1 );
				return new String(s1);
			}
			else if(getProofTypeMessage().indexOf(iMessage)<0){
				// A type without the marker returns no error message but leaves the flag false.
				return null;
			}
		}catch(Exception exc){exc.printStackTrace();return null;}
		// Reached only with a non-empty node name and an accepted type.
		iGUI2TReeOK = true;
		return null;
	}

	/**
	 * Non-sync check: the type flag is cleared before the threads start, so the getter below waits
	 * for the listener's new type. The listener stores iErrormessages before publishing the type,
	 * so it is already set when read here. Returns the listener thread for joining, or null on
	 * exception.
	 */
	protected Thread verifyServer(){
		Thread t1 = null;
		Thread t2 = null;
	try{
		Messages msgs=new Messages();
		ServerChecker sc=new ServerChecker(iProofNodeName.getText(), (CFS_TIDTask)iCurrentNode,iCurrentQueueName,false,msgs);
		t1=new Thread(sc);
		ListenerThread lt=new ListenerThread(false,msgs);
		t2=new Thread(lt);
		setProofTypeAvailable(false);
		t1.start();
		t2.start();
		iProofType.setText(getProofTypeMessage());
		if(this.iErrormessages!=null){
			Msg.error(this,iErrormessages);
		}
	}catch(Exception exc){
			return null;
		}
		return t2;
	}
	// ----------------------------------------------------------------------------------
	protected void resetpressedSync(){
		iPressedSync=false;
	}
	
	// ----------------------------------------------------------------------------------
	protected boolean pressedSync(){
		return iPressedSync;
	}
	
	// ----------------------------------------------------------------------------------
	protected boolean GUI2TReeOK() {
		return iGUI2TReeOK;	
	}
	
	// ----------------------------------------------------------------------------------
	private void addQueueToDbs( CFS_TIDTask pNode ) throws Exception {
		// Adds the queue through the config server and then reconfigures; both calls wait for
		// their worker threads.
		pNode.addQueueToDbs( Finder.getConfigServer() );
		pNode.reconfigure();
		
	}
	private synchronized String getProofTypeMessage(){
		// Interrupts are swallowed and the wait continues until the flag is true.
		while(this.getProofTypeAvailable()==false){
			try{
				wait();
			}catch(InterruptedException e){}
		}
	return iProofTypeMessage;	
	}
	
	private synchronized void setProofTypeMessage(String message){
		// The flag is set true only after the message is stored, and notifyAll wakes every waiting
		// getter.
		setProofTypeAvailable(false);
		this.iProofTypeMessage=message;
		setProofTypeAvailable(true);
		this.notifyAll();	
	}
	private synchronized void setProofTypeAvailable(boolean value){
		this.iProoTypeAvailable=value;
			this.notifyAll();
	}
	
	private synchronized void setConfsMessage(String message){
		this.setConfsAvailable(false);
		this.iConfsMessage=message;
		this.setConfsAvailable(true);
		this.notifyAll();
		
	}
	
	/**
	 * Same wait as getProofTypeMessage, on the confs flag.
	 */
	private synchronized String getConfsTypeMessage(){
	while(this.getConfsAvailable()==false){
		try{
			wait();
		}catch(InterruptedException e){}
	}
	return this.iConfsMessage;
	}

	private synchronized void setConfsAvailable(boolean value){
		this.iConfsAvailable=value;
			this.notifyAll();
	}
	
	private synchronized boolean getConfsAvailable(){
		return this.iConfsAvailable;
	}
	
	private synchronized boolean getProofTypeAvailable(){
		return iProoTypeAvailable;
	}

	/**
	 * Sync handler: runs the checker in sync mode and waits on a background thread until both the
	 * type and the confs message arrive. A non-null confs message is shown as an error.
	 */
	private class cfs_prflistener implements ActionListener{	
		@Override
		public void actionPerformed(ActionEvent e){
			Thread t=null;
			// Flags are cleared before the threads start, so the waiting code below cannot pick up
			// a previous result.
			if(e.getSource()==iCheck){
			try{
				Messages msgs=new Messages();
				ServerChecker sc=new ServerChecker(iProofNodeName.getText(), (CFS_TIDTask)iCurrentNode,iCurrentQueueName,true,msgs);
				t=new Thread(sc);
				ListenerThread lt=new ListenerThread(true,msgs);
				Thread t2=new Thread(lt);

				setProofTypeAvailable(false);
				setConfsAvailable(false);
				t.start();
				t2.start();
				// The waits run on their own thread so the event thread is not blocked; field and
				// dialog updates go back through invokeLater.
				new Thread(new Runnable(){
					@Override
					public void run(){
						final String proofType=getProofTypeMessage();
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run(){
								iProofType.setText(proofType);
							}
						});
						final String confs=getConfsTypeMessage();
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run(){
								if(confs!=null){
									Msg.error(CFS_TProofPanel.this,confs);
								}
							}
						});
					}
				}).start();
			}catch(Exception exc){}					
				
			}
	    }
	}
	/**
	 * Consumes one result from the shared Messages and publishes it into the panel's proof-type
	 * and confs slots.
	 */
	private class ListenerThread implements Runnable{
		boolean iSync;
		Messages iMsgs;
		
		public ListenerThread(boolean sync,Messages msgs){
			iSync=sync;
			iMsgs=msgs;
		}

		@Override
		public void run() {	
			// Blocks until a message pair is put; element 0 is the type, element 1 the error or
			// null. The error is stored before the type is published, so code waking on the type
			// sees it.
			iErrormessages=null;
			iMessages=iMsgs.getMessage();
			Object err=iMessages.elementAt(1);
			iErrormessages=(err!=null)?err.toString():null;
			setProofTypeMessage(iMessages.elementAt(0).toString());
			String errors=null;
			if(iMessages.elementAt(1)!=null){
				errors=iMessages.elementAt(1).toString();
			}
			if(errors!=null){
				iMessages=null;
			}
				// In sync mode without an error, the confs value is awaited from Messages and
				// published; with an error, the error text is published as confs. Non-sync mode
				// publishes no confs.
				if(errors==null && iSync==true){
				String confs=iMsgs.getConfsAvailable();
						setConfsMessage(confs);
				}else if(errors!=null && iSync==true){
					
					setConfsMessage(errors);
				}
			// Signals the other side through the may-update slot once the results are out.
			iMsgs.setMayUpdate();
		}
		
	}
}
