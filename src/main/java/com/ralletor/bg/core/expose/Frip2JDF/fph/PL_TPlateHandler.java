/*
 * Keeps the plate database in step with plate-handling events and with the devices that expose
 * merged (flexo) plates. HandleEvent deals with configuration and due-date changes at once and
 * hands every other plate-handling event or device state code to a single worker thread, which
 * runs ProcessEvent on each event in turn. ProcessEvent creates plate separations, records merged
 * plates and their layouts, and moves plates and separations through their state strings. A second
 * daemon thread periodically asks each device about unfinished merged plates and settles their
 * state. The constructor queues the first reconsideration pass before Start is called, so it runs
 * only once Start has enabled the queue and launched the worker.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.dfs.cdid.clt.CDID_TEvent;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The plate handling for CTP plates
 *
 */
final class PL_TPlateHandler implements EB_IHandler {


    /**
     * Event key that marks a hashtable as a plate-handling request; HandleEvent queues any event
     * carrying it for the worker thread.
     */
    static final String sPlateHandlingEvent = "PlateHandling";
    
    private static final int sRecentWFIdsSize = 400;

    
    private PL_TDB                iPlateDB;
    private TPlReqEvProcessor     iPlReqEvProcessor;
    private String                iHost;
    private TM_TProxy             iTMProxy;
    private PL_TReporter          iReporter;
    private PL_TDiskHandler       iDiskHandler;
    private TReconsideration2     iReconsideration2;
    private boolean               iAllowNonUniqueQID;

    
    private static Logger sLogger = Logger.getLogger( PL_TPlateHandler.class );
    
    /**
     * Read once from the system properties in the static block below; fph.shortdev defaults to 1,
     * so short device names are on unless set to 0 or less.
     */
    private static boolean sUseShortDeviceName = true;
    /**
     * Defaults to off through fph.aliens=0; when on, a READY report for a plate the database does
     * not know creates a new merged plate row.
     */
    private static boolean sRegisterAlienPlates = false;

    
    private static final String sCmdFetchWFTic   = "FWFT";
    private static final String sCmdUpdateWFTic  = "UWFT";
    private static final String sCmdUpdateWFTic2 = "UWFT2";
    

    static {
        // Integer.getInteger returns the default when the property is missing or not a number, so
        // only a value above zero turns the option on.
        sUseShortDeviceName =  Integer.getInteger("fph.shortdev", 1).intValue() > 0;
        sRegisterAlienPlates =  Integer.getInteger("fph.aliens", 0).intValue() > 0;
    }
    
    /**
	 * Constructor
	 * @param tmProxy TM_TProxy
	 * @param plateDB PL_TDB
	 * @param noUse boolean
	 */
    PL_TPlateHandler(TM_TProxy tmProxy, PL_TDB plateDB, boolean noUse) {
    	
        // The host taken from the task-manager proxy is kept for the device proxy that each
        // reconsideration pass opens.
        iTMProxy = tmProxy;      
        iPlateDB = plateDB;
        iHost = iTMProxy.GetHost();
        // The processor's queue starts in the stopped state, so events submitted before Start wait
        // until Start enables the queue and launches the worker.
        iPlReqEvProcessor = new TPlReqEvProcessor( "PlateHandlingEventProcessor" );
        iReconsideration2 = new TReconsideration2();
        // Queued as the first entry, so the delayed initial reconsideration runs on the event
        // thread before any later event.
        iPlReqEvProcessor.Submit(new TReconsiderStart(iReconsideration2));

    }
    
    /**
	 * Set the Palte database
	 * @param pldb coming from external
	 */
    void setDB(PL_TDB pldb){
    	iPlateDB = pldb;
    }
    
    void setReporter( PL_TReporter reporter ){
        iReporter = reporter;
    }
    
    void setDiskHandler( PL_TDiskHandler dh ){
        iDiskHandler = dh;
    }
    
    /**
     * When true, merged plate ids are built from the device's queue id alone, without the
     * reporting host.
     */
    void setAllowNonUniqueQID( boolean nuqid ){
        iAllowNonUniqueQID = nuqid;
    }
    
    void Start() {
        // The queue must be enabled before the thread starts, because the worker loop exits at
        // once while the queue is inactive.
        iPlReqEvProcessor.iQueue.StartWorking();
        iPlReqEvProcessor.Start();
    }
    
    void Stop() {
        // Stopping the queue makes the worker leave its loop when the blocked GetHeadEntry throws
        // SimpleQueueNotActiveException.
        iReconsideration2.Stop();
        iPlReqEvProcessor.Stop();
    }
    
    /**
     * Wakes the reconsideration thread early; it has no effect unless that thread is waiting in
     * its sleep.
     */
    void runReconsider2() {
        iReconsideration2.runNow();
    }

    /**
	 * Called on next mq event
	 * @param ev the EB event.
	 */
    public void HandleEvent(Hashtable ev) {
        
        // The device codes 802, 823, 302 and 323 count as plate-handling events even without the
        // PlateHandling key; any other CDID code is only logged and dropped.
        Object cdidCode = ev.get( "CDID-Code" );
        if( ! ev.containsKey( sPlateHandlingEvent ) && 
            !"802".equals( cdidCode ) && !"823".equals( cdidCode ) && 
            !"302".equals( cdidCode ) && !"323".equals( cdidCode ) ) {

            // Configuration changes are passed to the reporter and disk handler directly on the
            // caller's thread, skipping whichever is still unset.
            if( "MQConfigChanged".equals( ev.get( "Operation" ) ) ) {
                BG_TTree config = (BG_TTree) ev.get( "Config" );
                if( iReporter != null ){
                    iReporter.setMQConfigTree( config );
                }
                if( iDiskHandler != null ){
                    iDiskHandler.setMQConfigTree( config );
                }
            }
            else if( "JobUpdated".equals( ev.get( "Operation" ) ) && "ElemServer".equals( ev.get( "Type" ) ) ){
                Date dueDate = null;
                Hashtable data = (Hashtable) ev.get( "data" );
                if( data != null ){
                    Object dueObj = data.get( "DueDate" );
                    if( dueObj != null && dueObj instanceof Date ){
                        dueDate = (Date) dueObj;
                    }
                }
                if( dueDate != null ){
                    String jid_ldid = (String) ev.get( "ID" );
                    // The event ID is passed unchanged as the job key; the returned count is how
                    // many plate rows were changed, and only a positive count is logged.
                    int cnt = iPlateDB.whenJobDueChanged( jid_ldid, dueDate );
                    if( cnt > 0 ){
                        sLogger.info( "Enforced Due change for pressplates: " + cnt );
                    }
                }
            }
            else if( cdidCode != null ){
                sLogger.debug( "skipping CDID-Event with CDID-Code=" + cdidCode );
            }
            
        }
        else {
        	// Everything queued here is handled in order by the single worker thread, so
        	// ProcessEvent never runs concurrently with itself.
        	iPlReqEvProcessor.Submit( ev );
        }

    }
    
    /**
	 * Error out plates
	 * @param list the plates in error
	 * @return the number of plates
	 * @throws Exception will get the exception
	 */
    int ErrorOutPlateSeps(List<String> list) throws Exception {

        // The ids are looked up first, so ids without a stored plate separation are simply absent
        // from the values passed on.
        return ErrorOutPlateSeps( iPlateDB.FetchPlateSeps(list).values() );
    }
    
