/*
 * Feeds the values found in tickets, ticket references and workflow control resources into one
 * collector, acting as the visitor that a traversal calls for each item. Per-task lists of
 * parameter keys to skip are loaded from configuration by setConfigureProxy. Before that call, or
 * when it finds nothing, only the SequenceTickets key is skipped.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AT_TTemplateTicketVisitor implements AT_ITicketVisitor
{
	private AT_TTemplateCollector mCollector;
	
	private Map<String, Set<String>> mIgnoreAttributes;
	
	public AT_TTemplateTicketVisitor(AT_TTemplateCollector pCollector)
	{
		mCollector = Objects.requireNonNull(pCollector);
		
		mIgnoreAttributes = new HashMap<String, Set<String>>();
	}
	
	/**
	 * Reads the Ignore child under Tasks/Dependencies/SmartNames, where each child is a task name
	 * and its children are the keys to skip, so Ignore/HelloWorld/{A,B} maps HelloWorld to {A,B}.
	 * A later call replaces only the tasks it finds.
	 */
	public void setConfigureProxy(CFS_TProxy pConfigServer)
	{
		try
		{
			BG_TTree pTree =
					(BG_TTree)pConfigServer.Get("Tasks/Dependencies/SmartNames");
			
			if(pTree == null) return;
			
			pTree = pTree.GetChild("Ignore");
			
			if(pTree != null)
			{
				for(String pTask : pTree.GetChildrenList())
				{
					BG_TTree pNames = pTree.GetChild(pTask);
					
					if(pNames != null)
					{
						String[] lNames = pNames.GetChildrenList();
						
						mIgnoreAttributes.put(pTask, new HashSet<String>(Arrays.asList(lNames)));
					}
				}
			}
		}
		catch(Exception lE)
		{
			lE.printStackTrace();
		}
	}

	@Override
	public void visitTicket(Element pParent, AT_TTicket pTicket)
	{
		Set<String> lIgnore = mIgnoreAttributes.get(pTicket.TaskName());
		
		for(Map.Entry<String, Object> pEntry : pTicket.Parameters().entrySet())
		{
			if(lIgnore != null && lIgnore.contains(pEntry.getKey())) continue;
			else if("SequenceTickets".equals(pEntry.getKey())) continue;
			
			mCollector.accept(pEntry.getValue());
		}
		
		Vector<AT_TPublicParameterGroup> lPublicParameters = pTicket.PublicParameters();
		
		if(lPublicParameters != null)
		{
			mCollector.accept(lPublicParameters);
		}

		// Task info and ticket info are passed even when null, while public parameters are passed
		// only when present.
		mCollector.accept(pTicket.TaskInfo());
		mCollector.accept(pTicket.TicketInfo());
	}
	
	@Override
	public void visitReferencedTicket(Element pParent, String pReference)
	{
		mCollector.accept(pReference);
	}

	@Override
	public void visitWorkflowControl(Element pParent, Element pResource)
	{
		try
		{
			if(pResource != null)
			{
				// Matches every descendant element, and text content includes nested text, so a
				// resource holding <a><b>x</b></a> passes x twice.
				NodeList lNodes = pResource.getElementsByTagName("*");
				
				if(lNodes != null)
				{
					for(int i = 0; i < lNodes.getLength(); ++ i)
					{
						String lContent = lNodes.item(i).getTextContent();
						
						if(lContent == null) continue;
						
						mCollector.accept(lContent);
					}
				}
			}
		}
		catch(Exception lE)
		{
			lE.printStackTrace();
		}
	}
}
