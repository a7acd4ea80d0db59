package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_ITNameFac;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Keeps the notification list of the current ticket and reports changes to it. Property changes go
 * through this PropertyChangeSupport, and undoable edits go through mListeners. It also serves as
 * the name factory for notification templates.
 */
class TGFS_TNotificationModel extends PropertyChangeSupport implements T_ITNameFac
{
    // we fire this property change
    static final String sEnabled = "A";
    static final String sState = "S";
    static final String sSavedNotification = sState + "N";

    // HashTable key
    static final String sNotificationKey = "Notification";
    
    private static final byte sEnable = 0;
    static final byte sDisable = 1;
    
    /**
     * -1 means the license has not been read yet. After the first read it holds sEnable or
     * sDisable and is never read again, and the value is shared by every instance.
     */
    private static byte sLicense = -1;
    
    private TGFS_TMain iMain;
    private BG_TList<Hashtable<String, Object>> iList;
    private AT_TTicket iCurrTicket;
    
    private EventListenerList mListeners = new EventListenerList();  
    
    TGFS_TNotificationModel(TGFS_TMain main)
    {
        // source object
        super(main);

        iMain = main;
        Reset();
        NotificationLicense();
    }

    /**
     * @see com.ralletor.bg.core.server.templatenames.T_ITNameFac#MakeTName(String, Object)
     */
    public T_TName MakeTName(String key, Object job)
    {
        T_TName name = new T_TName();
        boolean emailname = false;
        // "All" enables both the email names and the location names. The email branch also turns
        // on the location branch below.
        if("email".equals(key) || "All".equals(key))
        {
            emailname = true;
            name.Define("CSR.EMail",T_TName.sName,T_TName.sTable);
            name.Define("customer.EMail1",T_TName.sName,T_TName.sTable);
            name.Define("customer.EMail2",T_TName.sName,T_TName.sTable);
            name.Define("customer.EMail3",T_TName.sName,T_TName.sTable);
            // fill out the Localization of the name if possible
            try
            {
                name.SetLocalization("CSR.EMail", Loc.translate("templates.jobcsremail.loc"));
            }
            catch(Throwable t) {/* nothing to do */}
        }
        if("Location".equals(key) || emailname == true || "All".equals(key))
        {
            TGFS_TActions actions = iMain.getActions();
            // Both the recall observer and the product smart names come from the same actions
            // object.
            name.SetRecallObserver(actions);
            
            // smart names from Site Products
            try
            {
                Map smartNames = actions.getProductSmartNames();
                if(smartNames != null)
                {
                    Iterator iter = smartNames.entrySet().iterator();
                    while(iter.hasNext())
                    {
                        Map.Entry elem = (Map.Entry)iter.next();
                        // Each entry value is passed whole as a list of names. The keys are not
                        // used.
                        name.Define((List)elem.getValue());
                    }
                }
            }
            catch(Exception e) {e.printStackTrace();}
        }
        // A String job is taken as a job ID, and that job's parameters are added to the names. Any
        // other type adds nothing.
        if(job instanceof String)
        {
            try
            {
                String id = (String)job;
                J_TProxy.JP2TName(Finder.getJobServer().GetJobParameters(id),name);
            }
            catch(Throwable e) { e.printStackTrace();}
        }
        return name;
    }
 
    public void addUndoableEditListener(UndoableEditListener l)
    {
        mListeners.add(UndoableEditListener.class, l);
    }

    public void removeUndoableEditListener(UndoableEditListener l)
    {
        mListeners.remove(UndoableEditListener.class, l);
    }

    /**
     * Get Job Folder ID
     *
     * @return jid
     */
    String GetJID()
    {
        return iMain.GetCurrJobFolderJID();
    }

    /**
     * Get current list attached to current Ticket
     * @return the current list
     */
    BG_TList<Hashtable<String, Object>> GetList()
    {
        return iList;
    }

    /**
     * Get the Fac for names
     *
     * @return T_ITNameFac
     */
    T_ITNameFac GetTNameFac()
    {
        return this;
    }

    //----------------------------------------------------------------------------------------------------------------|
    // main setter/getter
    //----------------------------------------------------------------------------------------------------------------|
    /**
     * Set the current list while the current ticket is not changed.
     * The updated list is then stored in the ticket.
     * No undoable edit
     * @param list the new list
     * @param recur store list in all tickets of chain
     */
    void SetList(BG_TList list, boolean recur)
    {
        SetList(list, recur, false);
    }
    
