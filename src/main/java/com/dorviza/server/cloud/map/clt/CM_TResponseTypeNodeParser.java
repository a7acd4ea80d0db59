/*
 * Turns one JSON node into a CM_TResponseTypeNode using a parser with no prefix, so only plain or
 * ec_...@-stripped property names match. When there is no nodeId property, the "id" property is
 * used instead.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;

public class CM_TResponseTypeNodeParser extends CM_TObjParser<CM_TResponseTypeNode> {
    private CM_TRSJsonParser createJsonParser(JsonNode node) {
        return new CM_TRSJsonParser(node, null, iFmt);
    }    

    @Override
    public CM_TResponseTypeNode parse(JsonNode node) throws Exception {
        CM_TRSJsonParser parser = createJsonParser(node);
    	
        CM_TResponseTypeNode entry = new CM_TResponseTypeNode();
        entry.initialize(parser);
        if (entry.getNodeId() == null) { // accept also the id instead of the nodeId
        	entry.setNodeId(parser.getStringProperty("id"));
        }
        return entry;
    }

}
