/*
 * Supplies the printing-method routing attribute, whose rules choose from a list of method values
 * shown with localized labels. The static helpers build two parallel lists, stored values and
 * display names. Each list holds the fixed standard entries followed by any custom methods from
 * the registered printing-methods monitor. getNewRule fills a new string-list rule with both
 * lists.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.siteprefs.printingmethods.AE_TPrintingMethodsMonitor;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.util.Arrays;
import java.util.Vector;

public class WFR_TRoutePrintingMethodAttribute extends WFR_TRouteAttribute
{   	static public String[] getStandardPDFplusPrintingMethodValues()
	{
		// Entry i here pairs with key i of getStandardPrintingMethodsForLocalization. Both arrays
		// hold ten entries, and the empty last value pairs with the unknown key.
		String[] pdfPlusValues = new String[] { "OffsetLithography",
				"Rotogravure", 
                "Flexography",
                "LetterPress",
                "ScreenPrinting",
                "InkJet",
                "Electrophotography",
                "ThermalTransfer",
                "ElectroInk", 
				""};

		return( pdfPlusValues );
	}
	
    static public String[] getStandardPrintingMethodsForLocalization()
    {
    	String[] pdfPlusValues = new String[] { 
    		"offset",
    		"gravure",
    		"flexo",
	        "letterpress",
	        "screen",
	        "inkjet",
	        "toner",
	        "thermaltransfer",
	        "electroink", 
			"unknown"
    	};
    	
    	return( pdfPlusValues );		
    }    

    static public Vector<String> getPrintingMethods() throws Exception
    {
    	Vector<String> methods = new Vector<String>();
    	methods.addAll( Arrays.asList(getStandardPDFplusPrintingMethodValues()) );
        // Custom methods are appended only when a monitor instance is registered; otherwise the
        // list holds just the ten standard values.
        AE_TPrintingMethodsMonitor monitor = AE_TPrintingMethodsMonitor.getRegisteredInstance( BG_TResourceContainer.getInstance() );
        if( monitor != null )
            methods.addAll( Arrays.asList( monitor.getCustomPrintingMethods() ) ); 
    	
    	return( methods );		
    }
    
    static public String[] getLocalizedPrintingMethods() throws Exception
    {   
    	Vector<String> methods = new Vector<String>();
    	String[] standardValsLocalizationKeys = getStandardPrintingMethodsForLocalization();
    	for( int i = 0; i < standardValsLocalizationKeys.length; i++ )
    	{
    		// Keys become tgc.printingmethod.offset and so on, so the translated labels line up
    		// with the standard values by index.
    		methods.add( Loc.translate( "tgc.printingmethod." + standardValsLocalizationKeys[i] ) );
    	}
        
        AE_TPrintingMethodsMonitor monitor = AE_TPrintingMethodsMonitor.getRegisteredInstance( BG_TResourceContainer.getInstance() );
        // Custom methods are added untranslated, in the order the monitor returns them, so both
        // lists stay index-aligned when both calls see the same custom methods.
        if( monitor != null )
            methods.addAll( Arrays.asList( monitor.getCustomPrintingMethods() ) );

        String[] methodStrings = new String[methods.size()];
        return( methods.toArray( methodStrings ) );
    }
    
    public WFR_TRoutePrintingMethodAttribute( )
    {
        initAfterConstruction();
    }
    
    // Case sensitivity is taken from the first rule if it is a string rule
    public boolean getCaseSensitiveCompare()
    {   if( getRulesCount() > 0 && getRule( 0 ) instanceof WFR_TRouteStringRule )
        {   return( ((WFR_TRouteStringRule)getRule( 0 )).getCaseSensitive() );
        }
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
    {   return("BS_TPrintingMethodRouter");
    }

    // Return name of this attribute
    @Override
    public String getName()
    {   return(Loc.translate("route.att.printingmethod"));
    }
    
    /**
     * Any exception while collecting the methods is only printed, and the rule is still returned
     * without its value lists.
     */
    @Override
    public WFR_TRouteRule getNewRule()
    {   WFR_TRouteStringListRule aRule;
        
        aRule = new WFR_TRouteStringListRule( this );
        try
        {   Vector<String> allMethods = getPrintingMethods();
        	String[] localizedMethods = getLocalizedPrintingMethods();
        	aRule.setValuesList( allMethods );
            aRule.setLocalizedValuesList( localizedMethods );
        } catch( Exception ex )
        {   ex.printStackTrace();
        }
        
        // A new rule takes its case sensitivity from the first existing rule when that rule is a
        // string-list rule.
        if( getRulesCount() > 0 && getRule( 0 ) instanceof WFR_TRouteStringListRule )
        {   aRule.setCaseSensitive( ((WFR_TRouteStringListRule)getRule( 0 )).getCaseSensitive() );
        }
        return( aRule );
    }
    
}
