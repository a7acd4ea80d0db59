/*
 * Reads an install script's XML elements and writes server, program, classpath, command-line
 * option and environment entries into a configuration server through a CFS_TProxy. Process walks
 * an element's children, logs echo text and passes each cmd element to ProcessCmd, which
 * dispatches on its "nam" attribute to one Do method. One TMonitor per Process call carries state
 * across those cmds: addserver records the name of a Java server, and addclasspath records each
 * server's classpath and whether the log4j jar was listed. After every child is handled, whenDone
 * may rewrite the recorded Java server's classpath so it starts with log4j.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

//======================================================================================================================================================header
@SuppressWarnings("unchecked")
class            AE_TBgmwTool
{
    //====================================================================================================================================================private
    private static final Logger     sLogger = Logger.getLogger(AE_TBgmwTool.class);
    
    //----------------------------------------------------------------------------------------------------------------------------------------------------private
    private AE_TEnvHandler          iEnvHandler;
    /**
     * Proxy that every Do method reads and writes; keys are slash-separated paths such as
     * "/Servers/BGMD/Servers/<name>/Program".
     */
    private CFS_TProxy              iCFSProxy;
    /**
     * Program name that addserver stores when the script says "Java". It stays "Java" unless the
     * constructor switches it to "Java64".
     */
    private String                  iDefaultJava = "Java";
    
    //======================================================================================================================================about
    AE_TBgmwTool( AE_TEnvHandler i_EnvHandler, CFS_TProxy  i_CFSProxy )
    {
        iEnvHandler = i_EnvHandler;
        iCFSProxy = i_CFSProxy;
        // Only on 64-bit Windows is a 64-bit Java chosen. It happens when either
        // %PROGROOT%/bin_x64 or, failing that, %PROGROOT%/bin_x64dbg exists. On any other
        // platform, or when neither directory exists, "Java" is kept.
        if (iEnvHandler.isRunningOnWin() && iEnvHandler.isBit64())  // win 64 bits
        {
            File    sJavaRootDir = new File(iEnvHandler.ResolveAsPath("%PROGROOT%/bin_x64"));
            if (sJavaRootDir.exists())
            {
                iDefaultJava = "Java64";
            }
            else
            {
                sJavaRootDir = new File(iEnvHandler.ResolveAsPath("%PROGROOT%/bin_x64dbg"));
                if (sJavaRootDir.exists())
                {
                    iDefaultJava = "Java64";
                }
            }
        }
    }
    
    //======================================================================================================================================process
    
    /**
     * Handles the echo and cmd children of the given element.
     */
    int                          Process( Element  i_Element )
    throws Exception
    {
        // sReturn is never reassigned, so Process returns 0 whenever it returns. Failures surface
        // as exceptions instead.
        int                      sReturn = 0;
        // One monitor is shared by all cmd children of this element. This lets an addserver and a
        // later addclasspath for the same server combine their effect in whenDone.
        TMonitor monitor = new TMonitor();
        
        for (
            Node  nd = i_Element.getFirstChild();
            nd != null;
            nd = nd.getNextSibling()
        )  // inspect children
        {
            // Text and comment nodes between elements are skipped. Element names other than echo
            // and cmd are ignored without a message.
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element   el = (Element)nd;
                String       nn = el.getNodeName();
                
                if ("echo".equals(nn))
                {
                    sLogger.info(AE_TUtl.GetElText(el));
                }
                else if ("cmd".equals(nn))
                {
                    ProcessCmd(el,monitor);
                }
            }
        }
        // whenDone runs only after every child, so an addclasspath that lists log4j can suppress
        // the insert even when it follows the addserver. If any cmd throws, the exception leaves
        // the loop and whenDone is not reached.
        monitor.whenDone();
        return sReturn;
    }
    
    /**
     * When necessary adds log4j to the classpath of a java server:
     * we check if our standard log4j jar is part of the classpath for the server;
     * if that is the case we don't do anything, else we add log4j to the beginning of the classpath.
     */
    private final class TMonitor
    { 
      /**
       * Resolved path of the standard log4j jar. Each jar argument of addclasspath is compared
       * against it with an exact string match.
       */
      private String iLog4jJar;
      /**
       * Set to true by each Java addserver and never reset, so it stays true for the rest of this
       * Process call.
       */
      private boolean iJavaProgram = false;
      /**
       * Name from the most recent Java addserver. A later Java addserver overwrites it.
       */
      private String iName;
      private String iClassPath;
      /**
       * Maps a server name to the classpath string that addclasspath last wrote for it. whenDone
       * appends the entry for iName after the log4j jar.
       */
      private Hashtable<String,String> iClassPaths = new Hashtable<String,String>();
      /**
       * Becomes true once any addclasspath jar in this Process call equals iLog4jJar, whichever
       * server it names. After that, whenDone does nothing.
       */
      private boolean iLog4jAdded = false;
      
      TMonitor()
      {
        // Uses the enclosing tool's iEnvHandler. This is why the class is an inner class and not a
        // static nested one.
        iLog4jJar = iEnvHandler.ResolveAsPath("%BG_JAR_LOG4J%");
      }
      
      void setName(String i_name)
      {
        iName = i_name;
      }
      
      void setJavaProgram(boolean i_javaProgram)
      {
        iJavaProgram = i_javaProgram;
      }
      
      void setLog4jAdded(boolean i_iLog4jAdded)
      {
        iLog4jAdded = i_iLog4jAdded;
      }
      
      void setClassPath(String i_classPath)
      {
        iClassPath = i_classPath;
      }
      
      void whenDone() throws Exception
      {
        // All three must hold: a Java addserver was seen, which sets both the flag and the name,
        // and no addclasspath jar matched the log4j path.
        if(iJavaProgram && (!iLog4jAdded) && (iName != null))
        {
          // The log4j jar goes first and any classpath recorded for this server follows. For
          // example, with classpath "a.jar" on Windows the result is the log4j path, then ";a.jar".
          StringBuilder builder = new StringBuilder(100);
          builder.append(AE_TUtl.InsertIndirections(iLog4jJar, "PROGROOT", iEnvHandler));
          // When no addclasspath was seen for this server, the new classpath is just the log4j jar
          // with no separator.
          String sClassPath = iClassPaths.get(iName);
          if(sClassPath != null)
          {
            builder.append(File.pathSeparator).append(sClassPath);
          }
          sLogger.info("*** adding log4j to classpath for "+iName);
          // DoSetClassPath overwrites slot 1 of the server's Parameters list. That list must
          // already exist, which the earlier addserver normally provides.
          DoSetClassPath(iName,builder.toString());
        }
      }
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------------private
    
    /**
     * Dispatches a single cmd element on its "nam" attribute.
     */
    private int                  ProcessCmd( Element  i_Element, TMonitor i_monitor )
    throws Exception
    {
        int                      sReturn = 0;
        // DOM getAttribute returns an empty string for a missing attribute. So the length test is
        // what rejects a cmd with no "nam".
        String                   sNam = i_Element.getAttribute("nam");
        
        if ((sNam == null) || (sNam.length() == 0))
            {throw new Exception("Problem in bgmwtool element: no cmd specified.");}
        
        // Any name not matched below throws "Not implemented". That aborts Process, so the
        // remaining cmds and whenDone are skipped.
        if ("addserver".equals(sNam))
            {sReturn = DoAddServer(AE_TUtl.ParseArgs(i_Element,iEnvHandler),i_monitor);}
        else if ("remserver".equals(sNam))
            {sReturn = DoRemServer(AE_TUtl.ParseArgs(i_Element,iEnvHandler));}
        else if ("addclasspath".equals(sNam))
            {sReturn = DoAddClassPath(i_Element,i_monitor);}
        else if ("addCommandLineOptions".equals(sNam))
            {sReturn = DoAddCommandLineOptions(i_Element);}
        else if ("removeCommandLineOptions".equals(sNam))
            {sReturn = DoRemoveCommandLineOptions(i_Element);}
        else if ("addserverconfig".equals(sNam) || "setserverconfig".equals(sNam)
            || "remserverconfig".equals(sNam))
            {sReturn = DoServerConfig(sNam,AE_TUtl.ParseArgs(i_Element,iEnvHandler));}
        else if ("serverpriority".equals(sNam))
            {sReturn = DoServerPriority(AE_TUtl.ParseArgs(i_Element,iEnvHandler));}
        else if ("addprogram".equals(sNam))
            {sReturn = DoAddProgram(AE_TUtl.ParseArgs(i_Element,iEnvHandler));}
        else if ("remprogram".equals(sNam))
            {sReturn = DoRemProgram(AE_TUtl.ParseArgs(i_Element,iEnvHandler));}
        else if ("nrofinstances".equals(sNam))
        {
            // Only an explicit "0" turns overwriting off. A missing attribute reads as an empty
            // string and so means overwrite.
            boolean                 sOverwrite = !"0".equals(i_Element.getAttribute("overwrite"));
            
            sReturn = DoNrOfInstances(AE_TUtl.ParseArgs(i_Element,iEnvHandler),sOverwrite);
        }
        else if ("setconfigservername".equals(sNam))
            {DoSetCFSKey(AE_TUtl.ParseArgs(i_Element,iEnvHandler),"Servers/BGMD/ConfigServerName");}
        else if ("setserverlaunchername".equals(sNam))
            {DoSetCFSKey(AE_TUtl.ParseArgs(i_Element,iEnvHandler),"Servers/BGMD/ServerLauncherName");}
        else if ("setserverenvironment".equals(sNam))
            {sReturn = DoServerEnvironment(i_Element);}
        else
            {throw new Exception("Not implemented: "+sNam);}
        
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoRemServer( Hashtable<String,String>  i_Args )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sServerName = i_Args.get("name");
        
        // Deletes the whole server subtree. Failures are swallowed, so removing a server that is
        // not present does not stop the script.
        if (sServerName == null)
            {throw new Exception("Problem in remserver: no name specified.");}
        try
            {iCFSProxy.Delete("/Servers/BGMD/Servers/"+sServerName);}
        catch (Throwable i_Thr)
        {}
        
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoNrOfInstances( Hashtable<String,String>  i_Args, boolean  i_Overwrite )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sServerName = i_Args.get("name");
        
        if (sServerName == null)
            {throw new Exception("Problem in nrofinstances: no name specified.");}
        
        String                   sInstances = i_Args.get("nr");
        
        if (sInstances == null)
            {throw new Exception("Problem in nrofinstances: no nr specified.");}
        
        // A non-numeric "nr" throws NumberFormatException out of the command. Otherwise the count
        // is clamped to 1..20: "0" gives 1 and "35" gives 20.
        int                      sNr = Integer.parseInt(sInstances);
        if (sNr < 1)
            {sNr = 1;}
        if (sNr > 20)
            {sNr = 20;}
        BG_TUInt32               sNrOfInstances = new BG_TUInt32(sNr);
        String                   sKey = "/Servers/BGMD/Servers/"+sServerName+"/NrOfInstances";
        boolean                  sDoSet = false;
        
        // Without overwrite, Get serves as an existence probe. Only a Get that throws, for example
        // because the key is absent, leads to a write, so an existing count is kept.
        if (!i_Overwrite)
        {
            try
                {iCFSProxy.Get(sKey);}
            catch (Throwable i_Thr)
                {sDoSet = true;}
        }
        else
            {sDoSet = true;}
        if (sDoSet)
        {
            // Any failure to store the count is swallowed, and the command still returns 0.
            try
                {iCFSProxy.SetAt(sKey,sNrOfInstances);}
            catch (Throwable i_Thr)
            {/*figure out what to do*/}
        }
        
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoSetCFSKey( Hashtable<String,String>  i_Args, String  i_Key )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sServerName = i_Args.get("name");
        
        if (sServerName == null)
            {throw new Exception("Problem in DoSetCFSKey for "+i_Key+" : no name specified.");}
        
        String                   sKey = i_Key;
        
        // The "name" argument is stored as the key's value; it is not part of the key path. For
        // example, the config server name ends up under the fixed i_Key.
        try
            {iCFSProxy.SetAt(sKey,sServerName);}
        catch (Throwable i_Thr)
        {/*figure out what to do*/}
        
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoAddServer( Hashtable<String,String>  i_Args, TMonitor i_monitor )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sProgram = i_Args.get("program");
        String                   sServerName = i_Args.get("name");
        String                   sStartupOrder = i_Args.get("startuporder");
        String                   sDelayAfterStartup = i_Args.get("delayafterstartup");
        // A flag: the mere presence of "runalways", with any value, makes the server always
        // running.
        boolean                  sRunAlways = i_Args.containsKey("runalways");
        
        if (sServerName == null)
            {throw new Exception("Problem in addserver: no name specified.");}
        if (sProgram == null)
            {throw new Exception("Problem in addserver: no program specified.");}
        
        boolean                  sWasJava = false;
        
        // Mapping of the program name: "Java32" is stored as "Java", and "Java" becomes
        // iDefaultJava, e.g. "Java64" on 64-bit Windows with bin_x64 present. Any other program is
        // stored unchanged and is not treated as Java.
        if ("Java32".equals(sProgram))
        {
            sWasJava = true;
            sProgram = "Java";
        }
        else if ("Java".equals(sProgram))
        {
            sWasJava = true;
            sProgram = iDefaultJava;
        }
        // Only Java servers are reported to the monitor. For a non-Java addserver, the monitor
        // keeps whatever an earlier Java addserver recorded.
        if (sWasJava)
        {
          i_monitor.setJavaProgram(sWasJava);
          i_monitor.setName(sServerName);
        }
        
        String                   sKey = "/Servers/BGMD/Servers/"+sServerName+"/";
        
        // Called before the first SetAt under the server key.
        AE_TUtl.EnsureParentKeys(iCFSProxy,sKey,3);
        iCFSProxy.SetAt(sKey+"Program",sProgram);
        // Removing CommandLine means a server that is added again keeps no command line from an
        // earlier definition. The delete fails harmlessly when the key is absent.
        try
            {iCFSProxy.Delete(sKey+"CommandLine");}
        catch (Throwable i_Thr)
        {}
        
        String[]                 sParameters = AE_TUtl.ExtractParameters(i_Args);
        int                      sOffset = (sWasJava? 1 : 0);    // Java servers get one extra leading parameter slot
        Vector<Object>           sVec = new Vector<Object>(15);
        
        // The list gets one slot per parameter plus the offset, and each parameter lands at its
        // own index plus the offset. For example, two parameters for a Java server give size 3:
        // slot 0 stays null and the parameters sit in slots 1 and 2. Slot 1 is the one
        // DoSetClassPath later replaces.
        sVec.setSize(sParameters.length+sOffset);
        int                      sCount = 0;
        synchronized (sVec)
        {
            for (int  i = 0; i < sParameters.length; i++)
            {
                if (sParameters[i] != null)
                {
                    Object         sEl;
                    
                    if (sParameters[i].startsWith("file://"))
                        {sEl = BG_TURL.FromString2(sParameters[i]);}
                    else if (sParameters[i].startsWith("file:"))
                    {
                        sEl = BG_TURL.LocalToBG_TURL(sParameters[i]);
                    }
                    else
                        {sEl = sParameters[i];}
                    sVec.setElementAt(sEl,i+sOffset);
                    sCount++;
                }
            }
        }
        // Parameters is written only when at least one parameter is non-null. Otherwise any
        // Parameters value already stored is left unchanged.
        if (sCount > 0)
            {iCFSProxy.SetAt(sKey+"Parameters",sVec);}
        if (sRunAlways)
        {
            Boolean                sTrue = Boolean.TRUE;
            
            iCFSProxy.SetAt(sKey+"AlwaysRunning",sTrue);
        }
        if (sStartupOrder != null)
        {
            // Both numeric options use parseLong, so a non-numeric value throws and stops the rest
            // of this addserver.
            BG_TUInt32             sUStartupOrder = new BG_TUInt32(Long.parseLong(sStartupOrder));
            
            iCFSProxy.SetAt(sKey+"StartupOrder",sUStartupOrder);
        }
        if (sDelayAfterStartup != null)
        {
            BG_TUInt32             sUDelayAfterStartup = new BG_TUInt32(Long.parseLong(sDelayAfterStartup));
            
            iCFSProxy.SetAt(sKey+"DelayAfterStartup",sUDelayAfterStartup);
        }
        
        //----------type list, /Servers/BGMD/Servers/%SERVER%/Configurations
        BG_TList        sConfigs = new BG_TList();
        // Every addserver writes this full three-entry list and replaces any earlier one. The
        // add/set/rem serverconfig commands edit it afterwards.
        sConfigs.addElement("RunAsMaster");
        sConfigs.addElement("RunAsSlave");
        sConfigs.addElement("RunAsSlaveFailSafe");
        iCFSProxy.SetAt(sKey+"Configurations",sConfigs);
        
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoAddClassPath( Element  i_Element, TMonitor i_monitor )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sServerName = null;
        
        // Stays null until the first jar argument is seen. This distinguishes "no jar given",
        // which only logs a warning, from a real classpath.
        StringBuilder            jar = null;
        
        for (
            Node  nd = i_Element.getFirstChild();
            nd != null;
            nd = nd.getNextSibling()
        )  // inspect children
        {
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element   el = (Element)nd;
                String       nn = el.getNodeName();
                
                if ("arg".equals(nn))
                {
                    String     sNam = el.getAttribute("nam");
                    
                    if ("name".equals(sNam))
                        {sServerName = AE_TUtl.GetElText(el);}
                    else if ("jar".equals(sNam))
                    {
                    	// A separator goes before every jar except the first. For example, jars
                    	// a.jar and b.jar on Windows give "a.jar;b.jar".
                    	if(jar == null)
                    	{
                    		jar = new StringBuilder(300);
                    	}
                    	else
                    	{
                    		jar.append(File.pathSeparator);
                    	}
                      // The log4j comparison uses the value after FlipFlop but before
                      // InsertIndirections. So the jar must match iLog4jJar in that form to count
                      // as log4j already present.
                      String sParameter = AE_TUtl.FlipFlop(AE_TUtl.ExtractTextValue(el, iEnvHandler));
                      if(i_monitor.iLog4jJar.equals(sParameter))
                      {
                        i_monitor.setLog4jAdded(true);
                      }
                      sParameter = AE_TUtl.InsertIndirections(sParameter,"PROGROOT",iEnvHandler);
                      jar.append(sParameter);
                    }
                }
            }
        }
        if (sServerName == null)
            {throw new Exception("Problem in addclasspath: no name specified.");}
        
        if (jar == null)
        {
            sLogger.warn("no classpath specified for "+sServerName);
        }
        else
        {
        	// The string is both recorded for whenDone and written to the server immediately. The
        	// later log4j insert can then rebuild it with log4j in front.
        	String sJar = jar.toString();
          i_monitor.setClassPath(sJar);
          i_monitor.iClassPaths.put(sServerName,sJar);
          DoSetClassPath(sServerName,sJar);
        }
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private void                  DoSetClassPath(String sServerName,String sJar)
    throws Exception
    {
      String                   sKey = "/Servers/BGMD/Servers/"+sServerName+ "/Parameters";
      // Reads the whole Parameters list, replaces element 1 and writes the list back. A missing
      // key, a non-Vector value or a list shorter than two elements makes this throw, and the
      // exception propagates to the caller.
      Vector                   sVec = (Vector)iCFSProxy.Get(sKey);
  
      sVec.setElementAt(sJar,1);
      iCFSProxy.SetAt(sKey,sVec);
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoAddCommandLineOptions( Element  i_Element )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sServerName = null;
        BG_TTree                 sTree = null;
        
        for (
            Node  nd = i_Element.getFirstChild();
            nd != null;
            nd = nd.getNextSibling()
        )  // inspect children
        {
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element   el = (Element)nd;
                String       nn = el.getNodeName();
                
                if ("arg".equals(nn))
                {
                    String     sNam = el.getAttribute("nam");
                    
                    if ("name".equals(sNam))
                        {sServerName = AE_TUtl.GetElText(el);}
                    else
                    {
                        // The tree is created lazily. Each non-name arg becomes a child keyed by
                        // its "nam", with its resolved text as the value.
                        if (sTree == null)
                            {sTree = new BG_TTree(6);}
                        String     sTx = AE_TUtl.ExtractTextValue(el,iEnvHandler);
                        
                        sTree.Add(sNam,new BG_TTree(sTx));
                    }
                }
            }
        }
        if (sServerName == null)
            {throw new Exception("Problem in addCommandLineOptions: no name specified.");}
        
        // If only the name was given, nothing is written to the configuration server.
        if (sTree != null)
        {
            String                 sKey = "/Resources/Servers/"+sServerName;
            
            // The server's branch is created first, then its Default subtree is stored, then a
            // "this" branch is created beneath it.
            iCFSProxy.BranchAt(sKey);
            iCFSProxy.SetAt(sKey+"/Default",sTree);
            iCFSProxy.BranchAt(sKey+"/this");
        }
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoRemoveCommandLineOptions( Element  i_Element )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sServerName = null;
        
        for (
            Node  nd = i_Element.getFirstChild();
            nd != null;
            nd = nd.getNextSibling()
        )  // inspect children
        {
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element   el = (Element)nd;
                String       nn = el.getNodeName();
                
                if ("arg".equals(nn))
                {
                    String     sNam = el.getAttribute("nam");
                    
                    if ("name".equals(sNam))
                        {sServerName = AE_TUtl.GetElText(el);}
                }
            }
        }
        if (sServerName == null)
            {throw new Exception("Problem in removeCommandLineOptions: no name specified.");}
        
        String                   sKey = "/Resources/Servers/"+sServerName;
        
        // Removes the whole /Resources/Servers/<name> subtree, including Default and "this". A
        // failure such as an absent key is ignored.
        try
            {iCFSProxy.Delete(sKey);}
        catch (Throwable i_Thr)
        {}
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoAddProgram( Hashtable<String,String>  i_Args )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sProgName = i_Args.get("name");
        
        if (sProgName == null)
            {throw new Exception("Problem in addprogram: no name specified.");}
        
        // The trailing slash lets each value name be appended directly to the key.
        String                   sKey = "/Servers/BGMD/Programs/"+sProgName+"/";
        
        AE_TUtl.EnsureParentKeys(iCFSProxy,sKey,3);
        
        String                   sProgramPath_win = i_Args.get("executable-win");
        // The Windows variants exclude each other. Setting one deletes the generic Executable, its
        // own old uppercase spelling and the other two Windows keys. If win and win64 are both
        // given, the win64 block runs later and deletes Executable-win, so only Executable-win64
        // remains.
        if (sProgramPath_win != null)
        {
            iCFSProxy.SetAt(sKey+"Executable-win",sProgramPath_win);
            try
                {iCFSProxy.Delete(sKey+"Executable");}
            catch (Throwable i_Thr)
            {}
            try
                {iCFSProxy.Delete(sKey+"Executable-WIN");}  // remove old uppercase keys
            catch (Throwable i_Thr)
            {}
            try
                {iCFSProxy.Delete(sKey+"Executable-win64");}  // remove either/or
            catch (Throwable i_Thr)
            {}
            try
                {iCFSProxy.Delete(sKey+"Executable-win32");}  // remove either/or
            catch (Throwable i_Thr)
            {}
        }
        
        String             sProgramPath_win64 = i_Args.get("executable-win64");
        if (sProgramPath_win64 != null)
        {
            iCFSProxy.SetAt(sKey+"Executable-win64",sProgramPath_win64);
            try
                {iCFSProxy.Delete(sKey+"Executable");}
            catch (Throwable i_Thr)
            {}
            try
                {iCFSProxy.Delete(sKey+"Executable-WIN64");}  // remove old uppercase keys
            catch (Throwable i_Thr)
            {}
            try
                {iCFSProxy.Delete(sKey+"Executable-win");}  // remove either/or
            catch (Throwable i_Thr)
            {}
            try
                {iCFSProxy.Delete(sKey+"Executable-win32");}  // remove either/or
            catch (Throwable i_Thr)
            {}
        }
        
        String             sProgramPath_win32 = i_Args.get("executable-win32");
        if (sProgramPath_win32 != null)
        {
            iCFSProxy.SetAt(sKey+"Executable-win32",sProgramPath_win32);
            try
                {iCFSProxy.Delete(sKey+"Executable");}
            catch (Throwable i_Thr)
            {}
            try
                {iCFSProxy.Delete(sKey+"Executable-WIN32");}  // remove old uppercase keys
            catch (Throwable i_Thr)
            {}
            try
                {iCFSProxy.Delete(sKey+"Executable-win");}  // remove either/or
            catch (Throwable i_Thr)
            {}
            try
                {iCFSProxy.Delete(sKey+"Executable-win64");}  // remove either/or
            catch (Throwable i_Thr)
            {}
        }
        
        String             sProgramPath_osx = i_Args.get("executable-osx");
        if (sProgramPath_osx != null)
        {
            // Unlike the Windows variants, the osx value deletes only its uppercase spelling. The
            // generic Executable and the Windows keys are left in place.
            iCFSProxy.SetAt(sKey+"Executable-osx",sProgramPath_osx);
            try
                {iCFSProxy.Delete(sKey+"Executable-OSX");}  // remove old uppercase keys
            catch (Throwable i_Thr)
            {}
        }
        // Unlike DoAddServer, there is no leading offset slot here: parameter i goes to slot i,
        // with the same file: URL conversion.
        String[]                 sParameters = AE_TUtl.ExtractParameters(i_Args);
        
        if ((sParameters != null) && (sParameters.length > 0))
        {
            Vector<Object>           sVec = new Vector<Object>(15);
            int                      sCount = 0;
            
            sVec.setSize(sParameters.length);
            synchronized (sVec)
            {
                for (int  i = 0; i < sParameters.length; i++)
                {
                    if (sParameters[i] != null)
                    {
                        Object         sEl;
                        if (sParameters[i].startsWith("file://"))
                            {sEl = BG_TURL.FromString2(sParameters[i]);}
                        else if (sParameters[i].startsWith("file:"))
                        {
                            sEl = BG_TURL.LocalToBG_TURL(sParameters[i]);
                        }
                        else
                            {sEl = sParameters[i];}
                        sVec.setElementAt(sEl,i);
                        sCount++;
                    }
                }
            }
            // As in DoAddServer, an all-null parameter set leaves any stored Parameters unchanged.
            if (sCount > 0)
                {iCFSProxy.SetAt(sKey+"Parameters",sVec);}
        }
        String             sCommandLine = i_Args.get("CommandLine");
        if (sCommandLine != null)
        {
            // The command line goes through Resolve, not ResolveAsPath, before it is stored. The
            // argument name "CommandLine" is matched case-sensitively.
            sCommandLine = iEnvHandler.Resolve(sCommandLine);
            iCFSProxy.SetAt(sKey+"CommandLine",sCommandLine);
        }
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoRemProgram( Hashtable<String,String>  i_Args )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sProgName = i_Args.get("name");
        
        if (sProgName == null)
            {throw new Exception("Problem in remprogram: no name specified.");}
        
        // No trailing slash: the whole program subtree, with all its Executable keys and
        // Parameters, is deleted. Failures are swallowed.
        String                   sKey = "/Servers/BGMD/Programs/"+sProgName;
        
        try
            {iCFSProxy.Delete(sKey);}
        catch (Throwable i_Thr)
        {/*figure out what to do*/}
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoServerConfig( String  i_Cmd, Hashtable<String,String>  i_Args )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sServerName = i_Args.get("name");
        String                   sConfig = i_Args.get("config");
        
        if (sServerName == null)
            {throw new Exception("Problem in "+i_Cmd+": no name specified.");}
        if (sConfig == null)
            {throw new Exception("Problem in "+i_Cmd+": no config specified.");}
        
        String                   sKey = "/Servers/BGMD/Servers/"+sServerName+"/Configurations";
        
        // setserverconfig replaces the whole list with a single entry. For example, "RunAsMaster"
        // leaves only that configuration.
        if (i_Cmd.equals("setserverconfig"))
        {
            BG_TList               sConfs = new BG_TList();
            
            sConfs.addElement(sConfig);
            AE_TUtl.EnsureParentKeys(iCFSProxy,sKey,3);
            iCFSProxy.SetAt(sKey,sConfs);
        }
        else if (i_Cmd.equals("remserverconfig"))
        {
            // remserverconfig removes the first entry that indexOf2 finds and writes back only if
            // one was found. A missing key, a non-list value or a failed write are all ignored.
            try
            {
                BG_TList             sConfs = (BG_TList)iCFSProxy.Get(sKey);
                
                if (sConfs != null)
                {
                    int                    sInx = sConfs.indexOf2(sConfig);
                    
                    if (sInx >= 0)
                    {
                        sConfs.removeElementAt(sInx);
                        iCFSProxy.SetAt(sKey,sConfs);
                    }
                }
            }
            catch (Throwable i_Thr)
            {
            }
        }
        else if (i_Cmd.equals("addserverconfig"))
        {
            Object                 sCfO = null;
            
            try
                {sCfO = iCFSProxy.Get(sKey);}
            catch (Throwable i_Thr)
            {}
            BG_TList               sConfs;
            
            // addserverconfig starts from the stored list, or from an empty list when the key is
            // missing or holds something else. The entry is appended only if absent, so repeating
            // the command never duplicates it.
            if (sCfO != null && sCfO instanceof BG_TList)
                {sConfs = (BG_TList)sCfO;}
            else
                {sConfs = new BG_TList();}
            if (sConfs.indexOf2(sConfig) < 0)   // unique
            {
                try
                {
                    sConfs.addElement(sConfig);
                    iCFSProxy.SetAt(sKey,sConfs);
                }
                catch (Throwable i_Thr) {}
            }
        }
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoServerPriority( Hashtable<String,String>  i_Args )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sServerName = i_Args.get("name");
        String                   sPrio = i_Args.get("prio");
        
        if (sServerName == null)
            {throw new Exception("Problem in serverpriority: no name specified.");}
        if (sPrio == null)
            {throw new Exception("Problem in serverpriority: no prio specified.");}
        
        String                   sKey = "/Servers/BGMD/Servers/"+sServerName+"/";
        
        AE_TUtl.EnsureParentKeys(iCFSProxy,sKey,3);
        // A non-numeric prio throws. Otherwise it is clamped to 0..100: "-5" becomes 0 and "150"
        // becomes 100.
        int                      sWork = Integer.parseInt(sPrio);
        if (sWork < 0)
            {sWork = 0;}
        else if (sWork > 100)
            {sWork = 100;}
        BG_TUInt32           sPriority = new BG_TUInt32(sWork);
        
        iCFSProxy.SetAt(sKey+"Priority",sPriority);
        return sReturn;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------about
    private int                  DoServerEnvironment( Element  i_Element )
    throws Exception
    {
        int                      sReturn = 0;
        String                   sServerName = null;
        Vector<String>           sEnv = null;
        
        for (
            Node  nd = i_Element.getFirstChild();
            nd != null;
            nd = nd.getNextSibling()
        )  // inspect children
        {
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element   el = (Element)nd;
                String       nn = el.getNodeName();
                
                if ("arg".equals(nn))
                {
                    String     sNam = el.getAttribute("nam");
                    
                    if ("name".equals(sNam))
                        {sServerName = AE_TUtl.GetElText(el);}
                    else if ("env".equals(sNam))
                    {
                        String     sTx;
                        
                        // Entries are kept in the order the env args appear.
                        if (sEnv == null)
                            {sEnv = new Vector<String>(5);}
                        sTx = AE_TUtl.FlipFlop(AE_TUtl.ExtractTextValue(el,iEnvHandler));
                        // PROGROOT indirections are applied before DATAROOT ones, on the value
                        // already passed through FlipFlop.
                        sTx = AE_TUtl.InsertIndirections(sTx,"PROGROOT",iEnvHandler);
                        sTx = AE_TUtl.InsertIndirections(sTx,"DATAROOT",iEnvHandler);
                        sEnv.add(sTx);
                    }
                }
            }
        }
        if (sServerName == null)
            {throw new Exception("Problem in addclasspath: no name specified.");}
        
        if (sEnv == null)
        {
            sLogger.warn("no environment specified for "+sServerName);
        }
        else
        {
            String                   sKey;
            
            sKey = "/Servers/BGMD/Servers/"+sServerName+"/Environment";
            // Replaces the whole Environment value with the new list. When no env arg was given,
            // only a warning is logged and any stored environment stays.
            iCFSProxy.SetAt(sKey,sEnv);
        }
        
        return sReturn;
    }
}//==================================================================================================================================class  AE_TBgmwTool
