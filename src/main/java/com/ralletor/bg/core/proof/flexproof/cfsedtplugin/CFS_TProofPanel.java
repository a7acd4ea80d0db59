/*
 * Edits a downloader instance's proof-node settings on a General tab and checks them against the
 * proof node in background threads. Tree2GUI copies the tree into the fields and publishes the
 * stored type; GUI2Tree writes the fields back and records in iGUI2TReeOK whether the result may
 * be saved. The Synchronize button and verifyServer start a ServerChecker and a ListenerThread
 * sharing one Messages object. The listener publishes the type text, and for a sync also the confs
 * result, into the panel's available-flag slots, which getProofTypeMessage and getConfsTypeMessage
 * wait on under the panel monitor.
 */
package com.ralletor.bg.core.proof.flexproof.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class CFS_TProofPanel extends CFS_TFripPanel
{
	private static final long serialVersionUID = 1L;

	JTextField iProofNodeName;
	
	JTextField iProofType;
	
	JButton iCheck;
	
	String iCurrentQueueName;
	
	String iProofTypeMessage;
	
	String iConfsMessage;
	
	/**
	 * Marker text: a type value counts as valid only if it contains this string.
	 */
	private final String iMessage = "FlexProof";
	
	/**
	 * Shown in the type field when the stored type lacks the marker.
	 */
	public final String iUnknown = "Unknown - Please Synchronize";
	
	private boolean iPressedSync;
	
	/**
	 * Set only by a GUI2Tree that passes its checks, cleared at the start of each GUI2Tree and by
	 * setGUI2TreeOK(false); the task's Consolidate reads it.
	 */
	private boolean iGUI2TReeOK;
	
	/**
	 * True once iProofTypeMessage holds a published value; getProofTypeMessage waits while it is
	 * false.
	 */
	private boolean iProoTypeAvailable;
	
	private boolean iConfsAvailable;
	
	/**
	 * Last message pair taken by a ListenerThread, type text then error text; set to null when an
	 * error was present.
	 */
	private Vector<String> iMessages;
	

	
	/**
	 * Both constructors build the tab and listener first, then mark the type and confs slots
	 * unavailable, so a getter called before Tree2GUI or a check has published a value will wait.
	 */
	public CFS_TProofPanel( String iTitle, CFS_TProofModel iModel )
	{
		super( iTitle, false, iModel );
		rebuild();
		setlisteners();
		iPressedSync = false;
		iGUI2TReeOK = false;
		iProofTypeMessage = null;
		iConfsMessage = null;
		iMessages = null;
		setProofTypeAvailable( false );
		setConfsAvailable( false );
		this.iModel = iModel;
	}

	
	public CFS_TProofPanel( JPanel iPanel, CFS_TProofModel iModel )
	{
		super( iPanel, false, iModel );
		rebuild();
		setlisteners();
		iPressedSync = false;
		iGUI2TReeOK = false;
		iProofTypeMessage = null;
		iConfsMessage = null;
		iMessages = null;
		setProofTypeAvailable( false );
		setConfsAvailable( false );
		this.iModel = iModel;
	}
	
	@Override
	public void BGFree() {
		super.BGFree();
		// Removes every listener from the Synchronize button, including the one setlisteners
		// added.
		ActionListener[] aListeners = this.iCheck.getActionListeners();
		for( int i=0; i<aListeners.length; i++ ) {
			iCheck.removeActionListener(aListeners[i]);
		}
	}


	private void setlisteners()
	{
		cfs_prflistener lis = new cfs_prflistener();
		iCheck.addActionListener(lis);
	}


	private void rebuild()
	{

		BG_TGridPanel pPanel = new BG_TGridPanel( 3 );
		pPanel.setBorder( new EmptyBorder( 10, 20, 10, 20 ) );
		pPanel.setOpaque( false );
		iProofType = new JTextField( 30 );
		iProofType.setEditable(false);
		pPanel.add( 0, 0, new JLabel( Loc.translate( "cfsfrip.caption.Type" ) ), GridBagConstraints.EAST, 0 );

		iProofNodeName = new JTextField( 30 );
		pPanel.add( 1, 0, new JLabel( Loc.translate( "cfsfrip.caption.ProofNode" ) ), GridBagConstraints.EAST, 0 );
		pPanel.add( 0, 1, iProofType, GridBagConstraints.WEST, 0 );
		pPanel.add( 1, 1, iProofNodeName, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		JLabel jWarning = new JLabel();
		jWarning.setIcon( BG_TImageIcon.LoadImageFor( "rule-warning" ) );
		jWarning.setVerticalAlignment( SwingConstants.TOP );
		pPanel.add( 0, 2, jWarning, GridBagConstraints.WEST, GridBagConstraints.NONE );
		iCheck = new JButton(Loc.translate( "cfsfrip.caption.SynchronizewithProof" ));
		
		pPanel.add( 2, 1, iCheck, GridBagConstraints.WEST, GridBagConstraints.NONE );

		// Replaces the first tab of the inherited tab pane with the General panel and selects it.
		iTabPane.removeTabAt( 0 );
		iTabPane.insertTab( Loc.translate( "cfsfrip.caption.General" ), null, pPanel, null, 0 );
		iTabPane.setSelectedIndex(0);
		
	}
	
	public void setGUI2TreeOK( boolean iOK ) {
		iGUI2TReeOK = iOK;
	}


	/**
	 * Resets the sync flag and fills the fields from the tree; a missing ProofNodeName entry is
	 * read as blank. The type shown is published either way, so GUI2Tree and the getters stop
	 * waiting, and the queue name is kept for later checks.
	 */
	@Override
	public synchronized void Tree2GUI(BG_TTree iTree)
	{
		iPressedSync = false;
		Tree2GUIQueue(iTree);
		Tree2GuiMRG(iTree);
		
		String aProofNode = null;
		
		BG_TTree aTree = iTree.GetChild( "DownLoader/ProofNode/ProofNodeName", 47);
		String sData = "";
		
		
		if ( aTree == null )
		{
			aTree  = new BG_TTree();
			sData = new String ("");
			aTree.SetData(sData);
			BG_TTree anTree = iTree.GetChild( "DownLoader/ProofNode", 47);
			anTree.Add("Type", aTree);
		}
		
		aProofNode = aTree.GetData().toString();

		iProofNodeName.setText( aProofNode );
		aTree = iTree.GetChild( "DownLoader/ProofNode/Type", 47);
		aProofNode = aTree.GetData().toString();
		// A stored type such as "FlexProof Server" is shown as is, while an empty stored type
		// shows the unknown text.
		if (aProofNode.indexOf(iMessage) >= 0) {
			this.iProofType.setText( aProofNode );
			setProofTypeMessage( aProofNode );
		} else {
			this.iProofType.setText( this.iUnknown );
			setProofTypeMessage( this.iUnknown );
		}
		
		aTree = iTree.GetChild( "Queue", 47);
		String qName = aTree.GetData().toString();
		this.iCurrentQueueName = qName;
		

	}
	
	/**
	 * Writes the fields into the tree before validating, so the tree is updated even when the
	 * result is rejected. Returns an error text for an empty proof node name, otherwise null; only
	 * a non-empty name with a marker type sets iGUI2TReeOK, and any exception leaves it false.
	 */
	@Override
	public String GUI2Tree(BG_TTree iTree){
		
		iGUI2TReeOK = false;
		
		GUI2TreeQueue(iTree);
		
		GUI2TreeMrg( iTree );
		


		String aProofNode = null;
		BG_TTree aTree = null;
		try
		{
			aTree = iTree.GetChild( "DownLoader/ProofNode/ProofNodeName", 47);
			aTree.SetData( iProofNodeName.getText() );
			aTree = iTree.GetChild( "DownLoader/ProofNode/Type", 47);
			if ( aTree == null )
			{
				aTree  = new BG_TTree();
				aProofNode = new String ("");
				aTree.SetData(aProofNode);
				BG_TTree anTree = iTree.GetChild( "DownLoader/ProofNode", 47);
				
				anTree.Add("Type", aTree);
				
			}
			
			// Waits for a published type; a type without the marker is stored as an empty string.
			if (getProofTypeMessage().indexOf(iMessage) >= 0) {
				aTree.SetData( getProofTypeMessage() );	
			} else {
				aTree.SetData( "" );
			}
			
			
			aTree = iTree.GetChild( "DownLoader/ProofNode/ProofConfigPath", 47);
			// The config path is derived from the node name: the file scheme prefix, then the
			// name, then /FlexProofConfig.
			aProofNode = "file://" + iProofNodeName.getText() + "/FlexProofConfig";
			aTree.SetData( new BG_TURL( aProofNode ) );

			
			
			// Keeps the tree's current queue name so a later check uses it.
			iCurrentQueueName = iTree.GetChild("Queue", 47).GetData().toString();

			
			
			if ( iProofNodeName.getText().length() <= 0 ) {
				Msg.error(this, "ERROR: No ProofNode defined!", new Object[0]);
				return new String("ERROR: No ProofNode defined!");
			}
			
			if (!(getProofTypeMessage().indexOf(iMessage) >= 0)) {
				return null;
			}

			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return null;
		}
		//only this cases allow to save
		
		iGUI2TReeOK = true;
		return null;
	}
	
	
	
	/**
	 * Starts a non-sync check and returns the listener thread so the caller can join it; setting
	 * the type field waits on the calling thread until the listener publishes the type. Any
	 * exception while starting gives null.
	 */
	protected Thread verifyServer() {
		
		Messages msgs = new Messages();
		try {
			ServerChecker aServer = new ServerChecker(this.iProofNodeName.getText(),
					(CFS_TIDTask) this.iCurrentNode, this.iCurrentQueueName, false, msgs);

			Thread server = new Thread(aServer);
			
			ListenerThread listen = new ListenerThread(false, msgs);
			Thread listener = new Thread(listen);
			
			setProofTypeAvailable( false );
			server.start();
			listener.start();
			this.iProofType.setText(getProofTypeMessage());
			
			if (this.iMessages != null) {
				Msg.error(this, this.iMessages.elementAt(1), new Object[0]);
			}
			
			return listener;
		} catch (Exception e) {
			return null;
		}
	}
	
	
	protected void resetpressedSync() {
		this.iPressedSync = false;
	}
	
	protected boolean pressedSync() {
		return this.iPressedSync;
	}
	
	protected boolean GUI2TReeOK() {
		return this.iGUI2TReeOK;
	}
	
	/**
	 * Blocks until a type value is published; interrupts are ignored and the loop checks again,
	 * and wait releases the panel monitor so the publisher can enter.
	 */
	private synchronized String getProofTypeMessage() {
		
		while( !getProofTypeAvailable() ) {
			try {
				wait();
			} catch ( InterruptedException e ) { }
		}
		
		return this.iProofTypeMessage;
	}
	
	
	/**
	 * The flag is cleared and set around the write under the monitor, so a waiting getter only
	 * wakes to find the new value in place.
	 */
	private synchronized void setProofTypeMessage( String aMsg ) {
		setProofTypeAvailable( false );
		this.iProofTypeMessage = aMsg;
		setProofTypeAvailable( true );
		notifyAll();
	}
	
	
	private synchronized void setProofTypeAvailable( boolean aMsg ) {
		this.iProoTypeAvailable = aMsg;
		notifyAll();
	}
	
	/**
	 * Same publish pattern for the confs result; a null result later means no error dialog.
	 */
	private synchronized void setConfsMessage( String aMsg ) {
		setConfsAvailable( false );
		this.iConfsMessage = aMsg;
		setConfsAvailable( true );
		notifyAll();
	}
	
	/**
	 * Blocks like getProofTypeMessage until a confs result is published.
	 */
	private synchronized String getConfsTypeMessage() {
		
		while( !getConfsAvailable() ) {
			try {
				wait();
			} catch ( InterruptedException e ) { }
		}
		
		return this.iConfsMessage;
	}
	
	
	private synchronized void setConfsAvailable( boolean aMsg ) {
		this.iConfsAvailable = aMsg;
		notifyAll();
	}
	
	private synchronized boolean getConfsAvailable() {
		return this.iConfsAvailable;
	}
	
	private synchronized boolean getProofTypeAvailable() {
		return this.iProoTypeAvailable;
	}
	
	/**
	 * Runs on its own thread: takes the message pair from Messages, publishes the type, for a sync
	 * also publishes a confs result, then sets the may-update signal.
	 */
	private class ListenerThread implements Runnable {
		boolean iSync;
		Messages iMsgs;
		
		public ListenerThread( boolean iSync, Messages iMsgs ) {
			this.iSync = iSync;
			this.iMsgs = iMsgs;
		}

		@Override
		public void run() {
			// Blocks until a message pair is posted; element 0 is the type text, element 1 the
			// error text or null.
			iMessages = iMsgs.getMessage();
			setProofTypeMessage( iMessages.elementAt(0).toString() );
			
			String aMsg = null;
			
			if (iMessages.elementAt(1) != null) {
				aMsg = iMessages.elementAt(1).toString();
			}
			
			// An error clears the shared iMessages field.
			if (aMsg != null) {
				iMessages = null;
			}
			
			// Only a sync publishes a confs result: without an error it waits for the confs result
			// from Messages, with an error it reuses the error text.
			if (aMsg == null && this.iSync) {
				setConfsMessage(iMsgs.getConfsAvailable());
			} else if (aMsg != null && this.iSync) {
				setConfsMessage( aMsg );
			}
			
	    	// Runs last, so the signal follows the published results; it waits if an earlier
	    	// signal has not been taken.
	    	iMsgs.setMayUpdate();
	    	
	    }
		
		
	}
	
	
	/**
	 * Starts the checker and listener threads, then waits on a background thread until both the
	 * type and the confs result arrive. Any error text is shown in a dialog.
	 */
	private class cfs_prflistener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == iCheck) {
				Messages msgs = new Messages();
				try {
					ServerChecker aServer = new ServerChecker(iProofNodeName.getText(),
							(CFS_TIDTask) iCurrentNode, iCurrentQueueName, true, msgs);

					Thread server = new Thread(aServer);
					
					ListenerThread listen = new ListenerThread(true, msgs);
					Thread listener = new Thread(listen);
					
					// Both slots are reset before the threads start so the waiting thread cannot
					// pick up the results of an earlier check.
					setProofTypeAvailable( false );
					setConfsAvailable( false );
					server.start();
					listener.start();
					// Waiting happens on a separate thread to keep the event thread free; the
					// field and dialog updates are posted back with invokeLater.
					new Thread(new Runnable() {
						@Override
						public void run() {
							final String aType = getProofTypeMessage();
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									iProofType.setText(aType);
								}
							});
							
							final String aMsg = getConfsTypeMessage();
							
							// A null confs result shows no dialog.
							if (aMsg != null) {
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										Msg.error(CFS_TProofPanel.this, aMsg, new Object[0]);
									}
								});
							}
						}
					}).start();
					
				} catch (Exception err) {
				}
			}
		}
		
	}

}
