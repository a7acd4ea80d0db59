/*
 * Reads an install-script XML element and turns its children into edits of a configuration tree
 * reached through CFS_TProxy, with task tickets saved or deleted through AT_TProxy. Process walks
 * the children, logs "echo" text and passes each "cmd" element to ProcessCmd, which gathers its
 * arguments with AE_TUtl.ParseArgs and picks a handler by the "nam" attribute. The handlers add or
 * remove task instances under /Tasks/Instances, host implementations under a task's Hosts branch,
 * and template-name entries under /Resources. The env handler resolves placeholders such as
 * %HOSTNAME% for all handlers, and it and both proxies are fixed in the constructor and shared by
 * every command.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Holds no per-command state, so one instance can run any number of tasktool elements in turn.
 */
class AE_TTaskTool
{
   /**
    * Used only to write the text of "echo" elements at info level.
    */
   private static final org.apache.log4j.Logger sLogger 
      = org.apache.log4j.Logger.getLogger(AE_TTaskTool.class);

   /**
    * Resolves placeholders in argument values and supplies the machine host name; also handed to
    * AE_TUtl for argument parsing.
    */
   private AE_TEnvHandler iEnvHandler;
   private CFS_TProxy     iCFSProxy;
   private AT_TProxy      iTicketProxy;


   AE_TTaskTool(AE_TEnvHandler aPrePro, CFS_TProxy aCFSProxy, AT_TProxy aTProxy) 
   {
      iEnvHandler = aPrePro;
      iCFSProxy   = aCFSProxy;
      iTicketProxy = aTProxy;
   }


   /**
    * Runs the children in document order, so a later command sees what earlier ones wrote. Text
    * nodes, comments and element names other than "echo" and "cmd" are skipped without error. An
    * exception from any command stops the loop, and the remaining children are not run. The
    * returned value stays 0.
    */
   int Process(org.w3c.dom.Element aElement) throws Exception
   {
      int result = 0;

      // process children
      for (org.w3c.dom.Node node
           =  aElement.getFirstChild();
           node != null;
           node  =  node.getNextSibling())
      {
         if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
         {
            org.w3c.dom.Element aElement2
               = (org.w3c.dom.Element)node;
            String sNodeName = aElement2.getNodeName();
            if ("echo".equals(sNodeName))
            {
               sLogger.info(AE_TUtl.GetElText(aElement2));
            }
            else
            if ("cmd".equals(sNodeName))
               ProcessCmd(aElement2);
         }
      }

      return result;
   }

 
   /**
    * DOM getAttribute returns an empty string for an absent attribute, which is why the length
    * check is needed alongside the null check. Only "addtask" is parsed through an Observer,
    * because its "localization" argument may repeat and must be gathered into a list; the other
    * commands get a plain name-to-string table. Any unknown command name throws.
    */
   private int ProcessCmd(org.w3c.dom.Element aElement) throws Exception
   {
      int result = 0;

      String sCmd = aElement.getAttribute("nam");
      if (sCmd == null  ||  sCmd.length() <= 0)
         throw new Exception("Problem in tasktool element: no cmd specified.");

      if ("addtask".equals(sCmd))
      {
         TAddTaskArgs procObs = new TAddTaskArgs();
         AE_TUtl.ParseArgs(aElement, procObs, iEnvHandler);
         Hashtable<String, Object> args = procObs.getResult();
         result = DoAddTask(args);
      }
      else
      if ("remtask".equals(sCmd))
         result = DoRemTask(AE_TUtl.ParseArgs(aElement, iEnvHandler));
      else
      if ("addimpl".equals(sCmd))
         result = DoAddImpl(AE_TUtl.ParseArgs(aElement, iEnvHandler));
      else
      if ("remimpl".equals(sCmd))
         result = DoRemImpl(AE_TUtl.ParseArgs(aElement, iEnvHandler));
      else
      if ("addtnameset".equals(sCmd))
         result = DoAddTNameSet(AE_TUtl.ParseArgs(aElement, iEnvHandler));
      else
      if ("addtname".equals(sCmd))
         result = DoAddTName(AE_TUtl.ParseArgs(aElement, iEnvHandler));
      else
      if ("remtname".equals(sCmd))
         result = DoRemTName(AE_TUtl.ParseArgs(aElement, iEnvHandler));
      else
         throw new Exception("Not implemented: " + sCmd);

      return result;
   }


