/*
 * Exposes a selection of job elements: the selected job, how many are selected, their file infos
 * and URLs, an iterator over the jobs, and a setter for a cancel flag.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.util.Iterator;

public interface PL_IJobSelection {

	PL_TJobElement getSelectedJob();

	int getSelectedCount();

	BG_TFileInfo[] getSelectedFInfos();

	BG_TURL[] getSelectedURLs();

	void setCanceled(boolean aSC);

	Iterator<PL_TJobElement> iterator();

}
