package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This acts as a proxy to a task wrapper. It is meant to simplify the interface independently from the communication layer used.
 * <P>If no host is given, "localhost" is used.
 */
public class TW_TBGMProxy {


  /**
   * If aHost is null, "localhost" is used; aName is passed to the client unchanged.
   */
  public TW_TBGMProxy(String aName, String aHost) throws Exception {
    String myHost = aHost == null ? "localhost" : aHost;
    iBGMClient = new BGM_TClient(myHost, aName);



  }

  /**
   * Cancels the connection to the task wrapper.
   */
  public void CancelConnection() {
    iBGMClient.CancelConnection();
  }

  //**************************************************
  //********* Proxy-like Interface ******************
  //**************************************************

  /**
   * Executes the given task
   *
   * @param aTicket the task to be executed
   * @return the modified ticket
   * @throws Exception
   */
  public AT_TTicket Execute(AT_TTicket aTicket) throws Exception {
    // Hashtable rejects null values, so a null ticket throws before any call is made.
    Hashtable myRequest = new Hashtable(2);
    myRequest.put(TW_IIF.sMeth, TW_IIF.sExecute);
    myRequest.put(TW_IIF.sP1, aTicket);
    // The reply is cast to a ticket, so any other reply type fails here with a ClassCastException.
    return (AT_TTicket)iBGMClient.RPC(myRequest);
  }

  /**
   * Cancels the task with the given ID.
   *
   * @param anID the ID of the task
   * @throws Exception
   */
  public void Cancel(String anID) throws Exception {
    Hashtable myRequest = new Hashtable(2);
    myRequest.put(TW_IIF.sMeth, TW_IIF.sCancel);
    // A null ID throws before the call, because Hashtable does not accept null values.
    myRequest.put(TW_IIF.sP1, anID);
    iBGMClient.RPC(myRequest);
  }

  /**
   * Shuts down the server process.
   *
   * @throws BG_EException
   * @throws Exception
   */
  public void ShutDown() throws BG_EException, Exception {
    Hashtable myRequest = new Hashtable(1);
    myRequest.put(TW_IIF.sMeth, TW_IIF.sShutDown);
    try {
      iBGMClient.RPC(1000, myRequest);
    }
    catch (IOException ex) {
      // May be normal, because the server process stops execution and cannot look for another request.
    } catch (Exception ex) {
      throw ex;
    }
  }

  //**************************************************
  //********* static Interface ************************
  //**************************************************

  /**
   * Reads a ticket from the given file.
   *
   * @param anInputName path of the file to read
   * @return the ticket, or null if the file holds another kind of object
   */
  public static AT_TTicket ReadTicketFromFile(String anInputName) throws Exception {
    AT_TTicket myTicket = null;
    FileInputStream myStream = null;
    try {
      myStream = new FileInputStream(anInputName);
      BG_THumanReadableInputStream myHStream = new BG_THumanReadableInputStream(myStream);
      Object myObject = myHStream.ReadObject();
      myStream.close();
      // The stream is set to null after closing so that the finally block does not close it again.
      myStream = null;
      if (myObject == null)
        throw new Exception("Null");
      // Any other non-null object gives null instead of an exception.
      if (myObject instanceof AT_TTicket)
        myTicket = (AT_TTicket)myObject;
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      // Closes the stream only when reading failed before the explicit close.
      if (myStream != null)
        try {myStream.close(); myStream = null;} catch (Exception ex) {}
    }
    return myTicket;
  }

  //**************************************************
  //********* Implementation **************************
  //**************************************************

  private BGM_TClient iBGMClient;

}
