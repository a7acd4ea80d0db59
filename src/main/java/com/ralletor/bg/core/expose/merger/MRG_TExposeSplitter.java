/*
 * Splits one incoming ticket into merge entries for the merge database. Split reads the ticket's
 * parameter table, works out distortions, device sizes, priority, page ranges and the ink
 * selection, and checks that the job fits the device or the merge template. It then creates the
 * entries in a new or reused pool, in one of four layouts chosen by the Merge and
 * InksOnSeparateFilms flags. LogSplit records each entry it creates, and BuildMsgForExc builds the
 * text of the "job too big" exceptions. The static logger sLogger is shared by all of them and,
 * when null, is filled from MRG_TBGMMergerServer.GetInstance().
 */
package com.ralletor.bg.core.expose.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.merger.MRG_ILogger;
import com.ralletor.bg.core.server.merger.MRG_IMergeDBExt;
import com.ralletor.bg.core.server.merger.MRG_ISplitter;
import com.ralletor.bg.core.server.merger.MRG_TBGMMergerServer;
import com.ralletor.bg.core.server.merger.MRG_TDevice;
import com.ralletor.bg.core.server.merger.MRG_TEntry;
import com.ralletor.bg.core.server.merger.MRG_TGenInputTicketValidator;
import com.ralletor.bg.core.server.merger.MRG_TPool;
import com.ralletor.bg.core.server.merger.MRG_TTemplateBasedMergeAlgorithm;
import com.ralletor.bg.core.server.merger.MRG_TUtlMethods;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.management.BadAttributeValueExpException;

/**
 * Holds no per-instance state, so one instance can serve any number of Split calls; only the
 * static logger is shared.
 */
public class MRG_TExposeSplitter implements MRG_ISplitter{
	/**
	 * Each constant is a key into the ticket's parameter Hashtable or into the option tables built
	 * by Split.
	 */
	protected static final String sInkSelection = new String("InkSelection").intern();     
	protected static final String sInksCMYKFirst = new String("InksCMYKFirst").intern();  
	protected static final String sPageSelection = new String("PageSelection").intern();   
	protected static final String sSelectArea = new String("SelectArea").intern();  
	protected static final String sDeviceName = new String("DeviceName").intern();     
	protected static final String sMerge = new String("Merge").intern();               
	protected static final String sInksOnSeparateFilms = new String("InksOnSeparateFilms").intern(); 
	protected static final String sHoldInMergeDB = new String("HoldInMergeDB").intern();            
	protected static final String sForceOutMergeDB = new String("ForceOutMergeDB").intern();
	/**
	 * The key that is looked up is the text HoldInFRipQueue as written here, not the field's name.
	 */
	protected static final String sHoldInRipQueue = new String("HoldInFRipQueue").intern();  
	protected static final String sVScale = new String("VScale").intern();     	           
	protected static final String sHScale = new String("HScale").intern();     	           
	/**
	 * Split fills HSize, VSize and the four margin keys in the flavor-specific table from
	 * jobMeasures[3] to jobMeasures[8].
	 */
	protected static final String sVSize = new String("VSize").intern();        	    //(generated later)       
	protected static final String sHSize = new String("HSize").intern();        	//(generated later)       
	protected static final String sTopMargin = new String("TopMargin").intern();        	//(generated later)       
	protected static final String sLeftMargin = new String("LeftMargin").intern();        	//(generated later)       
	protected static final String sBottomMargin = new String("BottomMargin").intern();        	//(generated later)       
	protected static final String sRightMargin = new String("RightMargin").intern();        	//(generated later)       
	protected static final String sDistFromFile = new String("DistFromFile").intern();         
	/**
	 * VDistortion and HDistortion are read from the ticket and, when distortions come from the
	 * file, written back into the flavor table or the device options.
	 */
	protected static final String sVDistortion = new String("VDistortion").intern();     	 //(generated later)         
	protected static final String sHDistortion = new String("HDistortion").intern();     	 //(generated later)         
	protected static final String sHTopDistortion = new String("HTopDistortion").intern();         
	protected static final String sHDownDistortion = new String("HDownDistortion").intern();         
	protected static final String sMergePriority = new String("MergePriority").intern();          
	protected static final String sRotate = new String("Rotate").intern();          
	protected static final String sMainJobName = new String("MainJobName").intern();
	protected static final String sMainTaskId = new String("MainTaskId").intern();       
	protected static final String sForceOutTimePeriod = new String("ForceOutTimePeriod").intern();     
	protected static final String sDeviceHSize = new String("DeviceHSize").intern();       
	protected static final String sDeviceVSize = new String("DeviceVSize").intern(); 
	protected static final String sCopies = new String("Copies").intern();
	protected static final String sMergeTemplate = new String("MergeTemplate").intern();
	protected static final String sHideTechs = new String("HideTechs").intern(); 
	protected static final String sConfig = new String("Conf").intern();
	protected static final String sMaxVSize = new String("MaxVSize").intern();
	/**
	 * Its value is read as a BG_TURL and only changes the job server name that is given to each
	 * entry.
	 */
	private static final String sOriginalLocation = new String("OriginalLocation").intern();          
	
