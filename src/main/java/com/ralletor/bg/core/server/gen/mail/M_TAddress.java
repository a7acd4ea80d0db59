/*
 * Static helpers for single address strings: Create builds a UTF-8 display-name form through
 * InternetAddress, falling back to the raw address, and extractPersonal pulls a display name back
 * out.
 */
package com.ralletor.bg.core.server.gen.mail;

import jakarta.mail.internet.InternetAddress;

import java.io.UnsupportedEncodingException;

public class M_TAddress { // TODO : handle Arrays of Adresses
	public static String Create(String pAddress, String pPersonal) {
		String vAddress = pAddress;
		try {
			vAddress = new InternetAddress(pAddress, pPersonal, "UTF-8")
					.toString();
		} catch (UnsupportedEncodingException ex) {
			// use pAddress as default
		}
		return vAddress;
	}
	
	public static String extractPersonal(String pAddress) {
		if(pAddress == null)
			return null;
		String vPersonal = pAddress;
		int vNdx = vPersonal.indexOf('<');
		if(vNdx > 0)
			vPersonal = vPersonal.substring(0, vNdx).trim();
		vNdx = vPersonal.indexOf('@');
		if(vNdx == 0)
			vPersonal = null;
		else if(vNdx > 0)
			vPersonal = vPersonal.substring(0, vNdx);
		if(vPersonal != null)
			vPersonal = vPersonal.trim();
		return vPersonal;
	}
}
