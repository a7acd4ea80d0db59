/*
 * Defines a checked exception that can travel through the BG stream format. BG_Pack writes the
 * server stack list, the message and optional data. BG_UnPack reads them back, pulls the
 * subclass-name marker out of the stack list and prepends the received server frames to this
 * object's Java stack. The subclass name rides inside the stack list as a special entry keyed by
 * _SUBCLASSNAME_, which ThrowExc and OverruleSubClassName add and ParseStackTraceForSpecialKeys
 * removes. getMessage and PrintInfo give two text views of the same fields, and BG_ReadFrom
 * captures such printed text back into iData up to the end tag.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Wraps all BG exceptions.
 * Carries a server stack trace, an additional message, optional data and the
 * name of the original exception class.
 */
public class BG_EException extends Exception implements BG_IPackable, BG_IHumanReadable
{
	private static final long serialVersionUID = -5238781098275813032L;
  /**
   * This is the last line PrintInfo writes and the marker BG_ReadFrom stops at, so the two must
   * stay in step. It uses only characters that BG_ReadFrom treats as word characters.
   */
  private static final String sHREndTag = "==Caller end======";
  /**
   * Function name of the stack entry that carries the subclass name across packing.
   * ParseStackTraceForSpecialKeys matches it with GetFunction and reads the name back with
   * GetFileName.
   */
  private static final String sSubClassKey = "_SUBCLASSNAME_";
  private static String sLineSeparator;
  
  /**
	 * @supplierCardinality 1 
	 * @clientCardinality 0..*
	 * @label contains 
	 */
	private BG_TList iStackTrace;
	private String   iMessage;
  private Object   iData;
  private String   iSubClassName;
  
  /**
   * Set while PrintInfo runs, so a nested call on the same object returns at once. It is
   * transient, so Java serialization skips it.
   */
  private transient boolean iAvoidEndlessLoop = false;
	

	public BG_TList GetStackTrace() { return iStackTrace;}
	public String   GetMessage()    { return iMessage;}
  public String   GetSubClassName() {return iSubClassName;}
  public Object   GetData()       { return iData;}
  
  private String GetLineSeparator()
  {
    // Cached in a static after the first call, with a fallback of "\n" if reading the property
    // throws.
    if (sLineSeparator == null)
    {
      try
      {
        sLineSeparator = System.getProperty("line.separator");
      }
      catch(Throwable thr)
      {
        sLineSeparator = "\n";
      }
    }
    return sLineSeparator;
  }
  
	/**
	 * Appends the iData to our message string.
	 * If we contain Java Data, we create a human readable string of the lot.
	 */
	public String getMessage()
	{
		String retVal = null;
		
		retVal = super.getMessage();
    // When the super message is null and the subclass name is non-null, the result is just the
    // name. When the super message is non-null, the name is appended after a line separator.
    if ( (retVal == null) && (!"Exception".equals(iSubClassName)) )
    {
    	retVal = iSubClassName;
    }
    else if ( iSubClassName != null )
    {
      if ( retVal == null )
        retVal = iSubClassName;
      else
        retVal += GetLineSeparator()+iSubClassName;
    }
    
    if ( retVal == null )
    {
    	// iMessage passes through GetLocalized both when it starts the result and when it is
    	// appended.
    	retVal = GetLocalized(iMessage);
    }
    else if ( iMessage != null )
		{
      retVal += GetLineSeparator()+GetLocalized(iMessage);
    }

    if ( iData != null )
		{
      String s = null;

			if ( iData instanceof String )
      {
        s = (String)iData;
      }
    	else
			{
        // Non-string data is rendered through the human-readable stream. Any failure leaves an
        // empty string, which adds nothing to a non-null result.
        try
        {
          OutputStream os = new ByteArrayOutputStream(80);
          BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(os);
          hros.WriteObject(iData, false);
          s = os.toString();
        }
        catch(Exception exc) {}
				finally
        {
        	if (s == null) s = "";
        }
			}
      if ( retVal == null )
				retVal = s;
			else if ( (s != null) && (s.length() > 0) )
				retVal += GetLineSeparator()+s;
		}
		
		// A null result at this point becomes "?". The replaceAll patterns are regexes, so "."
		// matches any character, and they strip exception and package prefixes; for example
		// "java.lang.Exception: boom" becomes "boom".
		if ( retVal == null ) retVal="?";
		else 
		{
			retVal = retVal.replaceAll("java.lang.Exception: ", "");
			retVal = retVal.replaceAll("java.lang.Exception", "");
			retVal = retVal.replaceAll("com.ralletor.bg.core.server.bgtypes.BG_EException: ", "");
			retVal = retVal.replaceAll("com.ralletor.bg.core.server.bgtypes.BG_EException", "");
			retVal = retVal.replaceAll("com.ralletor.bg.core", "");
			retVal = retVal.replaceAll("java.lang", "");
			retVal = retVal.replaceAll("java\\.", "");
		}
	  return( retVal );
	}	
  public void SetMessage(String aMessage) {iMessage=aMessage;}
  public void SetData(Object aData) { iData = aData; }
  public void SetSubClassName(String aErrClass)
  {
		// Ignores null and the base name "BG_EException", so the plain wrapper class is never
		// recorded as a subclass name.
		if ( (aErrClass != null) && (!aErrClass.equals("BG_EException")) )
    	iSubClassName = aErrClass;
  }
  /**
   * Unlike SetSubClassName, this accepts any value and also records it in the stack list, so the
   * name survives BG_Pack and is restored on unpack.
   */
  public void OverruleSubClassName(String aErrClass)
  {
		iSubClassName = aErrClass;
		AddSpecialUnderStackTrace(sSubClassKey, aErrClass);
	}
	

