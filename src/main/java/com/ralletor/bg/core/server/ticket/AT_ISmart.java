/*
 * Declares a boolean smart flag that implementers expose through a getter and a setter.
 */
package com.ralletor.bg.core.server.ticket;

public interface AT_ISmart
{
	public boolean isSmart();
	public void setSmart(boolean in_smart);
}
