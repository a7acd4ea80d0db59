package com.ralletor.bg.core.server.ui.tgf;

import java.util.HashMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Dieser PopupMenuListener erg&auml;nzt ein PopupMenu automatisch um die
 * Eintr&auml;ge zur Verwaltung ver&ouml;ffentlichter Parameter.
 */
public class TGFS_TPublicParameterPopupMenuHandler implements PopupMenuListener
{
  /**
   * ctor
   * 
   * @param aPublishable
   *          Pointer auf TaskParameter, der ver&ouml;ffentlicht wird.
   */
  public TGFS_TPublicParameterPopupMenuHandler(TGFS_TAbstractPublishable aPublishable)
  {
    super();
    iPublishable = aPublishable;
    // Items are kept per popup, so one handler can serve several menus at once.
    iMakePublicParameterMenuItems = new HashMap<JPopupMenu, JMenuItem>(3);
    iModifyPublicParameterMenuItems = new HashMap<JPopupMenu, JMenuItem>(3);
  }
  
  /**
   * Dieser Listener wird aktiviert, wenn das PopupMenu sichtbar wird.
   * 
   * @param aEvent
   *          enth&auml;lt Informationen &uuml;ber den PopupMenu und einige
   *          anderen Daten.
   */
  @Override
  public void popupMenuWillBecomeVisible(PopupMenuEvent aEvent)
  {
    // Items from the previous showing are removed first, so each showing adds exactly one fresh
    // pair built from the current model state. If the conditions no longer hold, the menu shows
    // none.
    removePublicParameterMenuItems((JPopupMenu)aEvent.getSource());
    TGFS_TPublicParametersModel ppModel = iPublishable.getPublicParametersModel();
    String optionName = iPublishable.getOptionName();
    if (iPublishable.getAllowPublicParameterSupport() && (ppModel != null) && (optionName != null)
        && ppModel.isInstalled())
    {
      JPopupMenu popupMenu = (JPopupMenu)aEvent.getSource();
      // A separator is added only after existing entries. Removal drops it again only when it sits
      // directly before the make-public item.
      if (popupMenu.getComponentCount() > 0) popupMenu.addSeparator();
      
      JMenuItem m1 =
          popupMenu.add(new JCheckBoxMenuItem(
              TGFS_TPublicParameterPopupMenu.createMakePublicParameterAction(iPublishable)));
      JMenuItem m2 =
          popupMenu.add(TGFS_TPublicParameterPopupMenu.createModifyPublicParameterAction(iPublishable));
      
      // Remembered so the next showing can remove exactly these items.
      iMakePublicParameterMenuItems.put(popupMenu, m1);
      iModifyPublicParameterMenuItems.put(popupMenu, m2);
    }
  }
  
  /**
   * Keine Aktion; die Eintr&auml;ge werden beim n&auml;chsten Anzeigen erneuert.
   * 
   * @param aEvent
   *          enth&auml;lt Informationen &uuml;ber den PopupMenu und einige
   *          anderen Daten.
   * 
   * @see #popupMenuWillBecomeVisible(PopupMenuEvent)
   */
  @Override
  public void popupMenuWillBecomeInvisible(PopupMenuEvent aEvent)
  {
  }
  
  /**
   * Keine Aktion; die Eintr&auml;ge werden beim n&auml;chsten Anzeigen erneuert.
   * 
   * @param aEvent
   *          enth&auml;lt Informationen &uuml;ber den PopupMenu.
   * @see #popupMenuWillBecomeVisible(PopupMenuEvent)
   */
  @Override
  public void popupMenuCanceled(PopupMenuEvent aEvent)
  {
  }
  
  /**
   * Entfernt Parameter aus dem Men&uuml;.
   * 
   * @param aPopupMenu
   *          aktuelles Popup-Men&uuml;
   */
  private void removePublicParameterMenuItems(JPopupMenu aPopupMenu)
  {
    JMenuItem m1 = iMakePublicParameterMenuItems.get(aPopupMenu);
    if (m1 != null)
    {
      int componentIndex = aPopupMenu.getComponentIndex(m1);
      // addSeparator inserts a JPopupMenu.Separator, which is a JSeparator subclass, so this test
      // matches it.
      if ((componentIndex > 0) && (aPopupMenu.getComponent(componentIndex - 1) instanceof JSeparator))
      {
        aPopupMenu.remove(componentIndex - 1);
      }
      aPopupMenu.remove(m1);
      iMakePublicParameterMenuItems.remove(aPopupMenu);
    }
    
    JMenuItem m2 = iModifyPublicParameterMenuItems.get(aPopupMenu);
    if (m2 != null)
    {
      aPopupMenu.remove(m2);
      iModifyPublicParameterMenuItems.remove(aPopupMenu);
    }
  }
  
  // == Variables =============================================================
  
  private TGFS_TAbstractPublishable iPublishable;
  private HashMap<JPopupMenu, JMenuItem> iMakePublicParameterMenuItems;
  private HashMap<JPopupMenu, JMenuItem> iModifyPublicParameterMenuItems;
}
