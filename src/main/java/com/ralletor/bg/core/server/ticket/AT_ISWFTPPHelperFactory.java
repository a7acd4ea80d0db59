/*
 * Declares a factory whose one method creates an AT_ISWFTPPHelper and may throw Exception.
 */
package com.ralletor.bg.core.server.ticket;

public interface AT_ISWFTPPHelperFactory
{
	AT_ISWFTPPHelper MakeSWFTPPHelper() throws Exception;
}
