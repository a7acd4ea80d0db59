/*
 * Holds and checks the launch options for a proof output device, building on
 * FRPGen_TExpOptionsModel. The constructor turns on change events for many option names. update()
 * fills in defaults and then copies dispatcher queue settings into options, with some values
 * renamed or converted. setOption derives Mono and Composite from the BlackAndWhite merge option,
 * and OKToLaunch runs checks in a fixed order (proof-server workflow, paper feed and size, ink
 * books), showing a message and returning false at the first one that fails. launch sets the load
 * level and, for a merging device, stores the paper size in paperh, paperw and setDeviceSize,
 * which OKToLaunch reads afterwards; update must run before mergingEnabled, which reads
 * iChameleonTable.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.lotus.EFIConnect.javaproxy32.EFIConnect32_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TGrxPlugIn;
import com.ralletor.bg.core.server.ui.tgc.TGC_TScreeningComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class FRPProof_TExpOptionsModel extends FRPGen_TExpOptionsModel implements FRPProof_IUIitems
{
	/**
	 * Chameleon dictionary of the device's frip info, set by update(). It stays null until an
	 * update succeeds, and mergingEnabled reads its "Merge" entry.
	 */
	private Hashtable 					iChameleonTable;
	
	/**
	 * Key under which mergingEnabled looks up its Boolean in iChameleonTable.
	 */
	private static final String 		sMerge 							= "Merge";
	/**
	 * True only after launch has read nonzero or zero paper sizes for a merging device without
	 * error. OKToLaunch checks paperh and paperw only when this is set, and launch clears it at
	 * its start.
	 */
	private boolean 					setDeviceSize 					= false;	
	/**
	 * Raw PaperHeight and PaperWidth values from the config server, set by launch. They are set to
	 * zero when that read fails.
	 */
	private BG_TUInt32 					paperh, paperw;
	/**
	 * Cached ink list of the single chain input, filled by getJobInks only when the file server
	 * returns a non-empty Vector. It stays null otherwise, so every check that finds it null asks
	 * again.
	 */
	private Vector<Hashtable<String, Object>> 
										iInks;

	/**
	 * CMS proxy built on first use in OKToLaunch against GetHost(). It is then reused by both ink
	 * checks and by later calls.
	 */
	private CMS_TProxy                  iCMSProxy;

	/**
	 * Turns on event firing for each listed name so that changes to these options, including the
	 * verification and tolerance fields, raise events, then writes a level-2 debug trace.
	 */
	public  			FRPProof_TExpOptionsModel()
	{
		super();
		
		setFireEvent("ColorManagement", true);
		setFireEvent("UseCMS", true);
		setFireEvent("BlackAndWhite", true);
		setFireEvent("DestinationProfile", true);
    	setFireEvent("Fit",true);
    	setFireEvent("Mono",true);
    	setFireEvent("Composite",true);
		setFireEvent("Conf",true);		
		setFireEvent("VerificationGUI", true);
		setFireEvent("VerificationStripFileSpecGUI", true);
		setFireEvent("VerificationStripCMSGUI", true);
		setFireEvent("Verify", true);
		setFireEvent("VerifyReferenceGUI", true);
		setFireEvent("VerificationdEFormulaGUI", true);
		setFireEvent("VerificationPresetGUI", true);
		setFireEvent("VerificationStripLayoutGUI", true);
		setFireEvent("VerificationStripTypeGUI", true);
		
		// The tolerance options come in pairs: the checkbox name ending in _ChB and the value name
		// without it. Both are enabled.
		setFireEvent("tolerances_averageAllPatches_ChB", true);
		setFireEvent("tolerances_maxAllPatches_ChB", true);
		setFireEvent("tolerances_outerGamut_ChB", true);
		setFireEvent("tolerances_peak95Pro_ChB", true);
		setFireEvent("tolerances_white_ChB", true);
		setFireEvent("tolerances_cyan_ChB", true);
		setFireEvent("tolerances_magenta_ChB", true);
		setFireEvent("tolerances_yellow_ChB", true);
		setFireEvent("tolerances_black_ChB", true);
		setFireEvent("tolerances_averageCMYKPatches_ChB", true);
		setFireEvent("tolerances_maxCMYKPatches_ChB", true);
		setFireEvent("tolerances_AverageCMYRGBK_hue_ChB", true);
		setFireEvent("tolerances_maxGrayPatches_ChB", true);
		setFireEvent("tolerances_maxPeakCMYK_ChB", true);
		setFireEvent("tolerances_DeltaEc_chroma_ChB", true);
		setFireEvent("tolerances_averageAllPatches", true);
		setFireEvent("tolerances_maxAllPatches", true);
		setFireEvent("tolerances_outerGamut", true);
		setFireEvent("tolerances_peak95Pro", true);
		setFireEvent("tolerances_white", true);
		setFireEvent("tolerances_cyan", true);
		setFireEvent("tolerances_magenta", true);
		setFireEvent("tolerances_yellow", true);
		setFireEvent("tolerances_black", true);
		setFireEvent("tolerances_averageCMYKPatches", true);
		setFireEvent("tolerances_maxCMYKPatches", true);
		setFireEvent("tolerances_AverageCMYRGBK_hue_ChB", true);
		setFireEvent("tolerances_maxGrayPatches", true);
		setFireEvent("tolerances_maxPeakCMYK", true);
		setFireEvent("tolerances_DeltaEc_chroma", true);
		
		TGFS_TDBG.Type(2,
		    " FRPProof_TExpOptionsModel: Construction done.");
		
	}

	/**
	 * Always true for this model, with no condition.
	 */
	public boolean  	getAllowPublicParameters()
	{
		return true;
	}
	
	/**
	 * Calls super.update() first, then reloads the chameleon dictionary, then fills defaults, and
	 * last applies the dispatcher queue settings. Because the queue step comes last, a queue value
	 * overwrites both a default and any earlier value of the same option.
	 */
	public void			update()
	{
		TGFS_TDBG.Type(2,
		    " FRPProof_TExpOptionsModel: Update started.");
		
		super.update();
		
		try
	      {
	    	  // If the frip info lookup fails, the stack trace is printed and iChameleonTable
	    	  // keeps its previous value, which is null on the first call.
	    	  iChameleonTable = TGFS_TFripInfo.getInstance(getDevice()).getChameleonDict();
	      } catch (TGC_EFripInfoException e1)
	      {
	         e1.printStackTrace();
	      }
		
//		 defaults for options that are not set yet
		if (getOption("PageBundle") == null) 
		{
			// Each default below is written only when getOption returns null, so a value that is
			// already present survives update. The verification GUI fields start as empty strings.
			setOption("PageBundle", true);
		}
		if (getOption("PageBundleExpansion") == null) 
		{
			setOption("PageBundleExpansion", false);
		}
		if (getOption("VerificationStripTypeGUI") == null) 
		{
			setOption("VerificationStripTypeGUI", "");
		}
		if (getOption("VerificationStripLayoutGUI") == null) 
		{
			setOption("VerificationStripLayoutGUI", "");
		}
		if (getOption("VerificationPresetGUI") == null) 
		{
			setOption("VerificationPresetGUI", "");
		}
		if (getOption("VerifyReferenceGUI") == null) 
		{
			setOption("VerifyReferenceGUI", "");
		}
		if (getOption("VerificationdEFormulaGUI") == null) 
		{
			setOption("VerificationdEFormulaGUI","");
		}
		if (getOption("VerificationReportGUI") == null)
		{
			setOption("VerificationReportGUI","");
		}
		if (getOption("VerificationStripFileSpecGUI") == null) 
		{
			setOption("VerificationStripFileSpecGUI", "");
		}		
//		OK, now for some special handling of what is coming from the queues
		Hashtable 						settings = new Hashtable(); 
		try
         {
            // settings starts empty, so a failed fetch leaves no keys and every mapping block
            // below is skipped.
            settings = getDispatcherQueueSettings();
         } catch (TGC_EFripInfoException e1)
         {
            e1.printStackTrace();
         }

//		Processing Options
		if (settings.containsKey("HScale")) 
		{
			// Queue values arrive as strings and are parsed with Double.valueOf. Non-numeric text
			// throws NumberFormatException, which this method does not catch.
			setOption("HScale", Double.valueOf((String)settings.get("HScale")));
		}
		if (settings.containsKey("VScale")) 
		{
			setOption("VScale", Double.valueOf((String)settings.get("VScale")));
		}
		if (settings.containsKey("Reverse"))
		{
		    String sValue = (String)settings.get("Reverse");
		    // Matching ignores case: "Positive" sets Reverse false and "Negative" sets it true.
		    // Any other text leaves Reverse unchanged.
		    if (sValue.equalsIgnoreCase("Positive"))
		    {
		        setOption("Reverse", false);
		    }
		    else if (sValue.equalsIgnoreCase("Negative"))
		    {
		        setOption("Reverse", true);
		    }
		}
		if (settings.containsKey("Left"))
		{
		    String sValue = (String)settings.get("Left");
		    // "Up" and "Down" both end with Left set to false. Any other text leaves Left as it
		    // was.
		    if (sValue.equalsIgnoreCase("Up"))
            {
                setOption("Left", false);
            }
            else if (sValue.equalsIgnoreCase("Down"))
            {
                // there is no support for down
                setOption("Left", false);
            }
		}
		if (settings.containsKey("Dotshape"))
		{
		    setOption("Dotshape", (String)settings.get("Dotshape"));
        }
//		Various Options
		if (settings.containsKey("DGC"))
		{
		    setOption("DGC", (String)settings.get("DGC"));
		}
		if (settings.containsKey("ScrDGC"))
		{
		    setOption("ScrDGC", (String)settings.get("ScrDGC"));
		}
		if (settings.containsKey("Conf"))
		{
		    setOption("Conf", (String)settings.get("Conf"));
		}
		if (settings.containsKey("OutputPath"))
		{
		    setOption("OutputPath", (String)settings.get("OutputPath"));
		}
		if (settings.containsKey("FileName"))
		{
		    setOption("FileName", (String)settings.get("FileName"));
		}
//		Conversion Options
		if (settings.containsKey("Resolution"))
		{
		    // The queue key Resolution is stored under a different option name, ActualResolution,
		    // as a Double.
		    setOption("ActualResolution", Double.valueOf((String)settings.get("Resolution")));
		}
		if (settings.containsKey("Compression"))
		{
		    setOption("Compression", (String)settings.get("Compression"));
		}
		if (settings.containsKey("Screening"))
		{
		    // DynaCell is on only for the exact string "1". The current ScreeningClass is
		    // rewritten through convertWithDynaCell rather than replaced by the queue value.
		    boolean bDynaCell = ((String)settings.get("Screening")).equals("1");
		    setOption("ScreeningClass", TGC_TScreeningComboBox.convertWithDynaCell((String)getOption("ScreeningClass"),bDynaCell));
		}
		if (settings.containsKey("Antialias"))
		{
		    String sValue = (String)settings.get("Antialias");
		    // "off" and "no" (any case) both give 0. Any other text is parsed as an integer, so
		    // "4" gives BG_TUInt32(4), while text such as "on" throws NumberFormatException.
		    if (sValue.equalsIgnoreCase("off"))
		    {
		        setOption("Antialias", new BG_TUInt32(0L));
		    }
		    else if (sValue.equalsIgnoreCase("no"))
		    {
		        setOption("Antialias", new BG_TUInt32(0L));
		    }
		    else
		    {
		        Integer iV = Integer.valueOf(sValue);
		        setOption("Antialias", new BG_TUInt32(iV.intValue()));
		    }
		}
		if (settings.containsKey("copies"))
		{
		    // The lower-case queue key copies becomes the NrCopies option as an unsigned 32-bit
		    // value.
		    Integer iV = Integer.valueOf((String)settings.get("copies"));
		    setOption("NrCopies", new BG_TUInt32(iV.intValue()));
		}

//		Dispatcher specific options
		if (settings.containsKey("Fit_On_Paper"))
		{
            String sValue = (String)settings.get("Fit_On_Paper");
            // Only "yes" or "no" (any case) change Fit. Other values leave it as it was.
            if (sValue.equalsIgnoreCase("yes"))
            {
                setOption("Fit", true);
            }
            else if (sValue.equalsIgnoreCase("no"))
            {
                setOption("Fit", false);
            }
		}
		if (settings.containsKey("proof_config"))
		{
            String sValue = (String)settings.get("proof_config");
            // This runs after the "Conf" mapping above, so when both keys are present proof_config
            // wins.
            setOption("Conf", sValue);
		}
		if (settings.containsKey("proof_cms_output"))
		{
            String sValue = (String)settings.get("proof_cms_output");
            // The four tests are independent. "Composite Colored" gives Composite 1 and Mono 0,
            // and "Separate Black & White" gives Composite 0 and Mono 1. "Composite Greyscale"
            // sets only Composite 1 and "Separate Greyscale" only Mono 1. Both options go through
            // the overridden setOption, so they may take the merge-option branch.
            if (sValue.equalsIgnoreCase("Composite Colored") || sValue.equalsIgnoreCase("Composite Greyscale"))
            {
                setOption("Composite", new BG_TUInt32(1L));
            }
            if (sValue.equalsIgnoreCase("Separate Colored") || sValue.equalsIgnoreCase("Separate Black & White"))
            {
                setOption("Composite", new BG_TUInt32(0L));
            }
            if (sValue.equalsIgnoreCase("Composite Colored") || sValue.equalsIgnoreCase("Separate Colored"))
            {
                setOption("Mono", 0);
            }
            if (sValue.equalsIgnoreCase("Separate Greyscale") || sValue.equalsIgnoreCase("Separate Black & White"))
            {
                setOption("Mono", 1);
            }
		}
		if (settings.containsKey("proof_cms_use"))
		{
            String sValue = (String)settings.get("proof_cms_use");
            // The raw string is kept as ColorManagement and also mapped to Use: "Color Strategy"
            // gives 1, "Profile" gives 2, and anything else gives 0.
            setOption("ColorManagement", sValue);
            if (sValue.equalsIgnoreCase("Color Strategy"))
            {
                setOption("Use", 1);
            }
            else if (sValue.equalsIgnoreCase("Profile"))
            {
                setOption("Use", 2);
            }
            else
            {
                setOption("Use",0);
            }
		}
		if (settings.containsKey("proof_cms_srcproc"))
		{
            setOption("SourceProfile", (String)settings.get("proof_cms_srcproc"));
		}
		if (settings.containsKey("proof_cms_dstproc"))
		{
            setOption("DestinationProfile", (String)settings.get("proof_cms_dstproc"));
		}
		if (settings.containsKey("proof_cms_rendint"))
		{
            setOption("RenderingIntent", (String)settings.get("proof_cms_rendint"));
		}
		if (settings.containsKey("proof_cms_blckmap"))
		{
            String sValue = (String)settings.get("proof_cms_blckmap");
            // "yes" and "no" (any case) map to KMapping true or false. Other values are ignored.
            if (sValue.equalsIgnoreCase("yes"))
            {
                setOption("KMapping", true);
            }
            else if (sValue.equalsIgnoreCase("no"))
            {
                setOption("KMapping", false);
            }
		}
		if (settings.containsKey("proof_cms_strategy"))
		{
            setOption("ColorStrategy", (String)settings.get("proof_cms_strategy"));
		}		
		TGFS_TDBG.Type(2,
		    " FRPProof_TExpOptionsModel: Update done.");
		
	}
	
	/**
	 * Requires update() to have filled iChameleonTable and the "Merge" entry to hold a Boolean.
	 * The entry is cast and unboxed directly.
	 */
	public boolean		mergingEnabled ()
	{
		return ( (Boolean) iChameleonTable.get(sMerge)).booleanValue();
	}
	
	/**Sets the value of an option. When the merge options hold no Mono or
	 * Composite value, these are derived from the BlackAndWhite merge option. */
	public Object setOption(String pName, Object pValue)
    {
		// bEval holds the BlackAndWhite merge option, which is what the Mono and Composite
		// branches return when they derive a value.
		Boolean bEval;
		
		Object	lHandled	= null;
		Object lValue		= pValue;
		Hashtable merging;
		
		// With no merge options, Mono is not stored at all and null is returned.
		if (pName.equals("Mono"))
		{
			merging=getMergeOptions();
			if (merging == null)
				return null;
		
			// pValue is ignored when the merge options lack Mono. For BlackAndWhite true, Mono
			// becomes 1 and the merge Composite is set to 0 if missing. For false, Mono becomes 0
			// and Composite 1. If BlackAndWhite is missing, nothing is stored and null is
			// returned.
			if ((merging.get("Mono")) == null)
			{
				
				bEval = (Boolean)merging.get("BlackAndWhite");
				lHandled = bEval;

				// The missing counterpart is written into the merge table itself. A later
				// Composite call then finds it set and stores its own value instead of deriving
				// again.
				if (((bEval != null) && (bEval.booleanValue() == true)) &&
				 ((merging.get("Composite")) == null) )
					 
				{
					merging.put("Composite",new BG_TUInt32(0L));
				}
				else if (((bEval != null) && (bEval.booleanValue() == false)) &&
				 ((merging.get("Composite")) == null) )
				{
					merging.put("Composite", new BG_TUInt32(1L));
				}
				
				if ((bEval!=null) && (bEval.booleanValue() == true))
				{
					super.setOption(pName, 1);
				}
				else if ((bEval!=null) && (bEval.booleanValue() == false))
				{
						super.setOption(pName, 0);
				}
			}
			else
			{
				// Once the merge options hold Mono, the caller's value is stored unchanged and
				// also returned, rather than the superclass result.
				lHandled=pValue;
				lValue=pValue;
				super.setOption(pName, lValue);
			}
		}
		
		else if (pName.equals("Composite"))
		{
			// Composite mirrors the Mono branch with inverted values. For example, BlackAndWhite
			// true stores Composite 0 and, if missing, merge Mono 1. A null merge table returns
			// null without storing.
			merging=getMergeOptions();
			if (merging == null)
			return null;
			
			if ((merging.get("Composite")) == null)
			{
				
				bEval = (Boolean)merging.get("BlackAndWhite");		 	
				lHandled = bEval;
				
				if (((bEval != null) && (bEval.booleanValue() == true)) &&
					 ((merging.get("Mono")) == null) )
				{
					merging.put("Mono",1);
				}
				else if (((bEval != null) && (bEval.booleanValue() == false)) &&
						 ((merging.get("Mono")) == null) )
				{
					merging.put("Mono", 0);
				}
				if ((bEval!=null) && (bEval.booleanValue() == true))
					super.setOption(pName, new BG_TUInt32(0L));
				else if ((bEval!=null) && (bEval.booleanValue() == false))
					super.setOption(pName, new BG_TUInt32(1L));
			}
			else
			{
				lHandled=pValue;
				lValue=pValue;
				super.setOption(pName, lValue);
			}
		}

		else if (pName.equals("Use"))
		{
			// Use returns the superclass result directly, with no special handling.
			lHandled=super.setOption(pName, pValue);			
		}
		
		else
		{
			// A null DestinationProfile becomes an empty string before being passed to the
			// superclass. Every other option passes through as given.
			if ((pName.equals("DestinationProfile")) &&
			(pValue == null) )
				lValue = new String("");
			lHandled=super.setOption(pName, lValue);
		}
		return lHandled;
    }	
	
	/**
	 * Forwards unchanged to the superclass. The constructor calls it once per event-enabled
	 * option.
	 */
	public void 		setFireEvent(String pName, boolean pEnable)
	{
		super.setFireEvent(pName, pEnable);
	}
	
	/**
	 * Only the first input's URL is measured, through a new TGC_TGrxPlugIn. Any exception in that
	 * call, including one from an empty input array, is printed, and {0.0, 0.0} is returned.
	 */
	public double[] 	getFilmSizes(String[] pFilmsizes) throws TGC_EFripInfoException
	{
		double[] 									eval={0.0,0.0};
		BG_TFileInfo[] 								inputs=getInputs();
		
		try
		{
			TGC_TGrxPlugIn								iGrxPlugin = new TGC_TGrxPlugIn();
			eval=iGrxPlugin.getJobSize(inputs[0].GetURL());
		}
		catch (Exception q)
		{
			q.printStackTrace();
		}
		
		return eval;
	}
	
	/**
	 * Uses the current Conf option as the configuration path, so Conf must hold a String.
	 */
	public Hashtable getInfoForConfig() throws TGC_EFripInfoException
	{
		String pPath= (String) getOption("Conf");
		return TGFS_TFripInfo.getInstance(getDevice()).getInfoForConfig(pPath);
	}
	
	public Hashtable getInfoForConfig(String pPath) throws TGC_EFripInfoException
	{
		return TGFS_TFripInfo.getInstance(getDevice()).getInfoForConfig(pPath);
	}	
	
	/**
	 * Casts the device's frip info to FRPProof_TFripInfo to reach its UI item tree.
	 */
	public  		BG_TTree getUIItemsForConfig(String pPath) throws TGC_EFripInfoException
	{
		return ((FRPProof_TFripInfo)TGFS_TFripInfo.getInstance(getDevice())).getUIItemsForConfig(pPath);
	}	
	
	/**
	 * Reads this device's ProoferDevice, treating a failed read like "none" (any case). With none,
	 * the device's own Rip/Dispatcher/RipNodeName is returned. Otherwise the proofer's
	 * DownLoader/ProofNode/ProofNodeName is returned, so a device D1 with proofer P1 reads
	 * "Devices/Instances/P1/DownLoader/ProofNode/ProofNodeName". Errors in that second read
	 * propagate.
	 */
	public String getProofNodeName() throws Exception
	{
	    CFS_TProxy 									CfgServer;
	    String 										sProofer;

		String sDeviceName = 							getDevice();
		
		CfgServer= 									Finder.getConfigServer();
		
		try
		  {
		  	sProofer=				    		        CfgServer.Get("Devices/Instances/"+ 
						        			        sDeviceName + "/ProoferDevice").toString();
		  }
		catch (Exception q)
		{
		  sProofer=									new String("none");	
		}
	
		if (sProofer.toLowerCase().equals("none"))
		  	return  								CfgServer.Get("Devices/Instances/" + 
					        			            sDeviceName + 
					        			            "/Rip/Dispatcher/RipNodeName").toString();					        			 
		else
		    return									CfgServer.Get("Devices/Instances/" + 
		                                    		sProofer + 
		                                    		"/DownLoader/ProofNode/ProofNodeName").toString();		    				        			    
	}


	
	/**
	 * Uses the same ProoferDevice lookup as getProofNodeName. It returns the device's own name
	 * when no proofer is set or the read fails, and the proofer name otherwise.
	 */
	public String getProofDeviceName() throws Exception
	{
		CFS_TProxy 								CfgServer;
		String 									sProofer;
		
		String sDeviceName = 					getDevice();
		
		CfgServer= 								Finder.getConfigServer();
		
		try
		{
		  	sProofer=				    		CfgServer.Get("Devices/Instances/"+ 
		  			        			        sDeviceName + "/ProoferDevice").toString();
		}
		catch (Exception q)
		{
		  sProofer=								new String("none");	
		}
		
		if (sProofer.toLowerCase().equals("none"))
		  	return  							sDeviceName;					        			 
		else
			return								sProofer;		    				        			    
		
	}	
	
	/**
	 * Returns a two-element Vector: element 0 is whether launch may go on, element 1 is whether a
	 * workflow already exists for Conf. A templated Conf, or an OutputType other than "E Printer",
	 * returns {true, false} at once. Exceptions in that first block are swallowed, and control
	 * falls through to the proof-server check.
	 */
	public Vector OKtoLaunchEFIConf()
	{
	  CFS_TProxy 								CfgServer = null;
	  String 									sConf;
	  boolean 									bOKtoLaunch = true;
	  boolean                                   bWorkflowExists = false;
      String                                    sProofServerMode = "NOPROOFSERVER";
	  Vector 									eval=null;
	  
	  try
	  {
		CfgServer=							                Finder.getConfigServer();
		String sDeviceName = 								getDevice();
		sConf =                                             getOption("Conf").toString();
		eval = new Vector(2);
		eval.addElement(Boolean.valueOf(bOKtoLaunch));
		eval.addElement(Boolean.valueOf(bWorkflowExists));
	    if (SmartName.ContainsTemplates(sConf))
	    {
	  	    return eval;
	    }
	    // only an E Printer output is checked against the proof server
	    if (!((String)CfgServer.Get("Devices/Instances/"+ 
	    		sDeviceName+"/Rip/Config/Config/" + 
	    		sConf +"/OutputType")).equals("E Printer"))
	    {
	        return eval;
	    }
	  }
	  catch (Exception q)
	  {}

	  // The proof-server mode defaults to NOPROOFSERVER. Only the queue values PROOFSERVER and
	  // PROOFSERVER_VERIFICATION enter the workflow check, so any other mode returns {true,
	  // false}.
	  Hashtable 								settings = new Hashtable();
	  try
	  {
          settings = getDispatcherQueueSettings();
          if (settings.containsKey("proofserver_mode"))
          {
            sProofServerMode =                            (String)settings.get("proofserver_mode");
          }
	  } catch (TGC_EFripInfoException e1)
      {
          e1.printStackTrace();
      }
	  catch (Exception e2)
	  {}

      if (sProofServerMode.equals("PROOFSERVER") || sProofServerMode.equals("PROOFSERVER_VERIFICATION"))
      {
			int temp2=0;
				EFIConnect32_TProxy     iEFISAXLiaison=null;
				try
				{
					// If the proxy cannot be built it stays null, the check is skipped, and launch
					// stays allowed.
					iEFISAXLiaison = 					new EFIConnect32_TProxy(Finder.getHost());
				}
				catch (Exception q)
				{}
				if (iEFISAXLiaison != null)
				{
					try
					{
						// An exception from XF_Init, or a return of 0, shows the connection error
						// and marks launch as not OK.
						temp2 = 						iEFISAXLiaison.XF_Init(getProofNodeName());
					}
					catch (Exception q)
					{
						Msg.error(null, Loc.translate("frpproof.general.eficonnectionfailed"), new Object[0]);
						bOKtoLaunch = false;
					}
					if (temp2 == 0)
					{
						iEFISAXLiaison=				null;
						Msg.error(null, Loc.translate("frpproof.general.eficonnectionfailed"), new Object[0]);
						bOKtoLaunch = false;
					}
					else
					{
						sConf =                         getOption("Conf").toString();
						int 						iWorkflowID=0;
						try
						{
							// A workflow ID of zero or less means no such workflow, and launch
							// stays allowed. A failed lookup leaves the ID at 0 and is treated the
							// same way.
							iWorkflowID=iEFISAXLiaison.getXFWorkflowID(getProofNodeName(), sConf);
						}
						catch (Exception q)
						{}
						if (iWorkflowID <= 0)
						{						
//							Workflow doesn't exist so it's ok
							bOKtoLaunch = true;
						}
						else
						{
							bWorkflowExists = true;
							// For an existing workflow, types 1 to 4 each reject the launch with
							// their own translated message. Any other type, including 0 from a
							// failed lookup, leaves launch allowed while element 1 still reports
							// that the workflow exists.
							int iOutputType=0;
							try
							{
				                iOutputType =               iEFISAXLiaison.getXFWorkflowType(getProofNodeName(), sConf);
							}
							catch (Exception q)
							{}
							if (iOutputType == 1)
							{
								Msg.error(null, Loc.translate("frpproof.general.workflowtype1"), new Object[0]);
								bOKtoLaunch = false;
							}
							else if (iOutputType == 2)
							{
								Msg.error(null, Loc.translate("frpproof.general.workflowtype2"), new Object[0]);
								bOKtoLaunch = false;
							}
							else if (iOutputType == 3)
							{
								Msg.error(null, Loc.translate("frpproof.general.workflowtype3"), new Object[0]);
								bOKtoLaunch = false;
							}
							else if (iOutputType == 4)
							{
								Msg.error(null, Loc.translate("frpproof.general.workflowtype4"), new Object[0]);
								bOKtoLaunch = false;
							}
						}
					}
					try
					{
						// The session is closed with XF_End after every outcome of the check
						// above. Exceptions there are ignored.
						iEFISAXLiaison.XF_End(getProofNodeName());
					}
					catch (Exception q)
					{}
					iEFISAXLiaison=						null;
				}
      }

		// The result is rebuilt from the final flags. OKToLaunch reads element 0 to stop and
		// element 1 to choose its size check.
		eval = new Vector(2);
		
		eval.addElement(Boolean.valueOf(bOKtoLaunch));
		eval.addElement(Boolean.valueOf(bWorkflowExists));
		
		return eval;
	}
	
	/**
	 * Checks that the job fits the configured paper and records in EFIResetJobMargins whether job
	 * margins must be dropped. bWarnUser decides whether yes/no dialogs appear. It returns false
	 * when the proof-server session fails, the user answers 1, or any lookup throws.
	 */
	public boolean OKtoLaunchEFISizes(boolean bWarnUser)
	{
        String                                    sProofServerMode = "NOPROOFSERVER";
        Vector                                    vMargins=null;

        boolean                                   bIgnoreOK=true;
        double [] 								  bl= {-1.0, -1.0};
        
        Hashtable settings = new Hashtable();
        
        try
         {
            settings = getDispatcherQueueSettings();
            if (settings.containsKey("proofserver_mode"))
            {
              sProofServerMode =                            (String)settings.get("proofserver_mode");
            }
         } catch (TGC_EFripInfoException e1)
         {
            e1.printStackTrace();
         }
         catch (Exception e2)
         {}

         // Repeats the proof-server handshake of OKtoLaunchEFIConf. If the workflow does not
         // exist, it closes the session and returns true at once. If it exists, its margins are
         // fetched for the fit test below.
         if (sProofServerMode.equals("PROOFSERVER") || sProofServerMode.equals("PROOFSERVER_VERIFICATION"))
         {
	           int temp2=0;
	           EFIConnect32_TProxy     iEFISAXLiaison=null;
	           try
	           {
	                iEFISAXLiaison = 					new EFIConnect32_TProxy(Finder.getHost());
	           }
	           catch (Exception q)
	           {}
	           if (iEFISAXLiaison != null)
	           {
	                try
	                {
	                    temp2 = 						iEFISAXLiaison.XF_Init(getProofNodeName());
	                }
	                catch (Exception q)
	                {	
	                    // Any failure to open the session sets bIgnoreOK false, which makes the
	                    // method return false before the paper test.
	                    bIgnoreOK = false;
	                }
	                if (temp2 == 0)
	                {
	                    iEFISAXLiaison=				null;
	                    bIgnoreOK = false;
	                }
	                else
	                {
                        String sConf =                  getOption("Conf").toString();
                        int 						iWorkflowID=0;
                        try
                        {
                            iWorkflowID=iEFISAXLiaison.getXFWorkflowID(getProofNodeName(), sConf);
                        }
                        catch (Exception q)
                        {}
                        if (iWorkflowID <= 0)
                        {                       
//                          Workflow doesn't exist so it's ok
                            try
                            {
                                iEFISAXLiaison.XF_End(getProofNodeName());
                            }
                            catch (Exception q)
                            {}
                            return true;
                        }
                        else
                        {
                            try
                            {
                                vMargins =               iEFISAXLiaison.getXFWorkflowMargins(getProofNodeName(), sConf);
                            }
                            catch (Exception q)
                            {}                          
                        }
                    }
	                try
	                {
	                    iEFISAXLiaison.XF_End(getProofNodeName());
	                }
	                catch (Exception q)
	                {}
	                iEFISAXLiaison=                     null;
              }
           }

           if (bIgnoreOK == false)
           {
               return false;
           }
           
           BG_TFileInfo                              jobarray[] =getInputs();
           
//			check that the job fits on the paper of the configuration
			try 
			{
				CFS_TProxy 								CfgServer = Finder.getConfigServer();
				String sDeviceName = 					getDevice();
				String sConf =                          getOption("Conf").toString();
				// A templated Conf cannot be resolved to a configuration path, so the size check
				// is skipped and true is returned.
				if (SmartName.ContainsTemplates(sConf))
				    return true;
				
				BG_TUInt32 								bj=(BG_TUInt32)CfgServer.Get("Devices/Instances/"+ 
				        								sDeviceName+"/Rip/Config/Config/" + 
						        						sConf +"/PaperHeight");
				BG_TUInt32 								bk=(BG_TUInt32)CfgServer.Get("Devices/Instances/"+ 
							        					sDeviceName+"/Rip/Config/Config/" + 
							        					sConf +"/PaperWidth");
				
				// Config paper values are divided by 10000.0 before being compared with the
				// file-server sizes. A zero height or width means there is no limit, and true is
				// returned.
				double 									PaperHeight=bj.doubleValue()/10000.0;
				double 									PaperWidth=bk.doubleValue()/10000.0;
				
				if (bj.intValue() == 0 || bk.intValue() == 0)
					return true;
				
				try 
				{
				  FS_TProxy                         fsp;
				  fsp = 					Finder.getFileServer();
		
				  Hashtable query = new Hashtable(6);
		
				  // Asks the file server for the first input's sizes and margins, using
				  // BG_TAnyNull placeholders as keys. If the query or a Double cast fails, bl
				  // keeps {-1, -1}, so the job is treated as smaller than any positive paper.
				  query.put("VSize", BG_TAnyNull.sInstance);
				  query.put("TopMargin", BG_TAnyNull.sInstance);
				  query.put("BottomMargin", BG_TAnyNull.sInstance);
				  query.put("HSize", BG_TAnyNull.sInstance);
				  query.put("LeftMargin", BG_TAnyNull.sInstance);
				  query.put("RightMargin", BG_TAnyNull.sInstance);
	
				  Hashtable result = fsp.Query(jobarray[0].GetURL(), query);
	
//				  get the scales from the options
				  double 						dHScale=((Double)getOption("HScale")).doubleValue();
				  double 						dVScale=((Double)getOption("VScale")).doubleValue();
							
				  // Each size includes its margins and is then scaled. For example, VSize 10,
				  // TopMargin 1, BottomMargin 1 and VScale 2 give 24.
				  double NewVSize = ((Double) result.get("VSize")).doubleValue() +
           				          ((Double) result.get("TopMargin")).doubleValue() +
						          ((Double) result.get("BottomMargin")).doubleValue();
				  NewVSize*=dVScale;
				  double NewHSize = ((Double) result.get("HSize")).doubleValue() +
						          ((Double) result.get("LeftMargin")).doubleValue() +
						          ((Double) result.get("RightMargin")).doubleValue();
				  NewHSize*=dHScale;
				  bl[0] = NewHSize;
				  bl[1] =NewVSize;
				}
				catch (Exception q)
				{}
							
				double top=0, bot=0, left=0, right=0, vmargin=0, hmargin=0;
				// The workflow margins are read only when at least six elements are present, in
				// the order left, top, right, bottom, hmargin, vmargin. Otherwise all six stay
				// zero.
				if (vMargins != null && vMargins.size() >= 6)
				{
				    left = Double.valueOf(vMargins.elementAt(0).toString()).doubleValue();
				    top = Double.valueOf(vMargins.elementAt(1).toString()).doubleValue();
				    right = Double.valueOf(vMargins.elementAt(2).toString()).doubleValue();
				    bot = Double.valueOf(vMargins.elementAt(3).toString()).doubleValue();
				    hmargin = Double.valueOf(vMargins.elementAt(4).toString()).doubleValue();
				    vmargin = Double.valueOf(vMargins.elementAt(5).toString()).doubleValue();
				}
				// A missing EFIMinimalPaperConsumption or Fit option counts as false.
				Boolean bEFIMinMediaUsage = (Boolean)getOption("EFIMinimalPaperConsumption");
                if (bEFIMinMediaUsage == null)
	                bEFIMinMediaUsage = false;
                Boolean bFit = (Boolean)getOption("Fit");
                if (bFit == null)
                    bFit = false;
                if (bEFIMinMediaUsage || bFit)
                {
                    // The job totals are rounded to five decimals, so 12.3456789 becomes 12.34568.
                    // They feed a test in both orientations.
                    double dJobHeight = Math.round((bl[1] + top + bot + vmargin)*100000.0)/100000.0;
                    double dJobWidth = Math.round((bl[0] + left + right + hmargin)*100000.0)/100000.0;
                    // the same sizes without the top and left margins
                    double hmarginnofit = bl[1] + bot + vmargin;
                    double vmarginnofit = bl[0] + right + hmargin;
                    boolean bWarn = false;
                    boolean bStop = false;
                    // the job does not fit in either orientation
                    if ( PaperWidth < dJobWidth || PaperHeight < dJobHeight )
                    {
                        if ( PaperWidth < dJobHeight || PaperHeight < dJobWidth )
                        {
                            bWarn = true;
                            if ( PaperWidth < vmarginnofit || PaperHeight < hmarginnofit )
                            {
                                if ( PaperWidth < hmarginnofit || PaperHeight < vmarginnofit )
                                {
                                    bStop = true;
                                }
                            }
                        }
                    }
                    // A warning without a stop resets the margins and allows launch. A stop asks
                    // the user only when bWarnUser is set: answer 1 returns false, and any other
                    // answer, or no dialog at all, resets the margins and returns true.
                    if (bWarn)
                    {
                        if (bStop)
                        {
                            int iEval =0;
                            if (bWarnUser)
                                iEval = Msg.yesno(null, Loc.translate("frpproof.general.fit.jobbig.warning"), new Object[0]);
                            if (iEval==1)
                            {
                                return false;
                            }
                        }
                        setOption("EFIResetJobMargins", true);
                        return true;
                    }
                    else 
                    {
                        setOption("EFIResetJobMargins", false);                             
                        return true;
                    }
                }
                else 
                {
                	// Without Fit or minimal paper use, orientation is fixed by Rotate. A missing
                	// Rotate counts as "0". "0" and "180" compare width to width, and any other
                	// value swaps the job's width and height.
                	int iEval =0;
                	String sRotate;
                	if (getOption("Rotate")!=null)
				       sRotate = getOption("Rotate").toString();
				   else
				       sRotate =  "0";
				   boolean bEvalFailed = false;
                   if (sRotate.equals("0") || sRotate.equals("180"))
                   {
                       if ( PaperWidth < bl[0]+left+right+hmargin || PaperHeight < bl[1]+top+bot+vmargin )
                       {
                           bEvalFailed = true;
                       }
                   }
                   else
                   {
                       if ( PaperWidth < bl[1]+top+bot+vmargin || PaperHeight < bl[0]+left+right+hmargin)
                       {
                           bEvalFailed = true;
                       }
                   }
                   if (!bEvalFailed)
                   {
                       setOption("EFIResetJobMargins", false);                             
                       return true;
                   }
                   // check again without the top and left margins
                   boolean bEvalNoMarginsFailed = false;
                   if (sRotate.equals("0") || sRotate.equals("180"))
                   {
                       if ( PaperWidth < bl[0]+right+hmargin || PaperHeight < bl[1]+bot+vmargin )
                       {
                           bEvalNoMarginsFailed = true;
                       }
                   }
                   else
                   {
                       if ( PaperWidth < bl[1]+bot+vmargin || PaperHeight < bl[0]+right+hmargin)
                       {
                           bEvalNoMarginsFailed = true;
                       }
                   }
                   if (!bEvalNoMarginsFailed)
                   {
                       setOption("EFIResetJobMargins", true);                             
                       return true;
                   }
                   // The job is still too large at this point. Without bWarnUser, iEval stays 0,
                   // so the method resets the margins and returns true instead of refusing.
                   if (bWarnUser)
                   {
                     iEval = Msg.yesno(null, Loc.translate("frpproof.general.fit.jobbig.warning"), new Object[0]);
                   }
                   if (iEval==1)
                   {
                       return false;
                   }
                   else
                   {
                       setOption("EFIResetJobMargins", true);
                       return true;
                   }
               }
			}
			catch (Exception q1)
			{
			    // Any exception in this block ends the check with false, after a printed trace
			    // and, only if bWarnUser is set, an error message. Such an exception can come from
			    // a config read, a null HScale or VScale, or an unparsable margin.
			    q1.printStackTrace();
				if (bWarnUser)
					Msg.error(null, Loc.translate("frpproof.general.fit.serious"), new Object[0]);
				return false;
			}
	}
	
	/**
	 * Runs the launch checks in order: proof-server workflow, paper feed, stored device size, fit
	 * for non-merging jobs, the ink-book license check, and finally the unregistered-ink check.
	 * The first check that fails shows its message and returns false. If all pass, true is
	 * returned.
	 */
	public boolean OKToLaunch()
	{
	  boolean bOKtoLaunchEFI = true;
	  Vector q = OKtoLaunchEFIConf();

	  bOKtoLaunchEFI = ((Boolean)q.elementAt(0)).booleanValue();
	  if (bOKtoLaunchEFI == false)
	  {
	  	return false;
	  }
	  else
	  {
		  FS_TProxy                         		fsp;
		  boolean 									bl= false;
		  fsp = 									Finder.getFileServer();
		  String 									sOutputType = new String("");

		  try
		  {
			  CFS_TProxy 							CfgServer = Finder.getConfigServer();
			  // Unlike getProofNodeName, a failed ProoferDevice read here is not treated as
			  // "none". It shows the output-type error and refuses launch.
			  String 								sProofer = CfgServer.Get("Devices/Instances/" + 
			  										getDevice() + "/ProoferDevice").toString();
			  // the paper feed is only looked up for a proofer using the MDB merge algorithm
			  if (!sProofer.toLowerCase().equals("none") &&
			      CfgServer.Get("Devices/Instances/" + sProofer + "/MergeParameters/Algorithm").toString()
			      .equals("com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme"))
			  {
				  String sConf = getOption("Conf").toString();
				  sOutputType = CfgServer.Get("Devices/Instances/" + getDevice() + 
				  				"/Rip/Config/Config/" + sConf + "/Paper Feed").toString();
			  }
		  }
		  catch (Exception q1)
		  {
			  Msg.error(null, Loc.translate("frpproof.general.outputtype.error"), new Object[0]);
			  return false;
		  }

		  // Applies only after launch has read the paper size of a merging device. A feed
		  // containing "roll" (any case) needs a nonzero width only, and any other feed needs both
		  // values nonzero. sOutputType stays empty unless the proofer uses the MDB merge
		  // algorithm, so in that case both values must be nonzero.
		  if (setDeviceSize == true)
		  {
			  if (sOutputType.toLowerCase().indexOf("roll")>=0 && (paperw.intValue()== 0))
			  {
				  Msg.error(null, Loc.translate("frpproof.general.roll.error")+
						  		Loc.translate("frpproof.general.fit.height")+
						  		paperh.toString()+
						  		Loc.translate("frpproof.general.fit.width")+
						  		paperw.toString(), new Object[0]);
				  			return false;
			  }
			  else if (sOutputType.toLowerCase().indexOf("roll")<0 && (paperh.intValue()== 0 || paperw.intValue() == 0))
			  {
				  Msg.error(null, Loc.translate("frpproof.general.merging.error")+
						  		Loc.translate("frpproof.general.fit.height")+
						  		paperh.toString()+Loc.translate("frpproof.general.fit.width")+
						  		paperw.toString(), new Object[0]);
				  			return false;
			  }
		  }
	
		  try
		  {
			  // If the merging flag cannot be read, the device is treated as not merging, and the
			  // fit check below runs.
			  bl = 									(TGFS_TFripInfo.getInstance(getDevice())).getMerging();
		  }
		  catch (Exception q1)
		  {
			  bl = false;
		  }
	
		  if (bl == false)
		  {
			  BG_TFileInfo[] 						jobarray=getInputs();
			  try 
			  {
			  	CFS_TProxy 							CfgServer = Finder.getConfigServer();
			  	String sDeviceName = 				getDevice();
			  	String sConf=						getOption("Conf").toString();
			  	if (SmartName.ContainsTemplates(sConf))
			  	    return true;
			  	
			  	BG_TUInt32 							bj=(BG_TUInt32)CfgServer.Get("Devices/Instances/"+ 
			  			        					sDeviceName+"/Rip/Config/Config/" + 
									        		sConf +"/PaperHeight");
			  	BG_TUInt32 							bk=(BG_TUInt32)CfgServer.Get("Devices/Instances/"+ 
								        				sDeviceName+"/Rip/Config/Config/" + 
								        				sConf +"/PaperWidth");
				
			  	double 								PaperHeight=bj.doubleValue()/10000.0;
			  	double 								PaperWidth=bk.doubleValue()/10000.0;
			  	if (bj.intValue() != 0 && bk.intValue() != 0)
			  	{
			  		double 							NewHSize;
			  		double 							NewVSize;
			  		try
			  		{
			  			Hashtable query = new Hashtable(2);
			  			query.put("VSize", BG_TAnyNull.sInstance);
			  			query.put("HSize", BG_TAnyNull.sInstance);
						// The sizes here are scaled but exclude margins. If the query fails, both
						// become -1.0, so no paper comparison below can warn.
						Hashtable result =              fsp.Query(jobarray[0].GetURL(), query);
							
//						get the scales from the options
						double 							dHScale=((Double)getOption("HScale")).doubleValue();
						double 							dVScale=((Double)getOption("VScale")).doubleValue();
							
						NewHSize = ((Double) result.get("HSize")).doubleValue() * dHScale;
						NewVSize = ((Double) result.get("VSize")).doubleValue() * dVScale;
			  		}
			  		catch (Exception q3)
			  		{
			  			NewHSize = -1.0;
			  			NewVSize = -1.0;
			  		}
			  		// When element 1 says the workflow exists, the margin-aware OKtoLaunchEFISizes
			  		// check with dialogs decides. Otherwise, with Fit unset, the job is compared
			  		// using Rotate as above, and a yes/no answer of 1 refuses launch.
			  		if (((Boolean)q.elementAt(1)).booleanValue())
			  		{
			  			if (!OKtoLaunchEFISizes(true))
			  				return false;
			  		}
			  		else
			  		{
			  			Boolean bFit = (Boolean)getOption("Fit");
			  			if (bFit == null)
			  				bFit = false;
			  			if (!bFit)
			  			{
			  				String sRotate;
			  				if (getOption("Rotate")!=null)
			  					sRotate = getOption("Rotate").toString();
			  				else
			  					sRotate = "0";
			  				if (!sRotate.equals("0") && !sRotate.equals("180"))
			  				{
			  					if ( (PaperWidth < NewVSize || PaperHeight < NewHSize) &&
			  						 Msg.yesno(null, Loc.translate("frpproof.general.fit.jobbig.warning"), 
			  						 new Object[0]) == 1)
			  						return false;
			  				}
			  				else if ( (PaperWidth < NewHSize || PaperHeight < NewVSize) &&
			  						  Msg.yesno(null, Loc.translate("frpproof.general.fit.jobbig.warning"), 
			  						  new Object[0]) == 1)
			  				{
			  					return false;
			  				}
			  			}
			  		}
			  	}
			  	else if ((bj.intValue() == 0 || bk.intValue() == 0) && bl)
			  	{
			  		Msg.error(null, Loc.translate("frpproof.general.fit.notmergingconf")+
			  				Loc.translate("frpproof.general.fit.height")+
			  				bj.toString()+
			  				Loc.translate("frpproof.general.fit.width")+
			  				bk.toString(), new Object[0]);
			  		return false;
			  	}
			  } 
			  catch (Exception q2)
			  {
				  // Any exception in the non-merging size check prints a trace, shows the
				  // serious-fit error, and refuses launch.
				  q2.printStackTrace();
				  Msg.error(null, Loc.translate("frpproof.general.fit.serious"), new Object[0]);
				  return false;
			  }
		 }
		  
		try
		{
			// Looks for a selected ink whose book IsPantoneLIVEBook reports nonzero. With merge
			// options, InkSelection is a Vector of Vectors of Hashtables keyed InkBook, and an ink
			// counts as selected unless Selected is an Integer other than 1. Otherwise the cached
			// iInks are used, keyed Type and filtered by inkIsSelected.
			boolean pIsPantoneLiveInkRequired = false;
			boolean pIsPantoneLiveInkFound = true;
			if( iCMSProxy == null )
			{
				iCMSProxy = new CMS_TProxy(GetHost());
			}
			Object lInkSelection = getMergeOption("InkSelection");
			
			if( lInkSelection instanceof Vector )
			{
				Vector lInks = (Vector)lInkSelection;
				Iterator iInksIterator = lInks.iterator();
				
				int eval;
				while( iInksIterator.hasNext() )
				{
					Vector lInkswithSeps = (Vector)iInksIterator.next();
					
					Iterator j = lInkswithSeps.iterator();
					
					Hashtable currentinkhash;
					
					while( j.hasNext() )
					{
						currentinkhash = (Hashtable)j.next();
						
						eval = 1;
		
						Object as = currentinkhash.get("Selected");
		
						if (as instanceof Integer)
						{
							eval = ((Integer)as).intValue();
						}
						  
						String pBookName = (String)(currentinkhash.get("InkBook"));
						
						if( eval == 1 && iCMSProxy.IsPantoneLIVEBook(pBookName).intValue() != 0)
						{
							pIsPantoneLiveInkRequired = true;
							String pInkName = (String)(currentinkhash.get("Color"));
							
							if( iCMSProxy.TIDB_InkExists(pBookName, pInkName) == false )
							{
								pIsPantoneLiveInkFound = false;														 
							}
							// This break leaves only the current separation list, so each inner
							// Vector adds at most one ink to the check. A missing ink sets the
							// found flag false, and it is never set back to true.
							break;
						}
					}
				} 
			}
			else
			{
						
				// For non-merging context
						
				if( iInks == null )
				{
					getJobInks();
				}
							
				if( iInks != null )
				{
					Hashtable currentinkhash;
								
					Iterator iInksIterator = iInks.iterator(); 
								
					while( iInksIterator.hasNext() == true )
					{
						currentinkhash = (Hashtable)iInksIterator.next();
									
						String pBookName = (String) (currentinkhash.get("Type"));
						if( inkIsSelected( currentinkhash ))
						{
							if( iCMSProxy.IsPantoneLIVEBook(pBookName).intValue() != 0)
							{
								pIsPantoneLiveInkRequired = true;
												
								String pInkName = (String)(currentinkhash.get("Color"));
								
								if( iCMSProxy.TIDB_InkExists(pBookName, pInkName) == false )
								{
									pIsPantoneLiveInkFound = false;
								}
								// In the non-merging list, the break ends the whole scan after the
								// first matching selected ink.
								break;
							}
						}
					}
				}
			}
			// A matching ink needs the client license and an existing TIDB ink. Either one missing
			// refuses launch. Any exception in this block shows the
			// "UnableToCheckPantoneLiveBooks" message and refuses launch.
			if( pIsPantoneLiveInkRequired == true )
			{
				if( iCMSProxy.GetPantoneLIVEClientLicense() == false )
				{
					Msg.error(null, Loc.translate("frpproof.general.PantoneLiveLicenseNotAvailable"), new Object[0]);
					return false;
				}
				
				if( pIsPantoneLiveInkFound == false )
				{
					Msg.error(null, Loc.translate("frpproof.general.PantoneLiveInkNotFound"), new Object[0]);
					return false;					
				}
			}		
		}
		catch (Exception q4)
		{
			Msg.error(null, Loc.translate("UnableToCheckPantoneLiveBooks"), new Object[0]);
			return false;
		}
		
		// This check runs only when the merge options ErrorUnregistered and CMSGUI1 are both
		// Boolean true. Every selected ink then needs a non-empty book in which TIDB_InkExists
		// finds it, and a GetCMSVersionForBook value below 15000.
		Object iaa = getMergeOption("ErrorUnregistered");
		Object 									iab = getMergeOption("CMSGUI1");
		
		if( (iaa != null) && (iab != null) &&
			(iaa instanceof Boolean) && (iab instanceof Boolean) )
		{
			boolean pErrorIfUnregisteredOrNotPresent = ((Boolean)iaa).booleanValue();
			boolean pCMSUsedinMerge = ((Boolean)iab).booleanValue();
						
			if ((pErrorIfUnregisteredOrNotPresent == true) &&
			  (pCMSUsedinMerge == true) )
			{
				try
				{
					if( iCMSProxy == null )
					{
						iCMSProxy = new CMS_TProxy(GetHost());
					}
					
					Object lInkSelection = getMergeOption("InkSelection");
					
					int eval;
					
					if( lInkSelection instanceof Vector )
					{
						// For merging context
					
						Vector inks = (Vector) lInkSelection;
											
						Hashtable currentinkhash;
											
						Iterator i = inks.iterator(); 
						
						while( i.hasNext() == true)
						{
							Vector lInkswithSeps = (Vector)i.next();
							
							Iterator j = lInkswithSeps.iterator();
							
							while( j.hasNext() == true)
							{
								currentinkhash = (Hashtable)j.next();
								
								// The same selection rule as the first ink pass applies: missing
								// or non-Integer Selected counts as selected.
								eval = 1;
								
								Object as = currentinkhash.get("Selected");
								
								if (as instanceof Integer)
								{
									eval = ((Integer)as).intValue();
								}
											  
								String pBookName = (String)(currentinkhash.get("InkBook"));
								
								String pInkName = (String)(currentinkhash.get("Color"));
								
								if( eval == 1 )
								{
									if( (pBookName == null) || (pBookName.isEmpty() == true) || 
										(iCMSProxy.TIDB_InkExists(pBookName, pInkName) == false) )
									{
										Msg.error(null, Loc.translate("frpproof.general.unregisteredInks"), new Object[0]);
										return false;
									}
								}
								// To stop user from using unreasonably new ink books in jobs.
								if( eval == 1 )
								{
									if( iCMSProxy.GetCMSVersionForBook(pBookName).intValue()>=15000)
									{
		                                Msg.error(null, Loc.translate("frpproof.general.inkBookVersionTooHigh"), new Object[0]);
										return false;
									}
								}
							}
						}
					}
					else
					{
						// For non-merging context
						
						if( iInks == null )
						{
							getJobInks();
						}
									
						if( iInks != null )
						{
							Hashtable currentinkhash;
										
							Iterator i = iInks.iterator(); 
										
							while( i.hasNext() == true)
							{
								currentinkhash = (Hashtable)i.next();
											
								// The non-merging inks use the same iInks cache and inkIsSelected
								// filter as the first ink pass.
								String pBookName =  (String) (currentinkhash.get("Type"));
										
								String pInkName = (String)(currentinkhash.get("Color"));
										
								if( inkIsSelected( currentinkhash ))
								{
									if( (pBookName == null) || (pBookName.isEmpty() == true) || 
									    (iCMSProxy.TIDB_InkExists(pBookName, pInkName) == false) )
									{
										Msg.error(null, Loc.translate("frpproof.general.unregisteredInks"), new Object[0]);
										return false;
									}
								}
                                // To stop user from using unreasonably new ink books in jobs.
								if( inkIsSelected( currentinkhash ))
								{
									if( iCMSProxy.GetCMSVersionForBook(pBookName).intValue()>=15000)
									{
	                                    Msg.error(null, Loc.translate("frpproof.general.inkBookVersionTooHigh"), new Object[0]);
	                                    return false;
									}
								}
							}
						}
					}
				}
				catch(Exception q5)
				{
				}
			} 
		}
	  }		  
	  return true;
	}//end of okToLaunch
	
	/**
	 * Queries the file server for "Inks" only when there is exactly one chain input. The result is
	 * stored only when it is a non-empty Vector, and errors are ignored. It always returns true,
	 * so callers test iInks instead of the return value.
	 */
	private Boolean		getJobInks()
	  {
	    BG_TFileInfo[] 	jobarray = getChainInputs();
	    
	    if(jobarray.length == 1)
	    {
	      Hashtable 	currentdocument;
	      
	      BG_TURL 		url = jobarray[0].GetURL();
	      
	      try
	      {
	        FS_TProxy 	fsp = GetProxyProvider().GetFileServerProxy();
	        
	        Hashtable 	query = new Hashtable(1);
	        
	        query.put("Inks", BG_TAnyNull.sInstance);
	        
	        Hashtable 	result =fsp.Query(url, query);
	      
	        
		    if ( result != null)
		    {
		      currentdocument=result;
		      Object temp =currentdocument.get("Inks");
		      if ( temp instanceof Vector )
		      {
		        Vector t=(Vector) temp;
		        if ( t.size() > 0)
		          iInks = t;
		      }
		    }
	      }
	      catch(Exception q)
	      {}
	    }
	    return true;
	  }
		/**
		 * An ink is left out when its Attribute is "Knife" and HideTechs is true, or "Background"
		 * and HideVarnish is true (any case). HideVarnish defaults to true when missing, so a
		 * Background ink with no option set counts as not selected. A missing Attribute throws
		 * NullPointerException, which the callers' try blocks catch.
		 */
		private Boolean		inkIsSelected( Hashtable<String, Object> pCurrentHash) 
		{
			boolean pIsSelected = true;
			
			boolean pShowTechLayers = false;
			boolean pShowVarnishLayer = true;

			String pLayerAttribute = (String) (pCurrentHash.get( "Attribute"));
			Object o = getOption( "HideVarnish");
			if ( o instanceof Boolean )
				pShowVarnishLayer = ( ( Boolean) o).booleanValue();
			o = getOption( "HideTechs");
			if ( o instanceof Boolean )
				pShowTechLayers = ( ( Boolean) o).booleanValue();

			if ( pLayerAttribute.equalsIgnoreCase( "Knife") && pShowTechLayers)
				pIsSelected = false;
			else if ( pLayerAttribute.equalsIgnoreCase( "Background") && pShowVarnishLayer)
				pIsSelected = false;

			return pIsSelected;
		}

	/**
	 * The load level becomes 0 when either pre-RIP option ResolveTransparency or ConvertStrokes is
	 * Boolean true, and -60 otherwise. For a merging device, the configured paper size is then
	 * stored. Last, OKtoLaunchEFISizes(false) runs without dialogs for its EFIResetJobMargins side
	 * effect, and its result is discarded.
	 */
	public void launch()
	{
        int transparencyOptionSet = 0;
        
        Object oResolveTransparency = getPreRipOption("ResolveTransparency");
        if ( (oResolveTransparency instanceof Boolean) && 
              ((Boolean)oResolveTransparency).booleanValue() )
        {
            transparencyOptionSet = 1;
        }
        Object oConvertStrokes = getPreRipOption("ConvertStrokes");
        if ( (oConvertStrokes instanceof Boolean) && 
              ((Boolean)oConvertStrokes).booleanValue() )
        {
            transparencyOptionSet = 1;
        }
        
        if ( transparencyOptionSet == 1 )
        {
            SetLoadLevel(0);  
        }
        else
        {
            SetLoadLevel(-60);            
        }
        
    	CFS_TProxy								CfgServer;
    	CfgServer =						        Finder.getConfigServer();
        // The flag is cleared first, so a failed or non-merging launch never leaves stale sizes
        // active for OKToLaunch.
        setDeviceSize = 						false;
            
    	try
        {
    		boolean bMerge = false;
    		bMerge = ((FRPProof_TFripInfo) TGFS_TFripInfo.getInstance(getDevice())).getMerging();
            if (bMerge)
            {
                String sConf = getOption("Conf").toString();
                String sDeviceName = getDevice();
            	String sKeyH="Devices/Instances/"+ 
            			    sDeviceName+"/Rip/Config/Config/" + 
            			    sConf +"/PaperHeight";
            	String sKeyW="Devices/Instances/"+ 
    						sDeviceName+"/Rip/Config/Config/" + 
    						sConf +"/PaperWidth";
            	// Both values come from the Conf configuration of this device. Width becomes
            	// DeviceHSize and height DeviceVSize, and both are kept in fields for the checks
            	// in OKToLaunch.
            	paperh=(BG_TUInt32)CfgServer.Get(sKeyH);
            	paperw=(BG_TUInt32)CfgServer.Get(sKeyW);
            	setOption("DeviceHSize", paperw);
            	setOption("DeviceVSize", paperh);
            	setDeviceSize = 					true;
            }
        }
    	catch (Exception q)
    	{
    			// On any failure the sizes become zero and the flag stays false, so OKToLaunch
    			// skips its device-size check.
    			Msg.error(null, Loc.translate("frpproof.general.cfs.nodata"), new Object[0]);
    			q.printStackTrace();
    			setDeviceSize = 						false;
    			paperh = new BG_TUInt32(0L);
    			paperw = new BG_TUInt32(0L);
    	}    
        
        OKtoLaunchEFISizes(false);
        
	}
}
