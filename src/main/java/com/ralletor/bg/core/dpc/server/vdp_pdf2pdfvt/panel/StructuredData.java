package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * Class to access structured data.
 * 
 * Represents a collection of Vectors and Hashtables to represent records of variable name / variable value pairs. 
 * The Vector and Hashtable classes can be arbitrarily nested to represent arrays and structs.
 * 
 * Variables can be accessed by using a path notation, e.g. /MyField/MySubfield/2/SubSubField
 * 
 */
public class StructuredData
{
	/**
	 * path2Array uses this as a regular expression through replaceFirst and split, so regex
	 * metacharacters would not match literally. Changing it affects every path parsed afterwards.
	 */
	public static 	String pathSeparator = "/";
	
	/**
	 * Hide constructor
	 * 
	 */
	private StructuredData()
	{
	}
	
	/**
	 * Get a value from complex data structure by means of a path of keys to find the data entry.
	 * 
	 * Each path element is a key in a Hashtable or an index in a Vector.
	 * 
	 * @return the value found, or null if the path does not exist
	 */
	public static Object getValueAt(Object aItem, String aPath)
	{
		Object	 			adata = aItem;
		final String[]		ap = StructuredData.path2Array(aPath);		   	
		
		// Once a step yields null or a non-container, every later step also yields null. Example:
		// "/MyField/5" returns null when MyField holds a two-element Vector.
		for (int i=0; i<ap.length; i++)
		{			
			adata = StructuredData.subtree(adata, ap[i]);
		}
		
		return adata;
	}

	/**
	 * find subtree in a collection, can be array or struct
	 * 
	 * @param aData
	 * @param aElement
	 * @return
	 */
	private static Object subtree(Object aData, String aElement)
	{
		if (aData instanceof  Vector) {
			try {
				// An out-of-range index, negative included, gives null. A non-numeric element
				// throws NumberFormatException, which is not caught here.
				return ((Vector) aData).get(Integer.valueOf(aElement));
			} catch(IndexOutOfBoundsException e)
			{
				return null;
			}
		} else {
			if (aData instanceof  Hashtable) {
				return ((Hashtable) aData).get(aElement);
			} else {
				return null;
			}
		}
	} 
	
	/** 
	 * Put a value into a complex data structure.
	 * Create any Vectors or Hashtables on the way if they do not yet exist
	 *  
	 * @param aItem - Tree structure made of a Vector or a Hashtable
	 * @param aPath - separated list of keys (Strings) to store the new value in the data structure
	 * @param anewValue - stored value
	 * 
	 * @return The value previously stored at the path, or null if part of the path had to be created
	 * 
	 * @throws Exception -  if a field along the path is not a Vector or a Hashtable
	 * 
	 */
	public static Object setValueAt(Object aItem, String aPath, Object anewValue) throws Exception
	{		
        String[] 			ap;  		       
        Object				adata = aItem;
        Object				aparent = null;
		
        ap = StructuredData.path2Array(aPath);		   	
		
		// Walks every key but the last. Example: "/a/2/b" on an empty Hashtable stores {a: [null,
		// null, {b: value}]} and returns null.
		for (int i=0; i<ap.length-1; i++) {						
			if (adata instanceof Hashtable) {
				aparent = adata;
				adata = ((Hashtable) adata).get(ap[i]);
			} else {
				if (adata instanceof Vector) {
					aparent = adata;
					try {
						adata = ((Vector) adata).get(Integer.valueOf(ap[i]));
					} catch(Exception e)
					{
						// Any failure to read the index, a non-numeric key included, counts as a
						// missing entry and leads to creation below.
						adata = null;
					}
				} else {
					// reached a non-Vector,non-Hashtable node: the path cannot continue
					throw new Exception("wrong data type");
				}
			}
			if (adata == null) {
				// the path does not exist yet: create the subtree
				StructuredData.setValueAtPos(ap, i, aparent, anewValue);
				return null;
			}
		}		
	    // A single-key path skips the loop and sets directly on aItem. Hashtable rejects a null
	    // value, so a null anewValue fails for a Hashtable parent.
	    return StructuredData.setValueAtPos(ap, ap.length-1, adata, anewValue);
	}
		

