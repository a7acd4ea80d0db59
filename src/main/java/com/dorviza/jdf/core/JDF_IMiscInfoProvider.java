package com.dorviza.jdf.core;

import java.net.URL;

/**
 * Gives the JDF environment (JDF_TMiscFactory) the names it writes into the JDF it produces:
 * the author of audits, the agent name and version, and the JMF address of the caller.
 */
public interface JDF_IMiscInfoProvider
{
	/** @return the author written into audits */
	String GetAuditAuthor();

	/** @return the agent name written into the JDF */
	String GetAgentName();

	/** @return the agent version written into the JDF */
	String GetAgentVersion();

	/** @return the JMF address of the caller, or null if it has none */
	URL GetJMFWebAddress();
}
