/*
 * Sends mail through JavaMail over SMTP or SMTPS, configured either from constructor arguments or
 * from a BG_TTree of settings. A Session is built lazily from host, port, sender and extra
 * properties, then cached until the credentials change. SendMail opens a Transport for each
 * message and builds a MimeMessage whose multipart body holds the text plus attachments of several
 * accepted kinds. It sends the message and turns JavaMail failures into M_E exceptions. Connection
 * and delivery events reach the inner listener ML1, which prints them according to the debug level
 * checked by OnLevel.
 */
package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MailEvent;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class M_TMailSenderSMTP
implements M_IMailSender
{
	/**
	 * Set on every file and URL attachment part so their content is sent as base64.
	 */
	private		static	final	String	sTrEncodingKey	=	"Content-Transfer-Encoding";
	private		static	final	String	sTrEncodingVal	=	"base64";

	private static	final	Integer		sDefaultPort	=	new Integer(25);
	/**
	 * Read once when the class loads. When true, convertPartFileName leaves attachment names
	 * unencoded.
	 */
	private static	boolean	sAutoEncoding	=	false;

	private	String		iHost;
	private	String		iProtocol;
	private Integer		iPort;
	private String		iMailFrom;
	private String		iMailUser;

	private String		iAuthUser;
	private String		iAuthPw;

	/**
	 * Cached session; null means GetSession builds a new one on its next call. Properties set
	 * later through setProperties only reach a session built after that.
	 */
	private	Session		iSession;
	private Properties	iProperties;

	/**
	 * Threshold interpreted by OnLevel; 0 unless SetDebug changes it.
	 */
	private int			iDebugLevel;

	/**
	 * A single listener is shared by all sends; SendMail attaches it to each transport and
	 * detaches it again in its finally block.
	 */
	private	ML1		iML1;
	/**
	 * Set only by the tree constructor; controls whether SendMail adds a Sender header.
	 */
	private boolean 	iAddSender = false;
	
	static {
		sAutoEncoding = "true".equals(System.getProperty("mail.mime.encodefilename") );
	}
	private M_TMailSenderSMTP()
	{
	}

	/**
	if port==null, set port to default port 25
	**/
	public M_TMailSenderSMTP( String aHost, Integer aPort, String aMailFrom, String aMailUser )
	{
		// Delegates with the plain "smtp" protocol.
		this( aHost, "smtp", aPort, aMailFrom, aMailUser);
	}
	public M_TMailSenderSMTP(String aHost, String aProtocol, Integer aPort, String aMailFrom, String aMailUser) {
		iHost		=	aHost;
		iProtocol	=	aProtocol;
		iPort		=	aPort;
		if	(	iPort	==	null	)
			iPort	=	sDefaultPort;
		iMailFrom	=	aMailFrom;
		iMailUser	=	aMailUser;

		iDebugLevel	=	0;

		iML1		=	new ML1();
	}

	public synchronized void setProperties(Properties aProperties) {
		iProperties = aProperties;
	}

	@Override
	public synchronized void SetAuthentication(String aUser, String aPw)
	{
		// Decides whether the cached session must be dropped. Example: stored ("a","x") and new
		// ("a","y") counts as a change; stored null and new null does not.
		boolean paramsChanged = false;

		if (iAuthUser == null)
			paramsChanged = (aUser != null);
		else
		{
			paramsChanged = ! iAuthUser.equals(aUser);
			if (! paramsChanged)
				paramsChanged = ! iAuthPw.equals(aPw);
		}

		iAuthUser	=	aUser;
		iAuthPw		=	aPw;

		// Dropping the session makes GetSession build one with the new authenticator and auth
		// property.
		if (paramsChanged)
			iSession	=	null;
	}

	/**
	 * Reads the settings from named children of the tree; a missing Port falls back to 25.
	 */
	public M_TMailSenderSMTP(BG_TTree aData) {

		int opt	=	47;
		iHost		=	(String) aData.GetDataOfChild( "Host", opt);

        BG_TUInt16 port =   (BG_TUInt16) aData.GetDataOfChild( "Port", opt);
        if (port != null)
            iPort = new Integer(port.intValue());
        else
            iPort = sDefaultPort;
		iMailFrom	=	(String) aData.GetDataOfChild( "SystemAddress", opt);
		iMailUser	=	(String) aData.GetDataOfChild( "SystemUser", opt);

		Object o = aData.GetDataOfChild( "AddSender", opt);
        // Boolean.TRUE.equals makes a missing or non-Boolean value count as false; the same holds
        // for Secure and AuthEnabled below.
        this.iAddSender = Boolean.TRUE.equals(o);
        
		o = aData.GetDataOfChild( "Secure", opt);
        // Secure selects "smtps", which also changes the property keys GetSession writes.
        this.iProtocol = Boolean.TRUE.equals(o) ? "smtps" : "smtp";
        
		o = aData.GetDataOfChild( "AuthEnabled", opt);
        if (Boolean.TRUE.equals(o)) {
            SetAuthentication( (String) aData.GetDataOfChild( "AuthUser", opt),
			    			   (String) aData.GetDataOfChild( "AuthPw", opt) );
		}
        // Entries of the optional Properties subtree are later merged over the generated session
        // properties.
        BG_TTree properties = aData.GetChild("Properties");
        if (properties != null) 
            iProperties = Tree2Props(properties);
		
	}

	public	String		GetHost()
	{
		return iHost;
	}

	public	Integer		GetPort()
	{
		return iPort;
	}

	public	String		GetUser()
	{
		// Returns the configured sender address, not iMailUser.
		return iMailFrom;
	}

	@Override
	public void SetDebug( int aLevel)
	{
		iDebugLevel	=	aLevel;
	}

	private synchronized Session GetSession()
	{
		// Without a host no session is built and null is returned, which SendMail reports as an
		// M_EException.
		if  ( iSession == null && iHost != null )
		{
			Properties props	=	new Properties();
			props.put("mail.host", iHost);
			// Key depends on the protocol; with defaults it becomes "mail.smtp.port" = "25".
			props.put("mail." +iProtocol+ ".port", iPort.toString() );
			if  (		iMailFrom != null
					&&	iMailFrom.length() > 0
				)
				props.put("mail.from", iMailFrom);
			if  (		iMailUser != null
					&&	iMailUser.length() > 0
				)
				props.put("mail.user", iMailUser);
			
			String aStartTlsProperty = "mail.smtp.starttls.enable";
			// For a protocol ending in "s" STARTTLS is switched on, unless the JVM already defines
			// that system property. The key always uses the "smtp" prefix.
			if ( System.getProperty(aStartTlsProperty) == null && iProtocol.endsWith("s")) {
			    System.out.println("M_TMailSenderSMTP: setting property "+aStartTlsProperty+" to true");
			    props.put(aStartTlsProperty, "true"); 
			}

			if	(	iAuthUser	!=	null	)
			{
				props.put("mail."+iProtocol+".auth", "true");
				// Merged after the generated values, so configured properties override them,
				// including the auth flag.
				if (iProperties != null)
					props.putAll(iProperties);
				// The authenticator copies the current debug level; a later SetDebug does not
				// reach it until the session is rebuilt.
				iSession = Session.getInstance(props, new TSimpleAuthenticator(iDebugLevel, iAuthUser, iAuthPw) );
			}
			else
			{
				if (iProperties != null)
					props.putAll(iProperties);
				iSession = Session.getInstance(props);
			}
		}

		return iSession;
	}

	@Override
	public	void SendMail( M_TMsg aMsg)
	throws M_EException
	{
		Transport t	=	null;
		try
		{
			Session session	=	GetSession();
			if ( session	==	null	)
			throw new M_EException("Problem obtaining mail-session to mailserver on " +iHost);

			// A fresh transport is opened for each call; connecting before building the message
			// means connection and authentication errors surface first.
			t	=	session.getTransport( iProtocol);
			t.addConnectionListener( iML1);
			t.addTransportListener( iML1);
			t.connect();

			MimeMessage	mess	=	new	MimeMessage( session);
			InternetAddress defaultSender = null;
            if (iMailFrom != null && ! iMailFrom.isEmpty()) {
                // iMailUser becomes the display name of the default sender, encoded as UTF-8.
                defaultSender = new InternetAddress(iMailFrom, iMailUser, "UTF-8");
            }
			String from = (String)aMsg.GetFrom();
			if (from != null && ! from.isEmpty()) {
			    InternetAddress uploader = new InternetAddress(from);
	            mess.setFrom(uploader);
	            // A Sender header is added only when AddSender is on, a default sender exists and
	            // it differs from the message's own From address.
	            if (defaultSender != null && this.iAddSender && ! uploader.equals(defaultSender) ) {
	                mess.setSender(defaultSender);
	            }
			} else {
			    mess.setFrom(defaultSender);
			}
			mess.setReplyTo( MakeAddr( aMsg.GetReplyTos()));
			InternetAddress	tos[]	=	MakeAddr( aMsg.GetTos());
			// MakeAddr returns null for an empty list, so recipient headers are only set when
			// there are addresses.
			if	(	tos != null	)
				mess.setRecipients( Message.RecipientType.TO, tos);
			InternetAddress	ccs[]	=	MakeAddr( aMsg.GetCcs());
			if	(	ccs != null	)
				mess.setRecipients( Message.RecipientType.CC, ccs);
			InternetAddress	bccs[]	=	MakeAddr( aMsg.GetBccs());
			if	(	bccs != null	)
                mess.setRecipients( Message.RecipientType.BCC, bccs);

			final String subjectCharset = aMsg.GetSubjectChSet();
			// Without a subject charset JavaMail picks the encoding itself.
			if (subjectCharset == null) {
			    mess.setSubject( aMsg.GetSubject() );
			} else {
			    mess.setSubject( aMsg.GetSubject(), subjectCharset );
			}
			mess.setSentDate( new Date() );

			// The text body is always the first part; attachments follow in list order.
			final MimeBodyPart body = new MimeBodyPart();
			body.setContent( aMsg.GetBody_(), aMsg.GetBodyType() );
			
			final Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(body);
			Vector atachments = aMsg.GetAttachments();
			// add attachment
			for(int i=0; i<atachments.size(); i++) {
			    final Object attachment = atachments.elementAt(i);
			    // Each attachment has its own try, so one that fails is printed and skipped while
			    // the mail is still sent with the others.
			    try {
						if	(	attachment	instanceof File	)
						{
								File				file	=	(File)		attachment;
								// Missing files and directories are skipped without output.
								if (		file.exists() 
										&&	!	file.isDirectory()
									)
								{
										MimeBodyPart	part	=	(MimeBodyPart)	new MimeBodyPart();
										DataSource ds = new FileDataSource(file);
										part.setDataHandler( new DataHandler(ds) );
	                                    final String attachmentName = convertPartFileName(aMsg, file.getName());
	                                    part.setFileName( attachmentName );
										part.setHeader( sTrEncodingKey, sTrEncodingVal);
	
                                    multipart.addBodyPart(part);
								}
						}
						else if ( attachment instanceof String[]) {
						    // Element 0 is the part's file name and element 1 its text content.
						    String[] txt = (String[]) attachment;
						    MimeBodyPart part = new MimeBodyPart();
                            final String attachmentName = convertPartFileName(aMsg, txt[0]);
                            part.setFileName(attachmentName);
						    part.setText(txt[1]);
                            multipart.addBodyPart(part);
						}
						else if (attachment instanceof M_TBytesDataSource) {
						    final M_TBytesDataSource ds = (M_TBytesDataSource) attachment;
						    // The data source builds its complete part itself.
						    multipart.addBodyPart(ds.CreateMimeBodyPart());
						}
						else if (attachment instanceof BG_TURL) {
						    final BG_TURL url = (BG_TURL) attachment;
						    // Uses the URL's local file; unlike a plain File, a missing one is
						    // logged.
						    File file = new File(url.LocalName());
                            if (file.exists() && ! file.isDirectory()) {
                                
                                final MimeBodyPart part	=	(MimeBodyPart)	new MimeBodyPart();
                                final DataSource ds = new FileDataSource(file);
                                part.setDataHandler( new DataHandler(ds) );
                                final String attachmentName = convertPartFileName(aMsg, file.getName());
                                part.setFileName( attachmentName );
                                part.setHeader( sTrEncodingKey, sTrEncodingVal);
                                
                                multipart.addBodyPart(part);

                            } else {
                                System.out.println("M_TMailSenderSMTP.SendMail: problem adding attachment "+url+" "+file);
                            }
						}
						else if ( attachment instanceof MimeBodyPart) {
						    // Ready-made parts are added as given; objects of any other type are
						    // ignored.
						    multipart.addBodyPart((MimeBodyPart) attachment);
						}
			    } catch (Throwable t2) {
			        t2.printStackTrace();
			    }
			}

			mess.setContent(multipart);
			Thread.yield();
			// Updates the message headers from the content before sending.
			mess.saveChanges();
			Thread.yield();

			// Sends to every TO, CC and BCC address together.
			t.sendMessage( mess, mess.getAllRecipients() );

		}
		catch	(MessagingException e)
		{	
            // Authentication and send failures get their own exception types; send failures carry
            // the invalid, sent and unsent addresses as strings.
            if (e instanceof AuthenticationFailedException) {
                final AuthenticationFailedException e2 = (AuthenticationFailedException) e;
                throw new M_EAuthenticationFailedException(e.getMessage(),e);
            }
            if (e instanceof SendFailedException) {
                final SendFailedException e2 = (SendFailedException) e;
                throw new M_ESendFailedException(e.getMessage(), 
                        convertAddresses(e2.getInvalidAddresses()), 
                        convertAddresses(e2.getValidSentAddresses()), 
                        convertAddresses(e2.getValidUnsentAddresses()), e);
            }
			// Any other messaging error, including an invalid address from MakeAddr, keeps its
			// message.
			throw new M_EException(e.getMessage(), e);
		}
		catch	(Exception e)
		{
			throw new M_EException("Failed to send mail", e);
		}
		finally
		{
			// The shared listener is detached before closing; errors while closing are ignored so
			// they cannot replace an exception from the try block.
			if  ( t != null)
			{
				t.removeConnectionListener( iML1);
				t.removeTransportListener( iML1);
				try
				{
					t.close();
				}
				catch	(Throwable e) {}
			}
		}
	}
	
	/**
     * Encodes the attachment file name with the message's attachments charset,
     * unless system property <code>mail.mime.encodefilename</code> is set to true.
     * @param msg
     * @param fname
     * @return
     * @throws UnsupportedEncodingException
     */
	private String convertPartFileName(M_TMsg msg, final String fname) throws UnsupportedEncodingException {
	    // Example: with charset "UTF-8" a name is returned as a base64 "B" encoded word; without a
	    // charset, or with automatic encoding on, the name is returned as is.
	    final String attachmentsChSetParam = msg.GetAttachmentsChSet();
        if (attachmentsChSetParam != null && ! sAutoEncoding) {
            return MimeUtility.encodeText(fname, attachmentsChSetParam, "B");
        }
        return fname;
    }
    private String[] convertAddresses(Address[] addressesParm) {
        // Null stays null, so the exception can tell "no addresses" apart from an empty list.
        if (addressesParm == null) return null;
        ArrayList addrs = new ArrayList(addressesParm.length);
        for (Address address : addressesParm) {
			addrs.add(address.toString());
		}
        return (String[]) addrs.toArray(new String[0]);
    }
	
	private	static	InternetAddress[] MakeAddr( Vector aVector)
	throws AddressException
	{
		InternetAddress[] result;
		// An empty or null vector gives null instead of an empty array, which SendMail uses to
		// skip the header.
		if	(		aVector == null
				||	aVector.size() <= 0
			)
			result	=	null;
		else
		{
			result = new InternetAddress[ aVector.size()];
			// Each element must be a String; a malformed one throws AddressException, which
			// SendMail wraps.
			synchronized	(aVector)
			{
				for ( int i = 0; i < aVector.size(); i++ )
				  result[i] = new InternetAddress( (String) aVector.elementAt( i ) );
			}
		}
		return result;
	}
	
	private	static	Properties Tree2Props( BG_TTree aTree)
	{
	    // Each child name becomes a key, and the toString of its data becomes the value.
	    Properties result = new Properties();
	    String[] children = aTree.GetChildrenList();
	    for (int i = 0; i < children.length; i++)
            result.put(children[i], aTree.GetDataOfChild(children[i], 47).toString() );
        return result;
	}

	private final boolean OnLevel( int aLevel )
	{
		// A non-negative level prints messages whose level is at most iDebugLevel: with 2, levels
		// 0 to 2 print. A negative level prints levels of at least its magnitude: with -2, levels
		// 2 and up print but level 0 does not.
		return (  iDebugLevel < 0 && aLevel + iDebugLevel >= 0 )
				||
				( iDebugLevel >= 0 && iDebugLevel >= aLevel );
	}


	/**
	 * Prints the prefix followed by the non-null parts on a single line.
	 */
	private final void DBGType( int aLevel, String aPreFix, String aType, String aMiddleFix )
	{
		if ( OnLevel( aLevel) )
		{
			System.out.print( aPreFix);
			if (aType			!= null)
				System.out.print( aType);
			if (aMiddleFix	!= null)
				System.out.print( aMiddleFix);

			System.out.println();
		}
	}


	/**
	 * Supplies the fixed user and password to JavaMail whenever the server asks for
	 * authentication.
	 */
	private static	class	TSimpleAuthenticator
	extends	Authenticator
	{
		private String iUsr;
		private String iPw;
		private int iDebugLevel;

		TSimpleAuthenticator( int aLevel, String aUsr, String aPw)
		{
			iDebugLevel	=	aLevel;
			iUsr	=	aUsr;
			iPw			=	aPw;
		}


		/**
		 * Logs the request details at level 0, which prints under the default debug level, then
		 * returns the stored credentials.
		 */
		protected	PasswordAuthentication getPasswordAuthentication()
		{
			DBGType( 0, "getPasswordAuthentication:", null, null);
			DBGType( 0, "DefaultUserName   :", getDefaultUserName(), null);
			DBGType( 0, "RequestingPort    :", "" + getRequestingPort(), null);
			DBGType( 0, "RequestingPrompt  :", getRequestingPrompt(), null);
			DBGType( 0, "RequestingProtocol:", getRequestingProtocol(), null);
			DBGType( 0, "RequestingSite    :", "" + getRequestingSite(), null);
			return new PasswordAuthentication( iUsr, iPw);
		}

		/**
		 * Same rule as the outer OnLevel, applied to the level captured at construction.
		 */
		private final boolean OnLevel( int aLevel )
		{
			return (  iDebugLevel < 0 && aLevel + iDebugLevel >= 0 )
					||
					( iDebugLevel >= 0 && iDebugLevel >= aLevel );
		}


		private final void DBGType( int aLevel, String aPreFix, String aType, String aMiddleFix )
		{
			if ( OnLevel( aLevel) )
			{
				System.out.print( aPreFix);
				if (aType			!= null)
					System.out.print( aType);
				if (aMiddleFix	!= null)
					System.out.print( aMiddleFix);

				System.out.println();
			}
		}
	}


	/**
	 * Inner class, so its DBGType calls use the sender's current iDebugLevel.
	 */
	class ML1	implements ConnectionListener, TransportListener
	{
		private	void tip( int aLevel, MailEvent aEvent )
		{
			// Prints the listener's class with the event class, then the event's source.
			DBGType( aLevel, ((Object) this).getClass().getName(), ":", aEvent.getClass().getName() );
			DBGType( aLevel, "Source :", ":", aEvent.getSource().toString() );
		}

		private	void tip2( int aLevel, ConnectionEvent aEvent )
		{
			DBGType( aLevel, "-------------------", null, null);

		String	s			=	"?";
		// Unknown event types are printed as "?".
		switch	(	aEvent.getType() )
		{
		case	ConnectionEvent.OPENED:
			s	=	"opened";
			break;
		case	ConnectionEvent.DISCONNECTED:
			s	=	"disconnected";
			break;
		case	ConnectionEvent.CLOSED:
			s	=	"closed";
			break;
		}

		tip( aLevel, aEvent );
		DBGType( aLevel, "Type:", s, null);

		DBGType( aLevel, "-------------------", null, null);
		}

		private	void tip3( int aLevel, TransportEvent aEvent )
		{
			DBGType( aLevel, "-------------------", null, null);

		String	s			=	"?";

		tip( aLevel, aEvent );

		Message mess	=	aEvent.getMessage();
		// If the subject or TO recipients cannot be read, for example with no TO header, only this
		// line is skipped.
		try
		{
		String	subject		=	mess.getSubject();
		Address	a[]			=	mess.getRecipients( Message.RecipientType.TO);
		String	addrTo		=	a.length > 0 ? a[ 0].toString() : "?";
		DBGType( aLevel, "Mail with subject <", subject, "> sent to " +addrTo);
		}
		catch	(Exception e) {}

		switch	(	aEvent.getType() )
		{
		case	TransportEvent.MESSAGE_DELIVERED:
			s	=	"delivered";
			break;
		case	TransportEvent.MESSAGE_NOT_DELIVERED:
			s	=	"not delivered";
			break;
		case	TransportEvent.MESSAGE_PARTIALLY_DELIVERED:
			s	=	"partially delivered";
			break;
		}

		DBGType( aLevel, "Status:", s, null);

		// Checked once so the address lists are only fetched when they would be printed.
		if  (	OnLevel( aLevel)	)
		{
		Address a[];
		a	=	aEvent.getInvalidAddresses();
		tip5( aLevel, " Invalid addresses:", a);
		a	=	aEvent.getValidUnsentAddresses();
		tip5( aLevel, " Valid unsent addresses:", a);
		a	=	aEvent.getValidSentAddresses();
		tip5( aLevel, " Valid sent addresses:", a);

		DBGType( aLevel, "-------------------", null, null);
		}
		}


		private	void tip5( int aLevel, String aMsg, Address[] aAddresses )
		{
			if  (	aAddresses == null	)
				return;

			// The heading is printed only when there is at least one address.
			if  ( aAddresses.length > 0)
				DBGType( aLevel, aMsg, null, null);
			for ( int j = 0; j < aAddresses.length; j++ )
			{
				DBGType( aLevel, "   ", aAddresses[ j].toString(), null);
			}
		}


		public void opened( ConnectionEvent a)
		{
			// Connection events use level 2, so they stay silent at the default level 0.
			tip2( 2, a);
		}

		public void closed( ConnectionEvent a)
		{
			tip2( 2, a);
		}

		public void disconnected( ConnectionEvent a)
		{
			tip2( 2, a);
		}

		public void messageDelivered( TransportEvent a)
		{
			tip3( 2, a);
		}

		public void messageNotDelivered( TransportEvent a)
		{
			// Failed and partial deliveries use level 0, so they print under the default level.
			tip3( 0, a);
		}

		public void messagePartiallyDelivered( TransportEvent a)
		{
			tip3( 0, a);
		}
	}
}
