package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

/**
 * Service and MAI framework layer support functions.
 */
public abstract class BGM_TSupport {
   /** framework daemon port. */
   public static final int DAEMON_PORT = 8088;

   /** hwim daemon connect attempts. */
   static final int CONNECT_ATTEMPTS = 5;

   /** hwim daemon connect interval. */
   static final int CONNECT_INTERVAL = 1000;

   /** rpc default retries. */
   static int RPC_ATTEMPTS = 5;

   /** min port number for opening server sockets. */
   public static int SERVER_PORT_MIN = 8100;

   /** max port number for opening server sockets. */
   public static int SERVER_PORT_MAX = 8999;

   public static final String PZIPPED = "PZIPPED";

   /** maximum accepted block size (256 MB). */
   public static final int s256MB = 268435456;

   static {
      // The property reads run once when the class loads. If they throw, the field values set
      // above stay in effect, and class loading still succeeds.
      try {
         /* configuration */
         RPC_ATTEMPTS = Integer.getInteger("bgmware.rpc.attempts", 5);
         // These bounds are read only at class load, so later changes to the system properties
         // have no effect.
         SERVER_PORT_MIN = Integer.getInteger("bgmware.port.min", 8100);
         SERVER_PORT_MAX = Integer.getInteger("bgmware.port.max", 8999);
      }
      catch (Throwable th) {
         // can't do anything about this
      }
   }

   public static void ReadBytes(final Socket socket, final byte[] buffer, final int length) throws IOException {
      ReadBytes(socket.getInputStream(), buffer, length);
   }

   /**
    * Reads exactly count bytes from the given input stream or throws a
    * EOF exception.
    *
    * @param in the socket input stream
    * @param buffer the buffer in which to stuff the read byte range
    * @param count bytes to read
    * @throws IOException if the end of an input stream was reached
    */
   public static final void ReadBytes(final InputStream in, final byte[] buffer, final int count) throws IOException {
      // Loops until exactly count bytes are in buffer[0..count). Each short read continues at
      // offset sum. A count of 0 returns at once.
      for (int sum = 0; sum < count; ) {
         final int n = in.read(buffer, sum, count - sum);
         if (n > 0) {
            sum += n;
         }
         else if (n == 0) {
            // A zero-byte read is retried after 100 ms instead of being treated as end of stream.
            // An interrupt during the pause does not end the read.
            try {
               Thread.sleep(100);
            }
            catch (final Throwable th) {
               // not, what can we do?
            }
         }
         else {
            // A negative read means the peer closed before count bytes arrived.
            throw new EOFException("Unexpected end of input stream");
         }
      }
   }

   /**
    * Reads exactly count bytes from the given channel or throws a
    * EOF exception.
    *
    * @param in socket channel of the socket input stream
    * @param buffer the buffer in which to stuff the read bytes
    * @param count bytes to read
    * @throws IOException if the end of an input stream was reached
    */
   public static final void ReadBytes(final SocketChannel in, final byte[] buffer, final int count) throws IOException {
      // The wrap limits the view to the first count bytes, and each read advances its position.
      // The array must hold at least count bytes.
      ByteBuffer bb = ByteBuffer.wrap(buffer, 0, count);
      for (int sum = 0; sum < count; ) {
         int n = in.read(bb);
         if (n > 0) {
            sum += n;
         }
         else if (n == 0) {
            // A channel read can return 0 when no data is ready. The loop then pauses 100 ms and
            // retries.
            try {
               Thread.sleep(100);
            }
            catch (final Throwable th) {
               // not, what can we do?
            }
         }
         else {
            throw new EOFException("Unexpected end of input stream");
         }
      }
   }

