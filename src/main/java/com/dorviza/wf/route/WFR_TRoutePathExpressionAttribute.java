package com.dorviza.wf.route;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 *  Abstract base class for path expression attributes
 *
 */

abstract public class WFR_TRoutePathExpressionAttribute extends WFR_TRouteAttribute

{
    /**
     * Child element names inside the filter element. toXML and fromXML must agree on them.
     */
    private static final String     sPathExpression = "pathexpression";
    private static final String     sTreatNumeric = "treatnumeric";
    private              String     iPathExpression;
    private              boolean    iTreatAsNumeric = false;
    
    protected WFR_TRoutePathExpressionAttribute()
    {   
    }

    // Case sensitivity is taken from the first rule if it is a string rule
    public boolean getCaseSensitiveCompare()
    {   if( getRulesCount() > 0 && getRule( 0 ) instanceof WFR_TRouteStringRule )
        {   return( ((WFR_TRouteStringRule)getRule( 0 )).getCaseSensitive() );
        }
        // No rules, or a first rule that is numeric, counts as case-insensitive.
        return( false );
    }
    
    /**
     * Numeric rules have no case setting and are skipped.
     */
    public void setCaseSensitiveCompare( boolean pCase )
    {   
        for( int i = 0; i < getRulesCount(); i++ )
        {   WFR_TRouteRule aRule =  getRule( i );
        
            if( aRule instanceof WFR_TRouteStringRule )
            {   ((WFR_TRouteStringRule)aRule).setCaseSensitive( pCase );
            }
        }
    }
    
    public String getPathExpression()
    {  return( iPathExpression );
    }
    
    public void setPathExpression( String pPathExpression )
    {   iPathExpression = pPathExpression;
    }
    
    public boolean treatAsNumeric()
    {   return( iTreatAsNumeric );
    }
    
    /**
     * Setting the same value is a no-op that keeps the existing rules.
     */
    public void setTreatAsNumeric( boolean pVal )
    {   if( pVal != iTreatAsNumeric )
        {    iTreatAsNumeric = pVal;
            // Clear all output and rules
            mOutputs.clear();
            // Existing rules are of the other type, so all rules and outputs are dropped and
            // defaults are rebuilt.
            mRules.clear();

            initAfterConstruction();
        }
    }
    
    @Override
    public WFR_TRouteRule getNewRule()
    {
        // The rule type follows iTreatAsNumeric at the moment the rule is created.
        if( iTreatAsNumeric )
        {    return( new WFR_TRouteNumericRule( this ) );
        }
        else
        {   WFR_TRouteStringRule aRule = new WFR_TRouteStringRule( this );
            // Preserve current setting of casesensitive if previous rule was string rule
            if( getRulesCount() > 0 && getRule( 0 ) instanceof WFR_TRouteStringRule )
            {   aRule.setCaseSensitive( ((WFR_TRouteStringRule)getRule( 0 )).getCaseSensitive() );
            }
            return( aRule );
        }
    }
    
    /** Create an XML element for this object

    The XML will have the following format
    <p>
    <code><br>&lt;filter class="class name"&gt;</code><br/>
    ...<br/>
    <code>&lt;/filter&gt;</code><br>
    <br/>
    <p>

    @param pParent parent element
    @return	the element created by the base class
    */
    @Override
    public Element toXML( Element pParent )
    {   Element aFilter = super.toXML( pParent );

        Element aNode = new Element( sPathExpression );
        aNode.setText( iPathExpression );
        aFilter.addContent( aNode );
        aNode = new Element( sTreatNumeric );
        // Written in upper case because fromXML accepts only the exact text "TRUE".
        aNode.setText( iTreatAsNumeric ? "TRUE" : "FALSE" );
        aFilter.addContent( aNode );

        return( aFilter );
    }

    /** Initialize this object with the data from an xml element.
    The XML element is that created with <A href="#toXML(org.jdom.Element)">
    toXML</a>.

    @param pElement xml element
    @exception DataConversionException
     */
    @Override
    public void fromXML(  Element pElement )
        throws DataConversionException
    {   Element aField, aFilter;
        
        // Field must be set before base class fromXML is called
        // because the new rules must know whether they are
        // normal or numbers
        iTreatAsNumeric = false;
        aFilter = pElement.getChild( "filter" );
        if ( aFilter != null )
        {   aField = aFilter.getChild( sTreatNumeric );
            // The comparison is exact and case-sensitive, so "true" or a missing element reads as
            // not numeric.
            if( aField != null && aField.getText().equals( "TRUE" ) )
            {   iTreatAsNumeric = true;
            }
        }
        
        super.fromXML( pElement );
        // Cleared so that a missing element gives null instead of the value from before.
        iPathExpression = null;

        if ( aFilter != null )
        {   aField = aFilter.getChild( sPathExpression );
            if ( aField != null )
            {   iPathExpression = aField.getText();
            }
        }
    }

}
