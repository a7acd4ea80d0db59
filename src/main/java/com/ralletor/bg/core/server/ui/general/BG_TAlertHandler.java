/*
 * Collects alert events and shows them one at a time in a single modal dialog, driven by a Swing
 * timer. Local calls to Alert build an internal event map. Event-broker messages of the GUI alert
 * type arrive through EventBrokerHandler and are kept only if they pass its admin, recipient and
 * client-ID checks. Both paths go through submit into one queue, and that queue's lock also guards
 * the timer and the dialog field. Each timer tick either raises the open dialog, opens a dialog
 * for the oldest queued event, or stops the timer when nothing is queued. Closing the dialog
 * either reuses it for the next queued event or disposes it.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;

import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

public class BG_TAlertHandler {
    /**
     * Used as the Type value in the broker filter and in the listening point, and it is the only
     * type HandleEvent passes on.
     */
    private static final String ALERT_GUI = "Alert_GUI";

    /**
     * Type tag for alerts raised in-process through Alert; these go straight to submit and never
     * pass through HandleEvent.
     */
    private static final String ALERT_INTERNAL = "Alert_INT";
    private static final String SUBJECT = "Subject";
    private static final String SUBJECT_ARGUMENTS = "SubjectArgs";
    private static final String MESSAGE = "Msg";
    private static final String MESSAGE_ARGUMENTS = "MsgArgs";
    private static final String HELP = "Help";
    private static BG_TAlertHandler sInstance;
    /**
     * Set once in GetInstance from the "redalert.ignore" setting; while true, submit drops every
     * alert and only prints a console line.
     */
    private boolean iIgnoreAlerts = false;
    /**
     * First-in, first-out queue of pending event maps. Its monitor also serialises submit, timer
     * ticks and window closing, so iTimer and iAlertDialog are only changed under it.
     */
    private Vector<Object> iEventsToHandle = new Vector(5);
    private Timer iTimer;
    /**
     * Sent out by GetListeningPoint and compared with an event's ClientID in shouldShowAlert.
     */
    private String iClientID = BG_TUtils.UniqueID();
    /**
     * Non-null exactly while a dialog is open; timer ticks use it to choose between raising that
     * dialog and creating a new one.
     */
    private AlertDialog iAlertDialog;
    private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();

    /**
     * Creates the instance lazily and reads the ignore setting inside the class lock, right after
     * construction. Any value above 0 turns alerts off, and the default 0 keeps them on.
     */
    public static BG_TAlertHandler GetInstance() {
        if (sInstance == null) {
            synchronized (BG_TAlertHandler.class) {
                if (sInstance == null) {
                    sInstance = new BG_TAlertHandler();
                    sInstance.iIgnoreAlerts = BGUtilities.GetInteger("redalert.ignore", 0) > 0;
                }
            }
        }

        return sInstance;
    }

    /**
     * Adds a filter for Type = Alert_GUI to the listener and installs the broker handler, so
     * matching events reach HandleEvent; exceptions from the listener go to the caller.
     */
    public void SetProducer(EB_TListener listener) throws Exception {
        Hashtable filter = new Hashtable(1);
        filter.put("Type", ALERT_GUI);
        listener.AddFilter(filter);
        listener.SetHandler(iEventBrokerHandler);
    }

    /**
     * Returns a new map holding the GUI alert type and this handler's client ID, which is the same
     * ClientID value that shouldShowAlert accepts.
     */
    public Hashtable<String, Object> GetListeningPoint() {
        Hashtable listeningPoint = new Hashtable(3);
        listeningPoint.put("Type", ALERT_GUI);
        listeningPoint.put("ClientID", iClientID);
        return listeningPoint;
    }

    public void Alert(String aSubject, Vector<?> aSubjectArguments, String aMessage, Vector<?> aMessageArguments) {
        Alert(aSubject, aSubjectArguments, aMessage, aMessageArguments, null);
    }

    /**
     * Subject and message are translation keys that AlertDialog.setEvent resolves later. Null
     * argument vectors and a null help id are left out of the map, so translation runs without
     * arguments and the help button stays hidden.
     */
    public void Alert(String aSubject, Vector<?> aSubjectArguments, String aMessage, Vector<?> aMessageArguments, String aHelpId) {
        Hashtable tmp = new Hashtable();
        tmp.put("Type", ALERT_INTERNAL);
        tmp.put(SUBJECT, aSubject);
        tmp.put(MESSAGE, aMessage);
        if (aSubjectArguments != null) {
            tmp.put(SUBJECT_ARGUMENTS, aSubjectArguments);
        }
        if (aMessageArguments != null) {
            tmp.put(MESSAGE_ARGUMENTS, aMessageArguments);
        }
        if (aHelpId != null) {
            tmp.put(HELP, aHelpId);
        }
        submit(tmp);
    }

    private BG_TAlertHandler() {
        Loc.addDatabase("alert");
    }

    /**
     * The timer is created on first use with a 2000 ms delay, so the first dialog appears about
     * two seconds after the first submit rather than at once.
     */
    private void submit(Hashtable<?, ?> aEvent) {
        if (!iIgnoreAlerts) {
            synchronized (iEventsToHandle) {
                iEventsToHandle.addElement(aEvent);

                if (iTimer == null) {
                    iTimer = new Timer(2000, new TimerActionHandler());
                }

                // Restarts a timer that stopped itself after finding the queue empty.
                if (!iTimer.isRunning()) {
                    iTimer.start();
                }
            }
        } else {
            System.out.println("Incoming Alert ignored.");
        }
    }

    private class TimerActionHandler implements ActionListener {
        private TimerActionHandler() {
        }

        public void actionPerformed(ActionEvent aActionEvent) {
            synchronized (iEventsToHandle) {
                // While a dialog is open, events stay queued because closing the dialog consumes
                // them; the tick only brings the window forward.
                if (iAlertDialog != null) {
                    iAlertDialog.toFront();
                } else if (iEventsToHandle.size() > 0) {
                    Hashtable event = (Hashtable) iEventsToHandle.elementAt(0);
                    iEventsToHandle.removeElementAt(0);
                    iAlertDialog = new BG_TAlertHandler.AlertDialog();
                    iAlertDialog.setEvent(event);
                    iAlertDialog.setLocationRelativeTo(null);
                    iAlertDialog.addWindowListener(new BG_TAlertHandler.WindowHandler());
                    // setVisible(true) on a modal dialog blocks until it closes. Queuing the call
                    // to run later lets this tick finish and release the queue lock first.
                    iAlertDialog.setVisibleLater(true);
                } else {
                    System.out.println("BG_TAlertHandler:stopping timer");
                    iTimer.stop();
                }
            }
        }
    }

    private class WindowHandler extends WindowAdapter {
        private WindowHandler() {
        }

        /**
         * If events are waiting, the same dialog is hidden, refilled and shown again, offset by
         * its top inset or by 10 px if there are no insets. For example, with the dialog at
         * (200,150) and a top inset of 22, the next alert appears at (222,172).
         */
        public void windowClosing(WindowEvent aWindowEvent) {
            synchronized (iEventsToHandle) {
                if (iEventsToHandle.size() > 0) {
                    Hashtable event = (Hashtable) iEventsToHandle.elementAt(0);
                    iEventsToHandle.removeElementAt(0);
                    int margin = 10;
                    Insets insets = iAlertDialog.getInsets();

                    if (insets != null) {
                        margin = insets.top;
                    }

                    Point location = iAlertDialog.getLocationOnScreen();
                    location.translate(margin, margin);
                    iAlertDialog.setVisible(false);
                    iAlertDialog.setEvent(event);
                    iAlertDialog.setLocation(location);
                    iAlertDialog.setVisibleLater(true);
                } else {
                    // The queue is empty, so the dialog is torn down and the field cleared; the
                    // next event submitted then makes a timer tick build a fresh dialog.
                    iAlertDialog.removeWindowListener(this);
                    iAlertDialog.setVisible(false);
                    iAlertDialog.dispose();
                    iAlertDialog = null;
                }
            }
        }
    }

    /**
     * Holds the help id of the alert currently shown; a click while it is null does nothing.
     */
    private static class HelpActionHandler implements ActionListener {
        private String iContextHelpId = null;

        private HelpActionHandler() {
        }

        public void setContextHelpId(String aContextHelpId) {
            iContextHelpId = aContextHelpId;
        }

        public void actionPerformed(ActionEvent aActionEvent) {
            if (iContextHelpId == null) {
                return;
            }

            BG_THelpManager.getInstance().openContextHelp(iContextHelpId);
        }
    }

    private static class AlertDialog extends BG_TAlertDialog {
        private JTextArea iTextArea;
        private BG_TAlertHandler.HelpActionHandler iHelpActionHandler;

        public AlertDialog() {
            super();
            setModal(true);
            // Only the windowClosing handler decides whether to hide, reuse or dispose the dialog.
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            setResizable(true);
            setTitle(Loc.translate("app.cap.alert"));
            setIcon(UIManager.getIcon("OptionPane.warningIcon"));
            setMessage(" ");
            setOptionalContent(createPanel());
            getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
            getYesButton().setVisible(true);
            iHelpActionHandler = new BG_TAlertHandler.HelpActionHandler();
            getHelpButton().addActionListener(iHelpActionHandler);
            setDefaultCancelButton(getYesButton());
            // Packing with 7 rows sets a comfortable size that then becomes the minimum size.
            // Resetting rows to 0 lets the text area's preferred height follow its content
            // afterwards.
            iTextArea.setRows(7);
            pack();
            iTextArea.setRows(0);
            setMinimumSize(getSize());
        }

        /**
         * The translated subject becomes the dialog's main message and the translated message goes
         * into the scrollable text area. The help button is shown only when the event carries a
         * help id.
         */
        public void setEvent(Hashtable<?, ?> aEvent) {
            String subject = translate((String) aEvent.get(BG_TAlertHandler.SUBJECT),
                    (Vector) aEvent.get(BG_TAlertHandler.SUBJECT_ARGUMENTS));
            String message = translate((String) aEvent.get(BG_TAlertHandler.MESSAGE),
                    (Vector) aEvent.get(BG_TAlertHandler.MESSAGE_ARGUMENTS));
            String helpId = (String) aEvent.get(BG_TAlertHandler.HELP);
            setMessage(subject);
            iTextArea.setText(message);
            iHelpActionHandler.setContextHelpId(helpId);
            getHelpButton().setVisible(helpId != null);
        }

        public void setVisibleLater(final boolean aVisible) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    BG_TAlertHandler.AlertDialog.this.setVisible(aVisible);
                }
            });
        }

        /**
         * A null argument vector translates the key alone; otherwise the vector is copied into an
         * array for the argument form of Loc.translate.
         */
        private String translate(String translationString, Vector<?> arguments) {
            Object[] args = null;
            String translatedMessage;
            if (arguments == null) {
                translatedMessage = Loc.translate(translationString);
            } else {
                args = new Object[arguments.size()];
                arguments.copyInto(args);
                translatedMessage = Loc.translate(translationString, args);
            }

            return translatedMessage;
        }

        private JComponent createPanel() {
            iTextArea = new JTextArea();
            iTextArea.setOpaque(false);
            iTextArea.setLineWrap(true);
            iTextArea.setEditable(false);
            iTextArea.setWrapStyleWord(true);
            iTextArea.setBorder(new EmptyBorder(5, 5, 5, 5));
            iTextArea.putClientProperty(
                    "JComponent.sizeVariant",
                    "small");
            ((DefaultCaret) iTextArea.getCaret()).setUpdatePolicy(1);
            return new BG_TScrollPane(iTextArea);
        }
    }

    private class EventBrokerHandler implements EB_IHandler {

        /**
         * Events of any other type are ignored here even though the listener filter already
         * selects the GUI type.
         */
        public void HandleEvent(Hashtable<?, ?> aEvent) {
            Object eventType = aEvent.get("Type");
            if (!ALERT_GUI.equals(eventType)) {
                return;
            }
            if (shouldShowAlert(aEvent)) {
                submit(aEvent);
            }
        }

        /**
         * Checks run in this order. An admin-only event is refused for non-admins before anything
         * else. Otherwise it is accepted if the current user is listed in IntendedFor or its
         * ClientID matches this handler, and refused if neither holds. For example, an event with
         * AdminsOnly true that names the user in IntendedFor is still refused for a non-admin.
         */
        private boolean shouldShowAlert(Hashtable<?, ?> aEvent) {
            boolean adminOnly = Boolean.TRUE.equals(aEvent.get("AdminsOnly"));
            if (adminOnly && !BG_TPerm.IsAdministrator()) {
                return false;
            }

            Vector intendedFor = (Vector) aEvent.get("IntendedFor");
            if (intendedFor != null
                    && intendedFor.contains(UserInfo.Who())) {
                return true;
            }

            Object clientId = aEvent.get("ClientID");
            if (iClientID.equals(clientId)) {
                return true;
            }

            return false;
        }
    }
}
