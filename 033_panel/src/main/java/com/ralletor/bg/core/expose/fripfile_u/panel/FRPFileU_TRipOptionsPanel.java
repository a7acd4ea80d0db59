/*
 * Builds the rip options panel on an FRPFileU_TRipOptionsModel and adds an output tab whose
 * FRPFileU_TRipOutputPanel is bound to that same model. update and launch each run the superclass
 * step first and then the output panel's step. Failures are printed; update also reports them to
 * the user through Msg.error, while launch only prints them.
 */
package com.ralletor.bg.core.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FRPFileU_TRipOptionsPanel extends FRPGen_TRipOptionsPanel
{
	private static final long serialVersionUID = 1L;

	private FRPFileU_TRipOutputPanel iOutputPanel;

	public FRPFileU_TRipOptionsPanel ()
	{
	  super (new FRPFileU_TRipOptionsModel());
	  // The translation databases are registered before the tab title is translated further down.
	  Loc.addDatabase("FRPCDI");
	  Loc.addDatabase("tgc");

    // This cast holds because the constructor handed this model type to super.
    FRPFileU_TRipOptionsModel model = (FRPFileU_TRipOptionsModel) getModel();

    iOutputPanel = new FRPFileU_TRipOutputPanel(model);

    // Create Panel
    JPanel panel = new JPanel(new BorderLayout());
    // Adds a 5-pixel inset on every side around the output panel.
    panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    panel.setOpaque(false);
    panel.add(BorderLayout.CENTER, iOutputPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.output"),panel);
    TGFS_TDBG.Type (2,
        " FRPFileU_TRipOptionsPanel: Construction done.");
	}

	@Override
	public void update ()
	{
		TGFS_TDBG.Type (2, " FRPFileU_TRipOptionsPanel: Update started.");
	  try
	  {
	    // If the superclass update throws, the output panel is not updated.
	    super.update();
      iOutputPanel.update();
	  }
    catch (TGC_EDispatcherNotRunning _edbm)
    {
      // These two exception types get messages built from their own fields; any other Throwable
      // falls through to a generic message.
      _edbm.printStackTrace();
      Msg.error(this,
                _edbm.getMnemonic(),
                _edbm.getDispatcherNode(),
                _edbm.getInfoPort());
    }
	  catch (TGC_EFripInfoException _ex)
	  {
	    _ex.printStackTrace();
	    Msg.error(this,
	              _ex.getMnemonic(),
	              _ex.getKey(),
	              _ex.getReason());
	  }
    catch (Throwable _e)
    {
      _e.printStackTrace();
      Msg.error(this, "FRPFileU_TRipOptionsPanel.update:"+
                      _e.toString()
               );
    }
		TGFS_TDBG.Type (2, " FRPFileU_TRipOptionsPanel: Update done.");
	}

  @Override
  public void launch ()
  {
    try
    {
      // If super.launch throws, the output panel is not launched, and the error is only printed.
      super.launch();
      iOutputPanel.launch();
    }
    catch (Exception _e)
    {
      _e.printStackTrace();
    }
  }
}
