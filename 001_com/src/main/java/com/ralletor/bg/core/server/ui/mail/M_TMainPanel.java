/*
 * Provides a Swing panel for composing one mail message. SetMailMsg loads the To, Cc, subject,
 * body and attachments of an M_TMsg into the controls through update. When Send is pressed, commit
 * writes the edited controls back into the same message, the enclosing window is closed and the
 * message goes to the M_TMailSendMgr. All buttons share one ActionHandler, which dispatches on
 * short action-command strings, and SetMailSendMgr must be called before Send because the handler
 * uses the manager directly.
 */
package com.ralletor.bg.core.server.ui.mail;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.mail.M_TAddressValidator;
import com.ralletor.bg.core.server.gen.mail.M_TBytesDataSource;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

class M_TMainPanel extends JPanel implements BG_IFreeable {

	/**
	 * Text field bound to either the To or the Cc list of a message, chosen by iMode; its
	 * addresses are validated when focus is lost, on load and on save.
	 */
	private static class RecipientTextField extends JTextField implements FocusListener {
		private byte iMode;
		
		// flag for recipients to model operation
		static final byte sTo=0x01; 	
		static final byte sCc=0x02;

		RecipientTextField(byte iMode) {
			this.iMode=iMode;
			addFocusListener(this);
		}
		
		/**
		 * Implementation of FocusListener. 
		 */
		@Override
		public void focusGained(FocusEvent e) {}

		/**
		 * Implementation of FocusListener. Records are validated after focus lost.
		 */
		@Override
		public void focusLost(FocusEvent e) {
			// A null result leaves the typed text alone; otherwise element 0 replaces the text and
			// element 1 is shown to the user as a warning.
			String[] r=M_TAddressValidator.Validate(getText());
			if (r!=null) {
				setText(r[0]);
				Msg.warning(this, r[1]);
			}
		}
		
		/**
		 * Loads text field content from mail Msg record
		 */
		void FromModel(M_TMsg aMsg) {
			String s=null;
			if (iMode==sTo) s=aMsg.Tos2String();
			else if (iMode==sCc) s=aMsg.Ccs2String();
						
			// On load the corrected text is applied silently, unlike focus loss and save, which
			// also show the warning.
			String[] r2=M_TAddressValidator.Validate(s);			
			if (r2!=null) {
				s=r2[0];
			}
			
			setText(s);
		}
		
		/**
		 * Saves text field content to the mail Msg record
		 */
		void ToModel(M_TMsg aMsg) {
			String s = getText();
			String[] r2=M_TAddressValidator.Validate(s);
			if (r2!=null) {
				s=r2[0];
				Msg.warning(this,r2[1]);
			}

			// Writes the possibly corrected text into whichever recipient list iMode selects.
			if (iMode==sTo) aMsg.SetTos(s);
			else if (iMode==sCc) aMsg.SetCcs(s);
		}
	}
	
	/**
	 * Single listener for every button of the panel; iCurrDirForFS keeps the file chooser's last
	 * directory across Add clicks.
	 */
	private static class ActionHandler implements ActionListener {
		private M_TMainPanel iPanel;
		private File iCurrDirForFS=null;

		ActionHandler(M_TMainPanel aPanel) {
			iPanel=aPanel;
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			JButton b=(JButton) ev.getSource();
			String s=b.getActionCommand();
	
			if (sActSend.equals(s)) {
				// get data from GUI controls to msg
				M_TMsg msg = iPanel.iMsg;
				iPanel.commit();
				iPanel.iMsgSubmitted=true;
				
				// close GUI
				Window frm=(Window) (SwingUtilities.getAncestorOfClass(Window.class, iPanel));
				// Posting WINDOW_CLOSING runs the window's normal close handling, as if the user
				// had closed it; if the panel has no Window ancestor, this step is skipped.
				if (frm!=null) frm.dispatchEvent(new WindowEvent(frm,
						WindowEvent.WINDOW_CLOSING));
				
				// send it
				iPanel.iMailSendMgr.SendMail(msg);
			}
			else if (sActTo.equals(s) || sActCc.equals(s)) {
				// not implemented
			}
			else if (sActAA.equals(s)) {
				JFileChooser fc = new JFileChooser(iCurrDirForFS);
				final int resp=fc.showOpenDialog(SwingUtilities.getAncestorOfClass(Window.class, 
						iPanel));
				// Stored even when the dialog is cancelled, so the next chooser opens where the
				// user last browsed.
				iCurrDirForFS=fc.getCurrentDirectory();
				if (resp==JFileChooser.APPROVE_OPTION) {
					File f=fc.getSelectedFile();
					// A selected file that does not exist is ignored; the list holds the File
					// object itself.
					if (f.exists()) {
						final DefaultListModel m=(DefaultListModel) iPanel.iAtts.getModel();
						m.addElement(f);
					}
				}
			}
			else if (sActRA.equals(s)) {
				int[] idx=iPanel.iAtts.getSelectedIndices();
				if (idx==null || idx.length<=0) return;
				final DefaultListModel m=(DefaultListModel) iPanel.iAtts.getModel();
				// Indices are removed from highest to lowest because each removal shifts later
				// elements. For example, with [a,b,c,d,e] and selection [1,3], this removes d and
				// then b, while ascending order would remove b and then e.
				for (int i=idx.length-1;i>=0;i--) m.remove(idx[i]);
			}
		}
	}

