package com.ralletor.bg.core.server.ui.tgf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;

/**
 * Diese Klasse kann als PopupMenu-ChangeHandler eingesetzt werden. Bei
 * 'popup'- oder 'componentPopupMenu'-&Auml;nderungen meldet sie den
 * PopupMenuHandler vom alten Men&uuml; ab und am neuen Men&uuml; an.
 */
public class TGFS_TPublicParameterPopupMenuChangeHandler implements PropertyChangeListener
{
  /**
   * Klasse wird nicht mit einem Men&uuml; f&uuml;r den Benutzer instanziiert.
   * Man kann sp&auml;ter mit änderungen im PopupMenu rechnen.
   * 
   * @param aPublishable
   *          TaskParameter, welcher ver&ouml;ffentlicht werden soll
   */
  public TGFS_TPublicParameterPopupMenuChangeHandler(TGFS_TAbstractPublishable aPublishable)
  {
    // Attached to no menu; the handler is registered only once a "popup" or "componentPopupMenu"
    // change arrives.
    this(aPublishable, null);
  }
  
  /**
   * Konstruktor erzeugt eine Detektionsklasse, die &auml;nderungen am PopupMenu erkennen soll.
   * Die eigentliche Arbeit passiert dabei in einem eigenen PopupMenuHandler.
   * 
   * @param aPublishable TaskParameter, welcher ver&ouml;ffentlicht werden soll
   * @param aParentPopupMenu Men&uuml; um das es geht.
   */
  public TGFS_TPublicParameterPopupMenuChangeHandler(TGFS_TAbstractPublishable aPublishable,
      JPopupMenu aParentPopupMenu)
  {
    // One handler is shared by every menu this listener moves between, so the items it tracks per
    // menu stay with it.
    iPopupMenuHandler = new TGFS_TPublicParameterPopupMenuHandler(aPublishable);
    if (aParentPopupMenu != null)
    {
      aParentPopupMenu.addPopupMenuListener(iPopupMenuHandler);
    }
  }
  
  /**
   * Wenn man das PopupMenu ver&auml;ndert hat, m&uuml;ssen auch die Handler
   * neu angemeldet werden. Als argument wird der PopupMenuHandler benutzt.
   * 
   * @param aEvent
   *          Informationen &uuml;ber die ge&auml;nderte Eigenschaft.
   */
  @Override
  public void propertyChange(PropertyChangeEvent aEvent)
  {
    if ("popup".equals(aEvent.getPropertyName()) || "componentPopupMenu".equals(aEvent.getPropertyName()))
    {
      Object oldValue = aEvent.getOldValue();
      // Moves the handler from the old menu to the new one, so a replaced menu no longer receives
      // the public-parameter items. A null value or a value of another type is ignored.
      if (oldValue instanceof JPopupMenu)
      {
        ((JPopupMenu)oldValue).removePopupMenuListener(iPopupMenuHandler);
      }
      
      Object newValue = aEvent.getNewValue();
      if (newValue instanceof JPopupMenu)
      {
        ((JPopupMenu)newValue).addPopupMenuListener(iPopupMenuHandler);
      }
    }
  }
  
  //
  //------------------------------------------------------------
  // VARIABLES
  //------------------------------------------------------------
  //
  /** The popup menu handler that actually modifies the popup menu. */
  private TGFS_TPublicParameterPopupMenuHandler iPopupMenuHandler;
}