   /**
    * Deletes the whole instance branch, including Hosts and Notification. A failed delete, for
    * example of a task that does not exist, is swallowed, so removing twice is not an error. The
    * ticket saved by addtask is left in place.
    */
   private int DoRemTask(Hashtable<String, String> aArgs) throws Exception
   {
      int result = 0;

      String name = aArgs.get("name");
      if (name == null)
         throw new Exception("Problem in remtask: no name specified.");

      String instPath = "/Tasks/Instances/" + name;
      try {iCFSProxy.Delete(instPath);} catch (Throwable xIgnore) {}

      return result;
   }


   private int DoRemImpl(Hashtable<String, String> aArgs) throws Exception
   {
      int result = 0;

      String name = aArgs.get("name");
      if (name == null)
         throw new Exception("Problem in remimpl: no name specified.");

      // A "*" name is rejected before anything is deleted.
      boolean remAll = "*".equals(name);
      if (remAll)
         throw new Exception("remimpl name==* not yet supported.");

      String host = aArgs.get("host");
      boolean localhostOnly = (host == null);
      if (localhostOnly)
         host = "@localhost"; // default pattern

      String instPath = "/Tasks/Instances/" + name;
      String hostPath
        = instPath + "/Hosts/" + host;
      try {iCFSProxy.Delete(hostPath);} catch (Throwable xIgnore) {}
      String hostSubKey = hostPath + ":";
      for (int i=2; i<=5; i++)
         try {iCFSProxy.Delete(hostSubKey + i);} catch (Throwable xIgnore) {}

      // Only when no host was given, the entry stored under the resolved machine name is removed
      // too; its numbered siblings are not touched.
      if (localhostOnly)
      {
         String sHostname = iEnvHandler.Resolve("%HOSTNAME%");
         String hostnamePath
           = instPath + "/Hosts/" + sHostname;
         try {iCFSProxy.Delete(hostnamePath);} catch (Throwable xIgnore) {}
      }

      return result;
   }



   
   /**
    *  helper class controlling parsing behaviour of task attributes
    */
   private static class TAddTaskArgs implements Observer {

      private Hashtable<String, Object> iRetval = new Hashtable<String, Object>(10);


      TAddTaskArgs() {}


      /**
       * The argument must be a String array with at least two elements, otherwise the cast or
       * index fails. A value that is not a localization is stored as the plain string.
       */
      public void update(Observable aSource, Object aArg) {
         String aNameValue[] = (String[])aArg;
         Object retval = aNameValue[1];
         if ("localization".equals(aNameValue[0])) {
            retval = iRetval.get("localization");
            if (null == retval) {
               retval = new BG_TList();
            }
            ((BG_TList)retval).addElement(aNameValue[1]);
         }

         iRetval.put(aNameValue[0], retval);

      }


      /**
       * Returns the table itself, not a copy, so later update calls would change what the caller
       * holds.
       */
      Hashtable<String, Object> getResult() {
         return iRetval;
      }


   }









