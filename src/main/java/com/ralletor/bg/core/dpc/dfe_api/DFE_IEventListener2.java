/*
 * Event listener that also returns a Vector of strings from getPrintRunOptionsRegistration.
 */
package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Vector;

public interface DFE_IEventListener2 extends DFE_IEventListener
{
	public Vector<String> getPrintRunOptionsRegistration();
}
