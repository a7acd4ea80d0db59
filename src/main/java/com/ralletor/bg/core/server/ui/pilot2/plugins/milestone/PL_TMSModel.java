/*
 * Holds the milestones of one job and a list of milestone definitions, which is not filtered by
 * job, and keeps both current from event-broker notifications. setProxyProvider must be called
 * first: initialize and retrieveMilestoneDefinitions both reach the server through that provider's
 * milestone proxy, and the same call registers the broker filter and handler. The inner handler
 * accepts only element-server milestone events and defers each list change to the Swing event
 * dispatch thread, where it updates the lists and notifies the registered PL_IMSModelListener
 * instances. BGFree unregisters the handler and drops the milestone list and listener list.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_IIF;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Keeps the list of milestones for a certain job.
 * Handles the milestones definitions.
 */
class PL_TMSModel implements BG_IFreeable
{
  protected static final    String         sYes                   = Loc.translate("ms.yes");
  protected static final    String         sNo                    = Loc.translate("ms.no");

  /**
   * Ordered by due date only after a create or update event re-sorts it; initialize keeps the
   * order returned by the query.
   */
  private                   List<MS_TWrapper>    iMilestones             = new ArrayList<>();
  private Vector<MS_TNameWrapper>    iMilestoneDefinitions   = new Vector<>();
  private EventListenerList         iEventListeners         = new EventListenerList();
  private String                    iJobId;

  private PL_TProxyProvider         iProxyProvider;

  // For EventBroker
  private EventBrokerHandler        iEventBrokerHandler;
  /**
   * Doubles as a flag that the broker listener is already set up, so startListening registers only
   * once.
   */
  private Hashtable<String, Object> iFilter;

  void setProxyProvider(PL_TProxyProvider aProxyProvider)
  {
    iProxyProvider = aProxyProvider;
    // Each call to setProxyProvider reaches startListening, but the null check there on iFilter
    // keeps later calls from adding a second filter or handler.
    startListening();
  }

  MS_TProxy getMSProxy()
  {
    // Fails with a NullPointerException if setProxyProvider has not been called yet.
    return iProxyProvider.getMilestoneProxy();
  }
  
    /**
   * Initializes the model for the given job.
   */
  void initialize(String aJobID) throws Exception
  {
    // Stored before the null check so that later broker events are matched against this job, or
    // against none when it is null.
    iJobId = aJobID;

    // the model is bound to the job id, so the previous milestones list can be
    // cleared first, even when a check for the same job is done
    iMilestones.clear();

    if((iJobId == null))
    {
      return;
    }

    MS_TProxy msProxy = getMSProxy();
    MS_TWrapper[] msWrappers;
    
    msWrappers = null;
    if(msProxy != null) 
    {
    
      short states[] = 
      {
        6 
      };
      
      DB_TFilterSet filters = null;
      if (aJobID != null)
      {
        filters = new DB_TFilterSet();
        // column 2 holds the job id
        filters.Add(new DB_TFilter(MS_IIF.sCols[2], " = ", aJobID));            
      }
      // Any exception from the query propagates to the caller, and the list stays empty because it
      // was cleared above.
      msWrappers = msProxy.QueryAll(filters, states);
    }
    if(msWrappers != null)
    {
      MS_TWrapper msWrapper;
      for(int i = 0; i < msWrappers.length; i++)
      {
        msWrapper = msWrappers[i];
        // Null entries in the query result are skipped, so the list never holds null.
        if(msWrapper != null)
          iMilestones.add(msWrapper);
      }
    }
  }

  int getIndexOf(MS_TWrapper aMSWrapper)
  {
    // An empty list gives -1 without searching, the same value indexOf returns when the wrapper is
    // absent.
    return (iMilestones != null && !iMilestones.isEmpty())
            ? iMilestones.indexOf(aMSWrapper)
            : -1;
  }

  MS_TWrapper[] getMilestonesArray()
  {
    MS_TWrapper[] result = new MS_TWrapper[iMilestones.size()];
    iMilestones.toArray(result);
    return result;
  }

