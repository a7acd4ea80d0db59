/*
 * Answers remote commands for the press-management task. Process reads the command name from the
 * "M" argument, runs a query or control action, and returns the result object to the caller.
 * Capability queries use host P1 and press id P2 to find a press through the shared DFE_TManager,
 * then reach its capabilities provider and copy what it reports, usually sorted; a missing press,
 * provider or collection yields null rather than an error. Ticket queries ask the press directly.
 * Start, stop, restart and info commands go straight to the manager, and log-level commands change
 * log4j levels at runtime.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IFinishingMark;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Server implements BGM_IHandler {
   
   private static final Logger sLogger = Logger.getLogger(Server.class);
   
   /**
    * Command names compared against the "M" argument in Process; the Get... queries must match
    * exactly in case, while debug, help, stop, the DFE start/stop/restart and the two level
    * commands are matched ignoring case.
    */
   private static String sDebug = "debug";
   private static String sHelp = "Help";
   private static String sRestartDFE = "restartdfe";
   private static String sStopDFE = "stopdfe";
   private static String sStartDFE = "startdfe";
   private static String sRestartDFES = "restartdfes";
   private static String sStartDFES = "startdfes";
   private static String sStopDFES = "stopdfes";
   private static String sGetFinishingMarks = "GetFinishingMarks";
   private static String sGetSubstrates = "GetSubstrates";
   private static String sGetSRTemplateNames = "GetSRTemplateNames";
   private static String sGetInkSets = "GetInkSets";
   private static String sGetColorStrategies = "GetColorStrategies";
   private static String sGetColorStrategyInfos = "GetColorStrategyInfos";
   private static String sGetDFETickets = "GetDFETickets";
   private static String sGetDFETicketsPP = "GetDFETicketsPP";
   private static String sGetAllDFETickets = "GetAllDFETickets";
   private static String sStopIt = "StopIt";
   private static String sStop = "Stop";
   private static String sGetDeviceInfos = "GetDeviceInfos";
   private static String sSetLogLevel = "SetLogLevel";
   private static String sSetDebugLevel = "SetDebugLevel";
   
   /**
    * Shared source of presses, the deployment type and DFE control actions; every query and DFE
    * command goes through it, so it must be non-null for those commands.
    */
   private final DFE_TManager iManager;
   
   Server(DFE_TManager manager) {
      super();
      iManager = manager;
   }

   /**
    * Builds one map per colour strategy with keys Name, DefaultInks and ExtraInks, kept in the
    * order the provider returns them, unlike getColorStrategies which sorts. Returns null if the
    * press, its provider or the strategy collection is missing; an empty collection gives an empty
    * list.
    */
   private List<? extends Map> getColorStrategyInfos(String server, String PressId, String workflow) {
     List<? extends Map> result = null;
      
      DFE_TPress press = iManager.getPress(server, PressId);
      if (press != null) {
         DFE_IDevCapsProvider capsProvider = press.getDevCapsProvider();
         if (capsProvider != null) {
            Collection<? extends DFE_IColorStrategy> strategies = null;
            // we use DFE_IDevCapsProvider2.getAllColorStrategies if available, and fallback to DFE_IDevCapsProvider.getAllColorStrategies otherwise
            if (capsProvider instanceof DFE_IDevCapsProvider2) {
               // Only the workflow-aware provider takes a workflow, and a null one defaults to the
               // dynamic workflow; the older provider path ignores the workflow argument entirely.
               if (workflow == null) {
                  workflow = "dynamicWorkflow";
               }
               strategies = ((DFE_IDevCapsProvider2) capsProvider).getAllColorStrategies(workflow);
            } else {
               strategies = capsProvider.getAllColorStrategies();
            }
            if (strategies != null) {
               final List<Map> resultTmp = new ArrayList<Map>(strategies.size());
               for (DFE_IColorStrategy strategy : strategies) {
                  final Map<String,Object> map = new HashMap<String,Object>(3);
                  map.put("Name", strategy.getName());
                  map.put("DefaultInks", strategy.getDefaultInks());
                  map.put("ExtraInks", strategy.getExtraOutputInks());
                  resultTmp.add(map);
               }
               result = resultTmp;
            }
         }
      }
      return result;
   }
   
   /**
    * Same lookup as getColorStrategyInfos but keeps only the names, sorted with the default-locale
    * Collator so the order follows language rules rather than raw character codes.
    */
   private List<String> getColorStrategies(String server, String PressId, String workflow) {
      List<String> result = null;
      
      DFE_TPress press = iManager.getPress(server, PressId);
      if (press != null) {
         DFE_IDevCapsProvider capsProvider = press.getDevCapsProvider();
         if (capsProvider != null) {
            Collection<? extends DFE_IColorStrategy> strategies = null;
            // we use DFE_IDevCapsProvider2.getAllColorStrategies if available, and fallback to DFE_IDevCapsProvider.getAllColorStrategies otherwise
            if (capsProvider instanceof DFE_IDevCapsProvider2) {
               if (workflow == null) {
                  workflow = "dynamicWorkflow";
               }
               strategies = ((DFE_IDevCapsProvider2) capsProvider).getAllColorStrategies(workflow);
            } else {
               strategies = capsProvider.getAllColorStrategies();
            }
            if (strategies != null) {
               final List<String> resultTmp = new ArrayList<String>(strategies.size());
               for (DFE_IColorStrategy strategy : strategies) {
                  resultTmp.add(strategy.getName());
               }
               Collections.sort(resultTmp, Collator.getInstance());
               result = resultTmp;
            }
         }
      }
      return result;
   }

   /**
    * Copies the provider's ink set names into a new list and sorts that list by the default-locale
    * Collator; null if the press, provider or collection is missing.
    */
   private List<String> getInkSets(String server, String PressId) {
      List<String> result = null;
       
      DFE_TPress press = iManager.getPress(server, PressId);
      if (press != null) {
         DFE_IDevCapsProvider capsProvider = press.getDevCapsProvider();
         if (capsProvider != null) {
            Collection<String> inkSets = capsProvider.getInkSets();
            if (inkSets != null) {
               final List<String> resultTmp = new ArrayList<String>(inkSets.size());
               resultTmp.addAll(inkSets);
               Collections.sort(resultTmp, Collator.getInstance());
               result = resultTmp;
            }
         }
      }
      return result;
   }

   /**
    * Returns the finishing mark names for a press, without duplicates and sorted by the
    * default-locale Collator, or null if the press or provider is missing; every provider call
    * here passes true as its first argument.
    */
   private List<String> getFinishingMarks(String server, String PressId, String workflow) {
      List<String> result = null;
       
      DFE_TPress press = iManager.getPress(server, PressId);
      if (press != null) {
         DFE_IDevCapsProvider capsProvider = press.getDevCapsProvider();
         if (capsProvider != null) {
            Collection<String> allNames = null;
            // we use DFE_IDevCapsProvider2.getFinishingMarks if available, and fallback to DFE_IDevCapsProvider.getFinishingMarks otherwise
            if (capsProvider instanceof DFE_IDevCapsProvider2) {
               // With no workflow, names from both workflows go into one HashSet so a mark present
               // in both appears once: classic {A, B} and dynamic {B, C} give [A, B, C]. On this
               // path the result is an empty list, not null, even when both calls return null.
               if (workflow == null) {
                  allNames = new HashSet<String>();
                  // no workflow given: merge the mark names of the classic and the dynamic workflow
                  Collection<? extends DFE_IFinishingMark> marks1 = ((DFE_IDevCapsProvider2) capsProvider).getFinishingMarks(true, "classicWorkflow");
                  if (marks1 != null) {
                     for (DFE_IFinishingMark mark : marks1) {
                        allNames.add(mark.getName());
                     }
                  }
                  Collection<? extends DFE_IFinishingMark> marks2 = ((DFE_IDevCapsProvider2) capsProvider).getFinishingMarks(true, "dynamicWorkflow");
                  if (marks2 != null) {
                     for (DFE_IFinishingMark mark : marks2) {
                        allNames.add(mark.getName());
                     }
                  }
               } else {
                  // An explicit workflow queries only that workflow; a null collection leaves
                  // allNames null, so the method returns null.
                  Collection<? extends DFE_IFinishingMark> marks = ((DFE_IDevCapsProvider2) capsProvider).getFinishingMarks(true, workflow);
                  if (marks != null) {
                     allNames = new HashSet<String>(marks.size());
                     for (DFE_IFinishingMark mark : marks) {
                        allNames.add(mark.getName());
                     }
                  }
               }
            } else {
               // The older provider already returns names and has no workflow parameter, so the
               // workflow argument is ignored here.
               allNames = capsProvider.getFinishingMarks(true);
            }
            if (allNames != null) {
               final List<String> resultTmp = new ArrayList<String>(allNames.size());
               resultTmp.addAll(allNames);
               Collections.sort(resultTmp, Collator.getInstance());
               result = resultTmp;
            }
         }
      }
      return result;
   }

   /**
    * Orders the [name, ID] entries built by getSubstrates, so index 1 is the ID; null lists sort
    * last, and each list must have at least two elements.
    */
   private static class SubstrateComparator implements Comparator<List<String>> {
      // Compares on substrate IDs
      @Override
      public int compare(List<String> o1, List<String> o2) {
         if (o1 == o2) {
            return 0;
         }
         if (o1 == null) {
            return 1;
         }
         if (o2 == null) {
            return -1;
         }
         // A default-locale Collator is obtained on every comparison, so IDs are ordered by
         // language rules rather than raw char codes.
         return Collator.getInstance().compare(o1.get(1), o2.get(1));
      }
      
   }
   
   /**
    * Returns one [name, ID] pair per non-null substrate, sorted by ID; null entries in the
    * provider's collection are skipped, and a missing press, provider or collection gives null.
    */
   private ArrayList<ArrayList<String>> getSubstrates(String server, String PressId) {
      ArrayList<ArrayList<String>> result = null;
                
      DFE_TPress press = iManager.getPress(server, PressId);
      if (press != null) {
         DFE_IDevCapsProvider capsProvider = press.getDevCapsProvider();
         if (capsProvider != null) {
            Collection<? extends DFE_ISubstrate> substrates = capsProvider.getSubstrates();
            if (substrates != null) {
               final ArrayList<ArrayList<String>> resultTmp = new ArrayList<ArrayList<String>>();
               for (DFE_ISubstrate substrate : substrates) {
                  if (substrate != null) {
                     // Capacity two matches the name-then-ID pair that SubstrateComparator relies
                     // on.
                     ArrayList<String> substrateInfo = new ArrayList<String>(2);
                     substrateInfo.add(substrate.getName());
                     substrateInfo.add(substrate.getID());
                     resultTmp.add(substrateInfo);
                  }
               }
               Collections.sort(resultTmp, new SubstrateComparator());
               result = resultTmp;
            }
         }
      }
      return result;
   }
   
   /**
    * Returns sorted template names only for a non-DFE deployment whose press has a workflow-aware
    * provider; every other case, including a null or older provider, returns null.
    */
   private ArrayList<String> getSRTemplateNames(String server, String PressId) {
      ArrayList<String> result = null;
                
      // Under the DFE deployment the press is never looked up.
      if (DFE_TManager.Deployment.DFE.equals(iManager.getDeployment())) {
         return result;
      }

      DFE_TPress press = iManager.getPress(server, PressId);
      if (press != null) {
         DFE_IDevCapsProvider capsProvider = press.getDevCapsProvider();
         if (capsProvider instanceof DFE_IDevCapsProvider2) {
            Collection<String> templates = ((DFE_IDevCapsProvider2) capsProvider).getSnRTemplateNames();
            if (templates != null) {
               final ArrayList<String> resultTmp = new ArrayList<String>(templates.size());
               resultTmp.addAll(templates);
               Collections.sort(resultTmp, Collator.getInstance());
               result = resultTmp;
            }
         }
      }
      return result;
   }

   /**
    * Null lists sort last, so a shorter list such as ["b"] precedes ["a", "x"] whatever their
    * contents. Collator.compare on Objects casts both to String, so the first entries must be
    * Strings or the sort throws ClassCastException.
    */
   private static class TicketInfoComparator implements Comparator<List> {
      // Compares on list size first, then on the first entry
      @Override
      public int compare(List o1, List o2) {
         if (o1 == o2) {
            return 0;
         }
         if (o1 == null) {
            return 1;
         }
         if (o2 == null) {
            return -1;
         }
         if (o1.size() < o2.size()) {
            return -1;
         } else if (o1.size() > o2.size()) {
            return 1;
         }
         // Two empty lists have no first entry, so they count as equal here; without this check
         // get(0) would throw.
         if (o1.isEmpty() && o2.isEmpty()) {
            return 0;
         }
         return Collator.getInstance().compare(o1.get(0), o2.get(0));
      }
      
   }
   /**
    * Sorts the ticket list returned by the press in place with TicketInfoComparator before handing
    * it back.
    */
   private ArrayList<ArrayList<String>> getDFETicketsPP(String server, String PressId) {
      ArrayList<ArrayList<String>> result = null;
      
      DFE_TPress press = iManager.getPress(server, PressId);
      if (press != null) {
         result = press.getDFETicketsPP();
         Collections.sort(result, new TicketInfoComparator());
      }
      return result;
   }
     
   /**
    * Returns the press's full ticket list unsorted, or null for an unknown press.
    */
   private ArrayList<ArrayList<String>> getAllDFETickets(String server, String PressId) {
      ArrayList<ArrayList<String>> result = null;
      
      DFE_TPress press = iManager.getPress(server, PressId);
      if (press != null) {
         result = press.getAllDFETickets();
      }
      return result;
   }
   
   /**
    * Passes boolEvents through to the press; Process only calls this when GetDFETickets supplies
    * P3.
    */
   private ArrayList<ArrayList<String>> getDFETickets(String server, String PressId, boolean boolEvents) {
      ArrayList<ArrayList<String>> result = null;
      
      DFE_TPress press = iManager.getPress(server, PressId);
      if (press != null) {
         result = press.getDFETickets(boolEvents);
      }
      return result;
   }
   
   /**
    * P1 is the host, P2 the press id, and P3 either a workflow name or, for GetDFETickets, a
    * Boolean. A null or unknown method name matches no branch and ends in NoSuchMethodException.
    */
   @Override
   public Object Process(BGM_TServer iServer, Hashtable iCommArgs) throws Exception {
      String method = (String) iCommArgs.get("M");
      sLogger.debug("Received method " + method);
      if (sGetDeviceInfos.equals(method)) {
         return iManager.getDeviceInfos();
      } else if (sGetFinishingMarks.equals(method)) {
         return getFinishingMarks((String) iCommArgs.get("P1"), (String) iCommArgs.get("P2"), (String) iCommArgs.get("P3"));
      } else if (sGetSubstrates.equals(method)) {
         return getSubstrates((String) iCommArgs.get("P1"), (String) iCommArgs.get("P2"));
      } else if (sGetSRTemplateNames.equals(method)) {
         return getSRTemplateNames((String) iCommArgs.get("P1"), (String) iCommArgs.get("P2"));
      } else if (sGetInkSets.equals(method)) {
         return getInkSets((String) iCommArgs.get("P1"), (String) iCommArgs.get("P2"));
      } else if (sGetColorStrategyInfos.equals(method)) {
         return getColorStrategyInfos((String) iCommArgs.get("P1"), (String) iCommArgs.get("P2"), (String) iCommArgs.get("P3"));
      } else if (sGetColorStrategies.equals(method)) {
         return getColorStrategies((String) iCommArgs.get("P1"), (String) iCommArgs.get("P2"), (String) iCommArgs.get("P3"));
      } else if (sGetDFETickets.equals(method)) {
         // A missing P3 means no event flag, so the full ticket list is returned instead; a
         // non-Boolean P3 fails the cast with ClassCastException.
         final Boolean withEvents = (Boolean) iCommArgs.get("P3");
         if (withEvents == null) {
            return getAllDFETickets((String) iCommArgs.get("P1"), (String) iCommArgs.get("P2"));
         }
         return getDFETickets((String) iCommArgs.get("P1"), (String) iCommArgs.get("P2"), withEvents);
      } else if (sGetAllDFETickets.equals(method)) {
         return getAllDFETickets((String) iCommArgs.get("P1"), (String) iCommArgs.get("P2"));
      } else if (sGetDFETicketsPP.equals(method)) {
         return getDFETicketsPP((String) iCommArgs.get("P1"), (String) iCommArgs.get("P2"));
      } else if (sDebug.equalsIgnoreCase(method)) {
         return iManager.getDebugInfo();
      } else if (sRestartDFE.equalsIgnoreCase(method)) {
         String server = (String) iCommArgs.get("P1");
         return iManager.restartDFE(server);
      } else if (sStopDFE.equalsIgnoreCase(method)) {
         String server = (String) iCommArgs.get("P1");
         return iManager.stopDFE(server);
      } else if (sStartDFE.equalsIgnoreCase(method)) {
         String server = (String) iCommArgs.get("P1");
         return iManager.startDFE(server);
      } else if (sRestartDFES.equalsIgnoreCase(method)) {
         return iManager.restartDFES();
      } else if (sStartDFES.equalsIgnoreCase(method)) {
         return iManager.startDFES();
      } else if (sStopDFES.equalsIgnoreCase(method)) {
         return iManager.stopDFES();
      } else if (sStopIt.equalsIgnoreCase(method) || sStop.equalsIgnoreCase(method)) {
         // Stop and StopIt both call TW_TTask.UnInit with Main's class name, then return TRUE to
         // the caller.
         TW_TTask.UnInit(Main.class.getName());
         return Boolean.TRUE;
      } else if (sSetDebugLevel.equalsIgnoreCase(method)) {
         // P1 must be an Integer, or the cast or unboxing throws. Below 5 gives INFO, 5 to 9
         // DEBUG, and 10 or more ALL, so 7 selects DEBUG and a negative value INFO.
         int iLevel = ((Integer) iCommArgs.get("P1")).intValue();
         Level level = Level.INFO;

         if (iLevel >= 10) {
            level = Level.ALL;
         } else if (iLevel >= 5) {
            level = Level.DEBUG;
         }
         // Both the root and the bstask package logger are set, because in log4j a logger with its
         // own level ignores the root's; setting only the root could leave this package unchanged.
         Logger.getRootLogger().setLevel(level);
         Logger.getLogger("com.ralletor.bg.core.dpc.bstask").setLevel(level);

         iServer.DBG_Type(0, "Log4j level set to " + level);
         return "log4j level set to " + level.toString();
      } else if (sSetLogLevel.equalsIgnoreCase(method)) {
         // Finer scale than SetDebugLevel: below 2 FATAL, 2-3 ERROR, 4-5 WARN, 6-7 INFO, 8-9
         // DEBUG, 10 or more ALL; for example 5 selects WARN and 9 selects DEBUG.
         int iLevel = ((Integer) iCommArgs.get("P1")).intValue();
         Level level = Level.FATAL;

         if (iLevel >= 10) {
            level = Level.ALL;
         } else if (iLevel >= 8) {
            level = Level.DEBUG;
         } else if (iLevel >= 6) {
            level = Level.INFO;
         } else if (iLevel >= 4) {
            level = Level.WARN;
         } else if (iLevel >= 2) {
            level = Level.ERROR;
         }
         Logger.getRootLogger().setLevel(level);
         Logger.getLogger("com.ralletor.bg.core.dpc.bstask").setLevel(level);

         iServer.DBG_Type(0, "Log4j level set to " + level);
         return "LogLevel set to " + level.toString();
      } else if (sHelp.equalsIgnoreCase(method)) {
         // Returns usage lines in a Vector, with arguments in angle brackets and the workflow
         // choices in parentheses.
         Vector iRet = new Vector();
         iRet.add(sHelp);
         iRet.add(sDebug);
         iRet.add(sSetLogLevel + " 0 = FATAL, 2 = ERROR, 4 = WARN, 6 = INFO,  8 = DEBUG, 10 = ALL");
         iRet.add(sSetDebugLevel + " 0 = INFO,  5 = DEBUG, 10 = ALL");
         iRet.add(sStop);
         iRet.add(sStartDFES);
         iRet.add(sStopDFES);
         iRet.add(sRestartDFES);
         iRet.add(sStopDFE + " <host>");
         iRet.add(sStartDFE + " <host>");
         iRet.add(sRestartDFE + " <host>");
         iRet.add(sGetDeviceInfos);
         iRet.add(sGetFinishingMarks + " <host> <press id> (classicWorkflow|dynamicWorkflow)");
         iRet.add(sGetSubstrates + " <host> <press id>");
         iRet.add(sGetInkSets + " <host> <press id>");
         iRet.add(sGetColorStrategies + " <host> <press id> (classicWorkflow|dynamicWorkflow)");
         iRet.add(sGetColorStrategyInfos + " <host> <press id> (classicWorkflow|dynamicWorkflow)");
         iRet.add(sGetDFETickets + " <host> <press id> <variable>");
         iRet.add(sGetAllDFETickets + " <host> <press id>");
         iRet.add(sGetSRTemplateNames + " <host> <press id>");
         return iRet;
      } else {
         throw new NoSuchMethodException(method);
      }
   }
}
