/*
 * Declares the viewing and comparing services a file selector calls: viewing files in a viewer or
 * browser, comparing in a browser, checking what is viewable or comparable, verifying view files
 * for a URL, and holding one file as compare-board content through a setter and getter pair.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.pilotviewer.PV_IFolderHFVHandler;

import java.awt.Window;
import java.util.List;
import java.util.Vector;

public interface FS_IViewerHandler {
    /**
     * Six distinct byte codes, 1 to 6, in two groups of three (OK, None, Outdated), the second
     * group prefixed DF; their type matches the byte and byte[] results of VerifyViewFiles.
     */
    byte sVFOK = 1;
    byte sVFNone = 2;
    byte sVFOutdated = 3;
    byte sDFVFOK = 4;
    byte sDFVFNone = 5;
    byte sDFVFOutdated = 6;

    public void View(Window parent, BG_TFileInfo[] aFileInfos) throws Exception;

    public void ViewInBrowser(List<String> aInFiles) throws Exception;

    public void CompareInBrowser(List<String> aInFiles) throws Exception;

    public PV_IFolderHFVHandler GetFolderHFVHandler();

    public byte VerifyViewFiles(BG_TURL aURL) throws Exception;

    public byte[] VerifyViewFiles(BG_TURL aURL, Vector<String> aFiles) throws Exception;

    public boolean IsViewable(BG_TFileInfo aFileInfo);

    public boolean IsComparable(List<BG_TFileInfo> aFileInfos);

    boolean IsCompareSupported();

    String GetViewEngine(String aFileType);

    // Compare engine support
    void SetCompareBoardContent(BG_TFileInfo aFileInfo);

    BG_TFileInfo GetComparerBoardContent();

}
