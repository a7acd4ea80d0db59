/*
 * Makes a plugin jar on a network share reachable, checks that it opens, and builds a class loader
 * over it from which the DFE handler factory and the two info panels are instantiated. The
 * constructor mounts the share (an SMB mount under the user's home on Mac, net use on any other
 * system), opens the jar through a jar: connection, creates the loader, and then configures the
 * BGM_TClient class that the loader resolves. The getters may be called any number of times after
 * construction. BGFree must come last: it frees the client, the loader and the jar handle and
 * nulls them, after which the getters throw DFE_ECouldNotLoadPluginClass.
 */
package com.ralletor.bg.core.dpc.bstask.gen;

import com.ralletor.bg.core.dpc.bstask.api.DFE_IDfeInfoPanel;
import com.ralletor.bg.core.dpc.bstask.api.DFE_IPressInfoPanel;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.dorviza.utl.pluginclassloader.PluginClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

import sun.misc.ClassLoaderUtil;

public class DFE_TPluginLoader implements BG_IFreeable
{
   private static final Logger sLogger = Logger.getLogger(DFE_TPluginLoader.class);

   /**
    * Interface names handed to the PluginClassLoader together with the jar; the host and the
    * plugin both refer to these types.
    */
   private static final String[] sDfeInterfaces =
   {
         "com.ralletor.bg.core.dpc.bstask.api.DFE_IDfeInfoPanel",
         "com.ralletor.bg.core.dpc.bstask.api.DFE_IPressInfoPanel",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent2",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent3",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IUpdateEvent",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IPrintProgressEvent",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IPrintProgressEvent2",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IEventListener",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IEventListener2",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressEvent",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressStatusEvent",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressSubstrateEvent",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressEventListener",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IConnectionListener",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory2",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory3",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler2",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler3",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler4",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler5",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy2",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IFinishingMark",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRTemplate",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRGrid",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider3",
         "com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider4",
   };

   /**
    * Implementation classes instantiated by name from the plugin jar, so the host does not link
    * against them.
    */
   private final static String sDfeInfoPanelClassName = "com.ralletor.bg.core.dpc.bstask.dfe.DFE_TDfeInfoPanel";
   private final static String sPressInfoPanelClassName = "com.ralletor.bg.core.dpc.bstask.dfe.DFE_TPressInfoPanel";

   private final static String sDfeHandlerFactoryClassName = "com.ralletor.bg.core.dpc.dfe_api.DFE_TDfe";

   /** The url to the plugin jar */
   protected URL iPluginJarUrl = null;

   /** The pluginclassloader used to access dynamic loaded classes */
   protected PluginClassLoader iClassLoader = null;

   /** The BGMClient */
   private Class<?> iBGMClient = null;

   /** A connection to a jar file */
   private JarURLConnection iBSPluginJarConnection = null;


   public DFE_TPluginLoader(URL thePluginJarUrl)
      throws DFE_ECouldNotLoadPlugin
   {
      // Uses the JVM runtime name as the client identification; on common JVMs this has the form
      // pid@hostname.
      this(thePluginJarUrl, ManagementFactory.getRuntimeMXBean().getName());
   }

