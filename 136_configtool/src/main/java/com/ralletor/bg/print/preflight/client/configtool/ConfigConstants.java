/*
 * Holds the config-server paths and property keys shared by the engine configuration nodes. These
 * are the task definition path and its input-format property, the engine-types tree path, and the
 * names of values kept in each engine's property table. It also holds default engine folder paths
 * and engine file names.
 */
package com.ralletor.bg.print.preflight.client.configtool;

public interface ConfigConstants {

	public final static String PROP_LOCALIZED_NAME = "LocalizedName";

	// config properties
	public final static String RESOURCE_TASK_DEFINITION = "Tasks/Instances/PreflightTask";
	public final static String TASK_PROP_INPUT_FORMAT = "InputFormats";

	/**
	 * Each child under this path is one engine; EngineNode writes its table to this path plus "/"
	 * plus its key.
	 */
	public final static String RESOURCE_ENGINE_TYPES = "Resources/Tasks/Preflight/EngineTypes";
	public final static String PROP_EXECUTOR_CLASS = "ExecutorClass";
	public final static String PROP_PROFILE_DIR = "DefaultProfileFolder";
	public final static String PROP_ACTION_DIR = "DefaultActionFolder";
	public final static String PROP_ENGINE_PATH = "CmdLinePath";
	/**
	 * Read from each engine table as a Boolean; if any engine has it true, PDF is kept in the
	 * task's input formats.
	 */
	public final static String PROP_ENABLED = "Enabled";
	public final static String PROP_LANGUAGE = "Language";
	public final static String PROP_LANGUAGES = "Languages";

	public final static String PROP_UNIT = "Unit";
	public final static String PROP_REPORT_TYPE = "ReportType";

	public final static String DEFAULT_ENGINE_PITSTOP = "C:\\Program Files\\Enfocus Software\\Enfocus PitStop Server 3.1";
	public final static String DEFAULT_ENGINE_PDFINSP = "C:\\Program Files\\pdfInspektor2 for Backstage";

	public final static String FILTER_ENGINE_PITSTOP = "EnfocusPitStopLibraryAA.dll";
	public final static String FILTER_ENGINE_PITSTOP4 = "PitStopLibraryAB.dll";

	public final static String FILTER_ENGINE_PDFINSP2 = "pdfInspektor2.exe";
	public final static String FILTER_ENGINE_PDFINSP3 = "pdfInspektor3.exe";
	public final static String FILTER_ENGINE_PDFINSP4 = "pdfInspektor4.exe";

}