  List<MS_TWrapper> getMilestones()
  {
    // Returns the model's own list rather than a copy, so a caller that changes it changes the
    // model.
    return iMilestones;
  }

  MS_TWrapper getMilestone(String aMSID)
  {
    // Linear search that returns the first milestone whose getMSID equals the given id, or null if
    // none does.
    for(MS_TWrapper ms: iMilestones){
      if (ms.getMSID().equals(aMSID))
      {
        return ms;
      }
    }
    return null;
  }

  /**
   * Retrieves the milestone definitions from the server.
   */
  void retrieveMilestoneDefinitions() throws Exception
  {
    MS_TNameWrapper msNameWrappers[] = getMSProxy().GetMilestoneDefinitions((short) 1);
    // Clearing first replaces the whole list, so repeated calls do not pile up duplicates; no
    // listener is notified here.
    iMilestoneDefinitions.clear();
    iMilestoneDefinitions.addAll(Arrays.asList(msNameWrappers));
  }

  MS_TNameWrapper[] getMilestoneDefinitions()
  {
    // Returns a fresh array on each call, so callers can keep it while the list changes later.
    return iMilestoneDefinitions.toArray(new MS_TNameWrapper[iMilestoneDefinitions.size()]);
  }

  /**
   * @param aMSWrappers one or more milestones
   * @return the milestone definitions corresponding to the given milestones.
   * (They can differ from the milestone because a milestone can have been deleted, renamed or edited).
   */
  MS_TNameWrapper[] getCorrespondingMSDefs(MS_TWrapper[] aMSWrappers)
  {
    MS_TNameWrapper msDefs[] = null;
    if(aMSWrappers != null) {
      // The result has one slot per input milestone, in the same order; a slot is null when no
      // definition has that milestone's name, and the whole result is null for null input.
      msDefs = new MS_TNameWrapper[aMSWrappers.length];
      for(int i = 0; i < aMSWrappers.length; i++) {
        msDefs[i] = getMilestoneDefinition(aMSWrappers[i].getName());
      }
    }
    return msDefs;
  }

  /**
   * @return the milestone definition with the given name or <code>null</code> if not found.
   */
  MS_TNameWrapper getMilestoneDefinition(String aName)
  {
    MS_TNameWrapper wrapper = null;
    int index = indexOfMilestoneDefinition(aName);
    // Both -1 (not found) and -2 (null or empty name) fall through to a null result.
    if(index >= 0) {
      wrapper = iMilestoneDefinitions.elementAt(index);
    }
    return wrapper;
  }

  void addModelListener(PL_IMSModelListener aListener) {
    iEventListeners.add(PL_IMSModelListener.class, aListener);
  }

  void removeModelListener(PL_IMSModelListener aListener) {
    iEventListeners.remove(PL_IMSModelListener.class, aListener);
  }

  public void BGFree()
  {
    try {
      BG_TEBListener listener = BG_TEBListener.GetInstance();
      if(listener != null) {
        // Exceptions while unregistering are printed and swallowed, so the fields below are still
        // cleared.
        listener.RemoveEBListener(iEventBrokerHandler);
      }
    }catch (Exception ex) {
      ex.printStackTrace();
    }

    // After this the model is not usable: every method that touches the milestone list or the
    // listener list needs them non-null.
    iMilestones = null;
    iEventListeners = null;
  }

  protected void fireMilestoneAdded(MS_TWrapper aWrapper)
  {
    Object[] listeners = iEventListeners.getListenerList();
    // Each listener occupies two elements - the first is the listener class
    // and the second is the listener instance
    for(int i = listeners.length - 2; i >= 0; i -= 2) {
      if(listeners[i] == PL_IMSModelListener.class) {
        ((PL_IMSModelListener)listeners[i+1]).milestoneAdded(aWrapper);
      }
    }
  }