  public void BG_Pack(BG_IOutputStream aOStream) throws IOException
  {
  	// Null fields are replaced in place before writing, so after packing this object holds an
  	// empty list and an empty message instead of nulls.
  	if ( iStackTrace == null ) iStackTrace = new BG_TList();
  	if ( iMessage    == null ) iMessage = "";
  	aOStream.WriteObject(iStackTrace);
  	aOStream.WriteObject(iMessage);
  	// Null data goes out as the BG_TAnyNull singleton, an existing BG_TAnyNull is written bare,
  	// and anything else is bracketed by the BG_TAny prefix and postfix. BG_UnPack reads list,
  	// message and data in this same order.
  	if ( iData == null )
		{
    	aOStream.WriteObject(BG_TAnyNull.sInstance);
		}
    else if ( iData instanceof BG_TAnyNull )
		{
    	aOStream.WriteObject(iData);
		}
    else
		{
	  	aOStream.WriteBG_TAnyPrefix(iData);
	  	aOStream.WriteObject(iData);
	  	aOStream.WriteBG_TAnyPostfix();
		}
  }
  
  public void BG_UnPack(BG_IInputStream aIStream) throws IOException
  {
  	iStackTrace = (BG_TList)aIStream.ReadObject();
  	iMessage    = (String)aIStream.ReadObject();
  	// A failure while reading the data is printed and swallowed, leaving iData unchanged while the
  	// stack list and message are kept.
  	try
  	{
  		iData = aIStream.ReadObject();
  	}
  	catch(Exception aExc){aExc.printStackTrace();}
  	
  	// The marker entry is removed before the server entries are turned into Java frames, so it
  	// never shows up as a frame.
  	ParseStackTraceForSpecialKeys();
  	TakeOverStackTrace();
  }
  
  private void TakeOverStackTrace()
  {
		// Any exception here, for example from a null list or an entry of another type, leaves the
		// Java stack as it was.
		try
    {
    	// Let the ST of this Exception take over the server stuff ...
    	StackTraceElement[] srcServerPre = getStackTrace();
    	ArrayList listServer = new ArrayList(iStackTrace.size() + 1);
    	Enumeration enServer = iStackTrace.elements();
      while( enServer.hasMoreElements() )
      {
      	BG_TStackEntry stackEntry = (BG_TStackEntry)enServer.nextElement();
        listServer.add(new StackTraceElement("Server",
                                             stackEntry.GetFunction(),
                                             stackEntry.GetFileName(),
                                             stackEntry.GetLineNr().intValue()));
      }
      
      // Server entries come first, each as a frame of class "Server", followed by this object's
      // own frames. For example, 2 server entries and 5 local frames give 7 frames, with indexes 0
      // and 1 being server frames.
      StackTraceElement[] srcServerPost = new StackTraceElement[srcServerPre.length + listServer.size()];
      int i;
      for(i=0; i<listServer.size(); i++)
      {
      	srcServerPost[i] = (StackTraceElement)listServer.get(i);
      }
      System.arraycopy(srcServerPre, 0, srcServerPost, i, srcServerPre.length);
      
      // The client stack becomes a mixture of server + client entries
      setStackTrace(srcServerPost);
		}
		catch(Exception exc) { }
  }
    
