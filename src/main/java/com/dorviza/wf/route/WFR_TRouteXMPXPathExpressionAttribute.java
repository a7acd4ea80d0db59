package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

/**
 * This class represents a rule attribute that uses xpath expressions to find values in xmp data.
 *
 */
public class WFR_TRouteXMPXPathExpressionAttribute extends WFR_TRoutePathExpressionAttribute {
    /**
     * Value lookup is inherited from WFR_TRoutePathExpressionAttribute; only the ID and the
     * display name are defined here.
     */
    public WFR_TRouteXMPXPathExpressionAttribute() {
        this.initAfterConstruction();
    }

    @Override
    public String getID() {
        return "BS_TXMPXPathExpressionRouter";
    }

    @Override
    public String getName() {
        return Loc.translate("route.att.xmpxpathexpression");
    }


}
