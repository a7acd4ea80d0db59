/*
 * Shows confirmation, message and error dialogs built on BG_TAlertDialog and turns the chosen
 * button into int or short result codes. The dialog methods first resolve an owner window through
 * getAncestorWindow. They then configure a new dialog, pack it, centre it on screen, show it and,
 * for confirmations, read getOption once setVisible returns. getAncestorWindow records the owner
 * in sActiveMsgPar, and the BG_TAlertDialog-based methods clear it in their finally blocks;
 * meanwhile ActiveToFront can find a pending modal dialog under that owner. Keyed variants pass
 * their text through Loc.translate, and warnings can be queued to the Swing event thread through
 * TDetachedMsg.
 */
package com.ralletor.bg.core.server.ui.Message;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * This class deals with all message and confirmation dialogs.
 * 
 */	
public final class Msg {
    
    /**
     * Severity codes used by message, getIconFromSeverity and getTitleFromSeverity; any other
     * value gets the question icon and an empty title.
     */
    public static final int INFO = 0;
    public static final int WARN = 1;
    public static final int ERROR = 2; 
    
    /**
     * This class is non-instantiable because it only "exposes" static methods 
     */
    private Msg() { }
    
    /**
     * IGNORING any argument
     */
    @Deprecated
    public static void setOwner(java.awt.Frame dummy) {
        // The frame argument is not stored; each dialog's owner comes from getAncestorWindow for
        // that call.
        System.out.println("Msg.setOwner: completely IGNORING ... ");
    }
    
    
    /*----------------------------- Active Window manager utility class -------------------------------*/
    
    public static interface IActiveWindowMgr {
        /**
         * Asked by getAncestorWindow only when the caller's component yields no Window; a null
         * answer leaves the dialog without an owner, and anything thrown here is caught and
         * printed there.
         */
        Window GetActiveWindow();
    };
    
    /**
     * Null until SetActiveWindowMgr is called; while null, ownerless dialogs get no fallback
     * window.
     */
    private static IActiveWindowMgr sMgr = null;
    
    /**
     * Sets the manager that is asked for the active window when a message
     * box is shown without a parent.
     */
    public static void SetActiveWindowMgr(IActiveWindowMgr iMgr) {
        // Replaces any earlier manager; passing null turns the active-window fallback off again.
        sMgr = iMgr;
    }
    
    
    /*----------------------------- Yesno methods -------------------------------*/
    public static int yesc(Component parent, String title, String detailedDescription) {
        // Each shorter yesc overload passes null for the remaining captions and checkbox and false
        // for defaultCancel, ending in the eight-argument form.
        return yesc(parent, title, detailedDescription, null);
    }
    
    public static int yesc(Component parent, String title, String detailedDescription, String btnYesTitle) {
        return yesc(parent, title, detailedDescription, btnYesTitle, null);
    }

    public static int yesc(Component parent, String title, String detailedDescription, String btnYesTitle, JCheckBox checkBox) {
        return (yesc(parent, title, detailedDescription, btnYesTitle, checkBox, false));
    }

    public static int yesc(
                           Component pParent, 
                           String title, 
                           String detailedDescription,
                           String btnYesTitle, 
                           JCheckBox checkBox,
                           boolean defaultCancel) {
        return (yesc(pParent, title, detailedDescription, btnYesTitle, checkBox, defaultCancel, null));
    }
    
