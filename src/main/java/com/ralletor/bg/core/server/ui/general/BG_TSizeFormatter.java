/*
 * Turns a byte count into a localized size string. It picks bytes, KB, MB, GB or TB in binary
 * steps of 1024 and shows 0, 0, 1, 2 and 2 fraction digits for those units. The unit names are
 * translated once in the constructor from the measure database, which is registered when the class
 * loads.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.text.NumberFormat;

public class BG_TSizeFormatter implements BG_IFormatter<Number> {

	private NumberFormat mNumberFormat0Digits;
	private NumberFormat mNumberFormat1Digit;
	private NumberFormat mNumberFormat2Digits;

	private String mBytes;
	private String mKB;
	private String mMB;
	private String mGB;
	private String mTB;

	static {
		// Runs at class initialization, so the database is registered before any constructor
		// translates the measure.* keys.
		Loc.addDatabase("measure");
	}



	public BG_TSizeFormatter() {
		mNumberFormat0Digits = NumberFormat.getInstance();
		mNumberFormat0Digits.setMaximumFractionDigits(0);

		mNumberFormat1Digit = NumberFormat.getInstance();
		mNumberFormat1Digit.setMaximumFractionDigits(1);

		mNumberFormat2Digits = NumberFormat.getInstance();
		mNumberFormat2Digits.setMaximumFractionDigits(2);

		mBytes = Loc.translate("measure.plural.B");
		mKB = Loc.translate("measure.symbol.KB");
		mMB = Loc.translate("measure.symbol.MB");
		mGB = Loc.translate("measure.symbol.GB");
		mTB = Loc.translate("measure.symbol.TB");
	}



	/**
	 * Returns a String representation of the given byte size
	 * 
	 * @param number bytes
	 * 
	 * @return byte size as string
	 */
	public String getString(Number number) {
		// Null and negative counts both give an empty string, and fractional Numbers are truncated
		// by longValue.
		if (number == null) {
			return "";
		}
		
		long value = number.longValue();

		if (value < 0) {
			return "";
		}

		String result;
		long   kb = 1024;
		long   mb = 1024*1024;
		long   gb = 1024*1024*1024;
		// The L suffixes keep the product in long arithmetic: 2^40 would overflow int, while gb at
		// 2^30 still fits.
		long   tb = 1024L*1024L*1024L*1024L;

		if (value < kb) {
			result = mNumberFormat0Digits.format(value) + " " + mBytes;
		}
		else if (value < mb) {
			// Example: 1536 bytes gives 1.5, which the zero-digit format rounds half-even to 2 KB.
			// 5,500,000 bytes falls to the MB branch as about 5.2 MB.
			result = mNumberFormat0Digits.format(((double)value) / (double)kb) + " " + mKB;
		}
		else if (value < gb) {
			result = mNumberFormat1Digit.format(((double)value) / (double)mb) + " " + mMB;
		}
		else if (value < tb) {
			result = mNumberFormat2Digits.format(((double)value) / (double)gb) + " " + mGB;
		}
		else {
			result = mNumberFormat2Digits.format(((double)value) / (double)tb) + " " + mTB;
		}

		return result;
	}

}
