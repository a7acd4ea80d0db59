/*
 * Runs the ticket commands of an install script: Process walks the children of a command element,
 * logs echo texts and hands each cmd to ProcessCmd, which picks rm, save or import from its nam
 * attribute. Rm and save act on one path through the ticket proxy. Import reads each file of a
 * data folder, maps the ticket's name to a task/name global name, and then either records
 * conflicts (check-only pass) or saves the ticket while honouring its lock owner. setUser must be
 * called before an import meets a locked ticket, because the lock checks compare against that user
 * and ask whether that user is admin.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.server.auth.clt.A_TProxy;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TTicketClt
{
	private static final Logger sLogger = Logger.getLogger(AE_TTicketClt.class);
	
	private AE_TEnvHandler				iEnvHandler;
	private AE_TEventBus				iEventBus;
	private AT_TProxy					iTicketProxy;
	/**
	 * Built by getAAProxy on first use, so it is only constructed when an admin check is actually
	 * reached.
	 */
	private A_TProxy					iAAProxy; 
    private BG_TUserInfo                iUserInfo;
    /**
     * Null until the first admin check, then caches that answer for the life of this object, so a
     * later setUser does not refresh it.
     */
    private Boolean                     iRunningAsAdmin;
	
	private static final String	sJFTicketPrefix = "jft://";	
	private static final String	sJFTTicketPrefix = "jftt://";	
	
	AE_TTicketClt(AE_TEnvHandler envHandler, AE_TEventBus eventBus, AT_TProxy proxy)
	{
		iEnvHandler = envHandler;
		iTicketProxy = proxy;
		iEventBus = eventBus;
	}
	
	void setUser(BG_TUserInfo userInfo){
		iUserInfo = userInfo;
	}
	
	private A_TProxy getAAProxy() throws Exception {
		if (iAAProxy == null ) {
			    iAAProxy = new A_TProxy("localhost");
		}
		return iAAProxy;
 	}
	
	//return true if I'm running on behalf of the administrator
	private boolean isRunningOnbehalfOfAdmin() throws Exception {
		if (iRunningAsAdmin == null ) {
			iRunningAsAdmin = getAAProxy().isAdmin(iUserInfo.toString2());
		}
		return iRunningAsAdmin.booleanValue();
	}
	
	/**
	 * The count is never incremented, so the result is 0; problems reach the caller as exceptions
	 * from ProcessCmd, which end the walk at the failing cmd.
	 */
	int	Process(Element cmdEl, boolean checkOnly, AE_TConflictCollector conflictCollector) throws Exception
	{
		int				numErrors = 0;
		
		for (Node n = cmdEl.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element	child = (Element)n;
				String	chName = child.getNodeName();
				if ("echo".equals(chName))
				{
					sLogger.info(AE_TUtl.GetElText(child));
				}
				else if ("cmd".equals(chName))
				{
					ProcessCmd(child, checkOnly, conflictCollector);
				}
			}
		}
		
		return numErrors;
	}
	
	private int ProcessCmd(Element cmdEl, boolean checkOnly, AE_TConflictCollector conflictCollector) throws Exception
	{
		int				numErrors = 0;
		
		// DOM returns an empty string for a missing attribute, so the length test is what catches
		// an absent nam.
		String	cmdName = cmdEl.getAttribute("nam");
		if ((cmdName == null) || (cmdName.length() <= 0))
		{
			throw new Exception("Problem in ticketclt element: no cmd specified.");
		}
		else if ("rm".equals(cmdName))
		{
			DoRm(cmdEl);
		}
		else if ("save".equals(cmdName))
		{
			DoSave(cmdEl);
		}
		else if ("import".equals(cmdName))
		{
			DoImport(cmdEl, checkOnly, conflictCollector);
		}
		else
		{
			throw new Exception("Not implemented: " + cmdName);
		}
		
		return numErrors;
	}
	
	
	private int DoRm(Element cmdEl) throws Exception
	{
		int				numErrors = 0;
		
		// Unlike save and import, the path is not checked for emptiness before it is handed to the
		// proxy.
		String	path = AE_TUtl.GetTextOfChild(cmdEl, "path");
		try
		{
			iTicketProxy.Delete(path);
		}
		catch (Throwable t)
		{
			//deletion failures are ignored
		}
		
		return numErrors;
	}
	
	

	private int DoSave(Element cmdEl) throws Exception
	{
		int				numErrors = 0;
		
		String	path = AE_TUtl.GetTextOfChild(cmdEl, "path");
		if ((path == null) || (path.length() <= 0))
		{
			throw new Exception("Problem in ticketclt-save element: no path specified.");
		}
		
		String	tickObjName = AE_TUtl.GetTextOfChild(cmdEl, "ticket");
		if ((tickObjName == null) || (tickObjName.length() <= 0))
		{
			throw new Exception("Problem in ticketclt-save element: no ticket specified.");
		}
		
		// Loading sits outside the try, so a load failure propagates as is; only a failed Save is
		// rewrapped with the target path.
		AT_TTicket			ticket = AE_TUtl.LoadTicket(iEnvHandler, tickObjName);
		try
		{
			iTicketProxy.Save(path, ticket);
		}
		catch (Throwable t)
		{
			throw new Exception("Problem saving ticket at " + path);
		}
		
		return numErrors;
	}
	
	
	private int DoImport(Element cmdEl, boolean checkOnly, AE_TConflictCollector conflictCollector) throws Exception
	{
		int				numErrors = 0;
		
		String	fn = AE_TUtl.GetTextOfChild(cmdEl, "folder");
		if ((fn == null) || (fn.length() <= 0))
		{
			throw new Exception("Problem in ticketclt-import element: no folder specified.");
		}
		
		File	folder = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + fn));
		if ((! folder.exists()))
		{
			throw new Exception("Problem in ticketclt-import element: cannot read folder " + folder);
		}
		
		File[]	files = folder.listFiles();
		for (int i = 0; i < files.length; i++)
		{
		    // Subfolders are skipped, so only the top level of the folder is imported.
		    if (files[i].isDirectory()) {
                continue;
            }
			try
			{
				//actual installation will take place in checkonly == false mode!
				Object	objs[] = AE_TUtl.ReadBGObjectsFromFile(files[i], 1);
				// Only the first object of each file is read; a file whose first object is not a
				// ticket is passed over without a log entry.
				if (objs[0] instanceof AT_TTicket)
				{
					AT_TTicket			ticket = (AT_TTicket)objs[0];
					String globalTicketName = TicName2GlobalName(ticket.Name());
					// Non-null attrs mark a ticket already installed under this global name and
					// supply its current lock state.
					Hashtable<String, Object> attrs = getTicketAttributes(globalTicketName);
					
					if (ticket.isBuiltin() )
					{
						// An existing built-in is therefore never overwritten and never reported
						// as a conflict.
						if (checkOnly ) {
							//we only want to report conflicts when we try to overwrite an installed ticket
							continue;
						} else if (attrs != null) {
							//Skip builtin ticket when it's already installed
							sLogger.info("Skipping (already installed) built-in ticket " + globalTicketName); 
							continue;
						}
					}
					
					boolean	locked = false;
					BG_TUserInfo	lockedBy = null;

					if (attrs != null) {
                        // Boolean.TRUE.equals treats a missing or non-Boolean Locked value as
                        // unlocked.
                        locked = Boolean.TRUE.equals(attrs.get("Locked"));
                        lockedBy = (BG_TUserInfo) attrs.get("LockedBy");
					} 

					if (checkOnly)
					{						
						if (attrs != null  && conflictCollector != null) {
							//create conflict object
							Hashtable<String, Object> conflict = AE_TConflictCollector.createConflict( 
								AE_TConflictCollector.sCmdAddTicket, 
								globalTicketName );
							
							Hashtable<String, Object>	errorMessages = null;
							// Short-circuit evaluation means the admin query only runs for tickets
							// locked by another user. The conflict is recorded either way, and the
							// message is attached only when the lock would block the import.
							if (locked && !iUserInfo.equals(lockedBy) && !isRunningOnbehalfOfAdmin()) {
								//install only if ticket is not locked or locked by same user or I'm running on behalf of the admin
								List<String> params = new Vector<String>(2);
							 	params.add(globalTicketName);
							 	errorMessages = AE_TConflictCollector.createMessage("te.err.noimportoflockedtic", params);
							 }
						 	
							conflictCollector.addConflict(conflict, errorMessages);
						 }
						
					}
					else
					{
					    //we can set ticket if is not locked or locked by same user or running on behalf of admin
					    boolean  overwrite =  !locked;
					    if (locked) {
					        overwrite =  iUserInfo.equals(lockedBy) || isRunningOnbehalfOfAdmin();
					    }
					    
					    
						if (overwrite)
						{
                            // Example: an imported ticket locked with no owner stays locked and
                            // gets no user name; any other ticket gets the importing user as owner
                            // and is saved unlocked.
                            if (ticket.Locked() && ticket.LockedBy() == null) {
                                //ticket has a global lock, keep it
                                ticket.SetUserName((BG_TUserInfo)null);
                            } else {
                                //overwrite current lock state with new owner information
                                ticket.SetUserName(iUserInfo);
                                ticket.SetLocked(false);
                                ticket.SetLockedBy(null);
                            }
						    
							iTicketProxy.Save(globalTicketName, ticket);
							iEventBus.FireEvent(new AE_TEvent("TicketAdded", globalTicketName));
							sLogger.info("imported ticket " + ticket.Name());
						}else
						{
						    sLogger.warn("import ticket: did not overwrite (locked)ticket " + ticket.Name());
						}
					}
				}
			}
			catch (Throwable t)
			{
				// A failure for one file, including a name-parsing or attribute-lookup error, is
				// only logged, and the loop goes on with the next file.
				sLogger.error("Problem installing ticket from " + 
					files[i]);
			}
		}
		
		return numErrors;
	}
 
    /**
     * Get the Ticket attributes for given global ticket name
     * @param globalTicketName
     * @return ticket attributes, or null if the name holds no '/'. 
     * @throws Exception when the part after the first '/' holds another '/'
     */
    private Hashtable<String, Object> getTicketAttributes(String globalTicketName ) throws Exception
    {
        if( globalTicketName == null)
            return null;
        
        // Example: task1/tic is looked up as tic; task1/a/b throws; task1//x passes, because the
        // second slash is at index 0 and not above it.
        int ntPos = globalTicketName.indexOf('/');
        if( ntPos < 0 )
            return null;
        
        String ticketName = globalTicketName.substring(ntPos+1);
        int ticPos = ticketName.indexOf('/');
        if( ticPos > 0 )
        {
            throw new Exception("Unsupported character(/) found in TicketName: " + ticketName);
        }
        
        return new Hashtable<String, Object>(iTicketProxy.getTicketAttributes( globalTicketName ));
    }
 


	private static String TicName2GlobalName(String ticName)
