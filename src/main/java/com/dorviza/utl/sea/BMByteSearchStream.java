/*
 * Wraps an input stream with a look-ahead buffer that BMByteSearch rescans after each refill, so
 * callers can read freely, read up to a pattern, or skip to it or past it. iScanBufPos and
 * iScanBufCount mark the unread bytes in iScanBuf, and iPatternPos marks the match found there.
 * loadBuf moves the unread bytes to the front before it refills. Plain reads hold back
 * iPatternKeep bytes while more input may follow, so a match split across a refill is not handed
 * out before it is seen.
 */
package com.dorviza.utl.sea;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BMByteSearchStream extends FilterInputStream {
	public static final int EOF = -1;
	/**
	 * Returned by readTo when the unread data starts at the pattern.
	 */
	public static final int AT_PATTERN = -2;
	private BMByteSearch iSearcher;
	private byte iScanBuf[];
	private int iScanBufPos;
	private int iScanBufCount;
	private int iScanBufSize;
	private int iPatternLength;
	/**
	 * Pattern length plus two; read and readTo keep this many trailing bytes buffered until the
	 * end of input.
	 */
	private int iPatternKeep;
	/**
	 * Buffer index of the match; this class sets it to -1 once the input is used up.
	 */
	private int iPatternPos;
	private byte[] iReadByte = new byte[1];

	public BMByteSearchStream(InputStream aIn, BMByteSearch aSearcher, int aInitScanBufSize) {
		super(aIn);
		iScanBuf = new byte[aInitScanBufSize];
		iScanBufSize = aInitScanBufSize;
		iScanBufPos = 0;
		iScanBufCount = 0;
		setPattern(aSearcher);
	}

	public BMByteSearchStream(InputStream aIn, String aPattern, int aInitScanBufSize) {
		this(aIn, new BMByteSearch(aPattern), aInitScanBufSize);
	}

	/**
	 * The mask maps the signed byte to 0..255 (byte -1 becomes 255), so data never collides with
	 * EOF.
	 */
	public int read() throws IOException {
		if (read(iReadByte, 0, 1) != 1)
			return EOF;
		else
			return (iReadByte[0] + 256) & 0xFF;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int offset, int length) throws IOException {
		int len, i;
		for (;;) {
			len = min(length, iScanBufCount - iPatternKeep);
			// Nothing can be handed out beyond the held-back tail, so refill; at the end of input
			// the tail is released too.
			if (len <= 0) {
				if (loadBuf() < 0) {
					len = min(length, iScanBufCount);
					if (len <= 0) {
						iPatternPos = -1;
						return EOF;
					}
					else
						break;
				}
			}
			else
				break;
		}

		i = len;
		while (i > 0) {
			b[offset++] = iScanBuf[iScanBufPos++];
			i--;
		}

		iScanBufCount -= len;
		// Once reading passes the match, the remaining bytes are searched for the next one.
		if (iScanBufPos > iPatternPos && iPatternPos >= 0)
			iPatternPos = iSearcher.search(iScanBuf, iScanBufPos, iScanBufCount);

		return len;
	}

	/**
	 * Skips by reading chunks of up to 1024 bytes, so the pattern position stays current; it
	 * returns fewer than n only at the end of input.
	 */
	public long skip(long n) throws IOException {
		byte b[] = new byte[1024];
		long s = 0;
		long len;
		while (n > 0) {
			final long tmp = (n < 1024) ? n : 1024;
			if ((len = read(b, 0, (int) tmp)) < 0) {
				iPatternPos = -1;
				return s;
			}
			s += len;
			n -= len;
		}
		if (iScanBufPos > iPatternPos && iPatternPos >= 0) // don't change
															// behaviour if
															// already at pattern
			iPatternPos = iSearcher.search(iScanBuf, iScanBufPos, iScanBufCount);
		return s;
	}

	public int available() throws IOException {
		return iScanBufCount + super.available();
	}

	public int readTo(byte[] b, int offset, int length) throws IOException {
		int len, i, av;
		// Copies only the bytes before the match, and returns AT_PATTERN with nothing copied when
		// the unread data already starts there.
		if (iPatternPos == iScanBufPos)
			return AT_PATTERN;
		if (iPatternPos > iScanBufPos) {
			len = min(length, iPatternPos - iScanBufPos);
			i = len;
			while (i > 0) {
				b[offset++] = iScanBuf[iScanBufPos++];
				i--;
			}

			iScanBufCount -= len;
			return len;
		}

		for (;;) {
			len = min(length, iScanBufCount - iPatternKeep);
			if (len <= 0) {
				if (loadBuf() >= 0) {
					if (iPatternPos == iScanBufPos)
						return AT_PATTERN;
					if (iPatternPos > iScanBufPos) {
						av = min(length, iPatternPos - iScanBufPos);
						i = av;
						while (i > 0) {
							b[offset++] = iScanBuf[iScanBufPos++];
							i--;
						}

						iScanBufCount -= av;
						return av;
					}
				}
				else {
					len = min(length, iScanBufCount);
					if (len <= 0)
						return EOF;
					else
						break;
				}
			}
			else
				break;
		}

		i = len;
		while (i > 0) {
			b[offset++] = iScanBuf[iScanBufPos++];
			i--;
		}

		iScanBufCount -= len;
		return len;
	}

	/**
	 * Drops bytes until the unread data starts at the match and returns how many were dropped. It
	 * returns EOF when the input ends while the search position still lies before the unread data.
	 */
	public long skipTo() throws IOException {
		final int keep = iPatternKeep;
		long s = 0;
		long av;

		while (iPatternPos < iScanBufPos) {
			av = min(0, iScanBufCount - keep);

			if (av >= 0) {
				s += av;
				iScanBufCount -= av;
				iScanBufPos += av;
			}

			av = loadBuf();
			if (av < 0) {
				final boolean foundPattern = (iPatternPos < iScanBufPos);
				s += iScanBufCount;

				iScanBufCount = 0;
				iScanBufPos = 0;
				iPatternPos = -1;
				if (foundPattern)
					return EOF;

				if (s <= 0L)
					return 0L;

				return s;
			}
			else if (av == 0 && iScanBufCount == iScanBuf.length) {
				// buffer full without a match: slide, keeping only the tail
				av = iScanBuf.length - keep;
				final int dataKeep = iScanBufCount - (int)av;

				// With a 1024-byte buffer and a 4-byte pattern, keep is 6: the position becomes
				// 1018, 6 bytes stay unread, and 1018 count as skipped.
				iScanBufPos = (int)av;
				iScanBufCount = dataKeep;
				s += iScanBufPos;
				iPatternPos = -1;
			}
		}

		// got pattern (hopefully not real, check may not have finished !)
		av = iPatternPos - iScanBufPos;
		s += av;
		iScanBufPos += av;
		iScanBufCount -= av;
		return s;
	}

	/**
	 * Skips to the match and then over it, returning a total that includes the pattern length. It
	 * then searches whatever is still buffered.
	 */
	public long skipPattern() throws IOException {
		long s = skipTo();
		if (s < 0)
			return EOF;

		s += iPatternLength;
		iScanBufCount -= iPatternLength;
		iScanBufPos += iPatternLength;
		if (iScanBufCount > 0) {
			iPatternPos = iSearcher.search(iScanBuf, iScanBufPos, iScanBufCount);
		}
		return s;
	}

	public void setPattern(String aPattern) {
		setPattern(new BMByteSearch(aPattern));
	}

	public void setPattern(BMByteSearch aSearcher) {
		iSearcher = aSearcher;
		iPatternLength = iSearcher.getPatternLength();
		iPatternKeep = iPatternLength + 2;
		iPatternPos = iSearcher.search(iScanBuf, iScanBufPos, iScanBufCount);
	}

	/**
	 * Fills the buffer until it holds aLength bytes or is full, then returns those bytes as one
	 * char per byte without consuming them.
	 */
	public String peekAheadString(int aLength) throws IOException {
		while (iScanBufCount < aLength && iScanBufCount < iScanBufSize) {
			if (loadBuf() < 0)
				break;
		}

		aLength = min(aLength, iScanBufCount);
		if (aLength <= 0)
			return "";

		final StringBuffer s = new StringBuffer();
		int i = aLength;
		int p = iScanBufPos;
		while (i > 0) {
			s.append((char) (iScanBuf[p] & 0x00FF));
			p++;
			i--;
		}
		return s.toString();

	}

	/**
	 * Returns the bytes read, 0 when the buffer is already full, or EOF. Every path that returns
	 * rescans the whole buffer from index 0.
	 */
	private int loadBuf() throws IOException {
		int av;

		if (iScanBufPos > 0) {
			for (int i = 0; i < iScanBufCount; i++)
				iScanBuf[i] = iScanBuf[iScanBufPos + i];
			iScanBufPos = 0;
		}

		av = super.available();
		// When nothing can be read without blocking, one byte is read first so the call waits for
		// data; if nothing more follows, it stops there.
		if (av == 0 && iScanBufCount < iScanBufSize) {
			int rc = super.read(iScanBuf, iScanBufCount, 1);
			if (rc <= 0) {
				iPatternPos = iSearcher.search(iScanBuf, 0, iScanBufCount);
				return EOF;
			}
			iScanBufCount += rc;
			av = super.available();
			if (av == 0) {
				iPatternPos = iSearcher.search(iScanBuf, 0, iScanBufCount);
				return rc;
			}
		}
		// Reads no more than the free space and no more than what is available without blocking.
		int max = iScanBufSize - iScanBufCount;
		if (av >= 0 && max > av)
			max = av;
		int rc = super.read(iScanBuf, iScanBufCount, max);
		if (rc < 0) {
			iPatternPos = iSearcher.search(iScanBuf, 0, iScanBufCount);
			return EOF;
		}
		iScanBufCount += rc;
		iPatternPos = iSearcher.search(iScanBuf, 0, iScanBufCount);
		return rc;
	}

	private static final int min(int a, int b) {
		return (a < b) ? a : b;
	}

}
