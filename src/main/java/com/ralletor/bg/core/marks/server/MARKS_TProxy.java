package com.ralletor.bg.core.marks.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Vector;

/**
 * Proxy of the MarksMgr.
 */
public class MARKS_TProxy implements MARKS_IResourceMgr
{
  private final BGM_TClient iClient = new BGM_TClient();

  public MARKS_TProxy(String pHost)
  {
    // Binds every later RPC of this proxy to the named server on pHost.
    iClient.SetConnectionAddress(pHost, MARKS_IIF.sServerName);
  }

  public void CancelConnection()
  {
    if (iClient != null)
      iClient.CancelConnection();
  }

  /**
   * Gets the root directory where the resources are managed
   * @return the Root directory
   * @throws java.lang.Exception
   */
  public BG_TURL Root() throws Exception
  {
    return (BG_TURL)iClient.RPC(MARKS_IIF.sRoot);
  }

  /**
   * Gets the binary data of a data-resource.
   *
   * @param pRootDir
   * @param pName Name of the resource to be retrieved.
   * @return The data as byte array
   * @throws Exception
   */
  @Override
  public byte [] Get(String pRootDir, String pName) throws Exception
  {
    // Arguments go name first and root directory second, which is the reverse of this method's
    // parameters. Save, Delete and GetURL use the same order.
    return ((BG_TDataBlock)iClient.RPC(MARKS_IIF.sGet, new Object[]{pName, pRootDir})).GetData();
  }

  /**
   * Saves the binary data of a data-resource.
   *
   * @param pRootDir
   * @param pName
   * @param pData The complete file data as byte array.
   * @throws Exception
   */
  @Override
  public void Save(String pRootDir, String pName, byte pData[]) throws Exception
  {
    iClient.RPC(MARKS_IIF.sSave, new Object[]{pName, pRootDir, new BG_TDataBlock(pData)});
  }

  /**
   * Deletes the resource.
   *
   * @param pRootDir
   * @param pName
   * @throws Exception
   */
  @Override
  public void Delete(String pRootDir, String pName) throws Exception
  {
    iClient.RPC(MARKS_IIF.sDelete, new Object[]{pName, pRootDir});
  }

  /**
   * Gets a list of the resources available for the default file-type over the default connection.
   *
   * @return A list containing all resources with their names.
   * @throws Exception
   */
  public String [] List() throws Exception
  {
    // Sends the GRS file-type string as the single List argument.
    return List("GRS");  // default file-type MARKS_IIF.sTypeGRS
  }

  @Override
  public String [] List(String pRootDir) throws Exception
  {
    // Unlike the other calls, List goes through a request built with zipping enabled.
    BGM_TRequest rq = BGM_TRequest.builder().method(MARKS_IIF.sList, new Object[]{pRootDir}).zipped().build();
    Vector v = (Vector)iClient.RPC(rq);
    
    // An empty reply Vector gives an empty array. A non-String element makes copyInto throw
    // ArrayStoreException.
    String res [] = new String[v.size()];
    v.copyInto(res);
    return res;
  }

  /**
   * Gets the URL of a resource.
   * @param pRootDir
   * @param pName Name of the resource.
   * @return URL of the file
   * @throws java.lang.Exception
   */
  public BG_TURL GetURL(String pRootDir, String pName) throws Exception
  {
    return (BG_TURL)iClient.RPC(MARKS_IIF.sGetURL, new Object[]{pName, pRootDir});
  }

}