	/**
	 * pretty print a complex JAVA datastructure of Vectors and Hastables, in a similar way as PHP print_r
	 * 
	 *  will extend up to depth 6
	 * 
	 * @param aData Hashtable or Vector
	 * @return
	 */
	public static String toString(Object aData)
    {	
		// Returns null, not an empty string, for null input.
		if (aData == null) {
			return null;
		} 
    	StringBuilder 	aout;
    	
		aout = new StringBuilder();
		StructuredData.print_at(aout, aData, "", 0, 6);
		
		return aout.toString();
	}	
		
	
	/**
	 * recursive function to build printout of nested vectors
	 * 
	 * @param aout 
	 * @param aData
	 * @param aEl - print value with this key
	 * @param alevel - current nesting level
	 * @param amax_deoth - max levels
	 */
	private static void print_at(StringBuilder aout, Object aData, String aEl, int alevel, int amax_deoth)
	{
		String	indent = "";
		
		for (int j=0; j<alevel; j++) indent += "   ";		
		
		if (aData == null)
		{
			aout.append(indent + "[" + aEl + "]=[null] \n");
		} else {
			Class aclass = aData.getClass();
			// Strips the first ten characters, the length of "java.util.". Only exact Hashtable
			// and Vector classes are expanded; subclasses and other types print through toString.
			String aclassname = aclass.getName().substring(10);
			 
			if (aclassname.equals("Hashtable")) 
		    {
				Hashtable 		hdata;
				hdata = (Hashtable) aData;
				aout.append(indent + "[" + aEl + "]=dict(" + hdata.size() + ")\n");
				// A maximum of zero means no limit. With 6 from toString, a container at level 6
				// prints its size but not its contents.
				if (amax_deoth > 0 && amax_deoth <= alevel) return;
	    		Vector	    		aglobalKeys;
				    		
				// Pass 0 prints scalar entries and pass 1 nested containers, each in sorted key
				// order. Keys must be Strings or the cast fails.
				for (int i=0; i<2; i++)
				{
		    		aglobalKeys = new Vector<String>();
		    		// first write scalars, then structure elements
		    		Enumeration<String> ahkeys = hdata.keys();        
		    		while (ahkeys.hasMoreElements())
		    		{
		    			String 	ahe = ahkeys.nextElement();
		    			Object	ahobj = hdata.get(ahe);
		    			
		    			if (ahobj instanceof Vector || ahobj instanceof Hashtable)
		    			{
		    				if (i==1) aglobalKeys.add(ahe);
		    			} else {
		    				if (i!=1) aglobalKeys.add(ahe);
		    			}		    				
		    		}  	
		    		String[]	allKeys = new String[aglobalKeys.size()];
		    		aglobalKeys.toArray(allKeys);
		    		Arrays.sort(allKeys);
		        	
		        	for (int aci=0; aci < allKeys.length; aci++)
		        	{
		        		String ahe = allKeys[aci];	    
		        		StructuredData.print_at(aout, hdata.get(ahe), ahe, alevel+1, amax_deoth);
		        	}
				}
		     } else {
		    	if (aclassname.equals("Vector")) 
	    		{
		    		Vector	 		adata;
					adata = (Vector) aData;
					aout.append(indent + "[" + aEl + "]=array(" + adata.size() + ")\n");
		    		if (amax_deoth > 0 && amax_deoth <= alevel) return;
		    		for (int ai=0; ai < adata.size(); ai++)
		    		{
		    			String	ahe = "" + ai;
		    			StructuredData.print_at(aout, adata.get(ai), ahe, alevel+1, amax_deoth);
		    		}
	    		} else {
	  	    	    aout.append(indent + "[" + aEl + "] <"+ aclassname + "> = " + aData.toString() + "\n");	    		
	    		}
		    }		
		}
	} 
	
	
	/**
	 * Convert separated path into array of keys (string) or index (integer) - entries
	 */
   	private static String[] path2Array(String aPath)
	{
		// Only one leading separator is removed. split drops trailing empty keys but keeps inner
		// ones, so "/a//b" gives "a", "", "b".
		if (aPath.startsWith(pathSeparator)) {
			aPath = aPath.replaceFirst(pathSeparator, "");
		}
		return aPath.split(pathSeparator);	
	}
	
