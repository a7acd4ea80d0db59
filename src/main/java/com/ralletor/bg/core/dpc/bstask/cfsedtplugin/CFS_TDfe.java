package com.ralletor.bg.core.dpc.bstask.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.CardLayout;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/// CFS_TDfe.java

/**
 *  General plug in for config editor.
 *
 */

public class CFS_TDfe
extends DefaultMutableTreeNode
implements CFS_IPlugIn, BG_IFreeable
{
  private static final String sRootPanel = "R";   // root panel identifier
  private static final String sInstPanel = "I";   // instance panel identifier

  private static final String sDeviceClass = "Digital Press";
  private static final String sInstancesPath = "Devices/Instances";
  private static final String sQueueKey = "Queue";
  private static final String sQueueJobLimitKey = "QueueJobLimit";
  private static final String sTMQueuePath = "Servers/TaskManager/Queues";
  private static final String sTMQueueRunLimitKey = "RunLimit";
  private static final BG_TUInt32 sDefaultRunLimit = new BG_TUInt32(2L);

  static
  {
    try
    {
      // A failure is only printed, and the class still loads.
      Loc.addDatabase("cfsdfe");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }    
  }

  private final boolean iIsRoot;      // true if this node represents the
                                      // "root" instance for this DFE module
                                      // type
  private BG_TTree iTree;             // configuration tree for this plugin

  // These fields are only valid for the ROOT instance of this plugin for the
  // Digital Press module.
  private JPanel iPanel;              // the main panel for the digital press
                                      // part of the config editor
  private CFS_TDfePanel iDFEPanel;    // a sub-panel to deal with the
                                      // per-instance parts of the config
                                      // editor.


  /**
   *  Constructor.
   */ 
  public CFS_TDfe()
  {
    this(Loc.translate("cfsdfe.caption.DigitalPress"), true);
  }


  /**
   *  This constructor actually does all of the work.  the no-arg, public,
   *  constructor is used elsewhere to construct instances of the root part
   *  of the dfe module.  The two-arg, private constructor is only used to
   *  construct instances of individual dfe configurations.
   *
   *  @param asString - the "text" to associate with this node.  -- used as
   *         an index for querying for individual instances of the dfe
   *         module.
   *  @param aiIsRoot - true if root
   */
  private CFS_TDfe(Object asString, boolean aiIsRoot)
  {
    super(asString, aiIsRoot);
    iIsRoot = aiIsRoot;
    // Every instance tree gets Class set to sDeviceClass. makeInstances finds stored instances by
    // that value, so a saved tree must keep this child or it will not be listed again.
    BG_TTree lClass = new BG_TTree(sDeviceClass);
    this.iTree = new BG_TTree();
    iTree.Add("Class", lClass);
    if(iIsRoot)
    {
      makeInstances();
    }
  }


  /**
   *  Consolidate changes made through the configuration panel.
   *
   *  @return an error message if errors encountered, null if no errors
   *          encountered.
   */
  public String Consolidate()
    throws Exception
  {
    String lErrMsg = null;

    if(!iIsRoot)
    {
      // only need to go in here if this is NOT the root.

      CFS_TDfePanel lPanel = getDFEPanel();
      lPanel.gui2tree(iTree);
      String lInstName = (String)this.getUserObject();
      // A null result marks an instance never stored on the config server. Below, it selects
      // "Added" over "Updated" and decides whether a task manager queue is created.
      BG_TTree lTree = loadTree(Finder.getConfigServer(), lInstName);
      boolean lChanged = !isSame(lTree, iTree);
      if(lChanged)
      {
        // The configuration has changed -- need to save changes.
        if(Msg.yesno(GetConfigPanel(), Loc.translate("cfsedt.msg.Confirm_save")) != Msg.NO)
        {
          // Yes - save changes
          boolean lTreeSaved = saveTree(Finder.getConfigServer(), lInstName, iTree);
          // May add default Queue and QueueJobLimit children to iTree. This runs after saveTree,
          // so anything added here reaches the server only on a later save.
          TQueue lQueue = getCreateQueue(lInstName, iTree);
          if(lTree == null)
          {
            // Only a new instance gets a task manager queue entry here. For an existing instance
            // that entry is not rewritten.
            saveQueue(Finder.getConfigServer(), lQueue.getQueueName(), lQueue.getRunLimit());
          }
          String lAction = lTree == null? "Added": "Updated";
          if(lTreeSaved)
          {
            // The event depends only on the instance tree being written. A failed queue save does
            // not stop it.
            sendEvent(createEvent(lAction, lInstName, iTree));
          }
        }
        else
        {
          // No - don't save changes
          if(lTree == null)
          {
            // This was a newly created instance of the DFE module.  Since we
            // aren't accepting the changes, we need to remove this instance
            // from the GUI.
            CFS_TUtl.RemoveNodeAndSignal(this);
          }
        }
      }
    }
    return lErrMsg;
  }


  /**
   *  Called to create a new child for this branch.
   *
   *  @return the newly created instance, or null if there's some error.
   */
  public CFS_IPlugIn CreateChild()
    throws Exception
  {
    CFS_IPlugIn lNewInstance = null;
    if(iIsRoot)
    {
        int lChildren = this.getChildCount();
        // The label is built from the child count: with three children the new one is sDeviceClass
        // + "_4".
        String lLabel = sDeviceClass + "_" + (lChildren + 1);
        lNewInstance = new CFS_TDfe(lLabel, false);
        insert((CFS_TDfe)lNewInstance, lChildren);
    }
    return lNewInstance;
  }


  /**
   *  Get our instance of the CFS_TDfePanel - if we aren't root, then go
   *  ask our parent.
   */
  private CFS_TDfePanel getDFEPanel()
  {
    CFS_TDfePanel lResultant = null;
    if(iIsRoot)
    {
      lResultant = this.iDFEPanel;
    }
    else
    {
      // Non-root nodes are only created under a root CFS_TDfe. This cast requires the node to
      // still be attached to it.
      CFS_TDfe lParent = (CFS_TDfe)getParent();
      lResultant = lParent.getDFEPanel();
    }
    return lResultant;
  }


  /**
   *  Called to create, or modifyExisting a JPanel to represent, or configure,
   *  this node in the tree.
   *
   *  @return the configuration/information panel appropriate for this node.
   */
  public JPanel GetConfigPanel()
  {
    JPanel lResultant = null;
    if(iIsRoot)
    {
      // Built once and shared by all instances. RecallConfigPanel refills the single CFS_TDfePanel
      // from each instance's tree.
      if(iPanel == null)
      {
        JPanel lRootPanel =
            CFS_TUtl.CreatePanelWithCenteredImage("digital_press");
        iDFEPanel = new CFS_TDfePanel();
        
        iPanel = new JPanel(new CardLayout());
        // These card names must match the ones shown in RecallConfigPanel.
        iPanel.add(sRootPanel, lRootPanel);
        iPanel.add(sInstPanel, iDFEPanel);
      }
      lResultant = iPanel;
    }
    else
    {
      CFS_TDfe lParent = (CFS_TDfe)getParent();
      lResultant = lParent.GetConfigPanel();
    }
    return lResultant;
  }


  /**
   *  Replaces the currently displayed child of aPanel with the JPanel
   *  associated with the newly selected node.
   *
   *  @param aPanel - the task config panel
   */
  public void RecallConfigPanel(JPanel aPanel)
  {
    // aPanel must use a CardLayout, as built in GetConfigPanel; otherwise this cast throws.
    CardLayout lCardLayout = (CardLayout)aPanel.getLayout();
    if(iIsRoot)
    {
      lCardLayout.show(aPanel, sRootPanel);
    }
    else
    {
      // Reloads so the shared panel shows stored values. An unsaved new instance has no stored
      // tree, so its in-memory tree is kept.
      BG_TTree lTree = loadTree(Finder.getConfigServer(), (String)this.getUserObject());
      if(lTree != null)
      {
        iTree = lTree;
      }
      getDFEPanel().tree2gui(iTree);
      // makes sure the queue entries exist in the tree
      getCreateQueue((String)this.getUserObject(), iTree);
      lCardLayout.show(aPanel, sInstPanel);
    }
  }

  /**
   *  Get the key strings that identifies the BG_License associated with this
   *  plugin.
   *
   *  @return the key strings, or null if there is no association.
   */
  public String  GetLicense()
  {
    return null;
  }

  /**
   *  Get the data from the current node.
   *
   *  @return the data from the current node.
   */
  public Object CopyTo()
    throws Exception
  {
    return null;
  }


  /**
   *  Set the data for the current node.
   *
   *  The data can be anything other than BG_TStructure or an array,
   *  but must match how the data will be displayed on the configuration
   *  panel.
   *
   *  @param aoData - the data to paste into the current node.
   *
   *  @return true if OK to continue, false if user decided to abort.
   */
  public boolean PasteFrom(Object aoData)
    throws Exception
  {
    boolean lDone = false;
    return lDone;
  }


  /**
   *  Remove this node from the tree.
   *
   *  @return false if it doesn't make sense to remove the node, or if the
   *          request was denied, for some reason.
   */
  public boolean RemoveFromParent()
    throws Exception
  {
    boolean lRemoved = false;
    if(!iIsRoot)
    {
      // The node is detached before the stored tree is deleted, and it stays detached even if the
      // delete fails.
      removeFromParent();
      String lInstName = (String)this.getUserObject();
      BG_TTree lTree = loadTree(Finder.getConfigServer(), lInstName);
      lRemoved = deleteTree(Finder.getConfigServer(), lInstName);
      // Queue removal and the event need a stored tree, so a never-saved instance only leaves the
      // GUI.
      if(lRemoved && (lTree != null))
      {
        TQueue lQueue = getCreateQueue(lInstName, lTree);
        deleteQueue(Finder.getConfigServer(), lQueue.getQueueName());
        sendEvent(createEvent("Removed", lInstName, iTree));
      }
    }
    return lRemoved;
  }


  /**
   *  Change the text used from identify this branch or node.
   *
   *  @param asNewName - the new name to use for identifying this branch or
   *         node.
   *
   *  @return true, if the rename was accepted, else false
   */
  public boolean Rename(String asNewName)
    throws Exception
  {
    boolean lDone = false;
    if(!iIsRoot)
    {
      // An empty name is rejected and false is returned.
      if(asNewName.length() > 0)
      {
        String lOldName = (String)this.getUserObject();
        if(!lOldName.equals(asNewName))
        {
          CFS_TDfePanel lPanel = getDFEPanel();
          lPanel.gui2tree(iTree);
          // Reads the old queue name before renameQueue overwrites the Queue entry in iTree.
          // Swapping these two lines would make old and new names equal.
          TQueue lOldQueue = getCreateQueue(lOldName, iTree);
          // Overwrites the Queue child in iTree with asNewName + "Queue", so "Press2" gives
          // "Press2Queue". The queue name follows the new instance name even if the stored one
          // differed.
          TQueue lNewQueue = renameQueue(asNewName, iTree);
          // Throws if the new name is already stored, before anything is deleted. On that throw
          // the queue and node label stay unchanged, but iTree already holds the new queue name.
          lDone = renameTree(Finder.getConfigServer(), lOldName, asNewName, iTree);
          // Runs whether or not renameTree reported success. It throws if the new queue name is
          // already taken.
          renameQueue(Finder.getConfigServer(), lOldQueue.getQueueName(), lNewQueue.getQueueName(), lNewQueue.getRunLimit());
          // The node label changes even when lDone is false.
          this.setUserObject(asNewName);
          if(lDone)
          {
            Hashtable lEvent = createEvent("Renamed", asNewName, iTree);
            lEvent.put("OldName", lOldName);
            sendEvent(lEvent);
          }
        }
        else
        {
          // An unchanged name counts as accepted, with no access to the config server.
          lDone = true;
        }
      }
    }
    return lDone;
  }


  /**
   *  Standard BackStage cleanup.
   */
  public void BGFree()
  {
    // Only the root node ever holds panels.
    if(iPanel != null)
    {
      if(iDFEPanel != null)
      {
        iDFEPanel.BGFree();
        iDFEPanel = null;
      }
      iPanel = null;
    }
  }


  /**
   *  Compare the contents of two trees to see if they are the same.
   */
  boolean isSame(BG_TTree aTreeOne,
                 BG_TTree aTreeTwo)
  {
    boolean lSame = true;

    // Child trees are only compared when the top levels match. Children are walked by the names in
    // the first tree only.
    if(!CFS_TUtl.IsSimpleSame(aTreeOne, aTreeTwo))
    {
      lSame = false;
    }
    else
    {
      String[] lChildren = aTreeOne.GetChildrenList();
      for(int i = 0; lSame && (i < lChildren.length); ++i)
      {
        lSame = isSame(aTreeOne.GetChild(lChildren[i]), aTreeTwo.GetChild(lChildren[i]));
      }
    }
    return lSame;
  }


  /**
   *  Load the config tree associated with an instance of this device.
   *
   *  @param asName - the name of the instance (or subtree device) to load.
   *
   *  @return the tree, or null if it couldn't be found.
   */
  private BG_TTree loadTree(CFS_TProxy aProxy,
                                     String asName)
  {
    BG_TTree lResultant = null;
    try
    {
      lResultant = (BG_TTree)aProxy.Get(sInstancesPath + "/" + asName);
    }
    catch(Throwable t) {}
    return lResultant;
  }


  /**
   *  Write the config tree associated with an instance of this device.
   *
   *  @param asName - the name of the instance (or subtree device) to write.
   *
   *  @return true to indicate success, else false.
   */
  private boolean saveTree(CFS_TProxy aProxy,
                           String asName,
                           BG_TTree aTree)
  {
    boolean lSaved = false;
    try
    {
      aProxy.SetAt(sInstancesPath + "/" + asName, aTree);
      lSaved = true;
    }
    catch(Throwable t) {}
    return lSaved;
  }


  /**
   *  Delete the config tree associated with an instance of this device.
   *
   *  @param asName - the name of the instance (or subtree device) to delete.
   *
   *  @return true to indicate success, else false.
   */
  private boolean deleteTree(CFS_TProxy aProxy,
                             String asName)
  {
    // A delete of a path with no value (CFS_EValueNotSet) still counts as success, so an instance
    // that is missing on the server can still be removed.
    boolean lDeleted = true;
    try
    {
      aProxy.Delete(sInstancesPath + "/" + asName);
    }
    catch(BG_EException e)
    {
      if(!"CFS_EValueNotSet".equals(e.GetSubClassName()))
      {
        lDeleted = false;
        e.printStackTrace();
      }
    }
    catch(Throwable t)
    {
      lDeleted = false;
      t.printStackTrace();
    }
    return lDeleted;
  }


  /**
   *  Rename a tree managed by a specific CFS_TProxy connetion.
   *
   *  @param asOldName  the current name of the tree - shouldn't include the
   *         "canonical path".
   *  @param asNewName  the new name for the tree - shouldn't include the
   *         "canonical path".
   *  @param aCurrTree  the configuration tree to store under the new name.
   *
   *  @return true if renamed, else false.
   */
  private boolean renameTree(CFS_TProxy aProxy,
                             String asOldName,
                             String asNewName,
                             BG_TTree aCurrTree)
    throws Exception
  {
    // Checked before the delete, so nothing is removed when the new name is taken. The thrown
    // message is localized.
    BG_TTree lNewNameTree = loadTree(aProxy, asNewName);
    if(lNewNameTree != null)
    {
      throw new Exception(Loc.translate("cfsdfe.message.NAMEINUSE", asNewName));
    }
    boolean lRenamed = true;
    try
    {
      aProxy.Delete(sInstancesPath + "/" + asOldName);
    }
    catch(Throwable t)
    {
      lRenamed = false;
    }
    if(lRenamed)
    {
      String lNewPath = sInstancesPath + "/" + asNewName;
      aProxy.BranchAt(lNewPath);
      aProxy.SetAt(lNewPath, aCurrTree);
    }
    return lRenamed;
  }


  private TQueue getCreateQueue(String asInstName,
                                BG_TTree aInstConfigTree)
    {
      // see what name should be associated with this instance's task queue.
      BG_TTree lQTree = aInstConfigTree.GetChild(sQueueKey, 47);
      if(lQTree == null)
      {
        // The default queue name is the instance name plus "Queue", so "Press1" gives
        // "Press1Queue". The default is added to the caller's tree.
        lQTree = new BG_TTree(asInstName + sQueueKey);
        aInstConfigTree.Add(sQueueKey, lQTree);
      }
      String lQName = (String)lQTree.GetData();
      BG_TTree lQLimitTree = aInstConfigTree.GetChild(sQueueJobLimitKey, 47);
      if(lQLimitTree == null)
      {
        // A missing job limit defaults to a run limit of 2.
        lQLimitTree = new BG_TTree(sDefaultRunLimit);
        aInstConfigTree.Add(sQueueJobLimitKey, lQLimitTree);
      }
      // Requires the QueueJobLimit data to be a BG_TUInt32, or the cast throws.
      BG_TUInt32 lRunLimit = (BG_TUInt32)lQLimitTree.GetData();
      return new TQueue(lQName, lRunLimit);
    }


    private TQueue renameQueue(String asInstName,
                               BG_TTree aInstConfigTree)
    {
      String lNewName = asInstName + sQueueKey;
      // The tree will be modified in the getCreateQueue method.  That's ugly
      // design, but that's what we're doing ATM.  If not ammended, this could
      // cause some side effects, so we'll make the modification explicit.
      TQueue lOldQueue = getCreateQueue(asInstName, aInstConfigTree);
      BG_TTree lQTree = aInstConfigTree.GetChild(sQueueKey, 47);
      lQTree.SetData(lNewName);
      return new TQueue(lNewName, lOldQueue.getRunLimit());
    }


  private boolean saveQueue(CFS_TProxy aProxy,
                            String asQName,
                            BG_TUInt32 aRunLimit)
  {
    boolean lResultant = false;
    try
    {
      String lQPath = sTMQueuePath + "/" + asQName;
      BG_TTree lQData = new BG_TTree(1);
      BG_TTree lItem = new BG_TTree(aRunLimit);
      // The same key as sTMQueueRunLimitKey.
      lQData.Add("RunLimit", lItem);
      aProxy.SetAt(lQPath, lQData);
      // Reconfiguration runs on its own thread, so this returns before the task manager has
      // reconfigured. Failures there are only printed.
      reconfigureTM();
      lResultant = true;
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
    return lResultant;
  }


  private boolean deleteQueue(CFS_TProxy aProxy,
                              String asQName)
  {
    boolean lResultant = false;
    try
    {
      aProxy.Delete(sTMQueuePath + "/" + asQName);
      lResultant = true;
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
    if(lResultant)
    {
      // Only reconfigures after a successful delete.
      reconfigureTM();
    }
    return lResultant;
  }


  private boolean renameQueue(CFS_TProxy aProxy,
                              String asOldQName,
                              String asNewQName,
                              BG_TUInt32 aRunLimit)
    throws Exception
  {
    BG_TTree lNewQTree = null;
    try
    {
      // Any failure reading the new path is treated as the name being free.
      lNewQTree = (BG_TTree)aProxy.Get(sTMQueuePath + "/" + asNewQName);
    }
    catch(Throwable t) {}

    if(lNewQTree != null)
    {
      throw new Exception(Loc.translate("cfsdfe.message.NAMEINUSE", asNewQName));
    }
    boolean lRenamed = true;
    try
    {
      aProxy.Delete(sTMQueuePath + "/" + asOldQName);
    }
    catch(Throwable t)
    {
      lRenamed = false;
    }
    if(lRenamed)
    {
      String lNewPath = sTMQueuePath + "/" + asNewQName;
      aProxy.BranchAt(lNewPath);
      BG_TTree lDataTree = new BG_TTree(1);
      BG_TTree lItem = new BG_TTree(aRunLimit);
      lDataTree.Add("RunLimit", lItem);
      aProxy.SetAt(lNewPath, lDataTree);
      reconfigureTM();
    }
    return lRenamed;
  }


  private void reconfigureTM()
  {
    // Each call starts a new thread. TMReconfigurer serializes them on a class-wide lock.
    Thread lReconfigThread = new Thread(new TMReconfigurer());
    lReconfigThread.start();
  }


  /**
   *  Discover the stuff in our node's subtree.
   */
  private void makeInstances()
  {
    // Rebuilds the children from the config server in the order Query1 returns them.
    removeAllChildren();

    String[] lChildren = CFS_TUtl.Query1(Finder.getConfigServer(), sInstancesPath, "Class", sDeviceClass);
    for(int i = 0; i < lChildren.length; ++i)
    {
      String lInstName = lChildren[i];
      CFS_TDfe lChild = new CFS_TDfe(lInstName, false);
      insert(lChild, i);
    }
  }


  /**
   *  Create an "Event" to represent a change to this device and branch.
   *
   *  @param asChangeType - a string describing the type of change this
   *         event represents.  Typically "Added", "Updated", "Removed" or
   *         "Renamed".
   *  @param asInstanceName - the name of the device instance being modified.
   *  @param aoData - the data being modified, or null, if that info isn't
   *         being provided.  This may just be a string, or even null, if
   *         this object won't be able to deal nicely with an object.
   *
   *  @return the event to send, does not return null, or "nil" values.
   */
  private Hashtable createEvent(String asChangeType,
                              String asInstanceName,
                              Object aoData)
  {
    Hashtable lResultant = new Hashtable(4);
    // The DigPress flag marks events from this plugin. Data is left out when null.
    lResultant.put("DigPress", Boolean.TRUE);
    lResultant.put("Action", asChangeType);
    lResultant.put("Name", asInstanceName);
    if(aoData != null)
    {
      lResultant.put("Data", aoData);
    }
    return lResultant;
  }


  private void sendEvent(Hashtable aEvent)
  {
    try
    {
      // Broadcast failures are printed, not thrown, so a completed save, remove or rename still
      // stands.
      EB_TListener lListener = (EB_TListener)Finder.getEBListener();
      lListener.Broadcast(aEvent);
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }


  /**
   *  A struct-like object holding the name and run limit of a queue.
   */
  private static class TQueue
  {
    private final String iQueueName;
    private final BG_TUInt32 iRunLimit;

    private TQueue(String asQName,
                   BG_TUInt32 aRunLimit)
    {
      iQueueName = asQName;
      iRunLimit = aRunLimit;
    }

    String getQueueName()
    {
      return iQueueName;
    }

    BG_TUInt32 getRunLimit()
    {
      return iRunLimit;
    }
  }


  /**
   *  We should probably never reconfigure the TM twice simultaneously, but
   *  if we ever get into the habit of doing that, then this locking should
   *  keep the system from imploding at every turn...
   */
  private static class TMReconfigurer implements Runnable
  {
    @Override
    public void run()
    {
      // The lock is on the class object, so reconfigurations from all nodes run one at a time.
      synchronized(TMReconfigurer.class)
      {
        try
        {
          Finder.getTaskMgrServer().Reconfigure();
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
}
