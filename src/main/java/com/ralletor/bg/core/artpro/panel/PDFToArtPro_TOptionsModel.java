/*
 * Holds the option table for the PDF-to-ArtPro conversion panel and aligns it with the defaults
 * the panel expects. update pulls the table from the inherited getOptions. registerOptions then
 * seeds Version and Archive through setDefaultOption, which keeps any value already present but
 * converts it to the default's type. setOption writes values, storing null as the BG_TAnyNull
 * sentinel, and fires a property change only when both the global switch and that key's flag in
 * iFireEvent are on. Most accessors return null until update has loaded iOptions.
 */
package com.ralletor.bg.core.artpro.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

public class PDFToArtPro_TOptionsModel extends TGF_TAbstractOptionsModel
{

  static
  {
    Loc.addDatabase("pdftoartpro");
  }

  public PDFToArtPro_TOptionsModel()
  {
    // Created before setFireEvents runs, so flags set there or later through setFireEvent have a
    // table to go into; setOption reads it on every write.
    iFireEvent = new Hashtable();
    setFireEvents();
  }

  public Hashtable getTicketInfo()
  {
    return super.getTicketInfo();
  }

  public Object setDefaultOption(String pKey, Object pValue)
  {
    if (pKey == null || pValue == null)
    {
      return null;
    }
    if (iOptions == null)
    {
      return null;
    }

    // An existing value wins over the default, and only its type is aligned to the default's
    // class; e.g. a loaded Integer 1 for Archive, registered with Boolean false, is not a Boolean,
    // so it is converted to Boolean.TRUE and stored.
    if (iOptions.containsKey(pKey))
    {
      Object lDefault = iOptions.get(pKey);
      Class lNewType;
      if (pValue == null)
      {
        lNewType = BG_TAnyNull.class;
      }
      else
      {
        lNewType = pValue.getClass();
      }
      if (!lNewType.isInstance(lDefault))
      {
        pValue = convertOptionType(lDefault, lNewType, pKey);
        // put returns the unconverted previous value, and that becomes the result.
        pValue = iOptions.put(pKey, pValue);
      }
      else
      {
        // The type already matches, so the stored value is left as it is and returned.
        pValue = iOptions.get(pKey);
      }
    }
    else
    {
      // For an absent key the default is stored, and put returns null, so the caller gets null.
      pValue = iOptions.put(pKey, pValue);
    }

    return pValue;
  }

  public Object convertOptionType(Object pOriginal, Class pNewType, String pKey)
  {
    // Normalises the source to a number first: a Boolean becomes 1 or 0 and the BG_TAnyNull
    // sentinel becomes 0, so Boolean true converted to BG_TUInt32 yields BG_TUInt32(1).
    Object lConverted = (pOriginal instanceof Boolean) ? (((Boolean)pOriginal).booleanValue() ? 1 : 0) : (pOriginal.equals(BG_TAnyNull.sInstance)) ? 0 : pOriginal;
    // Falls back to the original value when no conversion applies
    Object lResult = pOriginal;
    if (pNewType == String.class)
    {
      // String targets use the original's text, not the normalised number, so Boolean true becomes
      // "true".
      lResult = new String(pOriginal.toString());
    }
    else if (lConverted instanceof Number)
    {
      // Narrowing follows Java's primitive conversions, so 300 converted to Byte becomes 44.
      Number lNumber = (Number)lConverted;
      if (pNewType == Integer.class)
      {
        lResult = new Integer(lNumber.intValue());
      }
      else if (pNewType == Short.class)
      {
        lResult = new Short(lNumber.shortValue());
      }
      else if (pNewType == Byte.class)
      {
        lResult = new Byte(lNumber.byteValue());
      }
      else if (pNewType == Double.class)
      {
        lResult = new Double(lNumber.doubleValue());
      }
      else if (pNewType == Float.class)
      {
        lResult = new Float(lNumber.floatValue());
      }
      else if (pNewType == BG_TUInt32.class)
      {
        lResult = new BG_TUInt32(lNumber.longValue());
      }
      else if (pNewType == BG_TUInt16.class)
      {
        lResult = new BG_TUInt16(lNumber.intValue());
      }
      else if (pNewType == BG_TUInt8.class)
      {

        lResult = new BG_TUInt8(lNumber.intValue());
      }
      else if (pNewType == Boolean.class)
      {
        // Any non-zero number maps to TRUE; e.g. 7 becomes TRUE.
        lResult = lNumber.intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
      }
    }
    // A non-numeric source such as the String "7" comes back unchanged unless the target is
    // String.
    return lResult;
  }

