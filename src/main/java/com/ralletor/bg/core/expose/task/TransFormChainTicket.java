package com.ralletor.bg.core.expose.task;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Transforms the chainTicket to a format which this exposetask
 * can handle. The conversion is done in the ticket itself.
 * It will search for all the different Tickets in it and put their parameters in
 * a vector (::chainLevelCount) . Finally it replaces the ChainTicket and ChainParameters with the new info.
 */
public class TransFormChainTicket {
	
	/**
	 * Writes ChainTicket and ChainParameters into the expose ticket's parameters. Without a chain
	 * both are set to "".
	 */
	public static void Transform (AT_TTicket aTicket, AT_TTicket aExposeTicket) {

		 Hashtable ticketChain=aTicket.TicketChain();
		Hashtable expD = aExposeTicket.Parameters();
		if(ticketChain==null){
			expD.put("ChainTicket","");
			expD.put("ChainParameters","");
		}
		else{
			
			
			Enumeration   e = ticketChain.keys();
			// Only the first key returned by the enumeration is examined. Hashtable order is
			// unspecified, so this is deterministic only for a single-entry chain.
			if(e.hasMoreElements()){
				String tempKey=e.nextElement().toString();
				AT_TTicket temp=(AT_TTicket)ticketChain.get(tempKey);
				
				// The task name is matched case-insensitively. Only the two exact full ipl keys
				// are re-keyed to "*"; other keys stay as they are.
				if(temp.TaskName().toLowerCase().equals("ipltask")){//has to be lowercase!!
					//just iplTask
					
					temp.TicketInfo().put("CanHandleMultipleInput",true);
					
					// move the full ipl chain under the wildcard key
					if((tempKey.equals("GRS,GRQ,GRI,GRO,STA,PLA,BG_PLA,IMP"))||(tempKey.equals("GRS,GRQ,GRI,GRO,STA,PLA,BG_PLA,IMP,PDFSC,PDFSTA,PDFPLA")))
						ticketChain.put("*",ticketChain.remove(tempKey));
					
					}
				
			}
			Vector chainLevelCount=getParams(ticketChain,aTicket);
		
			expD.put("ChainTicket",ticketChain);
			expD.put("ChainParameters",chainLevelCount);

	}
	}
		
	/**
	 * Returns vectors nested like the chain. A ticket with its own chain adds a sub-vector, and
	 * any other ticket adds its Parameters. Order follows the Hashtable enumeration.
	 */
	private static Vector getParams(Hashtable aHashTable,AT_TTicket aTicket){
		Vector results= new Vector();	
			
		Enumeration e=aHashTable.keys();
		while(e.hasMoreElements()){
			String tempKey=e.nextElement().toString();
		
			// skip keys without a ticket
			if(aHashTable.get(tempKey)==null)
				continue;
									
			AT_TTicket temp=(AT_TTicket)aHashTable.get(tempKey);
								
			if(temp.TicketChain()!=null)
				results.addElement(getParams(temp.TicketChain(),temp));
			else
				results.addElement(temp.Parameters());
			
			}
		return results;
		
		}
}
