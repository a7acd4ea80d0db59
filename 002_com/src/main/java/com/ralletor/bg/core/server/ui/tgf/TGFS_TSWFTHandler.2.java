package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicketUtilities;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable, TGFS_IWorkflowParameterCreator {

	private TGFS_TMain iMain;
	private TGF_TAbstractOptionsModel iSWFTModel;
	private TGFS_TSWFTTaskMonitor iTaskMonitor;
	private Action iWorkflowParameterValuesAction;
	
	public class TGFS_TSWFTTokenParameter {
		private final String mName;
		private final String mValue;
		private final Icon mIcon;
		private final TGFS_TSWFTToken mToken;
		
		public TGFS_TSWFTTokenParameter(String name, String value, TGFS_TSWFTToken token,Icon icon ) {
			mName = name;
			mValue = value;
			mToken = token;
			mIcon = icon;
		}
		public String getName() {
			return mName;
		}
		public String getValue() {
			return mValue;
		}
		public TGFS_TSWFTToken getToken() {
			return mToken;
		}
		public Icon getIcon() {
			return mIcon;
		}
	}
	
	/**
	 * Builds the parameter model and then overlays values cached in the audit ticket of the first
	 * monitored task. Without a task the ticket XML stays null. Any failure is printed, and the
	 * model built so far is returned.
	 */
	public TGFS_TSWFTParametersModel getWorkflowParameters(String wfLocation, String wfId) {
		TGFS_TSWFTParametersModel model = new TGFS_TSWFTParametersModel();
		getWorkflowParameters(null, wfLocation, wfId, false, model);
		
		ArrayList<TGFS_TSWFTParameter> paramsWithCachedValue = new ArrayList<TGFS_TSWFTParameter>();
		Hashtable <String,String> cachedValues = new Hashtable<String, String>();
		WorkflowParametersReader reader = new WorkflowParametersReader(model, paramsWithCachedValue, cachedValues);
		try {
			String xml = null;
			String taskId = iTaskMonitor.getTaskIDs().isEmpty() ? null : (String) iTaskMonitor.getTaskIDs().get(0);
			if (taskId != null) {
				byte[] iInputTicketZipped = iTaskMonitor.getAuditZipped(taskId);
				byte[] iInputTicket = unzip(iInputTicketZipped);
				xml = new String(iInputTicket);
			}
			
			String wfdef = getWorkflowDefinition("bswf");
			AT_TTicketUtilities.traverseWorkflowDefinition(wfdef, xml, wfLocation, wfId, reader, new CachedTicketLoader());

			// Update parameters with cached value
			for (TGFS_TSWFTParameter cachedParam : paramsWithCachedValue) {
				TGFS_TSWFTParameter paramToUpdate = model.getCorrespondingParameter(cachedParam);
				if (paramToUpdate == null) {
					continue;
				}
				String cachedValue = cachedParam.getValue();
				// The cache key is the workflow path, then "/", then the name. Path "/A/B" and
				// name "p" give "/A/B/p". Without a cached entry, the value read with the
				// parameter is used.
				String cacheKey = paramToUpdate.getWorkflowPath() + "/" + paramToUpdate.getName();
				if (cachedValues.containsKey(cacheKey)) {
					cachedValue = cachedValues.get(cacheKey);
				}
				model.replaceParameter(paramToUpdate, paramToUpdate.deriveParameter(cachedValue));
			}			
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
			
		return model;
	}

	// get the parameters from the tokens
	public HashMap<String, TGFS_TSWFTTokenParameter> getTokenParameters(Set<WFE_IOutput> outputs) {
		// Parameters are collected only when every output maps to the same token. An empty set or
		// several distinct tokens give an empty map.
		HashMap<String, TGFS_TSWFTTokenParameter> parameters = new HashMap<String, TGFS_TSWFTTokenParameter>();
		// ignore multiple outputs, or outputs with different workflow task ID's or workflow names or ...
		HashSet<WFE_TToken> tokensFromOutputs = new HashSet<WFE_TToken>();
		for (WFE_IOutput out : outputs) {
			tokensFromOutputs.add(getOutputToken(out));
		}

		// get the tokens associated with the outputs
		if (tokensFromOutputs.size() == 1) {

			WFE_TToken token = tokensFromOutputs.iterator().next();

			HashSet<WFE_TToken> alreadyAdded = new HashSet<WFE_TToken>();
			ArrayList<WFE_TToken> parentTokens = new ArrayList<WFE_TToken>();

			// Close all obvious loose ends, all tokens flowing into the output of the selected task
			ArrayList<WFE_TToken> tokensToClose = new ArrayList<WFE_TToken>();
			tokensToClose.add(token);
			// This is a depth-first walk over the token's ancestors, using the list as a stack.
			// The alreadyAdded set ensures a token reached through several paths is read only
			// once.
			while (!tokensToClose.isEmpty()) {
				// take last element in stack
				WFE_TToken wftoken = tokensToClose.remove(tokensToClose.size() - 1);

				// ignore tokens more then once
				if( !alreadyAdded.add(wftoken) )
				{
					continue;
				}

				WFE_TToken actualToken = wftoken;

				// A cloned token takes its parameter data from the token it was cloned from, but
				// its parents are still read from the clone itself. If that token is not found,
				// actualToken is null and no data is read.
				if (wftoken.getCloneID() != null) {
					actualToken =  getToken(wftoken.getCloneID());
				}

				// only SWFT tokens carry parameter data
				if( actualToken instanceof TGFS_TSWFTToken )
				{	
					TGFS_TSWFTToken wfToken = (TGFS_TSWFTToken)actualToken;
					Object data = wfToken.getData();
					if (data instanceof Map<?, ?>) {
						Map<?, ?> map = (Map<?, ?>) data;
						for (Map.Entry<?, ?> entry : map.entrySet()) {
							// values with the same name are ignored, only the first value found for a name is kept
							if (!parameters.containsKey(entry.getKey())) {
								// Only the first value found for a name is kept. The icon comes
								// from the node of the token's pin.
								String entryName = (String) entry.getKey();
								String value = (String) entry.getValue();
								ImageIcon icon = null;

								WFE_INode pinNode = getPinNode(getTokenPin(wfToken));
								if (isBSTaskNode(pinNode)) {
									icon = ((TGFS_TBSTaskNode)pinNode).getSmallImage();
								} else if (isWFNode(pinNode)) {
									WFE_TApplication app = WFE_TApplicationHandler.getApplication(((WFE_TWFNode)pinNode).getType());
									icon = app == null ? null : app.getSmallIcon();
								}

								parameters.put(entryName, new TGFS_TSWFTTokenParameter(entryName, value, wfToken, icon));
							}
						}
					}
				}

				parentTokens.clear();

				// get parents
				String previousTokenIDs[] = wftoken.getPreviousIDs();

				for (int i = 0; i < previousTokenIDs.length; i++) {
					WFE_TToken parentToken = getToken(previousTokenIDs[i]);
					if (parentToken == null) {
						// wfe token not found
						continue;
					}

					// Inserting at the front reverses the previous IDs, so the first one ends up
					// on top of the stack and is visited next. With IDs [a, b, c] the list becomes
					// [c, b, a] and a is popped first, so earlier parents win when names collide.
					parentTokens.add(0, parentToken);
				}

				tokensToClose.addAll(parentTokens);
			}

		}

		return parameters;
	}
	
	// get the workflow parameters of the task that produced the token
	public HashMap<String, String> getWorkflowParameters(Set<WFE_IOutput> outputs) {
		// Same single-token rule, but only the output's own token is checked, with no clone or
		// parent lookup.
		HashMap<String, String> parameters = new HashMap<String, String>();
		// ignore multiple outputs, or outputs with different workflow task ID's or workflow names or ...
		HashSet<WFE_TToken> tokensFromOutputs = new HashSet<WFE_TToken>();
		for (WFE_IOutput out : outputs) {
			tokensFromOutputs.add(getOutputToken(out));
		}

		// get the tokens associated with the outputs
		if (tokensFromOutputs.size() == 1) {

			WFE_TToken token = tokensFromOutputs.iterator().next();

			if( token instanceof TGFS_TSWFTToken )
			{	
				TGFS_TSWFTToken wfToken = (TGFS_TSWFTToken)token;
				String id = wfToken.getWorkflowTaskID();
				if (id != null) {
					parameters.putAll(iTaskMonitor.getWorkflowParameters(id));
				}
			}
		}

		return parameters;
	}
	
	/**
	 * Returns only local parameters whose name is registered as public, in a collection that
	 * cannot be modified.
	 */
	Collection<TGFS_TSWFTParameter> getPublicWorkflowParameters() {
		ArrayList<TGFS_TSWFTParameter> parameters = new ArrayList<TGFS_TSWFTParameter>();
		@SuppressWarnings("unchecked")
		Hashtable<String, String> wfParams = (Hashtable<String, String>)getSWFTModel().getOption("WorkFlowParameters");
		if (wfParams != null) {
			for (Map.Entry<String, String> wfParam : wfParams.entrySet()) {
				TGFS_TPublicParametersModel pm = new TGFS_TPublicParametersModelAdapter(iSWFTModel
						.getPublicParametersModel(), "WorkFlowParameters");
				String name = wfParam.getKey();
				if (pm.getPublicParameter(name) != null) {
					parameters.add(new TGFS_TSWFTParameter("/", "",  name, wfParam.getValue(), null));
				}
			}
		}

		return Collections.unmodifiableCollection(parameters);
	}
	
	public void addWorkflowParameter(TGFS_TSWFTParameter newParam) {
		addWorkflowParameter(newParam, true);
	}
	
	/**
	 * The option table is created on first use. An existing name has its value replaced.
	 * Publishables are registered even when registerPublishables is false.
	 */
	public void addWorkflowParameter(TGFS_TSWFTParameter newParam, boolean registerPublishables) {
		@SuppressWarnings("unchecked")
		Hashtable<String, String> params = (Hashtable<String, String>) getSWFTModel().getOption("WorkFlowParameters");
		if (params == null) {
			params = new Hashtable<String, String>();
			getSWFTModel().setOption("WorkFlowParameters", params);
		}
		String paramName = newParam.getName();
		params.put(paramName, newParam.getValue());
		if (registerPublishables) {
			getPublicParamHandler().onWorkflowParameterAdded(getSWFTModel().getPublicParametersModel(), newParam);
		}
		registerPublishables();
	}
	
	/**
	 * New parameters always live at the root path "/". The undo edit removes the parameter again
	 * through that same path.
	 */
	@Override
	public void createWorkflowParameter(String name, String valuePattern) {
		TGFS_TSWFTParameter newParam = new TGFS_TSWFTParameter("/", "",  name, valuePattern, null);
		addWorkflowParameter(newParam);
		CreateWorkflowParameterEdit edit = new CreateWorkflowParameterEdit(newParam);
		fireUndoableEditEvent(new UndoableEditEvent(this, edit));
	}
	
	
	
	public static Collection<TGFS_TSWFTParameter> getWorkflowParametersFromXml(
			File file, String XPath, String wfLocation, String referencedValue)
			throws ParserConfigurationException, SAXException, IOException,
			XPathExpressionException {
		ArrayList<TGFS_TSWFTParameter> parameters = new ArrayList<TGFS_TSWFTParameter>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities and external DTDs are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		org.w3c.dom.Document doc = builder.parse(file);

		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		XPathExpression expr = null;

		Node rootNode = null;

		if (XPath.isEmpty()) {
		    rootNode = doc.getDocumentElement();
		} else {
			// prefix with '//' to search anywhere in the document if no leading '/' is given
			if (!XPath.startsWith("/")) {
				// For example, "Job/Params" becomes "//Job/Params". An empty XPath uses the
				// document element instead.
				XPath = "//" + XPath;
			}
			expr = xpath.compile(XPath);
			// Only the first matching node is used. No match gives an empty result.
			rootNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
		}

		if (rootNode != null) {
			// This selects all nested elements, not just direct children. A parent's text content
			// includes its children's text, so nested values show up both under the parent's tag
			// and under their own tags. Elements with empty text are skipped.
			expr = xpath.compile("descendant::*");
			NodeList rootChildren = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);

			for (int i = 0; i < rootChildren.getLength(); i++) {
				Element element = (Element)rootChildren.item(i);
				String value = element.getTextContent();
				if (value != null && !value.isEmpty()) {
					parameters.add(new TGFS_TSWFTParameter(wfLocation, referencedValue, element.getTagName(), value, null));
				}
			}
		}
		
		return parameters;
	}
	
	public void editWorkflowParameter(String wfLocation, TGFS_TSWFTParameter param) {
		processWorkflowParameter(wfLocation, param, "edit");
	}
	
	/**
	 * Parameters located exactly at wfLocation are edited in the local option table. All others
	 * are written into the workflow definition, which is rewritten even when there are none.
	 */
	public void editWorkflowParameters(String wfLocation, TGFS_TSWFTParameter[] params) throws Throwable {
		ArrayList<TGFS_TSWFTParameter> affectedParams = new ArrayList<TGFS_TSWFTParameter>();
		for (TGFS_TSWFTParameter param : params) {
			if (wfLocation.equals(param.getWorkflowPath())) {
				processWorkflowParameter((Hashtable)iSWFTModel.getOption("WorkFlowParameters"),
						param, "edit");
			} else {
				affectedParams.add(param);
			}
		}

		WorkflowParametersEditor editor = new WorkflowParametersEditor(
				affectedParams.toArray(new TGFS_TSWFTParameter[affectedParams.size()]));
		// A setting of 1, the default, stores the definition gzipped. Any other value stores plain
		// text.
		int useZip = BGUtilities.GetInteger("swft.wfdef.gzip", 1);
		boolean gzip = useZip == 1;
		setWorkflowDefinition(AT_TTicketUtilities.editWorkflowDefinition(getWorkflowDefinition("bswf"), wfLocation, editor, gzip));
	}
	
	public void removeWorkflowParameter(String wfLocation, TGFS_TSWFTParameter param) {
		processWorkflowParameter(wfLocation, param, "remove");
		getPublicParamHandler().onWorkflowParameterRemoved(getSWFTModel().getPublicParametersModel(), param);
		registerPublishables();
	}
	
	void setWorkflowParametersPublic(Collection<TGFS_TSWFTParameter> params, boolean makePublic) {
		if (makePublic) {
			for (TGFS_TSWFTParameter param : params) {
				getPublicParamHandler().onWorkflowParameterAdded(getSWFTModel().getPublicParametersModel(), param);
			}
		} else {
			for (TGFS_TSWFTParameter param : params) {
				getPublicParamHandler().onWorkflowParameterRemoved(getSWFTModel().getPublicParametersModel(), param);
			}
		}
		
		registerPublishables();
	}
	
	void setWorkflowParameterValuesAction(Action action) {
		iWorkflowParameterValuesAction = action;
	}
	
	private void processWorkflowParameter(String wfLocation, TGFS_TSWFTParameter param, String action) {
		// Strip the caller's location and a leading slash to get the node path. For example,
		// wfLocation "/Main" and path "/Main/Sub/Inner" give "Sub/Inner", which resolves node Sub
		// and then node Inner.
		String location = param.getWorkflowPath().replaceFirst(wfLocation, "");
		if (location.startsWith("/")) {
			location = location.replaceFirst("/", "");
		}
		StringTokenizer tokenizer = new StringTokenizer(location, "/");
		ArrayList<TGFS_TSWFTHandler> handlers = new ArrayList<TGFS_TSWFTHandler>();
		ArrayList<TGFS_TBSTaskNode> nodes = new ArrayList<TGFS_TBSTaskNode>();
		TGFS_TSWFTHandler handler = this;
		
		while (tokenizer.hasMoreTokens()) {
			String name = tokenizer.nextToken();
			TGFS_TBSTaskNode node = handler.getBSTaskNode(name);
			if (node == null) {
				return;
			}
			
			TGFS_TSWFTHandler nodeHandler = null;
			// A handler for the inner workflow is only needed while the location is not yet reached
			// and the node copies its ticket spec; it must not be null then.
			if (tokenizer.hasMoreTokens() && node.hasCopiedTicketSpec()) {
				// Only nodes that copy their ticket spec get an inner handler. Once a null handler
				// is stored, the walk stops, and the last node collected receives the change.
				nodeHandler = createInstance(handler.iMain, node);
				if (nodeHandler == null) {
					return;
				}
			}
			handlers.add(nodeHandler);
			nodes.add(node);
			handler = nodeHandler;
						
			if (handler == null) {
				break;
			}
		}
		
		// An empty path means the parameter belongs to this workflow. Only the local option table
		// is changed, and nothing is relaunched.
		if (nodes.isEmpty()) {
			processWorkflowParameter((Hashtable)iSWFTModel.getOption("WorkFlowParameters"), param, action);
		} else {
			TGFS_TBSTaskNode lastNode = nodes.get(nodes.size() - 1);
			if (processWorkflowParameter(lastNode, param, action)) {
				try {
					int useZip = BGUtilities.GetInteger("swft.wfdef.gzip", 1);
					
					// Start at size - 2 because the last node's ticket was already changed by the
					// call above. Walking outward stores each inner definition in its enclosing
					// node before that node's own workflow definition is read.
					for (int i = handlers.size() - 2; i >= 0; i--) {
						// Store the inner workflow definition in the ticket of the enclosing node
						String xml = handlers.get(i).getWorkflowDefinition("bswf");
						// When zipping fails, the definition is stored as plain text instead, so
						// the ticket is never left without it.
						TGFS_TBSTaskNode node = nodes.get(i);
						if (useZip == 1) {
							byte[] bts = xml.getBytes("UTF-8");
							try {
								node.getTicket().putParameterZipped("WorkFlowDefinition", bts);
							}
							catch (Throwable t) {
								t.printStackTrace();
								node.getTicket().Parameters().put("WorkFlowDefinition", xml);
							}
						}
						else {
							node.getTicket().Parameters().put("WorkFlowDefinition", xml);
						}
					}

					launch();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private boolean processWorkflowParameter(TGFS_TBSTaskNode node, TGFS_TSWFTParameter param, String action) {
		if (node.hasCopiedTicketSpec()) {
			// A copied spec keeps its parameters in the node's ticket. A node with neither a
			// copied nor a referenced spec is never changed.
			Hashtable wfParams = (Hashtable)node.getTicket().Parameters().get("WorkFlowParameters");
			return processWorkflowParameter(wfParams, param, action);
		} else if (node.hasReferencedTicketSpec()) {
			if ("edit".equals(action)) {
				// Ensure node always has param in case is different from referenced
				if (!param.getValue().equals(param.getReferencedValue())) {
					// An override is kept only while it differs from the referenced value. Setting
					// it back to the referenced value removes the override. Edits always report
					// true here, even when nothing changed.
					node.addWorkflowParameter(param);
				} else {
					node.removeWorkflowParameter(param);
				}

				// Drop the public parameter entry of this parameter
				if (node.getPublicParams() != null && !node.getPublicParams().isEmpty()) {
					node.getPublicParams().remove("WorkFlowParameters/" + param.getName());
				}
	
				return true;
			} else if ("remove".equals(action)) {
				// A remove reports success only if the node holds the parameter.
				if( node.getWorkflowParameters().contains(param) ) {
					node.removeWorkflowParameter(param);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * An edit only replaces an existing name whose value differs; it never adds a name. A remove
	 * reports true only when the name was present. A null table always gives false.
	 */
	private boolean processWorkflowParameter(Hashtable wfParams, TGFS_TSWFTParameter param, String action) {
		boolean processed = false;
		if ("edit".equals(action)) {
			if (wfParams != null && wfParams.containsKey(param.getName()) && !wfParams.get(param.getName()).equals(param.getValue())) {
				wfParams.put(param.getName(), param.getValue());
				processed = true;
			}
		} else if ("remove".equals(action)) {
			if (wfParams != null) {
				processed = wfParams.remove(param.getName()) != null;
			}
		}
		
		return processed;
	}


	private boolean iUpdateTicketsBeforeLaunchEnabled = true;

	public void setUpdateTicketsBeforeLaunchEnabled(boolean b) {
		iUpdateTicketsBeforeLaunchEnabled = b;
	}	
	
	public void monitorTask(String aTaskID) throws Exception {
		monitorTask(aTaskID, null);
	}
	


	
	/**
	* Undoable edit for creating a workflow parameter
	*/
	private class CreateWorkflowParameterEdit extends AbstractUndoableEdit {		
		private final TGFS_TSWFTParameter iParameter;
		 
        public CreateWorkflowParameterEdit(TGFS_TSWFTParameter aParameter) {
        	iParameter = aParameter;
        }
        
        @Override
        public void undo() throws CannotUndoException {
        	// super.undo() runs first so the state check throws before the parameter is removed.
        	super.undo();
        	removeWorkflowParameter(iParameter.getWorkflowPath(), iParameter);
        }
        
        @Override
        public void redo() throws CannotRedoException {
        	super.redo();
        	addWorkflowParameter(iParameter);
        }
        
	    @Override
	    public String getPresentationName() {
	    	return Loc.translate("tgf.wfp.wfparam.add");
	    }
 	}	
}
