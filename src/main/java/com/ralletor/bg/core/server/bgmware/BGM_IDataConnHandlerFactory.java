package com.ralletor.bg.core.server.bgmware;

/**
   Factory for creating data connection handlers
*/

public interface BGM_IDataConnHandlerFactory {

    /**
       Create a data connection handler for a specific transfer
       
       @param transferid The identification for the transfer
       @param bgmchannel A way to communicate with the bgmware-module
       @return A data connection handler
    */
    BGM_IDataConnHandler createDataConnHandler(String transferid, Object bgmchannel);
}
