/*
 * Makes a plugin jar on a network share reachable, builds a PluginClassLoader over it, and creates
 * plugin objects from it by class name. The constructor mounts the share (an smbfs mount under
 * /Volumes on macOS, or `net use` on a UNC path otherwise), then opens the jar and reads its
 * manifest to test it. It then builds the class loader and passes the client identification to the
 * BGM_TClient class resolved through that loader. The getters depend on iClassLoader, which only
 * the constructor sets. BGFree releases the client, the loader and the jar in that order.
 */
package com.ralletor.bg.core.dpc.bstask.gen;

import com.ralletor.bg.core.dpc.bstask.api.DFE_IDfeInfoPanel;
import com.ralletor.bg.core.dpc.bstask.api.DFE_IPressInfoPanel;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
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
    * Interface names handed to the PluginClassLoader together with the parent loader.
    */
   private static final String[] sDfeInterfaces =
   {
     "com.ralletor.bg.core.dpc.bstask.api.DFE_IDfeInfoPanel",
     "com.ralletor.bg.core.dpc.bstask.api.DFE_IPressInfoPanel",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent2",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IUpdateEvent",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IPrintProgressEvent",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IEventListener",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressEvent",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressStatusEvent",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressSubstrateEvent",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressEventListener",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IConnectionListener",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory2",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler", 
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler2",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy",
     "com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider"
   };

   /**
    * Plugin class names that getInstanceOfClass creates reflectively from the jar.
    */
   private static final String sDfeInfoPanelClassName = "com.ralletor.bg.core.dpc.bstask.dfe.DFE_TDfeInfoPanel";
   private static final String sPressInfoPanelClassName = "com.ralletor.bg.core.dpc.bstask.dfe.DFE_TPressInfoPanel";
   private static final String sDfeHandlerFactoryClassName = "com.ralletor.bg.core.dpc.dfe_api.DFE_TDfe";

   protected URL              iPluginJarUrl     = null;
   protected PluginClassLoader iClassLoader      = null;
   /**
    * Holds a Class object, not an instance, and that Class object itself is passed as the receiver
    * to Method.invoke.
    */
   private Class<?>            iBGMClient        = null;
   /**
    * Kept open after the constructor's jar test so BGFree can close the underlying JarFile.
    */
   private JarURLConnection         iBSPluginJarConnection  = null;

   public DFE_TPluginLoader(URL aPluginJarUrl) throws DFE_ECouldNotLoadPlugin
   {
      this(aPluginJarUrl, ManagementFactory.getRuntimeMXBean().getName());
   }

   public DFE_TPluginLoader(URL aPluginJarUrl, String aClientIdentification) throws DFE_ECouldNotLoadPlugin
   {
		try
		{
			String host = aPluginJarUrl.getHost();
      // Takes the parent directory of the URL path and drops its leading separator; for example,
      // file "/plugins/bsplugin.jar" gives parent "/plugins", which becomes "plugins". A path with
      // no parent directory throws here and is wrapped in DFE_ECouldNotLoadPlugin.
      String shareFolder = new java.io.File(aPluginJarUrl.getFile()).getParentFile().toString().substring(1);

      if (BG_TUtils.RunningOnMac())
      {	
      	// For host "srv" and folder "plugins" this yields "/Volumes/srv_plugins".
      	final String mountpoint = "/Volumes/" + host + "_" + shareFolder;
         String command = "mount -v ";
         sLogger.debug("Executing command line: " + command);
         // `mount -v` lists the current mounts, and the plain substring test below treats any
         // listing that contains the mount point as already mounted.
         String result = (String) executeCommand(command).get("stdout");

         if (result.contains(mountpoint))
         {
            sLogger.debug("'" + mountpoint + "' is already mounted");
         }
         else
         {
            command = "mkdir -p " + mountpoint;
            sLogger.debug("Executing command line: " + command);
            // `mkdir -p` does not fail when the directory already exists, so its stderr is only
            // logged.
            String err = (String) executeCommand(new String[] {"mkdir", "-p", mountpoint}).get("stderr");
            if (err.length() > 0)
            {
               sLogger.debug("Result: " + err);
            }

            final String smbSource = "//" + host + ";admin:PASSWORD@" + host + "/" + shareFolder;
            command = "mount -t smbfs " + smbSource + " " + mountpoint;
            sLogger.debug("Executing command line: " + command);
            err = (String) executeCommand(new String[] {"mount", "-t", "smbfs", smbSource, mountpoint}).get("stderr");
            // Errors ending in "Resource busy" or "File exists" are ignored. Any other mount error
            // removes the directory created above and aborts the constructor.
            if (err.length() > 0 && !err.trim().endsWith("Resource busy") && !err.trim().endsWith("File exists"))
            {
               sLogger.debug("Result: " + err);
               command = "rmdir " + mountpoint;
               sLogger.debug("Executing command line: " + command);
               String err2 = (String) executeCommand(new String[] {"rmdir", mountpoint}).get("stderr");
               sLogger.debug("err2=" + err2);
               throw new Exception(err);
            }
         }
         // The jar URL is rebuilt as the fixed name bsplugin.jar inside the mount point, whatever
         // file name the caller's URL used.
         iPluginJarUrl = new URL("file://" + mountpoint + "/bsplugin.jar");
      }
      else
      {
    	 iPluginJarUrl = aPluginJarUrl;
         // Builds the UNC form \\host\folder, whose existence serves as the test for whether the
         // share is already connected.
         java.io.File connectedShare = new java.io.File("\\\\" + host + "\\" + shareFolder);
         sLogger.debug("Check if share  '" + connectedShare + "' is already mounted...");
         if (!connectedShare.exists())
         {
            sLogger.debug("Not mounted yet, mount it...");

            String commandLine = "net use " + connectedShare + " /user:" + host + "\\admin PASSWORD";
            sLogger.debug("Executing commandline: " + commandLine);
   	         Map<String, String> iResult = executeCommand(new String[] {"net", "use", connectedShare.toString(), "/user:" + host + "\\admin", "PASSWORD"});
   	
   	         // Any output on stderr counts as failure. readProcessOutput always fills both keys,
   	         // so these lookups are never null.
   	         if(iResult.get("stderr").length() > 0) {
   	        	 throw new Exception("Failed to execute command " +commandLine + ": " + iResult.get("stderr"));
   	         } else if(iResult.get("stdout").length() > 0) {
   	        	 sLogger.debug("Executed command " +  commandLine + " : " + iResult.get("stdout")); 
   	         }
         }
         else
         {
            sLogger.debug(connectedShare.toString() + " is already mounted.");
         }
      }

      sLogger.debug("Testing plugin jar '" + iPluginJarUrl.toString() + "'...");
      // Builds a "jar:" URL ending in "!/". Reading the main attributes forces the jar to open, so
      // an unreachable or unreadable jar fails inside this try.
      iBSPluginJarConnection = (JarURLConnection)(new URL("jar", "", iPluginJarUrl + "!/")).openConnection();
      iBSPluginJarConnection.getMainAttributes();
      }
      catch (Exception e)
      {
         throw new DFE_ECouldNotLoadPlugin(iPluginJarUrl, e);
      }

      sLogger.debug("Initializing plugin class loader...");
      iClassLoader = new PluginClassLoader(new URL[]{iPluginJarUrl}, this.getClass().getClassLoader(), sDfeInterfaces);

      try
      {
         // Only ClassNotFoundException aborts construction; initClientIdentification logs every
         // other failure.
         initClientIdentification(aClientIdentification);
      }
      catch (ClassNotFoundException e)
      {
         throw new DFE_ECouldNotLoadPlugin(iPluginJarUrl, e);
      }

      // Boolean.getBoolean is true only when the system property DFE.EnableRPCLogging equals
      // "true", ignoring case.
      if (Boolean.getBoolean("DFE.EnableRPCLogging"))
      {
         setRPCLogging(true);
      }
   }

   /**
    * Each release step has its own try, so a failure in one still lets the later steps run. Fields
    * are nulled so a second call skips them. After this, the getters fail with
    * DFE_ECouldNotLoadPluginClass because iClassLoader is null.
    */
   public void BGFree()
   {
      try
      {
         if (iBGMClient != null)
         {
            iBGMClient.getMethod("FreeResources").invoke(iBGMClient);
            iBGMClient = null;
         }
      }
      catch(Throwable t)
      {
         sLogger.warn(t);
      }

      try
      {
         if (iClassLoader != null)
         {
            // ClassLoaderUtil.releaseLoader closes the jar files that the URL-based loader holds
            // open.
            ClassLoaderUtil.releaseLoader(iClassLoader);
            iClassLoader = null;
         }
      }
      catch(Throwable t)
      {
         sLogger.warn(t);
      }

      try
      {
         if (iBSPluginJarConnection != null)
         {
            // Closes the JarFile cached by the connection that the constructor opened.
            JarFile jar = iBSPluginJarConnection.getJarFile();

            if (jar != null) 
            {
               jar.close();
            }
            iBSPluginJarConnection = null;
         }
      }
      catch(Throwable t)
      {
         sLogger.warn(t);
      }

      System.gc();
   }

   public DFE_IHandlerFactory getDFEHandlerFactory() throws DFE_ECouldNotLoadPluginClass
   {
      return (DFE_IHandlerFactory) getInstanceOfClass(sDfeHandlerFactoryClassName);
   }

   public DFE_IDfeInfoPanel getDfeInfoPanel() throws DFE_ECouldNotLoadPluginClass
   {
      return (DFE_IDfeInfoPanel) getInstanceOfClass(sDfeInfoPanelClassName);
   }

   public DFE_IPressInfoPanel getPressInfoPanel() throws DFE_ECouldNotLoadPluginClass
   {
      return (DFE_IPressInfoPanel) getInstanceOfClass(sPressInfoPanelClassName);
   }

   private void initClientIdentification(String aClientIdentification) throws ClassNotFoundException
   {
      try
      {
         // Resolves BGM_TClient by name through the plugin loader instead of using the statically
         // imported class.
         iBGMClient = iClassLoader.loadClass(BGM_TClient.class.getName());
         Method setClientIdnetification = iBGMClient.getMethod("SetClientIdentification", new Class[] {String.class});
         setClientIdnetification.invoke(iBGMClient, new Object[] {aClientIdentification});
      }
      catch (ClassNotFoundException e)
      {
         throw e;
      }
      catch(Throwable t)
      {
         sLogger.debug("Failed to initialize ClientIdentication" , t);
      }
   }

   private void setRPCLogging(boolean aEnabled)
   {
      try
      {
         if (iBGMClient != null)
         {
            Method setRPCLogging = iBGMClient.getMethod("SetRPCLogging", new Class[] {Boolean.TYPE});
            setRPCLogging.invoke(iBGMClient, new Object[] {aEnabled});
         }
      }
      catch(Throwable t)
      {
         sLogger.debug("Failed to set RPCLogging" , t);
      }
   }

   /**
    * newInstance requires an accessible no-argument constructor. Any exception, including a null
    * iClassLoader, is wrapped with the class name.
    */
   private Object getInstanceOfClass(String aClassName) throws DFE_ECouldNotLoadPluginClass
   {
      Object result = null;

      try
      {
         result = iClassLoader.loadClass(aClassName).newInstance();
      }
      catch (Exception e)
      {
         throw new DFE_ECouldNotLoadPluginClass(aClassName, e);
      }

      return result;
   }

   /**
    * Runtime.exec(String) splits the command on whitespace.
    */
   private static Hashtable<String, String> executeCommand(String aCommandLine) throws Exception
   {
      return readProcessOutput(Runtime.getRuntime().exec(aCommandLine));
   }

   /**
    * The array form passes each element as one argument, so values containing spaces are not
    * split.
    */
   private static Hashtable<String, String> executeCommand(String[] aCommand) throws Exception
   {
      return readProcessOutput(Runtime.getRuntime().exec(aCommand));
   }

   /**
    * Waits for the process to exit, then reads all of stderr followed by all of stdout. Each line
    * is appended with "\n". The map always holds both the "stdout" and "stderr" keys, with an
    * empty string when a stream produced nothing.
    */
   private static Hashtable<String, String> readProcessOutput(Process process) throws Exception
   {
      StringBuffer grep_err = new StringBuffer();
      StringBuffer grep_res = new StringBuffer();

      process.waitFor();

      String line = "";
      BufferedReader bufferedReader;
      bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

      try
      {
         while ((line = bufferedReader.readLine()) != null)
         {
            grep_err.append(line + "\n");
         }
      }
      finally
      {
         bufferedReader.close();
      }

      bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      
      try
      {
         while ((line = bufferedReader.readLine()) != null)
         {
            grep_res.append(line + "\n");
         }
      }
      finally
      {
         bufferedReader.close();
      }

      Hashtable<String, String> iResult = new Hashtable<String, String>();
      iResult.put("stdout", grep_res.toString());
      iResult.put("stderr", grep_err.toString());
      return iResult;
   }

}