	/**
	 * Static and shared by all instances; it may be null until SetLogger is called or until a
	 * method fills it lazily.
	 */
	protected static MRG_ILogger sLogger;
	
	/**
	 * Replaces the logger for every instance, because the field is static.
	 */
	static void SetLogger(MRG_ILogger logger){
		sLogger = logger;
	}
	
	/*
	 * If the merge fails the HSize and VSize will always be for the received ticket, not just for a job with this inksel.
	 * Hsize and Vsize should be determined by the separater to be able to handle inksel: ALL
	 * 
	 */
	@Override
	public MRG_TEntry[] Split(AT_TTicket ticket, MRG_IMergeDBExt mergeDB)throws Exception{
		// A null ticket is rejected before any parameter is read.
		if (ticket == null)
			throw new Exception("Split:null ticket");
		Vector entries = new Vector();
		// Split changes this table: it removes RipPrio and may put RotationBeforeTransponate into
		// it.
		Hashtable params = ticket.Parameters();

		String deviceName = (String)params.get(sDeviceName);
		// Only the first input is split; the distortions, pages and inks are all read from this
		// file spec.
		BG_TURL bgFileSpec = ticket.Inputs().elementAt(0);
		//jobname is same for every entry
		String jobName = (String) params.get(sMainJobName);
		//check if there is an original original location
		BG_TURL originFileSpec = (BG_TURL)params.get(sOriginalLocation);
		// The name given to entries as the job server location; it falls back to the input spec.
		BG_TURL jobServerName ;
		try{
			if (originFileSpec != null){
				// The local path plus a backslash and the job name, e.g. D:\jobs and "A" give
				// D:\jobs\A, which is then turned back into a BG_TURL.
				String path = originFileSpec.LocalName(true);
				path = path+"\\"+jobName;
				jobServerName = BG_TURL.LocalToBG_TURL(path);
			}
			else{
				jobServerName = bgFileSpec;
			}
		}
		catch(Exception e){
			//fall back to the input file spec
			jobServerName = bgFileSpec;
		}

		//taskid is also same for every entry
		String taskId = (String) params.get(sMainTaskId);
		
		//default distortions to 1
		double vDistortion = 1.0;
		// Stay at 1 when the ticket gives no usable values; hTopDistortion and hDownDistortion
		// only raise hDistortion further down.
		double hDistortion = 1.0;
		double hTopDistortion = 0.0;
		double hDownDistortion = 0.0;
		// Set when the ticket has no VDistortion or when DistFromFile is TRUE; it also controls
		// the write-back of distortions after the rotation check.
		boolean getDistortionsFromFile = false;
		Object tmpV = params.get(sVDistortion);
		if (tmpV instanceof Double){
			// V Distortion was in ticket, so use it and look for H distortion
			vDistortion = ((Double) tmpV).doubleValue();
			// If VDistortion is a Double, HDistortion must be one too; a missing value throws
			// NullPointerException out of Split.
			hDistortion = ((Double) params.get(sHDistortion)).doubleValue();
			Object tmpHTop = params.get(sHTopDistortion);
			if (tmpHTop instanceof Double){
				// HTop Distortion was in ticket, so use it and look for HDown distortion
				hTopDistortion = ((Double) tmpHTop).doubleValue();
				hDownDistortion = ((Double) params.get(sHDownDistortion)).doubleValue();
				// hDistortion becomes the largest of H, HTop and HDown, e.g. 1.01, 1.03 and 0.99
				// give 1.03.
				if (hTopDistortion > hDistortion)
					hDistortion = hTopDistortion;
				if (hDownDistortion > hDistortion)
					hDistortion = hDownDistortion;
			}
			// Values from the ticket are still replaced by the file's values when this flag is
			// TRUE.
			if (Boolean.TRUE.equals(params.get(sDistFromFile)))
				getDistortionsFromFile  = true;
		}
		//calculate distortions, maybe again
		else
			getDistortionsFromFile  = true;
		if(getDistortionsFromFile){
			try{
				// Calculate distortion from file
				double distortions[] = MRG_TUtlMethods.CalculateDistortions(bgFileSpec);
				// Index 0 is the vertical value and index 1 the horizontal one; both must lie
				// within 0.9 to 1.1 inclusive, otherwise the whole split fails.
				if (distortions[0] < 0.9 || distortions[0] > 1.1 || distortions[1] < 0.9 || distortions[1] > 1.1 )
					throw new BadAttributeValueExpException("Distortions from file are "+distortions[0]+"(V) and "+distortions[1]+"(H), only values between 0.9 and 1.1 are supported.\n task will be stopped."); //if this happens the task will be stopped
				// Only reached after the range check passed, so out-of-range values never reach
				// the pools.
				vDistortion = distortions[0];
				hDistortion = distortions[1];
			}
			catch(BadAttributeValueExpException e){
				//rethrow so the task gets stopped
				throw new Exception(e);
			}
			catch(Exception e){
				//set distortions to 1
				vDistortion = 1;
				// Any other failure while reading the file gives distortions of 1, and Split
				// carries on after logging it.
				hDistortion = 1;
				// Fills the shared logger on first need; logging is skipped if the server instance
				// is null.
				if(sLogger == null)
					SetLogger(MRG_TBGMMergerServer.GetInstance());
				if (sLogger != null )
					sLogger.Log(e);
			}
		}
		//for every entry the merge is the same        
		int deviceHSize = ((BG_TUInt32) params.get(sDeviceHSize)).intValue();
		int deviceVSize = ((BG_TUInt32) params.get(sDeviceVSize)).intValue();            
		boolean holdInRipQueue = ((Boolean) params.get(sHoldInRipQueue)).booleanValue(); 
		boolean holdInMergeDB = ((Boolean) params.get(sHoldInMergeDB)).booleanValue(); 
		boolean forceOutMergeDB = ((Boolean) params.get(sForceOutMergeDB)).booleanValue();            
		long forceOutTime = 0L;
		if (forceOutMergeDB) {
			int tmp = ((BG_TUInt32) params.get(sForceOutTimePeriod)).intValue();
			// An absolute deadline in milliseconds, e.g. a period of 600 seconds gives now +
			// 600000; it stays 0 when no force-out is set.
			forceOutTime = System.currentTimeMillis() + tmp * 1000;
		}       
		// RipPrio is taken out of the parameters and joined with MergePriority by
		// MRG_TEntry.AppPrios; when absent, 0 is used.
		Integer tmpRip = (Integer) params.remove("RipPrio");
		String tmpPrio = MRG_TEntry.AppPrios((String)params.get(sMergePriority), tmpRip == null ? 0 : tmpRip.intValue());
		boolean inksOnSeparateFilms = ((Boolean) params.get(sInksOnSeparateFilms)).booleanValue();
		Boolean tmp = (Boolean) params.get(sHideTechs);
		// With no HideTechs, only current technologies are expanded; HideTechs TRUE turns that
		// off.
		boolean onlyCurrentTechnologie = true;
		if (tmp != null)
			onlyCurrentTechnologie = !tmp.booleanValue(); 
		boolean merge = ((Boolean) params.get(sMerge)).booleanValue(); 
		//selectarea
		Object ob = params.get(sSelectArea);
		// A SelectArea value that is not a Vector is ignored, and null is passed to every entry.
		Vector somap = null;
		if (ob instanceof Vector)
			somap = (Vector) ob;
		//copies             
		int copies = ((BG_TUInt16) params.get(sCopies)).intValue();
		//pages
		int pagesMatrix[][] = null;
		// Any String value means all pages of the file; any other value is read as a Vector of
		// page ranges.
		ob = params.get(sPageSelection);
		if (ob instanceof String)
			//all pages of the original job
			pagesMatrix = MRG_TUtlMethods.CalculatePages(bgFileSpec);
		else
			//a selection of pages
			pagesMatrix = MRG_TUtlMethods.Vect2intMatrix((Vector) ob);
		//now calculate boxsizes of jobexcl margins ()
		int jobMeasures[] = MRG_TUtlMethods.CalculateJobSize(ticket); 
		// The job may be rotated for fitting only when the turn flag is 1 or more.
		boolean mayTurn = jobMeasures[2] >= 1;
		String tmpsMergeTemplate = (String) params.get(sMergeTemplate);
		if (tmpsMergeTemplate != null){
			// A blank template name is treated as no template.
			if (tmpsMergeTemplate.trim().length() <= 0)
				tmpsMergeTemplate = null;
		}
		//params are filled now do some checks on it
		int horizontalStartUnit = 0;
		// Dividing by the distortion gives the device area in undistorted job units, truncated to
		// int, e.g. 100000 / 1.02 gives 98039.
		int hsize = (int)(deviceHSize/hDistortion);
		int vsize = (int)(deviceVSize/vDistortion);
	
		
		/*
		* A merge device vsize of 0 is used for roll fed devices. If the 'RollFed'
		* merge parameter of the device is 1, the MaxVSize from the ticket is used.*/
		if(vsize == 0) 
		{
			// Looks up Devices/Instances/<device>/MergeParameters/RollFed. Only a value of 1
			// replaces vsize with the Integer MaxVSize. Any failure is printed and vsize stays 0,
			// and the connection is always cancelled.
			CFS_TProxy cfsproxy = null;
			try
			{
				cfsproxy = new CFS_TProxy(TW_TTask.BGServerHost());
				boolean itsoneRollFedMergerDevice =
					(new Integer(cfsproxy.Get("Devices/Instances/" + deviceName + "/" + "MergeParameters" + "/"
							+ "RollFed").toString()).intValue()) == 1;
				if(itsoneRollFedMergerDevice) vsize = ((Integer)params.get(sMaxVSize)).intValue();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(cfsproxy!=null) cfsproxy.CancelConnection();
			}
			
		}		
		
		// Without a template the fit is checked by BoxInBox; with one, the template's own Accepts
		// decides.
		if(tmpsMergeTemplate == null){
			// Skipped only when not merging and both device sizes are 0.
			if(merge || hsize != 0 || vsize != 0) { //check size only if needed
				// BoxInBox returns 0 or less when the job does not fit; 2 is taken as a perfect
				// match and 1 as a plain fit further down. This first check ignores margin and
				// gap.
				byte job_fits = MRG_TUtlMethods.BoxInBox(hsize, vsize, jobMeasures[0], jobMeasures[1], mayTurn);
				if (job_fits <= 0){
					String jobSize = BuildMsgForExc(deviceHSize, deviceVSize, hDistortion, vDistortion, jobMeasures, mayTurn );
					throw new Exception("Job too big: "+jobSize);
				}
				//now need margin from mergedevice options 
				MRG_TDevice devIFace = mergeDB.GetDevice(deviceName);
				if(devIFace == null)
				{
					
					devIFace = mergeDB.CreateDevice(deviceName);
					
				}
				Hashtable mergeOpthash = devIFace.GetMergeParameters();
				// Margin and MinFill must be present in the device's merge options; Gap is read
				// only when merging and is 0 otherwise.
				int margin = ((BG_TUInt32) mergeOpthash.get("Margin")).intValue();
				int gap = 0;
				if (merge)
					gap = ((BG_TUInt32) mergeOpthash.get("Gap")).intValue();
				int minFill = ((BG_TUInt32) mergeOpthash.get("MinFill")).intValue();
				//re calculate with gap and margin from selected device (if any)
				job_fits = MRG_TUtlMethods.BoxInBox( hsize - 2 * margin , vsize - 2 * margin , jobMeasures[ 0 ] + 2*gap , jobMeasures[ 1 ] + 2*gap , mayTurn);
				// A job that fails this check is still accepted unless it fills less than MinFill
				// percent of the device, e.g. 5000x5000 on 10000x10000 is 25%, which fails against
				// a MinFill of 30.
				if (job_fits<=0){
					//check for minfill
					if (hsize != 0 && vsize != 0 && ((double)jobMeasures[0] / hsize) * ((double)jobMeasures[1] / vsize) * 100 < minFill){
						//use hsize vsize -2 * margin -2 * gap
						String jobSize = BuildMsgForExc( vsize - gap * 2 - 2 * margin, hsize - gap * 2 - 2 * margin, hDistortion, vDistortion, jobMeasures, mayTurn );
						throw new Exception("Job too big(2): "+jobSize);
					}
				}
				else if(params.containsKey("Transponated")){
					Integer tmpE = (Integer)params.get("Transponated");
					if(tmpE != null && tmpE.intValue() == 1){
						if (mayTurn) {
							// A fit of 2 gives 0, a landscape job gives 90, and a portrait job
							// gives 0 only if it still fits with width and height swapped. In
							// every other case the rotation stays 90.
							int rotation = 90;
							if (job_fits == 2  ){
								//perfect match
								rotation = 0;
							}
							else if (job_fits == 1){
								// adjust rotation based on job shape
								if ( jobMeasures[ 1 ] < jobMeasures[ 0 ] )
									rotation = 90;
								else{
									// portrait
									// so check if rotated job should also fit
									job_fits = MRG_TUtlMethods.BoxInBox( hsize - 2 * margin, vsize - 2 * margin, jobMeasures[ 1 ] + 2 * gap, jobMeasures[ 0 ] + 2 * gap, mayTurn );
									if ( job_fits == 1 )
										rotation = 0;                                
								}
							}
							// The rotation is stored as an autoboxed Integer in the ticket
							// parameters.
							params.put( "RotationBeforeTransponate" , rotation);
						}
						//swap sizes after transpose
						int htmp = jobMeasures[3];
						jobMeasures[3] = jobMeasures[4];
						jobMeasures[4] = htmp;
					}
				}
			}
		}
		else{
			//using a template based merger from here on
			MRG_TTemplateBasedMergeAlgorithm merger =  MRG_TTemplateBasedMergeAlgorithm.GetMerger(tmpsMergeTemplate);
			merger.SetWidth(hsize);
			merger.SetHeight(vsize);
			boolean fits = false;
			String rescErr = null;
			try{
				fits = merger.Accepts(jobMeasures[1], jobMeasures[0], mayTurn);
			}
			catch(Exception e){
				// An exception from Accepts leaves fits false, and its message is put into the
				// thrown text.
				rescErr = e.getMessage();
			}
			if (!fits){
				StringBuffer jobSize = new StringBuffer(200);

				jobSize.append("The Merge Template ")
						.append(tmpsMergeTemplate)
						.append(" cannot place the job:");
				if (rescErr != null){
					jobSize.append(rescErr);
				}
				jobSize.append("\n");
				jobSize.append(BuildMsgForExc(deviceHSize, deviceVSize, hDistortion, vDistortion, jobMeasures, mayTurn ));
				throw new Exception(jobSize.toString());

			}
		}
		//create MRG_TDevice
		MRG_TDevice devIIFace = mergeDB.GetDevice(deviceName);
		if(devIIFace == null)
			devIIFace = mergeDB.CreateDevice(deviceName);
		Hashtable opts = null;
		String version = MRG_TUtlMethods.TicketVersionAsString(ticket);
		Hashtable specificFlavorParams = MRG_TGenInputTicketValidator.GetInstance().GetFlavorSpecificEntries(ticket);
		// opts is later passed to GetPool and CreatePool, so the extra options added below become
		// part of the pool's options.
		opts = devIIFace.SplitOptions(specificFlavorParams,  version);
		
		//add extra options (not from MRG_TDevice)
		opts.put(sInksOnSeparateFilms, new Boolean(inksOnSeparateFilms));
		// An empty string stands for no template, because a Hashtable cannot hold null.
		opts.put(sMergeTemplate, tmpsMergeTemplate != null ? tmpsMergeTemplate : "");
		// The option is TRUE when all pages were selected and FALSE for an explicit page list.
		if (ob instanceof String)
			opts.put(sPageSelection, new Boolean(true));
		else
			opts.put(sPageSelection, new Boolean(false));
		
		
		// CipParameters moves out of the per-entry flavor table and is attached as a rip option to
		// each pool this call creates; a reused pool gets nothing.
		Object cip =  specificFlavorParams.remove("CipParameters");
		specificFlavorParams.put(sHSize, new Integer(jobMeasures[3 + horizontalStartUnit]));
		specificFlavorParams.put(sVSize, new Integer(jobMeasures[4 + horizontalStartUnit]));
		specificFlavorParams.put(sTopMargin, new Integer(jobMeasures[5 + horizontalStartUnit]));
		specificFlavorParams.put(sLeftMargin, new Integer(jobMeasures[6 + horizontalStartUnit]));
		specificFlavorParams.put(sBottomMargin, new Integer(jobMeasures[7 + horizontalStartUnit]));
		specificFlavorParams.put(sRightMargin, new Integer(jobMeasures[8 + horizontalStartUnit]));
		specificFlavorParams.remove("Sizes");
		specificFlavorParams.remove(MRG_TExposeSplitter.sHideTechs);
		// Rotate must be present, because a Hashtable rejects a null value with
		// NullPointerException.
		specificFlavorParams.put(MRG_TExposeSplitter.sRotate, params.get(MRG_TExposeSplitter.sRotate));
		//if the distortions from file flag was set or the distortions have been calculated now, we
		//adjust the distortions
		if(getDistortionsFromFile){
			// The flavor table is updated if it holds VDistortion; otherwise the device options
			// are, and only if they hold it.
			Hashtable dist2adjust = (specificFlavorParams.get(sVDistortion) != null ) ? specificFlavorParams : opts;
			try{
				//check for rotation, if 90 or 270 v and h distortion are interchanged
				String rotation = (String) params.get(MRG_TExposeSplitter.sRotate);
				// A Rotate of 90 or 270 swaps the local V and H values, and the pools and entries
				// below use the swapped values too. A non-String Rotate is caught and logged, and
				// no swap is made.
				if (rotation != null 
						&& (rotation.equals("90") || rotation.equals("270"))){
					double distortion;
					distortion = vDistortion;
					vDistortion = hDistortion;
					hDistortion = distortion;
				}
			}
			catch(Exception  e){
				if(sLogger == null)
					SetLogger(MRG_TBGMMergerServer.GetInstance());
				if (sLogger != null )
					sLogger.Log(e);
			}
			if (dist2adjust.get(sVDistortion) != null){
				dist2adjust.put(sVDistortion, new Double(vDistortion));
				dist2adjust.put(sHDistortion, new Double(hDistortion));
			}
		}
		// inksV is a Vector of ink groups, each a Vector of ink Hashtables. A String selection
		// expands all inks of the file, and any other value is filtered against the file.
		Object inksel =  params.get(sInkSelection);
		Vector inksV;
		Vector jobInks;
		
		if (inksel instanceof String){
			Boolean tmpInksCMYKFirstObj = (Boolean)params.get(sInksCMYKFirst);
			boolean tmpInksCMYKFirst = (tmpInksCMYKFirstObj != null ? tmpInksCMYKFirstObj.booleanValue() : false);
			inksV = MRG_TUtlMethods.ExpandInkSelectionExpose(bgFileSpec,onlyCurrentTechnologie,tmpInksCMYKFirst);
		}else{
			// hardcoded inksel: filter it against the file
			jobInks = (Vector) inksel;
			inksV = MRG_TUtlMethods.ApplyInkSelection(jobInks, bgFileSpec);
		}
		// Handle empty pages case
		if(inksV == null || inksV.size() == 0)
		{
			// With no inks, the device's Rip/EmptyPages config flag decides whether a black
			// placeholder ink is added; any failure reading it counts as false.
			if(inksV == null)
				inksV = new Vector(2);
			boolean addEmptyPages = false;
			CFS_TProxy configProxy = null;
			String  emptyPagesHandling = "Devices/Instances/" + deviceName + "/Rip/EmptyPages";
			try
			{
				//check if empty pages flag is active
				configProxy = new CFS_TProxy(TW_TTask.BGServerHost());
				addEmptyPages = ((Boolean)configProxy.Get(emptyPagesHandling)).booleanValue();
			}
			catch(Exception e){
				addEmptyPages = false; //just to be sure 
			}
			finally{
				if (configProxy != null) 
					configProxy.CancelConnection();
			}
			if(addEmptyPages)
			{
				if(inksV == null){ 
					inksV= new Vector(2);
				}
				
					// A single group holding one fixed K process ink, so empty pages still give
					// one entry per page.
					Vector emptyInk = new Vector(2);
					inksV.addElement(emptyInk);
					Hashtable noInk = new Hashtable();
					noInk.put("Color","K");
					noInk.put("Type", "Process");
					noInk.put("LPI", new Double(120));
					noInk.put("Angle", new Double(45));
					noInk.put("Dotshape", "");
					noInk.put("R", new Double(0.2) );
					noInk.put("G", new Double(0.196078) );
					noInk.put("B", new Double(0.207843) );
					noInk.put("Attribute", "Normal");
					noInk.put("InkNr", new BG_TUInt32(0L) );
					noInk.put("ColorCode", new BG_TUInt32(4L) );
					emptyInk.addElement(noInk);
			}
		}
		MRG_TPool pool;
		// Without merging, each created pool gets the copies count and holdInRipQueue. With
		// merging, an existing matching pool is reused or one is created with 1 copy, and the
		// copies become repeated entries.
		if (merge == false){ //no merging
			if (inksOnSeparateFilms){
				// With no ink groups, no pool and no entries are made, and an empty array is
				// returned.
				if (inksV.size() > 0){
					//create one separation
					pool = mergeDB.CreatePool(devIIFace,deviceVSize,deviceHSize,inksOnSeparateFilms,null,vDistortion,hDistortion,opts, true, holdInRipQueue,copies);
					if (cip != null) pool.AddRipOption("CipParameters", cip);
					for (int i=0;i<pagesMatrix.length;i++){
						int pagerange[] =pagesMatrix[i];
						// Page ranges are inclusive, e.g. [2,4] gives pages 2, 3 and 4; a range
						// with first above last gives nothing.
						for (int currentPage = pagerange[0];currentPage<=pagerange[1];currentPage++){
							
						   
								MRG_TEntry theEntry = 
									mergeDB.CreateEntry(pool, 
											bgFileSpec,
											jobServerName,
											inksV,
											currentPage,
											somap,
											jobMeasures[0],
											jobMeasures[1],
											mayTurn,
											specificFlavorParams,
											taskId, 
											tmpPrio, 
											holdInMergeDB,
											forceOutTime);
								entries.addElement(theEntry);
								LogSplit(5,theEntry.GetId(),taskId,bgFileSpec,inksV,currentPage);
						   
							 
							
						}
					}
				}
			}
			else{
				// one entry for every ink
				pool = null; // pool is creted on demand now
				// One entry per ink group per page.
				Enumeration inkEnum = inksV.elements();
				while (inkEnum.hasMoreElements()){
					Vector currentInks = (Vector) inkEnum.nextElement();
					for (int i=0;i<pagesMatrix.length;i++){
						int pagerange[] =pagesMatrix[i];
						for (int currentPage = pagerange[0];currentPage<=pagerange[1];currentPage++){
							
							// The pool is created lazily, so no pool exists when there are no
							// groups or no pages.
							if (pool == null) { // do this now on demand so we know we have entries accepted
								pool = mergeDB.CreatePool(devIIFace,deviceVSize,deviceHSize,inksOnSeparateFilms,null,vDistortion,hDistortion,opts, true,holdInRipQueue, copies);
								if (cip != null) pool.AddRipOption("CipParameters", cip);
							}
							
							MRG_TEntry theEntry = 
								mergeDB.CreateEntry(pool, 
										bgFileSpec,
										jobServerName,
										currentInks,
										currentPage,
										somap,
										jobMeasures[0],
										jobMeasures[1],
										mayTurn,
										specificFlavorParams,
										taskId, 
										tmpPrio, 
										holdInMergeDB,
										forceOutTime);
							entries.addElement(theEntry);
							LogSplit(5,theEntry.GetId(),taskId,bgFileSpec,currentInks,currentPage);
							
							
						}
					}
				}
			}
		}
		else { //we are merging
			if (inksOnSeparateFilms){
				if (inksV.size() > 0){
					// all inks within one entry
					//look for existing pool
					pool = devIIFace.GetPool(inksOnSeparateFilms, deviceVSize, deviceHSize, vDistortion, hDistortion, opts);
						
					if (pool == null) {
						// A new merging pool is made with a copies count of 1 and the two hold
						// flags false, because copies are handled as entries.
						pool = mergeDB.CreatePool(devIIFace,deviceVSize,deviceHSize,inksOnSeparateFilms,null,vDistortion,hDistortion,opts,false,false,1);
						if (cip != null) pool.AddRipOption("CipParameters", cip);
					}
					
					// Entries come out copy-major, e.g. 2 copies of pages 1-3 give 1,2,3,1,2,3,
					// all with the full ink set.
					for (int c=0 ; c < copies ; c++ ) { // copies are entries in the pool
						for (int i=0;i<pagesMatrix.length;i++){
							int pagerange[] =pagesMatrix[i];
							for (int currentPage = pagerange[0];currentPage<=pagerange[1];currentPage++){
								
								MRG_TEntry theEntry = 
									mergeDB.CreateEntry(pool, 
											bgFileSpec,
											jobServerName,
											inksV,
											currentPage,
											somap,
											jobMeasures[0],
											jobMeasures[1],
											mayTurn,
											specificFlavorParams,
											taskId, 
											tmpPrio, 
											holdInMergeDB,
											forceOutTime);
								entries.addElement(theEntry);
								LogSplit(5,theEntry.GetId(),taskId,bgFileSpec,inksV,currentPage);
								
							}
						}
					}
				}
			}
			else
			{
				// all inks within one pool
				//look for existing pool
				pool = devIIFace.GetPool(inksOnSeparateFilms, deviceVSize, deviceHSize, vDistortion, hDistortion, opts);
					
				if (pool == null) {
					pool = mergeDB.CreatePool(devIIFace,deviceVSize,deviceHSize,inksOnSeparateFilms,null,vDistortion,hDistortion,opts,false,false,1);
					if (cip != null) pool.AddRipOption("CipParameters", cip);
				}

				Enumeration inkEnum = inksV.elements();
				while (inkEnum.hasMoreElements()){
					Vector currentInks = (Vector) inkEnum.nextElement();
					// The order is ink group, then copy, then page range.
					for (int c=0 ; c < copies ; c++ ) // inside ink loop, outside pages loop
						for (int i=0;i<pagesMatrix.length;i++){
							int pagerange[] =pagesMatrix[i];
							for (int currentPage = pagerange[0];currentPage<=pagerange[1];currentPage++){
								
								MRG_TEntry theEntry = 
									mergeDB.CreateEntry(pool, 
											bgFileSpec,
											jobServerName,
											currentInks,
											currentPage,
											somap,
											jobMeasures[0],
											jobMeasures[1],
											mayTurn,
											specificFlavorParams,
											taskId, 
											tmpPrio, 
											holdInMergeDB,
											forceOutTime);
								entries.addElement(theEntry);
								LogSplit(5,theEntry.GetId(),taskId,bgFileSpec,currentInks,currentPage);
								
							}
						}
				}
			}
		}
		// Keeps the creation order, and the array may be empty.
		MRG_TEntry [] entryArray = new MRG_TEntry[entries.size()];
		for (int i=0; i<entryArray.length; i++)
			entryArray[i] = (MRG_TEntry)entries.elementAt(i);
		return entryArray;
	}

