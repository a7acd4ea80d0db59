/*
 * Defines a fixed-ID, localized attribute whose allowed values are "None", "Report" and "VDP", and
 * creates enum rules for it with the key prefix "route.template." and default "None".
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.ArrayList;

/**
 * This attribute represents the type of template associated with a template file: None, Report or VDP.
 *
 */
public class WFR_TRouteTemplateTypeAttribute extends WFR_TRouteAttribute {
    private static ArrayList<String> sTemplateTypes = null;

    public WFR_TRouteTemplateTypeAttribute() {
        this.initAfterConstruction();
    }

    @Override
    public String getID() {
        return "BS_TTemplateTypeRouter";
    }

    @Override
    public String getName() {
        return Loc.translate("route.att.templatetype");
    }

    @Override
    protected ArrayList<String> getEnums() {
        // The list is built on the first call and kept in a static field, so every instance gets
        // the same list object, and changing it affects all of them.
        if (sTemplateTypes == null) {
            sTemplateTypes = new ArrayList<String>(2);
            sTemplateTypes.add("None");
            sTemplateTypes.add("Report");
            sTemplateTypes.add("VDP");
        }

        return sTemplateTypes;
    }

    @Override
    public WFR_TRouteRule getNewRule() {
        return new WFR_TRouteEnumRule(this, "route.template.", "None");
    }


}
