package com.ralletor.bg.core.server.ui.pilot2;

/**
 * Shared constants: the three view mode codes, clipboard names, monitor kinds and preference
 * names.
 */
public interface PL_IIF {

	String sJobMode = "JM";
	// job mode: user is working on jobs
	String sContainerMode = "CM";
	// container mode: user is working on files
	String sOverviewMode = "OM";
	// overview mode: user can view jobs and files at the same time

	// ---initial view
	String sAcViews = "MV";
	// main views

	String sClipTask = "Task";
	// possible content for clipboard handler
	String sClipRequest = "pendingRequest";
	// possible content for clipboard handler
	short sJobMonitor = 0;
	short sElementMonitor = 1;

	String sShowBar = "ShowBar";
	String sShowMonitor = "ShowMonitor";

	String sMiscSettingsPrefix = "PILOT";

}