   /**
    * Reads a framework communication block from the given tcp/ip socket.
    *
    * @param socket the socket to read from
    * @param buffer the byte buffer to use
    * @throws IOException if reading the block is unsuccessful
    */
   public static void ReadBlock(final Socket socket, final BGM_TBuf buffer) throws IOException {
      int size;
      final InputStream inpStream = socket.getInputStream();
      // The 4-byte length prefix is read into the same backing array, and the body later
      // overwrites it.
      buffer.EnsureCapacity(4);
      size = ReadLength(inpStream, buffer.GetBuffer());
      // A length with the top bit set decodes as negative. The cap is 268435456 bytes (2^28).
      // WhenReadUnrealisticSize always throws, so no buffer is sized from a rejected length.
      if (size < 0 || size > s256MB) {
         WhenReadUnrealisticSize(size, socket);
      }
      // GetBuffer is fetched again after EnsureCapacity, so the body is read into the array sized
      // for it.
      buffer.EnsureCapacity(size);
      ReadBytes(inpStream, buffer.GetBuffer(), size);
      // Only the first size bytes are valid. Later bytes of the backing array may hold data from
      // earlier blocks.
      buffer.SetLength(size);
   }

   /**
    * Reads a framework communication block from the given tcp/ip socket.
    *
    * @param socket the socket to read from
    * @return the data of the block
    * @throws IOException if reading the block is unsuccessful
    */
   public static byte[] ReadBlock(final Socket socket) throws IOException {
      int size;
      byte[] data;
      final InputStream inpStream = socket.getInputStream();
      byte[] readbufferBytes = new byte[4];
      size = ReadLength(inpStream, readbufferBytes);
      if (size < 0 || size > s256MB) {
         WhenReadUnrealisticSize(size, socket);
      }
      data = new byte[size];
      ReadBytes(inpStream, data, size);
      return data;
   }

   /**
    * Reads a framework communication block from the given tcp/ip socket.
    *
    * @param socket the socket to read from
    * @param maxlen the maximum length to read. If the length comes out above
    *           this, a BGM_ERPCException will be thrown, and no actual reading will
    *           be performed
    * @return the data of the block
    * @throws IOException if reading the block is unsuccessful
    * @throws BGM_ERPCException if the sender attemps to send more than maxlen
    *            bytes
    */
   public static byte[] ReadBlock(final Socket socket, final int maxlen) throws IOException, BGM_ERPCException {
      int len;
      byte[] data;
      final InputStream inpStream = socket.getInputStream();
      byte[] readbufferBytes = new byte[4];
      len = ReadLength(inpStream, readbufferBytes);
      // The caller's maxlen replaces the 256 MB cap. On rejection the body bytes stay unread on
      // the socket, so the stream no longer starts at a block boundary.
      if (len < 0 || len > maxlen) {
         throw new BGM_ERPCException(101, Integer.toString(len) + " > " + Integer.toString(maxlen));
      }
      data = new byte[len];
      ReadBytes(inpStream, data, len);
      return data;
   }

   /**
    * Reads a framework communication block from the given channel.
    *
    * @param channel the channel to read from
    * @return the data of the block
    * @throws IOException if reading the block is unsuccessful
    */
   public static byte[] ReadBlock(final SocketChannel channel) throws IOException {
      int size;
      byte[] data;
      size = ReadLength(channel, new byte[4]);
      if (size < 0 || size > s256MB) {
         WhenReadUnrealisticSize(size, channel);
      }
      data = new byte[size];
      ReadBytes(channel, data, size);
      return data;
   }

   /**
    * read a http response from the socket.
    *
    * @param socket the socket to read from
    * @return the body of the request as an array of bytes
    * @throws IOException if something goes wrong during read
    */
   public static byte[] ReadHttpResponse(final Socket socket) throws IOException {
      BGM_THttpHeader header = ReadHttpHeader(socket.getInputStream());
      long size = header.getContentLength();
      // A non-2xx status without a usable length fails with the HTTP status and an empty message.
      // Any other negative or oversized length fails as an IOException.
      if (size < 0 && (header.getStatusCode() < 200 || header.getStatusCode() > 299)) {
         throw new BGM_THttpException(header.getStatusCode(), header.getPhrase(), "");
      }
      else if (size < 0 || size > s256MB) {
         WhenReadUnrealisticSize(size, socket);
      }
      return ReadHttpBody(socket, header);
   }

