package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**This class holds all informations of a mail to send.<p>
 * SetBody contains, in fact, much more details. See javadoc of SetBody for more explanations.**/
//===========================================================================
public class M_TMsg implements Serializable, BG_IPackable, BG_IHumanReadable {
	/** Text/plain content-type for body **/
	public static final String sTypText = "text/plain";
	/** Text/html content-type for body **/
	public static final String sTypHTML = "text/html";
	private static String sLineSep = null;
	private String iPersonal, iSubject, iSubjectChSet, iBodyType, iAttachmentsChSet;
	private Object iFrom, iBody;
	private Vector iReplyTo, iTos, iCcs, iBccs, iAttachments;
	private transient M_IMailSender iMailSender;

	/**Constructor**/
	//----------------------------------------------------------------------------
	public M_TMsg() {
		iTos = new Vector(5); iCcs = new Vector(15); iBccs = new Vector(5); iReplyTo = new Vector(3);
		iAttachments = new Vector(5);
		// The body starts as "" so GetBody() works before any body is set. From and personal stay
		// null until set.
		iSubject = ""; iBody = ""; iBodyType = sTypText;
	}

	public void SetMailSender(M_IMailSender aMailSender)
	{
		iMailSender = aMailSender;
	}

	/**Get the addresses of the to: list.
	 * @return The Vector.**/
	Vector GetTos() { return iTos; }
	/**Get the addresses of the cc: list.
	 * @return The Vector.**/
	Vector GetCcs() { return iCcs; }
	/**Get the addresses of the bcc: list.
	 * @return The Vector.**/
	Vector GetBccs() { return iBccs; }
	/**Get the addresses of the replyTo: list.
	 * @return The Vector.**/
	Vector GetReplyTos() { return iReplyTo; }

	/**Get the list of attachments.
	 * <p>
	 * The list can contain File, BG_TURL, String array or M_TBytesDataSource objects.
	 * @return The attachments list.
	 */
	//----------------------------------------------------------------------------
	public Vector GetAttachments() { return iAttachments; }

	/**Add an attachment.
	 * @param fil The file to be added**/
	//----------------------------------------------------------------------------
	public void AddAttachment (File fil) {
		// Files and URLs are added only once, compared with equals(). Name/data pairs and byte
		// contents below are always appended, even if they repeat.
		if (!this.iAttachments.contains(fil))
			{this.iAttachments.addElement(fil);}
	}
	/**Add an attachment.
	 * @param turl The turl to be added**/
	//----------------------------------------------------------------------------
	public void AddAttachment (BG_TURL turl) {
		if (!this.iAttachments.contains(turl))
			{this.iAttachments.addElement(turl);}
	}
	/**Add an attachment.
	 * @param name The name of attachment
	 * @param data The content of attachment
	 */
	public void AddAttachment (String name, String data) {
		// The pair is stored as a two-element array: name at index 0, data at index 1. BG_Pack and
		// BG_UnPack rely on this layout.
		String[] att = new String[2];
		att[0] = name; att[1] = data;
		this.iAttachments.addElement(att);
	}
	/**Add a file as an attachment.
	 * @param name The file name (path, too).
	 * @param content The file content.**/
	//----------------------------------------------------------------------------
	public void AddAttachment (String name, byte[] content) {
		this.iAttachments.addElement(new M_TBytesDataSource(name, content));
	}
	/**Set the charset to use for attachments.**/
	//----------------------------------------------------------------------------
	public void SetAttachmentsChSet (String chSet) { this.iAttachmentsChSet = chSet; }
	public String GetAttachmentsChSet () { return this.iAttachmentsChSet; }

