/*
 * Shows the task manager's queues in a toolbar combo box, each with an icon for its running, held
 * or idle state, and can put a localized item that stands for the task view first. At construction
 * the queues are loaded from the task manager server and kept in iSortQueues, sorted by
 * upper-cased name. The combo items are rebuilt from that vector whenever a queue is added or
 * removed. Queue-system events from the event broker arrive in HandleEvent, which routes them to
 * the add, remove, hold and idle methods; these update the cached TM_TQueue objects and notify the
 * registered TM_IQueueComboListener objects. Selection changes reach the same listeners through
 * the private ActionHandler, and close detaches everything.
 */
package com.ralletor.bg.core.server.monitor.application.view;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.monitor.application.TM_TQueue;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarComboBox;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;


public class TM_TQueueCombo extends BG_TToolbarComboBox implements ActionListener, EB_IHandler
{
  /**
   * Icon for a queue that is neither on hold nor idle; the renderer picks among this one, sStopped
   * for a held queue and sIdle for an idle one.
   */
  public  final static BG_TImageIcon  sRunning  = BG_TImageIcon.LoadImageFor  ("led_green_medium");
  public  final static BG_TImageIcon  sStopped  = BG_TImageIcon.LoadImageFor  ("led_red_medium");
  public  final static BG_TImageIcon  sIdle     = BG_TImageIcon.LoadImageFor  ("queue_hold");
  /**
   * Label of the optional first item. It is a String, so the renderer, SetSelectedItem and
   * ActionHandler tell it apart from queues with instanceof.
   */
  protected final static String       sTasks    = Loc.translate ("monitor.queue.default");
   
  /**
   * Blank icon sized like the running icon, drawn next to the task item so its text lines up with
   * the queue names.
   */
  private final static BG_TImageIcon.EmptyIcon sEmpty = BG_TImageIcon.GetEmptyIcon (sRunning.getIconHeight(), sRunning.getIconWidth());

  /**
   * Queues in display order. Apart from the optional task item at index 0, the combo's items
   * mirror this vector one to one.
   */
  private SortVector                          iSortQueues = null;
  private Vector<TM_IQueueComboListener>      iListeners = null;
  /**
   * Set by the constructor and read by Init and ResetData to decide whether sTasks goes first.
   */
  boolean                                     iIncludeTasks = true;
  private Renderer                            iRenderer = null;
  /**
   * Stays null until Init reaches its end. If Init throws, selection changes never reach listeners
   * and ResetData skips detaching and reattaching.
   */
  private ActionHandler                       iAL = null;


  //---------------------------------------------------------------------------------------------------------------
  public TM_TQueueCombo()
  {
    this (true);              // true => includes item to switch to task-view
  }

  //---------------------------------------------------------------------------------------------------------------
  public TM_TQueueCombo (boolean pIncludeTasks)
  {
    // The comparator must exist before Init fills the vector and calls Sort.
    iSortQueues = new SortVector (new QueueComparator());
    iIncludeTasks = pIncludeTasks;
    
    // Wraps the renderer the combo had before, so text and selection colours still come from it.
    iRenderer = new Renderer (getRenderer());
    setRenderer (iRenderer);

    try
    {
      // Registers for event-broker messages whose Type is QueueSystem. A failure here is only
      // printed; the combo then shows the queues as loaded but does not follow later changes.
      BG_TEBListener lEBListener = Finder.getEBListener();
      Hashtable      lFilter = new Hashtable (1);

      lFilter.put ("Type", "QueueSystem");

      lEBListener.AddFilter (lFilter);
      lEBListener.AddEBListener (this);
    }
    catch (Throwable pE)
    {
      pE.printStackTrace ();
    }

    try
    {
      // When the server call or the parsing fails, the combo holds at most the task item, because
      // queue items are added only after the whole list has been read.
      Init();
    }
    catch (Exception pE)
    {
      pE.printStackTrace ();
      Msg.error (this, Loc.translate ("monitor.error.couldnotretrievequeues", pE.getMessage()));
    }
  }

