package com.ralletor.bg.core.server.bgmware;

import java.net.Socket;

/**
   Reads and initializes a datasocket

*/

public interface BGM_IDataConnHandler extends Runnable {
    
    /**
       Make a datasocket available to the handler. This is asynchronously
       registered an can be called anytime from another thread but it
       must be called before run().

       @param socket The socket to assign to the handler
    */
    void setSocket(Socket socket);
}
