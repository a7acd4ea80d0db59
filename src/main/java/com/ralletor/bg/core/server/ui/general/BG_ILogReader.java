package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;

/**
 * This interface is used to read log entries from a source.
 *
 */
public interface BG_ILogReader {
	/**
	 * The source is given as a plain Object; which types are accepted depends on the
	 * implementation.
	 */
	public void SetSource (Object aSource);
	public Integer GetSize () throws Exception;
	public BG_TDataBlock GetBlock (int aIndex, int aSize) throws Exception;
}