	/**
	 * Renders attachment entries that may be File, BG_TURL, MimeBodyPart, String[] or
	 * M_TBytesDataSource objects, each with the same file icon.
	 */
	class DefaultRenderer extends DefaultListCellRenderer {
		@Override
		public java.awt.Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String name=null;
			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			JLabel l=(JLabel) (comp);

			try {
				// For File and unrecognized types, name stays null, so the label keeps the text
				// the default renderer set; an exception while reading a name is swallowed with
				// the same result.
				if (value instanceof File)				name=null;	// will be handled by default renderer
				else if (value instanceof BG_TURL) 	name=((BG_TURL) value).FileName();
				else if (value instanceof MimeBodyPart)name=((MimeBodyPart) value).getFileName();
				else if (value instanceof String[])	name=((String[]) value)[0];
				else if (value instanceof M_TBytesDataSource) name=((M_TBytesDataSource) value).getName();
			}
			catch (Throwable e) {}

			// set icon
			l.setIcon(sFileIcon);
			if (name!=null) l.setText(name);

			return l;
		}
	}
	
	/**
	 * Action commands that ActionHandler compares to tell the buttons apart.
	 */
	final static private String sActSend = "S";
	final static private String sActTo 	= "T";
	final static private String sActCc 	= "C";
	final static private String sActAA 	= "+";
	final static private String sActRA 	= "-";

	private static Dimension sPrefSize = new Dimension(500, 400);
	/**
	 * Icon taken from the current look and feel once, when the class loads.
	 */
	private static Icon sFileIcon = (UIManager.getIcon("FileView.fileIcon"));

	private M_TMsg iMsg = null;
	/**
	 * Set when Send commits the message; BGFree then leaves the message alone.
	 */
	private boolean iMsgSubmitted = false;
	private RecipientTextField iTos = new RecipientTextField(RecipientTextField.sTo);
	private RecipientTextField iCcs = new RecipientTextField(RecipientTextField.sCc);
	private JTextField  iSubject = new JTextField();
	private JTextArea   iBody = new JTextArea();
	private JList 	   iAtts;
	private JButton		iAddBtn, iRemBtn;
	private M_TMailSendMgr iMailSendMgr;

	M_TMainPanel() {
		ActionHandler actHand = new ActionHandler(this);
		GridBagLayout gridBag;
		GridBagConstraints c;

		gridBag = new GridBagLayout();
		c = new GridBagConstraints();
		JPanel toCcSubjectPanel = new JPanel(gridBag);

		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.bottom += 2;

		c.gridx = 0;
		c.weightx = 0.0;
		c.gridy = 0;
		JButton to = new JButton(Loc.translate("mail.ac.to"));
		to.setActionCommand(sActTo);
		to.addActionListener(actHand);
		gridBag.setConstraints(to, c);
		toCcSubjectPanel.add(to);
		
		c.gridy = 1;
		JButton cc = new JButton(Loc.translate("mail.ac.cc"));
		cc.setActionCommand(sActCc);
		cc.addActionListener(actHand);
		gridBag.setConstraints(cc, c);
		toCcSubjectPanel.add(cc);
		
		c.gridy = 2;
		JLabel subj = new JLabel(Loc.translate("mail.cap.subject"));
		gridBag.setConstraints(subj, c);
		toCcSubjectPanel.add(subj);
		
		c.gridx = 1;
		c.weightx = 1.0;
		c.insets.left += 5;
		c.gridy = 0;

		gridBag.setConstraints(iTos, c);
		toCcSubjectPanel.add(iTos);
		c.gridy = 1;
		gridBag.setConstraints(iCcs, c);
		toCcSubjectPanel.add(iCcs);
		c.gridy = 2;
		gridBag.setConstraints(iSubject, c);
		toCcSubjectPanel.add(iSubject);

		// update later replaces this list's model with a DefaultListModel, which the Add and
		// Remove handlers cast the model to.
		iAtts = new JList(); iAtts.setCellRenderer(new DefaultRenderer());
		JScrollPane attsSp = new JScrollPane();
		attsSp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		attsSp.getViewport().setView(iAtts);

		iAddBtn = new JButton(Loc.translate("mail.cap.add"));
		iAddBtn.setActionCommand(sActAA);
		iAddBtn.addActionListener(actHand);
		iRemBtn = new JButton(Loc.translate("mail.cap.remove"));
		iRemBtn.setActionCommand(sActRA);
		iRemBtn.addActionListener(actHand);
		JPanel buttons = new JPanel(new GridLayout(1, 2));
		buttons.add(iAddBtn);
		buttons.add(iRemBtn);

		gridBag = new GridBagLayout();
		c = new GridBagConstraints();
		JPanel attPanel = new JPanel(gridBag);

		c.gridx = 0;
		c.gridy = 0;
		// Only the scroll pane gets weight, so the list takes all spare space and the button row
		// keeps its natural size.
		c.weighty = 5.0;
		c.weightx = 5.0;
		c.fill = GridBagConstraints.BOTH;
		gridBag.setConstraints(attsSp, c);
		attPanel.add(attsSp);
		c.insets.top += 5;
		c.insets.bottom += 5;
		c.gridy = 1;
		c.weighty = 0.0;
		c.weightx = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(buttons, c);
		attPanel.add(buttons);

		JTabbedPane jt = new JTabbedPane();
		jt.addTab(Loc.translate("mail.cap.body"), new JScrollPane(iBody));
		jt.addTab(Loc.translate("mail.cap.attachm"), attPanel);

		gridBag = new GridBagLayout();
		c = new GridBagConstraints();
		setLayout(gridBag);

		c.anchor = GridBagConstraints.WEST;
		// One constraints object is reused across rows and insets.bottom accumulates: 5 under the
		// Send button, then 10 under the header panel and the tabs.
		c.gridy = 0;	c.gridx = 0;		c.insets.bottom += 5;	c.weightx=1;    c.fill = GridBagConstraints.NONE;
		JButton send = new JButton(Loc.translate("mail.ac.send"));
		send.setActionCommand(sActSend);
		send.addActionListener(actHand);
		gridBag.setConstraints(send, c);
		add(send);

		c.gridy = 1;	c.gridx = 0;		c.insets.bottom += 5;	c.weightx=1;   	c.fill = GridBagConstraints.HORIZONTAL;
		gridBag.setConstraints(toCcSubjectPanel, c);
		add(toCcSubjectPanel);

		// Only the tabbed pane has weighty, so extra height goes to the body and attachments.
		c.gridy = 2;	c.gridx = 0;		c.weighty = 5.0;	c.weightx = 1.0;	c.fill = GridBagConstraints.BOTH;
		gridBag.setConstraints(jt, c);
		add(jt);
	}

	void SetMailSendMgr(M_TMailSendMgr aMailSendMgr) {
		iMailSendMgr=aMailSendMgr;
	}
	
	/**
	 * The two flags are independent: aAllow shows the Add button and aRem shows the Remove button.
	 */
	void IsAttachmentsHandling(boolean aAllow, boolean aRem) {
		iAddBtn.setVisible(aAllow);
		iRemBtn.setVisible(aRem);
	}

	@Override
	public Dimension getPreferredSize() {
		// Returns one shared 500 by 400 size, whatever the content.
		return(sPrefSize);
	}

	void SetMailMsg(M_TMsg aMsg) {
		iMsg = aMsg;
		// A newly set message counts as unsubmitted, so the panel frees it unless Send is pressed.
		iMsgSubmitted = false;
		update();
	}

	@Override
	public void BGFree() {
		try {
			// An unsubmitted message is freed here; a submitted one was passed to the send manager
			// and is only dropped from the panel.
			if (iMsg!=null && !iMsgSubmitted) {
				iMsg.BGFree();
			}
			iMsg = null;
			iMsgSubmitted = false;
		} catch (Throwable ignore) {}
	}

	private void update() {
		// With no message, the controls keep their current content.
		if (iMsg == null) return;
		
		iTos.FromModel(iMsg);
		iCcs.FromModel(iMsg);
		iSubject.setText(iMsg.GetSubject());
		iBody.setText(iMsg.GetBody());
		Vector v = iMsg.GetAttachments();
		// Attachments are copied into a fresh model, so list edits do not touch the message's
		// vector until commit.
		DefaultListModel m = new DefaultListModel();
		for (int i = 0; i < v.size(); i++) {
			m.addElement(v.elementAt(i));
		}
		iAtts.setModel(m);
	}

	// commits data from GUI to iMsg
	private void commit() {
		if (iMsg == null) return;

		iTos.ToModel(iMsg);
		iCcs.ToModel(iMsg);
		iMsg.SetSubject(iSubject.getText());
		iMsg.SetBody(iBody.getText());

		final ListModel mdl=iAtts.getModel();
		final Vector atts=iMsg.GetAttachments();
		// The message's own attachment vector is cleared and refilled in list order, so adds and
		// removals in the list take effect only here.
		atts.removeAllElements();
		for (int i = 0; i < mdl.getSize(); i++) {
			atts.addElement(mdl.getElementAt(i));
		}
	}

}
