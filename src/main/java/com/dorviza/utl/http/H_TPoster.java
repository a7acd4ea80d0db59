package com.dorviza.utl.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * a class to post to an HttpURLConnection. Without chunked streaming
 * (-Dhttp.chunkedstreaming=0) a posted stream is first buffered to a
 * temporary file so that its content length is known.
 */
public class H_TPoster
    {/**
      * chunksize for the chunking
      */
    static private final Integer sChunkedTransferSize = new Integer(1024 * 128);
    /**
     * name of the content type header
     */
    private static final String sContentTypeHdr="Content-Type";
    /**
     * static final strings for various MIME types
     */
    public static final String sContentTypeJDF="application/vnd.cip4-jdf+xml; charset=UTF-8";
    /**
     * static final strings for various MIME types
     */
    public static final String sContentTypeJMF="application/vnd.cip4-jmf+xml; charset=UTF-8";
    /**
     * static final strings for various MIME types
     */
    public static final String sContentTypeGeneric="application/octet-stream";
    private static int sChunkedStreaming;
    private static int sHTTPv11;

    /**
     * helper routine allowing configuration of outbound http connections
     */
    abstract public static class TConnectionConfigurator
	{
	TConnectionConfigurator iNext = null;

	/**
	 * cofigure the HttpURLConnection prior to performing the connect of
	 * the stream.
	 * 
	 * @param u the connection
	 */
	public abstract void beforeConnecting(HttpURLConnection u);
	}

    private URL iDestination;
    private boolean iEchoResponse;
    private boolean iChunkedStreaming = false;
    private boolean iHTTPv11 = false;
    private String iAuthorizationHeader;
    private TConnectionConfigurator iConnectionConfigurator;

    /**
     * add a custom connection configurator in front of the chain - use with caution!
     * 
     * @param c the configurator to add, null is ignored
     */
    public void setConnectionConfigurator(TConnectionConfigurator c)
	{
	if (c != null)
	    {
	    c.iNext = iConnectionConfigurator; 
	    iConnectionConfigurator = c;
	    }
	}
    
    public void clearConnectionConfigurator()
	{
	iConnectionConfigurator = null; 
	}
    
    /**
     * when set, whitespace is stripped from the Content-Type header of a post.
     * 
     * @param b true if 1.1 is to be used, false otherwise
     */
    public void setHTTPv11(boolean b)
	{
	iHTTPv11 = b;
	}

    static
    {
	try
        {
		sChunkedStreaming=Integer.getInteger("http.chunkedstreaming", 1);
		sHTTPv11=Integer.getInteger("http.v11", 0); 
        }
        catch(Throwable x)
        {
            // ignore - use defaults
        }
    }

    /**
     * constructor, the response is not echoed
     * 
     * @param url the URL to post to
     */
    public H_TPoster(URL url)
    {
        this(url,false);
    }

    /**
     * 
     * @param destination the URL to post to
     * @param echoResponse true if the response must be echoed to sysout, false
     *        to ignore it
     */
    public H_TPoster(URL destination, boolean echoResponse)
    {
        iDestination=destination;
        iEchoResponse=echoResponse;

        iChunkedStreaming=sChunkedStreaming>=2; // 0 : never, 1: only on
        // request,
        // 2: by default
        iHTTPv11 = sHTTPv11>=1;
    }

    /**
     * optionally set the chunked streaming. Note: we are streaming to a
     * temporary file if we cannot do chunked streaming in order to avoid the
     * lengthy reading of the stream in memory. For large PDF files, this can
     * result in HeapSpace problems. if chunked streaming is allowed,
     * the temp file is avoided and the job gets
     * processed without the buffering to disk
     * 
     * @param b true if chunked streaming is desired
     * @return true if chunked streaming was accepted
     */
    public boolean setChunkedStreaming(boolean b)
    {
        boolean ok = true;
        if (b)
        { // may try only if requested with a high enough "potential" grade
            ok = sChunkedStreaming != 0;
        }
        else
        { // must avoid only if explicitly requested
            ok = sChunkedStreaming != 2;
        }
        if (ok)
        {
            iChunkedStreaming = b;
        }
        return ok;
    }

    /**
     * sets the http Authorization header, which may be used in the connection
     * 
     * @param s the string to set the header to, unparsed. Must be of the form
     *        authscheme credentials
     */
    public void setAuthorizationHeader(String s)
    {
        iAuthorizationHeader = s;
    }

    /**
     * opens the connection and sets the proxy, authorization and configurator headers
     * 
     * @return the preformatted connection
     * @throws IOException on io errors
     */
    public HttpURLConnection PrepareConnect() throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) iDestination.openConnection();
        conn.setUseCaches(false);
        conn.setDoInput(true);
        // now handle Proxy-Authorization

        String proxyUser = System.getProperty("http.proxyUser");
        if ((proxyUser != null) && (proxyUser.length() > 0))
        {
            String up = proxyUser;
            String proxyPass = System.getProperty("http.proxyPassword");
            if ((proxyPass != null) && (proxyPass.length() > 0))
            {
                up += ":" + proxyPass;
            }
            String enc = base64Encode(up);
            String proxyAuth = System.getProperty("http.proxyAuth", "Basic ");
            conn.setRequestProperty("Proxy-Authorization", proxyAuth + enc);
        }

        String regular = iAuthorizationHeader;
        if (regular != null)
        {
            conn.setRequestProperty("Authorization", regular);
        }
        
        TConnectionConfigurator cc = iConnectionConfigurator;
        while(cc != null)
	    {
	    cc.beforeConnecting(conn);
	    cc = cc.iNext;
	    }

        return conn;
    }

    /**
     * basic sending
     * 
     * @param postData data to be posted
     * @param contentType MIME content type
     * @return null or the error message
     * @throws IOException on io errors
     */
    public String Send(byte[] postData, String contentType) throws IOException
    {
        return Send(postData, postData.length, contentType);
    }

    /**
     * advanced sending, sending len bytes of postData
     * 
     * @param postData data to be posted
     * @param len number of bytes to be posted
     * @param contentType MIME content type
     * @return null or the error
     * @throws IOException on io errors
     */
    public String Send(byte[] postData, int len, String contentType) throws IOException
    {
        HttpURLConnection conn = GetConnForPost(false, contentType);
        conn.setRequestProperty("Content-Length", "" + len);
        conn.connect();
        return DoSend(conn, postData, len, null);
    }

    /**
     * sending an input stream
     * 
     * @param postIS input stream to be posted
     * @param contentType MIME content type
     * @return null or the error
     * @throws IOException on io errors
     */
    public String Send(InputStream postIS, String contentType) throws IOException
    {
        HttpURLConnection conn = GetConnForPost(sChunkedStreaming != 0, contentType);// must do
        // output
        return DoSend(conn, null, 0, postIS);
    }

    /**
     * post parameters and files as a multipart form to a webservice - blocking call may throw in case
     * the page is not reachable<br>
     * on successful return the service call will have been succesfully posted<br>
     * @param params a Hashtable of multipart/form params (0 to null)
     * @param Files the files to post, may be null
     * @return the HttpURLConnection posted succesfully
     * @throws Exception if the page is not reachable
     */
    public HttpURLConnection Send(Hashtable<String,String> params,ArrayList<File> Files) throws Exception
    {
        String boundry=MultiPartFormOutputStream.createBoundary();
        HttpURLConnection conn=GetConnForPost(true,MultiPartFormOutputStream.getContentType(boundry));
        MultiPartFormOutputStream out=new MultiPartFormOutputStream(conn.getOutputStream(),boundry);

        if (params!=null)
            {
            Enumeration<String> e=params.keys(); // write params
            while(e.hasMoreElements())
                {
                String key=e.nextElement();
                String value=params.get(key);
                out.writeField(key,value);
                }
            }
        if (Files!=null) // write files
            {
            Iterator<File> it=Files.iterator();
            while(it.hasNext())
                {
                File file=it.next();
                String filename=file.getName();
                FileInputStream fis=new FileInputStream(file);
                out.writeFile(filename,sContentTypeGeneric,filename,new BufferedInputStream(fis));
                fis.close();
                }
            }
        out.flush();
        out.close();
        return conn;
    }

    /**
     * partial convenience function
     * 
     * @param bWillWrite true to connect right away
     * @param contentType MIME content type
     * @return the preopened connection
     * @throws IOException on io errors
     */
    public HttpURLConnection GetConnForPost(boolean bWillWrite, String contentType) throws IOException
    {
        HttpURLConnection conn = PrepareConnect();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        if (contentType != null)
        {
           conn.addRequestProperty("Content-Type",(iHTTPv11) ? reformatHeader(contentType) : contentType);
        }
        if (iChunkedStreaming)
        {
            conn.setChunkedStreamingMode(sChunkedTransferSize);
        }
        if (bWillWrite)
        {
            conn.connect();
        }
        return conn;
    }
    
    private static String reformatHeader(String contentType)
    {
        String t = contentType.replace("\r", "");
        t = t.replace("\n", "");
        t = t.replace("\t", "");
        t = t.replace(" ", "");
        return t;
    }

    /**
     * partial convenience function
     * 
     * @param bWillRead true to connect right away
     * @return the preopened connection
     * @throws IOException on io errors
     */
    public HttpURLConnection GetConnForGet(boolean bWillRead) throws IOException
    {
        HttpURLConnection conn = PrepareConnect();
        conn.setRequestMethod("GET");
        if (bWillRead)
            conn.connect();
        return conn;
    }

    /**
     * sending and reading the response
     * 
     * @param conn the waiting open conn
     * @param postData all the data to be posted, may be null if stream is
     *        specified
     * @param len the length of the data in bytes that is meant (postData only)
     * @param postIS the poststream when not specified in postData
     * @return null or the error
     * @throws IOException on io errors
     */
    private String DoSend(HttpURLConnection conn, byte postData[], int len, InputStream postIS) throws IOException
    {
        String err = null;
        try
        {
            int wr = len;
            int response = SendData(conn,postData,wr,postIS);
            err = ReadResp(conn,response);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return err;
    }

    private String ReadResp(HttpURLConnection conn,int response) throws IOException
    {
        String err = null;
        if (response  == 200)
        {
            String s=null;
            try
            {
                byte[] b=ReadResponse(conn,iEchoResponse);
                if (b!=null)
                    s=new String(b);
            }
            catch(Throwable x)
            {
                x.printStackTrace();
            }
            if (s!=null)
                System.out.println(s);
        }
        else
        {
            err = "Http response:" + response;
            String msg = conn.getResponseMessage();
            if (msg != null)
            {
                err+= ":"+msg;
            }
        }
        return err;
    }

    /**
     * send the data to conn, flush the output stream & return the response code
     * @param conn the open connection
     * @param postData the data to post, or null to post postIS
     * @param wr: size to write
     * @param postIS the stream to post when postData is null
     * @return response code
     * @throws IOException on io errors
     */
    private int SendData(HttpURLConnection conn,byte[] postData,int wr,InputStream postIS)throws IOException
    {
        OutputStream os = null;
        if (postData != null)
        {
            os = conn.getOutputStream();
            os.write(postData,0,wr);
        }
        else
        {
            int left = 512;
            byte buf[]  = new byte[left];
            int read = 1; // init
            if (sChunkedStreaming==0)
            {
                // buffer the stream in a temporary file to learn its length
                File tmp = File.createTempFile("hposter_", ".post");
                FileOutputStream fos = new FileOutputStream(tmp);
                while(read >= 0)
                {
                    read = postIS.read(buf);

                    if (read > 0)
                        fos.write(buf, 0, read);
                }

                fos.flush();
                fos.close();
                fos = null;
                conn.setRequestProperty("Content-Length", "" + tmp.length());
                os = conn.getOutputStream(); // may block(!)
                H_TPoster.Pump(tmp, os);
                tmp.delete();
            }
            else
            {
                os = conn.getOutputStream(); // may block(!)
                while(read >= 0)
                {
                    read = postIS.read(buf);
                    if (read > 0)
                    {
                        os.write(buf, 0, read);
                    }
                }
            }

        }
        os.flush();
        return conn.getResponseCode();
    }

    /**
     * Read the complete streaming reply
     * 
     * @param conn the waiting open conn
     * @return the reply as a byte array
     * @throws IOException on io errors
     */
    public byte[] ReadResponse(HttpURLConnection conn) throws IOException
    {
        return ReadResponse(conn,true);
    }

    /**
     * Read the complete streaming reply
     * 
     * @param conn the waiting open conn
     * @param bEcho true if the reply is to be returned, otherwise it is skipped
     * @return the reply as a byte array, or null if bEcho is false
     * @throws IOException on io errors
     */
    private static byte[] ReadResponse(HttpURLConnection conn,boolean bEcho) throws IOException
    {
        byte[] b=null;
        InputStream is = conn.getInputStream();

        BufferedInputStream bis = new BufferedInputStream(is);

        ByteArrayOutputStream fos=null;

        if (bEcho)
            fos= new ByteArrayOutputStream(1024);

        for(;;)
        {
            int ii = bis.read();
            if (ii<0)
                break;
            if (fos!=null)
                fos.write(ii);
        }
        bis.close();
        is.close();

        if (fos!=null)
        {
            b=fos.toByteArray();
        }
        return b;
    } // ReadResponse

    /**
     * Read the complete streaming reply into a file
     * 
     * @param conn the waiting open conn
     * @param outfile the file to save the data in, not echoed if outfile is
     *        specified
     * @return if successful
     * @throws IOException on io errors
     */
    public boolean ReadResponse(HttpURLConnection conn,File outfile) throws IOException
    {
        boolean ret=true;
        InputStream is = conn.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);

        FileOutputStream fos= new FileOutputStream(outfile);
        BufferedOutputStream bos=new BufferedOutputStream(fos);

        for(;;)
        {
            int ii = bis.read();
            if (ii<0)
                break;

            bos.write(ii);
        }
        bis.close();
        is.close();
        bos.flush();
        fos.flush();
        bos.close();
        return ret;
    } // ReadResponse

    /**
     * static stream helper routine, copies a file into a stream.
     * errors are printed, not thrown
     * 
     * @param fi the file to copy
     * @param out the stream to copy to
     */
    public static void Pump(File fi,OutputStream out)
    {
        FileInputStream fin=null;
        try
        {
            fin=new FileInputStream(fi);
            Pump(new BufferedInputStream(fin),out);
        }
        catch(Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                if (fin!=null)
                    fin.close();
            }
            catch(Throwable x)
            {/*nop*/}
        }
    }
    /**
     * static stream helper routine.
     * 
     * @param in the stream to copy
     * @param out the stream to copy to
     * @throws Exception on io errors
     */
    private static void Pump(InputStream in,OutputStream out) throws Exception
    {
        byte[] buf=new byte[2048];
        int len=1;
        while(len>0)
        {
            len=in.read(buf);
            if (len>0)
                out.write(buf,0,len);
        }
    }
    /**
     * do base64 encoding<br>
     * @param valueToEncode what to base64 encode
     * @return base64 encoded value
     */
    private static String base64Encode(String valueToEncode)
        {
                byte[] encoded = Base64.getEncoder().encode(valueToEncode.getBytes(StandardCharsets.UTF_8));
                return new String(encoded, StandardCharsets.UTF_8);
        }
    private static void PrintUsage()
	{
	System.out.println("Usage: options");
	System.out.println("options:");
	System.out.println("  -p  httpadres");
	System.out.println("  -f  file          (Content-Type=application/octet-stream)");
	System.out.println("  -paramf file      (Content-Type=multipart/related)");
	System.out.println("  -param key value  (only valid in case of using -paramf)");
	System.out.println("  -http1.1    ");
	System.out.println("  -help       ");
	System.out.println("  ");
	System.out.println("Example:");
	System.out.println("interfacing to an AE-AccessPoint, specifying a jobcontext");
	System.out.println("-p http://master:4415/ws/AccessPoint -paramf c:\\temp\\myxml.xml -param jobname TestJob1 >answer.txt");

	System.exit(0);
	}

    /**
     * @param args the command line options, see PrintUsage
     */
    public static void main(String[] args)
    {
	String postFile = null;
	String paramFile = null;
	String adres    = null;
	int httpVersion = 0;
	
	Hashtable<String, String> htpar = null;
	
	String op = "get";
	int i = 0;
	while (i < args.length)
	    {
	    String s = args[i++];
	    if ("-help".equals(s))
		{
		PrintUsage();
		}
	    else  if ("-f".equals(s))
		{
		if (i >= args.length)
		    {
		    PrintUsage();
		    }
		postFile = args[i++];
		op = "post"; 
		}
	    else  if ("-param".equals(s))
		{
		if (i + 1 >= args.length)
		    {
		    PrintUsage();
		    }
		String key = args[i++];
		op = "post"; 
		String value = args[i++];
		if (htpar == null)
		    {
		    htpar = new Hashtable<String, String>(10);
		    }
		htpar.put(key, value);
		}
	    
	    else  if ("-paramf".equals(s))
		{
		if (i >= args.length)
		    {
		    PrintUsage();
		    }
		paramFile = args[i++];
		op = "post"; 
		}
	    else  if ("-p".equals(s))
		{
		if (i >= args.length)
		    {
		    PrintUsage();
		    }
		adres = args[i++];
		}
	    else  if ("-http1.1".equals(s))
		{
		httpVersion = 1;
		}
		
	    }

	if (adres==null)
	    {
	    PrintUsage();
	    }
	    
	
	try
	    {
            String err = null;
	    H_TPoster hp = new H_TPoster(new URL(adres),true);
	    if (httpVersion!=0)
		hp.setHTTPv11(true);
	    if ("post".equals(op))
		{
		FileInputStream fis = null;
		if (postFile != null)
		    {
		    fis = new FileInputStream(postFile);
		    err = hp.Send(fis,sContentTypeGeneric);
		    fis.close();
		    }
		else if (paramFile != null || htpar != null)
		    {
		    ArrayList<File> files = new ArrayList<File>(5);
		    if (paramFile != null)
			{
			files.add(new File(paramFile));
			}
		    HttpURLConnection conn = hp.Send(htpar,files);
		    err = hp.ReadResp(conn, conn.getResponseCode());
		    if (conn != null)
			{
			conn.disconnect();
			}
		    
		    }
		}
	    else if ("get".equals(op))
		{
		HttpURLConnection conn = hp.GetConnForGet(true);
		err = hp.ReadResp(conn, conn.getResponseCode());
		conn.disconnect();
		}
	    
	    if (err != null)
		{
		System.out.println(err);
		}
	    }
	catch(Exception e)
	    {
	    e.printStackTrace();
	    }
    }


    }
