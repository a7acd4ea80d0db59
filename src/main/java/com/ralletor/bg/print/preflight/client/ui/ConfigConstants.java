/*
 * Holds string keys shared by the preflight client UI: names of configuration properties for
 * engine type resources, and parameter keys for preflight settings that all share the "Preflight."
 * prefix.
 */
package com.ralletor.bg.print.preflight.client.ui;

public interface ConfigConstants {
	
	 static final String PROP_LOCALIZED_NAME = "LocalizedName";
	 static final String RESOURCE_ENGINE_TYPES = "Resources/Tasks/Preflight/EngineTypes";
	 static final String PROP_EXECUTOR_CLASS = "ExecutorClass";
	 static final String PROP_PROFILE_DIR = "DefaultProfileFolder";
	 static final String PROP_ACTION_DIR = "DefaultActionFolder";
	 static final String PROP_ENGINE_PATH = "CmdLinePath";
	 static final String PROP_ENABLED = "Enabled";
	
	
	/**
	 * Each key below names one preflight setting: the engine, the profile, the action, the report,
	 * and the flags for failures and warnings.
	 */
	static final String TICKET_PARAM_ENGINE = "Preflight.engine";
	static final String TICKET_PARAM_PROFILE = "Preflight.profile";
	static final String TICKET_PARAM_ACTION = "Preflight.action";
	static final String TICKET_PARAM_REPORT = "Preflight.report";
	static final String TICKET_PARAM_FAIL_ERROR = "Preflight.failError";
	static final String TICKET_PARAM_WARN_ERROR = "Preflight.warnError";



}