  //---------------------------------------------------------------------------
  private void Init() throws Exception
  {
    if (iIncludeTasks)
      addItem (sTasks);

    // build-up the internal queue-vector
    // the server returns triples: queue name, on-hold flag, idle flag
    Vector lQueueInfo = Finder.getTaskMgrServer().GetQueues2();
    Vector lQueues = new Vector();
    // Reads three elements per step, so the vector's size must be a multiple of three; otherwise
    // next() throws and the constructor reports the error. Example: ["batch", FALSE, TRUE] gives
    // one queue named batch that is not on hold and is idle.
    for (Iterator l_it = lQueueInfo.iterator(); l_it.hasNext();)
    {
      String  lQueueName = (String) l_it.next();
      boolean lOnHold    = ((Boolean) l_it.next()).booleanValue();
      boolean lIdle      = ((Boolean) l_it.next()).booleanValue();

      TM_TQueue lQueue = new TM_TQueue (lQueueName, lOnHold, lIdle);
      iSortQueues.addElement (lQueue);
    }

    // Sorting uses upper-cased names, so "alpha" comes before "Beta"; plain String order would put
    // "Beta" first because 'B' precedes 'a'.
    iSortQueues.Sort();

    for (int lIndex = 0; lIndex < iSortQueues.size(); lIndex++)
      addItem (iSortQueues.elementAt (lIndex));

    // The handler is attached only after all items are in, so filling the combo sends no selection
    // notices to listeners.
    iAL = new ActionHandler ();
    addActionListener (iAL);
  }

  //---------------------------------------------------------------------------------------------------------------
  public void SetSelectedItem (TM_TQueue pQueue)
  {
    // Walks the combo's items, skipping the task item, and selects the first queue that
    // TM_TQueue.equals matches to pQueue; when none matches, the selection stays as it is.
    int lElements = getItemCount();
    
    for (int lIndex = 0; lIndex < lElements; lIndex++)
    {
      Object lItem = getItemAt (lIndex); 
      
      if (lItem instanceof TM_TQueue)
        if (((TM_TQueue) lItem).equals (pQueue))
        {
          setSelectedIndex (lIndex);
          break;
        }
    }
  }

  //---------------------------------------------------------------------------
  public void SelectQueue (String pQueue)
  {
    // check if this TM_TQueueCombo contains the specified queue, so it can properly be selected.
    // if not found - nothing will be selected

    TM_TQueue lSelect = null;
    // Matches by name against iSortQueues and passes setSelectedItem the same TM_TQueue instance
    // that the combo holds as an item.
    Iterator  lQueues = iSortQueues.iterator();

    for (; lQueues.hasNext();)
    {
      lSelect = (TM_TQueue) lQueues.next();

      if (lSelect.QueueName().equals (pQueue))
      {
        setSelectedItem (lSelect);
        break;
      }
   }
  }

  //---------------------------------------------------------------------------
  public void AddQueue (String pQueue)
  {
    TM_TQueue lQueue = null;
    
    try
    {
      // Asks the server for the on-hold state because the create event carries only the name. If
      // the call fails, the queue is not added.
      boolean lOnHold = Finder.getTaskMgrServer().IsQueueOnHold(pQueue);
      lQueue = new TM_TQueue (pQueue, lOnHold);
    }
    catch (Exception pE)
    {
      pE.printStackTrace();
      return;
    }
    
    // Relies on TM_TQueue.equals. When it reports a match, both the vector and the combo stay
    // unchanged.
    if (!iSortQueues.contains (lQueue))
    {
      iSortQueues.addElement (lQueue);
      // Re-sorting after the append keeps the name order that the combo mirrors.
      iSortQueues.Sort();

      // The combo items are rebuilt from the sorted vector. The action handler is detached during
      // the rebuild and the previous selection is kept.
      ResetData();
    }
  }