    /**
	 * Error out plates
	 * @param filterSet input filter set
	 * @return the number of entries
	 * @throws Exception will get the exception in case of error
	 */
    int ErrorOutPlateSeps(DB_TFilterSet filterSet) throws Exception {

        // The observer collects matching separations while the database iterates and errors them
        // out in batches, so a large result never has to be held at once.
        TErrorOutObserver observer = new TErrorOutObserver();
        iPlateDB.IteratePlateSeps( filterSet,  observer );
        // whenDone flushes the last partial batch; the returned count covers only batches whose
        // update succeeded.
        return observer.whenDone();
    }
    
    
    /**
     * Observer used by the filter-based error-out: it skips test strips, flushes every 20
     * collected separations and sums the rows each flush updates.
     */
    private class TErrorOutObserver implements Observer {
        
        private ArrayList<PL_TPlateSepWrapper> iPlSeps;
        private int iCnt = 0;
        
        TErrorOutObserver() {
            iPlSeps = new ArrayList<PL_TPlateSepWrapper>( 15 );
        }
        
        
        public void update(Observable observable, Object obj) {

            if( obj instanceof PL_TPlateSepWrapper ){

                PL_TPlateSepWrapper plSepWr = (PL_TPlateSepWrapper) obj;
                if( plSepWr.isTestStrip() ){
                    return;
                }
                
                iPlSeps.add( plSepWr );
                // When the batch reaches 20 it is copied and cleared before the update, so the
                // list handed to the database is no longer the one being refilled.
                if( iPlSeps.size() >= 20 ){
                    ArrayList list = new ArrayList( (iPlSeps.size() + 1) );
                    list.addAll( iPlSeps );
                    iPlSeps.clear();
                    errorOut( list );
                }
            }
        }
        
        /**
         * Must be called once the iteration has finished; without it up to 19 separations would
         * never be errored out.
         */
        int whenDone() {
            if( iPlSeps.size() > 0 ){
                errorOut( iPlSeps );
            }
            return iCnt;
        }
         
        /**
         * A failing batch is logged and not counted, and later batches still go through.
         */
        private void errorOut( ArrayList<PL_TPlateSepWrapper> list ){
            try {
                iCnt += ErrorOutPlateSeps( list );
            }
            catch (Throwable t){
                sLogger.error("Problem ErrorOutPlateSeps." , t);
            }
        }
    }
    
    /**
     * Marks each separation as an exposure error finished now, with its used area and waste reset
     * to zero; null entries and test strips are dropped before the single batch update.
     */
    private int ErrorOutPlateSeps(Collection<PL_TPlateSepWrapper> plSeps ) throws Exception {


        Date now = new Date();
        ArrayList list = new ArrayList( plSeps.size() );
        for (PL_TPlateSepWrapper ps : plSeps) {

            if (ps == null) {
                continue;
            }
            if (ps.isTestStrip()){
                continue;
            }
            list.add(ps);
            // All separations in one call share the same finish time.
            ps.setExpFinished(now);
            
            ps.setModF("A");
            ps.setExpState("ST50:EXP_ERROR");
            ps.setUsedArea(0.0D);
            ps.setWaste(0.0D);

        } 

        return iPlateDB.UpdatePlateSeps(list);
    }
    
    /**
     * Unlike the exposure error-out, this marks the cutting step as failed and keeps test strips.
     */
    int ErrorOutPlateSeps2(List<String> list) throws Exception {

        Hashtable plateSeps = iPlateDB.FetchPlateSeps(list);
        Date now = new Date();
        ArrayList<PL_TPlateSepWrapper> nlist = new ArrayList<PL_TPlateSepWrapper>( plateSeps.size() );

        for( PL_TPlateSepWrapper ps : (Collection<PL_TPlateSepWrapper>) plateSeps.values() ){
            
        	if( ps == null ){
        		continue;
        	}

            nlist.add( ps );
            ps.setCutFinished( now );
            ps.setCutState( "STC50:DONE_ERROR" );

        }
        return iPlateDB.UpdatePlateSeps( nlist );        
    }


