package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

/**
 * Support interface for low level RPC data packets
 * @group Support interface
 */
public abstract class BGM_TSupport {

	//@group Static variables
	public final static int DAEMON_PORT = 8088;
	/**
	 * Number of times trying to reconnect(<code>BGM_TClient</code>)
	 */
	final static int CONNECT_ATTEMPTS = 5;

	/**
	 * Millis to wait between trying to reconnect(<code>BGM_TClient</code>)
	 */
	final static int CONNECT_INTERVAL = 1000;

	/**
	 * Number of times trying to RPC (<code>BGM_TClient</code>)
	 */
	static int RPC_ATTEMPTS = 5;

	/**
	 * Lowest port number for servers
	 */
	public static int SERVER_PORT_MIN = 8100;
	/**
	 * Highest port number for servers
	 */
	public static int SERVER_PORT_MAX = 8999;

	static {
		// Integer.getInteger returns the default when a property is missing or not a number; any
		// other failure keeps the values assigned so far.
		try {
			RPC_ATTEMPTS=Integer.getInteger("bgmware.rpc.attempts",5); 
			SERVER_PORT_MIN=Integer.getInteger("bgmware.port.min",8100);  
			SERVER_PORT_MAX=Integer.getInteger("bgmware.port.max",8999);  
		} catch(Throwable t) {
			//keep the defaults
		}
	}

	//@endgroup

	public final static String PZIPPED = "PZIPPED";

	/**Maximum size for a single packet
	 */
	public final static int s256MB = 0x10000000;

	/**
	 * Fill a data buffer of size 'l' by reading from the data input stream
	 */
	public static void ReadBytes(java.net.Socket socket, byte buf[], int l)
		throws IOException {
		ReadBytes(socket.getInputStream(), buf, l);
	}

	/**
	 * Fill a data buffer of size 'l' by reading from the data input stream
	 */
	public static final void ReadBytes(java.io.InputStream is, byte buf[], int l)
		throws IOException {
		// A zero length returns at once without reading.
		int nRead = 0;
		while (nRead < l) {
			// read may return fewer bytes than asked, so the loop keeps filling from the current
			// offset.
			int len = is.read(buf, nRead, l - nRead);
			if (len > 0) {
				nRead += len;
			} else {
				// A negative count means end of stream before l bytes arrived; a zero count waits
				// 100 ms and tries again.
				if (len != 0)
					throw new EOFException("Unexpected end of input stream");
				try { Thread.sleep(100); } catch (Throwable Th){};
			}
		}
	}

	/**Read a length prefixed data block from a socket
	 *@param socket The socket connected to a server
	 *@param buffer Where to put the block
	 */
	public static void ReadBlock(java.net.Socket socket, BGM_TBuf buffer)
			throws IOException {
		// The length is read into the buffer's own array, so it must hold at least 4 bytes before
		// ReadLength.
		InputStream is = socket.getInputStream();
		/* allocate space for the length byte */
		buffer.EnsureCapacity(4);
		/* read the length byte */
		int length = ReadLength(is, buffer.GetBuffer());
		// WhenReadUnrealisticSize always throws, so a negative or oversized length never reaches
		// the allocation below.
		if (length < 0 || length > s256MB) {
			WhenReadUnrealisticSize(length, socket);
		}
		/* allocate buffer for the data block */
		buffer.EnsureCapacity(length);
		ReadBytes(is, buffer.GetBuffer(), length);
		/* return the data byte array */
		buffer.SetLength(length);
	}

	/**Read a length prefixed data block from a socket
	 *@param socket The socket connected to a server
	 */
	public static byte[] ReadBlock(java.net.Socket socket) throws IOException {
		InputStream is = socket.getInputStream();
		/* read the length byte */
		int length = ReadLength(is, new byte[4]);
		if (length < 0 || length > s256MB) {
			WhenReadUnrealisticSize(length, socket);
		}
		/* allocate buffer for the data block */
		byte data[] = new byte[length];
		ReadBytes(is, data, length);
		/*return the data byte array*/
		return data;
	}

	/**Read a length prefixed data block from a socket with maximum size
	 *@param socket The socket connected to a server
	 *@param maxSize Maximum allowed block size
	 */
	public static byte[] ReadBlock(java.net.Socket socket, int maxSize)
		throws IOException, BGM_ERPCException {
		InputStream is = socket.getInputStream();
		/* read the length byte */
		int nBytes = ReadLength(is, new byte[4]);
		// Here the caller's limit replaces the s256MB cap, and a bad size throws a protocol
		// exception instead of an IOException.
		if (nBytes < 0 || nBytes > maxSize)
			throw new BGM_ERPCException(101,
										Integer.toString(nBytes) + " > " + Integer.toString(maxSize));
		/* allocate buffer for the data block */
		byte data[] = new byte[nBytes];
		ReadBytes(is, data, nBytes);
		return data;
	}

