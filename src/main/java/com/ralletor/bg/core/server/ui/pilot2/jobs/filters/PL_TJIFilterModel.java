package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TCatWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Filter model for job elements. Each key is one of the constants below; values are Strings except
 * sLastActor (a BG_TUserInfo) and sJFIn (a BG_TURL).
 */
public class PL_TJIFilterModel extends FE_TFilterModel
{
    /** the matching attribute in the dialog */
    public static final String sJobName = "JN";

    /** the matching attribute in the dialog */
    public static final String sOrderNr = "ONR";

    /** the matching attribute in the dialog */
    public static final String sSubOrderNr = "SONR";

    /** the matching attribute in the dialog */
    public static final String sCategory = "CA";

    /** the matching attribute in the dialog */
    public static final String sCategory2 = "CA2";

    /** the matching attribute in the dialog */
    public static final String sCategory3 = "CA3";

    /** the matching attribute in the dialog */
    public static final String sCategory4 = "CA4";

    /** the matching attribute in the dialog */
    public static final String sCategory5 = "CA5";

    /** the matching attribute in the dialog */
    public static final String sCategory6 = "CA6";

    /** the matching attribute in the dialog */
    public static final String sCategory7 = "CA7";

    /** the matching attribute in the dialog */
    public static final String sDescription = "DS";

    /** the matching attribute in the dialog */
    public static final String sLastActor = "LA";

    /** the matching attribute in the dialog */
    public static final String sJFIn = "JFIn";

    /** the matching attribute in the dialog */
    public static final String sScopeMode = "ScopeMode";

    /** the matching attribute in the dialog */
    public static final String sProjectID = "PID";

    /** the filter. Keys are described as attributes of his panel */
    private Hashtable iFilter = new Hashtable( );


    public PL_TJIFilterModel( String aHelpFile )
    {
        super( aHelpFile );
    }

