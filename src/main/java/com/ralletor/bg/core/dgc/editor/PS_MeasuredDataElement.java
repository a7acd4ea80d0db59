/*
 * Immutable holder of a measured value string, its type name and its type ID, rendered as text by
 * `toString`.
 */
package com.ralletor.bg.core.dgc.editor;

// value with its type, displayed as "value (type name)"
class PS_MeasuredDataElement {

   private String                       mValue;
   private String                       mTypeName;
   private PS_AutoMeasuredDataTypes mTypeID;

   
   public PS_MeasuredDataElement( String inValue,  String inTypeName,  PS_AutoMeasuredDataTypes inTypeID ) {
      
      mValue = inValue;
      mTypeName = inTypeName;
      mTypeID = inTypeID;
   }
   
   @Override
   public String toString() {
               
      // For value "1.2" and type name "CGATS", this yields "1.2 (CGATS)"; a null part prints as
      // "null".
      return mValue + " (" + mTypeName + ")";
   }

   
   public String getmValue() {
      
      return mValue;
   }

   
   public String getmTypeName() {  
      
      return mTypeName;
   }

   
   public PS_AutoMeasuredDataTypes getmTypeID() {  
      
      return mTypeID;
   }
}