  //---------------------------------------------------------------------------
  public void RemoveQueue (String pQueue)
  {
    // check if this TM_TQueueCombo contains the specified queue, so if found, it can properly be removed.

    TM_TQueue lSelect = null;
    // Removes only the first queue with that name. If that queue was selected, ResetData sees the
    // changed selection and runs the action handler.
    Iterator  lQueues = iSortQueues.iterator();

    for (; lQueues.hasNext();)
    {
      lSelect = (TM_TQueue) lQueues.next();

      if (lSelect.QueueName().equals (pQueue))
      {
        iSortQueues.removeElement (lSelect);

        ResetData();

        break;
      }
    }
  }

  //---------------------------------------------------------------------------
  public void QueueIdleStateChanged (String pQueue, boolean pState)
  {
    // Unlike RemoveQueue, this loop does not stop at the first match, so every queue with that
    // name is updated and listeners are told once per match.
    TM_TQueue lSelect = null;
    Iterator  lQueues = iSortQueues.iterator();

    for (; lQueues.hasNext();)
    {
      lSelect = (TM_TQueue) lQueues.next();
      if (lSelect.QueueName().equals (pQueue))
      {
        lSelect.SetIdle (pState);
        fireQueueIdleStateChanged (pQueue, pState);
      }
    }
    
    // Repaints even when no queue matched. Icons are read from the TM_TQueue objects at paint
    // time, and the order depends only on names, so no re-sort is needed.
    repaint();
  }

  //---------------------------------------------------------------------------
  public void QueueStateChanged (String pQueue)
  {
    // HandleEvent sends both HoldQueue and ReleaseQueue here. The cached flag is inverted rather
    // than read from the event or the server, so each such event flips the shown state once.
    TM_TQueue lSelect = null;
    Iterator  lQueues = iSortQueues.iterator();

    for (; lQueues.hasNext();)
    {
      lSelect = (TM_TQueue) lQueues.next();
      if (lSelect.QueueName().equals (pQueue))
      {
        lSelect.SetOnHold (!lSelect.OnHold());
        fireQueueStateChanged (pQueue);
      }
    }
    
    repaint();
  }

  //---------------------------------------------------------------------------
  private void ResetData()
  {
    // The selected item is captured before removeAllItems clears the selection.
    Object lSelected = getSelectedItem();
    // Detaching the handler keeps the removal and re-adding of items from sending selection
    // notices to listeners.
    if (iAL != null)
      removeActionListener (iAL);

    removeAllItems();

    if (iIncludeTasks)
      addItem (sTasks);

    for (int lIndex = 0; lIndex < iSortQueues.size(); lIndex++)
      addItem (iSortQueues.elementAt (lIndex));

    // Restores the old item when it is still in the list; a removed queue cannot be found again.
    setSelectedItem (lSelected);

    if (iAL != null)
    {
      addActionListener (iAL);
      // Compares by identity. When the old item is gone the selection differs, so the handler is
      // called once by hand to report the new selection; it ignores its event, which is why null
      // is enough.
      if (getSelectedItem() != lSelected)
        iAL.actionPerformed (null);
    }
  }

  //---------------------------------------------------------------------------
  public void fireQueueIdleStateChanged (String pQueue, boolean pState)
  {
    // iListeners stays null until the first addListener, so firing before that does nothing.
    if (iListeners == null)
      return;

   // The try wraps the whole loop, so an exception from one listener is printed and the later
   // listeners are skipped; the other fire methods behave the same way.
   try
    {
      for (int lIndex = 0; lIndex < iListeners.size(); lIndex++)
        ((TM_IQueueComboListener) iListeners.elementAt (lIndex)).QueueIdleStateChanged (pQueue, pState);
    }
    catch (Exception pE)
    {
      pE.printStackTrace();
    }
  }
  
  //---------------------------------------------------------------------------
  public void fireQueueStateChanged (String pQueue)
  {
    if (iListeners == null)
      return;
    
   try
    {
      for (int lIndex = 0; lIndex < iListeners.size(); lIndex++)
        ((TM_IQueueComboListener) iListeners.elementAt (lIndex)).QueueStateChanged (pQueue);
    }
    catch (Exception pE)
    {
      pE.printStackTrace();
    }
  }

