/*
 * Shows a modal error dialog for a Throwable, with a button that toggles a stack-trace panel and a
 * button that opens a prefilled mail dialog. The visible message is the caller's text if given,
 * otherwise the throwable's localized message, otherwise its toString(). The stack-trace panel is
 * built on the first toggle, stored in a shared field and reused. The mail body collects the
 * server host and version through a short-lived logon proxy connection, then adds the explicit
 * message and the stack trace.
 */
package com.ralletor.bg.core.server.ui.Message;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.mail.M_TDialog;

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

public class MSG_TExceptionDlg extends BG_TAlertDialog {
    private String iMessage;
    private Throwable iThrowable;
    /**
     * Null until the details action first runs. After that it holds the scroll pane that was added
     * as optional content.
     */
    private Component iDetails;

    static {
        Loc.addDatabase("applications");
    }

    /**
     * Only reads aThrowable when aMessage is null. For example, a null message and an exception
     * whose localized message is null yields its toString(), such as the class name.
     */
    private static String getMessageFrom(String aMessage, Throwable aThrowable) {
        if (aMessage != null) {
            return aMessage;
        }

        String errStr = aThrowable.getLocalizedMessage();
        if (errStr != null) {
            return errStr;
        } else {
            return aThrowable.toString();
        }
    }

    /**
     * Prints the trace into an in-memory buffer. The flush must come before toString(), or
     * buffered characters would be missing from the result. A failure while closing is printed and
     * does not stop the method from returning.
     */
    private static String getStackTraceFrom(String aMessage, Throwable aThrowable) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(byteArrayOutputStream));
        aThrowable.printStackTrace(printWriter);
        try {
            printWriter.flush();
            printWriter.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }


    public MSG_TExceptionDlg(Window parent, Throwable aThrowable) {
        this(parent, null, aThrowable);
    }

    public MSG_TExceptionDlg(Window parent, String aMsg, Throwable aThrowable) {
        this(parent, aMsg, null, aThrowable);
    }


    /**
     * aThrowable is used for the message when aMsg is null, and both the details and mail actions
     * print its stack trace, so it is expected to be non-null.
     */
    public MSG_TExceptionDlg(Window parent, String aMsg, String aInfo, Throwable aThrowable) {
        super(parent);
        iMessage = aMsg;
        iThrowable = aThrowable;
        setModal(true);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(Loc.translate("applications.title.ERROR"));

        setIcon(UIManager.getIcon("OptionPane.errorIcon"));

        setMessage(getMessageFrom(aMsg, aThrowable));
        setInfo(aInfo);

        BG_TButton detailsBut = new BG_TButton(new ShowHideDetailsAction());
        BG_TButton mailBut = new BG_TButton(new SendMailAction());

        getYesButton().setVisible(true);
        addActionButton(detailsBut);
        addActionButton(mailBut);

        pack();
    }

    private class ShowHideDetailsAction extends AbstractAction {
        /**
         * Starts false, so the first click shows the panel and relabels the button to hide.
         */
        private boolean iDetailsVisible = false;

        public ShowHideDetailsAction() {
            putValue(AbstractAction.NAME, Loc.translate("applications.caption.SHOW_DETAILS"));
        }


        public void actionPerformed(ActionEvent e) {
            // The stack trace panel is built on first use only
            if (iDetails == null) {
                JTextArea area = new JTextArea(getStackTraceFrom(iMessage, iThrowable));
                area.setMargin(new Insets(5, 5, 5, 5));
                area.setRows(10);
                area.setColumns(10);
                area.setEditable(false);
                area.setBackground(Color.white);
                area.setWrapStyleWord(true);

                BG_TScrollPane sp = new BG_TScrollPane(area);
                setOptionalContent(sp);

                iDetails = sp;
            }

            iDetailsVisible = !iDetailsVisible;

            iDetails.setVisible(iDetailsVisible);
            // The dialog can be resized only while the trace is visible.
            setResizable(iDetailsVisible);
            putValue(AbstractAction.NAME, iDetailsVisible ? Loc.translate("applications.caption.HIDE_DETAILS") : Loc.translate("applications.caption.SHOW_DETAILS"));

            // Clearing the minimum size lets pack() shrink the dialog again after the panel is
            // hidden. The packed size then becomes the new minimum, so the user cannot drag it
            // smaller.
            setMinimumSize(null);
            setSize(300, 300);

            validate();
            pack();
            setMinimumSize(getSize());
        }
    }

    private class SendMailAction extends AbstractAction {
        public SendMailAction() {
            putValue(AbstractAction.NAME, Loc.translate("applications.caption.MAIL"));
        }

        public void actionPerformed(ActionEvent e) {
            // Any exception while obtaining or filling the mail dialog is printed and reported in
            // an error message instead of escaping the button handler.
            try {
                M_TDialog m_tDialog = M_TDialog.GetDialog(MSG_TExceptionDlg.this);
                m_tDialog.setModal(true);
                m_tDialog.SetMailMsg(MakeDefMailMsg());
                m_tDialog.setVisible(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                Msg.error(MSG_TExceptionDlg.this, Loc.translate("applications.err.couldnotsendmail", ex.getMessage()));
            }
        }

        private M_TMsg MakeDefMailMsg() {
            M_TMsg msg = new M_TMsg();

            // These defaults stay in the body for every value the lookup fails to fetch. For
            // example, if the proxy call fails, the host may be filled in while the version still
            // reads "unknown".
            String serverHost = "unknown";
            String serverVersion = "unknown";
            Logon_TProxy serverProxy = null;
            try {
                serverHost = Context.getContext().getServerHost();
                serverProxy = new Logon_TProxy(serverHost);
                serverVersion = serverProxy.GetVersionInfo();
            } catch (Throwable th) {
                th.printStackTrace();
            } finally {
                // Runs on both success and failure, so the proxy connection is cancelled once the
                // version query has finished.
                if (serverProxy != null) {
                    serverProxy.CancelConnection();
                }
                serverProxy = null;
            }

            msg.SetSubject(Loc.translate("applications.errmail.subj"));

            StringBuffer body = new StringBuffer(500);
            body.append("Server Host : ");
            body.append(serverHost);
            body.append("\n");
            body.append("Server Version Info : ");
            body.append(serverVersion);
            body.append("\n");

            body.append("\n");

            // Uses the field, so only a message passed in by the caller is included, not the one
            // derived from the throwable.
            if (iMessage != null) {
                body.append("Error Message : ");
                body.append(iMessage);
                body.append("\n");
            }

            body.append("\n");
            body.append("StackTrace : ");
            body.append(getStackTraceFrom(iMessage, iThrowable));
            msg.SetBody(body.toString());

            return msg;
        }
    }
}
