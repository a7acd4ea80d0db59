/*
 * Command-line tool that logs in to a server and prints a text report of its configuration tree,
 * tickets, groups, roles and users, access points, marks and script files, either to standard
 * output or to a UTF-8 file. main turns the flags into the static sdo switches, then the
 * constructor does the whole run. It sets the client identity, logs in, stops unless the user is
 * an admin, installs the authenticator, checks whether this host is the master, and runs the
 * chosen sections in a fixed order. Every section writes through dumpLine, which picks iOutFile or
 * System.out. The finally block logs out, cancels the connection and closes the writer.
 */
package com.ralletor.bg.core.server.utl.cfgdumper;

import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TSWFTHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.server.auth.clt.A_TGroup;
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.server.auth.clt.A_TRole;
import com.dorviza.server.auth.clt.A_TUser;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;
import com.dorviza.server.runscript.task.RunScriptTaskProxy;
import com.dorviza.wf.swft.ticket.SWFT_TTicketHandler;

import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

public class CFG_Dumper {
	String iHost;
	/**
	 * Set in the constructor before any section runs; dumpScripts and dumpSharedFolder read it to
	 * choose between listing files directly and asking a remote proxy.
	 */
	boolean iIsRunningOnMaster = false;
	/**
	 * Null means every dumpLine call goes to System.out.
	 */
	PrintWriter iOutFile = null;
	
	/**
	 * sdoAll starts true and each section flag (-cfs, -tickets, -users, -accesspoints, -scripts,
	 * -marks) clears it, so naming any section limits the report to the named ones. -lockedtickets
	 * and -allowcompare leave it set.
	 */
	static boolean sdoCFS = false;
	static boolean sdoUsers = false;
	static boolean sdoTickets = false;
	static boolean sdoAccessPoints = false;
	static boolean sdoScripts = false;
	static boolean sdoMarks = false;
	static boolean sdoAll = true;
	/**
	 * When false, a locked ticket gets its one summary line but no details or subtickets.
	 */
	static boolean sdoLockedTickets = false;
	/**
	 * Leaves the timestamp out of the report title and skips the server version section, so
	 * repeated dumps of the same server print the same text.
	 */
	static boolean sdoAllowCompare = false; 
	
