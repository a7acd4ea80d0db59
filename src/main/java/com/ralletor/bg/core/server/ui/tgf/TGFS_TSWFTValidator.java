/*
 * Collects validation warnings for a workflow and for every nested sub-workflow reached through
 * task nodes whose ticket task name is "swft" and that have a copied ticket spec. validateWorkflow
 * works through a first-in-first-out queue of entries. Each entry pairs a handler with its ticket,
 * a path built from node IDs and a name built from node names. For each entry it runs seven checks
 * that append to one shared warning list, then queues the qualifying child workflows. Child
 * handlers are cached in iHandlers by path, so later runs reuse them until clearHandlers is
 * called.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TGFS_TSWFTValidator {
   /**
    * Handler cache keyed by the slash-joined node-ID path. It is filled by setHandler and lazily
    * by validateWorkflow, and it persists across calls.
    */
   private Map<String, TGFS_TSWFTHandler> iHandlers = new HashMap<>();

   public void setHandler(String path, TGFS_TSWFTHandler handler) {
      this.iHandlers.put(path, handler);
   }

   public TGFS_TSWFTHandler getHandler(String path) {
      return this.iHandlers.get(path);
   }

   public void clearHandlers() {
      this.iHandlers.clear();
   }

   /**
    * Warnings come out level by level: all of the root's warnings first, then each child's in the
    * order the child was found. Every child's path and name extend the parent's. For example, root
    * path "r" and name "Main" with a child of ID 5 named "Sub" give "r/5" and "Main/Sub".
    */
   public List<TGFS_TSWFTValidateWarning> validateWorkflow(TGFS_TSWFTHandler rootHandler, String rootPath, String rootName) {
      ArrayList warnings = new ArrayList();
      // The root's own ticket, whose published options the unused-parameter check compares against
      // the root's task nodes.
      AT_TTicket rootTicket = rootHandler.getSWFTModel().getPublicParametersModel().getTicketPublicParametersModel().getTicket();
      ArrayList<Entry> queue = new ArrayList<>();
      queue.add(new Entry(rootTicket, rootHandler, rootPath, rootName));

      // Walk the workflow and all nested sub-workflows breadth-first
      while(!queue.isEmpty()) {
         // Taking from index 0 and appending at the end makes the list a queue, so traversal is
         // breadth-first.
         Entry entry = queue.remove(0);
         TGFS_TSWFTHandler handler = entry.getHandler();
         AT_TTicket ticket = entry.getTicket();
         String path = entry.getPath();
         String name = entry.getName();
         // The order of these calls fixes the order of warnings within one workflow.
         addUnreachableNodes(warnings, handler, path, name);
         addBrokenTaskNodes(warnings, handler, path, name);
         addIncompatibleTransitions(warnings, handler, path, name);
         addSoonOutdatedTaskNodes(warnings, handler, path, name);
         addOutdatedTaskNodes(warnings, handler, path, name);
         addClassicTaskNodes(warnings, handler, path, name);
         addUnusedPublicParameters(warnings, handler, ticket, path, name);
         List<TGFS_TBSTaskNode> childWorkflows = getChildWorkflows(handler);

         for(TGFS_TBSTaskNode childNode : childWorkflows) {
            // Children without a copied ticket spec are neither queued nor descended into.
            if (childNode.hasCopiedTicketSpec()) {
               // The child's ticket becomes the reference ticket for the child's own
               // unused-parameter check.
               AT_TTicket childTicket = childNode.getTicket();
               String childPath = path + "/" + childNode.getID();
               String childName = name + "/" + childNode.getName();
               TGFS_TSWFTHandler childHandler = this.iHandlers.get(childPath);
               if (childHandler == null) {
                  // When createInstance returns null, the child is skipped without a warning and
                  // nothing is cached, so a later run tries to create it again.
                  childHandler = TGFS_TSWFTHandler.createInstance(handler.getMain(), childNode);
                  if (childHandler != null) {
                     this.iHandlers.put(childPath, childHandler);
                  }
               }

               if (childHandler != null) {
                  queue.add(new Entry(childTicket, childHandler, childPath, childName));
               }
            }
         }
      }

      return warnings;
   }

   /**
    * Any node except the start state is reported unless at least one input channel has an edge
    * from findPinEdges(channel, false, true). A node with no input channels at all is also
    * reported, because the flag starts out true.
    */
   private static void addUnreachableNodes(List<TGFS_TSWFTValidateWarning> warnings, TGFS_TSWFTHandler handler, String path, String name) {
      for(WFE_TWFNode node : handler.getWFNodes()) {
         if (!"start-state".equals(node.getType())) {
            boolean unreachable = true;

            for(WFE_TInputChannel channel : (Collection<WFE_TInputChannel>) (Collection) node.getInputChannels()) {
               List edges = handler.findPinEdges(channel, false, true);
               if (!edges.isEmpty()) {
                  unreachable = false;
                  break;
               }
            }

            if (unreachable) {
               warnings.add(TGFS_TSWFTValidateWarning.createUnreachableNodeWarning(path, name, node, Loc.translate("tgf.bswfedit.valid.unreachable", node.getName())));
            }
         }
      }

   }

   private static void addBrokenTaskNodes(List<TGFS_TSWFTValidateWarning> warnings, TGFS_TSWFTHandler handler, String path, String name) {
      for(TGFS_TBSTaskNode node : handler.getBSTaskNodes()) {
         if (node.isBroken()) {
            // The message carries the node name and the short ticket name of the broken reference
            // spec.
            warnings.add(TGFS_TSWFTValidateWarning.createBrokenTaskNodeWarning(path, name, node, Loc.translate("tgf.bswfedit.valid.broken", node.getName(), TGFS_TTicket.ShortTicketName(node.getBrokenReferenceSpec()))));
         }
      }

   }

   /**
    * Only edges joining two BS task nodes are checked. Edges touching other node kinds, and tasks
    * whose application lookup returns null, produce no warning.
    */
   private static void addIncompatibleTransitions(List<TGFS_TSWFTValidateWarning> warnings, TGFS_TSWFTHandler handler, String path, String name) {
      for(WFE_IEdge edge : (Collection<WFE_IEdge>) (Collection) handler.getEdges()) {
         WFE_INode sourceNode = handler.getPinNode(handler.getEdgeSource(edge));
         WFE_INode targetNode = handler.getPinNode(handler.getEdgeTarget(edge));
         if (handler.isBSTaskNode(sourceNode) && handler.isBSTaskNode(targetNode)) {
            TGFS_TBSTaskNode sourceTask = (TGFS_TBSTaskNode)sourceNode;
            TGFS_TBSTaskNode targetTask = (TGFS_TBSTaskNode)targetNode;
            TGF_TApplication sourceApplication = TGFS_TActions.GetApplication(sourceTask.getTicket().TaskName());
            TGF_TApplication targetApplication = TGFS_TActions.GetApplication(targetTask.getTicket().TaskName());
            if (sourceApplication != null && targetApplication != null) {
               boolean compatible = false;
               // A source with no declared output types, or a target with no declared input types,
               // counts as compatible with anything.
               if (sourceApplication.getOutputTypes().length == 0 || targetApplication.getInputTypes().length == 0) {
                  compatible = true;
               }

               // Otherwise the edge is compatible if the target accepts at least one source output
               // type. With source outputs {A, B}, a target accepting only B passes. A target
               // accepting neither gets a warning that names both tasks.
               for(String outputType : sourceApplication.getOutputTypes()) {
                  if (targetApplication.accepts(outputType)) {
                     compatible = true;
                     break;
                  }
               }

               if (!compatible) {
                  warnings.add(TGFS_TSWFTValidateWarning.createIncompatibleInputWarning(path, name, targetTask, Loc.translate("tgf.bswfedit.valid.incompatible", targetTask.getName(), sourceTask.getName())));
               }
            }
         }
      }

   }

   /**
    * Uses the localized task name when an application is registered for the task, and falls back
    * to the raw ticket task name otherwise; the outdated and classic checks below follow the same
    * pattern.
    */
   private static void addSoonOutdatedTaskNodes(List<TGFS_TSWFTValidateWarning> warnings, TGFS_TSWFTHandler handler, String path, String name) {
      for(TGFS_TBSTaskNode node : handler.getBSTaskNodes()) {
         if (node.isSoonOutdated()) {
            String taskName = node.getTicket().TaskName();
            TGF_TApplication application = TGFS_TActions.GetApplication(taskName);
            if (application != null) {
               taskName = application.getLocalizedTaskName();
            }

            warnings.add(TGFS_TSWFTValidateWarning.createSoonOutdatedTaskWarning(path, name, node, Loc.translate("tgf.bswfedit.valid.soonoutdated", taskName)));
         }
      }

   }

   private static void addOutdatedTaskNodes(List<TGFS_TSWFTValidateWarning> warnings, TGFS_TSWFTHandler handler, String path, String name) {
      for(TGFS_TBSTaskNode node : handler.getBSTaskNodes()) {
         if (node.isOutdated()) {
            String taskName = node.getTicket().TaskName();
            TGF_TApplication application = TGFS_TActions.GetApplication(taskName);
            if (application != null) {
               taskName = application.getLocalizedTaskName();
            }

            warnings.add(TGFS_TSWFTValidateWarning.createOutdatedTaskWarning(path, name, node, Loc.translate("tgf.bswfedit.valid.outdated", taskName)));
         }
      }

   }

   private static void addClassicTaskNodes(List<TGFS_TSWFTValidateWarning> warnings, TGFS_TSWFTHandler handler, String path, String name) {
      for(TGFS_TBSTaskNode node : handler.getBSTaskNodes()) {
         if (node.isClassic()) {
            String taskName = node.getTicket().TaskName();
            TGF_TApplication application = TGFS_TActions.GetApplication(taskName);
            if (application != null) {
               taskName = application.getLocalizedTaskName();
            }

            warnings.add(TGFS_TSWFTValidateWarning.createClassicTaskWarning(path, name, node, Loc.translate("tgf.bswfedit.valid.classic", taskName)));
         }
      }

   }

   /**
    * Each public parameter of each copied-ticket task node must appear among the given ticket's
    * option names as "SWFTResource[<node ID>][AT_TTicket]/<first option name>". For node ID 7 with
    * first option "dpi", the expected key is "SWFTResource[7][AT_TTicket]/dpi". Only a parameter's
    * first option name is checked.
    */
   private static void addUnusedPublicParameters(List<TGFS_TSWFTValidateWarning> warnings, TGFS_TSWFTHandler handler, AT_TTicket ticket, String path, String name) {
      Set optionNames = getOptionNames(ticket.PublicParameters());

      for(TGFS_TBSTaskNode node : handler.getBSTaskNodes()) {
         if (node.hasCopiedTicketSpec()) {
            List<AT_TPublicParameterGroup> groups = node.getTicket().PublicParameters();
            // A null or empty group list leaves nothing to check for that node.
            if (groups != null && !groups.isEmpty()) {
               for(AT_TPublicParameterGroup group : groups) {
                  for(Object child : group.getChildren()) {
                     // Group children that are not public parameters are skipped.
                     if (child instanceof AT_TPublicParameter) {
                        AT_TPublicParameter parameter = (AT_TPublicParameter)child;
                        List parameterOptionNames = parameter.getOptionNames();
                        // A task parameter counts as used when the workflow ticket publishes it under its resource path
                        if (!optionNames.contains("SWFTResource[" + node.getID() + "][AT_TTicket]/" + (String)parameterOptionNames.get(0))) {
                           warnings.add(TGFS_TSWFTValidateWarning.createUnusedPublicParameterWarning(path, name, node, Loc.translate("tgfs.bswfedit.valid.unusedpublicparameter.description", parameter.getDisplayName()), parameter));
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Matches task nodes whose ticket task name is exactly "swft". The copied-spec filter is
    * applied by the caller, not here.
    */
   private static List<TGFS_TBSTaskNode> getChildWorkflows(TGFS_TSWFTHandler handler) {
      ArrayList childWorkflows = new ArrayList();

      for(TGFS_TBSTaskNode node : handler.getBSTaskNodes()) {
         if ("swft".equals(node.getTicket().TaskName())) {
            childWorkflows.add(node);
         }
      }

      return childWorkflows;
   }

   /**
    * Flattens the option names of every parameter in every group into one set. A null or empty
    * list yields an empty set, so every task parameter of that workflow is then reported as
    * unused.
    */
   private static Set<String> getOptionNames(List<AT_TPublicParameterGroup> groups) {
      if (groups != null && !groups.isEmpty()) {
         HashSet optionNames = new HashSet();

         for(AT_TPublicParameterGroup group : groups) {
            for(Object child : group.getChildren()) {
               if (child instanceof AT_TPublicParameter) {
                  optionNames.addAll(((AT_TPublicParameter)child).getOptionNames());
               }
            }
         }

         return optionNames;
      } else {
         return new HashSet();
      }
   }

   /**
    * Queue element holding the ticket, handler, ID path and name path of one workflow level. The
    * constructor takes the path before the name.
    */
   private static class Entry {
      private AT_TTicket mTicket;
      private TGFS_TSWFTHandler mHandler;
      private String mName;
      private String mPath;

      public Entry(AT_TTicket ticket, TGFS_TSWFTHandler handler, String path, String name) {
         this.mTicket = ticket;
         this.mHandler = handler;
         this.mPath = path;
         this.mName = name;
      }

      public AT_TTicket getTicket() {
         return this.mTicket;
      }

      public TGFS_TSWFTHandler getHandler() {
         return this.mHandler;
      }

      public String getPath() {
         return this.mPath;
      }

      public String getName() {
         return this.mName;
      }
   }
}
