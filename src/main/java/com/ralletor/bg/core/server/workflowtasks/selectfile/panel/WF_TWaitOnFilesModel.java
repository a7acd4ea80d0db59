/*
 * Options model for waiting on files: reports whether the "cont.time" option is on, and treats
 * waiting as being on files unless "cont.col.filespages" holds "P".
 */
package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

class WF_TWaitOnFilesModel extends WF_TOptionsModel {

	WF_TWaitOnFilesModel() {
	} // WF_TWaitOnFilesModel()

	boolean IsQuitWaitingOn() {
		return (IsOptOn("cont.time"));
	}

	boolean IsWaitingOnFiles() {
		boolean r = true;

		Object o = getOption("cont.col.filespages");
		// A missing value or a value other than "P" keeps the default of true.
		if ((o != null) && (o instanceof String) && ("P".equals(o))) {
			r = false;
		}

		return (r);
	}
} // class WF_TWaitOnFilesModel