   /**
    * Saves or deletes the task ticket, builds the task tree with Args2Task and writes it over
    * /Tasks/Instances/<name>, then creates the localization branches. Because SetAt replaces the
    * whole instance node, the existing Hosts and Notification subtrees are read first and grafted
    * into the new tree to survive. A ticket save failure is tolerated only for deprecated or
    * soon-outdated tasks, and then the method returns before any configuration is written.
    */
   private int DoAddTask(Hashtable<String, Object> aArgs) throws Exception
   {
      int result = 0;

      String name = (String)aArgs.get("name");
      if (name == null)
         throw new Exception("Problem in addtask: no name specified.");
      if (aArgs.get("outdated") == null)
      {
         // When "outdated" is absent and a ticket is given, it is loaded and saved under name +
         // "/Default"; for an outdated task that ticket key is deleted instead.
         String ticketSpec = (String)aArgs.get("ticket");
         if (ticketSpec != null)
         {
            // Ticket specs with the file protocol are rejected before loading.
            if (ticketSpec.startsWith("file://"))
               throw new Exception("file protocol not yet supported for addtask-ticket");
            AT_TTicket ticket = AE_TUtl.LoadTicket(iEnvHandler, ticketSpec);
            try {iTicketProxy.Save(name + "/Default", ticket);} 
            catch (Throwable xTicketProb)
            {
               boolean soft = (aArgs.get("deprecated") != null);
               soft |= (aArgs.get("soonoutdated") != null);
               if (soft)
                  return result;
               throw xTicketProb;
            }
         }
      }
      else
         try {iTicketProxy.Delete(name + "/Default");} catch (Throwable xIgnore) {}

      BG_TTree path = Args2Task(aArgs);
      String instPath = "/Tasks/Instances/" + name;
      // Normal tasks keep their registered implementations: the current Hosts subtree is copied
      // into the new tree. A missing Hosts node is ignored.
      if ((aArgs.get("deprecated") == null) && (aArgs.get("soonoutdated") == null))
      {
         if ((aArgs.get("deprecated") == null) && (aArgs.get("soonoutdated") == null))
         {
            try 
            {
               path.Add("Hosts", (BG_TTree)iCFSProxy.Get(instPath+"/Hosts"));
            } 
            catch (Throwable xIgnore) {}
         }
      }
      else
      {
         // Deprecated or soon-outdated tasks lose all host registrations.
         try {iCFSProxy.Delete(instPath+"/Hosts");} catch (Throwable xIgnore) {}
      }

      // The current Notification value is read as a BG_TList and carried over; if it is missing or
      // of another type, the exception is swallowed and the new tree has no Notification.
      try 
      {
         BG_TList notifyImpls 
            = (BG_TList)iCFSProxy.Get(instPath + "/Notification");
         path.Add("Notification", new BG_TTree(notifyImpls));
      }
      catch (Throwable xIgnore) {}

      iCFSProxy.SetAt(instPath, path);

      // The Localization child, if present, holds the BG_TList from TAddTaskArgs; each entry
      // becomes a branch under /Resources/Localization/tm/.
      BG_TTree localizations = path.GetChild("Localization");
      if (localizations != null)
      {
         Enumeration locLocs
            = ((BG_TList)localizations.GetData()).elements();
         while (locLocs.hasMoreElements())
         {
            String locLoc
               = "/Resources/Localization/tm/" 
               + (String)locLocs.nextElement();
            iCFSProxy.BranchAt(locLoc);
         }
      }

      return result;
   }


