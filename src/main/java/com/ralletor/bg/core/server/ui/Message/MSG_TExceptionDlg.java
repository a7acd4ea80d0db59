package com.ralletor.bg.core.server.ui.Message;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.mail.M_TDialog;
import com.ralletor.bg.core.server.ui.mail.M_TMailMsg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Creates a dialog that specifies that an exception has occured.
 *
 */
public class MSG_TExceptionDlg extends BG_TAlertDialog
{
	/**
	 * Adds the 'applications' database into the message lookup.
	 */
	static { Loc.addDatabase("applications"); }

	private String iMessage;
	private Throwable iThrowable;
	private Component iDetails;

	/**
	 * Creates the message for the given arguments. Checks whether given message
	 * is null or throwable's message from localize is null.
	 * <pre>
	 * <b>Parameters</b>
	 *   String message   - A message.
	 *   Throwable        - A throwable.
	 * <b>Returns</b>
	 *   String           - A message for the parameters.
	 * </pre>
	 */
	private static String getMessageFrom(String message, Throwable e)
	{
		// Fallback order is the caller's message, then the throwable's localized message, then its
		// toString(). When message is null, e must not be null.
		if (message != null)
		{
			// the user specified message is not null
			// use it as the message
			return message;
		}
		else
		{
			// we create a message from the following
			// data in the throwable's results
			String msg = e.getLocalizedMessage();
			if (msg != null)
				return msg;
			else
			{
				// the exception has no message...
				// we can use the toString method
				return e.toString();
			}
		}
	}

	/**
	 * Creates the stack trace from the given parameters.
	 * <pre>
	 * <b>Parameters</b>
	 *   String message   - A message.
	 *   Throwable        - A throwable.
	 * <b>Returns</b>
	 *   String           - A stack trace from the parameters.
	 * </pre>
	 */
	private static String getStackTraceFrom(String message, Throwable e)
	{
		// write the error in a stack
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		// The writer uses the platform default charset, and boas.toString() below decodes with the
		// same default, so the trace text round-trips unchanged.
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(boas));

		e.printStackTrace(pw);

		try
		{
			// The flush must come before reading boas; otherwise text still buffered in the writer
			// would be missing from the result.
			pw.flush();
			pw.close();
			boas.close();
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}

