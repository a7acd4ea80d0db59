/*
 * Walks workflow definitions nested inside tickets. A ticket's WorkFlowDefinition parameter holds
 * an XML layout. In it, each node with a bstask 'swft' action names, through its resourceref, a
 * resource that either embeds a serialized child ticket (AT_TTICKET) or refers to one
 * (AT_TTICKETREF) that a TicketLoader fetches, trying task ids from the ticket's Audit result
 * first. getChildWorkflows turns one layout into WorkflowInfo records, and the traversal and
 * parameter-collection methods recurse through it, while editWorkflowDefinition rebuilds layouts
 * bottom-up through an Editor. The three compiled XPath expressions are shared static state set
 * once in the static initializer.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.dorviza.utl.mime.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * This class contains some utility methods for managing tickets.
 * 
 */
public class AT_TTicketUtilities {

	/**
	 * Evaluated as STRING this yields the string value of the first text child of the context
	 * node, or an empty string when there is none.
	 */
	private static XPathExpression sTextExpression;
	/**
	 * Applied to the layout root element, it selects resourceref children of action elements whose
	 * class attribute is 'bstask' and whose taskname child element equals 'swft'. Each match
	 * stands for one child workflow.
	 */
	private static XPathExpression sResourcerefExpression;
	/**
	 * Applied to a resourceref, it selects the name attribute of ancestor node elements. Evaluated
	 * as NODE it yields a single attribute node or null.
	 */
	private static XPathExpression sAncestorNodeNameExpression;

