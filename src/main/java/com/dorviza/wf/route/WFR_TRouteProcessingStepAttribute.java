/*
 * Supplies the processing-step routing attribute. Its rules are processing-step rules that offer
 * the steps from layer utilities as raw and localized value lists.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLayerUtilities;

import java.util.Arrays;
import java.util.Vector;

public class WFR_TRouteProcessingStepAttribute extends WFR_TRouteAttribute
{
    public WFR_TRouteProcessingStepAttribute( )
    {
        initAfterConstruction();
    }
    
    // Case sensitivity is taken from the first rule if it is a string rule
    public boolean getCaseSensitiveCompare()
    {   if( getRulesCount() > 0 && getRule( 0 ) instanceof WFR_TRouteStringRule )
        {   return( ((WFR_TRouteStringRule)getRule( 0 )).getCaseSensitive() );
        }
        // False when there are no rules or when the first rule is not a string rule.
        return( false );
    }
    
    public void setCaseSensitiveCompare( boolean pCase )
    {   
        for( int i = 0; i < getRulesCount(); i++ )
        {   WFR_TRouteRule aRule =  getRule( i );
        
            if( aRule instanceof WFR_TRouteStringRule )
            {   ((WFR_TRouteStringRule)aRule).setCaseSensitive( pCase );
            }
        }
    }
    
    @Override
    public String getID()
    {   return("BS_TProcessingStepRouter");
    }

    // Return name of this attribute
    @Override
    public String getName()
    {   return(Loc.translate("route.att.processingstep"));
    }
    
    @Override
    public WFR_TRouteRule getNewRule()
    {   
        WFR_TRouteProcessingStepRule rule = new WFR_TRouteProcessingStepRule( this );
        // The raw steps are wrapped in a new Vector for setValuesList, while the localized steps
        // are passed as returned.
        rule.setValuesList( new Vector<String>( Arrays.asList(TGC_TLayerUtilities.getProcessingSteps()) ) );
        rule.setLocalizedValuesList( TGC_TLayerUtilities.getLocalizedProcessingSteps() );
        
        // A new rule inherits case sensitivity from the first existing rule when that rule is a
        // string-list rule, so rules added later follow the current setting.
        if( getRulesCount() > 0 && getRule( 0 ) instanceof WFR_TRouteStringListRule )
        {   rule.setCaseSensitive( ((WFR_TRouteStringListRule)getRule( 0 )).getCaseSensitive() );
        }
        
        return( rule );
    }
}