	/**Add an address for the reply to: field.
	 * @param rep The reply to address to add.**/
	//----------------------------------------------------------------------------
	public void AddReplyTo (Object rep) { if (rep!=null) {this.iReplyTo.addElement(rep);} }
	/**Get the personalized from: field.
	 * @return The from: field.**/
	String getPersonal() { return this.iPersonal; };
	/**Set the personalized from: field. ("My name &lt;myname@mail.example&gt;").
	 * @param pers The personalized string for from: field.**/
	//----------------------------------------------------------------------------
	public void setPersonal(String pers) { this.iPersonal = pers; }
	/**Get the sender address
	 * @return The sender address**/
	Object GetFrom() { return this.iFrom; };
	/**Set the sender address ("myname@mail.example" for example, but "My name &lt;myname@mail.example&gt;" is allowed too.
	 * @param add The sender address**/
	//----------------------------------------------------------------------------
	public void SetFrom (Object add) { this.iFrom = add; }

	/**Get the subject of the message.
	 * @return The topic**/
	public String GetSubject() { return this.iSubject; };
	/**Set the subject of the message.
	 * @param sub Message's subject. No translation to specific character set is performed on it.**/
	//----------------------------------------------------------------------------
	public void SetSubject (String sub) {this.iSubject = sub;}
	/**Get the charset used for message's subject.
	 * @return The character set**/
	//----------------------------------------------------------------------------
	public String GetSubjectChSet () {return this.iSubjectChSet;}
	/**Set the character set used for message's subject.
	 * @param chSet Character set to be used for subject string.
	 * @see #SetSubject(String)**/
	//----------------------------------------------------------------------------
	public void SetSubjectChSet (String chSet) {this.iSubjectChSet = chSet;}

	/**Get the body as a String**/
	public String GetBody() { return this.iBody.toString(); };

	/**Set the body.<p>
	 * You can also change the content-type of the body (default is text/plain) by using
	 * SetBodyContent or by using directive in body string (see SetBody)
	 * @see #SetBody(String, boolean)**/
	//----------------------------------------------------------------------------
	public void SetBody (String bod) {this.SetBodyContent(bod, M_TMsg.sTypText);}


	/**
	 * This returns the body object as set, while GetBody() returns its toString().
	 */
	public Object GetBody_() { return this.iBody; };
	public String GetBodyType() { return this.iBodyType; };

	/**Set the body and content type.<p>
	 * The most common body type are text/plain and text/html. Of course, body type can be everything else.<br>
	 * <code>SetBodyContent(body, M_TMsg.sTypHTML)</code> is a fast shortcut to set an HTML
	 * content.
	 * @param body The body content.
	 * @param bodyMIMEType A valid MIME type, like text/plain or text/html.**/
	//----------------------------------------------------------------------------
	public void SetBodyContent (Object body, String bodyMIMEType) {
		// No check is made on the type string. SetBody(String, boolean) passes the ContentType
		// directive value here as it is.
		this.iBody = body; this.iBodyType = bodyMIMEType;
	}

	/**Get the To: header field as one string.
	 * @return The To: list. Each address separated by ';'**/
	//----------------------------------------------------------------------------
	public String Tos2String () { return M_TMsg.Addresses2String(this.iTos); }
	/**Get the Cc: header field as one string.
	 * @return The Cc: list. Each address separated by ';'**/
	//----------------------------------------------------------------------------
	public String Ccs2String () { return M_TMsg.Addresses2String(this.iCcs); }
	/**Get the Bcc: header field as one string.
	 * @return The Bcc: list. Each address separated by ';'**/
	//----------------------------------------------------------------------------
	public String Bccs2String () { return M_TMsg.Addresses2String(this.iBccs); }

	/**Set the To: header field. Each address must be separated by ';'
	* @param add The To: field.**/
	//----------------------------------------------------------------------------
	public void SetTos (String add) { M_TMsg.String2Addresses(add, this.iTos); }
	/**Set the Cc: header field. Each address must be separated by ';'
	* @param add The Cc: field.**/
	//----------------------------------------------------------------------------
	public void SetCcs (String add) { M_TMsg.String2Addresses(add, this.iCcs); }
	/**Set the Bcc: header field. Each address must be separated by ';'
	* @param add The Bcc: field.**/
	//----------------------------------------------------------------------------
	public void SetBccs (String add) { M_TMsg.String2Addresses(add, this.iBccs); }

