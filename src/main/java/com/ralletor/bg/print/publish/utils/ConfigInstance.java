package com.ralletor.bg.print.publish.utils;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * ConfigInstance describes an eventual approval site. It is modeled as a tree
 * in the configuration server, instances are defined under branch:
 * "Remote Approval Sites/Instances"
 */
public class ConfigInstance
{
  /**
   * DES key used to encrypt the stored connector password
   */
  private static final byte[] sKi =
  { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
      (byte) 0x00, (byte) 0x00, (byte) 0x00 };

  /* sites tree constants */

  private static final String sClass = "Class";
  private static final String sID = "ID";
  private static final String sConnectorURL = "ConnectorURL";
  private static final String sConnectorUserName = "ConnectorUserName";
  private static final String sConnectorPassword = "ConnectorPassword";
  private static final String sWebSite = "Website";
  private static final String sMethod = "Method";
  private static final String sJMSServerUrlKey = "JMSServerUrlKey";
  private static final String sJMSPingPeriodKey = "JMSPingPeriodKey";
  private static final String sJMSTimeoutKey = "JMSTimeoutKey";
  private static final String sJMSRestIntervalKey = "JMSRestIntervalKey";

  public static String sInstancesKey = "Remote Approval Sites/Instances";

  public static String sInstancesDirKey = "Remote Approval Sites/Instances/";

  private static byte[] crypt(int mode, byte[] data) throws Exception
  {
    SecretKeySpec lKeySpec = new SecretKeySpec(sKi, "DES");
    Cipher lEncipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
    lEncipher.init(mode, lKeySpec);
    byte[] lRet = lEncipher.doFinal(data);
    return lRet;
  }

  /**
   * Get a ConfigInstance from the ConfigServer.
   * 
   * @param pProxy
   *          the cfs proxy
   * @param pName
   *          the site name to get
   * @return the ConfigInstance, or null in pName does not exists
   */
  public static ConfigInstance readFromCFS(CFS_TProxy pProxy, String pName)
      throws Exception
  {
    // /Remote Approval Sites/Instances
    Object lInstances = pProxy.Get(sInstancesKey);
    if (lInstances == null)
      return null;
    if (!(lInstances instanceof BG_TTree))
      return null;

    BG_TTree lInstancesTree = (BG_TTree) lInstances;
    BG_TTree lInstance = lInstancesTree.GetChild(pName);

    if (lInstance == null)
      return null;

    return new ConfigInstance(lInstance, pName);
  }

  /**
   * Write a ConfigInstance to the ConfigServer
   * 
   * @param pProxy
   *          the cfs proxy
   * @param pInstance
   *          the ConfigInstance to write
   * @throws Exception
   *           if any problem occired while writing the instance
   * 
   * @note the instance's name is used to get the instance name
   */
  public static void writeToCFS(CFS_TProxy pProxy, ConfigInstance pInstance)
      throws Exception
  {
    if (pInstance == null)
      throw new IllegalArgumentException("ConfigInstance is null");

    writeToCFS(pProxy, pInstance.getName(), pInstance);
  }

  /**
   * Write a ConfigInstance in the ConfigServer
   * 
   * @param pProxy
   *          the cfs proxy
   * @param pName
   *          the ConfigInstance name to store it (or update) in the ConfigServer
   * @param pInstance
   *          the ConfigInstance to store
   * @throws Exception
   *           if any problem occurred while writing the instance
   */
  public static void writeToCFS(CFS_TProxy pProxy, String pName,
      ConfigInstance pInstance) throws Exception
  {
    if (pProxy == null)
      throw new IllegalArgumentException("CFS proxy is null");
    if ((pName == null) || (pName.trim().length() <= 0))
      throw new IllegalArgumentException("sitename is null or empty");
    if (pInstance == null)
      throw new IllegalArgumentException("ConfigInstance is null");

    BG_TTree lTree = pInstance.getTree();
    if (lTree == null)
      throw new IllegalArgumentException("ConfigInstance tree is null");

    String lClass_dir = sInstancesDirKey + pName;

    pProxy.SetAt(lClass_dir, lTree);
  }

  /**
   * Look in the ConfigServer for an instance with a corresponding id
   * 
   * @param pProxy
   *          the ConfigServer proxy
   * @param pID
   *          the id to look for
   * @return the ConfigInstance with the id, null if none is found
   * @throws Exception
   *           if any problem occurred while reading the instances
   */
  public static ConfigInstance findInCFS(CFS_TProxy pProxy, String pID)
      throws Exception
  {
    Object lInstances = pProxy.Get(sInstancesKey);
    if (lInstances == null)
      return null;
    if (!(lInstances instanceof BG_TTree))
      return null;

    BG_TTree lInstancesTree = (BG_TTree) lInstances;

    String[] linstances_names = lInstancesTree.GetChildrenList();

    if (linstances_names == null)
      return null;

    for (int i = 0; i < linstances_names.length; i++)
    {
      BG_TTree ltempTree = lInstancesTree.GetChild(linstances_names[i]);

      ConfigInstance lInstanceTemp = null;

      if (ltempTree != null)
      {
        lInstanceTemp = new ConfigInstance(ltempTree, linstances_names[i]);

        if (pID.equals(lInstanceTemp.getID()))
          return lInstanceTemp;
      }

    }

    return null;
  }

