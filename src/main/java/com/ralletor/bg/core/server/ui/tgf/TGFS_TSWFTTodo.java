package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.dorviza.wf.editor2.model.WFE_TTodo;

/**
 * Simple extension to WFE_TTodo which contains the taskID from which this todo originates
 *
 */
public class TGFS_TSWFTTodo extends WFE_TTodo {

	/**
	 * The taskID from which this todo originates.
	 */
	private String mTaskID;
	/**
	 * The full todo also should be stored
	 */
	private TD_TTodoWrapper mTodoWrapper;
	
	/**
	 * Both values are stored as given, and neither is checked for null.
	 */
	public TGFS_TSWFTTodo(String pTaskID, TD_TTodoWrapper pTodoWrapper) {
		super();
		mTaskID = pTaskID;
		mTodoWrapper = pTodoWrapper;
	}

	/**
	 * Get the task ID for this todo
	 */
	public String getTaskID() {
		return mTaskID;
	}
	
	/**
	 * Get the wrapped todo
	 */
	public TD_TTodoWrapper getTodoWrapper() {
		return mTodoWrapper;
	}
}
