/*
 * Returns the JSON node unchanged, for callers that want the raw tree instead of a mapped object.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;

public class CM_TNodeParser extends CM_TObjParser<JsonNode> {
    /** Parser implementation */
    @Override
    public JsonNode parse(JsonNode pNode) throws Exception {
        return pNode;
    }
}
