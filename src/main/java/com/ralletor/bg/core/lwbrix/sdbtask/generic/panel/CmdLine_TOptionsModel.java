/*
 * Holds command-line options in a key-to-value table. setOption stores a value and returns the one
 * it replaced, getOption reads by key, and update replaces the whole table with getOptions().
 */
package com.ralletor.bg.core.lwbrix.sdbtask.generic.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

class CmdLine_TOptionsModel extends TGF_TAbstractOptionsModel
{
   protected Hashtable iParameters = new Hashtable();

   public CmdLine_TOptionsModel()
   {
   }

   public Object setOption(String inKey, Object inValue)
   {
      Object old = getOption(inKey);
      // Hashtable rejects null keys and values, so a null inKey or inValue throws
      // NullPointerException here, after the old value has already been read.
      iParameters.put(inKey, inValue);
      return old;
   }

   public Object getOption(String inKey)
   {
      return iParameters.get(inKey);
   }

   public void update()
   {
      iParameters = getOptions();
   }

   public void launch()
   {
   }
}