	/**
	 * Reads HTTP response and returns body
	 *@param socket Open connection to socket
	 *@return The body read
	 */
	public static byte[] ReadHttpResponse(java.net.Socket socket)
		throws IOException {
		BGM_THttpHeader header = ReadHttpHeader(socket.getInputStream());
		int length = header.getContentLength();
		// Checked before ReadHttpBody allocates an array of this size.
		if (length < 0 || length > s256MB) {
			WhenReadUnrealisticSize(length, socket);
		}
		return ReadHttpBody(socket, header);
	}

	/**Read a HTTP header from a stream
	 * @param is The stream connected to a server
	 * @return The header read, body of HTTP request is not read
	 */
	public static BGM_THttpHeader ReadHttpHeader(java.io.InputStream is)
		throws IOException {

		BGM_THttpHeader result = new BGM_THttpHeader();
		DataInputStream dis = new DataInputStream(is);
		int space = -1;
		for (;;) {
			// Lines are read until the blank line that ends the header; the body stays unread in
			// the stream.
			String line = dis.readLine();
			if ("".equals(line))
				break; //header done
			// Tested after the blank-line check, which is false for null.
			if (line == null)
				throw new EOFException("Connection closed by Tunnel Server");

			int colon = line.indexOf(":");
			// A line without a colon is taken as the status line, e.g. "HTTP/1.1 200 OK" gives
			// version "HTTP/1.1", status 200 and phrase "OK".
			if (colon < 0) {
				space = line.indexOf(" ");
				result.setVersion(line.substring(0, space).trim());
				int space2 = line.indexOf(" ", space+1);
				result.setStatusCode(Integer.parseInt(line.substring(space, space2).trim()));
				result.setPhrase(line.substring(space2).trim());
			} else {
				String key = line.substring(0,colon).trim();
				// The header name is matched case-insensitively; all other headers are ignored.
				if ("Content-Length".equalsIgnoreCase(key)) {
					result.setContentLength(Integer.parseInt(line.substring(colon+1).trim()));
				}
			}
		}
		return result;
	}

	/**
	 * Reads HTTP body from socket given current header
	 *@param socket Open connection to socket
	 *@return The body read
	 */
	public static byte[] ReadHttpBody(
		java.net.Socket socket,
		BGM_THttpHeader header)
		throws IOException {

		byte data[] = new byte[header.getContentLength()];
		// The whole body is read before the status is checked, so an error response is consumed
		// and its text goes into the exception.
		ReadBytes(socket.getInputStream(), data, data.length);

		boolean success =
			header.getStatusCode() >= 200 && header.getStatusCode() <= 299;
		if (!success) {
			String message = new String(data, StandardCharsets.UTF_8);
			throw new BGM_THttpException(header.getStatusCode(), header.getPhrase(),message);
		}
		return data;
	}

	/**
	 * Always throws; a failed lookup of the thread or host name only shortens the message.
	 */
	private static void WhenReadUnrealisticSize(int n,Socket socket) throws IOException {
		String t = "Problem reading from socket:unexpected size:"+n;
		try {
			t=t+" on thread "+Thread.currentThread().getName();
			SocketAddress sa = socket.getRemoteSocketAddress();
			if (sa instanceof InetSocketAddress) {
				InetSocketAddress inetSA = (InetSocketAddress)sa;
				t=t+" from remote host "+ inetSA.getAddress().getHostName();
			}
		} catch (Throwable th){} //give up
		throw new IOException(t);
	}

	/**Read a fixed length 4-bytes value from input stream
	 */
	public static final int ReadLength(java.io.InputStream is, byte length[])
		throws IOException {
		/* read the length byte */
		ReadBytes(is, length, 4);
		// Big-endian: bytes 00 00 01 02 give 258. A first byte of 0x80 or more gives a negative
		// value, which callers reject.
		return
			((int)length[0] & 0xFF) << 24 |
				((int)length[1] & 0xFF) << 16 |
				((int)length[2] & 0xFF) << 8 |
				(int)length[3] & 0xFF;
	}

	/**Write a fixed length 4-bytes value to output stream
	 */
	public static void WriteLength(Socket sock, int length) throws IOException {
		// Big-endian, the inverse of ReadLength: 258 is sent as 00 00 01 02.
		sock.getOutputStream().write((byte)((length >> 24) & 0xFF));
		sock.getOutputStream().write((byte)((length >> 16) & 0xFF));
		sock.getOutputStream().write((byte)((length >> 8) & 0xFF));
		sock.getOutputStream().write((byte)(length & 0xFF));
	}

