/*
 * Fills the dot shape combo box with the dot shapes from the frip info's extended dot shape table
 * that suit the current screening class. getFripInfoObjects reads the ScreeningClass and Dotshape
 * options from iOptionsModel on each call and filters the table by screening type and DynaCell
 * flag. It keeps a key-to-long-name map and its inverse in the inherited iListM2G and iListG2M
 * fields, and hands the first map to the cell renderer. It also disables or warns about the "job"
 * entry, and warns when the current dot shape is not in the list.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.DisabledComboItem;
import com.ralletor.bg.core.server.utl.SortVector;

import java.util.Enumeration;
import java.util.Hashtable;

public class TGC_TDotshapeComboBoxExt extends TGC_TDotshapeComboBox {

	public TGC_TDotshapeComboBoxExt(TGC_IDotshapeModel model) {
		super(model);
	}

    /**
     * Returns the sorted dot shape keys as DisabledComboItem objects, and the renderer shows their
     * long names. At most one filter block below matches a given type and DynaCell pair. For any
     * other pair, such as Seamless with DynaCell or an unrecognised type name, the list comes back
     * empty.
     */
    public Object[] getFripInfoObjects(TGC_IFripInfo aFripInfo) throws TGC_EFripInfoException {

        boolean displayWarning = false;
        DisabledComboItem defaultItem = new DisabledComboItem("");
        SortVector vector = new SortVector(defaultItem);

        Hashtable fripHash = aFripInfo.getDotshapesExt();
        Hashtable hashValues = new Hashtable(10);

        String type = TGC_TScreeningComboBox.getType((String)iOptionsModel.getOption("ScreeningClass"));
        Boolean isDynacell = TGC_TScreeningComboBox.isDynacell((String)iOptionsModel.getOption("ScreeningClass"));

        if (null == type)
            type = "EskoClassic"; // unknown screening type: fall back to EskoClassic
        // With no DynaCell answer the DynaCell variant is assumed, so an unknown screening class
        // ends up in the EskoClassic with DynaCell filter.
        if (null == isDynacell)
            isDynacell = new Boolean(true);

        // Plain EskoClassic takes every entry of the table, with no flag check.
        if (type.equals("EskoClassic") && !isDynacell.booleanValue()) {
            Enumeration  e = fripHash.keys();
            while ( e.hasMoreElements() ) {
                String hashKey = (String)e.nextElement();
                BG_TTree classNode = (BG_TTree)fripHash.get(hashKey);
                String longname = (String)classNode.GetDataOfChild("longname", '/');
                hashValues.put(hashKey, longname);
            }
        }

        // EskoClassic with DynaCell
        if (type.equals("EskoClassic") && isDynacell.booleanValue()) {
            Enumeration  e = fripHash.keys();
            while ( e.hasMoreElements() ) {
                String hashKey = (String)e.nextElement();
                BG_TTree classNode = (BG_TTree)fripHash.get(hashKey);
                String longname = (String)classNode.GetDataOfChild("longname", '/');
                Object result = classNode.GetDataOfChild("Dynacell", '/');
                // A missing Dynacell child counts as "1". Only entries whose flag is present and
                // not "1" (case ignored) are dropped: "0" drops the entry, no child at all keeps
                // it.
                String stringResult = new String("1");
                if (result != null)
                    stringResult = (String)result;
                if (stringResult.equalsIgnoreCase("1")) {
                    hashValues.put(hashKey, longname);
                }
            }
        }

        // HighlineXM without DynaCell
        if (type.equals("HighlineXM") && !isDynacell.booleanValue()) {
            Enumeration  e = fripHash.keys();
            while ( e.hasMoreElements() ) {
                String hashKey = (String)e.nextElement();
                BG_TTree classNode = (BG_TTree)fripHash.get(hashKey);
                String longname = (String)classNode.GetDataOfChild("longname", '/');
                // Same rule as the DynaCell block, using the Highline flag.
                Object result = classNode.GetDataOfChild("Highline", '/');
                String stringResult = new String("1");
                if (result != null)
                    stringResult = (String)result;
                if (stringResult.equalsIgnoreCase("1")) {
                    hashValues.put(hashKey, longname);
                }
            }
        }

        // HighlineXM with DynaCell
        if (type.equals("HighlineXM") && isDynacell.booleanValue()) {
            Enumeration  e = fripHash.keys();
            while ( e.hasMoreElements() ) {
                String hashKey = (String)e.nextElement();
                BG_TTree classNode = (BG_TTree)fripHash.get(hashKey);
                String longname = (String)classNode.GetDataOfChild("longname", '/');
                // Same rule, using the DynacellXM flag.
                Object result = classNode.GetDataOfChild("DynacellXM", '/');
                String stringResult = new String("1");
                if (result != null)
                    stringResult = (String)result;
                if (stringResult.equalsIgnoreCase("1")) {
                    hashValues.put(hashKey, longname);
                }
            }
        }

        // Seamless (no DynaCell)
        if (type.equals("Seamless") && !isDynacell.booleanValue()) {
            Enumeration  e = fripHash.keys();
            while ( e.hasMoreElements() ) {
                String hashKey = (String)e.nextElement();
                BG_TTree classNode = (BG_TTree)fripHash.get(hashKey);
                String longname = (String)classNode.GetDataOfChild("longname", '/');
                // Same rule, using the Seamless flag.
                Object result = classNode.GetDataOfChild("Seamless", '/');
                String stringResult = new String("1");
                if (result != null)
                    stringResult = (String)result;
                if (stringResult.equalsIgnoreCase("1")) {
                    hashValues.put(hashKey, longname);
                }
            }
        }
        // If two keys share a long name, the inverse map keeps only the key enumerated last.
        iListM2G = hashValues;
        iListG2M = new Hashtable(iListM2G.size());
        DisabledComboItem[] returnValue = new DisabledComboItem[iListM2G.size()];

        Enumeration  e = iListM2G.keys();
        while ( e.hasMoreElements() ) {
            Object key = e.nextElement();
            Object invertedKey = iListM2G.get(key);
            iListG2M.put(invertedKey, key);
            // Items hold the dot shape key, not its long name.
            DisabledComboItem item = new DisabledComboItem(key) ;
            if ( key.toString().equalsIgnoreCase("job") ) {
                // HighlineXM types always allow the job dotshape
                String checkType = TGC_TScreeningComboBox.getType((String)iOptionsModel.getOption("ScreeningClass"));
                if (null == checkType)
                  checkType = "";
                // HighlineXM screening accepts the job dot shape, so the item is enabled without
                // calling checkDots.
                if ((checkType.equalsIgnoreCase("HighlineXM")) || (checkType.equalsIgnoreCase("DynaCell HighlineXM"))) {
                    item.setEnabled(true);
                }
                else {
                    // When checkDots fails, the non-empty names in iNotSupportedDotshapes are
                    // joined: ["A", "", "B"] gives "A, B, ", and the trailing separator is cut to
                    // leave "A, B".
                    if ( !checkDots() ) {
                        String value = "";
                        for (int i = 0; i < iNotSupportedDotshapes.size(); i++) {
                            String val = (String) iNotSupportedDotshapes.elementAt(i);
                            if (!val.equals(""))
                                value += val + ", ";
                        }
                        value = value.substring(0, value.length() - 2);
                        Object currentDotshape = iOptionsModel.getOption("Dotshape");
                        // The warning appears only when job is the chosen dot shape, but the item
                        // is disabled either way.
                        if (currentDotshape != null && currentDotshape.toString().equalsIgnoreCase("job")) {
                            Msg.warning(this, "tgc.warning.DotshapeWarning", new Object[]{value});
                            // Keeps the second warning below from also firing for the same call.
                            displayWarning = true;
                        }
                        item.setEnabled(false) ;
                    }
                }
            }

            vector.addElement(item);
        }
        // Sorting happens before the copy, so the returned array is in sorted order.
        vector.Sort();
        vector.copyInto(returnValue);
        iDotShapeCellRenderer.setHashtable(iListM2G);


        Object currentDotshape = iOptionsModel.getOption("Dotshape");
        // Only an explicit, non-job dot shape is checked, and only if the job warning was not
        // already shown.
        if (currentDotshape != null && !displayWarning && !currentDotshape.toString().equalsIgnoreCase("job")) {
            boolean foundDotshape = false;
            for (int i=0; i < returnValue.length; i++) { // look through the dotshapes (the values) and check if the option is there
                if ( returnValue[i].toString().equalsIgnoreCase((String)currentDotshape) ) {
                    foundDotshape = true;
                    break;
                }
            }
            if (!foundDotshape) {   // dotshape from option should exist in the values, but not found. Probably an odd option, unknown for this Server
                // The message gets both names upper-cased: the unmatched option, and the first
                // sorted entry or an empty string when the list is empty.
                Msg.warning(this, "tgc.warning.DotshapeWarning2", new Object[]{ currentDotshape.toString().toUpperCase(),
                                                                                (returnValue.length > 0 ? returnValue[0].toString().toUpperCase() : "") });
            }
            return returnValue;
        }

        return returnValue;
    }

    protected TGC_TAbstractFripInfoComboBox createEditorComponent(String aOptionName, TGF_IOptions aOptionsModel) {
        // Only this exact class may use this method. A subclass that does not override it fails
        // here instead of getting an editor of the wrong class.
        if (!this.getClass().equals(TGC_TDotshapeComboBoxExt.class))
            throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName() + ". Please override createEditorComponent() for " + this.getClass().getSimpleName());
        return new TGC_TDotshapeComboBoxExt((TGC_IDotshapeModel)aOptionsModel);
    }
}
