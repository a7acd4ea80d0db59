/*
 * Tree node wrapping a cloud folder entry; a node without an entry is a placeholder, neither a
 * leaf nor named. valueOf builds a node from a location id and a slash-separated URI: the part
 * after the last slash, decoded, becomes the name, and the part before it, left as given, becomes
 * the path.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.dorviza.server.cloud.map.clt.CM_TFolderEntry;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.util.Objects;

public class FS_TCloudNode {
    private CM_TFolderEntry mFolderEntry;

    public static FS_TCloudNode valueOf(String locationId, String uri) {
        Objects.requireNonNull(locationId);
        Objects.requireNonNull(uri);

        // Following lines of code only works if path does not contain any special characters, such
        // as %20 (which represents ' ')
        String path;
        String name;
        // Example: for a/b/c the path is a/b and the name is the decoded c; with no slash the
        // whole URI serves as the path and, decoded, as the name.
        int position = uri.lastIndexOf("/"); //$NON-NLS-1$
        if (position == -1) {
            path = uri;
            name = CM_TProxy.decodePath(uri);
        } else {
            path = uri.substring(0, position);
            name = CM_TProxy.decodePath(uri.substring(position + 1));
        }
        return new FS_TCloudNode(CM_TProxy.FolderEntryFor(locationId, path, name));
    }

    public FS_TCloudNode() {
        this(null);
    }

    public FS_TCloudNode(CM_TFolderEntry aFolderEntry) {
        this.mFolderEntry = aFolderEntry;
    }

    /**
     * A leaf needs an entry that is not a folder; placeholders are never leaves.
     */
    public boolean isLeaf() {
        if (this.mFolderEntry == null) {
            return false;
        }
        return !this.mFolderEntry.isFolder();
    }

    public boolean isPlaceholder() {
        return this.mFolderEntry == null;
    }

    public CM_TFolderEntry getFolderEntry() {
        return this.mFolderEntry;
    }

    @Override
    public String toString() {
        if (this.mFolderEntry == null) {
            return "placeholder";
        }
        return this.mFolderEntry.getName();
    }
}