	/**Convert a Vector of addresses to a ';' separated String
	 * @param v The Vector of addresses
	 * @return the String.**/
	//----------------------------------------------------------------------------
	private static String Addresses2String (Vector v) {
		StringBuffer tmp = new StringBuffer(100); int k;
		for (k = 0; k < v.size(); k++) {
			if (k>0) {tmp.append(";");}
			// Every element must be a String. The To, Cc and Bcc lists are only filled by
			// String2Addresses, which adds Strings.
			tmp.append((String) v.elementAt(k));
		}
		return tmp.toString();
	}
	/**Fill a Vector of addresses with a String separated by ';' of addresses
	 * @param str The String.
	 * @param v The Vector of addresses**/
	//----------------------------------------------------------------------------
	private static void String2Addresses (String str, Vector v) {
		// The list is always cleared first, so each Set call replaces the previous addresses.
		v.removeAllElements();
		if (str == null) {return;}
		// Empty tokens are skipped and spaces are not trimmed. "a;;b" gives [a, b], and "a; b"
		// gives ["a", " b"]. A null string only clears the list.
		StringTokenizer st = new StringTokenizer(str, ";", false);
		while (st.hasMoreTokens()) {v.addElement(st.nextToken());	}

	}

	// ---------------------------------------------------------------------------
	public final void BG_Pack (BG_IOutputStream stream) throws IOException {
		// Fields are written in this order, and BG_UnPack reads them in the same order.
		// iAttachmentsChSet is not written and keeps its current value on BG_UnPack.
		stream.WriteObject(this.iPersonal);
		stream.WriteObject(this.iFrom);
		stream.WriteObject(this.iReplyTo);
		stream.WriteObject(this.iTos);
		stream.WriteObject(this.iCcs);
		stream.WriteObject(this.iBccs);
		stream.WriteObject(this.iSubject);
		stream.WriteObject(this.iSubjectChSet);
		// The body is written as its toString(), so after BG_UnPack it is always a String,
		// whatever object was set.
		stream.WriteObject(iBody.toString());
		stream.WriteObject(this.iBodyType);
		// only BG_TURL, M_TBytesDataSource and String array attachments are written; String arrays as Vectors
		Vector tmp = new Vector(this.iAttachments.size());
		for (Enumeration enumeration = this.iAttachments.elements(); enumeration.hasMoreElements(); ) {
			Object obj = enumeration.nextElement();
			boolean ok = false;
			if (obj instanceof BG_TURL) { ok = true;
			} else if (obj instanceof M_TBytesDataSource) {  ok = true;
			} else if (obj instanceof String[]) {
				ok = true;
				String str[] = (String[]) obj;
				Vector vec = new Vector(2);
				vec.addElement(str[0]); vec.addElement(str[1]);
				obj = vec;
			}
			if (ok) {tmp.addElement(obj);}
		}
		stream.WriteObject(tmp);
	}
	// ---------------------------------------------------------------------------
	public final void BG_UnPack (BG_IInputStream stream) throws IOException {
		this.iPersonal = (String) stream.ReadObject();
		Object tmp = stream.ReadObject();
		this.iFrom = tmp;
		this.iReplyTo = (Vector) stream.ReadObject();
		this.iTos = (Vector) stream.ReadObject();
		this.iCcs = (Vector) stream.ReadObject();
		this.iBccs = (Vector) stream.ReadObject();
		this.iSubject = (String) stream.ReadObject();
		this.iSubjectChSet = (String) stream.ReadObject();
		this.iBody = stream.ReadObject();
		this.iBodyType = (String) stream.ReadObject();
		// Vectors of two Strings are turned back into String array attachments
		tmp = stream.ReadObject(); Vector vec;
		this.iAttachments = new Vector(((Vector) tmp).size());
		for (Enumeration enumeration = ((Vector) tmp).elements(); enumeration.hasMoreElements(); ) {
			Object obj = enumeration.nextElement(); boolean ok = false;
			if (obj instanceof BG_TURL) { ok = true;
			} else if (obj instanceof M_TBytesDataSource) {  ok = true;
			} else if (obj instanceof String[]) {
				ok = true;
			} else if (obj instanceof Vector) {
				// A two-element Vector becomes a String pair again. If either element is not a
				// String, the cast fails and the entry is dropped. Vectors of any other size are
				// kept as Vectors.
				if (((Vector) obj).size() == 2) {
					try {
						vec = (Vector) obj;
						String[] vv = new String[2];
						vv[0] = (String) vec.elementAt(0);
						vv[1] = (String) vec.elementAt(1);
						obj = vv;
						ok = true;
					} catch (Throwable t) {ok = false;}
				} else { ok = true;}
			}
			if (ok) {this.iAttachments.addElement(obj);}
		}
	}
	// ---------------------------------------------------------------------------
	public void BG_WriteTo(PrintWriter pw) throws IOException {
		BG_THumanReadableOutputStream tmp = new BG_THumanReadableOutputStream(pw);
		String str = tmp.IndentString();
		tmp.WriteRawln("");
		tmp.WriteRaw(str); tmp.WriteRaw("[ Personal ] = "); tmp.WriteObject(this.iPersonal);
		tmp.WriteRaw(str); tmp.WriteRaw("[ From ] = "); tmp.WriteObject(this.iFrom);
		tmp.WriteRaw(str); tmp.WriteRaw("[ ReplyTo ] = "); tmp.WriteObject(this.iReplyTo);
		tmp.WriteRaw(str); tmp.WriteRaw("[ Tos ] = "); tmp.WriteObject(this.iTos);
		tmp.WriteRaw(str); tmp.WriteRaw("[ Ccs ] = "); tmp.WriteObject(this.iCcs);
		tmp.WriteRaw(str); tmp.WriteRaw("[ Bccs ] = "); tmp.WriteObject(this.iBccs);
		tmp.WriteRaw(str); tmp.WriteRaw("[ Subject ] = "); tmp.WriteObject(this.iSubject);
		tmp.WriteRaw(str); tmp.WriteRaw("[ SubjectChSet ] = "); tmp.WriteObject(this.iSubjectChSet);
		tmp.WriteRaw(str); tmp.WriteRaw("[ Body ] = "); tmp.WriteObject(iBody.toString());
		tmp.WriteRaw(str); tmp.WriteRaw("[ BodyType ] = "); tmp.WriteObject(this.iBodyType);
		// This applies the same attachment filtering and String pair conversion as BG_Pack, so
		// File attachments are not shown.
		Vector tmp2 = new Vector(this.iAttachments.size());
		for (Enumeration enumeration = this.iAttachments.elements(); enumeration.hasMoreElements(); ) {
			Object obj = enumeration.nextElement(); boolean ok = false;
			if (obj instanceof BG_TURL) { ok = true;
			} else if (obj instanceof M_TBytesDataSource) {  ok = true;
			} else if (obj instanceof String[]) {
				ok = true;
				String str2[] = (String[]) obj;
				Vector vec = new Vector(2);
				vec.addElement(str2[0]); vec.addElement(str2[1]);
				obj = vec;
			}
			if (ok) {tmp2.addElement(obj);}
		}
		tmp.WriteRaw(str); tmp.WriteRaw("[ Attachments ] = "); tmp.WriteObject(tmp2);
	}
	// ---------------------------------------------------------------------------
	public void BG_ReadFrom(StreamTokenizer stok) throws IOException, BG_EHRSyntaxError {
		// This always throws. A message can be written in readable form but not read back.
		throw new UnsupportedOperationException("Parsing a M_TMsg is not supported.");
	}