  public void setFireEvent(String pKey, boolean pValue)
  {
    Boolean lValue = (pValue) ? Boolean.TRUE : Boolean.FALSE;
    // Only keys flagged TRUE here can fire from setOption; keys with no entry never fire.
    iFireEvent.put(pKey, lValue);
  }


  public boolean isOptionNil(String pKey)
  {
    Object lValue = this.getOption(pKey);
    // A missing key, or iOptions not loaded, counts as nil, as does any value whose text is
    // "ILLEGAL"; Vector values skip the text check and are never nil.
    return ((lValue == null) || (!(lValue instanceof Vector) && lValue.toString().equals("ILLEGAL")));
  }

  public void print()
  {
    try
    {
      Hashtable lTest = getOptions();
      System.out.println(lTest);
    }
    catch (Exception e)
    {
      System.out.println("APDL: PDFToArtPro_TOptionsModel: print() failed");
    }
  }


  public void update()
  {
    try
    {
      // Replaces the whole table; registerOptions must run after this so that defaults and type
      // coercion apply to the new table.
      iOptions = getOptions();
      if (iOptions == null)
        System.out.println("PDFToArtPro_TOptionsModel : An error occurred while loading ticket");
      else
        registerOptions();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private boolean isFireEventsEnabled()
  {
    return iFireEventEnabled;
  }

  public void setFireEventsEnabled(boolean pFireEventsEnabled)
  {
    iFireEventEnabled = pFireEventsEnabled;
  }

  public void setFireEvents()
  {

  }

  public void launch()
  {

  }

  /**
   * Skips null keys and otherwise defers to setDefaultOption, so an existing value is kept but
   * given the default's type.
   */
  public void registerOption(Hashtable options, String pKey, Object pValue)
  {
    if (pKey == null)
    {
      return;
    }
    setDefaultOption(pKey, pValue);
  }

  public void registerOptions()
  {
    // Version defaults to BG_TUInt32 0 and Archive to an autoboxed Boolean false; the panel's
    // controls bind to these same keys.
    registerOption(iOptions, "Version", new BG_TUInt32(0L));
    registerOption(iOptions, "Archive", false);
  }

  public Object removeOption(String pKey)
  {
    if (pKey == null || iOptions == null)
    {
      return null;
    }
    Object lRetval = null;

    // Hashtable.remove ignores absent keys; the caller receives null whether or not anything was
    // removed.
    iOptions.remove(pKey);

    return lRetval;
  }

  public Object setOption(String pKey, Object pValue)
  {
    Boolean bFireEvent = (Boolean)iFireEvent.get(pKey);
    // Fires only when the key's flag is TRUE and the global switch is on.
    boolean fireEvent = bFireEvent == null ? false : isFireEventsEnabled() && bFireEvent.booleanValue();
    if (pKey == null)
    {
      return setOption(iOptions, pKey, pValue, fireEvent);
    }

    if (iOptions == null)
    {
      return null;
    }
    return setOption(iOptions, pKey, pValue, fireEvent);
  }


  public Object getOption(String pKey)
  {
    if (iOptions == null)
    {
      return null;
    }
    // Hashtable cannot hold null, so null here means the key is absent; a value written as null
    // reads back as BG_TAnyNull.sInstance.
    Object lValue = iOptions.get(pKey);
    return lValue; // Even if it doesn't exist
  }

  public Object setOption(Hashtable pTable, String pKey, Object pValue, boolean pFireEvent)
  {
    if (pTable == null || pKey == null)
    {
      return null;
    }
    Object lRetval = null;
    if (pValue == null)
    {
      // Hashtable rejects null values, so null is stored as the sentinel, which convertOptionType
      // maps to 0.
      lRetval = pTable.put(pKey, BG_TAnyNull.sInstance);
    }
    else
    {
      lRetval = pTable.put(pKey, pValue);
    }
    if (pFireEvent)
    {
      // Listeners receive the previously stored value and the raw new value, so a null write
      // reports null rather than the sentinel.
      firePropertyChange(pKey, lRetval, pValue);
    }
    return lRetval;
  }

  /**
   * Global switch over all per-key flags; true by default.
   */
  private boolean iFireEventEnabled = true;
  /**
   * Null until update loads it; the accessors check for this.
   */
  public Hashtable iOptions = null;
  /**
   * Maps each option key to a Boolean that decides whether writes to it fire events.
   */
  public Hashtable iFireEvent = null;
}
