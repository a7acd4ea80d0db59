package com.ralletor.bg.core.expose.XXXfile_task.task;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * WriteXXX write the required xxxfiles to enable recipe print<br>
 * for the Csi scangraver<br>
 * 
 *@see TW_TTask<br>
 *@see AT_TTicket<br>
 *@see UTL_TObjectCopier and Cloneable<br>
 */
public class WriteXXXTask extends TW_TTask  {

	/**
	 * <br>
	 * The main method to start the task
	 * @param args
	 */
	public static void main(String args[]) {
    	Initialize(WriteXXXTask.class.getName(), args);
  	}
  	
	/**
	* Creates the Initialize static method and sets the maxworkerthreads
	* @param classname
	* @param args
	*/
	protected static void Initialize(String classname, String args[]) {
		String sProps[] = PropertyCatcher.CatchProperties(args);
		String bgm_servername = System.getProperty("bgm.servername");
		TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads", 1).intValue());
		TW_TTask.Init(sProps, classname, bgm_servername);
	}
	
	/**
	* Creates a time stamp and overrides the log function
	* @param logLevel
	* @param addDate
	* @param logEvent
	* @param ticket
	* @exception Exception
	*/
	protected void Log2(int logLevel, boolean addDate, String logEvent, AT_TTicket ticket) throws Exception {
	    SimpleDateFormat sdf = null;
	    StringBuffer sb = null;

	    // Only levels 0 and below are logged; positive levels are dropped.
	    if (logLevel > 0)
	      return;
	    // sdf and sb are locals set to null, so both are created anew on every call.
	    if (sdf == null)
	      sdf = new SimpleDateFormat("ddMM'-'HH:mm:ss'::'");
	    if (sb == null)
	      sb = new StringBuffer(400);
	    sb.setLength(0);
	    sb.append(TaskID()).append(":");
	    // The timestamp, e.g. "0503-14:02:09::", goes between the task ID and the event text.
	    if (addDate)
	      sb.append(sdf.format(new Date()));
	    sb.append(logEvent);
	    sb.append("\n");
	    Log(sb.toString());
	    if (ticket != null)
	      Log(BG_THumanReadableOutputStream.AsString(ticket) + "\n");
	 }
	
	/**
	* Overloads the Log2 method, same as Log2 but without ticket
	* @param logLevel
	* @param addDate
	* @param logEvent
	* @exception Exception
	*/
	protected void Log2(int logLevel, boolean addDate, String logEvent) throws Exception {
	    if (logLevel > 0)
	      return;
	    Log2(logLevel,addDate,logEvent,null);
	 }
	
	/**
	* The main method of the XXXTask class
	* @param ticket
	* @return int
	* @exception Exception
	*/
  	public int Execute(AT_TTicket ticket) throws Exception {
  		//result of previous task (rip)
  		//we want to write .xxx files for all entries with PCCR_ ...
    	Vector XXXFiles = null;

    	// Return code 2 means failure and 0 success; the license is checked before the ticket is
    	// read.
    	if (!(CheckLicense("FLDWX3TASK"))){
    		AddMessage("ERROR", "Execution failed, No License");
      		return 2;
    	}
    	
    	
 		// Get the results from the previous task(s)
    	Hashtable results = (Hashtable)ticket.TaskInfo().get("ResultsFromPreviousTask");
    	try{
	    	if (results == null){
	    		AddMessage("ERROR", "Execution failed, There are no results from the rip");
    	    	return 2;
    		}	 
	    	String exposureDrive = "";
	    	XXXFiles = extractXXXInfo(results);
    		if(XXXFiles == null){
    			AddMessage("ERROR", "Execution failed, Could not extract the rip results from the ticket");
	  	  		return 2;
    		}
	    	XXXFiles = renameOutputFiles(XXXFiles);
    		if(XXXFiles == null){
    			AddMessage("ERROR", "Execution failed, Could not rename the outputfiles");
	  	  		return 2;
    		}
    		//get the exposure drive
    		exposureDrive = ((ticket.Parameters()).get("Drive")).toString();
   		
    		String urlToTask = "";
	    	//get output dir
    		try{
    			urlToTask =((BG_TURL)ticket.OutputDir() ).LocalName();
    		}
    		catch(Exception ex){
    			try	{
    				urlToTask =(ticket.Inputs().elementAt(0).Parent() ).LocalName();
    			}
    			catch(Exception newEx){
    				//Initialize with something
    				urlToTask = "";
    			}
    		}
    		if(writeXXXfiles(XXXFiles,exposureDrive,urlToTask) == false){
    			AddMessage("ERROR", "Execution failed, Could not write the XXXfiles");
  	  			return 2;
    		}
    		AddMessage("INFO", "Execution was succesfull");
    		return 0;//this is returned if there are results from the rip task
    	}
    	catch(Exception ex){
    		AddMessage("ERROR", "Execution failed, an exception occured");
  	  		return 2;
	  	}
 	}
    
