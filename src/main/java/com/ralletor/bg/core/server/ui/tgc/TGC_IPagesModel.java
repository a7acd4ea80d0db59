package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

/**
 * getPublicParametersModel may return null, so check it before reaching the application bricks.
 * Passing true to isBigJobBag extends the size check to annexes.
 */
public interface TGC_IPagesModel 
{
	/**
	 * Get the page selection.
	 * @return the page selection: either TGC_ONE_PAGE, TGC_N_PAGES, or TGC_ALL_PAGES
	 */
	public Object getPageSelection();

	/**
	 * Define how page selection is handled
	 */
	public Object setPageSelection(Object selection);

	/**
	 * Check if the given inputs constitute a big jobbag.
	 * @param checkAnnexes check if any annexes
	 * @return TRUE if income file size exceeds max flatten size
	 */
	public boolean isBigJobBag(boolean checkAnnexes);

	/**
	 * Get a list of tasks through which input file objects can be accessed.
	 * @return the array of input file descriptions
	 */
	public BG_TFileInfo[] getChainInputs();

	/**
	 * Get the public parametes model.
	 * When this is non-<i>null</i>, the model provides access
	 * to all application 'bricks' of the current task.
	 */
	public TGFS_TPublicParametersModel getPublicParametersModel();
}