   /**
    * Extract the response header from the response.
    *
    * @param inpStream The stream to read from
    * @return the parsed response header
    * @throws IOException if reading the header is unsuccessful
    */
   public static BGM_THttpHeader ReadHttpHeader(final InputStream inpStream) throws IOException {
      BGM_THttpHeader header = new BGM_THttpHeader();
      DataInputStream dataInputStream;
      dataInputStream = new DataInputStream(inpStream);
      String s;
      boolean first = true;
      int st;
      // readLine takes each byte as one char and accepts \n, \r or \r\n as terminators. The first
      // empty line ends the header. End of stream before that line gives null.
      while (!"".equals(s = dataInputStream.readLine())) {
         if (s == null) {
            throw new EOFException("Connection closed by Tunnel Server");
         }
         else if (first) {
            // For "HTTP/1.1 200 OK" the version is "HTTP/1.1", the text between the first and
            // second space gives 200, and the rest gives "OK".
            st = s.indexOf(" ");
            header.setVersion(s.substring(0, st).trim());
            int end = s.indexOf(" ", st + 1);
            header.setStatusCode(Integer.parseInt(s.substring(st, end).trim()));
            header.setPhrase(s.substring(end).trim());
            first = false;
         }
         else {
            // Only Content-Length is kept, and its name is matched case-insensitively. Lines
            // without a colon and all other headers are skipped.
            st = s.indexOf(":");
            if (st >= 0) {
               if ("Content-Length".equalsIgnoreCase(s.substring(0, st).trim())) {
                  header.setContentLength(Long.parseLong(s.substring(st + 1).trim()));
               }
            }
         }
      }
      return header;
   }

   /**
    * read all http response body from the socket.
    *
    * @param socket the socket to read from
    * @param header the http header
    * @return the body of the request as an array of bytes
    * @throws IOException if something goes wrong during read
    */
   public static byte[] ReadHttpBody(final Socket socket, final BGM_THttpHeader header) throws IOException {
      // toIntExact throws ArithmeticException if the length does not fit an int. ReadHttpResponse
      // has already capped it at 256 MB.
      int size = Math.toIntExact(header.getContentLength());
      byte[] data = new byte[size];
      ReadBytes(socket.getInputStream(), data, size);
      // The body is read in full before the status check. Error text can then go into the
      // exception, and the stream ends up past this response.
      if (header.getStatusCode() < 200 || header.getStatusCode() > 299) {
         String msg = new String(data, StandardCharsets.UTF_8);
         throw new BGM_THttpException(header.getStatusCode(), header.getPhrase(), msg);
      }
      return data;
   }

   private static void WhenReadUnrealisticSize(final long size, final Socket socket) throws IOException {
      WhenReadUnrealisticSize(size, socket.getRemoteSocketAddress());
   }

   private static void WhenReadUnrealisticSize(final long size, final SocketChannel channel) throws IOException {
      WhenReadUnrealisticSize(size, channel.socket().getRemoteSocketAddress());
   }

   /**
    * Always ends with an IOException. getHostName may do a reverse lookup, and any failure while
    * adding thread or host detail is ignored so that the size error is still thrown.
    */
   private static void WhenReadUnrealisticSize(final long size, SocketAddress address) throws IOException {
      String msg = "Problem reading from socket:unexpected size:" + size;
      try {
         msg += " on thread " + Thread.currentThread().getName();
         if (address instanceof InetSocketAddress) {
            msg += " from remote host " + ((InetSocketAddress)address).getAddress().getHostName();
         }
      }
      catch (Throwable th) {
         // inspection of socket is not required
      }
      throw new IOException(msg);
   }

