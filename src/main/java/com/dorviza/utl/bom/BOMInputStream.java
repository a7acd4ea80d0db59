package com.dorviza.utl.bom;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * An <code>InputStream</code> that determines the Byte Order Marks when creating the object. 
 * <p>
 * When created, a detected BOM has already been skipped, so the first read() returns the first byte after the BOM.
 * <p>
 */
public class BOMInputStream extends InputStream {
	private        PushbackInputStream mDelegate;
	private        BOM                 mBOM = null;

	private static class ByteCountComparator implements Comparator<BOM> {
		@Override
		public int compare(BOM pLeft, BOM pRight) {
			return pLeft.getByteCount() - pRight.getByteCount();
		}
	}

	/**
	 * Reads a chunk of bytes at the beginning of the input stream to check for a BOM.
	 * If a BOM is found, it is skipped.
	 * 
	 * See getBOM() to get the encoding of the stream
	 * <p>
	 *
	 * Example:
	 * <pre>
	 * try(BOMInputStream in = new BOMInputStream(new FileInputStream("hello.txt"))) {
	 *     BOM bom = in.getBOM(); // null if no BOM was found
	 * }
	 * </pre>
	 *
	 * @see #getBOM()
	 *
	 * @throws NullPointerException Thrown if the given inputstream is null
	 * @throws IOException Thrown if reading the input stream fails
	 */
	public BOMInputStream(InputStream  pInputStream) throws IOException {
		if(pInputStream == null) {
			throw new NullPointerException("invalid input stream: null is not allowed");
		}

		// longest BOMs first, so a longer BOM wins over a shorter one with the same prefix
		BOM[] bomArray = BOM.values();
		Arrays.sort(bomArray, Collections.reverseOrder(new ByteCountComparator()));

		int byteCount = 0;
		if(bomArray.length > 0) {
			byteCount = bomArray[0].getByteCount();
		}

		mDelegate = new PushbackInputStream(pInputStream, byteCount);

		byte[] firstBytes = new byte[byteCount];
		int    readByteCount = mDelegate.read(firstBytes);

		for(BOM bom : bomArray) {
			if(readByteCount < bom.getByteCount()) {
				continue;
			}

			boolean match = true;
			for(int bytesIndex = 0; bytesIndex < bom.getByteCount(); bytesIndex++) {
				if(firstBytes[bytesIndex] != bom.getByte(bytesIndex)) {
					match = false;
					break;
				}
			}

			if(match) {
				mBOM = bom;
				break;
			}
		}

		if(readByteCount > 0) {
			mDelegate.unread(firstBytes, 0, readByteCount);
		}

		if ( mBOM != null){
			mDelegate.skip(mBOM.getByteCount());
		}
	}

	/**
	 * Get the BOM at the beginning of the input stream.
	 * <p>
	 * This BOM has been determined when constructing the BOMInputStream.
	 * <p>
	 *
	 * @see BOMInputStream
	 *
	 * @return the BOM at the beginning of the input stream, or <code>null</code> if none was found.
	 */
	public BOM getBOM() {
		return mBOM;
	}

	/**
	 * Reads the next byte of data from the input stream with its BOMs skipped.
	 * <p>
	 *
	 * @return the next byte of data, or <code>-1</code> if the end of the stream has been reached.
	 * @exception IOException
	 */
	@Override
	public int read() throws IOException {
		return mDelegate.read();
	}

	/**
	 * Reads some number of bytes from the input stream with its BOMs skipped.
	 * <p>
	 *
	 * @return number of bytes read
	 * @exception IOException
	 */
	@Override
	public int read(final byte[] bytes) throws IOException, NullPointerException {
		return mDelegate.read(bytes, 0, bytes.length);
	}

	/**
	 * Reads up to a specified number of bytes from the input stream with its BOMs skipped.
	 * <p>
	 *
	 * @return number of bytes read
	 * @exception IOException
	 */
	@Override
	public int read(final byte[] bytes, int off, int len) throws IOException, NullPointerException {
		return mDelegate.read(bytes, off, len);
	}

	/**
	 *  Skips over and discards n bytes from this input stream with its BOMs skipped.
	 * <p>
	 *
	 * @return number of bytes skip
	 * @exception IOException
	 */
	@Override
	public long skip(long n) throws IOException {
		return mDelegate.skip(n);
	}

	@Override
	public int available() throws IOException {
		return mDelegate.available();
	}

	/**
	 * Closes this input stream and releases any system resources associated with the stream. If the stream is already closed then invoking this method has no effect.
	 * <p>
	 *
	 * @exception IOException
	 */
	@Override
	public void close() throws IOException {
		mDelegate.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
		mDelegate.mark(readlimit);
	}

	@Override
	public synchronized void reset() throws IOException {
		mDelegate.reset();
	}

	@Override
	public boolean markSupported() {
		return mDelegate.markSupported();
	}

}
