/*
 * Wraps one remote proof server, reached through a proxy on the AE server, and answers two kinds
 * of questions: live workflow settings fetched over the proxy, and a process-wide table of
 * measuring devices with the strips each can read. Each remote query is bracketed by XF_Init on
 * the uppercased host and by XF_End in a finally block, and a zero from XF_Init is reported as an
 * unreachable server. Workflows fetched by refreshWorkflow are cached in a map that the reference
 * getters read without going back to the server. The device table is static and is built by the
 * first constructor call. The first workflow refresh of each instance then adds the server's strip
 * files to those shared devices, so every instance and every static lookup sees them.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow;

import com.ralletor.bg.core.lotus.EFIConnect.javaproxy32.EFIConnect32_TProxy;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * A constructed instance has a proxy and a host that passed the version check, unless the host
 * string was empty, in which case the check is skipped.
 */
public class ProofServer32
extends ProofServerBase
{
	/**
	 * Workflows keyed by name. refreshWorkflow_internal and getProofWorkflow fill it, a failed
	 * refresh removes the entry, and the reference getters read it directly.
	 */
	private HashMap<String, ProofWorkflow> iProofWorkflows;
	/**
	 * Stored uppercased by the constructor and passed as the host argument of every proxy call.
	 */
	private String iProofServerHost;
	private String iAEServer;
	/**
	 * Created lazily by updateProxy and cleared whenever a new AE server is stored, so the next
	 * updateProxy connects again.
	 */
	private EFIConnect32_TProxy iEFIProxy;
	
	/*
	 * All information about available strips is hardcoded here
	 */
	private static Vector<MeasuringDevice>	sMeasuringDevices	= null;
	/**
	 * Stays null until the first successful refreshWorkflow on this instance. Once it is non-null,
	 * later refreshes stop scanning the server's strip files.
	 */
	Vector<Strip> iKnownProofServerStrips = null;
	
	/**
	 * Builds the static device table from scratch. The three strip objects are shared between
	 * devices. Devices created here without strips start empty until generateStripsAndDevices adds
	 * server strip files to them. The boolean passed to each device marks it as inline, which
	 * getECHHeader and measuringDeviceSupported test.
	 */
	private void initializeDevicesAndStrips()
	{
		// strips
		Strip eskoStandard = new Strip( sEskoStandard, sEskoStandardGUI );
		Strip eskoSolid = new Strip( sEskoSolid, sEskoSolidsGUI );
		Strip eskoEquinox = new Strip( sEskoEquinox, sEskoEquinoxGUI );
		
		// devices
		sMeasuringDevices = new Vector<MeasuringDevice>();
		
		MeasuringDevice device = new MeasuringDevice( sI1Pro2, "X-Rite i1Pro 2", false );
		device.addStrip( eskoStandard );
		device.addStrip( eskoSolid );
		sMeasuringDevices.add( device );
		
		device = new MeasuringDevice( sI1Pro, "X-Rite i1Pro", false );
		device.addStrip( eskoStandard );
		device.addStrip( eskoSolid );
		sMeasuringDevices.add( device );
		
		device = new MeasuringDevice( sIO, "X-Rite i1iO", false );
		device.addStrip( eskoStandard );
		device.addStrip( eskoSolid );
		device.addStrip( eskoEquinox );
		sMeasuringDevices.add( device );
		
		device = new MeasuringDevice( sSpectroProofer_ILS30, "Epson SpectroProofer (X-Rite ILS30)", true );
		device.addStrip( eskoStandard );
		device.addStrip( eskoSolid );
		device.addStrip( eskoEquinox );
		sMeasuringDevices.add( device );
		
		device = new MeasuringDevice( sSpectroProofer_ILS20, "Epson SpectroProofer (X-Rite ILS20)", true );
		device.addStrip( eskoStandard );
		device.addStrip( eskoSolid );
		device.addStrip( eskoEquinox );
		sMeasuringDevices.add( device );

		device = new MeasuringDevice( sHPZx100NonUV, "HP Designjet Zx100 non UV", true );
		sMeasuringDevices.add( device );
		
		device = new MeasuringDevice( sHPZx100, "HP Designjet Zx100", true );
		sMeasuringDevices.add( device );
		
		device = new MeasuringDevice( sIsisUV, "X-Rite i1iSis UV", false );
		sMeasuringDevices.add( device );
		
		device = new MeasuringDevice( sIsis, "X-Rite i1iSis", false );
		sMeasuringDevices.add( device );
		
		device = new MeasuringDevice( sSpectroScan, "X-Rite SpectroScan", false );
		device.addStrip( eskoStandard );
		device.addStrip( eskoSolid );
		sMeasuringDevices.add( device );
		
		device = new MeasuringDevice( sSpectroSwing, "Barbieri Spectro Swing", false );
		sMeasuringDevices.add( device );
		
		device = new MeasuringDevice( sSpectroLFPBasic, "Barbieri Spectro LFP Basic", false );
		sMeasuringDevices.add( device );
	}

	/**
	 * Returns the existing proxy or creates one for iAEServer. A creation failure is printed and
	 * replaced by an exception naming the AE server, so callers see only that message. The
	 * constructor calls this once. The query methods use the proxy field directly and assume it is
	 * set.
	 */
	private EFIConnect32_TProxy updateProxy() throws Exception{
		if(iEFIProxy == null){
			try
			{
				iEFIProxy = EFIConnect32_TProxy.getEFIConnectProxy( iAEServer );	
			} catch (Exception e)
			{
				e.printStackTrace();
				throw new Exception("Cannot get proxy to EFIConnect32 on AE " + iAEServer);
			}
		}
		return iEFIProxy;
	}
	
	/**
	 * Resets the fields, builds the device table only if no earlier construction has done so, then
	 * connects and checks the version. Any failure (no proxy, unreachable server, version
	 * mismatch) propagates, so no instance is returned.
	 */
	public ProofServer32( String proofServer , String aeServer, String minimumVersion) throws Exception{
		super();
		iProofWorkflows = new HashMap<String, ProofWorkflow>();
		iProofServerHost = null;
		iAEServer = null;
		iEFIProxy = null;
		iKnownProofServerStrips = null;
		
		// The table is static, so it is built once and shared by all instances rather than rebuilt
		// per instance. This check takes no lock.
		if(sMeasuringDevices == null)
			initializeDevicesAndStrips();
		
		// Uppercasing here gives every proxy call the same host spelling, whatever case the caller
		// used. A null proofServer throws NullPointerException here.
		this.iProofServerHost = proofServer.toUpperCase();
		// iAEServer was just set to null, so for any non-null argument this stores aeServer and
		// clears the proxy so that updateProxy creates a new one.
		if(this.iAEServer != aeServer){
			this.iAEServer = aeServer;
			iEFIProxy = null;
		}
		// The proxy must exist before initializeProofServer, which skips its check entirely when
		// the proxy is null.
		updateProxy();
		initializeProofServer(minimumVersion);
	}
	
	/**
	 * Fetches the names live on each call and caches nothing.
	 */
	public synchronized Vector<String> getWorkflowNames() throws Exception
	{
		Vector<String> theWorkflowNames = null;
		
		try
		{
			// XF_Init returning zero means the server could not be reached. The finally below
			// still calls XF_End in that case.
			if (iEFIProxy.XF_Init( iProofServerHost ).intValue() != 0)
			{		
				theWorkflowNames = iEFIProxy.getXFWorkflowNames( iProofServerHost );
			} else
			{
				throw new Exception("cannot contact proof server");
			}
		} catch (Exception e)
		{
			// The exception is rethrown unchanged, so callers see the proxy's own error, and
			// XF_End still runs in the finally.
			throw e;
		} finally
		{
			iEFIProxy.XF_End( iProofServerHost );
		}

		return theWorkflowNames;
	}
	
	
	public String getProofServer() {
		return iProofServerHost;
	}
	
	
	/**
	 * Returns the entry stored under ProofWorkflow.BOOKNAMES in the ink data the proxy returns for
	 * workflow wf, inside the usual XF_Init/XF_End bracket.
	 */
	public synchronized Vector<String> getProofWorkflowBookNames( String wf ) throws Exception
	{
		try
		{
			if (iEFIProxy.XF_Init( iProofServerHost ).intValue() != 0)
			{
				return iEFIProxy.getXFWorkflowInks( iProofServerHost, wf ).get( ProofWorkflow.BOOKNAMES );
			} else
			{
				throw new Exception("cannot contact proof server");
			}
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			iEFIProxy.XF_End( iProofServerHost );
		}
	}
	
	/**
	 * Cache-first lookup. A cached workflow is returned as is unless iForceRefresh is set;
	 * otherwise refreshWorkflow fetches it. Every exception is printed and turned into null, so
	 * null means either a failed fetch or a workflow whose type is not Normal. Example: the first
	 * call for "A" fetches and caches it, and a second call with false returns the same object
	 * with no server traffic.
	 */
	public ProofWorkflow getProofWorkflow( String theWorkflowName , boolean iForceRefresh ) 
	{
		try {
			ProofWorkflow iSelectedProofWorkflow = null;
			
			if(iProofWorkflows.containsKey(theWorkflowName))
				iSelectedProofWorkflow = iProofWorkflows.get(theWorkflowName);
			
			if(iSelectedProofWorkflow == null || iForceRefresh) 
				iSelectedProofWorkflow = refreshWorkflow(theWorkflowName);
			
			// A null result, such as for a non-Normal workflow, is not stored, and any earlier
			// entry for that name stays in the map.
			if(iSelectedProofWorkflow != null)
				iProofWorkflows.put( theWorkflowName, iSelectedProofWorkflow);
		
			return iSelectedProofWorkflow;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads only the cache, so it returns null for a workflow never fetched through
	 * getProofWorkflow or refreshWorkflow. A V2 strip name gives the V2 reference names, a V3
	 * strip name gives the V3 names, and any other strip gives null.
	 */
	public Vector<String> getFograReferences(final String workflowName, final String stripName )
	{
		Vector<String> refsNames = null;
		final ProofWorkflow workflow = iProofWorkflows.get( workflowName );
		if( workflow != null )
		{
			if( isFograV2Strip( stripName ) )
				refsNames = workflow.getFograV2ReferenceNames();
			else if( isFograV3Strip( stripName ) )
				refsNames = workflow.getFograV3ReferenceNames();
		}
		return refsNames;
	}
	
	/**
	 * Union of V2 reference names over all cached workflows, in first-seen order, with duplicates
	 * dropped by contains. Workflows without V2 data are skipped, and an empty cache gives an
	 * empty vector.
	 */
	public Vector<String> getAllFograV2References()
	{
		Vector<String> refsNames = new Vector<String>();
		
		for( ProofWorkflow workflow : iProofWorkflows.values() )
		{
			Vector<String> newRefNames = workflow.getFograV2ReferenceNames();
			if( newRefNames != null )
			{
				for( String refName : newRefNames )
				{
					if( !refsNames.contains(refName) )
						refsNames.add( refName );
				}
			}
		}

		return refsNames;
	}
	
	
	/**
	 * Same as getAllFograV2References, but over the V3 reference names.
	 */
	public Vector<String> getAllFograV3References()
	{
		Vector<String> refsNames = new Vector<String>();
		
		for( ProofWorkflow workflow : iProofWorkflows.values() )
		{
			Vector<String> newRefNames = workflow.getFograV3ReferenceNames();
			if( newRefNames != null )
			{
				for( String refName : newRefNames )
				{
					if( !refsNames.contains(refName) )
						refsNames.add( refName );
				}
			}
		}

		return refsNames;
	}
	
	/**
	 * Merges the names for one cached workflow: V2 names first, then each V3 name not already
	 * present. With no V2 list the V3 list is returned as is. The result is null when the workflow
	 * is not cached or has neither list.
	 */
	public Vector<String> getAllFograReferences( final String workflowName )
	{
		Vector<String> refsNames = null;
		final ProofWorkflow workflow = iProofWorkflows.get( workflowName );
		if( workflow != null )
		{
			// The V3 names are appended directly to the vector obtained here, not to a new vector.
			refsNames = workflow.getFograV2ReferenceNames();
			if( refsNames != null )
			{
				Vector<String> fograV3Refs = workflow.getFograV3ReferenceNames();
				if( fograV3Refs != null )
				{
					for( String ref : fograV3Refs )
					{
						if( !refsNames.contains( ref ) )
							refsNames.add( ref );
					}
				}
			}
			else
				refsNames = workflow.getFograV3ReferenceNames();
		}
		
		return refsNames;
	}
	
	/**
	 * Union of V2 and V3 names over all cached workflows. For each workflow the V2 names come
	 * before the V3 names, and a name already seen in any workflow is not repeated. Example:
	 * workflow A with V2 [x] and V3 [y], then B with V2 [y, z], gives [x, y, z].
	 */
	public Vector<String> getAllFograReferences()
	{
		Vector<String> refNames = new Vector<String>();
		
		for( ProofWorkflow workflow : iProofWorkflows.values() )
		{
			Vector<String> newRefNames = workflow.getFograV2ReferenceNames();
			if( newRefNames != null )
			{
				for( String refName : newRefNames )
				{
					if( !refNames.contains(refName) )
						refNames.add( refName );
				}
			}
			
			newRefNames = workflow.getFograV3ReferenceNames();
			if( newRefNames != null )
			{
				for( String refName : newRefNames )
				{
					if( !refNames.contains(refName) )
						refNames.add( refName );
				}
			}
		}

		return refNames;
	}
	
	
	/**
	 * The localPath argument is only tested for the strip kind, which selects the workflow's V2 or
	 * V3 reference files. The first file whose file part equals refName, ignoring case, is
	 * returned. A strip of neither kind searches an empty list and gives null. If getProofWorkflow
	 * returns null, the dereference throws and the catch returns null.
	 */
	public BG_TURL getLocalReferenceFile( final String workflowName , final String localPath , final String refName )
	{
		BG_TURL ref = null;
		try
		{
			ProofWorkflow proof = getProofWorkflow(workflowName, false);
			Vector<BG_TURL> refsFiles = new Vector<BG_TURL>();
			
			if( isFograStrip( localPath ) )
			{
				if( isFograV2Strip( localPath ) )
					refsFiles = proof.getFograV2References();
				else if( isFograV3Strip(localPath) )
					refsFiles = proof.getFograV3References();
			}
			
			for( BG_TURL reference : refsFiles )
			{
				if( reference.FilePart().equalsIgnoreCase(refName) )
				{
					ref = reference;
					break;
				}
			}
		}
		catch( Exception e )
		{
			ref = null;
		}
		return ref;
	}
	
	
	/*-************************************************************************************************************/
	/*-**************************************** Measuring devices & strips *****************************************/
	/*-************************************************************************************************************/
	
	public static Vector<String> getStrips( String deviceName )
	{
		// Strip names of the first device whose name equals deviceName exactly; an unknown device
		// gives an empty vector. Like every static lookup here, it iterates sMeasuringDevices,
		// which is null until the first instance has been constructed.
		Vector<String> strips = new Vector<String>();
		for( MeasuringDevice device : sMeasuringDevices )
		{
			if( device.getName().equals(deviceName) )
			{
				strips = device.getStrips();
				break;
			}
		}
		return strips;
	}
	
	/**
	 * Display names for the same device, in the same order as getStrips, so index i of both
	 * results refers to the same strip.
	 */
	public static String[] getLocalizedStrips( String deviceName )
	{
		String[] strips = new String[0];
		for( MeasuringDevice device : sMeasuringDevices )
		{
			if( device.getName().equals(deviceName) )
			{
				strips = device.getLocalizedStrips();
				break;
			}
		}
		return strips;
	}
	
	/**
	 * Collects each distinct strip name across all devices, with a parallel array of display
	 * names. Both device getters walk the same strip list, so deviceGUIs[i] belongs to
	 * deviceStrips.get(i). When two devices carry the same strip name, the earlier device's
	 * display name is kept. The result keys come from ProofWorkflowManager.
	 */
	public static Hashtable<String, Object> getAllStrips()
	{
		Vector<String> strips = new Vector<String>();
		Vector<String> guiNames = new Vector<String>();
		for( MeasuringDevice device : sMeasuringDevices )
		{
			Vector<String> deviceStrips = device.getStrips();
			String[] deviceGUIs = device.getLocalizedStrips();
			for( int i = 0; i < deviceStrips.size(); i++ )
			{
				String strip = deviceStrips.get( i );
				if( !strips.contains( strip ) )
				{
					strips.add( strip );
					guiNames.add(deviceGUIs[i]);
				}
			}
		}
		
		Hashtable<String, Object> stripData = new Hashtable<String, Object>();
		stripData.put( ProofWorkflowManager.sStripTypes, strips );
		stripData.put( ProofWorkflowManager.sLocalizedStripTypes, guiNames.toArray( new String[guiNames.size()] ) );
		
		return stripData;
	}
	
	/**
	 * All devices, with both filters allowed.
	 */
	public static Vector<String> getMeasuringDevices()
	{
		return getMeasuringDevices( true, true );
	}
	
	/**
	 * Device names that pass measuringDeviceSupported, in table order.
	 */
	public static Vector<String> getMeasuringDevices(boolean allowInline, boolean allowMPO )
	{
		Vector<String> measuringDevicesForUse = new Vector<String>();
		for( MeasuringDevice device : sMeasuringDevices )
		{
			if( measuringDeviceSupported( device, allowInline, allowMPO ) )
			{
				measuringDevicesForUse.add( device.getName() );
			}
		}
		return measuringDevicesForUse;
	}
	
	
	/**
	 * An instance method, unlike the name variant, but it reads the same static table.
	 */
	public String[] getLocalizedMeasuringDevices()
	{
		return getLocalizedMeasuringDevices( true, true );
	}
	
	
	/**
	 * Display-name counterpart of getMeasuringDevices, with the same filter and order, so index i
	 * of both results names the same device.
	 */
	public String[] getLocalizedMeasuringDevices(boolean allowInline, boolean allowMPO )
	{
		Vector<String> measuringDevicesForUse = new Vector<String>();
		for( MeasuringDevice device : sMeasuringDevices )
		{
			if( measuringDeviceSupported( device, allowInline, allowMPO ) )
			{
				measuringDevicesForUse.add( device.getLocalizedName() );
			}
		}
		return measuringDevicesForUse.toArray( new String[measuringDevicesForUse.size()] );
	}
	
	
	/**
	 * Non-inline devices always pass. Inline devices need allowInline, and with allowMPO false the
	 * device whose name equals the constant tested below is also excluded. Example: allowInline
	 * true with allowMPO false keeps every device except that one. allowInline false drops every
	 * inline device whatever allowMPO is.
	 */
	protected static boolean measuringDeviceSupported( MeasuringDevice device, boolean allowInline, boolean allowMPO )
	{
		boolean supported = false;
		if( device.isInlineDevice() )
		{
			if( allowInline )
			{
				if( allowMPO )
					supported = true;
				else if( !device.getName().equals( sSpectroProofer_ILS20 ) )
					supported = true;
			}
		}
		else
			supported = true;
		
		return supported;
	} 
	
	
	/**
	 * Server path of the strip on the named device. Only strips added by generateStripsAndDevices
	 * carry one; the strips from initializeDevicesAndStrips have none. An unknown device or strip
	 * gives null, and strip names must match exactly.
	 */
	public static String getLocalFile( String deviceName, String strip )
	{
		String localFile = null;
		for( MeasuringDevice device : sMeasuringDevices )
		{
			if( device.getName().equals(deviceName) )
			{
				localFile = device.getLocalPath( strip );
				break;
			}
		}
		return localFile;
	}
	
	
	/**
	 * Unlike the other lookups, the strip name is compared ignoring case and neither loop stops
	 * early, so if several strips match, the last one's display name wins. Null when nothing
	 * matches.
	 */
	public static String getGUINameOfStrip( String deviceName, String strip )
	{
		String guiName = null;
		for( MeasuringDevice device : sMeasuringDevices )
		{
			if( device.getName().equals(deviceName) )
			{
				Vector<String> strips = device.getStrips();
				for( int i = 0; i < strips.size(); i++ )
				{
					String deviceStrip = strips.get( i );
					if( deviceStrip.equalsIgnoreCase( strip ) )
					{
						String[] guiNames = device.getLocalizedStrips();
						guiName = guiNames[ i ];
					}
				}
			}
		}
		return guiName;
	}
	
	
	/**
	 * False both for unknown device names and for devices that are not inline.
	 */
	public static boolean isInlineDevice( String deviceName )
	{
		boolean isInline = false;
		for( MeasuringDevice device : sMeasuringDevices )
		{
			if( device.getName().equals(deviceName) )
			{
				isInline = device.isInlineDevice();
				break;
			}
		}
		return isInline;
	}
	
	/**
	 * Builds a header string only for inline devices. Other devices, strips without patch info and
	 * strip names not listed below give null. Counts from the stored strip are filled in for some
	 * strips, while the other listed strips use fixed numbers. Example: a strip passing the first
	 * test in the second device branch, stored with 20 columns and 2 rows, gives "ECH 1520 300 20
	 * 2 700 1200 4".
	 */
	public static String getECHHeader( String deviceName, String strip )
	{
		String echHeader = null;
		for( MeasuringDevice device : sMeasuringDevices )
		{
			if( device.getName().equals(deviceName) )
			{
				if( device.isInlineDevice() )
				{
					Hashtable<String, Integer> stripInfo = device.getPatchesInfo( strip );
					if( stripInfo != null )
					{
						// All three keys are present because getPatchesInfo puts every one of them
						// whenever it returns a table.
						int columns = stripInfo.get( sStripPatchesColumns );
						int totalPatches = stripInfo.get( sStripPatchesNumber );
						int lines = stripInfo.get( sStripPatchesRows );
						
						if( deviceName.equals( sSpectroProofer_ILS20 ) )
						{
							// The tests run in order and use contains, so a longer name must come
							// before any shorter name it contains, as the US chart does before the
							// plain chart name. Otherwise the US strip would get the one-row
							// header.
							if( isEskoStrip( strip ) )
							{
								echHeader = "ECH 1520 300 " + columns + " " + lines + " 700 1500 4";
							}
							else if( strip.contains( "efi color verifier chart us" ) )
							{
								echHeader = "ECH 1520 300 16 2 700 1500 4";
							}
							else if( strip.contains( "efi color verifier chart" ) )
							{
								echHeader = "ECH 1520 300 15 1 700 1500 4";
							}
							else if( strip.contains( "idealliance iso 12647-7 2009" ) )
							{
								echHeader = "ECH 1520 1050 27 2 700 1500 4";
							}
							else if( strip.contains( "idealliance iso 12647-7 control wedge 2013" ) )
							{
								echHeader = "ECH 1520 300 28 3 700 1500 4";
							}
							else if( strip.contains( "ugra fogra-mediawedge v2.2" ) )
							{
								echHeader = "ECH 1520 800 23 2 700 1500 4";
							}
							else if( strip.contains("ugra fogra-mediawedge v3.0") )
							{
								echHeader = "ECH 1520 800 24 3 700 1500 4";
							}
							else if( strip.contains("3dapv3 cmyk wedge") )
							{
								echHeader = "ECH 1520 300 " + columns + " " + lines + " 700 1500 4";
							}
							else if( strip.contains("japan color") )
							{
								echHeader = "ECH 1520 1050 27 2 700 1500 4";
							}
						}
						else if( deviceName.equals( sSpectroProofer_ILS30 ) )
						{
							// Here too, the two-rows 2013 wedge name is tested before the plain
							// 2013 wedge name that it contains.
							if( isEskoStrip( strip ) )
							{
								echHeader = "ECH 1520 300 " + columns + " " + lines + " 700 1200 4";
							}
							else if( strip.contains( "fogra mediawedge v3.0 xe" ) )
							{
								echHeader = "ECH 1520 990 " + columns + " " + lines + " 700 1200 4";
							}
							else if( strip.contains( "idealliance iso 12647-7 control wedge 2013 (epson ils30ep 2rows)" ) )
							{
								echHeader = "ECH 1520 1250 42 2 700 1200 4";
							}
							else if( strip.contains( "idealliance iso 12647-7 control wedge 2013" ) )
							{
								echHeader = "ECH 1520 2030 28 3 700 1200 4";
							}
							else if( strip.contains( "japancolor 54controlstrip_epson_ils30ep_1line" ) )
							{
								echHeader = "ECH 1520 1430 54 1 700 1200 4";
							}
							else if( strip.contains( "japancolor 54controlstrip_epson_ils30ep_2lines" ) )
							{
								echHeader = "ECH 1520 1450 27 2 700 1200 4";
							}
						}
						else if( deviceName.equals( sHPZx100 ) || deviceName.equals(sHPZx100NonUV) )
						{
							// Example: a strip failing the first test, with 54 patches and 18
							// columns, gives "ECH 0 0 18 54". In this short form the last field is
							// the total patch count, not the rows.
							if( isEskoStrip( strip ) )
								echHeader = "ECH 1520 300 " + columns + " " + lines + " 700 1500 4";
							else
								echHeader = "ECH 0 0 " + columns + " " + totalPatches;
						}
					}
				}
				// The first device with a matching name ends the search, even when no header was
				// built.
				break;
			}
		}
		
		return echHeader;
	}
	
	/**
	 * An unknown device gives an empty table, but a known device without the strip gives null, so
	 * callers must handle both.
	 */
	public static Hashtable<String, Integer> getStripPatchesInfo( String deviceName, String strip )
	{
		Hashtable<String, Integer> theInfo = new Hashtable<String, Integer>();
		for( MeasuringDevice device : sMeasuringDevices )
		{
			if( device.getName().equals(deviceName) )
			{
				theInfo = device.getPatchesInfo( strip );
				break;
			}
		}
		return theInfo;
	}
	
	/*-************************************************************************************************************/
	/*-************************************************************************************************************/
	/*-************************************************************************************************************/
	
	public synchronized ProofWorkflow refreshWorkflow( String workflowName ) throws Exception
	{
		// Fetches one workflow inside an XF_Init/XF_End bracket; refreshWorkflow_internal also
		// stores it in the cache. On the first successful call per instance, the strip files the
		// server lists for this workflow are scanned into the shared devices.
		ProofWorkflow theWf = null;
		try
		{
			if (iEFIProxy.XF_Init( iProofServerHost ).intValue() != 0)
			{
				theWf = refreshWorkflow_internal( workflowName );
				
				if( iKnownProofServerStrips == null )
				{
					// initialize known strips and devices
					Vector<String> strips = iEFIProxy.getXFStrips( iProofServerHost, workflowName );
					// On an empty list remove(0) throws. The workflow is already cached by then,
					// and iKnownProofServerStrips stays null, so a later refresh tries the scan
					// again.
					strips.remove( 0 ); // skip the first entry
					generateStripsAndDevices( strips );
				}
			} else
			{
				throw new Exception("cannot contact proof server for workflow refresh");
			}
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			iEFIProxy.XF_End( iProofServerHost );
		}
		return theWf;
	}
	
	public synchronized ProofWorkflow.WorkflowType getWorkflowType( String theWorkflowName )
			throws Exception
	{
		// The server's integer is used as an index into WorkflowType.values(), so any value
		// outside the enum's range throws ArrayIndexOutOfBoundsException.
		try
		{
			if (iEFIProxy.XF_Init( iProofServerHost ).intValue() != 0)
			{
				int theProof = iEFIProxy.getXFWorkflowType( iProofServerHost, theWorkflowName );
				return ProofWorkflow.WorkflowType.values()[theProof];
			} 
			else
			{
				throw new Exception("cannot contact proof server");
			}
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			iEFIProxy.XF_End( iProofServerHost );
		}
	}
	
	/**
	 * Reads every setting of one workflow into a new ProofWorkflow and caches it. It is called
	 * only from refreshWorkflow, which has already opened the session with XF_Init. Any exception
	 * removes the name from the cache and propagates, so a failed refresh leaves no older entry
	 * behind. Non-Normal workflows return null before anything is cached or removed.
	 */
	private synchronized ProofWorkflow refreshWorkflow_internal( String theWorkflowName ) throws Exception
	{
		try
		{
			Integer id = iEFIProxy.getXFWorkflowID( iProofServerHost, theWorkflowName );
			// A negative ID goes to the catch below, which removes the name from the cache.
			if (id.intValue() < 0)
			{
				throw new Exception("cannot get workfow ID, removing from the list");
			}
			int theProof = iEFIProxy.getXFWorkflowType( iProofServerHost, theWorkflowName );
			ProofWorkflow.WorkflowType theType = ProofWorkflow.WorkflowType.values()[theProof];
			ProofWorkflow theWorkflow =  new ProofWorkflow( theWorkflowName, theType, false );
		
			// The object built above is discarded for non-Normal types.
			if(theType != ProofWorkflow.WorkflowType.Normal)
				return null;
			
			Hashtable<String,Object> theMediaSet = iEFIProxy.getXFWorkflowMediaSet( iProofServerHost, theWorkflowName );
			// The casts require the proxy to return Integer values under "Width" and "Height"; any
			// other type throws ClassCastException and fails the refresh.
			theWorkflow.setMediaSizes( (Integer) (theMediaSet.get( "Width" )), (Integer) (theMediaSet.get( "Height" )) );
	
			theWorkflow.setProfile( iEFIProxy.getXFWorkflowProfile( iProofServerHost, theWorkflowName ) );
	
			String aReculation = iEFIProxy.getXFWorkflowRefinement( iProofServerHost, theWorkflowName );
			// The value is stored only when CMSUtils.isEmptyRecalibration returns false for it.
			if( !CMSUtils.isEmptyRecalibration(aReculation) )
				theWorkflow.setRecalibration( aReculation );
	
			// Ink data is optional: a failure here leaves the inks unset rather than failing the
			// refresh.
			try
			{
				theWorkflow.setSupportedInks( iEFIProxy.getXFWorkflowInks( iProofServerHost, theWorkflowName ) );
			} catch (Exception e)
			{
				// ignored
			}

			// The options are read by position: 1 copies, 4 reading, 6 mirror, 7 rotation, 8 and 9
			// vertical and horizontal scale, 10 and 11 scale flags. A vector with fewer than 12
			// entries throws and fails the refresh.
			Vector<String> theOptions = iEFIProxy.getXFOptions( iProofServerHost, theWorkflowName );
			theWorkflow.setCopies( theOptions.get( 1 ) );
			// Only the exact string "1" counts as on; anything else is stored as "false".
			if( theOptions.get( 4 ).equals("1") )
				theWorkflow.setReading( "true" );
			else
				theWorkflow.setReading( "false" );
			if( theOptions.get( 6 ).equals("1") )
				theWorkflow.setMirror( "true" );
			else
				theWorkflow.setMirror( "false" );
			String r = theOptions.get( 7 );
			// The long label is shortened to "minimal", and any other label is stored unchanged.
			if( r.equalsIgnoreCase( "minimal media consumption" ) )
				theWorkflow.setRotate( "minimal" );
			else
				theWorkflow.setRotate( r );
			
			// Flag 11 set means fit to size, with no percentages. Otherwise, scales of 0 and 0
			// mean fit to width. With flag 10 set, 100 and 100 means no scaling and any other pair
			// means by percent, and both keep the values. With flag 10 unset the values are
			// dropped and no scaling applies. Example: flag 11 "0", scales 50 and 100, flag 10 "1"
			// gives ByPercent with 50 and 100.
			if ( theOptions.get( 11 ).equals("1") ) 
			{
				theWorkflow.setScaleType( ProofWorkflow.ScaleType.FitSize );
				theWorkflow.setVScale( null );
				theWorkflow.setHScale( null );
			}
			else
			{
				double vScale = getScale( theOptions.get( 8 ) );
				double hScale = getScale( theOptions.get( 9 ) );
	
				if ((vScale == 0) && (hScale == 0))
				{
					theWorkflow.setScaleType( ProofWorkflow.ScaleType.FitWidth );
					theWorkflow.setVScale( null );
					theWorkflow.setHScale( null );
				} else
				{
					if (theOptions.get( 10 ).equals("1"))
					{
						if ((vScale == 100) && (hScale == 100))
							theWorkflow.setScaleType( ProofWorkflow.ScaleType.Not );
						else
							theWorkflow.setScaleType( ProofWorkflow.ScaleType.ByPercent );
						theWorkflow.setVScale( vScale );
						theWorkflow.setHScale( hScale );
					} else
					{
						theWorkflow.setScaleType( ProofWorkflow.ScaleType.Not );
						theWorkflow.setVScale( null );
						theWorkflow.setHScale( null );
					}
				}
			}
			
			Hashtable<String, Object> table = iEFIProxy.getXFWorkflowAttributes( iProofServerHost, theWorkflowName );
			
			// A missing "Resolution" key throws NullPointerException from toString, and a
			// non-numeric value throws NumberFormatException; either fails the refresh. Zero or
			// negative values are parsed but not stored.
			String resolution = table.get( "Resolution" ).toString();
			if( !StringUtils.isEmpty( resolution ) )
			{
				Double res = Double.parseDouble( resolution );
				if( res > 0 )
					theWorkflow.setResolution( res );
			}
			
			try
			{
				// Six numbers are read in the order of the variables below. Any missing entry or
				// parse error becomes one generic margins exception, which fails the whole refresh
				// through the outer catch.
				Vector<String> margins = iEFIProxy.getXFWorkflowMargins( iProofServerHost, theWorkflowName );
				if( margins == null || margins.size() < 6 )
					throw new Exception();
				
				Double leftSide = Double.parseDouble( margins.get( 0 ) );
				Double rightSide = Double.parseDouble( margins.get( 1 ) );
				Double upSide = Double.parseDouble( margins.get( 2 ) );
				Double downSide = Double.parseDouble( margins.get( 3 ) );
				Double extraLeftSide = Double.parseDouble( margins.get( 4 ) );
				Double extraRightSide= Double.parseDouble( margins.get( 5 ) );
				
				theWorkflow.setMargins( new ProofWorkflow.Margins( leftSide, rightSide, upSide, downSide, extraLeftSide, extraRightSide ) );
			}
			catch( Exception e )
			{
				throw new Exception("cannot get proof workflow margins");
			}
	
			// Reference lists for V2 and V3. A null or empty list leaves that set of references
			// unset.
			Vector<String> fness = 	iEFIProxy.getXFCharacterizationData( iProofServerHost, theWorkflowName, sFograV22 );
			if( fness != null && fness.size() > 0 )
			{
				fness.remove( 0 ); // skip the first entry
				theWorkflow.setFograV2References( (convertToFilePaths( fness )) );
			}
			fness = 	iEFIProxy.getXFCharacterizationData( iProofServerHost, theWorkflowName, sFograV30 );
			if( fness != null && fness.size() > 0 )
			{
				fness.remove( 0 ); // skip the first entry
				theWorkflow.setFograV3References( (convertToFilePaths( fness )) );
			}
	
			// Each of these server flags counts as true only when the integer is exactly 1.
			if( iEFIProxy.getXFWorkflowNesting( iProofServerHost, theWorkflowName ) == 1 )
				theWorkflow.setNestingWorkflow( true );
			else
				theWorkflow.setNestingWorkflow( false );
			
			if( iEFIProxy.getWhiteInkSupportAvailable( iProofServerHost, theWorkflowName ) == 1 )
				theWorkflow.setWhiteInkSupportAvailable( true );
			else
				theWorkflow.setWhiteInkSupportAvailable( false );
			
			if( iEFIProxy.getMetallicInkSupportAvailable( iProofServerHost, theWorkflowName ) == 1 )
				theWorkflow.setMetallicInkSupportAvailable( true );
			else
				theWorkflow.setMetallicInkSupportAvailable( false );
	
			// Each ink slot is queried separately: two white, three clear and one metallic.
			theWorkflow.setExtraWhiteEnabled( iEFIProxy.getWhite_InkUsed( iProofServerHost, theWorkflowName ) == 1, iEFIProxy.getWhite_Ink2Used( iProofServerHost, theWorkflowName ) == 1 );
	
			theWorkflow.setExtraClearEnabled( iEFIProxy.getClear_InkUsed( iProofServerHost, theWorkflowName ) == 1, iEFIProxy.getClear_Ink2Used( iProofServerHost, theWorkflowName ) == 1, iEFIProxy.getClear_Ink3Used( iProofServerHost, theWorkflowName ) == 1 );
	
			theWorkflow.setMetallicEnabled( iEFIProxy.getMetallic_InkUsed( iProofServerHost, theWorkflowName ) == 1 );

			// The proofer name for the workflow is used to fetch its output device attributes,
			// which decide setSupportForOldInlineDevices.
			String proofer = iEFIProxy.getXFWorkflowProoferName( iProofServerHost, theWorkflowName );
			
			theWorkflow.setSupportForOldInlineDevices( deviceSupportsOldInlineDevices( iEFIProxy.getXFOutputDeviceAttributes( iProofServerHost, proofer ) ) );

			// Every workflow built here gets prooferID -1.
			theWorkflow.setProoferID( -1 );
			// getProofWorkflow later stores the same object under the same key again.
			iProofWorkflows.put( theWorkflowName, theWorkflow );
			return theWorkflow;
		} catch (Exception e)
		{
			// Removing the entry keeps a workflow the server could not describe out of the cache;
			// the exception then propagates to refreshWorkflow.
			iProofWorkflows.remove( theWorkflowName );
			throw e;
		}
	}
	
	
	/**
	 * A live query that caches nothing and updates no cached workflow. It is true only when the
	 * server answers exactly 1.
	 */
	public synchronized boolean getWorkflowWhiteInkSupportAvailable( String theWFName )
	throws Exception
	{
		boolean theRes;
		try
		{
			if (iEFIProxy.XF_Init( iProofServerHost ).intValue() != 0)
				theRes = (iEFIProxy.getWhiteInkSupportAvailable( iProofServerHost, theWFName ).intValue() == 1); 
			else
			{
				throw new Exception("cannot contact proof server");
			}
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			iEFIProxy.XF_End( iProofServerHost );
		}

		return theRes;
	}
	
	
	/**
	 * The version check the constructor runs. It does nothing when the host is empty or there is
	 * no proxy. The server info must contain expectedVersion, ignoring case. If it does not, the
	 * message depends on whether the info contains the vendor literal, which separates a wrong
	 * version from a different kind of server.
	 */
	private void initializeProofServer(String expectedVersion) throws Exception{
		if((!StringUtils.isEmpty(iProofServerHost)) && iEFIProxy != null){
			try
			{
				if (iEFIProxy.XF_Init( iProofServerHost ).intValue() != 0)
				{
					String basicInfo = iEFIProxy.getEskoVersion( iProofServerHost );
					
					if(!StringUtils.containsIgnoreCase( basicInfo, expectedVersion )){
						if(StringUtils.containsIgnoreCase( basicInfo, "Esko" )){
							throw new Exception("proof server has wrong version");
						}else{
							throw new Exception("proof server is not an Esko Server");
						}
					}
				}else{
					throw new Exception("cannot contact proof server");
				}
			}catch(Exception e){
				throw e;
			}finally
			{
				iEFIProxy.XF_End( iProofServerHost );
			}
		}
		
	}
	
	
	/**
	 * Rebuilds the table of known strip layouts. It then matches each server strip file to a
	 * device and to a known strip by substring, and adds a copy carrying the server path to that
	 * shared static device. The arguments of each known strip are name, display name, patches,
	 * rows, columns; for example, the first entry has 32 patches in 2 rows of 16 columns.
	 */
	private void generateStripsAndDevices( Vector<String> strips ) throws BG_EHRSyntaxError
	{
		// first, create known strips
		iKnownProofServerStrips = new Vector<Strip>();
		// Matching takes the first known name contained in the file name, so specific names come
		// before the general names they contain. The two device-specific 2009 entries precede the
		// plain 2009 entry, and the three device-specific 2013 wedges precede the plain wedge.
		iKnownProofServerStrips.addElement(new Strip("efi color verifier chart us",							"EFI Color Verifier Chart US",			32,  2, 16));
		iKnownProofServerStrips.addElement(new Strip("efi color verifier chart", 							"EFI Color Verifier Chart", 			15,  1, 15));
		iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 2009 hp_zx100", 				"IDEAlliance ISO 12647-7 2009 (3 lines)", 54, 3, 18 ));
		iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 2009 spectrolfp basic", 		"IDEAlliance ISO 12647-7 2009 (3 lines)", 54, 3, 18 ));
		iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 2009", 				 			"IDEAlliance ISO 12647-7 2009 (2 lines)", 54, 2, 27 ));
		iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 control wedge 2013 (hp zx100)", 	"IDEAlliance ISO 12647-7 Control Wedge 2013 (6 lines)", 84, 6, 14 ));
		iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 control wedge 2013 (spectroswing)", "IDEAlliance ISO 12647-7 Control Wedge 2013 (4 lines)", 84, 4, 21 ));
		iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 control wedge 2013 (epson ils30ep 2rows)", "IDEAlliance ISO 12647-7 Control Wedge 2013 (2 lines)", 84, 2, 42 ));
		iKnownProofServerStrips.addElement(new Strip("idealliance iso 12647-7 control wedge 2013", 				"IDEAlliance ISO 12647-7 Control Wedge 2013 (3 lines)", 84, 3, 28 ));
		iKnownProofServerStrips.addElement(new Strip("fogra mediawedge v3.0 xe 1z",				 			"Fogra MediaWedge V3.0 XE 1Z", 			72,  1, 72 ));
		iKnownProofServerStrips.addElement(new Strip("fogra mediawedge v3.0 xe 2z",				 			"Fogra MediaWedge V3.0 XE 2Z", 			72,  2, 36 ));
		iKnownProofServerStrips.addElement(new Strip("fogra mediawedge v3.0 xe 3z",				 			"Fogra MediaWedge V3.0 XE 3Z", 			72,  3, 24 ));
		iKnownProofServerStrips.addElement(new Strip("japan color",						 					"Japan Color",							54,  2, 27 ));
		iKnownProofServerStrips.addElement(new Strip("japancolor 54controlstrip_epson_ils30ep_1line", 		"Japan Color 54 (1 line)",				54,  1, 54 ));
		iKnownProofServerStrips.addElement(new Strip("japancolor 54controlstrip_epson_ils30ep_2lines", 		"Japan Color 54 (2 lines)",				54,  2, 27 ));
		iKnownProofServerStrips.addElement(new Strip("ugra fogra-mediawedge v2.2",				 			"Ugra Fogra-MediaWedge V2.2",			46,  2, 23 ));
		iKnownProofServerStrips.addElement(new Strip("ugra fogra-mediawedge v3.0",							"Ugra Fogra-MediaWedge V3.0",			72,	 3,	24 ));
		iKnownProofServerStrips.addElement(new Strip("3dapv3 cmyk wedge", "3DAPv3 CMYK Wedge", 15,  1, 15));
        
        String aStripName;
        // strip file names are matched in lower case
        String lowStripName;
        BG_TURL aTurl;
        
        for ( String proofServerStrip : strips )
        {
        	// Any exception from parsing a path ends the loop, so later paths are not added.
        	aTurl = BG_TURL.FromString2( proofServerStrip );
        	aStripName = aTurl.FilePart();
        	lowStripName = aStripName.toLowerCase();
        	// File names containing this literal are skipped; strips of that kind come only from
        	// initializeDevicesAndStrips.
        	if(!lowStripName.contains("esko")){
				
				for( MeasuringDevice device : sMeasuringDevices )
				{
					// A device matches when its name occurs in the lowercase file name; files
					// containing the second literal also match the device named by the constant
					// compared there. Only the first matching device is used, because the outer
					// break runs even when no known strip matched.
					if( lowStripName.contains( device.getName() ) ||
						(lowStripName.contains( "hp_zx100" ) && device.getName().equals( sHPZx100 )) )
					{
						for( Strip storedStrip : iKnownProofServerStrips )
						{
							if( lowStripName.contains( storedStrip.getName() ) )
							{
								String localPath = proofServerStrip;
								String realName = storedStrip.getName();
								// Both 2009 three-line entries share this display name and are
								// stored under one lowercase name, so they count as the same
								// strip. Example: a file matching either one is added with 54
								// patches, 3 rows and 18 columns.
								if( storedStrip.getLocalizedName().equals( "IDEAlliance ISO 12647-7 2009 (3 lines)" ) )
								{
									realName = "idealliance iso 12647-7 2009 (3 lines)";
								}
								
								// addStrip ignores a strip whose name and display name equal one
								// already on the device, so when a second file maps to the same
								// strip, the first path is kept.
								device.addStrip( new Strip( realName, storedStrip.getLocalizedName(), 
										storedStrip.getNumberOfPatches(), storedStrip.getNumberOfRows(), 
										storedStrip.getNumberOfColumns(), localPath ) );
								break;
							}
						}
						break;
					}
				}
        	}
		}
	}
	
	/*-************************************************************************************************************/
	/*-**************************************************** Classes ************************************************/
	/*-************************************************************************************************************/
	
	protected class MeasuringDevice
	{
		private String iDeviceName;
		private String iLocalizedDeviceName;
		private boolean iInlineDevice;
		
		/**
		 * Strips in insertion order. getStrips and getLocalizedStrips both follow this order, and
		 * the callers that pair their results by index rely on it.
		 */
		private Vector<Strip> iStrips;
		
		public MeasuringDevice( String deviceName, String localizedName, boolean inline )
		{
			iDeviceName = deviceName;
			iLocalizedDeviceName = localizedName;
			iInlineDevice = inline;
			
			iStrips = new Vector<Strip>();
		}
		
		/**
		 * Duplicates are judged by Strip.equals, which compares only the two names.
		 */
		public void addStrip( Strip strip )
		{
			if( !iStrips.contains( strip ) )
				iStrips.add( strip );
		}

		public String getName() { return iDeviceName; }
		public String getLocalizedName() { return iLocalizedDeviceName; }
		public boolean isInlineDevice() { return iInlineDevice; }
		/**
		 * Builds a new vector on each call, so changes to the result do not affect the device.
		 */
		public Vector<String> getStrips() 
		{ 
			Vector<String> strips = new Vector<String>();
			for( Strip theStrip : iStrips )
			{
				strips.add( theStrip.getName() );
			}
			return strips; 
		}
		public String[] getLocalizedStrips()
		{
			Vector<String> names = new Vector<String>();
			for( Strip theStrip : iStrips )
			{
				names.add( theStrip.getLocalizedName() );
			}
			return names.toArray( new String[names.size()] );
		}
		
		/**
		 * Exact name match. Null when the strip is unknown or was created without a path.
		 */
		public String getLocalPath( String stripName )
		{
			String path = null;
			for( Strip theStrip : iStrips )
			{
				if( theStrip.getName().equals( stripName ) )
				{
					path = theStrip.getLocalPath();
					break;
				}
			}
			return path;
		}
		
		/**
		 * A new table holding the three counts of the first strip with exactly this name, or null
		 * if there is none.
		 */
		public Hashtable<String, Integer> getPatchesInfo( String stripName )
		{
			Hashtable<String, Integer> theInfo = null;
			for( Strip theStrip : iStrips )
			{
				if( theStrip.getName().equals( stripName ) )
				{
					theInfo = new Hashtable<String, Integer>();
					theInfo.put( sStripPatchesNumber, theStrip.getNumberOfPatches() );
					theInfo.put( sStripPatchesColumns, theStrip.getNumberOfColumns() );
					theInfo.put( sStripPatchesRows, theStrip.getNumberOfRows() );
					break;
				}
			}
			return theInfo;
		}
	}
	
	protected class Strip
	{
       private String iStripName;
       private String iLocalizedStripName;
		private String iLocalPath;
       /**
        * Counts are Integer objects. The two-argument constructor fills them with replacement
        * values from the base class rather than real counts.
        */
       private Integer iNumberOfPatches;
       private Integer iNumberOfColumns;
       private Integer iNumberOfRows;
       
       public Strip( String name, String localizedName )
       {
    	   this( name, localizedName, Integer.valueOf( sTotalPatchesReplacement ), Integer.valueOf( sRowsReplacement ), Integer.valueOf( sColumnsReplacement ), null );
       }
       
       public Strip(String name, String localizedName, int patches, int rows, int columns)
       {
    	   this( name, localizedName, patches, rows, columns, null );
       }

       /**
        * Parameter order is patches, rows, columns, and every caller in this class passes them in
        * that order.
        */
       public Strip(String name, String localizedName, Integer patches, Integer rows, Integer columns, String path)
       {
    	   iStripName = name;
    	   iLocalizedStripName = localizedName;
    	   iLocalPath = path;
    	   iNumberOfPatches = patches;
    	   iNumberOfColumns = columns;
    	   iNumberOfRows = rows;
       }
       
		public String getName() { return iStripName; }
		public String getLocalizedName() { return iLocalizedStripName; }
		public String getLocalPath() { return iLocalPath; }
		public Integer getNumberOfRows() { return iNumberOfRows; }
		public Integer getNumberOfColumns() { return iNumberOfColumns; }
		public Integer getNumberOfPatches() { return iNumberOfPatches; }

		/**
		 * Two strips are equal when both names match, whatever their counts or path; this is what
		 * lets addStrip skip duplicates through Vector.contains.
		 */
		public boolean equals(Object o)
		{
			boolean theRes = false;
			if (o instanceof Strip)
			{
				Strip strip = (Strip) o;
				if (iStripName.equals(strip.getName()) && iLocalizedStripName.equals( strip.getLocalizedName() ) )
					theRes = true;
			}
			return theRes;
		}
   }
}
