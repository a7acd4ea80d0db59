/*
 * Holds the color conversion ticket options in a Hashtable taken from the inherited getOptions().
 * update() loads that table and seeds defaults for the color strategy, technical-ink hiding and
 * images-or-linework scope, with change events switched off while it does so. Afterwards
 * setOption() writes values and notifies property-change listeners, and getOption() reads them.
 * Both return null until update() has loaded a non-null table.
 */
package com.ralletor.bg.pack.lwbrix_addons.convertcolor.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

//============================================================================================================================================================================//
public class ConvertColor_TOptionsModel extends TGF_TAbstractOptionsModel {
    public ConvertColor_TOptionsModel() {
        super();
    }

    public void print() {

        try {
            Hashtable aOptionCopy = (Hashtable)(this.getOptions());
            System.out.println(aOptionCopy);
        }

        catch (Exception e) {
            System.out.println("ConvertColor_TOptionsModel print() failed");
        }
    }

    public void update() {
        try {
            // Replaces any earlier table reference; until this runs with a non-null result,
            // getOption and setOption return null.
            iOptions = getOptions();

            if (iOptions != null) {
                // Seeding runs with events off, so listeners are not told about defaults for
                // values the ticket lacked. Events turn on only after a successful load.
                iFireEventsEnabled = false;

                registerOption("ColorStrategy", new java.lang.String(""));
                registerOption("HideTechnicalInks", new BG_TUInt32(0));
                registerOption(ConvertColor_TOptionsPanel.sTicketOptionNameImagesOrLinework,
                               new java.lang.String(ConvertColor_TOptionsPanel.sTicketValueImagesAndLinework));
                iFireEventsEnabled = true;
            } else {
                System.out.println("ConvertColor_TOptionsModel: an error occurred while loading ticket");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void launch() {
    }

    private void registerOption(String aName, Object aValue) {
        if (aName == null || aValue == null || iOptions == null)
            return;

        // Keeps any value already in the ticket, so calling update() again never resets a user's
        // choice; only a missing key gets the default.
        if (!iOptions.containsKey(aName))
            iOptions.put(aName, aValue);
    }
//========================================

    public Object getOption(String aName) {
        if (iOptions == null)
            return null;

        return iOptions.get(aName);
    }

    //========================================

    public Object setOption(String aName, Object aNewValue) {
        if (iOptions == null || aName == null)
            return null; //no options loaded or no name specified

        Object aOldValue = null;

        // A null value is stored as the BG_TAnyNull placeholder because Hashtable rejects null
        // values, but listeners still receive the raw null as the new value.
        if (aNewValue == null)
            aOldValue = iOptions.put(aName,BG_TAnyNull.sInstance);
        else
            aOldValue = iOptions.put(aName,aNewValue);

        //fire an event unless firing is disabled
        if(iFireEventsEnabled)
            firePropertyChange(aName, aOldValue, aNewValue);

        // The previous entry, or null if the key was absent.
        return aOldValue;
     }

    public Hashtable iOptions = null;
    private boolean iFireEventsEnabled = false;

}