    /**
     * Dispatches one queued event on its Operation value; events without a known Operation but
     * with a CDID-Code are device state reports handled in the last branch.
     */
    private void ProcessEvent(Hashtable event) throws Exception {

        String op = (String) event.get("Operation");
        String taskId = (String) event.get("TaskID");
        
        // NEW turns each queue entry of a request into one plate separation row in the initial
        // queued, submitted state.
        if( "NEW".equals( op ) ){
            sLogger.debug( "incoming PlateHandling event NEW" );
            
            String jid = (String) event.get("JID");
            String wfId = (String) event.get("WFID");
            String mqName = (String) event.get("PlateType");

            // MQImgs must be present; a missing list makes the loop throw, and the worker logs the
            // exception.
            List<MQ_TQEntryWrapper> mqEntries = (List<MQ_TQEntryWrapper>) event.get("MQImgs");

            ArrayList<String> groupsToErrOut = new ArrayList<String>( 20 );
            ArrayList<PL_TPlateSepWrapper> createdPlSeps = new ArrayList<PL_TPlateSepWrapper>( 20 );
            
            // Each creation gets the last separation actually created, so a failed creation does
            // not break the chain passed to CreatePlateSep.
            PL_TPlateSepWrapper prevNew = null;
            
            for( MQ_TQEntryWrapper imgEntry : mqEntries ){
                
                PL_TPlateSepWrapper psWrapper = new PL_TPlateSepWrapper();
                psWrapper.setJobId( jid );
                psWrapper.setGroupId( wfId );
                psWrapper.setGroupIdTS( (String) event.get( "GRPIDTS" ) );
                psWrapper.setCreator( (String) event.get( "Source" ) );
                psWrapper.setRequestDate( new Date() );
                
                // Every new separation stands for exactly one image.
                psWrapper.setImages((short) 1);

                psWrapper.setId( imgEntry.getId() );
                psWrapper.setRotId( imgEntry.getRotId() );
                psWrapper.setOrderId( imgEntry.getOrderId() );
                psWrapper.setJobDesc( imgEntry.getJobDesc() );
                psWrapper.setCustomerId( imgEntry.getCustomerId() );
                psWrapper.setCustomerName( imgEntry.getCustomerName() );
                psWrapper.setDueDate( imgEntry.getDueDate() );
                psWrapper.setFolder( imgEntry.getFolder().toString2() );
                psWrapper.setFile( imgEntry.getFileName() );
                psWrapper.setIdOnPlate( imgEntry.getIdOnPlate() );
                psWrapper.setLblOnPlate( imgEntry.getLblOnPlate() );
                psWrapper.setLblPosition( imgEntry.getLblPosition() );
                psWrapper.setInk( imgEntry.getInk() );
                psWrapper.setSizeV( imgEntry.getSizeV() );
                psWrapper.setSizeH( imgEntry.getSizeH() );
                psWrapper.setRotation( imgEntry.getRotation() );
                psWrapper.setHD( imgEntry.hasHD() );
                
                // Grouping keys 100 to 102 and 1 to 5 are copied, eight keys in all.
                for( int kk = 100; kk <= 102; kk++ ){
                    psWrapper.setGroupingKey( kk, imgEntry.getGroupingKey( kk ) );
                }
                for( int kk = 1; kk <= 5; kk++ ){
                    psWrapper.setGroupingKey( kk, imgEntry.getGroupingKey( kk ) );
                }
                
                // A PlateType in the event takes precedence over the queue name stored on each
                // entry.
                psWrapper.setBrand( mqName!=null ? mqName : imgEntry.getMQName() );
                psWrapper.setMediaType( imgEntry.isTestStrip()?"TestStrip":"Plate" );
                psWrapper.setPriority( "n" );
                psWrapper.setManufacturer( "" );
                psWrapper.setThickness( 0D );
                psWrapper.setExpState( "ST05:MQ" );
                // needsCutting reads fields set above, so this line has to stay after them.
                psWrapper.setCutState( psWrapper.needsCutting() ? "STC05:NOTREADYFORCUTTING" : "STC01:NA" ); 
                psWrapper.setGlbState( "GST10:SUBMITTED" );
                
                psWrapper.setDefaultQueuedOnCDITS();
                
                PL_TPlateSepWrapper newPlSep = iPlateDB.CreatePlateSep( psWrapper, prevNew );

                if( newPlSep != null ){
                    prevNew = newPlSep;
                }

                // Each group id is listed once, and only groups of non-test-strip entries are
                // reconsidered.
                if( psWrapper.getGroupId() != null && !groupsToErrOut.contains( psWrapper.getGroupId() ) && !imgEntry.isTestStrip() ){
                    groupsToErrOut.add( psWrapper.getGroupId() );
                }

                if( newPlSep != null ){
                    createdPlSeps.add( newPlSep );
                }
                
            }

            // Groups are reconsidered only after all separations of the request exist, so the
            // reconsideration sees the whole request.
            for( String group : groupsToErrOut ){
                iPlateDB.ReconsiderPlateSepGroup( group );
            }

            
        }
        else if( "STATE_CHANGE".equals( op ) ||
            "OWF".equals( op ) ){

            
            // Both operations share this branch; which update runs depends on whether a State
            // value is present, not on the operation name.
            Vector mqIds = (Vector) event.get( "MQIDs" );
            
            if (mqIds != null) {

                String newState = (String) event.get( "State" );
                if (newState != null) {
                    sLogger.debug("incoming PlateHandling event STATE_CHANGE " + newState);        
                    iPlateDB.UpdatePlateSepState(mqIds, newState);                
                }
                else{
                    // The OWF task id is read under TaskId, which differs from the TaskID key read
                    // at the top of the method.
                    String plTaskId = (String) event.get( "TaskId" );
                    sLogger.debug("incoming PlateHandling event OWF " + plTaskId);
                    iPlateDB.UpdatePlateSepOWF(mqIds, plTaskId);
                }
            }

        }

        else if( "DONE-ABORT-MQ".equals( op ) ){

            List mqIds = (List) event.get( "MQIDs" );

            if (mqIds != null) {
                iPlateDB.WhenPlateSepsCanceled(mqIds);
            }

        }
        else if( "BETTER_NAME".equals( op )){
            String id = (String) event.get( "Id" );
            String betterName = (String) event.get( "FileName" );
            
            // Stores the file name sent for the separation with the given id.
            iPlateDB.UpdatePlateSepFileName( id, betterName );            
        }
        else if( "CDIDEv".equals( op )){
            CDID_TEvent cdidEv = (CDID_TEvent) event.get( "P1" );
            sLogger.debug( cdidEv.getRawData() );
        }
        else if( "MX".equals( op )){
            String id = (String) event.get( "flexoid" );
            String xml = (String) event.get( "XML" );
            String cloneId = (String) event.get( "CLONE" );
            // An XML payload is stored as a new MX entry; only without XML is the entry cloned
            // from CLONE, and with neither nothing happens.
            if( xml != null ){
                iPlateDB.InsertPlateSeps2Entry( id, "MX", xml );
            }
            else if( cloneId != null ){
                iPlateDB.ClonePlateSeps2Entry( id, "MX", cloneId );
            }
        }
        else if( "SUBMIT-MP-ABORT".equals( op ) ||
                 "SUBMIT-MP".equals( op ) ){
            
            // SUBMIT-MP records a merged plate and places its images on it; SUBMIT-MP-ABORT
            // records the plate but marks those images as exposure errors.
            PL_TFlexoPlateWrapper flexoPlateWr = (PL_TFlexoPlateWrapper) event.get( "Plate" );
            Vector images = (Vector) event.get( "Images" );
            
            String manufacturer = null;
            Date due = null;
            Hashtable plseps = null;
            
            Vector<Hashtable<String, Object>> layout = null;
            if( images != null ){
     
                ArrayList list = new ArrayList( (1+images.size()) );
                layout = new Vector<Hashtable<String, Object>>( (1+images.size()) );
                for( Hashtable img : (Vector<Hashtable>) images ){
                    String imgId = (String) img.get( "Id" );
                    if( imgId != null ){
                        list.add( imgId );
                    }
                    // Each layout entry is a shallow copy of the image table, so removing the area
                    // and preview keys leaves the image data used further down intact.
                    Hashtable layoutEntry = (Hashtable) img.clone();
                    layout.addElement( layoutEntry );

                    layoutEntry.remove( "Waste" );
                    layoutEntry.remove( "Usage" );
                    layoutEntry.remove( "PrvwFileURL" );
                }
                
                // Plate separations are fetched only when at least one image has an Id; otherwise
                // plseps stays null and no separation is updated.
                if( list.size() > 0 ){
                    plseps = iPlateDB.FetchPlateSeps( list );
                }
            }

            if( flexoPlateWr != null ){
                
                // Collects each distinct job id of the separations on this plate; the vector goes
                // to InsertFlexoPlate along with the plate.
                Vector mqidsOnFlexoPlate = new Vector( 5 );
                
                synchronized( mqidsOnFlexoPlate ){
                    if( plseps != null ){
                        Object plSepsObj;
                        for( Enumeration pls = plseps.elements(); pls.hasMoreElements(); ){
                            plSepsObj = pls.nextElement();
                            PL_TPlateSepWrapper plsep = (PL_TPlateSepWrapper) plSepsObj;
                            if( plsep.getJobId() != null ){
                                if( !mqidsOnFlexoPlate.contains( plsep.getJobId() )){
                                    mqidsOnFlexoPlate.addElement( plsep.getJobId() );
                                }
                            }
                            Date eachDue = plsep.getDueDate();
                            if( eachDue != null ){
                                // Keeps the earliest due date of all separations, so the plate is
                                // due as soon as its most urgent image.
                                if( due == null || eachDue.before( due ) ){
                                    due = eachDue;
                                }
                            }
                        }
                    }
                }
                
                if( due != null ){
                    flexoPlateWr.setDue( due );
                }
                
                double area = flexoPlateWr.getTotalUsedArea() + flexoPlateWr.getWaste();
                // With a used area of 30 and waste of 10 the area is 40, giving 75 percent used
                // and 25 percent waste; an area of 0.1 or less sets both to -1.
                double tuap = ( area > 0.1 ) ? Math.round( flexoPlateWr.getTotalUsedArea() / area *  100.0D) : -1D;
                flexoPlateWr.setTotalUsedAreaPct( tuap );
                flexoPlateWr.setWastePct( area > 0.1 ? (100.0D - tuap) : -1.0D );
                
                flexoPlateWr.setLayout( layout );

                iPlateDB.InsertFlexoPlate( flexoPlateWr, mqidsOnFlexoPlate );
                
                manufacturer = flexoPlateWr.getManufacturer();
             
            }            
            
            // Separations are updated only when both the image list and fetched separations exist,
            // with or without a merged plate object.
            if( images != null && plseps != null && plseps.size() > 0 ){
                
                ArrayList<PL_TPlateSepWrapper> list = new ArrayList<PL_TPlateSepWrapper>( (1+plseps.size()) );

                String device;
                String flexoId;
                String createdStr = null;
                Date now = null;
                if( flexoPlateWr != null ){
                    device = flexoPlateWr.getDevice();
                    flexoId = flexoPlateWr.getFlexoId();                    
                    // The plate's creation time, formatted down to milliseconds, becomes the
                    // queued-on-device stamp of each placed separation; it stays null when no
                    // plate was sent.
                    createdStr = new SimpleDateFormat( "yyyyMMddHHmmssS" ).format( flexoPlateWr.getCreated() );
                }
                else {
                    device = "";
                    flexoId = "";
                }

                for( Hashtable img : (Vector<Hashtable>) images ){

                    String imgId = (String) img.get( "Id" );
                    PL_TPlateSepWrapper plSepWr = imgId != null ? ((PL_TPlateSepWrapper) plseps.get( imgId )) : null;
                    // Images whose Id matches no fetched separation, and test strips, are left out
                    // of the update.
                    if( plSepWr != null && !plSepWr.isTestStrip() ){

                        list.add( plSepWr );

                        plSepWr.setFlexoId( flexoId );
                        plSepWr.setDevice( device );
                        plSepWr.setManufacturer( manufacturer );
                        
                        // The preview URL is read from the original image table because the layout
                        // copy has it removed.
                        plSepWr.setMergerPreviewF( (String) img.get( "PrvwFileURL" ) );
                        
                        if( "SUBMIT-MP-ABORT".equals( op ) ){
                            if( now == null ){
                                now = new Date();
                            }
                            
                            plSepWr.setExpState( "ST50:EXP_ERROR" );               
                            plSepWr.setModF( "A" );            
                            plSepWr.setExpFinished( now );
                            
                            plSepWr.setUsedArea( 0D );
                            plSepWr.setWaste( 0D );

                            // Aborted separations are already in the update list, so the continue
                            // only skips the placement values below.
                            continue;
                        }                                 
                        
                        // Missing Usage, Waste, posX, posY or Rotate values default to zero.
                        Number usage = (Number) img.get( "Usage" );
                        double usedArea = usage != null ? usage.doubleValue() : 0D;
                        
                        Number waste = (Number) img.get( "Waste" );
                        double wasteArea = waste != null ? waste.doubleValue() : 0D;

                        Number px = (Number) img.get( "posX" );
                        double posX = px != null ? px.doubleValue() : 0D;

                        Number py = (Number) img.get( "posY" );
                        double posY = py != null ? py.doubleValue() : 0D;

                        Number rot = (Number) img.get( "Rotate" );
                        short rotation = rot != null ? rot.shortValue() : (short)0;            
                        
                        
                        double totalArea = usedArea + wasteArea;
                        
                        // The same rounding as for the whole plate, applied to one image: used 3
                        // and waste 1 give 75 and 25 percent, and a total of 0.1 or less gives -1
                        // for both.
                        double usedAreaPct = totalArea > 0.1 ? Math.round( usedArea / totalArea * 100D) : -1D;
                        double wastePct = totalArea > 0.1 ? (100.0D - usedAreaPct) : -1.0D;
                        
                        plSepWr.setExpState( "ST10:WAITING" );               
                        plSepWr.setUsedArea( usedArea );
                        plSepWr.setWaste( wasteArea );
                        plSepWr.setPosX( posX );
                        plSepWr.setPosY( posY );
                        plSepWr.setRotate( rotation );
                        plSepWr.setUsedAreaPct( usedAreaPct );
                        plSepWr.setWastePct( wastePct );
                        plSepWr.setQueuedOnCDITS( createdStr );
                        
                    }
                }
                
                // Every collected separation, aborted or placed, is written in one batch.
                iPlateDB.UpdatePlateSeps( (List) list );
            }
            
        }
        else {                
            Object cdidCode = event.get( "CDID-Code" );
            if( cdidCode == null ){
                sLogger.warn("Unsupported PlateHandling event " + op);
            }
            else {
                // Device reports carry their values in the CDID-Params table; STATE is read for
                // every code but used only by the branches below.
                Hashtable params = (Hashtable) event.get( "CDID-Params" );
                if( params == null ){
                    sLogger.error( "CDID_Code=" + cdidCode + " received without CDID-Params" );
                }
                else {
                    String state = (String) params.get( "STATE" );
                    // Codes 802 and 302 report progress of a merged plate identified by QID on the
                    // reporting HOST.
                    if( "802".equals( cdidCode ) || "302".equals( cdidCode ) ){
                        String flexoId = (String) params.get( "QID" ); //both for 802 and 302
                        String host = (String) params.get( "HOST" );
                        if( flexoId == null ){
                            sLogger.error( "CDID_Code=" + cdidCode + " received without QID or HOST value" );
                        }
                        else {
                            
                            sLogger.info( "Received a CDID_Code=" + cdidCode + " QID=" + flexoId + " HOST=" + host + " STATE=" + state );
                            
                            // The host is left out of the id when non-unique queue ids are
                            // allowed, so the id must be built the same way the plate was stored.
                            String flexoIdFull = PL_TFlexoPlateWrapper.constrFlexoId( flexoId, iAllowNonUniqueQID ? null : host );
                            
                            // RUN marks the plate and its separations as exposing from now; other
                            // states outside the list below are only logged.
                            if( "RUN".equals( state ) ){
                                Date now = new Date();
                                PL_TFlexoPlateWrapper updatedPlate = 
                                        iPlateDB.UpdateFlexoPlateAndSepsState( flexoIdFull, "MP:EXPOSING", "ST20:EXPOSING", now, null, null, null );
                                if( updatedPlate != null ){
                                    //reconsider other plates still listed as exposing on the same device
                                    DB_TFilterSet filterSet = new DB_TFilterSet();
                                    // In postfix order these filters select plates in MP:EXPOSING
                                    // on the device of the plate that just started.
                                    filterSet.Add( new DB_TFilter( PL_IIF.sFlexoPlatesCols[13], " = ", "MP:EXPOSING" ) );
                                    filterSet.Add( new DB_TFilter( PL_IIF.sFlexoPlatesCols[9], " = ", updatedPlate.getDevice() ) );
                                    filterSet.AddAnd();
                                    // Every other plate found exposing on that device is then
                                    // reconsidered as OTHER_MP_RUNNING, since the device reports
                                    // this plate as the one running.
                                    TRunningPlateObserver observer = new TRunningPlateObserver( flexoIdFull );
                                    iPlateDB.IterateFlexoPlates( filterSet, observer );
                                    observer.whenDone();
                                }
                                else {
                                    sLogger.error( "(" + cdidCode + ") No plate found with flexoId=" + flexoIdFull );
                                }
                            }
                            else if( "RUN-DONE".equals( state ) || 
                                     "RUN-FAIL".equals( state ) || 
                                     "REMOVED".equals( state ) || 
                                     "HOLD".equals( state ) || 
                                     "HOLD-FAIL".equals( state )){

                                Object exposingTimeObj = params.get( "EXPOSINGTIME" );
                                WhenFlexoPlateFinished( "E", flexoIdFull, state, exposingTimeObj );
                                
                            }
                        }
                    }
                    else if( "823".equals( cdidCode ) || "323".equals( cdidCode ) ){

                        // For codes 823 and 323 only READY is handled; the estimated time is
                        // stored in the plate column at index 22.
                        if( "READY".equals( state ) ){

                            String plateId = (String) params.get( "ID" );
                            String host = (String) params.get( "IP" );
                            if( plateId == null || host == null ){
                                sLogger.error( "CDID_Code=" + cdidCode + " received without ID(QID) or IP(HOST) value" );
                            }
                            else {
                                String esttimeStr = (String) params.get( "ESTTIME" );
                                if( esttimeStr == null ){
                                    sLogger.error( "CDID_Code=" + cdidCode + " received without ESTTIME value" );
                                }
                                else {
                                    Hashtable targetValues = new Hashtable(2);
                                    // Integer.valueOf throws on a non-numeric ESTTIME; the
                                    // exception ends this event and is logged by the worker loop.
                                    targetValues.put( PL_IIF.sFlexoPlatesCols[22], Integer.valueOf( esttimeStr ) );
                                    String flexoId = PL_TFlexoPlateWrapper.constrFlexoId( plateId, iAllowNonUniqueQID ? null : host );
                                    PL_TFlexoPlateWrapper updated = iPlateDB.UpdateFlexoPlateCols( null, flexoId, targetValues );
                                    // A null result means no plate row matched the id; with the
                                    // option on, the report itself becomes a new queued plate.
                                    if( updated == null && sRegisterAlienPlates ){
                                        PL_TFlexoPlateWrapper plWr = new PL_TFlexoPlateWrapper();
                                        plWr.setFlexoId( flexoId );
                                        plWr.setCreated( new Date() );
                                        plWr.setExpState( "MP:QUEUED" );
                                        plWr.fromReadyEvent( params );
                                        iPlateDB.InsertFlexoPlate( plWr, null );                                
                                    }
                                }
                            }
                        }
                        else {
                            sLogger.error( "CDID_Code=" + cdidCode + " received, skipping" );
                        }
                    }                    
                    else {
                        sLogger.error( "CDID_Code=" + cdidCode + " received, skipping" );
                    }
                }
            }
        }        
    }
    
