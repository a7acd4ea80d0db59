/*
 * Matches processing steps, each made of a group and a type, against one rule value. valueComplies
 * walks a Vector of steps and combines the per-step results of singleValueComplies according to
 * the any, all or none selector. Substring and prefix operators test the combined "group - type"
 * text, and the regular-expression operators test the whole combined text. Equality tests the
 * group or the type alone.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.ui.tgc.TGC_TLayerUtilities;
import com.dorviza.wf.srv.plugin.bs.routing.BS_TProcessingStepRouter;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteProcessingStepRule extends WFR_TRouteStringListRule
{
    public WFR_TRouteProcessingStepRule( WFR_TRouteAttribute pAttribute )
    {
        super( pAttribute );
    }
    
    /** Create an XML element for this object

    @param pParent not used
    @return	the element as completed by the base class
    */
    @Override
    public Element toXML( Element pParent )
    {
        // Create element
        Element aResult = super.toXML( new Element( "processingsteprule" ) );
        // pParent is ignored; a fresh processingsteprule element is handed to the base class to
        // fill, and its result is returned.
        return( aResult );
    }

    /** Initialize this object with the data from an xml element

    @param pElement xml element
    @exception DataConversionException
     */
    @Override
    public void fromXML( Element pElement )
    throws DataConversionException
    {
        super.fromXML( pElement );
    }


    /**
     * Nulls count as empty. Group "G" with type "T" gives "G - T", a group alone gives "G", and
     * both empty give an empty string.
     */
    private String getSingleStringFromProcStep( BS_TProcessingStepRouter.ProcessingStep pProcessingStep )
    {
        String group = pProcessingStep.group;
        if( group == null )
            group = "";
        
        String type = pProcessingStep.type;
        if( type == null )
            type = "";
        
        if( group.isEmpty() )
            return( type );
        else if( type.isEmpty() )
            return( group );
        else
            return( group + " - " + type );
    }
    
    private boolean isStandardGroup( String value )
    {
        // Exact, case-sensitive comparison against the groups known to layer utilities.
        String[] standardGroups = TGC_TLayerUtilities.getProcessingStepGroups();
        for( String standardGroup : standardGroups )
        {
            if( standardGroup.equals( value ) )
                return( true );
        }
        
        return( false );
    }
    
    /** Retrieve if the property of complies to this rule

    @param pObject property value
    @return true if it complies, false otherwise
     */
    protected boolean singleValueComplies( Object pObject )
    {   BS_TProcessingStepRouter.ProcessingStep  aProperty = null;
        boolean     bValueOk;
        
        // A null step never complies with any operator, so under NONE it cannot cause an early
        // false.
        if( pObject == null )
        {   return( false );
        }

        // Check property type
        try
        {    aProperty = (BS_TProcessingStepRouter.ProcessingStep)pObject;
        }
        catch( ClassCastException e )
        {   return( false );
        }

        String val = mValue;
        String proc = getSingleStringFromProcStep( aProperty );
        String procGroup = aProperty.group;
        String procType = aProperty.type;
        // Without case sensitivity, only the contains, does-not-contain, begins-with and ends-with
        // tests upper-case both sides. Equality always compares exactly, and the match operators
        // pass case-insensitive flags instead.
        if (!mIsCaseSensitive )
        {   switch( mOperator )
            {   case RS_IS_EMPTY:
                case RS_IS_EQUAL:
                case RS_IS_NOT_EQUAL:
                case RS_MATCHES:
                case RS_DOES_NOT_MATCH:
                        break;
                default:
                    val = val.toUpperCase();
                    proc = proc.toUpperCase();
            }
        }
        switch( mOperator )
        {   case RS_IS_EMPTY:
                return( proc.isEmpty() );
            case RS_CONTAINS:
                return( proc.indexOf( val ) >= 0 );
                
            case RS_DOES_NOT_CONTAIN:
                return( proc.indexOf( val ) < 0 );
                
            case RS_BEGINS_WITH:
                return( proc.startsWith( val ) );

            case RS_ENDS_WITH:
                return( proc.endsWith( val ) );
                
            case RS_IS_EQUAL:
                // A value that names a standard group is compared with the step's group, and any
                // other value with its type. For a step with group "G" and type "T", the value "T"
                // is equal unless "T" is also a standard group name.
                if (isStandardGroup( val ))
                    bValueOk = procGroup != null && procGroup.equals( val );
                else
                    bValueOk  = procType != null && procType.equals( val );
                
                return( bValueOk );

            case RS_IS_NOT_EQUAL:
                if (isStandardGroup( val ))
                    bValueOk = procGroup != null && procGroup.equals( val );
                else
                    bValueOk  = procType != null && procType.equals( val );
                
                // Not-equal is the exact inverse of the equality test, so a step with a null type
                // is not equal to any value that is not a group.
                return( !bValueOk );
                
            case RS_MATCHES:
                // The value is compiled as a regular expression and must match the whole combined
                // text, not just part of it.
                Pattern  aPattern = Pattern.compile( val,
                                    (mIsCaseSensitive ? 0 : Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE) );
                Matcher aMatcher = aPattern.matcher( proc );
                return( aMatcher.matches() );

            case RS_DOES_NOT_MATCH:
                aPattern = Pattern.compile( val,
                                            (mIsCaseSensitive ? 0 : Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE) );
                aMatcher = aPattern.matcher( proc );
                return( aMatcher.matches() == false );
        }
        return( false );
    }
    
    
    /** Retrieve if the property of the info complies to this rule
    @param pObject property info (Vector of ProcessingStep)
    @return true if it complies, false otherwise
     */
    @Override
    public boolean valueComplies( Object pObject )
    {   Vector<BS_TProcessingStepRouter.ProcessingStep>  aProperties = null;

        // Check property type
        try
        {    aProperties = (Vector<BS_TProcessingStepRouter.ProcessingStep>)pObject;
        }
        catch( ClassCastException e )
        {   e.printStackTrace(  );
            // An argument that is not a Vector yields false after its stack trace is printed.
            return( false );
        }

        // ANY returns true at the first matching step, ALL returns false at the first step that
        // does not match, and NONE returns false at the first match.
        for( BS_TProcessingStepRouter.ProcessingStep aProperty : aProperties )
        {
            if ( singleValueComplies( aProperty ) )
            {   if( mSelector == Selectors.RS_NONE )
                {   return( false );
                }
                if( mSelector == Selectors.RS_ANY )
                {   return( true );
                }
            }
            else
            {   if( mSelector == Selectors.RS_ALL )
                {   return( false );
                }
            }
        }
        
        // No early decision: ANY found no match, ALL and NONE hold
        if( mSelector == Selectors.RS_ANY )
        {   return( false );
        }
        // With an empty Vector no step is tested, so ANY gives false and ALL and NONE give true.
        return( true );
    }
}
