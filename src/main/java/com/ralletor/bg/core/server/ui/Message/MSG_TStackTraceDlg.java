package com.ralletor.bg.core.server.ui.Message;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.mail.M_TDialog;
import com.ralletor.bg.core.server.ui.mail.M_TMailMsg;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Creates a dialog used to show in a given stack trace using JDialog.
 *
 */
public class MSG_TStackTraceDlg extends JDialog
{
	/**
	 * Adds the 'applications' data into the message lookup.
	 */
	static
	{
		// A failure here is caught so the class still loads. An exception escaping a static
		// initializer would leave the class unusable.
		try
		{
			Loc.addDatabase("applications");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates a stack trace dialog for given string.
	 * <pre>
	 * <b>Parameters</b>
	 *   Dialog dlg         - The gui component.
	 *   String stackTrace -A stack trace to set.
	 * </pre>
	 */
	public MSG_TStackTraceDlg(Dialog dlg, String stackTrace)
	{
		// The dialog is modal by default.
		this(dlg, stackTrace, true);
	}

	/**
	 * Creates a stack trace dialog for given string.
	 * <pre>
	 * <b>Parameters</b>
	 *   Frame frame        - The gui component.
	 *   String stackTrace  - A stack trace to set.
	 * </pre>
	 */
	public MSG_TStackTraceDlg(Frame frame, String stackTrace)
	{
		this(frame, stackTrace, true);
	}

	/**
	 * Creates a stack trace dialog for given string.
	 * <pre>
	 * <b>Parameters</b>
	 *   Dialog dlg         - The gui component.
	 *   String stackTrace  - A stack trace to set.
	 *   boolean modal      - Whether the component is modal.
	 * </pre>
	 */
	public MSG_TStackTraceDlg(Dialog dlg, String stackTrace, boolean modal)
	{
		super(dlg, modal);
		// This must be set before Build(), which reads it into the text area.
		this.iStackTrace = stackTrace;
		Build();
	}

	/**
	 * Creates a stack trace dialog for given string.
	 * <pre>
	 * <b>Parameters</b>
	 *   Frame frame        - The gui component.
	 *   String stackTrace  - A stack trace to set.
	 *   boolean modal      - Whether the component is modal.
	 * </pre>
	 */
	public MSG_TStackTraceDlg(Frame frame, String stackTrace, boolean modal)
	{
		super(frame, modal);
		this.iStackTrace = stackTrace;
		Build();
	}

	/**
	 * Builds the Jdialog and positions all components.
	 */
	private void Build()
	{
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(Loc.translate("applications.caption.MOREINFO"));

		JTextArea moreInfo = new JTextArea(iStackTrace);
		moreInfo.setEditable(false);
		moreInfo.setBackground(Color.white);
		moreInfo.setWrapStyleWord(true);

		AL al = new AL();
		
		BG_TButton closeDialog = new BG_TButton(Loc.translate("applications.caption.CLOSE"));
		// These commands must match the strings checked in AL.actionPerformed.
		closeDialog.setActionCommand("Close");
		closeDialog.addActionListener(al);

		BG_TButton mail = new BG_TButton(Loc.translate("applications.caption.MAIL"));
		mail.setActionCommand("Mail");
		mail.addActionListener(al);

		JScrollPane mip = new JScrollPane(moreInfo);

		// This is one row with two equal-width cells and 6-pixel gaps, with mail on the left and
		// close on the right.
		JPanel buttonPanel = new JPanel(new GridLayout(1,2,6,6));
		buttonPanel.add(mail);
		buttonPanel.add(closeDialog);

		JPanel contentPane = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0,0,0,0);

		gbc.gridx = 0;
		gbc.gridy = 0;
		// The scroll pane takes all extra space when the dialog is resized.
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		contentPane.add(mip, gbc);

		// GridBagLayout copies the constraints on add, so changing gbc now affects only the button
		// row. That row gets an 11-pixel gap above it and keeps its preferred size.
		gbc.insets.top = 11;
		gbc.weighty = 0.0;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		contentPane.add(buttonPanel, gbc);

		contentPane.setBorder(new EmptyBorder(10,10,10,10));
		setContentPane(contentPane);
		pack();
		// This overrides the packed size with a fixed 400 x 300.
		setSize (new Dimension(400,300));
	}
	
	/**
	 * Creates the dialog for the mail message and sets this to be visible.
	 */
	private void SendMail()
	{
		try
		{
			// The mail dialog is owned by the frame enclosing this dialog.
			M_TDialog dlg = M_TDialog.GetDialog(BGUtilities.FrameForComponent(this));

			dlg.setModal(true);
			dlg.SetMailMsg(MakeDefMailMsg());
			dlg.setVisible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(this, Loc.translate("applications.err.couldnotsendmail", e.getMessage()));
		}
	}
	
	/**
	 * Makes a default mail message where the stack trace is entered into the body
	 * and the subject is set to the localized error mail subject.
	 * 
	 * @return The default mail message.
	 */
	private M_TMailMsg MakeDefMailMsg()
	{
		M_TMailMsg m = new M_TMailMsg();

		String serverHost = "unknown";
		String vIinfo     = "unknown";

		Logon_TProxy sbes = null;

		try
		{ 
			serverHost = Context.getContext().getServerHost();

			sbes = new Logon_TProxy(serverHost);

			vIinfo = sbes.GetVersionInfo();
		}
		catch (Throwable e){ e.printStackTrace(); }
		finally
		{
			if (sbes != null)
				sbes.CancelConnection();
			sbes = null;
		}

		m.SetSubject(Loc.translate("applications.errmail.subj"));

		StringBuffer sb = new StringBuffer(500);

		sb.append("Server Host : ").append(serverHost).append("\n");
		sb.append("Server Version Info : ").append(vIinfo).append("\n");
		sb.append("\n");

		// If iStackTrace is null, StringBuffer appends the text "null".
		sb.append("StackTrace : ").append(iStackTrace);

		m.SetBody(sb.toString());

		return m;
	}

	private String iStackTrace;


	/** The accessory inner class, <code>ActionListener</code>.  This class is
	responsible for listening to the buttons that were added by the main layout.
	*/
	private class AL implements ActionListener
	{
		/**
		 * @param e ActionEvent.
		 */
		public void actionPerformed(ActionEvent e)
		{
			String cmd = e.getActionCommand();

			// Both buttons hide the dialog first, so it is already hidden when the mail dialog
			// opens. It is hidden, not disposed, and can be shown again.
			setVisible(false);

			if ("Mail".equals(cmd))
				SendMail();
		}
	}
}
