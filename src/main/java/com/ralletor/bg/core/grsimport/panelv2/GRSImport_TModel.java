/*
 * Holds the options of an import task panel and turns them into launch tickets. Job folders live
 * in iTransTable, keyed by name, each as a Vector of name, URL and a Boolean flag, and every
 * change to the table is written back to the "JobFolders" option as a name-sorted Vector. update()
 * reloads the options and rebuilds the table, and setOption and getOption send the job-folder and
 * selection names to this state and all other names to iParameters. Property events fire only for
 * names that have a listener. launch() must run before OKToLaunch(), which resolves folder URLs
 * before TicketsToLaunch() copies iParameters into each ticket.
 */
package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompare;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

public class GRSImport_TModel extends TGF_TAbstractOptionsModel
{
	/**
	 * Option values by name, replaced by getOptions() in update() and read through getOption for
	 * any name that is not handled separately.
	 */
	protected Hashtable iParameters=new Hashtable();
	protected Vector iTranslate=new Vector();

/**
 * Per-property Boolean that decides whether setOption fires a change event; a missing entry counts
 * as false, and addPropertyChangeListener sets it to true.
 */
protected Hashtable iFireEvent=new Hashtable();




/**
 * Job folders keyed by their name string; each value is Vector(name, URL, Boolean), where a false
 * flag marks a URL that OKToLaunch resolves against DestinationDir.
 */
protected Hashtable iTransTable=new Hashtable();


    /**
     * Inputs captured by launch(); OKToLaunch compares their hosts, so launch() has to run first
     * or the array is still null.
     */
    private BG_TFileInfo[] hosts;

/**
 * holds the current selection: element 0 is the "from" selection, element 1 the "to" selection
 */	

