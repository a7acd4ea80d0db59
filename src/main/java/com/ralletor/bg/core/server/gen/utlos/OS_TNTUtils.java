/*
 * Launches files, links and sibling applications on Windows by building cmd.exe "start" or javaw
 * command arrays and running them with Runtime.exec. getAccessibleUrl first turns each BG_TURL
 * into something cmd can open: http and https links pass through unchanged, links with a host
 * become UNC paths or file URIs, and links without a host become backslash paths. The file and
 * link arguments, and the application name, go through cmdArgument, which refuses quotes and line
 * breaks and quotes cmd metacharacters. The constructor and SetProperties set the flags these
 * calls read. The child environment is built on the first launch and then cached.
 */
package com.ralletor.bg.core.server.gen.utlos;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * MS NT/2K/XP specific utility methods<br>
 */
public class OS_TNTUtils implements OS_IUtils
{
  /**
   * When true, OpenURL turns links with a host into UNC paths instead of file URIs; SetProperties
   * sets it from "openurl.useunc".
   */
  private boolean iUseUncInOpenURL = false;
  /**
   * When false, an argument is quoted only if it holds a cmd metacharacter.
   */
  private boolean iUseQuotes = true;
  /**
   * When false, getEvironmentParameters returns null, so child processes inherit this process's
   * environment.
   */
  private boolean iSetBgServer;
  private String iServer;
  private String[] iEnvironmentParameters;

  


  /**
   * Resolves through BG_TURL.LocalName(true) alone; a null url gives null rather than an error.
   */
  public String CalcLocalFileSpec(BG_TURL url) throws Exception
  {
    String name = null;
   
    if (url != null)
    {
      //just decode path
      name = url.LocalName(true);
    }
    return name;
  }
  
  public boolean OpenURL(BG_TURL url) throws Exception
  {
    return OpenURL(getAccessibleUrl(url,iUseUncInOpenURL));
  }
 
  public boolean OpenURL(String s) throws IOException
  {
    String url=cmdArgument(s,iUseQuotes);
    
    // The empty quoted string fills the window-title slot of "start", which would otherwise take a
    // quoted url as the title.
    String[] cmd={"cmd.exe","/c","start","\"\"",url};
    System.out.println("OpenURL: "+url);
    Runtime.getRuntime().exec(cmd,getEvironmentParameters());
    return true;
  }

  public boolean OpenFileWith(String key, BG_TURL url) throws Exception
  {
    // The file always goes as a UNC path here, whatever openurl.useunc says; the application name
    // is quoted only when it holds metacharacters.
    String f = cmdArgument(getAccessibleUrl(url,true),iUseQuotes);
    String[] cmd={"cmd.exe","/c","start","\"\"",cmdArgument(key,false),f};
    System.out.println("OpenURL: "+f+" with "+key);
    Runtime.getRuntime().exec(cmd,getEvironmentParameters());
    return true;
  }


  public boolean OpenFilesWith(String key, BG_TURL[] urls) throws Exception
  {
    // One url goes through OpenFileWith. Any other count, including an empty array, builds one
    // start command so the application gets all files at once; with zero it is started with no
    // file.
    if (urls.length==1)
    {
      return OpenFileWith(key,urls[0]);
    }
    else
    {
      List<String> l=new ArrayList<String>();
      l.add("cmd.exe");
      l.add("/c");
      l.add("start");
      l.add("\"\"");
      l.add(cmdArgument(key,false));
  
      String f;  
      for (BG_TURL url:urls)
      {
        f = cmdArgument(getAccessibleUrl(url,true),iUseQuotes);
        l.add(f);
      }
      
      System.out.println("OpenURLs: "+Arrays.asList(urls)+" with "+key);
      String[] cmd=new String[l.size()];
      l.toArray(cmd);
      
      Runtime.getRuntime().exec(cmd,getEvironmentParameters());
      return true;
    }
  }
  
  public String SelectApplication(Window watching)
  {
    String ret=null;
    JFileChooser fc = new JFileChooser();
    fc.setFileFilter(new AppFilter());
    fc.setDialogTitle(Loc.translate("applications.caption.SELECT"));
    fc.setApproveButtonText(Loc.translate("applications.caption.SELECT"));
    int returnVal = fc.showOpenDialog(watching);
    if(returnVal==JFileChooser.APPROVE_OPTION)
    {
      // The result stays null when the dialog is cancelled or closed.
      ret=fc.getSelectedFile().getPath();
    }
    return ret;    
  }

