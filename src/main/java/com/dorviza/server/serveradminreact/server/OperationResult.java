package com.dorviza.server.serveradminreact.server;

/**
 * The result of an operation for one {@link Subject} on a host.
 */

public class OperationResult
{
	/**
	 * Status codes of an Operation.
	 *
	 */
	public enum Status
	{
		/**
		 * Operation succeeded
		 */
		OK,
		/**
		 * Exception occurred, see {@link OperationResult#getException()}
		 */
		EXCEPTION,
		/**
		 * Operation completed successfully, but further actions are necessary.
		 */
		NEEDSINTERVENTION
	}

	/**
	 * The possible Subject of an operation
	 *
	 */
	public enum Subject
	{
		BGMD, TUNNELSERVER, TOMCAT, WEBSERVER, RESOURCE, CONTAINER
	}

	/**
	 * All fields stay mutable through the package-private setters.
	 */
	private String iHost;
	private Subject iSubject;
	private Status iStatus;
	private Exception iException;

	/**
	 * Status stays null until setStatus is called.
	 */
	OperationResult(String aHost, Subject aSubject)
	{
		iHost = aHost;
		iSubject = aSubject;
	}

	OperationResult(String aHost, Subject aSubject, Status aStatus)
	{
		iHost = aHost;
		iSubject = aSubject;
		iStatus = aStatus;
	}

	/**
	 * The exception is expected only together with Status.EXCEPTION.
	 */
	OperationResult(String aHost, Subject aSubject, Status aStatus, Exception aException)
	{
		iHost = aHost;
		iSubject = aSubject;
		iStatus = aStatus;
		iException = aException;
	}

	void setStatus(Status aStatus)
	{
		iStatus = aStatus;
	}

	void setException(Exception aException)
	{
		iException = aException;
	}

	/**
	 * 
	 * @return the hostname where the operation was performed
	 */
	public String getHost()
	{
		return iHost;
	}

	/**
	 * 
	 * @return the subject of the operation
	 */
	public Subject getSubject()
	{
		return iSubject;
	}

	/**
	 * 
	 * @return Status code after operation
	 */
	public Status getStatus()
	{
		return iStatus;
	}

	/**
	 * Exception if Status is {@link Status#EXCEPTION}
	 * 
	 * @return exception
	 */
	public Exception getException()
	{
		return iException;
	}

	@Override
	public String toString()
	{
		return "OperationResult [iHost=" + iHost + ", iSubject=" + iSubject + ", iStatus="
				+ iStatus + ", iException=" + iException + "]";
	}

}
