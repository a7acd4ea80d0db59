package com.ralletor.bg.core.server.ui.filter.filters;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;

import java.text.Collator;
import java.util.Arrays;
import java.util.Vector;

/*
 * This class is used to filter local (local to this viewer) devices.
 */
public class FV_TDeviceModel extends FE_TFilterModel {

   public static final String sName = "Device";
   /**
    * Config-server path whose child names are offered as the selectable devices.
    */
   private static final String sDeviceInstances = "Devices/Instances";

   // list of device names (current list for selection)
   private String[] iDeviceNames = null;

   // list of selected device names (the filter state)
   private Vector<String> iSelectedDeviceNames = null;

   public FV_TDeviceModel(String aName) {
      super(aName);
   }

   public FV_TDeviceModel() {
      this(sName);
   }

   /*
    * Add an device name to the list of selected devices if not already selected.
    */
   public void addSelectedDeviceName(String aDeviceName) {

      // create vector of selected device names if not already initialized
      if (iSelectedDeviceNames == null) {
         // Created lazily; a null list and an empty list both mean no filtering.
         iSelectedDeviceNames = new Vector<String>();
      }

      // if not a previously selected device name, add it to the list
      if (!iSelectedDeviceNames.contains(aDeviceName)) {
         // The contains check keeps the list free of duplicate names.
         iSelectedDeviceNames.add(aDeviceName);
      }
   }

   /*
    * Remove an device name from the list of selected devices (deselect it).
    * If not previously selected, do nothing..
    */
   public void removeSelectedDeviceName(String aDeviceName) {

      // if no vector of selected device names has been initialized, just return
      // (nothing to do)
      if (iSelectedDeviceNames == null) {
         return;
      }

      // if it's a previously selected device name, remove it from the list
      if (iSelectedDeviceNames.contains(aDeviceName)) {
         iSelectedDeviceNames.remove(aDeviceName);
      }
   }

   public boolean IsValueFiltered(Object aData) {
      // return true if no filter is set,
      // i.e. iSelectedDeviceNames == null
      // or
      // iSelectedDeviceNames.isEmpty() == true
      if (iSelectedDeviceNames == null || iSelectedDeviceNames.isEmpty()) {
         return true;
      }

      // otherwise the value passes only if it is one of the selected device names
      if (iSelectedDeviceNames.contains(aData)) {
         // Matching is done with equals on the list elements, so aData must be an equal String.
         return true;
      }
      return false;
   }

   /**
    * Set the filter Expects a Vector with the selected items
    * 
    * @param aFilter
    *           the new filter
    * @throws FE_EWrongDataType
    */
   public void SetFilter(Object aFilter) throws FE_EWrongDataType {
      if (aFilter != null) {
         if (!(aFilter instanceof Vector)) {
            throw new FE_EWrongDataType("filters.error.wrongdatatype", this.GetName());
         }
         // The caller's Vector is kept as is, not copied, and its elements are not checked to be
         // Strings.
         iSelectedDeviceNames = (Vector<String>) aFilter;
      }
      else { // aFilter == null --> no filter --> set selected device names to null
         iSelectedDeviceNames = null;
      }
      fireFilterChange();
   }

   // if filter is null or isEmpty() == true --> return null
   // otherwise --> return filter
   public Object GetFilter() {
      // An empty selection is turned into null here, so callers see one form of "no filter".
      if (iSelectedDeviceNames != null && iSelectedDeviceNames.isEmpty()) {
         iSelectedDeviceNames = null;
      }
      return iSelectedDeviceNames;
   }

   public Object GetDBFilter() {
      DB_TFilter fil = null;

      // return null if no filter is set,
      // i.e. iSelectedDeviceNames == null, or
      // iSelectedDeviceNames.isEmpty() == true
      if (iSelectedDeviceNames != null) {
         if (iSelectedDeviceNames.isEmpty()) {
            iSelectedDeviceNames = null;
            // if neither, return a filter on the given list of device names
         } else {
            // Only reached when at least one name is selected, so the filter never has an empty
            // list.
            String[] dbfilters = iSelectedDeviceNames.toArray(new String[iSelectedDeviceNames.size()]);
            fil = new DB_TFilter(this.GetName(), " in ", dbfilters);
         }
      }
      return fil;
   }

   /*
    * @return String[] array of list of device names.
    */
   public Object GetSelectionData() {

      // Names are read once and cached; if the read fails or gives nothing, the next call tries
      // again.
      if (iDeviceNames == null) {

         // if not done yet, collect instance names from config server
         CFS_TProxy cfs = Finder.getConfigServer();
         BG_TTree instancesSubTree = null;
         try {
            instancesSubTree = (BG_TTree) cfs.Get(sDeviceInstances);
         } catch (Exception e) {
            e.printStackTrace();
         }
         if (instancesSubTree != null) {

            // get device names
            iDeviceNames = instancesSubTree.GetChildrenList();

            // sort alphabetically
            if (iDeviceNames != null && iDeviceNames.length > 1) {
               // Collator orders the names by the default locale's rules rather than by char
               // codes.
               Arrays.sort(iDeviceNames, Collator.getInstance());
            }
         }
      }

      // Never returns null, so callers can use the length directly.
      return iDeviceNames != null ? iDeviceNames : new String[0];
   }

   public void RefreshSelectionData(Object aData) throws FE_EWrongDataType {
      // Listeners are notified, but the cached names are kept; the list is read again only while
      // the cache is null.
      fireDataChange();
   }
}