   /**
    * Flag arguments are tested with containsKey, so their value does not matter. Visible,
    * Relaunchable and the three queues are always written; the other keys appear only when their
    * argument is present.
    */
   private BG_TTree Args2Task(Hashtable<String, Object> aArgs)
   {
      BG_TTree result = new BG_TTree(20);

      // flags
      result.Add("Visible", 
                 new BG_TTree(aArgs.containsKey("hidden")? 
                                              Boolean.FALSE: 
                                              Boolean.TRUE));
      // Notifiable and ReportGenerator are written only as TRUE; their absence is the false case.
      if (aArgs.containsKey("notifiable"))
         result.Add("Notifiable", new BG_TTree(Boolean.TRUE));
  
      if (aArgs.containsKey("reportgenerator"))
         result.Add("ReportGenerator", new BG_TTree(Boolean.TRUE));

      result.Add("Relaunchable", 
                 new BG_TTree(aArgs.containsKey("norelaunch")? 
                                              Boolean.FALSE: 
                                              Boolean.TRUE));

      // device class
      String deviceClass = (String)aArgs.get("device");
      if (deviceClass != null)
         result.Add("DeviceClass", new BG_TTree(deviceClass));

      // queue
      
      // light/heavy queue
      String lQueue = (String)aArgs.get("light-queue");
      // Queue names default to CPU_LIGHT, CPU_HEAVY and CPU when not given.
      result.Add("LightQueue", new BG_TTree(lQueue!=null? lQueue: "CPU_LIGHT"));
      String hQueue = (String)aArgs.get("heavy-queue");
      result.Add("HeavyQueue", new BG_TTree(hQueue!=null? hQueue: "CPU_HEAVY"));   

      // general queue
      String queue = (String)aArgs.get("queue");
      result.Add("Queue", new BG_TTree(queue!=null? queue: "CPU"));

      // optionpanel
      String optionPanel = (String)aArgs.get("panel");
      if (optionPanel != null)
         result.Add("OptionPanel", new BG_TTree(optionPanel));

      // icon
      String icon = (String)aArgs.get("icon");
      if (icon != null)
         result.Add("Icon", new BG_TTree(icon));

      // license
      String license = (String)aArgs.get("license");
      if (license != null)
         result.Add("License", new BG_TTree(license));

      // TaskClass
      String taskClass = (String)aArgs.get("group");
      // The group value is stored lower-cased, so "Prepress" becomes "prepress".
      if (taskClass != null)
         result.Add("TaskClass", new BG_TTree(taskClass.toLowerCase()));

      // Workflow params
      String wfParams = (String)aArgs.get("wfparams");
      if (wfParams != null)
      {
         // String.split drops trailing empty parts, so "a,b," gives two parameters, while "a,,b"
         // keeps an empty middle one.
         String[] lst = wfParams.split(",");
         Vector<String> res = new Vector<String>(1 + lst.length);
         result.Add("WorkflowParameters", new BG_TTree(res));
         for (int i=0; i<lst.length; i++)
            res.addElement(lst[i]);
      }

      // outdated & deprecated
      String repl = (String)aArgs.get("deprecated");
      // The deprecated value names the replacement and is stored as Repl even when empty, whereas
      // a soon-outdated Repl is stored only when non-empty.
      if (repl != null)
      {
         BG_TTree valueSub = new BG_TTree();
         valueSub.Add("Repl", new BG_TTree(repl));
         result.Add("Deprecated", valueSub);
      }
      repl = (String)aArgs.get("soonoutdated");
      if (repl != null)
      {
         BG_TTree valueSub = new BG_TTree();
         if (repl.length() > 0)
            valueSub.Add("Repl", new BG_TTree(repl));
         result.Add("SoonOutdated", valueSub);
      }
      // Outdated is written as an empty subtree that only marks the state.
      if ((String)aArgs.get("outdated") != null)
      {
         BG_TTree valueSub = new BG_TTree();
         result.Add("Outdated", valueSub);
      }

      // Input formats
      String inFmts = (String)aArgs.get("inputs");
      // Formats beginning with GR, or equal to STA or BG_PLA, are dropped unless prefixed with
      // "+", which is stripped. For "GR1,+GR2,PDF" the list becomes [GR2, PDF]. Other entries are
      // kept as they are.
      if (inFmts != null)
      {
         BG_TList lst = new BG_TList();
         String[] fmts = inFmts.split(",");
         for (int i=0; i<fmts.length; i++)
         {
            if (fmts[i].startsWith("+"))
               lst.addElement(fmts[i].substring(1));
            else
            {
               if ( fmts[i].startsWith("GR")
                 || fmts[i].equals("STA")
                 || fmts[i].equals("BG_PLA")
                  )
               {
                  // ignore these formats
               }
               else
                  lst.addElement(fmts[i]);
            }
         }
         BG_TTree valueSub = new BG_TTree(lst);
         result.Add("InputFormats", valueSub);
      }

      // Output formats
      String outFmts = (String)aArgs.get("outputs");
      // Output formats are kept verbatim, with no filtering or "+" handling.
      if (outFmts != null)
      {
         BG_TList lst = new BG_TList();
         String[] fmts = outFmts.split(",");
         for (int i=0; i<fmts.length; i++)
            lst.addElement(fmts[i]);
         BG_TTree valueSub = new BG_TTree(lst);
         result.Add("OutputFormats", valueSub);
      }

      // Excluded
      String exclFmts = (String)aArgs.get("hotfolders");
      // Hot folders are nested one level deeper, as Excluded/HotFolders.
      if (exclFmts != null)
      {
         BG_TList lst = new BG_TList();
         String[] fmts = exclFmts.split(",");
         for (int i=0; i<fmts.length; i++)
            lst.addElement(fmts[i]);
         BG_TTree topSub = new BG_TTree();
         BG_TTree valueSub = new BG_TTree(lst);
         topSub.Add("HotFolders", valueSub);
         result.Add("Excluded", topSub);
      }

      // Outfolder
      String outFolder = (String)aArgs.get("outputfolder");
      if (outFolder != null)
         result.Add("DefaultOutputFolder", new BG_TTree(outFolder));

      // Output name
      String name = (String)aArgs.get("outputname");
      if (name != null)
         result.Add("DefaultOutputName", new BG_TTree(name));

      // Localizations
      BG_TList locations = (BG_TList)aArgs.get("localization");
      if (locations != null)
         result.Add("Localization", 
                    new BG_TTree(locations));

      return result;
   }




