/*
 * Builds the options panel for a copy/move task, bound to an options model that hands every launch
 * to grouped launching. The Swing components are created lazily on the first update() call, and
 * each update() refreshes them from the model. A move/copy radio pair writes Boolean.TRUE or
 * Boolean.FALSE under "MoveFlag". Three checkboxes bind "FAILIFEXISTS", "OmitExtension" and
 * "TakeOverViewData".
 */
package com.ralletor.bg.core.server.workflowtasks.copyfile.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import javax.swing.Box;

/*******************************************************************************
* Class : WF_TCopyMoveOptionsPanel
*
* Options panel for the copy/move task.
*
* @stereotype      UserInterface
******************************************************************************/

public
class   WF_TCopyMoveOptionsPanel
extends TGF_TAbstractOptionsPanel
{
  /*************************************************************************
  * Options model for the copy/move task.
  *
  * Supports only <I>grouped</I> ("one ticket for all files")
  * launching method.
  *************************************************************************/
  private
  static
  class OptionsModel
  extends TGF_TDefaultOptionsModel
  {
      /***************************************************************************
      * Creates a new <CODE>OptionsModel</CODE> instance.
      ***************************************************************************/
      public
      OptionsModel()
      {
          setAllowPublicParameters(true);
      }
      public
      AT_TTicket
      []
      TicketsToLaunch(BG_TFileInfo[] iInputInfos, AT_TTicket iInputTicket, TGFS_ITaskLaunchOptionsModel iOptionsXmlModel)
      {
          // No per-file launching path exists here: input infos, ticket and options model are
          // passed through unchanged to grouped launching.
          return (GroupedLaunching(iInputInfos,iInputTicket,iOptionsXmlModel));
      }
  }

  static
  {
    // Registers the "workflowtasks" localization database when the class loads, so the
    // Loc.translate calls in initialize can resolve keys such as "copyfiletask.move".
    Loc.addDatabase("workflowtasks");
  }
  /**
   * Guards the lazy build of the components.
   */
  private boolean           iInitialized = false;
  private TGC_TRadioGroup2  iMode;
  private TGC_TCheckBox     iFailIfExists;
  private TGC_TCheckBox     iOmitExtension;
  private TGC_TCheckBox     iTakeOverViewData;

  public  void    update()
  {

    try
    {
      if (!iInitialized)
      {
        initialize();
        // The flag is set only after initialize returns, so if it throws, the flag stays false and
        // the next update calls initialize again.
        iInitialized = true;
      }

      // Runs on every call, including the first, so the widgets show current model values such as
      // the TakeOverViewData default stored during initialize.
      iMode.update();
      iFailIfExists.update();
      iOmitExtension.update();
      iTakeOverViewData.update();
    }
    catch (Exception  e)
    {
      // Any exception from building or refreshing is printed and swallowed, so the caller never
      // sees a failure.
      e.printStackTrace();
    }
  }

    /***************************************************************************
    * Creates a new <CODE>WF_TCopyMoveOptionsPanel</CODE> instance.
    ***************************************************************************/
    public
    WF_TCopyMoveOptionsPanel()
    {
        // The FolderWatcher panel shows that getModel() returns the model passed here, so
        // initialize works on this OptionsModel.
        super(new OptionsModel());
    }

    /************************************************************************
    * Initializes all GUI components.
    ************************************************************************/
    private
    void
    initialize()
    {
        // Stores true only when no value exists yet, so a saved false is kept. This runs before
        // the checkbox bound to the key is created.
        getModel().setOptionIfAbsent("TakeOverViewData",Boolean.TRUE);
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        // The value and label arrays are parallel: radio button 0 is TRUE/"move" and button 1 is
        // FALSE/"copy". The indices used below rely on this order.
        iMode             =   new TGC_TRadioGroup2(getModel(),"MoveFlag",new Boolean[] {Boolean.TRUE,Boolean.FALSE},new String[] {Loc.translate("copyfiletask.move"), Loc.translate("copyfiletask.copy")});
        iMode.setDisplayName(Loc.translate("copyfiletask.move"));
        iFailIfExists     =   new TGC_TCheckBox(getModel(), Loc.translate("wf.failifexists"), "FAILIFEXISTS", false);
        iOmitExtension    =   new TGC_TCheckBox(getModel(), Loc.translate("wf.omitext"), "OmitExtension", false);
        iTakeOverViewData =   new TGC_TCheckBox(getModel(), Loc.translate("wf.takeoverviewdata"), "TakeOverViewData", false);

        // tParameterGroup is shared by the move and copy containers. tFailIfExistsGroup is shared
        // by the three checkbox containers.
        TGC_TParameterGroup     tParameterGroup     =   new TGC_TParameterGroup(true);
        TGC_TParameterGroup     tFailIfExistsGroup  =   new TGC_TParameterGroup(true);
        // The copy container is built on its own so its border can be cleared before it is added.
        // The move container added first carries the section label.
        TGC_TParameterContainer tContainer          =   new TGC_TParameterContainer(tParameterGroup,iMode.GetRadioButtons()[1]);

        tContainer.setBorder(TGC_TParameterContainer.NO_BORDER);

        setLayout(new BG_TPageBoxLayout());
        add(new TGC_TParameterContainer(tParameterGroup,iMode.GetRadioButtons()[0],Loc.translate("wf.label.copymoveaction")));
        add(tContainer );
        // A 13-pixel gap separates the mode choice from the checkboxes.
        add(Box.createVerticalStrut(13));
        add(new TGC_TParameterContainer(tFailIfExistsGroup,iFailIfExists));
        add(new TGC_TParameterContainer(tFailIfExistsGroup,iOmitExtension));
        add(new TGC_TParameterContainer(tFailIfExistsGroup,iTakeOverViewData));
    }
}
