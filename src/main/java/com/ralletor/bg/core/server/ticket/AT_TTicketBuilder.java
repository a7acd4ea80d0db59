package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Builds a workflow ticket by editing the workflow definition XML of a template ticket. It adds
 * resources, nodes, transitions and layout entries, then writes the XML back into the ticket.
 */
public class AT_TTicketBuilder
{
	private DocumentBuilder mDocumentBuilder;
	
	private Set<String> mResourceIds = new HashSet<>();
	private Set<String> mTransitionIds = new HashSet<>();
	
	private AT_TTicket mTicket;
	private Document mDocument;
	
	// Drop location for new tickets.
	private int mX = 5511;
	/**
	 * Each node added goes to the current drop location, so callers move it between adds or nodes
	 * overlap.
	 */
	private int mY = 5899;
	
	// Offset between newly added tickets.
	private static final int DEFAULT_NODE_OFFSET = 128;
	
	// Mappings to ease adding tickets.
	private Map<String, Element> mNodes = new HashMap<>();
	
	/**
	 * Must run before any add or build call, since it sets mDocument and mTicket. The template
	 * must hold start-state InputCondition_1 and end-state OutputCondition_2; without the end
	 * state, updateDefaultEndState throws.
	 */
	public void setDefaultWorkflowTicket(AT_TTicket pTicket) throws Exception 
	{
		pTicket = new AT_TTicket(pTicket, false);
		
		mDocument = getDocument(pTicket);
		
		// Retrieve the root element.
		Element lRoot = mDocument.getDocumentElement();
		Element lStart = getChildElement(lRoot, "start-state", "name", getStartNodeResourceId());
		Element lEnd = getChildElement(lRoot, "end-state", "name", getDefaultEndNodeResourceId());
		
		// Store these for later.
		mNodes.put(getStartNodeResourceId(), lStart);
		mNodes.put(getDefaultEndNodeResourceId(), lEnd);
		
		// Update default end state.
		updateDefaultEndState();
		
		// Add the implicit error end state.
		addImplicitEndState();
		
		// Update locations.
		addLayout(getStartNodeResourceId(), mX, mY, "Start");
		// Start and end share the initial position; build later moves the end node.
		addLayout(getDefaultEndNodeResourceId(), mX, mY, "OK");
		
		mTicket = pTicket;
	}
	
	/**
	 * Moves in whole grid steps. From 5511,5899, moveDropLocation(2, -1) gives 5767,5771.
	 */
	public void moveDropLocation(int pX, int pY)
	{
		mX += (pX * DEFAULT_NODE_OFFSET);
		mY += (pY * DEFAULT_NODE_OFFSET);
	}
	
	/**
	 * Returns ids like HelloWorld_1, HelloWorld_2, used as resource id, node name and layout name
	 * alike.
	 */
	public String addTicket(AT_TTicket pTicket, String pLabel) throws Exception
	{
		String lId = getUniqueId(pTicket.TaskName());
		
		// Add resource element containing the serialized ticket.
		addTicketResource(pTicket, lId);
		
		// Add a new node for the ticket.
		Element lNode = addNode(pTicket.TaskName(), lId, pLabel);
		
		mNodes.put(lId, lNode);
		
		// Add a new layout element.
		addLayout(lId, mX, mY, pLabel);
		
		// Return the unique id.
		return lId;
	}
	
	public String addReferencedTicket(String pTaskname, String pReference, String pLabel) throws Exception
	{
		String lId = getUniqueId(pTaskname);
		
		// Add resource element containing the reference text.
		addReferencedTicketResource(pReference, lId);
		
		// Add a new node for the ticket reference.
		Element lNode = addNode(pTaskname, lId, pLabel);
		
		mNodes.put(lId, lNode);
		
		// Add a new layout element.
		addLayout(lId, mX, mY, pLabel);
		
		// Return the unique id.
		return lId;
	}
	