  //---------------------------------------------------------------------------
  public void fireNoQueueSelected()
  {
    if (iListeners == null)
      return;

   try
    {
      for (int lIndex = 0; lIndex < iListeners.size(); lIndex++)
        ((TM_IQueueComboListener) iListeners.elementAt (lIndex)).NoQueueSelected();
    }
    catch (Exception pE)
    {
      pE.printStackTrace();
    }
  }

  //---------------------------------------------------------------------------
  public void fireQueueSelected (TM_TQueue pQueue)
  {
    if (iListeners == null)
      return;

   try
    {
      for (int lIndex = 0; lIndex < iListeners.size(); lIndex++)
        ((TM_IQueueComboListener) iListeners.elementAt (lIndex)).QueueSelected (pQueue);
    }
    catch (Exception pE)
    {
      pE.printStackTrace();
    }
  } 
  
  //---------------------------------------------------------------------------
  public void addListener (TM_IQueueComboListener pValue)
  {
    // Created lazily. Duplicates are not checked, so a listener added twice is called twice.
    if (iListeners == null)
      iListeners = new Vector<TM_IQueueComboListener> (5);
    
    iListeners.addElement (pValue);
  }
  
  //---------------------------------------------------------------------------
  public void removeListener (TM_IQueueComboListener pValue)
  {
    // removeElement drops only the first occurrence.
    iListeners.removeElement (pValue);
  }

  //---------------------------------------------------------------------------
  public void close()
  {
    // The action handler is removed first so that clearing the data below sends no notices to
    // listeners.
    if (iAL != null)
    {
      removeActionListener (iAL);
      iAL = null;
    }
    
    iSortQueues.removeAllElements();
    // After this the queue methods can no longer be used; the broker registration is dropped below
    // so that broker events stop arriving.
    iSortQueues = null;

    // remove the custom renderer
    setRenderer (null);
    iRenderer = null;

    try
    {
      Finder.getEBListener().RemoveEBListener (this);
    }
     catch (java.lang.Throwable pE)
    {
      pE.printStackTrace();
    }

    if (iListeners != null)
    {
      // Removes from the front until the vector is empty instead of iterating, since
      // removeListener changes the vector.
      while (!iListeners.isEmpty())
         removeListener (iListeners.elementAt (0));

      iListeners = null;
    }

    // Container.removeAll drops the combo's child components, not its items.
    removeAll();
  }

  /**
   * An event has occurred.
   * 
   * @param pPairs Values
   */
  public void HandleEvent(final Hashtable pPairs)
  {
    // Messages without a Type are ignored, and the Type check repeats the broker filter set in the
    // constructor.
    String lType = (String) pPairs.get ("Type");
    
    if (lType == null)
      return;
      
    if (lType.equals ("QueueSystem"))
    {
      String lOperation = (String) pPairs.get ("Operation"); 
      
      // Operation and Queue are read as Strings and Idle as a Boolean. Operations not listed here
      // are ignored.
      if (lOperation.equals ("CreateQueue"))
        AddQueue ((String) pPairs.get ("Queue"));
      else if (lOperation.equals ("DeleteQueue"))
        RemoveQueue ((String) pPairs.get ("Queue"));
      else if (lOperation.equals ("HoldQueue"))
        QueueStateChanged ((String) pPairs.get ("Queue"));
      else if (lOperation.equals ("ReleaseQueue"))
        QueueStateChanged ((String) pPairs.get ("Queue"));
      else if (lOperation.equals ("SetIdle"))
        QueueIdleStateChanged ((String) pPairs.get ("Queue"), ((Boolean) pPairs.get ("Idle")).booleanValue());
    }
  }


  // handle ActionEvents

