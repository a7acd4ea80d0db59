/*
 * Shows the localized body of one to-do entry in a single shared details dialog and lets the user
 * mail it. ShowDetails creates the dialog on first use or after the previous one has closed.
 * Otherwise it loads the new entry into the open dialog and raises it. The window listener clears
 * the shared instance when closing starts, so the next call builds a fresh dialog. The entry
 * loaded last is kept so the mail button can build its message from it.
 */
package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.mail.M_TDialog;
import com.ralletor.bg.core.server.ui.mail.M_TMailMsg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class TDV_TViewerDetails extends BG_TOptionDialog {

    /**
     * The open dialog, or null when none is shown.
     */
    private static TDV_TViewerDetails sInstance;
    /**
     * Owner for the dialog being built. ShowDetails sets it just before construction because the
     * private constructor reads it in its superclass call.
     */
    private static Frame sOwner;
    
    private JTextArea iDetailsTextArea;
    
    private TD_TTodoWrapper iTW;
    
    public static void ShowDetails(Frame owner, TD_TTodoWrapper tdw) {
        
        if (sInstance == null) {
            sOwner = owner;
            if (sOwner != null) {
                // The owner shows a busy state only while the dialog is built and filled, and is
                // released before the dialog becomes visible.
                BGUtilities.setGlobalBusyOn(sOwner);
            }
            
            sInstance = new TDV_TViewerDetails();
            sInstance.update(tdw);
            sInstance.setLocationRelativeTo(null);
            sInstance.addWindowListener(new WindowHandler());
            
            if (sOwner != null) {
                BGUtilities.setGlobalBusyOff(sOwner);
            }
            
            sInstance.setVisible(true); 
        }
        else {
            // The open dialog is reused. Its owner stays the one from its creation even if a
            // different owner is passed now.
            sInstance.update(tdw);
            sInstance.toFront();
        }
    }
    
    private TDV_TViewerDetails() {
        
        super(sOwner, Loc.translate("viewer.title.details"), false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        
        iDetailsTextArea = new JTextArea();
        iDetailsTextArea.setOpaque(false);
        iDetailsTextArea.setEditable(false);
        iDetailsTextArea.setBorder(new EmptyBorder(5,5,5,5));
        iDetailsTextArea.setWrapStyleWord(true);
        iDetailsTextArea.setLineWrap(true);
        
        JScrollPane sp = new BG_TScrollPane(iDetailsTextArea);
        sp.setBackground(Color.WHITE);
        sp.getViewport().setBackground(Color.WHITE);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        
        BG_TButton sendMail = new BG_TButton(Loc.translate("applications.caption.MAIL"));
        sendMail.addActionListener(new SendMailActionHandler());
        
        setContent(sp);
        // The Yes button serves both as Close and as the default cancel button, and the mail
        // button is added beside it.
        getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
        getYesButton().setVisible(true);
        setDefaultCancelButton(getYesButton());
        addActionButton(sendMail);
        
        setMinimumSize(new Dimension(500,500));
        pack();
        
    }
    
    /**
     * Keeps the wrapper so that a later mail uses the entry currently shown.
     */
    private void update(TD_TTodoWrapper tdw) {
        iTW = tdw;

        String body = iTW.getLocalizedBody();
        iDetailsTextArea.setText(body);
    }
    
    /**
     * The subject is a fixed prefix plus the entry type. The body gives the creation time in the
     * default locale's date-time style, then the localized subject and body.
     */
    private M_TMailMsg createDefaultMailMessage() {
        M_TMailMsg mail = new M_TMailMsg();
        
        mail.SetSubject("Automation Engine: " + iTW.getType());
        String subject = iTW.getLocalizedSubject();
        Date date = iTW.getCreationDate();
        String details = iTW.getLocalizedBody();
        
        StringBuilder builder = new StringBuilder();
        builder.append("The following red alert occured at ");
        builder.append(DateFormat.getDateTimeInstance().format(date));
        builder.append("\n\nSubject: ");
        builder.append(subject);
        builder.append("\n\nBody:\n*****\n");
        builder.append(details);
        mail.SetBody(builder.toString());
        
        return mail;
    }
    
    /***************************************************************************
     * Inner class
     **************************************************************************/

    private class SendMailActionHandler implements ActionListener {

        public void actionPerformed(ActionEvent ev) {
            
            try {
                M_TMailMsg mail = createDefaultMailMessage();
                M_TDialog.SendMailViaNTF(TDV_TViewerDetails.this, mail, null);
            }
            catch (Exception e) {
                Msg.error(TDV_TViewerDetails.this, Loc.translate("dialogs.log.couldnotsendmail", e.getMessage()));
            }
            
            
        }
    }
    
    private static class WindowHandler extends WindowAdapter {

        /**
         * Cleared when closing starts, so the next ShowDetails call builds a new dialog instead of
         * reusing this one.
         */
        public void windowClosing(WindowEvent ev) {
            sInstance = null;
        }
    }
}
