package com.ralletor.bg.core.server.bgmware;

import java.util.Map;

/**
   Defines an interface for BGM clients.
 */

public interface BGM_IClient {

    /**
       Sets the number of retries when performing an RPC call.
       @param	aRetries	The number of retries
       @return the previous retry count if successful
    */
    int SetRPCRetries(int aRetries);

    void CancelConnection();

    /**
     * Sends aRequest to the module with id aModuleId and returns its reply; failures surface as
     * exceptions.
     */
    Object RPC(int aModuleId, Map<?, ?> aRequest) throws Exception;
}
