/*
 * Base post-RIP step carried by an imaging job: it stores a parent task id and a vector of output
 * URLs handed in by the setters, and returns that same vector from getModifiedOutputsList. Execute
 * does nothing and returns false, and packing writes and reads no data.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

public class ImagingPostRIPTask implements Cloneable, Serializable, BG_IPackable	
{
	private static final long serialVersionUID = 1L;
	protected String iParentTaskID;	
	protected Vector<BG_TURL> iOutputs = null;
	
	public boolean Execute(TM_TProxy aTaskManagerProxy) throws ImagingException
	{
		return false;
	}
	
	public void setParentTaskID(String aParentTaskID)
	{
		iParentTaskID = aParentTaskID;
	}
	
	public void setParentTaskOutputs(Vector<BG_TURL> aOutputs)
	{
		iOutputs = aOutputs;
	}
	
	public Vector<BG_TURL> getModifiedOutputsList()
	{
		return(iOutputs);
	}

	
	@Override
	public void BG_Pack(BG_IOutputStream aDataOutputStream) throws IOException {	}
	
	@Override
	public void BG_UnPack(BG_IInputStream aDataInputStream) throws IOException {	}
}
