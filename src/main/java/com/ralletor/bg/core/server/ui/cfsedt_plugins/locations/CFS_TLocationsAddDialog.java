/*
 * A modal dialog asks for one location name and creates that location on the server through the
 * J_TProxy resource. addLocation builds, sizes and shows the dialog, and because the dialog is
 * modal, setVisible blocks until it closes. After that it returns the created wrapper, or null if
 * the user cancelled or creation failed. yes() runs when Create is pressed and closes the dialog
 * only after the proxy accepts the location; on failure it shows an error and leaves the dialog
 * open for another attempt.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.locations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ELM_EMaxLocationsException;
import com.ralletor.bg.core.server.elm.job.J_TLocationWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Window;

import javax.swing.JLabel;

public class CFS_TLocationsAddDialog extends BG_TOptionDialog
{
  static
  {
    Loc.addDatabase("cfslocations");
  }
  
  private BG_TTextField mName;
  /**
   * Set only after proxy.addLocation returns normally; otherwise it stays null, and addLocation
   * returns that null.
   */
  private J_TLocationWrapper mLocation;

  public static J_TLocationWrapper addLocation(Window aParent)
  {
    CFS_TLocationsAddDialog dialog = new CFS_TLocationsAddDialog(aParent);
    dialog.pack();
    // Passing null centres the dialog on the screen rather than on the parent window.
    dialog.setLocationRelativeTo(null);
    // Stops the user from shrinking the dialog below its packed size.
    dialog.setMinimumSize(dialog.getPreferredSize());
    dialog.setVisible(true);
    return dialog.getLocationWrapper();
  }

  public J_TLocationWrapper getLocationWrapper()
  {
    return mLocation;
  }

  public void yes()
  {
    BG_TSwingUtilities.commitWindow(this);
    
    String prName = mName.getText();

    try
    {
      J_TLocationWrapper wrapper = new J_TLocationWrapper();
      wrapper.setLocation(prName);

      J_TProxy proxy = BG_TResourceContainer.getInstance().getResource(J_TProxy.class);
      proxy.addLocation(wrapper);
      // Recorded before the dialog closes, so getLocationWrapper can report the result after
      // setVisible returns.
      mLocation = wrapper;      
      
      // Reached only when addLocation did not throw, so the dialog closes only on success.
      super.yes();
    }
    catch (ELM_EMaxLocationsException _ex)
    {
      _ex.printStackTrace();
      Msg.err(this, Loc.translate("cfslocations.message.failedtocreatelocation"), Loc.translate("cfslocations.info.maximumnumberoflocationsreached"));      
    }
    catch (Exception _ex)
    {
      _ex.printStackTrace();
      Msg.err(this, Loc.translate("cfslocations.message.failedtocreatelocation"), _ex.getLocalizedMessage());
    }
  }

  private CFS_TLocationsAddDialog(Window aParent)
  {
    super(aParent);

    // Modality is what makes setVisible in addLocation wait for the user's choice.
    setModal(true);

    setTitle(Loc.translate("cfslocations.title.newlocation"));
    
    mName = new BG_TTextField(28);
    mName.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));

    BG_TParameterGroup widthGroup = new BG_TParameterGroup(true);
    BG_TPageBox box = new BG_TPageBox();
    BG_TParameterContainer paramPanel = new BG_TParameterContainer(widthGroup, mName, new JLabel(Loc.translate("cfslocations.label.location")), 1);
    box.add(paramPanel);

    setContent(box);
    
    getYesButton().setText(Loc.translate("applications.caption.CREATE"));
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
  }
  
}
