/*
 * Checks that FS_TNode.findChild returns the very child node for a URL whatever order its siblings
 * take: a parent is given a folder and a file whose name sorts first, and each is looked up by its
 * own URL.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import static org.junit.Assert.assertSame;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import org.junit.Test;

public class FS_TNodeTest
{
    private static BG_TFileInfo info(String url, byte type) throws Exception
    {
        BG_TFileInfo info = new BG_TFileInfo();
        info.SetURL(new BG_TURL(url));
        info.SetType(type);
        return info;
    }

    /**
     * Folders are listed before files, so a file whose name sorts before a folder's is still
     * found by its URL.
     */
    @Test
    public void findsAFileListedAfterAFolderWithALaterName() throws Exception
    {
        FS_TNode parent = new FS_TNode(info("file://localhost/data/jobs", BG_TFileInfo.sDirectory));
        FS_TNode folder = new FS_TNode(parent, info("file://localhost/data/jobs/zeta", BG_TFileInfo.sDirectory));
        FS_TNode file = new FS_TNode(parent, info("file://localhost/data/jobs/alpha.pdf", BG_TFileInfo.sFile));
        // The file goes in first and the folder second, so the folder has to be placed ahead of a
        // child already there.
        parent.addChildSorted(file);
        parent.addChildSorted(folder);

        assertSame(file, parent.findChild(file.getURL()));
        assertSame(folder, parent.findChild(folder.getURL()));
    }
}
