package com.ralletor.bg.core.server.gen.mail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M_TAddressValidator {
	public static boolean isValidAddress(String pAddresses) {
		// An empty string counts as valid because it yields one empty, unchanged entry.
		return (Validate(pAddresses) == null);
	}
	
	/**
	 * This function takes a (semicolon delimited) list of mail addresses and either:
	 * 	- returns null if the list only contains valid email addresses, or
	 * 	- returns an array of two strings, where the first string contains the
	 * 	  cleaned list of email addresses, and the second string provides a reason for failure.
	 *
	 * If any of the email addresses starts with dots or at signs, those will be
	 * stripped and the second string of the array will explain why.
	 *
	 * If any of the email addresses contains any character other than alphanumeric
	 * characters, dots, at signs, underscores, hyphens, tildes and hash signs, those
	 * characters will be stripped out, and the second string of the array will explain
	 * that the user probably made a typo or something similar.
	 */
	public static String[] Validate(String pAddresses) {
		String[] vResult = null;
		// pAddresses must not be null. A run of semicolons is one separator, and a leading one
		// yields an empty first entry.
		String[] vAddresses = Pattern.compile("[;]+").split(pAddresses);
		String[][] vCleanStrings = new String[vAddresses.length][];
		boolean vChanged = false;
		for(int vI = 0; vI < vAddresses.length; vI++) {
			vCleanStrings[vI] = Validate1(vAddresses[vI]);
			if(vCleanStrings[vI] != null)
				vChanged = true;
		}
		if(vChanged) {
			vResult = new String[2];
			// The rebuilt list joins entries with single semicolons, so doubled and trailing
			// separators vanish from the cleaned string.
			StringBuffer vRes = new StringBuffer(pAddresses.length() + 1);
			for(int vI = 0; vI < vAddresses.length; vI++) {
				if(vI > 0)
					vRes.append(";");
				if(vCleanStrings[vI] == null)
					vRes.append(vAddresses[vI]);
				else {
					vRes.append(vCleanStrings[vI][0]);
					// Only the reason from the last changed address is kept.
					vResult[1] = vCleanStrings[vI][1];
				}
			}
			vResult[0] = vRes.toString();
		}
		return vResult;
	}
	
	/**
	 * Returns null when nothing changed; otherwise returns the cleaned address and a reason. A
	 * null input returns null.
	 */
	private static String[] Validate1(String pAddress) {
		String[] vResult = null;
		if(pAddress == null)
			return vResult;
		String vRes = pAddress;
		// First, remove any dots or @ signs at the beginning of the email address.
		Pattern vPexpr = Pattern.compile("^\\.|^\\@");
		Matcher vM = vPexpr.matcher(vRes);
		boolean vFound = vM.find();
		// Loops so that every leading dot or @ is stripped, e.g. ".@a@b" becomes "a@b".
		while(vFound) {
			if(vResult == null) {
				// first match, make sure we fill in our error text
				vResult = new String[2];
				vResult[1] = "Email addresses don't start with dots or @ signs.";
			}
			vResult[0] = vRes.length() > 0 ? vRes.substring(1) : "";
			vRes = vResult[0];
			vM.reset(vRes);
			vFound = vM.find();
		}

		// Next, remove any other disallowed characters, keeping track of
		// whether anything has been changed.
		StringBuffer vResB = null;
		boolean vHasChanged = false;
		vPexpr = Pattern.compile("[^A-Za-z0-9\\.\\@_\\-~#]+");
		vM = vPexpr.matcher(vRes);
		while(vM.find()) {
			if(vResB == null) {
				vResB = new StringBuffer(pAddress.length() + 1);
			}
			vHasChanged = true;
			vM.appendReplacement(vResB, "");
		}
		if(vHasChanged) {
			vM.appendTail(vResB);
			if(vResult == null)
				vResult = new String[2];
			vResult[0] = vResB.toString();
			// This reason overwrites the leading-character reason when both cleanups apply.
			vResult[1] = "Email addresses contained incorrect characters, such as spaces or commas.";
			vRes = vResult[0];
		}
		return vResult;
	}
}
