/*
 * Serves one socket connection that carries file transfers in both directions, looping over
 * command tables read with ReadObj until a "stp" command or an exception ends it. An "upl" command
 * reads a file of the announced length from the socket into the destination directory, and an "md"
 * command creates a directory; each answers with one object through WriteObj. A "downl" command
 * streams a local file back after a header-and-acknowledge handshake. Counters of files and bytes
 * in each direction feed a summary log line at the end of run, and the socket is closed in a
 * finally block.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;

import org.apache.log4j.Logger;

final class NTF_TUploadServer extends NTF_TLinkServer
{
	
  /**
   * These counters cover this connection only: pulled means received from the peer and written to
   * disk, and pushed means sent to the peer.
   */
  private int iFilesPulled = 0;
  private long iBytesPulled = 0;
  private int iFilesPushed = 0;
  private long iBytesPushed = 0;

	NTF_TUploadServer(String inHost, int inPort, Logger inLogger)
	{
		super(inHost, inPort, inLogger);
	}
	
  NTF_TUploadServer(Socket inSocket, Logger inLogger)
	{
	    super(inSocket, inLogger);
	}

	public void run()
	{
		String s = "Thread for uploading ";
		long lTimings = Timings(s,0);
		boolean lContinue = true;
		try
		{
			// When an address is known, a SocketChannel is opened to it here; PushFile later uses
			// iSockCh for direct channel transfers when it is set.
			if (iAddr != null)
					iSockCh = SocketChannel.open(iAddr);
	
			while (lContinue)
			{
				// Each request is a Hashtable whose "cmd" entry selects the action; an unknown
				// command gets no reply, and the loop reads the next one.
				Hashtable lHT = (Hashtable)ReadObj();
				String lCmd = (String)lHT.get("cmd");
				if ("stp".equals(lCmd))
				{
					lContinue = false;
					break;
				}
				else if ("upl".equals(lCmd))//upl so we "pull" the file
				{
				    // The table with this Type entry goes on into PullFile, which hands it to
				    // SendFileEvent once the file is complete.
				    lHT.put("Type", "FileUploaded");
  				Object lObj = PullFile(lHT);
  		                 // The reply is either the number of bytes written or the failure object
  		                 // from BG_EException.ThrowExc.
  		                 WriteObj(lObj);
				}
				else if ("md".equals(lCmd))
				{
					Object lObj = Mkdir(lHT);
					WriteObj(lObj);
				}
				else if ("downl".equals(lCmd))//download request, so we "push" the file
				{
					// No reply is written here, because PushFile does its own writes and reads the
					// peer's acknowledgement.
					PushFile(lHT);
				}
			}
		}
		catch(Throwable t)
		{
			// Any throwable, such as an unexpected object type or a closed connection, ends the
			// loop and is only logged.
			iLogger.error("Run failed.", t);
		}
		finally
		{
			Socket lSock = getSocket();
			if (lSock != null)
			{
				try{lSock.close();} catch (Throwable ignore) {}
			}
		}

		// The summary is logged only when at least one byte moved, so a connection that ran only
		// commands leaves just the debug line.
		if (iBytesPulled + iBytesPushed > 0)
		{
		  
	    // log summary
	    String sAck = s + " transferred bytes:" + (iBytesPulled + iBytesPushed);
      Timings(sAck + " (" + (iFilesPulled + iFilesPushed) + " files)" , lTimings);
		  
		}

		iLogger.debug("Run done.");
	}

	/**
	 * Returns TRUE when the directory already exists or was created, FALSE when mkdirs fails, and
	 * the ThrowExc result on an exception. A NEW event is sent only for a directory this call
	 * actually created.
	 */
	private Object Mkdir(Hashtable inHT) throws Exception
	{
		Object lResult = Boolean.TRUE;
		BG_TURL lDest = (BG_TURL)inHT.get("dest");
		try
		{
			File lDir = new File(lDest.LocalName());
                    if(!lDir.exists())
			{
                        if (!lDir.mkdirs())//create dirs in the bg.
				{
				lResult = Boolean.FALSE;
				}
				else
				{
                            SendFileEvent(null, lDest, "NEW", false);
				}
			}
		}
		catch(Exception e)
		{
			lResult = BG_EException.ThrowExc(e);
		}
		return lResult;
	}

	private Object PullFile(Hashtable inHT) throws Exception
	{
		Object lResult = sFailed;

		BG_TURL lDest = (BG_TURL)inHT.get("dest");
		String lFileName = (String)inHT.get("file");
		long lFileLen = ((Long)inHT.get("len")).longValue();

		//allocate the buffer if neccessary
		if (iInpBuffer == null)
		{
			// The size comes from the system property ntf.upload.bufsize and is 8192 bytes by
			// default. The buffer is then reused for every later upload on this connection.
			int lBufferSize = Integer.getInteger("ntf.upload.bufsize", 8 * 1024).intValue();//we copy in blocks of 8K by default from the client to bg
			iLogger.debug("Upload-PullFile-Buffer:"+lBufferSize);
			iInpBuffer = new byte[lBufferSize];
		}

		long lTimings = 0L;
		String lTimingsInfo = lFileName;
		// Timing starts only when debug logging is on; otherwise lTimings stays 0.
		if(iLogger.isDebugEnabled()) {
		  lTimingsInfo += " " + lDest.toString2();
		  lTimings = Timings(lTimingsInfo, 0);
		}

		FileOutputStream lFileOutputStream = null;
		FileChannel lFileChannel = null;
		FileLock lLock = null;
		File lFile = null;
		try
		{
			File lDir = new File(lDest.LocalName());
			// A missing destination directory is created, and a NEW event is sent only if it
			// exists afterwards. A failed mkdirs is not reported here; the open below then fails
			// instead.
			if (!lDir.exists())//does the dir on bg exist ? if not create it
			{
				lDir.mkdirs();

                                if (lDir.exists())
                                {
                                    SendFileEvent(null, lDest, "NEW", false);
                                    }
                            }
            
                            // On platforms whose path separator is not a colon, each colon in the
                            // name is replaced by a fixed three-byte UTF-8 sequence before the
                            // file is created.
                            if ((lFileName.indexOf(':') >= 0) && (File.pathSeparatorChar != ':'))
            {
                byte[] sep = new byte[3];
                sep[0] = (byte)0xEF;
                sep[1] = (byte)0x80;
                sep[2] = (byte)0xA2;
                lFileName = lFileName.replaceAll(":",new String(sep, "UTF-8"));
            }
            lFile = new File(lDir, lFileName);
            // Comparing canonical paths rejects names that resolve outside lDir, such as "../x".
            // The appended separator also stops a sibling like "dir2" from passing as "dir".
            if (!lFile.getCanonicalPath().startsWith(lDir.getCanonicalPath() + File.separator))
                throw new Exception("invalid file name");
            lFileOutputStream = new FileOutputStream(lFile);
            lFileChannel = lFileOutputStream.getChannel();
            // The exclusive lock is held for the whole write and released in the finally block
            // below.
            lLock = lFileChannel.lock();
        }
        catch(Throwable t)
        {
            // After a setup failure lFileOutputStream is null. The loop below still drains
            // lFileLen bytes from the socket without writing them, which keeps the stream aligned
            // for the next command.
            if (lFileOutputStream != null)
                {
                try
                {
                    lFileOutputStream.close();
                    lFileOutputStream = null;
                }
                catch (Throwable ignore) {}
            }
            lResult = BG_EException.ThrowExc(t);
            iLogger.error("Problem(1) uploading file "+lFile,t);
        }

        long lTotalRead = 0;
        long lWriteTotal = 0;
        boolean lError = false;
        boolean lReadError = false;//set once writing to disk failed
        String lWriteError = null;//message of the failure when writing to disk
        try
        {
            // Example: with an 8192-byte buffer and a 20000-byte file, the reads are 8192, 8192
            // and 3616 bytes.
            while (lTotalRead < lFileLen)
            {
                long lToRead = lFileLen - lTotalRead;
                if (lToRead > iInpBuffer.length)
                    lToRead = iInpBuffer.length;

                BGM_TSupport.ReadBytes(getSocket(), iInpBuffer, (int)lToRead);//read toread bytes
                lTotalRead += lToRead;

                // After a write failure the remaining bytes are still read but discarded, for the
                // same stream-alignment reason.
                if (!lReadError)
                {
                    if (lFileOutputStream != null)
                    {
                        try
                        {
                            lFileOutputStream.write(iInpBuffer, 0, (int)lToRead);
                            lWriteTotal += lToRead;
                        }
                        catch(Throwable t)
                        {
                            lReadError = true;
                            lWriteError = t.getMessage();
                            iLogger.error("Problem writing towards " + lFile, t);
                        }
                    }
                }
            }

            // The file is counted even when nothing was written, while the byte counter adds only
            // lWriteTotal, the bytes actually written.
            iBytesPulled += lWriteTotal;
            iFilesPulled++;
                            
            if (lFileOutputStream != null)
            {
                try
                {
                    // The result is set before close. If close throws, the count is still returned
                    // but the NEW event for the file is skipped.
                    lResult = new Long(lWriteTotal);
                    lFileOutputStream.close();
                    SendFileEvent(inHT, new BG_TURL(lDest, lFileName), "NEW",true);
                    lFileOutputStream = null;
                }
                catch (Throwable t)
                {
                    iLogger.error("Problem(2) uploading file " + lFile, t);
                    lFileOutputStream = null;
                }
                                finally
                                {
                    lFileOutputStream = null;
                }
            }
                    
            // With a write error the partial file is deleted, and the stored message is rethrown
            // so the catch below turns it into the reply object.
            if (lReadError)//if an error occured, remove the file
                    {
                lFile.delete();
                throw new Exception(lWriteError);
            }
        }
        catch(Throwable e)
        {
            iLogger.error("Problem(3) uploading file " + lFile, e);
            lResult = BG_EException.ThrowExc(e);
            // Both paths above set the stream to null before any throw. So this delete flag is set
            // only for a failure while the stream was still open, such as a socket read error
            // mid-transfer.
            lError = (lFileOutputStream != null && lWriteTotal < lFileLen) ? true : false; 
        }
        finally
        {
            // Channel, stream and lock are each closed in their own try, so one failure does not
            // skip the others.
            try{if (lFileChannel != null) lFileChannel.close(); lFileChannel = null;} catch (Throwable ignore) {}
            try{if (lFileOutputStream != null) lFileOutputStream.close(); lFileOutputStream = null;} catch (Throwable ignore) {}
            try{if (lLock != null) lLock.close(); lLock = null;} catch (Throwable ignore) {}
        }

        if(lFile != null && lError)//if an error occured, remove the file
        {
            lFile.delete();
        }
        
        if(iLogger.isDebugEnabled())
        {
            // log simple summary
            String lAck = lTimingsInfo + " bytes:"+lWriteTotal;
            long lDisplayRes = Timings(lAck, lTimings);
            // Speed is logged only when the Timings result exceeds 500. Bytes divided by that
            // result is printed as K/s; for example, 10485760 bytes over 1000 gives 10485.
            if (lDisplayRes > 500)
            {
                long speed = lWriteTotal / lDisplayRes;
                iLogger.debug("speed:"+speed+"K/s");
            }
        }
            
        return lResult;
    }

        /**
         * Sends a header table with cmd "upl", the file's name and its length, which is the shape
         * PullFile reads but without a "dest". It sends a failure object instead if the file
         * cannot be opened and locked. Data follows only when the peer answers Boolean TRUE.
         */
        private void PushFile(Hashtable inHT) throws Exception
        {
                BG_TURL lSrc = (BG_TURL)inHT.get("src");
                File lFile = null;

                Object lObj = null;
                RandomAccessFile lRAF = null;
                FileChannel lChan = null;
                FileLock lLock = null;
                long lSize = 0;
                boolean lReadOnly = false;

                try
                {
                    lFile = new File(lSrc.LocalName());
                    if (!lFile.exists())
                        throw new Exception("not found");

                    if (lFile.isDirectory())
                        throw new Exception("directory not supported.");

                    try
                    {
                        // Opening read-write is needed for an exclusive tryLock. If that open
                        // fails, the file is opened read-only and sent without a lock.
                        lRAF = new RandomAccessFile(lFile, "rw");
                    }
                    catch (Throwable t)
                    {
                        System.out.println("trying uploading without file lock ..." +lFile.getName());
                        lRAF = new RandomAccessFile(lFile, "r");
                        lReadOnly = true;
                    }

                    lChan = lRAF.getChannel();
                    if (!lReadOnly)
                        lLock = lChan.tryLock();//other processes can't manipulate the file

                    // tryLock returns null when another process holds an overlapping lock, and
                    // then the transfer is refused rather than waiting.
                    if (!lReadOnly && lLock == null)
                    {
                        try{lRAF.close(); lRAF = null;} catch (IOException ignore) {}
                        throw new Exception("cannot obtain lock");
                    }

                    lSize = lChan.size();

                    Hashtable lHT = new Hashtable(5);
                    lHT.put("cmd", "upl");
                    lHT.put("file", lFile.getName());
                    lHT.put("len", new Long(lSize));
                    lObj = lHT;
                }
                catch(Exception e)
                {
                    lObj = BG_EException.ThrowExc(e);
                }

                try
                {
                    WriteObj(lObj);

                    Boolean lBool = Boolean.FALSE;
                    // A failure object is sent without waiting for an answer, and lBool stays
                    // FALSE, so no data follows.
                    if (lObj instanceof Hashtable)
                        lBool = (Boolean)ReadObj();

                    if (lBool.booleanValue())
                    {
                        // Example: a 70 MB file goes out as blocks of 32, 32 and 6 MB. A block can
                        // be shorter when transferTo moves fewer bytes, and lPos advances only by
                        // the count actually moved.
                        long lBlockSize = 32 * 1024 * 1024;//transfer in blocks of 32 MB
                        long lPos = 0;
                        byte[] lURRefBuf = null;
                        ByteBuffer lURBuf = null;

                        while (lPos < lSize)
                        {
                            long lTransferCnt = lBlockSize;
                            if (lPos + lTransferCnt > lSize)
                                lTransferCnt = lSize - lPos;

                            if (iSockCh != null)
                            {
                                // With a SocketChannel the file channel writes straight into the
                                // socket. Otherwise a 32 MB heap buffer is allocated once and
                                // reused for each block.
                                lTransferCnt = lChan.transferTo(lPos, lTransferCnt, iSockCh);
                            }
                            else
                            {
                                if (lURBuf == null)
                                {
                                    lURRefBuf = new byte[(int)lBlockSize];
                                    lURBuf = ByteBuffer.wrap(lURRefBuf);
                                }
                                else
                                    lURBuf.clear();

                                lTransferCnt = lChan.read(lURBuf, lPos);
                                OutputStream lOS = getSocket().getOutputStream();
                                lOS.write(lURRefBuf, 0, (int)lTransferCnt);
                            }
                            
                            // A negative count, as FileChannel.read returns at end of file, aborts
                            // the transfer; the exception is only logged.
                            if (lTransferCnt < 0)
                                throw new IOException();

                                lPos += lTransferCnt;

                        }
                   

                        // The full size is counted once the loop ends, without any answer from the
                        // peer.
                        iBytesPushed += lSize;
                        iFilesPushed ++;
                    }
                }
                catch(Throwable t)
                {
                    iLogger.error("PushFile failed.", t);
                }
                finally
                {
                    try
                    {
                        // The lock is released before the file is closed.
                        if (lLock != null)  { lLock.close();   lLock = null;  }  //release the file lock
                        if (lRAF != null)   { lRAF.close();    lRAF = null;   }
                    }
                    catch(Throwable ignore) {}
                }
        }
}