		// A ByteArrayOutputStream stays readable after close, so the collected trace is still
		// available here.
		return boas.toString();

	}

	/**
	 * Creates an exception dialog with the given parameters.
	 * <pre>
	 * <b>Parameters</b>
	 *   Window window    - The owner window.
	 *   Throwable        - A throwable to set.
	 * </pre>
	 */
	public MSG_TExceptionDlg(Window window, Throwable e)
	{
		this(window, null, e);
	}

	/**
	 * Creates an exception dialog with the given parameters.
	 * <pre>
	 * <b>Parameters</b>
	 *   Window window    - The owner window.
	 *   String message   - A message to set.
	 *   Throwable        - A throwable to set.
	 * </pre>
	 */
	public MSG_TExceptionDlg(Window window, String message, Throwable e)
	{
		this(window, message, null, e);
	}

	/**
	 * Creates an exception dialog with the given parameters.
	 * <pre>
	 * <b>Parameters</b>
	 *   Window window    - The owner window.
	 *   String message   - A message to set.
	 *   String info      - An info to set.
	 *   Throwable        - A throwable to set.
	 * </pre>
	 */
	public MSG_TExceptionDlg(Window window, String message, String info, Throwable e)
	{
		super(window);

		// Both are kept for the details and mail actions. Those actions print iThrowable's stack
		// trace, so it must not be null when either button is used.
		this.iMessage = message;
		this.iThrowable = e;

		// build the gui
		{
			setModal(true);

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			// set a generic title for exception dialogs
			setTitle(Loc.translate("applications.title.ERROR"));

			// set the icon
			setIcon(UIManager.getIcon("OptionPane.errorIcon"));

			// set the message
			setMessage(getMessageFrom(message, e));

			setInfo(info);

			// add a details button
			BG_TButton detailsButton =
				new BG_TButton(new ShowHideDetailsAction());

			// Buttons are added in this order, so details comes before mail.
			BG_TButton mailButton =
				new BG_TButton(new SendMailAction());

			// show the yes button
			getYesButton().setVisible(true);

			addActionButton(detailsButton);
			addActionButton(mailButton);

			// refresh the layout
			pack();
		}
	}

	/**
	 * An action responsible for showing and hiding the details of the
	 * exception.
	 */
	private class ShowHideDetailsAction extends AbstractAction
	{
		private boolean iDetailsVisible;

		/**
		 * Constructs the show hide details action.
		 */
		public ShowHideDetailsAction()
		{
			iDetailsVisible = false;

			// set the caption initially to show details
			putValue(AbstractAction.NAME, Loc.translate("applications.caption.SHOW_DETAILS"));
		}

		/**
		 * Shows or hides the stack trace panel.
		 * <pre>
		 * <b>Parameters</b>
		 *   ActionEvent event - The triggered action.
		 * </pre>
		 */
		public void actionPerformed(ActionEvent e)
		{
			// The details panel is built on the first click only and then reused. Later clicks
			// just toggle its visibility.
			if (iDetails == null)
			{
				// create the content for the first time
				JTextArea ta =
					new JTextArea(getStackTraceFrom(iMessage, iThrowable));

				ta.setMargin(new Insets(5,5,5,5));
				ta.setRows(10);
				ta.setColumns(10);
				ta.setEditable(false);
				ta.setBackground(Color.white);
				ta.setWrapStyleWord(true);

				// encapsulate the textarea into a scrollpane
				BG_TScrollPane sp = new BG_TScrollPane(ta);

				setOptionalContent(sp);

				iDetails = sp;
			}

			// toggle the visibility of the details
			iDetailsVisible = !iDetailsVisible;
			iDetails.setVisible(iDetailsVisible);
			// The dialog can be resized only while the details are shown.
			setResizable(iDetailsVisible);

			putValue(AbstractAction.NAME, iDetailsVisible?
				Loc.translate("applications.caption.HIDE_DETAILS") : Loc.translate("applications.caption.SHOW_DETAILS"));

			// fit the dialog on the new contents
			setMinimumSize(null);
			// With the minimum size cleared above, pack() can shrink the dialog again when details
			// are hidden. The packed size then becomes the new minimum, so the user cannot resize
			// below it.
			setSize(300, 300);
			validate();
			pack();
			setMinimumSize(getSize());
		}
	}


	/**
	 * An action responsible for sending of an information mail.
	 */
	private class SendMailAction extends AbstractAction
	{
		/**
		 * Constructs the send mail action.
		 */
		public SendMailAction()
		{
			// set the mail caption
			putValue(AbstractAction.NAME, Loc.translate("applications.caption.MAIL"));
		}

		/**
		 * Shows the mail dialog.
		 * <pre>
		 * <b>Parameters</b>
		 *   ActionEvent event - The triggered action.
		 * </pre>
		 */
		public void actionPerformed(ActionEvent e)
		{
			// Any failure opening the mail dialog is reported to the user together with the
			// exception's message.
			try
			{
				M_TDialog dlg = M_TDialog.GetDialog(MSG_TExceptionDlg.this);

				dlg.setModal(true);
				dlg.SetMailMsg(MakeDefMailMsg());
				dlg.setVisible(true);
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
				Msg.error(MSG_TExceptionDlg.this, Loc.translate("applications.err.couldnotsendmail", ee.getMessage()));
			}
		}

		/**
		 * Creates a new M_TMailMsg from the exception data.
		 * <pre>
		 * <b>Returns</b>
		 *   M_TMailMsg - A new M_TMailMsg from the exception data.
		 * </pre>
		 */
		private M_TMailMsg MakeDefMailMsg()
		{
			M_TMailMsg m = new M_TMailMsg();

			// These defaults stay in the mail body when the host or version lookup fails.
			String serverHost = "unknown";
			String vIinfo     = "unknown";

			Logon_TProxy sbes = null;

			// Throwable is caught so that even an Error during the lookup still lets the mail be
			// composed.
			try
			{ 
				serverHost = Context.getContext().getServerHost();
				sbes = new Logon_TProxy(serverHost);
				vIinfo = sbes.GetVersionInfo();
			}
			catch (Throwable e){ e.printStackTrace(); }
			finally
			{
				// sbes is null if the proxy constructor threw. Otherwise the connection is
				// cancelled whether or not GetVersionInfo succeeded.
				if (sbes != null)
					sbes.CancelConnection();
				sbes = null;
			}

			m.SetSubject(Loc.translate("applications.errmail.subj"));

			StringBuilder sb = new StringBuilder(500);

			sb.append("Server Host : ").append(serverHost).append("\n");
			sb.append("Server Version Info : ").append(vIinfo).append("\n");
			sb.append("\n");

			// This line appears only when the caller gave a message. The throwable's own message
			// still appears in the stack trace below.
			if (iMessage != null)
			  sb.append("Error Message : ").append(iMessage).append("\n");

			sb.append("\n");
			sb.append("StackTrace : ").append(getStackTraceFrom(iMessage, iThrowable));

			m.SetBody(sb.toString());

			return m;
		}
	}

}