	/**Write a length prefixed BG object block on socket
	 *@param socket The socket connected to a server
	 *@param buffer Byte array stream for holding data
	 *@param writable The object to write
	 */
	public static final void WriteBlock(
		Socket socket,
		BGM_TByteArrayOutputStream buffer,
		Object writable)
		throws IOException {

		buffer.Prepare();
		BG_TOutputStream os = new BG_TOutputStream(buffer);
		os.WriteObject(writable);
		buffer.ToSocket(socket);
	}

	/**Write a length prefixed, chunked object block on socket
	 *@param socket The socket connected to a server
	 *@param buffer Byte array stream for holding data
	 *@param obj The object to write
	 *@param key The key to chunk on(null for no chunking)
	 *@param value The value for the key in each chunk
	 *@param bufferMax Block size above which the data is chunked
	 */
	public static final void WriteBlock(
		Socket socket,
		BGM_TByteArrayOutputStream buffer,
		Object obj,
		String key,
		Object value,
		int bufferMax)
		throws IOException {

		buffer.Prepare();
		BG_TOutputStream os = new BG_TOutputStream(buffer);
		os.WriteObject(obj);

		// A null key, or a block no larger than bufferMax, is sent as one block.
		if (key == null || buffer.size() <= bufferMax) {
			buffer.ToSocket(socket);
		} else {
			// Chunking starts at offset 4, so the first 4 bytes of the buffer are not carried in
			// any chunk.
			WriteChunked(
				socket,
				buffer.GetBuf(),
				buffer.size(),
				4,
				bufferMax,
				key,
				value);
		}
	}

