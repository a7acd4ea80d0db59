package com.ralletor.bg.core.server.hotfolders.server.defaulthf;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.hotfolders.server.HF_IHotFolderImpl;
import com.ralletor.bg.core.server.hotfolders.server.HF_TFW;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The default hot folder handler. It sorts newly arrived files by configured rule, holds back
 * files until their dependencies are present, moves them to the destination and launches a ticket
 * as a task. Files with no usable rule, hidden files, and files under a disabled rule go to the
 * Unknown sub folder.
 */
public class HF_THotFolder implements HF_IHotFolderImpl
{
    /**
     * Logger
     */
    private static Logger sLogger = Logger.getLogger( HF_THotFolder.class );

    /**
     * Special Sub folder for non-processed files
     */
    private static final String sUnknown = "Unknown";

    /**
     * Special Sub folder for failing processes
     */
    private static final String sError = "Error";

    /**
     * Indication for 'NORMAL' priority
     */
    private static final Integer sNormalPriority = new Integer( 1 );

    /**
     * To allow an instance of the FW to inject stuff
     */
    private HF_TFW iProxyProvider;

    /**
     * The (default) user to assign tickets to
     */
    private BG_TUserInfo iDefaultUser;

    /**
     * The default ticket for copy & move actions
     */
    private AT_TTicket iDefaultCopyMoveTic;

    /**
     * The list of files that are to be processed
     */
    protected ArrayList iToProcess;

    /**
     * File types for which the files referenced in a file are ignored.
     */
    private static String sFTIgnExtRefs = "";

    static
    {
        sFTIgnExtRefs = System.getProperty( "hf.ignextref.ft", "" );
        if ( sFTIgnExtRefs.length() > 0 )
        {
            // Wrapping the list in ';' lets a lookup of ";" + type + ";" match whole entries only.
            // For example, "pdf;eps" becomes ";pdf;eps;", so ";ps;" does not match inside "eps".
            // An unset property stays empty, and the length checks elsewhere then skip all
            // filtering.
            sFTIgnExtRefs = ";" + sFTIgnExtRefs + ";";
        }
        if ( sLogger != null )
        {
            sLogger.info( "Ignoring external references for <" + sFTIgnExtRefs + ">" );
        }
    }

