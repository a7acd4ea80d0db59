package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

/**
 * This class represents a rule attribute that uses xpath expressions to find values.
 *
 */
public class WFR_TRouteXPathExpressionAttribute extends WFR_TRoutePathExpressionAttribute {
    /**
     * Value lookup is inherited from WFR_TRoutePathExpressionAttribute; this class only supplies
     * its ID and display name.
     */
    public WFR_TRouteXPathExpressionAttribute() {
        this.initAfterConstruction();
    }

    @Override
    public String getID() {
        return "BS_TXPathExpressionRouter";
    }

    @Override
    public String getName() {
        return Loc.translate("route.att.xpathexpression");
    }


}
