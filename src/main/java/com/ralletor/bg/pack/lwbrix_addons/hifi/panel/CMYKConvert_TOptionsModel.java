package com.ralletor.bg.pack.lwbrix_addons.hifi.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

// TOptionsModel class for CMYKConvert lib. Manages the option data stored
// in the ticket and the events fired when writing into it.
public class CMYKConvert_TOptionsModel extends TGF_TAbstractOptionsModel {
    public Hashtable iOptions = null;
    // specifies if we should fire an event in case we write into the ticket
    private boolean iFireEventsEnabled = false;


    // prints the table with all option data
    public void print() {
        try {
            Hashtable options = this.getOptions();
            System.out.println(options);
        } catch (Exception e) {
            System.out.println("CMYKConvert_TOptionsModel print() failed");
        }
    }


    public void launch() {

    }

    public void update() {
        try {
            iOptions = getOptions();
            if (iOptions == null) {
                System.out.println("CMYKConvert_TOptionsModel: an error occurred while loading ticket");
                return;
            }

            iFireEventsEnabled = false;
            // Values already in the ticket win, so these defaults only fill keys that are missing.
            registerOption("UseSourceProfileFromFile", false);
            registerOption("SourceProfile", new String("crom_offs"));
            registerOption("DestinationProfile", new String("crom_offs"));
            registerOption("RenderIntent", -1);
            registerOption("ConvertObjects", new BG_TUInt32(3L));
            registerOption("ConvertBlack", new BG_TUInt32(2L));
            registerOption("KeepRegistrationColor", true);

            registerOption("UseLinkProfile", false);
            // no link profile by default
            registerOption("ProcessLink", new String(""));

            registerOption("Flatten", false);
            // Until this point is reached, setOption writes fire no events, including when
            // update() returned early because no ticket was loaded.
            iFireEventsEnabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Writes the passed value into the table.
    // BEWARE: if the table already contains a value, it will not be overwritten.
    private void registerOption(String aKey, Object aObj) {
        // empty data sets are ignored
        if (aKey == null || aObj == null || iOptions == null)
            return;

        // Only options that don't exist yet are stored
        if (!iOptions.containsKey(aKey))
            iOptions.put(aKey, aObj);
    }


    // return value for given key
    public Object getOption(String aKey) {
        if (iOptions == null) {
            return null;
        }

        return iOptions.get(aKey);
    }

    // set value for given key in the table.
    // It can only be written, when OptionsModel is available (= Ticket is available).
    // A null value is stored as BG_TAnyNull.
    public Object setOption(String aKey, Object aObj) {
        // Without a ticket the write is dropped and null is returned, the same as for a new key.
        if (iOptions == null || aKey == null) {
            return null;
        }

        Object lOldObj = null;

        // Hashtable rejects null values, so a null is stored as the BG_TAnyNull marker, while the
        // event below still reports the raw null as the new value.
        if (aObj == null)
            lOldObj = iOptions.put(aKey, BG_TAnyNull.sInstance);
        else
            lOldObj = iOptions.put(aKey, aObj);

        if (iFireEventsEnabled) {
            // The old value is null when the key was new, and BG_TAnyNull when a null had been
            // stored before.
            this.firePropertyChange(aKey, lOldObj, aObj);
        }

        return lOldObj;
    }
}