    public void AcceptInjection( String ref, Object inst )
    {
        // A null instance, or an instance of any other type, is ignored.
        if ( inst == null )
        {
            return;
        }
        if ( inst instanceof HF_TFW )
        {
            iProxyProvider = (HF_TFW) inst;

            //
            // Initialize JP module
            //
            if ( !JP_TSys.IsInitialized() )
            {
                try
                {
                    JP_TSys.Initialize( iProxyProvider.GetCFSProxy() );
                    iProxyProvider.FreeCFSProxy();
                }
                catch ( Throwable x )
                {
                    sLogger.error( "", x );
                }
            }
        }
        else if ( inst instanceof BG_TUserInfo )
        { 
            iDefaultUser = (BG_TUserInfo) inst;
        }
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.HF_IHotFolderImpl#Destroy
     */
    public void Destroy()
    {
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#GetDefaultCopyMoveTic
     */
    private AT_TTicket GetDefaultCopyMoveTic()
    {
        if ( iDefaultCopyMoveTic == null )
        {
            AT_TProxy at = null;
            try
            {
                at = new AT_TProxy( iProxyProvider.GetServer() );
                // The template is loaded only once. If loading fails, the field stays null and the
                // next call tries again.
                iDefaultCopyMoveTic = at.Load( "/CopyMove/Default" );
                // As a copy has this flag as false, we have to switch it to true
                iDefaultCopyMoveTic.Parameters().put( "MoveFlag", Boolean.TRUE );
            }
            catch ( Throwable x )
            {
                sLogger.error( "", x );
            }
            finally
            {
                if ( at != null )
                {
                    at.CancelConnection();
                }
            }
        }
        // Hand out a copy so the cached default ticket is left untouched
        return (AT_TTicket) UTL_TObjectCopier.Copy( iDefaultCopyMoveTic );
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#GetDefaultUser
     */
    private BG_TUserInfo GetDefaultUser()
    {
        if ( iDefaultUser == null )
        {
            try
            {
                // Falls back to the "hotfolder" user when no user was injected. A failed lookup
                // leaves null, and it is retried on the next call.
                iDefaultUser = iProxyProvider.GetLogonProxy().GetUserFor( "hotfolder" );
            }
            catch ( Throwable x )
            {
                sLogger.error( "", x );
            }
        }
        return iDefaultUser;
    }

    /**
     * The main entry point is called by the framework!!!
     * 
     * @see com.ralletor.bg.core.server.hotfolders.server.HF_IHotFolderImpl#NewFilesArrived(com.ralletor.bg.core.server.bgtypes.BG_TURL,
     *      com.ralletor.bg.core.server.bgtypes.BG_TURL[], java.util.Hashtable)
     */
    public synchronized void NewFilesArrived( BG_TURL iHotFolderDir, BG_TURL[] aNew, Hashtable config )
            throws Exception
    {
        // The first call also picks up files already waiting in the folder. Later calls only see
        // the files reported as new. Entries still waiting for dependencies stay in iToProcess
        // between calls, which is why this method is synchronized.
        if ( null == iToProcess )
        {
            iToProcess = new ArrayList( 20 );

            // Verify if complete folder is needed.
            // We only do this on the first call, and for the rest, we just
            // track the file changes (incrementally).
            aNew = IncludeAllWaitFiles( aNew );
        }

        // Cached dependency info is cleared before the new files are matched against the waiting
        // entries.
        PreProcessProcessArray();
        ConstructProcessArray( aNew, iHotFolderDir );

        if ( iToProcess.size() > 0 )
        {
            // And now really process the files, verify ticket for job info
            ProcessProcessArray( config, iProxyProvider.GetJobProxy().InsideJob( iHotFolderDir, true ) );
        }
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#IncludeAllWaitFiles
     */
    private BG_TURL[] IncludeAllWaitFiles( BG_TURL aNew[] )
    {
        BG_TURL returnValue[] = aNew;
        try
        {
            ArrayList knownList = null;
            BG_TURL waitURL = null;
            // The wait folder is taken from the first new file's parent. With no new files, the
            // array comes back unchanged.
            if ( aNew.length > 0 )
            {
                // We suppose that if there is a new element, then
                // the waitFile is the parent one.
                waitURL = aNew[0].Parent();
            }
            if ( null != waitURL )
            {
                File dir = new File( waitURL.LocalName() );
                File[] filesinwait = dir.listFiles();
                if ( null != filesinwait )
                {
                    for ( int i = 0; i < filesinwait.length; i++ )
                    {
                        if ( !filesinwait[i].isDirectory() )
                        {
                            boolean isInNewList = false;
                            // Names are compared case-insensitively, so a file already reported as
                            // new is not added a second time.
                            for ( int j = 0; !( isInNewList ) && j < aNew.length; j++ )
                            {
                                isInNewList = filesinwait[i].getName().equalsIgnoreCase( aNew[j].FileName() );
                            }

                            if ( !isInNewList )
                            {
                                // allocate a list
                                if ( null == knownList )
                                {
                                    // to avoid continuously allocating this list...
                                    knownList = new ArrayList( 5 );
                                }

                                sLogger.debug( "Adding to to-be-processed list:" + filesinwait[i] );
                                knownList.add( new BG_TURL( waitURL, filesinwait[i].getName() ) );
                            }
                        }
                    }
                }
            }

            if ( null != knownList )
            {
                returnValue = new BG_TURL[aNew.length + knownList.size()];
                int j = 0;
                for ( int i = 0; i < aNew.length; i++ )
                {
                    returnValue[j++] = aNew[i];
                }

                for ( Iterator iter = knownList.iterator(); iter.hasNext(); )
                {
                    returnValue[j++] = (BG_TURL) iter.next();
                }
            }
        }
        catch ( Throwable x )
        {
            // On any failure the original array is returned, so the reported files are still
            // processed.
            sLogger.error( "", x );
        }
        return returnValue;
    }

    /**
     * Get a list of dependencies (any kind of dependencies) for this file
     * 
     * @return BG_TList may be null when not a dependent file
     * @throws Exception
     */
    private static BG_TList DoGetDependencies( HF_TFW aBroker, BG_TURL aURL, BG_TURL aUnknownURL )
            throws Exception
    {
        BG_TList returnValue = null;
        Hashtable queryValues = GetFileInfo( aBroker, aURL, aUnknownURL, false );
        // Get results
        Object obj = queryValues.get( "Dependencies" );
        if ( obj instanceof BG_TList )
        {
            returnValue = (BG_TList) queryValues.get( "Dependencies" );
        }
        return returnValue;
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#GetFileInfo
     */
    private static Hashtable GetFileInfo( HF_TFW aBroker, BG_TURL aURL, BG_TURL aUnknownURL,
            boolean aGetTypeAndInfoToo ) throws Exception
    {
        // The IOB_NS_SetCfg parameters
        BG_TList destDirList = new BG_TList();
        // Position matters in the IOB_NS_SetCfg vector: [0] destination dirs, [1] context map and
        // [2] namespace prefixes. The destination list is "%BASE%" followed by the Unknown folder.
        destDirList.addElement( "%BASE%" );
        destDirList.addElement( aUnknownURL.LocalName() );
        Hashtable mapList = new Hashtable( 0 ); // context mapping hashtable -> empty for now
        BG_TList namespaces = new BG_TList(); // namespaces for MoireRef's
        Vector iobNSSetCfg = new Vector( 3 ); // [0] default destination dir;
        // [1] map list -> Hashtable;
        // [2] dependent files namespace prefix list for MoireRefs - always empty
        iobNSSetCfg.add( destDirList );
        iobNSSetCfg.add( mapList );
        iobNSSetCfg.add( namespaces );
        // Build the query-structure
        Hashtable query = new Hashtable( 2 );
        // BG_TAnyNull marks the keys whose values the query should fill in. "Type" and "Info" are
        // only asked for when requested.
        query.put( "Dependencies", BG_TAnyNull.sInstance );
        query.put( "IOB_NS_SetCfg", iobNSSetCfg );
        if ( aGetTypeAndInfoToo )
        {
            query.put( "Type", BG_TAnyNull.sInstance );
            query.put( "Info", BG_TAnyNull.sInstance );
        }
        // Query the file
        return aBroker.GetFileProxy().Query( aURL, query );
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#ExtractRuleFromConfig
     */
    protected Object[] ExtractRuleFromConfig( BG_TFileInfo aFileInfo, Hashtable aConfig ) throws Exception
    {
        Object returnValue[] = null;

        Hashtable tikDict = null;

        // Get the (main) type of the file.
        String fileType = aFileInfo.GetFileType();
        BG_TURL file = aFileInfo.GetURL();

        String ruleKey = null;
        // Rule precedence is "allfiletypes", then "wfbased", then "actions". The result is {rule
        // dictionary, rule key}, or null when no rule applies, and the caller then moves the file
        // to Unknown.
        if ( fileType == null )
        {
            throw new Exception( "Problem determining type of file for " + file.toString2() );
        }
        else if ( aConfig.containsKey( "allfiletypes" ) )
        {
            // One rule for all file types
            ruleKey = "*";
            tikDict = (Hashtable) aConfig.get( "allfiletypes" );
        }
        else if ( aConfig.containsKey( "wfbased" ) )
        {
            // The action specification in the form of a dictionary without 'actions' entry
            ruleKey = "*";
            tikDict = (Hashtable) aConfig.get( "wfbased" );
        }
        else if ( aConfig.containsKey( "actions" ) )
        {
            // Get the right configuration for the file-type at hand
            Hashtable actions = (Hashtable) aConfig.get( "actions" );
            // Keys of "actions" are comma-separated file type lists, matched exactly and
            // case-sensitively. The first key that matches in the Hashtable's iteration order
            // wins, so two keys listing the same type give no fixed winner.
            for ( Iterator iter = actions.keySet().iterator(); null == tikDict && iter.hasNext(); )
            {
                String filetypes = (String) iter.next();
                StringTokenizer tokens = new StringTokenizer( filetypes, "," );
                while ( tokens.hasMoreTokens() )
                {
                    if ( tokens.nextToken().equals( fileType ) )
                    {
                        ruleKey = filetypes;
                        tikDict = (Hashtable) actions.get( filetypes );
                        break;
                    }
                }
            }
            if ( null != tikDict )
            {
                // The first very special case... We treat tiff-IT files differently.
                // They should only be processed if they are of subtype fp.
                boolean isTiffIT = fileType.equalsIgnoreCase( "tiff_it" );
                String tiffsubtype = "";
                if ( isTiffIT )
                {
                    Hashtable query = new Hashtable( 1 );
                    query.put( "IOB.$ImageSubtype", BG_TAnyNull.sInstance );
                    // Query the file
                    Hashtable result = iProxyProvider.GetFileProxy().Query( file, query );
                    tiffsubtype = (String) result.get( "IOB.$ImageSubtype" );
                    if ( sLogger.isDebugEnabled() )
                    {
                        sLogger.debug( "Tiff-IT file of subtype : " + tiffsubtype + " : " + file.toString2() );
                    }
                }
                if ( isTiffIT && ( !isTiffIT || !tiffsubtype.equalsIgnoreCase( "fp" ) ) )
                {
                    // Not to process...
                    tikDict = null;
                    sLogger.info( "No processing for Tiff-IT file not of subtype fp:" + file.toString2() );
                }
            }
            else
            {
                sLogger.debug( "No rule for file " + file.toString2() + " of type :" + fileType );
            }
        }
        else
        {
            throw new Exception(
                    "The hotfolder is not configured correctly! The file will not be handled (moved to 'wait'-folder)" );
        }

        if ( null != tikDict )
        {
            returnValue = new Object[2];
            returnValue[0] = tikDict;
            returnValue[1] = ruleKey;
        }

        return returnValue;
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#ExtractFromRule
     */
    private Object ExtractFromRule( Hashtable aRuleTik, String aKey ) throws Exception
    {
        Object o = aRuleTik.get( aKey );
        if ( null == o )
        {
            // Error in the configuration
            throw new Exception( "The hotfolder is not configured correctly (no information on " + aKey + ")" );
        }
        return o;
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#ExecuteTicketForFile
     */
    private void ExecuteTicketForFile( BG_TURL aHotFolderURL, File aInputFile, File[] aDepFiles,
            boolean aMultipleInput, AT_TTicket aToRun, String aAnnotation, boolean aDeleteInput,
            BG_TUserInfo aUser, Vector aJobInfo, int aPrio, Object aDestDir, String aDestFile )
            throws Exception
    {
        // Get the user who is connected to the hot folder
        if ( null == aUser )
        {
            aUser = GetDefaultUser();
        }

        // Check if we have to to a copy/move afterwards
        AT_TTicket toRun = aToRun;

        // A move-after-processing is done by chaining the rule's ticket behind a copy of the
        // default copy/move ticket. Without destination settings the rule's ticket runs as is.
        if ( aDestDir != null || aDestFile != null )
        {
            // A copy or move after the processing is required...
            AT_TTicket moveTic = GetDefaultCopyMoveTic();
            ApplyOutputSpecInTicket( moveTic, aDestDir, aDestFile );
            toRun = moveTic.AddChain( "*", aToRun );
        }

        // Make things sure...
        toRun.SetSWFTID( null );
        toRun.SetCanvasId( null );

        toRun.SetUserName( aUser );

        toRun.SetPriority( TL2TMPriority( aPrio ) );

        toRun.SetCreationTime();

        toRun.SetSourceType( "HotFolder", aHotFolderURL );

        // Set the input list
        Vector inputs = new Vector( 1 );
        inputs.addElement( BG_TURL.LocalToBG_TURL( aInputFile.getCanonicalPath() ) );
        // Dependent files are only added as extra inputs when both the ticket and the caller allow
        // multiple inputs. The work file is always first.
        if ( toRun.CanHandleMultipleInput() && aMultipleInput )
        {
            for ( int i = 0; i < aDepFiles.length; i++ )
            {
                if ( null != aDepFiles[i] )
                {
                    inputs.addElement( BG_TURL.LocalToBG_TURL( aDepFiles[i].getCanonicalPath() ) );
                }
            }
        }
        toRun.SetInputs( inputs );

        // fill in job information, if required
        Boolean isFIJID = (Boolean) toRun.TicketInfo().get( "FIJID" );
        // When the ticket has FIJID set to false, no job data goes onto the ticket, even inside a
        // job folder.
        if ( null != isFIJID )
        {
            if ( !isFIJID.booleanValue() )
            {
                // if FIJID is set false we shouldn't take aJobInfo
                aJobInfo = null;
            }
        }
        // Job info layout: [0] Boolean that tells whether this is a job, [1] job name, [2] job id,
        // [3] order id, [4] job folder URL, and [5] the sub-order id, which is optional.
        boolean isJob = ( aJobInfo != null ) ? ( (Boolean) aJobInfo.elementAt( 0 ) ).booleanValue() : false;
        String jobId = null;
        String jobName = null;
        String orderID = null;
        String subOrderID = null;
        BG_TURL jobFolder = null;
        if ( isJob )
        {
            jobName = (String) aJobInfo.elementAt( 1 );
            jobId = (String) aJobInfo.elementAt( 2 );
            orderID = (String) aJobInfo.elementAt( 3 );
            jobFolder = (BG_TURL) aJobInfo.elementAt( 4 );
            if ( aJobInfo.size() >= 6 )
            {
                subOrderID = (String) aJobInfo.elementAt( 5 );
            }
        }

        // Set the job-info (may be null) on the ticket
        toRun.SetJID( jobId ); // Before job paramters!!!
        toRun.SetJobName( jobName );
        toRun.SetJobFolderURL( jobFolder );
        toRun.SetOrderId( orderID );
        if ( null != subOrderID )
        {
            toRun.SetSubOrderId( subOrderID );
        }

        // apply job parameters?
        // Collect job-parameters if a job...
        if ( jobId != null && JP_TSys.IsSomeJobParamApplicable( toRun ) )
        {
            // apply JP on the ticket
            J_TJobParamWrapper[] jp = iProxyProvider.GetJobProxy().GetJobParameters( jobId );
            if ( null != jp )
            {
                JP_TSys.ApplyJobParameters( toRun, jp, true );
            }
        }

        TM_TProxy tm = iProxyProvider.GetTaskManagerProxy();
        // Set the annotation after creating the task
        String annotation = aAnnotation;
        // The annotation can only be set once the task exists, and it is skipped when no task id
        // comes back.
        String task = tm.CreateTask( toRun, aDeleteInput );
        if ( annotation != null && task != null )
        {
            tm.SetAnnotation( task, annotation );
        }
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#MoveFile
     */
    private static BG_TURL MoveFile( BG_TURL aFile, BG_TURL aDestDir ) throws Exception
    {
        // Move the file here
        boolean debug;
        if ( ( debug = sLogger.isDebugEnabled() ) )
        {
            sLogger.debug( "Move file " + aFile + " to destination " + aDestDir );
        }

        // Create the folder (if needed)
        File destFile = new File( aDestDir.LocalName() );
        if ( !destFile.exists() )
        {
            if ( debug )
            {
                sLogger.debug( "  --> Destination folder created: " + aDestDir.FileName() );
            }
            destFile.mkdir();
        }

        // And move
        BG_TURL destURL = aDestDir.Child( aFile.FileName() );

        // The file to move
        File ourFile = new File( aFile.LocalName() );

        // The destination
        destFile = new File( destURL.LocalName() );

        // First try renameTo if we are on the same partition
        boolean moved = ourFile.renameTo( destFile );

        // renameTo can fail when the target already exists, so the target is deleted and the
        // rename is tried once more. The method returns null when the file was not moved.
        if ( !moved )
        {
            if ( debug )
            {
                sLogger.debug( "  --> MOVE TO " + destFile + " FAILED! " );
            }

            // Try to remove the target first and try remove again...
            if ( destFile.exists() )
            {
                if ( destFile.delete() )
                {
                    // Another try...
                    moved = ourFile.renameTo( destFile );
                }
            }
        }

        if ( moved )
        {
            return destURL;
        }

        // Warning
        sLogger.warn( "Problem while moving " + aFile + " to " + aDestDir );
        return null;
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#DoMove2SubFolder
     */
    private static boolean DoMove2SubFolder( BG_TURL aHotFolderURL, BG_TURL aFile, String aSubFolderName )
            throws Exception
    {
        BG_TURL subFolderURL = aHotFolderURL.Child( aSubFolderName );
        File subFolder = new File( subFolderURL.LocalName() );
        if ( !subFolder.exists() )
        {
            subFolder.mkdirs();
        }

        // Move the file there
        if ( null == MoveFile( aFile, subFolderURL ) )
        {
            return false;
        }

        return true;
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#MoveFile2Folder
     */
    private static File MoveFile2Folder( File aFile, File aDestinationFolder )
    {
        File toReturn = null;

        if ( !aDestinationFolder.exists() )
        {
            aDestinationFolder.mkdirs();
        }
        File newPos = new File( aDestinationFolder, aFile.getName() );
        boolean moved = aFile.renameTo( newPos );
        if ( !moved )
        {
            // Try to remove the target first
            if ( newPos.exists() )
            {
                if ( newPos.delete() )
                {
                    moved = aFile.renameTo( newPos );
                    if ( moved )
                    {
                        toReturn = newPos;
                    }
                }
            }
            // If renaming still fails, for example across partitions, the file is copied as a last
            // resort. The result is null only when the copy also fails.
            if ( !moved )
            {
                // the last (and unoptimal - copy) option...
                String problem = BG_TUtils.CopyFile( aFile, newPos, false );
                if ( null == problem )
                {
                    moved = true;
                    toReturn = newPos;
                }
                else
                {
                    // Can't do anything here...
                    sLogger.error( "Problem moving " + aFile + " to " + aDestinationFolder + " : " + problem );
                }
            }
        }
        else
        {
            toReturn = newPos;
        }
        return toReturn;
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.HF_IHotFolderImpl#translate(java.util.Hashtable,
     *      BG_TURL, BG_TURL)
     */
    public Hashtable translate( Hashtable aConfig, BG_TURL aHotFolderURL, BG_TURL aNewHotFolderURL )
    {
        // General rules only
        Hashtable returnValue = new Hashtable( 4 );

        // Get the config for the different file-types
        Hashtable orig = (Hashtable) aConfig.get( "actions" );

        if ( null != orig && !orig.isEmpty() )
        {
            Hashtable newOne = new Hashtable( 4 );
            for ( Iterator iter = orig.keySet().iterator(); iter.hasNext(); )
            {
                String key = (String) iter.next();
                newOne.put( key, TranslateActionDict( (Hashtable) orig.get( key ), aHotFolderURL,
                        aNewHotFolderURL ) );
            }
            returnValue.put( "actions", newOne );
        }

        // Get the config for other (gen. actions) file-types
        orig = (Hashtable) aConfig.get( "allfiletypes" );
        if ( null != orig )
        {
            returnValue.put( "allfiletypes", TranslateActionDict( orig, aHotFolderURL, aNewHotFolderURL ) );
        }

        // Add (unchanged) other key names from the main config
        Enumeration e = aConfig.keys();
        while ( e.hasMoreElements() )
        {
            String key = (String) e.nextElement();
            if ( key.equals( "actions" )
                    || // Treated above
                    key.equals( "allfiletypes" ) )
            {
                continue;
            }
            Object tmp = aConfig.get( key );
            // The "wfbased" dictionary is relocated in place, without a copy, and then put into
            // the result.
            if ( "wfbased".equals( key ) && tmp != null && tmp instanceof Hashtable )
            {
                TranslateURL( (Hashtable) tmp, "Destination", aHotFolderURL, aNewHotFolderURL );
            }
            returnValue.put( key, tmp );
        }

        return returnValue;
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#TranslateActionDict
     */
    private static Hashtable TranslateActionDict( Hashtable aAction, BG_TURL aOld, BG_TURL aNew )
    {
        // The action dictionary is copied before its destination is relocated, so the caller's
        // config is not changed.
        Hashtable actionDict = (Hashtable) UTL_TObjectCopier.Copy( aAction );
        // Relocate the destination to the new folder
        TranslateURL( actionDict, "Destination", aOld, aNew );
        return actionDict;
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#TranslateURL
     */
    private static void TranslateURL( Hashtable aDict, String aKey, BG_TURL aOld, BG_TURL aNew )
    {
        BG_TURL newURL = null;
        BG_TURL oldURL = (BG_TURL) aDict.get( aKey );
        if ( null != oldURL )
        {
            try
            {
                // Destination is re-expressed relative to the new hot folder, keeping its place
                // relative to the old one.
                newURL = HF_TFW.TakeOverChildRelation( aOld, oldURL, aNew );
            }
            catch ( Exception x )
            {
                sLogger.error( "Problem tranlate-relocate " + oldURL, x );
            }
            aDict.put( aKey, newURL );
        }
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#PreProcessProcessArray
     */
    private void PreProcessProcessArray()
    {
        for ( Iterator iter = iToProcess.iterator(); iter.hasNext(); )
        {
            THFEntry entry = (THFEntry) iter.next();
            entry.PreProcessDependenciesInfo();
        }
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#ConstructProcessArray
     */
    private void ConstructProcessArray( BG_TURL aNew[], BG_TURL aHotFolderURL )
    {
        // Select the kind of files that are no dependencies and ...
        // -> We first process all 'main'(A) file in a hot folder. For all other
        // files we wait until the 'main'(A) file that is dependent on them shows up...
        // Set up the information
        for ( int i = 0; i < aNew.length; i++ )
        {
            try
            {
                File fle = new File( aNew[i].LocalName() );
                if ( !fle.exists() )
                {
                    sLogger.warn( "While processing " + fle + ": file does not longer exists." );
                }
                else
                {
                    // Check if we don't have a missing dependency here
                    if ( VerifyMissingDependency( iToProcess, aNew[i] ) )
                    { // No processing at this point
                    }
                    else
                    {
                        THFEntry toAdd = new THFEntry( aNew[i], aHotFolderURL );
                        toAdd.InjectProxyProvider( iProxyProvider );
                        iToProcess.add( toAdd );
                    }
                }


            }
            catch ( Throwable x )
            {
                sLogger.error( "Problem while processing " + aNew[i].toString2(), x );
            }
        }

        // Get file info for all of them and remove the
        // 'waiting-for-deps' ones
        THFEntry[] tmp = new THFEntry[iToProcess.size()];
        iToProcess.toArray( tmp );
        for ( int i = 0; i < tmp.length; i++ )
        {
            tmp[i].SetBeingHandled( true );
            try
            {
                // Check if we don't have a missing dependency here
                if ( VerifyMissingDependency( iToProcess, tmp[i].iF ) )
                {
                    // Remove it from the list...
                    iToProcess.remove( tmp[i] );
                }
            }
            catch ( Throwable x )
            {
                sLogger.error( "Problem while processing " + tmp[i].iF.toString2(), x );
            }
            tmp[i].SetBeingHandled( false );
        }
    }

    /**
     * Holder class to group multiple files for e ticket and execute them simultaneously.
     */
    private static class TGroupLaunch
    {
        ArrayList iAllFiles = new ArrayList( 50 );
        BG_TURL iHFUrl;
        AT_TTicket iTicket;
        String iAnnotation;
        boolean iDeleteInput;
        BG_TUserInfo iUser;
        Integer iPrio;
        Object iMoveFolder;
        String iMoveFile;

        /**
         * CTor
         */
        TGroupLaunch( BG_TURL aHFURL, AT_TTicket aTicket, String aNotation, boolean aDeleteInput,
                BG_TUserInfo aUser, Integer aPrio, Object aMoveFolder, String aMoveFile )
        {
            iHFUrl = aHFURL;
            iTicket = aTicket;
            iAnnotation = aNotation;
            iDeleteInput = aDeleteInput;
            iUser = aUser;
            iPrio = aPrio;
            iMoveFolder = aMoveFolder;
            iMoveFile = aMoveFile;
        }

        /**
         * Add an entry
         */
        void addEntry( File aWorkFile, File[] aDepFiles )
        {
            iAllFiles.add( aWorkFile );
            for ( int i = 0; i < aDepFiles.length; i++ )
            {
                iAllFiles.add( aDepFiles[i] );
            }
        }

        /**
         * The main work file
         */
        File getWorkFile()
        {
            return (File) ( iAllFiles.get( 0 ) );
        }

        /**
         * Dependencies
         */
        File[] getDepFiles()
        {
            // There must be at least one file in the group; the first one is the work file.
            File[] returnValue = new File[iAllFiles.size() - 1];
            Iterator iter = iAllFiles.iterator();
            int i = 0;
            // Skip the first one
            iter.next();
            while ( iter.hasNext() )
            {
                returnValue[i++] = (File) iter.next();
            }
            return returnValue;
        }
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#ProcessProcessArray
     */
    protected void ProcessProcessArray( Hashtable aConfig, Vector aJobInfo )
    {
        THFEntry[] entries = new THFEntry[iToProcess.size()];
        iToProcess.toArray( entries );
        boolean allhandler = aConfig.containsKey( "allfiletypes" );
        if ( !allhandler )
        {
            allhandler = aConfig.containsKey( "wfbased" ); // WF based configuration
        }
        boolean groupLaunch = false;
        TGroupLaunch groupLauncher = null;
        for ( int i = 0; i < entries.length; i++ )
        {
            THFEntry entry = entries[i];
            try
            {
                // Hidden files are never processed. They are moved to Unknown and dropped from the
                // list.
                if ( entry.IsHidden() )
                {
                    // Handle this hidden file
                    if ( !entry.Move2Unknown( "Moved to unknown folder for hidden file:" ) )
                    {
                        throw new Exception( "Problem moving(1) to unknown folder for " + entry.iF.FileName() );
                    }
                    else
                    {
                        // No more processing
                        iToProcess.remove( entry );
                    }
                }
                else
                {
                    // Extract the rule from the configuration for this file
                    Object[] tmp = ExtractRuleFromConfig( entry.iInfo, aConfig );
                    Hashtable tikDict = null;
                    String ruleKey = null;
                    if ( null != tmp )
                    {
                        tikDict = (Hashtable) tmp[0];
                        ruleKey = (String) tmp[1];
                    }

                    // Process/handle the file
                    if ( null == tikDict )
                    {
                        // Out of scope situation: no matching rule
                        if ( !entry.Move2Unknown( "Moved to unknown folder for file without matching rule:" ) )
                        {
                            throw new Exception( "Problem moving(2) to unknown folder for "
                                    + entry.iF.FileName() );
                        }
                        else
                        {
                            // No more processing
                            iToProcess.remove( entry );
                        }
                    }
                    else
                    { // FOUND A RULE/TICKET FOR THE FILE IN QUESTION
                        // Set the flag for conditional processing if required
                        if ( !allhandler )
                        {
                            // Once allhandler becomes true it stays true for all later entries of
                            // this call. It is passed on as the multiple-input flag, so
                            // dependencies are only sent as extra inputs for catch-all rules.
                            StringTokenizer tokens = new StringTokenizer( ruleKey, "," );
                            while ( !allhandler && tokens.hasMoreTokens() )
                            {
                                if ( tokens.nextToken().equals( "*" ) )
                                {
                                    allhandler = true;
                                }
                            }
                        }

                        // Verify if we need to collect until all files are 'there'
                        try
                        {
                            // Grouping is only considered for catch-all rules ("allfiletypes",
                            // "wfbased" or a rule key containing "*"). A missing
                            // "GroupedLaunching" key throws, and the catch below then leaves
                            // grouping off.
                            groupLaunch = ( allhandler ) ? Boolean.TRUE.equals( ExtractFromRule( tikDict,
                                    "GroupedLaunching" ) ) : false;
                        }
                        catch ( Exception x )
                        {
                            // Ignore, key should normally not be in
                        }

                        // OK, to process for real...
                        // Configure the destination folder for the
                        // file(s)+dependencies
                        Object destDir = ExtractFromRule( tikDict, "Destination" );
                        BG_TURL destDirFolder = null;
                        if ( null != destDir )
                        {
                            // A String destination is relative to the hot folder. Any other type
                            // counts as no destination.
                            if ( destDir instanceof BG_TURL )
                            {
                                destDirFolder = (BG_TURL) destDir;
                            }
                            else if ( destDir instanceof String )
                            {
                                // Relative to our hot folder location
                                destDirFolder = entry.iHFUrl.Child( (String) destDir );
                            }
                        }
                        if ( null == destDirFolder )
                        {
                            // Oops
                            sLogger.error( "No destination specified for rule:no processing done for "
                                    + entry.iF.FileName() );
                            // No further action
                            iToProcess.remove( entry );
                            // The file is left where it is and dropped from the list. It is only
                            // looked at again if it is reported as new in a later call.
                            continue;
                        }

                        // Verify if the processing shouldn't happen (Enable property)
                        boolean enabled = ( (Boolean) ExtractFromRule( tikDict, "Enabled" ) ).booleanValue();
                        if ( !enabled )
                        {
                            // Yep, stop further action and move the file to 'Unknown'-folder
                            if ( !entry.Move2Unknown( "Moved to unknown folder for hotfolder with disabled rule:" ) )
                            {
                                throw new Exception( "Problem moving(3) to unknown folder for "
                                        + entry.iF.FileName() );
                            }
                            else
                            {
                                // No more processing
                                iToProcess.remove( entry );
                            }
                            continue;
                        }

                        // Verify if all dependencies for the file are 'in place'
                        Object[] tmpDep = entry.VerifyMissingDependencies( destDirFolder );
                        File[] depFiles = null;
                        if ( null == tmpDep )
                        {
                            // Nothing to do
                            depFiles = new File[0];
                        }
                        else
                        {
                            String del = (String) tmpDep[0];
                            if ( null != del )
                            {
                                // Yep, can't do anything at this moment
                                sLogger.info( "Waiting to process " + entry.iF.FileName()
                                        + " : missing dependencies:" + del );
                                // The entry stays in iToProcess, so the file is tried again on a
                                // later call, when more files have arrived.
                                continue;
                            }
                            depFiles = (File[]) tmpDep[1];
                        }
                        // Yes, first remove it from the list...
                        iToProcess.remove( entry );

                        // Move the file - the possible dependencies are moved
                        // elsewhere
                        File destFile = new File( destDirFolder.LocalName() );
                        // The file is moved first, and the dependencies follow into the same
                        // destination folder.
                        File newFile = MoveFile2Folder( new File( entry.iF.LocalName() ), destFile );
                        if ( null != newFile )
                        { // Moved // yes,
                            // fix up possible dependencies
                            // Move - except when in the Input folder - the dependecies to
                            // the destination folder too or check if Absolute ref. - we set
                            // them to null in this case
                            for ( int j = 0; j < depFiles.length; j++ )
                            {
                                // Dependencies outside the entry folder, the hot folder, Unknown
                                // and the destination are left in place and set to null. A
                                // dependency whose move fails also becomes null, and
                                // ExecuteTicketForFile skips null entries.
                                if ( entry.IsAbsoluteReference( depFiles[j], destFile ) )
                                { // Nothing to do
                                    depFiles[j] = null;
                                }
                                else
                                {
                                    File newDep = MoveFile2Folder( depFiles[j], destFile );
                                    depFiles[j] = newDep;
                                }
                            }

                            // The ticket to execute for the given type of file
                            AT_TTicket toRun = (AT_TTicket) ExtractFromRule( tikDict, "Ticket" );

                            // The annotation
                            String annotation = null;
                            try
                            {
                                annotation = (String) ExtractFromRule( tikDict, "Annotation" );
                            }
                            catch ( Exception x )
                            {
                                // Ignore, key should normally not be in
                            }

                            if ( null != toRun )
                            {
                                // Do we need to delete the input
                                boolean delInput = false;
                                try
                                {
                                    delInput = ( (Boolean) ExtractFromRule( tikDict, "DeleteInput" ) )
                                            .booleanValue();
                                }
                                catch ( Exception x )
                                {
                                    // Ignore, key should normally not be in
                                }

                                // Get the user who is connected to the hot folder
                                BG_TUserInfo hfUser = null;
                                // A "User" of any other type is ignored, and the default user is
                                // used instead.
                                if ( aConfig.containsKey( "User" ) )
                                {
                                    Object obj = aConfig.get( "User" );
                                    if ( obj instanceof BG_TUserInfo )
                                    {
                                        hfUser = (BG_TUserInfo) obj;
                                    }
                                }
                                if ( null == hfUser )
                                {
                                    hfUser = GetDefaultUser();
                                }

                                // Check whether we have already a priority set
                                Integer prio = null;
                                // A configured Integer priority overrides the default of 1, which
                                // is normal.
                                if ( aConfig.containsKey( "Priority" ) )
                                {
                                    Object obj = aConfig.get( "Priority" );
                                    if ( obj instanceof Integer )
                                    {
                                        prio = (Integer) obj;
                                    }
                                }
                                if ( null == prio )
                                {
                                    prio = sNormalPriority;
                                }

                                // Check if the output has to be moved afterwards
                                Object moveFolder = null;
                                String moveFile = null;
                                // Move settings are only read when "move" is exactly Boolean.TRUE.
                                if ( Boolean.TRUE.equals( tikDict.get( "move" ) ) )
                                {
                                    moveFolder = tikDict.get( "move.folder" );
                                    moveFile = (String) tikDict.get( "move.file" );
                                }
                                // Only the first matching entry fixes the ticket, annotation,
                                // user, priority and move settings of the group. The files of
                                // later entries are only added to the group, and the whole group
                                // runs as one task after the loop.
                                if ( groupLaunch && groupLauncher == null )
                                {
                                    groupLauncher = new TGroupLaunch( entry.iHFUrl, toRun,
                                            annotation, delInput, hfUser, prio, moveFolder, moveFile );
                                }
                                if ( null == groupLauncher )
                                {
                                    ExecuteTicketForFile( entry.iHFUrl, newFile, depFiles, allhandler,
                                            toRun, annotation, delInput, hfUser, aJobInfo, prio.intValue(),
                                            moveFolder, moveFile );
                                }
                                else
                                {
                                    // collect the ones, can also be multiple. but always execute the
                                    // first one at exit time...
                                    groupLauncher.addEntry( newFile, depFiles );
                                }
                            }
                            else
                            { // No ticket
                                sLogger.error( "No ticket configured for " + entry.iHFUrl.toString2() );
                            }
                        }
                    }
                }
            }
            catch ( Throwable x )
            {
                // Any failure only skips this entry. The remaining entries are still processed.
                sLogger.error( "Problem while processing " + entry.iF.toString2(), x );
            }
        }

        // Launch the grouped tickets on one large one...
        if ( groupLauncher != null )
        {
            try
            {
                ExecuteTicketForFile( groupLauncher.iHFUrl, groupLauncher.getWorkFile(), groupLauncher
                        .getDepFiles(), true, groupLauncher.iTicket, groupLauncher.iAnnotation,
                        groupLauncher.iDeleteInput, groupLauncher.iUser, aJobInfo, groupLauncher.iPrio
                                .intValue(), groupLauncher.iMoveFolder, groupLauncher.iMoveFile );
            }
            catch ( Throwable x )
            {
                sLogger.error( "Problem while processing grouped entries in " + groupLauncher.iHFUrl.toString2(), x );
            }
        }
    }

    /**
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#VerifyMissingDependency
     */
    private boolean VerifyMissingDependency( ArrayList aToCheckAgainst, BG_TURL aFileToCheck )
            throws Exception
    {
        boolean returnValue = false;

        // Loop over all files in given list, but skip the cases where
        // we are currently busy with the file(entry)
        for ( Iterator iter = aToCheckAgainst.iterator(); !( returnValue ) && iter.hasNext(); )
        {
            THFEntry entry = (THFEntry) iter.next();

            // The entry being checked is skipped, so a file never counts as a dependency of
            // itself.
            if ( entry.IsBeingHandled() )
            {
                continue;
            }

            if ( sLogger.isDebugEnabled() )
            {
                sLogger.debug( "? is a missing dependency for file " + entry.iF.FileName() );
            }

            // Verify if the file eventually does not longer exist
            if ( !entry.StillExists() )
            {
                // Big problem - remove it from our ToProcess list
                sLogger.debug( "File " + entry.iF.FileName()
                        + " removed from 'wait'-folder behind my back so removing it from ToProcess list!" );
                // The entry's file has vanished, so the entry is dropped through the iterator.
                // This is the only removal allowed while iterating.
                iter.remove();
            }
            else
            {
                returnValue = entry.IsMissingDependency( aFileToCheck.FileName() );
            }
        }

        if ( !returnValue && sLogger.isDebugEnabled() )
        {
            sLogger.debug( aFileToCheck.FileName() + " is NOT a missing dependency (yet)" );
        }

        return returnValue;
    }

    /** ************************************************************************
     * @see com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder#TL2TMPriority
     */
    private static int TL2TMPriority( int aUI_Priority )
    {
        int priority = 0;

        // Maps the UI priority to a task manager priority: 0 gives -50, 1 gives 0, 2 gives 50 and
        // 3 gives 127. Any other value falls back to 0, the same as the normal priority 1.
        if ( aUI_Priority == 0 )
        {
            priority = -50;
        }
        else if ( aUI_Priority == 1 )
        {
            priority = 0;
        }
        else if ( aUI_Priority == 2 )
        {
            priority = 50;
        }
        else if ( aUI_Priority == 3 )
        {
            priority = 127;
        }

        return priority;

    } // End TL2TMPriority

    /**
     * Applies the destination settings to the given ticket. The parameters here are the raw values
     * of the HF config.
     * 
     * @param aToApplyTo
     *            The ticket to apply the values to.
     * @param aOutputDir
     *            The output dir, may be anything including BG_TURL and true.
     * @param aOutputPath
     *            The file, as last part, may be null or empty - then it means the same as the input
     *            name.
     */
    private static void ApplyOutputSpecInTicket( AT_TTicket aToApplyTo, Object aOutputDir, String aOutputPath )
    {
        // OK, first the directory part
        if ( aOutputDir != null )
        {
            // Treat it as entry in the task info dict
            aToApplyTo.TaskInfo().put( "OutputDir", aOutputDir );
        }
        else
        { // Empty the ODIR
            aToApplyTo.SetOutputDir( "" );
        }

        // Now the path/filename part
        // There is one to cause problems although would be a valid local file name
        // - this being separated by a '/>'
        if ( aOutputPath != null )
        { // Decompose into dir+name
            // Look for the last, real separator
            int lastSep = LastSep( aOutputPath );
            // A path containing a separator overrides the output dir set above. Null clears the
            // output name.
            if ( lastSep < 0 )
            { // It is pure name without any dir-specifier
                aToApplyTo.SetOutputName( aOutputPath );
            }
            else
            { // Should be with path info
                aToApplyTo.SetOutputDir( aOutputPath.substring( 0, lastSep ) );
                aToApplyTo.SetOutputName( aOutputPath.substring( lastSep + 1 ) );
            }
        }
        else
        { // Empty the file part
            aToApplyTo.SetOutputName( "" );
        }

    }

    /**
     * This gives the real sep after which a file name follows.
     * 
     * @param aPath
     *            The string where the last sep is to be found.
     * @return The index, must be <0 if not found.
     */
    private static int LastSep( String aPath )
    {
        // Returns the index of the last '/' that is not the start of a "/>" sequence, or -1 when
        // there is none. For example, with "out/a/>b" the '/' at index 5 starts "/>", so the
        // search goes on in "out/a" and returns 3. The caller then splits this into dir "out" and
        // name "a/>b".
        int last = -1;
        String path = aPath;
        while ( last < 0 )
        {
            last = path.lastIndexOf( '/' );
            if ( last >= 0 )
            {
                // A clash with the treatment of the '/>' sequence
                int altered = path.lastIndexOf( "/>" );
                // Continue yes/no
                if ( last == altered )
                {
                    // Cutting the path at the clashing '/' lets the next lastIndexOf look only at
                    // the earlier part. The loop therefore ends after at most one try per '/' in
                    // the path.
                    path = path.substring( 0, last ); // Gives the next try with the remaining
                    // to see if there is a separator...
                    last = -1;
                    continue;
                }
                // If not equal we found the right one and don't continue
                break;
            }
            // No separator found
            break;
        }
        return last;
    }

    /**
     * Captures the information for a file between the HotFOlder code !!Only!!
     */
    protected static class THFEntry
    {
        /**
         * iF is the file, iD its parent folder, iHFDir the hot folder.
         */
        THFEntry( BG_TURL aF, BG_TURL aHFUrl ) throws Exception
        {
            iF = aF;
            iHFUrl = aHFUrl;
            iD = new File( iF.Parent().LocalName() );
            iHFDir = new File( iHFUrl.LocalName() );
            iUnknownDir = new File( iHFDir, sUnknown );
        }

        public BG_TURL iF;

        public BG_TURL iHFUrl;

        File iHFDir;

        File iUnknownDir;

        /*
         * infos
         */
        public BG_TFileInfo iInfo; // public for easy access from outside code

        /*
         * dependencies
         */
        ArrayList iDep;

        short iHasDep = 0; // 0 == no request performed yet, 1 == there are none, 2 == there are
        // some

        /**
         * Internal (non-shareable) proxy provider to access worker methods
         */
        HF_TFW iProxyProvider;

        /**
         * This method injects the internal (non-shareable) HF_TFW instance.
         */
        void InjectProxyProvider( HF_TFW aProxyProvider )
        {
            iProxyProvider = aProxyProvider;
        }

        /*
         * Set, reset and query flag. Only relevant for 'internal' usage.
         */
        void SetBeingHandled( boolean aFlag )
        {
            iFlag1 = aFlag;
        }

        boolean IsBeingHandled()
        {
            return iFlag1;
        }

        boolean iFlag1;

        /**
         * Test if we still exist
         */
        boolean StillExists() throws Exception
        {
            return ( new File( iF.LocalName() ).exists() );
        }

        /**
         * Call this to assure that is doing its thing right.
         */
        void PreProcessDependenciesInfo()
        {
            // For tiff-it files the dependencies are checked again each time
            if ( iInfo != null )
            {
                if ( iInfo.GetFileType().equalsIgnoreCase( "tiff-it" ) )
                {
                    ClearDependenciesInfo();
                }
            }
        }

        /*
         * Clear any info build up.
         */
        void ClearDependenciesInfo()
        {
            iHasDep = 0;
            iDep = null;
        }

        /**
         * Get the dependencies (if any).
         */
        ArrayList GetDependencies() throws Exception
        {
            ArrayList returnValue = null;

            // iHasDep caches the lookup: 0 means not asked yet, 1 means none, 2 means iDep holds
            // the list. A cached result is only cleared through ClearDependenciesInfo.
            if ( iHasDep == 2 )
            {
                returnValue = iDep;
            }
            else if ( iHasDep == 0 )
            {
                // First must determine this flag then
                // see if the properties dictate ignoring the external references for this file type.
                boolean ok2GetRefs = true;
                // When iInfo is not yet loaded, this type check cannot apply. The dependencies are
                // then fetched anyway, and the check is repeated below once the info is loaded.
                if ( HF_THotFolder.sFTIgnExtRefs.length() > 0 )
                {
                    if ( iInfo != null )
                    {
                        String ft = iInfo.GetFileType();
                        if ( ( HF_THotFolder.sFTIgnExtRefs.indexOf( ";" + ft + ";" ) >= 0 ) )
                        {
                            // must exclude it then.
                            ok2GetRefs = false;
                        }
                    }
                }
                BG_TList dependencies = null;
                if ( ok2GetRefs )
                {
                    // Must obtain them from the file this time then.
                    dependencies = HF_THotFolder.DoGetDependencies( iProxyProvider, iF,
                            iF.Child( HF_THotFolder.sUnknown ) );
                }
                if ( null == dependencies )
                {
                    iHasDep = 1;
                }
                else
                {
                    // Now, if dependent files are present, check if the file type of this
                    // file is one whose references are to be ignored.
                    boolean internalIgnoreFlag = false;
                    if ( HF_THotFolder.sFTIgnExtRefs.length() > 0 )
                    {
                        if ( iInfo == null )
                        {
                            // IsHidden loads iInfo as a side effect. The next line relies on that.
                            IsHidden(); // triggers the request of information about this file.
                        }
                        String ft = iInfo.GetFileType();
                        if ( ( HF_THotFolder.sFTIgnExtRefs.indexOf( ";" + ft + ";" ) >= 0 ) )
                        {
                            // must exclude it then.
                            internalIgnoreFlag = true;
                        }
                    }
                    // last decision then to take
                    if ( !internalIgnoreFlag )
                    {
                        iHasDep = 2;
                        iDep = new ArrayList( dependencies.size() + 1 );
                        for ( Enumeration e = dependencies.elements(); e.hasMoreElements(); )
                        {
                            BG_TURL file = (BG_TURL) e.nextElement();
                            iDep.add( file );
                        }
                        returnValue = iDep;
                    }
                    else
                    {
                        // We ignore the dependent files for that file type...
                        iHasDep = 1;
                    }
                }
            }

            return returnValue;
        }

        /**
         * Test if the file is a missing dependency.
         * 
         * @param aFileTest
         *            The file to test (String only, the parent is not relevant).
         */
        boolean IsMissingDependency( String aFileTest ) throws Exception
        {
            boolean returnValue = false;

            ArrayList deps = GetDependencies();
            if ( null != deps )
            {
                for ( Iterator iter = deps.iterator(); !( returnValue ) && iter.hasNext(); )
                {
                    BG_TURL checkFile = (BG_TURL) iter.next();
                    if ( HF_THotFolder.sLogger.isDebugEnabled() )
                    {
                        HF_THotFolder.sLogger.debug( "comparing against dependency " + checkFile.FileName() );
                    }
                    // Only the file name is compared, case-insensitively. The referenced folder
                    // plays no part.
                    if ( checkFile.FileName().equalsIgnoreCase( aFileTest ) )
                    {
                        if ( HF_THotFolder.sLogger.isDebugEnabled() )
                        {
                            HF_THotFolder.sLogger.debug( aFileTest + " is a missing dependency for "
                                    + iF.toString2() );
                        }
                        returnValue = true;
                    }
                }
            }
            return returnValue;
        }

        /**
         * Test if the file is a 'hidden' file
         */
        public boolean IsHidden() throws Exception
        {
            if ( iInfo == null )
            {
                Object info = HF_THotFolder.GetFileInfo( iProxyProvider, iF, iHFUrl.Child( sUnknown ),
                        true ).get( "Info" );
                iInfo = (BG_TFileInfo) info;
            }
            // The info is loaded once, with type and info, and then reused by later checks.
            return ( iInfo.GetFileType().equalsIgnoreCase( "hidden" ) );
        }

        /**
         * Move the file to the 'unknown' folder.
         * 
         * @return true when ok, may throw exception when not ok
         */
        public boolean Move2Unknown( String aMsg ) throws Exception
        {
            return Move2SubFolder( aMsg, sUnknown );
        }

        /**
         * Move the file to the 'error' folder.
         * 
         * @return true when ok, may throw exception when not ok
         */
        public boolean Move2Error( String aMsg ) throws Exception
        {
            return Move2SubFolder( aMsg, sError );
        }

        /**
         * Move it to subdir.
         * 
         * @param aMsg
         *            the Message to put in the log
         * @param aSubFolder
         *            the sub folder
         * @return true when ok, may throw exception when not ok
         */
        private boolean Move2SubFolder( String aMsg, String aSubFolder ) throws Exception
        {
            // Returns false when the move failed. Callers turn that into an exception.
            if ( HF_THotFolder.DoMove2SubFolder( iHFUrl, iF, aSubFolder ) )
            {
                HF_THotFolder.sLogger.debug( aMsg + iF.FileName() ); // Already in place here
                return true;
            }
            return false;
        }

        /**
         * Get all applicable dependent files.
         * 
         * @return The missing deps as String and as 2.param the found files, or null without dependencies.
         */
        Object[] VerifyMissingDependencies( BG_TURL aFinalFile ) throws Exception
        {
            Object[] returnValue = null;

            ArrayList deps = GetDependencies();
            if ( null != deps )
            {
                returnValue = new Object[2];
                String missing = "";

                // Do the check...
                ArrayList all = new ArrayList( 10 );
                for ( Iterator iter = deps.iterator(); iter.hasNext(); )
                {
                    BG_TURL checkFile = (BG_TURL) iter.next();

                    File f = FindDependentFile( checkFile, aFinalFile );
                    if ( null == f )
                    {
                        // Not found, remember it as missing
                        missing += checkFile.FileName() + ";";
                    }
                    else
                    {
                        all.add( f );
                    }
                }

                // Collect the found files
                File[] dest = new File[all.size()];
                all.toArray( dest );

                // Return the result
                returnValue[0] = ( missing.length() > 0 ) ? missing : null;
                returnValue[1] = dest;
            }

            return returnValue;
        }

        File iD;

        /**
         * Look up a dependent file in the known folders; null if not found.
         * 
         * @param aFile
         *            The file to check against
         * @param aFinalFile
         *            If given (!=null) it is also regarded as a possible folder for dependencies.
         */
        File FindDependentFile( BG_TURL aFile, BG_TURL aFinalFile ) throws Exception
        {
            File returnValue;

            // Set up basic info
            // 1) In the current folder?
            returnValue = new File( aFile.LocalName() );
            boolean found = returnValue.exists();

            // 2) In our local folder
            if ( !found )
            {
                returnValue = new File( iD, aFile.FileName() );
                found = returnValue.exists();
            }

            // 3) In the hot-folder?
            if ( !found )
            {
                returnValue = new File( iHFDir, aFile.FileName() );
                found = returnValue.exists();
            }

            // 4) In the unknown folder?
            if ( !found )
            {
                returnValue = new File( iUnknownDir, aFile.FileName() );
                found = returnValue.exists();
            }

            // 5) In the final destination folder?
            if ( !found && null != aFinalFile )
            {
                returnValue = new File( new File( aFinalFile.LocalName() ), aFile.FileName() );
                found = returnValue.exists();
            }

            return ( found ) ? returnValue : null;
        }

        /**
         * Check who is moved where: make absolute references on the same folder null here
         */
        boolean IsAbsoluteReference( File aChild, File aFinalFolder )
        {
            // Returns true when the dependency lives outside all the folders the hot folder moves
            // files between, so it is left in place. If the parent cannot be compared, the
            // dependency is also treated as absolute.
            try
            {
                File parent = aChild.getParentFile();
                // If it's a child of iD don't care here
                if ( parent.equals( iD ) )
                {
                    return false;
                }
                // If in the HF folder -> ignore for now(!)
                if ( parent.equals( iHFDir ) )
                {
                    return false;
                }
                // If in the unknown folder -> ignore too
                if ( parent.equals( iUnknownDir ) )
                {
                    return false;
                }
                // If in the final destination folder -> ignore too
                if ( parent.equals( aFinalFolder ) )
                {
                    return false;
                }
                // Absolute...
                return true;
            }
            catch ( Throwable x )
            {
                // Ignore here.
                HF_THotFolder.sLogger.error( "", x );
            }
            return true;
        }
    }
}
