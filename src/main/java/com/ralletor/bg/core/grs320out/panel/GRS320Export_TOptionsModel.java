/*
 * Keeps the GRS320 export options in a key-to-value table that update() takes from the base
 * class's getOptions(). It then fills in defaults for "SaveIcon" (2) and "Resolution" (12) where
 * the table lacks them. A second table records, per key, whether setOption fires a property
 * change; only "CopyExternalFiles" is enabled, and a global flag can suppress every event. Until
 * update() loads a table, iOptions is null, so reads return null and writes are dropped.
 */
package com.ralletor.bg.core.grs320out.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class GRS320Export_TOptionsModel extends TGF_TAbstractOptionsModel 
{
  public Hashtable iOptions = null;
  public Hashtable iFireEvent = null;
  private boolean iFireEventEnabled = true;

  public GRS320Export_TOptionsModel()
  {
    try
    {
      // Must exist before setFireEvents runs, because setFireEvent stores into it.
      iFireEvent = new Hashtable(15);
      setFireEvents();
    }
    catch(Exception e)
    {
      System.out.println("GRS320Export: an error occurred while initialising");
      e.printStackTrace();
    }
  }

  public void print()
  {
    try
    {
      Hashtable ticket = getOptions();
      System.out.println(ticket);
    }
    catch (Exception e)
    {
      System.out.println("GRS320Export_TOptionsModel print() failed");
    }
  }

  public void launch()
  {
  }

  public void update() 
  {
    try
    {
      iOptions = getOptions();
      if(iOptions == null)
      {
        System.out.println("GRS320Export_TOptionsModel: an error occurred while loading ticket");
        return;
      }
      setFireEventsEnabled(false);
      registerOptions();
      setFireEventsEnabled(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public Object getOption(String key)
  {
    // Returns null both before update() has loaded a table and for keys that are not present.
    if(iOptions == null) return(null);

    Object item = iOptions.get(key);

    return(item);
  }

  public Object setOption(Hashtable options, String key, Object item, boolean eventallowed)
  {
    Object oldItem;

    if((options == null) || (key == null)) return(null);

    // Hashtable rejects null values, so a null item is stored as the BG_TAnyNull marker; the event
    // below still reports the raw null as the new value.
    if(item == null)
    {
      oldItem = options.put(key, BG_TAnyNull.sInstance);
    }
    else
    {
      oldItem = options.put(key, item);
    }

    if(eventallowed)
    {
      firePropertyChange(key, oldItem, item);
    }

    return(oldItem);
  }

  public Object setOption(String key, Object item)
  {
    Boolean b = (Boolean) iFireEvent.get(key);
    // A key with no entry never fires: "Resolution" has none, so setting it is silent even with
    // events enabled, while "CopyExternalFiles" fires only while the global flag is on.
    boolean eventallowed = (b == null) ? false : (isFireEventsEnabled() && (b.booleanValue()));

    return(setOption(iOptions, key, item, eventallowed));
  }

  private void registerOptions() 
  {
	registerOption( "SaveIcon"      , new BG_TUInt32(  2L ));
	registerOption( "Resolution"    , new BG_TUInt32( 12L ));
  }

  public void registerOption(String key, Object defaultoption) 
  {
    if(key == null) return;
    setDefaultOption(key, defaultoption);
  }

  public Object setDefaultOption(String key, Object defaultoption)
  {
    if((key == null) || (defaultoption == null) || (iOptions == null)) return(null);

    // An existing value wins and is returned unchanged; otherwise put stores the default and
    // returns null, since the key was absent.
    if(iOptions.containsKey(key))
    {
      return(iOptions.get(key));
    }

    return(iOptions.put(key, defaultoption));
  }

  public void setFireEvents()
  {
      setFireEvent("CopyExternalFiles",        true);
  }

public void setFireEventsEnabled(boolean enable)
  {
    iFireEventEnabled = enable;
  }

  private boolean isFireEventsEnabled()
  {
    return(iFireEventEnabled);
  }

  public void setFireEvent(String key, boolean enable)
  {
    Boolean b = (enable) ? Boolean.TRUE : Boolean.FALSE;
    iFireEvent.put(key, b);
  }
}