  public void BG_WriteTo(PrintWriter aPW) throws IOException
	{
		PrintInfo(aPW);
 	}
	
 	public void BG_ReadFrom(StreamTokenizer aST) throws IOException,BG_EHRSyntaxError
	{
		int c = 0;
		
		// Replaces the caller's syntax so that letters, '=' and space form words and every other
		// character arrives as a single token. Text is collected until a word equals the end tag,
		// and the shared syntax is then reinstalled.
		aST.resetSyntax();
		aST.wordChars('a', 'z');
		aST.wordChars('A', 'Z');
		aST.wordChars('=', '=');
		aST.wordChars(' ', ' ');
	  boolean bLoop = true;
		ByteArrayOutputStream s = new ByteArrayOutputStream(400);
		while( bLoop )
		{
	  	c = aST.nextToken();
	  	switch( aST.ttype )
	  	{
	    	case StreamTokenizer.TT_WORD:
		    		boolean bEnd = false;
		  			// The word is written before the end-tag check, so iData ends with the end tag
		  			// itself.
		  			s.write(aST.sval.getBytes(StandardCharsets.UTF_8));
	    			bEnd = sHREndTag.equals(aST.sval);
						bLoop = !bEnd;
	    			break;

	    	case StreamTokenizer.TT_EOF:
	     		throw(new BG_EHRSyntaxError("missing end tag after line "+aST.lineno()));

	    	default:
	      		s.write(c);
	      		break;
	  		}	              
		}
		iData = s.toString(StandardCharsets.UTF_8);
		
    BG_THumanReadableInputStream.InstallSyntax(aST);
  }
  
  
  /**
   * A BG_EException is returned unchanged. Anything else is wrapped with its toString as the
   * message and its printed stack as one stack entry. Unless its simple name is "Exception", that
   * name is also added as the subclass marker.
   */
  public static BG_EException ThrowExc(Throwable aExc)
  {
  	if ( aExc instanceof BG_EException )
		{
    	return ((BG_EException)aExc);
		}
  
		String errTrace = "";
  	try
  	{
	  	ByteArrayOutputStream css   = new ByteArrayOutputStream();
	  	PrintWriter           cpw   = new PrintWriter(new OutputStreamWriter(css));
	  	if ( aExc instanceof BG_EException )
		{
	    	((Exception)aExc).printStackTrace(cpw);
		}
	  	else
		{
	    	aExc.printStackTrace(cpw);
		}

  		cpw.flush();
	  	cpw.close();
	  	css.close();
	  	errTrace = css.toString();
  	}
  	catch(Exception tseExc){tseExc.printStackTrace();}
  		
  	BG_EException exc = new BG_EException();
  	exc.SetMessage(aExc.toString());
  	exc.SetStackTrace(errTrace);
  	if ( !"Exception".equals(BaseClassName(aExc)) )
		{
  			exc.AddSpecialUnderStackTrace(sSubClassKey, BaseClassName(aExc));
		}
  	return(exc);
  }

  private void SetStackTrace(String aTrace)
  {
  	if ( iStackTrace == null ) iStackTrace = new BG_TList();
  	try
  	{
  		// The whole printed trace becomes a single entry, tagged with the current thread's name.
  		iStackTrace.addElement(new BG_TStackEntry(aTrace, " on thread "+Thread.currentThread().getName(), 1));
  	}
 		catch(Exception exc) { }
  }
  
 	private void AddSpecialUnderStackTrace(String aKey, String aValue)
	{
		if ( iStackTrace == null ) iStackTrace = new BG_TList();
		iStackTrace.addElement(new BG_TStackEntry(aKey, aValue, 1));
	}
	