    /**
     * Maps a final state of a merged plate to plate and separation states; initSrc is E for device
     * events and R for reconsideration, and the reporter is told only when the merged-plate
     * information changed.
     */
    private void WhenFlexoPlateFinished( String initSrc, String flexoId, String state, Object exposingTimeObj ) throws Exception {
        
        Date now =  new Date();
        boolean mergedPlatesInfoChanged = false;
        
        if( "RUN-DONE".equals( state ) || "RUN-FAIL".equals( state ) ){

            // The exposing time is expected as a decimal string; any other type fails the cast and
            // the exception reaches the caller.
            Integer exposingTimeSec = exposingTimeObj != null ? Integer.valueOf( (String) exposingTimeObj ) : null;
            
            String mpstate = "MP:EXP";
            String imstate = "ST30:EXP_OK";
            if( "RUN-FAIL".equals( state ) ){
                mpstate = "MP:EXP_ERROR";
                imstate = "ST51:EXP_ERROR";
            }

            // RUN-DONE and RUN-FAIL write the end time without reading the plate first.
            iPlateDB.UpdateFlexoPlateAndSepsState( flexoId, mpstate, imstate, null, now/*endDate*/, initSrc, exposingTimeSec );
            mergedPlatesInfoChanged = true;            
        }        
        else {
                
            PL_TFlexoPlateWrapper flexoPlateWr = iPlateDB.FetchFlexoPlate( flexoId );
            if( flexoPlateWr != null ){
               
                if( "REMOVED".equals( state ) || "HOLD".equals( state ) || "HOLD-FAIL".equals( state ) || 
                    "UNKNOWN_TO_DFS".equals( state ) || "OTHER_MP_RUNNING".equals( state ) ){
                
                    boolean doUpdateState = true;
                    
                    // For device events, a REMOVED or HOLD report on a plate that already has a
                    // finish time only counts if some of its separations are still unfinished.
                    if( !"R".equals( initSrc ) ){
                        if( ( "REMOVED".equals( state ) || "HOLD".equals( state ) || "HOLD-FAIL".equals( state ) )  && flexoPlateWr.getExpFinished() != null ){
                            DB_TFilterSet filterSet = new DB_TFilterSet();
                            // In postfix order: column 18 below 100, column 53 either below
                            // ST30:EXP_OK or equal to ST35:EXP_UNKNOWN, and column 19 equal to
                            // this plate's id.
                            filterSet.Add( new DB_TFilter( PL_IIF.sPlateSepsCols[18], " < ", Short.valueOf( (short) 100 ) ) );
                            filterSet.Add( new DB_TFilter( PL_IIF.sPlateSepsCols[53], " < ", "ST30:EXP_OK" ) );
                            filterSet.Add( new DB_TFilter( PL_IIF.sPlateSepsCols[53], " = ", "ST35:EXP_UNKNOWN" ) );
                            filterSet.AddOr();
                            filterSet.AddAnd();
                            filterSet.Add( new DB_TFilter( PL_IIF.sPlateSepsCols[19], " = ", flexoId ) );
                            filterSet.AddAnd();
                            
                            //only update when plate seps of this plate are not yet finished
                            List plSepsNotFinished = iPlateDB.PlSepQueryAll( filterSet, null, null );
                            // No matching separations means the plate is already settled, so the
                            // late report is ignored.
                            if( plSepsNotFinished.size() <= 0 ){
                                doUpdateState = false;
                                sLogger.info( "Skipping " + initSrc + "-" + state + " for plate " + flexoId );
                            }
                        }
                    }
                    
                    if( doUpdateState ){
                       
                        mergedPlatesInfoChanged = true;
                        
                        // Error is the fallback, used for HOLD-FAIL and for REMOVED or HOLD on a
                        // plate that already has a finish time.
                        String newMPState = "MP:EXP_ERROR";
                        String newImgState = "ST51:EXP_ERROR";
                        
                        // A HOLD found by reconsideration counts as a successful exposure.
                        if( "HOLD".equals( state ) && "R".equals( initSrc ) ){
                            newMPState = "MP:EXP";
                            newImgState = "ST30:EXP_OK";
                        }
                        else if( ( "REMOVED".equals( state ) || "HOLD".equals( state ) ) && flexoPlateWr.getExpFinished() == null ){
                           
                            //it was not finished
                            newMPState = "MP:EXP_CANCELED";
                            newImgState = "ST80:EXP_CANCELED";
                        }
                        else if( "UNKNOWN_TO_DFS".equals( state ) || "OTHER_MP_RUNNING".equals( state ) ){
                           
                            // Unknown or displaced plates are updated but not reported, because
                            // the outcome is still open.
                            mergedPlatesInfoChanged = false;
                            
                            newMPState = "MP:EXP_UNKNOWN";
                            newImgState = "ST35:EXP_UNKNOWN";
                        }

                        if( "R".equals( initSrc ) ){
                            sLogger.error( "Reconsidered flexoplate: " + flexoPlateWr.getFlexoId() + " STATE=" + state );
                        }
                        // The end time is written here even for the unknown states, unlike the
                        // reconsideration observer's own variant, which passes null.
                        iPlateDB.UpdateFlexoPlateAndSepsState( flexoId, newMPState, newImgState, null, now, initSrc, null );
                    }
                }
                else {
                    sLogger.error( "(WhenFlexoPlateFinished) No plate found with flexoId=" + flexoId );
                }
            }
        }
        
        if( iReporter != null && mergedPlatesInfoChanged ){
            iReporter.Submit( "E", flexoId );
        }        
    }
    
