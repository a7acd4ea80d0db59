/*
 * Prepares proof jobs for a merge step. Execute checks the device queue and configuration, then
 * fills the first sequence sub-ticket's parameters with data from the config server (cfs), the
 * colour server proxy (cms) and the file server (fs): colour strategy, inks, separations, sizes
 * and paper size. It then passes one or more sub-tickets to CreateTask. There are three paths:
 * hotfolder tickets rebuild their inputs from a trigger file and then continue into the normal
 * path, chain tickets expand into one ticket per page through resolveTickets, and all other
 * tickets go through prepareMergeTicket. The three proxies are created on first need and kept in
 * fields, while the iEFIProxy session is opened by ConfHasMinimalPaperConsumption and ended by the
 * caller just before each CreateTask. Execute and the int-returning preparation steps use 0 for
 * success and 2 for failure; resolveTickets uses null for failure.
 */
package com.ralletor.bg.core.proof.flexproof.flexprooftask;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.expose.task.TransFormChainTicket;
import com.ralletor.bg.core.frip.utils.flexproofer.EFIConnect.javaproxy.EFIConnect_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PrfToMRGTask extends TW_TTask
{
	/**
	 * These are keys into the sub-ticket parameter table and leaf names under a device
	 * configuration node, used by the driver-copies logic in Execute. sConfig holds the
	 * configuration name that selects the node
	 * Devices/Instances/<device>/DownLoader/Config/Config/<name>/, and sWindowsPrinter is the
	 * OutputType value that node must have.
	 */
	public static String					sNrCopies				= "NrCopies";
    public static String					sFromDriver             = "FromDriver";
    public static String					sOutputType             = "OutputType";
    public static String					sWindowsPrinter			= "Windows Printer";
    public static String					sConfig             	= "Conf";
    public static String					sDriverNrCopies         = "Driver Nr Copies";

	/**
	 * A value of -1 means NrCopies was not replaced. Execute resets it on every run; when the
	 * driver copy count is used, it holds the original count so it can be written back after
	 * CreateTask.
	 */
	private int							iOldCopies;
	/**
	 * Load levels for created tickets; each sub-ticket handed to CreateTask gets sLightLoad
	 * together with priority 127.
	 */
	static final int						sHeavyLoad = 60;
	static final int						sLightLoad = -60;

    /**
     * The proxies are created on first use and reused by later calls and later Execute runs on
     * this instance. Execute creates cfs first, because CheckQueue, getDeviceHost and most lookups
     * read from it.
     */
    private CFS_TProxy cfs = null;
	private FS_TProxy fs = null;
	private CMS_TProxy cms = null;

 	/**
 	 * iEFIProxy is the session to the proof node configured for the device, and iEFIProxyHost is
 	 * the host it was opened for. Null means there is no usable session: a zero XF_Init result or
 	 * any exception leaves it null. The initial host "NONE" is the same value getDeviceHost
 	 * returns when the lookup fails.
 	 */
 	protected EFIConnect_TProxy iEFIProxy = null;
 	protected String   iEFIProxyHost      = "NONE";

	/**
	 * This is compared with the device's MergeParameters/Algorithm setting in Execute. Only an
	 * exact match turns on the paper-size checks that fill DeviceHSize and DeviceVSize.
	 */
	private static String mergealgoritm = "com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme";

        public PrfToMRGTask()
        {
          super();
        }

	public PrfToMRGTask(AT_TTicket tic)
	{
		super(tic);
	}

	public PrfToMRGTask(String xaTaskID)
	{
		super(xaTaskID);
	}

	/**
	 * Entry point when run as a standalone task process; it passes this class name and the raw
	 * arguments to Initialize.
	 */
	public static void main (String[] xaArgs)
	{
		Initialize(PrfToMRGTask.class.getName(), xaArgs);
	}

	/**
	 * Sets the worker thread limit from the system property task.maxthreads, defaulting to 1 when
	 * the property is absent or not an integer. It then calls Init with the arguments returned by
	 * CatchProperties and the local server name from bgm.servername. The limit is set before Init
	 * runs.
	 */
	protected static void Initialize(String className, String[] args)
	{
		String[] lvaArgs;
		String lvLocalServer;
		lvaArgs = PropertyCatcher.CatchProperties(args);
		lvLocalServer = System.getProperty("bgm.servername");
		TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads",1).intValue());
		TW_TTask.Init(lvaArgs, className, lvLocalServer);
	}

	/**
	 * Writes only when type is 0 or below; any positive type returns at once, so the type 2 call
	 * in the hotfolder ink loop produces nothing. The line is TaskID, a colon, a day-month and
	 * time stamp when flag is set, then the message and a newline. A non-null ticket follows in a
	 * second Log call, rendered by BG_THumanReadableOutputStream.
	 */
	protected void Log2(int type,boolean flag,String message, AT_TTicket tic) throws Exception
	{
		if (type>0) return;
		StringBuffer    lvLine = new StringBuffer(400);
		SimpleDateFormat lvSDF = new SimpleDateFormat("ddMM'-'HH:mm:ss'::'");
		lvLine.setLength(0);
		lvLine.append(TaskID()).append(":");
		if (flag) lvLine.append(lvSDF.format(new Date()));
		lvLine.append(message);
		lvLine.append("\n");
		Log(lvLine.toString());
		if (tic!=null) Log(BG_THumanReadableOutputStream.AsString(tic)+"\n");
	}

	/**
	 * Applies the same filter as the four-argument form and then delegates with no ticket.
	 */
	protected void Log2(int type,boolean flag,String message) throws Exception
	{
		if (type>0) return;
		Log2(type,flag,message,null);
	}

 	/**
 	 * Keeps iEFIProxy bound to the proof node host configured for the ticket's device. When a
 	 * session is open and the host test on the first line fires, that session is ended (errors
 	 * ignored) and dropped. With no session, a new proxy is connected to BGServerHost and
 	 * initialised for the host returned by getDeviceHost. iEFIProxyHost is updated before the
 	 * attempt, so it names the host even when the attempt fails.
 	 */
 	private void updateEFIProxy(AT_TTicket tic) throws Exception
 	{
 		if( (getDeviceHost(tic) != iEFIProxyHost) && (iEFIProxy != null) ){
 			try{
 				iEFIProxy.XF_End(iEFIProxyHost);
 			} catch ( Exception x1 ){};
 			iEFIProxy      = null;
 		}
 		if( iEFIProxy == null ){
 			iEFIProxyHost = getDeviceHost(tic);
 			try{
 				iEFIProxy   = new EFIConnect_TProxy(BGServerHost());
 				// XF_Init reports success as non-zero; a result of 0 is treated like a failed
 				// connect and leaves no session.
 				Integer flag = iEFIProxy.XF_Init(iEFIProxyHost);
 				if( flag.intValue() == 0 ){
 					iEFIProxy = null;
 				}
 			}catch(Exception p){
 				iEFIProxy    = null;
 			}
 		}
 	}

	/**
	 * Reads ProofNodeName under the device's DownLoader node. Any failure, such as a missing key,
	 * a value that is not a String, or a cfs not yet created, yields "NONE".
	 */
	private String getDeviceHost(AT_TTicket tic) throws Exception
	{
		String devicename = tic.DeviceName();
        String host = "NONE";

        try
		{
			host = (String) cfs.Get("Devices/Instances/"+ devicename + "/DownLoader/ProofNode/ProofNodeName");
		}
		catch(Exception e)
		{
		}

        return host;
	}

	/**
	 * Returns true only when every step passes. The first sequence ticket's Conf must name an XF
	 * workflow whose ID is at least 1 and whose type is 0. Its option list must exist, option 0
	 * must parse to a non-zero integer, and option 7 must exist and start with "minimal". A failed
	 * remote call leaves the flag at -1 or the options null, so that step returns false. Other
	 * exceptions, such as no sequence ticket, no Conf or an unparsable option 0, are printed and
	 * return false. The session opened through updateEFIProxy is left open for the caller to end.
	 */
	public boolean ConfHasMinimalPaperConsumption( AT_TTicket tic ) throws Exception
 	{
 		boolean iminimumpaperconsumption = false;
 		Vector xfOptions;
		String confName;
		Integer flag;

		updateEFIProxy(tic);

 		try{
 			// The configuration is taken from the first sequence ticket, not from tic's own
 			// parameters.
 			AT_TTicket firstTic = tic.SequenceTickets().elementAt(0);
 			confName = firstTic.Parameters().get(sConfig).toString();

 			// Without a proof node session the answer is false, whatever the configuration holds.
 			if( iEFIProxy == null )
 			{
	   			return iminimumpaperconsumption;
	   		}

			// Stays -1 when the call throws, so the check below rejects it.
			flag = new Integer(-1);

 			try
			{
				flag = iEFIProxy.getXFWorkflowID(iEFIProxyHost, confName);
			}
			catch( Exception x3 )
 			{
 			};

       		// Workflow IDs below 1 mean the configuration is not a known workflow.
       		if( flag.intValue() < 1 )
       		{
				return iminimumpaperconsumption;
			}

			flag = new Integer(-1);

 			try
			{
				flag = iEFIProxy.getXFWorkflowType(iEFIProxyHost, confName);
			}
			catch( Exception x4 )
 			{
 			};

 			if( flag.intValue() != 0 )
 			{
 				return iminimumpaperconsumption;
 			}

 			// Stays null after a failed call, which makes the next check return false.
 			xfOptions = null;

 			try
			{
				xfOptions = iEFIProxy.getXFOptions(iEFIProxyHost, confName);
			}
			catch( Exception x5 )
 			{
 			};

 			if( xfOptions == null )
			{
				return iminimumpaperconsumption;
			}

    		// Option 0 is a numeric string: zero returns false, and a non-numeric value throws
    		// into the outer catch.
    		flag = new Integer((String) xfOptions.elementAt(0));

    		if( flag.intValue() == 0 )
		    {
    			return iminimumpaperconsumption;
    		}
 		}
 		catch( Exception xx ){
 			xx.printStackTrace();
 			return false;
 		}

 		// Reached only when all checks passed. Example: eight options with element 7 starting with
 		// "minimal" give true, while a list of seven options stays false.
 		if( xfOptions.size() > 7 )
 		{
 			iminimumpaperconsumption = (((String)xfOptions.elementAt(7)).startsWith("minimal"));
 		}
 		return iminimumpaperconsumption;
 	}

	/**
	 * Builds one Separations entry per input. FileName is the URL's file part with ".eps"
	 * appended, and the ink name and book are set to "<Unknown>". For example, file part "job_C"
	 * gives "job_C.eps". An input that fails, such as one that is not a BG_TURL, is printed and
	 * skipped, so the list can be shorter than files. Any existing Separations value in parameters
	 * is replaced.
	 */
	private static void prepareDCSFromHotfolder(Vector files,Hashtable parameters)
	{
		Vector separations = new Vector();
		for (int i=0;i<files.size();i++) try
		{
			BG_TURL file = (BG_TURL) files.elementAt(i);
			String filename = file.FilePart()+".eps";
			Hashtable inkentry = new Hashtable();
			inkentry.put("FileName",filename);
			inkentry.put("InkName",new String("<Unknown>"));
			inkentry.put("InkBook",new String("<Unknown>"));
			separations.add(inkentry);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		parameters.put("Separations",separations);
	}

    /**
     * Returns 0 on success and 2 on failure, after an ERROR message. cfs has to exist before
     * CheckQueue runs. The chain transform runs before the sub-ticket's parameter table is
     * fetched, and every later put in this method goes into that one table.
     */
    public int Execute(AT_TTicket tic) throws Exception {

		Vector inputs = tic.Inputs();
		// Reset on each run so a count saved for an earlier ticket on this instance is never
		// written back.
		iOldCopies = -1;

        if (cfs == null)
        {
			try
            {
				cfs = new CFS_TProxy(BGServerHost());
			}
			catch(Exception e)
            {
				AddMessage("ERROR","Could not connect to the ConfigServer.");
				return 2;
			}
		}

        String devicename = tic.DeviceName();

        // The device's queue needs a Hosts node in the task manager config; otherwise the job
        // stops before anything is prepared.
        if (!CheckQueue(devicename))
        {
			AddMessage("ERROR","This queue hasn't got a specific host connected to it, please resynchronize in the Configure tool.");
			return 2;
		}

        //Transform the task into a new task.

		Vector subtickets = tic.SequenceTickets();
		// Only the first sequence sub-ticket is used; the normal path later hands this same ticket
		// to CreateTask.
		AT_TTicket subtic = (AT_TTicket) subtickets.elementAt(0);

		// Runs before parameters are read, so everything below works on the sub-ticket as it
		// stands after TransFormChainTicket.Transform.
		TransFormChainTicket.Transform(tic, subtic);
 		Hashtable parameters = subtic.Parameters();

		// Hotfolder jobs with DCS inputs get their separations from the file names

		if (isHotfolderTicket(tic))
		{
			// DCS hotfolder inputs get their Separations here. Non-DCS hotfolder tickets are
			// rebuilt later from their trigger file.
			if (withDCS(inputs)) prepareDCSFromHotfolder(inputs,parameters);
		}

		try
        {
         	// A missing colour server is fatal here, because the strategy lookups below need it.
         	if (cms == null)
            {
        		try
                {
        			cms = new CMS_TProxy(BGServerHost());
        		}
        		catch(Exception e)
                {
        	  		Log2(0,true,e.toString());
        	  		e.printStackTrace();
        	  		AddMessage("ERROR","Could not get a proxy to the CMS server\nExecution failed");
        	  		return 2;
        		}
          	}

  			// Logging only. A missing Conf is ignored at this point, although later Conf lookups
  			// still depend on it.
  			try
            {
   				Log2(0,true,"Configuration: " + parameters.get("Conf").toString());
  				AddMessage("INFO","Configuration: " + parameters.get("Conf").toString());
  			}
			catch(Exception e) {}

  			// A missing ColorStrategy throws into the outer catch, which stores an empty
  			// ColorStrategyInfo.
  			String stat = parameters.get("ColorStrategy").toString();

  			// The strategy "none" (any case) is replaced. With a destination profile, the first
  			// listed strategy that is not "linear" or "preview" is used; if there is none, the
  			// last one listed is used. Without a profile, "preview" is used if the CMS offers it,
  			// otherwise "linear". Any CMS error gives "linear". Example: [linear, preview, S1]
  			// gives S1, and [linear, preview] gives preview.
  			if (stat.toLowerCase().equals("none"))
            {
  				String destinationprofile = parameters.get("DestinationProfile").toString();

  				try
                {
            		if (!destinationprofile.equals(""))
                    {
            			Vector profdata = cms.ColorStrategiesForDestinationProcess(destinationprofile);
            			stat = new String(((String) profdata.elementAt(0)).toString());

            			int idx = 1;

            			while((stat.equals("linear") || stat.equals("preview")) && idx<profdata.size())
                        {
              				stat = new String(((String) profdata.elementAt(idx)).toString());
            				idx++;
              			}
          				Log2(0,true,"Stratname: " + stat);
              			parameters.put("ColorStrategy", stat);
          			}
            		else
                    {
      					if ( (cms.ColorStrategies().indexOf("preview") >= 0))
                        {
      						stat = new String("preview");
            				parameters.put("ColorStrategy", stat);
      					}
            			else
                        {
      						stat = new String("linear");
            				parameters.put("ColorStrategy", stat);
      					}
      				}
            	}
            	catch(Exception ee)
                {
            		stat = new String("linear");
              		parameters.put("ColorStrategy", stat);
                }
    		}

			Log2(0,true,"Stategy: " + stat );
   			// realinks holds name and book pairs, two entries per ink, so noofinks 3 reads indexes
   			// 0 to 5 into three two-element vectors. If there are fewer pairs than noofinks, the
   			// loop throws and ColorStrategyInfo ends up empty.
   			BG_TUInt32 noofinks = cms.GetNrofInksForStrategy(stat);
   			Vector realinks = cms.GetOutputInksForStrategy(stat);
            Hashtable stratinfo = new Hashtable();
 			stratinfo.put("nrofoutputinks", noofinks);
 			try
            {
 				// Element 4 of the strategy's output info is used as the destination profile; any
 				// failure stores an empty string instead.
 				stratinfo.put("destinationprofile", cms.GetOutputInfoForStrategy(stat).elementAt(4).toString());
 			}
 			catch(Exception eee)
            {
 				stratinfo.put("destinationprofile", "");
 			}
 			Vector thrinksvect = new Vector();
 			for (int i=0;i<noofinks.intValue();i++)
            {
 				Vector inkdata = new Vector();
 				inkdata.addElement(realinks.elementAt(i*2));
 				inkdata.addElement(realinks.elementAt(i*2+1));
 				thrinksvect.addElement(inkdata);
 			}
 			Log2(0,true,"Outputinks: " + thrinksvect.toString());
 			stratinfo.put("outputinks", thrinksvect);
			Log2(0,true,"stratinfo: " + stratinfo.toString());
 			parameters.put("ColorStrategyInfo", stratinfo);
      	}
       	catch(Exception e)
        {
	   		Log2(0,true,e.toString());
 			parameters.put("ColorStrategyInfo", new Hashtable());
   		}

		// MainJobName is the file part of the first input. With no inputs it is not set here, and
		// the message below then needs a MainJobName already present, or Execute throws.
		Vector inputs2 = tic.Inputs();

		if (inputs2.size()>0)
        {
	 		try
            {
    			parameters.put("MainJobName",((BG_TURL) inputs2.elementAt(0)).FilePart());
   			}
			catch(Exception e)
            {
	       		Log2(0,true,e.toString());
    			parameters.put("MainJobName","");
      		}
    	}
 		AddMessage("INFO","Jobname: " + parameters.get("MainJobName").toString());

		String mergealg;

        // An unreadable Algorithm setting becomes an empty string, which does not match
        // mergealgoritm, so the paper checks are skipped.
        try
		{
			mergealg = (String) cfs.Get("Devices/Instances/"+ devicename + "/MergeParameters/Algorithm");
		}
		catch(Exception e)
		{
			mergealg = new String();
		}

		Log2(0,true,mergealg );
		Log2(0,true,mergealgoritm);

		// The three K mapping flags are turned from Boolean into BG_TUInt32 1 or 0. A missing or
		// non-Boolean value throws inside its own try and is left as it was.
		try
		{
			if( ((Boolean) parameters.get("KMapping")).booleanValue())
			{
				parameters.put("KMapping", new BG_TUInt32(1));
			}
			else
			{
				parameters.put("KMapping", new BG_TUInt32(0));
			}
		}
                catch (Exception e1)
                {
		}

		try
		{
			if( ((Boolean) parameters.get("KMappingForSimulation")).booleanValue())
			{
				parameters.put("KMappingForSimulation", new BG_TUInt32(1));
			}
			else
			{
				parameters.put("KMappingForSimulation", new BG_TUInt32(0));
			}
        }
        catch(Exception e1)
        {
		}

		try
        {
			if( ((Boolean) parameters.get("KMappingForProofer")).booleanValue())
			{
				parameters.put("KMappingForProofer", new BG_TUInt32(1));
			}
			else
			{
				parameters.put("KMappingForProofer", new BG_TUInt32(0));
			}
		}
		catch(Exception e1)
		{
		}

		// Resolution of the chosen configuration, or 0.0 when it cannot be read as a Double.
		try
		{
			String conf = (String) parameters.get("Conf");
			Double hresolution = (Double) cfs.Get("Devices/Instances/"+ devicename + "/DownLoader/Config/Config/"+ conf + "/Resolution");
			parameters.put("Resolution",hresolution);
		}
		catch(Exception e1)
		{
			parameters.put("Resolution",new Double(0.0));
		}

        // Check whether it is an E Printer configuration; such jobs are submitted to the Esko Proof Server.

 		try
		{
 			// A Conf that still holds unresolved smart names cannot be looked up directly. In that
 			// case every configuration of the device whose OutputType contains "E Printer" is
 			// listed under E-PrinterConfs. A resolved Conf instead gets a single E-PrinterConf
 			// Boolean. Any config failure here stops the job.
 			String lvConfName = (String) parameters.get("Conf");
			if (!T_TName.IsFullyResolved(lvConfName))
			{
				AddMessage("INFO","Configuration seems to contain SmartName(s) so it cannot be checked for correctness ");
				BG_TTree ctree = (BG_TTree) cfs.Get("Devices/Instances/"+ devicename + "/DownLoader/Config/Config/");
				String carr[] = ctree.GetChildrenList();
				Vector ecc = new Vector();
				for (int ii=0;ii<carr.length;ii++)
				{
					String ct = cfs.Get("Devices/Instances/"+ devicename + "/DownLoader/Config/Config/"+carr[ii]+"/OutputType").toString();
				 	if (ct.toString().indexOf("E Printer")>=0)
					{
						ecc.add(carr[ii]);
					}
				}
				parameters.put("E-PrinterConfs",ecc);
			}
			else
			{
				String ct = cfs.Get("Devices/Instances/"+ devicename + "/DownLoader/Config/Config/"+lvConfName+"/OutputType").toString();
				if( ct.toString().indexOf("E Printer")>=0 )
				{
				 	AddMessage("INFO","Configuration is E Printer, so the job will be submitted to the Esko Proof Server ");
				 	parameters.put("E-PrinterConf",true);
				}
				else
				{
					parameters.put("E-PrinterConf",false);
			 	}
			}
		}
		catch( Exception e )
		{
			AddMessage("ERROR", "Could not determine the type of configuration!");
			return 2;
		}

		// Paper checks run only for the matching merge algorithm and a resolved Conf. Without a
		// NoRollMerge key, roll feed ("roll" anywhere in Paper Feed, any case) needs a non-zero
		// width and gets DeviceVSize 0, while sheet feed needs both sizes. With NoRollMerge
		// present, both sizes must be non-zero whatever the feed. Example: roll feed, width 5000,
		// height 0 gives DeviceHSize 5000 and DeviceVSize 0 without the key, but fails with it.
		if (mergealg.equals(mergealgoritm))
        {
			try
            {
				String conf = (String) parameters.get("Conf");
				if (!T_TName.IsFullyResolved(conf))
				{
				}
				else
				{
					Log2(0,true,conf);

					BG_TUInt32 paperheight = (BG_TUInt32) cfs.Get("Devices/Instances/"+ devicename + "/DownLoader/Config/Config/"+conf+"/PaperHeight");
					BG_TUInt32 paperwidth = (BG_TUInt32) cfs.Get("Devices/Instances/"+ devicename + "/DownLoader/Config/Config/"+conf+"/PaperWidth");
					String feedtype = cfs.Get("Devices/Instances/"+ devicename + "/DownLoader/Config/Config/"+conf+"/Paper Feed").toString();

					Log(feedtype);

					// Only whether NoRollMerge can be read matters; its value is never examined.
					String NoRollMerge = null;

					try
					{
						NoRollMerge = cfs.Get("Devices/Instances/"+ devicename + "/DownLoader/NoRollMerge").toString();
					}
					catch (Exception _X)
					{
						NoRollMerge = null;
					}

					if (NoRollMerge==null)
					{
						if (feedtype.toLowerCase().lastIndexOf("roll")>=0 && paperwidth.intValue()==0)
						{
							Log("This roll-fed configuration cannot be used in a merge context, as paper width is 0");
							Log("Paper height " + paperheight.intValue());
							Log("Paper width " + paperwidth.intValue());
							AddMessage("ERROR","This roll-fed configuration cannot be used in a merge context, as paper width is 0");
							AddMessage("ERROR","Paper height " + paperheight.intValue());
							AddMessage("ERROR","Paper width " + paperwidth.intValue());
                    		return 2;
                  		}
              			else if (feedtype.toLowerCase().lastIndexOf("roll")<0 && (paperheight.intValue()==0 || paperwidth.intValue()==0))
                   		{
							Log("This configuration cannot be used in a merge context, as paper height and/or width are 0");
							Log("Paper height " + paperheight.intValue());
							Log("Paper width " + paperwidth.intValue());
							AddMessage("ERROR","This configuration cannot be used in a merge context, as paper height and/or width are 0");
							AddMessage("ERROR","Paper height " + paperheight.intValue());
							AddMessage("ERROR","Paper width " + paperwidth.intValue());
                   			return 2;
              			}
              			else
              			{
              				parameters.put("DeviceHSize",paperwidth);
              				if (feedtype.toLowerCase().lastIndexOf("roll")>=0)
                        	{
								parameters.put("DeviceVSize",new BG_TUInt32(0));
                        	}
                        	else
                        	{
								parameters.put("DeviceVSize",paperheight);
							}
                		}
					}
					else
	      			{
              			if (paperheight.intValue()==0 || paperwidth.intValue()==0)
                   		{
							Log("This configuration cannot be used in a merge context, as paper height and/or width are 0");
							Log("Paper height " + paperheight.intValue());
							Log("Paper width " + paperwidth.intValue());
							AddMessage("ERROR","This configuration cannot be used in a merge context, as paper height and/or width are 0");
							AddMessage("ERROR","Paper height " + paperheight.intValue());
							AddMessage("ERROR","Paper width " + paperwidth.intValue());
                  			return 2;
              			}
              			else
              			{
              				parameters.put("DeviceHSize",paperwidth);
							parameters.put("DeviceVSize",paperheight);
	        			}
	    			}
				}
			}
      		catch(Exception e)
            {
				Log("Something went wrong while getting info from the ConfigServer");
				e.printStackTrace();
				AddMessage("ERROR","Execution failed");
        		return 2;
        	}
    	}

        // Hotfolder tickets: build the inputs from the trigger file, then wait once for files
        // that have not arrived yet before giving up.
        Log2(0,true,"Checking type of ticket");

        // Non-DCS hotfolder tickets: the first input is a trigger file that lists the separations.
        // This branch has no return on success, so execution continues into the normal path below
        // with the rebuilt inputs and parameters.
        if (isHotfolderTicket( tic ) && !withDCS(inputs))
        {
            Log2(0,true,"Tickettype: Hotfolder");
            {
                  BG_TURL url = tic.Inputs().elementAt(0);
                  TriggerFileReader reader = new TriggerFileReader(url);
                  reader.read();

                  // The separation count declared in the trigger file must match the number of
                  // names it lists.
                  if (reader.num_seps != reader.inputs.size())
                  {
                      Log2(0,true,"An invalid trigger file was found in the hot folder");
                      Log2(0,true,"The number of seps is not equal to the number of separations found");
                      AddMessage("ERROR","Execution failed");
                      return 2;
                  }

                  // inputs, the vector read from tic.Inputs() at the start, is emptied and
                  // refilled. Each entry is the trigger URL text with a listed name appended
                  // directly after it.
                  inputs.clear();
                  for (int i = 0; i < reader.num_seps; i++)
                  {
                  	BG_TURL seps = new BG_TURL(url.toString()+reader.inputs.elementAt(i));
                      inputs.add(seps);
                  }

                  if (fs == null)
                  {
                      try
                      {
                          fs = new FS_TProxy(BGServerHost());
                      }
              		  catch(Exception e)
                      {
                          Log2(0,true,e.toString());
                          e.printStackTrace();
                          AddMessage("ERROR","Execution failed, error while connecting to the FileServer");
                          return 2;
                      }
                  }

                  // Every rebuilt input must exist on the FileServer. On the first miss the task
                  // sleeps 40 seconds and rescans from index 0, since i becomes -1 before the loop
                  // increment. A second miss anywhere fails the job, so the wait happens at most
                  // once.
                  boolean waited = false;
              	  for (int i = 0; i < inputs.size(); i++)
                  {
                      try
                      {
                          fs.Query((BG_TURL) inputs.elementAt(i));
                      }
                      catch (Exception e)
                      {
                          if (waited)
                          {
                              Log2(0,true,"The files could not be found, the task can not continue!");
                              AddMessage("ERROR","Execution failed, the files could not be found");
                              return 2;
                          }
                          else
                          {
                              Log2(0,true,"Not all files were found yet, wait a little longer and try again");
                              Thread.sleep(40000);
                              i = -1;
                              waited = true;
                          }
                      }
              	  }

                  // The separation count equals the number of rebuilt inputs.
                  parameters.put("NumberOfSeparations",new Integer(inputs.size()));

                  if (cms == null)
                  {
                      try
                      {
                          cms = new CMS_TProxy(BGServerHost());
                      }
                      catch(Exception e)
                      {
                          Log2(0,true,e.toString());
                          e.printStackTrace();
                          AddMessage("ERROR","Execution failed, could not connect to the CMS server");
                          return 2;
                      }
                  }

                  Log2(0,true,"Retrieving the ink information from the filenames");
                  // retrieve the ink data from the cms server
                  Vector inks = cms.ExtractInkNameFromFile(reader.inputs);

                  Vector separations = new Vector();
                  // sepinfo is one map refilled on each pass, and each list entry is the value
                  // UTL_TObjectCopier.Copy returns for it. Every entry gets a calibrator R, G, B
                  // preview of its ink.
                  Hashtable sepinfo = new Hashtable();
                  for (int i = 0; i < inputs.size() ; i++)
                  {
                      Log2(2,true,"Retrieving an inkpreview for the ink" + inks.elementAt(i*2).toString());
                      Vector inkpreview = cms.GetPreviewForInk(inks.elementAt(i*2).toString(),inks.elementAt(i*2+1).toString(),"calibrator");
                      sepinfo.put("InkName",inks.elementAt(i*2));
                      sepinfo.put("InkBook",inks.elementAt(i*2+1));
                      sepinfo.put("Filename",inputs.elementAt(i));
                      sepinfo.put("CoordType","calibrator");
                      sepinfo.put("R",inkpreview.elementAt(0));
                      sepinfo.put("G",inkpreview.elementAt(1));
                      sepinfo.put("B",inkpreview.elementAt(2));

                      separations.addElement(UTL_TObjectCopier.Copy(sepinfo));
                  }

                  parameters.put("Separations",separations);

                  // ColorStrategyInfo is rebuilt from the strategy chosen earlier, with the same
                  // pairing as before but without a destination profile entry. Any failure leaves
                  // it empty.
                  try
                  {
                      String strat = parameters.get("ColorStrategy").toString();
                      BG_TUInt32 noofinks  = cms.GetNrofInksForStrategy(strat);
                      Vector realinks      = cms.GetOutputInksForStrategy(strat);
                      Hashtable stratinfo  = new Hashtable();
                      stratinfo.put("nrofoutputinks", noofinks);
                      Vector thrinksvect  = new Vector();
                      for (int i=0;i<noofinks.intValue();i++)
                      {
                          Vector inkdata = new Vector();
                          inkdata.addElement(realinks.elementAt(i*2));
                          inkdata.addElement(realinks.elementAt(i*2+1));
                          thrinksvect.addElement(inkdata);
                      }
                      stratinfo.put("outputinks", thrinksvect);
                      parameters.put("ColorStrategyInfo", stratinfo);
                   }
                   catch( Exception e )
                   {
                       parameters.put("ColorStrategyInfo", new Hashtable());
                   }
            }
         } else if (isChainTicket(tic))
         {
             Log2(0,true,"Tickettype: Chain");
			 AddMessage("INFO","This is a chainticket");
			 Vector chaintickets; // Vector of tickets
			 try
             {
				chaintickets = resolveTickets(tic);
			 }
			 catch(Exception e)
             {
				AddMessage("ERROR","Execution failed");
				return 2;
			 }

             // Null means resolveTickets already reported or logged why it stopped.
             if (chaintickets == null)
             {
                AddMessage("ERROR","Execution failed");
                return 2;
             }

 			AddMessage("INFO","Number of proofcycles: " + new Integer(chaintickets.size()).toString());

			for (int i = 0; i < chaintickets.size(); i++)
            {
				BG_TList taskdepLst = new BG_TList();
				taskdepLst.addElement(tic.TaskInfo().get("ID"));
				AT_TTicket threadticket = (AT_TTicket) chaintickets.elementAt(i);
				// Each created ticket gets light load and priority 127, the same settings as the
				// normal path.
				threadticket.SetLoadLevel(sLightLoad);
                threadticket.SetPriority(127);

				Vector inInputs = tic.Inputs();

				// The parent's full input list is stored under OrigalInputs on every created
				// ticket.
				threadticket.Parameters().put("OrigalInputs",inInputs);

 				// The paper-consumption lookup is repeated for each created ticket. The session it
 				// opens is ended and dropped before CreateTask, so the next pass opens a new one.
 				Boolean minimum = new Boolean(ConfHasMinimalPaperConsumption(tic) );
 				threadticket.Parameters().put("EFIMinimalPaperConsumption", minimum);

 				if( iEFIProxy != null )
 				{
		 			try
                    {
 						iEFIProxy.XF_End(iEFIProxyHost);
		 			}
		 			catch(Exception e2){};

		 			iEFIProxy = null;
 				}

				CreateTask(threadticket,false);
			}
			return 0;
		}

		try
        {
            Log2(0,true,"Tickettype: Normal");

			AT_TTicket threadticket = (AT_TTicket) subtickets.elementAt(0);

            try
			{
				Hashtable parent = threadticket.Parameters();

				// FromDriver defaults to false when absent. When it is true, the configuration's
				// OutputType must equal sWindowsPrinter. NrCopies is then saved in iOldCopies and
				// replaced by the configured Driver Nr Copies, parsed as an integer. Other output
				// types stop the job, while a config or cast failure only adds a warning and goes
				// on.
				if( parent.get( sFromDriver ) == null )
				{
					parent.put( sFromDriver, new Boolean(false));
				}

				if( ((Boolean) parent.get( sFromDriver )).booleanValue())
				{
					String configNode = "Devices/Instances/"+ tic.DeviceName() + "/DownLoader/Config/Config/"+ parent.get(sConfig).toString()+"/";

					if ( (cfs.Get(configNode + sOutputType).toString()).equals(sWindowsPrinter))
					{
						iOldCopies = ((BG_TUInt32) parent.get(sNrCopies)).intValue();
						String lvNrCopies =  cfs.Get(configNode + sDriverNrCopies).toString();
						parent.put(sNrCopies,  new BG_TUInt32(new Integer(lvNrCopies).intValue()));
					}
					else
					{
						AddMessage("ERROR", "ERROR: This is not a Windows printer, there are no driver settings to consult " );
						return 2;
					}
				}
			}
			catch(Exception e)
            {
				AddMessage("WARNING", "Could not determine the output type of the choosen configuration!");
			}

			Log2(0,true,"Preparing the tickets to put into the merger");
			// Fills ink selection, separations, sizes and inputs of threadticket; only a result of
			// 2 stops the job.
			int result = prepareMergeTicket(tic,threadticket,inputs);

			if (result == 2) return result;

			Log2(0,true,"Creating the mergertask(s)");

            threadticket.SetLoadLevel(sLightLoad);
			threadticket.SetPriority(127);
			Vector inInputs = tic.Inputs();
			threadticket.Parameters().put("OrigalInputs",inInputs);
 			// As on the chain path, the proof-node session is used only for this flag and is
 			// closed before the task is created.
 			Boolean minimum = new Boolean(ConfHasMinimalPaperConsumption(tic) );
 			threadticket.Parameters().put("EFIMinimalPaperConsumption", minimum);
	 		if( iEFIProxy != null )
	 		{
		 		try
		 		{
 					iEFIProxy.XF_End(iEFIProxyHost);
		 		}
		 		catch(Exception e2){};

		 		iEFIProxy = null;
		 	}

			CreateTask(threadticket,false);

			// Writes the saved copy count back on threadticket after CreateTask has been called
			// with the driver value.
			if (iOldCopies != -1) {
				threadticket.Parameters().put(sNrCopies, new BG_TUInt32(iOldCopies));
			}
		}
		catch(Exception e)
        {
            Log2(0,true,e.getMessage(), tic);
			Log2(0,true,"An exception occurred during the task execution");
			AddMessage("ERROR", "Execution failed");
			return 2;
		}

		AddMessage("INFO","The execution was succesfull");
		return 0;
    }

	/**
	 * Returns true when the device's queue has a Hosts node in the task manager config. The node
	 * is first cast to BG_TTree; if that fails, for example because it is a BG_TList, the lookup
	 * is repeated with that cast. A failure in the second try, such as a missing queue name, gives
	 * false.
	 */
	private boolean CheckQueue(String device)
	{
  		try
        {
     		String queue = cfs.Get("Devices/Instances/"+ device + "/Queue").toString();
     		return ((BG_TTree) cfs.Get("Servers/TaskManager/Queues/"+queue+"/Hosts") != null);
     	}
    	catch(Exception e)
        {
      		try
            {
     			String queue = cfs.Get("Devices/Instances/"+ device + "/Queue").toString();
     			return ((BG_TList) cfs.Get("Servers/TaskManager/Queues/"+queue+"/Hosts") != null);
      		}
      		catch(Exception e1)
            {
				return false;
			}
		}
   	}

    /**
     * Matches the source type against "hotfolder" ignoring case; a failure such as a null source
     * type counts as not a hotfolder.
     */
    private static boolean isHotfolderTicket(AT_TTicket tic)
    {
        try
        {
            if (!tic.SourceType().toLowerCase().equals(("hotfolder"))) return false;
        } catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * A chain ticket carries ResultsFromPreviousTask itself, or its first ancestor of task type
     * "forktask", as found by the task manager, carries it. Any failure in the ancestor lookup
     * gives false. resolveTickets reads its seeds from the same two places.
     */
    private static boolean isChainTicket(AT_TTicket tic)
    {
        if (tic.TaskInfo().get("ResultsFromPreviousTask") != null)
        {
			return true;
		}

        try
        {
    		String taskid = (String) tic.TaskInfo().get("ID");
    		String host = BGServerHost();
    		TM_TProxy tm = new TM_TProxy(host);

    		String anc[] = tm.FindAncestorHavingTaskType(taskid, "forktask");
    		tm.CancelConnection();

  			AT_TTicket atic = TW_TTask.GetTaskticket(anc[0]);

  			if( atic.TaskInfo().get("ResultsFromPreviousTask") == null)
            {
    			return false;
    		}
            else
            {
    			return true;
    		}
    	} catch (Exception e)
        {
            return false;
        }
    }

	/**
	 * Returns true when any input's file server Type is "DCS"; empty inputs give false. A failed
	 * query stops the scan and returns what was found so far, so [DCS file, failing file] gives
	 * true and [failing file, DCS file] gives false. A failed proxy connect is only printed; the
	 * first query then throws, so the result is false.
	 */
	private boolean withDCS( Vector inputs ) throws Exception
	{
		boolean zero = false;
		if (fs == null)
		{
            try
			{
				fs = new FS_TProxy(BGServerHost());
			}
			catch(Exception e)
            {
				e.printStackTrace();
			}
		}
		for (int i=0;i<inputs.size();i++)
		{
			String filetype;
			try
			{
	            Hashtable request = new Hashtable();
	            request.put("Type",BG_TAnyNull.sInstance);
	            filetype = (String) fs.Query((BG_TURL) inputs.elementAt(i),request).get("Type");
			}
			catch(Exception e)
			{
				return zero;
			}
			if (filetype.equals("DCS")) zero=true;
		}
		return zero;
	}

	/**
	 * Turns the ticket's Separations list into a single inner InkSelection vector, with one entry
	 * per separation (ColorCode i+1, InkNr i), and sets NumberOfSeparations to the input count.
	 * Example: three separations give ColorCodes 1, 2, 3 in one vector. A book that needs a client
	 * license the CMS reports as absent stops with 2. Any other failure, including a missing
	 * Separations list, appends one K Process entry to whatever was already built.
	 */
	private int prepareInkselectionWithoutDCS(AT_TTicket tic,Vector inputs ) throws Exception
	{
		Hashtable parameters = tic.Parameters();
		parameters.put("NumberOfSeparations", new Integer(inputs.size()));
		Vector seps = (Vector) parameters.get("Separations");

		Vector inkselection  = new Vector();
		Vector one_separation = new Vector();

		try {
            if (cms == null)
            {
                try
                {
                    cms = new CMS_TProxy(BGServerHost());
                }
                catch(Exception ex)
                {
            		Log2(0,true,ex.toString());
            		ex.printStackTrace();
                	AddMessage("ERROR", "Could not get a proxy to the CMS server\nExecution failed");
            		return 2;
                }
			}
			// pantonelive check
			boolean panv = cms.GetPantoneLIVEClientLicense();
			for (int i=0;i<seps.size();i++) {
				Hashtable sep = (Hashtable) seps.elementAt(i);
				String cs = sep.get("InkBook").toString();
				if (cms.IsPantoneLIVEBook(cs).intValue()!=0 && !panv) {
					AddMessage("ERROR","Proofing aborted because the separations contain PantoneLIVE inks and no valid PantoneLIVE license was found");
					return 2;
				}
				String inkname  = cms.LongInkNameToShortInkName(sep.get("InkName").toString(),cs);
				Hashtable o = new Hashtable();
				o.put("Color",inkname);
				o.put("ColorCode",new BG_TUInt32(i+1));
				o.put("Type",cs);
				o.put("Dotshape","");
				o.put("Angle",new Double(0.0));
				// Screening fields carry the same fixed defaults on every entry built in this
				// class: no dot shape, angle 0, 120 LPI, attribute Normal.
				o.put("LPI",new Double(120.0));
				o.put("Attribute","Normal");
				o.put("InkNr",new BG_TUInt32(i));
				one_separation.addElement(o);
			}
		} catch (Exception eee) {
              Hashtable o = new Hashtable();
              o.put("Color","K");
              o.put("ColorCode",new BG_TUInt32(1));
              o.put("Dotshape","");
              o.put("Angle",new Double(0.0));
              o.put("LPI",new Double(120.0));
              o.put("Attribute","Normal");
              o.put("InkNr",new BG_TUInt32(0));
              o.put("Type","Process");
              one_separation.addElement(o);
		}

		inkselection.addElement(one_separation);

		parameters.put("InkSelection",inkselection);

		return 0;
	}

	/**
	 * Writes into the parameters of its second argument; prepareMergeTicket passes the thread
	 * ticket there. It builds one inner vector per input file, with ColorCode restarting at 1 for
	 * each file, while NumberOfSeparations counts the inks over all files. Example: files with 4
	 * and 2 inks give two vectors and a count of 6. A failed inks query returns 2; a CMS failure
	 * inside one file adds a K Process entry to that file's vector.
	 */
	private int prepareInkselectionWithDCS(AT_TTicket threadtic,AT_TTicket tic,Vector inputs) throws Exception
	{
		Hashtable parameters = tic.Parameters();

		if (fs == null)
		{
            try
			{
				fs = new FS_TProxy(BGServerHost());
			}
			catch(Exception e)
            {
				e.printStackTrace();
				return 2;
			}
		}

		int inkcounter = 0;
		Vector inkselection  = new Vector();
		Vector one_separation = new Vector();

		for (int i=0;i<inputs.size();i++)
		{
			try
            {
	            Hashtable request = new Hashtable();
	            request.put("Inks",BG_TAnyNull.sInstance);
	            Vector inks = (Vector) fs.Query((BG_TURL) inputs.elementAt(i),request).get("Inks");
	            try {
                    if (cms == null)
                    {
                        try
                        {
                            cms = new CMS_TProxy(BGServerHost());
                        }
                        catch(Exception ex)
                        {
                            Log2(0,true,ex.toString());
                            ex.printStackTrace();
                            AddMessage("ERROR", "Could not get a proxy to the CMS server\nExecution failed");
                            return 2;
                        }
                    }
                    // pantonelive check
                    boolean panv = cms.GetPantoneLIVEClientLicense();
                    for (int j=0;j<inks.size();j++)
                    {
                    	inkcounter = inkcounter + 1;
                		Hashtable inkset = (Hashtable) inks.elementAt(j);
                		String cs = inkset.get("Type").toString();
                        if (cms.IsPantoneLIVEBook(cs).intValue()!=0 && !panv) {
                            AddMessage("ERROR","Proofing aborted because the separations contain PantoneLIVE inks and no valid PantoneLIVE license was found");
                            return 2;
                        }
                		String inkname = cms.LongInkNameToShortInkName(inkset.get("Color").toString(), cs);
                		Hashtable o = new Hashtable();
                		o.put("Color",inkname);
                		o.put("ColorCode",new BG_TUInt32(j+1));
                		o.put("Type",inkset.get("Type").toString());
                		o.put("Dotshape","");
                		o.put("Angle",new Double(0.0));
                		o.put("LPI",new Double(120.0));
                		o.put("Attribute","Normal");
                		o.put("InkNr",new BG_TUInt32(j));
                		one_separation.addElement(o);
                    }
                } catch (Exception eee) {
                      Hashtable o = new Hashtable();
                      o.put("Color","K");
                      o.put("ColorCode",new BG_TUInt32(1));
                      o.put("Dotshape","");
                      o.put("Angle",new Double(0.0));
                      o.put("LPI",new Double(120.0));
                      o.put("Attribute","Normal");
                      o.put("InkNr",new BG_TUInt32(0));
                      o.put("Type","Process");
                      one_separation.addElement(o);
                }

                // Each file's vector is closed off and a new one started, so inks from different
                // files never share a vector.
                inkselection.addElement(one_separation);
                one_separation = new Vector();
			}
			catch(Exception e)
            {
				return 2;
			}
		}

		parameters.put("NumberOfSeparations",new Integer(inkcounter));
		parameters.put("InkSelection",inkselection);

		return 0;
	}

	/**
	 * Adds CoordType calibrator and an R, G, B preview to each of the first inputs.size()
	 * Separations entries, changing those maps in place. A failed preview lookup stores the fixed
	 * values 0, 1 and 2. There must be at least as many Separations entries as inputs, or the loop
	 * throws out of the method.
	 */
	private int prepareSeparationsWithoutDCS(AT_TTicket parent,AT_TTicket tic,Vector inputs) throws Exception
	{
		if (cms == null)
		{
            try
			{
				cms = new CMS_TProxy(BGServerHost());
			}
			catch(Exception e)
            {
				Log2(0,true,e.toString());
				e.printStackTrace();
				AddMessage("ERROR","Execution failed, could not connect to the CMS server");
				return 2;
			}
		}

		Hashtable subparams = tic.Parameters();

		Vector seps = (Vector) subparams.get("Separations");
		for (int i=0;i<inputs.size();i++)
		{
			Hashtable sep = (Hashtable) seps.elementAt(i);
			sep.put("CoordType","calibrator");
			String inkname = sep.get("InkName").toString();
			Vector inkpreview;
			try
            {
				inkpreview = cms.GetPreviewForInk(inkname,sep.get("InkBook").toString(),"calibrator");
			}
			catch(Exception ee)
            {
				inkpreview = new Vector();
				inkpreview.addElement(new Double(0));
				inkpreview.addElement(new Double(1));
				inkpreview.addElement(new Double(2));
			}

			sep.put("R",inkpreview.elementAt(0));
			sep.put("G",inkpreview.elementAt(1));
			sep.put("B",inkpreview.elementAt(2));
		}

		return 0;
	}

	/**
	 * Replaces Separations with a flat list of one entry per ink per input file, in file order.
	 * Each entry takes FileName from the input's existing Separations entry, and R, G, B, book and
	 * name from the file server. PlaneNumber is the ink's index within its file, and Opacity 1 is
	 * set only for Opaque inks. Example: files with 2 and 3 inks give five entries with plane
	 * numbers 0, 1, 0, 1, 2. A failure for one file, including one caused by a failed connect,
	 * skips that file, and the method still returns 0.
	 */
	private int prepareSeparationsWithDCS(AT_TTicket parent,AT_TTicket tic,Vector inputs) throws Exception
	{
		if (cms == null)
		{
            try
			{
    			cms = new CMS_TProxy(BGServerHost());
            }
            catch(Exception e)
            {
                Log2(0,true,e.toString());
                e.printStackTrace();
                AddMessage("ERROR","Execution failed, could not connect to the CMS server");
            }
		}
		if (fs == null)
		{
            try
			{
				fs = new FS_TProxy(BGServerHost());
			}
			catch(Exception e)
            {
				Log2(0,true,e.toString());
				e.printStackTrace();
				AddMessage("ERROR","Execution failed, could not connect to the FileServer");
			}
		}
		Hashtable subparams = tic.Parameters();
		Vector seps = (Vector) subparams.get("Separations");
		Vector mix_sep = new Vector();
		for (int i=0;i<inputs.size();i++)
		{
			Hashtable sep = (Hashtable) seps.elementAt(i);
			try
			{
	            Hashtable request = new Hashtable();
	            request.put("Inks",BG_TAnyNull.sInstance);
	            Vector inks = (Vector) fs.Query((BG_TURL) inputs.elementAt(i),request).get("Inks");
	            for (int j=0;j<inks.size();j++)
	            {
					Hashtable one_sep = new Hashtable();
	                one_sep.put("CoordType","calibrator");
				    one_sep.put("FileName",sep.get("FileName"));
					Hashtable inkinfo = (Hashtable) inks.elementAt(j);
					one_sep.put("R",inkinfo.get("R"));
					one_sep.put("G",inkinfo.get("G"));
					one_sep.put("B",inkinfo.get("B"));
					one_sep.put("InkBook",inkinfo.get("Type"));
					one_sep.put("InkName",inkinfo.get("Color"));
					one_sep.put("PlaneNumber",new Integer(j));
					if (inkinfo.get("Attribute").toString().equals("Opaque")) one_sep.put("Opacity",new Double(1));
					mix_sep.add(one_sep);
	            }
			}
			catch (Exception e) {}
		}
		subparams.put("Separations",mix_sep);
		return 0;
	}

	/**
	 * Prepares the thread ticket for the normal path in a fixed order: ink selection, the optional
	 * split into one ink per film, separations, then the page size from the first input of tic.
	 * The DCS test is run again before the separations step. PageSelection is always the single
	 * range 1 to 1.
	 */
	private int prepareMergeTicket(AT_TTicket tic,AT_TTicket threadtic,Vector inputs) throws Exception
	{
		int result = 0;
		//create the result tickets
		//constructing the inkselection
		if (withDCS(inputs))
		{
			result = prepareInkselectionWithDCS(tic,threadtic,inputs);
		}
		else
		{
			result = prepareInkselectionWithoutDCS(threadtic,inputs);
		}

		if (result!=0) return result;

		Hashtable parameters = threadtic.Parameters();

		Vector page_selection = new Vector();
		Vector one_selection  = new Vector();
		one_selection.addElement(new BG_TUInt32(1));
		one_selection.addElement(new BG_TUInt32(1));
 		page_selection.addElement(one_selection);
		parameters.put("PageSelection",page_selection);

		BG_TUInt32 iseps = (BG_TUInt32) parameters.get("Composite");
		Boolean sepfilms = (Boolean) parameters.get("InksOnSeparateFilms");
		// The film flag is copied under the key the merger reads, whether or not it is set.
		parameters.put("SepsOnSeparateFilms",sepfilms);

        // When Composite is 0 and InksOnSeparateFilms is false, the first ink selection vector is
        // split so each ink gets its own one-element vector. For example, [[C, M, Y]] becomes
        // [[C], [M], [Y]]. Any further selection vectors are dropped.
        if ((iseps!=null) && (sepfilms!=null) && iseps.intValue()==0 && !sepfilms.booleanValue())
		{
      	  	Vector inksel = (Vector) parameters.get("InkSelection");
			Vector newinksel = new Vector();
			Vector newinksel_entry;
			newinksel_entry = (Vector) inksel.elementAt(0);

			for (int i=0;i<newinksel_entry.size();i++)
			{
			    Vector newL = new Vector();
			    Object O = newinksel_entry.elementAt(i);
			    newL.addElement(O);
				newinksel.addElement(newL);
			}
			parameters.put("InkSelection",newinksel);
		}

		//setting the separations into the ticket

		if (withDCS(inputs))
		{
			result = prepareSeparationsWithDCS(tic,threadtic,inputs);
		}
		else
		{
			result = prepareSeparationsWithoutDCS(tic,threadtic,inputs);
		}

		if (result!=0) return result;

		if (fs == null)
		{
            try
			{
				fs = new FS_TProxy(BGServerHost());
			}
			catch(Exception e)
            {
				e.printStackTrace();
				return 2;
			}
		}

		Vector inputs2 = tic.Inputs();

        Hashtable request;
        Hashtable result_hash;
        Hashtable rotation_hash;
        try
        {
            request = new Hashtable();
            request.put("VSize", BG_TAnyNull.sInstance);
            request.put("HSize", BG_TAnyNull.sInstance);
            // The size comes from the first input of tic. A failed query, or a missing
            // IOB.$Rotation value, returns 2.
            result_hash = fs.Query((BG_TURL) inputs2.elementAt(0), request);
            Hashtable rotation_request = new Hashtable();
            rotation_request.put("IOB.$Rotation",  BG_TAnyNull.sInstance);
            rotation_hash = fs.Query((BG_TURL) inputs2.elementAt(0), rotation_request);
        }
        catch(Exception e)
        {
            return 2;
        }

        Double hsize = (Double) result_hash.get("HSize");
        Double vsize = (Double) result_hash.get("VSize");

        try
        {
            Object oResult = rotation_hash.get("IOB.$Rotation");
            if (oResult == null)
            {
                return 2;
            }
            else
            {
                try
                {
                    // rot90 and rot270 (any case) swap width and height so the sizes describe the
                    // page as rotated.
                    if ( (oResult.toString().toLowerCase().equals("rot270")) || (oResult.toString().toLowerCase().equals("rot90")) )
                 	{//here we swap vsize and hsize.
                   		hsize = (Double) result_hash.get("VSize");
                   		vsize = (Double) result_hash.get("HSize");
                 	}
                }
                catch( Exception eee )
                {
                    eee.printStackTrace();
                    return 2;
                }
            }
        }
        catch(Exception eee)
        {
            eee.printStackTrace();
        }

		// Sizes holds one six-element vector: width and height multiplied by 10000 and truncated
		// to int, then four zeros. Example: HSize 2.5 and VSize 1.25 give 25000 and 12500.
		Vector size = new Vector();
		size.addElement(new Integer((int)(10000*hsize.doubleValue())));
		size.addElement(new Integer((int)(10000*vsize.doubleValue())));
		size.addElement(new Integer(0));
		size.addElement(new Integer(0));
		size.addElement(new Integer(0));
		size.addElement(new Integer(0));
		Vector sizes = new Vector();
		sizes.addElement(size);
		parameters.put("Sizes",sizes);

		parameters.put("MainTaskId",TaskID());
		// threadtic keeps only the first input of tic.
		threadtic.Inputs().clear();
		threadtic.Inputs().addElement((BG_TURL) inputs2.elementAt(0));
		threadtic.SetUserName(tic.UserName());

		// For merge jobs the copy count moves to Copies as a BG_TUInt16 and NrCopies becomes 1;
		// for example, NrCopies 3 gives Copies 3 and NrCopies 1. A missing Merge flag throws out
		// of the method.
		if ( ((Boolean) parameters.get("Merge")).booleanValue())
		{
			parameters.put("Copies",new BG_TUInt16(((BG_TUInt32) parameters.get("NrCopies")).intValue()));
			parameters.put("NrCopies", new BG_TUInt32(1));
		}
		return 0;
	}

	/**
	 * Expands chain results into one prepared sub-ticket per page. Seeds come from this ticket's
	 * ResultsFromPreviousTask or, if that is absent, from the forktask ancestor. A seed table with
	 * a Pages key is one page set; otherwise each entry whose key starts with PCCR_ is a page set.
	 * For every page, UTL_TObjectCopier.Copy(tic) supplies a ticket whose first sequence ticket
	 * receives that page's separations, ink selection, sizes, output path and paper data. Null
	 * means failure after a log line or message; some config failures are thrown instead.
	 */
	private Vector resolveTickets(AT_TTicket tic) throws Exception
	{
		Vector result = new Vector();
		Hashtable seeds = null;
		seeds = (Hashtable) tic.TaskInfo().get("ResultsFromPreviousTask");
		if (seeds == null)
		{
            try
			{
				String taskid = (String) tic.TaskInfo().get("ID");
				String host = BGServerHost();
				TM_TProxy tm = new TM_TProxy(host);

				String anc[] = tm.FindAncestorHavingTaskType(taskid, "forktask");
				AT_TTicket actic = TW_TTask.GetTaskticket(anc[0]);
				seeds = (Hashtable) actic.TaskInfo().get("ResultsFromPreviousTask");
				tm.CancelConnection();
			}
			catch (Exception e) {}
		}

		Vector pges = (Vector) seeds.get("Pages");
		Vector fullpges = new Vector();
		if (pges==null)
		{
			Enumeration keys = seeds.keys();
			fullpges = new Vector();
			while(keys.hasMoreElements())
			{
				String key = keys.nextElement().toString();
				if (key.startsWith("PCCR_"))
				{
					fullpges.addElement(seeds.get(key));
				}
			}
		}
		else
		{
			fullpges.addElement(seeds);
		}

		String inkname  = new String();
		String cs = new String();

		if (cms == null)
		{
			try
			{
				cms = new CMS_TProxy(BGServerHost());
			}
			catch(Exception e)
			{
            	e.printStackTrace();
            	AddMessage("ERROR","Execution failed");
            	return null;
			}
		}

		for (int i=0;i<fullpges.size();i++)
		{
			Vector pages = (Vector) ((Hashtable) fullpges.elementAt(i)).get("Pages");
			boolean delpages;

			try
			{
				// KeepTempFiles of the page set. When it, the sub-ticket's own flag or the hidden
				// merge task's config flag is set, separation files are not registered as temp
				// files.
				delpages = ((Boolean) ((Hashtable) fullpges.elementAt(i)).get("KeepTempFiles")).booleanValue();
			}
			catch(Exception e)
			{
				delpages = false;
			}

			for (int j=0;j<pages.size();j++)
			{
				int x = j+1;
				AddMessage("INFO","start page " + x);
				AT_TTicket newtic = (AT_TTicket) UTL_TObjectCopier.Copy(tic);
				AT_TTicket subtic = newtic.SequenceTickets().elementAt(0);
				Hashtable params = subtic.Parameters();

				boolean sepsleep = false;

				try
				{
    				sepsleep = ((Boolean) params.get("KeepTempFiles")).booleanValue();
				}
				catch(Exception e)
				{
				}

				boolean mrgsleep = false;

				try
				{
    				mrgsleep = ((Boolean) cfs.Get("Tasks/Instances/IDTask_merge_hidden/KeepTempFiles")).booleanValue();
				}
				catch(Exception e)
				{
				}

				Vector sub_inputs = newtic.Inputs();
				Vector sep_names;
				// Each page holds a Seps list, and each sep has SepNames (its files) and Inks. A
				// missing list ends the whole resolution with null.
				Vector seps = (Vector) ((Hashtable) pages.elementAt(j)).get("Seps");

				if (seps==null)
				{
					Log("The separations of page " + x + " are empty, an error will follow\n");
					return null;
				}

				Vector newsep = new Vector();

				Log("Checking validity of the separations of page " + x+ "\n");

				// Each separation's files are appended to the copied ticket's inputs.
				// NumberOfSeparations is overwritten on each pass, so afterwards it holds the file
				// count of the last separation.
				for (int z=0;z<seps.size();z++)
				{
					boolean opflag = false;
					double opacity = 0.0;
        			double useop = 0.0;
					int sepping = z+1;
					sep_names = (Vector) ((Hashtable) seps.elementAt(z)).get("SepNames");
					for (int k=0;k<sep_names.size();k++)
					{
						sub_inputs.addElement(sep_names.elementAt(k));
						if( (!delpages) && (!sepsleep) && (!mrgsleep))
						{
							RegisterTempFile((BG_TURL) sep_names.elementAt(k),true);
						}
					}
					params.put("NumberOfSeparations", new Integer(sep_names.size()));
					Double hscale = (Double) params.get("VScale");
					Double vscale = (Double) params.get("HScale");

					Vector inks = (Vector) ((Hashtable) seps.elementAt(z)).get("Inks");
					if (inks==null)
					{
						Log("The inks of separation "+ sepping + " are empty, an error will follow\n");
						return null;
					}
					Log("Checking validity of the inks of separation "+ sepping+ " \n");
					for (int k=0;k<inks.size();k++)
					{
						Hashtable inkinfo  = (Hashtable) inks.elementAt(k);
						if (inkinfo==null) Log("Ink is null \n");
						// The first ink sets inkname and book. If the CMS does not know that ink
						// and the book ends in a suffix starting at " (" and closing with ")", the
						// suffix is removed; for example, "Book (X)" becomes "Book".
						if (k==0)
						{
							inkname = inkinfo.get("Name").toString();
							cs = inkinfo.get("Group").toString();
							if(!cms.TIDB_InkExists(cs, inkname))
							{
								Log("Warning: ink '" + inkname + "' of book '" + cs + "' is unknown in the CMS data base, will try to resolve...\n");
           						if (( cs.indexOf(" (")>0 ) && ( cs.lastIndexOf(")") == cs.length()-1 ))
           						{
           							Log("Warning: the 'group' name '" + cs + " contains ' (' and ands with ')', so assuming the GUI name is present: will try to remove it!\n");
           							cs = cs.substring(0,cs.lastIndexOf(" ("));
           							Log("Warning: the 'group' name of separation "+ sepping+" is now '" + cs + "'\n");
		  						}
		  					}
						}
						else if (k>0)
						{
                            // Opacity is compared across the inks of a separation. opacity holds
                            // the previous ink's value and useop the current one, with -1 meaning
                            // absent. A difference sets opflag, which later forces the stored
                            // Opacity to 0. Example: 0.5 and 0.5 keep 0.5, and 0.5 and 1.0 give 0.
                            // A missing opacity on the first ink also ends in 0.
                            try {
                                useop = ((Double) inkinfo.get("Opacity")).doubleValue();
                            } catch(Exception qq) {
                                Log("Opacity not there \n");
                                useop = -1.0; opacity = -1.0;
                            }
							// A later ink with a different name or book makes the first ink of the
							// separation's first file, as reported by the file server, the one
							// used. A file with other than one ink is only logged.
							if ( (!inkname.equals(inkinfo.get("Name"))) || (!cs.equals(inkinfo.get("Group"))))
					     	{
								if (fs == null)
								{
							   		try
                               		{
                                  		fs = new FS_TProxy(BGServerHost());
                               		}
                               		catch(Exception e)
                               		{
                                  		e.printStackTrace();
                                  		AddMessage("ERROR","Could not get a proxy to the FileServer");
                               	      	AddMessage("ERROR","Execution failed");
                                  		return null;
                               	  	}
								}
                          		Log("Checking inks of the file via the FileServer: checking file  " + ((BG_TURL)sep_names.elementAt(0)).toString() + " \n");
                             	Hashtable request = new Hashtable();
                        		request.put("Inks",BG_TAnyNull.sInstance);
                        		Vector sepInks = (Vector) fs.Query((BG_TURL)sep_names.elementAt(0),request).get("Inks");
                        		if (sepInks.size() != 1)
                           		{
                              		Log("file  " + sep_names.elementAt(0).toString() + " has not 1 ink!!\n");
                           		}

                           		Hashtable thrinkinfo = (Hashtable) sepInks.elementAt(0);
                           		inkname = thrinkinfo.get("Color").toString();
         						cs = thrinkinfo.get("Type").toString();
         						Log("File ink is " + inkname + " of " + cs + " and will be the one used for this separation\n");
              				}
							if ((useop != -1.0) && (useop != opacity))
							{ //only check opacity when this ink has one
								AddMessage("WARNING","These inks are laying on top of each other but do not have the same opacity");
								AddMessage("WARNING","Forcing opacity to 0");
								opflag = true;
							}
						}
                        if (useop != -1.0)
                        { //only eval if this ink has an opacity
							try {
							    opacity = ((Double) inkinfo.get("Opacity")).doubleValue();
        				    } catch(Exception q) {
        				        opacity = -1.0;
                            }
                        }
					}
	 				int sim_type = 0;

					Vector inkb = null;

                    try
					{
		 				inkb = cms.GetPreviewForInk(inkname,cs,"calibrator");
	  				}
					catch(Exception e)
					{
		   				e.printStackTrace();
					}

					// The CMS preview is preferred; when it is missing or empty, the RIP's
					// InkSimulation values are used instead.
					if ((inkb!=null) && (inkb.size()!=0))
					{
						AddMessage("INFO","Taking preview from the CMS server");
					}
					else
					{
				  		inkb = new Vector();
				  		AddMessage("INFO","Taking ink preview from RIP");
						try
						{
					  		// Every ink must carry the same simulation as the first one: the same
					  		// type and the same three values, or four values for type 1. On a
					  		// mismatch or a malformed entry, sim_type becomes 0 and three zeros
					  		// are appended to inkb. Only the first entries of inkb are read
					  		// afterwards.
					  		for (int m=0;m<inks.size();m++)
					  		{
                          		Vector simulation = (Vector) ((Hashtable) inks.elementAt(m)).get("InkSimulation");

                          		Log(simulation.toString());
                          		if (m>0)
                          		{
                             		if (((BG_TUInt32) simulation.elementAt(0)).intValue()!=sim_type) throw new Exception();
                             		if (((Double) simulation.elementAt(1)).doubleValue()!=((Double)inkb.elementAt(0)).doubleValue()) throw new Exception();
                             		if (((Double) simulation.elementAt(2)).doubleValue()!=((Double)inkb.elementAt(1)).doubleValue()) throw new Exception();
                             		if (((Double) simulation.elementAt(3)).doubleValue()!=((Double)inkb.elementAt(2)).doubleValue()) throw new Exception();
                             		if (sim_type == 1)
                             		{
		    	         	   			if (((Double) simulation.elementAt(4)).doubleValue()!=((Double)inkb.elementAt(3)).doubleValue()) throw new Exception();
		                    		}
                          		}
                          		sim_type = ((BG_TUInt32) simulation.elementAt(0)).intValue();
                          		inkb.addElement((Double) simulation.elementAt(1));
                          		inkb.addElement((Double) simulation.elementAt(2));
                          		inkb.addElement((Double) simulation.elementAt(3));
                          		if (sim_type  == 1) inkb.addElement((Double) simulation.elementAt(4));
				  		    }
                        } catch(Exception ee)
                        {
                            AddMessage("WARNING","Multiple and different ink simulations for the same separation, taking black instead\n");
                            sim_type = 0;
                            inkb.addElement(new Double(0.0));
                            inkb.addElement(new Double(0.0));
                            inkb.addElement(new Double(0.0));
						}
					}

					try
					{
						Hashtable procsep = new Hashtable();
                        // Opacity becomes 0 when the inks disagreed or the last opacity seen was
                        // missing; otherwise it is the last value seen.
                        if ((opflag==true) || (opacity==-1.0)) {
                            procsep.put("Opacity",new Double(0.0));
                        } else {
                            procsep.put("Opacity",new Double(opacity));
                        }
						procsep.put("InkName",inkname);
						procsep.put("InkBook",cs);
						// Type 0 stores calibrator R, G, B, type 1 stores crom_offs C, M, Y, K,
						// and any other type stores lab L, A, B, each read from the start of inkb.
						// FileName is the name of the separation's first file.
						if(sim_type==0)
						{
							procsep.put("CoordType","calibrator");
							procsep.put("R",(Double) inkb.elementAt(0));
				    		procsep.put("G",(Double) inkb.elementAt(1));
				    		procsep.put("B",(Double) inkb.elementAt(2));
						}
						else if (sim_type==1)
						{
							procsep.put("CoordType","crom_offs");
							procsep.put("C",(Double) inkb.elementAt(0));
							procsep.put("M",(Double) inkb.elementAt(1));
							procsep.put("Y",(Double) inkb.elementAt(2));
							procsep.put("K",(Double) inkb.elementAt(3));
						}
						else
						{
							procsep.put("CoordType","lab");
							procsep.put("L",(Double) inkb.elementAt(0));
							procsep.put("A",(Double) inkb.elementAt(1));
							procsep.put("B",(Double) inkb.elementAt(2));
						 }
						procsep.put("FileName",((BG_TURL) sep_names.elementAt(0)).FileName());
						newsep.addElement(procsep);
					}
					catch(Exception e)
                    {
						Log("Error while setting the ink preview values");
						throw e;
					}
				}
				params.put("Separations",newsep);

				// Page j of the set selects only itself, so page 3 gives the range 3 to 3.
				Vector page_selection = new Vector();
				Vector one_selection  = new Vector();
				int pgnr = j+1;
				one_selection.addElement(new BG_TUInt32(pgnr));
				one_selection.addElement(new BG_TUInt32(pgnr));
		 		page_selection.addElement(one_selection);
				params.put("PageSelection",page_selection);

				//create inkselection
        		Vector inkselection  = new Vector();
				Vector one_separation = new Vector();

        		// When Composite is 0 and InksOnSeparateFilms is false, each ink gets its own
        		// inner InkSelection vector; otherwise all inks share one. Example: three
        		// separations give [[a], [b], [c]] instead of [[a, b, c]].
        		BG_TUInt32 iseps = (BG_TUInt32) params.get("Composite");
        		Boolean sepfilms = (Boolean) params.get("InksOnSeparateFilms");

				boolean sepsep = false;

        		if( (iseps!=null) && (sepfilms!=null) && iseps.intValue()==0 && !sepfilms.booleanValue())
        		{
				  	sepsep = true;
        			params.put("SepsOnSeparateFilms",sepfilms);
        		}

				try
                {
					for (int k=0;k<newsep.size();k++)
					{
						Hashtable o = new Hashtable();
						Hashtable thrinkinfo = (Hashtable) newsep.elementAt(k);
						String inkn = cms.LongInkNameToShortInkName(thrinkinfo.get("InkName").toString(),thrinkinfo.get("InkBook").toString());
						// An empty short name falls back to the full ink name.
						if (inkn.equals(""))
						{
							o.put("Color",thrinkinfo.get("InkName").toString());
						}
						else o.put("Color",inkn);
						o.put("ColorCode",new BG_TUInt32(k+1));
						o.put("Type",thrinkinfo.get("InkBook").toString());
						o.put("Dotshape","");
						o.put("Angle",new Double(0.0));
						o.put("LPI",new Double(120.0));
						o.put("Attribute","Normal");
						o.put("InkNr",new BG_TUInt32(k));
						one_separation.addElement(o);

						if( sepsep )
						{
							inkselection.addElement(one_separation);
							one_separation = new Vector();
						}
					}

					if(!sepsep)
					{
						inkselection.addElement(one_separation);
					}
				}
				catch(Exception e)
                {
					// Any failure appends a K Process entry to the vector currently being built
					// and adds that vector; vectors already added stay in place.
					Hashtable o = new Hashtable();
					o.put("Color","K");
					o.put("ColorCode",new BG_TUInt32(1));
					o.put("Dotshape","");
					o.put("Angle",new Double(0.0));
					o.put("LPI",new Double(120.0));
					o.put("Attribute","Normal");
					o.put("InkNr",new BG_TUInt32(0));
	        		o.put("Type","Process");
					one_separation.addElement(o);
					inkselection.addElement(one_separation);
				}

        		params.put("InkSelection",inkselection);

				if (fs == null)
				{
            		try
   	         		{
               			fs = new FS_TProxy(BGServerHost());
	               	}
    	           	catch(Exception e)
        	       	{
            	      	e.printStackTrace();
                  		AddMessage("ERROR","Could not get a proxy to the FileServer");
                     	AddMessage("ERROR","Execution failed");
       	          		return null;
	 			   	}
  	     		}

				// Sizes come from the parent's first input and are the same for every page. A
				// failed query or a missing rotation value makes the whole resolution return null.
				Vector inputs = tic.Inputs();
      	        Hashtable request;
              	Hashtable result_hash;
              	Hashtable rotation_hash;
               	try
                {
					request = new Hashtable();
                    request.put("VSize",BG_TAnyNull.sInstance);
                    request.put("HSize", BG_TAnyNull.sInstance);
                  	result_hash = fs.Query((BG_TURL) inputs.elementAt(0),request);

                  	Hashtable rotation_request = new Hashtable();
  					rotation_request.put("IOB.$Rotation",BG_TAnyNull.sInstance);
                  	rotation_hash = fs.Query((BG_TURL) inputs.elementAt(0),rotation_request);
               	}
		        catch(Exception e)
                {
        	   		return null;
               	}

              	Double hsize = (Double) result_hash.get("HSize");
              	Double vsize = (Double) result_hash.get("VSize");

				try
				{
					Object oResult = rotation_hash.get("IOB.$Rotation");
					if (oResult == null) return null;
					else
					{
				        try
                        {
					       if ( (oResult.toString().toLowerCase().equals("rot270")) ||
					            (oResult.toString().toLowerCase().equals("rot90"))    )
					 	   {//here we swap vsize and hsize.
								hsize = (Double) result_hash.get("VSize");
        	      				vsize = (Double) result_hash.get("HSize");
	      					}
	                    }
    	                catch( Exception eee )
                        {
        	            	eee.printStackTrace();
            	          	return null;
               			}
					}
				}
				catch(Exception eee)
				{
					eee.printStackTrace();
				}

				Vector size = new Vector();
				size.addElement(new Integer((int)(10000*hsize.doubleValue())));
				size.addElement(new Integer((int)(10000*vsize.doubleValue())));
				size.addElement(new Integer(0));
				size.addElement(new Integer(0));
				size.addElement(new Integer(0));
				size.addElement(new Integer(0));
				Vector sizes = new Vector();
				sizes.addElement(size);
				params.put("Sizes",sizes);
			    AddMessage("INFO","Setting the filename into the ticket");
				params.put("MainTaskId",TaskID());
				// subtic's own inputs are reset to the parent's first input only; the separation
				// files were appended to the copied ticket's inputs.
				subtic.Inputs().clear();
				subtic.Inputs().addElement((BG_TURL) inputs.elementAt(0));
				AddMessage("INFO","Setting the username");
				subtic.SetUserName(newtic.UserName());

				// When NrCopies is not a BG_TUInt32, such as a smart name string, its text is
				// resolved if needed and parsed into Copies, with 1 when parsing fails. NrCopies
				// then becomes the string "1". Example: "4" gives Copies 4.
				if ( ( (Boolean) params.get("Merge")).booleanValue())
				{
					try
					{
						params.put("Copies",new BG_TUInt16(((BG_TUInt32) params.get("NrCopies")).intValue()));
						params.put("NrCopies", new BG_TUInt32(1));
					}
					catch(Exception eee)
					{
						String nrcopies = params.get("NrCopies").toString();
						if (!T_TName.IsFullyResolved(nrcopies))
						{
							nrcopies = ((GetTName()).Resolve(nrcopies));
						}
						try
                        {
							params.put("Copies", new BG_TUInt16(Integer.parseInt(nrcopies)));
						}
						catch(Exception ONE)
                        {
							  AddMessage("INFO","NrCopies Smart name could not be resolved");
							  params.put("Copies", new BG_TUInt16(1));
						}
							params.put("NrCopies", "1");
					}
				}

				// The sub-ticket is added to the result before OutputPath and paper data are set;
				// the steps below still write into its params.
				result.addElement(subtic);


				// OutputPath defaults to the configuration's Outdir; a read failure is reported
				// and rethrown.
				if (params.get("OutputPath")==null)
				{
					String device1 = tic.DeviceName();
					String conf = (String) params.get("Conf");
					String outpath;
               		try
                    {
                    	outpath = cfs.Get("Devices/Instances/"+ device1 + "/DownLoader/Config/Config/"+ conf + "/Outdir").toString();
                	}
					catch(Exception e)
					{
						AddMessage("ERROR","Could not get the output path from the ConfigServer");
                        throw e;
                    }
					params.put("OutputPath",outpath);
				}

				// Applies the same paper-size rules as Execute, per page and only for merge jobs,
				// returning null on a size failure and rethrowing config errors.
				if ( ( (Boolean) params.get("Merge")).booleanValue())
				{
               		try
					{
						String conf = (String) params.get("Conf");
               			String device2 = tic.DeviceName();
						Log2(0,true,conf);
						BG_TUInt32 paperheight = (BG_TUInt32) cfs.Get("Devices/Instances/"+ device2 + "/DownLoader/Config/Config/"+conf+"/PaperHeight");
						BG_TUInt32 paperwidth = (BG_TUInt32) cfs.Get("Devices/Instances/"+ device2 + "/DownLoader/Config/Config/"+conf+"/PaperWidth");
						String feedtype = cfs.Get("Devices/Instances/"+ device2 + "/DownLoader/Config/Config/"+conf+"/Paper Feed").toString();
						String NoRollMerge = null;
						try
						{
							NoRollMerge = cfs.Get("Devices/Instances/"+ device2 + "/DownLoader/NoRollMerge").toString();
						}
						catch (Exception _X)
						{
							NoRollMerge = null;
						}
						if (NoRollMerge==null)
						{
							if (feedtype.toLowerCase().lastIndexOf("roll")>=0 && paperwidth.intValue()==0)
							{
								Log("This roll-fed configuration cannot be used in a merge contextm as paper width is 0");
								Log("Paper height " + paperheight.intValue());
								Log("Paper width " + paperwidth.intValue());
								AddMessage("ERROR","This roll-fed configuration cannot be used in a merge context, as paper width is 0");
								AddMessage("ERROR","Paper height " + paperheight.intValue());
								AddMessage("ERROR","Paper width " + paperwidth.intValue());
		                    	return null;
							}
              				else if (feedtype.toLowerCase().lastIndexOf("roll")<0 && (paperheight.intValue()==0 || paperwidth.intValue()==0))
                   			{
								Log("This configuration cannot be used in a merge context, as paper height and/or width are 0");
								Log("Paper heigh t" + paperheight.intValue());
								Log("Paper width " + paperwidth.intValue());
								AddMessage("ERROR","This configuration cannot be used in a merge context, as paper height and/or width are 0");
								AddMessage("ERROR","Paper height " + paperheight.intValue());
								AddMessage("ERROR","Paper width " + paperwidth.intValue());
                   				return null;
							}
							else
              				{
				  				if (feedtype.toLowerCase().lastIndexOf("roll")>=0)
				  				{
									params.put("DeviceHSize",paperwidth);
								    params.put("DeviceVSize",new BG_TUInt32(0));
								}
								else
								{
									params.put("DeviceHSize",paperwidth);
									params.put("DeviceVSize",paperheight);
								}
							}
	  				  	}
	  					else
	      				{
              				if (paperheight.intValue()==0 || paperwidth.intValue()==0)
                   			{
								Log("This configuration cannot be used in a merge context, as paper height and/or width are 0");
								Log("Paper height " + paperheight.intValue());
								Log("Paper width " + paperwidth.intValue());
								AddMessage("ERROR","This configuration cannot be used in a merge context, as paper height and/or width are 0");
								AddMessage("ERROR","Paper height " + paperheight.intValue());
								AddMessage("ERROR","Paper width " + paperwidth.intValue());
                   				return null;
							}
              				else
              				{
					  			params.put("DeviceHSize",paperwidth);
							    params.put("DeviceVSize",paperheight);
	        				}
	    				}
					}
					catch(Exception e)
					{
						Log("Something went wrong while getting info from the ConfigServer");
						e.printStackTrace();
						AddMessage("ERROR","Execution failed");
						throw e;
					}
				}
			}
		}

		AddMessage("INFO","returning");
		return result;
	}

    /**
     * Checks that every file fits the device paper. Each file's size, swapped for rot90 or rot270,
     * is multiplied by 10000 and by its scale, and must not exceed PaperWidth and PaperHeight.
     * Example: HSize 2.0 with hscale 1.5 gives 30000, which fails against a width of 25000. A
     * lookup failure or a missing rotation value gives false.
     */
    private boolean checkSizes(Vector files, String conf, String device, Double hscale, Double vscale) throws Exception
    {
        if (fs == null)
        {
            try
            {
                  fs = new FS_TProxy(BGServerHost());
            }
            catch (Exception ex)
            {
                  Log("Could not connect to the FileServer");
                  return false;
            }
        }

        for (int z=0;z<files.size();z++)
        {
            Hashtable request;
           Hashtable result_hash;
           Hashtable rotation_hash;
               try
               {
                  request = new Hashtable();
                    request.put("VSize",BG_TAnyNull.sInstance);
                  request.put("HSize",BG_TAnyNull.sInstance);
                  result_hash = fs.Query((BG_TURL) files.elementAt(z),request);
                  Hashtable rotation_request = new Hashtable();
                  rotation_request.put("IOB.$Rotation",BG_TAnyNull.sInstance);
                  rotation_hash = fs.Query((BG_TURL) files.elementAt(z),rotation_request);
               }
               catch(Exception e){
                  e.printStackTrace();
                  Log("Could not contact the FileServer");
                  return false;
               }

               Double hsize = (Double) result_hash.get("HSize");
               Double vsize = (Double) result_hash.get("VSize");

            try
            {
                  Object oResult = rotation_hash.get("IOB.$Rotation");
                  if (oResult == null) return false;
                  else
                  {
                        try
                        {
                           if ( (oResult.toString().toLowerCase().equals("rot270")) ||
                                (oResult.toString().toLowerCase().equals("rot90") )  )
                            {//here we swap vsize and hsize.
                            hsize = (Double) result_hash.get("VSize");
                               vsize = (Double) result_hash.get("HSize");
                         }
                      }
                        catch( Exception eee )
                        {
                          eee.printStackTrace();
                          return false;
                       }
                  }
            }
            catch(Exception eee)
            {
                  eee.printStackTrace();
            }

            BG_TUInt32 height;
            BG_TUInt32 width;

            try
            {
               height = (BG_TUInt32) cfs.Get("Devices/Instances/"+ device + "/DownLoader/Config/Config/"+conf+"/PaperHeight");
               width = (BG_TUInt32) cfs.Get("Devices/Instances/"+ device + "/DownLoader/Config/Config/"+conf+"/PaperWidth");
               }
            catch(Exception e){
               e.printStackTrace();
                  Log("Could not contact the ConfigServer");
               return false;
            }

            // A device with both paper sizes at 0 returns true at once, without checking the
            // remaining files.
            if ( (height.doubleValue()==0.0) && (width.doubleValue()==0.0)) return true;

            // The first file that is too wide or too tall is logged with both the job and device
            // sizes, and the method returns false.
            if (((hsize.doubleValue() * 10000 * hscale.doubleValue()) > width.doubleValue())
            || ((vsize.doubleValue() * 10000 * vscale.doubleValue()) > height.doubleValue()))

               {
                  Log("the folowing sep gave a problem: " + files.elementAt(z).toString());
                  Log("DeviceVSize: " + height.toString() +
                  "JobVSize: " + new Double(vsize.doubleValue()*10000*vscale.doubleValue()).toString() +
                  "\n");
                   Log("DeviceHSize: " + width.toString() +
                  "JobHSize: " + new Double(hsize.doubleValue()*10000*hscale.doubleValue()).toString() +
                  "\n");
               return false;
        }

        }
        return true;

    }

}
