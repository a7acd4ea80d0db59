/*
 * Checks the mail data source over a log reader: each getInputStream call yields a new stream
 * starting at the first byte, and a 9000-byte log comes out whole, neither repeated nor cut.
 */
package com.ralletor.bg.core.server.gen.mail;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.ui.general.BG_ILogReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class M_TLogDataSourceTest
{
	/**
	 * Reads one byte at a time until read returns -1.
	 */
	private static String readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) out.write(b);
		return out.toString("US-ASCII");
	}

	/**
	 * A reader over a fixed array; GetBlock takes an inclusive last index, so GetBlock(0, 8)
	 * returns 9 bytes through copyOfRange(data, 0, 9).
	 */
	private static BG_ILogReader reader(final byte[] data)
	{
		return new BG_ILogReader() {
			public void SetSource(Object aSource) { }
			public Integer GetSize() { return data.length; }
			public BG_TDataBlock GetBlock(int aFirst, int aLast) {
				return new BG_TDataBlock(Arrays.copyOfRange(data, aFirst, aLast + 1));
			}
		};
	}

	@Test
	public void secondReadStartsOver() throws Exception
	{
		M_TLogDataSource source = new M_TLogDataSource("log.txt", reader("log line\n".getBytes("US-ASCII")));
		String first = readAll(source.getInputStream());
		assertEquals("log line\n", first);
		// A second stream that did not start over would read nothing and fail here.
		assertEquals(first, readAll(source.getInputStream()));
	}

	@Test
	public void logOverOneBlockIsReadOnce() throws Exception
	{
		byte[] data = new byte[9000];
		// Letters a to z repeat, so any repeated or misplaced block makes the string differ.
		for (int i = 0; i < data.length; i++) data[i] = (byte) ('a' + i % 26);
		M_TLogDataSource source = new M_TLogDataSource("log.txt", reader(data));
		assertEquals(new String(data, "US-ASCII"), readAll(source.getInputStream()));
	}
}
