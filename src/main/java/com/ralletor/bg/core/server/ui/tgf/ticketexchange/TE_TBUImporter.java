/*
 * Imports selected data from a backup folder: it takes the first file named "DFSZIP_*.zip" and
 * copies matching user smart-name subtrees into the config server and matching tickets into the
 * ticket store. Callers set the folder, flags, regex patterns and proxies through the setters,
 * then call himport. Smart names are read from the serialized "CFS/Config.db" tree and merged
 * child by child into the server's tree, which is written back only when something changed.
 * Tickets come from the "TICKETS/tickets.idx" index, which lists ticket names per task; each entry
 * whose task and ticket names fully match the patterns is loaded by ID and saved under
 * "task/ticket". Patterns use Matcher.matches, so they must match the whole name.
 */
package com.ralletor.bg.core.server.ui.tgf.ticketexchange;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TInfo;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

class TE_TBUImporter
{
/**
 * The same path is used to find the subtree inside the backup's config tree and to read and write
 * the live config-server tree.
 */
private final static String sUserSNTree     = "Resources/tname_user_v010";
private final static String sTicDir         = "TICKETS";
private final static String sTicFil         = "tickets.idx";

void setBackupFolder(File a_bu_folder)
{
	iBackupFolder =	 a_bu_folder;
}

void setCFSProxy(CFS_TProxy a_cfs_proxy)
{
	iCFSProxy =	 a_cfs_proxy;
}

void setATProxy(AT_TProxy a_at_proxy)
{
	iATProxy =	 a_at_proxy;
}

void setImportSmartNames(boolean									a_import_sn)
{
	iSmartnames = a_import_sn;
}

void setImportTickets(boolean									a_import_tics)
{
	iTickets = a_import_tics;
}

void setPatternSmartNames(String									a_pat_sn)
{
	iPatSmartnames = a_pat_sn;
}

void setPatternTicketNames(String									a_pat_tic_names)
{
	iPatTicketNames = a_pat_tic_names;
}

void setPatternTaskNames(String									a_pat_tsk_names)
{
	iPatTaskNames = a_pat_tsk_names;
}

/**
 * Locates the backup ZIP, then runs the smart-name import before the ticket import, each only if
 * its flag is set. The counts are printed to stdout. An invalid pattern or a failed read
 * propagates to the caller.
 */
void himport()
throws	Exception
{
File	src_folder = null;
int		handled = 0;
File	zip_file = null;

	src_folder = iBackupFolder;
	zip_file = VerifyZIPAvailable(src_folder,"DFSZIP_");
	if (zip_file == null)
		throw new Exception("No relevant backup data file found in folder "+iBackupFolder);
	
	System.out.println("Importing data from "+iBackupFolder);

	if (iSmartnames)
	{
	int[]	snames_handled;
		// Index 0 counts newly added names and index 1 counts replaced ones, as filled by
		// MergeSNTrees.
		snames_handled = himportSmartNames(zip_file,iPatSmartnames);
		System.out.println("adapted smartnames: "+snames_handled[1]);
		System.out.println("new     smartnames: "+snames_handled[0]);
	}

	if (iTickets)
	{
		handled = himportTickets(zip_file,iPatTaskNames,iPatTicketNames);
		System.out.println("handled tickets: "+handled);
	}
}

private int[] himportSmartNames( final	File	zip_file,
												final	String	 filter
												)
throws Exception
{
BG_TTree		bu_cfs_tree = null;
BG_TTree		r_sn_tree = null;
BG_TTree		letter_tree = null;
int[]	handled = null;
boolean	modified = false;
Matcher			path_match = null;

	// Compiles the pattern once; MergeSNTrees reuses this matcher by resetting it for each name.
	path_match = Pattern.compile(filter).matcher("");
	
	bu_cfs_tree = ExtractBUCFSTree(zip_file);
	r_sn_tree = bu_cfs_tree.GetChild(TE_TBUImporter.sUserSNTree,47);
	if (r_sn_tree == null)
		throw new Exception("Problem reading Configuration data from backup");

	// The live tree is changed in place by the merge and is sent back to the server only when at
	// least one child was added or replaced. For example, 2 new plus 1 replaced gives 3 > 0, so it
	// is written.
	letter_tree = (BG_TTree) iCFSProxy.Get(TE_TBUImporter.sUserSNTree);
	handled = MergeSNTrees(r_sn_tree,letter_tree,path_match);
	modified = (handled[0]+handled[1]) > 0;
	if (modified)
		iCFSProxy.SetAt(TE_TBUImporter.sUserSNTree,letter_tree);
	return handled;
}

/**
 * For each child of the backup tree whose name fully matches, any same-named target child is
 * removed and replaced by the backup subtree as a whole. Non-matching backup children and
 * target-only children are left untouched. Example: the backup has A and B, the target has A, and
 * the pattern is ".*"; the result is {1 new, 1 replaced}.
 */
private static int[] MergeSNTrees( 	  BG_TTree bu_tree,
								  	  		  BG_TTree target_tree,
								  	  		 Matcher   path_match
								  	  		)
{
String[]			children = null;
int				 	pos = 0;
BG_TTree		data_tree = null;
Object				removed = null;
int[]			n_handled = new int[2];

    children = bu_tree.GetChildrenList();
	for (pos = 0; pos < children.length; pos++)
	{
		path_match.reset(children[pos]);
		if (path_match.matches())
		{
			data_tree = bu_tree.GetChild(children[pos]);
			/* 	An existing target path is replaced totally
			 	by the particular data of the backup.
			 */
			removed = target_tree.Remove(children[pos]);
			target_tree.Add(children[pos],data_tree);
			
			if (removed != null)
				n_handled[1]++;
			else
				n_handled[0]++;
		}
	}
	return n_handled;
}

/**
 * Deserializes the backup's config-server tree; the ZIP is closed in the finally block even when
 * reading fails.
 */
private static BG_TTree ExtractBUCFSTree( final File zip_file )
throws Exception
{
InputStream	m_stream = null;
BG_TTree		tree = null;

TE_TBUImporter.TZipFileReader zip_reader = null;

	try {
	zip_reader = new TZipFileReader(zip_file);
	m_stream = zip_reader.getInputStream("CFS/Config.db");
	tree = (BG_TTree) new BG_TInputStream(m_stream).ReadObject();
	}finally{
		if (zip_reader != null)
			zip_reader.dispose();
	}
	return tree;
}

/**
 * One reader serves both the index and every ticket entry; it stays open across ProcessTicMetaData
 * and is closed in finally. Processing is skipped when the index yields no entries.
 */
private int himportTickets( 		  File   zip_file,
								 final String task_filter,
								 final String ticket_filter
		   					)
throws Exception
{
ArrayList<Object[]> handled = null;

Matcher			task_path_match = null;
Matcher			tic_name_match = null;

	task_path_match = Pattern.compile(task_filter).matcher("");
	tic_name_match = Pattern.compile(ticket_filter).matcher("");


TZipFileReader zip_reader = null;
int							 n_handled = 0;
	try {
		zip_reader = new TZipFileReader(zip_file);
		handled = ExtractZippedTicMetaData(zip_reader);
		if ((handled != null)&&(handled.size() > 0))
		{
			n_handled = ProcessTicMetaData(handled,zip_reader,task_path_match,tic_name_match);
	 	}
	}finally{
		if (zip_reader != null)
			zip_reader.dispose();
	}
	return n_handled;
}

/**
 * The index is two levels deep, tasks and then ticket names, and each entry becomes [task name,
 * ticket name, AT_TInfo]. Ticket names equal to "Default", compared without case, are skipped.
 * Returns an empty list, not null, when the index tree is null.
 */
private ArrayList<Object[]> ExtractZippedTicMetaData(TZipFileReader zip_reader)
throws Exception
{
BG_TTree				tic_idx_tree = null;
ArrayList<Object[]> handled = new ArrayList<Object[]>(100);

InputStream	m_stream = null;

	m_stream = zip_reader.getInputStream(TE_TBUImporter.sTicDir+"/"+TE_TBUImporter.sTicFil);
	tic_idx_tree = (BG_TTree) new BG_TInputStream(m_stream).ReadObject();
	if (tic_idx_tree != null)
	{
	String[]			task_names = null;
	BG_TTree		  tic_tree = null;
	String[]			tic_names = null;
	String					task_token = null;
	AT_TInfo							 tic_info = null;
	Object[]				result_entry = null;

		task_names = tic_idx_tree.GetChildrenList();
		if (task_names != null)
		{
			for (int t_idx = 0; t_idx < task_names.length; t_idx++)
			{
			  task_token = task_names[t_idx];
			  tic_tree = tic_idx_tree.GetChild(task_token);
			  tic_names = tic_tree.GetChildrenList();
			  if (tic_names != null)
			  {
			  	for (int i = 0; i < tic_names.length; i++)
			  	{
			  	if (!"Default".equalsIgnoreCase(tic_names[i]))
			  	{
			  	  tic_info = (AT_TInfo) tic_tree.GetDataOfChild(tic_names[i],47);
				  result_entry = new Object[]{task_token,tic_names[i],tic_info};

				  handled.add(result_entry);
				  } // if
				} // for i
			  } // if
			} // for t_idx
		} // if
	} // if

	return handled;
}

/**
 * Keeps list order. An entry is imported only when its task name matches the task pattern and its
 * ticket name is not "Default" and matches the ticket pattern. Example: ["T1","t2",info with ID
 * 17] under ".*" patterns reads "TICKETS/17" and saves it as "T1/t2". Only non-null tickets are
 * counted.
 */
private int ProcessTicMetaData(final	 	ArrayList<Object[]>	ticket_data,
									TZipFileReader zip_reader,
									final 	Matcher				task_path_match,
									final		Matcher				tic_name_match
									) 
throws Exception
{
int				n_imp = 0;
Object[]		tic_meta_data = null;
String			host_token = null;
String			ex_task_token = null;
String			ex_part_task_token = null;
AT_TTicket		ticket = null;
AT_TInfo		tic_info = null;

String			tic_internal_path = null;
	// extract ticket and paste it into database
	for (Iterator<Object[]> iter = ticket_data.iterator(); iter.hasNext(); )
	{
	  tic_meta_data = iter.next();

		// does the task name fit into the selected task name scheme ?
		ex_task_token = (String) tic_meta_data[0];
		task_path_match.reset(ex_task_token);
		if (task_path_match.matches())
		{
			// does the ticket name fit into the selected ticket name scheme ?
			ex_part_task_token = (String) tic_meta_data[1];

			if (!"Default".equalsIgnoreCase(ex_part_task_token))
			{ 
				 tic_name_match.reset(ex_part_task_token);
				 if (tic_name_match.matches())
				 {
					tic_info = (AT_TInfo) tic_meta_data[2];
					host_token = ex_task_token+"/"+ex_part_task_token;
				 	tic_internal_path = sTicDir+"/"+tic_info.ID();
					ticket = ExtractBUTicket(zip_reader,tic_internal_path);
					if (ticket != null)
					{
						iATProxy.Save(host_token,ticket);
						n_imp++;
				 	}// if
				 }//if
			 }// if
		} // if
	}// for

	return n_imp;
}

/**
 * The returned stream is not closed here; it is released when the reader's JarFile is closed.
 */
private static AT_TTicket ExtractBUTicket( 		   TZipFileReader	zip_reader, 
										 final String	tic_path) 
	throws Exception
{
AT_TTicket		tic = null;
InputStream	m_stream = null;

	m_stream = zip_reader.getInputStream(tic_path);
	tic = (AT_TTicket) new BG_TInputStream(m_stream).ReadObject();
	
	return tic;
}

/**
 * Returns the first matching name that File.list reports. That order is unspecified, so when
 * several backups match, which one is used is not fixed. Returns null when none match or the
 * folder cannot be listed.
 */
private static File VerifyZIPAvailable(final File src_folder,final String 	sZipFileMask)
{
File			backup_zip = null;
String[]		zip_files = null;

	backup_zip = null;
	zip_files = src_folder.list(new TZipFileFilter(sZipFileMask));
	if ((zip_files != null)&&(zip_files.length > 0))
		backup_zip = new File(src_folder,zip_files[0]);
	return backup_zip;
}

/**
 * Case-sensitive: "DFSZIP_a.zip" is accepted, but "DFSZIP_a.ZIP" and "x_DFSZIP_a.zip" are not.
 */
private static	class TZipFileFilter implements FilenameFilter
{
	private String 	iPrefix;

