/*
 * Holds the ArtPro-to-PDF options in a Hashtable and fills in their defaults. update() takes the
 * table from the base model's getOptions() and then registers each default, converting any loaded
 * value whose type differs from its default's type. Reads go through getOption and writes go
 * through setOption. setOption stores null as BG_TAnyNull.sInstance and fires a property change
 * only for keys flagged in iFireEvent, and only while firing is enabled; the constructor flags
 * sKeepTempPDF and sUseRootFolder. Until update() has run, iOptions is null, and getOption,
 * setOption and setDefaultOption return null without storing anything.
 */
package com.ralletor.bg.core.artpro.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

public class ArtProToPDF_TOptionsModel extends TGF_TAbstractOptionsModel
{
  /**
   * Option table taken from getOptions() in update(); it stays null before update() and also when
   * loading fails.
   */
  public Hashtable iOptions = null;

  /**
   * Per-key Boolean flags for setOption: a key fires change events only if its flag is TRUE, and a
   * key with no entry never fires.
   */
  public Hashtable iFireEvent = null;

  /**
   * Global switch checked together with the per-key flags; registerOptions turns it off while
   * writing defaults.
   */
  private boolean iFireEventEnabled = true;

  static {
    Loc.addDatabase("artprotopdf");
  }

  public ArtProToPDF_TOptionsModel()
  {
    super();

    iFireEvent = new Hashtable();

    // Only keys flagged here reach listeners such as the panel's ModelListener, which reacts to
    // sUseRootFolder.
    setFireEvents();
  }

  @Override
  public Hashtable getTicketInfo()
  {
    return super.getTicketInfo();
  }

  /**
   * Returns the value the key held before the call. If the key is absent, the default is stored
   * and null is returned. If the stored value already has the default's class, it is left as is
   * and returned. Otherwise it is converted to that class and replaced. For example, a stored
   * Integer 1 under sEmbedImages, whose default is Boolean false, is replaced by true, and 1 is
   * returned.
   */
  public Object setDefaultOption(String pName, Object pValue)
  {
    if (pName == null) return null;

    // A null default registers nothing, so sRootFolderURL is present only if the loaded options
    // already contain it.
    if (pValue == null) return null;

    if (iOptions == null) return null;

    if (iOptions.containsKey(pName))
    {
      Object pExistingValue = iOptions.get(pName);
      Class<?> ValueTypeClass;
      if (pValue == null)
      {
        ValueTypeClass = BG_TAnyNull.class;
      } else
      {
        ValueTypeClass = pValue.getClass();
      }
      if (!ValueTypeClass.isInstance(pExistingValue))
      {
        Object lConvertedValue = convertOptionType(pExistingValue, ValueTypeClass, pName);
        return iOptions.put(pName, lConvertedValue);
      }
      else
        return iOptions.get(pName);
    } else
    {
      return iOptions.put(pName, pValue);
    }
  }


  /**
   * Booleans are first turned into 1 or 0, and the null marker into 0, so they can reach numeric
   * targets. For example, Boolean true with target Integer gives 1, and Integer 5 with target
   * Boolean gives true. A String target uses toString() of the original value, so true becomes
   * "true". Any other combination returns the value unchanged.
   */
  public Object convertOptionType(Object pValue, Class<?> pNewType, String pName)
  {
	Object lNewValue = pValue;
    if (pValue instanceof Boolean)
    {
      boolean lValue = ((Boolean)pValue).booleanValue();
      lNewValue = lValue ? 1 : 0;
    }
    else if (pValue.equals(BG_TAnyNull.sInstance))
    {
      lNewValue = 0;
    }
    if (pNewType == String.class)
    {
      return new String(pValue.toString());
    }
    if (lNewValue instanceof Number)
    {
      Number lValue = (Number) lNewValue;
      if (pNewType == Integer.class)
      {
        return lValue.intValue();
      }
      else if (pNewType == Short.class)
      {
        return lValue.shortValue();
      }
      else if (pNewType == Byte.class)
      {
        return lValue.byteValue();
      }
      else if (pNewType == Double.class)
      {
        return lValue.doubleValue();
      }
      else if (pNewType == Float.class)
      {
        return lValue.floatValue();
      }
      else if (pNewType == BG_TUInt32.class)
      {
        return new BG_TUInt32(lValue.longValue());
      }
      else if (pNewType == BG_TUInt16.class)
      {
        return new BG_TUInt16(lValue.intValue());
      }
      else if (pNewType == BG_TUInt8.class)
      {
        return new BG_TUInt8(lValue.intValue());
      }
      else if (pNewType == Boolean.class)
      {
        if (lValue.intValue() != 0)
          return true;
        else
          return false;
      }
    }
    return pValue;
  }

