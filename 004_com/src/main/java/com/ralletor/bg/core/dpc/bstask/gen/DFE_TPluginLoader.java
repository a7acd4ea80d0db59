/*
 * Makes a plugin jar on a network share reachable as a local or UNC file, opens it through a
 * dedicated PluginClassLoader, and hands out new instances of the handler factory and the two info
 * panels from that loader. The constructor first mounts the share (smbfs under the user's home on
 * Mac, net use elsewhere, both run through executeCommand and collectOutput), then checks the jar
 * by reading its manifest, builds the class loader, and reflectively sets up the client class as
 * that loader resolves it. The loader, the client class and the jar connection are shared by the
 * getters and by BGFree, which releases them in that order; after BGFree the getters fail with
 * DFE_ECouldNotLoadPluginClass because the loader is null.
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
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Loads the DFE jar file into the BG process. The DFE can be accessed using
 * <code>getDFEHandlerFactory</code><br>
 * To display information about the DFE, different panels need to be used:
 * - DFE_IDfeInfoPanel is for displaying DFE information,
 * - DFE_IPressInfoPanel is for displaying DFE press information.
 */

public class DFE_TPluginLoader implements
    BG_IFreeable
{

   private static final Logger sLogger = Logger.getLogger(DFE_TPluginLoader.class);

   /**
    * Interface names handed to the plugin class loader together with the parent loader; the list
    * is fixed and used only when that loader is built.
    */
   private static final String sDfeInterfaces[] = new String[]{ "com.ralletor.bg.core.dpc.bstask.api.DFE_IDfeInfoPanel",
      "com.ralletor.bg.core.dpc.bstask.api.DFE_IPressInfoPanel", "com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent2", "com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent3",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IUpdateEvent", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPrintProgressEvent",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IPrintProgressEvent2", "com.ralletor.bg.core.dpc.dfe_api.DFE_IEventListener",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IEventListener2", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressEvent",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressStatusEvent", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressSubstrateEvent",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressEventListener", "com.ralletor.bg.core.dpc.dfe_api.DFE_IConnectionListener",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory", "com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory2",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory3", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler2", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler3",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler4", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler5",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler7", "com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy", "com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy2",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IFinishingMark",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRTemplate",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRGrid",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider3",
      "com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider4" };
   /**
    * Implementation classes are named as strings so they are resolved only through the plugin
    * loader and not linked against this class.
    */
   private static final String sDfeInfoPanelClassName = "com.ralletor.bg.core.dpc.bstask.dfe.DFE_TDfeInfoPanel";
   private static final String sPressInfoPanelClassName = "com.ralletor.bg.core.dpc.bstask.dfe.DFE_TPressInfoPanel";
   private static final String sDfeHandlerFactoryClassName = "com.ralletor.bg.core.dpc.dfe_api.DFE_TDfe";

   /**
    * Holds the URL the class loader actually opens: a file URL under the local mount point on Mac,
    * otherwise the URL passed in unchanged.
    */
   protected URL iPluginJarUrl = null;
   protected PluginClassLoader iClassLoader = null;
   /**
    * A Class object, not an instance; the reflective calls on it pass the Class itself as target.
    */
   private Class<?> iBGMClient = null;
   /**
    * Kept open after the jar check so BGFree can close the underlying JarFile.
    */
   private JarURLConnection iBSPluginJarConnection = null;


   /**
    * Constructor using the runtime name of the JVM as client identification
    * 
    * @param iPluginJarUrl
    *           url of the DFE jar file
    * @throws DFE_ECouldNotLoadPlugin
    */
   public DFE_TPluginLoader(URL iPluginJarUrl) throws DFE_ECouldNotLoadPlugin
   {
      this(iPluginJarUrl, ManagementFactory.getRuntimeMXBean().getName());
   }


   /**
    * Constructor
    * 
    * @param iPluginJarUrl
    *           url of the DFE jar file
    * @param iClientIdentification
    *           a client identification string that is passed to the plugin's
    *           client
    * @throws DFE_ECouldNotLoadPlugin
    */
   public DFE_TPluginLoader(URL iPluginJarUrl, String iClientIdentification) throws DFE_ECouldNotLoadPlugin
   {
      // Mounting and the jar check share one try, so a failed command, a bad path or an unreadable
      // jar all become DFE_ECouldNotLoadPlugin wrapping the cause.
      try
      {
         // check plugin url
         String machine = iPluginJarUrl.getHost();
         // The share is the jar's parent directory with its leading separator dropped, e.g. URL
         // path "/dfe/plugin.jar" gives "dfe".
         String share = new File(iPluginJarUrl.getFile()).getParentFile().toString().substring(1);

         // mount remote directory
         if (BG_TUtils.RunningOnMac())
         {
            // check if already mounted
            String LocalName = null;
            // A failed lookup is only logged; a null local name is what triggers the mount below.
            try
            {
               LocalName = new BG_TURL(iPluginJarUrl.toString()).LocalName();
            }
            catch (Exception e)
            {
               sLogger.debug("Checking existance of " + iPluginJarUrl.toString() + " failed", e);
            }

            if (LocalName != null)
            {
               sLogger.debug(LocalName + " is already mounted");
            }

            if (LocalName == null)
            {
               // Each machine and share pair gets its own mount point. For example, machine "srv"
               // and share "dfe" give "<user home>/mnt/srv_dfe".
               String MntDir = System.getProperty("user.home") + "/mnt/" + machine + "_" + share;

               String cmdline = "mkdir -p " + MntDir;
               sLogger.debug("Executing command line: " + cmdline);
               // collectOutput always stores both keys, so the stderr value is at least an empty
               // string and length() is safe.
               String err = (String) DFE_TPluginLoader.executeCommand(new String[]{ "mkdir", "-p", MntDir }).get("stderr");
               if (err.length() > 0) sLogger.debug("Result: " + err);

               String mountSource = "//" + machine + ";admin:PASSWORD@" + machine + "/" + share;
               cmdline = "mount -t smbfs " + mountSource + " " + MntDir;
               sLogger.debug("Executing command line: " + cmdline);
               err = (String) DFE_TPluginLoader.executeCommand(new String[]{ "mount", "-t", "smbfs", mountSource, MntDir })
                  .get("stderr");
               // Errors ending in "Resource busy" or "File exists" are tolerated; any other error
               // removes the just-created mount directory and aborts the constructor.
               if (err.length() > 0 && err.trim().endsWith("Resource busy") == false && err.trim().endsWith("File exists") == false)
               {
                  sLogger.debug("Result: " + err);
                  cmdline = "rmdir " + MntDir;
                  sLogger.debug("Executing command line: " + cmdline);
                  String err2 = (String) DFE_TPluginLoader.executeCommand(new String[]{ "rmdir", MntDir }).get("stderr");
                  sLogger.debug("err2=" + err2);
                  throw new Exception(err);
               }

               try
               {
                  // Looks the jar up again after mounting; if it is still not found, the field
                  // stays null.
                  LocalName = new BG_TURL(iPluginJarUrl.toString()).LocalName();
               }
               catch (Exception e)
               {
                  sLogger.debug("Checking existance of " + iPluginJarUrl.toString() + " failed", e);
               }

            }

            if (LocalName != null)
            {
               // Points the loader at the locally mounted copy of the jar rather than the remote
               // URL.
               this.iPluginJarUrl = (new File(LocalName)).toURI().toURL();
            }
         }
         else
         {
            this.iPluginJarUrl = iPluginJarUrl;
            // UNC path of the share, e.g. machine "srv" and share "dfe" give \\srv\dfe; exists()
            // decides whether net use runs.
            File netDevice = new File("\\\\" + machine + "\\" + share);

            sLogger.debug("Check if share  '" + netDevice + "' is already mounted...");
            if (netDevice.exists() == false)
            {
               sLogger.debug("Not mounted yet, mount it...");
               String cmdline = "net use " + netDevice + " /user:" + machine + "\\admin PASSWORD";
               sLogger.debug("Executing commandline: " + cmdline);
               Hashtable<String, String> result = DFE_TPluginLoader.executeCommand(new String[]{ "net", "use",
                  netDevice.toString(), "/user:" + machine + "\\admin", "PASSWORD" });
               String err = (String) result.get("stderr");
               // Any text on stderr counts as failure, even if the command exited normally.
               if (err.length() > 0)
               {
                  throw new Exception("Failed to execute command " + cmdline + ": " + err);
               }
               String out = (String) result.get("stdout");
               if (out.length() > 0)
               {
                  sLogger.debug("Executed command " + cmdline + " : " + out);
               }
            }
            else
            {
               sLogger.debug(netDevice.toString() + " is already mounted.");
            }
         }

         // test the plugin jar file
         sLogger.debug("Testing plugin jar '" + this.iPluginJarUrl.toString() + "'...");
         // Builds a "jar:<url>!/" URL; getMainAttributes forces the jar to be opened and its
         // manifest read, so a missing or corrupt jar fails here.
         iBSPluginJarConnection = (JarURLConnection) (new URL("jar", "", this.iPluginJarUrl + "!/")).openConnection();
         iBSPluginJarConnection.getMainAttributes();
      }
      catch (Exception e)
      {
         throw new DFE_ECouldNotLoadPlugin(this.iPluginJarUrl, e);
      }

      sLogger.debug("Initializing plugin class loader...");
      // One-entry class path with this class's loader as parent; it must exist before
      // initClientIdentification, which loads through it.
      iClassLoader = new PluginClassLoader(new URL[]{ this.iPluginJarUrl }, getClass().getClassLoader(),
         sDfeInterfaces);
      try
      {
         // Only a missing client class aborts construction; other reflective failures are logged
         // inside the call.
         initClientIdentification(iClientIdentification);
      }
      catch (ClassNotFoundException e)
      {
         throw new DFE_ECouldNotLoadPlugin(this.iPluginJarUrl, e);
      }

      // Runs after initClientIdentification because setRPCLogging does nothing while iBGMClient is
      // null; enabled when the system property is "true".
      if (Boolean.getBoolean("DFE.EnableRPCLogging"))
         setRPCLogging(true);
   }


   /**
    * Creates an instance of the DFE handler factory
    * 
    * @return the DFE handler factory
    * @throws DFE_ECouldNotLoadPluginClass
    */
   public DFE_IHandlerFactory getDFEHandlerFactory() throws DFE_ECouldNotLoadPluginClass
   {
      // Each call loads through the plugin loader and creates a fresh instance; nothing is cached.
      return (DFE_IHandlerFactory) getInstanceOfClass(sDfeHandlerFactoryClassName);
   }


   /**
    * Creates an instance of the DFE info panel
    * 
    * @return the DFE info panel
    * @throws DFE_ECouldNotLoadPluginClass
    */
   public DFE_IDfeInfoPanel getDfeInfoPanel() throws DFE_ECouldNotLoadPluginClass
   {
      return (DFE_IDfeInfoPanel) getInstanceOfClass(sDfeInfoPanelClassName);
   }


   /**
    * Creates an instance of the press info panel
    * 
    * @return the press info panel
    * @throws DFE_ECouldNotLoadPluginClass
    */
   public DFE_IPressInfoPanel getPressInfoPanel() throws DFE_ECouldNotLoadPluginClass
   {
      return (DFE_IPressInfoPanel) getInstanceOfClass(sPressInfoPanelClassName);
   }


   // release
   @Override
   public void BGFree()
   {
      // Each release step has its own try so a failure in one is logged and does not skip the
      // others.
      try
      {
         if (iBGMClient != null)
         {
            iBGMClient.getMethod("FreeResources").invoke(iBGMClient);
            iBGMClient = null;
         }
      }
      catch (Throwable e)
      {
         sLogger.warn(e);
      }

      try
      {
         if (iClassLoader != null)
         {
            iClassLoader.close();
            iClassLoader = null;
         }
      }
      catch (Throwable e)
      {
         sLogger.warn(e);
      }

      if (iBSPluginJarConnection != null)
      {
         try
         {
            // getJarFile may return the cached JarFile opened by the check in the constructor;
            // closing it releases the jar.
            final JarFile jarFile = iBSPluginJarConnection.getJarFile();
            if (jarFile != null)
            {
               jarFile.close();
            }
            iBSPluginJarConnection = null;
         }
         catch (Throwable e)
         {
            sLogger.warn(e);
         }
      }
      System.gc();
   }


   // //////////////////////////////////////////////////////
   // Help methods
   // //////////////////////////////////////////////////////

   // init client identification
   private void initClientIdentification(String iClientIdentification) throws ClassNotFoundException
   {
      try
      {
         // Loads the client class by name through the plugin loader, so the Class held is the one
         // that loader resolves, which may differ from the BGM_TClient linked here.
         iBGMClient = iClassLoader.loadClass(BGM_TClient.class.getName());
         Method mtd = iBGMClient.getMethod("SetClientIdentification", new Class[]{ String.class });
         mtd.invoke(iBGMClient, new Object[]{ iClientIdentification });
      }
      catch (ClassNotFoundException e)
      {
         // Rethrown so the constructor can turn it into DFE_ECouldNotLoadPlugin; any other
         // Throwable is only logged and iBGMClient keeps its value.
         throw e;
      }
      catch (Throwable e)
      {
         sLogger.debug("Failed to initialize ClientIdentication", e);
      }
   }


   // set RPC logging
   private void setRPCLogging(boolean iOnOff)
   {
      try
      {
         // A no-op when the client class was never loaded.
         if (iBGMClient != null)
         {
            Method mtd = iBGMClient.getMethod("SetRPCLogging", new Class[]{ boolean.class });
            mtd.invoke(iBGMClient, new Object[]{ iOnOff });
         }
      }
      catch (Throwable e)
      {
         sLogger.debug("Failed to set RPCLogging", e);
      }
   }


   // get instance of a specific class
   private Object getInstanceOfClass(String iName) throws DFE_ECouldNotLoadPluginClass
   {
      try
      {
         // Requires an accessible no-arg constructor; any Exception, including class not found or
         // a failed cast target, is wrapped with the class name, while Errors propagate.
         return iClassLoader.loadClass(iName).newInstance();
      }
      catch (Exception e)
      {
         throw new DFE_ECouldNotLoadPluginClass(iName, e);
      }
   }


   /**
    * The single-string form lets Runtime.exec split on whitespace; the array form below passes
    * each argument unsplit, so a path with spaces stays one argument.
    */
   private static Hashtable<String, String> executeCommand(String iCommandLine) throws Exception
   {
      return collectOutput(Runtime.getRuntime().exec(iCommandLine));
   }


   private static Hashtable<String, String> executeCommand(String[] iCommand) throws Exception
   {
      return collectOutput(Runtime.getRuntime().exec(iCommand));
   }


   private static Hashtable<String, String> collectOutput(Process process) throws Exception
   {
      StringBuffer stde = new StringBuffer();
      StringBuffer stdo = new StringBuffer();
      // Waits for the process to exit before either stream is read.
      process.waitFor();

      // Stderr is read to the end first, then stdout; each line is stored with a trailing "\n".
      BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()));
      try
      {
         String line = null;
         while ((line = in.readLine()) != null)
         {
            stde.append(line + "\n");
         }
      }
      finally
      {
         in.close();
      }
      in = new BufferedReader(new InputStreamReader(process.getInputStream()));
      try
      {
         String line = null;
         while ((line = in.readLine()) != null)
         {
            stdo.append(line + "\n");
         }
      }
      finally
      {
         in.close();
      }
      // Both keys are always present, holding an empty string when the stream produced nothing.
      Hashtable<String, String> r = new Hashtable<String, String>();
      r.put("stdout", stdo.toString());
      r.put("stderr", stde.toString());
      return r;
   }
}
