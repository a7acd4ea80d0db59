package com.ralletor.bg.print.publish.utils;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

/**
 * ConfigClass describes a eventual approval site class. It is modeled as a Tree
 * in the configuration server, instances class are defined under branch:
 * "Remote Approval Sites/Classes"
 */
public class ConfigClass
{

  /**
   * Tree in the CFS holding the eventual classes definition
   */
  private BG_TTree iTree;

  public static String sClassesKey = "Remote Approval Sites/Classes";
  public static String sClassesDirKey = "Remote Approval Sites/Classes/";

  private static String sPrepareForViewing = "PrepareForViewing";
  private static String sAuthentication = "Authentication";
  private static String sApproval = "Approval";
  private static String sProcessGroupOnly = "ProcessGroupOnly";
  private static String sDueDate = "ApprovalDueDate";
  private static String sInviteReviewers = "InviteReviewers";

  private static String sWorkSpace = "WorkSpace";
  private static String sProject = "Project";
  private static String sFolder = "Folder";
  private static String sDocName = "DocumentName";
  private static String sDocDescr = "DocumentDescription";

  private static String sProjectTemplate = "ProjectTemplate";

  private static String sStore = "Store";
  private static String sLocator = "Locator";


  /**
   * @param pProxy
   * @param pName
   * @return
   */
  public static ConfigClass readFromCFS(CFS_TProxy pProxy, String pName)
      throws Exception
  {
    BG_TTree lClasses = (BG_TTree) pProxy.Get(sClassesKey);
    BG_TTree lClass = lClasses.GetChild(pName);

    if (lClass == null)
      return null;

    return new ConfigClass(lClass);
  }


  public ConfigClass(BG_TTree pTree)
  {
    iTree = pTree;
  }


  /***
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

  private Object getObject(String pKey)
  {
    Object lObj = iTree.GetDataOfChild(pKey, 0x002F);
    if ((lObj == null) || (lObj.equals(BG_TAnyNull.sInstance)))
      return null;

    return lObj;
  }

  private boolean hasXXX(String pKey, boolean pDefault)
  {
    if (iTree == null)
      return pDefault;

    Boolean lEnabled = (Boolean) getObject(pKey);

    if (lEnabled == null)
      return pDefault;

    return lEnabled.booleanValue();
  }

  /**
   * Returns true if the Class has the "PrepareForViewing" flag defined and
   * enabled
   */
  public boolean hasPrepareForViewing()
  {
    return hasXXX(sPrepareForViewing, false);
  }

  /**
   * Returns true if the Class has the "Authentication" flag defined and enabled
   */
  public boolean hasAuthentication()
  {
    return hasXXX(sAuthentication, false);
  }

  /**
   * Returns true if the Class has the "ApprovalDueDate" flag defined and
   * enabled
   */
  public boolean hasApprovalDueDate()
  {
    return hasXXX(sDueDate, false);
  }

  /**
   * Returns true if the Class has the "Approval" flag defined and enabled
   */
  public boolean hasApproval()
  {
    return hasXXX(sApproval, true);
  }

  /**
   * Returns true if the Class has the "ProcessGroupOnly" flag defined and
   * enabled
   */
  public boolean hasProcessGroupOnly()
  {
    return hasXXX(sProcessGroupOnly, true);
  }

  /**
   * Returns true if the Class has the "InviteReviewers" flag defined and
   * enabled
   */
  public boolean hasInviteReviewers()
  {
    return hasXXX(sInviteReviewers, true);
  }

  /**
   * Returns true if the Class has the "WorkSpace" flag defined and enabled
   */
  public boolean hasWorkSpace()
  {
    return hasXXX(sWorkSpace, true);
  }

  /**
   * Returns true if the Class has the "Project" flag defined and enabled
   */
  public boolean hasProject()
  {
    return hasXXX(sProject, true);
  }

  /**
   * Returns true if the Class has the "Folder" flag defined and enabled
   */
  public boolean hasFolder()
  {
    return hasXXX(sFolder, true);
  }

  /**
   * Returns true if the Class has the "DocName" flag defined and enabled
   */
  public boolean hasDocName()
  {
    return hasXXX(sDocName, false);
  }

  /**
   * Returns true if the Class has the "DocDescription" flag defined and enabled
   */
  public boolean hasDocDescription()
  {
    return hasXXX(sDocDescr, false);
  }

  /**
   * Returns true if the Class has the "ProjectTemplate" flag defined and
   * enabled
   */
  public boolean hasProjectTemplate()
  {
    return hasXXX(sProjectTemplate, true);
  }

  /**
   * Returns true if the Class has the "Store" flag defined and enabled
   */
  public boolean hasStore()
  {
    return hasXXX(sStore, false);
  }

  /**
   * Returns true if the Class has the "Locator" flag defined and enabled
   */
  public boolean hasLocator()
  {
    return hasXXX(sLocator, false);
  }

}