  protected void fireMilestoneRemoved(MS_TWrapper aWrapper)
  {
    Object[] listeners = iEventListeners.getListenerList();
    // Each listener occupies two elements - the first is the listener class
    // and the second is the listener instance
    for(int i = listeners.length - 2; i >= 0; i -= 2) {
      if(listeners[i] == PL_IMSModelListener.class) {
        ((PL_IMSModelListener)listeners[i+1]).milestoneRemoved(aWrapper);
      }
    }
  }

  protected void fireMilestoneUpdated(MS_TWrapper aWrapper)
  {
    Object[] listeners = iEventListeners.getListenerList();
    // Each listener occupies two elements - the first is the listener class
    // and the second is the listener instance
    for(int i = listeners.length - 2; i >= 0; i -= 2) {
      if(listeners[i] == PL_IMSModelListener.class) {
        ((PL_IMSModelListener)listeners[i+1]).milestoneUpdated(aWrapper);
      }
    }
  }

  protected void fireMilestoneDefinitionsChanged()
  {
    // Each listener receives the same snapshot array of the current definitions.
    MS_TNameWrapper[] msDefs = getMilestoneDefinitions();

    Object[] listeners = iEventListeners.getListenerList();
    // Each listener occupies two elements - the first is the listener class
    // and the second is the listener instance
    for(int i = listeners.length - 2; i >= 0; i -= 2) {
      if(listeners[i] == PL_IMSModelListener.class) {
        ((PL_IMSModelListener)listeners[i+1]).milestoneDefinitionsChanged(msDefs);
      }
    }
  }

  private void startListening()
  {
    if(iFilter== null)
    {
      iFilter = new Hashtable<>(2);
      // The broker filter matches the same Type and ElemType values that HandleEvent checks again
      // before acting.
      iFilter.put("Type", "ElemServer");
      iFilter.put("ElemType", "ms");

      iEventBrokerHandler = new EventBrokerHandler();
      try
      {
        EB_TListener listener = BG_TEBListener.GetInstance();
        listener.AddFilter(iFilter);
        listener.SetHandler(iEventBrokerHandler);
      } catch(Exception e) {
        // If registration fails the error is only printed, and the model keeps working without
        // live updates.
        e.printStackTrace();
      }
    }
  }

  /**
   * @param aName the name of the milestone definition
   * @return the index of the milestone definition with the given name or <ul>
   * <li><code>-1</code> if the definition wasn't found</li>
   * <li><code>-2</code> if the given name was <code>null</code> or empty</li>
   * </ul>
   */
  private int indexOfMilestoneDefinition(String aName)
  {
    // Example with definitions [A, B]: "B" breaks at i = 1, and 1 < 2 gives 1; "C" ends the loop
    // with i = 2, which is not below the size, so the result is -1; an empty name never enters the
    // block and gives -2.
    int result = -2;
    if(aName != null && aName.length() > 0) {
      result = -1;
      int i = 0;
      for(Iterator iterator = iMilestoneDefinitions.iterator(); iterator.hasNext();) {
        MS_TNameWrapper msDef = (MS_TNameWrapper) iterator.next();
        if(aName.equals(msDef.getName())) {
          break;
        }
        i++;
      }

      if(i < iMilestoneDefinitions.size()) {
        result = i;
      }
    }
    return result;
  }

