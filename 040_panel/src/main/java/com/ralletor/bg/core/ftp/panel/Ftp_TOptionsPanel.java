/*
 * Hosts the FTP options UI: it builds an Ftp_TOptionsModel, hands it to the superclass, places an
 * Ftp_TGeneralPanel for that model in the centre and forwards update and launch calls to it.
 */
package com.ralletor.bg.core.ftp.panel;

import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

public class Ftp_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    /**
     * Instance initializers run right after super(...) returns and before the constructor body, so
     * getModel() is read once the superclass is built and in time for the panel created below.
     */
    Ftp_TOptionsModel imodel = (Ftp_TOptionsModel) getModel();
    
    Ftp_TGeneralPanel iGeneralPanel; 
   
  //====================================================================================
  // Public Interface
  //====================================================================================

  public Ftp_TOptionsPanel() throws Exception
  {
    super(new Ftp_TOptionsModel());
    setLayout(new BorderLayout(5, 5));
    iGeneralPanel = new Ftp_TGeneralPanel(imodel);
    add(iGeneralPanel, BorderLayout.CENTER);
    
    setBorder(BorderFactory.createCompoundBorder(
    BorderFactory.createRaisedBevelBorder(),
    BorderFactory.createEmptyBorder(5, 5, 5, 5)));
  }

  public void update()
  {
    try{
      // Any Throwable from the refresh is logged and shown in an error dialog, while launch
      // failures below are only logged.
      iGeneralPanel.update();
    }catch(Throwable t){ t.printStackTrace(); Msg.error(this, 
                            "Ftp_TOptionsPanel.update:" + t.toString());}
  }
  
  public void launch() 
  {
     try{
      iGeneralPanel.launch();
     }catch(Exception ex){ex.printStackTrace();}
	}
}
