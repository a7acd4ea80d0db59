package com.ralletor.bg.core.server.bgmware;

/**
 * Reusable input buffer for reading blocks (BGM_TSupport.ReadBlock).
 * <p>
 * The backing array only grows; after a read, the first GetLength() bytes
 * hold the block, later bytes may hold data of earlier blocks.
 * </p>
 */
public final class BGM_TBuf
{
	private static final int	sDefaultCapacity = 4096;

	private byte[]				iBuffer;
	private int					iLength = 0;

	public BGM_TBuf()
	{
		this(sDefaultCapacity);
	}

	public BGM_TBuf(int pCapacity)
	{
		iBuffer = new byte[Math.max(pCapacity, 0)];
	}

	/**
	 * Grows the backing array to hold at least pCapacity bytes;
	 * the bytes already held are kept.
	 */
	public void EnsureCapacity(int pCapacity)
	{
		if (pCapacity > iBuffer.length)
		{
			int n = Math.max(pCapacity, iBuffer.length * 2);
			if (n < 0)
			{
				// doubling overflowed
				n = pCapacity;
			}
			byte[] b = new byte[n];
			System.arraycopy(iBuffer, 0, b, 0, iLength);
			iBuffer = b;
		}
	}

	/**
	 * @return
	 * 		the backing array (may be longer than GetLength())
	 */
	public byte[] GetBuffer()
	{
		return iBuffer;
	}

	/**
	 * @return
	 * 		the number of valid bytes
	 */
	public int GetLength()
	{
		return iLength;
	}

	/**
	 * @param pLength
	 * 		the number of valid bytes; at most the capacity
	 */
	public void SetLength(int pLength)
	{
		if (pLength < 0 || pLength > iBuffer.length)
		{
			throw new IndexOutOfBoundsException(
							pLength + " / " + iBuffer.length);
		}
		iLength = pLength;
	}
}
