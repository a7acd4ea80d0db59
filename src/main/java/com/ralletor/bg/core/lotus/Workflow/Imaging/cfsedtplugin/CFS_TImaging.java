/*
 * Presents imaging devices in the configuration editor tree: one root node lists every device
 * instance of class ImagingAE, and a child node stands for each device. The root fills its
 * children from the config server proxy the first time Swing asks for its child count. A device
 * node gets its property tree from its model with FetchTree, shows it in the panel, and on
 * Consolidate writes panel edits back to the model and the imaging engine. Slow engine calls run
 * later via SwingUtilities.invokeLater behind a waiting dialog. Each node has its own model, a
 * lazily built panel and a cached tree, while the default tree is a static cache shared by all
 * nodes.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TTreeModel;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.dorviza.core.measure.Unit;

import java.awt.Component;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

public class CFS_TImaging
        extends DefaultMutableTreeNode
        implements CFS_IPlugIn,
            BG_IFreeable
{
    /** Internationalisation resources */
    static
    {
        // Runs once when the class loads, before any Loc.translate in the constructors; a failure
        // is only printed, so loading goes on and translations may be missing.
        try
        {
            Loc.addDatabase("cfsimaging");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Property panel */
    private CFS_TImagingPanel iPanel;
    /** Device model */
    private CFS_TImagingModel iModel;
    /** Tree icon */
    private Icon iIcon;
    /** Root flag */
    private boolean iRoot;
    /** Initialized flag */
    private boolean iInitialized = false;
    /** Device property tree */
    private BG_TTree iTree;
    /** Name of queue incl folder */
    private String iQinCF;
    /** Cashed device default property tree */
    private static BG_TTree sDefTree;
    
    
    
    
    /**
     *  Constructs the root node of the branch.
     */
    public CFS_TImaging()
    {
        // The translated caption becomes the node text, and true marks this node as the root.
        this(Loc.translate("cfsimaging.caption.ImagingDevices"), true);
    }

    
    
    
    /**
     *  Constructs a device node.
     */
    private CFS_TImaging(String name)
    {
        this(name, false);
    }

    
    
    
    /**
     *  Constructs a node.
     *
     *  @param name The name displayed as node text.
     *  @param root TRUE if it should be the root node.
     */
    private CFS_TImaging(String name, boolean root)
    {
        // The second argument of DefaultMutableTreeNode is allowsChildren, so only the root
        // accepts children; the name is the user object, which later code reads back as the device
        // name.
        super(name, root);
        // Every node, the root included, gets its own model instance, which its panel shares.
        iModel = new CFS_TImagingModel();
        CFS_TDBG.TypeC(2,this, "Constructor (" + name + ") called");
        iIcon = (new BG_TImageIcon("Config_Imaging-Engine"));
        iRoot = root;
        // Both start null; FetchTree fills them on first use by RecallConfigPanel, Rename or
        // Consolidate.
        iTree = null;
       	iQinCF = null;
    }

    
    
    
    /**
     *  Returns the access level.
     *
     *  @return The access level.
     */
    public AccessLevel GetAccessLevel()
    {
        return AccessLevel.ADMIN;
    }
    
    
    
    
    /**
     *  Returns the icon to be displayed in the tree.
     *
     *  @return Tree icon.
     */
    public Icon GetIcon()
    {
        return iIcon;
    }
    
    
    
    
    /**
     *  Returns the number of children. For root inits the children.
     *
     *  @return The number of children.
     */
    public int getChildCount()
    {
        // The flag is set before loading, so a root loads at most once, even if UpdateChildren
        // throws.
        if( iRoot && !iInitialized)
        {
            iInitialized = true;
            UpdateChildren();
        }

        return super.getChildCount();
    }

    
    
    
    /**
     *  Returns the device class.
     *
     *  @return The device class.
     */
    public String GetDeviceClass()
    {
        // The same literal is used as the query value in UpdateChildren and as the Class and queue
        // prefix in BuildDefTree.
        return "ImagingAE";
    }

    
    
    
    /**
     *  Get the default tree for this kind of device. It is cached, do not change.
     *
     *  @return The tree.
     */
    public BG_TTree GetDefTree()
    {
        // One instance is shared by every node; FetchTree imposes it on device trees and AddDevice
        // passes it to the model, so callers must not modify it.
        if (sDefTree == null)
        {
            sDefTree = BuildDefTree();
        }
        return sDefTree;
    }
    
    
    
    
    /**
     *  Build a new default tree for this kind of device.
     *
     *  @return The tree.
     */
    public BG_TTree BuildDefTree()
    {
        CFS_TDBG.Type(3, "CFS_TImagingModel.BuildDefTree");
        BG_TTree t;
        // Top level holds Class, Queue (the class plus "Queue", giving "ImagingAEQueue"), an empty
        // Host and Port 8020; the Config subtree holds the worker and engine settings.
        BG_TTree dev = new BG_TTree(5);
        String devClass = GetDeviceClass();
        dev.Add("Class", new BG_TTree(devClass));
        dev.Add("Queue", new BG_TTree(devClass + "Queue"));
        dev.Add("Host", new BG_TTree(""));
        dev.Add("Port", new BG_TTree(Integer.valueOf(8020)));
        t = new BG_TTree(1);
        t.Add("NumberOfWorkers", new BG_TTree(Integer.valueOf(1)));
        // A limit of 0 makes confirmUpdate skip its prompt, and in Consolidate an old value of 0
        // counts as unchanged.
        t.Add("MaxMemLimit", new BG_TTree(Integer.valueOf(0)));
        t.Add("DotCenteredRosette", new BG_TTree(Boolean.valueOf(false)));
        t.Add("RulingMismatchBehavior", new BG_TTree("Jump"));
        // These three leaves start without data, so getTolerance reads them as 0 until a Double is
        // stored.
        t.Add("RulingMismatchTolerance", new BG_TTree());
        t.Add("RulingMismatchMinRuling", new BG_TTree());
        t.Add("RulingMismatchMaxRuling", new BG_TTree());
        dev.Add("Config", t);
        return dev;
    }
    
    
    
    
    /**
     *  Returns true if this is a root.
     *
     *  @return True for root.
     */
    public boolean isRoot()
    {
        return iRoot;
    }
    
    
    
    
    /**
     *  Add a new device to the config server.
     *
     *  @return The new node, or null if this is not the root.
     */
    public CFS_IPlugIn CreateChild() throws Exception
    {
        CFS_TDBG.TypeC(2, this, "CreateChild");
        // Only the root can create devices; a device node returns null.
        if (!iRoot)
        {
            return null;
        }
        
        // Reading the count also triggers the lazy load, so the new node is appended after the
        // devices already on the server.
        int index = getChildCount();
        final String newName = iModel.CalcNameForNew(null);
        final CFS_TImaging newNode = new CFS_TImaging(newName);
        // The node enters the tree before the device exists in the model, so it stays visible even
        // if the deferred add later fails.
        insert(newNode, index);
        
        // When the engine on the local host is available, the device is added at once; otherwise
        // the add is queued behind a waiting dialog.
        if (iModel.getAvailability(Finder.getHost()).equals(CFS_TImagingModel.ConnectionState.Available))
        {
            AddDevice(newName);
        }
        else
        {
            // Walks up the parents of the config panel to the enclosing JFrame; the panel must
            // already sit inside a frame, because the loop has no other stop.
            Component pane = ((CFS_TImagingPanel)GetConfigPanel()).getParent();
            JFrame frame = null;
            while (!(pane instanceof JFrame))
            {
                pane = pane.getParent();
            }
            frame = (JFrame)pane;
            final CFS_TWaitingPanel waitingDialog = new CFS_TWaitingPanel(frame, Loc.translate("cfsimaging.info.add"));
            waitingDialog.setVisible(true);
            waitingDialog.toFront();
            // Queued on the event thread, so it runs after CreateChild has returned the new node.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        AddDevice(newName);
                    }
                    catch (Exception e)
                    {
                        // A failure is only printed; the node added above stays in the tree.
                        e.printStackTrace();
                    }
                    finally
                    {
                        // The dialog is hidden whether the add succeeds or throws.
                        waitingDialog.setVisible(false);
                    }
                }
            });
        }
        return newNode;
    }
    
    
    
    
    /**
     *  All imagingAE their configuration is available from the config sever.
     */
    private void UpdateChildren()
    {
        CFS_TDBG.TypeC(2, this, "UpdateChildren");
        // Clearing first keeps a reload from duplicating children.
        removeAllChildren();
        BG_IResourceContainer cont = BG_TResourceContainer.getInstance();
        // If the resource container or the proxy is missing, the root ends up with no children.
        if(cont != null)
        {
            CFS_TProxy  cfs = (CFS_TProxy) cont.GetResource("com.ralletor.bg.core.server.configserver.CFS_TProxy");
            if(cfs != null)
            {
                String key = "Devices/Instances/";
                String query = "Class";
                String value = "ImagingAE";
                // Queries the server under Devices/Instances/ for Class equal to ImagingAE; each
                // returned name becomes a device node at the same index, so server order becomes
                // tree order.
                String names[] = CFS_TUtl.Query1(cfs, key, query, value);
                for(int i=0; i<names.length; i++)
                {
                    CFS_TImaging node = new CFS_TImaging(names[i]);
                    insert(node, i);
                }
            }
        }
    }
    
    
    
    
    /**
     * Return the necessary license codes to use this plugin.
     */
    public String GetLicense()
    {
        // A comma-separated list of license codes, returned as one string.
        return "iepmcdi1712,iepmcdi2120,iepmcdi2420,iepmcdi2530,"
                + "iepmlenoutput,iepmtiffoutput,iepmpdfoutput,iepmcip3output,"
                + "iepmEFIoutput,iepmcontentproofoutput";
    }
    
    
    
    
    /**
     *  Returns the property panel.
     *
     *  @return The property panel.
     */
    public JPanel GetConfigPanel()
    {
        // Built on first request around this node's model; after BGFree clears it, the next call
        // builds a fresh one.
        if(iPanel == null)
        {
            iPanel = new CFS_TImagingPanel(iModel);
        }
        return iPanel;
    }
    
    
    
    
    /**
     *  Returns the tree model.
     *
     *  @return The tree model.
     */
    public CFS_TTreeModel GetTreeModel()
    {
        // Every node returns the same model from the static accessor.
        return CFS_TTreeModel.GetCFS_TTreeModel();
    }
    
    
    
    
    /**
     *  Frees the object.
     */
    public void BGFree()
    {
        // The model is freed every time, the panel only if it was built.
        iModel.BGFree();
        if (null != iPanel)
        {
            iPanel.BGFree();
            iPanel = null;
        }
    }
    
    
    
    
    /**
     *  Remove object from parent.
     *
     *  @return False for the root node.
     */
    public boolean RemoveFromParent() throws Exception
    {
        CFS_TDBG.TypeC(2, this, "RemoveFromParent");
        
        // The root cannot be removed.
        if (iRoot)
        {
            return false;
        }
        
        // Drops the cached tree, then detaches the node before the engine removal, which only runs
        // later.
        iTree = null;
        removeFromParent();
        
        // The path is split on "/" and its last segment is kept: "Devices/Instances//Dev1" gives
        // the parts Devices, Instances, an empty string and Dev1, so the device is Dev1; a name
        // "A/B" would yield B.
        String[] devURL = ("Devices/Instances//" + (String)getUserObject()).split("/");
        final String device = devURL[devURL.length - 1];
        
        Component pane = ((CFS_TImagingPanel)GetConfigPanel()).getParent();
        JFrame frame = null;
        while (!(pane instanceof JFrame))
        {
            pane = pane.getParent();
        }
        frame = (JFrame)pane;
        final CFS_TWaitingPanel waitingDialog = new CFS_TWaitingPanel(frame, Loc.translate("cfsimaging.info.remove"));
        waitingDialog.setVisible(true);
        waitingDialog.toFront();
        // The removal is deferred to the event thread, so true is returned before the model has
        // removed the device.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                iModel.removeDevice(device);
                waitingDialog.setVisible(false);
            }
        });
        return true;
    }
    
    
    
    
    /**
     *  Update the tree with a new name.
     *
     *  @param name The new name.
     *  @return TRUE if accepted.
     */
    public boolean Rename(String name) throws Exception
    {
        CFS_TDBG.TypeC(2,this, "Rename:" + name);
        // The root cannot be renamed.
        if (iRoot)
        {
            return false;
        }

        // Trimming first makes " Dev1 " equal "Dev1", so it counts as unchanged and returns true;
        // a name that is empty after trimming is refused.
        name = name.trim();
        if (name.isEmpty())
        {
            return false;
        }
        
        String curName = (String)getUserObject();
        // compareTo is case-sensitive, so changing "dev1" to "Dev1" goes through the full rename.
        if (curName.compareTo(name) == 0)
        {
            return true;
        }
        
        // A null result from the model means the name is taken; the exception carries a localized
        // message, and the node text is still unchanged.
        if (iModel.CalcNameForNew(name) == null)
        {
            throw new Exception(Loc.translate("cfsedt.message.NAMEINUSE", name));
        }
        // The node text changes before the model and engine do, so if a later step throws, the
        // node keeps the new name.
        setUserObject(name);
        
        // Update Device Tree
        if (iTree == null)
        {
        	// The tree is fetched under the old name, because the model still knows the device
        	// only by that name.
        	String old = iQinCF;
            FetchTree(curName);
            CFS_TDBG.TypeC(2,this, "Rename:set iQinCF from " + old + " to " + iQinCF);
        }
        // Stores the tree under the new name; the queue becomes the name plus "Queue" ("Press2"
        // gives "Press2Queue"), and the engine is renamed with that queue.
        iModel.SetDeviceName(name, iTree);
        iQinCF = name + "Queue";

        
        // Update Engine
        Rename(curName, name, iQinCF);
        
                        
        // Uses iPanel directly, so the panel must have been built by GetConfigPanel before a
        // rename.
        iPanel.Tree2GUIQueue(iTree);
        
        return true;
    }
    
    
    
    
    /**
     *  Return an object to copy.
     *
     *  @return This node, or null for the root.
     */
    public Object CopyTo() throws Exception
    {
        CFS_TDBG.TypeC(2,this, "CopyTo");
        // Returns the node itself rather than a copy; the root cannot be copied.
        if (iRoot)
        {
            return null;
        }

        return this;
    }
    
    
    
    
    /**
     *  Return the object after a paste.
     *
     *  @param source The object to be pasted.
     */
    public boolean PasteFrom(Object source) throws Exception
    {
        if (iRoot)
        {
            return false;
        }

        if (source == null)
        {
            return false;
        }
        
        CFS_TDBG.TypeC(2,this, "PasteFrom:" + source);
        // Paste is accepted only when the source has exactly this runtime class; a subclass is
        // refused.
        if (!source.getClass().equals(this.getClass()))
        {
            return false;
        }
        return true;
    }
    
    
    
    
    /**
     *  Get the device tree and recall properties of the configured device.
     *
     *  @param panel Panel to recall.
     */
    public void RecallConfigPanel(JPanel panel)
    {
        CFS_TDBG.TypeC(2,this, "RecallConfigPanel:" + getUserObject());
        // Only device nodes load a tree; the root goes straight to showRootPanel.
        if (iRoot == false)
        {
            try {
                String deviceName = (String)getUserObject();
            	String old = iQinCF;
                // Always fetches again, replacing any cached iTree, so the panel shows the model's
                // current state.
                FetchTree(deviceName);
                CFS_TDBG.TypeC(2,this, "RecallConfigPanel:set iQinCF from " + old + " to " + iQinCF);
                ((CFS_TImagingPanel)panel).Tree2GUI(iTree);
                ((CFS_TImagingPanel)panel).update();

                // If jobs are running, a warning with their count is shown; putting the OK text
                // into UIManager changes it for every later option pane too.
                int nrOfRunningJobs = iModel.getNrOfRunningJobs();
                if (nrOfRunningJobs>0)
                {
                    javax.swing.UIManager.put("OptionPane.okButtonText", Loc.translate("cfsimaging.label.ok"));
                    JOptionPane.showMessageDialog(null, Loc.translate("cfsimaging.message.busy",String.valueOf(nrOfRunningJobs)));
                }
            }
            catch (Exception ex)
            {
                // Errors are only printed, and the panel is still switched by showRootPanel below.
                ex.printStackTrace();
            }
        }
        ((CFS_TImagingPanel)panel).showRootPanel(iRoot);
    }
    
    
    
    
    /**
     *  Consolidate the information typed into the config panel.
     *
     *  @return Error message or NIL for OK.
     */
    public String Consolidate() throws Exception
    {
        CFS_TDBG.TypeC(2,this, "Consolidate");
        
        final CFS_TImagingPanel p = (CFS_TImagingPanel)GetConfigPanel();
        // Pending edits in the window are committed before anything is read, even for the root.
        BG_TSwingUtilities.commitWindow(SwingUtilities.getWindowAncestor(p));
        
        String rv = null;
        if (iRoot)
        {
            return rv;
        }
        
        try {
            final String device = (String)getUserObject();
            String old = iQinCF;
            // Fetches only when no tree is cached yet; the old queue name taken before it is
            // compared later.
            if (iTree == null) {
                FetchTree(device);
                CFS_TDBG.TypeC(2,this, "Consolidate:set iQinCF from " + old + " to " + iQinCF);
            }
            
       		// Old values are read before GUI2Tree overwrites iTree, so changes can be found later;
       		// the casts expect the leaves that ImposeStructure or BuildDefTree supply.
       		int oldNoW = ((Integer)iTree.GetChild("Config/NumberOfWorkers", '/').GetData()).intValue();
       		int oldMaxMemLimit = ((Integer)iTree.GetChild("Config/MaxMemLimit", '/').GetData()).intValue();
            boolean oldDotCenteredRosette = ((Boolean)iTree.GetChild("Config/DotCenteredRosette", '/').GetData()).booleanValue();
            String oldRulingMismatchBehavior = ((String)iTree.GetChild("Config/RulingMismatchBehavior", '/').GetData());
            // getTolerance yields 0 when the leaf holds no Double, so an unset tolerance compares
            // as 0.
            double oldRulingMismatchTolerance = getTolerance(iTree, "RulingMismatchTolerance");
            double oldRulingMismatchMinRuling = getTolerance(iTree, "RulingMismatchMinRuling");
            double oldRulingMismatchMaxRuling = getTolerance(iTree, "RulingMismatchMaxRuling");
       		Vector oldBladeHosts = getBladeHosts(iTree);// Vector<String>
       		String oldHost = ((String)iTree.GetChild("Host", '/').GetData());
       		// When GUI2Tree returns true, Consolidate returns null at once and pushes nothing to
       		// the model or engine.
       		if (p.GUI2Tree(iTree))
       		{
       			return rv;
                }

            // If the user declines, confirmUpdate has already put the model's limit back into the
            // tree and panel.
            if (!confirmUpdate()) {
                return rv;
            }
       		
       		// iQinCF follows the tree's queue, and the engine is renamed with the same device name
       		// but the new queue only when the old queue was known and differs.
       		String queue = (String)iTree.GetChild("Queue", '/').GetData();
       		iQinCF = queue;
       		if (old != null && !old.equals(queue)) {
       			Rename(device, device, queue);
                }
       		
            final String host = (String)iTree.GetChild("Host", '/').GetData();
            Integer port = (Integer)iTree.GetChild("Port", '/').GetData();
            // The host and port are sent every time; the panel refreshes only when the host
            // changed, ignoring case.
            iModel.setPixelMachineForDevice(device, host, port, false);
            if (!host.equalsIgnoreCase(oldHost))
            {
            	p.update();
                }
            
            
       		// set value for Dot Centered Rosette globally
            boolean newDotCenteredRosette = ((Boolean)iTree.GetChild("Config/DotCenteredRosette", '/').GetData()).booleanValue();
            // The rosette setting is sent only when it changed.
            if (oldDotCenteredRosette != newDotCenteredRosette) {
                iModel.setRosette(newDotCenteredRosette);
            }
            
       		// set value for Ruling Mismatch
       		String newRulingMismatchBehavior = ((String)iTree.GetChild("Config/RulingMismatchBehavior", '/').GetData());
    		// These unboxing casts need the leaves to hold Double values by now; unlike
    		// getTolerance, they have no fallback.
    		double newRulingMismatchTolerance = (double)iTree.GetChild("Config/RulingMismatchTolerance", '/').GetData();
            double newRulingMismatchMinRuling = (double)iTree.GetChild("Config/RulingMismatchMinRuling", '/').GetData();
            double newRulingMismatchMaxRuling = (double)iTree.GetChild("Config/RulingMismatchMaxRuling", '/').GetData();
       		// A change in any of the four values sends all four in one call.
       		if (!(newRulingMismatchBehavior.equals(oldRulingMismatchBehavior)) || (newRulingMismatchTolerance != oldRulingMismatchTolerance) || (newRulingMismatchMinRuling != oldRulingMismatchMinRuling) || (newRulingMismatchMaxRuling != oldRulingMismatchMaxRuling)) {
       			iModel.setRulingMismatchbehavior(newRulingMismatchBehavior, newRulingMismatchTolerance, newRulingMismatchMinRuling, newRulingMismatchMaxRuling);
                }            
            
            final int nor = ((Integer)iTree.GetChild("Config/NumberOfWorkers", '/').GetData()).
                    intValue();

            // Example: limit 4096 with 4 workers and physical size 8192 gives 16384 > 8192, so the
            // limit becomes 8192 / 4 = 2048.
            int confMaxMemLimit = getMaxMemLimit(iTree);
            int pMemSize = iModel.getPhysicalMemorySize();

            // Constrain confMaxMemLimit to the physical mem size of the system
            if (confMaxMemLimit * nor > pMemSize) {
                confMaxMemLimit = pMemSize / nor;
            }
            final int memLimit = confMaxMemLimit;
            // An old limit of 0 is taken as equal to the new one, so on its own it does not cause
            // a restart.
            if (oldMaxMemLimit == 0) {
                oldMaxMemLimit = memLimit;
            }
            
            final Vector bladeHosts = getBladeHosts(iTree);
            Vector bc = iModel.getBladeConfiguration();
       		boolean useBC = bc != null && bc.size() > 0; 
            
            // No engine update happens when the engine can't be reached, a blade configuration
            // exists or the worker count is 0 or less; the settings already sent above stay.
            if (!iModel.connectToImagingEngine(host) || useBC || nor<=0) {
            	return rv;
                }
            // A restart is needed when the worker count differs from the old setting or from the
            // running workers, when the memory limit changed, or when the set of blade hosts
            // differs.
            int ernor = iModel.getRunningWorkers();
            if (nor!=oldNoW || nor!=ernor || memLimit!=oldMaxMemLimit || !isEqual(bladeHosts, oldBladeHosts)/* stop and update */) {
                // Create and show waiting dialog
                Component pane = p.getParent();
                JFrame frame = null;
                while (!(pane instanceof JFrame))
                {
                    pane = pane.getParent();
                }
                if (pane instanceof JFrame)
                {
                    frame = (JFrame)pane;
                }
                final CFS_TWaitingPanel waitingDialog =
                        new CFS_TWaitingPanel(frame, Loc.translate("cfsimaging.info.restarting"));
                waitingDialog.setVisible(true);
                waitingDialog.toFront();
                // Deferred, so Consolidate returns null before the update runs; errors there
                // appear in message dialogs and never reach the caller.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // A local exception type that carries a localization key as its reason.
                        class ConfigureException extends Exception
                        {
                            String iReason = null;
                            ConfigureException(String message)
                            {
                                iReason = message;
                            }
                            String getReason()
                            {
                                return iReason;
                            }
                        }
                        try
                        {
                            // The update is refused while jobs run or when the engine version is
                            // incompatible.
                            if (iModel.getNrOfRunningJobs() > 0)
                            {
                                throw new ConfigureException("cfsimaging.info.processingJobs");
                            }
                            if (!iModel.isCompatibleVersion(host)) {
                                throw new ConfigureException("cfsimaging.info.VersionConflict");
                            }
                            // Sends the worker count, the limit capped above and the blade hosts.
                            iModel.updateConfiguration(device, nor, memLimit, bladeHosts);
                        }
                        catch (ConfigureException ce)
                        {
                            javax.swing.UIManager.put("OptionPane.okButtonText", Loc.translate("cfsimaging.label.ok"));
                            waitingDialog.setVisible(false);
                            String reason = ce.getReason();
                            if (reason != null)
                            {
                                JOptionPane.showMessageDialog
                                        (
                                                null,
                                                Loc.translate("cfsimaging.message.noconfig")
                                                        + " " +Loc.translate(reason)
                                        ); 
                            }
                            else
                            {
                                JOptionPane.showMessageDialog
                                        (
                                                null,
                                                Loc.translate("cfsimaging.message.noconfig")
                                        ); 
                            }
                            // After the message, the panel values are read into iTree again.
                            p.GUI2Tree(iTree);
                            return;
                        }
                        catch (Exception e)
                        {
                            javax.swing.UIManager.put("OptionPane.okButtonText", Loc.translate("cfsimaging.label.ok"));
                            waitingDialog.setVisible(false);
                            JOptionPane.showMessageDialog
                                    (
                                            null,
                                            Loc.translate("cfsimaging.message.configFailed", e.getMessage())
                                    ); 
                            p.GUI2Tree(iTree);
                            return;
                        }
                        finally
                        {
                            // Runs on every path, including the returns in both catch blocks, so
                            // the dialog is always hidden and the panel refreshed.
                            waitingDialog.setVisible(false);
                            p.update();
                        }
                    } 
                });
            }
        }
        catch (Exception e) {
            // Printed and then rethrown, so the caller still sees the failure.
            e.printStackTrace();
            throw e;
        }
            
        return null;
    }
    
    
    
    
    /**
     * Asks for confirmation only when the model's and the tree's limits are both positive and
     * differ; returns false if the user cancels.
     */
    private boolean confirmUpdate()
    {
        int limit  = iModel.getMaxMemLimit(); // Model
        int cLimit = getMaxMemLimit(iTree); // from cfssystem
        if (limit > 0 && cLimit > 0 && limit != cLimit) {
            int nOfWorkers = ((Integer)iTree.GetChild("Config/NumberOfWorkers", '/').GetData()).
                intValue();
            // The limit suggested in the message is physical size divided by workers, for example
            // 8192 / 4 = 2048, shown with the megabyte unit.
            int nomMemLimit = iModel.getPhysicalMemorySize() / nOfWorkers;

            String ckbox     = Loc.translate("cfsimaging.message.question");
            String labeltext = Loc.translate("cfsimaging.message.changing") + "  "
                + Loc.translate("cfsimaging.message.required") + "\n";

            int opt2 = Msg.yesc(
                null,
                ckbox,
                labeltext + "\n" + Loc.translate(
                    "cfsimaging.message.limit",
                    String.valueOf(nomMemLimit) + " "
                    + com.dorviza.core.measure.Unit.getMegabyteUnit().toString()),
                Loc.translate("cfsimaging.lable.change"), null, true);
            // A result of 2 puts the model's limit back into the tree and panel and stops; any
            // other result proceeds.
            if (opt2==2) {
                // Show current value in dialog
                iTree.GetChild("Config/MaxMemLimit", '/').SetData(limit);
                ((CFS_TImagingPanel)this.GetConfigPanel()).Tree2GUI(iTree);
                return false;
            }
        }
        return true;
    }
    
    
    
    
    /**
     * Compares the lists as sets, ignoring case: the sizes must match and every element of one
     * must occur in the other; duplicates can fool it, since a, a against a, b counts as equal.
     */
    private boolean isEqual(Vector<String> one, Vector<String> other)
    {
        if (one.size()==other.size()) {
            for (int i=0; i<one.size(); i++) {
                String hname = one.elementAt(i);
                int j;
                for (j=0; j<other.size(); j++) {
                    String jhname = other.elementAt(j);
                    if (hname.equalsIgnoreCase(jhname))
                        break;
                }
                if (j==other.size()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns the Config/Blades vector; any exception while reading, such as a missing leaf or
     * wrong type, yields an empty vector.
     */
    public static Vector<String> getBladeHosts(BG_TTree tref)
    {
       	Vector rv;
       	
       	try
       	{
       		rv = (Vector)tref.GetChild("Config/Blades", '/').GetData();
       	}
       	catch (Exception e)
       	{
       		rv = new Vector<String>();
       	}
       	
        return rv;
    }
    
    /**
     * Returns 0 when the leaf under Config is missing or holds no Double.
     */
    public static double getTolerance(BG_TTree tref, final String prop)
    {
    	double rv = 0;
    	
       	BG_TTree child = tref.GetChild("Config/"+prop, '/');
       	if(child != null) {
           	Object o = child.GetData();
           	if (o instanceof Double)
           	{
           		rv = (double)o;
           	}
       	}
       	
        return rv;
    }
    
    /**
     * Returns 0 when Config/MaxMemLimit is missing or holds no Integer, and 0 also means no limit
     * to confirmUpdate.
     */
    public static int getMaxMemLimit(BG_TTree tref)
    {
        int rv = 0;
        BG_TTree child = tref.GetChild("Config/MaxMemLimit", '/');
        if (child != null) {
            Object o = child.GetData();
            if (o instanceof Integer)
            {
                rv = (int)o;
            }
        }
        return rv;
    }


    /**
     *  Add the device. The connection to the server is assumed to be up.
     */
    private void AddDevice(final String newName) throws Exception
    {
        // Stores the shared default tree under the new name, adds the device, then configures 1
        // worker, limit 0 and no blades, matching the defaults.
        iModel.SetDeviceName(newName, GetDefTree());
        iModel.addDevice(newName);
        iModel.updateConfiguration(newName, 1, 0, null);
    }
    
    
    
    
    /**
     *  Get the device tree. Inserts the default tree if not present.
     */
    protected void FetchTree(String devName)
    {
        // The model returns the tree at index 0 and the queue name at index 1; iQinCF is taken
        // even when no tree exists.
        Object[] da = iModel.FetchTree(devName, GetDeviceClass());
        iTree = (BG_TTree)da[0];
    	iQinCF = (String)da[1];
        if (iTree == null)
        {
            // With no stored tree, a fresh default is built and stored under this device name.
            iTree = BuildDefTree();
            iModel.SetDeviceName(devName, iTree);
        }
        else
        {
            // Impose the default structure so missing leaves are added.
            BG_TTree.ImposeStructure(GetDefTree(), iTree);
        }
    }
    
    
    
   
    /**
     * Consolidate calls this with the same old and new name so that only the queue changes.
     */
    protected void Rename(String devName, String newName, String queue) throws Exception
    {
        iModel.renameDevice(devName, newName, queue);
    }
    
}
