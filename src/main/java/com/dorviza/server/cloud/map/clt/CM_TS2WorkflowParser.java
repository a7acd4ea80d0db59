/*
 * Builds a CM_TS2Workflow from one JSON node with the "@" prefix, filling only the base entry
 * fields.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;

public class CM_TS2WorkflowParser extends CM_TObjParser<CM_TS2Workflow> {
    private CM_TRSJsonParser createJsonParser(JsonNode node) {
        return new CM_TRSJsonParser(node, "@", iFmt);
    }    

    @Override
    public CM_TS2Workflow parse(JsonNode node) throws Exception {
        CM_TRSJsonParser parser = createJsonParser(node);
    	
        CM_TS2Workflow file = new CM_TS2Workflow();
        file.initialize(parser);
        return file;
    }
    
}