	//debug
		static void LogSplit(int level, String entryId, String taskId, BG_TURL bg_FileSpec, Vector jobInks, int page){
			// Fills the shared logger lazily and logs nothing while it is still null.
			if(sLogger == null){
				SetLogger(MRG_TBGMMergerServer.GetInstance());
				if (sLogger == null)
					return;
			}
			// Logs only when the level is at or below the logger's current level.
			if (level > sLogger.GetLogLevel())
				return;
			String sep = System.getProperty("line.separator");
			StringBuffer info = new StringBuffer(500);
			info.append("Splitter created MRG_TEntry ").append(entryId).append(" for task ").append(taskId);
			info.append(sep).append("    file spec:").append(bg_FileSpec.toString2());
			info.append(sep).append("    pagina   :").append(page);
			info.append(sep).append("    ink      :").append(MRG_TUtlMethods.InkAsString(jobInks));
			sLogger.Log(level, info.toString());                
		}

		/**
		 * Values are divided by 10000 and printed as mm, so sizes are taken in ten-thousandths of
		 * a millimetre, e.g. 3000000 prints 300.0 mm.
		 */
		protected static String BuildMsgForExc(int deviceHSize, int deviceVSize, double hDistortion, double vDistortion, int[] jobMeasures, boolean mayTurn){
			StringBuffer szMsg = new StringBuffer(200);
			szMsg.append("device size:");
			double devScale = 10000.0;
			szMsg.append(deviceHSize / devScale).append(" mm x ").append(deviceVSize / devScale).append(" mm  jobsize");
			// The note is added when either distortion differs from 1 by more than 1e-6.
			if (hDistortion - 1 < -1e-6 || hDistortion - 1 > 1e-6 || vDistortion - 1 < -1e-6 || vDistortion - 1 > 1e-6)
				szMsg.append("(distortion applied)");
			// The job size is multiplied by the distortion, so it is shown at the size it would
			// have on the device.
			szMsg.append(":").append(jobMeasures[0] * hDistortion / devScale).append(" mm x ")
					.append(jobMeasures[1] * vDistortion / devScale)
					.append(" mm");
			szMsg.append(mayTurn ? " mayturn" : " maynotturn");
			return szMsg.toString();
		}

}
