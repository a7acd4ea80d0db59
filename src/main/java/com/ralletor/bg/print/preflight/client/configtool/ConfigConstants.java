package com.ralletor.bg.print.preflight.client.configtool;

/**
 * Key names of the per-engine Hashtable stored under RESOURCE_ENGINE_TYPES/<engine name>.
 * ExecutorClass decides which of the parameter keys are written.
 */
public interface ConfigConstants
{
	/**
	 * base info of an engine saved in a hashtable
	 */
	//path
	public final static String PROP_LOCALIZED_NAME = "LocalizedName";
	public final static String PROP_EXECUTOR_CLASS = "ExecutorClass";
	public final static String PROP_ENGINE_PATH = "CmdLinePath";
	public final static String PROP_PROFILE_DIR = "DefaultProfileFolder";
	public final static String PROP_ACTION_DIR = "DefaultActionFolder";
	public final static String PROP_FILTER = "Filter";
	public final static String PROP_FILTER_NAME = "FilterName";
	//parameters
	public final static String PROP_ENABLED = "Enabled";
	public final static String PROP_LANGUAGE = "Language";
	public final static String PROP_LANGUAGES = "Languages";
	public final static String PROP_UNIT = "Unit";
	public final static String PROP_REPORT_TYPE = "ReportType";
	
	/**
	 * checkbox list with input format types
	 */
	public final static String RESOURCE_TASK_DEFINITION = "Tasks/Instances/PreflightTask";
	/**
	 * This child of the task definition holds the input format list. The list is emptied when no
	 * engine is enabled and gets "PDF" added when at least one is.
	 */
	public final static String TASK_PROP_INPUT_FORMAT = "InputFormats";
	
	/**
	 * list with all engine types
	 */
	public final static String RESOURCE_ENGINE_TYPES = "Resources/Tasks/Preflight/EngineTypes";
	
	/**
	 * default configuration for pitstop server
	 */
	public final static String DEFAULT_ENGINE_PITSTOP = "C:\\Program Files\\Enfocus Software\\Enfocus PitStop Server 3.1";  
	/**
	 * default configuration for pdfinspector
	 */
	public final static String DEFAULT_ENGINE_PDFINSP = "C:\\Program Files\\pdfInspektor2 for Backstage";
}