    /**
     * test whether the object 'ob' pass the filter (i.e. will be hidden or not)
     *
     * @param aUnfilteredValue the object to test the filter on
     * @return false when aUnfilteredValue should be filtered/hidden, true  otherwise
     */
    public boolean IsValueFiltered( Object aUnfilteredValue )
    {
        // Any value that is not a PL_TJobElement throws ClassCastException here.
        PL_TJobElement job = ( ( PL_TJobElement )aUnfilteredValue );
        // All criteria present must hold, so an empty filter lets every job through.
        boolean matches = true;
        if ( iFilter == null ) return matches;

        if ( iFilter.containsKey( sJobName ) )
        {
            // indexOf is a case-sensitive substring test. The setters never store "", but a table
            // given to SetFilter may, and "" matches every job.
            if ( job.GetWrapper( ).getName( ).indexOf( ( ( String )iFilter.get( sJobName ) ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sOrderNr ) )
        {
            if ( job.GetWrapper( ).getOrderId( ).indexOf( ( ( String )iFilter.get( sOrderNr ) ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sSubOrderNr ) )
        {
            if ( job.GetWrapper( ).getSubOrderId( ).indexOf( ( ( String )iFilter.get( sSubOrderNr ) ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sCategory ) )
        {
            if ( job.GetWrapper( ).getCategory( ).indexOf( ( ( String )iFilter.get( sCategory ) ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sCategory2 ) )
        {
            if ( job.GetWrapper( ).getCategory2( ).indexOf( ( ( String )iFilter.get( sCategory2 ) ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sCategory3 ) )
        {
            if ( job.GetWrapper( ).getCategory3( ).indexOf( ( ( String )iFilter.get( sCategory3 ) ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sCategory4 ) )
        {
            if ( job.GetWrapper( ).getCategory4( ).indexOf( ( ( String )iFilter.get( sCategory4 ) ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sCategory5 ) )
        {
            if ( job.GetWrapper( ).getCategory5( ).indexOf( ( ( String )iFilter.get( sCategory5 ) ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sCategory6 ) )
        {
            if ( job.GetWrapper( ).getCategory6( ).indexOf( ( ( String )iFilter.get( sCategory6 ) ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sCategory7 ) )
        {
            if ( job.GetWrapper( ).getCategory7( ).indexOf( ( ( String )iFilter.get( sCategory7 ) ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sLastActor ) )
        {
            // The stored user is matched exactly against the job's actor through toString2, not by
            // substring.
            if ( !job.GetWrapper( ).getActor( ).equals( ( ( BG_TUserInfo )iFilter.get( sLastActor ) ).toString2( ) ) )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sDescription ) )
        {
            if ( job.GetWrapper( ).getDescription( ).indexOf( ( ( String )iFilter.get( sDescription ) ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sJFIn ) )
        {
            // A substring of the full URL string, so the folder may appear anywhere in the job's
            // URL. GetDBFilter instead uses toString2 as a prefix.
            if ( job.GetWrapper( ).getUrl( ).toString( ).indexOf( ( ( BG_TURL )iFilter.get( sJFIn ) ).toString( ) ) == -1 )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sScopeMode ) )
        {
            // Scope mode and project id need an exact match here, whereas GetDBFilter matches the
            // project id as a substring.
            if ( !job.GetWrapper( ).getScopeMode( ).equals( ( String )iFilter.get( sScopeMode ) ) )
            {
                matches = false;
            }
        }

        if ( iFilter.containsKey( sProjectID ) )
        {
            if ( !job.GetWrapper( ).getProjectId( ).equals( ( String )iFilter.get( sProjectID ) ) )
            {
                matches = false;
            }
        }

        return matches;
    }

    /**
     * get the current filter
     *
     * @return the current filter
     */
    public Object GetFilter( )
    {
        // An empty table is returned as null so callers see "no filter". A null table is also
        // returned as null.
        if (  iFilter != null && iFilter.isEmpty( ) )
        {
            return null;
        }

        return iFilter;
    }

    /**
     * DB based filter.. get the current filter as a DB filter set
     *
     * @return the current filter
     */
    public Object GetDBFilter( )
    {
        // Builds the database form of the same criteria, all on the "Jobs" table. The column
        // indices must stay in step with J_IIF.sJobCols.
        DB_TFilterSet filter = new DB_TFilterSet( );
        DB_TFilter f;

        if ( iFilter != null )
        {
            if ( iFilter.containsKey( sDescription ) )
            {
                // Surrounding the value with % gives a substring match: "12" becomes "%12%". A %
                // or _ typed by the user acts as a LIKE wildcard.
                f = new DB_TFilter(J_IIF.sJobCols[ 7 ], " like ", "%" + ( ( String )iFilter.get( sDescription ) ) + "%" );
                f.SetTableName( "Jobs" );
                filter.Add( f );
            }

            if ( iFilter.containsKey( sOrderNr ) )
            {
                f = new DB_TFilter(J_IIF.sJobCols[ 1 ], " like ", "%" + ( ( String )iFilter.get( sOrderNr ) ) + "%" );
                f.SetTableName( "Jobs" );
                filter.Add( f );
                if ( filter.Size( ) > 1 )
                {
                    filter.AddAnd( );
                }
            }

            if ( iFilter.containsKey( sSubOrderNr ) )
            {
                f = new DB_TFilter(J_IIF.sJobCols[ 2 ], " like ", "%" + ( ( String )iFilter.get( sSubOrderNr ) ) + "%" );
                f.SetTableName( "Jobs" );
                filter.Add( f );
                // AddAnd is only called once the set holds more than one entry.
                if ( filter.Size( ) > 1 )
                {
                    filter.AddAnd( );
                }

            }

            if ( iFilter.containsKey( sProjectID ) )
            {
                f = new DB_TFilter(J_IIF.sJobCols[ 20 ], " like ", "%" + ( ( String )iFilter.get( sProjectID ) ) + "%" );
                f.SetTableName( "Jobs" );
                filter.Add( f );
                if ( filter.Size( ) > 1 )
                {
                    filter.AddAnd( );
                }

            }

            if ( iFilter.containsKey( sJobName ) )
            {
                f = new DB_TFilter(J_IIF.sJobCols[ 3 ], " like ", "%" + ( ( String )iFilter.get( sJobName ) ) + "%" );
                f.SetTableName( "Jobs" );
                filter.Add( f );
                if ( filter.Size( ) > 1 )
                {
                    filter.AddAnd( );
                }

            }

            if ( iFilter.containsKey( sLastActor ) )
            {
                // No % is added, so this LIKE matches the whole actor text, apart from wildcards
                // inside it.
                f = new DB_TFilter(J_IIF.sJobCols[ 11 ], " like ", ( ( BG_TUserInfo )iFilter.get( sLastActor ) ).toString2( ) );
                f.SetTableName( "Jobs" );
                filter.Add( f );
                if ( filter.Size( ) > 1 )
                {
                    filter.AddAnd( );
                }

            }

            // Each category key maps to its own job column: 8, 14, 15, 21, 22, 23, 24 for
            // categories 1 to 7.
            DoAddCatFilter( sCategory, 8, filter );
            DoAddCatFilter( sCategory2, 14, filter );
            DoAddCatFilter( sCategory3, 15, filter );
            DoAddCatFilter( sCategory4, 21, filter );
            DoAddCatFilter( sCategory5, 22, filter );
            DoAddCatFilter( sCategory6, 23, filter );
            DoAddCatFilter( sCategory7, 24, filter );

            if ( iFilter.containsKey( sJFIn ) )
            {
                // Only a trailing % is added, so this is a prefix match on the folder's toString2
                // form.
                f = new DB_TFilter(J_IIF.sJobCols[ 4 ], " like ", ( ( BG_TURL )iFilter.get( sJFIn ) ).toString2( ) + "%" );
                f.SetTableName( "Jobs" );
                filter.Add( f );
                if ( filter.Size( ) > 1 )
                {
                    filter.AddAnd( );
                }

            }

            if ( iFilter.containsKey( sScopeMode ) )
            {
                // Equality, not LIKE. The stored value is passed through without a cast.
                f = new DB_TFilter(J_IIF.sJobCols[ 16 ], " = ", iFilter.get( sScopeMode ) );
                f.SetTableName( "Jobs" );
                filter.Add( f );
                if ( filter.Size( ) > 1 )
                {
                    filter.AddAnd( );
                }

            }

        }

        // null tells callers that no database restriction applies.
        if ( filter.Size( ) == 0 )
        {
            return null;
        }

        return filter;
    }


    /** add the category filter
     * @param catKey the filter key of the category
     * @param aColIndex the index of the matching job column
     * @param filter the filter set to add to */
    private void DoAddCatFilter( String catKey, int aColIndex, DB_TFilterSet filter )
    {
        // Adds a "%value%" LIKE on the given column when the category key is set, using the same
        // AddAnd rule as the other criteria.
        if ( iFilter.containsKey( catKey ) )
        {
            DB_TFilter f = new DB_TFilter( J_IIF.sJobCols[ aColIndex ], " like ", "%"
                                                             + ( ( String )iFilter.get( catKey ) ) + "%" );

            f.SetTableName( "Jobs" );
            filter.Add( f );
            if ( filter.Size( ) > 1 )
            {
                filter.AddAnd( );
            }

        }
    }

    /**
     * set the job name part of the filter
     *
     * @param aJobname the jobname to be filtered on
     */
    protected void SetJobName( String aJobname )
    {
        // Every setter first drops the old criterion. A null or "" argument therefore clears it,
        // and the table is created if SetFilter had set it to null.
        if ( iFilter == null )
        {
            iFilter = new Hashtable( );
        }
        else
        {
            if ( iFilter.containsKey( sJobName ) )
            {
                iFilter.remove( sJobName );
            }
        }
        if ( aJobname != null && !aJobname.equals( "" ) )
        {
            iFilter.put( sJobName, aJobname );
        }

    }

    /**
     * set the order Number part of the filter
     *
     * @param aOrderNr the order number to be filtered on
     */
    protected void SetOrderNr( String aOrderNr )
    {
        if ( iFilter == null )
        {
            iFilter = new Hashtable( );
        }
        else
        {
            if ( iFilter.containsKey( sOrderNr ) )
            {
                iFilter.remove( sOrderNr );
            }
        }
        if ( aOrderNr != null && !aOrderNr.equals( "" ) )
        {
            iFilter.put( sOrderNr, aOrderNr );
        }

    }

    /**
     * set the suborder number part of the filter
     *
     * @param aSubOrderNr the sub order number to be filtered on
     */
    protected void SetSubOrderNr( String aSubOrderNr )
    {
        if ( iFilter == null )
        {
            iFilter = new Hashtable( );
        }
        else
        {
            if ( iFilter.containsKey( sSubOrderNr ) )
            {
                iFilter.remove( sSubOrderNr );
            }
        }
        if ( aSubOrderNr != null && !aSubOrderNr.equals( "" ) )
        {
            iFilter.put( sSubOrderNr, aSubOrderNr );
        }

    }

    /**
     * set the description part of the filter
     *
     * @param aDescription the description to match to
     */
    protected void SetDescription( String aDescription )
    {
        if ( iFilter == null )
        {
            iFilter = new Hashtable( );
        }
        else
        {
            if ( iFilter.containsKey( sDescription ) )
            {
                iFilter.remove( sDescription );
            }
        }
        if ( aDescription != null && !aDescription.equals( "" ) )
        {
            iFilter.put( sDescription, aDescription );
        }

    }

    /**
     * set the last actor part of the filter
     *
     * @param anActor the last actor to be filtered on
     */
    protected void SetLastActor( BG_TUserInfo anActor )
    {
        if ( iFilter == null )
        {
            iFilter = new Hashtable( );
        }
        else
        {
            if ( iFilter.containsKey( sLastActor ) )
            {
                iFilter.remove( sLastActor );
            }
        }
        if ( anActor != null && !anActor.equals( "" ) )
        {
            iFilter.put( sLastActor, anActor );
        }

    }

    /**
     * set the category1 part of the filter
     *
     * @param aCategory the category to be filtered on
     */
    protected void SetCategory( String aCategory )
    {
        this.DoSetCategory( sCategory, aCategory );
    }

    /**
     * set the category2 part of the filter
     *
     * @param aCategory the category to be filtered on
     */
    protected void SetCategory2( String aCategory )
    {
        this.DoSetCategory( sCategory2, aCategory );
    }

    /**
     * set the category3 part of the filter
     *
     * @param aCategory the category to be filtered on
     */
    protected void SetCategory3( String aCategory )
    {
        this.DoSetCategory( sCategory3, aCategory );
    }

    /**
     * set the category4 part of the filter
     *
     * @param aCategory the category to be filtered on
     */
    protected void SetCategory4( String aCategory )
    {
        this.DoSetCategory( sCategory4, aCategory );
    }

    /**
     * set the category5 part of the filter
     *
     * @param aCategory the category to be filtered on
     */
    protected void SetCategory5( String aCategory )
    {
        this.DoSetCategory( sCategory5, aCategory );
    }

    /**
     * set the category6 part of the filter
     *
     * @param aCategory the category to be filtered on
     */
    protected void SetCategory6( String aCategory )
    {
        this.DoSetCategory( sCategory6, aCategory );
    }

    /**
     * set the category7 part of the filter
     *
     * @param aCategory the category to be filtered on
     */
    protected void SetCategory7( String aCategory )
    {
        this.DoSetCategory( sCategory7, aCategory );
    }

    /** set the category filter
     * @param aKey the filter key of the category
     * @param aCategory the category to be filtered on */
    private void DoSetCategory( String aKey, String aCategory )
    {
        if ( iFilter == null )
        {
            iFilter = new Hashtable( );
        }
        else
        {
            if ( iFilter.containsKey( aKey ) )
            {
                iFilter.remove( aKey );
            }
        }
        if ( aCategory != null && !aCategory.equals( "" ) )
        {
            iFilter.put( aKey, aCategory );
        }
    }

    /**
     * set the jobfolder  filter
     *
     * @param aJobFolderIn the jobfolder path where the job should be in
     */
    protected void SetJobFolderIn( BG_TURL aJobFolderIn )
    {
        if ( iFilter == null )
        {
            iFilter = new Hashtable( );
        }
        else
        {
            if ( iFilter.containsKey( sJFIn ) )
            {
                iFilter.remove( sJFIn );
            }
        }
        // Only null clears the folder criterion; any non-null URL is stored.
        if ( aJobFolderIn != null )
        {
            iFilter.put( sJFIn, aJobFolderIn );
        }

    }

    /**
     * set the scopemode part of the filter
     *
     * @param aScopeMode the scopeMode to be filtered on
     */
    protected void SetScopeMode( String aScopeMode )
    {
        // This setter works in the opposite order. The table is only created when a non-empty
        // value is stored, so clearing leaves a null table null.
        if ( ( aScopeMode == null || aScopeMode.equals( "" ) ) && iFilter != null )
        {
            if ( iFilter.containsKey( sScopeMode ) )
            {
                iFilter.remove( sScopeMode );
            }
        }

        if ( aScopeMode != null && !aScopeMode.equals( "" ) )
        {
            if ( iFilter == null )
            {
                iFilter = new Hashtable( );
            }

            iFilter.put( sScopeMode, aScopeMode );
        }

    }

    /**
     * set the PROJECT ID part of the filter
     *
     * @param aProjectID the project id to match to
     */
    protected void SetProjectID( String aProjectID )
    {
        if ( iFilter == null )
        {
            iFilter = new Hashtable( );
        }
        else
        {
            if ( iFilter.containsKey( sProjectID ) )
            {
                iFilter.remove( sProjectID );
            }
        }
        if ( aProjectID != null && !aProjectID.equals( "" ) )
        {
            iFilter.put( sProjectID, aProjectID );
        }

    }





    /**
     * (re)set the filter (e.g. from a properties file)
     *
     * @param aFilter the new filter
     * @throws FE_EWrongDataType when aFilter is not a Hashtable
     */
    public void SetFilter( Object aFilter ) throws FE_EWrongDataType
    {

        // The caller's Hashtable itself becomes the filter, so later setter calls change that same
        // table. Listeners are notified in both branches.
        if ( aFilter != null && aFilter instanceof Hashtable )
        {
            iFilter = ( Hashtable )aFilter;
            this.fireFilterChange( );
            return;
        }
        else if ( aFilter == null )
        {
            iFilter = null;
            this.fireFilterChange( );
            return;
        }

        // Any non-Hashtable argument is rejected and the current filter is kept.
        throw new FE_EWrongDataType( "I need a hashtable", "JobInfo" );
    }

    /**
     * refresh all extra data that might have changed (e.g. wrapper version)
     *
     * @param aData the new data
     * @throws FE_EWrongDataType never thrown here
     */
    public void RefreshSelectionData( Object aData ) throws FE_EWrongDataType
    {
    }

    /**
     * retrieve the extra neccessary data for this model
     *
     * @return the available categories per category type
     */
    public Object GetSelectionData( )
    {
        // A "Categories…" key is only present when its fetch gave a list. Callers must handle
        // missing keys. 4 is only the starting capacity.
        Hashtable result = new Hashtable( 4 );
        Vector data = null;

        data = FetchCategories( "CAT1" );
        if ( data != null )
        {
            result.put( "Categories", data );
        }

        data = FetchCategories( "CAT2" );
        if ( data != null )
        {
            result.put( "Categories2", data );
        }

        data = FetchCategories( "CAT3" );
        if ( data != null )
        {
            result.put( "Categories3", data );
        }

        data = FetchCategories( "CAT4" );
        if ( data != null )
        {
            result.put( "Categories4", data );
        }

        data = FetchCategories( "CAT5" );
        if ( data != null )
        {
            result.put( "Categories5", data );
        }

        data = FetchCategories( "CAT6" );
        if ( data != null )
        {
            result.put( "Categories6", data );
        }

        data = FetchCategories( "CAT7" );
        if ( data != null )
        {
            result.put( "Categories7", data );
        }

        return result;
    }

    /** retrieve all categories */
    private static Vector FetchCategories(String catType )
    {
    	// Returns the category ids in the server's order. Returns null when the server gives no
    	// array or the call fails; the failure is only printed.
    	Vector data = null;

        J_TProxy proxy = Finder.getJobServer( );

        try
        {
            J_TCatWrapper[] tmp = proxy.GetCategories( catType );
            if ( tmp != null )
            {
            	// One slot more than needed; the Vector grows anyway.
            	data = new Vector( 1 + tmp.length );
                for (int i = 0; i < tmp.length; i++ )
                {
                    data.add( tmp[i].getCatId( ) );
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace( );
        }

        return data;
    }

}