    /**
     * Set the current list while the current ticket is not changed.
     * The updated list is then stored in the ticket. The method
     * also takes an optional UndoableEdit into account.
     * @param list the new list
     * @param recur store list in all tickets of chain
     * @param undoableEdit fire an undoable edit for the change
     */
    void SetList(BG_TList list, boolean recur, boolean undoableEdit)
    {
        // save old state
        // creates the parameters for the PropertyChangeListener
        Integer oldState = (iList != null ? new Integer(1) : new Integer(0));
        BG_TList oldList = iList;
           
        // Normalizes the list, so iList is never an empty list: an empty or null argument becomes
        // null.
        SetList_(list);
        // store list
        SaveNotificationInfo(recur);
        // fire property change for state if license is enabled
        if (sLicense == sEnable)
        {
            // creates the parameters for the PropertyChangeListener
            Integer newState = (iList != null ? new Integer(1) : new Integer(0));
           
            // Old and new values are 1 when a non-empty list is held and 0 otherwise. An unchanged
            // state fires nothing, because PropertyChangeSupport drops events whose values are
            // equal.
            firePropertyChange(sState,oldState,newState);
            // for a Listener on a Ticket
            if (iCurrTicket != null)
            {
                // The ticket-specific name is sSavedNotification followed by the task name. For
                // task "Proof" this gives "SNProof", so a listener can watch a single task.
                firePropertyChange(sSavedNotification + iCurrTicket.TaskName(), oldState , newState);
            }

            // Undoable edits are only created while the license is enabled.
            if (undoableEdit)
            {
                // This holds the list references, not copies. Undo puts back the very list
                // instance that was current before.
                ChangeNotificationEdit edit = new ChangeNotificationEdit(oldList , iList);
                fireUndoableEditEvent(new UndoableEditEvent(this, edit));
            }
        }
    }

    /*
     * Set the current ticket into the model
     * @param ticket, hold here the current ticket
     */
    void SetCurrentTicket(AT_TTicket ticket)
    {
        // creates the parameters for the PropertyChangeListener
        Boolean oldTic = (iCurrTicket != null ? Boolean.TRUE : Boolean.FALSE);
        Boolean newTic = (ticket != null ? Boolean.TRUE : Boolean.FALSE);
        Integer oldState = new Integer((iList != null ? 1 : 0));

        // oldTic and oldState are captured before Reset clears them, so the events below compare
        // against the previous ticket.
        Reset();
        iCurrTicket = ticket;
        LoadNotificationInfoFromTicket();

        // creates the parameters for the PropertyChangeListener
        Integer newState = new Integer((iList != null ? 1 : 0));
        // fire property change for state if license is enabled
        if (sLicense == sEnable)
        {
            // Reports only whether a ticket is present. Switching between two non-null tickets
            // fires nothing here.
            firePropertyChange(sEnabled,oldTic,newTic);
            firePropertyChange(sState,oldState,newState);
        }
    }
    
    /**
     * tell the listeners that we are enabled/disabled, and more importantly,
     * if we need to send events
     */
    void BootPropChanges()
    {
        // creates the parameters for the PropertyChangeListener
        Boolean oldTic = Boolean.FALSE;
        Boolean newTic  = Boolean.TRUE;
        // fire false-true, then true-false
        // this will ensure that the actions are updated
        firePropertyChange(sEnabled,oldTic,newTic);
        firePropertyChange(sEnabled,newTic,oldTic);
    }

    /**
     * Store the current list in the current ticket and, if requested, in its chain
     *
     * @param recur : also store in all tickets of the chain
     */
    void SaveNotificationInfo(boolean recur)
    {
        TGFS_TDBG.TypeC(1, this, "SaveNotificationInfo started:" + recur);
        
        // With no current ticket, the list is kept only in the model.
        if(iCurrTicket == null)
            return;
        // A null list removes the key instead of storing null. Hashtable rejects null values.
        Hashtable tinfo = iCurrTicket.TicketInfo();
        if(iList != null)
            tinfo.put(sNotificationKey, iList);
        else
            tinfo.remove(sNotificationKey);
        // Every ticket in the chain gets the same list instance, so a later in-place change to it
        // shows up in all of them.
        if(recur)
        {
            Hashtable chainMap = iCurrTicket.TicketChain();
            if((chainMap != null) && (chainMap.size() > 0))
            {
                for (Enumeration e = chainMap.elements() ; e.hasMoreElements() ;) 
                {
                    AT_TTicket chainTicket = (AT_TTicket)e.nextElement();
                    tinfo = chainTicket.TicketInfo();
                    if(iList != null)
                        tinfo.put(sNotificationKey, iList);
                    else
                        tinfo.remove(sNotificationKey);
                }
            }
        }
        TGFS_TDBG.TypeC(1, this, "SaveNotificationInfo done");
    }

