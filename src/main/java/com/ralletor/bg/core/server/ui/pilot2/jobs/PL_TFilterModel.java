package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TCUFilterModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TDAFilterModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TJIFilterModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TMSFilterModel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Filter model for the job filters. This class has to be localized.
 *
 */
public class PL_TFilterModel extends FE_TModel
{

   /*
   * Localization stuff
   */
   static
   {
      // Must stay above sDefault and sCustom: static initializers run in textual order, so the
      // pilot2 database is loaded before they are translated.
      Loc.addDatabase("pilot2");
   }
   /**
    * File system preferences key.
    */
   private static final String sCFSKey = "Resources/PilotPlus/JFilters";
   /**
    * Translation for local default filter.
    */
   protected static final String sDefault = Loc.translate("pilot2.nofilter");
   /**
    * Translation for custom filter.
    */
   protected static final String sCustom = Loc.translate("pilot2.custom");
   PL_TJIFilterModel iJIModel = new PL_TJIFilterModel("Info");
   PL_TCUFilterModel iCUModel = new PL_TCUFilterModel("Customer");
   PL_TDAFilterModel iDAModel = new PL_TDAFilterModel("Date");
   PL_TMSFilterModel iMSModel = new PL_TMSFilterModel("Milestones");

   /**
    * Create FilterModel.
    */
   public PL_TFilterModel()
   {
      // Added in the same order as the indices 0 to 3 used by getFilterClass, getFilterModel and
      // getFilterName.
      AddFilterModel(iJIModel);
      AddFilterModel(iCUModel);
      AddFilterModel(iDAModel);
      AddFilterModel(iMSModel);
   }

   /**
    * Returns configuration key.
    */
   public String getCFSKey()
   {
      return sCFSKey;
   }

   /**
    * Returns the localized text for <code>LOCALDEFAULT</code>
    */
   public String getLocDefault()
   {
      return sDefault;
   }

   /**
    * Factory for a set of predefined filters.
    * This set consists of 4 filters:
    *   - Jobs Created Today
    *   - Overdue Jobs
    *     - Milestone ms.endjob due, not done
    *   - Jobs Created Last 7 Days
    *   - Unactivated JDF Imports
    *     - Milestone ms.jdfactivated not done
    *
    * @return HashTable<FilterName> of HashTable<TabName> of name/value pairs.
    */
   public Hashtable getStartFiltersSet()
   {
      // Capacities are only hints; four filters are stored here and Hashtable grows as needed.
      // Iteration order of the filters is not kept.
      Hashtable ht = new Hashtable(3);

      // filter 1 - Today created jobs
      Hashtable tab = new Hashtable(2);
      Hashtable name = new Hashtable(1);
      Hashtable date = new Hashtable(1);
      date.put("Val", new Short((short) 2));
      name.put("DESCR", date);
      name.put("DT", "C");
      // The tab keys "Date" and "Milestones" match the names given to iDAModel and iMSModel.
      tab.put("Date", name);
      ht.put("Jobs Created Today", tab);

      //filter 2 - Overdue Jobs
      tab = new Hashtable(1);
      name = new Hashtable(3);
      // Three flags in the order of the inline comments; this filter keeps the third, done, false.
      Vector states = new Vector(3);
      states.add(Boolean.TRUE); // c
      states.add(Boolean.TRUE); // r
      states.add(Boolean.FALSE); // done
      name.put("States", states);
      name.put("MSName", "ms.endjob");
      date = new Hashtable(1);
      date.put("Val", new Short((short) 16));
      name.put("Due", date);
      tab.put("Milestones", name);
      ht.put("Overdue Jobs", tab);

      //filter 3 - Jobs Created Last 7 Days
      tab = new Hashtable(1);
      name = new Hashtable(3);
      date = new Hashtable(1);
      date.put("Val", new Short((short) 4));
      name.put("DESCR", date);
      name.put("DT", "C");
      name.put("DI", "L7");
      tab.put("Date", name);
      ht.put("Jobs Created Last 7 Days", tab);

      // filter 4 Unactivated JDF Imports
      tab = new Hashtable(1);
      name = new Hashtable(2);
      // Capacity 2 but three flags are added; the Vector grows, and the order matches filter 2.
      states = new Vector(2);
      states.add(Boolean.TRUE);
      states.add(Boolean.FALSE);
      states.add(Boolean.FALSE);
      name.put("States", states);
      name.put("MSName", "ms.jdfactivated");
      tab.put("Milestones", name);
      ht.put("Unactivated JDF Imports", tab);

      return ht;
   }

   /**
    * Returns the localized text for <code>CUSTOM</code>
    */
   public String getLocCustom()
   {
      return sCustom;
   }

   /**
    * Returns the number of filter models
    */
   public int getNumberOfTabs()
   {
      // Must stay equal to the number of models added in the constructor and the cases handled in
      // the switches below.
      return 4;
   }

   /**
    * Returns class names of filter objects.
    *
    * @param pObjNum valid values as GUI indices. 0 - 3
    * @return class name (used for initialization and class cast)
    */
   public String getFilterClass(int pObjNum)
   {
      // Each string must name a loadable class; any index outside 0 to 3 returns null, which
      // callers must handle.
      switch (pObjNum)
      {
         case 0:
            return "com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TJIFilter";
         case 1:
            return "com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TCUFilter";
         case 2:
            return "com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TDAFilter";
         case 3:
            return "com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TMSFilter";
         default:
            return null;
      }
   }

   /**
    * Returns the used objects
    * @param pObjNum valid values 0 - 3
    */
   public FE_TFilterModel getFilterModel(int pObjNum)
   {
      switch (pObjNum)
      {
         case 0:
            return iJIModel;
         case 1:
            return iCUModel;
         case 2:
            return iDAModel;
         case 3:
            return iMSModel;
         default:
            return null;
      }
   }

   /**
    * Method with localized, unique tabnames.
    * @param pTabNum valid values 0 - 3
    */
   public String getFilterName(int pTabNum)
   {
      switch (pTabNum)
      {
         case 0:
            return Loc.translate("pl.tab.jobinfofilter");
         case 1:
            return Loc.translate("pl.tab.custfilter");
         case 2:
            return Loc.translate("pl.tab.datefilter");
         case 3:
            return Loc.translate("pl.tab.msfilter");
         default:
            return null;
      }
   }

   /**
    * Localization key for given filter.
    * @param pTabNum valid values 0 - 3
    */
   public String getFilterLocalization(int pTabNum)
   {
      // Every tab uses the pilot2 database loaded in the static block, whatever the index.
      return "pilot2";
   }
}
