/*
 * Holds the options for a GRS wrapper job and decides whether it may launch. update() asks the
 * file server about the first input's type, variant, image subtype and acquire flag, and
 * OKToLaunch() turns those answers into a localized refusal or a pass. Per-job separation settings
 * live as Hashtables inside the "Separations" Vector option, so the Vector is shared between the
 * model's option store and the iSeparations field. setSeparation fills that Vector with one
 * placeholder per chain input when it is missing or empty.
 */
package com.ralletor.bg.core.io.grswrap.panel;

import com.ralletor.bg.core.io.grswrap.basepanel.Any2GRS_TOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;

import java.util.Hashtable;
import java.util.Vector;

class GrsWrap_TOptionsModel extends Any2GRS_TOptionsModel {
  protected boolean iCanAcquire;
  protected boolean iIsLWImage = false;
  protected Vector iSeparations;
  protected Hashtable iSeparation;  
  protected String iFormat;
  protected String iFormatVersion;

    static {
      Loc.addDatabase("grswrap");
    }

  /**
   * Whenever iCanAcquire is false this throws; it checks an LW image first, then JPEG with a
   * "Progressive" variant (both compared case-insensitively), and otherwise gives the generic
   * cannot-acquire message.
   */
  public boolean OKToLaunch() throws Exception{
    if (!iCanAcquire) {
      if (iIsLWImage) {
        throw new Exception(Loc.translate("GrsWrap.Msg.LWImage"));
      }
      else 
        if (iFormat.compareToIgnoreCase("JPEG")==0
          &&iFormatVersion.compareToIgnoreCase("Progressive")==0) {
            throw new Exception(Loc.translate("GrsWrap.Msg.ProgressiveJPEG"));
        }
    else
    {
      throw new Exception(Loc.translate("GrsWrap.Msg.CantAcquire"));
    }

    }
    return true;
  }

  /**
   * Before update() runs, iCanAcquire is false and the format strings are empty, so OKToLaunch()
   * throws the generic cannot-acquire message.
   */
  public GrsWrap_TOptionsModel() {
	  iCanAcquire = false;
    iFormat = new String();
    iFormatVersion = new String();
    
    iSeparations = new Vector();
    iSeparation = new Hashtable();
  }

	/**
	 * Rebinds iSeparations to the stored "Separations" option, creating and storing an empty
	 * Vector if none exists, so later separation edits change the option itself.
	 */
	public void update() {
    iSeparations = (Vector) getOption("Separations");
    if (iSeparations == null)
    {
      iSeparations = new Vector();
      setOption("Separations", iSeparations);
    }
    try {
      Hashtable keyval = new Hashtable(10);
      FS_TProxy fs = Finder.getFileServer();
      BG_TAnyNull nil = BG_TAnyNull.sInstance;
      BG_TFileInfo fi[] = getInputs();
      if (fi.length > 0) {
        BG_TURL url = (fi[0]).GetURL();
        // The null placeholders only name the keys to query; the file server fills in their values
        // in the returned table.
        keyval.put("Type", nil);
        keyval.put("TypeVariant", nil);
        keyval.put("IOB.CanAcquire", nil);
        keyval.put("IOB.$ImageSubtype", nil);
        Hashtable nkeyval = fs.Query(url, keyval);
        iIsLWImage = nkeyval.get("IOB.$ImageSubtype").toString().equals("LW");

        // An acquire flag whose text is "0" means the input cannot be acquired; any other value
        // allows it.
        iCanAcquire =!(nkeyval.get("IOB.CanAcquire").toString().equals("0"));
        iFormat = nkeyval.get("Type").toString();
        iFormatVersion = nkeyval.get("TypeVariant").toString();
      }
      else {
        iIsLWImage = false;
        iCanAcquire = true;
        iFormat = new String();
        iFormatVersion = new String();
      }
	  }
    catch (Exception e) {
		// Any failure here, including a missing key that makes toString() throw, leaves the input
		// counted as acquirable, so OKToLaunch() will not refuse it.
		e.printStackTrace();
		iCanAcquire = true;
    }
	}

    //Check that the number of jobOptions is right
  public void setSeparationOption(String optionname, Object value,int numberOfJobs, int current){
    // When the job count changes, every existing separation table is discarded and replaced with
    // numberOfJobs empty ones; for example, going from 2 jobs to 3 loses both earlier entries.
    if (numberOfJobs!=iSeparations.size())
    {
      {
        iSeparations.removeAllElements();
        for (int i=0;i<numberOfJobs;++i){
          iSeparations.addElement(new Hashtable());
          iSeparation=(Hashtable)iSeparations.elementAt(i);
        }
      }
    }
    
    iSeparation=(Hashtable)iSeparations.elementAt(current);
    // Choosing the "Designer" colour group sets Coordtype to "NO" and each of C, M, Y and K to
    // zero before the option itself is stored.
    if (optionname.equals("ColorGroup")){
      if (((String)value).equals("Designer")){
        iSeparation.put("Coordtype","NO");
        iSeparation.put("C",new BG_TUInt32(0L));
        iSeparation.put("M",new BG_TUInt32(0L));
        iSeparation.put("Y",new BG_TUInt32(0L));
        iSeparation.put("K",new BG_TUInt32(0L));
      }
    }
    iSeparation.put(optionname, value);
  }

  /**
   * Appends one placeholder table with empty InkName, InkBook and FilName for each chain input,
   * creating the option Vector if it is absent.
   */
  private void adddummyseps(){
    Vector seps = (Vector) getOption("Separations");
    if (seps == null)
    {
      seps = new Vector();
      setOption("Separations", seps);
    }

    BG_TFileInfo[] chaininputs = getChainInputs();
    
    for (int i=0;i<chaininputs.length;++i){
      Hashtable newseps = new Hashtable();
      newseps.put("InkName","");
      newseps.put("InkBook","");
      newseps.put("FilName","");
      seps.addElement(newseps);
    }

  }

  public Object getSeparationOption(String optionname, int i){
    iSeparation = (Hashtable)iSeparations.elementAt(i);
    return iSeparation.get(optionname);
  }

  /**
   * Scans linearly for the first table whose "FileName" text equals filename. Entries without that
   * key are skipped, and the method returns null if nothing matches or the option is missing.
   */
  public Hashtable getSeparation(String filename){
    Vector seps = (Vector) getOption("Separations");

    int cur;
    Hashtable sep=null;

    try{
      for (cur=0;cur<seps.size();++cur){
        sep = (Hashtable) seps.elementAt(cur);
        try{
          if ((sep.get("FileName").toString()).equals(filename))
            break;
        }catch (Exception e){;}
      }
      if (cur==seps.size()) sep = null;
      return sep;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  //Fills in placeholder separations first when none exist yet
  public void setSeparation(Hashtable sep,int num){
    // The replacement at num still fails if num is not below the Vector's size, which after
    // placeholder filling equals the number of chain inputs.
    Vector seps = (Vector) getOption("Separations");
    if (!((seps !=null) && (seps.size()!= 0)))
    {
      adddummyseps();
      seps = (Vector) getOption("Separations");
    } 
    seps.setElementAt(sep,num);
  }
}