    /**
     * Returns YES, NO or CANCEL via getResultFromOption; if building or showing the dialog throws,
     * the exception is printed and the initial CANCEL is returned. The window title is always the
     * translated CONFIRM caption, while title becomes the main message and detailedDescription the
     * info text.
     */
    public static int yesc(
            Component pParent, 
            String title, 
            String detailedDescription,
            String btnYesTitle, 
            JCheckBox checkBox,
            boolean defaultCancel,
            String btnCancelTitle) {
        BG_TAlertDialog mgr;
        int iRet = CANCEL;
        try {
            mgr = createAlertDialog(getAncestorWindow(pParent));
            mgr.setTitle(Loc.translate("applications.title.CONFIRM"));
            mgr.setMessage(title);
            mgr.setInfo(detailedDescription);
            
            if (btnYesTitle != null) {
                mgr.getYesButton().setText(btnYesTitle);
            }
            mgr.getYesButton().setVisible(true);
            if (btnCancelTitle != null) {
                mgr.getCancelButton().setText(btnCancelTitle);
            }
            mgr.getCancelButton().setVisible(true);
            if (defaultCancel) {
                mgr.setDefaultButton(mgr.getCancelButton());
            }
            
            
            // The checkbox is wrapped in a BG_TParameterBox as optional content; the caller keeps
            // its own reference and can read the checkbox state after this returns.
            if (checkBox != null) {
                BG_TParameterBox pb = new BG_TParameterBox();
                pb.add(checkBox);
                mgr.setOptionalContent(pb);
            }
            
            // pack sizes the dialog to its content before setLocationRelativeTo(null) centres it
            // on the screen, so the centring uses the final size.
            mgr.pack();
            mgr.setLocationRelativeTo(null);
            
            // Swing remembers a requestFocusInWindow made before the window is focused and grants
            // it once the window gains focus, so Cancel starts focused; this happens only on
            // Windows and only when no checkbox is shown.
            if (BG_TSystem.WINDOWS && defaultCancel && checkBox == null) {
                mgr.getCancelButton().requestFocusInWindow();
            }
            
            // getOption is read right after this call, so the result relies on setVisible(true)
            // not returning until a button has been chosen.
            mgr.setVisible(true);
            
            BG_TOptionPane.Option resultFromAlertDialog = mgr.getOption();
            iRet = getResultFromOption(resultFromAlertDialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Clears the owner recorded by getAncestorWindow whether the dialog closed normally or
            // threw, so ActiveToFront stops targeting it.
            SetActiveMsgPar(null);
        }
        return iRet;
    }
    
    public static int yesn(Component pParent, String title, String detailedDescription) {
        return yesn(pParent, title, detailedDescription, null);
    }
    
    public static int yesn(Component pParent, String title, String detailedDescription, String btnYesTitle) {
        return yesn(pParent, title, detailedDescription, btnYesTitle, null);
    }

    /**
     * Yes/No dialog with no Cancel button; iRet starts at NO, so an exception yields NO.
     */
    public static int yesn(Component pParent, String title, String detailedDescription, String btnYesTitle, String btnNoTitle) {
        BG_TAlertDialog mgr;
        int iRet = NO;
        try {
            mgr = createAlertDialog(getAncestorWindow(pParent));
            mgr.setTitle(Loc.translate("applications.title.CONFIRM"));
            mgr.setMessage(title);
            mgr.setInfo(detailedDescription);

            if (btnYesTitle != null) {
                mgr.getYesButton().setText(btnYesTitle);
            }
            mgr.getYesButton().setVisible(true);
            
            if (btnNoTitle != null) {
                mgr.getNoButton().setText(btnNoTitle);
            }
            mgr.getNoButton().setVisible(true);
            
            mgr.pack();
            mgr.setLocationRelativeTo(null);
                        
            mgr.setVisible(true);
            
            BG_TOptionPane.Option resultFromAlertDialog = mgr.getOption();
            iRet = getResultFromOption(resultFromAlertDialog);
            // Every option other than YES or NO reaches this point as CANCEL, because
            // getResultFromOption maps unknown options to CANCEL as well, and is reported as
            // CLOSED (-1); callers therefore see only YES, NO or CLOSED.
            if (iRet == CANCEL) {
                iRet = CLOSED;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            SetActiveMsgPar(null);
        }
        
        return iRet;
    }
    
    /**
     * message is a localization key formatted with args. Only Yes and Cancel buttons are shown,
     * and only the YES option gives YES; Cancel, any other option or an exception gives NO.
     */
    public static int yesno(Component parent, String message, Object... args) {
        BG_TAlertDialog mgr;
        int iRet = NO;
        try {
            mgr = createAlertDialog(getAncestorWindow(parent));
            mgr.setTitle(Loc.translate("applications.title.CONFIRM"));
  
            String localizedMessage = getTranslatedMessage(message, args);
            mgr.setMessage(localizedMessage);
            
            mgr.getYesButton().setVisible(true);
            mgr.getCancelButton().setVisible(true);
            mgr.pack();
            mgr.setLocationRelativeTo(null);
            mgr.setVisible(true);
            BG_TOptionPane.Option resultFromAlertDialog = mgr.getOption();
            if (resultFromAlertDialog.equals(BG_TOptionPane.Option.YES)) {
                iRet = YES;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            SetActiveMsgPar(null);
        }
        
        return iRet;
    }
    
    /**
     * Reads the look-and-feel's standard option-pane icons from UIManager.
     */
    private static Icon getIconFromSeverity(int severity) {
        switch (severity) {
            case INFO: {
                Icon infoIcon = UIManager.getIcon("OptionPane.informationIcon");
                return infoIcon;
            }
                    
            case WARN: {
                Icon infoIcon = UIManager.getIcon("OptionPane.warningIcon");
                return infoIcon;
            }
            
            case ERROR: {
                Icon infoIcon = UIManager.getIcon("OptionPane.errorIcon");
                return infoIcon;
            }
            
            default: {
                Icon defaultIcon = UIManager.getIcon("OptionPane.questionIcon");
                return defaultIcon;
            }
        }
    }

    /**
     * Unknown severities give an empty title rather than a key lookup.
     */
    private static String getTitleFromSeverity(int severity) {
        switch (severity) {
            case INFO: {
                String infoTitle = Loc.translate("applications.title.INFO");
                return infoTitle;
            }
                    
            case WARN: {
                String infoTitle = Loc.translate("applications.title.WARNING");
                return infoTitle;
            }
            
            case ERROR:{
                String infoTitle = Loc.translate("applications.title.ERROR");
                return infoTitle;
            }
            
            default: {
                return "";
            }
        }
    }
    /**
     * Result codes of the int-returning confirmations; CLOSED is produced only by yesn.
     */
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;
    public static final int CLOSED = -1; 
    
    /**
     * Result codes of yesnoallc. They do not line up with the int codes above: CANCEL is 2, but
     * CANCEL_VALUE is 3 and 2 means YESTOALL_VALUE, so values from the two sets must not be
     * compared with each other.
     */
    public static final short YES_VALUE = 0;
    public static final short NO_VALUE = 1;
    public static final short YESTOALL_VALUE = 2;
    public static final short CANCEL_VALUE = 3;
    
    /**
     * Owner of the dialog now being shown, read by ActiveToFront; it is one static slot and holds
     * only the most recently resolved owner.
     */
    private static Window sActiveMsgPar = null;

    /**
     * @return YES_VALUE, NO_VALUE, YESTOALL_VALUE or CANCEL_VALUE depending on the pressed button
     */
    public static short yesnoallc(Component parent, String title, String detailedHtmlMessage) {
        // Passes no info text and no custom captions; detailedHtmlMessage becomes the main
        // message, not the info text.
        return yesnoallc(parent, title, detailedHtmlMessage, null, null,
                                            null, null);
    }

    /**
     * @return YES_VALUE, NO_VALUE, YESTOALL_VALUE or CANCEL_VALUE depending on the pressed button
     */
    public static short yesnoallc(   Component pParent, 
                                    String title, 
                                    String message, 
                                    String info,
                                    String btnYesTitle, 
                                    String btnYesToAllTitle,  
                                    String btnNoTitle) {
        // Unlike the other confirmations, title is used as the window title exactly as given,
        // without translation, and info is set only when it is non-null.
        BG_TAlertDialog mgr;
        short result = CANCEL_VALUE;
        try {
            mgr = createAlertDialog(getAncestorWindow(pParent));
            mgr.setTitle(title);
            mgr.setMessage(message);
            if (info != null) {
                mgr.setInfo(info);
            }
            
            if (btnYesTitle != null) {
                mgr.getYesButton().setText(btnYesTitle);
            }
            
            if (btnYesToAllTitle != null) {
                mgr.getYesToAllButton().setText(btnYesToAllTitle);
            }
            if (btnNoTitle != null) {
                mgr.getNoButton().setText(btnNoTitle);
            }
            
            // All four buttons are shown; getResultValueFromOption maps the outcome, so Cancel,
            // any unmapped option or an exception all give CANCEL_VALUE.
            mgr.getYesButton().setVisible(true);
            mgr.getCancelButton().setVisible(true);
            mgr.getYesToAllButton().setVisible(true);
            mgr.getNoButton().setVisible(true);
            
            mgr.pack();
            mgr.setLocationRelativeTo(null);
            mgr.setVisible(true);
            BG_TOptionPane.Option Option = mgr.getOption();
            
            result = getResultValueFromOption(Option);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            SetActiveMsgPar(null);
        }
        return result;
    }

    /**
     * Shorter yesnocancel overloads pass null captions, no checkbox and defaultCancel false down
     * to the seven-argument form.
     */
    public static int yesnocancel(Component parent, String title, String detailedHtmlMessage) {
        return yesnocancel(parent, title, detailedHtmlMessage, null, null);
    }
    
    public static int yesnocancel(Component parent, String title, String detailedDescription, String btnYesTitle) {
        return yesnocancel(parent, title, detailedDescription, btnYesTitle, null);
    }

    /**
     * @return YES if yes is pressed, NO if no is pressed, otherwise cancel.
     */
    public static int yesnocancel(Component parent, String title, String detailedDescription, String btnYesTitle, String btnNoTitle) {
        return yesnocancel(parent, title, detailedDescription, btnYesTitle, btnNoTitle, null);
    }
    
    public static int yesnocancel(Component parent, String title, String detailedDescription, String btnYesTitle, String btnNoTitle, JCheckBox checkBox) {
        return yesnocancel(parent, title, detailedDescription, btnYesTitle, btnNoTitle, checkBox, false);
    }
    
    /**
     * <p> The last parameter indicates whether the cancel button is the default button.
     * 
     */
    public static int yesnocancel(Component parent, String title, String detailedDescription, String btnYesTitle, String btnNoTitle, JCheckBox checkBox, boolean defaultCancel) {
        
        BG_TAlertDialog mgr;
        int iRet = CANCEL;
        try {
            mgr = createAlertDialog(getAncestorWindow(parent));
            mgr.setTitle(Loc.translate("applications.title.CONFIRM"));
            mgr.setMessage(title);
            if (detailedDescription != null) {
                mgr.setInfo(detailedDescription);
            }

            // Without a caller caption, the translated YES caption is set explicitly, so the text
            // is never left to the dialog's own default.
            if (btnYesTitle != null) {
                mgr.getYesButton().setText(btnYesTitle);
            } else {
                mgr.getYesButton().setText(Loc.translate("applications.caption.YES"));
            }
            mgr.getYesButton().setVisible(true);

            if (btnNoTitle != null) {
                mgr.getNoButton().setText(btnNoTitle);
            }
            mgr.getNoButton().setVisible(true);
            
            mgr.getCancelButton().setVisible(true);

            if (defaultCancel) {
                mgr.setDefaultButton(mgr.getCancelButton());
            }
            
            // The checkbox loses its border and sits at the top of a transparent BorderLayout
            // panel with 5 pixels of space below it; the panel becomes the dialog's optional
            // content.
            if (checkBox != null) {
                checkBox.setBorder(BorderFactory.createEmptyBorder());
                JPanel panel = new JPanel();
                panel.setOpaque(false);
                panel.setLayout(new BorderLayout());
                panel.setBorder(new EmptyBorder(0,0,5,0));
                panel.add(checkBox, BorderLayout.NORTH);
                mgr.setOptionalContent(panel);
            }

            mgr.pack();
            mgr.setLocationRelativeTo(null);

            // Same focus rule as in yesc: Cancel is pre-focused only on Windows, only when it is
            // the default and only without a checkbox.
            if (BG_TSystem.WINDOWS && defaultCancel && checkBox == null) {
                mgr.getCancelButton().requestFocusInWindow();
            }

            mgr.setVisible(true);

            BG_TOptionPane.Option resultFromAlertDialog = mgr.getOption();

            iRet = getResultFromOption(resultFromAlertDialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            SetActiveMsgPar(null);
        }
        return iRet;
    }
    
    /**
     * Keyed variant: message is translated with args, and Yes, No and Cancel are shown, giving
     * YES, NO or CANCEL; an exception leaves CANCEL.
     */
    public static int yesnoc(Component parent, String message, Object... args) {
        BG_TAlertDialog mgr;
        int iRet = CANCEL;
        try {
            mgr = createAlertDialog(getAncestorWindow(parent));
            mgr.setTitle(Loc.translate("applications.title.CONFIRM"));
            
            String localizedMessage = getTranslatedMessage(message, args);
            mgr.setMessage(localizedMessage);
            
            mgr.getYesButton().setText(Loc.translate("applications.caption.YES"));
            mgr.getYesButton().setVisible(true);
            mgr.getNoButton().setVisible(true);
            mgr.getCancelButton().setVisible(true);
            
            mgr.pack();
            mgr.setLocationRelativeTo(null);
            mgr.setVisible(true);
            
            BG_TOptionPane.Option resultFromAlertDialog = mgr.getOption();
            iRet = getResultFromOption(resultFromAlertDialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            SetActiveMsgPar(null);
        }
        
        return iRet;
    }
    
    /**
     * YES and NO map to themselves; CANCEL and every other option, such as YES_TO_ALL, give
     * CANCEL. A null option throws a NullPointerException from equals, which each caller's catch
     * turns into its default result.
     */
    private static int getResultFromOption(BG_TOptionPane.Option resultFromAlertDialog) {
        if (resultFromAlertDialog.equals(BG_TOptionPane.Option.YES)) {
            return YES;
        } else if (resultFromAlertDialog.equals(BG_TOptionPane.Option.NO)) {
            return NO;
        } else if (resultFromAlertDialog.equals(BG_TOptionPane.Option.CANCEL)) {
            return CANCEL;
        } else {
            return CANCEL;
        }
    }
    
    /**
     * Same mapping into the short codes used by yesnoallc, plus YES_TO_ALL to YESTOALL_VALUE;
     * unknown options give CANCEL_VALUE.
     */
    private static short getResultValueFromOption(BG_TOptionPane.Option resultFromAlertDialog) {
        if (resultFromAlertDialog.equals(BG_TOptionPane.Option.YES)) {
            return YES_VALUE;
        } else if (resultFromAlertDialog.equals(BG_TOptionPane.Option.NO)) {
            return NO_VALUE;
        } else if (resultFromAlertDialog.equals(BG_TOptionPane.Option.CANCEL)) {
            return CANCEL_VALUE;
        } else if (resultFromAlertDialog.equals(BG_TOptionPane.Option.YES_TO_ALL)) {
            return YESTOALL_VALUE;
        } else {
            return CANCEL_VALUE;
        }
    }
    
    /*-------
     * Message dialogs
     -------*/
    public static void err(Component parent, String title, String detailedDescription) {
        // Shorter err overloads pass null for the button caption and the help listener.
        err(parent, title, detailedDescription, null);
    }

    /**
     * Message is displayed modal at {@code parent}
     */
    public static void err(Component parent, String title, String detailedDescription, String btnTitle) {
        err(parent, title, detailedDescription, btnTitle, null);
    }
    
    /**
     * If helpListener != null helpbutton is visible.
     * When pressed, an event is sent to helpListener.
     */
    public static void err(Component parent, String title, String detailedDescription, String btnTitle, ActionListener helpListener) {
        // Error dialog with the translated ERROR title and the error icon; the Yes button is the
        // single acknowledge button, renamed when btnTitle is given. Each call creates a new
        // dialog, so the help listener is registered on that dialog only.
        BG_TAlertDialog mgr;
        try {
            mgr = createAlertDialog(getAncestorWindow(parent));
            mgr.setTitle(getTitleFromSeverity(ERROR));
            mgr.setMessage(title);
            mgr.setInfo(detailedDescription);
            
            Icon errorIcon = getIconFromSeverity(ERROR);
            mgr.setIcon(errorIcon);
            
            if (btnTitle != null) {
                mgr.getYesButton().setText(btnTitle);
            }
            mgr.getYesButton().setVisible(true);
            if (helpListener != null) {
                mgr.getHelpButton().setVisible(true);
                mgr.getHelpButton().addActionListener(helpListener);
            }
            mgr.pack();
            mgr.setLocationRelativeTo(null);
            mgr.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            SetActiveMsgPar(null);
        }
    }
    
    /**
     * Shows the throwable in an MSG_TExceptionDlg owned by the resolved ancestor window; pTitle
     * and pText are not translated here.
     */
    public static void exerr (Component pParent, String pTitle, String pText, Throwable e) {
        try {
            Window parent = getAncestorWindow(pParent);
            MSG_TExceptionDlg lDLg = new MSG_TExceptionDlg (parent, pTitle, pText, e);
                        
            lDLg.setLocationRelativeTo(null);
            lDLg.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * key is a localization key formatted with args and shown under the translated ERROR title
     * with one button.
     */
    public static void error(Component parent, String key,	Object... args) {
    	message(parent, ERROR, null, key, args);
    }
    
    /**
     * With a throwable, the key is translated first, with args only when args is non-null, and the
     * text goes to the exception dialog through error(Component, String, Throwable). Without one,
     * it falls back to the plain keyed error dialog.
     */
    public static void error(Component parent, String key, Object args[], Throwable throwable)	{
        if (throwable == null) {
            error(parent, key, args);
        }	else {
            String localizedMessage = null;
            if (args == null) {
                localizedMessage = Loc.translate(key);
            } else {
                localizedMessage = Loc.translate(key,  args);
            }
    
            error(parent, localizedMessage,	throwable);
        }
    }    
    
    /**
     * Only arg1 decides whether arguments are used: when arg1 is null, arg2 is dropped and the
     * bare key is translated.
     */
    public static void error(Component parent, String key, Object arg1, Object arg2, Throwable throwable)	{
        if (throwable == null) {
            error(parent, key, arg1, arg2);
        }	else {
            String localizedMessage = null;
            if (arg1 == null) {
                localizedMessage = Loc.translate(key);
            } else {
                localizedMessage = Loc.translate(key, arg1, arg2);
            }
    
            error(parent, localizedMessage,	throwable);
        }
    }
    
    /**
     * With a throwable, this overload is the one that opens exerr, using the translated text as
     * its title and no detail text. Without one, arg is wrapped into a one-element varargs array,
     * so even a null arg takes the formatted path as {null}.
     */
    public static void error(Component parent, String key, Object arg, Throwable throwable)	{
        if (throwable == null) {
            error(parent, key, arg);
        }	else {
            String localizedMessage = null;
            if (arg == null) {
                localizedMessage = Loc.translate(key);
            } else {
                localizedMessage = Loc.translate(key, arg);
            }
    
            exerr(parent, localizedMessage, null, throwable);
        }
    }
    

    /**
     * Shows the message together with the throwable in an exception dialog.
     */    
    public static void error(Component pParent, String pText, Throwable tr)	{
    	// The (String) cast selects the single-Object overload above, so pText goes through
    	// Loc.translate as a key once more before exerr shows it; with a null throwable it ends as
    	// a plain keyed error dialog.
    	error(pParent, pText, (String) null, tr);
    }

    /**
     * Message is modally displayed.
     */    
    public static void warn(Component pParent, String pTitle, String pText) {
        // Passes no help listener, so no help button is shown.
        warn(pParent, pTitle, pText, null);
    }

    /**
     * Warning dialog with the translated WARNING title and the warning icon; pTitle is the main
     * message and pText the info text, both shown as given.
     */
    public static void warn(Component pParent, String pTitle, String pText, ActionListener helpListener) {
        BG_TAlertDialog mgr;
        try {
            mgr = createAlertDialog(getAncestorWindow(pParent));
            mgr.setTitle(getTitleFromSeverity(WARN));
            mgr.setMessage(pTitle);
            mgr.setInfo(pText);

            Icon warningIcon = getIconFromSeverity(WARN);
            mgr.setIcon(warningIcon);

            mgr.getYesButton().setVisible(true);

            if (helpListener != null) {
                mgr.getHelpButton().setVisible(true);
                mgr.getHelpButton().addActionListener(helpListener);
            }

            mgr.pack();
            mgr.setLocationRelativeTo(null);
            mgr.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            SetActiveMsgPar(null);
        }
    }

    public static void warning(Component parent, String key, Object... args) {
                    // The varargs form always shows the warning immediately, not detached.
                    warning(parent, key, args, false);
    }
    
    public static void warning(Component parent, String key, Object args[], boolean pDetatched)	{
        if (!pDetatched) {
            message(parent, WARN, null, key, args);
        }	else {
            // Detached: the message is queued on the Swing event thread with invokeLater and this
            // call returns at once without waiting; args are kept by reference until the queued
            // task runs.
            javax.swing.SwingUtilities.invokeLater(new TDetachedMsg(WARN, parent, key, args));
        }
    }
    
    public static void warning(Component parent, String key, Object arg1, Object arg2, boolean pDetatched)	{
        // These overloads wrap their values into an array, so null values still reach
        // Loc.translate as formatting arguments; the boolean-only form below passes a null array,
        // which translates the bare key.
        warning(parent, key, new Object [] { arg1, arg2 }, pDetatched);
    }
    
    public static void warning(Component parent, String key, Object arg, boolean pDetatched)	{
        warning(parent, key, new Object [] { arg }, pDetatched);
    }
    
    public static void warning(Component parent, String key, boolean pDetatched)	{
    	warning(parent, key, null, pDetatched);
    }
    
    /**
     * Passes no caption, so the Yes button keeps the dialog's default text.
     */
    public static void inf(Component pParent, String title, String detailedDescription) {
        inf(pParent, title, detailedDescription, null);
    }
    
    /**
     * Message is modally displayed
     */    
    public static void inf(Component pParent, String title, String detailedDescription, String btnTitle)	{
        // Information dialog with the translated INFO title and the info icon; title is the main
        // message and detailedDescription the info text, both shown as given.
        BG_TAlertDialog mgr;
        try {
            mgr = createAlertDialog(getAncestorWindow(pParent));
            mgr.setTitle(getTitleFromSeverity(INFO));
            mgr.setMessage(title);
            mgr.setInfo(detailedDescription);
            Icon infoIcon = getIconFromSeverity(INFO);
            mgr.setIcon(infoIcon);
            if (btnTitle != null) {
                mgr.getYesButton().setText(btnTitle);
            }
            mgr.getYesButton().setVisible(true);
            
            mgr.pack();
            mgr.setLocationRelativeTo(null);
            mgr.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            SetActiveMsgPar(null);
        }
    }
    
    /**
     * @param pText is the message itself.
     */
    public static void infoTit(Component pParent, String pTitle, String pText) {
        // pText is looked up through Loc.translate as a key and shown as the message under the
        // translated INFO title.
        message(pParent, INFO, pTitle, pText, null);
    }
    
    public static void info(Component parent, String message, Object... args) {
        	message(parent, INFO, null, message, args);
    }
              
    /**
     * The text that is translated, formatted with args and shown is pTitle.
     */
    public static void info(Component pParent, String key, String pTitle, Object args[]) {
            message(pParent, INFO, key, pTitle, args);
    }
    
    public static void hideInfoBox() {
        // Only prints a notice; no dialog or stored state is touched.
        System.out.println("Msg.hideInfoBox: completely IGNORING ... ");
    }	
    
    /**
     * Shared body of the keyed messages: the title and icon come from severity, pTitle is
     * translated through getTranslatedMessage, and one button is shown.
     */
    private static void message(Component pParent, int severity, String key, String pTitle, Object args[]) {
        BG_TAlertDialog mgr;
        try {
            mgr = createAlertDialog(getAncestorWindow(pParent));
            mgr.setTitle(getTitleFromSeverity(severity));
            Icon infoIcon = getIconFromSeverity(severity);
            mgr.setIcon(infoIcon);
            String localizedMessage = getTranslatedMessage(pTitle, args);
            mgr.setMessage(localizedMessage);

            mgr.getYesButton().setVisible(true);
            mgr.pack();
            mgr.setLocationRelativeTo(null);
            mgr.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            SetActiveMsgPar(null);
        }
    }
    
    /*-----------------------------------------------------------------------*/
    private static Window getAncestorWindow(Component pParent) {
        // The owner is the component itself if it is a Window, otherwise its nearest Window
        // ancestor. With none found, the call stack is printed and sMgr is asked for the active
        // window. The result, possibly null, is stored through SetActiveMsgPar before returning,
        // which is why the BG_TAlertDialog-based callers reset it in finally.
        Window parent = null;
        if (pParent != null) {
            if (pParent instanceof Window) {
                parent = (Window) pParent;
            } else {
                parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, pParent);
            }
        }
        if (parent == null) {
            /*
             * Log warning and caller stack trace, then fall back to the active window
             */
            Thread.dumpStack();
            System.out.println("Msg window with no parent!");

            if (sMgr != null) {
                // If the manager throws, the exception is printed and parent stays null, so the
                // dialog is still shown, only without an owner.
                try {
                    parent = sMgr.GetActiveWindow();
                    if (parent != null) {
                        // Only Dialog and Frame owners have their title logged; other Window types
                        // are used without a log line.
                        if (parent instanceof Dialog) {
                            System.out.println("  Msg window parent set to " + ((Dialog) parent).getTitle());
                        } else {
                            if (parent instanceof Frame) {
                                System.out.println("  Msg window parent set to " + ((Frame) parent).getTitle());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        SetActiveMsgPar(parent);
        return parent;
    }
    
    /**
     * A null args array translates the bare key; any non-null array, even an empty one, takes the
     * formatting path.
     */
    private static String getTranslatedMessage(String pTitle, Object[] args) {
        String localizedMessage = null;
        if (args == null) {
            localizedMessage = Loc.translate(pTitle);
        } else {
            localizedMessage = Loc.translate(pTitle, args);
        }
        return localizedMessage;
    }	
    
    /**
     * Each call builds a new dialog; no instance is reused between messages.
     */
    private static BG_TAlertDialog createAlertDialog(Window parent) {
        return new BG_TAlertDialog(parent);
    }
    
    /*----------------------------- Utility class from here on-------------------------------*/
    private static class TDetachedMsg implements Runnable {
    	
    	/**
    	 * Severity, parent, key and args captured by warning and replayed unchanged through
    	 * message when the event thread runs this task.
    	 */
    	private int iLvl;
    	private Component iC;
    	private String iKey;
    	private Object [] iArgs;
    	
    	TDetachedMsg (int pLvl, Component pC, String pKey, Object [] pArgs) {
    		iLvl = pLvl;
    		iC = pC;
    		iKey = pKey;
    		iArgs = pArgs;
    	}
    	
    	@Override
    	public void run()
    	{
    		message (iC, iLvl, null, iKey, iArgs);
    	}
    }
    
    private static void SetActiveMsgPar(Window iPar) {						/* internal call to store active window */
        sActiveMsgPar = iPar;
    }
    
    /**
     * Brings the modal dialog shown under the recorded owner to the front; does nothing when no
     * owner is recorded or no modal owned window is found. The static slot is read once into a
     * local, so a reset to null between the check and the search cannot affect this call.
     */
    public static void ActiveToFront() {
        Window messageWindow = sActiveMsgPar;
        if (messageWindow != null) {
            System.out.println("Trying active to front ... ");
            Dialog dlg = FindModal(messageWindow);
            if (dlg != null) {
                System.out.println("Active detected modal " + dlg.getTitle());
                dlg.toFront();
            }
        }
    }
    
    /**
     * Search the children windows for a modal dialog, then their descendants
     */
    private static Dialog FindModal(Window parent) {
        // Direct owned windows are checked first, and the first modal Dialog among them wins; only
        // if none is modal does the search recurse into each child in order, depth first. Example:
        // owned windows [frame F that owns modal D2, modal D1] return D1 without visiting F.
        Dialog found = null;
        Window children[] = parent.getOwnedWindows();			// lookup also not hidden
        for (int q = 0; found == null && q < children.length; q++) {
            if (children[q] instanceof Dialog) {
                if (((Dialog) children[q]).isModal()) 
                {
                    found = (Dialog) children[q];
                }
            }
        }
        
        if (found == null) {
            for (int q = 0; found == null && q < children.length; q++) {
                found = FindModal(children[q]);
            }
        }
        
        return found;
    }
}
