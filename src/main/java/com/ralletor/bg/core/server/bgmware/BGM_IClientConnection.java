package com.ralletor.bg.core.server.bgmware;

import java.net.Socket;

/**
   This interface provides means to access the BGM client used
   to create a connection with BGMServer.
   Can be used by BGMModules to obtain information about a client.
*/

public interface BGM_IClientConnection {

    /**
       Retrieves the id which uniquely identifies the connection.

       @return		The id which uniquely identifies the connection.
    */
    String GetID();

    /**
       Convenience function.

       @return		GetHost() + "[" + GetHostIP + "]".
    */
    String GetHost();

    /**
       Convenience function.

       @return		Parses and returns the ip address of client which
       created the connection.
    */
    String GetHostIP();

    /**
       Used by BGM for internal purpose.

       @return		The socket used to create the connection.
    */
    Socket getSocket();

    /**
       Used by BGM for internal purpose.
    */
    void setSocketClosed();

}