    /**
     * Settles merged plates to success or error; with no ids given it works on every plate in
     * MP:EXP_UNKNOWN, and it returns how many plates were updated.
     */
    int ResolveFlexoPlateState(boolean ok, List<String> flexoIds) throws Exception {

        TResolveFlexoPlateStateObserver observer = null;
        if( flexoIds != null && flexoIds.size() > 0 ){
            observer = new TResolveFlexoPlateStateObserver( ok );
            for( String id : flexoIds ){
                // Ids are fed straight into the observer, so both paths share the same update and
                // reporting code.
                observer.update( null, id );
            }
        }
        else {
            observer = new TResolveFlexoPlateStateObserver( ok );
            DB_TFilterSet filterSet = new DB_TFilterSet();
            filterSet.Add( new DB_TFilter( PL_IIF.sFlexoPlatesCols[13], " = ", "MP:EXP_UNKNOWN" ) );
            iPlateDB.IterateFlexoPlates(filterSet, observer);
        }

        return observer.iCount;
    }
    
    /**
     * Observer that moves each plate it gets, as a wrapper or a bare id, to one fixed success or
     * error state.
     */
    private class TResolveFlexoPlateStateObserver implements Observer {
        
        private String iMpState;
        private String iImgState;
        private Date iDat;
        private int iCount = 0;
        