	/**
	* Determines the outputfilenames for the XXX-file creation
	* @param results
	* @return Vector
	*/
    @SuppressWarnings("unchecked")
	private Vector extractXXXInfo(Hashtable results){
    	try{
	    	Vector pccrResults = new Vector();
    		Enumeration myEnum = results.keys();
    		
    		Vector XXXInfo = new Vector();
    		XXXInfo.addElement(new Vector()); // for the cyan files
    		XXXInfo.addElement(new Vector()); // for the magenta files
    		XXXInfo.addElement(new Vector()); // for the yellow files
    		XXXInfo.addElement(new Vector()); // for the black files
    		
    		Vector cSeps = (Vector)XXXInfo.elementAt(0);//process cyan
    		Vector mSeps = (Vector)XXXInfo.elementAt(1);//process magenta
    		Vector ySeps = (Vector)XXXInfo.elementAt(2);//process yellow
    		Vector kSeps = (Vector)XXXInfo.elementAt(3);//process black

    		String groupName;
    		String sepName;
    		Vector sepNames;
    		BG_TURL sepName0;
    		Log ("Parsing the results from the riptask \n");
    		while(myEnum.hasMoreElements()){
	  	  		String temp = new String();
	  	  		temp = myEnum.nextElement().toString();
	  	  		// Only result keys starting with "PCCR_" are used; all other keys are ignored.
	  	  		if(temp.startsWith("PCCR_")){
	  	  			pccrResults.addElement(results.get(temp));//actual fileNames
	  	  		}
	  	  	}
	  		for(int i=0; i < pccrResults.size();i++){
	    	  //first 'layer' of outputs
	    		Vector pages = new Vector();
	    		pages = (Vector)((Hashtable)pccrResults.elementAt(i)).get("Pages");
	    		// Only single-page output is accepted; more than one page makes the method return
	    		// null.
	    		if(pages.size() > 1){
	    			AddMessage("ERROR", "Execution failed, This output contains more then one page");
    	  			return (null);//return null on error
	    		}
	    		else{
	    			Vector pagesEntries = new Vector();
	    			Hashtable seps  = new Hashtable();
	    			Vector sepsEntries = new Vector();
	    			seps =(Hashtable)pages.elementAt(0);
		    		pagesEntries = (Vector)seps.get("Seps");
		    		for(int j = 0; j < pagesEntries.size(); j++){
		    			sepsEntries = new Vector();
		    			sepsEntries = (Vector)((Hashtable)pagesEntries.elementAt(j)).get("Inks");
		    			// Only the first ink and the first SepName of each separation are used.
		    			Hashtable ink = (Hashtable)sepsEntries.elementAt(0);
		    		
		    			groupName = ink.get("Group").toString();
		    			sepName = ink.get("Name").toString();
		    			sepNames = new Vector();
		    			sepNames = (Vector)((Hashtable)pagesEntries.elementAt(j)).get("SepNames");
		    			sepName0 = (BG_TURL)sepNames.elementAt(0);
		    			Log ("Found file: " + sepName0.toString() + "\n" );
		    			
		    			// Matching is case-insensitive, and only process cyan, magenta, yellow and
		    			// black are kept. Each kept separation adds a pair (file URL, letter) to
		    			// the vector for that color.
		    			if((groupName.toLowerCase().equals("process")) && (sepName.toLowerCase().equals("cyan"))){
		    				cSeps.addElement(sepName0);
		    				cSeps.addElement("C");
		    			}
		    			else if((groupName.toLowerCase().equals("process")) && (sepName.toLowerCase().equals("magenta"))){
		    				mSeps.addElement(sepName0);
		    				mSeps.addElement("M");
		    			}
		    			else if((groupName.toLowerCase().equals("process")) && (sepName.toLowerCase().equals("yellow"))){
		    				ySeps.addElement(sepName0);
		    				ySeps.addElement("Y");
		    			}
		    			else if((groupName.toLowerCase().equals("process")) && (sepName.toLowerCase().equals("black"))){
		    				kSeps.addElement(sepName0);
		    				kSeps.addElement("K");
		    			}
		    		}
				}
		    }  
		    // Index 0..3 holds C, M, Y, K. A vector stays empty if that color was not found.
		    return XXXInfo;
    	}
    	catch(Exception e){
    		return (null);		
    	}
    }
    
