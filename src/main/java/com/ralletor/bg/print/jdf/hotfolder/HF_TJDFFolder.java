package com.ralletor.bg.print.jdf.hotfolder;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.hotfolders.server.HF_IHotFolderImpl;
import com.ralletor.bg.core.server.hotfolders.server.HF_TFW;
import com.dorviza.jdf.srv.JDF_TProxy;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class HF_TJDFFolder implements HF_IHotFolderImpl {
	private HF_TFW iProxyProvider;
	private static Logger sLogger = Logger
	.getLogger(HF_TJDFFolder.class);

	public void Destroy() {
	    
	}
	/**
	 * Only an HF_TFW service is kept. It supplies the JDF proxy, so it must be injected before
	 * NewFilesArrived runs.
	 */
	public void AcceptInjection(String aName, Object aService) {
	  if (aService instanceof HF_TFW) {
	    iProxyProvider = (HF_TFW) aService;
	  }

	}
	public void NewFilesArrived(BG_TURL aRootFolder,BG_TURL[] aFiles,Hashtable aMetaData) throws Exception {
	    JDF_TProxy lJDFproxy = iProxyProvider.GetJDFProxy();
	    for(int i=0;i<aFiles.length;i++) {
	    	BG_TURL lURL = aFiles[i];
	    	 File lFile = new File(lURL.LocalName());
	    	 // A missing file is skipped, and the remaining files in aFiles are still
	    	 // audited.
	    	 if (!lFile.exists()) {
	    		 sLogger.info("The file " + lURL.toString2() + " no longer exists so no action can be performed on it!");
	    		 continue;
	    	 }
	         lJDFproxy.auditJDF(lURL);
	    }
	}
	/**
	 * Returns the meta data unchanged; no location mapping is needed.
	 * 
	 * @param aMetaData
	 *          Hashtable containing meta data
	 * @param aRealLocation
	 *          The real location
	 * @param aTranslatedLocation
	 *          The location to translate
	 * @return The given metadata
	 */
	public Hashtable translate(Hashtable aMetaData, BG_TURL aRealLocation,
	                           BG_TURL aTranslatedLocation) {
	    return aMetaData;
	}

}
