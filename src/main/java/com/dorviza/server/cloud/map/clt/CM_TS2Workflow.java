package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;
import java.io.PrintWriter;

public final class CM_TS2Workflow extends CM_TRepoEntry {
	private final static Short sVersion1 = 1;

	/**
	 * The last occurrence counts, e.g. "/x/Workflows/sub/wf" gives the decoded form of "sub/wf".
	 */
	private final static String sWFs = "/Workflows/";

	
    public String getResourcePath() { // path below the last Workflows folder, or the name if there is none
    	String path = getFullPath();
    	int ix = path.lastIndexOf(sWFs);
    	return ix < 0 ? getName() : CM_TProxy.decodePath(path.substring(ix + sWFs.length()));
    }
    

    @Override
    public final void BG_Pack(BG_IOutputStream aOut) throws IOException {
        // The tag precedes the base fields; BG_UnPack reads it first.
        aOut.WriteObject(sVersion1); // only for the initial version
        super.BG_Pack(aOut);
    }
    
    @Override
    public final void BG_UnPack(BG_IInputStream aIn) throws IOException {
        ((Number) aIn.ReadObject()).shortValue(); // the version is read but not checked
        super.BG_UnPack(aIn);
    }
    
    @Override
    public void BG_WriteTo(PrintWriter aInteractiveConsole) throws IOException {
        super.BG_WriteTo(aInteractiveConsole);
    }
    
}
