/*
 * Combo box for the Encoding option, or another option key passed in, whose choices come from the
 * frip info's encodings table of stored keys to display strings. getFripInfoObjects fills both
 * lookup maps. Until it has run, GetValue and SetValue pass values through unchanged.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Enumeration;
import java.util.Hashtable;

public class TGC_TEncodingComboBox extends TGC_TAbstractFripInfoComboBox {

    /**
     * Stored key to display string, taken directly from the frip info. The field below holds the
     * inverse, built in getFripInfoObjects.
     */
    private Hashtable iListM2G;
    private Hashtable iListG2M;

    public TGC_TEncodingComboBox(String optionKey, TGF_IOptions model) {
        super(optionKey, model);
    }

    public TGC_TEncodingComboBox(TGF_IOptions model) {
        this("Encoding", model);
    }

    public Object[] getFripInfoObjects(TGC_IFripInfo aFripInfo) throws TGC_EFripInfoException {
      iListM2G = aFripInfo.getEncodings();
      iListG2M = new Hashtable(iListM2G.size());
      String[] returnValue = new String[iListM2G.size()];
      int i = 0;
      Enumeration  e = iListM2G.keys();
      while ( e.hasMoreElements() ) {
        Object key = e.nextElement();
        Object invertedKey = iListM2G.get(key);
        iListG2M.put(invertedKey, key);
        // The list shows display strings in Hashtable enumeration order, unsorted.
        returnValue[i++] = (String) invertedKey;
      }
      return returnValue;
    }


  public Object GetValue() {
    Object key = iOptionsModel.getOption(iOptionsKey);
    Object value = key;
    // Turns the stored key into its display string. A key missing from the table is shown as it
    // is.
    if ( (iListM2G != null) && (key != null) ) {
      value = iListM2G.get( key ) ;
      if ( value == null )
        value = key ;
    }
    return value ;
  }


  /** Stores the option key matching the given display value, or the value itself if none is known. */
  public void SetValue( Object value ) {
    Object val = value;
    if ( iListG2M != null ) {
      val = iListG2M.get( value ) ;
    }
    if ( val == null )
      val = value;
    iOptionsModel.setOption(iOptionsKey, val) ;
  }

    public static String CaptionForLabel() {

        return Loc.translate("tgc.caption.ENCODING");
    }

    protected TGC_TAbstractFripInfoComboBox createEditorComponent(String aOptionName, TGF_IOptions aOptionsModel) {
        // Subclasses must override this method, or they fail here rather than get an editor of
        // this class.
        if (!this.getClass().equals(TGC_TEncodingComboBox.class))
            throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName() + ". Please override createEditorComponent() for " + this.getClass().getSimpleName());
        return new TGC_TEncodingComboBox(aOptionName, aOptionsModel);
    }
}