  private class EventBrokerHandler implements EB_IHandler
  {
    public void HandleEvent(Hashtable<?, ?> aNotifyHandle) {
      // Events that are not element-server milestone events are ignored.
      Object notifyType = aNotifyHandle.get("Type");

      if(!"ElemServer".equals(notifyType)) {
        return;
      }

      Object elemType = aNotifyHandle.get("ElemType");
      if(!"ms".equals(elemType)) {
        return;
      }

      Object operation = aNotifyHandle.get("Operation");
      // The ID entry holds a milestone wrapper for the MS operations and a definition wrapper or
      // name for the MSName operations.
      if(operation.equals("MSCreated"))
      {
        final MS_TWrapper milestone = (MS_TWrapper) aNotifyHandle.get("ID");
        // Only milestones of the job this model was initialized with are taken; a null iJobId
        // matches nothing.
        if(milestone.getJID().equals(iJobId) )
        {
          // All list changes and listener calls are posted to the Swing event dispatch thread.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run() {
              iMilestones.add(milestone);
              // Re-sorting after each insert keeps the list in due-date order once events have
              // arrived.
              Collections.sort(iMilestones, new DueDateComparator());
              fireMilestoneAdded(milestone);
            }
          });
        }
      }
      else if(operation.equals("MSDeleted"))
      {
        Object obj = aNotifyHandle.get("ID");
        if((obj instanceof MS_TWrapper))
        {
          final MS_TWrapper wrapper = (MS_TWrapper)obj;
          if(wrapper.getJID().equals(iJobId))
          {
            SwingUtilities.invokeLater(new Runnable()  {
              public void run()
              {
                // Matching relies on the wrapper's equals, so the event's wrapper must equal the
                // stored one for the removal to happen.
                int index = iMilestones.indexOf(wrapper);
                if(index >= 0)
                {
                  iMilestones.remove(index);
                  fireMilestoneRemoved(wrapper);
                }
              }
            });
          }
        }

      }
      else if(operation.equals("MSUpdated"))
      {
        Object obj = aNotifyHandle.get("ID");
        if((obj instanceof MS_TWrapper))
        {
          final MS_TWrapper wrapper = (MS_TWrapper)obj;
          if(wrapper.getJID().equals(iJobId))
          {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                int index = iMilestones.indexOf(wrapper);
                // An update for a milestone that is not in the list is dropped rather than added.
                if(index >= 0)
                {
                  iMilestones.set(index, wrapper);
                  Collections.sort(iMilestones, new DueDateComparator());
                  fireMilestoneUpdated(wrapper);
                }
              }
            });
          }
        }
      }
      else if(operation.equals("MSNameCreated"))
      {
        Object obj = aNotifyHandle.get("ID");
        if((obj instanceof MS_TNameWrapper))
        {
          final MS_TNameWrapper milestoneDefinition = (MS_TNameWrapper)obj;
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              int index = indexOfMilestoneDefinition(milestoneDefinition.getName());
              // Acts as an upsert by name: a new name is appended, a known name is replaced, and
              // -2 for a null or empty name is ignored.
              if(index == -1)
              {
                iMilestoneDefinitions.addElement(milestoneDefinition);
                fireMilestoneDefinitionsChanged();
              }
              else if(index >= 0)
              {
                iMilestoneDefinitions.setElementAt(milestoneDefinition, index);
                fireMilestoneDefinitionsChanged();
              }
            }
          });
        }
      }
      else if(operation.equals("MSNameDeleted"))
      {
        Object obj = aNotifyHandle.get("ID");
        // For deletions the ID entry is the definition name as a String, and an unknown name
        // changes nothing.
        if(obj instanceof String)
        {
          final Object elem = obj;
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              String name = (String)elem;
              int index = indexOfMilestoneDefinition(name);

              if(index >= 0)
              {
                iMilestoneDefinitions.removeElementAt(index);
                fireMilestoneDefinitionsChanged();
              }
            }
          });
        }
      }
      else if(operation.equals("MSNameUpdated"))
      {
        Object obj = aNotifyHandle.get("ID");
        if((obj instanceof MS_TNameWrapper))
        {
          final MS_TNameWrapper wrapper = (MS_TNameWrapper)obj;
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              int index = indexOfMilestoneDefinition(wrapper.getName());

              // Handled the same as a create: an existing name is replaced and a missing one
              // appended.
              if(index >= 0)
              {
                iMilestoneDefinitions.setElementAt(wrapper, index);
                fireMilestoneDefinitionsChanged();
              } else if(index == -1) {
                iMilestoneDefinitions.addElement(wrapper);
                fireMilestoneDefinitionsChanged();
              }
            }
          });
        }
      }
    }

  }

    private class DueDateComparator implements Comparator<MS_TWrapper> {

      public int compare(MS_TWrapper lhs, MS_TWrapper rhs) {
        // Sorts ascending by due date using the due date's own compareTo.
        return lhs.getDueDate().compareTo(rhs.getDueDate());
      }
    }

}
