package com.dorviza.wf.eng;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The workflow engine. It runs the workflow definitions the workflow editor saves
 * (&lt;process-definition&gt; with start-state, node and end-state elements joined by transitions,
 * and the resources the nodes refer to): a token starts at the start state and moves along the
 * transitions of the channel each node answers; a node is run by the executer factory of its
 * action's class, named in the engine config (&lt;wfengine&gt;&lt;executer kind="" class=""/&gt;
 * &lt;tokenfilter kind="" class=""/&gt;&lt;/wfengine&gt;); an end state ends the workflow with its
 * status. Workflows, tokens, triggers (what a waiting node waits for) and the report lines live
 * in the persistency provider, so a workflow's state survives the server.
 */
public class WF_TEngine
{
	private static Logger sLogger = Logger.getLogger(WF_TEngine.class);

	public static final String sStateRunning = "running";
	public static final String sStateEnded = "ended";
	public static final String sStateCanceling = "canceling";

	private Hashtable<String, WF_ITaskExecuterFactory> iExecuterFactories = new Hashtable<String, WF_ITaskExecuterFactory>();
	private Hashtable<String, WF_ITokenFilterFactory> iTokenFilterFactories = new Hashtable<String, WF_ITokenFilterFactory>();
	private DocumentBuilder iXMLParser;
	private WF_IPersistencyProvider iPP;
	private WF_ITerminationHandler iTerminationHandler;
	private boolean iSkipTriggersWhenBooting;
	private long iPoll = Long.getLong("wf.eng.poll", 2000).longValue();
	private volatile boolean iRunning;
	private Thread iPoller;
	private Object iLock = new Object();
	private long iCounter = System.currentTimeMillis();

	public WF_TEngine()
	{
	}

	public void setXMLParser(DocumentBuilder aParser)
	{
		iXMLParser = aParser;
	}

	public void setPersistencyProvider(WF_IPersistencyProvider aPP)
	{
		iPP = aPP;
	}

	public void setTerminationHandler(WF_ITerminationHandler aHandler)
	{
		iTerminationHandler = aHandler;
	}

	public void setSkipTriggersWhenBooting(boolean aSkip)
	{
		iSkipTriggersWhenBooting = aSkip;
	}

	// ------------------------------------------------------------------ config

