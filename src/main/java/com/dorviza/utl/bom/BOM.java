package com.dorviza.utl.bom;

import java.util.Arrays;

/**
 * The set of supported BOMs.
 * <p> 
 * Each instance holds the Byte Order Marks (BOM) and the corresponding CharSet name.
 * <p> 
 */
public enum BOM {
	/**
	 * UTF-8 BOM format.
	 */
	UTF_8    ( new byte[]{ (byte)0xEF, (byte)0xBB, (byte)0xBF }, "UTF-8" ),
	/**
	 * UTF-16 Little Endian BOM format.
	 */
	UTF_16_LE( new byte[]{ (byte)0xFF, (byte)0xFE          }, "UTF-16LE" ),
	/**
	 * UTF-16 Big Endian BOM format.
	 */
	UTF_16_BE( new byte[]{ (byte)0xFE, (byte)0xFF          }, "UTF-16BE" ),
	/**
	 * UTF-32 Little Endian BOM format.
	 */
	UTF_32_LE( new byte[]{ (byte)0xFF, (byte)0xFE, (byte)0x00, (byte)0x00 }, "UTF-32LE" ),
	/**
	 * UTF-32 Big Endian BOM format.
	 */
	UTF_32_BE( new byte[]{ (byte)0x00, (byte)0x00, (byte)0xFE, (byte)0xFF }, "UTF-32BE" );

	private final byte[] mBytes;

	/**
	 * A copy of the Byte Order Marks for the BOM.
	 * <p>
	 *
	 * Example:
	 * <pre>
	 * BOM bom = BOM.UTF_8;
	 * byte[] bytes = bom.getBytes();
	 * // '0xEF, 0xBB, 0xBF'
	 * </pre>
	 *
	 * @return      a copy of the Byte Order Marks for the BOM.
	 */
	public byte[] getBytes() {
		return Arrays.copyOf(mBytes, mBytes.length);
	}

	/**
	 * The number of bytes in the Byte Order Marks.
	 * <p>
	 *
	 * Example:
	 * <pre>
	 * BOM bom = BOM.UTF_8;
	 * int count = bom.getByteCount();
	 * // '3'
	 * </pre>
	 *
	 * @return      the number of bytes in the Byte Order Marks.
	 */
	public int getByteCount() {
		return mBytes.length;
	}

	/**
	 * The byte in the Byte Order Marks at the given index.
	 * <p>
	 *
	 * Example:
	 * <pre>
	 * BOM bom = BOM.UTF_8;
	 * byte b = bom.getByte(1);
	 * // '0xBB'
	 * </pre>
	 *
	 * @return      the byte in the Byte Order Marks at the given index.
	 */
	public byte getByte(int pIndex) {
		return mBytes[pIndex];
	}

	private final String mCharsetName;

	/**
	 * The name of the CharSet that corresponds to the BOM.
	 * <p>
	 *
	 * Example:
	 * <pre>
	 * BOM bom = BOM.UTF_8;
	 * String charsetName = bom.getCharsetName();
	 * // 'UTF-8'
	 * </pre>
	 *
	 * @return      the name of the CharSet that corresponds to the BOM.
	 */
	public String getCharsetName() {
		return mCharsetName;
	}

	/**
	 * Get the name of the CharSet that corresponds to the BOM.
	 * <p>
	 * same as getCharsetName()
	 *
	 * @return      the name of the CharSet that corresponds to the BOM.
	 */
	@Override
	public String toString() {
		return getCharsetName();
	}

	BOM(byte[] pBytes, String pCharsetName) {
		if(pBytes == null) {
			throw new NullPointerException("invalid bytes: null is not allowed");
		}

		if(pCharsetName == null) {
			throw new NullPointerException("invalid charset name: null is not allowed");
		}

		if(pCharsetName.isEmpty()) {
			throw new IllegalArgumentException("invalid charset name: empty string is not allowed");
		}

		mBytes = pBytes;
		mCharsetName = pCharsetName;
	}
}
