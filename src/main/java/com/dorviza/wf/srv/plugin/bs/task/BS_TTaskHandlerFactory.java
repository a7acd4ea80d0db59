package com.dorviza.wf.srv.plugin.bs.task;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.utl.mime.Base64;
import com.dorviza.wf.eng.WF_ITaskExecuterFactory;
import com.dorviza.wf.eng.WF_TToken;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs task nodes ("bstask"): the node's ticket (copied into the workflow, or referenced in the
 * ticket server) is launched through the TaskManager with the token's files as inputs; when the
 * task has ended, the token leaves by OK, by Error, or on a warning by what the node's warning
 * policy says (okonwarning: OK, erroronwarning: Error, else the Warning channel), with the task's
 * outputs as its files.
 */
public class BS_TTaskHandlerFactory implements WF_ITaskExecuterFactory
{
	private BS_TServiceProvider iSP;

	public void setBSServiceProvider(BS_TServiceProvider aSP)
	{
		iSP = aSP;
	}

	public String Execute(WF_TToken aToken, Element aAction, Element aResource) throws Exception
	{
		AT_TTicket ticket = LoadTicket(aResource);
		// a ticket without a user runs on behalf of the workflow's user
		if (ticket.UserName() == null && aToken.getData().get("user") instanceof BG_TUserInfo)
			ticket.SetUserName((BG_TUserInfo) aToken.getData().get("user"));
		String taskId = iSP.LaunchTask(ticket, aToken.getFiles(), aToken.getWFId());
		aToken.setTrigger(taskId);
		return null;
	}

	public String Triggered(WF_TToken aToken, Element aAction, String aTrigger) throws Exception
	{
		Integer status = iSP.GetTaskEndStatus(aTrigger);
		if (status == null)
			return null;
		String channel = "Error";
		if (status.intValue() == 0)
			channel = "OK";
		else if (status.intValue() == 1)
		{
			String policy = Text(aAction, "warningpolicy");
			channel = "okonwarning".equals(policy) ? "OK" : "erroronwarning".equals(policy) ? "Error" : "Warning";
		}
		// the node's channels are its ticket's output contexts: the token goes on with the outputs the
		// TaskManager recorded for the context named as its channel and, as the TaskManager routes them,
		// for the contexts named as none of the node's channels
		Vector<String> files = null;
		for (Object o : iSP.GetTaskOutputs(aTrigger))
		{
			if (!(o instanceof Vector))
				continue;
			Vector context = (Vector) o;
			if (files == null)
				files = new Vector<String>();
			if (channel.equals(context.get(0)) || !HasChannel((Element) aAction.getParentNode(), (String) context.get(0)))
				for (Object url : (Vector) context.get(1))
					files.add(url.toString());
		}
		if (files != null)
		{
			aToken.getFiles().clear();
			aToken.getFiles().addAll(files);
		}
		return channel;
	}

	private static boolean HasChannel(Element aNode, String aChannel)
	{
		for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && "transition".equals(n.getNodeName()) && aChannel.equals(((Element) n).getAttribute("channel")))
				return true;
		return false;
	}

	public void Cancel(String aTrigger)
	{
		iSP.CancelTask(aTrigger);
	}

	private AT_TTicket LoadTicket(Element aResource) throws Exception
	{
		if (aResource == null)
			throw new Exception("Task node without resource");
		String text = Text(aResource, "AT_TTICKET");
		if (text != null)
		{
			Element el = Child(aResource, "AT_TTICKET");
			if ("GZIP".equals(el.getAttribute("enc")))
				return (AT_TTicket) new BG_THumanReadableInputStream(new ByteArrayInputStream(Base64.decode(text))).ReadObject();
			return (AT_TTicket) new BG_THumanReadableInputStream(new StringReader(text)).ReadObject();
		}
		String ref = Text(aResource, "ticketinit");
		if (ref == null)
			ref = Text(aResource, "AT_TTICKETREF");
		AT_TProxy at = iSP.BorrowATProxy();
		try
		{
			return at.Load(ref);
		}
		finally
		{
			iSP.ReturnATProxy(at);
		}
	}

	static Element Child(Element aParent, String aName)
	{
		for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && aName.equals(n.getNodeName()))
				return (Element) n;
		return null;
	}

	static String Text(Element aParent, String aName)
	{
		Element e = Child(aParent, aName);
		return e == null ? null : e.getTextContent();
	}
}
