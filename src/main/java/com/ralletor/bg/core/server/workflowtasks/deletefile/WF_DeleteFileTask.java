package com.ralletor.bg.core.server.workflowtasks.deletefile;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * This workflow task deletes a set of files (directories are deleted
 * together with their contents).
 *
 * Output file handling:
 * - the parameter 'IgnoreMarked' defines whether marked files are searched for:
 *    + if it is missing or FALSE, the marked files are deleted and the
 *      task inputs are passed to the outbox
 *    + otherwise (or if no marked files are found) the task inputs
 *      themselves are deleted
 *
 * - Files that fail the filetype check or can't be deleted are not
 *   deleted and, when the task inputs are deleted, are passed to the outbox.
 */
public class WF_DeleteFileTask extends WF_TTask {

	public static final String sDeleteFileTaskName = "DeleteFileTask";

	public WF_DeleteFileTask () {
		super();
	}

	public int Execute (AT_TTicket aTicket) throws Exception {
		return Execute(aTicket, false);
	}

	/**
	 * Shared entry point. When aDeleteAllFiles is true, IgnoreMarked is forced to true, so the
	 * task inputs themselves are deleted. Returns 0 when no deletion failed and 2 when at least
	 * one failed; rejected file types do not change the result.
	 */
	int Execute (AT_TTicket aTicket, boolean aDeleteAllFiles) throws Exception {
		int result = 0;

		// to synchronize with other components
		this.BeginTask(aTicket, "fldelete");

		// init result counters
		int failed   = 0,  rejected = 0, allowed = 0;

		Vector fileToDelete = null;

		// first we search for possible marked files to delete
		boolean taskFoundBasedOnNoMarked = false;

		Hashtable params = aTicket.Parameters();
		// A missing IgnoreMarked means marked files are searched for. A value that is not a
		// Boolean throws ClassCastException here.
		Boolean touse = (Boolean) params.get("IgnoreMarked");
		boolean ignoreMarkedFiles =    (touse != null) 
		? touse.booleanValue() 
				: false;

				if (aDeleteAllFiles)
					ignoreMarkedFiles = true;

				if (!ignoreMarkedFiles) {
					try {

						// get marked files that must be deleted 
						SetStage("deletefile.stage.findfile");

						fileToDelete = this.findMarkedFiles();

						if (fileToDelete != null) {

							// Once marked files are found, only they are deleted, and the task
							// inputs are passed to the outbox untouched.
							taskFoundBasedOnNoMarked = true;

							int sz = fileToDelete.size();
							for (int i = 0; i < sz; i++) {
								BG_TURL inputFile = (BG_TURL)fileToDelete.get(i);
								String msg2show = inputFile.toString2();
								this.AddMessage ("INFO", "deletefile.markedfilefound", msg2show);
							}
						} else {
							taskFoundBasedOnNoMarked = false;
							this.AddMessage ("INFO", "deletefile.nomarkfiletaskfound");
						}

					} catch(NoMarkFileTicketException e) {

						this.AddMessage ("INFO", "copyfile.nomarkfileticketfound");
						// The message is logged and the exception is rethrown, so nothing below
						// runs for this ticket.
						throw e;    

					}   
				} else if (!aDeleteAllFiles)
					this.Log2 (0, true, "Ignoring marked files, if any");

				// Use an empty vector when no marked files were found, so the loops below work
				// unchanged.
				if (fileToDelete == null)
					fileToDelete = new Vector(1 + NumberTaskInputs());

				// create info for next task
				TW_TTask.TW_TTaskOutput out =  
					new TW_TTask.TW_TTaskOutput (
							"file"
					);        

				// put all task inputs in array
				for (int i = 0; i < NumberTaskInputs(); i++) {
					BG_TURL thisfile =
						GetTaskInputContext(i).InputFile();

					if (!taskFoundBasedOnNoMarked)
						fileToDelete.addElement (thisfile);
					else 
						out.AddOutputFile (thisfile);

				}

				// This count is taken before the loop and is the progress divisor. For 4 files the
				// progress runs 0, 25, 50, 75. When it is 0 the loop body never runs, so there is
				// no division by zero.
				int numberOfDeletePlusRejectFiles = fileToDelete.size();

				// vectors of deleted files and deleted directories (=folders)
				Vector successfullyDeletedFiles = new Vector(numberOfDeletePlusRejectFiles + 1);
				Vector successfullyDeletedDirectories = new Vector(numberOfDeletePlusRejectFiles + 1);

				// get filetypes 
				Vector fileTypesToDelete = null;
				// Only a Vector value acts as a type filter. A missing value, or any other type,
				// lets every file through.
				Object fileTypesObj = params.get("FileTypes");

				if(fileTypesObj != null && fileTypesObj instanceof Vector)
					fileTypesToDelete = (Vector)fileTypesObj;

				String jobid = null;

				// delete all ...
				SetStage("deletefile.stage.deleting");
				for(int i = 0; i < fileToDelete.size(); i++) {
					if (Canceled())
						throw new TW_ETaskCanceled(aTicket.TaskName());
					SetProgress(i * 100 / numberOfDeletePlusRejectFiles);
					BG_TURL thisfile = (BG_TURL)fileToDelete.get(i);

					boolean rejectThis = false;

					if(fileTypesToDelete != null) {
						String type = GetFSProxy().TrueType(thisfile);

						boolean okfound = false;
						for(Iterator iter = fileTypesToDelete.iterator(); !okfound && iter.hasNext();) {
							String filetype = (String)iter.next();
							// The comparison ignores case, and every entry in FileTypes is cast to
							// String.
							if (type.equalsIgnoreCase(filetype)) {
								okfound = true;
							}
						}

						if (!okfound) {
							this.AddMessage ("INFO", "deletefile.filetypenotok", thisfile.toString2(), type);
							rejected ++;
							rejectThis = true;

							// Rejected files go to the outbox only when the task inputs are being
							// deleted. In marked mode the inputs were already forwarded.
							if (!taskFoundBasedOnNoMarked) {
								// add file to next task
								out.AddOutputFile (thisfile);
								AddOutputFileTypePattern (thisfile.FileNameAsPattern(), type);
							}
						}
					}

					if(!rejectThis) {  
						File realFile2Delete = new File (thisfile.LocalName());
						// Check for a directory before deleting, because after a successful delete
						// isDirectory() returns false.
						boolean isDir = realFile2Delete.isDirectory();
						boolean deletedOk = DeleteFile (realFile2Delete);

						if(!deletedOk) {
							failed++;
							this.AddMessage ("ERROR", "deletefile.problem", thisfile.toString2());
							if (!taskFoundBasedOnNoMarked) {
								// add file to next task
								out.AddOutputFile (thisfile);
							}
						} else {
							// add file to deleted files vector...
							if (isDir) {
								successfullyDeletedDirectories.addElement(thisfile);
							} else {
								successfullyDeletedFiles.addElement(thisfile);

								// Side metadata is removed only for plain files, not for
								// directories.
								DeleteMetaData(realFile2Delete);
							}

							this.AddMessage ("INFO","deletefile.deletefilesok", realFile2Delete.toString());
						}
					}
				}      

				// add resultant file(s) to task output context
				this.AddTaskOutputContext(out);

				// report deleted directories and files
				this.ReportDeletedFiles(successfullyDeletedDirectories, successfullyDeletedFiles);

				// This cancel check comes after the output context and the report are already
				// recorded.
				if (Canceled())
					throw new TW_ETaskCanceled(aTicket.TaskName());

				result = (failed == 0) ? 0 : 2;

				// to synchronize with other components
				this.EndTask(aTicket);

				return result; 
	}

