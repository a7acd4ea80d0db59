package com.ralletor.bg.core.server.ui.tgf;

/**
 * Task Application with its own action name
 **/
class TGF_TF2FApplication extends TGF_TApplication
{
  /**
   * Returned by the getActionName override: the task name labels the menu entry, while this names
   * the action. getLocalizedActionName still translates the task name, not this value.
   */
  protected String iActionName;

  TGF_TF2FApplication(String aCategory, String aTaskName,
                     String[] aInputTypes, String[] aOutputTypes,
                     String aOptionPanelClassName,boolean aVisible,
                     String aActionName)
  {
    super(aCategory, aTaskName, aInputTypes, aOutputTypes,aOptionPanelClassName, aVisible);

    iActionName = aActionName;
  }

  /**
   * Returns the action name of the entry. This differs from the task name
   * in that the taskname represents the item in the menu.
   *
   * @RET action name
   * @META activityClassClone
   **/
   //----------------FINT_getActionName-----------------------------------------------
  String getActionName()
  {
    return iActionName;
  }

  /**
   * Sets the action name of the task
   *
   * @PAR aActionName action name
   * @META activitySetClone
   **/
  //----------------FINT_setActionName-----------------------------------------------
  void setActionName(String aActionName)
  {
    iActionName = aActionName;
  }
}
