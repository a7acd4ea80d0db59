/*
 * Callback interface the monitor notifies, with one method for each kind of change to a cached
 * smart name.
 */
package com.ralletor.bg.core.server.templatenames.monitor;

import java.util.EventListener;

public interface T_ISmartNameListener extends EventListener {

	public void smartNameAdded(T_TSmartNameEvent event);
	
	public void smartNameUpdated(T_TSmartNameEvent event);
	
	public void smartNameRemoved(T_TSmartNameEvent event);

}