    //-----------------------------------------------------------------------------------------------|
    // Undoable Edit
    //-----------------------------------------------------------------------------------------------|
    protected void fireUndoableEditEvent(UndoableEditEvent e)
    {
        // EventListenerList stores pairs of (class, listener). Walking from the end in steps of 2
        // notifies the most recently added listener first.
        Object[] listeners = mListeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
            if (listeners[i] == UndoableEditListener.class)
                ((UndoableEditListener)listeners[i + 1]).undoableEditHappened(e);
    }
 
    //----------------------------------------------------------------------------------------------------------------|
    // private methods
    //----------------------------------------------------------------------------------------------------------------|
    /**
     * Set inner state to initial one
     */
    private void Reset()
    {
        iList = null;
        iCurrTicket = null;
    }

    /**
     * Set the current list
     *
     * @param list
     */
    private void SetList_(BG_TList list)
    {
        // Null and size() <= 0 both clear the list, so later code only has to test for null.
        if(list != null)
        {
            if(list.size() <= 0)
            {
                iList = null;
            }
            else
                iList = list;
        }
        else
            iList = null;
    }

    //----------------------------------------------------------------------------------------------------------------|
    // Ticket
    //----------------------------------------------------------------------------------------------------------------|
    private void LoadNotificationInfoFromTicket()
    {
        if(iCurrTicket != null)
        {
            SetList_(LoadNotificationInfoFromTicket(iCurrTicket));
        }
    }

    /**
     * Triggers the lazy license read if it has not happened yet.
     */
    static byte GetLicense()
    {
        NotificationLicense();
        return sLicense;
    }
    
    /**
     * Load the list which was stored in a ticket
     *
     * @param ticket : read after this ticket
     * @return the list read, can be null if none is stored
     */
    static BG_TList<Hashtable<String, Object>> LoadNotificationInfoFromTicket(AT_TTicket ticket)
    {
        // Returns null, never an empty list, when neither the ticket nor the task default has
        // entries.
        BG_TList<Hashtable<String, Object>> result = null;
        if(ticket == null)
            return result;
        // if ticket information contains the list, so we don't need to recompute it
        result = (BG_TList<Hashtable<String, Object>>)ticket.TicketInfo().get(sNotificationKey);
        if(result != null && result.size() <= 0)
            result = null;
        if(result == null)
        {
            try
            {
                // if none was found in the ticket, this is the default list which should be set
                result = getNotificationMonitor().getNotification(ticket.TaskName());
                if(result != null && result.size() <= 0)
                    result = null;
            }
            catch (BG_EException e1)
            {
                // A missing configuration value is expected and stays silent. Any other failure is
                // printed, and the method still returns null.
                if(!"CFS_EValueNotSet".equals(e1.GetSubClassName()))
                    e1.printStackTrace();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
        return result;
    }

    private static TGFS_TNotificationMonitor getNotificationMonitor() throws Exception
    {
        return BG_TResourceContainer.getInstance().getResource(
                TGFS_TNotificationMonitor.class);
    }
    
    //----------------------------------------------------------------------------------------------------------------|
    // license management
    //----------------------------------------------------------------------------------------------------------------|
    private static void NotificationLicense()
    {
        // Because the result is cached in a static, FlexInfo is asked at most once.
        if(sLicense >= 0)
            return;
        sLicense = (BG_TPerm.FlexInfo("flnotif") == true) ? sEnable : sDisable;
    }
    
    private class ChangeNotificationEdit extends AbstractUndoableEdit
    {
        private BG_TList mOldList, mNewList;

        public ChangeNotificationEdit(BG_TList oldList, BG_TList newList)
        {
            mOldList = oldList;
            mNewList = newList;
        }

        public void undo() throws CannotUndoException
        {
            super.undo();
            // This goes through the two-argument SetList, which never creates an undoable edit.
            // Undo and redo therefore do not record new edits. The change is stored only in the
            // current ticket, not its chain.
            SetList(mOldList, false);
        }

        public void redo() throws CannotRedoException
        {
            super.redo();
            SetList(mNewList, false);
        }

        public String getPresentationName()
        {
            return Loc.translate("tgf.notifications.undo.CHANGE_NOTIFICATION");
        }
    }
}
