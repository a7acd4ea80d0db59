/*
 * Runs the macOS "open", osascript and mount commands to open links and files, pick applications
 * and start sibling BG applications. CalcLocalFileSpec turns a link with a host into a local path;
 * when the volume is not known yet, it tries to mount the SMB share and resolves again.
 * OpenURL(BG_TURL), OpenFileWith and OpenFilesWith all pass through getAccessibleUrl, so any of
 * them can trigger a mount and throw when the volume stays unavailable. The debug level is static,
 * so all instances share it.
 */
package com.ralletor.bg.core.server.gen.utlos;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The MacOS specific utilities library.  
 */
public class OS_TOSXUtils implements OS_IUtils
{
  /**
   * Static, so SetProperties on one instance changes it for every instance.
   */
  private static int sDbgLevel = 0;

  @SuppressWarnings("unused")
  void SetDebugLevel(int level)
  {
    sDbgLevel=level;
  }

  public void SetProperties(Hashtable<String, Object> attrs)
  {
    // The cast assumes an Integer; a missing key leaves the level unchanged.
    Integer i=(Integer)attrs.get("osutils.dbglevel");
    if (i!=null)
    {
      sDbgLevel=i.intValue();
    }
    
  }
  /**
   * @see com.ralletor.bg.core.server.gen.utlos.OS_IUtils#CalcLocalFileSpec(com.ralletor.bg.core.server.bgtypes.BG_TURL)
   */
  public String CalcLocalFileSpec(BG_TURL urlTarget) throws Exception
  {
    String ret = null;
    if (urlTarget != null)
    {
      ret=urlTarget.LocalName();
      if (ret==null)
      {
        
        String share=urlTarget.GetPath();
        
        //try to automount if not already mounted
        int pos = share.indexOf("/");
        if (pos > 0)
        {
          share = share.substring(0, pos);
        }
        // The mount runs synchronously, so the second LocalName call sees the volume if the mount
        // succeeded.
        OS_TOSXUtils.autoMount("smb", urlTarget.GetHost(),share);

        //if still unknown, try again to decode
        ret=urlTarget.LocalName();
        if (ret==null)
        {
          throw new Exception("The corresponding volume is probably not mounted.");
        }
      }
    }
    return ret;
  }

  /**
   * @see com.ralletor.bg.core.server.gen.utlos.OS_IUtils#OpenURL(com.ralletor.bg.core.server.bgtypes.BG_TURL)
   */
  public boolean OpenURL(BG_TURL url) throws Exception
  {
    return OpenURL(getAccessibleUrl(url));
  }

  /**
   * @see com.ralletor.bg.core.server.gen.utlos.OS_IUtils#OpenURL(java.lang.String)
   */
  public boolean OpenURL(String pathOrUrl) throws IOException
  {
    System.out.println("OpenURL: " + pathOrUrl);
    String[] cmd =
      { "open", pathOrUrl };
    // Does not wait for "open" or check its result, so true only means the command was started.
    Runtime.getRuntime().exec(cmd);
    return true;
  }

  /**
   * @see com.ralletor.bg.core.server.gen.utlos.OS_IUtils#SelectApplication(java.awt.Window)
   */
  public String SelectApplication(Window watching)
  {
    String filePath = null;
    FileDialog fd = null;
    // A Dialog parent becomes the dialog's owner; otherwise the window is treated as a Frame.
    if (watching instanceof Dialog)
    {
      fd = new FileDialog((Dialog) watching, "", FileDialog.LOAD);
    }
    else
    {
      fd = new FileDialog((Frame) watching, "", FileDialog.LOAD);
    }
    // FileDialog is modal, so this blocks until the user picks a file or cancels. Cancelling
    // leaves getFile null and the result null.
    fd.setVisible(true);
    if (fd.getFile() != null)
    {
      filePath = new File(fd.getDirectory(), fd.getFile()).getPath();
    }
    return filePath;
  }

