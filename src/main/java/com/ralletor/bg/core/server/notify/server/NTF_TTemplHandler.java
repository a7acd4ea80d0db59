/*
 * Manages the .tmpl template files in the directories named by the file.resource.loader.path entry
 * of a property tree: it lists, reads, overwrites, creates and deletes them. Each operation reads
 * the path list and encoding from the current tree at call time. A "veloprops" property change can
 * replace that tree at runtime. Reads search every listed directory in order, while listing,
 * modifying, adding and deleting use only the first one. Successful writes and deletes notify
 * listeners synchronously, and a listener can hand back an exception that reaches the caller as a
 * parse exception.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompare;
import com.ralletor.bg.core.server.utl.UTL_TFileNameTailFilter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Handler for templates
 */
class NTF_TTemplHandler extends PropertyChangeSupport 
	                    implements PropertyChangeListener
{
	private static Logger sLogger = Logger.getLogger (NTF_TTemplHandler.class);
	/**
	 * Returns the handler built most recently, because the constructor stores itself in sInstance;
	 * it is null until one has been constructed.
	 */
	static NTF_TTemplHandler GetInstance ()
	{
		return sInstance;
	}
	private static NTF_TTemplHandler sInstance;
	NTF_TTemplHandler (BG_TTree aVelocityProps)
	{
		// PropertyChangeSupport rejects a null source, so a Boolean is passed instead, and
		// listeners see that Boolean as the event source rather than this handler.
		super (new Boolean (true)); //Hack to support NULL as source for propChange
		iVelocityProps = aVelocityProps;
		sInstance = this;       
	}
	
    /**
     * Only "veloprops" is handled, and its value replaces the whole tree, so the next template
     * call uses the new paths and encoding; other property names are ignored.
     */
    public void propertyChange (PropertyChangeEvent aPce)
    {
        String aPropName = aPce.getPropertyName ();
        if (aPropName.equals ("veloprops"))
        {
            iVelocityProps = (BG_TTree) aPce.getNewValue ();
        }        
    }
    
    private File [] DirectoryForTemplates ()
    {
    	// The entry is split on commas without trimming, so "/t1,/t2" yields two File objects in
    	// that order; callers treat index 0 as the primary directory.
    	String aTmplDir = (String) iVelocityProps
    					  .GetChild ("file.resource.loader.path",
                                     47).GetData ();
                                     
        //aTmplDir can be a coma separated path list, split it up
        //and return array with files
        String aPath = aTmplDir;
        String [] aSplitPaths = aPath.split (",");
        File [] aDirectories = new File [aSplitPaths.length];
        for (int i = 0; i < aSplitPaths.length; i++)
        {
            aDirectories [i] = new File (aSplitPaths [i]);
        }
        return aDirectories;       
    }
    private String Encoding ()
    {
    	String aEncoding = (String) iVelocityProps.GetDataOfChild
    					   ("input.encoding",
     			             47);
    	// A missing input.encoding entry means UTF-8 is used for both reading and writing.
    	if (null == aEncoding)
    	{
    		aEncoding = "UTF-8";
    	}
    	return aEncoding;
    } 
    /**
     * Lists only the first directory, returning names without the suffix in the order given by
     * StringCompare; a missing directory gives an empty vector and a warning rather than an
     * exception.
     */
    Vector ListTemplates () throws Exception
	{
                        
    	Vector aVector = null;
    	File [] aDirs = DirectoryForTemplates ();
    	if ((null == aDirs) || (aDirs.length < 1))
    	{
    	    aVector = new Vector (1);
    		return aVector;
    	}
    	
    	File aDir = aDirs [0];
    	if (aDir.exists ())
    	{
    		String [] aTemplataNames = aDir.list
    								   (new UTL_TFileNameTailFilter
    								   	 (".tmpl"));
    		    		
    		// Cutting this many characters strips the suffix: the 12-character welcome.tmpl minus
    		// 5 gives welcome.
    		int aSuffixLength = ".tmpl".length ();
    								   	 
    		SortVector aSortVector = new SortVector (new StringCompare (), 
    												 aTemplataNames.length);
    		for (int anIter = 0; anIter < aTemplataNames.length; anIter ++)
    		{
    			aSortVector.addElement
    			(aTemplataNames [anIter].substring (0, aTemplataNames 
    												   [anIter].length ()
    												   - aSuffixLength));
    		}
    		aSortVector.Sort ();    		
    		aVector = new Vector (aTemplataNames.length);
    		Enumeration anEnum = aSortVector.elements ();
    		while (anEnum.hasMoreElements ())
    		{
    			aVector.addElement (anEnum.nextElement ());
    		}
    	}
    	else
    	{
    	    aVector = new Vector (1);
    		sLogger.warn ("ListTemplates: directory unexisting:" + aDir);
    	}
		return aVector;
	}

    /**
     * Directories are searched in configured order, so a template in an earlier directory shadows
     * one with the same name in a later directory; a name found nowhere throws.
     */
    String FetchTemplate (String aTemplate) throws Exception
	{
               
    	String aContents = null;
    	File [] aDirs = DirectoryForTemplates ();
    	if ((null == aDirs) || (aDirs.length < 1))
    	{
    	    throw new Exception ("Directory for Templates unspecified");
    	}
    	
    	File aTgt = null;
    	
    	// The search ends as soon as contents are non-null, so an empty file counts as found.
    	for (int i = 0; (aContents == null) && (i < aDirs.length); i++)
    	{
        	if (aDirs [i].exists ())
        	{
        		File aSrc = new File
        		(aDirs [i], aTemplate + ".tmpl");
        		
        		if (aSrc.exists ())
        		{
        			aContents = FetchContents (aSrc, Encoding ());
        		}
        	}
    	}
    	if (null == aContents)
        {
    	   throw new Exception ("Template not found:" + aTemplate);
        }
    	return aContents;
	}
    /**
     * Only overwrites an existing template in the first directory and never creates one. The file
     * is written before listeners hear "tm", so when NTF_ETemplParseException is thrown the new
     * contents are already on disk.
     */
    boolean ModifyTemplate (String aTemplate, String aNewContents)
    throws NTF_ETemplParseException, Exception
	{
    	boolean aRc = false;   
    	
    	File [] aDirs = DirectoryForTemplates ();
    	if ((null == aDirs) || (aDirs.length < 1))
    	{
    	    throw new Exception ("Directory for Templates unspecified");
    	}
    	
    	File aTgt = null;
    	if (aDirs [0].exists ())
    	{
    		File aSrc = new File
    					(aDirs [0], aTemplate + ".tmpl");
    		
    		if (aSrc.exists ())
    		{
    			StreamContents (aSrc, aNewContents, Encoding ());
    			aRc = true;
    			FireTemplChange ("tm", aSrc);
    		}
    		else
    		{
    			throw new Exception ("Template not found:" + aTemplate);	
    		}
    	}
    	else
    	{
    	    throw new Exception ("Directory not found:" + aDirs [0]);
    	}
		return aRc;
	}
	/**
	 * Refuses to replace an existing template; as with modification, the file exists before the
	 * "ta" notification can raise a parse exception.
	 */
	boolean AddTemplate (String aTemplate, String aNewContents)
	throws NTF_ETemplParseException, Exception
	{
                
    	boolean aRc = false;   
    	File [] aTgts = DirectoryForTemplates ();
    	if ((null == aTgts) || (aTgts.length < 1))
    	{
    	    throw new Exception ("Directory for Templates unspecified");
    	}
    	File aTgt = null;
    	if (aTgts [0].exists ())
    	{
    		File aSrc = new File
    		(aTgts [0], aTemplate + ".tmpl");
    		
    		if (aSrc.exists ())
    		{
    			throw new Exception ("Template already exists:" + aTemplate);
    		}
    		else
    		{
    			StreamContents (aSrc, aNewContents, Encoding ());
    			FireTemplChange ("ta", aSrc);
    			aRc = true;
    		}
    	}
    	else
    	{
			throw new Exception ("Directory not found:" + aTgts [0]);
    	}
		return aRc;
	}
	/**
	 * Returns the result of File.delete, so a missing template yields false rather than an
	 * exception, and "td" is fired only after a successful delete.
	 */
	boolean DeleteTemplate (String aTemplate)
	throws NTF_ETemplParseException, Exception
	{
                
    	boolean aRc = false;   
    	File [] aTgts = DirectoryForTemplates ();
    	if ((null == aTgts) || (aTgts.length < 1))
    	{
    	    throw new Exception ("Directory for Templates unspecified");
    	}
    	File aTgt = null;
    	if (aTgts [0].exists ())
    	{
    		File aTarget = new File
    		(aTgts [0], aTemplate + ".tmpl");
    		aRc = aTarget.delete ();
    		if (aRc)
    		{
    			FireTemplChange ("td", aTarget);
    		}
    	}
    	else
    	{
    		throw new Exception ("Directory not found:" + aTgts [0]);
    	}
		return aRc;
	}                            
	private void FireTemplChange (String aWhat, File aFile)
	throws NTF_ETemplParseException
    {
		// Listeners get a two-slot array: slot 0 holds the file name, and a listener may store an
		// Exception in slot 1, which is rethrown once firing returns. The old value false never
		// equals the array, so the event is always delivered.
		Object [] aChangedTemplate = new Object [2];
		aChangedTemplate [0] = aFile.getName ();
        firePropertyChange (aWhat, false, aChangedTemplate);
        Exception anEx = (Exception) aChangedTemplate [1];
        if (aChangedTemplate [1] != null)
        {
        	throw new NTF_ETemplParseException (anEx.getMessage ());
        }        
    }
    private static void StreamContents (File aTarget, String aContents,
    									String anEncoding)
    										throws Exception
    {    	
    	FileOutputStream aFOS = null;
    	try
    	{
    		// Append is false, so the file is truncated and replaced by the string encoded in the
    		// given charset; flush and close errors in finally are swallowed.
    		aFOS = new FileOutputStream (aTarget, false);            
    		aFOS.write (aContents.getBytes (anEncoding));
            sLogger.info ("Changed " + aTarget + 
            " encoded " + anEncoding);
    	}
    	catch (Exception anEx)
    	{
    		throw anEx;
    	}
    	finally
    	{
    		if (null != aFOS)
    		{
    			try
    			{
    				aFOS.flush ();
    				aFOS.close ();
    			}
    			catch (Throwable anEx) {}
    		}
    	}
        	
    }
    /**
     * Raw bytes are collected in 512-byte reads and decoded only once at the end, so a multi-byte
     * character split across two reads still decodes correctly; read returns -1 at end of file,
     * which ends the loop.
     */
    private static String FetchContents (File aSrc, String anEncoding)
    											throws Exception
    {    	
    	ByteArrayOutputStream anOS	= new ByteArrayOutputStream (4096);
    	int aBufSz = 512;
    	byte [] aBuf = new byte [aBufSz];
    	int aNRead = 0;
    	FileInputStream aFIS = new FileInputStream (aSrc);
    	while (aNRead >= 0)
    	{
    		aNRead = aFIS.read (aBuf);
    		if (aNRead > 0)
    		{
    			anOS.write (aBuf, 0, aNRead);
    		}
    	}
    	aFIS.close ();
    	aFIS = null;
    	return anOS.toString (anEncoding);
    }
    private  BG_TTree iVelocityProps;
}
