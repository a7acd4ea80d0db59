package com.ralletor.bg.core.server.utl.hf;

import java.io.File;
import java.util.Hashtable;

/**
 * Scans registered hot folders and reports what it finds to the registered HF_IEventListener's.
 */
public interface HF_IEngine
{

  /**
   * Decides whether AddHotFolder accepts a folder that does not exist.
   */
  public void SetAcceptUnExistingFolders(boolean isAccept);

  public void SetMaxAntThreads(int aVal);

  /** add a eventlistener */
  public void AddHFListener(HF_IEventListener aL);

  /** remove a eventlistener */
  public void RemoveHFListener(HF_IEventListener aL);

  /**
   * @param aHF the HOTFOLDER
   * @param aWD  the  WORKDIRECTORY in WHICH the files are moved
   *              if no workdirectory is needed use the same as the HOTFOLDER
   * @param aRecurcive whether subfolders are scanned recursively
   */
  public boolean AddHotFolder(File aHF,
                              File aWD,
                              int aRecurcive) 
          throws HF_EDupRegException, HF_EWDException, HF_ENotExistException;

  /**
   * @param aHF the HOTFOLDER
   * @param aWD  the  WORKDIRECTORY in WHICH the files are moved.
   * <br>if no workdirectory is needed use the same as the HOTFOLDER
   * @param aRecurcive whether subfolders are scanned recursively
   * @param aSkipH idle time slots
   */
  public boolean AddHotFolder(File aHF,
                              File aWD,
                              int aRecurcive,
                              String[] aSkipH) 
      throws HF_EDupRegException, HF_EWDException, HF_ENotExistException;

  /* removes the given HOTFOLDER */
  public boolean UnHotFolder(File aHF);

  /**
   * The slots use the same form as aSkipH in AddHotFolder.
   */
  public boolean SetIdleTimes(File aHF, String[] aTSlots);

  /**
   * Start  the Scanner 
   */
  public void Start();

  /**
   * Stop the Scanner
   */
  public void Stop();

  /**
   * The content of the table is up to the implementation.
   */
  public Hashtable GetDebugInfo();

}
