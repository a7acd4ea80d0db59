/*
 * Modal dialog for composing a mail message and handing it to the shared send queue. A static
 * entry point builds the dialog through GetDialog, loads the message into the MainPanel, which
 * copies its To, Cc, subject and body into editable fields, and shows it modally. Confirming
 * writes the fields back into the same message object, marks it submitted and passes it to
 * M_TMailSendMgr. Disposing frees the content pane, and the panel frees the message only if it was
 * never submitted. An attachments sub-dialog edits a copy of the message's attachment list and
 * writes it back only on confirmation, while recipient fields check addresses on focus loss and
 * again on commit.
 */
package com.ralletor.bg.core.server.ui.mail;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.mail.M_TAddressValidator;
import com.ralletor.bg.core.server.gen.mail.M_TBytesDataSource;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import jakarta.mail.internet.MimeBodyPart;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class M_TDialog extends BG_TOptionDialog {
	/**
	 * Used by every MainPanel as its preferred size, 500 by 400 pixels; set once in the static
	 * initializer together with the icon drawn beside every attachment.
	 */
	private static Dimension sPrefSize;
	private static Icon sFileIcon;
	static {
		try {
			Loc.addDatabase("mail");
		} catch (Throwable _t) {
			_t.printStackTrace();
		}

		sPrefSize = new Dimension(500, 400);
		sFileIcon = UIManager.getIcon("FileView.fileIcon");
	}

	public static void SendMail(Window aParent, M_TMailMsg aMail) {
		M_TDialog _dlg = GetDialog(aParent);

		_dlg.SetMailMsg(aMail);

		_dlg.setVisible(true);
	}

	/**
	 * A message without a sender gets an NTF_TProxy to the context's server host and is flagged so
	 * that M_TMailMsg.BGFree closes that proxy after sending; a message that already has a sender
	 * keeps it. The callback table, when given, is passed to NTF_TProxy before the proxy is built,
	 * and the attachments button is then limited to removing.
	 */
	public static void SendMailViaNTF(Window aParent, M_TMailMsg aMail, Hashtable aDSsNTFCBvE) throws Exception {
		if (aMail.GetMailSender() == null) {
			if (aDSsNTFCBvE != null)
				NTF_TProxy.SetCBvE(aDSsNTFCBvE);

			aMail.SetMailSender(new NTF_TProxy(Context.getContext().getServerHost(), false));
			aMail.SetMailSenderToBeFreed(true);
		}

		M_TDialog _dlg = GetDialog(aParent);

		_dlg.SetMailMsg(aMail);
		MainPanel _pnl = _dlg.getMainPanel();
		_pnl.configureAttachmentsHandling(false, true);

		_dlg.setVisible(true);
	}

	/**
	 * Throws NullPointerException for a null parent; each call builds a new dialog, centred on the
	 * screen because setLocationRelativeTo gets null.
	 */
	public static M_TDialog GetDialog(Window aParent) {
		if (aParent == null)
			throw new NullPointerException("No parent window.");

		M_TDialog _dlg = new M_TDialog(aParent);

		_dlg.setLocationRelativeTo(null);

		return _dlg;
	}

	public void SetMailMsg(M_TMailMsg aMail) {
		getMainPanel().setMailMessage(aMail);
	}

	/**
	 * Commits the fields and queues the message before the base class handles the confirmation;
	 * the actual send happens later on the send manager's worker thread, so this returns without
	 * waiting for it.
	 */
	public void yes() {
		getMainPanel().sendMessage();

		super.yes();
	}

	/**
	 * An exception while freeing the content pane is only printed, so super.dispose still runs.
	 */
	public void dispose() {
		try {
			BG_TFree.BGFree(getContentPane());
		} catch (Exception _e) {
			_e.printStackTrace();
		}

		super.dispose();
	}

	private M_TDialog(Window aParent) {
		super(aParent, Loc.translate("mail.dlg.tit"));

		setModal(true);

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		mMainPanel = new MainPanel();
		// Every dialog uses the one M_TMailSendMgr instance, so messages from all dialogs go
		// through a single queue.
		mMainPanel.setMailSendMgr(M_TMailSendMgr.GetInstance());

		setContent(mMainPanel);

		getYesButton().setText(Loc.translate("mail.ac.send"));
		getYesButton().setVisible(true);

		getCancelButton().setVisible(true);

		setDefaultButton(null);

		pack();
	}

	private MainPanel getMainPanel() {
		return mMainPanel;
	}

	private MainPanel mMainPanel;

	private class MainPanel extends BG_TPageBox implements BG_IFreeable {
		public MainPanel() {
			iMessage = null;

			iTo = new RecipientTextField(RecipientTextField.sTo);
			iCc = new RecipientTextField(RecipientTextField.sCc);

			iSubject = new BG_TTextField();

			iBody = new JTextArea();
			iAttachmentsButton = new BG_TButton(new AttachmentsAction());

			BG_TScrollPane _bodyScroller = new BG_TScrollPane(iBody);

			_bodyScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			_bodyScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

			BG_TParameterGroup _grp = new BG_TParameterGroup(true);

			JPanel _tabPanel = new JPanel();
			_tabPanel.setOpaque(false);
			_tabPanel.setLayout(new BorderLayout());
			_tabPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
			_tabPanel.add(_bodyScroller);

			add(new BG_TParameterContainer(_grp, iTo, new JLabel(Loc.translate("mail.cap.to")), 1));
			add(new BG_TParameterContainer(_grp, iCc, new JLabel(Loc.translate("mail.cap.cc")), 1));
			add(new BG_TParameterContainer(_grp, iSubject, new JLabel(Loc.translate("mail.cap.subject")), 1));
			add(new BG_TParameterContainer(_grp, iAttachmentsButton));
			add(new BG_TParameterContainer(_grp, _bodyScroller, new JLabel(Loc.translate("mail.cap.message")), 2));
		}

		public void setMailSendMgr(M_TMailSendMgr aMailSendMgr) {
			iMailSendMgr = aMailSendMgr;
		}

		/**
		 * The button shows when either operation is allowed; the flags are read each time the
		 * attachments dialog opens, e.g. (false, true) shows the button with only the Remove
		 * control visible.
		 */
		public void configureAttachmentsHandling(boolean aAdd, boolean aRemove) {
			iAttachmentsButton.setVisible(aAdd || aRemove);

			iAddAttachments = aAdd;
			iRemoveAttachments = aRemove;
		}

		public Dimension getPreferredSize() {
			return sPrefSize;
		}

		/**
		 * Resets the submitted flag so a newly loaded message counts as owned by this panel until
		 * it is sent.
		 */
		public void setMailMessage(M_TMailMsg aMessage) {
			iMessage = aMessage;
			iMessageSubmitted = false;

			update();
		}

		public M_TMsg getMailMessage() {
			return iMessage;
		}

		/**
		 * Frees the message only if it was never submitted, because a submitted message is freed
		 * by M_TMailSendMgr after a successful send; any error while freeing is swallowed.
		 */
		public void BGFree() {
			try {
				if (iMessage != null && !iMessageSubmitted) {
					iMessage.BGFree();
				}

				iMessage = null;
				iMessageSubmitted = false;
			} catch (Throwable _eat) {}
		}

		/**
		 * Keeps a reference before commit and sets the submitted flag before queueing, so a later
		 * BGFree from dispose does not free a message the worker thread may be sending.
		 */
		private void sendMessage() {
			M_TMailMsg _current = iMessage;

			commit();

			iMessageSubmitted = true;
			iMailSendMgr.SendMail(_current);
		}

		private void update() {
			if (iMessage == null)
				return;

			iTo.FromModel(iMessage);
			iCc.FromModel(iMessage);

			iSubject.setText(iMessage.GetSubject());
			iBody.setText(iMessage.GetBody());
		}

		private void commit() {
			if (iMessage == null)
				return;

			iTo.ToModel(iMessage);
			iCc.ToModel(iMessage);

			iMessage.SetSubject(iSubject.getText());
			iMessage.SetBody(iBody.getText());
		}

		private M_TMailMsg iMessage;
		private boolean iMessageSubmitted = false;

		private RecipientTextField iTo;
		private RecipientTextField iCc;
		private BG_TTextField iSubject;
		private JTextArea iBody;
		private BG_TButton iAttachmentsButton;

		private boolean iAddAttachments = true;
		private boolean iRemoveAttachments = true;

		private M_TMailSendMgr iMailSendMgr;

		private class AttachmentsAction extends AbstractAction {
			public AttachmentsAction() {
				putValue(Action.NAME, Loc.translate("mail.button.attachments"));
			}

			public void actionPerformed(ActionEvent ae) {
				Window _parent = SwingUtilities.getWindowAncestor(M_TDialog.this.getMainPanel());
				AttachmentsDialog _dialog =
						new AttachmentsDialog(_parent, getMailMessage(), iAddAttachments, iRemoveAttachments);

				_dialog.setVisible(true);
			}
		}
	}

	/**
	 * Add and Remove change only the list model, so cancelling leaves the message's attachments
	 * unchanged.
	 */
	private class AttachmentsDialog extends BG_TOptionDialog {
		public AttachmentsDialog(Window aParent,
				M_TMsg aMessage,
				boolean aAddVisible,
				boolean aRemoveVisible) {
			super(aParent);

			setModal(true);
			setTitle(Loc.translate("mail.title.attachments"));

			iMessage = aMessage;

			iAttachments = new JList<>();
			iAttachments.setCellRenderer(new DefaultRenderer());

			BG_TScrollPane _scroller = new BG_TScrollPane(iAttachments);

			_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

			_scroller.setPreferredWidth(500);

			ActionHandler _handler = new ActionHandler();

			iAddRemovePane = new BG_TAddRemovePane(_scroller);

			iAddRemovePane.getAddButton().setActionCommand(ACTION_COMMAND_ADD);
			iAddRemovePane.getAddButton().addActionListener(_handler);
			iAddRemovePane.getAddButton().setVisible(aAddVisible);

			iAddRemovePane.getRemoveButton().setActionCommand(ACTION_COMMAND_REMOVE);
			iAddRemovePane.getRemoveButton().addActionListener(_handler);
			iAddRemovePane.getRemoveButton().setVisible(aRemoveVisible);

			setContent(iAddRemovePane);

			// Copies the attachments into a fresh model, so list edits don't touch the message's
			// vector before yes().
			Vector _atts = iMessage.GetAttachments();
			DefaultListModel<Object> _model = new DefaultListModel<>();

			for (Object _att: _atts)
				_model.addElement(_att);

			iAttachments.setModel(_model);

			getYesButton().setVisible(true);

			getCancelButton().setVisible(true);

			pack();

			setLocationRelativeTo(null);
		}

		/**
		 * Replaces the message's attachments in place with the list contents in display order,
		 * e.g. after adding a file and removing one of two originals, the vector holds the
		 * remaining original followed by the new File.
		 */
		public void yes() {
			ListModel _model = iAttachments.getModel();
			Vector _atts = iMessage.GetAttachments();

			_atts.removeAllElements();

			for (int _i = 0; _i < _model.getSize(); _i++) {
				_atts.addElement(_model.getElementAt(_i));
			}

			super.yes();
		}

		private M_TMsg iMessage;

		private JList<Object> iAttachments;
		private BG_TAddRemovePane iAddRemovePane;

		private static final String ACTION_COMMAND_ADD = "+";
		private static final String ACTION_COMMAND_REMOVE = "-";

		private class ActionHandler implements ActionListener {
			/**
			 * Remembers the chooser's last directory between Add clicks within this dialog; it is
			 * updated even when the chooser is cancelled.
			 */
			private File iCurrentDirectory = null;

			public void actionPerformed(ActionEvent ae) {
				JButton _button = (JButton) ae.getSource();
				String _command = _button.getActionCommand();

				if (ACTION_COMMAND_ADD.equals(_command)) {
					JFileChooser _chooser = new JFileChooser(iCurrentDirectory);
					int _returnVal = _chooser.showOpenDialog(AttachmentsDialog.this);

					iCurrentDirectory = _chooser.getCurrentDirectory();

					if (_returnVal == JFileChooser.APPROVE_OPTION) {
						File _file = _chooser.getSelectedFile();

						// Only existing files are added, as File objects.
						if (_file.exists()) {
							DefaultListModel<Object> _model = (DefaultListModel<Object>)iAttachments.getModel();

							_model.addElement(_file);
						}
					}
				} else if (ACTION_COMMAND_REMOVE.equals(_command)) {
					int[] _indexes = iAttachments.getSelectedIndices();

					if (_indexes != null && _indexes.length > 0) {
						DefaultListModel<Object> _model = (DefaultListModel<Object>)iAttachments.getModel();

						// Removes from the highest selected index down, because each removal
						// shifts later elements up: for selection [1, 3] removing 3 then 1 hits
						// both, whereas ascending order would remove 1 and then the element
						// originally at 4.
						for (int _i = _indexes.length - 1; _i >= 0; _i--) {
							_model.remove(_indexes[_i]);
						}
					}
				}
			}
		}

		private class DefaultRenderer extends DefaultListCellRenderer {
			public Component getListCellRendererComponent(JList<? extends Object> aList,
					Object aValue,
					int aIndex,
					boolean aIsSelected,
					boolean aCellHasFocus) {
				JLabel _label = (JLabel) super.getListCellRendererComponent(aList,
						aValue,
						aIndex,
						aIsSelected,
						aCellHasFocus);

				// A File keeps the text set by the superclass, its toString; other types supply a
				// name, and if a lookup throws or yields null the default text stays.
				String _filename = null;

				try {
					if (aValue instanceof File)
						_filename = null;
					else if (aValue instanceof BG_TURL)
						_filename = ((BG_TURL)aValue).FileName();
					else if (aValue instanceof MimeBodyPart)
						_filename = ((MimeBodyPart)aValue).getFileName();
					else if (aValue instanceof String[])
						_filename = ((String[])aValue)[0];
					else if (aValue instanceof M_TBytesDataSource)
						_filename = ((M_TBytesDataSource)aValue).getName();
				} catch (Throwable _eat) {}

				setIcon(sFileIcon);

				if (_filename != null) {
					_label.setText(_filename);
				}

				return _label;
			}
		}
	}

	/**
	 * Bound to either the To or the Cc addresses of a message, chosen by the mode byte given at
	 * construction.
	 */
	private static class RecipientTextField extends BG_TTextField {
		private static final byte sTo = 1;
		private static final byte sCc = 2;

		RecipientTextField(byte aMode) {
			iMode = aMode;

			addFocusListener(new FocusHandler());
		}

		/**
		 * A non-null validator result replaces the loaded text with its index 0 entry without a
		 * warning, unlike ToModel and focus loss.
		 */
		void FromModel(M_TMsg aMessage) {
			String _recs = null;

			if (iMode == sTo) {
				_recs = aMessage.Tos2String();
			} else if (iMode == sCc) {
				_recs = aMessage.Ccs2String();
			}

			String[] _validated = M_TAddressValidator.Validate(_recs);

			if (_validated != null)
				_recs = _validated[0];

			setText(_recs);
		}

		/**
		 * A non-null validator result supplies corrected text at index 0, which is stored, and a
		 * warning at index 1, which is shown; a null result stores the text as typed.
		 */
		void ToModel(M_TMsg aMessage) {
			String _txt = getText();
			String[] _result = M_TAddressValidator.Validate(_txt);

			if (_result != null) {
				_txt = _result[0];

				Msg.warning(this, _result[1]);
			}

			if (iMode == sTo) {
				aMessage.SetTos(_txt);
			} else if (iMode == sCc) {
				aMessage.SetCcs(_txt);
			}
		}

		private byte iMode;

		private class FocusHandler implements FocusListener {
			public void focusGained(FocusEvent aEvent) {}

			/**
			 * Replaces the text with the corrected form and warns each time the field loses focus,
			 * so problems show before Send.
			 */
			public void focusLost(FocusEvent aEvent) {
				String[] _validated = M_TAddressValidator.Validate(getText());

				if (_validated != null) {
					setText(_validated[0]);

					Msg.warning(RecipientTextField.this, _validated[1]);
				}
			}
		}
	}
}
