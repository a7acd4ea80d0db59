/*
 * Holds a user's email address, which only the package can set.
 */
package com.dorviza.server.cloud.map.clt;

public class CM_TUserEntry
{
	private String iEmail;

	public String getEmail()
	{
		return iEmail;
	}

	void setEmail(String email)
	{
		iEmail = email;
	}

}