    protected Vector iCurrentSelection=new Vector(2);
      
	
    /**
     * Set true when OKToLaunch finds the CTDIR: placeholder and false when a real CTDIR: entry is
     * present; callers can also read and change it through isReset and setReset.
     */
    protected boolean iReset;
    
public GRSImport_TModel(){
		// Two empty strings, so FromSelection (index 0) and ToSelection (index 1) can use
		// setElementAt before any selection exists.
		iCurrentSelection.addElement("");
		iCurrentSelection.addElement("");
	iReset=true;
	
}

public void update(){


    iParameters = getOptions();
    // The table is cleared first so that folders no longer in the options do not linger.
    iTransTable.clear();
    fillTransTable();
    
    

  }

public boolean IsOutputSectionDisabled(){
	return true;
}

/**
 * Returns the index of the first folder Vector whose element 0 equals the path, or -1 when none
 * matches.
 */
private int findIndexOfTransPath(String pathtofind,Vector thejobfolders)
{
	for(int j=0;j<thejobfolders.size(); j++){
		if (((Vector)thejobfolders.elementAt(j)).elementAt(0).equals(pathtofind))
			return j;
	}
	return -1;
}
			

/**
 * Rebuilds iTransTable from the "JobFolders" option and restores the flags and unresolved paths
 * that OKToLaunch saved in "JobFolders_str". It then makes sure a CTDIR: entry exists and drops
 * the four folders that OKToLaunch derives from it.
 */
private void fillTransTable(){
		
    Vector localJobfolders = new Vector();
        
    Hashtable hashvector = new Hashtable();
    
    localJobfolders = (Vector) iParameters.get("JobFolders");
    
    hashvector = (Hashtable) iParameters.get("JobFolders_str");
	// A missing "JobFolders_str" makes size() throw on null, and the catch replaces it with an
	// empty table.
	try {
		hashvector.size();
	}
	catch (Exception e){
		// no stored table available, start from an empty one
    	 hashvector = new Hashtable();	
    	 
    }
	
	  	
    // With no stored table no flag is appended, so the folder Vectors keep only the elements the
    // option already had.
    if (!hashvector.elements().hasMoreElements()) {
    	hashvector = new Hashtable();
    }
    else {
    	
    for (int i = 0; i < localJobfolders.size(); i++) {
    	
        Vector currentVector = (Vector) localJobfolders.elementAt(i);
        
        boolean rel=true;   // hashvector entries have the structure
        					// Vector(name, internalJobfolderURL, absolute/relative)
       
      		try {
      			// Looks the folder up by its name string; a false flag means the stored element 1
      			// is the unresolved path, and it replaces the absolute URL that was written at
      			// launch.
      			rel= ((Boolean)((Vector) hashvector.get(currentVector.elementAt(0).toString())).elementAt(2)).booleanValue();
      			if (!rel)
      				currentVector.setElementAt((UTL_TObjectCopier.Copy(((Vector) hashvector.get(currentVector.elementAt(0).toString())).elementAt(1).toString()).toString()),1);
      		}
      		catch (Exception e) {//try making an URL object.
      			
      			// Stored tables may be keyed by BG_TURL, so the lookup is retried with a URL built
      			// from the name; if both lookups fail, rel stays true.
      			try{
      			rel= ((Boolean)((Vector) hashvector.get(new BG_TURL(currentVector.elementAt(0).toString()))).elementAt(2)).booleanValue();
      			if (!rel)
      				currentVector.setElementAt((UTL_TObjectCopier.Copy(((Vector) hashvector.get(new BG_TURL(currentVector.elementAt(0).toString()))).elementAt(1).toString()).toString()),1);
      			}
      			catch (Exception er){
      				System.out.println("bad form for URL");
      				
      			}
      		}
      	
      		// Appends the flag as element 2, e.g. a folder stored with flag false becomes
      		// Vector(name, stored path, false).
      		currentVector.addElement(new Boolean(rel));
          
        
    }
    	
    	 
    }
    
      
        
    for (int i = 0; i < localJobfolders.size(); i++) {
    	
    	try {    		
            // Keyed by the string form of element 0, so a later folder with the same name replaces
            // the earlier one.
            iTransTable.put(new String(((Vector) localJobfolders.elementAt(i)).elementAt(0).toString()), 
            localJobfolders.elementAt(i));
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		
    	}
    }



    // A stored CTDIR: counts as a chosen directory; otherwise a placeholder with flag false is
    // added.
    if ( iTransTable.get("CTDIR:") != null) {
    	
        iReset = false;
    }
    else {

        Vector aVector = new Vector();
        
        aVector.addElement("CTDIR:");
        aVector.addElement("(local directory)");
        aVector.addElement(new Boolean(false));
        
        iTransTable.put("CTDIR:", aVector);
        
    }
    

    // OKToLaunch rebuilds these four from CTDIR:, so they are removed here to follow the current
    // CTDIR:.
    iTransTable.remove("LPDIR:");
    iTransTable.remove("LCDIR:");
    iTransTable.remove("BG_IMAGES:");
    iTransTable.remove("IMGDIR:");     
       
    // Keeps the "JobFolders" option in step with the table, sorted by name.
    iParameters.put("JobFolders", HashtoVector(iTransTable));

}
     
    




  