//names starting with "jft" become <task>/<short name>, others are returned unchanged
	{
	if (! ticName.startsWith("jft"))
		return ticName;
	
	String tName = ShortTicketName(ticName);
	String	tNam = TaskNameFromTicketName(ticName);

	return (tNam + "/" + tName);
	
}



	private static String ShortTicketName(String fullTicName)//strip path
	{
		int				lastSlash = -1;
		// With a trailing slash, the search starts before it and the slash is kept (a/b/ gives
		// b/), and LastSlash's '>' rule is not applied.
		if (fullTicName.endsWith("/"))
			lastSlash = fullTicName.lastIndexOf('/', fullTicName.length() - 2);
		else
			lastSlash = LastSlash(fullTicName);
		String	rslt = fullTicName;
		if (lastSlash != -1)
			rslt = fullTicName.substring(lastSlash + 1);
		
		return rslt;
	}



		
	private static String TaskNameFromTicketName(String fullTicName)
	{
		int beginTask = 0;
		if (fullTicName.startsWith("/"))
			beginTask = 1;
		else if (fullTicName.startsWith(sJFTicketPrefix))
			beginTask = 1 + NextSlash(fullTicName, sJFTicketPrefix.length());
		else if (fullTicName.startsWith(sJFTTicketPrefix))
			beginTask = 1 + NextSlash(fullTicName, sJFTTicketPrefix.length());
		int endTask = NextSlash(fullTicName, beginTask);
		return fullTicName.substring(beginTask, endTask);
	}

	private static int LastSlash(String  fileName)
//		handle > strings
	{
		// A slash followed by '>' counts as part of a name, so the search recurses on the text
		// before it: a/b/>c yields 1, making the short name b/>c.
		int thisone = fileName.lastIndexOf('/');
		if (thisone >= 0)
		{
			if ((thisone < fileName.length() - 1) && (fileName.charAt(thisone + 1) == '>'))
				return LastSlash(fileName.substring(0, thisone));
		}
		return thisone;
	}



	private static int NextSlash(String  fileName, int startIx)
//		handle > strings
	{
		// Going forward the same rule applies: a slash followed by '>' is skipped and the search
		// resumes after it, and -1 means no usable slash.
		int nextone = fileName.indexOf('/',startIx);

		if (nextone >= 0)
		{
			if ((nextone < fileName.length() - 1) && (fileName.charAt(nextone + 1) == '>'))
				return NextSlash(fileName, nextone + 1);
		}
		return nextone;
	}
}
