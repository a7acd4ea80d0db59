package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TGFS_TSWFTToken extends WFE_TToken {
	
	public static final String PROPNAME_STATUS = "status";

	private String mTaskID;
	private String mWorkflowTaskID;
	private List<String> mTriggeredTaskIDs = new ArrayList<String>();
	private Map<String, TD_TTodoWrapper> mTodos = new HashMap<String, TD_TTodoWrapper>();
	private Object mData;
	
	public TGFS_TSWFTToken(String pID, String[] pValues, String pParentID) {
		super(pID, pValues, pParentID);
		// Only a token without a parent starts visible.
		setVisible(pParentID == null);
	}
	
	public void setTaskID(String pTaskID) {
		mTaskID = pTaskID;
	}
	
	public void setWorkflowTaskID(String pWorkflowTaskID) {
		mWorkflowTaskID = pWorkflowTaskID;
	}
	
	/**
	 * The list is stored as given. Later changes made by the caller show through
	 * getTriggeredTaskIDs().
	 */
	public void setTriggeredTaskIDs(List<String> pTriggeredTaskIDs) {
		mTriggeredTaskIDs = pTriggeredTaskIDs;
	}
	
	public void setData(Object pValue) {
		mData = pValue;
	}
	
	/**
	 * Add a TODO that belongs to this token
	 * It stores the todo in a map with the key and the wrapper.
	 * When the first todo is added to the token, the token is marked as requiring attention.
	 */
	public void addTodo(String pKey, TD_TTodoWrapper pWrapper) {
		// A duplicate key replaces the earlier wrapper, so the count does not grow. Attention is
		// set when the map holds exactly one entry after the put.
		mTodos.put(pKey, pWrapper);
		if (mTodos.size() == 1) {
			setRequiresAttention(true);
		}
	}
	
	/**
	 * Removes a todo from a token.
	 * When no todos remain, the token no longer requires attention.
	 */
	public void removeTodo(String pKey, TD_TTodoWrapper pWrapper) {
		mTodos.remove(pKey);
		// Clears attention whenever the map is empty, even if the key was not present.
		if (mTodos.isEmpty()) {
			setRequiresAttention(false);
		}
	}
	
	/**
	 * Get the TaskID on which this token is executing
	 */
	public String getTaskID() {
		return mTaskID;
	}
	
	/**
	 * Get the TaskID for the WorkflowTask
	 */
	public String getWorkflowTaskID() 
	{
	    return mWorkflowTaskID;
	}
	
	public List<String> getTriggeredTaskIDs() 
	{
		return mTriggeredTaskIDs;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
    public WFE_TOperation getOperationFromTaskID(String pTaskID) {
		
		// Iterate all operations on this token and check if one matches the given ID 
		List<WFE_TOperation> wOperations = (ArrayList<WFE_TOperation>) (ArrayList) getOperations();
		for (WFE_TOperation lSWFTOperation : wOperations) 
		{
			TGFS_TSWFTOperation wSWFTOperation = (TGFS_TSWFTOperation) lSWFTOperation;
			if (wSWFTOperation.getID().equals(pTaskID))
			{
				return wSWFTOperation;
			}
		}
		return null;
	}
	
	public Object getData() {
		return mData;
	}
}
