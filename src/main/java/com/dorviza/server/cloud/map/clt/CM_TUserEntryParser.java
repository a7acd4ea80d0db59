/*
 * Builds a CM_TUserEntry from the node's email field; a node without that field raises a
 * NullPointerException.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;

public class CM_TUserEntryParser
{
	public CM_TUserEntry parse(JsonNode value)
	{
		final CM_TUserEntry para = new CM_TUserEntry();
		para.setEmail(value.get("email").textValue());
		return para;
	}

}