    /**
     * Renames the rip output files to the gravure file names, ordered on head number
     * @param inputFiles
     * @return Vector with the new file names per ink, null on error
     */
	@SuppressWarnings("unchecked")
	private Vector renameOutputFiles(Vector inputFiles){
    	try{
    		Vector correctInputFiles = new Vector();
    		Vector inks;
    		String separator = "$";
    		String outPutFileName;
    		
    		try	{
    			// The separator comes from the config server, defaulting to "$". Any failure here
    			// keeps the default.
    			String temp = (new CFS_TProxy(BGServerHost())).Get("Tasks/Instances/XXXfile_task/Separator").toString();
    			if (temp == null){
    				Log("No separator found using default: $ \n");
    			} else {
    				separator = temp;
    				Log("Found separator: " + separator  + "\n");
    			}
    		}
    		catch(Exception ex){
    			Log("No separator found using default: $ \n");
    			//the separator is not important
    		}
    		
    		for(int i = 0; i < inputFiles.size();i++){
    			inks = (Vector)inputFiles.elementAt(i);
    			// There is one slot per (URL, letter) pair, prefilled with "". A head that is
    			// never found leaves its "" slot in place.
    			Vector newOutputFileName = new Vector(inks.size());
    			correctInputFiles.addElement(newOutputFileName);

    			for(int j = 0 ;j < inks.size() ; j = j+2){
    				newOutputFileName.addElement(new String(""));
    			}
  			
  				for(int j = 0 ;j < inks.size() ; j = j+2){
    				String head = null;
    				String side = null;
    				int head_index = -1;
    				int side_index = -1;
  					BG_TURL inkFileName = ((BG_TURL)inks.elementAt(j));
  					outPutFileName = inkFileName.FilePart();
  					String actFileName = null;
  					
  					// The separator is quoted because "$" is a regex metacharacter in split.
  					String[] fileNameFrags =  outPutFileName.split(Pattern.quote(separator));
  					int found = 0;
  					int counter;
  					
  					//count the 'head' and 'side' fragments and remember where they are
  					for(counter = 0; (counter < fileNameFrags.length) || (found != 2); counter++){
  						if(fileNameFrags[counter].equals("head")){
  							found++;
  							head_index = counter; 
  						}
  						else if(fileNameFrags[counter].equals("side")){
  							found++;
  							side_index = counter; 
  						}
  					}
  					if(found == 2){
  						if(counter <= fileNameFrags.length){
  							//we expect data in the format ABCD12?_e$namefromcorellib$DAB$CNTSTAMP$side$1$head$1_.tif for example...
  							if(head_index != -1 ){
  								// The head and side values are the text before "_" in the next
  								// fragment. For example, "1_.tif" gives "1".
  								if((fileNameFrags[head_index+1]).lastIndexOf("_") >= 0){
  									String[] headParts = fileNameFrags[head_index +1].split("_");
  									head = headParts[0];
  								}
  							}
  							if(side_index != -1){
  								if((fileNameFrags[side_index+1]).lastIndexOf("_") >= 0){
  									String[] sideParts = fileNameFrags[side_index +1].split("_");
  									side = sideParts[0];
  								}
  							}
  						} else{
  							//set head to a default value
  							head = fileNameFrags[head_index+1];
  						}

						Integer headNumber;
						try{
  							//check if the head info in the filename is parsable as an number
  							headNumber = new Integer(head);
  						}
						catch(Exception ex){
  		    				AddMessage("ERROR", "Execution failed, Could not determine the gravure head");
  	  						return (null);//return null on error
  						}

  						// This cuts at the last "head"+separator and also drops the separator
  						// before it. For example, "ABCD12?_e$name$DAB$CNTSTAMP$side$1$head$1_.tif"
  						// becomes "ABCD12?_e$name$DAB$CNTSTAMP$side$1".
  						actFileName = outPutFileName.substring(0,outPutFileName.lastIndexOf("head"+separator) - 1);//remove anything from head & up

  						String newOutputFileName2 = null;
  						if(actFileName.length() > 6 ){
  							//truncate the filename to 6 chars
  							newOutputFileName2 = actFileName.substring(0,6) + side + inks.elementAt(j+1) + "." + head;
  						} else{
  							//no truncation needed
  						    newOutputFileName2 = actFileName + side + inks.elementAt(j+1) + "." + head;
  						}
    				
  						//order on head number
  						newOutputFileName.setElementAt(newOutputFileName2, headNumber - 1);
  					
  						BG_TURL newFileName = (BG_TURL)(UTL_TObjectCopier.Copy(inkFileName));
  						String temp1 = newFileName.FileName();
						String temp2 = newFileName.LocalName(true);
  						String tempPath = temp2.substring(0,temp2.lastIndexOf(temp1));
  						String newRenamedFile = tempPath + newOutputFileName2;
  						String oldNameString = inkFileName.LocalName(true);
  						try{
  							File newName = new File(newRenamedFile);
  							File oldName = new File(oldNameString);
  							// An existing target is deleted first so that renameTo is not blocked
  							// by it.
  							if(newName.exists()){
  								Log("File: " + newRenamedFile + " exists allready, deleting ... \n");
  								newName.delete();
  							}
  							Log("Renaming: " + oldNameString + " To: " + newRenamedFile + "\n");
  							// Any failed rename aborts the whole task with null. Files renamed
  							// before the failure keep their new names.
  							if(!oldName.renameTo(newName)){
  								AddMessage("ERROR", "Execution failed, Could not rename the rip outputfiles to the apropriate filename");
    	  						return (null);//return null on error
  							}
  						}
  						catch(Exception ex){
  							AddMessage("ERROR", "Execution failed, Could not rename the rip outputfiles to the apropriate filename");
    	  					return (null);//return null on error
  						}
  					}
  				}
  			}
	  		return correctInputFiles;
		}
		catch(Exception ex){
	  		return (null);//return null on error
		}
	}
	
