/*
 * Builds a CM_TTicketEntry from a JSON node through a parser created with the "AETicket-" prefix:
 * initialize fills the base fields, then each ticket field is read as a string property and the
 * tags as a multi-valued property.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;

public class CM_TTicketEntryParser extends CM_TObjParser<CM_TTicketEntry>
{
	private CM_TRSJsonParser createJsonParser(JsonNode hamap)
	{
		return new CM_TRSJsonParser(hamap, "AETicket-", iFmt);
	}
	public CM_TTicketEntry parse(JsonNode value)  throws Exception
	{
		final CM_TRSJsonParser jp = createJsonParser(value);
		final CM_TTicketEntry para = new CM_TTicketEntry();
		para.initialize(jp);
		// Falls back to the plain id property only when initialize found no node id.
		if (para.getNodeId() == null)
			para.setNodeId(jp.getStringProperty("id"));
		para.setTaskName(jp.getStringProperty("TaskName"));
		para.setTicketName(jp.getStringProperty("Name"));
		para.setDescription(jp.getStringProperty("Description"));
        para.setTags(jp.getMultiValueStringProperty("Tags"));
		para.setUserName(jp.getStringProperty("UserName"));
		para.setUserDesc(jp.getStringProperty("UsrDesc"));
		para.setCloudML(jp.getStringProperty("Location"));
		para.setCloudBy(jp.getStringProperty("Operator"));
		para.setChangeLog(jp.getStringProperty("ChangeLog"));
		return para;
	}
}
