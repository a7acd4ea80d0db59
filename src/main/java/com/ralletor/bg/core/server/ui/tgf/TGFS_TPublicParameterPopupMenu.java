package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Klasse, die ein "ParamerPopupMenu" zur Verwaltung von verschiedenen Parametern besitzt.
 */
public class TGFS_TPublicParameterPopupMenu extends JPopupMenu
{
  /**
   * Erzeugt eine Aktion, die den Parameter ver&ouml;ffentlicht. Bei nochmaligen Benutzen der Aktion wird der
   * Parameter wieder aus der Ver&ouml;ffentlichungsliste gel&ouml;scht.
   *
   * @param aPublishable Pointer auf TaskParameter, der ver&ouml;ffentlicht wird.
   *
   * @return neue Aktion, die einen Parameter ver&ouml;ffentlicht und aus der Liste wieder entfernen kann.
   */
  public static Action createMakePublicParameterAction(TGFS_IPublishable aPublishable)
  {
    
    return new MakePublicParameterAction(aPublishable);
  }
  
  /**
   * Erzeugt eine Aktion, mit der ein ver&ouml;ffentlichter Parameter bearbeitet werden kann.
   *
   * @param aPublishable Interface fuer Task-Parameter
   *
   * @return Aktion, die den Dialog zum Bearbeiten des Parameters &ouml;ffnet.
   */
  public static Action createModifyPublicParameterAction(TGFS_IPublishable aPublishable)
  {
    
    return new ModifyPublicParameterAction(aPublishable);
  }

  /**
   * Konstruktor
   *
   * @param aPublishable Pointer auf TaskParameter, der ver&ouml;ffentlicht wird.
   */
  public TGFS_TPublicParameterPopupMenu(TGFS_IPublishable aPublishable)
  {
    super();
    TGFS_TPublicParametersModel ppModel = aPublishable.getPublicParametersModel();
    String optionName = aPublishable.getOptionName();
    // Without public-parameter support, a model, an option name and an installed model, the menu
    // stays empty.
    if (aPublishable.getAllowPublicParameterSupport() && (ppModel != null) && (optionName != null)
        && ppModel.isInstalled())
    {
      add(new JCheckBoxMenuItem(TGFS_TPublicParameterPopupMenu.createMakePublicParameterAction(aPublishable)));
      add(TGFS_TPublicParameterPopupMenu.createModifyPublicParameterAction(aPublishable));
    }
  }
  
  //
  // MAKE ACTION
  //
  /**
   * 'Make Parameter Public' action handler.
   */
  private static class MakePublicParameterAction extends AbstractAction
  {
    /**
     * ctor
     * 
     * @param aPublishable Pointer auf Task-Parameter, der ver&ouml;ffentlicht wird.
     */
    public MakePublicParameterAction(TGFS_IPublishable aPublishable)
    {
      super();
      
      mPublishable = aPublishable;
      TGFS_TPublicParametersModel ppModel = aPublishable.getPublicParametersModel();
      String optionName = aPublishable.getOptionName();
      boolean allowPublicParameterSupport = aPublishable.getAllowPublicParameterSupport();
      putValue(Action.NAME, Loc.translate("tgc.men.MakeParameterPublic"));
      // The check mark starts out showing whether the option is already public. The model must not
      // be null here; the menu and the menu handler check that before creating this action.
      putValue(Action.SELECTED_KEY,
          (ppModel.getPublicParameter(optionName) != null) ? Boolean.TRUE : Boolean.FALSE);
      setEnabled(allowPublicParameterSupport);
    }
    
    @Override
    public void actionPerformed(ActionEvent aInEvent)
    {
      TGFS_TPublicParametersModel ppModel = mPublishable.getPublicParametersModel();
      String optionName = mPublishable.getOptionName();
      // A JCheckBoxMenuItem writes its new state to SELECTED_KEY before firing the action, so TRUE
      // here means the user just checked it.
      if (getValue(Action.SELECTED_KEY).equals(Boolean.TRUE))
      {
        // Make it public
        ppModel.setPublicParameter(optionName, mPublishable.createPublicParameter());
      }
      else
      {
        // Make it private
        ppModel.setPublicParameter(optionName, null);
      }
    }
    
    private TGFS_IPublishable mPublishable;
  }
  
  //
  // MODIFY ACTION
  //
  private static class ModifyPublicParameterAction extends AbstractAction
  {
    public ModifyPublicParameterAction(TGFS_IPublishable aPublishable)
    {
      super();
      
      mPublishable = aPublishable;
      TGFS_TPublicParametersModel ppModel = aPublishable.getPublicParametersModel();
      String optionName = aPublishable.getOptionName();
      boolean allowPublicParameterSupport = aPublishable.getAllowPublicParameterSupport();
      putValue(Action.NAME, Loc.translate("tgc.men.ModifyPublicParameter"));
      // Modifying is offered only for a parameter that is already public.
      setEnabled(allowPublicParameterSupport && (ppModel.getPublicParameter(optionName) != null));
    }
    
    @Override
    public void actionPerformed(ActionEvent aInEvent)
    {
      // The source is the menu item, used to find the owner window for the dialog.
      Window owner = BGUtilities.WindowForComponent((JComponent)aInEvent.getSource());
      TGFS_TEditPublicParameterDialog d = new TGFS_TEditPublicParameterDialog(owner, mPublishable);
      d.pack();
      // Passing null centers the dialog on the screen.
      d.setLocationRelativeTo(null);
      d.setVisible(true);
      // The result is read as soon as setVisible returns. Only a YES answer replaces the public
      // parameter; anything else leaves it unchanged.
      if (BG_TOptionPane.Option.YES.equals(d.getOption()))
      {
        mPublishable.getPublicParametersModel().setPublicParameter(mPublishable.getOptionName(),
            d.getPublicParameter());
      }
    }
    
    private TGFS_IPublishable mPublishable;
  }
}
