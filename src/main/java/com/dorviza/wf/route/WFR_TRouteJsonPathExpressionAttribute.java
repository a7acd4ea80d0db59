/*
 * Provides the JSON path expression variant of the path expression routing attribute, with a fixed
 * identifier and a localized name; rule creation and XML handling are inherited.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

public class WFR_TRouteJsonPathExpressionAttribute extends WFR_TRoutePathExpressionAttribute
{
    public WFR_TRouteJsonPathExpressionAttribute( )
    {   
        initAfterConstruction();
    }

    @Override
    public String getID()
    {       return("BS_TJsonPathExpressionRouter");
    }
    
    // Return name of this attribute
    @Override
    public String getName()
    {   return(Loc.translate("route.att.jsonpathexpression"));
    }
}
