package com.dorviza.utl.sea;

/**
 * Boyer-Moore search of a byte pattern in a byte buffer (bad character rule).
 * A String pattern is taken one char per byte (chars 0..255), as BMByteSearchStream
 * reads bytes back into chars.
 */
public class BMByteSearch {
	private byte[] iPattern;
	private int[] iSkip = new int[256];

	public BMByteSearch(String aPattern) {
		this(toBytes(aPattern));
	}

	public BMByteSearch(byte[] aPattern) {
		iPattern = aPattern.clone();
		final int len = iPattern.length;
		for (int i = 0; i < 256; i++)
			iSkip[i] = len;
		// distance from the last occurrence of a byte (last position excluded) to the pattern end
		for (int i = 0; i < len - 1; i++)
			iSkip[iPattern[i] & 0xFF] = len - 1 - i;
	}

	public int getPatternLength() {
		return iPattern.length;
	}

	public int search(byte[] aBuf) {
		return search(aBuf, 0, aBuf.length);
	}

	/**
	 * Returns the index in aBuf of the first match within aBuf[aOffset .. aOffset+aLength-1],
	 * or -1 if there is none.
	 */
	public int search(byte[] aBuf, int aOffset, int aLength) {
		final int plen = iPattern.length;
		int end = aOffset + aLength;
		if (end > aBuf.length)
			end = aBuf.length;
		if (aOffset < 0 || plen == 0 || end - aOffset < plen)
			return -1;
		int pos = aOffset;
		while (pos <= end - plen) {
			int j = plen - 1;
			while (j >= 0 && aBuf[pos + j] == iPattern[j])
				j--;
			if (j < 0)
				return pos;
			pos += iSkip[aBuf[pos + plen - 1] & 0xFF];
		}
		return -1;
	}

	private static byte[] toBytes(String aPattern) {
		final byte[] b = new byte[aPattern.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) aPattern.charAt(i);
		return b;
	}
}