  /**
   * Stores a value and returns the previous one as getOption reports it, firing a change event
   * only when iFireEvent enables that name.
   */
  @Override
  public Object setOption(String name, Object value){
	    
	
	    Boolean fireEvent=(Boolean)iFireEvent.get(name);
	    if (fireEvent==null)
	      fireEvent=new Boolean(false);
	    Object oldValue=getOption(name);
	   
	    
	    // For "JobFolders" the value is a single folder Vector, added or replaced under its
	    // element 0, not the whole list.
	    if (name.equals("JobFolders")) {
	        Object folderKey=new Object();
	   		
	        try {
	        	folderKey=((Vector) value).elementAt(0).toString();
	        	System.out.println("elementAt(0) in jobfolder: " + folderKey.toString());
		   		iTransTable.put(new String(folderKey.toString()), value);
			    iParameters.put("JobFolders", HashtoVector(iTransTable));
	        }
	        catch (Exception e)
	        {
	        	iTransTable.put(folderKey.toString(), value);
			    iParameters.put("JobFolders", HashtoVector(iTransTable));
	        }

		   	
	    	System.out.println("option Jobfolder_str na setting " + iTransTable.toString());

	    }
	    else if (name.equals("ToSelection"))
	    {
	      	// A BG_TURL is stored as it is; any other value fails the cast, and its string is
	      	// stored instead.
	      	try{
		        iCurrentSelection.setElementAt((BG_TURL)value, 1);
		    }
		    catch (Exception e)
		    {
		        iCurrentSelection.setElementAt(value.toString(), 1);
		    }	        
	    }   
	    else if (name.equals("FromSelection"))
	    {
	       	try{
		        iCurrentSelection.setElementAt((BG_TURL)value, 0);
		    }
		    catch (Exception e)
		    {
		        iCurrentSelection.setElementAt(value.toString(), 0);
		    }	     
	    } 
	    else if (name.equals("CurrentSelection"))
	    {
	    	// Keeps the caller's Vector itself, so later From/To calls write into it.
	    	iCurrentSelection=(Vector) value;
	    } 
	    else if (name.equals("ResetSelection"))
	    {
			// This vector has no flag element. A copy becomes the current selection and the
			// vector itself the CTDIR: job folder.
			Vector cTDIR = new Vector();
			cTDIR.addElement("CTDIR:");
			cTDIR.addElement("(local directory)");
			setOption("CurrentSelection",new Vector(cTDIR));
	        setOption("JobFolders",cTDIR);
	    } 
	    else
	      iParameters.put(name,value);  
	    // oldValue was read before the change, so listeners receive the before and after values.
	    if (fireEvent.booleanValue())
	      firePropertyChange(name,oldValue,value);
	    return oldValue;
	  }

	  public Object getOption(String name)
	  {
	    // Each call builds a new sorted Vector from the table.
	    if (name.equals("JobFolders"))
	    {

	    	return HashtoVector(iTransTable); 	  
	    }
	    else if (name.equals("ToSelection"))
	    {

	    	// If the selection Vector is too short, ToSelection yields null and FromSelection
	    	// yields "".
	    	try{
		       	return (iCurrentSelection.elementAt(1));
	        }
	        catch (Exception e)
	        {
	        	return null;
	        }
	     
	    }
	    else if (name.equals("FromSelection"))
	    {

	    	try{
		       	return (iCurrentSelection.elementAt(0));
	        }
	        catch (Exception e)
	        {
	        	return new String("");
	        }
	     
	    }
	    else if (name.equals("CurrentSelection"))
	    {

	    	return iCurrentSelection ;
	     
	    }
	    else{
	      return iParameters.get(name);
	    }

	  }
	  
	/**
	 * 
	 * @return value of iReset
	 */

	public boolean isReset() {
		return iReset;
	}

	/**
	 * 
	 * @param b new value of iReset
	 */	
	public void setReset(boolean b) {
		iReset=b;
	}
	
	/**
	 * removes the entry with the given name from iTransTable
	 */	
	
	public void deleteSelection(Vector innames) {
		System.out.println(innames);
		// Removes by element 0, so any folder Vector can serve as the argument.
		iTransTable.remove(innames.elementAt(0));
		iParameters.put("JobFolders", HashtoVector(iTransTable));

        firePropertyChange("JobFolders", null, null);
        // Once the last folder is gone, two events tell listeners to disable editing and removal.
        if (((Vector)getOption("JobFolders")).size()==0){
        	firePropertyChange("DisableEdit", false, true);
        	firePropertyChange("DisableRemove", true, false);	
        }
        
	}

	  /**
	   * @return the distinct input extensions
	   */
	  public Hashtable getExtensions()
	  {

	    // Each extension is used as both key and value, so duplicates collapse; e.g. a.xml, b.xml
	    // and c.pdf give two entries.
	    BG_TFileInfo[] inputs = getInputs(); 
	    
	      Hashtable output = new Hashtable();
	      String ext;
	      for (int i = 0;i < getInputs().length;i++)
	      {
	    	  ext = inputs[i].GetURL().Extension();
	    	  output.put(ext,ext);
	      }
	      return output;
	  }

	  @Override
	  public void addPropertyChangeListener(String propName, PropertyChangeListener listener) {
		    
		  // Registering a listener also turns on firing for that name in setOption, and nothing
		  // here turns it off again.
		  setFireEvent(propName, true);		  
		  super.addPropertyChangeListener(propName, listener);		    
		    
	  	}

	
	  
