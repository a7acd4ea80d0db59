package com.dorviza.server.aewebapps.json;

import java.util.Base64;

/**
 * Same scheme as WA_TUtils.safeIdEncode and safeIdDecode. Changing one copy without the other
 * makes ids encoded in one place fail to decode, or decode differently, in the other.
 */
public class JSON_TIdSupport {

	public static String safeIdEncode(String pPlainId) {
		//URL-safe Base64 without trailing '=' padding; the number of removed '=' is appended as last character
		String base64ForHref = Base64.getUrlEncoder().encodeToString(pPlainId.getBytes());
		int lengthBeforeSafing = base64ForHref.length();
		String tmp = base64ForHref.replaceAll("=+$", ""); //remove any number of '=' characters at the end of the string
		int diff = lengthBeforeSafing - tmp.length();
		
		//diff can be 0, 1 or 2: that we can encode as '0', '1' and '2':
		String count = "0";
		if (diff == 1)
			count = "1";
		else if (diff == 2)
			count = "2";
		return  tmp + count;
	}
	
	public static String safeIdDecode(String pSafeId) {
		//Last character holds the number of removed '=' characters:
		String count = pSafeId.substring(pSafeId.length() - 1);
		String safeIdWithoutCount = pSafeId.substring(0, pSafeId.length() - 1);
		
		String tmp = safeIdWithoutCount;
		if (count.equals("1")) {
			tmp += "=";
		}
		else if (count.equals("2")) {
			tmp += "==";
		}
		return new String (Base64.getUrlDecoder().decode(tmp));
	}
}
