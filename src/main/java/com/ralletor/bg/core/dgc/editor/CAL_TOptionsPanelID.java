package com.ralletor.bg.core.dgc.editor;

/**
 * Keys for the options a CAL_TOptionsPanel can set, show and query.
 */
enum CAL_TOptionsPanelID
{
   /**
    * CAL_TOptionsPanel: Relativ mode
    */
   CAL_TOptionsPanel_ShowRelative,

   /**
    * CAL_TOptionsPanel: TVI mode 
    */
   CAL_TOptionsPanel_ShowTVI
}
