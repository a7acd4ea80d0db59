/*
 * Prepares the installer's environment variables and data folders. InitializeEnv takes product,
 * root, mode and host settings from system properties first and environment variables second. It
 * then falls back to defaults or throws, and derives class, binary, ticket directories and jar
 * lists from PROGROOT. setupResourcesDirectories first sets BG_DATA_* variables from versioned
 * environment variables, then overwrites them from a CFS resource tree or from a built-in fallback
 * tree. InitializeDataDirs makes sure a log4j folder exists under the data root.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

import org.apache.log4j.Logger;

class AE_TSetupV10
{
  private static Logger sLogger = Logger.getLogger(AE_TSetupV10.class);

  /**
   * PRODUCT and DATA_PRODUCT fall back to fixed defaults, whereas DATAROOT, PROGROOT, HOSTNAME and
   * FQDN throw when no value is found.
   */
  void InitializeEnv(AE_TEnvHandler envHandler) throws Exception
  {
    // Retrieve PRODUCT
    String sValue = System.getProperty("PRODUCT");
    if (sValue == null)
      sValue = System.getenv("PRODUCT");
    if (sValue == null)
      sValue = "FASTSERVER_V141";
    envHandler.setEnvVar("PRODUCT",sValue);
    // The product picks the per-product fallback names, e.g. the default "FASTSERVER_V141" leads
    // to bg_data_fastserver_v141 and bg_prog_fastserver_v141.
    String product = sValue;

    // Retrieve DATA_PRODUCT
    sValue = System.getProperty("DATA_PRODUCT");
    if (sValue == null)
      sValue = System.getenv("DATA_PRODUCT");
    if (sValue == null)
      sValue = "FASTSERVER_V100";
    envHandler.setEnvVar("DATA_PRODUCT",sValue);

    // DATAROOT
    sValue = System.getProperty("DATAROOT");
    if (sValue == null)
      sValue = System.getenv("DATAROOT");
    if (sValue == null)
      sValue = System.getenv("bg_data_" + product.toLowerCase());
    if (sValue == null)
      throw new Exception("DATAROOT not defined.");
    envHandler.setEnvVar("DATAROOT",sValue);

    // PROGROOT
    sValue = System.getProperty("PROGROOT");
    if (sValue == null)
      sValue = System.getenv("PROGROOT");
    if (sValue == null)
      sValue = System.getenv("bg_prog_" + product.toLowerCase());
    if (sValue == null)
      throw new Exception("PROGROOT not defined.");
    envHandler.setEnvVar("PROGROOT",sValue);

    // BGMDROLE is only set when the system property exists; there is no environment fallback or
    // default.
    sValue = System.getProperty("BGMDROLE");
    if (sValue != null)
    {
      envHandler.setEnvVar("BGMDROLE",sValue);
    }

    //MODE
    sValue = System.getProperty("MODE");
    if (sValue == null)
      sValue = "unknown";
    envHandler.setEnvVar("MODE",sValue);

    // Reads back the PROGROOT value stored just above, so it must stay after that setEnvVar call.
    File progRoot = new File(envHandler.Resolve("%PROGROOT%"));

    //CLASSESDIR
    File classesDir = new File(progRoot,"classes_dbg");
    if (!classesDir.exists())
      classesDir = new File(progRoot,"classes");
    envHandler.setEnvVar("CLASSESDIR",classesDir.toString());

    //BINDIR, BIN64DIR
    File binDir = null;
    File bin64Dir = null;
    String os = null;
    if (envHandler.isRunningOnWin())
    {
      os = "Win";
      binDir = new File(progRoot,"bin_ix86dbg");
      if (!binDir.exists())
        binDir = new File(progRoot,"bin_ix86");
      bin64Dir = new File(progRoot,"bin_x64dbg");
      if (!bin64Dir.exists())
        bin64Dir = new File(progRoot,"bin_x64");
    }
    else if (envHandler.isRunningOnMac())
    {
      // On Mac the 32-bit and 64-bit binary variables point at the same bin folder.
      os = "OSX";
      binDir = new File(progRoot,"bin");
      bin64Dir = new File(progRoot,"bin");
    }
    envHandler.setEnvVar("BINDIR",binDir.toString());
    envHandler.setEnvVar("BIN64DIR",bin64Dir.toString());
    //OS, BITS
    envHandler.setEnvVar("OS",os);
    // BITS comes from the handler and does not depend on which binary folder was chosen.
    envHandler.setEnvVar("BITS",envHandler.isBit64() ? "64" : "32");

    //TICKETSDIR
    File ticketsDir = new File(new File(progRoot,"dat"),"tickets");
    envHandler.setEnvVar("TICKETSDIR",ticketsDir.toString());

    //Hostnames
    sValue = System.getProperty("HOSTNAME");
    if (sValue == null)
      sValue = System.getenv("HOSTNAME");
    String sValue2 = System.getProperty("FQDN");
    if (sValue2 == null)
      sValue2 = System.getenv("FQDN");
    // The local host is queried only when a name is missing. A failure is swallowed so that the
    // specific exceptions below report what is missing. FQDN is lowercased only when it comes from
    // the lookup.
    if ((sValue == null) || (sValue2 == null))
    {
      try
      {
        InetAddress addr = InetAddress.getLocalHost();
        if (sValue == null)
          sValue = addr.getHostName();
        if (sValue2 == null)
          sValue2 = addr.getCanonicalHostName().toLowerCase();
      }
      catch (Throwable t)
      {
        //do nothing...
      }
    }
    if (sValue == null)
      throw new Exception("HOSTNAME not defined.");
    if (sValue2 == null)
      throw new Exception("FQDN not defined.");
    envHandler.setEnvVar("HOSTNAME",sValue);
    envHandler.setEnvVar("FQDN",sValue2);

    //Some jars:
    //XML
    ArrayList<String> jarlist = new ArrayList<String>(10);
    jarlist.add("xercesImpl.jar");
    jarlist.add("xml-apis.jar");
    jarlist.add("jdom.jar");
    sValue = AE_TUtl.ConstructJarList(classesDir,jarlist);
    envHandler.setEnvVar("BG_JAR_XML",sValue);
    //MAIL
    jarlist.clear();
    jarlist.add("javax.mail.jar");
    sValue = AE_TUtl.ConstructJarList(classesDir,jarlist);
    envHandler.setEnvVar("BG_JAR_MAIL",sValue);
    //LOG4J
    jarlist.clear();
    jarlist.add("log4j.jar");
    sValue = AE_TUtl.ConstructJarList(classesDir,jarlist);
    envHandler.setEnvVar("BG_JAR_LOG4J",sValue);
    //MISC
    jarlist.clear();
    jarlist.add("jparsec.jar");
    sValue = AE_TUtl.ConstructJarList(classesDir,jarlist);
    envHandler.setEnvVar("BG_JAR_MISC1",sValue);
    //JDF
    jarlist.clear();
    jarlist.add("JDFLib.jar");
    jarlist.add("commons-lang.jar");
    jarlist.add("commons-io.jar");
    jarlist.add("commons-logging.jar");
    sValue = AE_TUtl.ConstructJarList(classesDir,jarlist);
    envHandler.setEnvVar("BG_JAR_JDF",sValue);
    //HTTP
    jarlist.clear();
    jarlist.add("jetty-all-uber.jar");
    jarlist.add("slf4j-api.jar");
    jarlist.add("slf4j-log4j12.jar");
    sValue = AE_TUtl.ConstructJarList(classesDir,jarlist);
    envHandler.setEnvVar("BG_JAR_HTTP",sValue);
    //JBOSSCLIENT
    jarlist.clear();
    jarlist.add("jbossall-client.jar");
    sValue = AE_TUtl.ConstructJarList(classesDir,jarlist);
    envHandler.setEnvVar("BG_JAR_JBOSSCLIENT",sValue);
    //PRODUCTS
    jarlist.clear();
    jarlist.add("BSProducts_srv.jar");
    sValue = AE_TUtl.ConstructJarList(classesDir,jarlist);
    envHandler.setEnvVar("BG_JAR_PRODUCTS",sValue);
  }

  /**
   * Creates the folder together with any missing parents, leaves an existing folder alone, and
   * throws only when creation fails.
   */
  void InitializeDataDirs(String dataRoot) throws Exception
  {
    File droot = new File(dataRoot);
    //Log4j dir
    File ld = new File(droot,"log4j");
    if (!ld.exists())
    {
      if (!ld.mkdirs())
      {
        throw new Exception("Problem ensuring folder: " + ld);
      }
    }
  }

  /**
   * Failures reading the CFS or setting resource variables are logged as warnings and not
   * propagated, so the caller continues with whatever variables were already set.
   */
  void setupResourcesDirectories(AE_TEnvHandler aEnvHandler,CFS_TProxy aCFSProxy)
  {
    /*
     * The CFS keys (if available) might not be set up at this moment yet. To avoid not having any environment variables set at all,
     * the system env vars are used to set up a default version for the BG_DATA_* environment settings. This default is overwritten
     * below if the CFS does contain the information.
     */
    setDefaultResourceEntry(aEnvHandler,"BG_DATA_CUSTOM","_V010");
    setDefaultResourceEntry(aEnvHandler,"BG_DATA_CMS","_V010");
    setDefaultResourceEntry(aEnvHandler,"BG_DATA_DGC","_V010");
    setDefaultResourceEntry(aEnvHandler,"BG_DATA_FONTS","_V040");
    setDefaultResourceEntry(aEnvHandler,"BG_DATA_IPLDATA","_V010");
    setDefaultResourceEntry(aEnvHandler,"BG_DATA_MARKS","_V010");
    setDefaultResourceEntry(aEnvHandler,"BG_DATA_SCREENS","_V020");
    /*
     * Read the CFS-key holding the list of resource trees.
     */
    BG_TTree tmpResourcesTree = null;
    String key = null;
    boolean isCFSAvail = true;
    try
    {
      // For a server tree name S the key becomes "Resources/S/Resources".
      key = "Resources/" + aCFSProxy.GetServerTreeName() + "/Resources";
      tmpResourcesTree = (BG_TTree)aCFSProxy.Get(key);
    }
    catch (Throwable t)
    {
      // With the flag false, the loop resolves each resource through environment variables instead
      // of CFS root directories. If Get returns null without throwing, the flag stays true and the
      // fallback tree is still resolved through the CFS.
      isCFSAvail = false;
      sLogger.warn("CFS-Key not yet present: " + key);
    }
    if (tmpResourcesTree == null)
    {
      /*
       * The key could not be read (e.g. it is not yet in the CFS), so default versions are used for the resources.
       */
      sLogger.warn("Providing default versions for resources.");
      // Each child maps a resource name to its versioned name, matching the defaults used by
      // setDefaultResourceEntry above.
      tmpResourcesTree = new BG_TTree(10);
      tmpResourcesTree.Add("bg_data_cms",new BG_TTree("bg_data_cms_v010"));
      tmpResourcesTree.Add("bg_data_custom",new BG_TTree("bg_data_custom_v010"));
      tmpResourcesTree.Add("bg_data_dgc",new BG_TTree("bg_data_dgc_v010"));
      tmpResourcesTree.Add("bg_data_fonts",new BG_TTree("bg_data_fonts_v040"));
      tmpResourcesTree.Add("bg_data_ipldata",new BG_TTree("bg_data_ipldata_v010"));
      tmpResourcesTree.Add("bg_data_marks",new BG_TTree("bg_data_marks_v010"));
      tmpResourcesTree.Add("bg_data_screens",new BG_TTree("bg_data_screens_v020"));
    }
    try
    {
      /*
       * For each resource use the CFS-path if possible otherwise use the env vars.
       */
      String[] children = tmpResourcesTree.GetChildrenList();
      for (int i = 0; i < children.length; ++i)
      {
        // The comparison ignores case, so a bg_data_fastserver child in any spelling is never
        // turned into variables.
        if (!"bg_data_fastserver".equalsIgnoreCase(children[i]))
        {
          // The child's data is its versioned name, e.g. "bg_data_fonts_v040" for bg_data_fonts in
          // the fallback tree.
          String value = (String)tmpResourcesTree.GetDataOfChild(children[i],47);//'/'
          String resolveValue = null;
          if (isCFSAvail)
          {
            BG_TURL bgURL = aCFSProxy.GetRootDirectory(children[i]);
            resolveValue = new File(bgURL.LocalName()).toString();
          }
          else
          {
            // Without the CFS, e.g. "bg_data_fonts_v040" resolves %BG_DATA_FONTS_V040% against the
            // environment.
            resolveValue = aEnvHandler.Resolve("%" + value.toUpperCase() + "%");
          }
          sLogger.info("Setting(CFS" + (isCFSAvail ? "" : "-0") + ") " + children[i] + " to " + resolveValue);
          // Both the plain and the versioned name get the same path, e.g. BG_DATA_FONTS and
          // BG_DATA_FONTS_V040, overwriting the defaults set at the start.
          aEnvHandler.setEnvVar(children[i].toUpperCase(),resolveValue);
          aEnvHandler.setEnvVar(value.toUpperCase(),resolveValue);
        }
      }
    }
    catch (Throwable t)
    {
      // A failure stops the remaining children, while variables already set for earlier children
      // stay in place.
      sLogger.warn("Problem setting up Resources environment.(First-time installation?)");
    }
  }

  /**
   * Copies a versioned environment variable onto the plain key, e.g. BG_DATA_FONTS from
   * BG_DATA_FONTS_V040. A missing or empty value leaves the key unchanged.
   */
  private void setDefaultResourceEntry(AE_TEnvHandler aEnvHandler,String aResourcesKey,String aDefVersion)
  {
    String value = System.getenv(aResourcesKey + aDefVersion);
    if (value != null && value.length() > 0)
    {
      aEnvHandler.setEnvVar(aResourcesKey,value);
    }
  }
}
