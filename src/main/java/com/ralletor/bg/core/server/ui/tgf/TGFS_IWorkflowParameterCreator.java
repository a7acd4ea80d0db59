package com.ralletor.bg.core.server.ui.tgf;

/**
 * This interface defines the interface needed for a task process to add a runtime
 * WorkflowParameter.
 * <p>
 * SEE ALSO - BG_TWorkflowRuntimeParam - TGF_ITask - TGF_ITaskModel
 *
 */
public interface TGFS_IWorkflowParameterCreator {
	/**
	 * Adds one runtime parameter, stored under the given key with the given value.
	 */
	public void createWorkflowParameter(String key, String value);
}
