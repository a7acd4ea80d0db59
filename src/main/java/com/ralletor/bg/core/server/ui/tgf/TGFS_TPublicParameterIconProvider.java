package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import javax.swing.ImageIcon;

/**
 * Die Klasse TGFS_TPublicParameterIconProvider liefert das &Auml;ussere
 * Erscheinungsbild eines ver&ouml;ffentlichten Parameters.
 */
class TGFS_TPublicParameterIconProvider implements BG_IIconProvider<AT_TPublicParameter>
{
  /**
   * Loaded once per class and returned on every call, so all callers share one instance.
   */
  private static final ImageIcon sPrototypeIcon = new BG_TImageIcon("public_text_value");
  
  /**
   * gibt das Symbol f&uuml;r den Parameter zur&uuml;ck.
   * 
   * @param param Parameter, f&uuml;r den das Symbol zur&uuml;ckgegeben werden soll.
   * @return Aktuelles Symbol des &uuml;bergebenen Parameters. 
   */
  @Override
  public ImageIcon getIcon(AT_TPublicParameter param)
  {
    // A parameter without type info gets no icon.
    if (param.getTypeInfos().isEmpty()) return null;
    
    String fileName = null;
    
    // More than one type info is shown as a preset. A single simple type picks the toggle, numeric
    // or text icon, and any other single type falls back to text.
    if (param.getTypeInfos().size() > 1)
    {
      fileName = "public_preset";
    }
    else
    {
      // Size must be 1 here, otherwise it would have matched the first branch
      AT_ITypeInfo typeInfo = param.getTypeInfos().elementAt(0);
      if (typeInfo instanceof AT_TSimpleType)
      {
        AT_TSimpleType simpleTypeInfo = (AT_TSimpleType) typeInfo;
        
        switch (simpleTypeInfo.getType())
        {
          case Boolean:
            fileName = "public_toggle";
            break;
          case Double:
          case Float:
          case Int16:
          case Int32:
          case Int64:
          case Int8:
          case UInt16:
          case UInt32:
          case UInt64:
          case UInt8:
            fileName = "public_numeric_value";
            break;
          // Every simple type not listed above uses the text icon.
          default:
            fileName = "public_text_value";
            break;
        }
      }
      else
      {
        fileName = "public_text_value";
      }
    }
    return BG_TImageIcon.LoadImageFor(fileName);
  }

  /**
   * gibt das Symbol f&uuml;r den Parameter eines Prototypen zur&uuml;ck. Der Prototyp repr&auml;sentiert
   * eine Liste von Symbolen. Die Gr&ouml;&szlig;e des Prototypen wird meistenteils f&uuml;r solche Listen
   * benutzt.
   *
   * @return Aktuelles Symbol des Prototypen.
   */
  @Override
  public ImageIcon getPrototypeIcon()
  {
    return sPrototypeIcon;
  }
  
}
