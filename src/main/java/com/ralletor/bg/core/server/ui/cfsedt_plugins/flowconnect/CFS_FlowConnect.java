/*
 * A configuration-editor plug-in that lets the user choose a FlowConnect server location and
 * stores it in the config server under Resources/WFS/GMGFlowConnect. The constructor branches that
 * path. RecallConfigPanel loads the stored server URL into the shared panel. Consolidate asks
 * whether to save edits, writes the entries and cancels the proxy connection. The panel's create
 * button writes the same entries at once, then runs a background RPC whose result is shown in a
 * message box. The panel is held in iPanel, built lazily by GetConfigPanel and cleared by BGFree.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.flowconnect;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class CFS_FlowConnect extends CFS_TDefaultDummyPlugIn
{
  private static final String        sLocalizationNameSpace    = "flowconnect";

  /**
   * Runs once, when the class loads and before any constructor, so the translate calls below can
   * use the flowconnect namespace; a failure is only printed.
   */
  static
  {
    try
    {
      Loc.addDatabase(sLocalizationNameSpace);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private final static String        sCFSFlowConnectConfig       = "Resources/WFS/GMGFlowConnect";
  CFS_TProxy                         theConfigProxy;

  private CFS_TFlowConnectPanel          iPanel;

  public CFS_FlowConnect()
  {
    super(Loc.translate("flowconnect.config.item"));
    try
    {
      theConfigProxy = Finder.getConfigServer();
      // Each level is branched in order, parent first, down to the plug-in's own path; an
      // exception only prints and leaves theConfigProxy as it was assigned.
      theConfigProxy.BranchAt("Resources");
      theConfigProxy.BranchAt("Resources/WFS");
      theConfigProxy.BranchAt("Resources/WFS/GMGFlowConnect");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }



  @Override
  public void BGFree()
  {
    // Dropping the reference makes the next GetConfigPanel build a new panel.
    iPanel = null;
  }

  @Override
  public String GetLicense()
  {
    return "aegmgflexoproof";
  }

  @Override
  public JPanel GetConfigPanel()
  {
    // Built on first request; the same instance is returned until BGFree clears it.
    if (iPanel == null)
    {
      iPanel = new CFS_TFlowConnectPanel();
    }

    return iPanel;
  }

  @Override
  public void RecallConfigPanel(JPanel aPanel)
  {
    try
    {
      // The panel must be the one from GetConfigPanel; any other type throws ClassCastException,
      // which the outer catch only prints.
      iPanel = (CFS_TFlowConnectPanel) aPanel;
      theConfigProxy = Finder.getConfigServer();
      BG_TTree config = (BG_TTree)theConfigProxy.Get(sCFSFlowConnectConfig);
      
      
      try
      {
        // Absent Configuration child: the branch is created and the field keeps its content.
        // Present: its data is shown in the field. If reading or casting fails, the field is
        // cleared with null.
        if (config.GetChild("Configuration", BG_TTree.sCFSSeparator) == null)
          theConfigProxy.BranchAt(sCFSFlowConnectConfig + "/Configuration");
        else
          iPanel.setServer((BG_TURL)config.GetDataOfChild("Configuration", BG_TTree.sCFSSeparator));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        iPanel.setServer(null);
      }
        
      
      try
      {
        // Only the branch is ensured here; the hot folder value is not loaded, because saving
        // derives it from the server URL.
        if (config.GetChild("HotFolder", BG_TTree.sCFSSeparator) == null)
          theConfigProxy.BranchAt(sCFSFlowConnectConfig + "/HotFolder");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }  }

  @Override
  public String Consolidate() throws Exception
  {
    // Null means success or nothing saved; otherwise it holds the error text for the caller.
    String theResult = null;

    if (iPanel.isChanged())
    {
      //Ask if changes need to be applied
      int theAnwser = Msg.yesno(iPanel, Loc.translate("flowconnect.config.SaveSettings"));
      
      switch (theAnwser)
      {
        // Only Yes writes the configuration. Any other answer discards the edits.
        case Msg.YES:
          try
          {
            WriteConfigToCFS();
          }
          catch (Exception e)
          {
            e.printStackTrace();
            // getMessage can be null, so toString is the fallback, giving the caller non-null text
            // on every failure.
            theResult = e.getMessage();
            if (theResult == null)
              theResult = e.toString();
          }
          finally
          {
            if (theConfigProxy != null)
              theConfigProxy.CancelConnection();
          }
          break;
          
      }
    }
    
    // Reached on every path, including when nothing changed or the user declined.
    if (theConfigProxy != null)
      theConfigProxy.CancelConnection();

    return theResult;

  }
  
  private void WriteConfigToCFS() throws  Exception
  {
    BG_TTree config = (BG_TTree)theConfigProxy.Get(sCFSFlowConnectConfig);
    if (config.GetChild("Configuration", BG_TTree.sCFSSeparator) == null)
      theConfigProxy.BranchAt(sCFSFlowConnectConfig + "/Configuration");
    
    if (config.GetChild("HotFolder", BG_TTree.sCFSSeparator) == null)
      theConfigProxy.BranchAt(sCFSFlowConnectConfig + "/HotFolder");
    
    if (config.GetChild("ReportFolder", BG_TTree.sCFSSeparator) == null)
      theConfigProxy.BranchAt(sCFSFlowConnectConfig + "/ReportFolder");
    
    theConfigProxy.SetAt(sCFSFlowConnectConfig + "/Configuration", iPanel.getServer());
    theConfigProxy.SetAt(sCFSFlowConnectConfig + "/HotFolder", iPanel.getServer().Child("workflows").Child("AutomationEngineWF").Child("FlowConnect_HF"));
    theConfigProxy.SetAt(sCFSFlowConnectConfig + "/ReportFolder", iPanel.getServer().Child("workflows").Child("AutomationEngineWF").Child("ReportFolder"));
  }
 


  /**
   * flowconnect configuration panel
   */
  private class CFS_TFlowConnectPanel extends JPanel
  {
    private JButton             createButton;

    private JLabel             descriptionLabel;

    private JLabel             serverLabel;

    private BG_TBG_TURL        serverField;

    private BG_TGroup          serverPanel;

    /**
     * Set to true by the field's change listener; Consolidate reads it to decide whether to
     * prompt.
     */
    private boolean             iChanged = false;


    public CFS_TFlowConnectPanel()
    {
      super(new BorderLayout());
      
      serverPanel = new BG_TGroup(Loc.translate("flowconnect.config.serverpanel"));
     
      descriptionLabel = new JLabel("");
      serverField = new BG_TBG_TURL(false, false, false, false);
      // The field is set to directories only, with the accept-all filter turned off.
      serverField.SetDirOnly(true);
      serverField.setAcceptAllFileFilterUsed(false);
      serverField.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener()
      {

        @Override
        public void OutputSpecChanged(BG_TURL aOuputSpec, String aClassName)
            throws Exception
        {
          // Any edit of the URL marks the panel changed, so Consolidate later asks to save.
          setChanged(true);          
        }
      });
      serverLabel = new JLabel(Loc.translate("flowconnect.config.serverlabel"));
      createButton = new JButton(Loc.translate("flowconnect.config.createwf"));
      createButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          try
          {
            // Writing first stores the chosen server before the RPC runs; if the write throws, the
            // worker is never started and no message is shown.
            WriteConfigToCFS();
            GMGConfigCreator creator = new GMGConfigCreator();
            // The RPC runs in the background; the worker's done() shows the message reflecting
            // its result.
            creator.execute();
          }
          catch (Exception e1)
          {
            e1.printStackTrace();
          }
        }
      });
      
      GridBagConstraints theGridBagConstraints = new GridBagConstraints();

      // Replaces the BorderLayout passed to super, stacking description, server group and button
      // vertically.
      setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
      add(descriptionLabel); 
      
      serverPanel.setLayout(new GridBagLayout());
      
      GridBagConstraints gbc_serverField = new GridBagConstraints();
      // Field sits in column 1 and takes all spare width (weightx 1.0); the label sits to its left
      // in column 0.
      gbc_serverField.gridx =1;
      gbc_serverField.gridy =0;
      gbc_serverField.weightx = 1.0;
      gbc_serverField.fill = GridBagConstraints.HORIZONTAL;
      gbc_serverField.insets = new Insets(0, 0, 0, 10);
      serverPanel.add(serverField, gbc_serverField);
      
      GridBagConstraints gbc_serverLabel = new GridBagConstraints();
      gbc_serverLabel.gridx=0;
      gbc_serverLabel.gridy=0;
      gbc_serverLabel.insets = new Insets(0, 15, 0, 5);
      serverPanel.add(serverLabel, gbc_serverLabel);
      add(serverPanel);
      
      add(createButton);

    }
    
    public void setServer(BG_TURL aServer)
    {
      serverField.update(aServer, null);
    }
    
    public BG_TURL getServer()
    {
      try
      {
        // Any exception from the field yields null, which WriteConfigToCFS and doRpc pass on.
        return serverField.GetBG_TURL();
      }
      catch (Exception e)
      {
        return null;
      }
    }

    public boolean isChanged()
    {
      return iChanged;
    }

    public void setChanged(boolean aChanged)
    {
      iChanged = aChanged;
    }    
    

  }
  
  /**
   * doInBackground runs off the event thread; execute starts it from the button handler.
   */
  private class GMGConfigCreator extends SwingWorker
  {

    @Override
    protected Object doInBackground()
        throws Exception
    {
        // The RPC reply must be a Boolean; anything else throws ClassCastException, which done
        // receives as an ExecutionException and only prints.
        return ((Boolean)doRpc()).booleanValue();
    }

    @Override
    protected void done()
    {
      // Runs on the event thread once doInBackground has finished. An exception thrown in the
      // worker reaches this point wrapped in an ExecutionException.
      try
      {
        // get returns the value from doInBackground, or throws its wrapped exception; in that case
        // no message box appears.
        boolean createResult = ((Boolean)get()).booleanValue();
        if (createResult)
          Msg.info(iPanel, "GMG FlowConnect workflow created succesfully");
        else
          Msg.error(iPanel, "Error while creating GMG FlowConnect workflow");
      }
      catch (InterruptedException e1)
      {
        e1.printStackTrace();
      }
      catch (ExecutionException e1)
      {
        e1.printStackTrace();
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }

    private Object doRpc() throws Exception
    {
      // Host comes from the bg.server system property, defaulting to localhost; the call targets
      // the FlowConnectTaskServer service.
      String                    theServerName = System.getProperty("bg.server", "localhost");
      BGM_TClient               theClient = new BGM_TClient(theServerName, "FlowConnectTaskServer");
      Hashtable<String,Object>  theRequest = new Hashtable<String, Object>();
      // M names the remote method and P1 carries the server URL, read from the panel on the worker
      // thread.
      theRequest.put("M", "writeGMGFlowConnectConfig");
      theRequest.put("P1", iPanel.getServer());
      return theClient.RPC(theRequest);
    }
    
  }

}
