/*
 * Supplies the task plugin's filter pieces through static factory methods: a list of templates,
 * each pairing a task attribute name with a translated label, a rule class and, for most of them,
 * a renderer that edits or offers values. It also supplies a predicate evaluator that reads task
 * attributes through a name-to-column dictionary, and the query builder and filter set factory
 * taken from TM_TFilter. Nested renderer classes fix the choices, icons and labels for the state,
 * task level, source type and boolean attributes. Two string providers fetch ticket names and
 * server hosts each time their strings are requested. The static initializer registers the
 * localization database before any translation in the class runs.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.tasks;

import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.taskmanager.filter.TM_TFilter;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TFactory;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TDeviceStringRuleRenderer;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_THotFolderURLRuleRenderer;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TMergeQueueStringRuleRenderer;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TSnDSubstrateStringRuleRenderer;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TTaskStringRuleRenderer;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TUplPtStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.core.predicate.BG_TURLRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;

/**
 * This class provides some factory methods to retrieve various default filter elements
 * associated with the task viewing plugin.
 * 
 */
public class PL_TTasksFilter
{
   static {
      // Runs once when the class is initialized, which happens before any of its static methods
      // execute, so the tasksplugin keys translated below are registered before the first
      // Loc.translate call here.
      Loc.addDatabase("tasksplugin");
   }
   
   /**
    * Acquires default templates for the plugins frame context. This
    * is equivalent to <code>getTemplates(theFrameContext.GetProxyProvider())</code>
    * 
    * @param theFrameContext a frame context
    * @return the templates for the components associated with the frame context.
    */
   public static List<BG_TTemplate> getTemplates(PL_IFrameContext theFrameContext)
   {
      return getTemplates(theFrameContext.GetProxyProvider());
   }
   