   /**
    * Registers a server as an implementation of an existing task on a host. tpi gives
    * TasksPerInstance, default 1; a non-numeric value throws NumberFormatException. If the task
    * node does not exist, the command quietly does nothing. An existing entry with the same host
    * and server only gets its TasksPerInstance updated; a new server on a host that is already
    * used gets the first free numbered key.
    */
   private int DoAddImpl(Hashtable<String, String> aArgs) throws Exception
   {
      int result = 0;

      String name = aArgs.get("name");
      String server = aArgs.get("server");
      String tpi = aArgs.get("tpi");
      String host = aArgs.get("host");
      if (host == null)
         host = "@localhost"; // default pattern

      if (name == null)
         throw new Exception("Problem in addimpl: no name specified.");
      if (server == null)
         throw new Exception("Problem in addimpl: no server specified.");

      BG_TUInt32 servers 
         = new BG_TUInt32((tpi!=null? Integer.parseInt(tpi): 1L));

      String instPath = "/Tasks/Instances/" + name;

      // ignore addimpl for not yet existing tasks
      try {iCFSProxy.Get(instPath);}
      catch (Throwable xNoSuchNode)
      {
         return result;
      }

      String hostsPath = instPath + "/Hosts/";
      String hostPath = hostsPath + host;
      // Makes sure the Hosts branch exists before its keys are listed.
      AE_TUtl.EnsureParentKeys(iCFSProxy, hostsPath, 2);
      BG_TList hostSubKeys = iCFSProxy.KeysAt(hostsPath);
      String sHostname = iEnvHandler.Resolve("%HOSTNAME%");
      // If an entry is registered under the resolved machine name, it and its ":2" sibling are
      // deleted. The key list read above is not refreshed, so those names still count as taken
      // below.
      boolean remPatterns = (hostSubKeys.indexOf2(sHostname) >= 0);
      if (remPatterns)
      {
         // delete keys registered under the explicit host name
         iCFSProxy.Delete(hostsPath + sHostname);
         try {iCFSProxy.Delete(hostsPath + sHostname + ":2");}
         catch (Throwable xIgnore) {}
      }

      // With no entry for this host yet, the plain host key is created.
      if (hostSubKeys.indexOf2(host) < 0)
      {
         iCFSProxy.BranchAt(hostPath);
         iCFSProxy.SetAt(hostPath+"/Server", server);
         iCFSProxy.SetAt(hostPath+"/TasksPerInstance", servers);
      }
      else
      {
         try
         {
            Enumeration e = hostSubKeys.elements();
            while (e.hasMoreElements())
            {
               String sKey = (String)e.nextElement();
               int colonInd = sKey.indexOf(':');
               // The host part is what comes before the first colon, so "@localhost:3" matches
               // host "@localhost"; the match ignores case. A key starting with a colon is
               // compared whole.
               String hostPart
                  = (colonInd > 0)? sKey.substring(0, colonInd): sKey;
               if (hostPart.equalsIgnoreCase(host))
                  if (server.equals((String)iCFSProxy.Get(hostsPath + sKey + "/Server")))
                  {
                     // matching host and server names found
                     String hostKey = hostsPath + sKey + "/TasksPerInstance";
                     iCFSProxy.SetAt(hostKey, servers);
                     return result; // leave handler
                  }
            }
         }
         catch (Throwable xNot)
         {   
         }

         boolean done = false;
         // Tries host:2, host:3 and so on until one is absent from the key list. With @localhost
         // and @localhost:2 present, a new server goes to @localhost:3. The loop ends because the
         // list is finite.
         for (int i=2;  !done;  i++)
         {
            String newKey = host + ":" + i;
            if (hostSubKeys.indexOf2(newKey) < 0)
            {
               // found an empty position .. create a new key/value pair
               String newPath = hostsPath + newKey;
               iCFSProxy.BranchAt(newPath);
               iCFSProxy.SetAt(newPath+"/Server", server);
               iCFSProxy.SetAt(newPath+"/TasksPerInstance", servers);
               done = true;
            }
         }
      }

      return result;
   }


