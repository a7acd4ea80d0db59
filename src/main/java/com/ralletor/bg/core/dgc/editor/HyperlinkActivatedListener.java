/*
 * Callback receiving a hyperlink's URL and ID when it is followed.
 */
package com.ralletor.bg.core.dgc.editor;

interface HyperlinkActivatedListener {
   public void followHyperlink(  String inURL,  String inID );
}