	public static void main(String[] args) {
		String host = "localhost";
		
		String user = null;
		String password = null;
		int index = 0;
		String out = null;
		BufferedWriter outputWriter = null;
		
		// Each argument is tested against every flag and unknown arguments are ignored. A flag
		// that needs a value but comes last calls PrintUsage, which exits, so args[index++] never
		// runs past the array.
		while (index < args.length) {
			String arg = args[index++];
			
			if (arg.compareTo("-host") == 0) {
				if (index >= args.length)
					PrintUsage();
				host = args[index++];
			}
			if (arg.compareTo("-user") == 0) {
				if (index >= args.length)
					PrintUsage();
				user = args[index++];
			}
			if (arg.compareTo("-pwd") == 0) {
				if (index >= args.length)
					PrintUsage();
				password = args[index++];
			}
			if (arg.compareTo("-tunnel") == 0) {
				// Set as a system property before any proxy is built, so every connection made
				// later sees it.
				System.setProperty("bgm.usetunnel", "1"); 
			}
			if (arg.compareTo("-out") == 0) {
				if (index >= args.length)
					PrintUsage();
				out = args[index++];
			}
			if (arg.compareTo("-cfs") == 0) {
				sdoAll = false;
				sdoCFS = true;
			}
			if (arg.compareTo("-tickets") == 0) {
				sdoAll = false;
				sdoTickets = true;
			}
			if (arg.compareTo("-lockedtickets") == 0) {
				sdoLockedTickets = true;
			}
			if (arg.compareTo("-users") == 0) {
				sdoAll = false;
				sdoUsers = true;
			}
			if (arg.compareTo("-accesspoints") == 0) {
				sdoAll = false;
				sdoAccessPoints = true;
			}
			if (arg.compareTo("-scripts") == 0) {
				sdoAll = false;
				sdoScripts = true;
			}
			if (arg.compareTo("-marks") == 0) {
				sdoAll = false;
				sdoMarks = true;
			}
			
			if (arg.compareTo("-allowcompare") == 0) {
				sdoAllowCompare = true;
			}
			if (arg.compareTo("-help") == 0) {
				PrintUsage();
			}
		}
		// A user given without -pwd is prompted for a password; with no console available the
		// process prints a message and exits with status 0.
		if (user != null && password == null) {
			Console cons = System.console();
			if (cons == null) {
				System.out.println("Couldn't get Console instance");
				System.exit(0);
			}
			char passwordArray[] = cons.readPassword("Enter password: ");
			password = new String(passwordArray);
		}
		// An empty user name or password ends in PrintUsage, which exits.
		if (user != null && password != null && !user.isEmpty() && !password.isEmpty()) {
			
			if (out!=null){
				// An existing file is overwritten. If it can't be opened, the stack trace is
				// printed and outputWriter stays null, so the report goes to standard output.
				try {
					File logFile = new File(out);
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8);
					outputWriter = new BufferedWriter(outputStreamWriter);
					System.out.println("Writing output to "+out);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The constructor does all the work; the object is not kept.
			new CFG_Dumper(host, user, password, outputWriter);
			
			
		}else{
			System.out.println("No user name and password specified.");
			PrintUsage();
		}
	}
	
	
	/**
	 * Always ends the process with status 0, so callers in main never continue past it.
	 */
	public static void PrintUsage() {
		System.out.println("Usage: CFG_Dumper -user <username> [-pwd <password>] [options] ");
		System.out.println("options:");
		System.out.println("     -host <hostname>");
		System.out.println("     -tunnel");
		System.out.println("     -cfs");
		System.out.println("     -out <filename>");
		System.out.println("     -users");
		System.out.println("     -tickets");
		System.out.println("     -accesspoints");
		System.out.println("     -scripts");
		System.out.println("     -marks");
		System.exit(0);
	}

	
	/**
	 * iHost is used for every proxy and for the UNC paths in dumpSharedFolder.
	 */
	public CFG_Dumper(String iHost, String user, String password, BufferedWriter outputWriter) {
		boolean isLoggedin = false;
		A_TProxy lAuthProxy = null;
		this.iHost=iHost;
		if (outputWriter != null) {
			iOutFile = new PrintWriter(outputWriter);
		}
		try {
			BGM_TClient.SetClientIdentification("CFG_Dumper");
			BGM_TClient.SetUserAgent("CFG_Dumper");
			// Printed before login, so even a failed login leaves the header in the output.
			dumpTitle("Configuration dump of " + iHost + " " + (sdoAllowCompare ? "" : Instant.now()) , '*');
			dumpLine();
			lAuthProxy = new A_TProxy(iHost);
			
			Map<String,Object> loginInfo=lAuthProxy.login(user, password.toCharArray());
			A_TUser logedInUser = (A_TUser) loginInfo.get("user");
			// The finally block still runs after this return. isLoggedin is still false, so only
			// CancelConnection is called there, not logout.
			if (!logedInUser.isAdmin()) {
				System.out.println("User " + user + " has no admin rights");
				return;
			}
			isLoggedin = true;
			//get the rights from the server and store in the BGM_TAuthenticator
			BGM_TAuthenticator.setInstance(lAuthProxy.getAuthenticator());
			
			// Get info from Authentication Server
			if (!sdoAllowCompare) {
				Map<String,String> versionInfo = lAuthProxy.getServerVersionInfo();
				dumpTitle("Server Info", '=');
				versionInfo.forEach((key,value) -> dumpLine("  " + key + "\t = " + value));
			}
				
			// Get info about the Master server
			BGM_TProxy lMasterProxy = new BGM_TProxy(iHost);
			// The master name is compared to the local host name ignoring case. If the local name
			// can't be resolved the flag stays false and the remote-proxy paths are used.
			String lMasterServer = lMasterProxy.MasterServerName();
			try {
				if (InetAddress.getLocalHost().getHostName().equalsIgnoreCase(lMasterServer)) {
					iIsRunningOnMaster = true;
				}
			} catch (UnknownHostException e) {
				System.out.println("Hostname can not be resolved");
			}
			lMasterProxy.CancelConnection();
						
			// Dump CFS scheme 
			if (sdoAll || sdoCFS || sdoTickets)
				dumpCFGandTickets();

			if (sdoAll || sdoUsers)
				dumpUsers(lAuthProxy);
			if (sdoAll || sdoAccessPoints)
				dumpAccessPoints();				
			if (sdoAll || sdoMarks)
				dumpMarks();
			if (sdoAll || sdoScripts)
				dumpScripts();
			
		} 
		catch (Exception e) {
			// An exception in any section skips every later section; the finally block still runs.
			e.printStackTrace();
		}
		finally {
			if (isLoggedin){
				try {
					lAuthProxy.logout();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			if (lAuthProxy != null)
				lAuthProxy.CancelConnection();
		
			// Closing the BufferedWriter flushes all that iOutFile wrote, since the PrintWriter
			// has no buffer of its own.
			if (outputWriter != null) {
				try {
					outputWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Both subsections list the same share and volume, one with root "dat" and one with root
	 * "DynamicMarks", indented four spaces.
	 */
	private void dumpMarks() {
		dumpTitle("Marks", '=');
		String ind1 = "  ";
		dumpTitle("SmartMarks", '-', ind1);
		dumpSharedFolder("bg_data_marks", "bg_data_marks_v010", "dat", ind1 + "  ");
		dumpTitle("DynamicMarks", '-', ind1);
		dumpSharedFolder("bg_data_marks", "bg_data_marks_v010", "DynamicMarks",  ind1 + "  ");
	}

				
	/**
	 * On the master the folder named by the environment variable is listed directly. Otherwise
	 * getInfo returns "ScriptTypes", a list of types, and "ScriptFiles", a map from each type to
	 * its file names.
	 */
	private void dumpScripts() {
		dumpTitle("Script Runner Scripts", '=');
		if (iIsRunningOnMaster) {
			dumpFiles(System.getenv("bg_data_fastserver_v100") + "\\scripts\\", "  ");
		} else {
			try {
				RunScriptTaskProxy run = new  RunScriptTaskProxy(iHost);
				Map<String, Object> info = run.getInfo("NONE");
				Map<String,List<String>> files = (Map<String,List<String>>)info.get("ScriptFiles");
				List<String> types = (List<String>)info.get("ScriptTypes");
				// A type with no entry in ScriptFiles gives null here; the exception is caught
				// below and ends the listing.
				for (int i = 0; i < types.size(); i++) {
					dumpTitle(types.get(i), '-', "  ");
					List<String> scripts = files.get(types.get(i));
					for (int j = 0; j < scripts.size(); j++) {
						dumpLine("    " + scripts.get(j));
					}
				}
				run.cancelConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On the master the share is read as a UNC path; for example, host h with vol
	 * "bg_data_marks_v010" and rootdir "dat" gives \\h\bg_data_marks_v010\dat. The server argument
	 * is only passed to the remote getFilesList call, whose lines are printed as they come.
	 */
	private void dumpSharedFolder(String server, String vol, String rootdir, String ind) {
		if (iIsRunningOnMaster) {
			dumpFiles ("\\\\" + iHost + "\\" + vol + "\\" + rootdir, ind);
		} else {
			try {
				Log_TProxy run = new  Log_TProxy(iHost);
				List<String> list = run.getFilesList(server, rootdir, "", new Vector<String>(), false);
				Iterator<String> pos = list.iterator();
				while (pos.hasNext()) {
					String line = pos.next();
					dumpLine(ind + line);
				}
				run.CancelConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}


	/**
	 * Lists a directory tree depth first and adds two spaces of indent per level. listFiles
	 * returns null when the path is not a readable directory, and that prints "no files found".
	 */
	private void dumpFiles(String rootDir, String ind) {
		File rootFolder = new File(rootDir);
		File[] files = rootFolder.listFiles();
		// hh is the 12-hour clock with no AM/PM marker, so 09:00 and 21:00 print the same.
		SimpleDateFormat myFormatObj = new SimpleDateFormat("dd/MM/yyyy - hh:mm:ss");

		dumpLine();
		dumpLine(ind + "Directory of " + rootDir );
		if (files == null) {
			dumpLine(ind + "no files found");
			return;
		}
		dumpLine();
		for (File f : files) {
			if (f.isFile()) {
				// byteCountToDisplaySize rounds down to whole units; for example 2048 bytes prints
				// "2 KB" and 2047 prints "2047 bytes".
				dumpLine(ind + myFormatObj.format(f.lastModified()) + "\t" + FileUtils.byteCountToDisplaySize(f.length()) + "\t" + f.getName());
			} else if (f.isDirectory()) {
				dumpLine(ind + myFormatObj.format(f.lastModified()) + "\t" + "<DIR>" + "\t" + f.getName());
				// Entries come in the order listFiles returns, which File does not define.
				dumpFiles(f.getAbsolutePath(), ind + "  ");
			}
		}
	}


	private void dumpAccessPoints() {
		dumpTitle("Access Points", '=');

		try {
			BUC_TProxy accessPointProxy= new BUC_TProxy(iHost);
			short[] types = new short[1];
			types[0] = 1;
			// Queries with an empty filter set and a single type code.
			Vector<BUC_TPoint> accessPoints = accessPointProxy.QueryPointAll(new DB_TFilterSet(), types);
			for (int i = 0; i < accessPoints.size(); i++) {
				BUC_TPoint ap = accessPoints.get(i);
				dumpTitle(ap.getName(), '-', "  ");
				String apinfo = makeIndented(ap, "    ");
				dumpLine(apinfo);
			}	
			if (accessPoints.size() == 0) {
				dumpLine("  no access points found.");
			}
			accessPointProxy.CancelConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Each list call fills the given list with entries iStart+1 through iStart+pageSize and
	 * returns the total count. The loop asks for the next page while iStart <= total. For example,
	 * with total 250 it requests 1-100, 101-200 and 201-300, then stops at iStart 300. With total
	 * 100 it also requests 101-200.
	 */
	public void dumpUsers(A_TProxy eskoAAC) {
		int pageSize = 100;
		dumpTitle("Groups/Roles/Users", '=');
		try {
			int total = 0;
			int iStart = 0;
			List<A_TGroup> groupTuples = new ArrayList<>();
			DB_TFilterSet tFilterSet = new DB_TFilterSet();
			short[] typeGroups = { 4 };

			String ind1 = "  ";
			dumpTitle("Groups", '-', ind1);

			// page through the results; the call returns the total number of entries
			do {
				total = eskoAAC.listGroups(groupTuples, tFilterSet, typeGroups, iStart + 1, iStart + pageSize);

				for (int i = 0; i < groupTuples.size(); i++) {
					String groupInfo = "";
					String userInfo = "";
					A_TGroup groupTuple = groupTuples.get(i);
					// Each group costs two more server calls, one for its users and one for its
					// roles.
					List<A_TUser> users = eskoAAC.listUsersOfGroupEx(groupTuple.getId());
					if (users.size()==0) {
						userInfo = "contains no users";
					} else {
						userInfo = "contains " + users.size() + " user(s):";
					}
					dumpLine(ind1 + "  " + groupTuple.getName());
					dumpLine(ind1 + "    " + groupTuple.getName() + " " + userInfo);
					for (int j = 0; j < users.size(); j++) {
						dumpLine(ind1 + "      " + users.get(j).getName());
					}
					List<A_TRole> roles = eskoAAC.listRolesOfGroupEx(groupTuple.getId());
					if (roles.size()==0) {
						groupInfo = "has no roles";
					} else {
						groupInfo = "has " + roles.size() + "role(s):";
					}
					dumpLine(ind1 + "    " + groupTuple.getName() + " " + groupInfo);
					for (int j = 0; j < roles.size(); j++) {
						dumpLine(ind1 + "      " + roles.get(j).getName());
					}
					
				}
				iStart += pageSize;
			} while (iStart <= total);

			total = 0;
			iStart = 0;
			List<A_TRole> roleTuples = new ArrayList<>();
			short[] typeRoles = { 3 };
			String ind2 = "  ";
			dumpLine("");
			dumpTitle("Roles", '-', ind2);

			do {
				total = eskoAAC.listRoles(roleTuples, tFilterSet, typeRoles, iStart + 1, iStart + pageSize);

				for (int i = 0; i < roleTuples.size(); i++) {
					A_TRole roleTuple = roleTuples.get(i);
					dumpLine(ind2 + "  " + roleTuple.getName());
				}
				iStart += pageSize;
			} while (iStart <= total);
			// total is the count from the last call, so this message appears only when the server
			// reports no roles. The groups and users sections have no such message.
			if (total==0) {
				dumpLine(ind2 + "  " + "no roles found.");
			}	
			
			total = 0;
			iStart = 0;
			List<A_TUser> userTuples = new ArrayList<>();
			short[] typeUsers = { 7 };
			String ind3 = "  ";
			dumpLine("");
			dumpTitle("Users", '-', ind3);
			do {
				total = eskoAAC.listUsers(userTuples, tFilterSet, typeUsers, iStart + 1, iStart + pageSize);

				for (int i = 0; i < userTuples.size(); i++) {
					A_TUser userTupple = userTuples.get(i);
					// Null email, display name and description print as "-". The admin marker is
					// added only for admin users.
					String email = userTupple.getEMail();
					if (email ==null)
						email = "-";
					String displayName = userTupple.getDisplayName();
					if (displayName ==null)
						displayName = "-";
					String descr = userTupple.getDescription();
					if (descr ==null)
						descr = "-";
					String userinfo = ind3 + userTupple.getName() + "(displayname:" + displayName + " email:" + email + " description:" + descr + " type:" + userTupple.getType() + ")" + (userTupple.isAdmin() ? " (Admin)" : "");
					
					dumpLine(userinfo);
				}
				iStart += pageSize;
			} while (iStart <= total);

		} catch (Exception e) {
            // Any exception here skips the remaining subsections; dumpUsers does not rethrow, so
            // the constructor goes on with the next section.
            System.out.println("exception while getting users");
			e.printStackTrace();
            System.out.println(e);
		}
	}


	/**
	 * The CFS root is fetched even when only tickets are asked for, and is printed through its
	 * toString. Ticket names are the children of "Tasks/Instances". TicketAttributes returns one
	 * table per ticket, and each table gives the name to Load.
	 */
	private void dumpCFGandTickets() {
		CFS_TProxy cfs = null;
		AT_TProxy atTicketMan = null;
		try {
			cfs = new CFS_TProxy(iHost);
			atTicketMan = new AT_TProxy(iHost);

			String ind = "   ";

			Object lCfg = cfs.Get("/");
			if (sdoAll || sdoCFS) {
				dumpTitle("Configuration", '=');
				dumpLine(ind + lCfg);
			}
			if (!(sdoAll || sdoTickets))
				return;

			dumpTitle("Tickets", '=');
			BG_TTree tree = (BG_TTree) cfs.Get("Tasks/Instances");
			Vector<Hashtable<String, String>> attrList = null;
			Vector<String> names = new java.util.Vector<String>();
			String[] children = tree.GetChildrenList();

			for (int i = 0; i < children.length; i++) {
				names.addElement(children[i]);
			}

			attrList = (Vector) atTicketMan.TicketAttributes(names);
			TM_TSWFTHelperFactory swftHlpFactory = new TM_TSWFTHelperFactory(iHost);
			// One helper serves every ticket; dumpTicket hands it each swft ticket through
			// setSWFTTicket before using it.
			SWFT_TTicketHandler swftPPHelper = (SWFT_TTicketHandler) swftHlpFactory.MakeSWFTPPHelper();

			dumpLine(ind + attrList.size() + " tickets found");
			for (Hashtable<String, String> item : attrList) {

				String tn = item.get("TaskName");
				String task = item.get("Name");
				// With a TaskName the load name is "TaskName/Name"; for example TaskName "swft"
				// and Name "T1" give "swft/T1". Without one, Name is used alone.
				String name = task;
				if (tn != null) {
					name = tn + "/" + task;
				}

				dumpTicket(atTicketMan.Load(name), swftPPHelper, ind);
			}
		} catch (Exception e) {
			// A failure here, for example in Load, ends the rest of the ticket listing and prints
			// only the message, not the stack.
			System.out.println("Exception caught " + e);
		} finally {
			if (atTicketMan != null)
				atTicketMan.CancelConnection();
			if (cfs != null)
				cfs.CancelConnection();
		}
	}


	/**
	 * Adds a blank line before the title and uses no indent.
	 */
	private void dumpTitle(String line, char charr) {
		dumpLine();
		dumpTitle(line, charr, "");
	}

	/**
	 * The underline is as long as the text, not counting the indent; for example "Marks" with '='
	 * gives "=====".
	 */
	private void dumpTitle(String line, char charr, String ind) {
		dumpLine(ind + line);
		StringBuilder b = new StringBuilder();
		while (b.length() < line.length()) {
			b.append(charr);
		}
		dumpLine(ind + b.toString());
	}




	private void dumpTicket(AT_TTicket ticket, SWFT_TTicketHandler th, String ind) {
		try {
			// Replaces the last three spaces of the indent with "++ ". The top level indent "   "
			// becomes "++ ", and a subticket's indent of seven spaces becomes four spaces then "++
			// ".
			String line = ind.replaceAll("   $", "++ ") + ticket.Name() + " (" + ticket.TaskName() + ")";
			Date modDate = ticket.CreationTime();
			if (modDate != null) {
				line = line + " (modification date: " + modDate + ")";
			}
			
			// A locked ticket always gets its summary line; its details follow only when
			// -lockedtickets is given.
			if (ticket.Locked()){
				dumpLine(line + " - Locked ticket");
				if (sdoLockedTickets == false)
					return;
			}
			else dumpLine(line);
			
			// For "swft" tickets, inline resources are loaded and printed recursively two levels
			// deeper, while referenced resources are listed by name only.
			if (ticket.TaskName().equals("swft")) {
				String lind = ind + "  ";
				th.setSWFTTicket(ticket);
				Vector<String> list = th.ListInLineResources();
				// A null list prints nothing, while an empty list prints the header with no
				// entries under it.
				if (list != null) {
					dumpLine(lind + "contains subticket(s):");
					for (int i = 0; i < list.size(); i++) {
						AT_TTicket subticket = th.FetchResource(list.get(i));
						if (subticket != null) {
							dumpTicket(subticket, th, lind + "  ");
						}
					}
				}
				
				Vector<String> srcList = th.ListRefResources();
				if (srcList != null && srcList.size() > 0) {
					dumpLine(lind + "references " + srcList.size() + " ticket(s):");
					for (int i = 0; i < srcList.size(); i++) {
						String src = srcList.get(i);
						dumpLine(lind + "  " + src);
					}
					dumpLine(lind);
				}
			} else {
				String lind = ind + "  ";
				// Other tickets print their attributes through BG_WriteTo, indented lind plus two
				// spaces, plus the two spaces makeIndented adds.
				dumpLine(makeIndented(ticket, lind + "  "));
			}
		} catch (Exception e) {
			// An error is reported for this ticket only; the caller goes on with the next ticket.
			e.printStackTrace();
			System.out.println(e);
		}
	}


	/**
	 * Prints a blank line to the file when one is open, otherwise to standard output.
	 */
	private void dumpLine() {
		if (iOutFile != null) {
			iOutFile.println();
		}
		else {
			System.out.println();
		}
	}


	private void dumpLine(String line) {
		if (iOutFile != null) {
			iOutFile.println(line);
		}
		else {
			System.out.println(line);
		}
	}


	/**
	 * Renders the object into a string, then puts indent plus two spaces at the start of each
	 * line. In multiline mode ^ does not match after a final line terminator, so no indent is
	 * added after the last newline.
	 */
	private String makeIndented(BG_IHumanReadable object, String indent) throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        object.BG_WriteTo(pw);
        pw.flush();
        String ticketAttributes = sw.toString();
        return ticketAttributes.replaceAll("(?m)^", indent + "  ");
	}


}