        TResolveFlexoPlateStateObserver(boolean ok ){
            iMpState = ok ? "MP:EXP" : "MP:EXP_ERROR";
            iImgState = ok ? "ST30:EXP_OK" : "ST51:EXP_ERROR";
        }

        public void update( Observable progress, Object data ){

            String flexoId = null;
            if( data instanceof PL_TFlexoPlateWrapper ){
                flexoId = ((PL_TFlexoPlateWrapper) data).getFlexoId();
            }
            else if( data instanceof String ){
                flexoId = (String) data;
            }
            
            try {
                // The first update fixes the time, so every plate resolved in one call gets the
                // same start and end time.
                if( iDat == null ){
                    iDat =  new Date();
                }
                PL_TFlexoPlateWrapper flexoPlateWr = 
                        iPlateDB.UpdateFlexoPlateAndSepsState( flexoId, iMpState, iImgState, iDat, iDat, "R", null );
                if( flexoPlateWr != null ){
                    sLogger.info( "Resolved flexoplate: " + flexoId + " to STATE=" + iMpState );                    
                    // Only a plate the update returned is counted and reported; a failure for one
                    // plate is logged and the rest continue.
                    ++iCount;
                    if( iReporter != null ){
                        iReporter.Submit( "E", flexoId );
                    }
                }
            }
            catch( Throwable xx ){
                sLogger.error( "Problem resolving flexoplate: " + flexoId + " to STATE=" + iMpState, xx );
            }
            
        }
        
    }
    

  /**
   * Single worker that takes entries from a queue in order; an entry is either a Runnable to run
   * or an event hashtable for ProcessEvent.
   */
  private class TPlReqEvProcessor implements Runnable {

        private String            iName;
        private Thread            iThread;
        private SimpleQueue       iQueue;

        
        TPlReqEvProcessor( String name ){
            iName = name;
            // The queue is created stopped, so no thread starts until the owning handler's Start
            // enables it.
            iQueue = new SimpleQueue( 50, 10 );
            iQueue.StopWorking();
        }
        
        void Submit(Object entry ) {
            synchronized( iQueue ){
                // Submitting to an active queue also starts the worker if it is not running; while
                // the queue is stopped the entry is only added.
                if( iQueue.IsActive() ){
                    Start();
                }
                iQueue.AddQueueEntry( new SimpleQueueEntry( entry ) );
            }
        }
        
        private void Start() {
            // The null check keeps a second worker from being started while one is running.
            if( iThread == null ){
                iThread = new Thread( this, iName );
                iThread.setDaemon( true );
                iThread.start();
            }
        }        

        void Stop() {
            iQueue.StopWorking();
        }
        
        public void run() {
            boolean doit = true;
            while( doit && iQueue.IsActive() ) {
                try {

                    // The loop waits here for the next entry; when the queue is stopped the call
                    // throws SimpleQueueNotActiveException, which ends the loop.
                    SimpleQueueEntry entry = iQueue.GetHeadEntry();

                    Hashtable event = null;
                    Object obj = entry.GetTaskDescription();
                    
                    if( obj instanceof Runnable ){
                        ((Runnable) obj).run();
                    }

                    else {
                        event = (Hashtable) obj;
                        ProcessEvent(event);

                        // A sender can wait on a PROCESSED tag; it is set to 1 and notified only
                        // after ProcessEvent returns normally, and left unset if it throws.
                        BG_TUInt8 processedTag = (BG_TUInt8) event.get( "PROCESSED" );
                        if( processedTag != null ){
                            synchronized( processedTag ){
                                processedTag.setValue(1);
                                processedTag.notifyAll();
                            }
                        }
                    }                   
                    
                }
                catch( SimpleQueueNotActiveException stopIgnored ){
                    doit = false;
                }
                catch( Throwable xx ){
                    // Any other failure is logged and the loop moves on, so one bad event does not
                    // stop the worker.
                    sLogger.error( "", xx );
                }
            }
            sLogger.info( "stopped" );
            // Clearing the thread lets a later Start launch a new worker.
            iThread = null;
        }

  }
  
  
    /**
     * Collects plates other than the given one while the database iterates, so that their state
     * changes run after IterateFlexoPlates has returned rather than inside it.
     */
    private class TRunningPlateObserver implements Observer {
        
        private String iFlexoId;
        private ArrayList<PL_TFlexoPlateWrapper> iList;
        
        TRunningPlateObserver( String flexoId ){
            iFlexoId = flexoId;
        }
        
        public void update( Observable progress, Object flexoPlate ){
            if( flexoPlate instanceof PL_TFlexoPlateWrapper ){
                PL_TFlexoPlateWrapper plWr = (PL_TFlexoPlateWrapper) flexoPlate;
                if( iFlexoId.equals( plWr.getFlexoId() ) ){
                    return;
                }
                if( iList == null ){
                    iList = new ArrayList<PL_TFlexoPlateWrapper>( 10 );
                }
                iList.add( plWr );
            }
        }
        