   /**
    * Resolves all four arguments and maps the set name to the resource under
    * /Resources/<prog>/<tree>/, after creating the parent branch.
    */
   private int DoAddTNameSet(Hashtable<String, String> aArgs) throws Exception
   {
      int result = 0;

      String prog = iEnvHandler.Resolve(aArgs.get("prog"));
      String tree = iEnvHandler.Resolve(aArgs.get("tree"));
      String set  = iEnvHandler.Resolve(aArgs.get("set"));
      String res  = iEnvHandler.Resolve(aArgs.get("resource"));

      // ensure parent nodes
      String treeKey
        = "/Resources/" + prog + "/" + tree + "/";
      AE_TUtl.EnsureParentKeys(iCFSProxy, treeKey, 1);

      // map the set to its resource
      iCFSProxy.SetAt(treeKey + set, res);

      return result;
   }


   /**
    * Writes one template-name description under /Resources/<resource>/<template>/, one key per
    * given argument. Type defaults to "Name" and Category to "misc"; category "hidden" means no
    * Category key is written.
    */
   private int DoAddTName(Hashtable<String, String> aArgs) throws Exception
   {
      int result = 0;

      String res = iEnvHandler.Resolve(aArgs.get("resource"));
      String sTemplate = aArgs.get("template");

      // ensure parent nodes
      String tnamePath
         = "/Resources/" + res + "/" + sTemplate + "/";
      AE_TUtl.EnsureParentKeys(iCFSProxy, tnamePath, 1);

      // type
      String type = aArgs.get("type");
      if (type == null)
         type = "Name";
      iCFSProxy.SetAt(tnamePath + "Type", type);

      // typeui
      String typeui = aArgs.get("typeui");
      if (typeui != null)
         iCFSProxy.SetAt(tnamePath + "TypeUI", typeui);

      // format
      String format = aArgs.get("format");
      // Replaces every '@' with '%', so "@DATE@_@NUM@" is stored as "%DATE%_%NUM%". '@' has no
      // special meaning in the regular expression.
      if (format != null)
      {
         // substitute '@' by '%' in name templates
         format = format.replaceAll("@", "%");
         iCFSProxy.SetAt(tnamePath + "Format", format);
      }

      // category
      String category = aArgs.get("category");
      if (category == null)
         category = "misc";
      if (!"hidden".equals(category))
         iCFSProxy.SetAt(tnamePath + "Category", category);

      // description
      String desc = aArgs.get("description");
      if (desc != null)
         iCFSProxy.SetAt(tnamePath + "Description", desc);

      // user description
      desc = aArgs.get("userdescription");
      if (desc != null)
         iCFSProxy.SetAt(tnamePath + "UserDescription", desc);

      // form visibility
      String visibility = aArgs.get("visibility");
      if (visibility != null)
         iCFSProxy.SetAt(tnamePath + "Visibility", visibility);

      // resource element name
      String elemName = aArgs.get("elem");
      if (elemName != null)
         iCFSProxy.SetAt(tnamePath + "Elem", elemName);

      // resource extractor
      String extractor = aArgs.get("extract");
      if (extractor != null)
         iCFSProxy.SetAt(tnamePath + "Extract", extractor);

      // resource regular expression
      String regEx = aArgs.get("regex");
      if (regEx != null)
         iCFSProxy.SetAt(tnamePath + "RegEx", regEx);

      // localization file
      String locFile = aArgs.get("locfile");
      if (locFile != null)
         iCFSProxy.SetAt(tnamePath + "LocalizationFile", locFile);

      // technical info
      String info = aArgs.get("info");
      if (info != null)
         iCFSProxy.SetAt(tnamePath + "Info", info);

      // user info
      String userInfo = aArgs.get("userinfo");
      if (userInfo != null)
         iCFSProxy.SetAt(tnamePath + "UserInfo", userInfo);

      // server/method dependencies

      String server = aArgs.get("server");
      // Server, Method, Host, Cached, the parameters and both constraints are written only when
      // server and method are both given; otherwise those arguments are ignored.
      if (server != null)
      {
         String method = aArgs.get("method");
         if (method != null)
         {
            iCFSProxy.SetAt(tnamePath + "Server", server);
            iCFSProxy.SetAt(tnamePath + "Method", method);
            String host = iEnvHandler.Resolve(aArgs.get("host"));
            if (host != null)
               iCFSProxy.SetAt(tnamePath + "Host", host);
            if (aArgs.containsKey("cached"))
               iCFSProxy.SetAt(tnamePath + "Cached", Boolean.TRUE);

            // parameters
            for (int i=1; i<5; i++)
            {
               String aKey = "P"+i;
               String aPrimArgConst = aArgs.get(aKey);
               if (aPrimArgConst != null)
               {
                  BG_THumanReadableInputStream hris 
                     = new BG_THumanReadableInputStream
                           (new StringReader(aPrimArgConst));
                  Object aPrimArg 
                     = hris.ReadObject();
                  iCFSProxy.SetAt(tnamePath + aKey, aPrimArg);
               }
            }

            // definition constraint
            String definition = aArgs.get("definition");
            if (definition != null)
            {
               BG_THumanReadableInputStream hris 
                  = new BG_THumanReadableInputStream
                        (new StringReader(definition));
               Object aPrimArg 
                  = hris.ReadObject();
               iCFSProxy.SetAt(tnamePath + "Definition", aPrimArg);

            }

            // dependencies constraint
            String dependencies = aArgs.get("dependencies");
            if (dependencies != null)
            {
               BG_THumanReadableInputStream hris 
                  = new BG_THumanReadableInputStream
                        (new StringReader(dependencies));
               Object aPrimArg 
                  = hris.ReadObject();
               iCFSProxy.SetAt(tnamePath + "Dependencies", aPrimArg);
            }
         }
      }
      
      // value, strvalue and envvalue all write the same Value key in this order, so when several
      // are given the last one present wins.
      String val = aArgs.get("value");
      if (val != null)
      {
         BG_THumanReadableInputStream hris 
            = new BG_THumanReadableInputStream(new StringReader(val));
         Object aPrimArg = hris.ReadObject();
         iCFSProxy.SetAt(tnamePath + "Value", aPrimArg);
      }

      // name attribute for special handling of command line offered names 
      // without hr streaming
      val = aArgs.get("strvalue");
      if (val != null)
      {
         iCFSProxy.SetAt(tnamePath + "Value", val);
      }

      // The env value is resolved; if resolution throws or leaves the text unchanged, an empty
      // string is stored. An unresolvable "%FOO%" thus becomes "".
      val = aArgs.get("envvalue");
      if (val != null)
      {
         String t1 = null;
         try
         {
            t1 = iEnvHandler.Resolve(val);
            if ((t1 != null) && t1.equals(val))
               t1 = null;
         } 
         catch (Throwable xIgnore) {}
         if (t1 == null)
            t1 = "";
         iCFSProxy.SetAt(tnamePath + "Value", t1);
      }

      return result;
   }


   /**
    * Deletes one template node, or with template "*" the whole resource node; delete failures are
    * ignored.
    */
   private int DoRemTName(Hashtable<String, String> aArgs) throws Exception
   {
      int result = 0;

      String res = iEnvHandler.Resolve(aArgs.get("resource"));
      String sTemplate = aArgs.get("template");
      boolean remSet = aArgs.containsKey("rmset");

      String tnamePath = "/Resources/" + res;
      boolean notRemAll = !("*".equals(sTemplate));
      if (notRemAll)
        tnamePath += "/" + sTemplate;

      try {iCFSProxy.Delete(tnamePath);} catch (Throwable xIgnore) {}

      if (notRemAll || remSet)
         return result;

      // "*" without rmset: re-create the emptied resource node
      String treePath = "/Resources/" + res + "/";
      AE_TUtl.EnsureParentKeys(iCFSProxy, treePath, 1);

      return result;
   }
}
