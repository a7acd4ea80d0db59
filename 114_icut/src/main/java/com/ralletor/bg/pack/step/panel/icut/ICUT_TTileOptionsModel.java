package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

public class ICUT_TTileOptionsModel extends TGF_TDefaultOptionsModel implements TGC_IMarksOptionsModel
{
  private Vector iOutputs = new Vector();

  public boolean getAllowPublicParameters()
  {
    return true;
  }
  
  public boolean IsOutputSectionDisabled()
  {
    return false;
  }
  
  //---- getOption -----------------------------------------------------------
  /**
   * Get the property with name name.
   *
   * @param  name name of the property to retrieve
   *
   * @return the value associated with the property
   */
  @Override
  public Object getOption(final String name)
  {
    System.out.println("getting option " + name);
    return super.getOption(name);
  }
  
  //---- setMarksOption ------------------------------------------------------
  /**
   * Sets or overrides a property.
   *
   * @param  name  name of the property to override.
   * @param  value the new value for the property
   *
   * @return the previous value of the property
   */
  public Object setMarksOption(final String name, final Object value)
  {
    // This goes through setOption, so marks writes also fire changes.
    return setOption(name, value);
  }

  //---- getMarksOption ------------------------------------------------------
  /**
   * Get the property with name name.
   *
   * @param  name name of the property to retrieve
   *
   * @return the value associated with the property
   */
  public Object getMarksOption(final String name)
  {
    return getOption(name);
  }

  //---- setOption -----------------------------------------------------------
  /**
   * Sets or overrides a property.
   *
   * @param  name  name of the property to override.
   * @param  value the new value for the property
   *
   * @return the previous value of the property
   */
  @Override
  public Object setOption(final String name, final Object value)
  {
    // Every option write fires a change with the old and new value. The panel's listener relies on
    // this to refresh the enabled fields.
    Object lPreviousValue = super.setOption(name, value);
    firePropertyChange(name, lPreviousValue, value);
    return lPreviousValue;
  }
  
  public Object setDefaultOption(
      final Hashtable pHashtable,
      final String    pName,
      final Object    pValue)
  {
    Object lReturn = null;
    // Hashtable rejects null keys and values, so a null argument does nothing and returns null.
    if (pName != null && pValue != null && pHashtable != null)
    {
      // A value that is already stored is kept and returned. Otherwise the default is stored and
      // put returns null.
      if (pHashtable.containsKey(pName))
      {
        lReturn = pHashtable.get(pName);
      }
      else //--- put value in hashtable
      {
        lReturn = pHashtable.put(pName, pValue);
      }
    }
    return lReturn;
  }
  
  /**
   * Registers the default values of the model's options.
   */
  private void registerOptions()
  {
    Hashtable lHash = getOptions();
    
    // Mode 1 is the index that enables the count fields in the panel.
    setDefaultOption(lHash, "Mode", new Integer(1));
    
    setDefaultOption(lHash, "OverlapDistance", new Double(5.0));
    setDefaultOption(lHash, "TileVCount", new Integer(2));
    setDefaultOption(lHash, "TileHCount", new Integer(2));
    
    setDefaultOption(lHash, "TileHeight", new String("500"));
    setDefaultOption(lHash, "TileWidth", new String("500"));
    
    // A stored tile size that is not a String is replaced by its text form, so both keys always
    // hold Strings after this runs. For example, 500 becomes "500".
    Object lObject = lHash.get("TileHeight");
    if (!(lObject instanceof String))
    {
      setOption("TileHeight", lObject.toString());
    }
    lObject = lHash.get("TileWidth");
    if (!(lObject instanceof String))
    {
      setOption("TileWidth", lObject.toString());
    }
  }
  
  // public API
  //------------------------------------------------------------------------
 
  @Override
  public void update()
  {
    // Defaults are registered before the superclass update runs, so missing options are already
    // present. Stored values are never overwritten.
    registerOptions();
    super.update();
  }
   
}