        /**
         * Each collected plate is reconsidered on its own, so one failure does not stop the
         * others.
         */
        void whenDone(){
            if( iList != null ){
                for( PL_TFlexoPlateWrapper plWr : iList ){
                    try {
                        WhenFlexoPlateFinished( "R", plWr.getFlexoId(), "OTHER_MP_RUNNING", null );
                    }
                    catch( Throwable xx ){
                        sLogger.error( "Problem reconsidering other-running merged plate." , xx );
                    }
                    
                }
            }
        }
    }    

    /**
     * Returns the part after the last slash, so a/b/c.tif gives c.tif; a path without a slash, or
     * whose only slash is the first character, is returned whole.
     */
    private static String ExtractFileName( String path ){
        if( path == null ){
            return null;
        }
        int idx = path.lastIndexOf( '/' );
        return idx > 0 ? path.substring( idx + 1 ) : path;
    }

    private static String ExtractFolderStr( String path ){
        if( path == null ){
            return null;
        }
        int idx = path.lastIndexOf( '/' );
        String folderStr = idx > 0 ? path.substring( 0, idx ) : path;
        return folderStr.startsWith( "file:////" ) ? "file:" + folderStr.substring( 7 ) : folderStr;
    }

    /**
     * With short names on, dev1.local becomes dev1; a name starting with a dot or containing none
     * is kept as is.
     */
    private static String DevNam2DevNam( String devName ){
        if( sUseShortDeviceName && devName != null ){
            int idx = devName.indexOf( '.' );
            return idx > 0 ? devName.substring( 0, idx ) : devName;
        }
        return devName;
    }

    /**
     * Returns the host part of a URL string, or null when the string is null or cannot be parsed
     * as a URL.
     */
    private static String URL2Host( String winNam ){
        String host = null;
        if( winNam == null ){
            return host;
        }
        try {
            host = new URL( winNam ).getHost();
        }
        catch( Throwable ignored ){
            //..
        }
        return host;
    }
    
    /**
     * Runs once on the event worker: it waits, performs a first reconsideration and then starts
     * the periodic reconsideration thread.
     */
    private static class TReconsiderStart implements Runnable {
        
        private TReconsideration2 iRecon;
       
        TReconsiderStart( TReconsideration2 recon ){
            iRecon = recon;
        }
   
        public void run() {
            
            try {
                // The delay is read in milliseconds from fph.reconsiderstart.sleep, default 6000;
                // because this runs on the event worker, events queued meanwhile wait behind it.
                Thread.sleep( Integer.getInteger( "fph.reconsiderstart.sleep", 1000*6 ).intValue() ); // sleep 6 sec
            }
            catch( Throwable ignored ){
                //..
            }
            
            iRecon.Reconsider();
            iRecon.Start();
            
        }
    }
    
    /**
     * Periodically checks unfinished merged plates against their devices on its own daemon thread;
     * the wait can be cut short by runNow or Stop.
     */
    private class TReconsideration2 implements Runnable {

        private boolean iContinue;
        private Object  iSyncObj = new Object();
        /**
         * The property is given in seconds and multiplied to milliseconds, so the default of 7500
         * means a wait of 7,500,000 ms between passes.
         */
        private long iSleepTime = 1000L * Integer.getInteger( "fph.reconsider2.sleep", 7500 ).longValue(); // property in seconds
        private Thread iThread;
        
        
        TReconsideration2(){
            
        }
        
        void Start(){
            // The flag is set before the thread check, so calling Start after Stop lets a
            // still-running thread go on looping.
            iContinue = true;
            if( iThread == null ){
                iThread = new Thread( this, "TReconsideration-MergedPlates" );
                iThread.setDaemon( true );
                iThread.start();
            }
        }
        
        void Stop(){
            iContinue = false;
            // Notifying wakes a thread waiting in sleep1 so it sees the cleared flag at once
            // instead of after a full interval.
            synchronized( iSyncObj ){
                iSyncObj.notifyAll();
            }
        }
        
        void runNow(){
            synchronized( iSyncObj ){
                iSyncObj.notifyAll();
            }
        }
        
        private void sleep1( long millis ){
            try {
                synchronized( iSyncObj ){
                    // An interrupt or early notify ends the wait without error; the caller then
                    // checks the flag.
                    iSyncObj.wait( millis );
                }
            }
            catch( Throwable ignored ){
                //..
            }            
        }
        
        public void run() {
            while( iContinue ){
                
                sleep1( iSleepTime );
                
                // Checked after the wait so that Stop during the wait ends the thread without one
                // more pass.
                if( !iContinue ){
                    break;
                }
                
                Reconsider();
                
            }
            
            // Clearing the thread lets a later Start launch a new one.
            iThread = null;
            
        }
        
        private void Reconsider(){
            DEV_TProxy devProxy = null;
            String tag = "reconsidering(FPL) unfinished merged plates";
            sLogger.info( "Auto-" + tag + ": starting..." );
            
            try {
                // A new device proxy is opened for each pass and its connection is cancelled in
                // the finally block, even when the pass fails.
                devProxy = new DEV_TProxy( iHost );
                TUnFinishedFlexoPlateObserver observer = new TUnFinishedFlexoPlateObserver( devProxy );
                DB_TFilterSet filterSet = new DB_TFilterSet();
                // In postfix order: column 13 equal to MP:EXP_UNKNOWN or column 14 null, and
                // column 11 equal to MQ.
                filterSet.Add( new DB_TFilter( PL_IIF.sFlexoPlatesCols[13], " = ", "MP:EXP_UNKNOWN" ) );
                filterSet.Add( new DB_TFilter( PL_IIF.sFlexoPlatesCols[14], " IS NULL ", "" ) );
                filterSet.AddOr();
                filterSet.Add( new DB_TFilter( PL_IIF.sFlexoPlatesCols[11], " = ", "MQ" ) );
                filterSet.AddAnd();
                iPlateDB.IterateFlexoPlates(filterSet, observer );
                sLogger.info( tag + " synced-ok : " + observer.iMPCountSyncedOk );
                sLogger.info( tag + " synced-err: " + observer.iMPCountSyncedErr );
                sLogger.info( tag + "    unknown: " + observer.iMPCountUnknown );
                sLogger.info( tag + "      error: " + observer.iMPCountError );
            }
            catch( Throwable xx ){
                sLogger.error( "Problem " + tag, xx );
            }
            finally {
                if( devProxy != null ){
                    devProxy.CancelConnection();
                }
            }
            sLogger.info( "Auto-reconsidering(FPL) unfinished merged plates: done." );
        }
    }
    
    /**
     * Asks each device for the state of a merged plate and settles the plate from the answer,
     * counting the outcomes for the pass log.
     */
    private class TUnFinishedFlexoPlateObserver implements Observer {

        private DEV_TProxy iDevProxy;
        private int iMPCountSyncedOk = 0;
        private int iMPCountSyncedErr = 0;
        private int iMPCountUnknown = 0;
        private int iMPCountError = 0;
        
        TUnFinishedFlexoPlateObserver( DEV_TProxy devProxy ){
            iDevProxy = devProxy;
        }
        
