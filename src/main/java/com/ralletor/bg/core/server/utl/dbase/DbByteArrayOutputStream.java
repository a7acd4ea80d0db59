package com.ralletor.bg.core.server.utl.dbase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Used by BGRecordsFile, the class allows access to the ByteArrayOutputStream
 * superclass's protected "buf[]" array.
 */

class DbByteArrayOutputStream extends ByteArrayOutputStream {
	public DbByteArrayOutputStream() {
		super();
	}

	public DbByteArrayOutputStream(int anInitialBufSize) {
		super(anInitialBufSize);
	}

	/**
	 * Writes whatever is currently held in the stream to the passed output.
	 */
	public void writeTo(DataOutput out) throws IOException {
		// Writes only the size() valid bytes, not the whole backing array.
		out.write(buf, 0, super.size());
	}

	/**
	 * Returns the internal array itself. It may be longer than size(), and it is replaced when the
	 * stream grows.
	 */
	public byte[] GetBuffer() {
		return buf;
	}
}