  /**
   * Accepts directories, so the user can browse into them, and files whose extension is exe or bat
   * in any case.
   */
  private class AppFilter extends FileFilter
  {
    Hashtable<String,Object> filters=null;
    String description="Application";
    AppFilter()
    {
      if (filters==null)
      {
        filters=new Hashtable<String,Object>(2);
      }
      filters.put("exe",this);
      filters.put("bat",this);
    }
    
    public boolean accept(File f)
    {
      if( f != null)
      {
        if(f.isDirectory()||getExtension(f)!=null&&filters.get(getExtension(f))!=null)
        {
          return true;
        }  
      }
      return false;
    }
      
    public String getExtension(File f)
    {
      if(f != null)
      {
        String filename = f.getName();
        // A dot must be neither first nor last: "Tool.EXE" gives "exe", while ".profile" and
        // "run." give null.
        int i = filename.lastIndexOf('.');
        if(i>0 && i<filename.length()-1)
        {
           return filename.substring(i+1).toLowerCase();
        };
      }
      return null;
    }
  
    public String getDescription()
    {
      return description;
    }    
  }  

  public void StartBGAppl(String appl) throws Exception
  {
    String fileSeparator=System.getProperty("file.separator");
    String pathSeparator=System.getProperty("path.separator");
  
    String javaHome=System.getProperty("java.home");
    String bgProperties=System.getProperty("bg.properties");
    String classPath=System.getProperty("java.class.path");
  
    String spawnPath=null;
    // Walks the class path entries in order and stops at the first whose directory holds appl +
    // ".jar". For a file entry the directory is its parent, so entry C:\bg\lib\core.jar with appl
    // "hist" looks for C:\bg\lib\hist.jar.
    StringTokenizer st=new StringTokenizer(classPath,pathSeparator);
    String classPathToken=null;
    
    while (spawnPath==null&&st.hasMoreTokens())
    {
      classPathToken=st.nextToken();
    
      try
      {
        File cp=new File(classPathToken);
        File bgCPAbsolute=new File(cp.getCanonicalPath());
      
        if (bgCPAbsolute.exists())
        {
          File bgCPParent;
          if (!bgCPAbsolute.isDirectory())
          {
            bgCPParent=new File(bgCPAbsolute.getParent());
          }
          else
          {
            bgCPParent=bgCPAbsolute;
          }
          File spawnJar=new File(bgCPParent,appl+".jar");
          
          if (spawnJar.exists())
          {
            spawnPath=spawnJar.getCanonicalPath();
          }
        }
      }
      catch (Exception e)
      {
        // An entry that fails to resolve is printed and skipped, and the search goes on with the
        // next entry.
        e.printStackTrace();
      }
    }
  
    if (spawnPath!=null)
    {
      // Starts the jar with javaw from the running JRE and passes this process's bg.properties
      // setting along.
      String[] cmd={javaHome+fileSeparator+"bin"+fileSeparator+"javaw", 
                    "-Dbg.properties="+bgProperties, 
                    "-jar", 
                    spawnPath};
      System.out.println("StartBGAppl:spawning:"+cmd[0]+" "+cmd[1]+" "+cmd[2]+" "+cmd[3]);
      Runtime.getRuntime().exec(cmd,getEvironmentParameters());
    }
    else
    {
      System.out.println("StartBGAppl:Don't know how to start "+appl);
      // If no class path entry has a matching jar, the caller gets an exception.
      throw new Exception("Don't know how to start "+appl);
    }
  }

  private String getAccessibleUrl(BG_TURL turl,boolean uncFormat) throws Exception
  {
    String ret=null;
    String host=turl.GetHost();
    String protocol=turl.GetProtocol();
    // http and https links keep their full URL text; links with any other protocol are mapped to
    // Windows paths.
    if (!"http".equalsIgnoreCase(protocol)&&!"https".equalsIgnoreCase(protocol))
    {
      if (host!=null&&!host.isEmpty())
      {
        ret=uncFormat?URL2Unc(turl):URL2URI(turl);
      }
      else
      {
        // Without a host the path is treated as local, and only its slashes are switched to
        // backslashes.
        ret=turl.GetPath().replace('/','\\');
      }
    }
    else
    {
      ret=turl.toString();
    }
    return ret;
  }
  