  public void setFireEvent(String pName, boolean pValue)
  {
    Boolean lValue = pValue ? Boolean.TRUE : Boolean.FALSE;
    iFireEvent.put(pName, lValue);
  }

  /**
   * An option counts as nil when it is missing or its text is "ILLEGAL". Vector values are never
   * tested for that text.
   */
  public boolean isOptionNil(String pName)
  {
    Object lValue = getOption(pName);
    if (lValue == null)
      return true;
    if (!(lValue instanceof Vector))
    {
      if (lValue.toString().equals("ILLEGAL"))
        return true;
    }
    return false;
  }

  public void print()
  {
    try
    {
      Hashtable pOptions = getOptions();
      System.out.println(pOptions);
    } catch (Exception pEx)
    {
      System.out.println("APDL: ArtProToPDF_TOptionsModel: print() failed");
    }
  }

  public void launch()
  {

  }

  public void update()
  {
    try
    {
      // Replaces the whole table, so values set through setOption before this point are no longer
      // seen.
      iOptions = getOptions();
      if (iOptions == null)
      {
        System.out.println("ArtProToPDF_TOptionsModel : An error occurred while loading ticket");
      }
      else
      {
        registerOptions();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  private boolean isFireEventsEnabled ()
  {
    return iFireEventEnabled;
  }

  public void setFireEventsEnabled (boolean pFireEventsEnabled)
  {
    iFireEventEnabled = pFireEventsEnabled;
  }

  public void setFireEvents()
  {
    setFireEvent(ArtProToPDF_IOptionNames.sKeepTempPDF, true);
    setFireEvent(ArtProToPDF_IOptionNames.sUseRootFolder, true);
  }



  public void registerOption (Hashtable pOptions, String pName, Object pDefaultValue)
  {
    if (pName == null) return;

    setDefaultOption(pName,pDefaultValue);
  }

  /**
   * Register all available Options of plugin
   */
  public void registerOptions()
  {
    // Defaults are written with put directly, through setDefaultOption, and not through setOption.
    setFireEventsEnabled(false);

    // The folder mapping is a list of two parallel lists, client paths at index 0 and server paths
    // at index 1, which is the shape the panel reads and writes.
    BG_TList lvList = new BG_TList();
    lvList.addElement(new BG_TList());
    lvList.addElement(new BG_TList());

    registerOption(iOptions,ArtProToPDF_IOptionNames.sFolderMapping,lvList);

    registerOption(iOptions, ArtProToPDF_IOptionNames.sEmbedImages,false);
    registerOption(iOptions, ArtProToPDF_IOptionNames.sAddNonPrintableLayers, true);
    registerOption(iOptions, ArtProToPDF_IOptionNames.sOutputFullyTransparentObjects, false);
    registerOption(iOptions, ArtProToPDF_IOptionNames.sPreferredInkBook, new String("designer"));

    registerOption(iOptions, ArtProToPDF_IOptionNames.sUseRootFolder, false);
    registerOption(iOptions, ArtProToPDF_IOptionNames.sRootFolderURL, null);
    registerOption(iOptions, ArtProToPDF_IOptionNames.sRootFolderName, new String("")); // empty string

    setFireEventsEnabled(true);
  }

  /**
   * Remove option
   * @param pName
   * @return null
   */
  public Object removeOption (String pName)
  {
    if (pName == null) return null;

    if (iOptions != null)
    {
      iOptions.remove(pName);
    }
    // Returns null in every case, even when an entry was removed.
    return null;
  }

  public Object setOption (String pName, Object pValue)
  {
    Boolean lFireEvent = (Boolean)iFireEvent.get(pName);
    // An event fires only when the key has a TRUE flag and global firing is enabled.
    boolean lFireEv = (lFireEvent == null)?false:(isFireEventsEnabled() && lFireEvent.booleanValue());

    if (pName == null) return setOption(iOptions,pName,pValue,lFireEv);

    if (iOptions == null) return null;

    return setOption(iOptions,pName,pValue,lFireEv);
  }

  public Object getOption (String pName)
  {
    if (iOptions == null) return null;
    return iOptions.get(pName);
  }

  public Object setOption (Hashtable pOptions, String pName,Object pValue, boolean pFireEvent)
  {
    if (pOptions == null) return null;

    if (pName == null) return null;

    Object lOldValue;
    // Hashtable cannot hold null, so null is stored as BG_TAnyNull.sInstance. The event still
    // carries the original null as its new value.
    if (pValue == null)
    {
      lOldValue = pOptions.put(pName,BG_TAnyNull.sInstance);
    } else
    {
      lOldValue = pOptions.put(pName, pValue);
    }

    if (pFireEvent)
    {
      firePropertyChange(pName,lOldValue,pValue);
    }

    // The previous stored value, which can be BG_TAnyNull.sInstance if null was set earlier.
    return lOldValue;
  }
}
