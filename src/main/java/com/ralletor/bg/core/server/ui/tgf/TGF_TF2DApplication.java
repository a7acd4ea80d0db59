package com.ralletor.bg.core.server.ui.tgf;

/**
 * Task Application with an associated device type
 **/
class TGF_TF2DApplication extends TGF_TApplication
{
  /**
   * Stored beside the base task data; nothing in the base class reads it.
   */
  protected String iDeviceType;

  /**
   * Same as the base constructor, plus the device type, stored as given.
   */
  TGF_TF2DApplication(String aCategory, String aTaskName,
                   String[] aInputTypes, String[] aOutputTypes,
                   String aOptionPanelClassName,boolean aVisible,
                   String aDeviceType)
  {
    super(aCategory, aTaskName, aInputTypes, aOutputTypes,aOptionPanelClassName,aVisible);
    iDeviceType = aDeviceType;
  }

  /**
   * Returns the associated device type for this entry
   *
   * @RET device type
   * @META activityClassClone
   **/
   //----------------getDeviceType-----------------------------------------------
  String getDeviceType()
  {
    return iDeviceType;
  }

  /**
   * Sets the device type
   *
   * @PAR aDeviceType device type
   * @META activitySetClone
   **/
   //----------------setDeviceType-----------------------------------------------
   void setDeviceType(String aDeviceType)
   {
     iDeviceType = aDeviceType;
   }
}
