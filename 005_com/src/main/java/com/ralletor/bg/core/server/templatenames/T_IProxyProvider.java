/*
 * Declares how BGM clients are created, looked up and registered under an IP plus
 * properties-or-alias pair, and how all registered connections are cancelled.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

public interface T_IProxyProvider
{
  public BGM_TClient NewBGMClient(String aIP, String aPropsOrAlias) throws Exception;
  public BGM_TClient GetBGMClient(String aIP, String aPropsOrAlias);
  public void RegisterBGMClient(String aIP, String aPropsOrAlias, BGM_TClient aClient);
  public void CancelAllConnections();
}