   public DFE_TPluginLoader(URL thePluginJarUrl, String theClientIdentification)
      throws DFE_ECouldNotLoadPlugin
   {
      try
      {
         // Mount if not already done
         String iShareHost = thePluginJarUrl.getHost();
         // Drops the leading separator from the jar's parent folder, e.g. file
         // "/share/dir/plugin.jar" gives "share/dir".
         String iShareFolder = new File(thePluginJarUrl.getFile()).getParentFile().toString().substring(1);
         // The DFE's account: the settings DFE.UserName and DFE.Password, "admin" by default. The
         // password is not logged.
         String lUserName = System.getProperty("DFE.UserName", "admin");
         String lPassword = System.getProperty("DFE.Password", "admin");

         // On Mac the share is mounted on a local folder and the plugin is loaded from there
         if (BG_TUtils.RunningOnMac())
         {
            String lLocalMountPoint = null;
            try
            {
               // A non-null local name means the share is already mounted somewhere and that path
               // can be used directly.
               lLocalMountPoint = new BG_TURL(thePluginJarUrl.toString()).LocalName();
            }
            catch (Exception e)
            {
               sLogger.debug("Checking existance of " + thePluginJarUrl.toString() + " failed", e);
            }
            if (lLocalMountPoint != null)
               sLogger.debug(lLocalMountPoint + " is already mounted");

            if (lLocalMountPoint == null)
            {
               // Create local mountpoint
               String lLocalFolder = System.getProperty("user.home") + "/mnt/" + iShareHost + "_" + iShareFolder;
               String lInits1CmdLine = "mkdir -p " + lLocalFolder;
               sLogger.debug("Executing command line: " + lInits1CmdLine);
               Map<String, String> lExecResult = DFE_TPluginLoader.executeCommand(new String[]{"mkdir", "-p", lLocalFolder});
               String err = lExecResult.get("stderr");
               if (err.length() > 0)
                  sLogger.debug("Result: " + err);


               // Source has the form //host;user:password@host/folder; the password goes only into
               // the argument array, and the logged command line above shows asterisks instead.
               String lMountSource = "//" + iShareHost + ";" + lUserName + ":" + lPassword + "@" + iShareHost + "/" + iShareFolder;
               String lMountCommand = "mount -t smbfs //" + iShareHost + ";" + lUserName + ":********@" + iShareHost + "/" + iShareFolder + " " + lLocalFolder;
               sLogger.debug("Executing command line: " + lMountCommand);
               lExecResult = DFE_TPluginLoader.executeCommand(new String[]{"mount", "-t", "smbfs", lMountSource, lLocalFolder});
               err = lExecResult.get("stderr");
               // Output ending in "Resource busy" or "File exists" is treated as already mounted;
               // any other text on stderr removes the empty mount folder again and aborts
               // construction.
               if (err.length() > 0 && !err.trim().endsWith("Resource busy") && !err.trim().endsWith("File exists"))
               {
                  sLogger.debug("Result: " + err);

                  lInits1CmdLine = "rmdir " + lLocalFolder;
                  sLogger.debug("Executing command line: " + lInits1CmdLine);
                  lExecResult = DFE_TPluginLoader.executeCommand(new String[]{"rmdir", lLocalFolder});
                  String err2 = lExecResult.get("stderr");
                  sLogger.debug("err2=" + err2);

                  throw new Exception(err);
               }


               try
               {
                  // Resolved again after mounting; if it is still null, iPluginJarUrl stays null,
                  // the jar test below fails and the constructor throws.
                  lLocalMountPoint = new BG_TURL(thePluginJarUrl.toString()).LocalName();
               }
               catch (Exception e)
               {
                  sLogger.debug("Checking existance of " + thePluginJarUrl.toString() + " failed", e);
               }
            }



            if (lLocalMountPoint != null)
            {
               // Turns the local path into a file: URL, so the loader reads the jar from the
               // mounted folder instead of the original network URL.
               String lLocalUrl = new File(lLocalMountPoint).toURI().toURL().toString();
               iPluginJarUrl = new URL(lLocalUrl);
            }
         }
         // Windows handling
         else
         {
            // Store plugin URL
            iPluginJarUrl = thePluginJarUrl;

            // First test if the share is already mounted
            File lNetworkShare = new File("\\\\" + iShareHost + "\\" + iShareFolder);
            sLogger.debug("Check if share  '" + lNetworkShare + "' is already mounted...");
            if (!lNetworkShare.exists())
            {
               sLogger.debug("Not mounted yet, mount it...");
               String lNetUseCmdLine = "net use " + lNetworkShare + " /user:" + iShareHost + "\\" + lUserName + " ********";
               sLogger.debug("Executing commandline: " + lNetUseCmdLine);

               Map<String, String> lExecResult = DFE_TPluginLoader.executeCommand(new String[]{"net", "use", lNetworkShare.toString(), "/user:" + iShareHost + "\\" + lUserName, lPassword});
               String err = lExecResult.get("stderr");
               // Any text at all on stderr counts as failure, since executeCommand does not return
               // the exit code.
               if (err.length() > 0)
                  throw new Exception("Failed to execute command " + lNetUseCmdLine + ": " + err);

               String out = lExecResult.get("stdout");
               if (out.length() > 0)
                  sLogger.debug("Executed command " + lNetUseCmdLine + " : " + out);

            }
            else
            {
               sLogger.debug(lNetworkShare.toString() + " is already mounted.");
            }
         }

         sLogger.debug("Testing plugin jar '" + iPluginJarUrl.toString() + "'...");
         // Builds "jar:" + URL + "!/"; reading the main attributes forces the jar to be opened, so
         // a missing or unreadable jar fails here rather than at class loading.
         iBSPluginJarConnection = (JarURLConnection) new URL("jar", "", iPluginJarUrl + "!/").openConnection();
         iBSPluginJarConnection.getMainAttributes();

      }
      catch (Exception e)
      {

         // The URL in the exception can be null when the Mac path fails before iPluginJarUrl is
         // set.
         throw new DFE_ECouldNotLoadPlugin(iPluginJarUrl, e);
      }

      sLogger.debug("Initializing plugin class loader...");
      // The parent loader is the one that loaded this class, and the interface list goes with the
      // jar URL to the plugin loader.
      iClassLoader = new PluginClassLoader(new URL[]{iPluginJarUrl}, getClass().getClassLoader(), sDfeInterfaces);
      try
      {
         // Only a missing client class aborts construction; every other failure while setting the
         // identification is only logged.
         initClientIdentification(theClientIdentification);
      }
      catch(ClassNotFoundException cnfE)
      {
         throw new DFE_ECouldNotLoadPlugin(iPluginJarUrl, cnfE);
      }

      // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
      if(Boolean.getBoolean("DFE.EnableRPCLogging"))
      {
         setRPCLogging(true);
      }
   }


