package com.ralletor.bg.core.server.ui.mail;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TFree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for sending an email.
 */
public class M_TDialog extends JDialog
{
	/**
	 * Registers the "mail" translation database before any dialog translates its title. A failure
	 * is only printed, so the class still loads.
	 */
	static
	{
		try
		{
			Loc.addDatabase("mail");
		}
		catch (Throwable thr) { thr.printStackTrace(); }
	}

	/**
	 * Displays an email dialog for sending a email.
	 * It is assumed, that all addresses are already added to the email message.
	 * The parent window must not be null.
	 */
	public static void SendMail(Window aParent, M_TMsg aMsg)
	{
		M_TDialog dlg = M_TDialog.GetDialog(aParent);
		dlg.SetMailMsg(aMsg);
		// The dialog is non-modal, so this returns while the dialog is still open.
		dlg.show();
	}

	/**
	 * Displays an email dialog sending the mail via the notification server.
	 */
	public static void SendMailViaNTF(Window aParent, M_TMsg aMsg, Hashtable aNTFMultipleServerParam) throws Exception
	{
		// The notification server proxy is created only when the message has no sender yet, and it
		// is marked to be freed along with the message. The server parameters are set before the
		// proxy is constructed.
		if (aMsg.GetMailSender() == null)
		{
			if (aNTFMultipleServerParam != null)
			{
				NTF_TProxy.SetCBvE(aNTFMultipleServerParam);
			}
			aMsg.SetMailSender(new NTF_TProxy(Context.getContext().getServerHost()));
			aMsg.SetMailSenderToBeFreed(true);
		}
		M_TDialog dlg = M_TDialog.GetDialog(aParent);
		dlg.SetMailMsg(aMsg);
		dlg.getMainPanel().IsAttachmentsHandling(false,true);
		dlg.show();
	}


	/**
	 * Returns a dialog which can be displayed later.
	 * The parent window must not be null.
	 */
	public static M_TDialog GetDialog(Window aParent)
	{
		if (aParent == null) throw new NullPointerException("No parent window.");

		M_TMainPanel pan = new M_TMainPanel();
		pan.SetMailSendMgr(M_TMailSendMgr.GetInstance());

		M_TDialog dlg = new M_TDialog(aParent, pan);
		dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// getLocationOnScreen needs a showing parent, so with an invisible parent the dialog keeps
		// its default position. The dialog size is already known because the constructor packs it.
		if (aParent.isVisible())
		{
			Point ploc = aParent.getLocationOnScreen();
			Dimension scale = aParent.getSize();
			Dimension cmsz = dlg.getSize();

			// center on the parent, but keep away from the screen corner
			int x = ploc.x + (scale.width - cmsz.width) / 2;
			// Example: a parent at x 100 with width 800 and a dialog of width 400 gives x 300. A
			// result below 10 is moved to 20, while values from 10 to 19 are kept.
			if (x < 10)
			{
				x = 20;
			}
			int y = ploc.y + (scale.height - cmsz.height) / 2;
			if (y < 10)
			{
				y = 20;
			}

			dlg.setLocation(x,y);
		}
		return (dlg);
	}


	/**
	 * Sets the mail message to send into the dialog.
	 */
	public void SetMailMsg(M_TMsg aMsg)
	{
		getMainPanel().SetMailMsg(aMsg);
	}


	/**
	 * Destroys the dialog and frees all resources.
	 */
	@Override
	public void dispose()
	{
		System.out.println("M_TDialog.dispose");
	  long curTime = System.currentTimeMillis();

		MouseEvent dum1 = new MouseEvent(this,MouseEvent.MOUSE_EXITED,curTime,0,0,0,0,false);
		dispatchEvent(dum1);
		FocusEvent dum2 = new FocusEvent(this,FocusEvent.FOCUS_LOST);
		dispatchEvent(dum2);

		// The content is freed before the window itself is disposed.
		BG_TFree.BGFree(getContentPane());
		super.dispose();
	}

	/**
	 * Private constructor, creating the ui aspects of the mail editing.
	 */
	private M_TDialog(Window aParent, JPanel aPanel)
	{
		super(aParent,Loc.translate("mail.dlg.tit"));
		setModal(false);

		Container cmp = getContentPane();
		cmp.setLayout(new BorderLayout());

		aPanel.setBorder(new EmptyBorder(8,8,11,8));
		cmp.add("Center",aPanel);
		this.pack();
	}

	/**
	 * Looks up the main panel in the content pane.
	 */
	private M_TMainPanel getMainPanel()
	{
		// Scans only direct children of the content pane, and returns null if no main panel was
		// added.
		M_TMainPanel pan = null;
		Container cmp = getContentPane();
		for(int i = 0 ; i < cmp.getComponentCount()&&pan==null ; i++)
		{
			Component cur = cmp.getComponent(i);
			if(cur instanceof M_TMainPanel)
			{
				pan=(M_TMainPanel)cur;
			}
		}

		return(pan);
	}
}