        public void update(Observable progress, Object flexoPlateObj) {

            if( flexoPlateObj instanceof PL_TFlexoPlateWrapper ){
                PL_TFlexoPlateWrapper flexoPlateWr = (PL_TFlexoPlateWrapper) flexoPlateObj;          
                try {
                    String state = null;
                    // Plates without a device address or id cannot be asked about, so they are
                    // skipped and not counted.
                    if( flexoPlateWr.getDeviceIp() == null ){
                        return;
                    }
                    if( flexoPlateWr.getFlexoId() == null ){
                        return;
                    }
                    Hashtable info = null;
                    sLogger.info( "Auto-reconsidering(FPL) merged plate " + flexoPlateWr.getFlexoId() + " cdi: " + flexoPlateWr.getDeviceIp() );
                    
                    info = iDevProxy.getMergedPlateInfoCDI( flexoPlateWr.getDeviceIp(), flexoPlateWr.getFlexoId() );
                    // With no answer the device queue is listed and the plate asked about once
                    // more; if listing fails the plate is left as it is and not counted.
                    if( info == null ){
                        //list the device queue, then ask for the plate info once more
                        if( iDevProxy.listQueueCDI( flexoPlateWr.getDeviceIp() ) == null ){                            
                            sLogger.error( "Auto-reconsidering(FPL) aborted: Problem obtaining QLIST-info from " + flexoPlateWr.getDeviceIp() + " for " + flexoPlateWr.getFlexoId() );
                            return;                            
                        }
                        info = iDevProxy.getMergedPlateInfoCDI( flexoPlateWr.getDeviceIp(), flexoPlateWr.getFlexoId() );
                    }
                    
                    String winNam = null;
                    
                    // A plate the device still does not know after the retry is treated as
                    // UNKNOWN_TO_DFS.
                    if( info == null ){
                        ++iMPCountUnknown;
                        winNam = " : UNKNOWN_TO_DFS " + flexoPlateWr.getDeviceIp();
                        state = "UNKNOWN_TO_DFS";
                    }
                    else {
                        state = (String) info.get( "STATE" );
                        
                        // These states mean the plate is still queued or running on the device, so
                        // nothing is finished yet.
                        if( "READY".equals( state ) || "WAIT".equals( state ) || "LOAD".equals( state ) || "RUN".equals( state ) ){

                            ++iMPCountSyncedOk;
                            
                            sLogger.info( "Skipping(FPL) merged plate " + flexoPlateWr.getFlexoId() + " STATE=" + state );
                            // A plate waiting on the device but stored in another state is put
                            // back to MP:QUEUED with its separations waiting; a running plate is
                            // left alone.
                            if( !"RUN".equals( state ) ){
                                String flexoState = flexoPlateWr.getExpState();
                                if( !"MP:QUEUED".equals( flexoState ) ){
                                    iPlateDB.UpdateFlexoPlateAndSepsState( flexoPlateWr.getFlexoId(), "MP:QUEUED", "ST10:WAITING", null, null, "R", null );
                                }
                            }
                            
                            return;                            
                        }
                        else {
                            winNam = " : STATE=" + state;
                        }
                    }
                    
                    if( winNam == null ){
                        return;                     
                    }
                    
                    // A device answer without a STATE field is counted as an error and leaves the
                    // plate unchanged.
                    if( state == null ){
                        ++iMPCountError;
                        sLogger.error( "Problem parsing QLIST-info from " + flexoPlateWr.getDeviceIp() + " for " + flexoPlateWr.getFlexoId() + " no STATE field included (CDID-protocol)." );
                        return;
                    }
                    
                    if( info != null ){
                        ++iMPCountSyncedErr;
                    }
                   
                    // The device's ESTS value is passed on as the exposing time, read below as a
                    // number or a decimal string.
                    Object ests = info != null ? info.get( "ESTS" ) : null;
                    winNam += " ESTS=" + ests;
                    
                    sLogger.error( "Auto-Finishing(FPL) finished? plate " + flexoPlateWr.getFlexoId() + winNam );
                    
                    // Calls this observer's own two-argument variant, not the handler's method of
                    // the same name.
                    WhenFlexoPlateFinished( flexoPlateWr, state, ests );
                    
                }
                catch( Throwable xx ){
                    // Failures, including the exception thrown for an unexpected state, are logged
                    // per plate, and the pass goes on with the next plate.
                    sLogger.error( "Problem reconsidering unfinished merged plate " + flexoPlateWr.getFlexoId(), xx );
                }
            }
            
        }
        
        /**
         * Maps a device state found by reconsideration to final plate and separation states,
         * always with source R.
         */
        private void WhenFlexoPlateFinished( PL_TFlexoPlateWrapper flexoPlateWr, String state, Object exposingTimeObj ) throws Exception {
            
            Date now =  new Date();
            boolean mergedPlatesInfoChanged = true;
            
            int elapsedTimeSec = 0;
            if( exposingTimeObj != null ){
                if( exposingTimeObj instanceof Number ){
                    elapsedTimeSec = ((Number) exposingTimeObj).intValue();
                }
                else if( exposingTimeObj instanceof String ){
                    // A non-numeric string throws NumberFormatException, which update catches and
                    // logs.
                    elapsedTimeSec = Integer.parseInt( (String) exposingTimeObj );
                }
            }
            
            String mpstate = null;
            String imstate = null;

            if( "HOLD-FAIL".equals( state ) ){
                mpstate = "MP:EXP_ERROR";
                imstate = "ST51:EXP_ERROR";                
            }
            else if( "HOLD".equals( state ) ){
                mpstate = "MP:EXP";
                imstate = "ST30:EXP_OK";
                // For HOLD the time decides the outcome: 0 counts as success, a negative value as
                // cancelled and a positive value as error, so 12 gives MP:EXP_ERROR.
                if( elapsedTimeSec < 0 ){
                    mpstate = "MP:EXP_CANCELED";
                    imstate = "ST80:EXP_CANCELED";
                }
                else if( elapsedTimeSec > 0 ){
                    mpstate = "MP:EXP_ERROR";
                    imstate = "ST51:EXP_ERROR";                   
                }
            }
            else if( "REMOVED".equals( state ) && flexoPlateWr.getExpFinished() == null ){        
                //it was not finished
                mpstate = "MP:EXP_CANCELED";
                imstate = "ST80:EXP_CANCELED";                 
            }
            else if( "UNKNOWN_TO_DFS".equals( state ) ){
               
                // The unknown state clears the end time, so the plate stays open and is not
                // reported.
                now = null;
                mergedPlatesInfoChanged = false;
                
                mpstate = "MP:EXP_UNKNOWN";
                imstate = "ST35:EXP_UNKNOWN";                
            }
            else {
                // Any state not mapped above, such as RUN-DONE or RUN-FAIL, ends here; update logs
                // the exception and the plate is left unchanged.
                throw new Exception( "Problem reconsidering plate " + flexoPlateWr.getFlexoId() + " Unexpected STATE=" + state );
            }
            
            sLogger.error( "Reconsidered flexoplate: " + flexoPlateWr.getFlexoId() + " STATE=" + state );
            
            iPlateDB.UpdateFlexoPlateAndSepsState( flexoPlateWr.getFlexoId(), mpstate, imstate, null, now, "R", null );
            
            // The reporter is told only for states that settle the plate, not for the unknown
            // state.
            if( iReporter != null && mergedPlatesInfoChanged ){
                iReporter.Submit( "E", flexoPlateWr.getFlexoId() );
            }        
        }        
    }
    
}
