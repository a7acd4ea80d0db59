/*
 * Walks a ticket tree depth-first and reports each ticket, ticket reference and workflow control
 * element to a visitor. For each ticket the visitor sees the ticket first, then its chain entries,
 * then its sequence entries, then, when the task is swft, the nodes of its parsed workflow
 * definition. A bstask node whose resource holds an embedded AT_TTICKET is decoded and walked in
 * full with the node's action element as parent, so workflows nest to any depth. Other nodes go to
 * the visitor as references or control elements. A parse or decode failure is printed and skips
 * only that workflow or that node.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.dorviza.utl.mime.Base64;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AT_TTicketTraverser
{
	/**
	 * Created on first parse and reused for every workflow this traverser parses, nested ones
	 * included.
	 */
	private DocumentBuilder mDocumentBuilder;
	
	public void accept(AT_TTicket pTicket, AT_ITicketVisitor pVisitor)
	{
		accept(null, pTicket, pVisitor);
	}
	
	private void accept(Element pParent, AT_TTicket pTicket, AT_ITicketVisitor pVisitor)
	{
		// Inform visitor of the new ticket.
		
		pVisitor.visitTicket(pParent, pTicket);
		
		// Traverse any ticket chain.
		
		Hashtable<String, AT_TTicket> lTicketChain = pTicket.TicketChain();
		
		// Chain and sequence entries keep the caller's parent, so only tickets found inside a
		// workflow get an action element as parent. Chain order follows the Hashtable and is not
		// fixed.
		if(lTicketChain != null && lTicketChain.size() > 0)
		{
			for(AT_TTicket lChainEntry : lTicketChain.values())
			{
				accept(pParent, lChainEntry, pVisitor);
			}
		}
		
		// Traverse any sequence tickets.
		
		if(pTicket.IsSequence())
		{
			for(AT_TTicket lSequenceEntry : pTicket.SequenceTickets())
			{
				accept(pParent, lSequenceEntry, pVisitor);
			}
		}
		
		// Traverse any workflow.
		
		if("swft".equals(pTicket.TaskName()))
		{
			try
			{
				traverseNodes(getDocument(pTicket), pVisitor);
			}
			catch(Exception lE)
			{
				lE.printStackTrace();
			}
		}
	}
	
	private void traverseNodes(Document pDocument, AT_ITicketVisitor pVisitor)
	{
		// Retrieve the document element.
		
		Element lDocumentElement = pDocument.getDocumentElement();
		
		// Retrieve and index the resources element.
		
		Element lResources = getChildElement(lDocumentElement, "resources", null, null);
		
		// Lookups for bstask nodes use this map, which keeps the last resource for a duplicated
		// id, while control nodes scan the resources and take the first.
		Hashtable<String, Element> lResourceHash = indexResourcesElement(lResources);
		
		// Inspect each child of the document element.
		
		NodeList lDocumentNodes = lDocumentElement.getChildNodes();
		
		// Only direct children of the root that are named node are handled, so start-state,
		// end-state and layout elements are skipped.
		for(int i = 0; i < lDocumentNodes.getLength(); ++ i)
		{
			// Retrieve the ticket element.
			
			Node lNode = lDocumentNodes.item(i);
			
			if(lNode.getNodeType() != Node.ELEMENT_NODE) continue;
			
			if(!"node".equals(lNode.getNodeName())) continue;
			
			Element lAction = getChildElement(lNode, "action", null, null);

			String lClass = lAction.getAttribute("class");
			
			if("bstask".equals(lClass)) // Is a task, or reference to AT_TTicket or AT_TTicketREF.
			{
				Element lResourceref = getChildElement(lAction, "resourceref", null, null);
				
				if(lResourceref == null) continue;
				
				// The resourceref text is the exact key, so
				// <resourceref>HelloWorld_1</resourceref> finds the resource with id HelloWorld_1.
				Element lResource = lResourceHash.get(lResourceref.getTextContent());
				
				Element lTicket = getChildElement(lResource, "AT_TTICKET", null, null);
				
				// An embedded ticket takes precedence over a reference, and a resource with
				// neither produces no callback.
				if(lTicket != null)
				{
					try
					{
						accept(lAction, getTicket(lTicket), pVisitor);
					}
					catch(Exception lE)
					{
						lE.printStackTrace();
					}
				}
				else
				{
					Element lReference = getChildElement(lResource, "AT_TTICKETREF", null, null);

					if(lReference != null)
					{
						pVisitor.visitReferencedTicket(lAction, lReference.getTextContent());
					}
				}
			}
			else // Not a task, some workflow control element.
			{
				// Depending on the type of control element, extract its resource.
				
				Element lResourceref = null;
				
				// These two classes keep their resourceref inside a filter child. The visitor is
				// still called, with a null resource, when none is found.
				if("wfconstruct-datasplitter".equals(lClass)
						|| "wfconstruct-markedtokenselector".equals(lClass))
				{
					Element lFilter = getChildElement(lAction, "filter", null, null);
					
					if(lFilter != null)
					{
						lResourceref = getChildElement(lFilter, "resourceref", null, null);
					}
				}
				else
				{
					lResourceref = getChildElement(lAction, "resourceref", null, null);
				}
				
				Element lResource = null;
				
				if(lResourceref != null)
				{
					lResource =
							getChildElement(lResources, "resource", "id", lResourceref.getTextContent());
				}
				
				pVisitor.visitWorkflowControl(lAction, lResource);
			}
		}
	}
	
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
				// External entities and external DTDs are not loaded, so parsing a workflow reads
				// only the given text.
				lBuilderFactory.setExpandEntityReferences(false);
				
				mDocumentBuilder = lBuilderFactory.newDocumentBuilder();
			}
			catch(Throwable pT)
			{
				// On failure the builder stays null and the next call tries again.
				pT.printStackTrace();
			}
		}
	
		return mDocumentBuilder;
	}

	private static AT_TTicket getTicket(Element pTicketElement) throws Exception
	{
		//	<AT_TTICKET enc="GZIP">...</AT_TTICKET>
	
		AT_TTicket lResult = null;
		String lContent = pTicketElement.getTextContent();
		
		if(lContent != null && !lContent.isEmpty())
		{
			String lEnc = pTicketElement.getAttribute("enc");
		
			// With enc set to GZIP, the text is Base64-decoded and turned into a string with the
			// platform charset. Any other or missing enc reads the text as is, and empty content
			// returns null.
			String lText = "GZIP".equals(lEnc)
					? new String(Base64.decode(lContent))
					: lContent;
			
			lResult = (AT_TTicket) new BG_THumanReadableInputStream(new StringReader(lText)).ReadObject();
		}
		
		return lResult;
	}
    
    /**
     * Returns the first direct child element with the given name and, when pAttribute is given,
     * with that attribute equal to pValue. Returns null when none matches.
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
			
					lElement = ((Element) lNode);
					
					// Break out of iteration.
					
					break;
				}
			}
		}

		// Return the found element, can be null
		
		return lElement;
	}
    
    private static Hashtable<String, Element> indexResourcesElement(Element pResources)
    {
    	NodeList lNodeList = pResources.getChildNodes();
    	
    	Hashtable<String, Element> lResult = new Hashtable<String, Element>(lNodeList.getLength());
    	
    	for(int i = 0; i < lNodeList.getLength(); ++ i)
    	{
    		Node lNode = lNodeList.item(i);
    		
    		if(lNode.getNodeType() != Node.ELEMENT_NODE) continue;
    		
    		if(!"resource".equals(lNode.getNodeName())) continue;
    		
    		String lId = ((Element)lNode).getAttribute("id");
    		
    		if(lId == null) continue;
    		
    		lResult.put(lId, (Element)lNode);
    	}
    	
    	return lResult;
    }
}
