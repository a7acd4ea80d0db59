/*
 * Queue entry holding a command string; its arguments go to SimpleQueueEntry and GetArgs reads
 * them back.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.utl.SimpleQueueEntry;

class MRG_TRequest
	extends SimpleQueueEntry
{
	public String iCommand;

	public MRG_TRequest(String aCommand, Object aArgs)
	{
		super(aArgs);
		iCommand = aCommand;
	}

	final Object GetArgs()
	{
		return GetTaskDescription();
	}
}
