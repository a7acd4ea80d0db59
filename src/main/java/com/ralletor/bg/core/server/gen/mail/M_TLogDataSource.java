/*
 * Exposes a log reader's content as an activation DataSource for a mail attachment, reading it
 * lazily in blocks of sBlockSize bytes. Each getInputStream call creates an inner stream that asks
 * the reader for its size once. That stream then fetches one block at a time through GetBlock and
 * serves bytes from it until the size is reached.
 */
package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.ui.general.BG_ILogReader;

import jakarta.activation.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class M_TLogDataSource implements DataSource {
	private static int sBlockSize = 8192; // TODO : NO MAGIC NUMBERS
	private String iName;
	private BG_ILogReader iLogReader;
	private M_TDataSourceInputStream iInpStr;

	public M_TLogDataSource(String pName, BG_ILogReader pLogReader) {
		iName = pName;
		iLogReader = pLogReader;
		iInpStr = null;
	}

	@Override
	public String getName() {
		return iName;
	}

	@Override
	public String getContentType() {
		return "application/octet-stream"; // TODO : use file types to determine mime type
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("unsupported");
	}

	/**
	 * A new stream is returned on every call, so a second reader starts over at the beginning.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		iInpStr = new M_TDataSourceInputStream();
		return iInpStr;
	}

	final class M_TDataSourceInputStream extends InputStream {
		private int iSize = -1, iOffSet = 0;
		private ByteArrayInputStream iByteInp;

		M_TDataSourceInputStream() {
			try {
				// A failing or negative size counts as zero, so the stream is empty rather than
				// throwing.
				iSize = iLogReader.GetSize();
			} catch(Throwable t) {
				t.printStackTrace();
			} finally {
				if(iSize < 0)
					iSize = 0;
			}
		}

		@Override
		public int available() throws IOException {
			InstallByteInpStream();
			return (iByteInp != null ? iByteInp.available() : 0);
		}

		@Override
		public int read() throws IOException {
			int vResult = -1;
			if(iByteInp == null)
				InstallByteInpStream();
			if(iByteInp != null) {
				vResult = iByteInp.read();
				if(vResult < 0) { // EOF
					iByteInp = null;
					// When a block is used up, it is dropped and the next one is loaded by
					// recursion; once GetNextBlock returns null, the call yields -1.
					vResult = read();
				}
			}
			return vResult;
		}

		private byte[] GetNextBlock() {
			byte[] vData = null;
			// Example with size 20000: offsets 0, 1 and 2 request 0..8191, 8192..16383 and
			// 16384..19999, and offset 3 starts at 24576, past the end.
			int vBeg = iOffSet * sBlockSize;
			if(vBeg >= iSize)
				return null;
			int vEnd = vBeg + sBlockSize - 1; // GetBlock takes the last index, not the end
			if(vEnd >= iSize)
				vEnd = iSize - 1;
			iOffSet++;
			try {
				vData = iLogReader.GetBlock(vBeg, vEnd).GetData();
			} catch(Throwable t) {
				t.printStackTrace();
			}
			return vData;
		}

		private void InstallByteInpStream() {
			if(iByteInp == null) {
				byte[] vData = GetNextBlock();
				if(vData != null)
					iByteInp = new ByteArrayInputStream(vData);
			}
		}
	}
}
