/*
 * Opens the files of the current selection in an external viewer supplied as an FS_IViewerHandler.
 * The operation is enabled only when a handler exists and getFileTypes() reports at least one
 * type. On action, it takes the URLs from getFiles(true), turns each into a BG_TFileInfo with
 * getFileInfo, and hands the resulting array to the handler together with the frame.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;

import java.awt.event.ActionEvent;
import java.util.Vector;

public class View extends BaseFile {
	
	private FS_IViewerHandler iViewerHandler;
	
	/**
	 * Constructor
	 */
	public View(BSOperationManager theManager, FS_IViewerHandler theViewerHandler){
	    super(theManager);
		iViewerHandler = theViewerHandler;
		setName(Loc.translate("BSProducts.Operation.View")); //$NON-NLS-1$
		setActionCommand("viewer"); //$NON-NLS-1$
	}
	
	/**
	 * Updates the state of the operation.
	 */
	@Override
    public void update(){
		setEnabled(iViewerHandler != null && getFileTypes().length > 0);
	}
	
	/**
	 * Opens the selected files in the viewer.
	 */
	@Override
    public void actionPerformedImpl(ActionEvent theE) throws Exception {
		// Repeats the enablement check because the action can be invoked without going through
		// update.
		if (iViewerHandler == null){
			return;
		}
		
		Vector files = getFiles(true);
	    Vector fileInfos = new Vector();
        for (int i = 0; i < files.size(); i++) {
            // getFileInfo receives the position along with the URL. URLs that give no info are
            // skipped, so 3 files with one null yield a 2-element array.
            BG_TFileInfo fileInfo =  getFileInfo(i, (BG_TURL) files.elementAt(i));
            if (fileInfo != null){
                fileInfos.add(fileInfo);
            }
        }
        BG_TFileInfo[] viewInfos = new BG_TFileInfo[fileInfos.size()];
        fileInfos.toArray(viewInfos);
        iViewerHandler.View(getFrame(), viewInfos);
	}
	
}
