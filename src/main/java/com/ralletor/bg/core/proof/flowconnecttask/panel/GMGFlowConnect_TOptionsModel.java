/*
 * Launch-options model for the flow-connect task, keeping every setting in the inherited options
 * map through getOption and setOption. update() puts the separation and spot-color vectors into
 * the options, creating or resetting them as needed. It also makes iSeparations and iSpotColorSets
 * refer to those same vectors, so edits through either path are seen by both; the field-based
 * helpers therefore need update() to have run. OKToLaunch and TicketsToLaunch decide whether the
 * inputs are bundled into the one job ticket. Before that, checks through
 * GMG_FlowConnectCommonUtils and the file server confirm they have one ink, equal sizes and usable
 * ink and screen data.
 */
package com.ralletor.bg.core.proof.flowconnecttask.panel;

import com.ralletor.bg.core.proof.flowconnecttask.GMG_FlowConnectCommonUtils;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

public class GMGFlowConnect_TOptionsModel extends TGF_TAbstractOptionsModel
{
   /**
    * Until update() runs, this is the constructor's own empty vector, not the one stored in the
    * options.
    */
   private Vector iSeparations;
   /**
    * Scratch reference to the entry last touched by setSeparationOption or getSeparationOption; it
    * carries no state between calls.
    */
   private Hashtable iSeparation;
   
   /**
    * Tolerance for comparing input widths and heights in checkCanCombineInputs.
    */
   private final double EPSILON = 0.00000001;
   
   /**
    * Null until update() points it at the spot-color vector in the options.
    */
   private Vector iSpotColorSets;
   
   
  public GMGFlowConnect_TOptionsModel() {
      super();
          
      iSeparations = new Vector();
      iSeparation = new Hashtable();
   }
  
