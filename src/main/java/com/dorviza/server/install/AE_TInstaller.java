/*
 * Installs data into a server setup from the command line: it reads install files from one or more
 * folders or from a single file and hands each part to a matching tool object. main sets up
 * logging first, builds the installer, reads the arguments, prepares the environment through
 * AE_TSetupV10 and then calls run. run opens the CFS_TProxy and AT_TProxy connections, works out
 * the server role, sets up the XML parser and script host objects, and then takes either the
 * single-file path or the folder path. Each .ae document is walked element by element, and its
 * child elements are sent to tool objects that are created lazily and kept in a per-document
 * TAEContext. Results come back as integer codes that main uses as the process exit code.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Only main builds and runs this class; the static sLogger must be set by SetupLog4j before the
 * constructor runs, because the constructor logs through it.
 */
public class AE_TInstaller
	{
	/**
	 * Matches by a plain suffix test on the name, so ".ae" accepts "x.ae" but not "x.ae_";
	 * directories whose names end with the suffix pass too.
	 */
	private static class TExtensionFilter implements FilenameFilter
		{
		private String iExtension;

		TExtensionFilter( String aExtension )
			{
			iExtension = aExtension;
			}

		@Override
		public boolean accept( File pTheDir, String name )
			{
			return (name.endsWith( iExtension ));
			}
		}

	/**
	 * Orders files by String.compareTo on their names, so order is lexicographic and by character
	 * code: "10_a.cfs" comes before "2_b.cfs", and upper case sorts before lower case.
	 */
	private static class TFileNameSorter implements Comparator<File>
		{

		TFileNameSorter()
			{
			}

		@Override
		public boolean equals( Object obj )
			{
			if (obj == null) return false;
			return (obj instanceof TFileNameSorter);
			}

		@Override
		public int compare( File o1, File o2 )
			{
			return (o1.getName().compareTo( o2.getName() ));
			}
		}

	private static Logger sLogger;

	/**
	 * Holds the state for one .ae document: the connections, the document's own env handler, the
	 * user, and each tool object once the first element of its kind has been met; nested install
	 * elements share the same context.
	 */
	private static class TAEContext
		{
		CFS_TProxy iCFSMaster;
		CFS_TProxy iCFSLocal;
		AT_TProxy iATMaster;

		AE_TTaskTool iTaskTool;
		AE_TBgmwTool iBgmwTool;
		AE_TFileOp iFileOp;
		AE_TConfigTool iConfigTool;
		AE_TTicketClt iTicketClt;
		AE_TJobClt iJobClt;
		AE_TContainerClt iContainerClt;
		AE_TScriptHandler iScriptHandler;
		AE_TEnvHandler iEnvHandler;
		AE_TServiceHandler iServiceHandler;
		AE_TDBaseHandler iDBaseHandler;
		AE_TMarkClt iMarkClt;
		AE_TDynamicMarkClt iDynamicMarkClt;
		AE_TAALClt iAALClt;
		AE_TPALClt iPALClt;
		AE_TPrcClt iPrcClt;
		AE_TNotifTemplClt iNotifTemplClt;
		AE_TDFSClt iDFSClt;
		AE_TCadFileClt iCadClt;
		AE_TGVFileClt iGVClt;
		AE_TPpdClt iPpdClt;
		AE_TTilingTemplateClt iTTClt;
		AE_TPPClt iPPClt;
		AE_TRunScriptClt iRunScriptClt;
		AE_TSecurityHandler iSecurityHandler;
		BG_TUserInfo iUserInfo;
		}

	/**
	 * The server host, taken from the system property, then the environment, then "localhost";
	 * --server on the command line can replace it.
	 */
	private String iMaster;
	private BG_TUserInfo iUserInfo;
	private ArrayList<File> iDataFolder;
	private File iSingleShot;
	private AE_TSetupV10 iSetupV10;
	private AE_TEnvHandler iEnvHandler;
	private AE_TLicHandler iLicHandler;
	private AE_TScriptManager iScriptManager;
	private AE_TEventBus iEventBus;

	/**
	 * Passed with iConflictCollector to every tool Process overload that takes them; the tools
	 * that don't take them never see either value.
	 */
	private boolean iPreflight = false;
	private AE_TConflictCollector iConflictCollector;

	public AE_TInstaller()
		{

		// A system property BG_SERVER wins over an environment variable of the same name.
		iMaster = System.getProperty("BG_SERVER");
		if (iMaster == null)
			{
			iMaster = System.getenv("BG_SERVER");
			}
		if (iMaster == null)
			{
			iMaster = "localhost";
			}
		sLogger.info("BG_SERVER=" + iMaster);

		boolean lIsMac = BG_TUtils.RunningOnMacX();
		String lRunningOS = lIsMac ? "OSX" : "Win";
		int lRunningBits = 32;
		// Any system that is not macOS is treated as Windows, and macOS is always counted as 64
		// bits.
		if (lIsMac)
			{
			lRunningBits = 64;
			}
		else
			{
			String lArchitecture = System.getenv( "PROCESSOR_ARCHITECTURE" );
			String lArchitectureW6432 = System.getenv( "PROCESSOR_ARCHITEW6432" );
			// On Windows a 32-bit process on a 64-bit system sees PROCESSOR_ARCHITECTURE as "x86"
			// and gets PROCESSOR_ARCHITEW6432 such as "AMD64", so both are checked; "AMD64" ends
			// with "64" and gives 64 bits.
			boolean lIs64Bit = lArchitecture.endsWith( "64" ) || (lArchitectureW6432 != null && lArchitectureW6432.endsWith( "64" ));
			lRunningBits = lIs64Bit ? 64 : 32;
			}
		iEnvHandler = new AE_TEnvHandler( lRunningOS, lRunningBits );
		// This copies the host known at construction; a later setBGServer changes only iMaster,
		// not this variable.
		iEnvHandler.setEnvVar("BG_SERVER", iMaster);

		iLicHandler = new AE_TLicHandler();

		iScriptManager = new AE_TScriptManager( iEnvHandler );
		iEventBus = new AE_TEventBus();
		}

	/**
	 * Used only when no single file is set, since run prefers iSingleShot.
	 */
	public void setDataFolder( ArrayList<File> aDataFolder )
		{
		iDataFolder = aDataFolder;
		}

	private void setSingleShot( File pSingleShot )
		{
		iSingleShot = pSingleShot;
		}

	/**
	 * Changes only the host used for the connections opened in run and for STAG; BG_SERVER in the
	 * env handler keeps its earlier value.
	 */
	private void setBGServer( String aMaster )
		{
		iMaster = aMaster;
		}

	public void setUser( BG_TUserInfo aUserInfo )
		{
		iUserInfo = aUserInfo;
		}

	public void setPreflight( boolean pPreflight )
		{
		iPreflight = pPreflight;
		}
	
	public void setConflictCollector( AE_TConflictCollector apConflictCollector )
	  {
	  this.iConflictCollector = apConflictCollector;
	  }

	public void addEventListener( AE_IEventListener pEventListener )
		{
		iEventBus.addEventListener( pEventListener );
		}

	public void removeEventListener( AE_IEventListener pEventListener )
		{
		iEventBus.removeEventListener( pEventListener );
		}

	/**
	 * Returns 0 on success or the code of the first stage that failed; the connections are closed
	 * and the event bus is stopped in the finally block even when processing throws.
	 */
	public int run()
			throws Exception
		{
		int lResult = 0;

		CFS_TProxy lCFSMaster = null;
		CFS_TProxy lCFSLocal = null;
		AT_TProxy lATMaster = null;

		try
			{
			lATMaster = new AT_TProxy(iMaster, false);
			lCFSMaster = new CFS_TProxy(iMaster);

			try
				{
				// A failure here is only logged and leaves lCFSLocal null; the methods that take
				// it skip their local steps, and tools built on it receive null.
				lCFSLocal = new CFS_TProxy("localhost");
				}
			catch (Throwable lError)
				{
				sLogger.error("Problem creating CFS_TProxy to localhost");
				}

			String lBGMDROLE = "%BGMDROLE%";
			String lRole = iEnvHandler.Resolve(lBGMDROLE);
			String lRoleSource = "env";
			// If %BGMDROLE% is not defined in the environment, the role is asked of the BGM_TProxy
			// on localhost, whose connection is closed whether or not the call works.
			if (!iEnvHandler.isFullyResolved(lRole))
				{
				BGM_TProxy lBGMD = null;
				try
					{
					lBGMD = new BGM_TProxy("localhost");
					lRole = lBGMD.GetServerConfiguration();
					lRoleSource = "BGMD";
					}
				catch (Throwable lError)
					{
					// role stays unresolved, handled by the fallback below
					}
				finally
					{
					if (lBGMD != null) lBGMD.CancelConnection();
					}
				}

			// If neither source gave a role, the text is still the placeholder "%BGMDROLE%" (or
			// null) and the role falls back to RunAsMaster; after this, only "RunAsMaster" turns
			// on the master-only steps in ProcessDataFolder.
			if (lBGMDROLE.equals(lRole) || (lRole == null))
				{
				lRole = "RunAsMaster";
				lRoleSource = "final fallback";
				}
			iEnvHandler.setEnvVar("BGMDROLE", lRole);
			sLogger.info("BGMDROLE=" + iEnvHandler.Resolve(lBGMDROLE) + " (" + lRoleSource + ")");

			// iSetupV10 is assigned by main just before run, so it is null when run is called from
			// any other caller and this step is then skipped.
			if( iSetupV10 != null )
			  iSetupV10.setupResourcesDirectories( iEnvHandler, lCFSMaster );
			
			// Scripts in the documents can reach these three objects under the given names; they
			// must be injected before any document is processed.
			iScriptManager.InjectHostObject( "configtool", lCFSMaster );
			iScriptManager.InjectHostObject( "ticketclt", lATMaster );
			iScriptManager.InjectHostObject( "flex", iLicHandler );

			DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
			// Coalescing joins CDATA sections into the neighbouring text nodes, so element text
			// reads as one string.
			lFactory.setCoalescing( true );
			// Turning off external general and parameter entities keeps the parser from loading
			// outside content named in a document's DTD.
			lFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			lFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			DocumentBuilder lBuilder;
			lBuilder = lFactory.newDocumentBuilder();

			iScriptManager.setXMLParser( lBuilder );

			// Must run before any file is processed, so the tools find these paths in place.
			EnsurePrerequisiteKeys(lCFSMaster, lCFSLocal);

			// The bus is started only after all setup, and listeners added earlier receive the
			// events the ticket tool publishes.
			iEventBus.Start();
			// A single file set with --file takes precedence, and any folders given are then
			// ignored.
			if (iSingleShot != null)
				{
				lResult = ProcessSingleShot(lRole, iSingleShot, lCFSMaster, lCFSLocal, lATMaster, lBuilder);
				}
			else
				{
				lResult = ProcessDataFolder(lRole, iDataFolder, lCFSMaster, lCFSLocal, lATMaster, lBuilder);
				}
			}
		finally
			{
			Thread.yield();
			if (lCFSMaster != null)  lCFSMaster.CancelConnection();
			lCFSMaster = null;
			if (lCFSLocal != null)  lCFSLocal.CancelConnection();
			lCFSLocal = null;
			if (lATMaster != null) lATMaster.CancelConnection();
			lATMaster = null;
			iEventBus.Stop();
			}
		
		return (lResult);
		}

	public AE_TEnvHandler getEnvHandler()
	  {
	  return( iEnvHandler );
	  }
	
	/**
	 * aRole and aBuilder's role are not consulted here, so the master-only steps never run for a
	 * single file; a .ae or .ae_ file uses its parent folder as CURR_DATAFOLDER.
	 */
	private int ProcessSingleShot( String aRole, File pSingleShot, CFS_TProxy aCFSMaster, CFS_TProxy aCFSLocal, AT_TProxy aATMaster, DocumentBuilder aBuilder )
			throws Exception
		{
		AE_TConfigTool lConfigTool;
		T_TProxy lTaskMaster;
		Document lDocument;
		int lResult = 0;

		// .cfs files are handled by a new config tool on the master host, with the preflight flag
		// and the conflict collector.
		if (pSingleShot.getName().endsWith(".cfs"))
			{
			lTaskMaster = new T_TProxy(aCFSMaster.GetHost());
			lConfigTool = new AE_TConfigTool(iEnvHandler, aCFSMaster, lTaskMaster);
			lResult = lConfigTool.Process(pSingleShot, iPreflight, iConflictCollector );
			}
		else if (pSingleShot.getName().endsWith(".ae") || pSingleShot.getName().endsWith(".ae_"))
			{
			lDocument = AE_TUtl.File2XMLDocument(aBuilder, pSingleShot);
			lResult = ProcessAEDoc(lDocument, aCFSMaster, aCFSLocal, aATMaster, pSingleShot.getParentFile());
			}
		else
			{
			sLogger.warn("Ignoring file with unsupported extension:" + pSingleShot);
			// 12 marks a file whose name ends in none of .cfs, .ae and .ae_.
			lResult = 12;
			}

		return (lResult);
		}

	private int ProcessDataFolder( String aRole, ArrayList<File> pDataFolder, CFS_TProxy aCFSMaster, CFS_TProxy aCFSLocal, AT_TProxy aATMaster, DocumentBuilder aBuilder )
			throws Exception
		{
		int lResult = 0;
		// 10 means no --folder was given; 11 means a listed folder is missing, and folders before
		// it have already been processed.
		if (pDataFolder == null)
			{
			sLogger.error("No data folder(s) specified.");
			return (10);
			}
		for (File lDataFolder2Inject : pDataFolder)
		  {
  		if (!lDataFolder2Inject.exists())
  			{
  			sLogger.error("The data folder <" + lDataFolder2Inject + "> cannot be found.");
  			return (11);
  			}
  		
  		int lCFSResult = 0;
  		int lAEResult = 0;
  		int lSTAGResult = 0;
  		// cfs
  		lCFSResult = ProcessCFSFiles(lDataFolder2Inject, aCFSMaster);
  
  		// ae
  		lAEResult = ProcessAEFiles(lDataFolder2Inject, aCFSMaster, aCFSLocal, aATMaster, aBuilder);
  
  		// master only
  		if ("RunAsMaster".equals(aRole))
  			{
  			
  			try
  				{
  				// Runs once for each folder in the master role; a failure is only logged and
  				// doesn't change the result.
  				new AE_TContainerClt( iEnvHandler, aCFSMaster.GetHost() ).DoAddExampleJobContainer();
  				}
  			catch( Throwable e )
  				{
  				sLogger.error( "Problem setting up ExampleJobContainer: " + e.getMessage());
  				}
  			
  			// stag
  			lSTAGResult = ProcessSTAGFiles(lDataFolder2Inject);
  			}
  
  		// first non-zero result wins: cfs, then ae, then stag
  		lResult = lCFSResult != 0 ? lCFSResult : (lAEResult != 0 ? lAEResult : lSTAGResult);
		  }
		

		// lResult is reassigned for each folder, so the returned value is the one from the last
		// folder.
		return lResult;
		}

	/**
	 * A null proxy skips its group of paths, so a failed local connection still lets the master
	 * paths through.
	 */
	private void EnsurePrerequisiteKeys( CFS_TProxy aCFSMaster, CFS_TProxy aCFSLocal)
			throws Exception
	  {
		if (aCFSLocal != null)
			{
			AE_TUtl.EnsureParentKeys(aCFSLocal,"/Servers/BGMD/Servers/",0);
			AE_TUtl.EnsureParentKeys(aCFSLocal,"/Servers/BGMD/Programs/",2);
			AE_TUtl.EnsureParentKeys(aCFSLocal,"/Resources/Servers/",0);
		  }
		
		if (aCFSMaster != null)
			{
			AE_TUtl.EnsureParentKeys(aCFSMaster, "/Tasks/Instances/",0);
			AE_TUtl.EnsureParentKeys(aCFSMaster, "/Resources/",0);
			AE_TUtl.EnsureParentKeys(aCFSMaster, "/Resources/Localization/tm/",1);
			AE_TUtl.EnsureParentKeys(aCFSMaster,"/Resources/Servers/",1);
			}
	  }

	private int ProcessCFSFiles( File pDataFolder, CFS_TProxy aCFSMaster )
			throws Exception
	  {
		int lResult = 0;
		File lFileList[];
		int lCFSErrors = 0;
		// One config tool is shared by all .cfs files of the folder.
		AE_TConfigTool lConfigTool = new AE_TConfigTool(iEnvHandler, aCFSMaster, new T_TProxy(aCFSMaster.GetHost()));
		
		// cfs
		lFileList = pDataFolder.listFiles( new TExtensionFilter(".cfs") );
		Arrays.sort(lFileList, new TFileNameSorter());

		// A non-zero code from Process ends the loop and skips the remaining files, while an
		// exception is only counted and the next file is tried.
		for( int i = 0; lResult == 0 && i < lFileList.length; i++ )
		  {

		  try
		    {
		    int lCFSResult = lConfigTool.Process( lFileList[ i ], iPreflight, iConflictCollector );
		    if( lResult == 0 )
		      lResult = lCFSResult;
		    }
		  catch( Throwable e )
		    {
		    // avoid failing on error within importing CFS files

		    sLogger.error( "Problem occured while parsing " + lFileList[ i ], e );
		    lCFSErrors++;
		    }
		  }
		// Exceptions only raise the code when no file returned one: two failed files and no other
		// code give 3002; if a later file returned 5, the result is 5.
		if( lResult == 0 && lCFSErrors > 0 )
		  lResult = 3000 + lCFSErrors;
		
		return lResult;
	  }
	private int ProcessAEFiles( File pDataFolder, CFS_TProxy aCFSMaster, CFS_TProxy aCFSLocal, AT_TProxy aATMaster, DocumentBuilder aBuilder )
			throws Exception
	  {
		int lResult = 0;
		File lFileList[];
		int lAEErrors = 0;
		
		// Only names ending exactly in ".ae" are taken here; ".ae_" files are processed only
		// through --file.
		lFileList = pDataFolder.listFiles( new TExtensionFilter(".ae") );
		Arrays.sort(lFileList, new TFileNameSorter());

		// Same rule as the .cfs loop: a code ends the loop, and exceptions are counted and turned
		// into 2000 plus the count when no code was returned.
		for( int i = 0; lResult == 0 && i < lFileList.length; i++ )
		  {
		  sLogger.debug("Processing " + lFileList[i]);

		  try
		    {
		    Document lDocument = AE_TUtl.File2XMLDocument( aBuilder, lFileList[ i ] );
		    int lAEResult = ProcessAEDoc( lDocument, aCFSMaster, aCFSLocal, aATMaster, pDataFolder );
		    if (lResult == 0) lResult = lAEResult;
		    }
		  catch( Throwable e )
		    {
		    // avoid failing on error within importing AE files

		    sLogger.error( "Problem occured while parsing " + lFileList[ i ], e );
		    lAEErrors++;
		    }
		  }
		if (lResult == 0 && lAEErrors > 0)
			{
			lResult = 2000 + lAEErrors;
			}

		return lResult;
	  }
	private int ProcessSTAGFiles( File pDataFolder )
			throws Exception
	  {
		int lSTAGErrors = 0;

		File lFileList[] = pDataFolder.listFiles( new TExtensionFilter(".stag") );
		// STAG files are sent to a StoreAgent client on iMaster, and all are tried even when some
		// fail.
		if (lFileList.length > 0)
			{
			if (lFileList.length > 1)
				{
				Arrays.sort(lFileList, new TFileNameSorter());
				}

			BGM_TClient lStoreAgent = null;
			try
				{
				lStoreAgent = new BGM_TClient(iMaster, "StoreAgent");
				for (int i = 0; i < lFileList.length; i++)
					{
					sLogger.info("Processing " + lFileList[i]);
					try
						{
						// The file is passed as its path string, so the receiving side must be
						// able to read that path.
						lStoreAgent.RPC( 60000, "installNow", new Object[] { lFileList[i].toString()} );
						}
					catch (Throwable e)
						{
						// avoid failing on error within importing STAG files

						sLogger.error("Problem occured while handling " + lFileList[i], e);
						lSTAGErrors++;
						}
					}
				}
			finally
				{
				if (lStoreAgent != null)
					lStoreAgent.CancelConnection();
				}
			}


		// Every failed file adds one, so three files with one failure give 4001; no failure gives
		// 0.
		return lSTAGErrors > 0 ? (4000 + lSTAGErrors) : lSTAGErrors;
	  }
	private int ProcessAEDoc( Document pDocument, CFS_TProxy aCFSMaster, CFS_TProxy aCFSLocal, AT_TProxy aATMaster, File pDataFolder )
			throws Exception
		{
		int lResult = 0;

		Element lElement = pDocument.getDocumentElement();
		// The document's license attribute must pass before anything else is checked; DOM returns
		// "" for an absent attribute, and that value goes to CheckLicense as it is.
		boolean lDoAE = iLicHandler.CheckLicense( lElement.getAttribute( "license" ) );
		if (lDoAE)
			{

			// Each document gets its own handler built from iEnvHandler; CURR_DATAFOLDER and any
			// variables the document sets are set on it.
			AE_TEnvHandler lEnvHandler = new AE_TEnvHandler( iEnvHandler ); // first child
			TAEContext lAEContext = new TAEContext();
			lAEContext.iEnvHandler = lEnvHandler;
			lAEContext.iCFSMaster = aCFSMaster;
			lAEContext.iCFSLocal = aCFSLocal;
			lAEContext.iATMaster = aATMaster;
			lAEContext.iUserInfo = iUserInfo;

			lEnvHandler.setEnvVar("CURR_DATAFOLDER", pDataFolder.toString());

			boolean lDoElement = true;
			String lNoLicense = lElement.getAttribute( "nolicense" );
			// A nolicense value of two or more characters inverts the test, so the root is
			// processed only when that license is not present; an empty or one-character value
			// falls back to the license attribute.
			if (lNoLicense != null && lNoLicense.length() > 1)
			  lDoElement = !iLicHandler.CheckLicense( lNoLicense );
			else
			  lDoElement = iLicHandler.CheckLicense( lElement.getAttribute( "license" ) );
			if (lDoElement)
				{
				// The condition is resolved with the document's handler, so it can use
				// CURR_DATAFOLDER.
				lDoElement = lAEContext.iEnvHandler.CheckCondition( lElement.getAttribute( "condition" ) );
				}
			if (lDoElement)
			  {
				ProcessInstallElement( lAEContext, lElement );
			  }
			}
		return (lResult);
		}

	private int ProcessInstallElement( TAEContext pAEContext, Element aElement )
			throws Exception
		{
		int lResult = 0;

		// Children are walked in document order; text, comment and other non-element nodes are
		// skipped, so whitespace between elements has no effect.
		Node lNode = aElement.getFirstChild();
		Element lSubElement;
		boolean lDoSubElement = true;
		boolean lDoSubElement2 = true;
		String lName;
		while (lNode != null)
			{
			if (lNode.getNodeType() == Node.ELEMENT_NODE)
				{
			lSubElement = (Element)lNode;
			lName = lSubElement.getNodeName();
			
			// license check on install element
			String lNoLicense = aElement.getAttribute( "nolicense" );
			// The nolicense value comes from the enclosing element, and when it is set it decides
			// for every child alike; otherwise each child's own license attribute is checked.
			if (lNoLicense != null && lNoLicense.length() > 1)
			  lDoSubElement2 = !iLicHandler.CheckLicense( lNoLicense );
			else
			  lDoSubElement2 = iLicHandler.CheckLicense( lSubElement.getAttribute( "license" ) );
			// The condition is evaluated only for licensed children, so CheckCondition never sees
			// an unlicensed element.
			if(lDoSubElement2)
			lDoSubElement = pAEContext.iEnvHandler.CheckCondition( lSubElement.getAttribute( "condition" ) );

			if (lDoSubElement2 && lDoSubElement)
			  {
			  if (lName.equals( "echo" ))
			    {
			    sLogger.info( pAEContext.iEnvHandler.Resolve( AE_TUtl.GetElText( lSubElement ) ) );
			    }
			  else if (lName.equals( "variables" ))
			    {
			    pAEContext.iEnvHandler.Process( lSubElement );
			    }
			  else if (lName.equals( "fileop" ))
			    {
			    // Each tool is built on first use and kept in the context, so later elements of
			    // the same kind in this document, nested ones included, reuse it and its state.
			    if (pAEContext.iFileOp == null)
			  	pAEContext.iFileOp = new AE_TFileOp( pAEContext.iEnvHandler, pAEContext.iCFSLocal );
			    lResult = pAEContext.iFileOp.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "tasktool" ))
			    {
			    if (pAEContext.iTaskTool == null)
			  	pAEContext.iTaskTool = new AE_TTaskTool( pAEContext.iEnvHandler, pAEContext.iCFSMaster, pAEContext.iATMaster );
			    lResult = pAEContext.iTaskTool.Process( lSubElement );
			    }
			  else if (lName.equals( "bgmwtool" ))
			    {
			    if (pAEContext.iBgmwTool == null)
			  	pAEContext.iBgmwTool = new AE_TBgmwTool( pAEContext.iEnvHandler, pAEContext.iCFSLocal );
			    lResult = pAEContext.iBgmwTool.Process( lSubElement );
			    }
			  else if (lName.equals( "configtool" ))
			    {
			    if (pAEContext.iConfigTool == null)
			  	pAEContext.iConfigTool = new AE_TConfigTool( pAEContext.iEnvHandler, pAEContext.iCFSMaster, new T_TProxy(pAEContext.iCFSMaster.GetHost()) );
			    lResult = pAEContext.iConfigTool.Process( lSubElement );
			    }
			  else if (lName.equals( "ticketclt" ))
			    {
			    if (pAEContext.iTicketClt == null)
			  	{
			  	pAEContext.iTicketClt = new AE_TTicketClt( pAEContext.iEnvHandler, iEventBus, pAEContext.iATMaster );
			  	pAEContext.iTicketClt.setUser( pAEContext.iUserInfo );
			  	}
			    lResult = pAEContext.iTicketClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "jobclt" ))
			    {
			    if (pAEContext.iJobClt == null)
			  	pAEContext.iJobClt = new AE_TJobClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster.GetHost() );
			    lResult = pAEContext.iJobClt.Process( lSubElement );
			    }
			  else if (lName.equals( "containerclt" ))
			    {
			    if (pAEContext.iContainerClt == null)
			  	pAEContext.iContainerClt = new AE_TContainerClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster.GetHost() );
			    lResult = pAEContext.iContainerClt.Process( lSubElement );
			    }
			  else if (lName.equals( "script" ))
			    {
			    if (pAEContext.iScriptHandler == null)
			  	pAEContext.iScriptHandler = new AE_TScriptHandler( pAEContext.iEnvHandler, iScriptManager );
			    lResult = pAEContext.iScriptHandler.Process( lSubElement );
			    }
			  else if (lName.equals( "service" ))
			    {
			    if (pAEContext.iServiceHandler == null)
			  	pAEContext.iServiceHandler = new AE_TServiceHandler( pAEContext.iEnvHandler );
			    lResult = pAEContext.iServiceHandler.Process( lSubElement );
			    }
			  else if (lName.equals( "dbase" ))
			    {
			    if (pAEContext.iDBaseHandler == null)
			  	pAEContext.iDBaseHandler = new AE_TDBaseHandler( pAEContext.iEnvHandler );
			    lResult = pAEContext.iDBaseHandler.Process( lSubElement );
			    }
			  else if (lName.equals( "install" ))
			    {
			    // A nested install element is walked with the same context; its result value is
			    // not carried into lResult.
			    ProcessInstallElement( pAEContext, lSubElement );
			    }
			  else if (lName.equals( "markclt" ))
			    {
			    if (pAEContext.iMarkClt == null)
			  	pAEContext.iMarkClt = new AE_TMarkClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster );
			    lResult = pAEContext.iMarkClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "dynamicmarkclt" ))
			    {
			    if (pAEContext.iDynamicMarkClt == null)
			  	pAEContext.iDynamicMarkClt = new AE_TDynamicMarkClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster );
			    lResult = pAEContext.iDynamicMarkClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "aalclt" ))
			    {
			    if (pAEContext.iAALClt == null)
			  	pAEContext.iAALClt = new AE_TAALClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster );
			    lResult = pAEContext.iAALClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "palclt" ))
			    {
			    if (pAEContext.iPALClt == null)
			  	pAEContext.iPALClt = new AE_TPALClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster );
			    lResult = pAEContext.iPALClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "notiftemplclt" ))
			    {
			    if (pAEContext.iNotifTemplClt == null)
			  	pAEContext.iNotifTemplClt = new AE_TNotifTemplClt( pAEContext.iEnvHandler );
			    lResult = pAEContext.iNotifTemplClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "prcclt" ))
			    {
			    if (pAEContext.iPrcClt == null)
			  	pAEContext.iPrcClt = new AE_TPrcClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster );
			    lResult = pAEContext.iPrcClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "dfsclt" ))
			    {
			    if (pAEContext.iDFSClt == null)
			  	pAEContext.iDFSClt = new AE_TDFSClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster );
			    lResult = pAEContext.iDFSClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "cadclt" ))
			    {
			    if (pAEContext.iCadClt == null)
			  	pAEContext.iCadClt = new AE_TCadFileClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster );
			    lResult = pAEContext.iCadClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "gvclt" ))
			    {
			    if (pAEContext.iGVClt == null)
			  	pAEContext.iGVClt = new AE_TGVFileClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster );
			    lResult = pAEContext.iGVClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "ppdclt" ))
			    {
			    if (pAEContext.iPpdClt == null)
			  	pAEContext.iPpdClt = new AE_TPpdClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster );
			    lResult = pAEContext.iPpdClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "ttclt" ))
			    {
			    if (pAEContext.iTTClt == null)
			  	pAEContext.iTTClt = new AE_TTilingTemplateClt( pAEContext.iEnvHandler, pAEContext.iCFSMaster );
			    lResult = pAEContext.iTTClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "ppclt" ))
			    {
			    if (pAEContext.iPPClt == null)
			  	pAEContext.iPPClt = new AE_TPPClt( pAEContext.iEnvHandler );
			    lResult = pAEContext.iPPClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "scriptclt" ))
			    {
			    if (pAEContext.iRunScriptClt == null)
			  	pAEContext.iRunScriptClt = new AE_TRunScriptClt( pAEContext.iEnvHandler );
			    lResult = pAEContext.iRunScriptClt.Process( lSubElement, iPreflight, iConflictCollector );
			    }
			  else if (lName.equals( "security" ))
			    {
			    if (pAEContext.iSecurityHandler == null)
			  	pAEContext.iSecurityHandler = new AE_TSecurityHandler( pAEContext.iEnvHandler );
			    lResult = pAEContext.iSecurityHandler.Process( lSubElement );
			    }
			  else
			    {
			    // Unknown element names are logged and skipped without changing lResult.
			    sLogger.warn( "Ignoring unsupported element " + lName );
			    }
			  }
			}
			lNode = lNode.getNextSibling();
			}
		// lResult is overwritten by each handled tool element, so the value returned is that of
		// the last one.
		return (lResult);
		}

	private static void PrintUsage()
		{
		System.out.println( "Usage:" );
		System.out.println( " --folder=<datafolder>" );
		System.out.println( " --file=<datafile>" );
		System.out.println( " [--server=<server>]" );
		System.out.println( "import properties  " );
		System.out.println( "  -DPRODUCT=  " );
		System.out.println( "  -DDATA_PRODUCT= " );
		System.out.println( "  -DPROGROOT= " );
		System.out.println( "  -DDATAROOT= " );
		// Exits at once with 3, so nothing after the call runs.
		System.exit( 3 );
		}

	public static void SetupLog4j()
			throws Exception
		{
		String lConf = "";
		String lPropertyURL = System.getProperty( "log4j.configuration" );
		if (lPropertyURL != null)
			{
			// A plain path that exists is rewritten as a file URI, because log4j reads this
			// property as a URL; a missing path or a "file:" value is left as it is.
			if (!lPropertyURL.startsWith( "file:" ))
				{
				File lLogConfigFile = new File( lPropertyURL );
				if (lLogConfigFile.exists())
					{
					// No configurator is called on this branch; log4j loads the property on its
					// own when the first logger is requested.
					System.getProperties().put( "log4j.configuration", lLogConfigFile.toURI().toASCIIString() );
					}
				}
			}
		else
			{
			String lProgRoot = System.getProperty( "PROGROOT" );
			if (lProgRoot == null)
				{
				lProgRoot = System.getenv( "PROGROOT" );
				}
			if (lProgRoot == null)
				{
				// Third and last source for the program root; with none of the three set, main
				// exits with 4.
				lProgRoot = System.getenv( "bg_prog_fastserver_v180" );
				}
			if (lProgRoot == null) throw new Exception( "PROGROOT undefinable." );

			StringBuffer lBuffer = new StringBuffer( 80 );
			lBuffer.append( lProgRoot );
			lBuffer.append( File.separator );
			lBuffer.append( "dat" );
			lBuffer.append( File.separator );
			lBuffer.append( "log4j" );
			lBuffer.append( File.separator );
			lBuffer.append( "log4j_aeinstaller.properties" );
			// With PROGROOT /opt/p on Unix this gives
			// /opt/p/dat/log4j/log4j_aeinstaller.properties.
			String lPropertyFile = lBuffer.toString();
			File lLogConfigFile = new File( lPropertyFile );
			if (lLogConfigFile.exists())
				{
				PropertyConfigurator.configure( lLogConfigFile.toURI().toURL() );
				}
			else
				{
				lConf = "BasicConfigurator.configure";
				// Used when the properties file is missing; output then goes to the console with
				// log4j's default layout.
				BasicConfigurator.configure();
				}
			}
		// sLogger stays null until this line, so all later code that logs must run after it.
		sLogger = Logger.getLogger( AE_TInstaller.class );
		}

	public static void main( String[] args )
		{
		int lExitCode = 0;

		// With no arguments the usage is printed and the process exits with 3.
		if (args.length <= 0)
			{
			PrintUsage();
			}
		
		try
			{
			// Logging is set up before the installer is constructed, since the constructor writes
			// to sLogger.
			SetupLog4j();
			}
		catch( Throwable lThrowable )
			{
		lThrowable.printStackTrace();
		System.exit( 4 );
			}
		AE_TInstaller lInstaller = new AE_TInstaller();

		int lIndex = 0;
		String lArgStr;
		while (lIndex < args.length)
			{
			lArgStr = args[lIndex++];
			if (lArgStr.startsWith( "--folder=" ))
				{
				// Nine characters is the length of "--folder="; "--folder=/a:/b" on Unix splits on
				// the path separator into two folders.
				String[] lToplevelFolders = lArgStr.substring( 9 ).split( File.pathSeparator );
				ArrayList<File> lFoldersToPass = new ArrayList<File>( lToplevelFolders.length + 1 );
				for( int i = 0; i < lToplevelFolders.length; i++ )
				  lFoldersToPass.add( new File( lToplevelFolders[i] ) );
				lInstaller.setDataFolder( lFoldersToPass );
				}
			else if (lArgStr.startsWith( "--file=" ))
				{
				lInstaller.setSingleShot( new File( lArgStr.substring( 7 ) ) );
				}
			else if (lArgStr.startsWith( "--server=" ))
				{
				// Arguments are read in order, so a later --server, --folder or --file overrides
				// an earlier one; unknown arguments are ignored.
				lInstaller.setBGServer( lArgStr.substring( 9 ) );
				}
			else if (lArgStr.startsWith( "--help" ))
				{
				PrintUsage();
				}
			}

		lExitCode = 0;
		// Set directly on the field, because run reads it for setupResourcesDirectories.
		lInstaller.iSetupV10 = new AE_TSetupV10();
		try
			{
			// This code path leads to exit code 3 with a fatal log line.
			if (lInstaller.iMaster == null) throw new IllegalStateException();

			// The environment is prepared here, before any variable below is resolved and before
			// run.
			lInstaller.iSetupV10.InitializeEnv( lInstaller.iEnvHandler );

			String lMaster = lInstaller.iMaster;
			// MASTER holds a real host name: a "localhost" server, in any case, is replaced by the
			// resolved %HOSTNAME%.
			if (lMaster.equalsIgnoreCase( "localhost" ))
				{
				lMaster = lInstaller.iEnvHandler.Resolve( "%HOSTNAME%" );
				}
			lInstaller.iEnvHandler.setEnvVar( "MASTER", lMaster );
			String lDataRoot = lInstaller.iEnvHandler.Resolve( "%DATAROOT%" );
			sLogger.info( "PRODUCT=" + lInstaller.iEnvHandler.Resolve( "%PRODUCT%" ) );
			sLogger.info( "DATA_PRODUCT=" + lInstaller.iEnvHandler.Resolve( "%DATA_PRODUCT%" ) );
			sLogger.info( "PROGROOT=" + lInstaller.iEnvHandler.Resolve( "%PROGROOT%" ) );
			sLogger.info( "DATAROOT=" + lDataRoot );
			sLogger.info( "HOSTNAME=" + lInstaller.iEnvHandler.Resolve( "%HOSTNAME%" ) + " (" + lInstaller.iEnvHandler.Resolve( "%BITS%" ) + " bits)" );
			sLogger.info( "MODE=" + lInstaller.iEnvHandler.Resolve( "%MODE%" ) );
			sLogger.info( "USER=" + System.getProperty( "user.name" ) );

			lInstaller.iSetupV10.InitializeDataDirs( lDataRoot );

			// run's result becomes the exit code, for example 3002 after two failed .cfs files.
			lExitCode = lInstaller.run();

			sLogger.info( "Done. **********************************" );
			}
		catch( IllegalStateException e )
			{
			lExitCode = 3;
			if (sLogger != null)
				{
				sLogger.fatal( "Installation aborted: BG_SERVER must be specified." );
				}
			}
		catch( Throwable e )
			{
			if (sLogger == null)
				{
				e.printStackTrace();
				}
			else
				{
				sLogger.fatal( "Problem occured during installation.", e );
				}
			// Any other failure, including one thrown by run or by the setup calls, ends with exit
			// code 1.
			lExitCode = 1;
			}
		System.exit( lExitCode );
		}
	}