	//----------------------------------------------------------------------------
	private String getLineSep() {
		// The separator is looked up once and cached for all instances. If the property is missing
		// or cannot be read, "\n" is used.
		if (sLineSep == null){
			try {sLineSep = System.getProperty("line.separator");} catch(Throwable t){
			} finally { if (sLineSep == null) {sLineSep = "\n";}
			}
		}
		return sLineSep;
	}

	/**Set the body.<p>
	 * If checkBodyForSetDirectives is true, lines starting with "#set" are removed from the body and read as
	 * <code>#set ($Key="value")</code> directives. Supported keys are ContentType, SubjectCharSet and AttachmentsCharSet.
	 * @param body To be set.
	 * @param checkBodyForSetDirectives Whether the body is searched for #set directives.
	 * @throws Exception If a directive has a syntax error or an unsupported key.**/
	//----------------------------------------------------------------------------
	public void SetBody (String body, boolean checkBodyForSetDirectives) throws Exception {
		String contentType = sTypText;
		// indexOf finds "#set" anywhere, but only lines starting with "#set" count as directives.
		// Any hit still rebuilds the body line by line, ending every line, including the last,
		// with getLineSep().
		int startIdx = checkBodyForSetDirectives ? body.indexOf("#set") : -1;
		if (startIdx < 0) {
			// Without directive checking, the body is stored unchanged as text/plain.
			SetBodyContent(body, contentType);
		} else {
			// This holds the original body, so the finally block has a value to set if parsing
			// stops early.
			String newBody = body; //default
			try {
				BufferedReader bufRd = new BufferedReader(new StringReader(body));
				StringBuilder sb = new StringBuilder(body.length() + 1);
				String line;
				Pattern pat, pat2;
				Matcher mat, mat2;
				// Group 1 is everything between "($" and the first '='. For "#set
				// ($ContentType="text/html")" it gives "ContentType". With "($ContentType ="..."
				// it gives "ContentType " and the key is rejected.
				pat = Pattern.compile(".*\\(\\$([^=]*)=.*");
				pat2 = null;
				mat = mat2 = null;
				while ((line = bufRd.readLine()) != null) {
					if (!line.startsWith("#set")) {
						sb.append(line); sb.append(getLineSep());
					} else {
						String key = null, value = null;
						// One matcher per pattern is created on the first directive and reset for
						// each later line.
						if (mat == null) {
							mat = pat.matcher(line);
						} else {
							mat.reset(line);
						}
						if (! mat.matches()) {
							throw new Exception("Syntax error(1) in " + line);
						}
						key = mat.group(1);
						if (pat2 == null) {
							// Both .* are greedy, so the value runs from the last '="' to the last
							// '"' after it. For "#set ($ContentType="text/html")" it gives
							// text/html.
							pat2 = Pattern.compile(".*=\"(.*)\".*");
						}
						if (mat2 == null) {
							mat2 = pat2.matcher(line);
						} else {
							mat2.reset(line);
						}
						if (! mat2.matches()) {
							throw new Exception("Syntax error(2) in " + line);
						}
						value = mat2.group(1);
						// Keys are compared ignoring case. A key repeated later overrides the
						// earlier value.
						if ("ContentType".equalsIgnoreCase(key)) {
							contentType = value;
						} else if ("SubjectCharSet".equalsIgnoreCase(key)) {
							SetSubjectChSet(value);
						} else if ("AttachmentsCharSet".equalsIgnoreCase(key)) {
							SetAttachmentsChSet(value);
						} else {
							throw new Exception("Unsupported key " + key);
						}
					}
				}
				// If a directive throws, this line is skipped and the body is set to the unchanged
				// input, still holding its #set lines. contentType and the charsets keep any
				// values set by earlier directives.
				newBody = sb.toString();
			} finally {
				// the body is set even if a directive was invalid
				SetBodyContent(newBody, contentType);
			}
		}
	}
}
