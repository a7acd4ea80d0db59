/*
 * Builds the file list for a workflow step by gathering candidate URLs from up to four optional
 * sources, in a fixed order: the ticket's input files, files found as marked, files matched by
 * folder and file patterns on the local file system, and files that belong to a job's products.
 * Every source pushes URLs into one TCollector, which caps the count, rejects duplicates once it
 * holds anything and sorts its result by string form. The sorted list then passes an optional file
 * type filter. Kept URLs become the task output, previous task results are merged into this
 * ticket's results, and job-aware workflows are spun off from that output. Wildcard patterns are
 * turned into case-insensitive regular expressions unless they end in @regex, and cancellation is
 * checked between stages and inside every loop and folder scan.
 */
package com.ralletor.bg.core.server.workflowtasks.selectfile.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.taskwrapper.TW_ENoLic;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WF_TSelectFile extends  WF_TTask
{

   /**
    * Name passed to every TW_ETaskCanceled thrown here.
    */
   public		 static final String sTaskName		 = "SelectFile";

   /**
    * License key checked before product collection; without it Execute throws TW_ENoLic before
    * anything is collected.
    */
   private final static String sBSProductsLicense = "bsproducts";

   static int sMaxSel = 10000;

   /**
    * Integer.getInteger falls back to 10000 when the system property selfil.maxsel is absent or
    * not a valid integer.
    */
   static
      {

      // Maximum number of files that this task can accept from the previous task
      // and/or collect from the file system.
      //
      sMaxSel = Integer.getInteger("selfil.maxsel", 10000).intValue();
      }


   /**
    * Returns 0 when at least one file survives filtering and 1 when none does. It returns 2
    * instead of 1 when the parameter errwhennosel is Boolean.TRUE. Each sel.* flag enables one
    * collection stage, and a missing flag counts as false.
    */
   public int Execute(AT_TTicket aTicket) throws Exception
   {
	  // res(proxy query is OK, premises are OK, but no files found) = 1
	  int				   res = 0;

	  TURLComparator	   comparator;

	  BG_TURL[]		 candidates;

	  TW_TTask.TW_TTaskOutput output;

	  int ifilterd;

	  // BeginTask opens the task under the message key ae_selectfile. EndTask is reached only on
	  // the normal path, because cancellation and errors throw before it.
	  SetSCIF();

	  BeginTask(aTicket, "ae_selectfile");

	  Hashtable taskparams = aTicket.Parameters();

	  Boolean sel_inputs = (Boolean) taskparams.get("sel.inputs");
	  Boolean sel_marked = (Boolean) taskparams.get("sel.marked");
	  Boolean sel_pattern = (Boolean) taskparams.get("sel.pattern");

	  Boolean sel_product = (Boolean) taskparams.get("sel.product");

	  // Separator line written to the log after each collection stage.
	  String filter = "==========================================";

	  sel_product = sel_product == null ? Boolean.FALSE : sel_product;
	  if (sel_product.booleanValue())
	  {
		 // The license is checked up front, so a missing license fails the task before any files
		 // are gathered.
		 if (!CheckLicense(sBSProductsLicense))
		 {
			throw new TW_ENoLic(sBSProductsLicense);
		 }
	  }


	  if (NumberTaskInputs() > 0)
	  {
		 // Called with index 0 before any stage when inputs exist; later stages call it again for
		 // each input index while resolving names.
		 GetTaskInputContext(0);
	  }

	  // Duplicate checking starts off, so the first stage that adds anything keeps repeats within
	  // its own batch. The cap comes from sMaxSel.
	  TCollector collector = new TCollector(false, sMaxSel);

	  // Sorting by string form happens in getCollected, so the output order does not depend on the
	  // order in which the stages ran.
	  comparator = new TURLComparator();
	  collector.SetComparator(comparator);

	  if ((sel_inputs != null && sel_inputs.booleanValue())
	  && !Canceled()
	  )
	  {
		 //[Collect Some Of Inputs
		 {
			CollectInputFiles(collector, aTicket.Inputs(), taskparams);
		 }

		 Log2(0, true, filter);


	  }

	  // CHECK FOR DUPLICATE NAMES!!!!!!!!!!!!!!!!!!!!
	  if (collector.Size() > 0)
	  {
		 // Once anything is collected, later stages only add URLs the list does not already
		 // contain. While the list is empty the flag stays off, and the next stage behaves like
		 // the first.
		 collector.SetCheckDupl(true);
	  }

	  if (sel_marked != null
	  && sel_marked.booleanValue()
	  && !Canceled()
	  )
	  {
		 // Collect Marked files
		 CollectMarkedFiles(collector, taskparams);

		 Log2(0, true, filter);

	  }

	  // CHECK FOR DUPLICATE NAMES!!!!!!!!!!!!!!!!!!!!
	  if (collector.Size() > 0)
	  {
		 collector.SetCheckDupl(true);
	  }

	  if (sel_pattern != null
	  && sel_pattern.booleanValue()
	  && !Canceled()
	  )
	  {
		 {
			CollectPatternMatchedFiles(collector, taskparams);

			Log2(0, true, filter);
		 }
	  }


	  // CHECK FOR DUPLICATE NAMES!!!!!!!!!!!!!!!!!!!!
	  if (collector.Size() > 0)
	  {
		 collector.SetCheckDupl(true);
	  }

	  if ((sel_product.booleanValue())
	  && !Canceled()
	  )
	  {
		 CollectProductFiles(collector, taskparams);

		 Log2(0, true, filter);

	  }

	  // Checked again here so that a cancel raised during the stages stops the task before
	  // filtering.
	  if (Canceled())
	  {
		 throw new TW_ETaskCanceled(sTaskName);
	  }

	  //
	  // Determine the file types filter
	  //
	  Vector			filetypes	 = null;
	  Object			filter1		 = taskparams.get("FileFilter");
	  Object			filetypes1	 = taskparams.get("FileTypes");
	  // FileFilter picks the filter: @any disables it, @FileTypes uses the FileTypes vector, and
	  // any other value is taken as a single type. With no FileFilter, the FileTypes vector is
	  // used if present. A null result keeps every candidate, including when @FileTypes is set but
	  // no vector is given.
	  if ("@any".equals(filter1))
	  {
		 filetypes = null;
	  }
	  else if ("@FileTypes".equals(filter1))
	  {
		 if (filetypes1 != null	 && filetypes1 instanceof Vector)
		 {
			filetypes = (Vector) filetypes1;
		 }
	  }
	  else if (filter1 != null)
	  {
		 filetypes = new Vector(2);
		 filetypes.addElement(filter1);
	  }
	  else if (filetypes1 != null  && filetypes1 instanceof Vector)
	  {
		 filetypes = (Vector) filetypes1;
	  }

	  // Sorted array; its length is the count before type filtering.
	  candidates = collector.getCollected();

	  String msg = "Selected urls:";
	  if (filetypes != null)
	  {
		 msg += "(before applying filetypes filter):";
	  }

	  AddMessage2("INFO", msg + candidates.length);

	  output = new TW_TTask.TW_TTaskOutput("file");
	  // Kept candidates are added to output in sorted order, and ifilterd counts them.
	  ifilterd = FilterCandidates(output,candidates,filetypes);

	  if (filetypes != null)
	  {
		 AddMessage2("INFO", "Selected urls (after applying filetypes filter):" + ifilterd);
	  }

	  if (ifilterd <= 0)
	  {
		 res = 1;
		 // Boolean.TRUE.equals treats a missing or non-Boolean errwhennosel as false.
		 if (Boolean.TRUE.equals(taskparams.get("errwhennosel")))
		 {
			res = 2;
		 }
	  }

	  if (Canceled())
	  {
		 throw new TW_ETaskCanceled(sTaskName);
	  }

	  Hashtable taskresults = aTicket.Results();
	  Hashtable prevtaskresults = null;

	  // The previous task's results are copied into this ticket's results, overwriting equal keys.
	  // OutputsInfo is removed from that same map first, so it is also gone from the TaskInfo
	  // entry itself.
	  prevtaskresults =
		 (Hashtable) aTicket.TaskInfo().get(
			"ResultsFromPreviousTask");
	  if (prevtaskresults != null)
	  {
		 prevtaskresults.remove("OutputsInfo");  // Outputs info is not to be merged
		 taskresults.putAll(prevtaskresults);
	  }

	  // The returned count only drives the log message; zero means no split.
	  int ijobspunk = SpinOffJobWorkFlows(aTicket, output);
	  if (ijobspunk > 0)
	  {
		 AddMessage("INFO", "WF split into " + ijobspunk + " job-aware WF's");
	  }

	  EndTask(aTicket);

	  return res;
   }

   /**
    * Passes each ticket input to the collector. An input is skipped and logged when an inputs file
    * pattern is enabled and its file part matches none of the compiled patterns.
    */
   private void CollectInputFiles(TCollector aObserver, Vector inputsv, Hashtable taskparams)
		 throws Exception
   {
	  boolean				 incl;
	  boolean				 matches;
	  Matcher[]				 folderpatts;

	  BG_TURL				 ii;
	  AddMessage("INFO", "selfil.msg.useinputs");

	  // Null means no pattern is in force, so every input is included.
	  folderpatts = MakePatternMatcher(taskparams, "inputs.usefilepat", "inputs.filepat", "Inputs file pattern:");

	  for (int i = 0; i < inputsv.size(); i++)
		 {
		 ii = (BG_TURL) inputsv.get(i);

		 incl = (folderpatts == null);
		 if (!incl)
		 {
			String indiviualname;
			indiviualname = ii.FilePart();

			// incl for file x foldermatcher == true;
			matches = false;
			// Stops at the first matching matcher. Each matcher is reset to the file part, so the
			// same Matcher objects are reused for every input.
			for (int j = 0; !matches  && j < folderpatts.length; j++)
			{
			   folderpatts[j].reset(indiviualname);

			   matches = folderpatts[j].matches();
			}

			incl = matches;
		 }

		 if (!incl)
		 {
			// folderpatts is non-null here, since incl is false only when patterns exist.
			Log2(0, true,
				 "Input file not matching " + (folderpatts.length <= 1  ?  "the pattern:" :  "any pattern:") + ii.toString2()
				 );
			continue;
		 }

		 aObserver.update(null, (Object) ii);
	  }

   }


   /**
    * Adds the files returned by findMarkedFiles that pass the optional marked file pattern.
    * Returns how many it passed to the collector, which may still drop duplicates or entries past
    * its cap.
    */
   private int CollectMarkedFiles(TCollector aObserver, Hashtable taskparams)
		throws Exception
   {
	  // Collect Marked files
	  boolean				incl;
	  BG_TURL				i1;
	  int					ret;
	  Vector				markedfiles = null;
	  Matcher[]				folderpatts;

	  ret = 0;

	  AddMessage("INFO", "selfil.stage.findmarked");

	  {
		 folderpatts = MakePatternMatcher(taskparams, "marked.usefilepat", "marked.filepat", "Marked file pattern:");
	  }

	  try
	  {
		 // A null result is only reported and leaves zero files. NoMarkFileTicketException is
		 // reported as an error and rethrown, which fails the task.
		 markedfiles = findMarkedFiles();
		 if (markedfiles == null)
		 {
			AddMessage("INFO", "selfil.warn.nomarkfiletaskfound");
		 }
	  }
	  catch (WF_TTask.NoMarkFileTicketException caught)
	  {
		 // omit funny dump
		 AddMessage("ERROR", "selfil.err.findmarkedfailed");
		 throw caught;
	  }

	  if (markedfiles != null)
	  {
		 AddMessage("INFO", "selfil.msg.foundmarkedfiles", ""  + markedfiles.size());

		 Enumeration markedfiles1 = markedfiles.elements();
		 while (markedfiles1.hasMoreElements())
		 {
			i1 = (BG_TURL) markedfiles1.nextElement();
			incl = (folderpatts == null);
			if (!incl)
			{
			   String indiviualname = i1.FilePart();

			   // incl for file x foldermatcher == true;
			   boolean matches = false;
			   for (int j = 0; !matches  && j < folderpatts.length; j++)
			   {
				  folderpatts[j].reset(indiviualname);
				  matches = folderpatts[j].matches();
			   }
			   incl = matches;
			}

			if (!incl)
			{
			   Log2(0, true,
				 "Marked file not matching " + (folderpatts.length <= 1  ?  "the pattern:" :  "any pattern:") + i1.toString2()
				 );
			   continue;
			}
			else
			{
			   Log2(0, true, "Marked file found:" + i1.toString2());
			   aObserver.update(null, (Object) i1);
			   ret++;
			}
		 }
	  }

	  // The filtered count is only reported when a pattern could have removed files.
	  if (folderpatts != null)
	  {
		 AddMessage("INFO", "selfil.msg.foundmarkedfiles2", ""  + ret);
	  }

	  return ret;
   }


   /**
    * Builds the matchers for an optional name filter. Returns null when the flag under aEnable is
    * missing or false, or when the pattern under aPatternKey is missing or empty. A pattern with
    * unresolved names is resolved once per task input, and each distinct result gets its own
    * case-insensitive matcher, so a file is included if it matches any input's version.
    */
   private Matcher[] MakePatternMatcher(Hashtable aTaskParams, String aEnable, String aPatternKey, String aPatternDescr) throws Exception
   {

	  Matcher			 patternmatcher;

	  Boolean uselfolderpat1 = (Boolean) aTaskParams.get(aEnable);
	  boolean uselfolderpattern = (uselfolderpat1 != null) ? uselfolderpat1.booleanValue() : false;

	  String folderpattern;
	  Matcher[] patternresult;

	  ArrayList folderresult;

	  folderresult = null;
	  if (uselfolderpattern)
	  {
		 folderpattern = (String) aTaskParams.get(aPatternKey);

		 if (folderpattern != null	&& folderpattern.length() > 0)
		 {
			T_TName tname;
			String  patt;
			String  regex;

			boolean needresolve;
			ArrayList pats;

			pats = new ArrayList(8);


			folderresult = new ArrayList(10);

			// A fully resolved pattern needs no input context, so it is compiled only once even
			// when there are several inputs.
			needresolve = !T_TName.IsFullyResolved(folderpattern);
			int nps = needresolve ? NumberTaskInputs() : 1;
			tname = needresolve ? GetTName() : null;
			for (int i = 0; i < nps; i++)
			{
			   if (Canceled())
			   {
				  throw new TW_ETaskCanceled(sTaskName);
			   }
			   if (needresolve)
			   {
				  GetTaskInputContext(i);
			   }
			   patt = needresolve ? tname.Resolve(folderpattern) : folderpattern;

			   // pats keeps the resolved strings already compiled; for example, two inputs that
			   // both resolve to *.pdf yield one matcher.
			   if (!pats.contains(patt))
			   {
				  pats.add(patt);
				  regex = GetUIPattern2RegEx(patt, true);
				  patternmatcher = Pattern.compile(regex).matcher("");
				  folderresult.add(patternmatcher);
				  Log22(0, true, aPatternDescr + folderpattern);
				  Log22(0, true, "              regex:" + regex);
			   }
			}
		 }
	  }

	  patternresult = null;
	  // An empty list also yields null, which callers read as no filter; this happens, for
	  // example, with an unresolved pattern and no task inputs.
	  if (folderresult != null  &&  folderresult.size () > 0)
	  {
		 patternresult = new Matcher[folderresult.size()];
		 folderresult.toArray(patternresult);

	  }

	  return patternresult;
   }  // MakePatternMatcher

   /**
    * For each task input, resolves the job name in that input's context and looks the job up. It
    * then lists the URLs of all parts of all the job's products and passes to the collector those
    * whose file part matches the optional product file pattern. Nothing is collected when there
    * are no task inputs.
    */
   private void CollectProductFiles(TCollector aObserver, Hashtable taskparams)
		throws Exception
   {
	  AddMessage("INFO", "selfil.stage.findproduct");

	  if (NumberTaskInputs() > 0)
	  {
		 String jobname = (String) taskparams.get("product.jobname");
		 // The defaults are name templates that apply when the parameters are absent; they are
		 // resolved per input like any given value.
		 jobname = (jobname == null) ? "<job/>" : jobname;
		 Boolean usefilepattern = (Boolean)taskparams.get("product.usefilepat");
		 usefilepattern = (usefilepattern == null) ? Boolean.FALSE : usefilepattern;
		 String filepattern = (String)taskparams.get("product.filepat");
		 filepattern = (filepattern == null) ? "< file/>*" : filepattern;

		 //cache
		 Object jobid;
		 Map jobids = new HashMap();
		 Map jobfiles = new HashMap();

		 for (int i = 0; i < NumberTaskInputs(); i++)
		 {
			if (Canceled())
			{
			    throw new TW_ETaskCanceled(sTaskName);
			}
			TW_TTask.TW_TTaskInput taskinput = GetTaskInputContext(i);
			String jobname2 = jobname;
			if (!T_TName.IsFullyResolved(jobname))
			{
				jobname2 = ResolveSmartNames(jobname);
			}

			// When WasFullyResolved reports false, the whole task fails rather than skipping this
			// input.
			if (!WasFullyResolved(jobname2, jobname))
			{
				Log2(0,
					true, "Failed to resolve jobname " + jobname2 + " (within the context of " + taskinput.InputFile() + ")"
				);
				AddMessage("ERROR", "selfil.err.FailedToResolveJobName", jobname, jobname2);
				throw new Exception("Failed to resolve jobname");
			}

			// jobids maps a resolved job name to its JID, and jobfiles maps a JID to its part
			// URLs. Inputs that share a job therefore query the job and product services only
			// once.
			jobid = jobids.get(jobname2);
			if (jobid == null)
			{
				J_TJobWrapper jobwrapper = GetJProxy().GetJobByIDOrName(jobname2);
				if (jobwrapper == null)
				{
					Log2(0, true, "No Job found with name " + jobname2);
					AddMessage("ERROR", "selfil.err.NoJobFound", jobname2);
					throw new Exception("No Job found");
				}

				Log2(1, true, "Resolved JobName " + jobname + " to " + jobname2);
				jobids.put(jobname2, jobid = jobwrapper.getJID());
			}

			ArrayList files = (ArrayList)jobfiles.get(jobid);
			if (files == null)
			{
				// The list is cached before it is filled, so a job without products is cached as
				// empty and not queried again.
				jobfiles.put(jobid,files = new ArrayList());

				ProductFilter filter = new ProductFilter();
				filter.setJid((String)jobid);
				Iterator productiterator = GetProductProxy().createProductManager().listProducts(filter).iterator();
				while (productiterator.hasNext())
				{
					Product product = (Product)productiterator.next();
					Iterator partiterator = product.getParts().iterator();
					while (partiterator.hasNext())
					{
						ProductPart part = (ProductPart)partiterator.next();
						BG_TURL asturl = part.getPart().getURL();
						// Parts without a URL are skipped.
						if (asturl != null)
						{
							files.add(asturl);
						}
					}
				}
			}

			String fp = filepattern;
			Pattern fpp = null;
			// The pattern is resolved and compiled per input, and only when it is used and there
			// are files. Otherwise fpp stays null; the loop below then either skips the matcher
			// through continue or has no files to visit.
			if (usefilepattern && !files.isEmpty())
			{
				if (!T_TName.IsFullyResolved(filepattern))
				{
					fp = ResolveSmartNames(filepattern);
				}

				if (!WasFullyResolved(fp, filepattern))
				{
					Log2(0,
						true, "Failed to resolve pattern " + fp + " (within the context of " + taskinput.InputFile() + ")"
					);
					AddMessage("ERROR", "selfil.err.FailedToResolvePattern", filepattern, fp);
					throw new Exception("Failed to resolve file pattern");
				}

				Log2(1, true, "Resolved pattern " + filepattern + " to " + fp);
				fpp = Pattern.compile(GetUIPattern2RegEx(fp, true));
			}

			Iterator iterator = files.iterator();
			while (iterator.hasNext())
			{
				BG_TURL url = (BG_TURL)iterator.next();
				if (!usefilepattern)
				{
					aObserver.update(null,url);
					continue;
				}
				Matcher matcher = fpp.matcher(url.FilePart());
				if (!matcher.matches())
				{
					Log2(1,
						true, url.FilePart() + " of " + url + " does not match against " + fp
					);
					continue;
				}
				aObserver.update(null, url);
			}

			// From the first input that adds anything, later inputs and stages skip URLs already
			// collected.
			if (aObserver.Size() > 0)
			{
				aObserver.SetCheckDupl(true);
			}
		 }
	  }

   }

   /**
    * Scans the local file system. A file pattern with a folder part is split, the folder pattern
    * is resolved for each task input, and each distinct pair of folder and file pattern is scanned
    * once through DoCollect1. Mode FOLDERS collects directories instead of files,
    * pattern.inclsubfolders makes the scan recursive, and nothing is scanned when there are no
    * task inputs.
    */
   protected void CollectPatternMatchedFiles(TCollector aObserver, Hashtable taskparams)
		throws Exception
   {


	  boolean				 sel_files;
	  boolean				 inclsubfolders;
	  String				 filepattern;
	  Object				 folderpattern;
	  String				 folderpathpattern;

	  T_TName				 tname;

	  AddMessage2("INFO", "Selecting Smart...");

	  Boolean inclsubfolders1 =
		 (Boolean) taskparams.get("pattern.inclsubfolders");
	  inclsubfolders = (inclsubfolders1 != null)
		 ?  inclsubfolders1.booleanValue() : false;

	  sel_files = true;
	  if ("FOLDERS".equals(taskparams.get("pattern.selmode")))
	  {
		 sel_files = false;
	  }

	  //
	  // Filter out fold subpattern from full pattern
	  //
	  folderpattern = taskparams.get("pattern.folder");
	  filepattern = (String) taskparams.get("pattern.file");

	  // An empty file pattern means all entries. A folder URL whose file name is * is then
	  // replaced by its parent, and any failure in doing so is ignored.
	  if (filepattern == null  ||  filepattern.length() <= 0)
	  {
		 filepattern = "*";

		 try
		 {
			if (folderpattern instanceof BG_TURL
			    && "*".equals(((BG_TURL)folderpattern).FileName())
			    )
			{
			   folderpattern = ((BG_TURL)folderpattern).Parent();
			}
		 }
		 catch (Throwable suppress)
		 {
		 }
	  }
	  else
	  {
		 //
		 // Filter out fold subpattern from full pattern
		 //
		 int idx = 1, last = filepattern.length() - 1;
		 while (idx > 0)
		 {
			idx = filepattern.lastIndexOf("/", last);
			if (idx <= 0)
			{
			   break;
			}

			if  (idx <= filepattern.length() - 2
			     &&  filepattern.charAt(idx + 1) == '>'
			     )
			{
			   // do not consider /> as a path separator in the
			   // subfolder deduction-from-full-pattern scenario
			   last = idx - 1;

			   continue;
			}

			folderpathpattern = filepattern.substring(0, idx);

			filepattern =
			   (idx < filepattern.length() - 1)  ?
			   filepattern.substring(idx + 1)  : "*";

			// The folder part is joined to the existing folder pattern according to its type; a
			// folder pattern of any other type is left unchanged.
			if (folderpattern == null)
			{
			   folderpattern = folderpathpattern;
			}
			else if (folderpattern instanceof String)
			{
			   folderpattern = ((String)folderpattern) + "/" + folderpathpattern;
			}
			else if (folderpattern instanceof BG_TURL)
			{
			   folderpattern = new BG_TURL((BG_TURL)folderpattern,folderpathpattern);
			}

			break;

		 }  //while

	  } // end manipulate full filepattern


	  String fileto;
	  Hashtable todo;
	  if (NumberTaskInputs() > 0)
	  {
		 tname = GetTName();

		 BG_TURL lf1 = null;
		 ArrayList pats;

		 todo = new Hashtable(10);

		 for (int i = 0; i < NumberTaskInputs(); i++)
		 {
			if (Canceled())
			{
				throw new TW_ETaskCanceled(sTaskName);
			}
			TW_TTask.TW_TTaskInput taskinput = GetTaskInputContext(i);

			// Resolved in the current input's context; a null result skips this input after
			// logging.
			lf1 = ResolveLookInFolder(tname, folderpattern);

			if (lf1 == null)
			{
			   Log22(0, true,
				   "Unable to determine folder to (pattern-)scan (within context of :" + taskinput.InputFile()
				   );
			   Log22(0, true,"  file   pattern:" + filepattern);
			   Log22(0, true,"  folder pattern:" + folderpattern);

			   continue;
			}

			// Canonicalize the folder path
			try
			{
			   // Canonicalization failures are ignored, and the path is used as is.
			   String tmppath = lf1.GetPath();
			   lf1.CanonicalizePath2();
			   if (!tmppath.equals(lf1.GetPath()))
			   {
			      Log22(0, true, "Canonicalize from "+tmppath+" to "+lf1.GetPath());
			   }
			}
			catch (Throwable suppress)
			{
			}

			// resolve pattern
			//
			fileto = tname.Resolve(filepattern);

			// Patterns already scanned in this folder
			//
			pats = (ArrayList) todo.get(lf1);

			// Check for duplicates!
			//
			if ((pats == null  ||  (!pats.contains(fileto))))
			{
			   DoCollect1(aObserver, lf1, fileto, inclsubfolders, sel_files);

				pats = (ArrayList) todo.get(lf1);
				if (pats == null)
				{
					pats = new ArrayList(10);
					todo.put(lf1, pats);
				}

				pats.add(fileto);

				// Turned on after the first scan so that later scans skip URLs already collected.
				aObserver.SetCheckDupl(true);
			}

		 }
	  }
   }

   /**
	* Collects the entries of a folder matching a file pattern; the folder itself may contain a pattern.
	*
	* @param aObserver		  Observer
	* @param aBaseFolder	  BG_TURL
	* @param aMask			  String
	* @param aIncludeSubfolders boolean
	* @param aIncludeFiles	  boolean
	*/

   private void DoCollect1( Observer aObserver, BG_TURL aBaseFolder, String aMask,
							boolean aIncludeSubfolders, boolean aIncludeFiles
			 )
			 throws Exception
   {
	  Pattern pp;
	  Matcher patternmatcher;
	  String filepatt;

	  // Without @regex the mask becomes case-insensitive; for example, *.pdf gives (?i).*\Q.pdf\E,
	  // which is matched against whole entry names.
	  filepatt = GetUIPattern2RegEx(aMask, true);
	  Log22(0, true, "using file pattern:" + aMask);
	  Log22(0, true, "             regex:" + filepatt);

	  pp = Pattern.compile(filepatt, 0);
	  patternmatcher = pp.matcher("");

	  String s1 = aBaseFolder.toString2();
	  if (IsUIPattern(s1))
	  {
		 int idx = 1;

		 // allow sel files(MyFiles/*,*.pdf)
		 BG_TURL a = aBaseFolder;
		 try
		 {
			while (idx >= 0)
			{
			   a = a.Parent();
			   String t = a.toString2();
			   idx = t.indexOf("*");

			   if (idx < 0)
			   {
				  idx = t.indexOf("?");
			   }
			}
		 }
		 catch (Throwable cause)
		 {
		 	// Most likely an exception while calling method Parent();
			Log22(0, true, "Pattern in Folder not supported:" + s1);
		 }

		 File basefolder = new File(a.LocalName());

		 // The +1 skips the separator after the base string.
		 s1 = s1.substring(a.toString2().length() + 1);

		 String filepatt1 = GetUIPattern2RegEx(s1, true);

		 Log22(0, true, "Pattern in Folder:base folder   :" + a.toString2());
		 Log22(0, true, "            using folder pattern:" + s1);
		 Log22(0, true, "                           regex:" + filepatt1);

		 // quote basefolder
		 // add  basefolder\\ in front of pdf-folder pattern
		 // flip-flop pdf-folder pattern!!!!!!!!!
		 pp = Pattern.compile(
			  Pattern.quote(basefolder.getPath()) + "\\\\"
			  + FlipFlop(filepatt1), 0
			  );

		 // The folder pattern is matched against full entry paths: the quoted base path, a
		 // regex-escaped backslash, then the converted pattern, in which each / became two
		 // backslash characters. DoCollect3 walks subfolders with it and applies the file matcher
		 // inside the folders that match.
		 DoCollect3(aObserver, basefolder,
			   pp.matcher(""), patternmatcher,aIncludeSubfolders,aIncludeFiles, a
			   );
	  }
	  else
	  {
		 // A plain folder is scanned directly with the file matcher.
		 DoCollect2(aObserver, new File(aBaseFolder.LocalName()),
			   patternmatcher, aIncludeSubfolders,aIncludeFiles, aBaseFolder
			   );
	  }

   }


   /**
	* @param aObserver	  Observer
	* @param aDirectory	  File
	* @param aPattern	  Matcher
	* @param aTurl		  BG_TURL
	* @param aRecursive	  boolean
	* @throws Exception
	*/

   private void DoCollect2( Observer aObserver, File aDirectory,
							Matcher aPattern, boolean aRecursive, boolean aIncludeFiles,
							BG_TURL aTurl
			 )
			 throws Exception
   {
	  boolean			  matches;
	  String			  aDirectory1;
	  File[]			  entries;
	  File[][]			  filesdirs;
	  BG_TURL			  folderturl;

	  // Cancellation is checked on every folder, including each recursive call.
	  if (Canceled())
	  {
		 throw new TW_ETaskCanceled(sTaskName);
	  }

	  if (aDirectory == null)
	  {
		 return;
	  }

	  Log22(1, true, "...Scanning(2) " + aDirectory);
	  filesdirs = FilesDirs(aDirectory);
	  // Null when the path cannot be listed, for example when it is missing or not a directory;
	  // the folder is then skipped without a message.
	  if (filesdirs == null)
	  {
		 return;
	  }

	  entries = filesdirs[0];
	  // In FOLDERS mode, the directory entries are matched instead of files.
	  if (!aIncludeFiles)
	  {
		 entries = filesdirs[1];
	  }

	  matches = false;
	  folderturl = null;
	  int cnt = 0;
	  for (int i = 0; i < entries.length; i++)
	  {
		 aDirectory1 = entries[i].getName();
		 aPattern.reset(aDirectory1);
		 matches = aPattern.matches();
		 if (matches)
		 {
			// The folder URL is derived once from the local path, and only when something matches.
			// If the conversion throws, the passed-in URL is used.
			if (folderturl == null)
			{
			   try
			   {
				  folderturl = BG_TURL.LocalToBG_TURL(aDirectory.toString());
			   }
			   catch (Throwable suppress)
			   {
				  // should never happen
				  folderturl = aTurl;
			   }
			}

			aObserver.update(null, (Object) new BG_TURL(folderturl, aDirectory1));
			cnt++;
		 }
	  }

	  Log22(0, true, "Found " + cnt + " in folder " + aDirectory);

	  // Recursion goes through directories regardless of mode. The child URL is built from the
	  // derived folder URL if there is one, else from aTurl.
	  if (aRecursive)
	  {
		 entries = filesdirs[1];
		 for (int i = 0; i < entries.length; i++)
		 {
			DoCollect2(aObserver, entries[i], aPattern, aRecursive,aIncludeFiles,
					  new BG_TURL(
						 folderturl != null ? folderturl : aTurl,
					  entries[i].getName()) // FileName
					  );
		 }
	  }

   }	 //DoCollect2

   /**
    * Descends through subdirectories only. A subfolder whose full path matches aPattern1 is handed
    * to DoCollect2 with the file matcher aPattern2 and not descended further here. A non-matching
    * subfolder is searched deeper with the same two matchers.
    */
   private void DoCollect3( Observer aObserver, File aDirectory,
							Matcher aPattern1, Matcher aPattern2, boolean aRecursive, boolean aIncludeFiles,
							BG_TURL aTurl
			 ) throws Exception
   {
	  boolean			  matches;
	  String			  aDirectory1;
	  File[]			  entries;
	  File[][]			  filesdirs;

	  if (Canceled())
	  {
		 throw new TW_ETaskCanceled(sTaskName);
	  }

	  if (aDirectory == null)
	  {
		 return;
	  }

	  Log22(0, true, "...Scanning(3) " + aDirectory);
	  filesdirs = FilesDirs(aDirectory);
	  if (filesdirs == null)
	  {
		 return;
	  }

	  entries = filesdirs[1];

	  matches = false;
	  for (int i = 0; i < entries.length; i++)
	  {
		 // Uses the full path rather than the name, since aPattern1 starts with the quoted base
		 // folder path.
		 aDirectory1 = entries[i].getPath();
		 aPattern1.reset(aDirectory1);
		 BG_TURL ii = new BG_TURL(aTurl, entries[i].getName());

		 matches = aPattern1.matches();
		 if (matches)
		 {
			Log22(0, true, "Folder matches folder pattern:" + aDirectory1);
			DoCollect2(aObserver, entries[i], aPattern2, aRecursive,aIncludeFiles, ii);
		 }
		 else
		 {
			DoCollect3(aObserver, entries[i], aPattern1, aPattern2, aRecursive,aIncludeFiles, ii);
		 }
	  }
   }	 //DoCollect3


   /**
    * Observer that accumulates URLs for Execute; the Observable argument is ignored, and the
    * stages call update directly.
    */
   protected static final class TCollector implements Observer
   {
	  private ArrayList			iLst = new ArrayList(300);
	  private int				iMax = 0;
	  private boolean			iCheckDupl = false;
	  private Comparator		iComparator = null;

	  TCollector(boolean aCheckDupl, int aMax)
	  {
		 iMax = aMax;
		 iCheckDupl = aCheckDupl;
	  }

	  void SetCheckDupl(boolean aCheckDupl)
	  {
		 iCheckDupl = aCheckDupl;
	  }

	  void SetComparator(Comparator aComparator)
	  {
		 iComparator = aComparator;
	  }

	  int Size()
	  {
		 return iLst.size();
	  }

	  public void update(Observable o, Object aInput)
	  {
		 // Once the list holds more than iMax entries, every further URL is dropped without
		 // notice.
		 if (iLst.size() > iMax)
		 {
			return;
		 }
		 // Duplicates are detected through the list's contains, so by the entries' equals.
		 if (!iCheckDupl)
		 {
			iLst.add(aInput);
		 }
		 else if (!iLst.contains(aInput))
		 {
			iLst.add(aInput);
		 }
	  }

	  BG_TURL[] getCollected()
	  {
		 BG_TURL  out[] = new BG_TURL[iLst.size()];

		 iLst.toArray(out);

		 // Sorting happens on a fresh array at each call; the list itself keeps insertion order.
		 if (iComparator != null)
		 {
			Arrays.sort(out, iComparator);
		 }

		 return out;
	  }
   }

   /*
	* Orders URLs by their string form.
	*/

   private static final class TURLComparator implements Comparator<BG_TURL>
   {
	  TURLComparator()
	  {
	  }

	  /**
	   * All instances are interchangeable, so any two compare equal.
	   */
	  public boolean equals(Object o)
	  {
		 if (o == null)
		 {
			return false;
		 }
		 else
		 {
			return o instanceof TURLComparator;
		 }
	  }

	  /**
	   * Case-sensitive comparison of toString2, so, for example, B sorts before a.
	   */
	  public int compare(BG_TURL a, BG_TURL b)
	  {
		 return a.toString2().compareTo(b.toString2());

	  }
   }


   /**
	* Applies the filetypes filter on the candidates and the valid candidates are put in output.
	*
	* @param aOutput	output to add valid candidates
	* @param aCandidates candidate to be tested
	* @param aFileTypes filetypes filter
	* @return	  number of resolved items
	* @throws Exception
	*/

   protected int FilterCandidates(
		 TW_TTask.TW_TTaskOutput aOutput,
		 BG_TURL[] aCandidates,
		 Vector aFileTypes
		 ) throws Exception
   {
	  boolean		 keep;
	  int			 filteredcnt;

	  String 		 trueType;

	  filteredcnt = 0;
	  for (int i = 0; i < aCandidates.length; i++)
	  {
		 if (Canceled())
		 {
			throw new TW_ETaskCanceled(sTaskName);
		 }

		 keep = false;
		 if (aFileTypes != null)
		 {
			trueType = null;
			try
			{
			   // TrueType is asked for each candidate, and the first case-insensitive match in the
			   // list keeps it. Any exception here, such as a failed lookup, leaves keep false,
			   // and the candidate is dropped.
			   trueType = GetFSProxy().TrueType(aCandidates[i]);
			   Iterator it = aFileTypes.iterator();
			   while (!keep && it.hasNext())
			   {
				  if (trueType.equalsIgnoreCase((String) it.next()))
				  {
					 keep = true;
				  }
			   }
			}
			catch (Exception filetypedeterminationfailed)
			{
			   Log22(0, true, "File Type determination failed for :"+ aCandidates[i].toString2());
			}

			if (keep)
			{
			   // Kept files also register their file name pattern together with the detected type.
			   AddOutputFileTypePattern2(aCandidates[i].FileNameAsPattern(), trueType);
			}
			else
			{
			   Log22(0, true, "File Type not matching for :" + aCandidates[i].toString2() + " : " + trueType);
			}
		 }
		 else
		 {
			keep = true;
		 }

		 if (keep)
		 {
			aOutput.AddOutputFile(aCandidates[i]);
			// Only the first five kept files go to the messages, followed by one ... line; the
			// rest reach only the log.
			if (filteredcnt < 5)
			{
			   AddMessage2("INFO", aCandidates[i].toString2());
			}
			else
			{
			   if (filteredcnt == 5)
			   {
				   AddMessage2("INFO", "...");
			   }

			   Log22(0, true, aCandidates[i].toString2());
			}
			filteredcnt++;
		 }
	  }

	  return filteredcnt;
   }

   /**
	* @param aTName		  T_TName
	* @param aLookInFolder Object
	* @return			 BG_TURL
	*/
   private static BG_TURL ResolveLookInFolder(
			 T_TName aTName, Object aLookInFolder
			 )
   {
	  BG_TURL result;

	  result = null;

	  // Objects of any other type, including null, yield null.
	  if (aLookInFolder instanceof BG_TURL)
	  {
		 if (!T_TName.IsFullyResolved((BG_TURL) aLookInFolder))
		 {
			result = aTName.Resolve((BG_TURL) aLookInFolder);
		 }
		 else
		 {
			result = (BG_TURL) aLookInFolder;
		 }
	  }
	  else if (aLookInFolder instanceof String)
	  {
		 // Backslashes are turned into slashes before resolving.
		 String patt1 = ((String) aLookInFolder).replace("\\", "/");

		 if (!T_TName.IsFullyResolved(patt1))
		 {
			result = aTName.ResolveAsURL(patt1);
		 }
		 else
		 {
			result = T_TName.AsURL2(patt1);
		 }
	  }

	  return result;
   }

   /**
	* @param aDir		   File
	* @return			 File[][]
	*/

   private static File[][] FilesDirs(File aDir)
   {
	  File[] 		result[];
	  File[] 		entries;
	  ArrayList 	files, dirs;

	  result = null;
	  // listFiles returns null for a non-directory or an I/O error, and the method then returns
	  // null instead of empty arrays. Otherwise index 0 holds files and index 1 holds directories,
	  // each in listing order.
	  entries = aDir.listFiles();
	  if (entries != null)
	  {
		 files = new ArrayList(entries.length + 1);
		 dirs = new ArrayList(entries.length + 1);
		 //
		 // Separate files and dirs in different collections
		 //
		 for (int i = 0; i < entries.length; i++)
		 {
			if (entries[i].isDirectory())
			{
			   dirs.add(entries[i]);
			}
			else
		 {
			files.add(entries[i]);
		 }

		 }
		 result = new File[2][];

		 //
		 // Place files followed by dirs
		 //
		 result[0] = new File[files.size()];
		 files.toArray(result[0]);
		 result[1] = new File[dirs.size()];
		 dirs.toArray(result[1]);
	  }

	  return result;

   }	 // method FilesDirs


   /**
	* @param aStrA		   String
	* @return			 String
	*/

   private static String FlipFlop(String aStrA)
   {
	  // Create char[] version of source
	  char[] strachars = new char[aStrA.length()];
	  aStrA.getChars(0, strachars.length, strachars, 0);

	  // The output will require more memory
	  // because you have one extra character
	  // for each / found in the input
	  char[] chars = new char[2 * strachars.length];

	  // Keep track of the actual length of the
	  // destination char[] independent of the source
	  int newLength = 0;
	  int offset = 0;

	  // Each / becomes two backslash characters and every other character is copied, so a/b
	  // becomes a\\b and the length grows by one per slash; offset counts the slashes.
	  for (int i = 0; i < strachars.length; i++)
	  {
		 // a '/' becomes an escaped backslash
		 if (strachars[i] == '/')
		 {
			chars[newLength++] = '\\';
			offset++;
			chars[newLength++] = '\\';
		 }
		 else
		 {
			chars[newLength++] = strachars[i];
		 }
	  }

	  // Create a new string
	  String str = new String(chars, 0, strachars.length + offset);
	  return str;
   }

   /**
	* @param aPattern	   String
	* @param aCaseInSensitive  boolean
	* @return			 String
	 */
   private String GetUIPattern2RegEx(String aPattern, boolean aCaseInSensitive)
   {
	  String result;

	  // A trailing @regex marks a raw regular expression: the six suffix characters are removed
	  // and the rest is used as is, without the case-insensitive prefix.
	  if (aPattern.endsWith("@regex"))
	  {
		 result = aPattern.substring(0, aPattern.length() - 6);
	  }
	  else
	  {
		 result = UIPattern2RegEx(aPattern, aCaseInSensitive);
	  }

	  return result;
   }

   /**
	* @param aPattern	   String
	* @param aCaseInSensitive  boolean
	* @return			 String
	 */
   private static String UIPattern2RegEx(String aPattern, boolean aCaseInSensitive)
   {
	  boolean inopen;

	  char[] chars = new char[aPattern.length()];
	  aPattern.getChars(0, chars.length,chars, 0);

	  // The output will require more memory
	  // because literal runs are wrapped in \Q...\E
	  // and wildcards are expanded
	  char[] ochars = new char[5 * chars.length];

	  // Keep track of the actual length of the
	  // destination char[] independent of the source
	  int newLength = 0;
	  inopen = false;
	  // Literal runs are wrapped in \Q...\E so that regex characters in names stay literal, while
	  // * becomes .* and ? becomes . after any open run is closed. For a?b.txt the result is
	  // \Qa\E.\Qb.txt\E. A buffer of five times the input covers the worst case, a single literal
	  // between wildcards, which costs five characters.
	  for (int i1 = 0; i1 < chars.length; i1++)
	  {
		 if (chars[i1] == '*')
		 {
			if (inopen)
			{
			   ochars[newLength++] = '\\';
			   ochars[newLength++] = 'E';
			   inopen = false;
			}

			ochars[newLength++] = '.';
			ochars[newLength++] = '*';
		 }
		 else if (chars[i1] == '?')
		 {
			if (inopen)
			{
			   ochars[newLength++] = '\\';
			   ochars[newLength++] = 'E';
			   inopen = false;
			}

			ochars[newLength++] = '.';
		 }
		 else
		 {
			if (!inopen)
			{
			   ochars[newLength++] = '\\';
			   ochars[newLength++] = 'Q';
			   inopen = true;
			}

			ochars[newLength++] = chars[i1];
		 }	 // aStrA[i] != *
	  }

	  if (inopen)
	  {
		 ochars[newLength++] = '\\';
		 ochars[newLength++] = 'E';
		 inopen = false;
	  }

	  String str = new String(ochars, 0, newLength);

	  // (?i) makes the whole expression ignore case.
	  if (aCaseInSensitive)
	  {
		 str = "(?i)"  + str;
	  }

	  return str;
   }

   /**
	* @param aPattern	   String
	* @return			 boolean
	 */

   private static boolean IsUIPattern(String aPattern)
   {
	  boolean	result;
	  int		 idx;

	  // True when the string holds * or ?, the same wildcards UIPattern2RegEx expands.
	  idx = aPattern.indexOf("*");
	  if (idx < 0)
	  {
		 idx = aPattern.indexOf("?");
	  }

	  result = (idx >= 0);
	  return result;
   }


}