	/**
	 * pFrom must be an id returned by an add call or one of the two well-known ids, otherwise
	 * lFrom is null and appendChild throws. pTo is written unchecked.
	 */
	public void addTransition(String pFrom, String pLabel, String pTo)
	{
		String lId = getTransitionId(pFrom, pLabel);
		
		// Retrieve the from element.
		Element lFrom = mNodes.get(pFrom);
		Element lDocumentElement;
		
		lDocumentElement = mDocument.createElement("transition");
		lDocumentElement.setAttribute("name", lId);
		lDocumentElement.setAttribute("to", pTo);
		
		// add it to the from element
		lFrom.appendChild(lDocumentElement);
	}
	
	public String getStartNodeResourceId()
	{
		// Well known input resource id.
		return "InputCondition_1";
	}
	
	public String getDefaultEndNodeResourceId()
	{
		// Well known output resource id.
		return "OutputCondition_2";
	}
	
	/**
	 * Puts the end node one offset right of the last drop location, e.g. 5639,5899 with no moves.
	 * Fails on null mDocument if setDefaultWorkflowTicket was not called.
	 */
	public AT_TTicket build() throws Exception
	{
		// Update the last dropped location.
		setLocation(getDefaultEndNodeResourceId(), mX + DEFAULT_NODE_OFFSET, mY);
		
		// Update the ticket.
		AT_TTicketUtilities.setWorkflowDefinition(getXmlString(mDocument), mTicket, true);
		
		// Return the ticket.
		return mTicket;
	}
	
	/**
	 * Counts from 1 to the first unused id. The set only grows, so a builder never hands out the
	 * same id twice, for tickets and references alike.
	 */
	private String getUniqueId(String pId)
	{
		for(int i = 1;; ++ i)
		{
			String lId = pId + "_" + i;
			
			if(mResourceIds.add(lId))
			{
				return lId;
			}
		}
	}
	
	/**
	 * No separator between id and label: from HelloWorld_1 with label OK this gives
	 * HelloWorld_1OK/1, then HelloWorld_1OK/2.
	 */
	private String getTransitionId(String pId, String pLabel)
	{
		for(int i = 1;; ++ i)
		{
			String lId = pId + pLabel + "/" + i;
			
			if(mTransitionIds.add(lId))
			{
				return lId;
			}
		}
	}
	
	private void addTicketResource(AT_TTicket pTicket, String pId) throws IOException
	{
		// Convert the ticket to a human readable string.
		String lTicket = getHumanReadableString(pTicket);
		
		// Create a text node for the human readable ticket.
		Text lText = mDocument.createTextNode(lTicket);
		
		// Create the AT_TTICKET element.
		Element lDocumentElement = mDocument.createElement("AT_TTICKET");
		
		// Append the text node.
		lDocumentElement.appendChild(lText);
		
		// Create the actual resource element.
		Element lResource = mDocument.createElement("resource");
		
		lResource.setAttribute("id", pId);
		
		// Append the ticket element.
		lResource.appendChild(lDocumentElement);
		
		// Append it to resources.
		Element lResources = getChildElement(mDocument.getDocumentElement(), "resources", null, null);
		
		lResources.appendChild(lResource);
	}
	
	private void addReferencedTicketResource(String pReference, String pId) throws IOException
	{
		// Create a text node for the reference.
		Text lText = mDocument.createTextNode(pReference);
		
		// Create the AT_TTICKETREF element.
		Element lReference = mDocument.createElement("AT_TTICKETREF");
		
		// Append the text node.
		lReference.appendChild(lText);
		
		// Create the actual resource element.
		Element lResource = mDocument.createElement("resource");
		
		lResource.setAttribute("id", pId);
		
		// Append the reference element.
		lResource.appendChild(lReference);
		Element lResources = getChildElement(mDocument.getDocumentElement(), "resources", null, null);
		// Append it to resources.
		lResources.appendChild(lResource);
	}
	