   /**
    * Each call creates a new instance; if the loaded class does not implement the interface, the
    * cast throws ClassCastException, which is not wrapped.
    */
   public DFE_IHandlerFactory getDFEHandlerFactory() throws DFE_ECouldNotLoadPluginClass
   {
      DFE_IHandlerFactory lResult = (DFE_IHandlerFactory)getInstanceOfClass(sDfeHandlerFactoryClassName);
      return lResult;
   }

   public DFE_IDfeInfoPanel getDfeInfoPanel() throws DFE_ECouldNotLoadPluginClass
   {
      DFE_IDfeInfoPanel lResult = (DFE_IDfeInfoPanel)getInstanceOfClass(sDfeInfoPanelClassName);
      return lResult;
   }


   public DFE_IPressInfoPanel getPressInfoPanel() throws DFE_ECouldNotLoadPluginClass
   {
      DFE_IPressInfoPanel lResult = (DFE_IPressInfoPanel)getInstanceOfClass(sPressInfoPanelClassName);
      return lResult;
   }


   /**
    * Each step has its own try, so a failure in one step is logged as a warning and the later
    * steps still run. The client is freed first, before the loader that produced its class is
    * released.
    */
   @Override
   public void BGFree()
   {
      // Free BGMClient
      try
      {
         if(iBGMClient != null)
         {
            Method lFreeResourcesMethod = iBGMClient.getMethod("FreeResources");
            // The Class object is passed as the target; Method.invoke ignores the target when the
            // method is static.
            lFreeResourcesMethod.invoke(iBGMClient);
            iBGMClient = null;
         }
      }
      catch (Throwable e)
      {
         sLogger.warn(e);
      }

      // Free the classloader
      try
      {
         if(iClassLoader!=null)
         {
            // Closes the jar files held by the loader so the plugin file on the share is no longer
            // kept open.
            ClassLoaderUtil.releaseLoader(iClassLoader);
            iClassLoader = null;
         }
      }
      catch (Throwable e)
      {
         sLogger.warn(e);
      }

      // close the connection to the plugin jar to release the file exclusive open
      try
      {
         if(iBSPluginJarConnection != null)
         {
            JarFile lTmp = iBSPluginJarConnection.getJarFile();
            if(lTmp!=null)
               lTmp.close();
            iBSPluginJarConnection = null;
         }
      }
      catch (Throwable e)
      {
         sLogger.warn(e);
      }
      // Requests a collection so that the released loader and the classes it loaded can be
      // reclaimed.
      System.gc();
   }


