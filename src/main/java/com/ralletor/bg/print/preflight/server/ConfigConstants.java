package com.ralletor.bg.print.preflight.server;

/**
 * Constants needed to communicate with config and other tasks.
 * The interface just defines some
 * names. The named
 * constants cannot be changed anyway.
 * 
 */
public interface ConfigConstants
{
	// definitions for our preflight config resource:
	public static final String PROP_LOCALIZED_NAME = "LocalizedName";
	/**
	 * Each engine type is a sub key, for example RESOURCE_ENGINE_TYPES + "/" + type, holding the
	 * PROP_ entries below.
	 */
	public static final String RESOURCE_ENGINE_TYPES = "Resources/Tasks/Preflight/EngineTypes";

	// definitions for config entries per engine type sub key:
	public static final String PROP_EXECUTOR_CLASS = "ExecutorClass";
	public static final String PROP_PROFILE_DIR = "DefaultProfileFolder";
	public static final String PROP_ACTION_DIR = "DefaultActionFolder";
	public static final String PROP_ENGINE_PATH = "CmdLinePath";
	public static final String PROP_ENABLED = "Enabled";
	public static final String PROP_LANGUAGE = "Language";
	public static final String PROP_UNIT = "Unit";
	public static final String PROP_REPORT_TYPE = "ReportType";

	// preflight task parameters included in the ticket:
	public static final String TICKET_PARAM_ENGINE = "Preflight.engine";
	public static final String TICKET_PARAM_PROFILE = "Preflight.profile";
	/**
	 * Holds either a single BG_TURL or a BG_TList of them.
	 */
	public static final String TICKET_PARAM_ACTION = "Preflight.action";
	/**
	 * Holds a String that is resolved to a URL.
	 */
	public static final String TICKET_PARAM_REPORT = "Preflight.report";
	public static final String TICKET_PARAM_FAIL_ERROR = "Preflight.failError";
	/**
	 * Holds an Integer or a BG_TUInt32.
	 */
	public static final String TICKET_PARAM_WARN_ERROR = "Preflight.warnError";
}