	/**Write a length prefixed list of objects on socket
	 *@param socket The socket connected to a server
	 *@param buffer Byte array stream for holding data
	 *@param obj The vector of object variables to write
	 *@param nObjects Number of objects in vector to write(<= vector size)
	 */
	public static final void WriteBlock(
		Socket socket,
		BGM_TByteArrayOutputStream buffer,
		Object obj[],
		int nObjects)
		throws IOException {
		buffer.Prepare();
		BG_TOutputStream os = new BG_TOutputStream(buffer);
		// nObjects must not exceed obj.length, or the loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nObjects; i++) {
			os.WriteObject(obj[i]);
		}
		buffer.ToSocket(socket);
	}

	static final void WriteBlock(
		Socket socket,
		BGM_TByteArrayOutputStream buffer,
		Object obj[])
		throws IOException {
		WriteBlock(socket, buffer, obj, obj.length);
	}

	/**Write a length prefixed object block with a body section
	 *@param socket The socket connected to a server
	 *@param buffer Byte array stream to use
	 *@param headObj Object 1
	 *@param bodyObj Object 2(can be big)
	 */
	public static final void WriteBlock(
		Socket socket,
		BGM_TByteArrayOutputStream buffer,
		Object headObj,
		Object bodyObj)
		throws IOException {
		buffer.Prepare();
		BG_TOutputStream os = new BG_TOutputStream(buffer);
		os.WriteObject(headObj);
		// The body is framed by the prefix and postfix so the reader can find where it ends.
		os.WriteBG_TAnyPrefix(bodyObj);
		//this may be where the heap usage is the most:
		os.WriteObject(bodyObj);
		os.WriteBG_TAnyPostfix();
		buffer.ToSocket(socket);
	}

	/**Write an HTTP request
	 * @param timeout Timeout for the request at Tunnel Server side
	 * @param host Name of BGM/BGMD server, normally localhost
	 * @param service Name of servant being addressed
	 * @param buffer  Byte array stream to use
	 * @param object Command/Request
	 */
	public static void WriteHttpRequest(
		Socket socket,
		int timeout,
		String host,
		String service,
		String httpDefaultUserAgent,
		BGM_TBasicHeader httpInput,
		BGM_TByteArrayOutputStream buffer,
		Object object)
		throws IOException {

		// The body is serialized first so that its size is known for the Content-Length header.
		buffer.reset();
		BG_TOutputStream os = new BG_TOutputStream(buffer);
		os.WriteObject(object);

		PrintWriter out =
			new PrintWriter(
				new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())));
		out.println("POST /ae/rpc/" + service + " HTTP/1.1");
		out.println("Host: " + host);
		out.println("Content-Length: " + buffer.size());
		out.println("Content-Type: application/octet-stream");
		if (httpDefaultUserAgent != null)
			out.println("User-Agent: " + httpDefaultUserAgent);
		// httpInput's text is inserted as-is and must already be in header-line form.
		if (httpInput != null)
			out.println(httpInput.toString());
		out.println("Timeout: " + timeout);
		// The blank line ends the header; the writer is flushed before the raw body goes straight
		// to the socket stream.
		out.println();
		out.flush();

		socket.getOutputStream().write(buffer.GetBuf(), 0, buffer.size());
		socket.getOutputStream().flush();
	}

	/**Write a length prefixed gzipped object block with a body section
	 *@param socket The socket connected to a server
	 *@param buffer Byte array stream for holding data
	 *@param headObj Object 1(sent literally)
	 *@param bodyObj Object 2(compressed)
	 */

	static final void WriteBlockZipped(
		Socket socket,
		BGM_TByteArrayOutputStream buffer,
		Object headObj,
		Object bodyObj)
		throws IOException {
		// A null key and Integer.MAX_VALUE mean this form never chunks.
		WriteBlockZipped(
			socket,
			buffer,
			headObj,
			bodyObj,
			null,
			null,
			Integer.MAX_VALUE);
	}

	/**Write a length prefixed gzipped object block with a body,
	 *knowing limit and chunk value
	 *@param socket The socket connected to a server
	 *@param buffer Byte array stream for holding data
	 *@param headObj Object 1(sent literally)
	 *@param bodyObj Object 2(compressed)
	 *@param limit The key to chunk on(null for no chunking)
	 *@param chunk The value for the key in each chunk
	 *@param bufferMax Block size above which the data is chunked
	 */
	static final void WriteBlockZipped(
		Socket socket,
		BGM_TByteArrayOutputStream buffer,
		Object headObj,
		Object bodyObj,
		String limit,
		Object chunk,
		int bufferMax)
		throws IOException {

		buffer.Prepare();
		BG_TOutputStream os = new BG_TOutputStream(buffer);
		// The head object stays uncompressed; only the body passes through gzip.
		os.WriteObject(headObj);
		GZIPOutputStream gzip = new GZIPOutputStream(buffer);
		BufferedOutputStream bos = new BufferedOutputStream(gzip);
		BG_TOutputStream os2 = new BG_TOutputStream(bos);
		os2.WriteBG_TAnyPrefix(bodyObj);
		os2.WriteObject(bodyObj);
		os2.WriteBG_TAnyPostfix();
		// NB will flush all subordinated streams::
		bos.close();

		// The size tested here is the compressed size, so only the gzip output decides chunking.
		if (limit == null || buffer.size() <= bufferMax)
			buffer.ToSocket(socket);
		else
			WriteChunked(
				socket,
				buffer.GetBuf(),
				buffer.size(),
				4,
				bufferMax,
				limit,
				chunk);
	}

	private static final void WriteChunked(
		Socket socket,
		byte buffer[],
		int nbytes,
		int offset,
		int bufferMax,
		String limit,
		Object chunk)
		throws IOException {

		BGM_TByteArrayOutputStream chunkBuffer =
			new BGM_TByteArrayOutputStream(bufferMax);

		Hashtable head = new Hashtable(2);
		head.put(limit, chunk);

		// Each chunk keeps 1024 bytes of bufferMax for the map that wraps the data.
		final int overHead = 1024;
		final int maxValueBufLen = bufferMax - overHead;

		// Example: nbytes 10004, offset 4, bufferMax 4096 gives 3072-byte slices at 4, 3076 and
		// 6148, then a last slice of 784 bytes at 9220.
		int startPos = offset;
		boolean lastChunk = false;
		while (!lastChunk) {

			int maxLen;
			if (startPos + maxValueBufLen <= nbytes) {
				//we can fill the entire chunk:
				maxLen = maxValueBufLen;
			} else {
				//the last chunk will not fill it up:
				maxLen = nbytes - startPos;
			}

			int endPos = startPos + maxLen;
			// If nbytes equals offset, one empty chunk is sent and it is marked last.
			lastChunk = endPos >= nbytes;

			// The map is reused, so the previous slice's "AFD" entry must go; otherwise the last
			// chunk would carry both keys.
			head.remove("AFD");

			head.put(
				lastChunk ? "AFE" : "AFD",
				BG_TDataBlock.wrap(buffer, startPos, maxLen));
			// Each chunk goes out as its own length-prefixed block holding the key, its value and
			// one slice.
			WriteBlock(socket, chunkBuffer, head);
			startPos = endPos;
		}
	}
	//end-class
}
