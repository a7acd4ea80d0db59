/*
 * Tests a width and height pair against two stored dimensions with one of six comparison
 * operators, and accepts either orientation of the pair, so a rule of 210 x 297 also matches 297 x
 * 210. The operator and values come from the setters or from fromXML, are written by toXML and are
 * shown as a label by getDefaultOutputName. valueComplies does the check: ordered operators widen
 * or narrow each bound by iPrecision, while equality uses a fixed 0.1 tolerance.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.text.DecimalFormat;
import java.util.Vector;

import org.jdom.DataConversionException;
import org.jdom.Element;

//	Allowed properties: two Values (dimension), comparison Operator

public class WFR_TRouteDimensionRule extends WFR_TRouteRule
{
    /**
     * Read from the route.dim.precision system property in hundred-thousandths and evaluated once
     * per instance, so the default 5000 gives 5000 / 100000.0 = 0.05.
     */
    private         double          sPrecision      = ((double)Integer.getInteger("route.dim.precision", 5000)) / 100000.0; 
    public          enum Operators {RN_EQUAL, RN_LESS_OR_EQUAL, RN_LESS, RN_GREATER_OR_EQUAL, RN_GREATER, RN_NOT_EQUAL}
    
    private         Operators       mOperator = Operators.RN_EQUAL;
    private         double          mValue1 = 0;
    private         double          mValue2 = 0;
    /**
     * Starts from sPrecision and changes only through setPrecision; neither toXML nor fromXML
     * carries it.
     */
    private         double          iPrecision = sPrecision;

    public WFR_TRouteDimensionRule( WFR_TRouteAttribute pAttribute )
    {
        super( pAttribute );
        // Java runs the field initializers above once the superclass constructor returns, so this
        // call already sees the default operator, values and precision.
        initAfterConstruction();
    }

    public void setOperator( Operators pOperator )
    {   mOperator = pOperator;
    }
   
    public Operators getOperator()
    {   return mOperator;
    }
   
    public void setValue1( double pValue )
    {   mValue1 = pValue;
    }
   
    public double getValue1()
    {   return mValue1;
    }
     
    public void setValue2( double pValue )
    {   mValue2 = pValue;
    }
   
    public double getValue2()
    {   return mValue2;
    }
     
    public void setPrecision( double pVal )
    {   iPrecision = pVal;
    }
    
    /**
     * Builds labels such as "<= 210 x 297". Only the not-equal pattern goes through Loc.translate,
     * and the final return is reached only if no case returns.
     */
    @Override
    public String getDefaultOutputName()
    {   switch( mOperator )
        { case RN_EQUAL:            return String.format( "%s x %s", formatNumber( mValue1 ), formatNumber( mValue2 ) );
          case RN_LESS_OR_EQUAL:    return String.format( "<= %s x %s", formatNumber( mValue1 ), formatNumber( mValue2 ) );
          case RN_LESS:             return String.format( "< %s x %s", formatNumber( mValue1 ), formatNumber( mValue2 ) );
          case RN_GREATER_OR_EQUAL: return String.format( ">= %s x %s", formatNumber( mValue1 ), formatNumber( mValue2 ) );
          case RN_GREATER:          return String.format( "> %s x %s", formatNumber( mValue1 ), formatNumber( mValue2 ) );
          case RN_NOT_EQUAL:        return String.format( Loc.translate( "<> %s x %s" ), formatNumber( mValue1 ), formatNumber( mValue2 ) );
        }
        return(super.getDefaultOutputName());
    }
    
    /** Create an XML element for this object

    @param pParent not used
    @return	the element as completed by the base class
    */
    @Override
    public Element toXML( Element pParent )
    {
        // Create element
        Element aResult = new Element( "dimensionrule" );

        // Operator
        Element aOperator = new Element( "op" );
        // Stored by enum constant name so that fromXML can restore it with Operators.valueOf.
        aOperator.setText( mOperator.name() );
        aResult.addContent( aOperator );
        
        // Values
        Element aNode;
        aNode = new Element( "value_1" );
        aNode.setText( Double.toString( mValue1 ) );
        aResult.addContent( aNode );
        aNode = new Element( "value_2" );
        aNode.setText( Double.toString( mValue2 ) );
        aResult.addContent( aNode );

        // Let the base class complete the element
        return( super.toXML( aResult ) );
    }

    /** Initialize this object with the data from an xml element

    @param pElement xml element
    @exception DataConversionException
     */
    @Override
    public void fromXML( Element pElement )
    throws DataConversionException
    {
        // Read base class data
        super.fromXML( pElement );

        // Operator (default : EQUAL)
        mOperator = Operators.RN_EQUAL;
        Element aNode = pElement.getChild( "op" );
        if( aNode != null )
        {   // Get operator name
            // valueOf needs the exact constant name, such as RN_LESS, and throws
            // IllegalArgumentException for any other text.
            mOperator = Operators.valueOf( aNode.getTextNormalize() );
        }
        
        // Value1;
        mValue1 = 0;
        aNode = pElement.getChild( "value_1" );
        if( aNode != null )
        {   mValue1 = Double.parseDouble( aNode.getText() );
        }
        // A missing value_2 copies value_1, so a rule stored with only value_1 = 100 reads back as
        // 100 x 100.
        mValue2 = mValue1;
        aNode = pElement.getChild( "value_2" );
        if( aNode != null )
        {   mValue2 = Double.parseDouble( aNode.getText() );
        }
    }

     /** Retrieve if the property of the object complies to this rule
     @param pObject property value (Vector of two Doubles)
     @return true if it complies, false otherwise
     */
    @Override
    public boolean valueComplies( Object pObject )
    {   Vector                      ival;
        double                      iWidth, iHeight;
        boolean                     bValueOk;
        
        // Get vector of doubles
       try
       {    ival = (Vector)pObject;
       }
       catch( ClassCastException e )
       {   return(false);
       }

       // Get Width and Height
       iWidth = ((Double)ival.get( 0 )).doubleValue();
       // Only the first two elements are read: element 0 is taken as width and element 1 as
       // height.
       iHeight = ((Double)ival.get( 1 )).doubleValue();

       // Compare
       boolean bForceEqual = false;
       // RN_NOT_EQUAL sets bForceEqual and falls through into the RN_EQUAL test, whose result is
       // then inverted.
       switch( mOperator )
       {   case RN_NOT_EQUAL:
               bForceEqual = true;
           case RN_EQUAL:
               // Each side may differ by up to 0.1 in either orientation. A rule of 210 x 297
               // accepts 297.05 x 210 through the second line, because 210 - 210 = 0 and 297 -
               // 297.05 = -0.05.
               bValueOk  = (Math.abs( mValue1 - iWidth ) <= 0.1 && Math.abs( mValue2 - iHeight ) <= 0.1);
               bValueOk |= (Math.abs( mValue1 - iHeight ) <= 0.1 && Math.abs( mValue2 - iWidth ) <= 0.1);
               
               if( bForceEqual )
               {    bValueOk = (bValueOk == false);
               }
               return( bValueOk );
           case RN_LESS_OR_EQUAL:
               // Both sides must be no larger than their bound plus iPrecision in one orientation.
               // With a rule of 210 x 297 and precision 0.05, an object of 297 x 210 fails the
               // first line (297 > 210.05) and passes the second.
               bValueOk  = (iWidth <= mValue1 + iPrecision && iHeight <= mValue2 + iPrecision);
               bValueOk |= (iHeight <= mValue1 + iPrecision && iWidth <= mValue2 + iPrecision);
               return( bValueOk );
           case RN_LESS:
               // One side must be below its bound by more than iPrecision while the other stays
               // within its bound plus iPrecision, tried for each side and orientation. With 210 x
               // 297 and precision 0.05, an object of 210 x 290 passes the second line because 290
               // < 296.95.
               bValueOk  = (iWidth < mValue1 - iPrecision && iHeight <= mValue2 + iPrecision);
               bValueOk |= (iWidth <= mValue1 + iPrecision && iHeight < mValue2 - iPrecision);
               bValueOk |= (iHeight < mValue1 - iPrecision && iWidth <= mValue2 + iPrecision);
               bValueOk |= (iHeight <= mValue1 + iPrecision && iWidth < mValue2 - iPrecision);
               return( bValueOk );
           case RN_GREATER_OR_EQUAL:
               bValueOk  = (iWidth >= mValue1 - iPrecision && iHeight >= mValue2 - iPrecision);
               bValueOk |= (iHeight >= mValue1 - iPrecision && iWidth >= mValue2 - iPrecision);
               return( bValueOk );
           case RN_GREATER:
               // Mirrors RN_LESS: one side must exceed its bound by more than iPrecision, and the
               // other must reach at least its bound minus iPrecision.
               bValueOk  = (iWidth >= mValue1 - iPrecision && iHeight > mValue2 + iPrecision);
               bValueOk |= (iWidth > mValue1 + iPrecision && iHeight >= mValue2 - iPrecision);
               bValueOk |= (iHeight >= mValue1 - iPrecision && iWidth > mValue2 + iPrecision);
               bValueOk |= (iHeight > mValue1 + iPrecision && iWidth >= mValue2 - iPrecision);
               return( bValueOk );
       }
       return( false ); 
    }
    
    /**
     * Groups thousands and keeps up to two decimals, using the default locale's symbols, so
     * 1234.567 becomes 1,234.57 under an English locale.
     */
    private String formatNumber( double pVal )
    {   StringBuffer aPattern = new StringBuffer( "###,###,###,##0.##" );
        DecimalFormat    aDF = new DecimalFormat( aPattern.toString() );

        return( aDF.format( pVal ) );
    }
}
