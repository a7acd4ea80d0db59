package com.ralletor.bg.core.dgc.editor;

// enum to indicate type of measured data (none, auto, CGATS, Esko profile)
enum PS_AutoMeasuredDataTypes {
   /**
    * Declaration order fixes the ordinals, so reordering changes their values.
    */
   kMeasuredDataType_None,
   kMeasuredDataType_Auto, 
   kMeasuredDataType_CGATS,
   kMeasuredDataType_EskoProfile
}