	/**
	 * Reads the executer and token filter factories named in an engine config file (none: nothing).
	 */
	public void ParseConfigFile(File aConfigFile)
	{
		if (aConfigFile == null)
			return;
		try
		{
			Document doc;
			synchronized (iXMLParser)
			{
				doc = iXMLParser.parse(aConfigFile);
			}
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element e = (Element) n;
				String kind = e.getAttribute("kind");
				Object factory = Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
				if ("executer".equals(e.getNodeName()))
					iExecuterFactories.put(kind, (WF_ITaskExecuterFactory) factory);
				else if ("tokenfilter".equals(e.getNodeName()))
					iTokenFilterFactories.put(kind, (WF_ITokenFilterFactory) factory);
			}
			sLogger.info("Engine config " + aConfigFile + ": executers " + iExecuterFactories.keySet() + ", token filters " + iTokenFilterFactories.keySet());
		}
		catch (Throwable t)
		{
			sLogger.error("Problem reading engine config " + aConfigFile, t);
		}
	}

	/**
	 * Reads every *.xml file of the folder as an engine config file.
	 */
	public void ParseConfigFolder(File aConfigFolder)
	{
		File[] files = aConfigFolder == null ? null : aConfigFolder.listFiles();
		if (files == null)
			return;
		java.util.Arrays.sort(files);
		for (int i = 0; i < files.length; i++)
			if (files[i].getName().endsWith(".xml"))
				ParseConfigFile(files[i]);
	}

	public Object GetTaskExecuterFactory(String aKind)
	{
		return iExecuterFactories.get(aKind);
	}

	public Object GetTokenFilterFactory(String aKind)
	{
		return iTokenFilterFactories.get(aKind);
	}

	// ------------------------------------------------------------------ start / stop

	/**
	 * Starts the trigger poller; unless told to skip them, the triggers left from before are
	 * fired first.
	 */
	public void Start()
	{
		iRunning = true;
		if (!iSkipTriggersWhenBooting)
			FireAllTriggers();
		iPoller = new Thread(new Runnable()
		{
			public void run()
			{
				while (iRunning)
				{
					try
					{
						Thread.sleep(iPoll);
					}
					catch (InterruptedException e)
					{
						break;
					}
					if (iRunning)
						FireAllTriggers();
				}
			}
		}, "WF_TEngine-Triggers");
		iPoller.setDaemon(true);
		iPoller.start();
	}

	public void Stop()
	{
		iRunning = false;
		if (iPoller != null)
			iPoller.interrupt();
	}

	private void FireAllTriggers()
	{
		if (iPP == null)
			return;
		try
		{
			Vector<String> wfs = iPP.ListWFs(sStateRunning);
			wfs.addAll(iPP.ListWFs(sStateCanceling));
			for (String wfId : wfs)
				FireTriggersForWF(wfId);
		}
		catch (Throwable t)
		{
			sLogger.error("Problem firing triggers", t);
		}
	}

	// ------------------------------------------------------------------ running

	/**
	 * Starts a workflow: stores it and moves a token with the given data from its start state.
	 * @return the workflow id: the task's id, unless a workflow has it already
	 */
	public String StartWF(String aTaskId, String aDefinition, Hashtable<String, Object> aData) throws Exception
	{
		// a task that comes while the server still sets up its database waits for the engine
		for (int i = 0; i < 600 && !iRunning; i++)
			Thread.sleep(100);
		if (!iRunning)
			throw new Exception("Workflow engine not started");
		String wfId = iPP.FetchWF(aTaskId) == null ? aTaskId : "wf" + NextId();
		Document def = Parse(aDefinition);
		Element start = FirstChild(def.getDocumentElement(), "start-state", null, null);
		if (start == null)
			throw new Exception("Workflow definition has no start-state");
		synchronized (iLock)
		{
			iPP.StoreWF(wfId, aTaskId, aDefinition);
			iPP.AddEvent(wfId, start.getAttribute("name"), "started", aTaskId);
			WF_TToken token = new WF_TToken("tk" + NextId(), wfId, start.getAttribute("name"));
			token.getData().putAll(aData);
			iPP.StoreToken(token);
			Advance(wfId, def, token);
		}
		return wfId;
	}

	/**
	 * Asks the nodes waiting in the workflow whether what they wait for has come.
	 * @return how many triggers fired
	 */
	public int FireTriggersForWF(String aWFId) throws Exception
	{
		int fired = 0;
		synchronized (iLock)
		{
			Object[] wf = iPP.FetchWF(aWFId);
			if (wf == null || sStateEnded.equals(wf[2]))
				return 0;
			Document def = Parse((String) wf[5]);
			final ArrayList<ArrayList> triggers = new ArrayList<ArrayList>();
			iPP.IterateTriggersForWF(new Observer()
			{
				public void update(Observable o, Object arg)
				{
					triggers.add((ArrayList) arg);
				}
			}, aWFId);
			for (ArrayList tr : triggers)
			{
				String trigger = (String) tr.get(0);
				WF_TToken token = iPP.FetchToken((String) tr.get(1));
				Element node = FindNode(def, (String) tr.get(2));
				if (token == null || node == null)
				{
					iPP.DeleteTrigger(trigger);
					continue;
				}
				Element action = FirstChild(node, "action", null, null);
				WF_ITaskExecuterFactory factory = iExecuterFactories.get(action.getAttribute("class"));
				String channel;
				try
				{
					channel = factory.Triggered(token, action, trigger);
				}
				catch (Throwable t)
				{
					sLogger.error("Problem with trigger " + trigger, t);
					channel = "Error";
				}
				if (channel == null)
					continue;
				++fired;
				iPP.DeleteTrigger(trigger);
				iPP.AddEvent(aWFId, token.getNode(), "ended", channel);
				token.setTrigger(null);
				token.setState(WF_TToken.sStateReady);
				TakeChannel(aWFId, def, token, node, channel);
			}
		}
		return fired;
	}

	// Runs the token from its node on until it waits, pauses or the workflow ends.
	private void Advance(String aWFId, Document aDef, WF_TToken aToken) throws Exception
	{
		Object[] wf = iPP.FetchWF(aWFId);
		if (wf == null || sStateEnded.equals(wf[2]))
			return;
		Element node = FindNode(aDef, aToken.getNode());
		if (node == null)
		{
			EndWF(aWFId, (String) wf[1], 2, "no node " + aToken.getNode());
			return;
		}
		String name = node.getAttribute("name");
		if ("end-state".equals(node.getNodeName()))
		{
			String type = node.getAttribute("type");
			int status = "warning".equals(type) ? 1 : "errorcontinue".equals(type) || "errorstop".equals(type) ? 2 : 0;
			iPP.DeleteToken(aToken.getId());
			EndWF(aWFId, (String) wf[1], status, name);
			return;
		}
		if ("start-state".equals(node.getNodeName()))
		{
			TakeChannel(aWFId, aDef, aToken, node, "OK");
			return;
		}
		if (Boolean.TRUE.equals(wf[4]) || iPP.ListPausedBlocks(aWFId).contains(name))
		{
			aToken.setState(WF_TToken.sStatePaused);
			iPP.StoreToken(aToken);
			iPP.AddEvent(aWFId, name, "paused", "");
			return;
		}
		if (sStateCanceling.equals(wf[2]))
			return;
		Element action = FirstChild(node, "action", null, null);
		String kind = action == null ? "" : action.getAttribute("class");
		WF_ITaskExecuterFactory factory = iExecuterFactories.get(kind);
		String channel;
		iPP.AddEvent(aWFId, name, "started", kind);
		if (factory == null)
		{
			sLogger.error("No executer for " + kind + " (node " + name + ")");
			channel = "Error";
		}
		else
		{
			WF_ITokenFilterFactory filter = iTokenFilterFactories.get(kind);
			if (filter != null)
			{
				Vector<String> files = filter.Filter(aToken, action);
				aToken.getFiles().clear();
				aToken.getFiles().addAll(files);
			}
			Element ref = FirstChild(action, "resourceref", null, null);
			Element resources = FirstChild(aDef.getDocumentElement(), "resources", null, null);
			Element resource = ref == null || resources == null ? null : FirstChild(resources, "resource", "id", ref.getTextContent());
			try
			{
				channel = factory.Execute(aToken, action, resource);
			}
			catch (Throwable t)
			{
				sLogger.error("Problem running node " + name, t);
				iPP.AddEvent(aWFId, name, "failed", String.valueOf(t.getMessage()));
				channel = "Error";
			}
		}
		if (channel == null)
		{
			aToken.setState(WF_TToken.sStateWaiting);
			iPP.StoreToken(aToken);
			iPP.AddTrigger(aToken.getTrigger(), aToken.getId(), name, aWFId);
			iPP.AddEvent(aWFId, name, "waiting", aToken.getTrigger());
			return;
		}
		iPP.AddEvent(aWFId, name, "ended", channel);
		TakeChannel(aWFId, aDef, aToken, node, channel);
	}

	// Moves the token along the transitions of the channel (a copy for each further one).
	private void TakeChannel(String aWFId, Document aDef, WF_TToken aToken, Element aNode, String aChannel) throws Exception
	{
		ArrayList<String> targets = new ArrayList<String>();
		for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && "transition".equals(n.getNodeName()) && aChannel.equals(((Element) n).getAttribute("channel")))
				targets.add(((Element) n).getAttribute("to"));
		if (targets.isEmpty())
		{
			// nothing joined to the channel: the token ends here
			iPP.DeleteToken(aToken.getId());
			if (iPP.ListTokens(aWFId).isEmpty())
			{
				Object[] wf = iPP.FetchWF(aWFId);
				EndWF(aWFId, (String) wf[1], "Error".equals(aChannel) ? 2 : 0, aNode.getAttribute("name") + "/" + aChannel);
			}
			return;
		}
		ArrayList<WF_TToken> tokens = new ArrayList<WF_TToken>();
		for (int i = 0; i < targets.size(); i++)
		{
			WF_TToken t = aToken;
			if (i > 0)
			{
				t = new WF_TToken("tk" + NextId(), aWFId, null);
				t.setDataChars(aToken.getDataChars());
			}
			t.setNode(targets.get(i));
			t.setState(WF_TToken.sStateReady);
			iPP.StoreToken(t);
			tokens.add(t);
		}
		for (WF_TToken t : tokens)
			Advance(aWFId, aDef, t);
	}

	private void EndWF(String aWFId, String aTaskId, int aStatus, String aInfo) throws Exception
	{
		final ArrayList<String> triggers = new ArrayList<String>();
		iPP.IterateTriggersForWF(new Observer()
		{
			public void update(Observable o, Object arg)
			{
				triggers.add((String) ((ArrayList) arg).get(0));
			}
		}, aWFId);
		Object[] wf = iPP.FetchWF(aWFId);
		Document def = Parse((String) wf[5]);
		for (String trigger : triggers)
		{
			CancelTrigger(def, trigger);
			iPP.DeleteTrigger(trigger);
		}
		for (WF_TToken t : iPP.ListTokens(aWFId))
			iPP.DeleteToken(t.getId());
		iPP.SetWFState(aWFId, sStateEnded, aStatus);
		iPP.AddEvent(aWFId, aInfo, "wfended", String.valueOf(aStatus));
		sLogger.info("Workflow " + aWFId + " ended with status " + aStatus + " (" + aInfo + ")");
		if (iTerminationHandler != null)
			iTerminationHandler.WFEnded(aWFId, aTaskId, aStatus);
	}

	private void CancelTrigger(Document aDef, String aTrigger) throws Exception
	{
		for (Iterator<WF_ITaskExecuterFactory> it = iExecuterFactories.values().iterator(); it.hasNext();)
			it.next().Cancel(aTrigger);
	}

	// ------------------------------------------------------------------ control

	/**
	 * Cancels a running workflow: what its nodes wait for is canceled, and it ends as failed.
	 * @return false when the workflow does not run
	 */
	public boolean CancelWF(String aWFId, String aReason) throws Exception
	{
		synchronized (iLock)
		{
			Object[] wf = iPP.FetchWF(aWFId);
			if (wf == null || sStateEnded.equals(wf[2]))
				return false;
			iPP.AddEvent(aWFId, "", "canceled", aReason);
			EndWF(aWFId, (String) wf[1], 2, aReason);
			return true;
		}
	}

	/**
	 * No further node of the workflow starts; what runs still ends.
	 */
	public void PrepareWFCancelation(String aWFId) throws Exception
	{
		synchronized (iLock)
		{
			Object[] wf = iPP.FetchWF(aWFId);
			if (wf != null && sStateRunning.equals(wf[2]))
				iPP.SetWFState(aWFId, sStateCanceling, -1);
		}
	}

	/**
	 * Pauses a running workflow (tokens stop before their next node) or lets it go on.
	 * @return false when the workflow does not run
	 */
	public boolean PauseWF(String aWFId, boolean aPause, boolean aLog, String aReason) throws Exception
	{
		synchronized (iLock)
		{
			Object[] wf = iPP.FetchWF(aWFId);
			if (wf == null || sStateEnded.equals(wf[2]))
				return false;
			iPP.SetWFPaused(aWFId, aPause);
			if (aLog)
				iPP.AddEvent(aWFId, "", aPause ? "pausedwf" : "resumedwf", aReason);
			if (!aPause)
				Resume(aWFId, null);
			return true;
		}
	}

	public boolean isWFPaused(String aWFId) throws Exception
	{
		Object[] wf = iPP.FetchWF(aWFId);
		return wf != null && Boolean.TRUE.equals(wf[4]);
	}

	/**
	 * Runs on the paused tokens of the workflow (of one node, or all when aNode is null).
	 */
	public void Resume(String aWFId, String aNode) throws Exception
	{
		synchronized (iLock)
		{
			Object[] wf = iPP.FetchWF(aWFId);
			if (wf == null || sStateEnded.equals(wf[2]))
				return;
			Document def = Parse((String) wf[5]);
			for (WF_TToken t : iPP.ListTokens(aWFId))
			{
				if (WF_TToken.sStatePaused.equals(t.getState()) && (aNode == null || aNode.equals(t.getNode())))
				{
					t.setState(WF_TToken.sStateReady);
					iPP.StoreToken(t);
					Advance(aWFId, def, t);
				}
			}
		}
	}

	/**
	 * Replaces the resource with the id of the given one in a paused workflow's definition.
	 */
	public boolean UpdateWFResource(String aWFId, Document aNewResource) throws Exception
	{
		synchronized (iLock)
		{
			Object[] wf = iPP.FetchWF(aWFId);
			if (wf == null || aNewResource == null)
				return false;
			Document def = Parse((String) wf[5]);
			Element resources = FirstChild(def.getDocumentElement(), "resources", null, null);
			Element newRes = aNewResource.getDocumentElement();
			Element old = resources == null ? null : FirstChild(resources, "resource", "id", newRes.getAttribute("id"));
			if (old == null)
				return false;
			resources.replaceChild(def.importNode(newRes, true), old);
			iPP.SetWFDefinition(aWFId, Serialize(def));
			iPP.AddEvent(aWFId, "", "resourceupdated", newRes.getAttribute("id"));
			return true;
		}
	}

	/**
	 * Moves the paused tokens of the workflow to the node aTarget and runs them from there.
	 */
	public Boolean RouteManually(String aWFId, String aTarget) throws Exception
	{
		synchronized (iLock)
		{
			Object[] wf = iPP.FetchWF(aWFId);
			if (wf == null || sStateEnded.equals(wf[2]))
				return Boolean.FALSE;
			Document def = Parse((String) wf[5]);
			if (FindNode(def, aTarget) == null)
				return Boolean.FALSE;
			boolean moved = false;
			for (WF_TToken t : iPP.ListTokens(aWFId))
			{
				if (WF_TToken.sStatePaused.equals(t.getState()))
				{
					iPP.AddEvent(aWFId, t.getNode(), "routedmanually", aTarget);
					t.setNode(aTarget);
					t.setState(WF_TToken.sStatePaused);
					iPP.StoreToken(t);
					moved = true;
				}
			}
			if (moved && !Boolean.TRUE.equals(wf[4]))
				Resume(aWFId, aTarget);
			return moved ? Boolean.TRUE : Boolean.FALSE;
		}
	}

	/**
	 * Marks the tokens of the workflow as hidden in its report.
	 */
	public Boolean MarkTokenAsHide(String aWFId) throws Exception
	{
		synchronized (iLock)
		{
			Vector<WF_TToken> tokens = iPP.ListTokens(aWFId);
			for (WF_TToken t : tokens)
			{
				t.setHidden(true);
				iPP.StoreToken(t);
			}
			return tokens.isEmpty() ? Boolean.FALSE : Boolean.TRUE;
		}
	}

	// ------------------------------------------------------------------ report

	/**
	 * @return the workflow's report: &lt;wfreport wfid="" taskid="" state="" status=""
	 *         paused=""&gt; with its &lt;event&gt; lines and its &lt;token&gt;s, or null for an
	 *         unknown workflow
	 */
	public Document GetWFReport(String aWFId) throws Exception
	{
		Object[] wf = iPP == null ? null : iPP.FetchWF(aWFId);
		if (wf == null)
			return null;
		Document doc;
		synchronized (iXMLParser)
		{
			doc = iXMLParser.newDocument();
		}
		Element root = doc.createElement("wfreport");
		root.setAttribute("wfid", aWFId);
		root.setAttribute("taskid", String.valueOf(wf[1]));
		root.setAttribute("state", String.valueOf(wf[2]));
		root.setAttribute("status", String.valueOf(wf[3]));
		root.setAttribute("paused", String.valueOf(wf[4]));
		doc.appendChild(root);
		for (String[] ev : iPP.ListEvents(aWFId))
		{
			Element e = doc.createElement("event");
			e.setAttribute("time", ev[0]);
			e.setAttribute("node", ev[1]);
			e.setAttribute("event", ev[2]);
			e.setAttribute("info", ev[3]);
			root.appendChild(e);
		}
		for (WF_TToken t : iPP.ListTokens(aWFId))
		{
			if (t.isHidden())
				continue;
			Element e = doc.createElement("token");
			e.setAttribute("id", t.getId());
			e.setAttribute("node", t.getNode());
			e.setAttribute("state", t.getState());
			root.appendChild(e);
		}
		return doc;
	}

	public Hashtable getDebugInfo()
	{
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("executers", new Vector<String>(iExecuterFactories.keySet()));
		info.put("tokenfilters", new Vector<String>(iTokenFilterFactories.keySet()));
		info.put("poll", Long.valueOf(iPoll));
		info.put("running", Boolean.valueOf(iRunning));
		info.put("skiptriggerswhenbooting", Boolean.valueOf(iSkipTriggersWhenBooting));
		try
		{
			info.put("workflows", Integer.valueOf(iPP.ListWFs(sStateRunning).size()));
		}
		catch (Throwable t)
		{
			info.put("workflows", String.valueOf(t));
		}
		return info;
	}

	// ------------------------------------------------------------------ helpers

	private synchronized long NextId()
	{
		return ++iCounter;
	}

	private Document Parse(String aXML) throws Exception
	{
		synchronized (iXMLParser)
		{
			return iXMLParser.parse(new InputSource(new StringReader(aXML)));
		}
	}

	private static String Serialize(Document aDoc) throws Exception
	{
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(aDoc), new StreamResult(w));
		return w.toString();
	}

	private static Element FindNode(Document aDef, String aName)
	{
		if (aName == null)
			return null;
		for (Node n = aDef.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && aName.equals(((Element) n).getAttribute("name")))
			{
				String en = n.getNodeName();
				if ("node".equals(en) || "start-state".equals(en) || "end-state".equals(en))
					return (Element) n;
			}
		}
		return null;
	}

	static Element FirstChild(Element aParent, String aName, String aAttr, String aValue)
	{
		for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && aName.equals(n.getNodeName()) && (aAttr == null || aValue.equals(((Element) n).getAttribute(aAttr))))
				return (Element) n;
		return null;
	}
}