   /**
    * Returns the job ticket itself as the only ticket when the Bundle option is true and there are
    * at least two inputs, after replacing its inputs with each input's URL in order. In every
    * other case, including null or empty inputs, it returns null.
    */
   public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] inputs, AT_TTicket jobTicket, 
                                          TGFS_ITaskLaunchOptionsModel opts) {

      if (inputs == null) {
         System.out.println("GMGFlowConnect::TicketsToLaunch - Inputs = NULL");
         return null;
      }
      if (inputs.length == 0) {
         System.out.println("GMGFlowConnect_TOptionsModel::TicketsToLaunch - Inputs.length = 0");
         return null;
      }	
           
      
      Boolean combine = (Boolean) getOption(GMGFlowConnect_TOptionNames.sGMGCombineInputs);            

      // bundle all inputs into the single job ticket
      if (combine != null && combine.booleanValue() && inputs.length > 1){ 
         
         AT_TTicket [] tix = new AT_TTicket[1];         
         tix[0] = jobTicket;
                   
         Vector inps = tix[0].Inputs();   
         // Clears any inputs already on the ticket so that it holds exactly the given files.
         inps.removeAllElements();
         inps.ensureCapacity(inputs.length + 1);         
                  
         for (int i = 0; i < inputs.length; i++){               
            inps.addElement(inputs[i].GetURL());                  
         }
         
         return tix;
      } else {
         return null;
      }        
   }


   /** 
    *	Performs some last minute checks on the current launch configuration of this task
    */
   @Override
   public boolean OKToLaunch() throws Exception {
	
      // An explicit false with several inputs is refused outright; an absent option skips both
      // bundle checks.
      Boolean combine = (Boolean) getOption(GMGFlowConnect_TOptionNames.sGMGCombineInputs);
      if (combine != null && !combine.booleanValue()){
         if (getInputs().length > 1) {
            throw new TGFS_ELaunchException("Cannot launch job ticket.");
         }	                                                                                                                                                                                                                          
      }
      
      if (combine != null && combine.booleanValue()) {
       
         if (getInputs().length > 1) { // if more than one input is present

            try {
               checkCanCombineInputs();               
            }
            catch (Exception e) {
               String msg;
               // Launch exceptions from the size and ink checks keep their message; any other
               // failure, such as a failed query, gets a generic one.
               if (e instanceof TGFS_ELaunchException) {
                  msg = e.getMessage();
               } else {
                  msg = "Cannot retrieve information about the input files.";
               }
                   
               throw new TGFS_ELaunchException(msg);
                       
            }
         }
      
      }
      

      try {
         checkTiffLenFileInfoAvailable();
      } catch (Exception e) {
         // Missing ink or screen data only warns the user: the base check still runs, and false is
         // returned instead of throwing.
         Msg.warning((Component) null, "Submitted TIFF or LEN files do not contain information about inks/lpi/angle. Task will eventually fail.");
         super.OKToLaunch();
         return false;
      }
      

      super.OKToLaunch();
      return true;
   }
	
	private void checkTiffLenFileInfoAvailable() throws Exception {
      
      Vector inputs = new Vector();
      // Sets only the file-server proxy, which is all the TIFF/LEN check uses.
      GMG_FlowConnectCommonUtils.init(Finder.getFileServer());
      for (int i = 0; i < getInputs().length; i++){                  
         inputs.add(getInputs()[i].GetURL());
      }             
      try {
         GMG_FlowConnectCommonUtils.checkTiffLenFilesInfoAvailable(inputs);  
      } catch (Exception e) {         
         // Falls back to the separations stored in the options and accepts the launch when every
         // entry has a known ink and non-zero LPI and angle.
         if (!GMG_FlowConnectCommonUtils.checkInfoFromSeparations(this.getSeparations())) {
            throw new Exception();
         }                 
      }        
      
   }
	
	/**
	 * Stores the verdict under the Bundle option, overwriting any earlier choice, and returns it.
	 */
	public boolean checkCanEnableCombineMultipleInputs() {
      Vector inputs = new Vector();
      GMG_FlowConnectCommonUtils.init(Finder.getFileServer());
      for (int i = 0; i < getInputs().length; i++){                  
         inputs.add(getInputs()[i].GetURL());
      }
      boolean canCombine = GMG_FlowConnectCommonUtils.canCombineMultipleInputs(inputs);
      setOption("Bundle", new Boolean(canCombine));
      return canCombine;
	}
   

   /**
    * Queries Inks, HSize and VSize for each input. Throws a launch exception when a file has more
    * than one ink entry, or when its width or height differs from the previous input's by EPSILON
    * or more. An Inks answer of BG_TAnyNull skips the ink test for that file.
    */
   private void checkCanCombineInputs() throws Exception {

      double old_hsize = 0, old_vsize = 0, hsize, vsize;
      BG_TURL url;
      
      
      FS_TProxy fs = Finder.getFileServer();
                      
      BG_TFileInfo [] inputs = getInputs();
                  
      for (int i = 0; i < inputs.length; i++){
         url = inputs[i].GetURL();
         Hashtable keys  = new Hashtable();

         BG_TAnyNull instance = BG_TAnyNull.sInstance;
         keys.put("Inks", instance);
         keys.put("HSize", instance);
         keys.put("VSize", instance);
                                   
         Hashtable curr_keys = fs.Query(url, keys);
         Object o = curr_keys.get("Inks");                  
         if (!( o instanceof BG_TAnyNull)) {
            Vector spots = (Vector)o;  
                  
               
            if (spots != null && spots.size() > 1) {   // if it is not composite      
               // The connection is cancelled before each launch exception and once more after the
               // loop.
               fs.CancelConnection();   
               throw new TGFS_ELaunchException("One or more input files are not 1 channel");
            }
         }         

         hsize = ((Double)curr_keys.get("HSize")).doubleValue();
         vsize = ((Double)curr_keys.get("VSize")).doubleValue();
                        


         if(i > 0) {
            if(!(Math.abs(old_hsize - hsize) < EPSILON)) {
               fs.CancelConnection();   
               throw new TGFS_ELaunchException("Inputs have different width");
            }
            if(!(Math.abs(old_vsize - vsize) < EPSILON)) {
               fs.CancelConnection();   
               throw new TGFS_ELaunchException("Inputs have different height");
            }
         }
         
         
         old_hsize = hsize;
         old_vsize = vsize;                        
                        
      }      
      
      
      fs.CancelConnection();   
    }


   public void setSpotColorSets(Object [] spotColorSets) {
      // Refills the vector in place, so the spot-color option read through getOption changes too.
      // update() must have run first, or the field is null.
      iSpotColorSets.removeAllElements();
		for (int i=0; i < spotColorSets.length; i++) {
		   iSpotColorSets.add(spotColorSets[i]);
		}      	
   }

   
   /**
    * Swaps two entries of the spot-color option in place, e.g. [A, B, C] with 0 and 2 becomes [C,
    * B, A].
    */
   public void swapSpotColorSets(int index, int otherIndex) {
      Vector options =  (Vector)this.getOption(GMGFlowConnect_TOptionNames.sGMGSpotColors);
      
      Object temp = options.elementAt(otherIndex);
      options.setElementAt(options.elementAt(index), otherIndex);
      options.setElementAt(temp, index);      
   }


   
   
   /**
    * Works on iSeparations by index; an index outside its size makes elementAt throw.
    */
   public void setSeparationOption(String key, Object option, int index) {
      
      iSeparation = (Hashtable)iSeparations.elementAt(index);
      iSeparation.put(key, option);
      
   }
   
   public Object getSeparationOption(String key, int index) {
      iSeparation = (Hashtable)iSeparations.elementAt(index);
      
      return iSeparation.get(key);
   }
   
   /**
    * Returns the first separation whose file name equals separationName, or null when none matches
    * or the option is absent. Entries without a file name are skipped.
    */
   public Hashtable getSeparation(String separationName) {
      Vector separationVector = (Vector)this.getOption(GMGFlowConnect_TOptionNames.sGMGSeparations);
      Hashtable entry = null;
      try {
         int i = 0;
         for (; i < separationVector.size(); i++) {
            entry = (Hashtable)separationVector.elementAt(i);
            try {
               if (entry.get(GMGFlowConnect_TOptionNames.SEPARATION_NAME).toString().equals(separationName)){               
                  break;
               }
            } catch (Exception e) {
            }
         }
      
        if (i == separationVector.size()) {
            entry = null;
        }
      } catch (Exception e) {
         
         entry = null;
      }
        
      
        
      return entry;     
   }
   
   
   /**
    * Counts iSeparations, which matches the separations option only after update().
    */
   public int getNumberOfSeparations() {
      return iSeparations.size();
   }
   
   public Vector getSeparations() {
      Vector ret = (Vector)this.getOption(GMGFlowConnect_TOptionNames.sGMGSeparations);       
      return ret;
   }
   
   /**
    * Writes entry i at index i; slots past separations.size() keep their old values.
    */
   public void setSeparations(Vector separations) {
      for (int i = 0; i < separations.size(); i++) {
         setSeparation((Hashtable)separations.elementAt(i), i);
      }
   }
   
   public Hashtable getSeparation(int index) {
      Vector ret = (Vector)this.getOption(GMGFlowConnect_TOptionNames.sGMGSeparations);      
      Hashtable separation = null;
      separation = (Hashtable)ret.elementAt(index);
      return separation;
   }
   
   /**
    * An empty option is first filled with one empty entry per input, so index must be below the
    * input count. The refill reaches the option only because update() stores iSeparations itself
    * as that option. A null option stays null, and setElementAt then throws.
    */
   public void setSeparation(Hashtable separation, int index) {
      Vector separations = (Vector)this.getOption(GMGFlowConnect_TOptionNames.sGMGSeparations);   
      if (separations == null || separations.size() == 0) {
         adddummyseps();
         separations = (Vector)this.getOption(GMGFlowConnect_TOptionNames.sGMGSeparations);
      }
      separations.setElementAt(separation, index);
   }
   
   /**
    * Finds the input whose URL file name equals the separation's file name. With several matches
    * the last one wins, and null means no match.
    */
   public BG_TURL getURLFromSeparationName(int index) {
      BG_TURL ret = null;   
      String fileName = getSeparationOption(GMGFlowConnect_TOptionNames.SEPARATION_NAME, index).toString();  
      BG_TFileInfo [] inputs = getInputs();
      for (int i = 0; i < inputs.length; i++) {
         if (fileName.equals(inputs[i].GetURL().FileName())) {
            ret = inputs[i].GetURL();
         }
      }
      return ret;
   }
   
   // adds one empty separation entry per input
   private void adddummyseps() {        
      // Appends rather than replaces; setSeparation calls it only when the option is empty.
      for (int i = 0; i < getInputs().length; i++) {         
         Hashtable format = new Hashtable();         
         iSeparations.addElement(format);                     
      }
   }
   
   /**
    * Same in-place swap as swapSpotColorSets, applied to the separations option.
    */
   public void swapSeparations(int index, int otherIndex) {
      Vector options =  (Vector)this.getOption(GMGFlowConnect_TOptionNames.sGMGSeparations);
      
      Hashtable temp = (Hashtable)options.elementAt(otherIndex);
      options.setElementAt((Hashtable)options.elementAt(index), otherIndex);
      options.setElementAt(temp, index);      
   }

	public void setInkRemapping(String srcInk, String trgInk) {
			// Creates the map and stores it in the options on first use, so later calls add to the
			// same map; a null source or target ink throws.
			Hashtable inkRemapping = (Hashtable) getOption(GMGFlowConnect_TOptionNames.sGMGInkMapping);
			if (inkRemapping == null) {
				inkRemapping = new Hashtable();
				setOption(GMGFlowConnect_TOptionNames.sGMGInkMapping, inkRemapping);
			}
			inkRemapping.put(srcInk, trgInk);
	}
	
	/**
	 * Returns null when no map exists yet or inkName has no mapping.
	 */
	public String getInkRemapping(String inkName) {
			String ret = null;
			Hashtable inkRemapping = (Hashtable) getOption(GMGFlowConnect_TOptionNames.sGMGInkMapping);
			if (inkRemapping != null && inkRemapping.get(inkName) != null) {
				ret = inkRemapping.get(inkName).toString();
			}			
			return ret;
	}
	
	/**
	 * Does nothing when no map has been created yet.
	 */
	public void removeInkRemapping(String srcInk) {
			Hashtable inkRemapping = (Hashtable) getOption(GMGFlowConnect_TOptionNames.sGMGInkMapping);
			if (inkRemapping != null) {
				inkRemapping.remove(srcInk);
			}			
	}


   public Object getOption(String optionName) {
      return getOptions().get(optionName);
   }

   public Object setOption(String optionName, Object value) {
      getOptions();
      return getOptions().put(optionName, value);
   }

	/**
	 * Keeps the separations from the ticket only when their count equals the input count and each
	 * input's file name has an entry. Otherwise, e.g. three inputs against two stored entries, it
	 * stores a new empty vector. An absent spot-color option is created the same way.
	 */
	public void update() {
      iSeparations = (Vector)getOption(GMGFlowConnect_TOptionNames.sGMGSeparations);
      if (iSeparations != null) {
         if (getInputs().length != iSeparations.size() || !areInputFileNamesEqualToTicketFileNames()) {           
            System.out.println("Separations in ticket differ in number or names from input separations");
            iSeparations = new Vector();
            this.setOption(GMGFlowConnect_TOptionNames.sGMGSeparations, iSeparations);
         } else {
            System.out.println("Equal separations found in ticket");
         }
      } else {
         System.out.println("No separations found in ticket");
         iSeparations = new Vector();
         this.setOption(GMGFlowConnect_TOptionNames.sGMGSeparations, iSeparations);
      }
      
      iSpotColorSets = (Vector)getOption(GMGFlowConnect_TOptionNames.sGMGSpotColors); 
      if (iSpotColorSets == null) {
         iSpotColorSets = new Vector();
         this.setOption(GMGFlowConnect_TOptionNames.sGMGSpotColors, iSpotColorSets);
      }       				   						
	}
   
   /**
    * True when every input file name has a separation entry; with no inputs, it is true.
    */
   private boolean areInputFileNamesEqualToTicketFileNames() {
      boolean ret = true;
      for (int i = 0; i < getInputs().length; i++) {
         Hashtable entry = getSeparation(getInputs()[i].GetURL().FileName());
         if (entry == null) {
            ret = false;
            break;
         } 
      }   
      return ret;
   }

	public boolean IsOutputSectionDisabled() {
		return true;
	}
	
	public boolean getAllowPublicParameters() {
		return true;
	}
	
}
