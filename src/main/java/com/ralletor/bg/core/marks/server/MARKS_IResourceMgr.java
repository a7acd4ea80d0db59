package com.ralletor.bg.core.marks.server;

/**
 * Keeps track of data-resources that can be associated with a GUI definition file. Like GRS
 * files also associated data-resources are to be maintained by this object.
 */
public interface MARKS_IResourceMgr
{
  /**
   * Retrieves a data-resource with a certain name.
   *
   * @param pRootDir
   * @param pName Name of the resource to be retrieved. It must not contain the path separator
   * character '/'.
   * @return The data as byte array
   * @throws Exception
   */
  public byte [] Get(String pRootDir, String pName) throws Exception;

  /**
   * Saves the data of a data-resource. If the resource with this name does not yet exists, it
   * will be created, otherwise it will be overwritten.
   *
   * @param pRootDir
   * @param pName Name of the resource. It must not contain the path separator character '/'.
   * @param pData The data of the resource.
   * @throws Exception
   */
  public void Save(String pRootDir, String pName, byte pData[]) throws Exception;

  /**
   * Deletes the resource.
   *
   * @param pRootDir
   * @param pName Name of the resource. It must not contain the path separator character '/'.
   * @throws Exception
   */
  public void Delete(String pRootDir, String pName) throws Exception;

  /**
   * Gets a list of all resources available.
   *
   * @return A list containing all resources.
   * @throws Exception
   */
   
  public String [] List(String pRootDir) throws Exception;
}
