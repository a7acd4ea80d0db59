/*
 * Keeps option values in a Hashtable that update loads from getOptions; setOption and getOption
 * read and write that same table, so update must run first.
 */
package com.ralletor.bg.core.proof.prepareremoteprooftask.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class PrepareRemoteProof_TModel extends TGF_TAbstractOptionsModel
{

  Hashtable iParameters;


  public boolean IsOutputSectionDisabled()
  { return true; }


  public Object setOption(String string, Object object) 
  {
    // Returns the value previously stored under that name, or null.
    return iParameters.put(string, object);
  }


  public Object getOption(String string)
  {
    return iParameters.get(string);
  }


  public void update() 
  {
    iParameters = getOptions();
  }


  public void launch() 
  {
  }



}
