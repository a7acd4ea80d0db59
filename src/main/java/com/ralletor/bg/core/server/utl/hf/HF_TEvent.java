/*
 * Value object for one hot-folder scan event: a type code, the hot folder, and for input and error
 * events the work folder, the files found and, for errors, the exception. Constructors are
 * package-private, so only this package creates events, and each stamps the creation time in
 * milliseconds. The class has getters only, and toString renders a multi-line text for logging.
 */
package com.ralletor.bg.core.server.utl.hf;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/** contains the event info of the files and workfolder that are in a directory at one moment 
*/
public final class HF_TEvent
{

  public static final byte sInput=1;
  public static final byte sError=2;
  public static final byte sScanned=3;
  public static final byte sScanStarted=4;
  public static final byte sScanStopped=5;

  private byte iTyp;
  private File iHF;
  private File iWorkDir;
  private File[] iFiles;
  private long  iTime;
  private HF_EException iExc;

  HF_TEvent(File aHF,
            File aWorkDir,
            File[] aFiles)
  {
    iTyp = sInput;
    iHF = aHF;
    iWorkDir = aWorkDir;
    iFiles = aFiles;
    iTime = System.currentTimeMillis();
  }

  /**
   * Chains to the input constructor for folders, files and time, then overrides the type to
   * sError.
   */
  HF_TEvent(File aHF,
            File aWorkDir,
            File[] aFiles,
            HF_EException aExcep)
  {
    this(aHF, aWorkDir, aFiles);
    iExc = aExcep;
    iTyp = sError;
  }

  HF_TEvent(File aHF)
  {
    this(aHF, sScanned);
  }

  /**
   * Leaves work folder, files and exception null; the caller supplies the type code.
   */
  HF_TEvent(File aHF, byte aStatus)
  {
    iTyp = aStatus;
    iHF = aHF;
    iTime = System.currentTimeMillis();
  }

  public byte GetType()
  {
    return iTyp;  
  }

  public File GetHotFolder()
  {
    return iHF;
  }

  public File GetWorkFolder()
  {
    return iWorkDir;
  }

  public File[] GetFiles()
  {
    return iFiles;
  }
  
  public HF_EException GetException()
  {
    return iExc;  
  }
  
  public long GetWhen()
  {
    return iTime;
  }
  
  public String toString()
  {
    StringWriter llsw = new StringWriter(256);
    PrintWriter pw = new PrintWriter(llsw);
    // Only error and input events get a header line; other types start directly with the hot
    // folder.
    if (iTyp == sError)
      pw.println("Error:");
    else if (iTyp == sInput)
    pw.println("Inp:");
    if (iHF != null)
      pw.println("HF:"+iHF.toString());
    if (iWorkDir != null)
      pw.println("WD:"+iWorkDir.toString());
    if (iFiles != null)
    {
      int lp = 0;
      for (; lp<iFiles.length; lp++)
      {
        pw.println("  File:"+iFiles[lp].toString());
      }
    }
    pw.println("\ntime:"+iTime);
    if (iExc != null)
      iExc.printStackTrace(pw);
    pw.flush();
    pw.close();
    return llsw.toString();
  }

}
