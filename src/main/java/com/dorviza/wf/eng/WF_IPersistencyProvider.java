package com.dorviza.wf.eng;

import java.util.Observer;
import java.util.Vector;

/**
 * Where the engine keeps its workflows, tokens, triggers and report lines. A workflow row is
 * { wfid, taskid, state, status, paused, definition }; a trigger is { trigger, tokenid, node, wfid }.
 */
public interface WF_IPersistencyProvider
{
	void StoreWF(String aWFId, String aTaskId, String aDefinition) throws Exception;

	Object[] FetchWF(String aWFId) throws Exception;

	Vector<String> ListWFs(String aState) throws Exception;

	void SetWFState(String aWFId, String aState, int aStatus) throws Exception;

	void SetWFPaused(String aWFId, boolean aPaused) throws Exception;

	void SetWFDefinition(String aWFId, String aDefinition) throws Exception;

	void StoreToken(WF_TToken aToken) throws Exception;

	WF_TToken FetchToken(String aTokenId) throws Exception;

	Vector<WF_TToken> ListTokens(String aWFId) throws Exception;

	void DeleteToken(String aTokenId) throws Exception;

	void AddTrigger(String aTrigger, String aTokenId, String aNode, String aWFId) throws Exception;

	void DeleteTrigger(String aTrigger) throws Exception;

	void IterateTriggersForWF(Observer aObserver, String aWFId) throws Exception;

	void AddEvent(String aWFId, String aNode, String aEvent, String aInfo) throws Exception;

	Vector<String[]> ListEvents(String aWFId) throws Exception;

	void SetPausedBlock(String aWFId, String aNode, boolean aPaused) throws Exception;

	Vector<String> ListPausedBlocks(String aWFId) throws Exception;
}
