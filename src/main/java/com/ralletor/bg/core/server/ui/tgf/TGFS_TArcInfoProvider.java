/*
 * Builds a list of archive storage devices from the configuration server. Query1 returns the names
 * of the keys under a configuration path whose given attribute equals a value. GetArcDevices calls
 * it twice under Devices/Instances, for the Off-line and Online classes, and turns each name into
 * a small map with a name entry (key sName) and a localized description (key sDesc). Off-line
 * devices come first in the returned iterator.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

class TGFS_TArcInfoProvider implements BG_IFreeable {
	static final String sName="n";
	static final String sDesc="d";
	private ArrayList<Hashtable<String,Object>>	iArcDevs;
	
	static {
		// Registers the Archive localization database once, when the class is loaded, before any
		// Archive caption is translated.
		Loc.addDatabase("Archive");
	}

	
	/**
	 * Returns the matching key names in the order KeysAt lists them; if listing the keys fails,
	 * the result is an empty array.
	 */
	public static String[] Query1(CFS_TProxy aCfs,String aPath,String aKey, String aValue) {
		Vector query = new Vector(50);
	    String itempath="";
	    try{
	    	//getting all keys listed under the given path
	    	BG_TList devList = aCfs.KeysAt(aPath);
	    	StringBuffer sb = new StringBuffer(80);
	    	Enumeration devs = devList.elements();
	        while (devs.hasMoreElements()){
	        	String dev = (String)devs.nextElement();
	        	try {
	        		sb.setLength(0);
	        		// Builds the attribute path for one key: path Devices/Instances, key name X
	        		// and attribute Class give Devices/Instances/X/Class, and X is kept only if
	        		// that entry's value equals aValue exactly.
	        		itempath=sb.append(aPath).append('/').append(dev).append('/' + aKey).toString();
	        		//preserving strings that satisfy query condition
	        		if ( aValue.compareTo((String)aCfs.Get(itempath))==0)
	        			query.addElement(dev);
	        	} catch (Exception e){
	        		// A failure reading one entry, including a null value reaching compareTo, is
	        		// logged and skips just that key.
	        		e.printStackTrace();
	        	}
	        }
	    }catch ( Exception e){
	    	e.printStackTrace();
	    }
	    String queryres[] = new String[query.size()]; 
	    for (int i =0; i < queryres.length;i++){
	    	queryres[i]=(String)query.elementAt(i);
	    }
	    return queryres;
	}
	
	
	
	Iterator<Hashtable<String,Object>> GetArcDevices() {		
		CFS_TProxy iCfsServer= Finder.getConfigServer();

		String devices[];
		try {
			// Replaced on every call, so the list holds only devices from the latest query; if an
			// error occurs midway, the entries added so far are still returned.
			iArcDevs=new ArrayList<Hashtable<String, Object>>(10);
			devices=Query1(iCfsServer,"Devices/Instances","Class","Off-line");
			for(int i=0; i<devices.length; i++) {
				Hashtable<String,Object> h=new Hashtable<String,Object>(2);
				h.put(sName,devices[i]);
		     	h.put(sDesc,Loc.translate("Archive.caption.cfs.Off-line"));
		     	System.out.println("Off-line Storage: "+devices[i]);
		     	iArcDevs.add(h);
			}
			// Devices of the Online class are given the Near-line caption.
			devices=Query1(iCfsServer,"Devices/Instances","Class","Online");
			for(int i=0; i<devices.length; i++) {
				Hashtable<String,Object> h=new Hashtable<String,Object>(2);
				h.put(sName,devices[i]);
		     	h.put(sDesc,Loc.translate("Archive.caption.cfs.Near-line"));
		     	System.out.println("Near-line Storage:" + devices[i]);
		     	iArcDevs.add(h);
			}
		} catch (Exception e) {
			System.out.println("Problem retrieving GoldenRetriever hosts");
		}
		return iArcDevs.iterator();		
	}
	

	boolean IsArcDevice(String aName) {
		return true;
	}
	
	/**
	* @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
	*/
	public void BGFree() {
		iArcDevs=null;
	}
}