	/**
	 * Tries to delete a given file/directory.
	 * 
	 * @param aFile File or directory to delete
	 * @return true if file/directory has been deleted
	 */
	private static boolean DeleteFile (File aFile) {
		// First tries a plain delete. If that fails and children can be listed, it deletes them
		// recursively and retries once. Throwables are swallowed, and the result is taken from
		// exists() alone, so a path that never existed counts as deleted.
		try {  
			if (!aFile.delete()) {
				// if aFile is dir, try to delete the files inside dir and try again...
				File[] files = aFile.listFiles();      
				if (files != null) {
					for(int i = 0; i < files.length; i++) {
						DeleteFile(files[i]);
					}
					aFile.delete();
				}

			}
		} catch (Throwable t) {
		}
		return !aFile.exists();
	}

	/**
	 * Deletes the metadata of a given file (metadata hidden file).
	 * @param aFile given file.
	 */
	private static void DeleteMetaData (File aFile) {
		try {
			// For /a/x.pdf this removes /a/.metadata/.x.pdf.info and /a/.view/x.pdf. Each one has
			// its own try block, so a failure on the first does not skip the second.
			File metadataparent = new File (aFile.getParentFile(), ".metadata");
			File metadatafile = new File (metadataparent, "." + aFile.getName() + ".info");
			WF_DeleteFileTask.DeleteFile (metadatafile);
		} catch (Throwable t) {
		}

		try {
			File viewparent = new File (aFile.getParentFile(), ".view");
			File viewfile = new File (viewparent, aFile.getName());
			WF_DeleteFileTask.DeleteFile (viewfile);
		} catch (Throwable t) {
		}
	}



}