	/**
	 * Every node gets warning policy okonwarning and one disabled Inputs extra pin, and is
	 * appended as the root's last child.
	 */
	private Element addNode(String pTaskName, String pId, String pLabel)
	{
		//	
		//	<node name="HelloWorld_1">
		//		<action class="bstask">
		//			<warningpolicy>okonwarning</warningpolicy>
		//			<taskname>HelloWorld</taskname>
		//			<resourceref>HelloWorld_1</resourceref>
		//			<label>HelloWorld</label>
		//			<extrapins>
		//				<extrapin enabled="0" exitstate="0,1" name="Inputs" typ="inputs"/>
		//			</extrapins>
		//		</action>
		//	</node>

		// warningpolicy
		Element lWarningPolicy = mDocument.createElement("warningpolicy");

		lWarningPolicy.appendChild(mDocument.createTextNode("okonwarning"));

		// taskname
		Element lTaskName = mDocument.createElement("taskname");

		lTaskName.appendChild(mDocument.createTextNode(pTaskName));

		// resourceref
		Element lResourceRef = mDocument.createElement("resourceref");

		lResourceRef.appendChild(mDocument.createTextNode(pId));

		// label
		Element lLabel = mDocument.createElement("label");

		lLabel.appendChild(mDocument.createTextNode(pLabel));

		// extrapin
		Element lExtraPin = mDocument.createElement("extrapin");
		lExtraPin.setAttribute("enabled", "0");
		lExtraPin.setAttribute("exitstate", "0,1");
		lExtraPin.setAttribute("name", "Inputs");
		lExtraPin.setAttribute("typ", "inputs");

		// extrapins
		Element lExtraPins = mDocument.createElement("extrapins");

		lExtraPins.appendChild(lExtraPin);

		// action
		Element lAction = mDocument.createElement("action");
		
		lAction.setAttribute("class", "bstask");

		lAction.appendChild(lWarningPolicy);
		lAction.appendChild(lTaskName);
		lAction.appendChild(lResourceRef);
		lAction.appendChild(lLabel);
		lAction.appendChild(lExtraPins);

		// transition (created but not attached to the node)
		Element lTransition = mDocument.createElement("transition");

		lTransition.setAttribute("name", pId + "Error/1");
		lTransition.setAttribute("to", "errorcontinue_implicit");

		// node
		Element lDocumentElement = mDocument.createElement("node");

		lDocumentElement.setAttribute("name", pId);
		lDocumentElement.appendChild(lAction);

		// append to root
		Element lRoot = mDocument.getDocumentElement();

		lRoot.appendChild(lDocumentElement);

		// return
		return lDocumentElement;
	}
	
	private void addLayout(String pId, int pX, int pY, String pLabel)
	{
		//	
		//	<wfelement name="HelloWorld_1">
		//		<preflocx>1003</preflocx>
		//		<preflocy>232</preflocy>
		//		<label>Hello World</label>
		//	</wfelement>

		// preflocx
		Element lPrefLocX = mDocument.createElement("preflocx");
		
		lPrefLocX.appendChild(mDocument.createTextNode(String.valueOf(pX)));
		
		// preflocy
		Element lPrefLocY = mDocument.createElement("preflocy");
		
		lPrefLocY.appendChild(mDocument.createTextNode(String.valueOf(pY)));
		
		// label
		Element lLabel = mDocument.createElement("label");
		
		lLabel.appendChild(mDocument.createTextNode(pLabel));
		
		// wfelement
		Element lDocumentElement = mDocument.createElement("wfelement");
		
		lDocumentElement.setAttribute("name", pId);
		lDocumentElement.appendChild(lPrefLocX);
		lDocumentElement.appendChild(lPrefLocY);
		lDocumentElement.appendChild(lLabel);
		
		// append to layout
		Element lLayout = getChildElement(mDocument.getDocumentElement(), "layout", null, null);
		
		lLayout.appendChild(lDocumentElement);
	}
	
	private void setLocation(String pId, int pX, int pY)
	{
		// Retrieve the location nodes to update.
		Element lLayout = getChildElement(mDocument.getDocumentElement(), "layout", null, null);
		
		// Updates the first wfelement with this name. setDefaultWorkflowTicket adds one for the
		// end node.
		lLayout = getChildElement(lLayout, "wfelement", "name", pId);
		
		Element lX = getChildElement(lLayout, "preflocx", null, null);
		Element lY = getChildElement(lLayout, "preflocy", null, null);
		
		// Just update the content.
		lX.setTextContent(String.valueOf(pX));
		lY.setTextContent(String.valueOf(pY));
	}
	
