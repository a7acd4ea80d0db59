/*
 * Immutable holder that ties a parameter name and value to the TGFS_TSWFTToken it belongs to,
 * together with an icon; the constructor sets all four fields once.
 */
package com.ralletor.bg.core.server.ui.tgf;

import javax.swing.Icon;

public class TGFS_TSWFTTokenParameter 
{
	private final String mName;
	private final String mValue;
	
	private final TGFS_TSWFTToken mToken;
	private final Icon mIcon;
	
	public TGFS_TSWFTTokenParameter(String pName, String pValue, TGFS_TSWFTToken pToken, Icon pIcon) 
	{
		mName = pName;
		mValue = pValue;
		mToken = pToken;
		mIcon = pIcon;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
	
	public TGFS_TSWFTToken getToken() {
		return mToken;
	}
	
	public Icon getIcon() {
		return mIcon;
	}
}