   	/**
   	 * Get the storage key in a Vector from a string
   	 * 
   	 * @param aKey - can be an index or a name
   	 * @return the index in a Vector to access the data, or -1 for a name
   	 */
   	private static int key2index(String aKey)
	{
    	int aix;

		// A key starting with a digit must parse fully as an int. An empty key fails at charAt(0).
		if (Character.isDigit(aKey.charAt(0))) aix = Integer.valueOf(aKey);
		else aix = -1;
		
		return aix;
	}
   	
   	/**
   	 * Data erzeugen und setzen
   	 *
   	 * @param ap - full key
   	 * @param i  - current element in the key which needs to be set
   	 * @param aparent - parent Vector or Hashtable where the node shall be inserted
   	 * @param anewValue - data to be stored
   	 * 
   	 * @return either the replaced element, or null if the value was added
   	 * 
   	 * @throws Exception if the parent node is not a Vector or Hashtable 
   	 * */
   	private static Object setValueAtPos(String[] ap, int i, Object aparent, Object anewValue) throws Exception
	{	
		Object    	anew;
   		Object      set_data;

		if (aparent instanceof Hashtable) 
   		{
   			anew = createSubObject(ap, i+1, anewValue);   			
   			set_data = ((Hashtable) aparent).put(ap[i], anew);
  			
   		}  else {
		   	if (aparent instanceof Vector) {
		   		int ix = Integer.valueOf(ap[i]);
		   		// Pads with nulls up to the index; for example, size 2 with key "5" becomes size 6
		   		// with slots 2 to 4 null.
		   		if (((Vector) aparent).size() <= ix) ((Vector) aparent).setSize(ix+1);
		   		anew = createSubObject(ap, i+1, anewValue);
		   	  	set_data = ((Vector) aparent).set(ix, anew);
	   		} else {
	   			// unknown type of dataformat
	   			throw new Exception("wrong data type");
	   		}
	   	}					
		return set_data;
	}
   	
   	
	
	/**
	 * Data auf einem bestimmeten Platz setzen. (rekursiv)
	 * Sofern das Datenelement nicht bereits existiert wird eine neue Struktur passend zum Key aufgebaut
	 * 
	 * @param 	ap - SmartArray der keys
	 * @param 	keypos - aktuelle Key Position in ap
	 * @param	anew - neue Daten welche eingesetzt werden sollen
	 */
	private static Object createSubObject(String[] ap, int keypos, Object anew)
	{
		if (keypos == ap.length ) return anew;
		
		boolean isIndex;
		
		Vector  adata;
		Hashtable adict;
   		String key	= ap[keypos];		   		
		int    ix = key2index(key);
		Object pobj;
		
		// The key decides the new container: digit-led keys create a Vector, others a Hashtable.
		isIndex = ix >= 0;
   		
   		if (isIndex)
   		{ 
   			adata = new Vector(); 
   			if (adata.size() <= ix) adata.setSize(ix+1);

   			pobj = createSubObject(ap, keypos+1, anew);
   			adata.set(ix, pobj);
   			pobj = adata;
   		}  else {
   			adict = new Hashtable();
   			pobj = createSubObject(ap, keypos +1, anew);
   			adict.put(key, pobj);
   			pobj = adict;   			
   		} 

		return pobj;
	} 	
   	
}