   //-----------------------------------------------------------------------------
   // PRIVATE
   //-----------------------------------------------------------------------------
   private void initClientIdentification(String theClientIdentification) throws ClassNotFoundException
   {
      // Initialize BGMClient ClientIdentification
      try
      {
         // Loaded by name through the plugin loader, so the setting reaches the class as that
         // loader resolves it, which is also the class BGFree later frees.
         iBGMClient = iClassLoader.loadClass(BGM_TClient.class.getName());
         Method lSetClientIdentificationMethod = iBGMClient.getMethod("SetClientIdentification", String.class);
         lSetClientIdentificationMethod.invoke(iBGMClient, theClientIdentification);
      }
      catch (ClassNotFoundException e)
      {
         // Rethrown so the constructor can turn a missing client class into
         // DFE_ECouldNotLoadPlugin.
         throw e;
      }
      catch (Throwable e)
      {
         sLogger.debug("Failed to initialize ClientIdentication", e);
      }
   }

   private void setRPCLogging(boolean theVerbose)
   {
      try
      {
         // Does nothing when the client class could not be loaded.
         if(iBGMClient != null)
         {
            Method lSetRPCLoggingMethod = iBGMClient.getMethod("SetRPCLogging", new Class[]{boolean.class});
            lSetRPCLoggingMethod.invoke(iBGMClient, theVerbose);
         }
      }
      catch (Throwable e)
      {
         sLogger.debug("Failed to set RPCLogging", e);
      }
   }

   /**
    *  Loads a new Object of the given classname
    */
   private Object getInstanceOfClass(String theClassName) throws DFE_ECouldNotLoadPluginClass
   {
      try
      {
         // Needs an accessible no-argument constructor; any Exception, including a null loader
         // after BGFree, is wrapped with the class name.
         return iClassLoader.loadClass(theClassName).newInstance();
      }
      catch (Exception e)
      {
         throw new DFE_ECouldNotLoadPluginClass(theClassName, e);
      }
   }

   private static Hashtable<String, String> executeCommand(String theCommand) throws Exception
   {
      return executeCommand(theCommand.trim().split("\\s+"));
   }

   /**
    * Runs the command without a shell, waits for it to end, and only then reads stderr and then
    * stdout in full. Each line is appended with "\n", and a stream with no output yields an empty
    * string, so callers test length() > 0 to see whether anything was written.
    */
   private static Hashtable<String, String> executeCommand(String[] theCommand) throws Exception
   {
      // Execute a process
      Process lProc = Runtime.getRuntime().exec(theCommand);

      // Buffers for stdout and stderr
      StringBuffer lErrBuffer = new StringBuffer();
      StringBuffer lOutBuffer = new StringBuffer();

      // Wait till the process ended
      lProc.waitFor();

      // Get error
      BufferedReader lErrReader = new BufferedReader(new InputStreamReader(lProc.getErrorStream()));
      try
      {
         String lErrLine = "";
         while ((lErrLine = lErrReader.readLine()) != null)
            lErrBuffer.append(lErrLine + "\n");
      }
      finally
      {
         lErrReader.close();
      }

      // Get standard out
      BufferedReader lStdOutReader = new BufferedReader(new InputStreamReader(lProc.getInputStream()));
      try
      {
         String lOutLine = "";
         while ((lOutLine = lStdOutReader.readLine()) != null)
            lOutBuffer.append(lOutLine + "\n");
      }
      finally
      {
         lStdOutReader.close();
      }

      // Store output in the hashtable
      Hashtable<String,String> lResult = new Hashtable<String,String>();
      // The exit code is not kept; callers judge success only by these two texts.
      lResult.put("stdout", lOutBuffer.toString());
      lResult.put("stderr", lErrBuffer.toString());

      return lResult;
   }
}
