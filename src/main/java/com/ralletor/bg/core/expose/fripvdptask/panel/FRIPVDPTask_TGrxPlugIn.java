/*
 * Graphics plug-in that also recognises PPML by name in any letter case, and otherwise defers to
 * the base plug-in's knows.
 */
package com.ralletor.bg.core.expose.fripvdptask.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TGrxPlugIn;

/**
 * Graphics plug-in that also accepts PPML input.
 */
public class FRIPVDPTask_TGrxPlugIn extends TGC_TGrxPlugIn {

   @Override
   public boolean knows(String inName) {
      if (inName.equalsIgnoreCase("PPML"))
         return true;
      else
         return super.knows(inName);
   }
}
