/*
 * Holds one mail message (sender, reply-to, to, cc and bcc lists, subject and body with their
 * charsets and content type, and attachments) and hands itself to an M_IMailSender through DoSend.
 * Recipient lists are Vectors filled from semicolon-separated strings and joined back the same
 * way. BG_Pack and BG_UnPack write and read the fields in one fixed order, so a change to one
 * needs the same change in the other. SetBody(String, boolean) can take "#set" lines out of the
 * body and use them to set the content type and charsets before the body is stored.
 */
package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M_TMsg implements Serializable, BG_IPackable
{
	
    public static final String sTypText = "text/plain";
    public static final String sTypHTML = "text/html";

    /**
     * Neither packed nor serialized. DoSend needs it non-null, so a message rebuilt from a stream
     * must get a sender through SetMailSender first.
     */
    private transient M_IMailSender iMailSender;
	/**
	 * When true, BGFree calls CancelConnection on the sender and drops the reference.
	 */
	private transient boolean iFreeMailSender = false;

    private Object iFrom;
    private transient String iPersonal;
    private Vector iReplyTo;
    private Vector iTos;
    private Vector iCcs;
    private Vector iBccs;
    private String iSubject;
    private String iSubjectChSet;
    /**
     * May be any object. GetBody and BG_Pack use toString, so a non-String body is packed as its
     * text.
     */
    private Object iBody;
    private String iBodyType;
    /**
     * Holds File, BG_TURL, two-element String arrays (name, value) or M_TBytesDataSource. BG_Pack
     * leaves File entries out.
     */
    private Vector iAttachments;
    private String iAttachmentsChSet;

	public M_TMsg ()
	{
		this (null, null, null);
	}

    public M_TMsg (M_IMailSender aMailSender)
    {
		this (aMailSender, null, null);
    }

    /**
     * All lists start empty, subject and body start as empty strings, and the body type starts as
     * plain text. A null aReplyTo adds nothing.
     */
    public M_TMsg (M_IMailSender aMailSender, Object aFrom, Object aReplyTo)
    {
        super ();
        iMailSender = aMailSender;
        iFrom = aFrom;
        iTos = new Vector(5);
        iReplyTo = new Vector(3);
        iCcs = new Vector(15);
        iBccs = new Vector(5);
		iAttachments = new Vector(5);
        iSubject = "";
        iBody = "";
        iBodyType = M_TMsg.sTypText;
        AddReplyTo(aReplyTo);
    }
    
    public void SetMailSenderToBeFreed(boolean freeIt)
    {
    	iFreeMailSender = freeIt;
    }

    public void BGFree()
    {
		try
		{
	    	if (iFreeMailSender && iMailSender != null)
	    	{
	    	    Class[] string_arg_class = new Class[0];
		        Object string_obj_args[] = new Object[0];
    
	    	    // Looks up a public no-argument CancelConnection by reflection, so any sender
	    	    // class that has it can be cancelled. If it is absent, getMethod throws
	    	    // NoSuchMethodException, the catch below prints it, and iMailSender stays set.
	    	    Method method =   iMailSender.getClass().getMethod("CancelConnection", string_arg_class);	
	    	    if (method != null)
	    	    {
	    	        method.invoke(iMailSender, string_obj_args);
	    	    }
		    	
		    	// Reached only after the invoke returns without throwing.
		    	iMailSender = null;
	    	}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
    }
    
    public M_IMailSender GetMailSender() 
    {
    	return iMailSender;
    }
    
    public void SetMailSender(M_IMailSender aMailSender) 
    {
    	iMailSender = aMailSender;
    }

    /**
     * These getters return the lists themselves, so changes made through them go straight into the
     * message.
     */
    Vector GetTos ()
    {
        return (iTos);
    }

    Vector GetCcs ()
    {
        return (iCcs);
    }

    Vector GetBccs ()
    {
        return (iBccs);
    }

    Vector GetReplyTos ()
    {
        return (iReplyTo);
    }
	
	public Vector GetAttachments ()
	{
	    return (iAttachments);
	}

    /**
     * The display name shown with the sender address of the mail ("My name" in
     * "My name &lt;myname@mail.example&gt;"); null for none. It is not packed.
     */
    String getPersonal ()
    {
        return (iPersonal);
    }

    public void setPersonal (String aPersonal)
    {
        iPersonal = aPersonal;
    }

    public void AddAttachment (File aFile)
    {
        // contains uses equals, so the same file is stored once. String-pair and byte attachments
        // are added without this check.
        if (!iAttachments.contains(aFile))
        {
            iAttachments.addElement(aFile);
        }
    }

    public void AddAttachment (BG_TURL aFile)
    {
        if (!iAttachments.contains(aFile))
        {
            iAttachments.addElement(aFile);
        }
    }

    public void AddAttachment (String aName, String aValue)
    {
        // Stored as a two-element array, which BG_Pack turns into a two-element Vector for the
        // stream.
        String[] theAttachment = new String[2];
        theAttachment[0] = aName;
        theAttachment[1] = aValue;
		iAttachments.addElement(theAttachment);
    }

    public void AddAttachment (String aName, byte[] aBytes)
    {
        iAttachments.addElement(new M_TBytesDataSource(aName, aBytes));
    }

    public void SetAttachmentsChSet(String aCharSet)
    {
        iAttachmentsChSet = aCharSet;
    }

    public String GetAttachmentsChSet()
    {
        return (iAttachmentsChSet);
    }

    public void AddReplyTo (Object aReplyTo)
    {
        if (aReplyTo != null)
        {
            iReplyTo.addElement(aReplyTo);
        }
    }

    public Object GetFrom ()
    {
        return (iFrom);
    }

    public void SetFrom (Object aFrom)
    {
        iFrom = aFrom;
    }

    public String GetSubject ()
    {
        return (iSubject);
    }

    public void SetSubject (String aSubject)
    {
        iSubject = aSubject;
    }

    public String GetSubjectChSet ()
    {
        return (iSubjectChSet);
    }

    public void SetSubjectChSet (String aSubjChSet)
    {
        iSubjectChSet = aSubjChSet;
    }

    /**
     * Throws NullPointerException if SetBodyContent stored a null body.
     */
    public String GetBody ()
    {
        return (iBody.toString());
    }

    public void SetBody (String aBody)
    {
        SetBodyContent(aBody, M_TMsg.sTypText);
    }

    public Object GetBody_ ()
    {
        return (iBody);
    }

    public String GetBodyType ()
    {
        return (iBodyType);
    }

    public void SetBodyContent (Object aBody, String aContentType)
    {
        iBody = aBody;
        iBodyType = aContentType;
    }

    public String Tos2String()
    {
        return Addresses2String(iTos);
    }

    public String Ccs2String()
    {
        return Addresses2String(iCcs);
    }

    public String Bccs2String()
    {
        return Addresses2String(iBccs);
    }

    /**
     * Replaces the whole list. It does not append.
     */
    public void SetTos(String aList)
    {
        String2Addresses(aList, iTos);
    }

    public void SetCcs(String aList)
    {
        String2Addresses(aList, iCcs);
    }

    public void SetBccs(String aList)
    {
        String2Addresses(aList, iBccs);
    }

    public void DoSend() throws Exception
    {
        // Passes the whole message to the sender. Throws NullPointerException if no sender is set.
        iMailSender.SendMail(this);
    }

	
	
    /**
     * Joins entries with ";". For example, ["a@x", "b@y"] gives "a@x;b@y", and an empty list gives
     * "". Each entry is cast to String, so any other type throws ClassCastException.
     */
    private static String Addresses2String(Vector adresses)
    {
        StringBuffer theString = new StringBuffer(100);
        for (int i = 0; i < adresses.size(); i++)
        {
            if (i > 0)
            {
                theString.append(";");
            }
            theString.append((String) adresses.elementAt(i));
        }
        return theString.toString();
    }

    private static void String2Addresses (String aList, Vector toList)
    {
		// Cleared first, so a null list leaves it empty. StringTokenizer skips empty pieces, so
		// "a;;b;" gives [a, b], while "a; b" keeps the space in " b".
		toList.removeAllElements();
        if (aList != null)
        {
            StringTokenizer theTokenizer = new StringTokenizer(aList, ";", false);
            while (theTokenizer.hasMoreTokens())
            {
                toList.addElement(theTokenizer.nextToken());
            }
        }
    }

    /* (non-Java-doc)
     * @see BG_IPackable#BG_Pack(BG_IOutputStream)
     */
    public final void BG_Pack(BG_IOutputStream aStream) throws IOException
    {
        // BG_UnPack reads these in exactly this order and with these types.
        aStream.WriteObject(iFrom);
        aStream.WriteObject(iReplyTo);
        aStream.WriteObject(iTos);
        aStream.WriteObject(iCcs);
        aStream.WriteObject(iBccs);
        aStream.WriteObject(iSubject);
        aStream.WriteObject(iSubjectChSet);
        aStream.WriteObject(iBody.toString());
        aStream.WriteObject(iBodyType);

        // Only supported attachment types are packed.
        // If the next loop gets an unknown object type, then just skip the element.
        Vector theNew = new Vector(iAttachments.size());
        Enumeration theSource = iAttachments.elements();
        while (theSource.hasMoreElements())
        {
            Object theObj = theSource.nextElement();
			boolean isSupported = false;

		    // BG_TURL instances are packed as they are
			if (theObj instanceof BG_TURL)
			{
				isSupported = true;
			}

		    // M_TBytesDataSource instances are packed as they are
			else if (theObj instanceof M_TBytesDataSource)
			{
				isSupported = true;
			}

		    // String[] instances are wrapped into a Vector
		    else if (theObj instanceof String[])
		    {
				isSupported = true;
		        // Only the first two elements are copied into the Vector.
		        String[] theString = (String[]) ((String[]) theObj);
		        Vector theVect = new Vector(2);
		        theVect.addElement(theString[0]);
		        theVect.addElement(theString[1]);
		        theObj = theVect;
		    }

			// Any other type, including File, is left out without notice.
			if (isSupported)
			{
	            theNew.addElement(theObj);
			}
        }

        // Only the filtered copy goes to the stream; iAttachments itself is not changed.
        aStream.WriteObject(theNew);
    }

    /* (non-Java-doc)
     * @see BG_IPackable#BG_UnPack(BG_IInputStream)
     */
    public final void BG_UnPack(BG_IInputStream aStream) throws IOException
    {
        iFrom = aStream.ReadObject();
        // Each cast assumes the stream holds the layout BG_Pack wrote. Any other layout throws
        // ClassCastException.
        iReplyTo = (Vector) aStream.ReadObject();
        iTos = (Vector) aStream.ReadObject();
        iCcs = (Vector) aStream.ReadObject();
        iBccs = (Vector) aStream.ReadObject();
        iSubject = (String) aStream.ReadObject();
        iSubjectChSet = (String) aStream.ReadObject();
        // Read without a cast, although BG_Pack always writes a string here.
        iBody = aStream.ReadObject();
        iBodyType = (String) aStream.ReadObject();

        // Attachments packed as a two-element Vector are converted
		// back to a String array.
		Vector theVect = (Vector) aStream.ReadObject();
		iAttachments = new Vector(theVect.size());
		Enumeration theEnum = theVect.elements();
		while (theEnum.hasMoreElements())
		{
			Object theObj = theEnum.nextElement();
			boolean isSupported = false;

		    // BG_TURL instances are kept as they are
			if (theObj instanceof BG_TURL)
			{
				isSupported = true;
			}

		    // M_TBytesDataSource instances are kept as they are
			else if (theObj instanceof M_TBytesDataSource)
			{
				isSupported = true;
			}

		    // String[] instances are kept as they are
		    else if (theObj instanceof String[])
		    {
				isSupported = true;
		    }
			
			// Convert a two-element Vector to a string array
			else if (theObj instanceof Vector)
			{
			    // Reassigning theVect does not disturb the loop, because theEnum is already bound
			    // to the outer Vector.
			    theVect = (Vector) theObj;
			    // A pair of Strings becomes a String array again. If either element is not a
			    // String, the cast exception is swallowed and the entry is dropped.
			    if (theVect.size() == 2)
			    {
					try
					{
						String[] theString = new String[2];
						theString[0] = (String) theVect.elementAt(0);
						theString[1] = (String) theVect.elementAt(1);
			theObj = theString;
						isSupported = true;
					}
					
					catch (Throwable ex)
					{
					}
		    }
		    
			    else
			    {
					// Vectors of any other size are kept as Vectors.
					isSupported = true;
			    }
			}

			if (isSupported)
			{
	        	iAttachments.addElement(theObj);
				}
		    }
		}
		

	    /**
	     * Cached once for all instances.
	     */
	    private static String sLineSep   = null;

	    /** the NL to be used into the mail body */
	    private String getLineSep()
	    {
	    	// On first use the system property is read. If the read throws or returns null, "\n"
	    	// is used.
	    	if (sLineSep == null)
	    	{
	            try
	            {
	                sLineSep = System.getProperty("line.separator");
	            }
	            catch (Throwable t)
	            {
	            }
	            finally
	            {
	                if (sLineSep == null)
	                {
	                    sLineSep = "\n";
	                }
	            }
	        }
	    	return sLineSep;
	    }

	    /** prepare the message body according to the #set directives.
		@param body the body received from the mail command
		@param supportSet TRUE when the #set directive can be processed
	    */
	    public void SetBody(String body, boolean supportSet) throws Exception {
			// Despite its name, this is the content type. It starts as plain text and a
			// ContentType directive replaces it.
			String chSet = "text/plain";
			
			// The body is parsed only when supportSet is true and "#set" appears somewhere in it.
			// Otherwise it is stored unchanged. A null body with supportSet true throws
			// NullPointerException.
			if ((supportSet?body.indexOf("#set"):-1) < 0)
			{
				SetBodyContent (body, chSet);
			}
			else
			{
				String bodyToSet = body;
				try
				{
					BufferedReader reader = new BufferedReader (new StringReader (body));
					StringBuilder sb = new StringBuilder (body.length() + 1);
					String line = null;
					String key = null, value = null;
					// Captures the text between the last "($" and the next "=". For example,
					// #set($ContentType="text/html") gives the key "ContentType".
					Pattern patternKey = Pattern.compile (".*\\(\\$([^=]*)=.*");
					Matcher matcherKey = null;
					Pattern patternValue = null;
					Matcher matcherValue = null;

					while (true)
					{
						// readLine strips line endings, and every kept line gets getLineSep
						// appended. The result therefore always ends with a separator, and CRLF
						// input comes out with the platform separator.
						line = reader.readLine();
						if (line == null)
						{
							break;
						}
						else if (line.startsWith ("#set"))
						{
							key = null;
							// Each matcher is created once and reset for every later directive
							// line.
							if (matcherKey == null)
							{
								matcherKey = patternKey.matcher (line);
							}
							else
							{
								matcherKey.reset (line);
							}
							if (matcherKey.matches())
							{
								key = matcherKey.group(1);
							}
							else
							{
								// Thrown from inside the try, so the finally below still stores
								// the original body before the exception leaves the method.
								throw new Exception ("Syntax error(1) in " + line);
							}
							value = null;
							if (patternValue == null)
							{
								// For the same example line, the greedy groups take everything
								// between the last "=\"" and the last quote, which gives
								// "text/html".
								patternValue = Pattern.compile (".*=\"(.*)\".*");
							}
							if (matcherValue == null)
							{
								matcherValue = patternValue.matcher (line);
							}
							else
							{
								matcherValue.reset (line);
							}
							if (matcherValue.matches())
							{
								value = matcherValue.group(1);
							}
							else
							{
								throw new Exception ("Syntax error(2) in " + line);
							}
							// Keys are matched ignoring case. The charset setters apply at once,
							// so they stay in effect even if a later line fails.
							if ("ContentType".equalsIgnoreCase (key))
							{
								chSet = value;
							}
							else if ("SubjectCharSet".equalsIgnoreCase (key))
							{
								SetSubjectChSet (value);
							}
							else if ("AttachmentsCharSet".equalsIgnoreCase (key))
							{
								SetAttachmentsChSet (value);
							}
							else
							{
								// Any other key, for example "Priority", stops parsing with this
								// exception.
								throw new Exception ("Unsupported key " + key);
							}
						}
						else
						{
							sb.append (line);
							sb.append (getLineSep());
						}
					}
					
					bodyToSet = sb.toString();
				}
				finally
				{
					// Always runs. On success it stores the text without the directive lines,
					// under the chosen type. On failure it stores the unchanged body, under
					// whatever ContentType was parsed before the error.
					SetBodyContent (bodyToSet, chSet);
				}
			}
	    }

}