	TZipFileFilter(String a_prefix)
	{
		iPrefix = a_prefix;
	}

	public boolean accept(File dir, String name) 
	{
		boolean		result = false;
		if (name.startsWith(iPrefix))
		{ // here we have the prefix string
			// now check if ZIP file
			result = name.endsWith(".zip");
		}
		return result;
	}
}

/**
 * Opens the archive read-only as a JarFile with signature verification off. getInputStream returns
 * null for a missing entry, or else an 8192-byte buffered stream. dispose ignores any error on
 * close.
 */
private static class TZipFileReader 
{
private JarFile	iZipFile = null;

TZipFileReader(File a_path)
throws ZipException, IOException
{
	iZipFile = new JarFile(a_path, false, JarFile.OPEN_READ);
}

void dispose()
{
	if (iZipFile != null)
	{
		try{
			iZipFile.close();
		}catch (Throwable _t){}
	} // if
}

InputStream getInputStream(String tree_entry_path)throws Exception
{
InputStream		zip_input_stream = null;
ZipEntry		zip_entry = null;

	zip_entry = iZipFile.getEntry(tree_entry_path);
	if (zip_entry != null)
	{
		zip_input_stream = new BufferedInputStream(
								  iZipFile.getInputStream(zip_entry),8192);
	}// if
	return zip_input_stream;
}
}// class

/**
 * Set through the setters before himport; each proxy is used only when its matching import flag is
 * true.
 */
private CFS_TProxy		iCFSProxy;
private AT_TProxy		iATProxy;

private	File			iBackupFolder;

private boolean			iSmartnames;
private boolean			iTickets;

private String			iPatSmartnames;
private String		iPatTaskNames;
private String		iPatTicketNames;
}// class TE_TBUImporter
