/*
 * Callback through which an implementer is told whether red alerts should be shown.
 */
package com.ralletor.bg.core.server.todo.utl;

/****************************
* TDV_IRedAlertUpdateListener<br>
****************************/
public interface TDV_IRedAlertUpdateListener{

	public void SetRedAlerts(boolean bDisplay);

}