	/**
	* Creates the XXX-file according to the CsiScanGraver format
	* @param XXXFiles
	* @param drive
	* @param outputDir
	* @return boolean
	*/
	private boolean writeXXXfiles(Vector XXXFiles,String drive, String outputDir){
		try{
			// One .XXX file is written per color vector. An empty vector throws at elementAt(0)
			// and the method returns false.
			for(int i = 0; i < XXXFiles.size(); i++){ /*4 cmyk*/
			    Vector inks = ((Vector)XXXFiles.elementAt(i));
				// The name comes from the first entry minus its extension. For example,
				// "ABCD121C.1" gives "ABCD121C.XXX".
				int baseFilenameLength = inks.elementAt(0).toString().lastIndexOf(".");
				String fileName = new String();
				if(outputDir.equals("")){
					//Take the filename of the 1st image and remove .xx
					fileName = drive + inks.elementAt(0).toString().substring(0,baseFilenameLength) + ".XXX";
				}
				else{
					//Take the filename of the 1st image and remove .xx
					if(outputDir.lastIndexOf('\\') == (outputDir.length() - 1)){
						fileName = outputDir + inks.elementAt(0).toString().substring(0,baseFilenameLength) + ".XXX";
					}else{
						fileName = outputDir + "\\" + inks.elementAt(0).toString().substring(0,baseFilenameLength) + ".XXX";
					}
				}
				try{
					File f = new File(fileName);
					// Any earlier file of this name is replaced.
					if (f.exists()) {
						f.delete();
					}
					f.createNewFile();
					Log("creating file: " + fileName + " \n");
					FileWriter fw = new FileWriter(f);
					for(int j = 0; j < inks.size();j++){
						try{
							// Each line is the drive followed by the file name, ending in CRLF. An
							// empty slot writes the drive alone.
							fw.write(drive + inks.elementAt(j).toString() + "\r\n");
						}
						catch(Exception e){
    						fw.write("?\r\n");
    					}
			    	}
					// Padding brings the file to 14 lines. For example, 4 entries are followed by
					// 9 "?" lines and a final "?" with no line break.
					for(int j = 0; j < (13 - inks.size()); j++){
						fw.write("?\r\n");
					}
					if(inks.size() < 14){
						fw.write("?");
					}
					fw.close();
					Log("File: " + fileName + " closed. \n"  );
					AddMessage("INFO", "wrote file: " + fileName );
				}
				catch(Exception e){
					AddMessage("ERROR", "Execution failed, Could not write the xxx-file: " + fileName);
					return false;
				}
			}
			return true;
		}
		catch(Exception ex){
			return false;
		}
	}
}
