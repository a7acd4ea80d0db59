/*
 * Keeps the options for a run: it checks whether the first chain input can be acquired and holds
 * one option table per separation. update asks the file server about that input, and OKToLaunch
 * turns the result into a localized refusal. Separations are a Vector of Hashtables stored under
 * the "Separations" option. iSeparations points at that stored Vector only after update has run.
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

class GrsWrap_TOptionsModel extends Any2GRS_TOptionsModel
{
	/**
	 * Loads the "grswrap" message database once, so the keys used in OKToLaunch can be translated.
	 */
	static
	{
		Loc.addDatabase("grswrap");
	}
	/**
	 * A refusal is thrown, not returned as false. The LW subtype gets its own message, and it is
	 * checked only when acquisition is refused.
	 */
	public boolean OKToLaunch() throws Exception
	{
	 	 if (!iCanAcquire){
			if(iIsLWImage)
			{
			 		throw new Exception(Loc.translate("GrsWrap.Msg.LWImage"));
				}
	 		throw new Exception(Loc.translate("GrsWrap.Msg.CantAcquire"));
		 }
		return true;
	}
	protected boolean iCanAcquire;
	protected boolean iIsLWImage = false;
	protected Vector iSeparations;
	protected Hashtable iSeparation;
	public GrsWrap_TOptionsModel()
	{
		iCanAcquire = false;
		iSeparations = new Vector();
		iSeparation = new Hashtable();
	}
	public void update()
	{
		iSeparations = (Vector) getOption("Separations");
		if (iSeparations == null) {
      		iSeparations = new Vector();
			setOption("Separations", iSeparations);
		}
		try
		{
			Hashtable query = new Hashtable(10);
			FS_TProxy fs = Finder.getFileServer();
			BG_TAnyNull any = BG_TAnyNull.sInstance;
		
			BG_TFileInfo[] inputs = getChainInputs();
			// With no chain inputs there is nothing to check, so acquisition is allowed.
			if (inputs.length > 0)
			{
				
			 	BG_TURL SRC = inputs[0].GetURL();
		 		// The null values only name the keys to fetch, and Query's returned table replaces
		 		// query.
		 		query.put("IOB.CanAcquire", any);
		 		query.put("IOB.$ImageSubtype", any);
		 		query = fs.Query(SRC, query);
			 	iIsLWImage = query.get("IOB.$ImageSubtype").toString().equals("LW");
				
	 			// Any reply other than "0", such as "1", counts as acquirable.
	 			iCanAcquire = !query.get("IOB.CanAcquire").toString().equals("0");
			}
	 		else
			{
				iIsLWImage = false;
	 			iCanAcquire = true;
			}	 				
	 	}
	 	catch(Exception omg)
	 	{
	 		omg.printStackTrace();
	 		// A failed query, or a key missing from the reply, counts as acquirable.
	 		iCanAcquire = true;
	 	}
	}
	public void setSeparationOption(String pTag, Object pValue, final int pNrOfSeps, int pSepNr)
	{
		// On a count change, every stored separation is replaced by an empty table; going from 3
		// to 4 separations loses all earlier values.
		if (pNrOfSeps != iSeparations.size()){		    
			iSeparations.removeAllElements();
			for (int Sep = 0; Sep < pNrOfSeps; Sep++){
				iSeparations.addElement(new Hashtable());
				iSeparation = (Hashtable)iSeparations.elementAt(Sep);
			}
		}
		iSeparation = (Hashtable)iSeparations.elementAt(pSepNr);
		if (pTag.equals("ColorGroup")) {
			// Choosing Designer also resets Coordtype and sets C, M, Y and K to zero.
			if (((String)pValue).equals("Designer")) {
				iSeparation.put("Coordtype", "NO");
				iSeparation.put("C", new BG_TUInt32(0L));	
				iSeparation.put("M", new BG_TUInt32(0L));
				iSeparation.put("Y", new BG_TUInt32(0L));
				iSeparation.put("K", new BG_TUInt32(0L));
			}
		}  
		iSeparation.put(pTag, pValue);
	}
	
	/**
	 * Adds one blank separation for each chain input.
	 */
	private void adddummyseps()
	{
		Vector separations = (Vector)getOption("Separations");
		if (separations == null) {
			separations = new Vector();
			setOption("Separations", separations);
		}
		
		int nrfiles = getChainInputs().length;
		for (int i = 0; i < nrfiles; i++) {
   			Hashtable sep = new Hashtable();
			sep.put("InkName", "");
			sep.put("InkBook", "");
			sep.put("FilName", "");
			separations.addElement(sep);
		}		
	}
	
	public Object getSeparationOption(String pTag, int pSepNr)
	{
		iSeparation = (Hashtable)iSeparations.elementAt(pSepNr);
		return iSeparation.get(pTag);
	}
	public Hashtable getSeparation(String pFName)
	{
		Vector seps = (Vector)getOption("Separations");	
		Hashtable ret = null;
		try
		{
			int i=0;
			for( ; i<seps.size(); i++)
			{
				ret = (Hashtable)seps.elementAt(i);
				try
				{
					// Entries without FileName throw here and are skipped.
					if (ret.get("FileName").toString().equals(pFName))
						break;
				}
				catch(Exception e)
				{
				}
			}
			// No match was found. A missing option also yields null, through the outer catch.
			if (i == seps.size())
				return null;

		}
		catch(Exception e)
		{
			return null;
		}
		return ret;
	}
	public void setSeparation(Hashtable pSep, int Sep)
	{
		Vector seps = (Vector)getOption("Separations");
		// An empty list is filled with one entry per chain input, so Sep must be less than that
		// count.
		if (seps == null || seps.size() == 0) {
		 	adddummyseps();
			seps = (Vector)getOption("Separations");
		}
		seps.setElementAt(pSep, Sep);
	}
}
