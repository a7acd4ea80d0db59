package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.ArrayList;

import org.jdom.DataConversionException;
import org.jdom.Element;

//
// The WFR_TRouteManager class manages all WFR_TRouteAttributes.
// The attributes are created and added in the constructor.
//
/**
 * Filter manager.
 * @see    WFR_TRouteAttribute
 */
public class WFR_TRouteManager
{
    
        /**
         * Registers the "route" localization database once per class load, before any attribute
         * name is translated.
         */
        static
        {   
            Loc.addDatabase( "route" );
        }
        
    /** The list of all attributes */
    private ArrayList<WFR_TRouteAttribute> mAttributes = new ArrayList<WFR_TRouteAttribute>();
    /** The active attribute */
    private WFR_TRouteAttribute mActiveAttribute;

    /**
     * Constructor
     */
    public WFR_TRouteManager( FS_TProxy pProxy )
    {
        // Create all attributes
        mAttributes.add( new WFR_TRouteJobParamAttribute() );
        // List order is the index order of getAttribute(int). The first entry is the default and
        // the fallback in fromXML.
        mAttributes.add( new WFR_TRouteJobFieldAttribute() );
        mAttributes.add( new WFR_TRouteNbrOfFilesAttribute() );
        mAttributes.add( new WFR_TRouteMilestoneAttribute() );
        // Separators are list entries too, so they count in getAttributeCount and take up indexes.
        mAttributes.add( new WFR_TRouteSeparator() );
        mAttributes.add( new WFR_TRouteFileNameAttribute() );
        mAttributes.add( new WFR_TRouteFileTypeAttribute( pProxy ) );
        mAttributes.add( new WFR_TRouteTemplateTypeAttribute() );
        mAttributes.add( new WFR_TRouteFileSizeAttribute() );
        mAttributes.add( new WFR_TRouteSeparator() );
        mAttributes.add( new WFR_TRouteNbrOfPagesAttribute() );
        mAttributes.add( new WFR_TRoutePageOrientationAttribute() );
        mAttributes.add( new WFR_TRoutePageSizeAttribute() );
        mAttributes.add( new WFR_TRouteNbrOfSeparationsAttribute() );
        mAttributes.add( new WFR_TRouteSeparationNameAttribute() );
        mAttributes.add( new WFR_TRoutePrintingMethodAttribute() );
        mAttributes.add( new WFR_TRouteProcessingStepAttribute() );
        mAttributes.add( new WFR_TRouteLayerNameAttribute() );
        mAttributes.add( new WFR_TRouteSeparator() );
        mAttributes.add( new WFR_TRouteSmartNameAttribute() );
        mAttributes.add( new WFR_TRouteXPathExpressionAttribute() );
        mAttributes.add( new WFR_TRouteXMPXPathExpressionAttribute() );
        mAttributes.add( new WFR_TRouteJsonPathExpressionAttribute() );

        // First attribute is the default one
        mActiveAttribute = mAttributes.get( 0 );
    }

    /**
     * Find an attribute in the list
     * @param pID    attribute identifier
     * @return the found attribute or <B>null</B> if not found
     */
    public WFR_TRouteAttribute getAttribute( String pID )
    {
        for ( WFR_TRouteAttribute anAtt : mAttributes )
        {
            // Linear search where the first match wins. A null ID never matches, so the result is
            // null.
            if ( anAtt.getID().equals( pID ) )
                return( anAtt );
        }
        return( null );
    }

    /**
     * Get attribute at given index in the list
     * @param pIndex index
     */
    public WFR_TRouteAttribute getAttribute( int pIndex )
    {
        // Throws IndexOutOfBoundsException for an index outside 0..getAttributeCount()-1.
        return( mAttributes.get( pIndex ) );
    }

    /**
     * Get number of attributes in list
     */
    public int getAttributeCount()
    {
        return( mAttributes.size() );
    }

    /**
     * Get currently active attribute
     */
    public WFR_TRouteAttribute getActiveAttribute()
    {
        return( mActiveAttribute );
    }

    /**
     * Set currently active attribute
     * @param pAttribute new active sttribute
     */
    public void setActiveAttribute( WFR_TRouteAttribute pAttribute )
    {
        // A null argument or a separator is ignored silently, and the previous active attribute
        // stays.
        if ( pAttribute != null )
        {
            // A "separator" isn't a real attribute
            if ( !pAttribute.getID().equals( "SEP" ) )
                mActiveAttribute = pAttribute;
        }
    }

    /** Write the active attribute to an XML element

    The XML will have the following format
    <p>
    <code><br>&lt;filter class="class name"&gt;</code><br/>
    ...<br/>
    <code>&lt;/filter&gt;</code><br>
    <br/>
   The exact content depends on the active (selected) attribute.

    @param pParent parent element
    @return	the parent element
    */
    public Element toXML( Element pParent )
    {
        // The attribute adds its own filter element to the parent; nothing else is added here.
        mActiveAttribute.toXML( pParent );
        return( pParent );
    }

    /** Initialize this object with the data from an xml element.
    The xml element is that created with <A href="#toXML(org.jdom.Element)">toXML</a>.

    @param pElement xml element
    @exception DataConversionException
     */
    public void fromXML( Element pElement )
        throws DataConversionException
    {
        Element aField = pElement.getChild( "filter" );
        // Without a filter element, the active attribute and its content are left as they were.
        if ( aField != null )
        {
            String aID = aField.getAttribute( "class" ).getValue();
            // Reset first, so an unknown class leaves the first attribute active, and its content
            // is not read.
            mActiveAttribute = mAttributes.get( 0 );
            for ( int i = 0; i < mAttributes.size(); i++ )
            {
                if ( mAttributes.get( i ) != null &&
                        mAttributes.get( i ).getID().equals( aID ) )
                {
                    // The whole parent element is passed on, and the attribute looks up the filter
                    // child itself.
                    mActiveAttribute = mAttributes.get( i );
                    break;
                }
            }

            // Read content into currently selected attribute
            if ( mActiveAttribute.getID().equals( aID ) )
                mActiveAttribute.fromXML( pElement );
        }
    }


}
