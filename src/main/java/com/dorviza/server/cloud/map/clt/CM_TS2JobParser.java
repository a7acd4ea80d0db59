/*
 * Builds a CM_TS2Job with the "@" prefix, so a source key like "ec_x@jobId" is indexed as "@jobId"
 * and found by getStringProperty("jobId") before any unprefixed key.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;

public class CM_TS2JobParser extends CM_TObjParser<CM_TS2Job> {
    private CM_TRSJsonParser createJsonParser(JsonNode node) {
        return new CM_TRSJsonParser(node, "@", iFmt);
    }    

    @Override
    public CM_TS2Job parse(JsonNode node) throws Exception {
        CM_TRSJsonParser parser = createJsonParser(node);
    	
        CM_TS2Job file = new CM_TS2Job();
        file.initialize(parser);
        file.setMIS(parser.getStringProperty("MISId"));
        file.setJobId(parser.getStringProperty("jobId"));
        file.setJobPartId(parser.getStringProperty("jobPartId"));
        file.setDescription(parser.getStringProperty("description"));
        return file;
    }
    
}