   /**
    * Utility method to read a 4-byte block lenght.
    *
    * @param inpStream the stream to read the length from
    * @param buffer the byte array buffer to be used
    * @return the read length in bytes
    * @exception IOException on transport problems
    */
   public static final int ReadLength(final InputStream inpStream, final byte[] buffer) throws IOException {
      ReadBytes(inpStream, buffer, 4);
      // Big-endian: bytes 00 00 01 00 give 256. Values from 0x80000000 up come out negative, which
      // callers reject.
      return (buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff;
   }

   /**
    * Utility method to read a 4-byte block lenght.
    *
    * @param channel the stream to read the length from
    * @param buffer the byte array buffer to be used
    * @return the read length in bytes
    * @exception IOException on transport problems
    */
   public static final int ReadLength(final SocketChannel channel, final byte[] buffer) throws IOException {
      ReadBytes(channel, buffer, 4);
      return (buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff;
   }

   /**
    * Utility method to write a 4-byte block length.
    *
    * @param socket the socket
    * @param length the length to send
    * @throws IOException if sending the block is unsuccessful
    */
   public static void WriteLength(final Socket socket, final int length) throws IOException {
      // Big-endian, most significant byte first, to match ReadLength. For example, 256 is sent as
      // 00 00 01 00.
      socket.getOutputStream().write((byte)(length >> 24 & 0xff));
      socket.getOutputStream().write((byte)(length >> 16 & 0xff));
      socket.getOutputStream().write((byte)(length >> 8 & 0xff));
      socket.getOutputStream().write((byte)(length & 0xff));
   }

   /**
    * Writes to the given tcp/ip socket stream the given object.
    *
    * @param socket the socket to send the block to
    * @param buffer the byte buffer to use when sending
    * @param object the object to add to the buffer
    * @throws IOException if sending the block is unsuccessful
    */
   public static final void WriteBlock(final Socket socket, final BGM_TByteArrayOutputStream buffer, final Object object) throws IOException {
      buffer.Prepare();
      new com.ralletor.bg.core.server.bgtypes.BG_TOutputStream(buffer).WriteObject(object);
      buffer.ToSocket(socket);
   }

   /**
    * Writes to the given tcp/ip socket stream the given object, in chunks if
    * it is larger than the threshold.
    *
    * @param socket the socket to send the block to
    * @param buffer the byte buffer to use when sending
    * @param object the object to add to the buffer
    * @param zippedKey key added to every chunk
    * @param zippedVal value added to every chunk
    * @param threshold size above which the block is sent in chunks
    * @throws IOException if sending the block is unsuccessful
    */
   public static final void WriteBlock(final Socket socket, final BGM_TByteArrayOutputStream buffer, final Object object, final String zippedKey, final Object zippedVal, final int threshold) throws IOException {
      buffer.Prepare();
      new com.ralletor.bg.core.server.bgtypes.BG_TOutputStream(buffer).WriteObject(object);
      // Chunking needs a key and a serialized size above threshold. Otherwise the block goes out
      // in one piece.
      if (zippedKey != null && buffer.size() > threshold) {
         // The payload is taken from offset 4, past the first four bytes of the buffer.
         WriteChunked(socket, buffer.GetBuf(), buffer.size(), 4, threshold, zippedKey, zippedVal);
      }
      else {
         buffer.ToSocket(socket);
      }
   }

   /**
    * Writes to the given tcp/ip socket stream the given object and the object
    * list of objects.
    *
    * @param socket the socket to send the block to
    * @param buffer the byte buffer to use when sending
    * @param objects the object array to add to the buffer
    * @param len the max number of objects to insert
    * @throws IOException if sending the block is unsuccessful
    */
   public static final void WriteBlock(final Socket socket, final BGM_TByteArrayOutputStream buffer, final Object[] objects, final int len) throws IOException {
      buffer.Prepare();
      com.ralletor.bg.core.server.bgtypes.BG_TOutputStream outputStream = new com.ralletor.bg.core.server.bgtypes.BG_TOutputStream(buffer);
      // Only objects[0..len) are written. A len above objects.length throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < len; i++) {
         outputStream.WriteObject(objects[i]);
      }
      buffer.ToSocket(socket);
   }

   /**
    * Writes to the given tcp/ip socket stream the given object list of objects.
    *
    * @param socket the socket to send the block to
    * @param buffer the byte buffer to use when sending
    * @param array the object array to add to the buffer; also the objects given one by one, e.g.
    *           the server greeting: version, revision, server name
    * @throws IOException if sending the block is unsuccessful
    */
   static final void WriteBlock(final Socket socket, final BGM_TByteArrayOutputStream buffer, final Object... array) throws IOException {
      WriteBlock(socket, buffer, array, array.length);
   }

   /**
    * Writes to the given tcp/ip socket stream the given object and the list of objects.
    *
    * @param socket the socket to send the block to
    * @param buffer the byte buffer to use when sending
    * @param object the object to add to the buffer
    * @param list the list of objects to add to the buffer
    * @throws IOException if sending the block is unsuccessful
    */
   public static final void WriteBlock(final Socket socket, final BGM_TByteArrayOutputStream buffer, final Object object, final Object list) throws IOException {
      buffer.Prepare();
      com.ralletor.bg.core.server.bgtypes.BG_TOutputStream outputStream = new com.ralletor.bg.core.server.bgtypes.BG_TOutputStream(buffer);
      outputStream.WriteObject(object);
      // The list is enclosed in the any-prefix and any-postfix that the reader expects around it.
      outputStream.WriteBG_TAnyPrefix(list);
      outputStream.WriteObject(list);
      outputStream.WriteBG_TAnyPostfix();
      buffer.ToSocket(socket);
   }

   /**
    * Writes to the given channel the given object.
    *
    * @param channel the channel to send the block to
    * @param buffer the byte buffer to use when sending
    * @param object the object to add to the buffer
    * @throws IOException if sending the block is unsuccessful
    */
   public static final void WriteBlock(final SocketChannel channel, final BGM_TByteArrayOutputStream buffer, final Object object) throws IOException {
      buffer.Prepare();
      new com.ralletor.bg.core.server.bgtypes.BG_TOutputStream(buffer).WriteObject(object);
      buffer.ToSocketChannel(channel);
   }

   /**
    * Writes a http request to the given tcp/ip socket stream.
    *
    * @param socket
    *           the socket to send the block to
    * @param timeout
    *           the time before the engine considers the request lost (ms)
    * @param hostAndPort
    *           hostAndPort be sent
    * @param method
    *           the rpc method name
    * @param userAgent
    *           the user agent, or null to send none
    * @param baseHeader
    *           any extra request headers
    * @param buf
    *           the byte buffer to use when sending
    * @param arg
    *           the first request argument
    * @throws IOException
    *            if sending the request is unsuccessful
    */
   public static void WriteHttpRequest(final Socket socket, final int timeout, final String hostAndPort,
                                       final String method,
                                       final String userAgent, final BGM_TBasicHeader baseHeader,
                                       final BGM_TByteArrayOutputStream buf, final Object arg) throws IOException {
      // reset, not Prepare: the body is sent from offset 0 and its size goes in Content-Length, so
      // no length prefix is written.
      buf.reset();
      new com.ralletor.bg.core.server.bgtypes.BG_TOutputStream(buf).WriteObject(arg);
      final String CRLF = "\r\n";
      PrintStream streamTo;
      // Autoflush is off, and the stream is never closed, because closing would also close the
      // socket's output stream.
      streamTo = new PrintStream(new java.io.BufferedOutputStream(socket.getOutputStream()), false, StandardCharsets.UTF_8.toString());
      // method is placed into the request path as given.
      streamTo.print("POST /ae/rpc/" + method + " HTTP/1.1");
      streamTo.print(CRLF);
      streamTo.print("Host: " + hostAndPort);
      streamTo.print(CRLF);
      streamTo.print("Content-Length: " + buf.size());
      streamTo.print(CRLF);
      streamTo.print("Content-Type: application/octet-stream");
      streamTo.print(CRLF);
      if (userAgent != null) {
         streamTo.print("User-Agent: " + userAgent);
         streamTo.print(CRLF);
      }
      if (baseHeader != null) {
         // The CRLF added after baseHeader.toString() ends its header line.
         streamTo.print(baseHeader.toString());
         streamTo.print(CRLF);
      }
      streamTo.print("Timeout: " + timeout);
      streamTo.print(CRLF);
      // The empty line ends the headers. The header is flushed before the body is written.
      streamTo.print(CRLF);
      streamTo.flush();

      // Content-Length above came from this same buf.size(), so the declared and sent lengths
      // match.
      streamTo.write(buf.GetBuf(), 0, buf.size());
      streamTo.flush();
   }

   final static void WriteBlockZipped(Socket socket, BGM_TByteArrayOutputStream buffer, Object object, Object list) throws IOException {
      // With a null key and Integer.MAX_VALUE as threshold, this path is never chunked.
      WriteBlockZipped(socket, buffer, object, list, null, null, Integer.MAX_VALUE);
   }

   final static void WriteBlockZipped(final Socket socket, final BGM_TByteArrayOutputStream buffer, final Object object, final Object list, final String zippedKey, final Object zippedVal, final int threshold) throws IOException {
      buffer.Prepare();
      new com.ralletor.bg.core.server.bgtypes.BG_TOutputStream(buffer).WriteObject(object);
      // the list part is gzipped into the same buffer after the plain object
      GZIPOutputStream gzipper = new GZIPOutputStream(buffer);
      BufferedOutputStream bufed = new BufferedOutputStream(gzipper);
      com.ralletor.bg.core.server.bgtypes.BG_TOutputStream outputStream = new com.ralletor.bg.core.server.bgtypes.BG_TOutputStream(bufed);
      outputStream.WriteBG_TAnyPrefix(list);
      outputStream.WriteObject(list);
      outputStream.WriteBG_TAnyPostfix();
      // Closing flushes the buffered bytes and writes the gzip trailer. It also closes buffer,
      // whose contents are still read below.
      bufed.close();
      // The threshold is compared with the size after compression.
      if (zippedKey != null && buffer.size() > threshold) {
         WriteChunked(socket, buffer.GetBuf(), buffer.size(), 4, threshold, zippedKey, zippedVal);
      }
      else {
         buffer.ToSocket(socket);
      }
   }

   /**
    * Sends buffer[offset..size) as several blocks of at most threshold - 1024 bytes each. The 1024
    * bytes leave room for the map entries. Each block is a map of zippedKey to zippedVal plus one
    * data entry: "AFD" for intermediate chunks, "AFE" for the last.
    */
   private final static void WriteChunked(final Socket socket, final byte[] buffer, final int size, final int offset, final int threshold, final String zippedKey, final Object zippedVal) throws IOException {
      // One stream of threshold capacity is reused for every chunk.
      BGM_TByteArrayOutputStream chunkStream = new BGM_TByteArrayOutputStream(threshold);
      Hashtable chunks = new Hashtable(2);
      chunks.put(zippedKey, zippedVal);
      // For example, threshold 4096 and size 10004 from offset 4 give chunks of 3072, 3072, 3072
      // and 784 bytes, and the last one goes under "AFE".
      final int maxChunkContentSize = threshold - 1024;
      int i = offset;
      for (boolean lastChunk = false; lastChunk == false; ) {
         int chunkContentSize;
         if (i + maxChunkContentSize <= size) {
            chunkContentSize = maxChunkContentSize;
         }
         else {
            chunkContentSize = size - i;
         }
         i += chunkContentSize;
         lastChunk = i >= size;
         // The previous chunk's "AFD" entry is removed, so the final map holds only "AFE".
         chunks.remove("AFD");
         chunks.put(lastChunk ? "AFE" : "AFD", BG_TDataBlock.wrap(buffer, i - chunkContentSize, chunkContentSize));
         WriteBlock(socket, chunkStream, chunks);
      }
   }

}