 	private void ParseStackTraceForSpecialKeys()
	{
  	if ( iStackTrace == null ) return;
  	 
  	// Rebuilds the list without marker entries. With several markers, the last one that
  	// SetSubClassName accepts decides the name.
  	Vector v = new Vector(1+ iStackTrace.size());
    Enumeration en = iStackTrace.elements();
    while( en.hasMoreElements() )
    {
    	BG_TStackEntry bgEntry = (BG_TStackEntry)en.nextElement();
      if ( sSubClassKey.equals(bgEntry.GetFunction()) )
      {
      	SetSubClassName(bgEntry.GetFileName());
      }
      else
      {
      	v.addElement(bgEntry);
      }
    }
    
    iStackTrace = new BG_TList(v);
	}
  
	public  String AsString()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);

		PrintInfo(bos);
		return( bos.toString() );
	}

   
	public void printStackTrace() { PrintInfo(System.err); }
  public void printStackTrace(java.io.PrintWriter aW) { PrintInfo(aW); }
	public void printStackTrace(java.io.PrintStream aOS) { PrintInfo(new PrintWriter(aOS)); }
  public void PrintInfo() { PrintInfo(System.err); }
  public void PrintInfo(OutputStream aOutput)  {PrintInfo(new PrintWriter(aOutput));}
	/**
	 * Prints the subclass, message, data and server sections only when they have content. It
	 * always ends with the Java stack between the caller header and the end tag that BG_ReadFrom
	 * looks for.
	 */
	public void PrintInfo(Writer aTW)
  {
		if ( iAvoidEndlessLoop ) return;
    iAvoidEndlessLoop = true;

    PrintWriter aW = ( (aTW instanceof PrintWriter) ? (PrintWriter)aTW : new PrintWriter(aTW));

    if ( (iSubClassName != null) && (iSubClassName.length() > 0) )
    {
    	aW.print("Exception of class ");
    	aW.println(iSubClassName);
    }

    if ( (iMessage != null) && (iMessage.length() > 0) )
    {
      aW.println("Additional message:");
      aW.print("  "); // We prepend an indentation ...
      aW.println(iMessage);
    }
    
    if ( (iData != null) && (!BG_TAnyNull.sInstance.equals(iData)) )
    {
      BG_THumanReadableOutputStream hros=new BG_THumanReadableOutputStream(aW);
      try
      {
	      aW.println("Additional data:");
	      aW.print("  ");
	      hros.WriteObject(iData);
	      aW.println();
      }
      catch (Exception exc) {exc.printStackTrace();}
	  }

    if ( (iStackTrace != null) && (iStackTrace.size()>0) )
    {
    	aW.println("==Server==========");
      Enumeration en = iStackTrace.elements();
      while( en.hasMoreElements() )
      {
        aW.println(en.nextElement());
      }
      aW.println("=Server End ======");
    }
    
    aW.println("==Caller==========");
    // Calls the Throwable version directly, because this class's own printStackTrace overloads
    // route back into PrintInfo.
    super.printStackTrace(aW);
    aW.println(sHREndTag);
    aW.flush();
    iAvoidEndlessLoop = false;
  }   
   

  private static final String BaseClassName(Object a)
  {
    String full = a.getClass().getName();
    // Keeps the simple name after the last dot, so java.io.IOException gives IOException; a nested
    // class keeps its $ part.
    int lastDot = full.lastIndexOf('.');
    return (full.substring( (lastDot<0) ? 0 : lastDot+1 ));
  }
	
	private static final String GetLocalized(String someParties)
	{
		String retVal = someParties;
		if ( someParties != null )
		{
			try
			{
				// The translator is looked up by reflection. If the class or method is missing, or
				// the call fails, the text is returned unchanged.
				Class  clazz  = Class.forName("com.ralletor.bg.core.server.Localization.Loc");
				Method method = clazz.getMethod("translate", new Class[] {String.class});
				retVal = (String)method.invoke(null, new Object[] { someParties });
			}
			catch(Throwable aThr) {} // We may legally get an Exc, or a NoSuchMethod
		}
		return(retVal);
	}
}
