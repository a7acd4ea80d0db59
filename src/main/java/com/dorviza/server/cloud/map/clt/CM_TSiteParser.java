/*
 * Builds a CM_TSite from a JSON node: initialize fills the base repo-entry fields, then the site
 * name, organization id, repository id and application type are read as string properties through
 * a parser created with the "@" prefix.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;

public class CM_TSiteParser extends CM_TObjParser<CM_TSite>
{
	private CM_TRSJsonParser createJsonParser(JsonNode hamap)
	{
		return new CM_TRSJsonParser(hamap, "@", iFmt);
	}
	public CM_TSite parse(JsonNode value)  throws Exception
	{
		final CM_TRSJsonParser jp = createJsonParser(value);
		final CM_TSite para = new CM_TSite();
		para.initialize(jp);
		para.setSiteName(jp.getStringProperty("siteName"));
		para.setOrganizationId(jp.getStringProperty("repo-accountNumber"));
		para.setRepoId(jp.getStringProperty("repo-repositoryID"));
		para.setApplicationType(jp.getStringProperty("applicationType"));
		return para;
	}
}
