/*
 * Single callback that receives each queue event as one Hashtable argument.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import java.util.Hashtable;

interface TM_IQueueListener {

	void HandleQueueEvent(Hashtable wipCols);
	
}
