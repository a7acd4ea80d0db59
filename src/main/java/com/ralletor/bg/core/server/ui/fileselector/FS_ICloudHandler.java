/*
 * Declares accessors for a root path and a root node identifier.
 */
package com.ralletor.bg.core.server.ui.fileselector;

public interface FS_ICloudHandler {
    public String getRootPath();

    public String getRootNodeId();
}
