/*
 * Handles dbase XML commands that recreate a database, for MSSQLServer only. Process checks the
 * dbms attribute against the supported list, then logs echo children and sends cmd children to
 * ProcessCmd. Its only command, reinstall, gets its arguments parsed through the environment
 * handler. DoReinstall makes sure the data folder exists and tries to make it writable. It then
 * connects over JDBC with SQL authentication to the resolved host name and passes the connection,
 * database name and folder to MSSQLTasks.reinstallDatabase.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.dorviza.server.serveradminreact.server.JTDSUtil;
import com.dorviza.server.serveradminreact.server.MSSQLTasks;
import com.dorviza.server.serveradminreact.server.SQLConnectionManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TDBaseHandler {
	private static final Logger sLogger = Logger.getLogger(AE_TDBaseHandler.class);
	private AE_TEnvHandler	iEnvHandler;
	private ArrayList<String>         iSupportedDBMS;
	
	AE_TDBaseHandler(AE_TEnvHandler aEnvHandler)
	{
		iEnvHandler = aEnvHandler;
		// The supported list is filled once per instance and holds only MSSQLServer.
		iSupportedDBMS = new ArrayList<String>( 5 );
		iSupportedDBMS.add("MSSQLServer");
	}
	
	int Process(Element aCmd) throws Exception
	{
		
		int lResult = 0;
		// The dbms check runs before any child is read, so an unsupported or absent value rejects
		// the whole element before any echo is logged.
		String lDMBSName = AE_TUtl.GetElAttr(aCmd, "dbms");
		if( !iSupportedDBMS.contains(lDMBSName) )
			throw new Exception("Unsupported DBMS:" + lDMBSName);
		
		Node lNode = aCmd.getFirstChild();
		while (lNode != null) {
			if(lNode.getNodeType() == Node.ELEMENT_NODE) {
				Element lEl = (Element)lNode;
				String lElNam = lEl.getNodeName();
				if("echo".equals(lElNam))
					sLogger.info(AE_TUtl.GetElText(lEl));
				else if("cmd".equals(lElNam))
					lResult = this.ProcessCmd(lEl, lDMBSName);
				}//if
			lNode = lNode.getNextSibling();
			}//while
		return lResult;
		}//Process


	private int ProcessCmd(Element aCmd, String dbmsName) throws Exception {
		int lResult = 0;
		String lCmdNam = aCmd.getAttribute("nam");
		if(lCmdNam == null || lCmdNam.length() <= 0)
			throw new Exception("Problem in dbase element: no cmd specified.");
		if("reinstall".equals(lCmdNam))
			lResult = DoReinstall(AE_TUtl.ParseArgs(aCmd, iEnvHandler), dbmsName);
		else throw new Exception("Not implemented: " + lCmdNam);
		return lResult;
		}//ProcessCmd

	private int DoReinstall(Hashtable<String,String> args, String dbmsName) throws Exception
	{
		int lResult = 0;
		
		String lName = args.get("name");
		String lDataFolder = args.get("folder");
		String lUsername = args.get("usr");
		String lPassword = args.get("pw");
		
	
		// name is required for every DBMS, and folder only in the MSSQLServer branch. usr and pw
		// are optional.
		if(lName == null)
			throw new Exception("Problem in db-reinstall start: no name specified.");
		sLogger.info("Reinstalling DB " + lName + " folder:" + lDataFolder);

		if( dbmsName.equals("MSSQLServer") )
		{
			if(lDataFolder == null)
				throw new Exception("Problem in db-reinstall start: no folder specified.");
			// we must check if the database folder provided has write access. 
     		
			File lFolder = new File(lDataFolder);
			boolean lCreatedFolder = false;
			// A failed folder creation is only logged. The steps below still run against the
			// missing folder, and the writability check then warns.
			if(!lFolder.exists())
			{
				lCreatedFolder = true;
				//we need to create the folder
				
				try
				{
					Path p1 = Files.createDirectories(lFolder.toPath());
					if( Files.exists(p1) )
						sLogger.info("Created folder " + p1.toString());
				}
				catch(Throwable th)
				{
					sLogger.error("Problem in mkdir element: could not create:" + lFolder, th);
				}
			}
			
			//the 'dos:readonly' attribute is set to 'false' explicitly
			boolean lDosReadOnlyFailed = false;
			try 
			{
			     Files.setAttribute(lFolder.toPath(), "dos:readonly", false);
			}
			catch(Throwable th)
			{
				//fall back to BG_TUtils below
				lDosReadOnlyFailed = true;
			}
			
			if(lDosReadOnlyFailed)
			{
				try
				{
					BG_TUtils.SetFileAttribute(lFolder, BG_TUtils.FILE_ATTRIBUTE_READONLY, false);
				}
				catch(Throwable th)
				{
				}
			}
			
			
			// A folder that is still not writable only gets a warning; the reinstall goes ahead.
			if(!Files.isWritable(lFolder.toPath()))
			{
				if(lCreatedFolder)
				{
					sLogger.warn("Problem applying write attrib on " + lFolder);
				}
				else
				{
					sLogger.warn("Problem applying write attrib on (already existing) " + lFolder);
				}
			}
			
		
			//default to the sa account and its default password
			String nick = "sa";
		
			// The login defaults to sa when usr is missing, and the password to
			// MSSQLTasks.getDefaultSAPassword() when pw is missing. Each default applies on its
			// own.
			if( lUsername!= null )
				nick = lUsername;
		
			String pass = lPassword;
			if( pass == null )
				pass = MSSQLTasks.getDefaultSAPassword();
		
			// The %HOSTNAME% value resolved by the environment handler becomes the server host in
			// the JDBC url.
			String localhostName = iEnvHandler.Resolve("%HOSTNAME%");
		
			SQLConnectionManager lCMgr = new SQLConnectionManager();
			try
			{
				String url = JTDSUtil.makeJDBCUrlSQLAuth( localhostName, nick, pass);
				Connection lConn = lCMgr.getConnection(url);
				// A null connection is turned into an exception, so reinstallDatabase never runs
				// without one.
				if( lConn == null )
					throw new Exception("No connection obtained to "+ localhostName);
			
				MSSQLTasks lTasks = new MSSQLTasks();
				lTasks.reinstallDatabase(lConn, lName, lFolder );
			}
			finally
			{
				// lCMgr is assigned before the try, so dispose runs whether the reinstall succeeds
				// or throws.
				if( lCMgr != null )
					lCMgr.dispose();
			}
		}
		return lResult;
	}
}
