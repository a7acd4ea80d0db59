/*
 * Event broker listener created under a nickname; a lost connection only prints a notice to
 * standard output.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.eventbroker.EB_TListener;

public class T2K_TEventListener extends EB_TListener
{
	public T2K_TEventListener(String aNickName) throws Exception {
		super(aNickName);
	}

	@Override
	public void ConnectionLost() {
		System.out.println("Lost Connection with Event Broker.");
	}
}
