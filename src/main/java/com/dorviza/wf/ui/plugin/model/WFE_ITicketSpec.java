package com.dorviza.wf.ui.plugin.model;

/**
 * An interface to set and get a ticket specification from an element. 
 * And to get information of a fixed task name.
 *
 */
public interface WFE_ITicketSpec {
	
	/**
	 * Sets the ticketSpec.
	 * @param inTicketSpec ticket specification to set.
	 */
	public void setTicketSpec( String inTicketSpec );
	
	/**
	 * Get the ticketSpec.
	 * @return the ticketSpec.
	 */
	public String getTicketSpec();
	
	/**
	 * Reports whether the element has a fixed task name, which getFixedTaskName returns.
	 */
	public boolean hasFixedTaskName();
	
	public String getFixedTaskName();
}