  /**
   * Get all the instances names as string from the ConfigServer
   * @param pProxy the ConfigServer proxy
   * @return all the instances names as strings
   * @throws Exception if any problem occurred while getting the instances names in the ConfigServer
   */
  public static String[] getInstanceNames(CFS_TProxy pProxy) throws Exception
  {
    // /Remote Approval Sites/Instances
    Object lInstances = pProxy.Get(sInstancesKey);
    if (lInstances == null)
      return null;
    if (!(lInstances instanceof BG_TTree))
      return null;

    BG_TTree lInstancesTree = (BG_TTree) lInstances;
    return lInstancesTree.GetChildrenList();
  }

  /**
   * Get all the instances as ConfigInstance from the ConfigServer
   * @param pProxy the CFS proxy to use
   * @return all the ConfigInstance from the ConfigServer, null if none is found
   * @throws Exception if any problem occurred while retrieving the ConfigInstance
   */
  public static ConfigInstance[] getInstances(CFS_TProxy pProxy)
      throws Exception
  {
    // /Remote Approval Sites/Instances
    Object lInstances = pProxy.Get(sInstancesKey);
    if (lInstances == null)
      return null;
    if (!(lInstances instanceof BG_TTree))
      return null;

    BG_TTree lInstancesTree = (BG_TTree) lInstances;
    String[] lInstanceNames = lInstancesTree.GetChildrenList();

    if (lInstanceNames == null)
      return null;

    ConfigInstance[] lConfigInstances = new ConfigInstance[lInstanceNames.length];

    for (int i = 0; i < lInstanceNames.length; i++)
    {
      BG_TTree ltempTree = lInstancesTree.GetChild(lInstanceNames[i]);
      lConfigInstances[i] = new ConfigInstance(ltempTree, lInstanceNames[i]);
    }

    return lConfigInstances;
  }

  // ---------------------------------------------------------------------------
  // instance part
  // ---------------------------------------------------------------------------
  /**
   * The CFS tree holding this instance data
   */
  private BG_TTree iTree;

  /**
   * The site name (can be eventually null if is created in memory)
   */
  private String iName;

  /**
   * Create a new instance on the given tree, without a name
   */
  public ConfigInstance(BG_TTree pTree)
  {
    iTree = pTree;
    iName = null;
  }

  /**
   * Create a new instance with a filled tree
   * @param pTree
   *          the CFS tree
   * @param pName
   *          the site name, or null if not set
   */
  public ConfigInstance(BG_TTree pTree, String pName)
  {
    this(pTree);
    this.iName = pName;
  }

  /**
   * @return The Tree at this instance
   */
  public BG_TTree getTree()
  {
    return iTree;
  }

  /**
   * @param pTree
   *          The Tree to set at this instance
   */
  public void setTree(BG_TTree pTree)
  {
    iTree = pTree;
  }

  /**
   * @return The name at this instance
   */
  public String getName()
  {
    return iName;
  }

  /**
   * Set the ConfigInstance name
   * @param pName the new name for the instance
   * @note this relies on the ConfigServer structure. if you change the name, you also
   * need to remove the previous instance with the old name, and write this new
   * instance with its new name.
   */
  public void setName(String pName)
  {
    this.iName = pName;
  }

  /* internal functions to get/set/del into the underlying tree */

  private Object getObject(String pKey)
  {
    Object lObj = iTree.GetDataOfChild(pKey, 0x002F);
    return (((lObj == null) || (lObj.equals(BG_TAnyNull.sInstance))) ? null
        : lObj);
  }

  private Object setObject(String pKey, Object pObj)
  {
    Object lOld = null;

    BG_TTree lWanted = iTree.GetChild(pKey, 0x002F);
    if ((lWanted == null) && (pObj != null))
    {
      lWanted = new BG_TTree();
      iTree.Add(pKey, lWanted);
    }

    if (pObj != null)
    {
      lOld = lWanted.SetData(pObj);
    }
    else
    {
      // pObj is null => remove object
      BG_TTree lRemoved = iTree.Remove(pKey);
      if (lRemoved != null)
        lOld = lRemoved.GetData();
    }
    return lOld;
  }


  // ---------------------------------------------------------------------------
  // fields accessors
  // ---------------------------------------------------------------------------

  /* general infos */

  public String getSiteClass()
  {
    return (String) getObject(sClass);
  }

  public String setSiteClass(String pClass)
  {
    return (String) setObject(sClass, pClass);
  }

  public String getID()
  {
    return (String) getObject(sID);
  }

