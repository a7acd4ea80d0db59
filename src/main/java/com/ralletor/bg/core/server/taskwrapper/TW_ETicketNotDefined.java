package com.ralletor.bg.core.server.taskwrapper;

/**
 * Thrown when a ticket is not defined.
 */
public class TW_ETicketNotDefined extends TW_ETaskException
{
}
