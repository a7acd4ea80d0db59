/*
 * Queues alerts and shows them one at a time in a single modal dialog. Alerts arrive through
 * Alert(), which queues them directly, or from the event broker once SetProducer is called; the
 * broker handler keeps only GUI alerts addressed to this host's IP or lower-cased name under the
 * application name. submit() appends to iEventsToHandle and starts a Swing timer. Every two
 * seconds the timer raises the open dialog, opens one for the oldest alert, or stops when the
 * queue is empty. Closing the dialog shows the next alert or disposes it.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;

import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class BG_TAlertHandler {

    //--- ALERT MESSAGE FIELD NAMES ---------------------------------------------
    private static final String sAlert = "Alert_GUI";
    /**
     * Type value for alerts raised through Alert(). The broker handler only accepts sAlert, so
     * these alerts skip it and go straight to submit.
     */
    private static final String sAlertInternal = "Alert_INT";
    private static final String sSubject = "Subject";          // string
    private static final String sSubjectArgs = "SubjectArgs";  // vector
    private static final String sMsg = "Msg";                  // string
    private static final String sMsgArgs = "MsgArgs";          // vector
    private static final String sHelp = "Help";                // string
    
    
    // UI State data values 
    private static BG_TAlertHandler sInstance = null; 

    private String iAppName;        // the user assigned application name
    /**
     * True by default: broker alerts must name this host and application unless SetChecking(false)
     * is called.
     */
    private boolean iCheck = true;
    private boolean iIgnoreAlerts;
    /**
     * Holds alert Hashtables in arrival order and serves as the lock for the queue, the timer and
     * iDlg.
     */
    private Vector<Object> iEventsToHandle = new Vector<Object>(5); // of Hashtables
    private Timer iTimer = null;
    /**
     * The one dialog shown at a time, or null when none is open. It is reused for each later alert
     * until the queue empties.
     */
    private AlertDialog iDlg = null;
    private String iHostIP;
    private String iHostName;
    
    private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();
    
    public static BG_TAlertHandler GetInstance(){
        // create singleton instance if needed
        

        if(BG_TAlertHandler.sInstance == null){
            // Double-checked creation, so only the first caller builds the instance and reads the
            // "redalert.ignore" setting; any value above 0 makes submit drop every alert.
            synchronized(BG_TAlertHandler.class){
                if(BG_TAlertHandler.sInstance == null){
                    BG_TAlertHandler.sInstance = new BG_TAlertHandler();
                    BG_TAlertHandler.sInstance.iIgnoreAlerts = BGUtilities.GetInteger("redalert.ignore", 0) > 0; 
                }
            }
        }
        return BG_TAlertHandler.sInstance;
    }

    /** Initialize the alert handler with a specific application name.
    ** When creating an alert, it can be addressed specifically to an
    ** application name, so that only an specified application can receive 
    ** it.
    ** When checking is enabled, the handler only accepts alerts whose
    ** recipients map this host to this application name.
    ** @param name The application specific name.
    */
    public void SetApplicationName(String name)
    {
        iAppName = name;
    }

    public void SetChecking(boolean b){
        this.iCheck = b;
    }
    /**
     * Registers the alert filter and the alert handler on the given listener.
     * @param listener the listener to listen to alerts
     *
     @throws Exception
     */
    public void SetProducer(EB_TListener listener) throws Exception {
        // The broker delivers only events whose Type is sAlert to iEventBrokerHandler.
        Hashtable aFilterHashtable = new Hashtable(1);
        aFilterHashtable.put("Type", BG_TAlertHandler.sAlert);
        
        listener.AddFilter  (aFilterHashtable);
        listener.SetHandler (iEventBrokerHandler);
    }
    
    /** Returns a hashtable that a product can use to (filter) register on
    ** the event broker, in order to get alerts.
    ** The recipients map the host IP of this machine to the application name.
    **
    ** @return Returns a hashtable that can be used to register as a 
    **         receiver of alerts.
    */
    public Hashtable GetListeningPoint() {
        // Hashtable rejects null keys and values, so this needs a successful host lookup and an
        // application name set beforehand.
        Hashtable recipients = new Hashtable(1);
        recipients.put(iHostIP, iAppName);  

        Hashtable receivers = new Hashtable(3);
        receivers.put ("Type",  BG_TAlertHandler.sAlert);
        receivers.put ("Recipients",  recipients);
        return receivers;
    }

    /**
    * Alert without a context help id.
    */
    public void Alert(String subject, Vector subjectArgs, String msg, Vector msgArgs){
        Alert(subject, subjectArgs, msg, msgArgs, null);
    }

    public void Alert(String subject, Vector subjectArgs, String msg, Vector msgArgs, String aContextHelpId){
        // subject and msg must be non-null because Hashtable rejects nulls; the args and help id
        // are added only when present.
        Hashtable alert = new Hashtable();
        alert.put("Type", BG_TAlertHandler.sAlertInternal);
        alert.put(BG_TAlertHandler.sSubject, subject);
        alert.put(BG_TAlertHandler.sMsg, msg);

        if(subjectArgs != null){
            alert.put(BG_TAlertHandler.sSubjectArgs, subjectArgs); 
        }

        if(msgArgs != null){
            alert.put(BG_TAlertHandler.sMsgArgs, msgArgs);
        }
        
        if (aContextHelpId != null) {
            alert.put(BG_TAlertHandler.sHelp, aContextHelpId);
        }   

        submit(alert);
    }

    //--- PRIVATE 

    private BG_TAlertHandler()
    {
        Loc.addDatabase("alert");
        
        try{
            // If the lookup fails, the error is printed and both host fields stay null, so with
            // checking on, no broker alert can match.
            InetAddress addr = InetAddress.getLocalHost();

            iHostIP   = addr.getHostAddress();
            iHostName = addr.getHostName();
            
            if (iHostName != null) {
                // Lower-cased so it matches recipients keyed by a lower-case host name.
                iHostName = iHostName.toLowerCase();
            }

            System.out.println("Alert listening for <" + iHostIP + "> and <" + iHostName + ">");
        }
        catch (Throwable e){
            e.printStackTrace();
        }
    }

    private void submit(Hashtable eve)
    {
        if (iIgnoreAlerts == false)
        {
            // Called from broker and caller threads as well as the Swing thread, so queueing and
            // timer start share the queue lock.
            synchronized( iEventsToHandle)
            {
                iEventsToHandle.addElement(eve);
                if (iTimer == null)
                {
                    // The timer is created once, on the first accepted alert, and restarted
                    // whenever it has stopped.
                    iTimer = new Timer(2000, new TimerActionHandler());
                }
                if (iTimer.isRunning() == false)
                {
                    iTimer.start();
                }
            }
        }
        else
        {
            System.out.println("Incoming Alert ignored.");
        }
    }

    /*
    * The listener to be handled.
    */
    private class EventBrokerHandler implements EB_IHandler
    {
        public void HandleEvent(Hashtable event) 
        {
            // Runs even with checking off, so only sAlert-typed events are ever queued from the
            // broker.
            if (!BG_TAlertHandler.sAlert.equals(event.get("Type"))) 
            {
                return;
            }
            
            boolean match = !iCheck; // unchecked means no check - i.e. always match
            if (!match)
            {

                // Alerts flagged AdminsOnly are dropped for users without administrator rights.
                if (Boolean.TRUE.equals(event.get("AdminsOnly")) && !BG_TPerm.IsAdministrator()) 
                {
                    return;
                }

                Hashtable recipients = (Hashtable) event.get("Recipients");

                if (recipients == null) 
                {
                    return;
                }

                // The host IP is tried first, then the host name. Either key matches only when it
                // maps to exactly iAppName, so a null application name never matches.
                if (iHostIP != null)
                {
                    String application = (String) recipients.get(iHostIP);
                    if(application != null && 
                       application.equals(iAppName))
                       {
                        match = true;
                    }
                }
                
                if(match == false && iHostName != null)
                {
                    String application = (String) recipients.get(iHostName);
                    if(application != null && application.equals(iAppName))
                    {
                        match = true;
                    }    
                }
            }

            if (match)
            {
                submit(event);
            }
        }
    }

    private class TimerActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            synchronized(iEventsToHandle)
            {
                // While a dialog is open, each tick just brings it to the front; the next alert is
                // shown when that dialog closes.
                if (iDlg != null) 
                {
                    iDlg.toFront();
                }
                else if(iEventsToHandle.size() > 0) 
                {
                    Hashtable ev = (Hashtable)iEventsToHandle.elementAt(0);
                    iEventsToHandle.removeElementAt(0);
                    iDlg = new AlertDialog();
                    iDlg.setEvent(ev);
                    iDlg.setLocationRelativeTo(null);
                    iDlg.addWindowListener(new  WindowHandler());
                    // Deferred because making a modal dialog visible blocks until it closes.
                    // Showing it later lets this handler return and release the queue lock.
                    iDlg.setVisibleLater(true);
                }
                else
                {
                    System.out.println("BG_TAlertHandler:stopping timer");
                    iTimer.stop();
                }
            }
        }
    }

    private class WindowHandler extends WindowAdapter {
        public void windowClosing(WindowEvent aEvt)
        {
            synchronized(iEventsToHandle)
            {
                if(iEventsToHandle.size() > 0) 
                {
                    Hashtable ev = (Hashtable)iEventsToHandle.elementAt(0);
                    iEventsToHandle.removeElementAt(0);
                    // Each follow-up alert reappears shifted right and down by the window's top
                    // inset, or by 10 pixels if no inset is available. With a top inset of 22, a
                    // dialog at (100, 100) reopens at (122, 122).
                    int z = 10;
                    Insets ins = iDlg.getInsets();
                    if (ins != null)
                    {
                        z = ins.top;            
                    }    
                    Point where = iDlg.getLocationOnScreen();
                    where.translate(z,z);
    
                    iDlg.setVisible(false);
                    iDlg.setEvent(ev);
                    iDlg.setLocation(where);
                    iDlg.setVisibleLater(true);
                }
                else
                {
                    // The queue is empty, so the listener is removed and the dialog disposed.
                    // Clearing iDlg lets the next timer tick open a fresh dialog.
                    iDlg.removeWindowListener(this);
                    iDlg.setVisible(false);
                    iDlg.dispose();
                    iDlg=null;
                }
            }
        }
    }
    
    private static class AlertDialog extends BG_TAlertDialog
    {
        private JTextArea iTextArea;
        private HelpActionHandler iHelpActionHandler;
        
        public AlertDialog()
        {
	        setModal(true);
			// Closing is left to WindowHandler, which decides whether to reuse the dialog for the
			// next alert or dispose it.
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			setResizable(true);
	        setTitle(Loc.translate("app.cap.alert"));
			setIcon(UIManager.getIcon("OptionPane.warningIcon"));
			// A blank, non-empty message keeps the message row visible during the first pack.
			setMessage(" "); // blank
	        setOptionalContent(createPanel());
			getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
			getYesButton().setVisible(true);
			
			iHelpActionHandler = new HelpActionHandler();
			getHelpButton().addActionListener(iHelpActionHandler);
	        // The Close button also acts as the cancel action.
	        setDefaultCancelButton(getYesButton());
	        
			// adapt rows to content
			iTextArea.setRows(7); // need to ensure some "big" value here to get maximum preferred width
			pack();
			// After sizing, rows go back to 0 so the text area's height follows its content, while
			// the minimum size stays at the packed size.
			iTextArea.setRows(0);
			setMinimumSize(getSize());
        }
        
        public void setEvent(Hashtable ev)
        {
            // The subject becomes the bold message line, and the message text fills the scrollable
            // area below it.
            setMessage(translate((String) ev.get(BG_TAlertHandler.sSubject),
                                      (Vector) ev.get(BG_TAlertHandler.sSubjectArgs)));
            
            iTextArea.setText(translate((String) ev.get(BG_TAlertHandler.sMsg),
                                        (Vector) ev.get(BG_TAlertHandler.sMsgArgs)));
           
            String aContextHelpId = (String) ev.get(BG_TAlertHandler.sHelp);
            iHelpActionHandler.setContextHelpId(aContextHelpId);
            // The help button shows only when the alert carries a context help id.
            getHelpButton().setVisible(aContextHelpId != null);
        }
        
        public void setVisibleLater(final boolean visible)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setVisible(visible);
                }
            });
        }
        
        private String translate(final String aMsg, final Vector aArgs) {
            Object[] msgArgs = null;

            // Without arguments the key is translated as is; otherwise the Vector is copied into
            // an array and passed as format arguments.
            if (aArgs == null) {
                return(Loc.translate(aMsg));
            } else {
                msgArgs = new Object[aArgs.size()];
                aArgs.copyInto(msgArgs);
           	    return(Loc.translate(aMsg, msgArgs));
    	    }
    	}
        
    	private JComponent createPanel() 
    	{
    		
    	    iTextArea = new JTextArea();
    		iTextArea.setOpaque(false);
            iTextArea.setLineWrap(true);
    		iTextArea.setEditable(false);
    		iTextArea.setWrapStyleWord(true);
    		iTextArea.setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 5));
    		iTextArea.putClientProperty("JComponent.sizeVariant", "small");
            ((javax.swing.text.DefaultCaret) iTextArea.getCaret()).setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);

    		return new BG_TScrollPane(iTextArea);
    	}
    }

    /**
     * Added once per dialog; setEvent swaps in the help id of each alert shown.
     */
    private static class HelpActionHandler implements ActionListener
    {
        private String iContextHelpId = null;
        
        public HelpActionHandler()
        {
        }
        
        public void setContextHelpId(final String aContextHelpId)
        {
            iContextHelpId = aContextHelpId;
        }
        
        public void actionPerformed(final ActionEvent aActionEvent)
        {
            // No help id means a click does nothing.
            if (iContextHelpId == null) {
                return;
            }
            
            BG_THelpManager.getInstance().openContextHelp(iContextHelpId);
        }
    }
}