   /**
    * Get the templates that the user can use to create filter predicates.
    *
    * @param theProxyProvider the resource container used by the renderers
    * @return a List of predefined templates to be used
    */
   public static List<BG_TTemplate> getTemplates(BG_IResourceContainer theProxyProvider)
   {
	   
      // The list keeps insertion order, so the order of the add calls below is the order in which
      // callers such as the filter provider receive the templates; it is a raw ArrayList returned
      // as List<BG_TTemplate>.
      ArrayList rrval = new ArrayList();
      BG_TStringRuleRenderer theTicketRenderer = null;
      try
      {
         // The monitor is looked up through the given resource container and kept by the provider,
         // which asks it for tickets on every getStrings call, so the offered names match the
         // tickets present when the user browses.
         TGFS_TTicketMonitor theTicketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(theProxyProvider);
         
         TicketNameStringProvider theTicketProvider = new TicketNameStringProvider(theTicketMonitor);
         theTicketRenderer = new BG_TStringRuleRenderer(theTicketProvider);
      }
      catch (Exception e)
      {
         // the ticket names cannot be rendered; the ticket template gets no renderer
         e.printStackTrace();
      }      
       
           
      // create the conditions
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 7), Loc.translate("tasksplugin.attribute.FILE_NAME"), "", BG_TStringRule.class)); //$NON-NLS-1$
      // Each template pairs the attribute name used in predicates, a translated label, an empty
      // string and the rule class; templates given a fifth argument, as here, get that renderer,
      // while the file-name template above uses the constructor without one.
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 4), Loc.translate("tasksplugin.attribute.TASK_TYPE"), "", BG_TStringRule.class, new FV_TTaskStringRuleRenderer())); //$NON-NLS-1$
      // "combined state" is a literal attribute name rather than a TM_TProxy column name, and its
      // compound choice rule is edited through StateRenderer's fixed list of ten states.
      rrval.add(new BG_TTemplate("combined state", Loc.translate("tasksplugin.attribute.STATE"), "", BG_TCompoundChoiceRule.class, new StateRenderer())); //$NON-NLS-1$
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 6), Loc.translate("tasksplugin.attribute.OPERATOR"), "", BG_TStringRule.class, new FV_TOperatorStringRuleRenderer())); //$NON-NLS-1$
      
      // The date attributes use BG_TDateRule with no renderer argument, like the plain string
      // attributes.
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 9), Loc.translate("tasksplugin.attribute.LAUNCHED_DATE"), "", BG_TDateRule.class)); //$NON-NLS-1$
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 26), Loc.translate("tasksplugin.attribute.JOB_NAME"), "", BG_TStringRule.class)); //$NON-NLS-1$
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 1), Loc.translate("tasksplugin.attribute.TASK_ID"), "", BG_TStringRule.class)); //$NON-NLS-1$
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 5), Loc.translate("tasksplugin.attribute.TICKET_NAME"), "", BG_TStringRule.class, theTicketRenderer)); //$NON-NLS-1$
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 10), Loc.translate("tasksplugin.attribute.STARTED_DATE"), "", BG_TDateRule.class)); //$NON-NLS-1$
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 11), Loc.translate("tasksplugin.attribute.FINISHED_DATE"), "", BG_TDateRule.class)); //$NON-NLS-1$
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 27), Loc.translate("tasksplugin.attribute.ORDER_ID"), "", BG_TStringRule.class)); //$NON-NLS-1$
      // A new ServersStringProvider is created on each call of this method; it asks the task
      // manager server for its hosts each time its strings are requested.
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 16), Loc.translate("tasksplugin.attribute.SERVER"), "", BG_TStringRule.class, new BG_TStringRuleRenderer(new ServersStringProvider()))); //$NON-NLS-1$
      
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 22), Loc.translate("tasksplugin.attribute.HOT_FOLDER"), "", BG_TURLRule.class, new FV_THotFolderURLRuleRenderer())); //$NON-NLS-1$
      // These three renderers receive the resource container, unlike the task, operator and device
      // renderers, which are built without arguments.
      rrval.add(new BG_TTemplate("upload point", Loc.translate("tasksplugin.attribute.UPLOAD_POINT"), "", BG_TStringRule.class, new FV_TUplPtStringRuleRenderer(theProxyProvider))); //$NON-NLS-1$
      rrval.add(new BG_TTemplate("SnD Substrate", Loc.translate("tasksplugin.attribute.SnDSUBSTR"), "", BG_TStringRule.class, new FV_TSnDSubstrateStringRuleRenderer(theProxyProvider))); //$NON-NLS-1$
      rrval.add(new BG_TTemplate("merge queue", Loc.translate("tasksplugin.attribute.MERGE_QUEUE"), "", BG_TStringRule.class, new FV_TMergeQueueStringRuleRenderer(theProxyProvider))); //$NON-NLS-1$

      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 31), Loc.translate("tasksplugin.attribute.DEVICE_NAME"), "", BG_TStringRule.class, new FV_TDeviceStringRuleRenderer())); //$NON-NLS-1$
      
      // The three duration attributes share one rule type, and each gets its own measure renderer
      // built with the seconds unit from Unit.getSecondUnit().
      rrval.add(new BG_TTemplate("queue time", Loc.translate("tasksplugin.attribute.QUEUE_TIME"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getSecondUnit()))); //$NON-NLS-1$
      rrval.add(new BG_TTemplate("process time", Loc.translate("tasksplugin.attribute.PROCESS_TIME"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getSecondUnit()))); //$NON-NLS-1$
      rrval.add(new BG_TTemplate("cpu time", Loc.translate("tasksplugin.attribute.CPU_TIME"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getSecondUnit()))); //$NON-NLS-1$
      
      // The last three templates use single-choice rules whose options come from the nested
      // renderers below, each of which begins with a null value paired with an "any" label.
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 2), Loc.translate("tasksplugin.attribute.TASK_LEVEL"), "", BG_TChoiceRule.class, new TaskLevelRenderer()));
      rrval.add(new BG_TTemplate(TM_TProxy.ColumnName((short) 21), Loc.translate("tasksplugin.attribute.SOURCE_TYPE"), "", BG_TChoiceRule.class, new SourceTypeRenderer()));
      rrval.add(new BG_TTemplate("chain", Loc.translate("tasksplugin.attribute.CHAIN"), "", BG_TChoiceRule.class, new BooleanRenderer()));
      return rrval;
   }
   
   /**
    * Takes the evaluator from TM_TFilter and sets a new TaskDictionary on it, so attribute names
    * in predicates are resolved to TM_TTask column data through TaskDictionary.get.
    */
   public static BG_TPredicateEvaluator<TM_TTask> getPredicateEvaluator(PL_IFrameContext theFrameContext)
   {
      BG_TPredicateEvaluator<TM_TTask> evaluator = TM_TFilter.getPredicateEvaluator();
      TaskDictionary dictionary = new TaskDictionary();
      evaluator.setDictionary(dictionary);
      return evaluator;
   }

   /**
    * Get the query builder for this plugin's frame context: the one of TM_TFilter.
    *
    * @param theFrameContext the frame context to use (currently not evaluated).
    */
   public static SQL_TQueryBuilder getQueryBuilder(PL_IFrameContext theFrameContext)
   {
      return TM_TFilter.getQueryBuilder();
   }

   /**
    * Get the filterset factory for this plugin's frame context. This the same
    * filter set factory as the one found in TM_TFilter.
    * 
    * @param theFrameContext the frame context to use (currently not evaluated).
    */
   public static FF_TFactory getFilterSetFactory(PL_IFrameContext theFrameContext)
   {
      return TM_TFilter.getFilterSetFactory();
   }
   
   /**
    * Passes three parallel arrays of ten entries each; the value, icon and translated label at the
    * same index belong together, e.g. index 4 pairs the value "5" with the status_executed icon
    * and the tasks.state.executed label. Adding or removing a state means changing all three
    * arrays at the same position, and the values mix string literals with TM_IIF constants.
    */
   private static class StateRenderer extends BG_TCompoundChoiceRuleRenderer
   {
      public StateRenderer()
      {
         super(new Object[] {
                     "0",
                     "1",
                     "2",
                     "3",
                     "5",
                     TM_IIF.sTESOK,
                     TM_IIF.sTESWarning,
                     TM_IIF.sTESChainFailed,
                     TM_IIF.sTESError,
                     TM_IIF.sTESCanceled
         },
         new Icon[] {
             BG_TImageIcon.LoadImageFor("status_paused"),
             BG_TImageIcon.LoadImageFor("status_paused_untill"),
             BG_TImageIcon.LoadImageFor("status_waiting"),
             BG_TImageIcon.LoadImageFor("status_running"),
             BG_TImageIcon.LoadImageFor("status_executed"),
             BG_TImageIcon.LoadImageFor("status_successfully_done"),
             BG_TImageIcon.LoadImageFor("status_warning_done"),
             BG_TImageIcon.LoadImageFor("status_workflow_failed"),
             BG_TImageIcon.LoadImageFor("status_failed"),
             BG_TImageIcon.LoadImageFor("status_cancelled")},
            new String[] {
               Loc.translate("tasks.state.onhold"),
               Loc.translate("tasks.state.onholduntil"),
               Loc.translate("tasks.state.waiting"),
               Loc.translate("tasks.state.running"),
               Loc.translate("tasks.state.executed"),
               Loc.translate("tasks.state.ok"),
               Loc.translate("tasks.state.warning"),
               Loc.translate("tasks.state.chainfailed"),
               Loc.translate("tasks.state.error"),
               Loc.translate("tasks.state.canceled")});

      }
   }
   
   private static class TaskLevelRenderer extends BG_TChoiceRuleRenderer
   {
      public TaskLevelRenderer()
      {
         // Values and labels are matched by position: null with the ANY label and "tsk" with the
         // MAIN_TASK label.
         super(new Object[] {null, "tsk"}, new String[] {Loc.translate("tasksplugin.operator.ANY"), Loc.translate("tasksplugin.operator.MAIN_TASK")});
      }
   }
   
   private static class SourceTypeRenderer extends BG_TChoiceRuleRenderer
   {
      public SourceTypeRenderer()
      {
         // Six values pair by position with six labels; only the labels are translated, while the
         // untranslated strings are the choice values.
         super(new Object[] {null, "EskoCloud", "UploadPoint", "MQ", "Source", "iCutAutomate"}, new String[] {
            Loc.translate("tasksplugin.sourcetype.ANY"),
            Loc.translate("tasksplugin.sourcetype.ESKO_CLOUD"),
            Loc.translate("tasksplugin.sourcetype.ACCESS_POINTS"),
            Loc.translate("tasksplugin.sourcetype.PLATE_MERGER"),
            Loc.translate("tasksplugin.sourcetype.HOT_FOLDERS"),
            Loc.translate("tasksplugin.sourcetype.GANG_RUN_PRINTING")
         });
      }
   }
   
   private static class BooleanRenderer extends BG_TChoiceRuleRenderer 
   {
      public BooleanRenderer()
      {
         // null, TRUE and FALSE pair by position with the ANY, TRUE and FALSE labels.
         super(new Object[] {null, Boolean.TRUE, Boolean.FALSE}, new String[] {
               Loc.translate("tasksplugin.operator.ANY"), 
               Loc.translate("tasksplugin.operator.TRUE"), 
               Loc.translate("tasksplugin.operator.FALSE")});
      }
   }
   
   /**
    * Supplies the ticket-name choices for the ticket template, using the monitor passed to the
    * constructor.
    */
   private static class TicketNameStringProvider implements BG_IStringProvider
   {
      public TicketNameStringProvider(TGFS_TTicketMonitor theMonitor)
      {
         mTicketMonitor = theMonitor;
      }
         
      public Icon getIcon()
      {
         return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
      }
         
      public String getMessage()
      {
         return Loc.translate("tasksplugin.label.SELECT_ONE_ORE_MORE_TICKET_NAMES");
      }
         
      public String getAttributeName()
      {
            return Loc.translate("tasksplugin.column.TICKET_NAME");
      }
         
      public String[] getStrings()
      {
         // Duplicate names collapse in the set, and the names are then sorted ignoring case; e.g.
         // tickets named "beta", "Alpha" and "beta" give ["Alpha", "beta"], and an empty ticket
         // collection gives an empty array.
         Collection theTickets = mTicketMonitor.getGlobalTickets();
         Set<String> theNames = new HashSet<String>(theTickets.size());
         Iterator iter = theTickets.iterator();
         while (iter.hasNext())
         {
            TGFS_ITicketProxy theProxy = (TGFS_ITicketProxy) iter.next();
            theNames.add(theProxy.getName());
         }
            
         // now copy the information into a list
         ArrayList theList = new ArrayList(theNames.size());
         theList.addAll(theNames);
         Collections.sort(theList, String.CASE_INSENSITIVE_ORDER);
            
         // and eventually change to an array of strings
         String[] rrval = new String[theList.size()];
         theList.toArray(rrval);
            
         return rrval;
      }
         
      private TGFS_TTicketMonitor mTicketMonitor;
   }

   /**
    * Supplies server host names for the server template, fetching them anew from the task manager
    * server on each getStrings call.
    */
   private static class ServersStringProvider implements BG_IStringProvider
   {
      public Icon getIcon()
      {
         return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
      }

      public String getMessage()
      {
         return Loc.translate("tasksplugin.label.SELECT_ONE_ORE_MORE_SERVERS");
      }

      public String getAttributeName()
      {
         return Loc.translate("tasksplugin.column.SERVER");
      }

      public String[] getStrings()
      {
         return getHosts();
      }

      private String[] getHosts()
      {
         try
         {
            // Any Throwable from finding the server, fetching the hosts or copying them (an
            // ArrayStoreException if an element is not a String) is printed and turned into an
            // empty array, so the value browser shows no servers rather than passing the failure
            // on.
            Vector theServers = Finder.getTaskMgrServer().GetHosts();
            String[] rrval = new String[theServers.size()];
            theServers.toArray(rrval);

            return rrval;
         }
         catch (Throwable th)
         {
            th.printStackTrace();
            return new String[0];
         }

      }
   }

   /**
    * Maps predicate attribute names to the column IDs that TM_TTask.GetDataInColumn takes; the two
    * numberings differ, so the name from ColumnName(5) reads column 7 while the name from
    * ColumnName(1) reads column 1.
    */
   private static class TaskDictionary implements BG_IDictionary<TM_TTask>
   {
      public TaskDictionary()
      {
         // Each entry is keyed by the name TM_TProxy.ColumnName returns for the first number, with
         // the second number as the task column to read; an attribute is readable by get only if
         // it has an entry here.
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 1), Short.valueOf((short)1));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 5), Short.valueOf((short)7));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 25), Short.valueOf((short)27));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 26), Short.valueOf((short)28));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 9), Short.valueOf((short)10));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 10), Short.valueOf((short)11));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 11), Short.valueOf((short)12));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 3), Short.valueOf((short)5));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 4), Short.valueOf((short)6));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 27), Short.valueOf((short)29));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 6), Short.valueOf((short)9));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 7), Short.valueOf((short)8));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 16), Short.valueOf((short)18));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 21), Short.valueOf((short)23));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 22), Short.valueOf((short)24));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 19), Short.valueOf((short)21));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 8), Short.valueOf((short)16));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 31), Short.valueOf((short)33));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 15), Short.valueOf((short)17));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 18), Short.valueOf((short)20));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 2), Short.valueOf((short)2));

         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 0), Short.valueOf((short)0));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 28), Short.valueOf((short)30));
         mAttributeToColumnID.put(TM_TProxy.ColumnName((short) 29), Short.valueOf((short)31));
      }

      @Override
      public Object get(TM_TTask task, String attributeName)
      {
         // Unboxing the looked-up Short fails with a NullPointerException when attributeName has
         // no entry in the map.
         Object res = task.GetDataInColumn(mAttributeToColumnID.get(attributeName).shortValue());
         return res;
      }

      /**
       * Filled once in the constructor and only read afterwards by get.
       */
      private HashMap<String, Short> mAttributeToColumnID = new HashMap<String, Short>();
   }
   
}
