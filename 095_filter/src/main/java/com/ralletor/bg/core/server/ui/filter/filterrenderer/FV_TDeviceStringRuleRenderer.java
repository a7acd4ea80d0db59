/*
 * Feeds a string rule renderer with the device names to pick from, plus its icon, prompt and
 * column label. The base renderer receives a private provider at construction and asks it for
 * these values; the static block registers the "filter" localization database so the keys below
 * resolve.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TDeviceModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;

import javax.swing.Icon;

public class FV_TDeviceStringRuleRenderer extends BG_TStringRuleRenderer
{
    public FV_TDeviceStringRuleRenderer()
    {
        super(new DeviceStringProvider());
    }

    private static class DeviceStringProvider implements BG_IStringProvider
    {
        public Icon getIcon() { return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"); }
        public String getMessage() { return Loc.translate("filter.label.SELECT_ONE_ORE_MORE_DEVICES"); }
        public String getAttributeName() { return Loc.translate("filter.column.DEVICE"); }

        public String[] getStrings()
        {
            FV_TDeviceModel oModel = new FV_TDeviceModel();
            // A new model is built on each call, and the cast needs an array whose runtime type is
            // String[].
            Object[] oResult = (Object[])oModel.GetSelectionData();
            return (String[])oResult;
        }
    }
    static
    {
        Loc.addDatabase("filter");
    }
}
