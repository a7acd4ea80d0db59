/*
 * Defines the product error types as nested subclasses of one checked exception, each keeping its
 * details in a single data object: a plain string, one BG_TURL, or a Vector built by vec whose
 * fixed element positions the typed getters read back. throwException turns any of them into a
 * BG_EException whose message is the nested class's simple name and whose data is the same object.
 * rethrowIfProductException reverses this by loading the nested class of that name through its
 * protected no-argument constructor and restoring data and stack trace, so every subclass needs
 * such a constructor for the round trip to work.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Vector;

/**
 * Exception class for Product project.
 * <p>
 * Each exception scenario is a nested subclass carrying its data. When transferred as a BG_EException
 *  the message holds the simple name of the subclass, so the original exception can be restored with
 *  rethrowIfProductException.
 *
 * @see #getData()
 * @see #rethrowIfProductException(BG_EException)
 */
public class ProductException
    extends Exception
{

    /**
     * Single payload for all subclasses; getMessage prints it and throwException passes it on
     * unchanged, so its shape (string, URL or Vector) is exactly what the typed getters rely on.
     */
    private Object data;


    /**
     * Private, so the base class itself cannot be created; only the nested subclasses, which can
     * reach this constructor from inside the enclosing class, are instantiated.
     */
    private ProductException()
    {}


    /**
     * Converts a {@link ProductException} into a BG_EException carrying its class name and data.
     * Other exceptions are converted by BG_EException.ThrowExc.
     */
    public static Exception throwException( Exception e )
    {
        // A product error becomes a BG_EException whose message is the simple name, for example
        // "PartNotFound", and whose subclass name is the full nested name, so
        // rethrowIfProductException can find the class again. The exception is returned, not
        // thrown.
        if ( e instanceof ProductException ) {
            BG_EException _rs = new BG_EException();
            _rs.SetData(( (ProductException)e ).getData() );
            _rs.SetMessage( e.getClass().getSimpleName() );
            _rs.SetSubClassName( e.getClass().getName() );
            _rs.setStackTrace( e.getStackTrace() );
            return _rs;
        }

        // Any other exception is handed to BG_EException.ThrowExc and whatever that returns is
        // passed back.
        return BG_EException.ThrowExc( e );
    }


    /**
     * Protected so only subclasses and rethrowIfProductException set the payload; each constructor
     * that takes arguments calls it once.
     */
    protected void setData( Object d )
    {
        data = d;
    }


    public Object getData()
    {
        return data;
    }


    /**
     * Base message is the data's text: a string as given, a Vector as its bracketed element list,
     * and the string "null" when no data was set.
     */
    @Override
    public String getMessage()
    {
        return String.valueOf( data );
    }


    /**
     * Throws the {@link ProductException} subclass named by the message of the given exception, if one exists.
     *
     * @throws ProductException
     * @param _ex the exception to preserve
     */
    public static void rethrowIfProductException( BG_EException _ex )
        throws ProductException
    {
        // The message holds the simple name of the nested subclass
        ProductException newException = null;

        // The message "PartNotFound" resolves to ProductException$PartNotFound. A message naming
        // no nested subclass, or a null message, makes the lookup fail; the empty catch then lets
        // the method return normally, so the caller keeps handling the original exception.
        try {
            newException = (ProductException)Class.forName( ProductException.class.getName()
                    + "$" + _ex.GetMessage() ).newInstance();
            // The getters of the restored exception cast this data by position, so it must keep
            // the shape that the subclass constructor built.
            newException.setData( _ex.GetData() );
            newException.setStackTrace( _ex.getStackTrace() );
        }
        catch ( Exception e ) {}

        if ( newException != null ) {
            throw newException;
        }
    }


    /**
     * The public constructor takes the string data; the protected no-argument one exists for
     * reflective recreation in rethrowIfProductException, as in every subclass below.
     */
    public static class ProductExists
            extends ProductException
    {

        public ProductExists( String p )
        {
            setData( p );
        }


        protected ProductExists()
        {}
    }


    public static class ProductNotFound
            extends ProductException
    {

        public ProductNotFound( String p )
        {
            setData( p );
        }


        protected ProductNotFound()
        {}
    }


    public static class ProductUsageNotFound
            extends ProductException
    {

        public ProductUsageNotFound( String p )
        {
            setData( p );
        }


        protected ProductUsageNotFound()
        {}
    }


    public static class ProductNameExists
            extends ProductException
    {

        public ProductNameExists( String p )
        {
            setData( p );
        }


        protected ProductNameExists()
        {}
    }


    public static class PartNameExists
            extends ProductException
    {

        public PartNameExists( String p )
        {
            setData( p );
        }


        protected PartNameExists()
        {}
    }


    public static class ProdidExists
            extends ProductException
    {

        public ProdidExists( String p )
        {
            setData( p );
        }


        protected ProdidExists()
        {}
    }


    public static class InUse
            extends ProductException
    {

        public InUse( String p )
        {
            setData( p );
        }


        protected InUse()
        {}
    }


    public static class ParameterNameExists
            extends ProductException
    {

        public ParameterNameExists( String p )
        {
            setData( p );
        }


        protected ParameterNameExists()
        {}
    }


    public static class Linked
            extends ProductException
    {

        /**
         * Data is a four-element Vector: 0 item id, 1 name, 2 job id, 3 job name; the getters
         * below read these positions.
         */
        public Linked( String iid, String name, String jid, String jname )
        {
            setData( vec( new String[] { iid, name, jid, jname } ) );
        }


        protected Linked()
        {}


        public String getID()
        {
            return (String)( ( (Vector)getData() ).elementAt( 0 ) );
        }


        public String getName()
        {
            return (String)( ( (Vector)getData() ).elementAt( 1 ) );
        }


        public String getJID()
        {
            return (String)( ( (Vector)getData() ).elementAt( 2 ) );
        }


        public String getJobName()
        {
            return (String)( ( (Vector)getData() ).elementAt( 3 ) );
        }
    }


    public static class NotLinked
            extends ProductException
    {

        /**
         * Same four-position layout as Linked, read by the getters below.
         */
        public NotLinked( String iid, String name, String jid, String jname )
        {
            setData( vec( new String[] { iid, name, jid, jname } ) );
        }


        protected NotLinked()
        {}


        public String getID()
        {
            return (String)( ( (Vector)getData() ).elementAt( 0 ) );
        }


        public String getName()
        {
            return (String)( ( (Vector)getData() ).elementAt( 1 ) );
        }


        public String getJID()
        {
            return (String)( ( (Vector)getData() ).elementAt( 2 ) );
        }


        public String getJobName()
        {
            return (String)( ( (Vector)getData() ).elementAt( 3 ) );
        }
    }


    public static class ProductPartNotFound
            extends ProductException
    {

        public ProductPartNotFound( String p )
        {
            setData( p );
        }


        protected ProductPartNotFound()
        {}
    }


    public static class PartNotFound
            extends ProductException
    {

        public PartNotFound( String p )
        {
            setData( p );
        }


        protected PartNotFound()
        {}
    }


    public static class ParameterNotFound
            extends ProductException
    {

        public ParameterNotFound( String p )
        {
            setData( p );
        }


        protected ParameterNotFound()
        {}
    }


    public static class ExpansionParamsNotFound
            extends ProductException
    {

        public ExpansionParamsNotFound( String p )
        {
            setData( p );
        }


        protected ExpansionParamsNotFound()
        {}
    }


    public static class PublicParameterSettingsNotFound
            extends ProductException
    {

        public PublicParameterSettingsNotFound( String p )
        {
            setData( p );
        }


        protected PublicParameterSettingsNotFound()
        {}
    }


    public static class InkNotFound
            extends ProductException
    {

        public InkNotFound( String p )
        {
            setData( p );
        }


        protected InkNotFound()
        {}
    }


    public static class CustomerNotFound
            extends ProductException
    {

        public CustomerNotFound( String p )
        {
            setData( p );
        }


        protected CustomerNotFound()
        {}
    }


    public static class LocationNotFound
            extends ProductException
    {

        public LocationNotFound( String p )
        {
            setData( p );
        }


        protected LocationNotFound()
        {}


        /**
         * Returns the single string data, the value given to the constructor.
         */
        public String getName()
        {
            return (String)getData();
        }
    }


    public static class OrderMaterialNotFound
            extends ProductException
    {

        public OrderMaterialNotFound( String p )
        {
            setData( p );
        }


        protected OrderMaterialNotFound()
        {}
    }


    public static class IsLocal
            extends ProductException
    {

        /**
         * Two-element Vector of document id then message; no getter reads it, so only getData or
         * getMessage expose it.
         */
        public IsLocal( String docid, String msg )
        {
            setData( vec( new String[] { docid, msg } ) );
        }


        protected IsLocal()
        {}
    }


    public static class JobNotFound
            extends ProductException
    {

        public JobNotFound( String p )
        {
            setData( p );
        }


        protected JobNotFound()
        {}
    }


    public static class IsScattered
            extends ProductException
    {

        public IsScattered( String p )
        {
            setData( p );
        }


        protected IsScattered()
        {}
    }


    public static class NestedDataZones
            extends ProductException
    {

        protected NestedDataZones()
        {}


        public NestedDataZones(
                BG_TURL containingUrl,
                String  containingPartName,
                BG_TURL containedDataZone,
                String  containedPartName )
        {
            // Positions 0 and 2 hold the URLs and 1 and 3 the part names, so the getters below
            // read their indexes out of declaration order.
            setData( vec( new Object[] {
                containingUrl, containingPartName, containedDataZone, containedPartName } ) );
        }


        public BG_TURL getContainingDataZone()
        {
            return (BG_TURL)( ( (Vector)getData() ).elementAt( 0 ) );
        }


        public BG_TURL getContainedDataZone()
        {
            return (BG_TURL)( ( (Vector)getData() ).elementAt( 2 ) );
        }


        public String getContainingPartName()
        {
            return (String)( ( (Vector)getData() ).elementAt( 1 ) );
        }


        public String getContainedPartName()
        {
            return (String)( ( (Vector)getData() ).elementAt( 3 ) );
        }

    }


    public static class IsInDataZone
            extends ProductException
    {

        protected IsInDataZone()
        {}


        public IsInDataZone( BG_TURL dataZone, BG_TURL containedUrl )
        {
            // Element 0 is the data zone, element 1 the contained URL.
            setData( vec( new BG_TURL[] { dataZone, containedUrl } ) );
        }


        public BG_TURL getDataZone()
        {
            return (BG_TURL)( ( (Vector)getData() ).elementAt( 0 ) );
        }


        public BG_TURL getUrl()
        {
            return (BG_TURL)( ( (Vector)getData() ).elementAt( 1 ) );
        }

    }


    public static class IsInJob
            extends ProductException
    {

        public IsInJob( BG_TURL iPartReference, String jid, String jname, BG_TURL jobRef )
        {
            // Element 0 is the part URL, 1 the job id, 2 the job name and 3 the job URL.
            setData( vec( new Object[] { iPartReference, jid, jname, jobRef } ) );
        }


        protected IsInJob()
        {}


        public BG_TURL getPartUrl()
        {
            return (BG_TURL)( ( (Vector)getData() ).elementAt( 0 ) );
        }


        public String getJID()
        {
            return (String)( ( (Vector)getData() ).elementAt( 1 ) );
        }


        public String getJobName()
        {
            return (String)( ( (Vector)getData() ).elementAt( 2 ) );
        }


        public BG_TURL getJobUrl()
        {
            return (BG_TURL)( ( (Vector)getData() ).elementAt( 3 ) );
        }
    }


    public static class NotInJob
            extends ProductException
    {

        public NotInJob( BG_TURL iPartReference, String jid, String jname, BG_TURL jobRef )
        {
            // A null job URL is replaced by an empty string so position 3 never holds null when
            // built here; getJobUrl maps that string back to null.
            setData( vec( new Object[] { iPartReference, jid, jname, ( jobRef == null ? "" : jobRef )} ) );
        }


        protected NotInJob()
        {}


        public BG_TURL getPartUrl()
        {
            return (BG_TURL)( ( (Vector)getData() ).elementAt( 0 ) );
        }


        public String getJID()
        {
            return (String)( ( (Vector)getData() ).elementAt( 1 ) );
        }


        public String getJobName()
        {
            return (String)( ( (Vector)getData() ).elementAt( 2 ) );
        }


        /**
         * Returns null both when nothing is stored at position 3 and when the string placeholder
         * is found, otherwise the stored URL.
         */
        public BG_TURL getJobUrl()
        {
            // A missing job url is stored as an empty string
            Object result = ( (Vector)getData() ).elementAt( 3 );

            if ( result == null
                    || result instanceof String ) {
                return null;
            }

            return (BG_TURL)result;
        }

    }


    public static class NotInDataZone
            extends ProductException
    {

        public NotInDataZone( BG_TURL dataZone, String url )
        {
            // Unlike IsInDataZone, the second element is a String, so getUrl returns a String
            // rather than a BG_TURL.
            setData( vec( new Object[] { dataZone, url } ) );
        }


        protected NotInDataZone()
        {}


        public BG_TURL getDataZone()
        {
            return (BG_TURL)( ( (Vector)getData() ).elementAt( 0 ) );
        }


        public String getUrl()
        {
            return (String)( ( (Vector)getData() ).elementAt( 1 ) );
        }
    }


    public static class DuplicateUrl
            extends ProductException
    {

        public DuplicateUrl( BG_TURL url )
        {
            // Data is the URL itself rather than a Vector, which getURL casts directly.
            setData( url );
        }


        protected DuplicateUrl()
        {}


        public BG_TURL getURL()
        {
            return (BG_TURL)getData();
        }
    }


    public static class ConstraintViolationException
            extends ProductException
    {

        public ConstraintViolationException( String constraint, Object invalidValue )
        {
            setData( vec( new Object[] { constraint, invalidValue } ) );
        }


        protected ConstraintViolationException()
        {}


        /**
         * Replaces the base text with constraint and value joined by a colon: constraint
         * "maxLength" with value 42 gives "maxLength:42", and a null value prints as "null".
         */
        @Override
        public String getMessage()
        {
            return getConstraint() + ":" + getInvalidValue();
        }


        public String getConstraint()
        {
            return (String)( ( (Vector)getData() ).elementAt( 0 ) );
        }


        public Object getInvalidValue()
        {
            // Returned as Object because the invalid value may be of any type.
            return  ( (Vector)getData() ).elementAt( 1 ) ;
        }
    }


    /**
     * Copies the array into a Vector of the same size and order, null entries included, so element
     * indexes match the array positions the getters expect.
     */
    private static Vector vec( Object[] o )
    {
        Vector v = new Vector( o.length );

        for ( Object _o : o )
            v.add( _o );
        return v;
    }

}
