/*
 * Serves byte ranges of a file to a log viewer. SetSource records the file and its length at that
 * moment, and GetSize reports that length, or zero when no file was set. GetBlock opens the file
 * on first use and returns the requested range.
 */
package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.ui.general.BG_ILogReader;

import java.io.File;
import java.io.RandomAccessFile;

class LD_TFileReader implements BG_ILogReader {
	private static final Integer sNul = new Integer(0);
	private File iSource;
	private RandomAccessFile iSourceRAF;
	private Integer iSourceLength;
	
	public void SetSource(Object pObject) {
		iSource = (File) pObject;
		if (iSource != null){
			iSourceLength = new Integer((int)iSource.length());
		}
	}

	public Integer GetSize() throws Exception {
		return iSourceLength != null ? iSourceLength : sNul;
	}

	public BG_TDataBlock GetBlock(int pStart, int pEnd) throws Exception {
		if (iSourceRAF == null && iSource != null){
			// Opened lazily on the first block. Mode "r" opens read-only and does not create a
			// missing file.
			iSourceRAF = new RandomAccessFile(iSource, "r");
		}
		byte[] result = ReadBlock(pStart, pEnd);
		return new BG_TDataBlock(result);
	}

	synchronized byte[] ReadBlock(int pStart, int pEnd) throws Exception {
		// Reached when no source file was set, because GetBlock opens the file only when iSource
		// is non-null.
		if (iSourceRAF == null){
			throw new Exception("closed!");
		}
		// Both ends are inclusive, so pStart 10 and pEnd 19 read 10 bytes.
		byte[] result = new byte[(pEnd - pStart) + 1];
		iSourceRAF.seek(pStart);
		ReadBytes(result, result.length);
		return result;
	}

	/**
	 * Loops because a single read may return fewer bytes than asked. At end of file the rest of
	 * pBuf is filled with '?' and false is returned, a result ReadBlock ignores.
	 */
	private boolean ReadBytes(byte[] pBuf, int pLen) throws Exception {
		boolean result = true;
		int nTotalBytesRead = 0;
		while (nTotalBytesRead < pLen) {
			int nBytesLeft = pLen - nTotalBytesRead;
          	int nBytesRead = iSourceRAF.read(pBuf, nTotalBytesRead, nBytesLeft);
          	if (nBytesRead < 0) {
          		//^	end-of-file
          		for (int i = nTotalBytesRead; i < pBuf.length; i++){
          			pBuf[i] = '?';
          		}
          		result = false;
          		break;
          	} else
          		nTotalBytesRead += nBytesRead;
		}
		return result;
	}

}