  /**
   * @see com.ralletor.bg.core.server.gen.utlos.OS_IUtils#OpenFileWith(java.lang.String,
   *      com.ralletor.bg.core.server.bgtypes.BG_TURL)
   */
  public boolean OpenFileWith(String key, BG_TURL url) throws Exception
  {
    String f = getAccessibleUrl(url);
    System.out.println("You chose to open " + key + " with file " + f);
    String[] cmd =
      {"open", "-a", key, f };
    Runtime.getRuntime().exec(cmd);
    return true;
  }

  /**
   * @see com.ralletor.bg.core.server.gen.utlos.OS_IUtils#OpenFilesWith(java.lang.String, com.ralletor.bg.core.server.bgtypes.BG_TURL[])
   */
  public boolean OpenFilesWith(String key, BG_TURL[] urls) throws Exception
  {
    // One url goes through OpenFileWith. Any other count, including zero, runs one "open -a" with
    // all paths; with zero it just launches the application.
    if (urls.length == 1)
    {
      return OpenFileWith(key, urls[0]);
    }
    else
    {
      List<String> fileNames = new ArrayList<String>();

      for (BG_TURL url : urls)
      {
        fileNames.add(getAccessibleUrl(url));
      }

      System.out.println("OpenURLs: " + fileNames + " with " + key);

      List<String> l = new ArrayList<String>();
      l.add("open");
      l.add("-a");
      l.add(key);
      l.addAll(fileNames);
      String[] cmd = new String[l.size()];
      l.toArray(cmd);

      Runtime.getRuntime().exec(cmd);
      return true;
    }
  }

  public void StartBGAppl(String applName) throws Exception
  {
    String baseName = applName;
    boolean inTools = false;

    // Name prefixes map to the text searched for in bundle names. The cfsedt and merge bundles are
    // looked for in the Tools subdirectory of the working directory.
    if (applName.startsWith("cfsedt"))
    {
      baseName = "config";
      inTools = true;
    }
    else if (applName.startsWith("merge"))
    {
      baseName = "merger";
      inTools = true;
    }
    else if (applName.startsWith("his"))
    {
      baseName = "hist";
    }
    else if (applName.startsWith("jm"))
    {
      baseName = "pilot";
    }

    String dirName = System.getProperty("user.dir");
    File appsDir = new File(dirName);
    if (inTools)
    {
      appsDir = new File(dirName, "Tools");
    }

    String[] names = appsDir.list();
    Vector<String> applications = new Vector<String>(names.length);
    for (int i = 0; i < names.length; i++)
    {
      // Keeps entries ending in "app" whose lowercase name contains baseName; for example, the
      // "his" prefix gives "hist", which matches "Hist.app".
      if (names[i].endsWith("app") && names[i].toLowerCase().indexOf(baseName) >= 0)
      {
        applications.addElement(names[i]);
      }
    }

    String appFileName = null;

    if (applications.size() > 0)
    {
      // The first match in listing order wins, and File.list makes no promise about that order.
      String appName = applications.elementAt(0);
      File applFile = new File(appsDir, appName);
      appFileName = applFile.getCanonicalPath();
    }

    // When nothing matches, the method returns without starting anything or throwing.
    if (appFileName != null)
    {
      System.out.println("StartBGAppl:spawning:open " + appFileName);
      OpenURL(appFileName);
    }
  }


  @SuppressWarnings("unused")
  public Object[] ExecOsaScript(String script) throws Exception
  {
    ByteArrayOutputStream out,err;
    out=new ByteArrayOutputStream(128);
    err=new ByteArrayOutputStream(128);
    String[] cmd={"osascript"};
    Process p=Runtime.getRuntime().exec(cmd);
    OS_TStreamGobbler sgErr,sgOut;
    // Both streams are drained on their own threads before the script is written, so osascript
    // cannot stall on a full pipe.
    sgErr=new OS_TStreamGobbler(p.getErrorStream(),"ERROR",err);
    sgOut=new OS_TStreamGobbler(p.getInputStream(),"OUTPUT",out);
    sgErr.start();
    sgOut.start();
    OutputStream os=p.getOutputStream();
    os.write(script.getBytes());
    os.flush();
    // Closing standard input ends the script for osascript; without it waitFor would not return.
    os.close();
    int rc=p.waitFor();
    // Joining after waitFor makes sure all output is in the buffers before they are read.
    sgErr.join();
    sgOut.join();
    err.close();
    out.close();
    Object[] ret={Integer.valueOf(rc),err.toString(),out.toString()};
    return ret;
  }
  
  
  