	private void updateDefaultEndState()
	{
		//	<end-state name="Finished" outctxt="OutputCondition_2"/>

		// Retrieve the document element.
		Element lDocumentElement = mDocument.getDocumentElement();

		// Retrieve the default end node element.
		Element lEndState =
				getChildElement(lDocumentElement, "end-state", "name", getDefaultEndNodeResourceId());

		// Update output context.
		lEndState.setAttribute("outctxt", getDefaultEndNodeResourceId());
	}
	
	private void addImplicitEndState()
	{
		// <end-state implicit="1" name="errorcontinue_implicit" outctxt="errorcontinue_implicit" type="errorcontinue"/>

		// Create the implicit end-state error element.
		Element lEndState = mDocument.createElement("end-state");

		lEndState.setAttribute("implicit", "1");
		lEndState.setAttribute("name", "errorcontinue_implicit");
		lEndState.setAttribute("outctxt", "errorcontinue_implicit");
		lEndState.setAttribute("type", "errorcontinue");

		// Append it to the document element.
		mDocument.getDocumentElement().appendChild(lEndState);
	}
	
	// ------------------------------------------------------------------------

	private Document getDocument(AT_TTicket pTicket) throws Exception
	{
		// Retrieve the workflow definition from the supplied ticket.
		String lWfd = AT_TTicketUtilities.getWorkflowDefinition(pTicket);

		if(lWfd == null)
		{
			throw new RuntimeException(
					"WorkFlowDefinition not found in supplied " + pTicket.TaskName() + " ticket.");
		}
		
		return getDocument(lWfd);
	}
	
	private Document getDocument(String pWfd) throws Exception
	{
		return getDocumentBuilder().parse(new InputSource(new StringReader(pWfd)));
	}
	
	/**
	 * Created once and reused. External entities and external DTD loading are off. If
	 * configuration fails, the error is printed and null is returned, so the following parse
	 * throws.
	 */
	private DocumentBuilder getDocumentBuilder()
	{
		if(mDocumentBuilder == null)
		{
			try
			{
				DocumentBuilderFactory lBuilderFactory = DocumentBuilderFactory.newInstance();
				
				// Do not resolve external entities or DTDs.
				lBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				lBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				lBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				lBuilderFactory.setExpandEntityReferences(false);
				
				mDocumentBuilder = lBuilderFactory.newDocumentBuilder();
			}
			catch(Throwable pT)
			{
				pT.printStackTrace();
			}
		}
	
		return mDocumentBuilder;
	}
	
	private static String getXmlString(Document pDocument) throws Exception
	{
		// Create the document serializer.
		Transformer lTransformer;

		lTransformer = TransformerFactory.newInstance().newTransformer();

		// Prepare the output.
		StringWriter lWriter = new StringWriter();
		StreamResult lOutput = new StreamResult(lWriter);

		// Prepare the document input.
		DOMSource lInput = new DOMSource(pDocument);

		// Serialize the document.
		lTransformer.transform(lInput, lOutput);

		// Return the serialized XML string.

		return lWriter.toString();
	}
    
    /**
     * Returns the first direct child element with that name and, when pAttribute is given, an
     * attribute equal to pValue; pValue must then be non-null. Returns null if none matches.
     */
    private static Element getChildElement(Node pParent, String pName, String pAttribute, String pValue)
	{
		// Iterate over all children of pParent.
		Element lElement = null;
		
		for(Node lNode = pParent.getFirstChild(); lNode != null; lNode = lNode.getNextSibling())
		{
			// If lNode is an element, check the name.
			
			if(lNode.getNodeType() == Node.ELEMENT_NODE && pName.equals(lNode.getNodeName()))
			{
				// If an attribute check was specified, perform the check.
			
				if(pAttribute == null || pValue.equals(((Element) lNode).getAttribute(pAttribute)))
				{
					// Found.
			
					lElement = (Element) lNode;
					
					// Break out of iteration.
					
					break;
				}
			}
		}

		// Return the found element, can be null.
		return lElement;
	}
	
	/**
	 * 1024 is only the initial buffer size. toString() decodes with the platform default charset.
	 */
	private static String getHumanReadableString(Object pObject) throws IOException
	{
		// Create the output.
		ByteArrayOutputStream lInput  = new ByteArrayOutputStream(1024);
		
		// Serialize the object.
		new BG_THumanReadableOutputStream(lInput).WriteObject(pObject);
		
		return lInput.toString();
	}
}
