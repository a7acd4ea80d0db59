package com.dorviza.wf.swft.task;

import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.wf.eng.WF_TEngine;
import com.dorviza.wf.srv.plugin.bs.task.BS_TServiceProvider;
import com.dorviza.wf.swft.srv.WM_IContinuation;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

/**
 * The "swft" task: it starts the workflow of its ticket (the WorkFlowDefinition parameter the
 * workflow editor saved) in the engine, with the task's input files and the ticket's parameters
 * as the first token's data. The task stays running (asynchronous) until the workflow ends; the
 * service provider then finishes it with the status of the end the workflow reached.
 */
public class SWFT_TTask extends TW_TTask
{
	private DocumentBuilder iXMLParser;
	private WF_TEngine iWFEngine;
	private BS_TServiceProvider iBSServiceProvider;
	private WM_IContinuation iContinuation;

	public SWFT_TTask(AT_TTicket aTicket)
	{
		super(aTicket);
	}

	public void setXMLParser(DocumentBuilder aParser)
	{
		iXMLParser = aParser;
	}

	public void setWFEngine(WF_TEngine aEngine)
	{
		iWFEngine = aEngine;
	}

	public void setBSServiceProvider(BS_TServiceProvider aSP)
	{
		iBSServiceProvider = aSP;
	}

	public void setContinuation(WM_IContinuation aContinuation)
	{
		iContinuation = aContinuation;
	}

	@Override
	public int Execute(AT_TTicket aTicket) throws Exception
	{
		String definition;
		byte[] zipped = aTicket.getParameterUnZipped("WorkFlowDefinition");
		if (zipped != null)
			definition = new String(zipped, "UTF-8");
		else
			definition = (String) aTicket.Parameters().get("WorkFlowDefinition");
		if (definition == null)
		{
			Error("swft.err.nodefinition");
			return sStatus_Error;
		}
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		Vector<String> files = new Vector<String>();
		for (int i = 0; i < NumberTaskInputs(); i++)
			files.add(GetTaskInputContext(i).InputFile().toString());
		data.put("files", files);
		data.put("origin", new Vector<String>(files));
		Hashtable<String, String> params = new Hashtable<String, String>();
		for (Enumeration e = aTicket.Parameters().keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			Object value = aTicket.Parameters().get(key);
			if (value instanceof String && !"WorkFlowDefinition".equals(key))
				params.put(key.toString(), (String) value);
		}
		data.put("params", params);
		if (aTicket.UserName() != null)
			data.put("user", aTicket.UserName());
		iBSServiceProvider.BeginSWFT(TaskID());
		Integer ended;
		iContinuation.register(1);
		try
		{
			String wfId = iWFEngine.StartWF(TaskID(), definition, data);
			Log("Workflow " + wfId);
		}
		finally
		{
			iContinuation.register(-1);
			ended = iBSServiceProvider.EndSWFT(TaskID());
		}
		return ended != null ? ended.intValue() : sStatus_ASync;
	}
}