  private String getAccessibleUrl(BG_TURL turl) throws Exception
  {
    String ret=null;
    String host=turl.GetHost();
    String protocol=turl.GetProtocol();
    // Only links with a host and a non-web protocol are mapped to a local path, which may mount a
    // share or throw. Every other link is passed on as its URL text.
    if (host!=null&&!host.isEmpty()&&!"http".equalsIgnoreCase(protocol)&&!"https".equalsIgnoreCase(protocol))
    {
      ret=CalcLocalFileSpec(turl);
    }
    else
    {
      ret=turl.toString();
    }
    return ret;
  }

  private static String appleScriptEscape(String s)
  {
    // Backslashes are doubled first, so the backslashes added before quotes are not doubled again:
    // a"b\c becomes a\"b\\c.
    return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * This function auto mounts a share
   * @param type
   * @param server
   * @param share
   */
  private static void autoMount(String type, String server, String share)
  {
    try
    {
      String[] cmd = null;
      // Only the "smb" type does anything; any other type returns without action.
      if (type.equals("smb"))
      {
        // Integer.getInteger reads the system property mount.smb.sbin. A value of 1 mounts with
        // mount_smbfs into a folder under the user's home, and anything else asks the Finder
        // through AppleScript.
        if (Integer.getInteger("mount.smb.sbin", 0) == 1)
        {
          String mount = "/sbin/mount_smbfs";

          //test mount binary and return if not there
          File mountBinary = new File(mount);
          if (!mountBinary.exists())
          {
            System.out.println("AutoMount:" + "no mounter:" + mount);
            return;
          }

          //create mountpoint
          File homeDir = new File(System.getProperty("user.home"), ".esko_automounts");
          if (!homeDir.exists())
          {
            if (!homeDir.mkdirs())
            {
              System.out.println("AutoMount:" + "no home");
              return;
            }
          }
          // Server "srv" and share "jobs" give the mount point smb_SRV_JOBS.
          String subDir = type + "_" + server.toUpperCase() + "_" + share.toUpperCase();

          File mountPoint = new File(homeDir, subDir);
          if (!mountPoint.exists())
          {
            if (!mountPoint.mkdirs())
            {
              System.out.println("AutoMount:" + "no no mountpoint:" + subDir);
              return;
            }
          }

          // and mount
          cmd = new String[5];
          cmd[0] = mount;
          cmd[1] = "-d 0777";
          cmd[2] = "-f 0777";
          cmd[3] = "//" + server + "/" + share;
          cmd[4] = mountPoint.getCanonicalPath();

        }
        else
        {
          cmd = new String[]
            { "osascript", "-e", "tell application \"Finder\" to mount volume \"smb://" + appleScriptEscape(server) + "/" + appleScriptEscape(share) + "\"" };

        }

        long start = System.currentTimeMillis();

        try
        {
          // Waits for the mount command so the caller can resolve the path right after this
          // returns.
          Runtime.getRuntime().exec(cmd).waitFor();
        }
        finally
        {
          // Logged in finally, so the command and its duration are printed even when exec or
          // waiting fails.
          long elapsed = System.currentTimeMillis() - start;
          StringBuilder sb = new StringBuilder();
          sb.append("time:" + elapsed + " - AutoMount: ");
          for (int i = 0; i < cmd.length; i++)
          {
            sb.append(cmd[i] + " ");
          }
          System.out.println(sb.toString());
        }
      }
    }
    catch (Exception e)
    {
      // Every failure is printed and swallowed; the caller only notices when the path still does
      // not resolve.
      e.printStackTrace();
    }
  }

}
