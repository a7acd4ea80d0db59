/*
 * Writes each imposed file to its own output file. GRS2FileLoop first resolves a directory and a
 * name for every file from the smart-name values the imp2grs step left in its results, adds
 * suffixes to duplicate names and replaces characters not allowed in file names. Only then does it
 * build one output ticket per file. In sync mode each ticket runs as a subtask, the highest
 * execution status is returned and all produced files become this task's output; otherwise the
 * tasks are only created and 0 is returned. For version 1 tickets, upgradeInputTicket adds the
 * IMP:SystemDefined tag to the output name.
 */
package com.ralletor.bg.print.impose.task;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imp2File: generates an output file for each input file.
 */
public abstract class IMP2FileTask  extends IMP2OutputTask {
	private static String sSystemDefined = "IMP:SystemDefined";
	private static String sSmartNames = "SmartNames";
	private static DecimalFormat sFormat = null;
	
	/**
	 * For tickets of version 1 or lower, a non-empty OutputName gets "_<IMP:SystemDefined/>"
	 * appended, so "Job" becomes "Job_<IMP:SystemDefined/>"; an empty or missing name is left
	 * alone.
	 */
	protected void upgradeInputTicket() throws Exception{
		if(GetTicketVersion()<=1){
			// append IMP:SystemDefined to the output name of old tickets
			Log2(0, true,"Upgrading ticket from version 1");
			String sValue=(String)getSequenceTicket().TaskInfo().get("OutputName");
			if(sValue!=null && sValue.length()>0){
				sValue +=  "_<IMP:SystemDefined/>";
				Log2(0, true,"Modifying outputname into "+sValue);
				getSequenceTicket().TaskInfo().put("OutputName", sValue);
			}
		}
	}

	protected String outputType(){
		return "File";
	}
	
	protected int GRS2OutputLoop(Vector iFiles) throws  Exception{
		return GRS2FileLoop(iFiles);
	}

