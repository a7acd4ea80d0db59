/*
 * Reads a fixed set of descriptive properties from one JSON node into a string-keyed map, using a
 * CM_TRSJsonParser created with a null prefix, with the ec_s@ and ec_t@ parts written into each
 * property name here.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

public class CM_TSNParser extends CM_TObjParser<Object>
{
	private CM_TRSJsonParser createJsonParser(JsonNode hamap)
	{
		return new CM_TRSJsonParser(hamap, null, iFmt);
	}
	public HashMap<String, Object> parse(JsonNode value)  throws Exception
	{
		final CM_TRSJsonParser jp = createJsonParser(value);

		// Every key is put even when the parser returns null for it, since HashMap accepts null
		// values, so callers always see all seven keys.
		HashMap<String, Object> lts = new HashMap<>();
		lts.put("UserName", jp.getStringProperty("ec_s@displayName"));
		lts.put("Name", jp.getName());
		lts.put("path", jp.getFullPath());
		lts.put("nodeId", jp.getStringProperty("nodeId"));
		lts.put("Description", jp.getStringProperty("ec_t@description"));
		lts.put("Category", jp.getStringProperty("ec_s@category"));
		lts.put("ModificationDate", jp.getModificationDate());

		return lts;

	}
}