  /**
   * @param attrs 
   * @see com.ralletor.bg.core.server.gen.utlos.OS_IUtils#SetProperties(java.util.Hashtable)
   */
  public void SetProperties(Hashtable<String, Object> attrs)
  {
    // The cast assumes an Integer. Any value above zero turns on UNC form, zero or below turns it
    // off, and a missing key keeps the current setting.
    Integer i=(Integer)attrs.get("openurl.useunc");
    if (i!=null)
    {
      iUseUncInOpenURL=i>0;
    }
    // Read on every call, so a map without "bg.server" clears it. Once the environment array is
    // built, later changes here do not reach it.
    iServer=(String)attrs.get("bg.server");
  }

  private String[] getEvironmentParameters()
  {
    if (iEnvironmentParameters==null)
    {
      // The child keeps this process's environment; names compare without case, as on Windows.
      Map<String,String> env=new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
      env.putAll(System.getenv());
      // The BG variables are added only when osntutils.setbgserver is on and a server is known.
      // The license file defaults to "@" plus the server name unless the LM_LICENSE_FILE system
      // property is set.
      if (iServer!=null&&iSetBgServer)
      {
        env.put("BG_SERVER",iServer);
        env.put("LM_LICENSE_FILE",System.getProperty("LM_LICENSE_FILE", "@"+iServer));
        env.put("BG_PROPERTIESFILE",System.getProperty("bg.properties", "bg.properties"));
      }
      // Without a bg.server the child gets this process's environment unchanged.
      List<String> l=new ArrayList<String>();
      for (Map.Entry<String,String> e:env.entrySet())
      {
        l.add(e.getKey()+"="+e.getValue());
      }
      iEnvironmentParameters=l.toArray(new String[l.size()]);
    }
    return iSetBgServer?iEnvironmentParameters:null;
  }
  
  private final String URL2Unc(BG_TURL url)
  {
    StringBuilder sb=new StringBuilder(80);

    // Host "srv" and path "share/dir/a.txt" give \\srv\share\dir\a.txt.
    sb.append("\\\\").append(url.GetHost()).append("\\").append(url.GetPath().replace('/','\\'));
    return sb.toString();
  }
  
  private final String URL2URI(BG_TURL url)
  {
    StringBuilder sb=new StringBuilder(80);

    sb.append("file://").append(windowsCmdEncode(url.GetHost())).append("/").append(windowsCmdEncode(url.GetPath()));
    return sb.toString();
  }

  private static String cmdArgument(String s,boolean quote) throws IOException
  {
    // Quotes and line breaks cannot be carried inside a cmd argument, so an IOException refuses
    // them instead of passing them on.
    if (s.indexOf('"')>=0||s.indexOf('\r')>=0||s.indexOf('\n')>=0)
    {
      throw new IOException("Invalid character in argument: "+s);
    }
    boolean special=false;
    for (char c:"&|<>^()".toCharArray())
    {
      if (s.indexOf(c)>=0)
      {
        special=true;
        break;
      }
    }
    // With quote false, "a&b" becomes "\"a&b\"" while "abc" stays as it is.
    return (quote||special)?"\""+s+"\"":s;
  }

  private final static String windowsCmdEncode(String s)
  {
    String encoded=null;
    if (s!=null)
    {
      // Only spaces and '#' are percent-encoded; a null value stays null.
      encoded=s.replace(" ","%20").replace("#","%23");
    }
    return encoded;
  }
  /**
   * Reads two settings. osntutils.usequotes, default 1, turns on quoting of every file argument.
   * osntutils.setbgserver, default 0, must be above zero for the BG variables to be added to child
   * environments.
   */
  public OS_TNTUtils()
  {
    iUseQuotes=(BGUtilities.GetInteger("osntutils.usequotes",1)==1);
    iSetBgServer=(BGUtilities.GetInteger("osntutils.setbgserver",0)>0);
  }
}