    /**
     * The parameters must already hold a PSOptions Hashtable, otherwise the cast or the put fails.
     */
    private void setOptimizeForImpose(AT_TTicket iTicket, boolean bImposeProof){
		Hashtable options=iTicket.Parameters();
		((Hashtable)options.get("PSOptions")).put("optimizeforimpose", bImposeProof ? Boolean.TRUE : Boolean.FALSE);
	}
	protected AT_TTicket prepareGRS2OutputTicket() throws Exception{
  	  AT_TTicket res = super.prepareGRS2OutputTicket();
  	  setOptimizeForImpose(res, isImposeProof());
      return res;
  }
    protected AT_TTicket prepareIMP2GRSTicket() throws Exception{
  	  AT_TTicket res = super.prepareIMP2GRSTicket();
  	  res.Parameters().put("ContinueWhenMissing", Boolean.TRUE);
  	  return res;
    }
	/**
	 * Appends "_" and a suffix to output name i, changing iOutputNames in place and also returning
	 * the new name. The suffix is the item's IMP:SystemDefined smart name if set, otherwise j as
	 * three digits, so 0 gives "000" and 12 gives "012". The first lookup uses the static key,
	 * because the local sSystemDefined is declared only after it.
	 */
	private String overwriteFix(int i, int j, Vector iContents, Vector iOutputNames)throws Exception{
		String sOutputName=(String)iOutputNames.elementAt(i);
		Hashtable hContent = (Hashtable)iContents.elementAt(i);
		Hashtable hSmartNames = (Hashtable)hContent.get(sSmartNames);
		Object oSystemDefined=hSmartNames.get(sSystemDefined);
		String sSystemDefined=null;
		if(oSystemDefined==null){
			// oops, need them anyway for preventing overwrite
			if(sFormat==null){
				sFormat = new DecimalFormat("000");
				sFormat.setParseIntegerOnly(true);
			}
			sSystemDefined=sFormat.format(j);
		}
		else sSystemDefined=""+oSystemDefined;
		Log2(0, true, "Adding "+sSystemDefined+" to outputname "+sOutputName+" to prevent overwrites");
		sOutputName += "_"+sSystemDefined;
		iOutputNames.setElementAt(sOutputName,i);
		return sOutputName;
	}
	
	
	/**
	 * Resolve output name with template manager.
	 * Before calling, outputs are present in results of imp2grs ticket.
	 */
	private void resolveOutputs(Vector iFiles, Vector oResolvedOutputNames, Vector oResolvedOutputDirs)throws Exception{
		// Needs a Contents Vector in the imp2grs results with at least one entry per file, each
		// entry holding a SmartNames table; a missing or short Contents throws.
		Hashtable results=getIMP2GRSTicket().Results();
		Vector contents = (Vector)results.get("Contents");
		if(contents!=null && contents.size()>=iFiles.size()){
			int i;
			for(i=0; i<iFiles.size(); i++){
				Object[] oaResult=resolveAOutput(i,(Hashtable)contents.elementAt(i));
				oResolvedOutputNames.addElement(((String)oaResult[1]).trim()); // if whitespace left back, eg for empty color
				oResolvedOutputDirs.addElement(oaResult[0]);
			}
			//as much as possible, prevent accidental overwrite			
			Vector overwrites = new Vector();// will contain indexes of duplicated overwrites, excluding the first of them
			// Only non-empty, fully resolved names take part. Renaming happens in place, so later
			// passes compare against the new names. For [A, B, A, A] with no IMP:SystemDefined
			// values, the pass for the first A finds two more, giving A_000, B, A_001, A_002, and
			// no duplicates remain.
			for(i=0; i<iFiles.size(); i++){
				String sOutputName=(String)oResolvedOutputNames.elementAt(i);
				if(sOutputName.length()>0 && T_TName.IsFullyResolved(sOutputName)){
					overwrites.clear();
					for(int j=i+1;j<iFiles.size(); j++){
						if(((String)oResolvedOutputNames.elementAt(j)).equals(sOutputName)){
							overwrites.addElement(new Integer(j));
						}
					}
					if(!overwrites.isEmpty()){
						// The first holder of the name is suffixed too, with counter 0, and each
						// later duplicate gets its place in the overwrites list plus one.
						overwriteFix(i,0,contents,oResolvedOutputNames);
						int k;
						for(k=0;k<overwrites.size();k++){
							overwriteFix(((Integer)overwrites.elementAt(k)).intValue(),k+1,contents,oResolvedOutputNames);
						}
					}
				}
			}//end for(i=0; i<iFiles.size(); i++)
			// fix invalid characters in the file name
			for (i=0;i< iFiles.size();i++){
					String sOutputName=(String)oResolvedOutputNames.elementAt(i);
					if(sOutputName != null && sOutputName.length()>0){
						// Runs after the duplicate pass, so any added suffix is checked as well;
						// each change is reported as an INFO message.
						String sFileName = makeValidFilename(sOutputName);
						if(!sFileName.equals(sOutputName)){
							AddMessage("INFO", "'"+sOutputName+"' is not a valid file name.  Replaced by '"+sFileName+"'");
							oResolvedOutputNames.set(i, sFileName);
						}
					}
			}//end for (i=0;i< iFiles.size(); i++)
		}// end if(contents!=null && contents.size()>=iFiles.size()
		else{
			throw new Exception("Invalid Contents array detected");
		}
	}
	
	
	/**
	 * Make the specified string into a valid filename
	 */
	private String makeValidFilename(String out){
		// Convert all non-<TemplateName /> characters that are not valid for filenames into '_'
		// Make sure we don't mix up the matchers otherwise we will get invalid index exceptions
		//  as a result!
		Matcher templateMatcher = Pattern.compile("<[^>]*/>").matcher(out);
		// Start and end offsets of each <.../> tag are stored in pairs, the start at an even index
		// and the end at the next odd one.
		ArrayList blocks = new ArrayList(1);
		while (templateMatcher.find())
		{
			blocks.add(new Integer(templateMatcher.start()));
			blocks.add(new Integer(templateMatcher.end()));
		}
		// Each of \ / : * ? < > | becomes '_' unless its offset lies between a tag's start and
		// end, both counted as inside, so a character directly after a tag is kept as well. "$0"
		// writes the matched character back unchanged. For example, "a:b<IMP:X/>" gives
		// "a_b<IMP:X/>", since only the first colon lies outside the tag.
		Matcher matcher = Pattern.compile("[\\\\/:*?<>|]").matcher(out);
		StringBuffer sb = new StringBuffer();
		while(matcher.find())
		{
			// Leave the items encapsulated in < and /> as they are.  They will be
			//   substituted at template resolve time.
			int start=matcher.start();
			boolean exclude=false;
			for (int i=0; i< blocks.size(); i+=2)
			{
				if( ((Integer)blocks.get(i)).intValue()<=start && start <= ((Integer)blocks.get(i+1)).intValue() )
				{
					exclude=true;
					break;
				}
			}
			if(exclude) matcher.appendReplacement(sb,"$0");
			else matcher.appendReplacement(sb,"_");
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Loads every SmartNames entry into the template name object, turning null or BG_TAnyNull
	 * values into empty strings. It then resolves the output directory and OutputName against
	 * those values and returns the pair as {directory, name}.
	 */
	private Object[] resolveAOutput(int index, Hashtable iContent)throws Exception{
		Object oOutputDir=null;
		String sOutputName=null;
		T_TName tName=GetTName();
		Hashtable hSmartNames = (Hashtable)iContent.get(sSmartNames);
		Enumeration eHSmartNames=hSmartNames.keys();
		while(eHSmartNames.hasMoreElements()){
			String sKey=(String)eHSmartNames.nextElement();
			Object oValue=hSmartNames.get(sKey);
			if(oValue ==null || oValue instanceof BG_TAnyNull) oValue="";
			tName.SetValue(sKey,oValue);
		}

		//if outputdir is a string, directly attributable from ticket, process directly
		oOutputDir=OutputDirRaw();
		Log2(1, true, "Raw output dir="+oOutputDir);
		// A raw directory that is already fully resolved, or is neither String nor BG_TURL, is
		// replaced by OutputDir() rather than used as is.
		if(oOutputDir instanceof String && !T_TName.IsFullyResolved((String)oOutputDir)){
			oOutputDir=tName.Resolve((String)oOutputDir);
			Log2(1, true, "Resolved output dir="+oOutputDir);
		}
		else if(oOutputDir instanceof BG_TURL && !T_TName.IsFullyResolved((BG_TURL)oOutputDir)){
			oOutputDir=tName.Resolve((BG_TURL)oOutputDir);
			Log2(1, true, "Resolved output dir="+oOutputDir);
		}
		else{
			oOutputDir=OutputDir(); //let defaulting mechanism kick in
		}
		// A missing OutputName becomes "", which the duplicate and character passes skip.
		sOutputName = (String)getSequenceTicket().TaskInfo().get("OutputName");
		if(sOutputName==null) sOutputName = "";
		Log2(1, true, "Raw output name="+sOutputName);
		if(!T_TName.IsFullyResolved(sOutputName)){
			sOutputName=tName.Resolve(sOutputName);
			Log2(1, true, "Resolved output name="+sOutputName);
		}
		return new Object[]{oOutputDir,sOutputName};
	}
	
    protected AT_TTicket prepareAGRS2OutputTicket(int index, Object oResolvedOutputDir, String sResolvedOutputName) throws Exception{
    	AT_TTicket aGRSTicket = super.prepareAGRS2OutputTicket(index);		

		Log2(1, true, "OutputDir for file "+(index)+" is "+oResolvedOutputDir);
		Log2(1, true, "OutputName for file "+(index)+" is "+sResolvedOutputName);
		// Any directory that is not a String is cast to BG_TURL.
		if(oResolvedOutputDir instanceof String){
			aGRSTicket.SetOutputDir((String)oResolvedOutputDir);
		}
		else{
			aGRSTicket.SetOutputDir((BG_TURL)oResolvedOutputDir);
		}
		aGRSTicket.SetOutputName(sResolvedOutputName);
		return aGRSTicket;
    }
    /**
     * Start the output task per file; in sync mode the task is called
     * synchronously and its output files are collected.
     */
	protected int GRS2FileLoop(Vector iFiles) throws  Exception{
	  	AT_TTicket grsTicket = getGRS2OutputTicket();
	  	// The fetched ticket is replaced by the prepared one, which carries optimizeforimpose and
	  	// gets MainJobName; the sequence ticket must have at least one input.
	  	grsTicket = prepareGRS2OutputTicket();
        Hashtable parms = grsTicket.Parameters();
        parms.put("MainJobName",iSequenceTicket.Inputs().elementAt(0).FileName());
        // single file in vector
        boolean sync = getSyncMode();		
        Vector inputs = new Vector(1);
		StringBuffer logMsg = new StringBuffer(120);
        int res = 0;// if subtask has error return it's value, otherwise 0 (optimistically)
        
    	Vector resolvedOutputNames=new Vector(iFiles.size());
    	Vector resolvedOutputDirs= new Vector(iFiles.size());
    	// All names are resolved before any task starts, so duplicate detection sees the whole
    	// set.
    	resolveOutputs(iFiles,resolvedOutputNames,resolvedOutputDirs);
    	TW_TTask.TW_TTaskOutput totalOutput = new TW_TTask.TW_TTaskOutput();
        for(int i=0;i<iFiles.size(); i++)
        {
            Object o=iFiles.elementAt(i);
            BG_TURL file;
            if(o instanceof BG_TURL) file=(BG_TURL)o;
            else if(o instanceof String) file= new BG_TURL((String)o);
            else{
                String errMsg = getTaskName()+":Specs of the day are:"+o.getClass().getName();
				AddMessage("ERROR",errMsg);
				throw new Exception(errMsg);
            }
			logMsg.setLength(0);
			logMsg.append(file.FileName()).append(" to ").append(outputType());
			AddMessage("INFO", logMsg.toString());
            if(Canceled()) throw new TW_ETaskCanceled(getTaskName());
        	AT_TTicket aGRSTicket=prepareAGRS2OutputTicket(i, resolvedOutputDirs.elementAt(i), (String)resolvedOutputNames.elementAt(i));
            inputs.removeAllElements();
			inputs.addElement(file);

            aGRSTicket.SetInputs(inputs);
            SetStage(aGRSTicket.TaskName());
			// log this 
			logMsg.setLength(0);
			logMsg.append("Calling task ").append(aGRSTicket.TaskName()).append(" for ").append(file.toString());
			Log2(0, true, logMsg.toString());
			// Sync mode waits for each subtask; res keeps the highest ExecutionStatus seen, and
			// every output URL is collected.
			if(sync){
				AT_TTicket resTicket = CallSubTask(aGRSTicket, getTaskName());
				if(resTicket.ExecutionStatus()>res) res=resTicket.ExecutionStatus();
				Vector vSubResult = resTicket.Outputs();
				for(int j=0;j<vSubResult.size(); j++){
	    			totalOutput.AddOutputFile((BG_TURL)vSubResult.elementAt(j));
	    		}
			}
			else{
		    	// Async mode only creates the task, so res stays 0.
		    	String newGRSTask = CreateTask(aGRSTicket, false);
		    	Log2(2, true, "Completed CreateTask for " + newGRSTask.toString());
			}
			Log2(2, true, "Setting progress to " + (50+50*i*100/iFiles.size()));
        	// Progress runs from 40 to 100 as each file is handed on; with 4 files it steps
        	// through 55, 70, 85 and 100.
        	SetProgress(40 + 60*(i+1)/iFiles.size());
        }
		if(sync){ // return these files
			// Collected files are published once, after the loop; async mode publishes none.
			AddTaskOutputContext(totalOutput);
		} 
        return res; 
	}
}
