/*
 * Event broker sender that only passes its nickname to the superclass constructor.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.eventbroker.EB_TSender;

public class T2K_TEventSender extends EB_TSender
{
	public T2K_TEventSender(String aNickName) throws Exception {
		super(aNickName);
	}
}
