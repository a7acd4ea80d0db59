/*
 * Shows the merger server log in a non-modal dialog, with at most one such dialog open at a time
 * through the static sDlg. The list reads its lines through a list model backed by
 * MRGM_TLogReader. A mail button opens the mail dialog with a prepared message that carries the
 * log as an attachment. The close button and the window's own close control both run through
 * windowClosing, which clears sDlg so the next ShowLogFile call builds a new dialog.
 */
package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.mail.M_TLogDataSource;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLogListModel;
import com.ralletor.bg.core.server.ui.mail.M_TDialog;
import com.ralletor.bg.core.server.ui.mail.M_TMailMsg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import jakarta.activation.DataHandler;
import jakarta.mail.internet.MimeBodyPart;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class MRGM_TLogSupport extends JDialog {
    private static final String sMailAc = "M";
    private static final String sClosAc = "X";
    private static JDialog sDlg;

    public static void ShowLogFile(Frame frame) {
        // An open dialog is only brought to the front, so repeated calls never stack dialogs.
        if (sDlg != null) {
            sDlg.toFront();
        } else {
            if (frame != null) {
                // The frame is set busy while the dialog is built and shown and set back
                // afterwards. A null frame skips both calls.
                BGUtilities.setGlobalBusyOn(frame);
            }
            sDlg = new MRGM_TLogSupport(frame);
            sDlg.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Clearing the static reference here lets ShowLogFile build a new dialog next
                    // time. DISPOSE_ON_CLOSE then disposes this one.
                    sDlg = null;
                }
            });
            BGUtilities.centerWindow(sDlg);
            sDlg.show();
            if (frame != null) {
                BGUtilities.setGlobalBusyOff(frame);
            }
        }
    }

    private MRGM_TLogSupport(Frame frame) {
        super(frame, Loc.translate("mergermon.log.title"), false);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        ActionHandler m_acHandler = new ActionHandler();
        JButton m_but1 = new JButton(new BG_TImageIcon("f_notify"));
        m_but1.setActionCommand(sMailAc);
        m_but1.addActionListener(m_acHandler);
        JButton m_but2 = new JButton(Loc.translate("mergermon.log.close"));
        m_but2.setActionCommand(sClosAc);
        m_but2.addActionListener(m_acHandler);
        JPanel iPanel = new JPanel(new GridLayout(1, 2, 2, 0));
        iPanel.add(m_but1);
        iPanel.add(m_but2);
        BG_TLogListModel model = new BG_TLogListModel(new MRGM_TLogReader());
        JList list = new JList(model);
        // Prototype cell value of 255 characters wide
        StringBuffer buf = new StringBuffer(255);
        // The mail action string "M" is repeated 255 times as the prototype cell value. JList
        // sizes every cell from this one value instead of measuring each log line.
        for (int i=0; i<255; i++) {
            buf.append(sMailAc);
        }
        list.setPrototypeCellValue(buf.toString());
        JScrollPane m_lPane = new JScrollPane();
        m_lPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        m_lPane.getViewport().setView(list);
        GridBagLayout m_grid = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel iLayout = new JPanel(m_grid);
        m_grid.setConstraints(iPanel, c);
        iLayout.add(iPanel);
        JPanel dlgLayout = new JPanel(new BorderLayout(5, 5));
        dlgLayout.setBorder(new EmptyBorder(5, 5, 5, 5));
        dlgLayout.add(m_lPane, BorderLayout.CENTER);
        dlgLayout.add(iLayout, BorderLayout.SOUTH);
        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(dlgLayout, BorderLayout.CENTER);
        this.pack();
        // The fixed size replaces the size computed by pack, so the dialog always opens at 500 by
        // 500.
        this.setSize(new Dimension(500, 500));
    }

    class ActionHandler implements ActionListener  {
        public void actionPerformed(ActionEvent event)  {
            if (sClosAc.equals(event.getActionCommand())) {
                // Close sends a WINDOW_CLOSING event instead of calling dispose directly. This way
                // the listener that clears sDlg runs just as it does for the window's own close
                // control.
                MRGM_TLogSupport.this.dispatchEvent(new WindowEvent(MRGM_TLogSupport.this, WindowEvent.WINDOW_CLOSING));
            } else if (sMailAc.equals(event.getActionCommand())) {
                M_TDialog.SendMail((Frame)getParent(), MakeDefMailMsg());
            }
        }
    }
    /**
     * Supply the default e-mail information in order to inform us about the log
     * file information.
     * <P>
     * @return the M_TMailMsg object that is so prepared.
     */
    private M_TMailMsg MakeDefMailMsg() {
        M_TMailMsg resMsg = new M_TMailMsg();
        String fName="merger.log";
        try {
            // If asking the server proxy for the log file name throws, the default "merger.log"
            // stays in use for both the subject and the attachment.
            fName=MRGM_TMonitorKernel.GetInstance().GetMergerServerProxy().GetLogFileURL().FileName();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String iMsgSubj="ACT:"+fName;
        String iMsgBody="Installed version:\nProblem description:\n\nLogFile:see attachment";
        resMsg.SetSubject(iMsgSubj);
        resMsg.SetBody(iMsgBody);
        try {
            MimeBodyPart bdPart = new MimeBodyPart();
            // Add the Log data set
            bdPart.setFileName(fName);
            // The attachment's content is read through its own MRGM_TLogReader, not through the
            // dialog's list model. It is sent with base64 transfer encoding.
            M_TLogDataSource source = new M_TLogDataSource(fName,new MRGM_TLogReader());
            bdPart.setDataHandler(new DataHandler(source));
            bdPart.setHeader("Content-Transfer-Encoding", "base64");
            resMsg.GetAttachments().addElement(bdPart);
        } catch (Throwable thr) {
            // A failure while building the attachment is only printed. The message is still
            // returned with its subject and body, possibly without the attachment.
            thr.printStackTrace();
        }
        return (resMsg);
    }
}
