/*
 * Shows cloud jobs in a Swing table that loads its rows a page at a time, filtered by a predicate
 * and sorted by the selected header. CloudJobsModel fetches each page through ScrollDataProvider.
 * ScrollDataProvider builds a JSON search body in the Elasticsearch query shape from the page
 * window, the current predicate and the header sort, then asks CM_TProxy for the matching jobs and
 * their total count. Each cell value is the row's CM_TCloudJob. DefaultRenderer and NameRenderer
 * turn that job into the text for the cell. The constructor builds all showable columns into a
 * ColumnSelector and shows five of them, and a property listener reloads the rows when the
 * selected header or the sort order changes.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.cloudjobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.cloud.map.clt.CM_TCloudJob;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class PL_TCloudJobsTable extends BG_TTable
{
   /**
    * Model column indexes. The renderer switch, the header captions, the sort-field mapping and
    * the column selector all key on these same values, so a new column needs an entry in each of
    * them.
    */
   static public final int COLUMN_JID = 0;
   static public final int COLUMN_NAME = 1;
   static public final int COLUMN_DESCRIPTION = 2;
   static public final int COLUMN_DUE_DATE = 3;
   static public final int COLUMN_ORDER_ID = 4;
   static public final int COLUMN_SUB_ORDER_ID = 5;
   static public final int COLUMN_URL = 6;
   static public final int COLUMN_CREATION_DATE = 7;
   static public final int COLUMN_CATEGORY = 8;
   static public final int COLUMN_CATEGORY_2 = 9;
   static public final int COLUMN_CATEGORY_3 = 10;
   static public final int COLUMN_ARCHIVED = 11;
   static public final int COLUMN_ACTOR = 12;
   static public final int COLUMN_ACTOR_DATE = 13;
   static public final int COLUMN_CUSTOMER_JOB_REF = 14;
   static public final int COLUMN_CUSTOMER_ID = 15;
   static public final int COLUMN_CUSTOMER_NAME = 16;
   static public final int COLUMN_CUSTOMER_DESCRIPTION = 17;
   static public final int COLUMN_CUSTOMER_STREET_1 = 18;
   static public final int COLUMN_CUSTOMER_STREET_2 = 19;
   static public final int COLUMN_CUSTOMER_ZIP = 20;
   static public final int COLUMN_CUSTOMER_CITY = 21;
   static public final int COLUMN_CUSTOMER_COUNTRY = 22;
   static public final int COLUMN_CUSTOMER_CONTACT_1 = 23;
   static public final int COLUMN_CUSTOMER_EMAIL_1 = 24;
   static public final int COLUMN_CUSTOMER_CONTACT_2 = 25;
   static public final int COLUMN_CUSTOMER_EMAIL_2 = 26;
   static public final int COLUMN_CUSTOMER_CONTACT_3 = 27;
   static public final int COLUMN_CUSTOMER_EMAIL_3 = 28;
   static public final int COLUMN_CUSTOMER_INFO_1 = 29;
   static public final int COLUMN_CUSTOMER_INFO_2 = 30;
   static public final int COLUMN_CUSTOMER_INFO_3 = 31;
   static public final int COLUMN_CUSTOMER_INFO_4 = 32;
   static public final int COLUMN_CUSTOMER_INFO_5 = 33;
   static public final int COLUMN_JOB_MODE = 34;
   static public final int COLUMN_CSR = 35;
   static public final int COLUMN_PROJECT_ID = 36;
   static public final int COLUMN_CATEGORY_4 = 37;
   static public final int COLUMN_CATEGORY_5 = 38;
   static public final int COLUMN_CATEGORY_6 = 39;
   static public final int COLUMN_CATEGORY_7 = 40;
   static public final int COLUMN_CLOUD_ID = 41;
   static public final int COLUMN_CLOUD_BY = 42;
   static public final int COLUMN_CLOUD_ML = 43;
   static public final int COLUMN_CLOUD_AT = 44;
   static public final int COLUMN_CLOUD_CL = 45;
   static public final int COLUMN_LOCATION_CATEGORY = 46;
   /**
    * Number of model columns and the size of the column array. It is also one past the last real
    * index, which is why getColumnName maps it to an empty caption.
    */
   static public final int COLUMN_COUNT = 47;

   // Inner classes
   private class DefaultRenderer extends BG_TDefaultTableCellRenderer
   {
      /**
       * Shared by every cell this renderer draws. Any Date a getter returns, such as the due date,
       * goes through this format before the cell shows it.
       */
      private DateFormat mDateFormat = BG_TDateFormats.getTableInstance();

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
         // The switch keys on model indexes, and users can reorder columns, so the view index is
         // converted first. The incoming value is the whole job object, as the cast in
         // getColumnValue requires.
         value = getColumnValue(table, value, isSelected, hasFocus, row, convertColumnIndexToModel(column));
         if(value instanceof Date) value = mDateFormat.format((Date)value);
         super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         
         // This one renderer instance serves every column except the name column, so any icon is
         // cleared here; only NameRenderer shows one.
         setIcon(null);
         
         return this;
      }
      
      /**
       * Maps a model column to the matching getter on the row's job. A null job gives an empty
       * cell. The customer detail columns always give null, and the selector also marks them as
       * not showable. An index with no case returns the job object unchanged.
       */
      private Object getColumnValue(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
         CM_TCloudJob	aJob = (CM_TCloudJob)value;

         if(aJob == null) return null;
			switch(column)
			{
            case COLUMN_JID:  return aJob.getJID();
   			case COLUMN_NAME: return aJob.getDescriptiveName();
            case COLUMN_DESCRIPTION: return aJob.getDescription();
            case COLUMN_DUE_DATE: return aJob.getDueDate();
            case COLUMN_ORDER_ID: return aJob.getOrderId();
            case COLUMN_SUB_ORDER_ID: return aJob.getSubOrderId();
            case COLUMN_URL: return aJob.getUrl();
            case COLUMN_CREATION_DATE: return aJob.getCreationDate();
            case COLUMN_CATEGORY: return aJob.getCategory();
            case COLUMN_CATEGORY_2: return aJob.getCategory2();
            case COLUMN_CATEGORY_3: return aJob.getCategory3();
            case COLUMN_ARCHIVED: return aJob.getArchivedDate();
            case COLUMN_ACTOR: return aJob.getActor();
            case COLUMN_ACTOR_DATE: return aJob.getActorDate();
            case COLUMN_CUSTOMER_JOB_REF: return aJob.getCustomerRef();
            case COLUMN_CUSTOMER_ID: return aJob.getCustomer();
            case COLUMN_CUSTOMER_NAME: return aJob.getCustomerName();
            case COLUMN_CUSTOMER_DESCRIPTION: return null;
            case COLUMN_CUSTOMER_STREET_1: return null;
            case COLUMN_CUSTOMER_STREET_2: return null;
            case COLUMN_CUSTOMER_ZIP: return null;
            case COLUMN_CUSTOMER_CITY: return null;
            case COLUMN_CUSTOMER_COUNTRY: return null;
            case COLUMN_CUSTOMER_CONTACT_1: return null;
            case COLUMN_CUSTOMER_EMAIL_1: return null;
            case COLUMN_CUSTOMER_CONTACT_2: return null;
            case COLUMN_CUSTOMER_EMAIL_2: return null;
            case COLUMN_CUSTOMER_CONTACT_3: return null;
            case COLUMN_CUSTOMER_EMAIL_3: return null;
            case COLUMN_CUSTOMER_INFO_1: return null;
            case COLUMN_CUSTOMER_INFO_2: return null;
            case COLUMN_CUSTOMER_INFO_3: return null;
            case COLUMN_CUSTOMER_INFO_4: return null;
            case COLUMN_CUSTOMER_INFO_5: return null;
            case COLUMN_JOB_MODE: return aJob.getScopeMode();
            case COLUMN_CSR: return aJob.getCSR();
            case COLUMN_PROJECT_ID: return aJob.getProjectId();
            case COLUMN_CATEGORY_4: return aJob.getCategory4();
            case COLUMN_CATEGORY_5: return aJob.getCategory5();
            case COLUMN_CATEGORY_6: return aJob.getCategory6();
            case COLUMN_CATEGORY_7: return aJob.getCategory7();
            case COLUMN_CLOUD_ID: return aJob.getCloudId();
            case COLUMN_CLOUD_BY: return aJob.getCloudBy();
            case COLUMN_CLOUD_ML: return aJob.getCloudML();
            case COLUMN_CLOUD_AT: return aJob.getCloudAt();
            case COLUMN_CLOUD_CL: return aJob.getCloudCL();
            case COLUMN_LOCATION_CATEGORY: return aJob.getLocationCategory();
            default: return value; 
			}
      }
   }
   
   /**
    * Either property change means the rows must come back in a new order, so both trigger a full
    * reload.
    */
   private class HeaderSelectionHandler implements PropertyChangeListener
   {
      @Override
      public void propertyChange(PropertyChangeEvent aEvent)
      {
         if(aEvent.getPropertyName().equals("selectedColumnHeader")
            || aEvent.getPropertyName().equals("sortOrder"))
         {
            // An open editor is closed before the rows underneath it are reloaded.
            if(isEditing()) getCellEditor().stopCellEditing();
            refresh();
         }
      }
   }

   /**
    * Shows the job's descriptive name in place of the job object, with a folder icon.
    */
   private class NameRenderer extends BG_TDefaultTableCellRenderer
   {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
         CM_TCloudJob aMinJob = (CM_TCloudJob)value;

         String aName = null;
         if(aMinJob != null)
         {
            aName = aMinJob.getDescriptiveName();
         }

         super.getTableCellRendererComponent(table, aName, isSelected, hasFocus, row, column);
         if(aMinJob != null)
         {
            // Every non-null job gets the same image, whatever its state.
            setIcon(BG_TImageIcon.LoadImageFor("inactivejobfolder"));
         }
         else
         {
            // The icon is cleared for empty rows because the renderer instance is reused from cell
            // to cell.
            setIcon(null);
         }
         return this;
      }
   }

   /**
    * Scroll model whose rows are CM_TCloudJob objects, each fetched by page through
    * ScrollDataProvider. It also holds the header captions for category columns 2 to 7.
    */
   private class CloudJobsModel extends BG_TScrollTableModel<CM_TCloudJob>
   {
      /**
       * Captions for category columns 2 to 7. They are read once from the config server at
       * construction and never reloaded.
       */
      private String mCat2Name;
      private String mCat3Name;
      private String mCat4Name;
      private String mCat5Name;
      private String mCat6Name;
      private String mCat7Name;

      public CloudJobsModel()
      {
         // The provider is an inner class of the table, so on each fetch it reads the table's
         // current predicate, selected header and sort order.
         setScrollDataProvider(new ScrollDataProvider());
         setColumnCount(COLUMN_COUNT);
         setMaximumRowCount(10000);

         CFS_TProxy aConfigServer = Finder.getConfigServer();
         try
         {
            // If this tree is missing, or the lookup throws, the names stay null and the finally
            // block fills them in.
            BG_TTree aMappingTree = (BG_TTree)aConfigServer.Get("Resources/PilotPlus/JobSetup");
            if (aMappingTree != null)
            {
               mCat2Name = (String)aMappingTree.GetDataOfChild("Cat2", 47);
               mCat3Name = (String)aMappingTree.GetDataOfChild("Cat3", 47);
               mCat4Name = (String)aMappingTree.GetDataOfChild("Cat4", 47);
               mCat5Name = (String)aMappingTree.GetDataOfChild("Cat5", 47);
               mCat6Name = (String)aMappingTree.GetDataOfChild("Cat6", 47);
               mCat7Name = (String)aMappingTree.GetDataOfChild("Cat7", 47);
            }
         }
         catch (Exception e)
         {
            // A config failure is only printed. The model is still built, with fallback captions.
            e.printStackTrace();
         }
         finally
         {
            // Fall back to generic custom field names where none are configured
            if (mCat2Name == null) mCat2Name = Loc.translate("p.col.customfield", 1);
            // The custom field number runs one below the category index: Cat3 falls back to custom
            // field 2, and Cat7 falls back to custom field 6.
            if (mCat3Name == null) mCat3Name = Loc.translate("p.col.customfield", 2);
            if (mCat4Name == null) mCat4Name = Loc.translate("p.col.customfield", 3);
            if (mCat5Name == null) mCat5Name = Loc.translate("p.col.customfield", 4);
            if (mCat6Name == null) mCat6Name = Loc.translate("p.col.customfield", 5);
            if (mCat7Name == null) mCat7Name = Loc.translate("p.col.customfield", 6);
         }
      }

      @Override
      public String getColumnName(int aColumn)
      {
         // Captions are translated on every call, except categories 2 to 7, which use the names
         // settled in the constructor. Any index without a case gets an empty caption.
         switch(aColumn)
         {
            case COLUMN_JID: return Loc.translate("p.col.jid");
         	  case COLUMN_NAME: return Loc.translate("p.col.jobname");
            case COLUMN_DESCRIPTION: return Loc.translate("p.col.description");
            case COLUMN_DUE_DATE: return Loc.translate("p.col.duedate");
            case COLUMN_ORDER_ID: return Loc.translate("p.col.ordernr");
            case COLUMN_SUB_ORDER_ID: return Loc.translate("p.col.subordernr");
            case COLUMN_URL: return Loc.translate("p.col.url");
            case COLUMN_CREATION_DATE: return Loc.translate("p.col.creationdate");
            case COLUMN_CATEGORY: return Loc.translate("p.col.category");
            // Configured name, or the custom field fallback.
            case COLUMN_CATEGORY_2: return mCat2Name;
            case COLUMN_CATEGORY_3: return mCat3Name;
            case COLUMN_CATEGORY_4: return mCat4Name;
            case COLUMN_CATEGORY_5: return mCat5Name;
            case COLUMN_CATEGORY_6: return mCat6Name;
            case COLUMN_CATEGORY_7: return mCat7Name;
            case COLUMN_ARCHIVED: return Loc.translate("p.col.archived");
            case COLUMN_ACTOR: return Loc.translate("p.col.actor");
            case COLUMN_ACTOR_DATE: return Loc.translate("p.col.actordate");
            case COLUMN_CUSTOMER_JOB_REF: return Loc.translate("p.col.customerjobref");
            case COLUMN_CUSTOMER_ID: return Loc.translate("p.col.customerid");
            case COLUMN_CUSTOMER_NAME: return Loc.translate("p.col.customer");
            case COLUMN_CUSTOMER_DESCRIPTION: return Loc.translate("p.col.customerdesc");
            case COLUMN_CUSTOMER_STREET_1: return Loc.translate("p.col.custstr1");
            case COLUMN_CUSTOMER_STREET_2: return Loc.translate("p.col.custstr2");
            case COLUMN_CUSTOMER_ZIP: return Loc.translate("p.col.custzip");
            case COLUMN_CUSTOMER_CITY: return Loc.translate("p.col.custcity");
            case COLUMN_CUSTOMER_COUNTRY: return Loc.translate("p.col.custcountry");
            case COLUMN_CUSTOMER_CONTACT_1: return Loc.translate("p.col.custcontact1");
            case COLUMN_CUSTOMER_EMAIL_1: return Loc.translate("p.col.custemail1");
            case COLUMN_CUSTOMER_CONTACT_2: return Loc.translate("p.col.custcontact2");
            case COLUMN_CUSTOMER_EMAIL_2: return Loc.translate("p.col.custemail2");
            case COLUMN_CUSTOMER_CONTACT_3: return Loc.translate("p.col.custcontact3");
            case COLUMN_CUSTOMER_EMAIL_3: return Loc.translate("p.col.custemail3");
            case COLUMN_CUSTOMER_INFO_1: return Loc.translate("p.col.custinfo1");
            case COLUMN_CUSTOMER_INFO_2: return Loc.translate("p.col.custinfo2");
            case COLUMN_CUSTOMER_INFO_3: return Loc.translate("p.col.custinfo3");
            case COLUMN_CUSTOMER_INFO_4: return Loc.translate("p.col.custinfo4");
            case COLUMN_CUSTOMER_INFO_5: return Loc.translate("p.col.custinfo5");
            case COLUMN_JOB_MODE: return Loc.translate("p.col.jobmode");
            case COLUMN_CSR: return Loc.translate("p.col.csr");
            case COLUMN_PROJECT_ID: return Loc.translate("p.col.projectid");
            case COLUMN_CLOUD_ID: return Loc.translate("p.col.cloudstatus");
            case COLUMN_CLOUD_BY: return Loc.translate("p.col.inactivatedby");
            case COLUMN_CLOUD_ML: return Loc.translate("p.col.inactivatedfrom");
            case COLUMN_CLOUD_AT: return Loc.translate("p.col.inactivationdate");
            case COLUMN_CLOUD_CL: return Loc.translate("p.col.cloudcl");
            case COLUMN_LOCATION_CATEGORY: return Loc.translate("p.col.locationcategory");
            case COLUMN_COUNT:
            default: return "";
         }
      }
   }

   /**
    * Turns a requested row window into a search call on the cloud proxy and wraps the result as a
    * scroll page.
    */
   private class ScrollDataProvider implements BG_IScrollDataProvider<CM_TCloudJob>
   {
      private ES_TQueryClauseBuilder mQueryClauseBuilder = new ES_TQueryClauseBuilder();

      /**
       * Example: with aStartIndex 200, aLength 50 and the due date header sorted descending, the
       * body sent is {"from":200,"size":50,"query":{"bool":{"must":[exists,wildcard,predicate
       * clause]}},"sort":[{"ec_da@dueDate":"desc"}]}.
       */
      @Override
      public BG_TScrollPage<CM_TCloudJob> getPage(int aStartIndex, int aLength)
      {
         // Treated as a model column index, since getAttributeName switches on the COLUMN_
         // constants. A negative value means no header is selected, and no sort is sent.
         int aColumnIdx = getSelectedColumnHeader();
         JsonArray aSortArray = null;
         if(aColumnIdx >= 0)
         {
            String aAttributeName = getAttributeName(aColumnIdx);
            // Columns with no mapped field, such as URL or the cloud id, add no sort, so their
            // rows come back in the search's own order.
            if(aAttributeName != null)
            {
               // Any order other than ASCENDING, including an unsorted state, sends "desc".
               boolean aAscending = SortOrder.ASCENDING.equals(getSortOrder(aColumnIdx));
               aSortArray = Json.createArrayBuilder()
                     .add(Json.createObjectBuilder()
                           .add(aAttributeName,(aAscending?"asc":"desc"))
                     ).build();
            }
         }

         // Built from the current predicate. When the builder returns null, only the two fixed
         // clauses below restrict the search.
         JsonObject aQueryClause = mQueryClauseBuilder.createQueryClause(mPredicate);
         // Keeps only documents that have a job id field.
         JsonObject aJobClause = Json.createObjectBuilder()
            .add("exists", Json.createObjectBuilder().add("field","ec_s@AEJob-JID"))
         .build();
         // Also requires the job type field to match this fixed wildcard pattern.
         JsonObject aJobTypeClause = Json.createObjectBuilder()
            .add("wildcard", Json.createObjectBuilder().add("ec_id@AEJob-JobType","N"))
         .build();
         JsonObject aQuery;
         // Both branches build the same bool/must query. They differ only in whether the predicate
         // clause is added as a third clause.
         if(aQueryClause != null)
            aQuery = Json.createObjectBuilder().add("bool",Json.createObjectBuilder()
               .add("must",
                  Json.createArrayBuilder().add(aJobClause).add(aJobTypeClause).add(aQueryClause)
               )).build();
         else
            aQuery = Json.createObjectBuilder().add("bool",Json.createObjectBuilder()
               .add("must",
                  Json.createArrayBuilder().add(aJobClause).add(aJobTypeClause)
               )).build();

         JsonObjectBuilder aSearchQueryBuilder = Json.createObjectBuilder()
            .add("from",aStartIndex)
            .add("size",aLength)
            .add("query",aQuery);
         // The sort key is left out entirely when there is no usable sort field.
         if(aSortArray != null) aSearchQueryBuilder.add("sort",aSortArray);
         JsonObject aSearchQuery = aSearchQueryBuilder.build();
         try
         {
            String aParam = aSearchQuery.toString();
            ArrayList<CM_TCloudJob> aJobs = new ArrayList<>();
            // The proxy fills aJobs with the rows of this window. The returned count is passed as
            // the page total, which tells the scroll model how many rows exist beyond this page.
            int aTotal = getCloudProxy().ListJobsInCloud(aJobs, aParam);

            return new BG_TScrollPage<>(aTotal, aStartIndex, new ArrayList<>(aJobs));
         }
         catch (Exception e)
         {
            // getPage declares no checked exceptions, so any proxy failure is rethrown unchecked
            // to the scroll model.
            throw new RuntimeException(e);
         }
      }

      /**
       * Returns the search field to sort a model column by, or null when the column can't be
       * sorted. Text fields use their ".norm" variant. The archived and cloud-at columns both sort
       * on "creationDate", while the creation date column uses a different field.
       */
      private String getAttributeName(int aColumnIdx)
      {
         switch(aColumnIdx)
         {
            case COLUMN_JID: return "ec_s@AEJob-JID.norm";
            case COLUMN_NAME: return "ec_s@descriptiveName.norm";
            case COLUMN_DESCRIPTION: return "ec_t@description.norm";
            case COLUMN_DUE_DATE: return "ec_da@dueDate";
            case COLUMN_ORDER_ID: return "ec_s@jobId.norm";
            case COLUMN_SUB_ORDER_ID: return "ec_s@jobPartId.norm";
            case COLUMN_URL: return null;
            case COLUMN_CREATION_DATE: return "ec_o@contentCreationInfo.creationDate";
            case COLUMN_CATEGORY: return "ec_s@AEJob-Category.norm";
            case COLUMN_CATEGORY_2: return "ec_s@AEJob-Category2.norm";
            case COLUMN_CATEGORY_3: return "ec_s@AEJob-Category3.norm";
            case COLUMN_ARCHIVED: return "creationDate";
            case COLUMN_ACTOR: return "ec_s@AEJob-Actor.norm";
            case COLUMN_ACTOR_DATE: return "ec_da@AEJob-ActorDate";
            case COLUMN_CUSTOMER_JOB_REF: return "ec_o@generalIDs.PrintBuyerReference.norm";
            case COLUMN_CUSTOMER_ID: return "ec_s@AEJob-CustomerId.norm";
            case COLUMN_CUSTOMER_NAME: return "ec_s@AEJob-CustomerName.norm";
            case COLUMN_CUSTOMER_DESCRIPTION: return null;
            case COLUMN_CUSTOMER_STREET_1: return null;
            case COLUMN_CUSTOMER_STREET_2: return null;
            case COLUMN_CUSTOMER_ZIP: return null;
            case COLUMN_CUSTOMER_CITY: return null;
            case COLUMN_CUSTOMER_COUNTRY: return null;
            case COLUMN_CUSTOMER_CONTACT_1: return null;
            case COLUMN_CUSTOMER_EMAIL_1: return null;
            case COLUMN_CUSTOMER_CONTACT_2: return null;
            case COLUMN_CUSTOMER_EMAIL_2: return null;
            case COLUMN_CUSTOMER_CONTACT_3: return null;
            case COLUMN_CUSTOMER_EMAIL_3: return null;
            case COLUMN_CUSTOMER_INFO_1: return null;
            case COLUMN_CUSTOMER_INFO_2: return null;
            case COLUMN_CUSTOMER_INFO_3: return null;
            case COLUMN_CUSTOMER_INFO_4: return null;
            case COLUMN_CUSTOMER_INFO_5: return null;
            case COLUMN_JOB_MODE: return "ec_s@AEJob-ScopeMode.norm";
            case COLUMN_CSR: return "ec_s@AEJob-CSR.norm";
            case COLUMN_PROJECT_ID: return "ec_o@generalIDs.Project.norm";
            case COLUMN_CATEGORY_4: return "ec_s@AEJob-Category4.norm";
            case COLUMN_CATEGORY_5: return "ec_s@AEJob-Category5.norm";
            case COLUMN_CATEGORY_6: return "ec_s@AEJob-Category6.norm";
            case COLUMN_CATEGORY_7: return "ec_s@AEJob-Category7.norm";
            case COLUMN_CLOUD_ID: return null;
           	case COLUMN_CLOUD_BY: return "ec_s@AEJob-Operator.norm";
           	case COLUMN_CLOUD_ML: return "ec_s@AEJob-Location.norm";
            case COLUMN_CLOUD_AT: return "creationDate";
            case COLUMN_CLOUD_CL: return null;
            case COLUMN_LOCATION_CATEGORY: return "ec_s@AEJob-LocationCategory.norm";
            default: return null;
         }
      }
   }
   
   /**
    * Marks 21 columns as not showable: URL, archived, cloud id, cloud CL and the 17 customer
    * detail columns. The table constructor creates no TableColumn for any of them, so they never
    * appear in the header popup.
    */
   private class ColumnSelector extends BG_TDefaultColumnSelector
   {
      public ColumnSelector(JTable aTable, TableColumn[] aTableColumns)
      {
         super(aTable, aTableColumns);
         
         setColumnShowable(COLUMN_URL, false);
         setColumnShowable(COLUMN_ARCHIVED, false);
         setColumnShowable(COLUMN_CLOUD_ID, false);
         setColumnShowable(COLUMN_CLOUD_CL, false);
         
         setColumnShowable(COLUMN_CUSTOMER_DESCRIPTION, false);
         setColumnShowable(COLUMN_CUSTOMER_STREET_1, false);
         setColumnShowable(COLUMN_CUSTOMER_STREET_2, false);
         setColumnShowable(COLUMN_CUSTOMER_ZIP, false);
         setColumnShowable(COLUMN_CUSTOMER_CITY, false);
         setColumnShowable(COLUMN_CUSTOMER_COUNTRY, false);
         setColumnShowable(COLUMN_CUSTOMER_CONTACT_1, false);
         setColumnShowable(COLUMN_CUSTOMER_EMAIL_1, false);
         setColumnShowable(COLUMN_CUSTOMER_CONTACT_2, false);
         setColumnShowable(COLUMN_CUSTOMER_EMAIL_2, false);
         setColumnShowable(COLUMN_CUSTOMER_CONTACT_3, false);
         setColumnShowable(COLUMN_CUSTOMER_EMAIL_3, false);
         setColumnShowable(COLUMN_CUSTOMER_INFO_1, false);
         setColumnShowable(COLUMN_CUSTOMER_INFO_2, false);
         setColumnShowable(COLUMN_CUSTOMER_INFO_3, false);
         setColumnShowable(COLUMN_CUSTOMER_INFO_4, false);
         setColumnShowable(COLUMN_CUSTOMER_INFO_5, false);
      }
   }

   /**
    * Holds every created TableColumn, whether or not it is in the view. The header popup adds and
    * removes columns through it.
    */
   private ColumnSelector mColumnSelector;
   /**
    * Filter read by getPage on each fetch. It is null until setPredicate is called.
    */
   private BG_IPredicate mPredicate;

   // Constructors
   public PL_TCloudJobsTable()
   {
      putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
      getTableHeader().setReorderingAllowed(true);

      CloudJobsModel aModel = new CloudJobsModel();
      
      // Must be turned off before setModel. Otherwise setModel would create a default column for
      // each of the 47 model columns alongside the hand-built ones.
      setAutoCreateColumnsFromModel(false);
      setModel(aModel);
      
      // Sized to the model's column count. Slots for columns that are not showable stay null.
      TableColumn[] aTableColumns = new TableColumn[aModel.getColumnCount()];
      mColumnSelector = new ColumnSelector(this, aTableColumns);

      DefaultRenderer aDefaultRenderer = new DefaultRenderer();
      // Builds one column per showable model index. The name column gets its own NameRenderer, and
      // all others share the DefaultRenderer.
      for(short aColumn=0;aColumn<aModel.getColumnCount();aColumn++)
      {
         BG_TDefaultTableCellRenderer aRenderer = aDefaultRenderer;
         if(aColumn == PL_TCloudJobsTable.COLUMN_NAME)
         {
        	aRenderer = new NameRenderer();
         }
         if(mColumnSelector.isColumnShowable(aColumn))
         {
            // The model index is bound to the column here, width 100, with the chosen renderer and
            // no editor.
            TableColumn aTableColumn = new TableColumn(aColumn, 100, aRenderer, null);
   
            aTableColumn.setIdentifier(aColumn);
            // Adding the column makes JTable fill its header caption from getColumnName. It is
            // removed again so the view starts empty, while the selector keeps the captioned
            // column.
            addColumn(aTableColumn);
            mColumnSelector.setTableColumn(aColumn, aTableColumn);
            removeColumn(aTableColumn);
         }
      }
      // Starting view: name, description, due date, order id and sub order id, in that order.
      addColumn(mColumnSelector.getTableColumn(PL_TCloudJobsTable.COLUMN_NAME));
      addColumn(mColumnSelector.getTableColumn(PL_TCloudJobsTable.COLUMN_DESCRIPTION));
      addColumn(mColumnSelector.getTableColumn(PL_TCloudJobsTable.COLUMN_DUE_DATE));
      addColumn(mColumnSelector.getTableColumn(PL_TCloudJobsTable.COLUMN_ORDER_ID));
      addColumn(mColumnSelector.getTableColumn(PL_TCloudJobsTable.COLUMN_SUB_ORDER_ID));

      // Right-clicking the header opens a menu that shows or hides the columns held by the
      // selector.
      BG_TColumnSelectionPopupMenu aMenu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
      BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), aMenu);
      
	  // The header of the name column starts out selected.
	  selectColumnHeader(COLUMN_NAME);

      
      // Copied rows become the job's descriptive name. The lambda's parameter is cast to
      // CM_TCloudJob, so every copied value must be a job.
      setTransferHandler(new BG_TTableCopyTextTransferHandler((Object aPrinter) -> (((CM_TCloudJob)aPrinter).getDescriptiveName())));
      
      // Registered last, so nothing done during construction, including the initial header
      // selection, reaches the handler.
      addPropertyChangeListener(new HeaderSelectionHandler());
   }
   
   /**
    * Only stores the filter. The rows change on the next fetch, so callers call refresh to apply
    * it.
    */
   public void setPredicate(BG_IPredicate aPredicate)
   {
      mPredicate = aPredicate;
   }
   
   /**
    * Makes the model fetch its rows again, which rebuilds the search with the current predicate
    * and sort.
    */
   public void refresh()
   {
      ((CloudJobsModel)getModel()).refresh();
      
      // Row indexes may refer to other jobs after the reload, so the old selection is dropped.
      clearSelection();
   }
   
   /**
    * Passes the flag straight to the model; the table itself keeps no record of it.
    */
   public void setModelSuspended(boolean aSuspend)
   {
      ((CloudJobsModel)getModel()).setSuspended(aSuspend);
   }
   
   /**
    * Looked up from the resource container on every page fetch; no proxy reference is cached in
    * the table.
    */
   private CM_TProxy getCloudProxy() throws Exception
   {
      return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
   }
}
