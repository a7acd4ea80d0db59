/*
 * Extends the JDF step options with keep-away mark-set and template settings, and turns on change
 * events for a set of layout options. It derives the Origin option whenever TemplateFormat is set
 * and sends every launch through grouped launching.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;

public class XMLSTEP_TOptionsModel extends JDFSTEP_TOptionsModel {

    @Override
    public void registerOptions() {
        super.registerOptions();

        registerOption("KeepAwayMarkSet", Boolean.FALSE);
        registerOption("MarkSetKeepAwayDistance", 5.0d);
        registerOption("SRMarkSetAtBack", Boolean.FALSE);

        registerOption("TemplateFormat", new BG_TUInt32(0L));
        registerOption("Die", "");
        
        // Runs after the parent's registration, so this FitPlate value overrides any value the
        // parent gave it.
        setOption("FitPlate", Boolean.FALSE);
    }
    
    
    @Override
    public void setFireEvents() {
    	// The parent's event flags are set first; the calls below add to them.
    	super.setFireEvents();
        setFireEvent("KeepAwayMarkSet", true);
        setFireEvent("SRMarkSetAtBack", true);
        setFireEvent("SheetSizeFromTemplate", true);
        setFireEvent("SequenceFromTemplate", true);
        setFireEvent("SequenceStartPosition", true);
        setFireEvent("SequenceDirection", true);
        setFireEvent("SRAddMarks", true);
        setFireEvent("CADFile", true);
        setFireEvent("Format", true);
        setFireEvent("TemplateFormat",true);
    }


    @Override
    public Object setOption(String name, Object value) {
        if (name.equals("TemplateFormat")) {
            // The value must be a BG_TUInt32. 0 maps Origin to "BL" and any other number (e.g. 1)
            // to "TL". Origin is set before TemplateFormat itself is stored.
            int origin = ((BG_TUInt32) value).intValue();
            setOption("Origin", (origin == 0) ? new String("BL") : new String("TL"));
        }
        return super.setOption(name, value);
    }


    @Override
    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] theInfo, AT_TTicket groupTicket, TGFS_ITaskLaunchOptionsModel model) {
        return GroupedLaunching(theInfo, groupTicket, model);
    }

}