	static {
		// If compilation throws, the exception is only printed and the fields not yet assigned
		// stay null.
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			sTextExpression = xpath.compile("child::text()");
			sResourcerefExpression = xpath.compile("node/action[@class='bstask' and taskname='swft']/resourceref");
			sAncestorNodeNameExpression = xpath.compile("ancestor::node/@name");
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns only the first direct text child, trimmed, so for <a> x <b>y</b></a> the result is
	 * "x". An element without a text child gives an empty string, and an evaluation error is
	 * printed and gives null.
	 */
	public static String getText(Node node) {
		String nodeValue = null;

		try {

			nodeValue = (String) sTextExpression.evaluate(node, XPathConstants.STRING);
			if (nodeValue != null) {
				nodeValue = nodeValue.trim();
			}

		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		return nodeValue;
	}

	/**
	 * Prefers the zipped parameter and decodes its bytes as UTF-8. When getParameterUnZipped
	 * returns null it falls back to the plain parameter. Any Throwable, including a
	 * ClassCastException from a non-String plain value, is printed and the method returns null.
	 */
	public static String getWorkflowDefinition(AT_TTicket ticket) {

		String csWFD = null;

		try {

			byte[] bytesWFD = ticket.getParameterUnZipped("WorkFlowDefinition");

			if (bytesWFD == null) {
				csWFD = (String) ticket.Parameters().get("WorkFlowDefinition");
			} else {
				csWFD = new String(bytesWFD, "UTF-8");
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		return csWFD;
	}

	/**
	 * The zipped flag picks the storage form. A failure while zipping is printed and the string is
	 * stored plain instead.
	 */
	public static void setWorkflowDefinition(String workflowDefinition, AT_TTicket ticket, boolean zipped) {

		if (zipped) {
			try {
				ticket.putParameterZipped("WorkFlowDefinition", workflowDefinition.getBytes("UTF-8"));
			} catch (Throwable t) {
				t.printStackTrace();
				// Fall back to storing the definition non-zipped.
				ticket.Parameters().put("WorkFlowDefinition", workflowDefinition);
			}
		} else {
			ticket.Parameters().put("WorkFlowDefinition", workflowDefinition);
		}

	}

	/**
	 * Starts at the root id and name path "/" and gathers WorkFlowParameters from the ticket and
	 * from every nested workflow. With a null ticketLoader only embedded AT_TTICKET children are
	 * reachable, because referenced ones are never loaded.
	 */
	public static Hashtable<String, String> getWorkflowParameters(AT_TTicket ticket, TicketLoader ticketLoader) throws Exception {
		WorkflowInfo workflowInfo = new WorkflowInfo();

		workflowInfo.mTicket = ticket;
		workflowInfo.mIDPath = "/";
		workflowInfo.mNamePath = "/";

		return getWorkflowParameters(workflowInfo, ticketLoader);
	}

	public static Hashtable<String, String> getWorkflowParameters(AT_TTicket ticket) throws Exception {

		return getWorkflowParameters(ticket, null);

	}

	/**
	 * Calls reader.read for every nested workflow depth-first, each parent before its children.
	 * The workflow that owns workflowDefinition is not passed to the reader itself, and top-level
	 * children start with the descendant-of-reference flag false.
	 */
	public static void traverseWorkflowDefinition(String workflowDefinition, String audit, String idPath, String namePath, Reader reader, TicketLoader ticketLoader) throws Exception {

		Collection<WorkflowInfo> workflowInfoCollection = getChildWorkflows(workflowDefinition, audit, idPath, namePath, false, ticketLoader);

		for (WorkflowInfo workflowInfo : workflowInfoCollection) {
			traverseWorkflow(workflowInfo, reader, ticketLoader);
		}

	}

	/**
	 * Same lookup order as getWorkflowDefinition, applied to the Audit result: zipped bytes as
	 * UTF-8 first, otherwise toString of the plain value. Returns null when the result is absent
	 * or on any error.
	 */
	public static String getAudit(AT_TTicket ticket) {

		String csAudit = null;

		try {

			byte[] bytesAudit = ticket.getResultUnZipped("Audit");

			if (bytesAudit != null) {
				csAudit = new String(bytesAudit, "UTF-8");
			} else {
				Object oAudit = ticket.Results().get("Audit");
				if (oAudit != null) {
					csAudit = oAudit.toString();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return csAudit;
	}

	private static void traverseWorkflow(WorkflowInfo workflowInfo, Reader reader, TicketLoader ticketLoader) throws Exception {
		// The reader sees this workflow before its definition is parsed for children, giving
		// pre-order visits.
		reader.read(workflowInfo);

		Collection<WorkflowInfo> workflowInfoCollection = getChildWorkflows(workflowInfo, ticketLoader);

		for (WorkflowInfo childWorkflowInfo : workflowInfoCollection) {

			traverseWorkflow(childWorkflowInfo, reader, ticketLoader);

		}
	}

	private static Hashtable<String, String> getWorkflowParameters(WorkflowInfo workflowInfo, TicketLoader ticketLoader) throws Exception {
		// Own entries are added first and child maps are merged afterwards with putAll, so on an
		// equal key a child value replaces the parent value.
		Hashtable<String, String> hashtable = new Hashtable<String, String>();

		// Unchecked cast: the WorkFlowParameters value is taken to be a Hashtable of strings. When
		// it is absent, this ticket adds no entries of its own but its children are still visited.
		Hashtable<String, String> parametersHashtable = (Hashtable<String, String>) workflowInfo.getTicket().Parameters().get("WorkFlowParameters");
		if (parametersHashtable != null) {

			String idPath = workflowInfo.getIDPath();
			// Avoids a doubled slash. Id path "/" with key "x" gives "/x", and "/a" with key "x"
			// gives "/a/x".
			if (!idPath.endsWith("/")) {
				idPath = idPath + "/";
			}

			for (Map.Entry<String, String> entry : parametersHashtable.entrySet()) {
				String key = idPath + entry.getKey();
				String value = entry.getValue();
				hashtable.put(key, value);
			}
		}

		Collection<WorkflowInfo> workflowInfoCollection = getChildWorkflows(workflowInfo, ticketLoader);

		for (WorkflowInfo childWorkflowInfo : workflowInfoCollection) {
			Hashtable<String, String> childHashtable = getWorkflowParameters(childWorkflowInfo, ticketLoader);
			hashtable.putAll(childHashtable);
		}

		return hashtable;
	}

	/**
	 * An absent or empty definition ends the recursion with an empty list. A child is marked as a
	 * descendant of a reference when this workflow is a reference or already lies below one.
	 */
	private static Collection<WorkflowInfo> getChildWorkflows(WorkflowInfo workflowInfo, TicketLoader ticketLoader) throws Exception {
		Collection<WorkflowInfo> workflowInfoCollection;

		String workflowDefinition = AT_TTicketUtilities.getWorkflowDefinition(workflowInfo.getTicket());

		// Collections.emptyList is immutable, so callers must only iterate the returned
		// collection, never add to it.
		if ((workflowDefinition == null) || (workflowDefinition.isEmpty())) {

			workflowInfoCollection = Collections.emptyList();

		} else {

			workflowInfoCollection = getChildWorkflows(workflowDefinition, AT_TTicketUtilities.getAudit(workflowInfo.getTicket()), workflowInfo.getIDPath(), workflowInfo.getNamePath(), workflowInfo.isReference()
					|| workflowInfo.isDescendantOfReference(), ticketLoader);
		}

		return workflowInfoCollection;
	}

	/**
	 * Parses the layout and resolves one child ticket per usable 'swft' resourceref, in document
	 * order. An embedded AT_TTICKET is deserialized directly. Otherwise, given a loader, task ids
	 * from the audit are tried, then the AT_TTICKETREF id. A node is skipped when its resourceref
	 * text, its node name or the resolved ticket is null or empty.
	 */
	private static Collection<WorkflowInfo> getChildWorkflows(String workflowDefinition, String audit, String idPath, String namePath, boolean isDescendantOfReference, TicketLoader ticketLoader) throws Exception {

		Collection<WorkflowInfo> workflowInfoCollection = new ArrayList<WorkflowInfo>();

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// External entities and DTDs are not resolved
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document layout = documentBuilder.parse(new InputSource(new StringReader(workflowDefinition)));

		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList defaultResourcerefNodeList = (NodeList) sResourcerefExpression.evaluate(layout.getDocumentElement(), XPathConstants.NODESET);

		for (int defaultResourcerefNodeListIndex = 0; defaultResourcerefNodeListIndex < defaultResourcerefNodeList.getLength(); defaultResourcerefNodeListIndex++) {

			Node resourcerefNode = defaultResourcerefNodeList.item(defaultResourcerefNodeListIndex);

			// Looked up before the text checks but used only once the resourceref text is
			// non-empty.
			Node nameAttrNode = (Node) sAncestorNodeNameExpression.evaluate(resourcerefNode, XPathConstants.NODE);

			String resourceref = getText(resourcerefNode);
			if (resourceref == null) {
				continue;
			}
			if (resourceref.isEmpty()) {
				continue;
			}
			if (nameAttrNode == null) {
				continue;
			}
			if (nameAttrNode.getNodeType() != Node.ATTRIBUTE_NODE) {
				continue;
			}

			String name = ((Attr) nameAttrNode).getValue();
			if (name == null) {
				continue;
			}
			if (name.isEmpty()) {
				continue;
			}

			// The label comes from the wfelement with the same name and only feeds the name path.
			// A missing label still lets the node through.
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("layout/wfelement[@name='");
			stringBuilder.append(name);
			stringBuilder.append("']/label");
			XPathExpression computedXPathExpression = xpath.compile(stringBuilder.toString());

			String label = null;
			Node labelNode = (Node) computedXPathExpression.evaluate(layout.getDocumentElement(), XPathConstants.NODE);
			if (labelNode != null) {
				label = getText(labelNode);
			}

			stringBuilder = new StringBuilder();
			stringBuilder.append("resources/resource[@id='");
			stringBuilder.append(resourceref);
			stringBuilder.append("']/AT_TTICKET");
			computedXPathExpression = xpath.compile(stringBuilder.toString());
			AT_TTicket ticket = null;

			boolean isReference = false;

			// These are filled only in the AT_TTICKETREF branch. Embedded tickets therefore carry
			// empty edited and public parameter collections.
			ArrayList<HashMap<String, String>> editedWorkflowParametersArrayList = new ArrayList<HashMap<String, String>>();
			Hashtable<String, Object> publicParametersHashtable = new Hashtable<String, Object>();

			Node AT_TTICKETNode = (Node) computedXPathExpression.evaluate(layout.getDocumentElement(), XPathConstants.NODE);
			// An AT_TTICKET element with empty text skips the whole node, even when a loader is
			// present, because the else-if branch below is then not tried.
			if (AT_TTICKETNode != null && AT_TTICKETNode.getNodeType() == Node.ELEMENT_NODE) {
				Element AT_TTICKETElement = (Element) AT_TTICKETNode;
				String value = getText(AT_TTICKETElement);
				if (value == null) {
					continue;
				}
				if (value.isEmpty()) {
					continue;
				}

				// For enc="GZIP" the text goes through Base64.decode. The bytes become a String in
				// the platform default charset before the human-readable reader deserializes the
				// ticket.
				if ("GZIP".equals(AT_TTICKETElement.getAttribute("enc"))) {
					value = new String(Base64.decode(value));
				}
				ticket = (AT_TTicket) new BG_THumanReadableInputStream(new StringReader(value)).ReadObject();
			}

			else if ((AT_TTICKETNode == null) && (ticketLoader != null)) {

				// The audit lookup comes first, so a ticket found by task id takes precedence over
				// the AT_TTICKETREF id below. Either way the node becomes a reference.
				if ((audit != null) && (audit.isEmpty() == false)) {

					// The audit XML is parsed by the same builder as the layout, with the same
					// entity and DTD settings.
					Document documentAudit = documentBuilder.parse(new InputSource(new StringReader(audit)));

					stringBuilder = new StringBuilder();
					// Collects the taskid attributes of tokens in places on this node whose
					// channel is not '@Inp'. When nothing matches, loadTaskTicket still receives
					// an empty array.
					stringBuilder.append("wf/tokens/place[@node='");
					stringBuilder.append(name);
					stringBuilder.append("' and @channel!='@Inp']/token/bstaskid/@taskid");
					XPathExpression taskidExpression = xpath.compile(stringBuilder.toString());
					NodeList taskidNodeList = (NodeList) taskidExpression.evaluate(documentAudit.getDocumentElement(), XPathConstants.NODESET);

					String[] taskId = new String[taskidNodeList.getLength()];
					for (int taskidNodeListIndex = 0; taskidNodeListIndex < taskidNodeList.getLength(); taskidNodeListIndex++) {
						taskId[taskidNodeListIndex] = ((Attr) taskidNodeList.item(taskidNodeListIndex)).getValue();
					}

					ticket = ticketLoader.loadTaskTicket(taskId);
					if (ticket != null) {
						isReference = true;
					}

				}

				stringBuilder = new StringBuilder();
				stringBuilder.append("resources/resource[@id='");
				stringBuilder.append(resourceref);
				stringBuilder.append("']/AT_TTICKETREF");
				computedXPathExpression = xpath.compile(stringBuilder.toString());

				Node AT_TTICKETREFNode = (Node) computedXPathExpression.evaluate(layout.getDocumentElement(), XPathConstants.NODE);
				// The edited and public parameters are read from siblings of AT_TTICKETREF even
				// when the ticket already came from the audit lookup.
				if (AT_TTICKETREFNode != null) {

					if (ticket == null) {
						String referenceId = getText(AT_TTICKETREFNode);
						if ((referenceId != null) && !referenceId.isEmpty()) {
							ticket = ticketLoader.loadTicket(referenceId);
							if (ticket != null) {
								isReference = true;
							}
						}
					}

					// Each wfp element becomes one map from all of its attribute names to their
					// values. The list keeps document order.
					NodeList editedWorkflowParametersNodeList = (NodeList) xpath.compile("../workflowparameters/wfp").evaluate(AT_TTICKETREFNode, XPathConstants.NODESET);
					for (int editedWorkflowParametersNodeListIndex = 0; editedWorkflowParametersNodeListIndex < editedWorkflowParametersNodeList.getLength(); editedWorkflowParametersNodeListIndex++) {
						Element wfp = (Element) editedWorkflowParametersNodeList.item(editedWorkflowParametersNodeListIndex);
						NamedNodeMap attrNodeMap = wfp.getAttributes();
						HashMap<String, String> hashMap = new HashMap<String, String>();
						for (int nodeMapIndex = 0; nodeMapIndex < attrNodeMap.getLength(); nodeMapIndex++) {
							Node attrNode = attrNodeMap.item(nodeMapIndex);
							hashMap.put(attrNode.getNodeName(), attrNode.getNodeValue());
						}
						editedWorkflowParametersArrayList.add(hashMap);
					}

					// Each pp element's text is deserialized with the human-readable reader and
					// stored under its id attribute. A later pp with the same id replaces an
					// earlier one.
					NodeList publicParametersNodeList = (NodeList) xpath.compile("../publicparams/pp").evaluate(AT_TTICKETREFNode, XPathConstants.NODESET);
					for (int publicParametersNodeListIndex = 0; publicParametersNodeListIndex < publicParametersNodeList.getLength(); publicParametersNodeListIndex++) {
						Element pp = (Element) publicParametersNodeList.item(publicParametersNodeListIndex);
						String id = pp.getAttribute("id");
						String value = getText(pp);

						BG_THumanReadableInputStream bis = new BG_THumanReadableInputStream(new StringReader(value));
						Object object = bis.ReadObject();

						publicParametersHashtable.put(id, object);
					}

				}

			}

			// Without a ticket the node produces no WorkflowInfo, so nothing below it is visited
			// or collected.
			if (ticket == null) {
				continue;
			}

			WorkflowInfo workflowInfo = new WorkflowInfo();

			workflowInfo.mTicket = ticket;

			// Joins paths with exactly one slash. "/" and "n1" give "/n1", and "/n1" and "n2" give
			// "/n1/n2".
			if (idPath.endsWith("/")) {
				workflowInfo.mIDPath = idPath + name;
			} else {
				workflowInfo.mIDPath = idPath + "/" + name;
			}
			if (namePath.endsWith("/")) {
				if ((label == null) || label.isEmpty()) {
					workflowInfo.mNamePath = namePath + "<none>";
				} else {
					workflowInfo.mNamePath = namePath + label;
				}
			} else {
				if ((label == null) || label.isEmpty()) {
					workflowInfo.mNamePath = namePath + "/" + "<none>";
				} else {
					workflowInfo.mNamePath = namePath + "/" + label;
				}
			}
			workflowInfo.mReference = isReference;
			// Only ancestors count here; whether this node itself is a reference is held in
			// mReference.
			workflowInfo.mDescendantOfReference = isDescendantOfReference;
			workflowInfo.mEditedParameters = editedWorkflowParametersArrayList;
			workflowInfo.mPublicParameters = publicParametersHashtable;

			workflowInfoCollection.add(workflowInfo);

		} // for defaultResourcerefNodeListIndex

		return workflowInfoCollection;
	}

	/**
	 * Rewrites a layout recursively. For each 'swft' resource with an embedded AT_TTICKET, the
	 * ticket's own definition is edited first at the child id path, then the ticket goes to
	 * editor.editCopiedWorkflow. A resource without AT_TTICKET goes to editReferencedWorkflow
	 * instead. Changed tickets are written back into a new AT_TTICKET element in their previous
	 * encoding.
	 */
	public static String editWorkflowDefinition(String workflowDefinition, String idPath, Editor editor, boolean zipped) throws Exception {

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// External entities and DTDs are not resolved
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document layout = documentBuilder.parse(new InputSource(new StringReader(workflowDefinition)));

		XPath xpath = XPathFactory.newInstance().newXPath();

		// Becomes true when any child reports a change. It decides whether the DOM is serialized
		// again or the input string is returned as is.
		boolean layoutEdited = false;
		NodeList defaultResourcerefNodeList = (NodeList) sResourcerefExpression.evaluate(layout.getDocumentElement(), XPathConstants.NODESET);

		for (int defaultResourcerefNodeListIndex = 0; defaultResourcerefNodeListIndex < defaultResourcerefNodeList.getLength(); defaultResourcerefNodeListIndex++) {

			Node resourcerefNode = defaultResourcerefNodeList.item(defaultResourcerefNodeListIndex);

			Node nameAttrNode = (Node) sAncestorNodeNameExpression.evaluate(resourcerefNode, XPathConstants.NODE);

			String resourceref = getText(resourcerefNode);
			if (resourceref == null) {
				continue;
			}
			if (resourceref.isEmpty()) {
				continue;
			}
			if (nameAttrNode == null) {
				continue;
			}
			if (nameAttrNode.getNodeType() != Node.ATTRIBUTE_NODE) {
				continue;
			}

			boolean nodeEdited = false;
			WorkflowEdit workflowEdit = null;

			String name = ((Attr) nameAttrNode).getValue();
			if (name == null) {
				continue;
			}
			if (name.isEmpty()) {
				continue;
			}

			String childIDPath;
			if (idPath.endsWith("/")) {
				childIDPath = idPath + name;
			} else {
				childIDPath = idPath + "/" + name;
			}

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("resources/resource[@id='");
			stringBuilder.append(resourceref);
			stringBuilder.append("']");
			XPathExpression computedXPathExpression = xpath.compile(stringBuilder.toString());

			Node resourceNode = (Node) computedXPathExpression.evaluate(layout.getDocumentElement(), XPathConstants.NODE);
			Element resourceElement = null;
			// A resource that is missing or is not an element leaves resourceElement null, so the
			// node is skipped and no editor callback runs.
			if (resourceNode == null) {

			} else if (resourceNode.getNodeType() != Node.ELEMENT_NODE) {

			} else {

				resourceElement = (Element) resourceNode;
			}

			if (resourceElement != null) {

				stringBuilder = new StringBuilder();
				stringBuilder.append("resources/resource[@id='");
				stringBuilder.append(resourceref);
				stringBuilder.append("']/AT_TTICKET");
				computedXPathExpression = xpath.compile(stringBuilder.toString());

				Node AT_TTICKETNode = (Node) computedXPathExpression.evaluate(layout.getDocumentElement(), XPathConstants.NODE);
				if (AT_TTICKETNode != null && AT_TTICKETNode.getNodeType() == Node.ELEMENT_NODE) {
					Element AT_TTICKETElement = (Element) AT_TTICKETNode;
					String value = getText(AT_TTICKETElement);
					// An AT_TTICKET with empty text skips the node, so neither editor callback is
					// called for it.
					if (value == null) {
						continue;
					}
					if (value.isEmpty()) {
						continue;
					}

					// Kept so that a rewritten ticket is encoded the same way. The attribute value
					// is copied unchanged onto the replacement element.
					String encoding = AT_TTICKETElement.getAttribute("enc");

					if ("GZIP".equals(encoding)) {
						value = new String(Base64.decode(value));
					}
					AT_TTicket ticket = (AT_TTicket) new BG_THumanReadableInputStream(new StringReader(value)).ReadObject();

					String editedDefinition;

					String originalDefinition = getWorkflowDefinition(ticket);

					if ((originalDefinition == null) || originalDefinition.isEmpty()) {

						// There is no nested workflow definition inside the ticket.

					} else {

						// Recursion runs before the editor sees the ticket. Nested workflows are
						// therefore edited bottom-up, and the editor receives a ticket whose
						// definition already holds the edited children.
						editedDefinition = editWorkflowDefinition(originalDefinition, childIDPath, editor, zipped);

						if (!originalDefinition.equals(editedDefinition)) {
							// Stored zipped or plain according to the caller's flag, not according
							// to how the nested definition was stored before.
							setWorkflowDefinition(editedDefinition, ticket, zipped);
							nodeEdited = true;
						}

					}

					// Let the editor edit the copied workflow
					workflowEdit = new WorkflowEdit();
					workflowEdit.mTicket = ticket;
					workflowEdit.mResourceElement = resourceElement;
					workflowEdit.mIDPath = childIDPath;
					editor.editCopiedWorkflow(workflowEdit);

					// nodeEdited covers nested changes. The editor reports its own changes to the
					// ticket through setTicketEdited, and without either the deserialized copy is
					// discarded.
					if (nodeEdited || workflowEdit.isTicketEdited()) {
						if ("GZIP".equals(encoding)) {
							// The GZIP form serializes into a buffer with 8192 bytes of initial
							// capacity and Base64-encodes exactly size() bytes of it. The final
							// argument is passed to the Base64 library as given.
							BGM_TByteArrayOutputStream bos = new BGM_TByteArrayOutputStream(8192);
							new BG_THumanReadableOutputStream(bos).WriteObject(ticket);
							value = Base64.encodeBytes(bos.GetBuf(), 0, bos.size(), 2);

						} else {
							value = BG_THumanReadableOutputStream.AsString(ticket);
						}

						Element newElement = layout.createElement("AT_TTICKET");
						newElement.setAttribute("enc", encoding);
						Text text = layout.createTextNode(value);
						newElement.appendChild(text);

						// Only the AT_TTICKET child is swapped, so other children of the resource
						// element stay in place.
						resourceElement.replaceChild(newElement, AT_TTICKETElement);
					}

				}

				else if (AT_TTICKETNode == null) {

					workflowEdit = new WorkflowEdit();
					workflowEdit.mResourceElement = resourceElement;
					workflowEdit.mIDPath = childIDPath;
					// No ticket is set on this path, so getTicket() returns null inside
					// editReferencedWorkflow. The editor works through the resource element and
					// the id path.
					editor.editReferencedWorkflow(workflowEdit);

				}

				// On the referenced path nodeEdited stays false, so only the editor's flags count
				// there.
				layoutEdited |= nodeEdited;
				if (workflowEdit != null) {
					layoutEdited |= workflowEdit.isTicketEdited() || workflowEdit.isResourceElementEdited();
				}

			}

		} // for defaultResourcerefNodeListIndex

		String resultLayout;

		if (layoutEdited) {
			resultLayout = editor.domDocumentToString(layout);
		} else {
			// An unedited layout is returned unchanged.
			resultLayout = workflowDefinition;
		}

		return resultLayout;
	}

	/**
	 * Filled by the enclosing class through its private fields. Other code reads it only through
	 * the getters.
	 */
	public static class WorkflowInfo {
		private AT_TTicket mTicket;
		private String mIDPath;
		private String mNamePath;
		private boolean mReference;
		private boolean mDescendantOfReference;
		private ArrayList<HashMap<String, String>> mEditedParameters;
		private Hashtable<String, Object> mPublicParameters;

		public WorkflowInfo() {
		}

		public AT_TTicket getTicket() {
			return mTicket;
		}

		public String getIDPath() {
			return mIDPath;
		}

		public String getNamePath() {
			return mNamePath;
		}

		public boolean isReference() {
			return mReference;
		}

		public boolean isDescendantOfReference() {
			return mDescendantOfReference;
		}

		/**
		 * Returns the list itself. Each map holds the attributes of one wfp element.
		 */
		public Collection<? extends Map<String, String>> getEditedParameters() {
			return mEditedParameters;
		}

		public Hashtable<String, Object> getPublicParameters() {
			return mPublicParameters;
		}
	}

	/**
	 * Callback for traverseWorkflowDefinition, called once for each nested workflow, parents
	 * before children.
	 */
	public interface Reader {
		void read(WorkflowInfo workflowInfo);

	}

	/**
	 * Supplies tickets that are not embedded in a layout. A null from loadTaskTicket makes the
	 * caller try the AT_TTICKETREF id, and a null from loadTicket skips the node.
	 */
	public interface TicketLoader {

		/**
		 * Receives every task id found in the audit for one node, possibly none.
		 */
		AT_TTicket loadTaskTicket(String[] id);

		AT_TTicket loadTicket(String referenceId);
	}

	/**
	 * Passed to the Editor callbacks. The editor changes the ticket or resource element directly
	 * and must set the matching edited flag. Otherwise a changed ticket is not written back, and
	 * when nothing is flagged the original layout string is returned.
	 */
	public static class WorkflowEdit {
		private AT_TTicket mTicket;
		private Element mResourceElement;
		private String mIDPath;

		private boolean mTicketEdited = false;
		private boolean mResourceElementEdited = false;

		public AT_TTicket getTicket() {
			return mTicket;
		}

		public Element getResourceElement() {
			return mResourceElement;
		}

		public String getIDPath() {
			return mIDPath;
		}

		public boolean isTicketEdited() {
			return mTicketEdited;
		}

		public void setTicketEdited(boolean ticketEdited) {
			this.mTicketEdited = ticketEdited;
		}

		public boolean isResourceElementEdited() {
			return mResourceElementEdited;
		}

		public void setResourceElementEdited(boolean resourceElementEdited) {
			this.mResourceElementEdited = resourceElementEdited;
		}

	}

	/**
	 * domDocumentToString is called only when some node reported a change, to turn the modified
	 * layout back into a string.
	 */
	public interface Editor {

		void editCopiedWorkflow(WorkflowEdit workflowEdit);

		void editReferencedWorkflow(WorkflowEdit workflowEdit);

		public String domDocumentToString(Document document) throws IOException;

	}

}