  public String generateID()
  {
    UUID lRandomID = UUID.randomUUID();
    return "EG_" + lRandomID.toString();
  }

  /**
   * Returns the current ID of the instance, or generates a new ID if the
   * instance currently has no ID set. Note that this does not change the ID of
   * the object if it is already set. Use generateID and setID for that.
   */
  public String getCreateID()
  {
    String lID = getID();
    if (lID == null)
      lID = generateID();
    return lID;
  }

  public String setID(String pID)
  {
    return (String) setObject(sID, pID);
  }

  /* connector */

  public String getConnectorURL()
  {
    return (String) getObject(sConnectorURL);
  }

  public String setConnectorURL(String pConnectorURL)
  {
    return (String) setObject(sConnectorURL, pConnectorURL);
  }

  public String getConnectorUserName()
  {
    return (String) getObject(sConnectorUserName);
  }

  public String setConnectorUserName(String pConnectorUserName)
  {
    return (String) setObject(sConnectorUserName, pConnectorUserName);
  }

  public byte[] getRawConnectorPassword()
  {
    BG_TDataBlock lEncrypted = (BG_TDataBlock) getObject(sConnectorPassword);
    return ((lEncrypted == null) ? null : lEncrypted.GetData());
  }

  public byte[] setRawConnectorPassword(byte[] pConnectorPassword)
  {
    BG_TDataBlock lDataBlock = null;
    if (pConnectorPassword != null)
      lDataBlock = new BG_TDataBlock(pConnectorPassword);

    // a null password removes the password entry
    BG_TDataBlock lPrev =
        (BG_TDataBlock) setObject(sConnectorPassword, lDataBlock);
    return ((lPrev == null) ? null : lPrev.GetData());
  }

  public String getConnectorPassword()
  {
    byte[] lEncrypted = getRawConnectorPassword();

    if (lEncrypted == null)
      return null;

    try
    {
      byte[] lDecryptedData = crypt(Cipher.DECRYPT_MODE, lEncrypted);
      String lStr = new String(lDecryptedData, "UTF-8");

      for (int i = 0; i < lDecryptedData.length; i++)
        lDecryptedData[i] = 0;

      return lStr;
    }
    catch (Exception e)
    {
      throw new RuntimeException("Error while decrypting the connector password",
          e);
    }
  }

  public void setConnectorPassword(char[] pConnectorPassword) throws Exception
  {
    ByteBuffer lEncodedBytes = null;
    if (pConnectorPassword != null)
    {
      Charset lCharset = Charset.forName("UTF-8");
      CharsetEncoder lEncoder = lCharset.newEncoder();
      lEncodedBytes = lEncoder.encode(CharBuffer.wrap(pConnectorPassword));
    }

    byte[] lEncrypted = null;
    if (lEncodedBytes != null)
    {
      byte[] lData2code = new byte[lEncodedBytes.remaining()];
      lEncodedBytes.get(lData2code);
      lEncrypted = crypt(Cipher.ENCRYPT_MODE, lData2code);

      // make sure the clear password isn't in any byte buffer
      for (int i = 0; i < lData2code.length; i++)
        lData2code[i] = 0;
    }

    setRawConnectorPassword(lEncrypted);
  }

  /* site adresse */

  public String getWebSite()
  {
    return (String) getObject(sWebSite);
  }

  public String setWebSite(String pWebSite)
  {
    return (String) setObject(sWebSite, pWebSite);
  }
  
  public String getMethod()
  {
    return (String) getObject(sMethod);
  }

  public String setMethod(String pMethod)
  {
    return (String) setObject(sMethod, pMethod);
  }

  public String getJMSServerUrl()
  {
    return (String) getObject(sJMSServerUrlKey);
  }

  public String setJMSServerUrl(String pUrl)
  {
    return (String) setObject(sJMSServerUrlKey, pUrl);
  }

  public String getJMSPingPeriod()
  {
    return (String) getObject(sJMSPingPeriodKey);
  }

  public String setJMSPingPeriod(String pPingPeriod)
  {
    return (String) setObject(sJMSPingPeriodKey, pPingPeriod);
  }

  public String getJMSTimeout()
  {
    return (String) getObject(sJMSTimeoutKey);
  }

  public String setJMSTimeout(String pTimeout)
  {
    return (String) setObject(sJMSTimeoutKey, pTimeout);
  }

  public String getJMSRestInterval()
  {
    return (String) getObject(sJMSRestIntervalKey);
  }

  public String setJMSRestInterval(String pRestInterval)
  {
    return (String) setObject(sJMSRestIntervalKey, pRestInterval);
  }

  @Override
  public String toString()
  {
    return "ConfigInstance [Name=" + getName() + ", ID=" + getID()
        + ", WebSite=" + getWebSite() + ", inside LAN="
        + (getConnectorURL() == null) + ", UserName=" + getConnectorUserName()
        + "]";
  }
}
