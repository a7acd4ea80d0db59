/*
 * Lets a user edit one mail message in a Swing panel and hand it to a send manager. SetMailMsg
 * binds a message and copies its recipients, subject, body and attachments into the widgets
 * through Model2GUI, and GUI2Model copies them back. A single AL1 listener routes every button by
 * its action command. Send writes the widgets into the message, marks it submitted, closes the
 * enclosing window and passes the message to iMailSendMgr, while add and remove edit the
 * attachment list. BGFree releases a bound message only if it was never submitted.
 */
package com.ralletor.bg.core.server.ui.mail;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.mail.M_TBytesDataSource;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.mail.internet.MimeBodyPart;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

class M_TMainPanel
extends JPanel implements BG_IFreeable
{
	
	/**
	 * Fixed size returned by getPreferredSize, shared by every panel instance.
	 */
	private static Dimension		sPrefSize 			= new Dimension(500,400);
	private static Icon				sFileIcon			= UIManager.getIcon("FileView.fileIcon");
	
	private static final String		sActSend			= "S";	// Action Send
	private static final String		sActTo				= "T";	// Action set To
	private static final String		sActCc				= "C";	// Action set Cc
	private static final String		sActAA				= "+";	// Add Attachment
	private static final String		sActRA				= "-";	// Remove Attachment
	
	/**
	 * Receives the message on Send, so it must be set through SetMailSendMgr before Send is
	 * pressed.
	 */
	private M_TMailSendMgr			iMailSendMgr;
	
	private M_TMailMsg				iMsg				= null;
	/**
	 * Set when Send hands the message on; BGFree then leaves the message alone instead of freeing
	 * it.
	 */
	private boolean					iMsgSubmitted		= false;
	private M_TRecipientField		iTos;
	private M_TRecipientField		iCcs;
	private JTextField				iSubject;
	private JTextArea				iBody;
	private JList					iAtts;
	private JButton					iAddBtn;
	private JButton					iRemBtn;
	
	M_TMainPanel()
	{
		Build();
	}
	
	void SetMailSendMgr(M_TMailSendMgr pMailSendMgr) {
		iMailSendMgr=pMailSendMgr;
	}
	
	/**
	 * Shows or hides the add and remove attachment buttons independently; hidden buttons keep
	 * their listeners.
	 */
	void IsAttachmentsHandling(boolean pIsAdd, boolean pIsRemove) {
		iAddBtn.setVisible(pIsAdd);
		iRemBtn.setVisible(pIsRemove);
	}

	public Dimension getPreferredSize()
	{
		return(sPrefSize);
	}
	
	/**
	 * Rebinding resets the submitted flag, so a new message is freed by BGFree unless it too is
	 * sent.
	 */
	void SetMailMsg(M_TMailMsg pMsg)
	{
		iMsg			= pMsg;
		iMsgSubmitted 	= false;
		Model2GUI();
	}
	
	private void Model2GUI()
	{
		// With no message bound the widgets keep their current contents.
		if (iMsg==null){ return; }
		iTos.FromModel(iMsg);
		iCcs.FromModel(iMsg);
		iSubject.setText(iMsg.GetSubject());
		iBody.setText(iMsg.GetBody());
		Vector				attachms=iMsg.GetAttachments();
		// The attachments are copied into a fresh DefaultListModel, so adding or removing in the
		// list does not touch the message until GUI2Model runs.
		DefaultListModel	M1=new DefaultListModel();
		for (int ii=0; ii<attachms.size(); ii++){
			M1.addElement(attachms.elementAt(ii));
		}
		iAtts.setModel(M1);
	}
	
	private void GUI2Model()
	{
		if (iMsg==null) {
			return;
		}
		iTos.ToModel(iMsg);
		iCcs.ToModel(iMsg);
		iMsg.SetSubject(iSubject.getText());
		iMsg.SetBody(iBody.getText());
		ListModel	M2=iAtts.getModel();
		Vector		EV = iMsg.GetAttachments();
		// Empties and refills the Vector that GetAttachments returns rather than setting a new
		// one, so its order follows the list order.
		EV.removeAllElements();
		for (int kk=0; kk<M2.getSize(); kk++){
			EV.addElement(M2.getElementAt(kk));
		}
	}
	
	private void Build()
	{
		iTos = new M_TRecipientField(M_TRecipientField.sTo);
		iCcs = new M_TRecipientField(M_TRecipientField.sCc);
		iSubject = new JTextField();
		iBody = new JTextArea();
		AL1 iAL = new AL1();
		JPanel fldsPan = null;
		{
			// Build Fields Panel
			GridBagLayout			gbl01 = new GridBagLayout();
			GridBagConstraints		gbc01 = new GridBagConstraints();
			fldsPan = new JPanel(gbl01);
			// One constraints object is reused for every cell; each setConstraints call takes its
			// values at that moment, so later edits only affect later cells.
			gbc01.anchor =GridBagConstraints.WEST;
			gbc01.fill = GridBagConstraints.HORIZONTAL;
			// Insets are added to cumulatively, so each row here ends up with a bottom gap of 2.
			gbc01.insets.bottom+=2;
			gbc01.gridx=0; gbc01.weightx=0; gbc01.gridy=0;
			{
				JButton aa = new JButton(Loc.translate("mail.ac.to"));
				aa.setActionCommand(sActTo);
				aa.addActionListener(iAL);
				gbl01.setConstraints(aa, gbc01); fldsPan.add(aa);
			}
			gbc01.gridy++;
			{
				JButton aa = new JButton(Loc.translate("mail.ac.cc"));
				aa.setActionCommand(sActCc);
				aa.addActionListener(iAL);
				gbl01.setConstraints(aa, gbc01); fldsPan.add(aa);
			}
			gbc01.gridy++;
			{
				JLabel aa = new JLabel(Loc.translate("mail.cap.subject"));
				gbl01.setConstraints(aa, gbc01); fldsPan.add(aa);
			}
			// Column 1 takes all extra width (weightx 1) and gains a 5 pixel left gap, so the
			// fields stretch while the buttons and label in column 0 keep their natural width.
			gbc01.gridx=1; gbc01.weightx=1; gbc01.insets.left+=5; gbc01.gridy=0;
			{
				gbl01.setConstraints(iTos, gbc01); fldsPan.add(iTos);
			}
			gbc01.gridy++;
			{
				gbl01.setConstraints(iCcs, gbc01); fldsPan.add(iCcs);
			}
			gbc01.gridy++;
			{
				gbl01.setConstraints(iSubject, gbc01); fldsPan.add(iSubject);
			}
		}

		JPanel attchPan = null;
		{// Attachments Tab
			// Build Attachment List
			iAtts = new JList();
			{
				LR1 LR1 = new LR1();
				iAtts.setCellRenderer(LR1);
			}
			JScrollPane attsPane = new JScrollPane();
			attsPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			attsPane.getViewport().setView(iAtts);
			// Build Attachment Buttons
			{
			    iAddBtn = new JButton(Loc.translate("mail.cap.add"));
				iAddBtn.setActionCommand(sActAA);
				iAddBtn.addActionListener(iAL);
			}
			{
			    iRemBtn = new JButton(Loc.translate("mail.cap.remove"));
				iRemBtn.setActionCommand(sActRA);
				iRemBtn.addActionListener(iAL);
			}
			// Build Attachments Panel
			{
				GridLayout	gl = new GridLayout(1,2);
				JPanel	aa = new JPanel(gl);
				aa.add(iAddBtn);
				aa.add(iRemBtn);
				GridBagLayout		gbl01 = new GridBagLayout();
				GridBagConstraints	gbc01 = new GridBagConstraints();
				attchPan = new JPanel(gbl01);
				// Setup contents
				gbc01.gridx=0; gbc01.gridy=0;
				// The scrolling list gets all spare space and fills both ways; the button row
				// below has zero weight and no fill, so it keeps its natural size at the default
				// center anchor.
				gbc01.weighty=5;
				gbc01.weightx=5;
				gbc01.fill = GridBagConstraints.BOTH;
				gbl01.setConstraints(attsPane, gbc01); attchPan.add(attsPane);
				// Adds 5 above and below the button row only, since the list was already placed.
				gbc01.insets.top+=5; gbc01.insets.bottom+=5;
				gbc01.gridy++;
				gbc01.weighty=0;
				gbc01.weightx=0;
				gbc01.fill = GridBagConstraints.NONE;
				gbl01.setConstraints(aa, gbc01); attchPan.add(aa);
			}
	
		}
		// Build my tabs
		JTabbedPane		jtp = new JTabbedPane();
		{// Build the Tab
			{// Body
				JScrollPane aa = new JScrollPane(iBody);
				jtp.addTab(Loc.translate("mail.cap.body"), aa);
			}
			{// Attachments
				jtp.addTab(Loc.translate("mail.cap.attachm"), attchPan);
			}
		}
		// Build Panel
		{
			GridBagLayout		gbl01 = new GridBagLayout();
			GridBagConstraints	gbc01 = new GridBagConstraints();
			setLayout(gbl01);

			gbc01.anchor =GridBagConstraints.WEST;
			gbc01.gridy=0; gbc01.gridx=0; gbc01.insets.bottom+=5; gbc01.weightx=1;
			gbc01.fill = GridBagConstraints.NONE;
			{
				JButton     aa = new JButton(Loc.translate("mail.ac.send"));
				aa.setActionCommand(sActSend);
				aa.addActionListener(iAL);
				gbl01.setConstraints(aa, gbc01); add(aa);
			}
			// Bottom inset grows again to 10, which also carries over to the tabbed pane below.
			gbc01.gridy++; gbc01.gridx=0; gbc01.insets.bottom+=5; gbc01.weightx=1;
			gbc01.fill = GridBagConstraints.HORIZONTAL;
			gbl01.setConstraints(fldsPan, gbc01); add(fldsPan);
			gbc01.gridy++; gbc01.gridx=0;
			// Only the tabbed pane has vertical weight, so resizing the window gives all extra
			// height to the body and attachments tabs.
			gbc01.weighty=5; gbc01.weightx=1;
			gbc01.fill = GridBagConstraints.BOTH;
			gbl01.setConstraints(jtp, gbc01); add(jtp);
		}
	}
	
	private class AL1
	implements ActionListener
	{
		/**
		 * Remembered directory for the next file chooser, updated even when the dialog is
		 * cancelled.
		 */
		private File		iCurrDirForFS = null;

		public void actionPerformed(ActionEvent ae)
		{
			JButton aa = (JButton)ae.getSource();
			String aaa = aa.getActionCommand();
			if (M_TMainPanel.sActSend.equals(aaa)) {
				// The message is kept in a local because closing the window can lead to BGFree,
				// which clears iMsg; the submitted flag is set first so BGFree does not free it.
				M_TMailMsg			msg = iMsg;
				GUI2Model();
				iMsgSubmitted = true;
				{// CLOSE CONTAINER WINDOW
					Window aaaa = (Window)SwingUtilities.getAncestorOfClass(Window.class, M_TMainPanel.this);
					if (aaaa!=null) {
						// Sends a closing event rather than disposing, so the window's own close
						// handling runs.
						aaaa.dispatchEvent(new WindowEvent(aaaa, WindowEvent.WINDOW_CLOSING));
					}
				}
				iMailSendMgr.SendMail(msg);
			} else if (M_TMainPanel.sActTo.equals(aaa)){
				
			} else if (M_TMainPanel.sActCc.equals(aaa)){
				
			} else if (M_TMainPanel.sActAA.equals(aaa)){
				JFileChooser	fc = new JFileChooser(iCurrDirForFS);
				Window			ww = (Window)SwingUtilities.getAncestorOfClass(Window.class, M_TMainPanel.this);
				int				rv = fc.showOpenDialog(ww);
				iCurrDirForFS = fc.getCurrentDirectory();
				if (rv == JFileChooser.APPROVE_OPTION){
					File		f = fc.getSelectedFile();
					if (f.exists()) {
						// The cast holds once Model2GUI has installed a DefaultListModel, which
						// requires a message to have been bound.
						DefaultListModel LM = (DefaultListModel)iAtts.getModel();
						LM.addElement(f);
					}
				}
			} else if (M_TMainPanel.sActRA.equals(aaa)){
				int				ii[] = iAtts.getSelectedIndices();
				if (ii!=null && ii.length>0) {
					DefaultListModel LM = (DefaultListModel)iAtts.getModel();
					// Removes from the highest index down so earlier removals do not shift the
					// rest; for selected indices 1 and 3, index 3 is removed first, then 1.
					for (int kk=ii.length-1; kk>=0; kk--){
						LM.remove(ii[kk]);
					}
				}
			}
		}
	}

	/**
	 * Shows each attachment with the standard file icon and a name taken from its type.
	 */
	class LR1
	extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(
				JList		pList,
				Object		pElement,
				int			pIndex,
				boolean		pIsSelected,
				boolean		pFocusCellHasFocus)
		{
			JLabel		aa=(JLabel)super.getListCellRendererComponent(pList, pElement, pIndex, pIsSelected, pFocusCellHasFocus);
			String		flnm=null;
			try{
				// A File keeps the default text, which DefaultListCellRenderer takes from
				// toString, i.e. its path.
				if (pElement instanceof File) {
					// Nothing to do here
				} else if (pElement instanceof BG_TURL) {
					flnm = ((BG_TURL)pElement).FileName();
				} else if (pElement instanceof MimeBodyPart) {
					flnm = ((MimeBodyPart)pElement).getFileName();
				} else if (pElement instanceof String[]) {
					// For a String array the first element is used as the name.
					flnm = ((String[])pElement)[0];
				} else if (pElement instanceof M_TBytesDataSource) {
					flnm = ((M_TBytesDataSource)pElement).getName();
				}
			}catch(Throwable ee){/* Do nothing */}
			setIcon(sFileIcon);
			if (flnm!=null) {
				aa.setText(flnm);
			}
			return(aa);
		}
	}

	public void BGFree()
	{
		try{
			// A submitted message now belongs to the send manager and is not freed here; either
			// way the reference is dropped.
			if (iMsg!=null && iMsgSubmitted==false) {
				iMsg.BGFree();
			}
			iMsg=null; iMsgSubmitted=false;
		}catch(Throwable e){/* Do nothing */}
	}
}
