/*
 * Reads and rewrites workflow definitions stored as XML in a ticket's WorkFlowDefinition
 * parameter. In that XML, a "node" whose action is a bstask named swft points through a
 * resourceref to a resource element. That resource either embeds a sub-workflow ticket
 * (AT_TTICKET, possibly GZIP-tagged Base64) or refers to one (AT_TTICKETREF).
 * getWorkflowParameters and traverseWorkflowDefinition parse a definition, turn each sub-workflow
 * into a WorkflowInfo via getChildWorkflows, and recurse into each child's own definition, with an
 * optional TicketLoader supplying referenced tickets. editWorkflowDefinition walks the same
 * structure, edits nested embedded tickets first, hands each sub-workflow to an Editor, and
 * reserializes only when something was reported changed.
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
import javax.xml.parsers.ParserConfigurationException;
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
import org.xml.sax.InputSource;

public class AT_TTicketUtilities {
	/**
	 * Selects the resourceref of every swft bstask action under a node child of the document
	 * element; only editWorkflowDefinition uses it.
	 */
	private static XPathExpression sResourcerefExpression;
	/**
	 * Evaluated relative to a resourceref, it yields the name attribute of an enclosing node
	 * element, which becomes the next segment of the edit ID path.
	 */
	private static XPathExpression sAncestorNodeNameExpression;

	static {
		XPath lXpath = XPathFactory.newInstance().newXPath();
		try {
			sResourcerefExpression = lXpath
					.compile("node/action[@class='bstask' and taskname='swft']/resourceref");
			sAncestorNodeNameExpression = lXpath
					.compile("ancestor::node/@name");
		} catch (XPathExpressionException e) {
			// Cannot occur with XPath expressions hard coded in this class. We
			// can therefore ignore this exception and we leave the two XPath
			// expressions as null.
			e.printStackTrace();
		}
	}

	/**
	 * Supplies sub-workflow tickets that are not embedded in the definition; either method may
	 * return null, and the caller then falls back or drops that sub-workflow.
	 */
	public interface TicketLoader {
		AT_TTicket loadTicket(String iTicketRef);

		/**
		 * The array holds the taskid values of matching audit tokens in document order and may be
		 * empty; the loader is still called in that case.
		 */
		AT_TTicket loadTaskTicket(String[] iAuditTaskIDsPath);
	}

	/**
	 * Callbacks for editWorkflowDefinition; implementations report changes through the
	 * WorkflowEdit flags, and domDocumentToString is only called when some change was reported.
	 */
	public static interface Editor {
		void editCopiedWorkflow(WorkflowEdit iWorkflowInfo);

		void editReferencedWorkflow(WorkflowEdit iWorkflowInfo);

		String domDocumentToString(Document iDocument) throws IOException;
	}

	/**
	 * Called once for each visited sub-workflow, the parent before its children; the root workflow
	 * itself is never passed in.
	 */
	public static interface Reader {
		void read(WorkflowInfo iWorkflowInfo);
	}

	/**
	 * Describes one sub-workflow found in a parent definition; only the outer class fills its
	 * fields, which it can do because they are private members of a nested class.
	 */
	public static class WorkflowInfo {
		private AT_TTicket mTicket;
		/**
		 * Slash-separated resource IDs from the root, e.g. "/r3/r7"; the root uses "/".
		 */
		private String mIDPath;
		private String mNamePath;
		/**
		 * True only when the ticket came from the TicketLoader rather than from an embedded
		 * AT_TTICKET element.
		 */
		private boolean mReference;
		/**
		 * True when the parent was a reference or itself descended from one, so the flag is
		 * inherited down the whole subtree below a reference.
		 */
		private boolean mDescendantOfReference;
		/**
		 * One map per wfp element, holding every attribute name and value of that element.
		 */
		private ArrayList<HashMap<String, String>> mEditedParameters;
		/**
		 * Public parameter objects decoded from pp elements, keyed by their id attribute.
		 */
		private Hashtable<String, Object> mPublicParameters;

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

		public Collection<? extends Map<String, String>> getEditedParameters() {
			return mEditedParameters;
		}

		public Hashtable<String, Object> getPublicParameters() {
			return mPublicParameters;
		}
	}

	/**
	 * Passed to the Editor for one sub-workflow. mTicket stays null for referenced workflows, and
	 * the two flags tell editWorkflowDefinition whether it must rewrite the ticket element or the
	 * document.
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

		public void setTicketEdited(boolean iTicketEdited) {
			mTicketEdited = iTicketEdited;
		}

		public boolean isResourceElementEdited() {
			return mResourceElementEdited;
		}

		public void setResourceElementEdited(boolean iResourceElementEdited) {
			mResourceElementEdited = iResourceElementEdited;
		}
	}

	/**
	 * The zipped form is tried first, then the plain String parameter. Any Throwable is printed
	 * and swallowed, so the result is null on failure, and callers treat null or empty as having
	 * no sub-workflows.
	 */
	public static String getWorkflowDefinition(AT_TTicket iTicket) {
		String aWFDef = null;

		try {
			byte[] aWFDefBytes = iTicket
					.getParameterUnZipped("WorkFlowDefinition");
			
			// A non-String value under this key throws ClassCastException here; it is caught below
			// and the method returns null.
			if (aWFDefBytes == null) {
				aWFDef = (String) iTicket.Parameters().get(
						"WorkFlowDefinition");
			} else {
				aWFDef = new String(aWFDefBytes, "UTF-8");
			}
		} catch (Throwable lT) {
			lT.printStackTrace();
		}

		return aWFDef;
	}

	/**
	 * If zipping fails, the definition is still stored, as a plain string under the same key.
	 */
	public static void setWorkflowDefinition(String iWFDef, AT_TTicket iTicket,
			boolean iZipped) {
		if (iZipped) {
			try {
				iTicket.putParameterZipped("WorkFlowDefinition",
						iWFDef.getBytes("UTF-8"));
			} catch (Throwable lT) {
				lT.printStackTrace();
				iTicket.Parameters().put("WorkFlowDefinition",
						iWFDef);
			}
		} else {
			iTicket.Parameters()
					.put("WorkFlowDefinition", iWFDef);
		}
	}

	/**
	 * Builds a root WorkflowInfo with "/" paths and both reference flags false. The root's own
	 * WorkFlowParameters are therefore keyed "/" plus the parameter name.
	 */
	public static Hashtable<String, String> getWorkflowParameters(
			AT_TTicket iTicket, TicketLoader iTicketLoader) throws Exception {
		DocumentBuilder aDOMBuilder = newDocumentBuilder();

		WorkflowInfo aRootWFInfo = new WorkflowInfo();
		aRootWFInfo.mTicket = iTicket;
		aRootWFInfo.mIDPath = "/";
		aRootWFInfo.mNamePath = "/";

		return getWorkflowParameters(aDOMBuilder, aRootWFInfo, iTicketLoader);
	}

	public static Hashtable<String, String> getWorkflowParameters(
			AT_TTicket iTicket) throws Exception {
		// With no loader, only sub-workflows embedded as AT_TTICKET elements are followed.
		return getWorkflowParameters(iTicket, null);
	}

	/**
	 * The reader sees only the sub-workflows of iWFDef, each visited depth-first. iAudit is used
	 * to locate task tickets at this top level only, and the children start with
	 * iDescendantOfReference false.
	 */
	public static void traverseWorkflowDefinition(String iWFDef, String iAudit,
			String iIDPath, String iNamePath, Reader iWFReader,
			TicketLoader iTicketLoader) throws Exception {
		DocumentBuilder aDOMBuilder = newDocumentBuilder();

		Collection<WorkflowInfo> aWorkflows = getChildWorkflows(aDOMBuilder,
				iWFDef, iAudit, iIDPath, iNamePath, false, iTicketLoader);

		for (WorkflowInfo aWorkflowInfo : aWorkflows) {
			traverseWorkflow(aDOMBuilder, aWorkflowInfo, iWFReader,
					iTicketLoader);
		}
	}

	/**
	 * The method returns the very same iWFDef string when nothing changed, which lets the
	 * recursive caller detect changes with equals. For each embedded ticket, that ticket's own
	 * definition is edited first under the child ID path, then editCopiedWorkflow runs on it.
	 */
	public static String editWorkflowDefinition(String iWFDef, String iIDPath,
			Editor iEditor, boolean iDefinitionZipped) throws Exception {
		Document aWFDefDOM = newDocumentBuilder()
				.parse(new InputSource(new StringReader(iWFDef)));

		boolean aWFDefChanged = false;
		XPath aXPath = XPathFactory.newInstance().newXPath();

		NodeList aResourcerefs = (NodeList) sResourcerefExpression.evaluate(
					aWFDefDOM.getDocumentElement(),
					XPathConstants.NODESET);

		for (int i = 0; i < aResourcerefs.getLength(); ++i) {
			Node aResourceref = aResourcerefs.item(i);
			Node aAncestorNodeName = (Node) sAncestorNodeNameExpression
					.evaluate(aResourceref, XPathConstants.NODE);

			String iAncestorResourceRef = aResourceref.getTextContent();

			// A resourceref with no text, or with no enclosing node name attribute, produces no
			// edit.
			if (iAncestorResourceRef == null || iAncestorResourceRef.isEmpty()
					|| aAncestorNodeName == null
					|| aAncestorNodeName.getNodeType() != Node.ATTRIBUTE_NODE) {
				continue;
			}

			boolean aAncestorWFDefChanged = false;
			WorkflowEdit aWorkflowEdit = null;
			String aAncestorNodeNameStr = ((Attr) aAncestorNodeName).getValue();
			// Example: iIDPath "/" and node name "n2" give "/n2", and a nested call with "/n2" and
			// "n5" gives "/n2/n5"; an empty node name leaves this ref unedited.
			String aIDPath = iIDPath;

			if (aAncestorNodeNameStr != null && !aAncestorNodeNameStr.isEmpty()) {
				if (!aIDPath.endsWith("/")) {
					aIDPath = aIDPath + "/";
				}

				aIDPath = aIDPath + aAncestorNodeNameStr;

				Element aTmpWorkflowResourceElement = null;

				StringBuilder sb = new StringBuilder();
				sb.append("resources/resource[@id='");
				sb.append(iAncestorResourceRef);
				sb.append("']");
				String parentResources = sb.toString();
				// The expression is compiled per ref because the resource ID is part of its text.
				Node aResourceEl = (Node) aXPath.compile(parentResources)
						.evaluate(aWFDefDOM.getDocumentElement(),
								XPathConstants.NODE);

				if (aResourceEl != null
						&& aResourceEl.getNodeType() == Node.ELEMENT_NODE) {
					aTmpWorkflowResourceElement = (Element) aResourceEl;
				}

				// A resourceref whose resource element is not found is skipped entirely.
				if (aTmpWorkflowResourceElement != null) {
					StringBuilder sb2 = new StringBuilder();
					sb2.append("resources/resource[@id='");
					sb2.append(iAncestorResourceRef);
					sb2.append("']/");
					sb2.append(cTicketNodeName);
					String childTicketExp = sb2.toString();

					// Only the first AT_TTICKET child of the resource is taken as the embedded
					// ticket.
					Node aAncestorWFTicketNode = (Node) aXPath.compile(
							childTicketExp)
							.evaluate(aWFDefDOM.getDocumentElement(),
									XPathConstants.NODE);

					if (aAncestorWFTicketNode != null
							&& aAncestorWFTicketNode.getNodeType() == Node.ELEMENT_NODE) {
						Element aTmpAncestorWFTicketElement = (Element) aAncestorWFTicketNode;
						String aAncestorWFTicketStr = aTmpAncestorWFTicketElement
								.getTextContent();

						if (aAncestorWFTicketStr != null
								&& !aAncestorWFTicketStr.isEmpty()) {
							String aAncestorWFTicketStrEnc = aTmpAncestorWFTicketElement
									.getAttribute("enc");

							// A GZIP-tagged value is Base64-decoded here, and the decoded text is
							// then read as the human-readable ticket form.
							if ("GZIP".equals(aAncestorWFTicketStrEnc)) {
								aAncestorWFTicketStr = new String(Base64
										.decode(aAncestorWFTicketStr));
							}

							AT_TTicket aAncestorWorkflowTicket = (AT_TTicket) new BG_THumanReadableInputStream(
									new StringReader(aAncestorWFTicketStr))
									.ReadObject();

							String aAncestorWfDef = getWorkflowDefinition(aAncestorWorkflowTicket);

							if (aAncestorWfDef != null
									&& !aAncestorWfDef.isEmpty()) {
								// The recursion edits nested sub-workflows before this one, so
								// editCopiedWorkflow below sees a ticket that already carries the
								// updated definition.
								String aUpdatedAncestorWorkflowDef = editWorkflowDefinition(
										aAncestorWfDef, aIDPath, iEditor,
										iDefinitionZipped);

								// The string comparison is the only change signal from the
								// recursive call; an unchanged definition comes back as the
								// identical input.
								if (!aAncestorWfDef
										.equals(aUpdatedAncestorWorkflowDef)) {
									aAncestorWFDefChanged = true;

									setWorkflowDefinition(
											aUpdatedAncestorWorkflowDef,
											aAncestorWorkflowTicket,
											iDefinitionZipped);
								}
							}

							aWorkflowEdit = new WorkflowEdit();
							aWorkflowEdit.mTicket = aAncestorWorkflowTicket;
							aWorkflowEdit.mResourceElement = aTmpWorkflowResourceElement;
							aWorkflowEdit.mIDPath = aIDPath;

							// The editor may modify the ticket and must call setTicketEdited(true)
							// for the change to be written back.
							iEditor.editCopiedWorkflow(aWorkflowEdit);

							// The ticket is reserialized only when it changed, so untouched
							// embedded tickets keep their exact original text.
							if (aAncestorWFDefChanged
									|| aWorkflowEdit.isTicketEdited()) {
								String aUpdatedWorkflowTicketStr;
								if ("GZIP".equals(aAncestorWFTicketStrEnc)) {
									// Only the bytes actually written, GetBuf from 0 to size(),
									// are Base64-encoded; the buffer may be larger than that.
									BGM_TByteArrayOutputStream aAncestorWorkflowTicketBytes = new BGM_TByteArrayOutputStream(
											8192);
									new BG_THumanReadableOutputStream(
											aAncestorWorkflowTicketBytes)
											.WriteObject(aAncestorWorkflowTicket);

									aUpdatedWorkflowTicketStr = Base64
											.encodeBytes(
													aAncestorWorkflowTicketBytes
															.GetBuf(),
													0,
													aAncestorWorkflowTicketBytes
															.size(),
													2);
								} else {
									aUpdatedWorkflowTicketStr = BG_THumanReadableOutputStream
											.AsString(aAncestorWorkflowTicket);
								}

								// The new element copies the original enc attribute and takes the
								// old element's place inside the same resource element.
								Element aUpdatedTicketEl = aWFDefDOM
										.createElement(cTicketNodeName);

								aUpdatedTicketEl.setAttribute("enc",
										aAncestorWFTicketStrEnc);
								aUpdatedTicketEl.appendChild(aWFDefDOM
										.createTextNode(aUpdatedWorkflowTicketStr));

								aTmpWorkflowResourceElement.replaceChild(
										aUpdatedTicketEl, aAncestorWFTicketNode);
							}
						}
					} else if (aAncestorWFTicketNode == null) {
						// With no embedded ticket, the resource is handed over as a referenced
						// workflow with no ticket, and no deeper recursion happens for it.
						aWorkflowEdit = new WorkflowEdit();
						aWorkflowEdit.mResourceElement = aTmpWorkflowResourceElement;
						aWorkflowEdit.mIDPath = aIDPath;

						iEditor.editReferencedWorkflow(aWorkflowEdit);
					}

					// Changes from any ref accumulate, so one change anywhere makes the whole
					// document reserialize.
					aWFDefChanged |= aAncestorWFDefChanged;

					if (aWorkflowEdit != null) {
						aWFDefChanged |= aWorkflowEdit.isTicketEdited()
								|| aWorkflowEdit.isResourceElementEdited();
					}
				}
			}
		}

		return aWFDefChanged ? iEditor.domDocumentToString(aWFDefDOM) : iWFDef;
	}

	/**
	 * The zipped Audit result is preferred, then the toString of the plain result. Any failure
	 * yields null, which disables the audit-based task ticket lookup.
	 */
	private static String getAudit(AT_TTicket iTicket) {
		String aAudit = null;

		try {
			byte[] aAuditBytes = iTicket
					.getResultUnZipped("Audit");

			if (aAuditBytes != null) {
				aAudit = new String(aAuditBytes, "UTF-8");
			} else {
				Object aAuditObject = iTicket.Results().get(
						"Audit");

				if (aAuditObject != null) {
					aAudit = aAuditObject.toString();
				}
			}
		} catch (Throwable lT) {
			lT.printStackTrace();
		}

		return aAudit;
	}

	/**
	 * Visits a sub-workflow before its children, so a Reader sees parents first.
	 */
	private static void traverseWorkflow(DocumentBuilder iDOMBuilder,
			WorkflowInfo iWorkflow, Reader iWFReader, TicketLoader iTicketLoader)
			throws Exception {
		// Stop at a referenced workflow whose name already appears among its
		// ancestors, to avoid endless recursion
		if (iWorkflow.isReference()) {
			String aTicketName = iWorkflow.getTicket().ShortName();
			// Example: name path "/A/B" splits into "", "A" and "B", and the loop checks only ""
			// and "A", skipping the workflow's own last segment; a ticket ShortName of "A" stops
			// the walk. The check runs only for referenced workflows.
			String[] aNames = iWorkflow.getNamePath().split("/");
			for (int i = 0; i < aNames.length - 1; ++i) {
				if (aNames[i].equals(aTicketName)) {
					return;
				}
			}
		}
		iWFReader.read(iWorkflow);

		for (WorkflowInfo aChildWF : getChildWorkflows(iDOMBuilder, iWorkflow,
				iTicketLoader)) {
			traverseWorkflow(iDOMBuilder, aChildWF, iWFReader, iTicketLoader);
		}
	}

	/**
	 * Collects WorkFlowParameters from this workflow and all its sub-workflows. Each key is
	 * prefixed with the owner's ID path, e.g. "/r1" and "speed" give "/r1/speed". Child tables are
	 * merged after the parent's, so a later duplicate key overwrites an earlier one.
	 */
	private static Hashtable<String, String> getWorkflowParameters(
			DocumentBuilder iDOMBuilder, WorkflowInfo iWFInfo,
			TicketLoader iTicketLoader) throws Exception {
		Hashtable<String, String> aAllParams = new Hashtable<String, String>();

		// Stop at a referenced workflow whose name already appears among its
		// ancestors, to avoid endless recursion
		if (iWFInfo.isReference()) {
			String aTicketName = iWFInfo.getTicket().ShortName();
			String[] aNames = iWFInfo.getNamePath().split("/");
			for (int i = 0; i < aNames.length - 1; ++i) {
				if (aNames[i].equals(aTicketName)) {
					// An empty table means the repeated workflow and its whole subtree add no
					// parameters.
					return aAllParams;
				}
			}
		}

		@SuppressWarnings("unchecked")
		Hashtable<String, String> aWFParams = (Hashtable<String, String>) iWFInfo
				.getTicket().Parameters().get("WorkFlowParameters");

		if (aWFParams != null) {
			String aIDPath = iWFInfo.getIDPath();

			if (!aIDPath.endsWith("/")) {
				aIDPath = aIDPath + "/";
			}
			for (Map.Entry<String, String> aWFParam : aWFParams.entrySet()) {
				String aWFParamID = aIDPath + aWFParam.getKey();

				aAllParams.put(aWFParamID, aWFParam.getValue());
			}
		}

		for (WorkflowInfo aChildWF : getChildWorkflows(iDOMBuilder, iWFInfo,
				iTicketLoader)) {
			aAllParams.putAll(getWorkflowParameters(iDOMBuilder, aChildWF,
					iTicketLoader));
		}

		return aAllParams;
	}

	private static Collection<WorkflowInfo> getChildWorkflows(
			DocumentBuilder iDOMBuilder, WorkflowInfo iWFInfo,
			TicketLoader iTicketLoader) throws Exception {
		Collection<WorkflowInfo> aChildWorkflows;
		// A ticket with no definition, or an empty one, has no children, which ends the recursion
		// at that branch.
		String aWFDef = getWorkflowDefinition(iWFInfo.getTicket());

		if (aWFDef != null && !aWFDef.isEmpty()) {
			aChildWorkflows = getChildWorkflows(iDOMBuilder,
					aWFDef,
					getAudit(iWFInfo.getTicket()),
					iWFInfo.getIDPath(),
					iWFInfo.getNamePath(),
					iWFInfo.isReference() || iWFInfo.isDescendantOfReference(),
					iTicketLoader);
		} else {
			aChildWorkflows = Collections.emptyList();
		}

		return aChildWorkflows;
	}

	private static Collection<WorkflowInfo> getChildWorkflows(
			DocumentBuilder iDOMBuilder, String iWFDef, String iAudit,
			String iIDPath, String iNamePath, boolean iDescendantOfReference,
			TicketLoader iTicketLoader) throws Exception {
		// The shared builder parses each definition in turn; the recursion parses one document at
		// a time on it.
		return getChildWorkflows(
				iDOMBuilder,
				iDOMBuilder.parse(new InputSource(new StringReader(iWFDef))),
				iAudit,
				iIDPath,
				iNamePath,
				iDescendantOfReference,
				iTicketLoader);
	}

	/**
	 * Only direct children of the document element named "node" are scanned as diagrams, and of
	 * those only swft bstask actions become candidates.
	 */
	private static Collection<WorkflowInfo> getChildWorkflows(
			DocumentBuilder iDOMBuilder, Document iWFDef, String iAudit,
			String iIDPath, String iNamePath, boolean iDescendantOfReference,
			TicketLoader iTicketLoader) throws Exception {
		ArrayList<WorkflowInfo> aChildWorkflows = new ArrayList<WorkflowInfo>();
		Element aWorkflowDefinition = iWFDef.getDocumentElement();
		Element aResourcesDomNode = getChildElement(aWorkflowDefinition,
				cResourcesNodeName, null, null);

		// The resources and layout indexes are built once per definition, so each diagram looks up
		// its resource and label by ID in a table.
		Hashtable<String, Element> aResources = indexResourcesElement(aResourcesDomNode);
		Hashtable<String, Element> aLayoutNodes = indexLayoutElement(getChildElement(
				aWorkflowDefinition, cLayoutNodeName, null, null));

		NodeList aDiagrams = aWorkflowDefinition.getChildNodes();

		// For each diagram
		for (int i = 0; i < aDiagrams.getLength(); ++i) {
			Node aDiagram = aDiagrams.item(i);

			// If it is not an element, we do not really care about that
			if (aDiagram.getNodeType() != Node.ELEMENT_NODE
					|| !cNodeTagName.equals(aDiagram.getNodeName())) {
				continue;
			}

			// Get the action child node of the diagram node
			Element aActionNode = getChildElement(aDiagram,
					cActionNodeName, null, null);

			// Filter out everything that is not a swft task
			if (!cBSTaskClass.equals(aActionNode
					.getAttribute(cClassAttributeName))
					|| !cSWFTTaskName.equals(getChildElement(
							aActionNode, cTaskNameNodeName, null,
							null).getTextContent())) {
				continue;
			}

			AT_TTicket aWorkflowTicket = null;
			boolean aIsReference = false;
			ArrayList<HashMap<String, String>> aEditedParamsAL = new ArrayList<HashMap<String, String>>();
			Hashtable<String, Object> aPublicParams = new Hashtable<String, Object>();

			// Get the ticket for this sub-workflow.
			// 1. If it is embedded, it will be in the ticket element of the
			// corresponding resource element.
			// 2. Otherwise, if we have a ticket loader, the ticket is loaded
			// through the task IDs found in the audit trail, or else through
			// the ticket reference of the resource element.
			// 3. Otherwise, the ticket stays null and the sub-workflow
			// cannot be traversed.
			Element aResourceRef = getChildElement(aActionNode,
					cResourceRefNodeName, null, null);

			if (aResourceRef != null) {
				String aResourceID = aResourceRef.getTextContent();
				Element aResourceElement = aResources.get(aResourceID);
				String aLabel = null;
				// Layout items are keyed by their name attribute, which is matched against the
				// resource ID to find the label for the name path.
				Element aLayoutItemNode = aLayoutNodes.get(aResourceID);
				if (aLayoutItemNode != null) {
					Element label = getChildElement(aLayoutItemNode,
							cLabelNodeName, null, null);
					if (label != null) {
						aLabel = label.getTextContent();
					}
				}

				Element aTicketNode = getChildElement(aResourceElement,
						cTicketNodeName, null, null);

				// An embedded ticket takes priority and is not a reference, so aIsReference stays
				// false and no wfp or pp entries are read for it.
				if (aTicketNode != null) {
					aWorkflowTicket = getTicket(aTicketNode);
				} else if (iTicketLoader != null) {
					if (iAudit != null && !iAudit.isEmpty()) {
						Document aAuditDOM = iDOMBuilder.parse(new InputSource(
								new StringReader(iAudit)));

						// Selects the taskid of each bstaskid in tokens of places whose node
						// equals this resource ID, excluding the '@Inp' channel.
						StringBuilder sb = new StringBuilder();
						sb.append("wf/tokens/place[@node='");
						sb.append(aResourceID);
						sb.append("' and @channel!='@Inp']/token/bstaskid/@taskid");
						String auditTokenPathExp = sb.toString();

						NodeList aAuditTokenTaskIDAttributes = (NodeList) XPathFactory
								.newInstance().newXPath()
								.compile(auditTokenPathExp)
								.evaluate(aAuditDOM.getDocumentElement(),
										XPathConstants.NODESET);

						String[] aAuditTaskIDsPath = new String[aAuditTokenTaskIDAttributes
								.getLength()];

						for (int k = 0; k < aAuditTokenTaskIDAttributes
								.getLength(); ++k) {
							aAuditTaskIDsPath[k] = ((Attr) aAuditTokenTaskIDAttributes
									.item(k)).getValue();
						}

						aWorkflowTicket = iTicketLoader
								.loadTaskTicket(aAuditTaskIDsPath);

						if (aWorkflowTicket != null) {
							aIsReference = true;
						}
					}

					// The ticket reference is tried only when the audit lookup found nothing.
					// Edited and public parameters are read only when an AT_TTICKETREF element
					// exists, which also requires a non-null loader.
					Element aTicketReference = getChildElement(aResourceElement,
							cTicketRefNodeName, null, null);

					if (aTicketReference != null) {
						if (aWorkflowTicket == null) {
							String aTicketRef = aTicketReference.getTextContent();

							if ((aTicketRef != null) && !aTicketRef.isEmpty()) {
								aWorkflowTicket = iTicketLoader.loadTicket(aTicketRef);

								if (aWorkflowTicket != null) {
									aIsReference = true;
								}
							}
						}

						Element aWFParams = getChildElement(aResourceElement,
								cWFParametersNodeName, null, null);

						if (aWFParams != null) {
							NodeList aWFParamNodes = aWFParams.getChildNodes();

							for (int k = 0; k < aWFParamNodes.getLength(); ++k) {
								Node aWFParamNode = aWFParamNodes.item(k);

								if (aWFParamNode.getNodeType() == Node.ELEMENT_NODE
										&& cWFParamNodeName.equals(aWFParamNode
												.getNodeName())) {
									NamedNodeMap aAttributes = aWFParamNode
											.getAttributes();
									HashMap<String, String> aAttributesMap = new HashMap<String, String>();

									for (int l = 0; l < aAttributes.getLength(); ++l) {
										Node aAttribute = aAttributes.item(l);
										aAttributesMap.put(aAttribute.getNodeName(),
												aAttribute.getNodeValue());
									}

									aEditedParamsAL.add(aAttributesMap);
								}
							}
						}

						Element aPubParams = getChildElement(aResourceElement,
								cPubParametersNodeName, null, null);

						if (aPubParams != null) {
							NodeList aPubParamNodes = aPubParams.getChildNodes();

							for (int k = 0; k < aPubParamNodes.getLength(); ++k) {
								Node aPubParamNode = aPubParamNodes.item(k);

								if (aPubParamNode.getNodeType() == Node.ELEMENT_NODE
										&& cPubParamNodeName.equals(aPubParamNode
												.getNodeName())) {
									String aParamID = ((Element) aPubParamNode)
											.getAttribute(cIDAttributeName);

									String aParamValueEncoded = aPubParamNode
											.getTextContent();

									// Each pp text is decoded as a human-readable object; a
									// repeated id keeps the last value.
									aPublicParams.put(aParamID,
											new BG_THumanReadableInputStream(
													new StringReader(aParamValueEncoded))
													.ReadObject());
								}
							}
						}
					}
				}

				// Sub-workflows whose ticket could not be obtained are dropped, so they are
				// neither traversed nor counted for parameters.
				if (aWorkflowTicket != null) {
					WorkflowInfo aChildWFInfo = new WorkflowInfo();
					aChildWFInfo.mTicket = aWorkflowTicket;
					// Example: iIDPath "/" with resource "r3" gives "/r3", and "/r3" with "r7"
					// gives "/r3/r7"; the name path is built the same way from the label.
					aChildWFInfo.mIDPath = (iIDPath.endsWith("/") ? iIDPath
							: (iIDPath + "/")) + aResourceID;
					aChildWFInfo.mNamePath = (iNamePath.endsWith("/") ? iNamePath
							: (iNamePath + "/")) + (aLabel == null || aLabel.isEmpty() ? "<none>" : aLabel);
					aChildWFInfo.mReference = aIsReference;
					aChildWFInfo.mDescendantOfReference = iDescendantOfReference;
					aChildWFInfo.mEditedParameters = aEditedParamsAL;
					aChildWFInfo.mPublicParameters = aPublicParams;

					aChildWorkflows.add(aChildWFInfo);
				}
			}
		}

		return aChildWorkflows;
	}

	/**
	 * Returns the first direct child element with the given name, or null if there is none. When
	 * iAttributeName is non-null, iAttributeValue must be non-null too; every call here passes
	 * null for both.
	 */
	private static Element getChildElement(Node iParent, String iNodeName,
			String iAttributeName, String iAttributeValue) {
		Element aChildElement = null;

		for (Node aChild = iParent.getFirstChild(); aChild != null; aChild = aChild
				.getNextSibling()) {
			if (aChild.getNodeType() == Node.ELEMENT_NODE
					&& iNodeName.equals(aChild.getNodeName())
					&& (iAttributeName == null || iAttributeValue
							.equals(((Element) aChild)
									.getAttribute(iAttributeName)))) {
				aChildElement = (Element) aChild;
				break;
			}
		}

		return aChildElement;
	}

	/**
	 * Maps resource id to element. getAttribute returns an empty string for a missing id, so such
	 * resources are indexed under "", and a repeated id keeps the last element.
	 */
	private static Hashtable<String, Element> indexResourcesElement(
			Element iResourcesElement) {
		NodeList aResourceNodes = iResourcesElement.getChildNodes();
		Hashtable<String, Element> aResourcesByID = new Hashtable<String, Element>(
				aResourceNodes.getLength());

		for (int i = 0; i < aResourceNodes.getLength(); ++i) {
			Node aResourceNode = aResourceNodes.item(i);

			// If it is an element and a resource node, index it
			if (aResourceNode.getNodeType() == Node.ELEMENT_NODE
					&& cResourceNodeName.equals(aResourceNode.getNodeName())) {
				String aResourceID = ((Element) aResourceNode)
						.getAttribute(cIDAttributeName);

				if (aResourceID != null) {
					aResourcesByID.put(aResourceID, (Element) aResourceNode);
				}
			}
		}

		return aResourcesByID;
	}

	/**
	 * Maps a wfelement's name attribute to the element; the keys are the resource IDs used for
	 * label lookup.
	 */
	private static Hashtable<String, Element> indexLayoutElement(
			Element iLayoutElement) {
		NodeList aItemNodes = iLayoutElement.getChildNodes();
		Hashtable<String, Element> aItemsByID = new Hashtable<String, Element>(
				aItemNodes.getLength());

		for (int i = 0; i < aItemNodes.getLength(); ++i) {
			Node aItemNode = aItemNodes.item(i);

			// If it is an element and a layout item node, index it
			if (aItemNode.getNodeType() == Node.ELEMENT_NODE
					&& cLayoutItemNodeName.equals(aItemNode.getNodeName())) {
				String aResourceID = ((Element) aItemNode)
						.getAttribute(cNameAttributeName);

				if (aResourceID != null) {
					aItemsByID.put(aResourceID, (Element) aItemNode);
				}
			}
		}

		return aItemsByID;
	}

	/**
	 * Returns null for an empty ticket element, which causes the caller to drop that sub-workflow;
	 * otherwise the GZIP-tagged text is Base64-decoded before it is read.
	 */
	private static AT_TTicket getTicket(Element iTicketElement)
			throws Exception {
		AT_TTicket aTicket = null;
		String aTicketStr = iTicketElement.getTextContent();

		if (aTicketStr != null && !aTicketStr.isEmpty()) {
			String aTicketStrEnc = iTicketElement.getAttribute("enc");

			if ("GZIP".equals(aTicketStrEnc)) {
				aTicketStr = new String(Base64.decode(aTicketStr));
			}

			aTicket = (AT_TTicket) new BG_THumanReadableInputStream(
					new StringReader(aTicketStr)).ReadObject();
		}

		return aTicket;
	}

	/**
	 * setFeature throws ParserConfigurationException when the parser does not support a feature,
	 * and that exception propagates to every public entry point.
	 */
	private static DocumentBuilder newDocumentBuilder()
			throws ParserConfigurationException {
		DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or external DTDs
		aFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		aFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		aFactory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		return aFactory.newDocumentBuilder();
	}

	/**
	 * Element, attribute and value names of the workflow XML, shared by the scanning code and the
	 * indexing code.
	 */
	private static final String cClassAttributeName = "class";
	private static final String cTicketRefNodeName = "AT_TTICKETREF";
	private static final String cTicketNodeName = "AT_TTICKET";
	private static final String cResourcesNodeName = "resources";
	private static final String cResourceNodeName = "resource";
	private static final String cLayoutNodeName = "layout";
	private static final String cLayoutItemNodeName = "wfelement";
	private static final String cBSTaskClass = "bstask";
	private static final String cIDAttributeName = "id";
	private static final String cNodeTagName = "node";
	private static final String cActionNodeName = "action";
	private static final String cTaskNameNodeName = "taskname";
	private static final String cSWFTTaskName = "swft";
	private static final String cResourceRefNodeName = "resourceref";
	private static final String cWFParametersNodeName = "workflowparameters";
	private static final String cWFParamNodeName = "wfp";
	private static final String cPubParametersNodeName = "publicparams";
	private static final String cPubParamNodeName = "pp";
	private static final String cNameAttributeName = "name";
	private static final String cLabelNodeName = "label";
}