  //---------------------------------------------------------------------------------------------------------------
  private class ActionHandler implements ActionListener
  {
    //---------------------------------------------------------------------------------------------------------------
    public void actionPerformed(ActionEvent pEvent)
    {
      try
      {
        // Reads the current selection rather than pEvent, which is why ResetData may pass null.
        // The task item or an empty selection counts as no queue selected.
        if (getSelectedItem() instanceof TM_TQueue)
          fireQueueSelected ((TM_TQueue) getSelectedItem());
        else
          fireNoQueueSelected();
      }
      catch (Exception pE)
      {
        pE.printStackTrace();
        // A failure while notifying is reported to listeners as no queue selected.
        fireNoQueueSelected();
      }
    }
    
  }



  //---------------------------------------------------------------------------------------------------------------
  private class QueueComparator implements Compare
  {
    //---------------------------------------------------------------------------------------------------------------
    public boolean lessThan (Object pLeftHand, Object pRightHand)
    {
      // Both methods compare upper-cased queue names. lessThanOrEqual differs only in accepting
      // equal keys, such as "Batch" and "BATCH".
      try
      {
        TM_TQueue lLHQueue = (TM_TQueue) pLeftHand;
        TM_TQueue lRHQueue = (TM_TQueue) pRightHand;

        String   lLH       = lLHQueue.QueueName().toUpperCase();
        String   lRH       = lRHQueue.QueueName().toUpperCase();

        return (lLH.compareTo (lRH) < 0);
      }
      catch (Exception lEx)
      {
        // Any failure, such as a non-queue element or a null name, is printed and treated as "less
        // than".
        lEx.printStackTrace();
        return true;
      }
    }

    //---------------------------------------------------------------------------------------------------------------
    public boolean lessThanOrEqual (Object pLeftHand, Object pRightHand)
    {
      try
      {
        TM_TQueue lLHQueue = (TM_TQueue) pLeftHand;
        TM_TQueue lRHQueue = (TM_TQueue) pRightHand;

        String   lLH       = lLHQueue.QueueName().toUpperCase();
        String   lRH       = lRHQueue.QueueName().toUpperCase();

        return (lLH.compareTo (lRH) <= 0);
      }
      catch (Exception pE)
      {
        pE.printStackTrace();
        return true;
      }
    }
  }



  // custom ListCellRenderer showing the queue name with an icon for its state

  //---------------------------------------------------------------------------------------------------------------
  private class Renderer implements ListCellRenderer
  {
    /**
     * The renderer the combo had before, captured in the constructor before it was replaced.
     */
    private ListCellRenderer mDelegate;


    //--------------------------------------------------------------------------------------------------
    public Renderer (ListCellRenderer pDelegate)
    {
      mDelegate = pDelegate;
    }

    //------------------------------------------------------------------------------
    public Component getListCellRendererComponent (JList pList,
                                                   Object pObject,    // any Object possible, see javadoc of ComboBox (without tasks item, only TM_TQueue possible)
                                                   int pIndex,
                                                   boolean pSelected,
                                                   boolean pHasFocus)
    {
      Icon   lIcon = null;
      String lText = "";

      if (pObject instanceof TM_TQueue)
      {
        TM_TQueue lQueue = (TM_TQueue) pObject;

        boolean lOnHold = lQueue.OnHold();
        boolean lIdle   = lQueue.Idle();

        // Hold takes precedence over idle: a queue that is both held and idle shows sStopped.
        if (lOnHold)
          lIcon = sStopped;
        else if (lIdle)
          lIcon = sIdle;
        else
          lIcon = sRunning;

        lText = lQueue.QueueName();
      }
      else
      {
        lIcon = sEmpty;
        if (pObject instanceof String)
          lText = (String) pObject;
      }

      // The delegate gets the queue name, not the queue object. Non-queue items other than the
      // task item are drawn with empty text.
      Component lComp = mDelegate.getListCellRendererComponent (pList, lText, pIndex, pSelected, pHasFocus);

      // The icon is set only when the delegate returns a JLabel; any other component is returned
      // as the delegate drew it.
      if (lComp instanceof JLabel)
      {
        JLabel lLabel = (JLabel) lComp;
        lLabel.setIcon (lIcon);
      }

      return lComp;
    }

  } // End of Renderer

}  // End of TM_TQueueCombo
