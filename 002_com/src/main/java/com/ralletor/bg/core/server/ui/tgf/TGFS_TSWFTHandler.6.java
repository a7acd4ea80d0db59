package com.ralletor.bg.core.server.ui.tgf;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_IContextAction;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TStatus;
import com.dorviza.wf.editor2.model.WFE_TTodo;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import javax.swing.SwingUtilities;

import org.jdom.Attribute;
import org.jdom.Document;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable, TGFS_IWorkflowParameterCreator
{
	public class TGFS_TSWFTOperation extends WFE_TOperation
	{
		private String mID;

		public TGFS_TSWFTOperation(String id)
		{
			mID = id;
		}

		public String getID()
		{
			return mID;
		}

	}

	public class TGFS_TSWFTTodo extends WFE_TTodo
	{
		private String mTaskID;
		private TD_TTodoWrapper mTodoWrapper;

		public TGFS_TSWFTTodo(String taskID, TD_TTodoWrapper todoWrapper)
		{
			mTaskID = taskID;
			mTodoWrapper = todoWrapper;
		}

		public String getTaskID()
		{
			return mTaskID;
		}

		public TD_TTodoWrapper getTodoWrapper()
		{
			return mTodoWrapper;
		}
	}

	private final PL_TProxyProvider iProxyProvider;
	private TGF_TAbstractOptionsModel iSWFTModel;
	private TGFS_TSWFTTaskMonitor iTaskMonitor;
	private WFE_IContextAction iChangeOutputsAction = new ChangeOutputsAction();
	private WFE_IContextAction iChangeTicketAction = new ChangeTicketAction();
	/**
	 * Kept in step with iOperationToFeedback: an operation is added to and removed from both maps
	 * together.
	 */
	private Hashtable<String, TGFS_TSWFTOperation> iIDToOperation = new Hashtable<String, TGFS_TSWFTOperation>();
	private Hashtable<TGFS_TSWFTOperation, WFE_TFeedback> iOperationToFeedback = new Hashtable<TGFS_TSWFTOperation, WFE_TFeedback>();
	private HashMap<BG_TURL, BG_TFileInfo> iFileInfoCache;

	/**
	 * Walks root/wf/tokens/place/token. If wf or tokens is missing, nothing is added, and places
	 * whose node is unknown are skipped.
	 */
	private void addTokens(Document jdom_doc)
	{
		org.jdom.Element jdom_wf = jdom_doc.getRootElement().getChild("wf");

		if(jdom_wf != null)
		{
			org.jdom.Element jdom_tokens = jdom_wf.getChild("tokens");

			if(jdom_tokens != null)
			{
				for(org.jdom.Element jdom_place : (List <org.jdom.Element >) jdom_tokens.getChildren("place"))
				{
					String node_id = jdom_place.getAttributeValue("node");
					WFE_TWFNode wfe_node = getWFNode(node_id);
					if(wfe_node == null)
					{
						continue;
					}

					String channel_id = jdom_place.getAttributeValue("channel");
					// A channel substitute takes precedence over the channel itself; if the node
					// has neither, the whole place is skipped.
					WFE_TChannel wfe_channel = wfe_node.getChannelSubstitute(channel_id);
					if(wfe_channel == null)
					{
						wfe_channel = wfe_node.getChannel(channel_id);
						if(wfe_channel == null)
						{
							continue;
						}
					}
					
					WFE_TFeedback wfe_feedback = wfe_channel.getFeedback();
					if(wfe_feedback == null)
					{
						// The new feedback stays detached until the block after the token loop
						// attaches it, and only if at least one token survived the filters.
						wfe_feedback = new WFE_TFeedback();
					}

					ArrayList<WFE_TToken> wfe_tokens = new ArrayList<WFE_TToken>();
					for(org.jdom.Element jdom_token : (List <org.jdom.Element >) jdom_place.getChildren("token"))
					{
						// Imported and hidden tokens are dropped before anything else, so they
						// also never register or cancel operations.
						if("1".equals(jdom_token.getAttributeValue("import")))
						{
							continue; //do not show imports
						}
						if("1".equals(jdom_token.getAttributeValue("hide")))
						{
							continue; //do not show hidden ids.
						}

						String token_id = jdom_token.getAttributeValue("id");

						// The "parentid" attribute comes first and "parents/parent" entries
						// follow, so index 0 is the attribute when it is present.
						ArrayList<String> parent_ids = new ArrayList<String>();
						String parent_id_str = jdom_token.getAttributeValue("parentid");
						if(parent_id_str != null)
						{
							parent_ids.add(parent_id_str);
						}
						org.jdom.Element jdom_parent_ids = jdom_token.getChild("parents");
						if(jdom_parent_ids != null)
						{
							for(org.jdom.Element jdom_parent : (List <org.jdom.Element >) jdom_parent_ids.getChildren("parent"))
							{
								String parent_id = jdom_parent.getAttributeValue("id");
								parent_ids.add(parent_id);
							}
						}

						String opID = jdom_token.getAttributeValue("opid");
						if(opID != null)
						{
							// "R" means running: the operation is created once per opid and kept
							// in both maps. Later tokens with the same opid reuse it.
							if("R".equals(jdom_token.getAttributeValue("opstate")))
							{
								TGFS_TSWFTOperation op = (TGFS_TSWFTOperation)iIDToOperation.get(opID);

								if(op == null)
								{
									op = new TGFS_TSWFTOperation(opID);
									WFE_TStatus op_status = new WFE_TStatus();
									op.setStatus(op_status);

									wfe_feedback.addOperation(op);
									iIDToOperation.put(opID, op);
									iOperationToFeedback.put(op, wfe_feedback);
								}

								if(!parent_ids.isEmpty())
								{
									// Outputs are appended on every running token, so an operation
									// reached by several tokens collects all their outputs. The
									// first parent's clone, when set, supplies them instead of the
									// parent.
									ArrayList<WFE_TOutput> outputs = new ArrayList<WFE_TOutput>(op.getOutputs());

									TGFS_TSWFTToken wfe_token = (TGFS_TSWFTToken)getToken(parent_ids.get(0));
									if(wfe_token != null)
									{
										String clone_id = wfe_token.getCloneID();
										if(clone_id != null)
										{
											wfe_token = (TGFS_TSWFTToken)getToken(clone_id);
										}
									}
									if(wfe_token != null)
									{
										outputs.addAll(wfe_token.getOutputs());
									}
									op.setOutputs(outputs);
								}
							}
							else if("C".equals(jdom_token.getAttributeValue("opstate")))
							{
								//cancelled operations are removed from our system.
								TGFS_TSWFTOperation op = (TGFS_TSWFTOperation)iIDToOperation.get(opID);
								if(op != null)
								{
									WFE_TFeedback wfe_operation_feedback = (WFE_TFeedback)iOperationToFeedback.get(op);
									if(wfe_operation_feedback != null)
									{
										wfe_operation_feedback.removeOperation(op);
										iOperationToFeedback.remove(op);
									}
									iIDToOperation.remove(op.getID());
								}
							}
						}

						ArrayList<String> trigger_ids = new ArrayList<String>();
						for(org.jdom.Element jdom_trigger : (List <org.jdom.Element >) jdom_token.getChildren("trigger"))
						{
							String trigger_id = jdom_trigger.getAttributeValue("id");
							trigger_ids.add(trigger_id);
						}

						HashSet<String> rejectedUrls = null;
						org.jdom.Element jdom_fallback_rejected = jdom_token.getChild("rejected");
						if(jdom_fallback_rejected != null)
						{
							List<?> list_rejected_urls = jdom_fallback_rejected.getChildren("url");
							if(!list_rejected_urls.isEmpty())
							{
								rejectedUrls = new HashSet<String>(list_rejected_urls.size());
								for(org.jdom.Element jdom_url : (List <org.jdom.Element >) list_rejected_urls)
								{
									String url;
									if(jdom_url.getAttribute("dir") != null)
									{
										String dir = jdom_url.getAttributeValue("dir");
										if(dir.equals("abs"))
											url = jdom_url.getText();
										else
											url = jdom_fallback_rejected.getAttributeValue(dir) + "/" + jdom_url.getText();
									}
									else if(jdom_fallback_rejected.getAttributeValue("default") != null)
										url = jdom_fallback_rejected.getAttributeValue("default") + "/" + jdom_url.getText();
									else
										url = jdom_url.getText();
									rejectedUrls.add(url);
								}
							}
						}

						HashMap<String, List<String>> trigger_urls_map = null;
						for (org.jdom.Element jdom_task : (List <org.jdom.Element >) jdom_token.getChildren("bstaskid"))
						{
							String task_id = jdom_task.getAttributeValue("taskid");
							// Task ids from "bstaskid" are added to the same trigger list as the
							// "trigger" ids. Only tasks that list urls get an entry in
							// trigger_urls_map.
							trigger_ids.add(task_id);

							List<?> list_trigger_urls = jdom_task.getChildren("url");
							if(!list_trigger_urls.isEmpty())
							{
								if(trigger_urls_map == null)
									trigger_urls_map = new HashMap<String, List<String>>();
								List<String> output_urls = new ArrayList<String>(list_trigger_urls.size());
								for(org.jdom.Element jdom_url2 : (List <org.jdom.Element >)list_trigger_urls)
								{
									String url;
									if(jdom_url2.getAttribute("dir") != null)
									{
										String dir = jdom_url2.getAttributeValue("dir");
										if(dir.equals("abs"))
											url = jdom_url2.getText();
										else
											url = jdom_task.getAttributeValue(dir) + "/" + jdom_url2.getText();
									}
									else if(jdom_task.getAttributeValue("default") != null)
										url = jdom_task.getAttributeValue("default") + "/" + jdom_url2.getText();
									else
										url = jdom_url2.getText();
									output_urls.add(url);
								}
								trigger_urls_map.put(task_id, output_urls);
							}
						}

						String clone_id = jdom_token.getAttributeValue("cloneid");
						boolean stranded = "1".equals(jdom_token.getAttributeValue("stranded"));

						ArrayList<WFE_TOutput> wfe_outputs = new ArrayList<WFE_TOutput>();
						org.jdom.Element jdom_outputs = jdom_token.getChild("outputs");
						if(jdom_outputs != null)
						{
							for(org.jdom.Element jdom_output : (List <org.jdom.Element >)jdom_outputs.getChildren("output"))
							{
								TGFS_TSWFTOutput output = new TGFS_TSWFTOutput();

								if(jdom_output.getAttribute("matches") != null)
								{
									// A pattern output takes precedence over any dir. A
									// non-numeric "matches" value throws NumberFormatException and
									// ends the whole call.
									output.setPattern(jdom_output.getText(), Integer.parseInt(jdom_output.getAttributeValue("matches")));
								}
								else
								{
									Attribute dir_attr = jdom_output.getAttribute("dir");
									if(dir_attr != null)
									{
										String location_id = dir_attr.getValue();
										if(location_id.equals("abs"))
										{
											//absolute urls:
											output.setURL(jdom_output.getText());
										}
										else
										{
											output.setURL(jdom_outputs.getAttributeValue(location_id), jdom_output.getText());
										}
									}
									else
									{
										//okay we got a missing url now.
										//check if we can find a default
										String default_url = jdom_outputs.getAttributeValue("default");
										if(default_url != null)
										{
											output.setURL(default_url, jdom_output.getText());
										}
										else
										{
											output.setURL(jdom_output.getText());
										}
									}
								}

								// On an output, "2" marks it rejected; at token level the stranded
								// flag is "1".
								if("2".equals(jdom_output.getAttributeValue("stranded")))
								{
									output.setRejected(true);
								}

								wfe_outputs.add(output);
							}
						}

						// Every token gets at least one output; an empty placeholder stands in
						// when none were listed.
						if(wfe_outputs.isEmpty())
						{
							TGFS_TSWFTOutput output = new TGFS_TSWFTOutput();
							output.setEmpty();
							wfe_outputs.add(output);
						}

						String task_id = null;
						// Only the first "bstaskid" becomes the token's task id, although all of
						// them were added to the trigger list.
						org.jdom.Element jdom_task_id = jdom_token.getChild("bstaskid");
						if(jdom_task_id != null)
						{
							task_id = jdom_task_id.getAttributeValue("taskid");
						}

						String parent_ids_array[] = parent_ids.toArray(new String[parent_ids.size()]);
						Object data = null;
						org.jdom.Element jdom_data = jdom_token.getChild("data");
						if(jdom_data != null)
						{
							//read data for tooltips
							BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(new StringReader(jdom_data.getText()));
							try
							{
								// If the tooltip data cannot be read, it stays null and the token
								// is still built.
								data = stream.ReadObject();
							}
							catch(Throwable hmm)
							{
								hmm.printStackTrace();
							}
						}
						// Every token in this document gets the id of the "wf" element as its
						// workflow task id.
						String workflow_task_id = jdom_wf.getAttributeValue("id");

						TGFS_TSWFTToken wfe_token = new TGFS_TSWFTToken(token_id, parent_ids_array, clone_id);
						wfe_token.setOutputs(wfe_outputs);
						wfe_token.setTaskID(task_id);
						wfe_token.setWorkflowTaskID(workflow_task_id);
						wfe_token.setTriggeredTaskIDs(trigger_ids);
						wfe_token.setStranded(stranded);
						wfe_token.setData(data);

						//set the progress information on the token
						for (String trigger_id : trigger_ids)
						{
							// Task status and task outputs are set only for triggers the task
							// monitor knows; the others are left without progress.
							TGFS_TTaskStatus tts = iTaskMonitor.getTaskStatus(trigger_id);
							if (tts != null)
							{
								wfe_token.setTaskStatus(trigger_id, tts);
								if (trigger_urls_map != null)
									wfe_token.setTaskOutputs(trigger_id, (Collection) trigger_urls_map.get(trigger_id), rejectedUrls);
								else
									wfe_token.setTaskOutputs(trigger_id, null, rejectedUrls);
							}
						}
						
						//okay, with all the data collected, build the token
						wfe_tokens.add(wfe_token);
						addToken(wfe_channel, wfe_token);
						for(WFE_TOutput opw : wfe_outputs)
						{
							addOutput(wfe_token, opw);
						}
					}

					if(!wfe_tokens.isEmpty())
					{
						// The feedback is attached to the channel only the first time. After that
						// it already exists and only receives the new tokens.
						if(wfe_channel.getFeedback() == null)
						{
							addFeedback(wfe_channel, wfe_feedback);
							wfe_channel.setFeedback(wfe_feedback);

							//Add feedback to potential edge targets for instant feedback on the edge target in the edge sourcing channel
							if (wfe_channel.isPotentialEdgeTarget())
							{
								// The pin node shares the same feedback object, so updates show on
								// both.
								WFE_INode wfe_node_pin = this.getPinNode(wfe_channel);
								if (wfe_node_pin != null)
								{
									wfe_node_pin.setFeedback(wfe_feedback);
								}
							}
							
						}
						WFE_TToken[] wfe_tokens_array = new WFE_TToken[wfe_tokens.size()];
						wfe_tokens.toArray(wfe_tokens_array);
						wfe_feedback.addTokens(wfe_tokens_array);
					}
				} //foreach place
			} //jdom_tokens
		} //jdom_wf
	}

	/**
	 * Returns the first token whose triggered task ids contain task_id, or null. Every registered
	 * token must be a TGFS_TSWFTToken or the cast fails.
	 */
	private TGFS_TSWFTToken getTokenFromTaskID(String task_id)
	{
		Collection<?> tokens = getTokens();
		for(Object obj : tokens)
		{
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)obj;
			List<?> list_trigger_IDs = token.getTriggeredTaskIDs();
			if(list_trigger_IDs.contains(task_id))
			{
				return token;
			}
		}
		return null;
	}
	
	private void setContextActionsFor(WFE_TWFNode node)
	{
		// Actions are rebuilt from scratch on each call, so calling this repeatedly does not
		// duplicate them.
		node.clearContextActions();

		//if you get warnings you could potentially mutate the outputs 
		// and then retry once again.
		if(node.getOutputChannels(WFE_TChannel.Type.WARNING).size() > 0 || "bstask".equals(node.getType()))
		{
			node.addContextAction(iChangeOutputsAction);
		}

		if("bstask".equals(node.getType()))
		{
			node.addContextAction(iChangeTicketAction);
		}
		
		//drop a trailing null context action
		WFE_IContextAction[] ictxArr = node.getContextActions();
		if (ictxArr.length > 0)
		{
		    if (ictxArr[ictxArr.length-1] == null) 
		    {
		        node.removeContextAction(ictxArr.length-1);
		    }
		}
	}

	private void closeTicketInspector()
	{
		if(getView() != null)
		{
			Window window = SwingUtilities.getWindowAncestor(getView());
			if(window != null)
			{
				TGFS_TSWFTTicketInspector inspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(window);
				if(inspector != null)
				{
					// Posting WINDOW_CLOSING lets the inspector run its own close handling rather
					// than being torn down directly.
					inspector.dispatchEvent(new WindowEvent(inspector, WindowEvent.WINDOW_CLOSING));
				}
			}
		}
	}

	private boolean isTicketInspectorShown()
	{
		if(getView() != null)
		{
			Window window = SwingUtilities.getWindowAncestor(getView());
			if(window != null)
			{
				return TGFS_TSWFTTicketInspector.getSWFTTicketInspector(window) != null;
			}
		}
		return false;
	}

	/**
	 * Results are cached per URL, and a null is cached as well so failed lookups are not
	 * recalculated. The returned array skips nulls, so it can be shorter than url_vector and is
	 * not index-aligned with it.
	 */
	private BG_TFileInfo[] getFileInfos(Vector<BG_TURL> url_vector)
	{
		if(iFileInfoCache == null)
			iFileInfoCache = new HashMap<BG_TURL, BG_TFileInfo>();

		Vector<BG_TURL> cache_misses = new Vector<BG_TURL>(url_vector);
		cache_misses.removeAll(iFileInfoCache.keySet());

		if(!cache_misses.isEmpty())
		{
			Object fileinfo_objects[];
			AT_TTicket ticket = new AT_TTicket();
			ticket.SetInputs(cache_misses);
			// Assumes one result per miss, in the same order as cache_misses, because results are
			// matched back by index.
			fileinfo_objects = TGFS_TTicket.CalcInputsFromTicket(ticket);

			for(int i = 0; i < fileinfo_objects.length; i++)
			{
				Object obj = fileinfo_objects[i];
				if(obj instanceof BG_TFileInfo)
				{
					iFileInfoCache.put(cache_misses.get(i), (BG_TFileInfo)obj);
				}
				else
				{
					iFileInfoCache.put(cache_misses.get(i), null);
				}
			}
		}

		ArrayList<BG_TFileInfo> list_url_infos = new ArrayList<BG_TFileInfo>();
		for(int i = 0; i < url_vector.size(); i++)
		{
			BG_TURL url = url_vector.get(i);
			BG_TFileInfo info = iFileInfoCache.get(url);
			if(info != null)
			{
				list_url_infos.add(info);
			}
		}
		BG_TFileInfo url_infos[] = new BG_TFileInfo[list_url_infos.size()];
		list_url_infos.toArray(url_infos);
		return url_infos;
	}

	/**
	 * Template names are built in a fixed order: global names, then user names, then the current
	 * job's parameters, workflow options, product parameters and PP parameters.
	 */
	private T_TName createTName() throws Exception
	{
		T_TName tname = new T_TName();
		CFS_TProxy config_proxy = iProxyProvider.GetConfigServerProxy();
		// The server tree name is lowercased before it is used for template-name lookup.
		String tree_name = config_proxy.GetServerTreeName().toLowerCase();

		T_TSmartNameMonitor smartname_monitor = getSmartNameMonitor();
		T_TNameUtilities.addAll(tname, smartname_monitor, config_proxy, tree_name, "TemplateNames", "global", null);
		T_TNameUtilities.addAll(tname, smartname_monitor, config_proxy, tree_name, "TemplateNames", "user", null);

		// Only collect jobparams that are directly related to the current job
		String JID = getSWFTModel().GetJID();
		J_TProxy.JP2TName(iProxyProvider.GetJobProxy().GetJobParameters(JID), tname);

		// add workflow options as extra parameters in template name
		TGF_TAbstractOptionsModel.ExtendTNameWithWorkflowParams(tname, iSWFTModel);

		// extend template name with all product (DataSet) parameter values used in the current workflow
		TGF_TAbstractOptionsModel.ExtendWFControlTNameWithProductParams(tname, iSWFTModel);
		TGF_TAbstractOptionsModel.ExtendWFControlTNameWithPPParams(tname, iSWFTModel);

		return tname;
	}

	//nodes that are soon to be outdated
	private Collection<TGFS_TBSTaskNode> getSoonOutdatedTaskNodes()
	{
		ArrayList<TGFS_TBSTaskNode> result = new ArrayList<TGFS_TBSTaskNode>();
		
		for (TGFS_TBSTaskNode node : getBSTaskNodes())
		{
			if (node.isSoonOutdated())
				result.add(node);
		}
		
		return result;
	}
	
	private Collection<TGFS_TBSTaskNode> getOutdatedTaskNodes()
	{
		ArrayList<TGFS_TBSTaskNode> result = new ArrayList<TGFS_TBSTaskNode>();
		
		for (TGFS_TBSTaskNode node : getBSTaskNodes())
		{
			if (node.isOutdated())
				result.add(node);
		}
		
		return result;

	}
	
	private T_TSmartNameMonitor getSmartNameMonitor() throws Exception
	{
		return (T_TSmartNameMonitor)iProxyProvider.getResource(T_TSmartNameMonitor.class);
	}

	private static WFE_TTodo getTodoFromTaskID(String task_id, ArrayList<WFE_TTodo> todos)
	{
		if(task_id == null)
		{
			return null;
		}

		for(WFE_TTodo wfe_todo : todos)
		{
			String wfe_task_id = ((TGFS_TSWFTTodo)wfe_todo).getTaskID();
			if(task_id.equals(wfe_task_id))
			{
				return wfe_todo;
			}
		}
		return null;
	}

	/**
	 * Reads 1024-byte chunks until read reports no more data; the 8192 is only the initial
	 * capacity of the output buffer. A bad gzip header throws from the constructor, before the
	 * try.
	 */
	private static byte[] unzip(byte[] compressed) throws IOException
	{
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        GZIPInputStream zip = new GZIPInputStream(bais);
        try
        {
            final byte[] buf = new byte[1024];
            while(true)
            {
            	final int numRead = zip.read(buf, 0, buf.length);
                if (numRead > 0)
                {
                	baos.write(buf, 0, numRead);
                }
                else
                {
                	break;
                }
            }
            return baos.toByteArray();
        }
        finally
        {
        	zip.close();
        }
	}

	private class AuditContentHandler extends DefaultHandler
	{
		private String mWorkflowTaskId;
		private Set<String> mCancelledOperationIds;
		private Map<String, List<String>> mPendingOperationIds;
		private Map<String, Set<String>> mPendingTaskIds;
		private WFE_TChannel mChannel;
		private WFE_TFeedback mChannelFeedback;
		private List<WFE_TToken> mChannelTokens;
		private String mTokenId;
		private List<String> mTokenParentTokenIds;
		private String mTokenCloneId;
		private ArrayList<WFE_TOutput> mTokenOutputs;
		private String mTokenFirstTaskID;
		private ArrayList<String> mTokenTriggeredTaskIds;
		private Boolean mTokenIsStranded;
		private Object mTokenData;
		private String mTokenOperationId;
		private String mTokenOpstate;
		private HashSet<String> mTokenRejectedUrlsSet;
		private String mTaskTaskId;
		private List<String> mTaskTriggeredUrls;
		private HashMap<String, List<String>> mTokenTriggersUrlsMap;
		private HashMap<String, String> mOutputsAttributes;
		private TGFS_TSWFTOutput mOutput;
		private HashMap<String, String> mOutputAttributes;
		private HashMap<String, String> mUrlParentAttributes;
		private StringBuilder mCharacters;
	}

}
