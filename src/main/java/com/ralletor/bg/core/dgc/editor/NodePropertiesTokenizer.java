package com.ralletor.bg.core.dgc.editor;

class NodePropertiesTokenizer {

   private static final char nodePropertiesSep = (char)1;

   private String iNodeProperties = null;
   private int iNewPos = -1;
   private int iOldPos = -1;

   NodePropertiesTokenizer(String nodeProperties) {
      iNodeProperties = nodeProperties;
   }

   /**
    * This never signals the end: past the last token every call returns "", so callers must know
    * how many tokens to read. Example: "a", sep, sep, "b" yields "a", "", "b", then "".
    */
   String nextToken() {

      String lRet;

      if (iOldPos + 1 == iNodeProperties.length()) {
         // just check if the last chr is a nodePropertiesSep separator
         // we ignore it in this case and do not return an empty token.
         lRet = "";
      } else {

         iNewPos = iNodeProperties.indexOf(nodePropertiesSep, iOldPos + 1);

         if (iNewPos == -1) {
            iNewPos = iNodeProperties.length()-1;
            lRet = iNodeProperties.substring(iOldPos + 1, iNodeProperties.length());
         } else if (iNewPos > iOldPos + 1) {
            lRet = iNodeProperties.substring(iOldPos + 1, iNewPos);
         } else {
            // 2 adjacent nodePropertiesSep received. This is define for empty string
            lRet = "";
         }
      }
      iOldPos = iNewPos;
      return lRet;
   }

}
