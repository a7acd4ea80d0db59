/*
 * Copies or moves a workflow task's input files and folders into a prepared output directory and
 * publishes the results as task outputs. Execute picks its sources either from marked files found
 * through the ticket or from the task inputs, filters them by file type and derives each
 * destination. It then delegates to CopyFile or MoveFile, which recurse through CopyFiles for
 * folders. The shared TFileHandler carries each file's ".view" sidecar data along and records
 * every source/destination pair, so updateMetaDataXMLs must run after the loop to rewrite paths in
 * moved metadata XMLs. Source folders are deleted once the loop ends, and a 0/1/2 problem code is
 * returned.
 */
package com.ralletor.bg.core.server.workflowtasks.copyfile;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class WF_CopyFileTask extends WF_TTask
{
	public static final String sCopyFileTaskName = "CopyFileTask";
	
	public int Execute (AT_TTicket aTicket) throws Exception
	{
		return Execute (aTicket, false);
	}

	/**
	 * The flag forces marked-file lookup off even when the ticket's IgnoreMarked parameter is
	 * absent or false; the public single-argument Execute passes false.
	 */
	int Execute (AT_TTicket aTicket, boolean aDefIgnoreMarkFile) throws Exception
{
	int problemCode = 0;
	final String swreconsiderTask = "flcopymove";
	BeginTask (aTicket, swreconsiderTask);
	Object currMarkFiles = null;
	TW_TTask.TW_TTaskInput currInputContext = null;
	boolean dMarkFileFound = false;
	int noOfInputs = 0;
	int noOfSkippedFiles = 0;
	int noOfProblemFiles = 0; 
	int noOfOKFiles = 0; 
	int noOfOKFolders = 0;
	
	
	// A non-null ID means the task runs inside an swft context; later, failed sources go to an
	// extra "Error" output only in that context.
	String swftID = aTicket.GetSWFTID();
	if (swftID != null) 
	{
		Log2(0, true, "running in swft context (no reconsiderjob!)");
	}
	else
	{
		SetReconsiderJobInfoAndBreakWFOnJCC ();
	}
	Boolean dDefIgnoreMarkFile = (Boolean)aTicket.Parameters().get("IgnoreMarked");
	boolean doIgnoreMarkFile = dDefIgnoreMarkFile == null ? false : dDefIgnoreMarkFile.booleanValue();

	
	
	Hashtable paramHash = aTicket.Parameters();
	// View data is taken over unless TakeOverViewData is explicitly Boolean.FALSE, so a missing
	// parameter enables it.
	iFileHandler = new TFileHandler ( ! Boolean.FALSE.equals (paramHash.get("TakeOverViewData")));
	
	
	if(aDefIgnoreMarkFile)
		doIgnoreMarkFile = aDefIgnoreMarkFile;

	// Marked files, when found, replace the task inputs as the source list for the whole run; a
	// NoMarkFileTicketException is logged as a message and rethrown.
	if(!doIgnoreMarkFile)
	{
		try 
		{
			SetStage("copyfile.stage.findfile");

			currMarkFiles = findMarkedFiles ();
			if (currMarkFiles != null)
			{
				Vector markFiles = (Vector)currMarkFiles;
				noOfInputs = markFiles.size();
				for(int i = 0; i < noOfInputs; i++)
				{
					BG_TURL currentFile = (BG_TURL)markFiles.get(i);
					AddMessage ("INFO", "copyfile.markedfilefound", currentFile.toString2() );
				}
				
				dMarkFileFound = true;
			}
			else
			{
				AddMessage ("INFO", "copyfile.nomarkfiletaskfound");
			}
		}
		catch(WF_TTask.NoMarkFileTicketException e)
		{
			AddMessage ("INFO", "copyfile.nomarkfileticketfound");
			throw e;
		}
	}
	else
	{
		// The log line is only written when ignoring came from the ticket parameter, not from the
		// caller's flag.
		if(!aDefIgnoreMarkFile)
			Log2(0, true, "Ignoring marked files, if any");
	}

	BG_TURL outputDir = null;
	BG_TURL currOutputDir = null; 
	String currOutputName = null; 
	BG_TURL currSourceFile = null;
	
	// For a HotFolder source the first prepared output directory is reused for every item instead
	// of being prepared again.
	boolean dSourceEQOutput = "HotFolder".equals(aTicket.SourceType());
	
	Boolean paramMoveFlag =(Boolean)paramHash.get("MoveFlag");
	Boolean paramFAILIFEXISTS = (Boolean)paramHash.get("FAILIFEXISTS"); 
	Boolean paramOmitExtension = (Boolean)paramHash.get("OmitExtension");
	Object paramFileTypes = paramHash.get("FileTypes");
	
	
	boolean dMoveFlag = paramMoveFlag == null ? false : paramMoveFlag.booleanValue();
	boolean dFAILIFEXISTS = paramFAILIFEXISTS == null ? false : paramFAILIFEXISTS.booleanValue();
	boolean dOmitExtension = paramOmitExtension == null ? false : paramOmitExtension.booleanValue();
	Vector dDefFileTypes = null;
	// FileTypes is only used when it is a Vector; any other type leaves filtering off.
	if ( paramFileTypes != null &&  paramFileTypes instanceof Vector)
		dDefFileTypes = (Vector)paramFileTypes;

	TW_TTaskOutput outputsCont = new TW_TTaskOutput ("OK");
	TW_TTaskOutput errorOutputsCont = null;
	if(!dMarkFileFound)
		noOfInputs = NumberTaskInputs();
	

	Vector movedFiles = new Vector (noOfInputs + 1);
	Vector movedFolders = new Vector (noOfInputs + 1);
	
	String progressStage = null; 
	if (!dMoveFlag) 
		progressStage = "copyfile.stage.copying";		
	else
		progressStage = "copyfile.stage.moving";
	SetStage (progressStage);
	
	Vector currHashKey = new Vector(10); 
	boolean isCase1 = false;
	boolean isCase2 = false;
	// Case detection only applies to task inputs; case 1 also requires a single folder input, so
	// whenever isCase1 is true isCase2 is true too, and either makes the output directory itself
	// the destination.
	if (!dMarkFileFound)
	{
		isCase1 = VerifyCase1(aTicket);
		isCase2 = VerifyCase2 (aTicket); 
	}

	ArrayList folderList = null;
	String delInpFoldUpTo = null;
	boolean filesAsOutput = false;
	if(dMoveFlag)
	{
		delInpFoldUpTo = (String)paramHash.get("DelInpFoldUpTo");
		
		filesAsOutput = Boolean.TRUE.equals (paramHash.get("FilesAsOutput"));
	}
	
	for(int i = 0; i < noOfInputs; i++)
	{
	
		if ( Canceled() ) 
			throw new TW_ETaskCanceled(aTicket.TaskName());

		// Progress is the share of items started, e.g. item 2 of 4 gives 50; the loop never runs
		// with zero inputs, so there is no division by zero.
		SetProgress(i * 100 / noOfInputs);
		
		if (dMarkFileFound)
		{
			currSourceFile = (BG_TURL)((Vector)currMarkFiles).get(i); 
			AddMessage ("INFO", "copyfile.sourcefile",  currSourceFile.toString2() );
		}
		else
		{
			currInputContext=GetTaskInputContext(i); 
			currSourceFile = currInputContext.InputFile();
			AddMessage ("INFO", "copyfile.sourcefile",  currSourceFile.toString2() );
		} 

		if ( Canceled() ) 
			throw new TW_ETaskCanceled(aTicket.TaskName());
		boolean fileTypeOk = false;
		// Types are compared case-insensitively; a rejected item counts as skipped, which excludes
		// it from the denominator of the problem code.
		if(dDefFileTypes != null)
		{
			String dFileTypeSrc = GetFSProxy().TrueType(currSourceFile);
			Iterator iter = dDefFileTypes.iterator();
			while (!fileTypeOk && iter.hasNext()) 
			{
				if(dFileTypeSrc.equalsIgnoreCase((String)iter.next()))
					fileTypeOk = true;
			}
			
			if(!fileTypeOk)
			{
				AddMessage ("INFO", "copyfile.filetypenotok", dFileTypeSrc);
				noOfSkippedFiles += 1;
				continue;
			}
			
			AddOutputFileTypePattern(currSourceFile.FileNameAsPattern(), dFileTypeSrc);
		}
		currOutputName = null; 
		// For marked files the "file" template value is set to the source's file part and
		// input-dependent names are recalculated, so each output name resolves per source; without
		// an OutputName in the task info it resolves "< file/>".
		if (dMarkFileFound)
		{
			T_TName log = GetTName(); 
			try 
			{
				if ( log.IsDefined("file") )
				{
					String currLogFile = currSourceFile.FilePart();
					if(currLogFile != null)
						log.SetValue("file", currLogFile );
				}
				ResetToBeCalcInpDependentNames();
			}
			catch (Exception e)
			{
				AddMessage ("ERROR", "copyfile.problemtemplatenames");
				Log (e); 
				noOfProblemFiles += 1;
				continue; 
			}
			if ( (String)aTicket.TaskInfo().get("OutputName") == null )
				currOutputName = log.Resolve("< file/>");
			else
				currOutputName = OutputName();
		}
		else
		{
			currOutputName = OutputName();
		}
		if ( Canceled() ) 
			throw new TW_ETaskCanceled(aTicket.TaskName());
	
		// outputDir holds the first prepared directory; it only stands in for later items when the
		// source type is HotFolder.
		if ( outputDir != null && dSourceEQOutput )
			currOutputDir = outputDir;
		else
			currOutputDir = PrepareOutputDirectory();
		
		if ( outputDir == null )
			outputDir = currOutputDir; 
		
		File fsOutputDir = new File(currOutputDir.LocalName());
		File fsSource = new File(currSourceFile.LocalName());
		File fsDest;
		BG_TURL dDest;
		if(isCase1 || isCase2)
		{
			fsDest = fsOutputDir;
			dDest = currOutputDir;
		}
		else
		{
			// Unless OmitExtension is set, the string returned by the source's Extension() is
			// appended to the resolved output name.
			String currOutputFileName = dOmitExtension ? currOutputName : currOutputName + currSourceFile.Extension();
			fsDest = new File(fsOutputDir, currOutputFileName);
			dDest = new BG_TURL(currOutputDir, fsDest.getName());
		}

		
		AddMessage ("INFO", "copyfile.targetfile",  dDest.toString2() );

		// A destination equal to the source is not touched; the source itself is reported as an OK
		// output.
		if(fsDest.equals(fsSource))
		{
			AddMessage ("INFO", "copyfile.identicalfiles");

			outputsCont.AddOutputFile (currSourceFile);
		}
		else
		{
			currHashKey = null;
			// A fresh vector per item collects the per-file error lines from folder recursion,
			// which are logged only if that item fails.
			currHashKey = new Vector(10);
			
			String errorMessage = null;
			String progressMessage = null; 
			if(!dMoveFlag)
			{
				progressMessage = "copyfile.copyfiles";
			}
			else
			{
				progressMessage = "copyfile.movefiles";
			}
			
			AddMessage ("INFO", progressMessage, fsSource.toString()); 
			
			TObserver1 fsTestObserver = null;
			ArrayList createdFiles = null;
			boolean fsSourceIsDir = fsSource.isDirectory();
			// The exists check applies to single files only; folder sources are merged into an
			// existing destination and per-file conflicts are reported from CopyFiles.
			if(dFAILIFEXISTS && fsDest.exists() && !fsSourceIsDir)
			{
				errorMessage = "File already exists.";
			}
			else if(dMoveFlag)
			{
				// With FilesAsOutput the observer collects every file MoveFile creates, so each
				// becomes its own output instead of the single destination.
				if(filesAsOutput)
				{
					fsTestObserver = new TObserver1();
				}

				errorMessage = MoveFile(fsSource, fsDest, dFAILIFEXISTS, currHashKey, fsTestObserver);
				if(errorMessage == null)
				{
					
					// Only successful moves are recorded, and they are reported as deleted after
					// the loop.
					if(!fsSourceIsDir)
						movedFiles.addElement(currSourceFile);
					else
						movedFolders.addElement(currSourceFile);
				}	
				
				if(fsTestObserver != null)
					createdFiles = fsTestObserver.iFiles;
			}	
			else
			{
				errorMessage = CopyFile (fsSource, fsDest, dFAILIFEXISTS, currHashKey);
			}
					
			if(errorMessage != null)
			{
				noOfProblemFiles += 1; 
				String problemMessage = null;
				
				if(dMoveFlag)
				{
					problemMessage = "movefile.problem";
				}
				else
				{
					problemMessage = "copyfile.problem";
				}				
				
				AddMessage ("ERROR", problemMessage, fsDest.toString());
				String logString = "File creation failed for :" + dDest.toString2();
				Log2 (0, true, logString);
				logString = "Reason: " + errorMessage;
				Log2 (0, true, logString);
				
				Iterator iter = currHashKey.iterator();
				while (iter.hasNext()) 
					Log2 (0, true, (String)iter.next());
					
				if(swftID != null)
				{
					if(errorOutputsCont == null)
						errorOutputsCont = new TW_TTaskOutput ("Error");
					errorOutputsCont.AddOutputFile (currSourceFile);
				}
			}
			else
			{
				String problemMessage = null;

				if(dMoveFlag)
				{
					problemMessage = "copyfile.movefilesok";
				}
				else
				{
					problemMessage = "copyfile.copyfilesok";
				}				

				AddMessage ("INFO", problemMessage, fsDest.toString());
				
				// Outputs come from the observer's collected files; if converting them fails, the
				// destination alone is reported.
				if(createdFiles != null)
				{
					try
					{
						Iterator iter = createdFiles.iterator();
						while(iter.hasNext())
						{
							File currTarget = (File)iter.next();
							if(currTarget.isDirectory())
							{
								outputsCont.AddOutputFile (BG_TURL.LocalToBG_TURL(currTarget.toString()), "Folder");
								noOfOKFolders += 1;
							}
							else
							{
								outputsCont.AddOutputFile (BG_TURL.LocalToBG_TURL(currTarget.toString()));
								noOfOKFiles += 1;
							}
						}
					}
					catch (Throwable t)
					{
						outputsCont.AddOutputFile (dDest);
					}
				}
				else
				{
					if(fsDest.isDirectory())
					{
						outputsCont.AddOutputFile (dDest, "Folder");
						noOfOKFolders += 1;
					}
					else
					{
						outputsCont.AddOutputFile (dDest);
						noOfOKFiles += 1;
					}
				}
			}
		}
	   	// Each source's parent folder is collected once, whatever the item's outcome, and deleted
	   	// only after all items are processed.
	   	if(delInpFoldUpTo!=null)
	   	{
			File dSrcFolder = fsSource.getParentFile();
			if(folderList == null)
				folderList = new ArrayList(10);
			if(!folderList.contains(dSrcFolder))
				folderList.add(dSrcFolder);
		}
	}
	// Runs after the loop so the replacement map holds every source/destination pair before
	// metadata XMLs are rewritten.
	iFileHandler.updateMetaDataXMLs();
	// This extra pattern is registered only when the OK outputs contain both files and folders.
	if (noOfOKFiles>0 && noOfOKFolders>0)
		AddOutputFileTypePattern(".*ZYX34", "ZYX34");
	if(folderList!=null)
	{
		Iterator iter = folderList.iterator();
		while(iter.hasNext())
		{
			File currDir = (File)iter.next();
			DelFolderUpTo(currDir, delInpFoldUpTo);
		}
	}
	// The OK output is always added, even when empty.
	AddTaskOutputContext (outputsCont); 
	if(errorOutputsCont != null)
		AddTaskOutputContext (errorOutputsCont);
	ReportDeletedFiles(movedFolders, movedFiles);
		   
	if ( Canceled() ) 
		throw new TW_ETaskCanceled(aTicket.TaskName());

	// 0: no problems, 1: problems with some of the checked files, 2: problems with all of them
	if ( noOfProblemFiles==0 )
	{
		problemCode = 0;
	}
	else
	if ( noOfProblemFiles>0 && noOfProblemFiles<(noOfInputs-noOfSkippedFiles) )
	{
		problemCode = 1;
	}
	else
	{
		problemCode = 2;
	}
	EndTask (aTicket);
	return problemCode;
}

	/**
	 * Walks up from source, itself included, to the nearest folder named upTo ignoring case and
	 * deletes from there; e.g. /a/Job/x with upTo "job" starts at /a/Job, and with no match only
	 * source is deleted.
	 */
	private static void DelFolderUpTo(File source, String upTo)
	{
		if(!source.exists())
			return;
			
		File delStartAt = source;
		if(upTo != null)
		{
			while(delStartAt != null)
			{
				String name = delStartAt.getName();
				if(name.equalsIgnoreCase(upTo))
					break;
				delStartAt = delStartAt.getParentFile();
			}
		
			if(delStartAt == null)
				delStartAt = source;
		}
		DelFolder(delStartAt);
	}
	// Deletes the folder tree bottom-up, but stops as soon as a folder still contains a file
	private static void DelFolder(File source)
	{
		if(!source.exists())
			return;
		File dDirlist[] = source.listFiles();
		// File.delete fails on a non-empty folder, so a folder kept because it holds a file also
		// keeps every ancestor above it.
		if ( ( dDirlist != null ) && (dDirlist.length>0) )
		{
			int dLeaveOut = dDirlist.length;
			for ( int i = 0; i < dLeaveOut; i++ )
			{
				if(dDirlist[i].isFile())
					return;
				DelFolder(dDirlist[i]);
			}
		}
		source.delete();
	}
	
	/**
	 * Files go through the handler so view data follows them; for folders a ".view" source counts
	 * as success without copying, and any line collected by CopyFiles turns into one failure
	 * message.
	 */
	private String CopyFile(File source, File target, boolean aFailIfExists, Vector aErrorMessages)
	{
		String errorMessage = null;
		
		if(!source.isDirectory())
		{
			 errorMessage = iFileHandler.CopyFile (source, target, aFailIfExists, false);
		}
		else
		{
			if( ".view".equals (source.getName()) )	return null;
			
			boolean createFlag = false;
			if(!target.exists())
			{
				createFlag = true;
				target.mkdirs();
			}
			if(!target.exists())
			{
				errorMessage = "Target directory could not be made.";
			}
			else
			{
				// A new folder is reported only when this call created it; a failed report is
				// ignored.
				if(createFlag)
				{
					try
					{
						ReportNewFolder (BG_TURL.LocalToBG_TURL (target.toString()));
					}
					catch (Throwable t) {}
				}
				
				CopyFiles (iFileHandler, source, target, aFailIfExists, false, aErrorMessages, null);
				
				if(aErrorMessages.size() > 0)
					errorMessage = "Problems occured while copying folder content.";
			}
		}
		
		return errorMessage;
	}

	/**
	 * A folder is first renamed and a file moved through the handler; only if that fails does it
	 * fall back to copying and then deleting the source.
	 */
	private String MoveFile(File source, File target, boolean aFailIfExists, Vector aErrorMessages, Observer aObserver)
	{
		String errorMessage = null;

		boolean createFlag = false;
		// On a successful rename the observer receives the target once, so a renamed folder
		// becomes a single output entry.
		boolean bMoveTest = source.isDirectory() ? source.renameTo(target) : iFileHandler.MoveFile (source, target);
		if (bMoveTest == false)
		{
			if(!source.isDirectory())
			{
				// The fallback copy passes false for fail-if-exists and sets the move flag, so
				// view data is moved as well.
				errorMessage = iFileHandler.CopyFile (source, target, false, true);

				if(errorMessage==null)
				{
					if(aObserver != null)
						aObserver.update(null, target);

					if(!source.delete())
						errorMessage = "Move-Problem: deletion(1) failed after copying for "+source.toString();
				}
			}
			else
			{
				if(!target.exists())
				{
					createFlag = true;
					target.mkdirs();
				}
				if(!target.exists())
				{
					errorMessage = "Target directory could not be made.";
				}
				else
				{
					if( ".view".equals (source.getName()) )	return null;
					if(createFlag)
					{
						try
						{
							ReportNewFolder (BG_TURL.LocalToBG_TURL (target.toString()));
						}
						catch (Throwable t) {}
					}

					CopyFiles (iFileHandler, source, target, aFailIfExists, true, aErrorMessages, aObserver);
					if(aErrorMessages.size() > 0)
						errorMessage = "Problems occured while moving folder content.";
					else 
					{
						// The source folder is deleted only when all its content moved without an
						// error line, since File.delete cannot remove a non-empty folder.
						if(!source.delete())
							errorMessage = 	"Move-Problem: deletion(2) failed after copying for "+source.toString();
					}
				}
			}
		}
		else
		{
			if(aObserver!=null)
				aObserver.update(null, target);
		}		
		return errorMessage;
	}
	
	/**
	 * Recurses through source, mirroring its folders under target; errors are appended to
	 * aErrorMessages instead of being thrown, so remaining entries are still processed.
	 */
	private void CopyFiles(TFileHandler aFileHandler, File source, File target, boolean aFailIfExists, boolean aMoveFlag, Vector aErrorMessages, Observer aObserver)
	{
		File[] destFiles = source.listFiles();
		if (destFiles == null)	return;

		for (int i=0; i < destFiles.length; i++)
		{
			File currDest = new File(target, destFiles[i].getName());
			boolean isDir = destFiles[i].isDirectory();

			if(isDir)
			{
				// ".view" folders are skipped here because the handler carries each file's view
				// data along with that file.
				if( ".view".equals (destFiles[i].getName()) )	continue;

				BG_TUtils.CreateDirectoryEx(currDest, destFiles[i]);
				if( currDest.exists() && currDest.isDirectory() )
				{
					CopyFiles (aFileHandler, destFiles[i], currDest, aFailIfExists, aMoveFlag, aErrorMessages, aObserver);
				}
				else
				{
					String logString = "Directory creation failed for " + currDest.toString();
					aErrorMessages.addElement(logString);
				}
			}
			else
			{
				String errorMessage = null;

				// With fail-if-exists set, an existing destination file is not overwritten but
				// recorded as an error line.
				if(!aFailIfExists || !currDest.exists())
				{
					errorMessage = aFileHandler.CopyFile (destFiles[i], currDest, aFailIfExists, aMoveFlag);
					if(errorMessage == null)
					{
						if(aObserver != null)
							aObserver.update(null, currDest);
						if(aMoveFlag)
						{
							if(!destFiles[i].delete())
							{
								String logString = "Deleting failed for " + destFiles[i].toString();
								aErrorMessages.addElement(logString);
							}
						}
					}
					else
					{
						String logString = "Copying failed towards " + currDest.toString();
						aErrorMessages.addElement(logString);
					}
				}
				else
				{
					String logString = "Copying failed towards " + currDest.toString()+" : file already exists.";
					aErrorMessages.addElement(logString);
				}
			}

			// In move mode each subfolder is deleted after its content was handled; this fails,
			// and is logged, if anything was left inside.
			if(isDir && aMoveFlag)
			{
				if(!destFiles[i].delete())
				{
					String logString = "Deleting failed for " + destFiles[i].toString();
					aErrorMessages.addElement(logString);
				}
			}
		}
	}

	
	// True for a single folder input with no output name and the output directory left at its default
	private static boolean VerifyCase1 (AT_TTicket aTicket)
	{
		boolean returnValue = false;
		try
		{
			Vector importInputs = aTicket.Inputs();
			
			if ( importInputs.size()==1 )
			{	 
				String outTName = ""; 
				Hashtable currPara = aTicket.TaskInfo();
				
				if ( currPara.get("OutputName")==null )
				{
					if ( outTName.equals(currPara.get("OutputName_TE")) )
					{
						Object currOutputDir = currPara.get("OutputDir_TE");
						if ( currOutputDir!=null ) 
						{

							// The output directory template must be a BG_TURL equal to the
							// resolved OutputDir before the single input is checked for being a
							// folder.
							if ( (currOutputDir instanceof BG_TURL) && (((BG_TURL)currOutputDir).equals(currPara.get("OutputDir"))) ) 
							{
								
								BG_TURL aSource = (BG_TURL)importInputs.elementAt(0);
								File hsSource = new File( aSource.LocalName().toString() );
								returnValue = hsSource.isDirectory();
							}
						}
					}
				}
			}
		}
		catch (Throwable t)
		{}
		
		return returnValue;
	}

	// True for a single folder input
	private static boolean VerifyCase2 (AT_TTicket aTicket)
	{
		boolean returnValue = false;
		try
		{
			Vector importInputs = aTicket.Inputs();
			
			if ( importInputs.size()==1 )
			{	 
				BG_TURL aSource = (BG_TURL)importInputs.elementAt(0);
				File hsSource = new File( aSource.LocalName().toString() );
				returnValue = hsSource.isDirectory();
			}
		}
		catch (Throwable t)
		{}
		
		return returnValue;
	}

	/**
	 * Collects every File passed to update, in call order; other arguments are ignored and the
	 * Observable argument is not used.
	 */
	private static class TObserver1 implements Observer
	{
		private ArrayList iFiles = new ArrayList(50);
		public void update(Observable o, java.lang.Object arg) 
		{
			if(arg != null && arg instanceof File)
				iFiles.add((File)arg);
		}
	}


	/**
	 * Created anew by each Execute call, so the replacement map and XML set only cover that run.
	 */
	private TFileHandler iFileHandler;
	
	/**
	 * Wraps file copy and move so that, when view-data takeover is on, the sidecar folder
	 * ".view/<name>" next to a file follows it to ".view/<new name>" next to the destination and
	 * its paths are recorded.
	 */
	private final class TFileHandler
	{
		TFileHandler (boolean aTakeOverViewData)
		{
			iTakeOverViewData = aTakeOverViewData;
			// The map and set exist only with takeover on; updateMetaDataXMLs returns early when
			// they are null.
			iReplacementMap = aTakeOverViewData ? new HashMap<Path, Path>() : null;
			iMetadataXMLs = aTakeOverViewData ? new HashSet<Path>() : null;
		}

		String CopyFile (File aSource, File aDest, boolean aFailIfExists, boolean aMoveSourceToTarget)
		{
			String errorMessage = BG_TUtils.CopyFile (aSource, aDest, aFailIfExists);
			
			if(iTakeOverViewData && errorMessage==null)
			{
				CopyViewData (aSource, aDest, aMoveSourceToTarget);
			}

			return errorMessage;
		}
		boolean MoveFile (File aSource, File aDest)
		{
			// A failed rename returns false without touching view data, leaving MoveFile to fall
			// back to copying.
			boolean bMoveTest =  aSource.renameTo(aDest);
			
			if(iTakeOverViewData && bMoveTest)
			{
				CopyViewData (aSource, aDest, true);
			}
		
			return bMoveTest;
		}
		
		private void CopyViewData (File aSource, File aDest, boolean aMoveSourceToTarget)
		{
			try
			{
				File srcViewPath = new File (aSource.getParentFile(), ".view");
				if(!srcViewPath.exists())
					return;
				File srcViewDataPath = new File (srcViewPath, aSource.getName());
				if(!srcViewDataPath.exists())
					return;
				
				File destViewPath = new File (aDest.getParentFile(), ".view");
				if(!destViewPath.exists())
					destViewPath.mkdirs();
				if(!destViewPath.exists())
					return;
				File destViewDataPath = new File (destViewPath, aDest.getName());
				if(!destViewDataPath.exists())
					destViewDataPath.mkdirs();
				if(!destViewDataPath.exists())
					return;
				
				// A handler with takeover off copies the sidecar content, so view data is not
				// looked up for the view-data files themselves.
				TFileHandler copyViewDataHandler = new TFileHandler (false);
				Vector aErrorMessages = new Vector (20);

				CopyFiles (copyViewDataHandler, srcViewDataPath, destViewDataPath, false, aMoveSourceToTarget, aErrorMessages, null);

				// The pair is recorded as soon as the sidecar was copied, even if some of its
				// files reported errors.
				if(iReplacementMap != null)
					iReplacementMap.put (aSource.toPath(), aDest.toPath());
				RenameViewDataFolder (srcViewDataPath.toPath(), destViewDataPath.toPath());

				// Sidecar folders are only removed when they are empty, since File.delete fails
				// otherwise.
				if(aMoveSourceToTarget)
				{
					srcViewDataPath.delete();
					srcViewPath.delete();
				}
			}
			catch (Throwable t)
			{
				Log2 (0, true, "Problem taking over viewdata for " + aSource);
				Log (t);
			}
		}

		private void RenameViewDataFolder (Path aSourceData, Path aFolderDest)
		{
			Path sourceFileNamePath = aSourceData.getFileName();	
			if (sourceFileNamePath == null)
				return;
			String sourceFilename = sourceFileNamePath.toString();
			int i = sourceFilename.lastIndexOf('.');
			// The base is the name before the last dot, e.g. "photo.jpg" gives "photo"; a name
			// with no dot or a leading dot only is kept whole.
			String sourceFilebase = i > 0 ? sourceFilename.substring(0,i) : sourceFilename;

			final PathMatcher dataMatcher = aFolderDest.getFileSystem().getPathMatcher("glob:" + sourceFilebase + ".*" );

			// The annotation matcher also matches folders, while the data matcher only matches
			// regular files.
			final PathMatcher xfdfMatcher = aFolderDest.getFileSystem().getPathMatcher(
					"glob:" + sourceFilebase + "-{artwork,braille,barcode,spell,text}.xfdf");

			BiPredicate<Path, BasicFileAttributes> matcher = (p, fa) -> isViewData(p, fa, dataMatcher, xfdfMatcher);
			
			// Searches the destination folder and one level below it.
			try ( Stream<Path> paths = Files.find(aFolderDest, 2, matcher) ) {
				paths.forEach(aPath -> RenameViewData(aSourceData, aFolderDest, aPath));
			}
			catch (IOException e)
			{
				Log2 (0, true, "Failed to rename view data in " + aFolderDest);
				Log (e);
			}
		}

		private boolean isViewData (Path p, BasicFileAttributes fa, final PathMatcher dataMatcher, final PathMatcher xfdfMatcher)
		{
			return (fa.isRegularFile() && dataMatcher.matches(p.getFileName())) || xfdfMatcher.matches(p.getFileName());
		}

		private void RenameViewData(Path aSourceData, Path aFolderDest, Path aPath)
		{
			Path sourceFileNamePath = aSourceData.getFileName();	
			if (sourceFileNamePath == null)
				return;
			Path destFileNamePath = aFolderDest.getFileName();	
			if (destFileNamePath == null)
				return;
			Path candidateFileNamePath = aPath.getFileName();	
			if (candidateFileNamePath == null)
				return;

			String sourceFilename = sourceFileNamePath.toString();
			int i = sourceFilename.lastIndexOf('.');
			String sourceFilebase = i > 0 ? sourceFilename.substring(0, i) : sourceFilename;

			String destFilename = destFileNamePath.toString();
			i = destFilename.lastIndexOf('.');
			String destFileBase = i > 0 ? destFilename.substring(0, i) : destFilename;

			String candidateFilename = candidateFileNamePath.toString();
			
			// Swaps the source base prefix for the destination base, e.g. source "photo.jpg",
			// destination folder "pic.jpg", candidate "photo-text.xfdf" becomes "pic-text.xfdf".
			candidateFilename = destFileBase + candidateFilename.substring(sourceFilebase.length());

	        Path newPath = null;
	        try 
	        {
	        	// Existing files with the new name are replaced; a failed rename is logged and
	        	// newPath stays null.
	        	newPath = Files.move(aPath, aPath.resolveSibling(candidateFilename), StandardCopyOption.REPLACE_EXISTING);
	        	Log2 (1, true, "Renamed " + newPath.toString());
	        } 
	        catch (IOException e)
	        {
	        	Log2 (0, true, "Failed to rename view data " + aPath + " to " + candidateFilename);
				Log (e);
			}
		
	        // Only the renamed "<base>.xml" file is kept for later path rewriting.
	        if (iMetadataXMLs != null && newPath != null && candidateFilename.equalsIgnoreCase(destFileBase + ".xml"))
	        	iMetadataXMLs.add(newPath);
		}

		private void updateMetaDataXMLs ()
		{
			// Nothing is done unless both at least one pair and one XML were recorded.
			if(iReplacementMap == null || iMetadataXMLs == null
				|| iReplacementMap.isEmpty() || iMetadataXMLs.isEmpty())
				return;
			for (Path sourceXml : iMetadataXMLs)
			{
				try 
				{
					byte[] contentBytes = Files.readAllBytes(sourceXml);
					String contentStr = new String(contentBytes, StandardCharsets.UTF_8);
					String replacedContent = contentStr; 
					for (Map.Entry<Path, Path> entry : iReplacementMap.entrySet()) 
					{
						BG_TURL oldUrl = BG_TURL.LocalToBG_TURL(entry.getKey().toString());  
						BG_TURL newUrl = BG_TURL.LocalToBG_TURL(entry.getValue().toString()); 
						// Each old location is matched as literal text ignoring case and replaced
						// by the new location, with replacement characters quoted so "$" or "\"
						// stay literal.
						Pattern pattern = Pattern.compile(oldUrl.toString(), Pattern.CASE_INSENSITIVE|Pattern.LITERAL); 
						replacedContent = pattern.matcher(replacedContent).replaceAll(Matcher.quoteReplacement(newUrl.toString()));
					}

					// The file is written only when content changed, and its modification time is
					// restored afterwards.
					if(!contentStr.equals(replacedContent))
					{
						FileTime origTime = Files.getLastModifiedTime(sourceXml);
						Files.write(sourceXml, replacedContent.getBytes(StandardCharsets.UTF_8)); 
						Files.setLastModifiedTime (sourceXml, origTime);
						Log2 (1, true, "Updated " + sourceXml.toString());
					}
				} 
				catch (IOException e)
				{
					Log2 (0, true, "Failed to update view data xml " + sourceXml);
					Log (e);
				}
				catch (Exception e)
				{
					Log2 (0, true, "Failed to update view data xml " + sourceXml);
					Log (e);
				}
			}
		}
		
		private final Map<Path, Path> iReplacementMap;
		private final Set<Path> iMetadataXMLs;
		/**
		 * The constructor overwrites this initial value.
		 */
		private boolean iTakeOverViewData  = true;
	}
}
