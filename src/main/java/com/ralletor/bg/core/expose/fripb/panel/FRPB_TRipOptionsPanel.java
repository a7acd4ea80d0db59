/*
 * Swing panel for the recording rip options, built on the generic options panel with an
 * FRPB_TRipOptionsModel. It registers localization databases, adds an Output tab that wraps
 * FRPB_TRipOutputPanel in a padded transparent container, and extends update and launch to pass on
 * to that output panel after the inherited work.
 */
package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The panel for inputting the options of the RecordingRip.
 * Adds an output tab to the tabs inherited from the TGC.
 */

public class FRPB_TRipOptionsPanel extends FRPGen_TRipOptionsPanel
{
  /** Serial UID */
  private static final long serialVersionUID = 1L ;

  //
  //**********************************************
  //CONSTRUCTOR
  //**********************************************
  //
  public	FRPB_TRipOptionsPanel()
  {
    super(new FRPB_TRipOptionsModel());
	// The "tgc" database supplies the tgc.tab.output title translated below.
	Loc.addDatabase("FRPB");	
  	Loc.addDatabase("tgc");

    // Extra output tab
    FRPB_TRipOptionsModel tgcModel = (FRPB_TRipOptionsModel) getModel();
    iOutputPanel = new FRPB_TRipOutputPanel(tgcModel);
    JPanel lOutputPanelBorderContainer = new JPanel(new BorderLayout());
    // Adds 5 pixels of padding on every side, and setOpaque(false) lets the tab background show
    // through.
    lOutputPanelBorderContainer.setBorder(new EmptyBorder(5,5,5,5));
    lOutputPanelBorderContainer.setOpaque(false);
    lOutputPanelBorderContainer.add("Center",iOutputPanel);
    iTabGroup.addTab(Loc.translate("tgc.tab.output"),lOutputPanelBorderContainer);
    
    TGFS_TDBG.Type(2,
                   " FRPB_TRipOptionsPanel: Construction done.");
  }

  @Override
  public void update()
  {
    TGFS_TDBG.Type(2,
                   " FRPB_TRipOptionsPanel: Update started.");
    try
    {
        // The output panel is updated only when super.update completes without throwing.
        super.update();
        iOutputPanel.update();
    }
    catch (TGC_EDispatcherNotRunning e)
    {
       e.printStackTrace();
       // Shows the dispatcher node and info port of the exception; a fip info error instead shows
       // its key and reason, and any other Throwable shows its text.
       Msg.error(this,e.getMnemonic(), e.getDispatcherNode(), e.getInfoPort());
    }
    catch (TGC_EFripInfoException e)
    {
      e.printStackTrace();
      Msg.error(this,e.getMnemonic(), e.getKey(), e.getReason());
    }
    catch (Throwable anException)
    {
      anException.printStackTrace();
      Msg.error(this, "FRPBI_TRipOptionsPanel.update:"+anException.toString());
    }
    
    TGFS_TDBG.Type(2,
                   " FRPB_TRipOptionsPanel: Update done.");
  }
  

  @Override
  public void launch() {
	  try
	  {
		  // Launch failures are printed and shown to the user, and if super.launch fails the output
		  // panel is not launched.
		  super.launch();
		  // Runs only after super.launch returns normally; any Exception from either call is
		  // printed and shown in a message.
		  iOutputPanel.launch();
	  }		  
	  catch(Exception aException)
	  {
		  aException.printStackTrace();
		  Msg.error(this, "FRPB_TRipOptionsPanel.launch:"+aException.toString());
	  }	  
  }
} // Class FRPB_TRipOptionsPanel