	  public void setFireEvent(String propname, boolean fire)
	  {
	    Boolean fireObj;
	    if (fire)
	      fireObj=Boolean.TRUE;
	    else
	      fireObj=Boolean.FALSE;
		
	    // Replaces any earlier flag for the name.
	    iFireEvent.put(propname,fireObj);
	  }
	  
	  public boolean OKToLaunch() throws Exception
	  {
		    // Launch is refused until a destination is set; the warning dialog has no parent
		    // component.
		    if (getOption("DestinationDir")==null)
		    {
		      JOptionPane.showMessageDialog(null, "There is no output jobfolder selected.","Output",JOptionPane.WARNING_MESSAGE);
		      return false;
		    }
		  	
		    //check if CTDIR is the elementAt(1)
		    	if (((Vector) iTransTable.get("CTDIR:")).elementAt(1).toString().equals("(local directory)"))
		    		{	
		    			// The placeholder is removed so it does not reach the launch parameters;
		    			// iReset puts it back into the saved table below.
		    			iReset = true;
		    			 iTransTable.remove("CTDIR:");
		    			
		    		}
		    		else
		    		{	iReset = false;
		    			// A real CTDIR: is copied to LPDIR:, LCDIR:, IMGDIR: and BG_IMAGES:, each
		    			// with its URL and flag, which requires the CTDIR: Vector to have a flag
		    			// at index 2.
		    			Vector ctDirFolder=(Vector)iTransTable.get("CTDIR:");
		    			Vector lpDirFolder=new Vector();
		    			Boolean relativeToUse;
		    			if (((Boolean)ctDirFolder.elementAt(2)).booleanValue())
				    		relativeToUse=new Boolean(true);
				    	else
				    		relativeToUse=new Boolean(false);
		    			lpDirFolder.addElement("LPDIR:");
		    			lpDirFolder.addElement(ctDirFolder.elementAt(1));
		    			lpDirFolder.addElement(relativeToUse);
		    			iTransTable.put("LPDIR:",lpDirFolder);
		    			
		    			Vector lcDirFolder=new Vector();
		    			lcDirFolder.addElement("LCDIR:");
		    			lcDirFolder.addElement(ctDirFolder.elementAt(1));
		    			lcDirFolder.addElement(relativeToUse);
		    			iTransTable.put("LCDIR:",lcDirFolder);
		    			
		    			Vector imgDirFolder=new Vector();
		    			imgDirFolder.addElement("IMGDIR:");
		    			imgDirFolder.addElement(ctDirFolder.elementAt(1));
		    			imgDirFolder.addElement(relativeToUse);
		    			iTransTable.put("IMGDIR:",imgDirFolder);
		    			
		    			
		    			Vector bgimagesdirFolder=new Vector();
		    			bgimagesdirFolder.addElement("BG_IMAGES:");
		    			bgimagesdirFolder.addElement(ctDirFolder.elementAt(1));
		    			bgimagesdirFolder.addElement(relativeToUse);
		    			iTransTable.put("BG_IMAGES:",bgimagesdirFolder);
		    			
		    			
		    			
		    		}					

		    		//translate back to vector
		    	    	Vector localJobfolders=HashtoVector(iTransTable);
		    			Vector localJobfolders_relative=new Vector();
		    			// tmphashvector keeps the flags and unresolved paths and is saved as
		    			// "JobFolders_str" for fillTransTable to restore.
		    			Hashtable tmphashvector = (Hashtable) UTL_TObjectCopier.Copy(iTransTable);
		    			// The relative copy keeps the flags that are stripped from localJobfolders
		    			// below; both lists share one order, so rel2abs matches them by index.
		    			localJobfolders_relative=(Vector) UTL_TObjectCopier.Copy(localJobfolders);
		    			
		    		    for(int j=0;j<localJobfolders.size();j++) { //strip the tables of information regarding relativity 
		    		    	((Vector)localJobfolders.elementAt(j)).removeElementAt(2);
		    			}		
		    		
		    		// Resolves the folders whose flag is false against DestinationDir, in place in
		    		// localJobfolders.
		    		rel2abs (localJobfolders,localJobfolders_relative);
		    		System.out.println(localJobfolders);
		    		
		    		// The placeholder CTDIR: with flag true goes into the saved table only, not
		    		// into the launch list.
		    		if (iReset){ 
			    		Vector CTDIR=new Vector();
			    		CTDIR.addElement("CTDIR:");
						CTDIR.addElement("(local directory)");
						CTDIR.addElement(new Boolean(true));
						tmphashvector.put("CTDIR:",CTDIR);
					    
		    		}
					// The launch list holds (name, URL) pairs without flags.
					iParameters.put("JobFolders", localJobfolders);
	    			iParameters.put("JobFolders_str", tmphashvector);
	    			
	    			// counts the inputs whose host differs from the first input's host
	    			int hostCount=1;
	    	  		// Each input is compared with the first input's host, and hostCount rises once
	    	  		// per differing input, so hosts A, A, B give 2 and A, B, C give 3. Launch is
	    	  		// allowed only while the count stays 1, which means all inputs share one host.
	    	  		String currentHost=hosts[0].GetURL().GetHost();
	    	  		String nextHost=new String();
	    	  		for (int index=0;index<hosts.length;index++)
	    	  		{
	    	  			if (!hosts[index].GetURL().GetHost().equals(currentHost))
	    	  			{
	    	  				hostCount++;
	    	  			}
	    	  		}
	    	  		System.out.println(hostCount);
	    	  		if (hostCount==1){
	    	  			return true;
	    	  		}
	    	  		else
	    	  			return false;
	    	  		
	  }
 
	
	    
	  
	  /**
	   * Builds one ticket per selected input: each is a copy of the template after iParameters are
	   * set on it, gets its job folder details from doforbs2, and has its inputs replaced by that
	   * single input URL.
	   */
	  public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] selectedInputs, AT_TTicket template, TGFS_ITaskLaunchOptionsModel taskLaunchModel)
	  {

	    AT_TTicket[] tickets = new AT_TTicket[selectedInputs.length];
	    
	    try{
	    	template.SetParameters(iParameters);
	    	
	
	    	 UTL_TObjectCopier copier= new UTL_TObjectCopier();
		    		    	
		    for (int i = 0;i < selectedInputs.length;i++)
		    {
		   
		      Vector jobfoldervector= new Vector();
		      tickets[i]=(AT_TTicket) UTL_TObjectCopier.Copy(template);
		      Hashtable taskInfo=tickets[i].TaskInfo();
		      doforbs2(tickets[i]);
		      Vector templateInputs = tickets[i].Inputs();
		      templateInputs.removeAllElements();
		      templateInputs.addElement(selectedInputs[i].GetURL());
	
		    }
	    }
	    catch (Exception e){
		    // If any step fails, every ticket is rebuilt from index 0 without the job folder step,
		    // and iParameters are set on each copy instead.
		    for (int i = 0;i < selectedInputs.length;i++)
		    {
		   
		      UTL_TObjectCopier copier= new UTL_TObjectCopier();
	    	  Vector jobfoldervector= new Vector();

		      tickets[i]=(AT_TTicket) UTL_TObjectCopier.Copy(template);
		      Vector templateInputs = tickets[i].Inputs();
		      templateInputs.removeAllElements();
		      templateInputs.addElement(selectedInputs[i].GetURL());
		      tickets[i].SetParameters(iParameters);

		    }
	    	
	    }
	    
	    return tickets;

	  }
	
	  /**
	   * Clears the job folder keys and the JID in the ticket, then sets each value that
	   * GetJobFolder() provides, so the ticket never keeps template values that the current folder
	   * lacks.
	   */
	  private void doforbs2(AT_TTicket param)
	  {
		 Hashtable temp = param.TaskInfo(); 

		 temp.remove("USE_JobFolderURL");
		 temp.remove("USE_JobFolder");
		 param.SetJID(null);

	  
		  BG_TJFRef jfr = GetJobFolder();
		  if (jfr!=null)
		  {
			  if(jfr.GetUrl()!=null)
			  {
		    	temp.put("USE_JobFolderURL",jfr.GetUrl());	
			  }    
			  if(jfr.Name()!=null)
			  {  
		    	temp.put("USE_JobFolder",jfr.Name());
			  }
			  if(jfr.GetJID()!=null)
			  {  
				  param.SetJID(jfr.GetJID());
			  }
		  }
		  
		  
	  }  
	  
	  public void launch(){
	   
		  try{
			hosts = getInputs();
			// The first input's host selects the config server entries for the custom data and
			// fonts directories; "/dat" is appended to the custom URL.
			String host=hosts[0].GetURL().GetHost();

			CFS_TProxy conf = GetProxyProvider().GetConfigServerProxy();
			setOption("BG_V9_SERVER",host);
			setOption("BG_CUSTOM_DAT_V9",new BG_TURL(((BG_TURL)conf.Get("Resources/VMSHosts/"+host+"/Custom")).toString()+"/dat"));
			setOption("BG_DATA_FONTS_V9",new BG_TURL(((BG_TURL)conf.Get("Resources/VMSHosts/"+host+"/Fonts")).toString()));	
		  }

		    catch(Exception e)
		    {
		    	// Failures are only printed; any options already set before the failure stay set.
		    	System.out.println(e);
		    	e.printStackTrace();
		    }

	  }
	  
	  private BG_TURL makeabs(String localfolderrel, String localfolderurl) throws Exception
	  {
		    	              //create URL for localfolder
	    	  try{
	    		  // Resolves the relative path against the base URL and falls back to the base
	    		  // itself if that fails.
	    		  return new BG_TURL (new BG_TURL(localfolderurl),localfolderrel);
	    	  }
	    	  catch (Exception e){
	    		  System.out.println("exception during ");
	    		  return new BG_TURL(localfolderurl);
	    	  }
	  }
	  
	  private void rel2abs (Vector localJobfolders, Vector localJobfolders_relative){
		  
		  for(int j=0;j<localJobfolders_relative.size() ; j++) //make absolute all elements whose flag is false
		  {
				  // Flags come from the relative copy because localJobfolders has already lost
				  // element 2; a folder with flag false has its path resolved with DestinationDir
				  // as the base, and one with flag true is left unchanged.
				  if (!((Boolean)((Vector)localJobfolders_relative.elementAt(j)).elementAt(2)).booleanValue()) 
				  {		                                 
		    		  String rel = new String (((Vector)localJobfolders.elementAt(j)).elementAt(1).toString());
		    		  String abs = new String (((BG_TURL)getOption("DestinationDir")).toString());
		    		  System.out.print("rel: ");System.out.println(rel);
		    		  System.out.print("abs: ");System.out.println(abs);
				   
				   try {
					   ((Vector)localJobfolders.elementAt(j)).setElementAt((makeabs(((Vector)localJobfolders.elementAt(j)).elementAt(1).toString(),((BG_TURL)getOption("DestinationDir")).toString())),1);
				   }
				   catch (Exception e) { 
					   e.printStackTrace();
		    	  }
				  	      
				  } 
			 }
	  }
	  
	  /**
	   * Returns the table's values ordered by the string form of their keys, or null for a null
	   * table.
	   */
	  protected Vector HashtoVector(Hashtable invector) {
			
			if (invector!=null){
				Enumeration localEnumeration=invector.keys();
				SortVector localVector=new SortVector(new StringCompare());
				Vector tempVector=new Vector();



				while(localEnumeration.hasMoreElements()) {
					localVector.addElement(localEnumeration.nextElement().toString());

				}

				localVector.Sort();
				System.out.println(localVector.size());
				for (int i=0; i<localVector.size(); i++){
					// A key stored as a BG_TURL is not found by its string, so the value is
					// fetched again with a BG_TURL built from that string.
					if (invector.get(localVector.elementAt(i).toString())!=null){
												
						tempVector.addElement(invector.get(localVector.elementAt(i).toString()));
					}
					else{//else it is a bg_turl. we first need to make one out of the localVector.elementAt(i)
						try{tempVector.addElement((invector.get(new BG_TURL(localVector.elementAt(i).toString()))));}
						catch(Exception e){System.out.println("fout in hash to vector bij ophalen BG_TURL");}
					}
				}	

					return (Vector) UTL_TObjectCopier.Copy(tempVector);
			}
			return null;
		}

}
