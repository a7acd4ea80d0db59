package com.ralletor.bg.core.server.ui.fileselector;

import javax.json.JsonObject;

/**
 *
 * FS_ICloudFilter is a filter that builds a query clause for cloud searches.
 *
 */
public interface FS_ICloudFilter {
    /** Builds the query search criteria.*/
    public JsonObject createQueryClause();
}
