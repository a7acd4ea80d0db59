/*
 * Shows cloud jobs in a paged table whose rows are fetched on demand. CloudJobsModel asks
 * ScrollDataProvider for each page, and getPage builds a JSON search in the Elasticsearch query
 * DSL form: fixed wildcard filters, the predicate last passed to setPredicate, and a sort on the
 * selected header column. The result is sent through the cloud proxy. Callers must call
 * setPredicate before refresh, because getPage reads mPredicate when it runs. refresh reloads the
 * model and clears the selection, and a change of header selection or sort order triggers it too.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.cloudjobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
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
import com.dorviza.server.cloud.map.clt.CM_TProxy;
import com.dorviza.server.cloud.map.clt.CM_TS2Job;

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
import javax.json.JsonValue;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class PL_TActiveCloudJobsTable extends BG_TTable
{	

	// The model columns
	//
	public static final int COLUMN_NAME				= 0;
	/**
	 * Model column indexes. The renderers, the sort attribute map and the column names all switch
	 * on these, so they must stay in step with each other.
	 */
	public static final int COLUMN_DESCRIPTION		= 1;
	public static final int COLUMN_JOB_ID			= 2;
	public static final int COLUMN_JOB_PART_ID 		= 3;
	/**
	 * Derived from the last index, so it gives 4 model columns.
	 */
	public static final int COLUMN_COUNT = COLUMN_JOB_PART_ID + 1;
	
	/**
	 * Filter set by the owner; getPage reads it on every page request.
	 */
	private BG_IPredicate mPredicate;
	private ColumnSelector mColumnSelector;
	/**
	 * When true, getPage adds a template-aspect filter, so only templates are listed.
	 */
	private boolean mShowTemplates = false;

	/**
	 * Constructor
	 * 
	 * @param showTemplates
	 *            whether only templates are shown
	 */
	public PL_TActiveCloudJobsTable(boolean showTemplates)
	{	
		super();
		
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		mShowTemplates = showTemplates;

		// Set client properties
		//
		putClientProperty("paintInactiveSelectionBackground", true);

		this.getTableHeader().setReorderingAllowed(true);		

		// Set the model
		//
		CloudJobsModel tablemodel = new CloudJobsModel();
		// Must come before setModel, or JTable would build its own columns from the model as well
		// as the ones made below.
		setAutoCreateColumnsFromModel(false);
		setModel(tablemodel);

		// Get the columns
		//
		TableColumn[] columns = new TableColumn[tablemodel.getColumnCount()];		
		mColumnSelector = new ColumnSelector(this, columns);

		// Set the column renderers
		//
		BG_TDefaultTableCellRenderer defaultRenderer = new DefaultRenderer();
		for (short i = 0; i < tablemodel.getColumnCount(); ++i)
		{
			BG_TDefaultTableCellRenderer renderer = defaultRenderer;
			if (i == COLUMN_NAME)
			{
				renderer = new NameRenderer();
			}

			if (mColumnSelector.isColumnShowable(i))
			{
				// Each column is registered with the selector, then removed again at once, so the
				// table holds none of them until the fixed-order adds below.
				TableColumn tablecolumn = new TableColumn(i, 100, renderer, null);
				tablecolumn.setIdentifier(i);
				addColumn(tablecolumn);
				mColumnSelector.setTableColumn(i, tablecolumn);
				removeColumn(tablecolumn);
			}
		}

		// Then add the shown columns in the indicated order
		//
		addColumn(mColumnSelector.getTableColumn(COLUMN_NAME));
		addColumn(mColumnSelector.getTableColumn(COLUMN_DESCRIPTION));
		addColumn(mColumnSelector.getTableColumn(COLUMN_JOB_ID));
		addColumn(mColumnSelector.getTableColumn(COLUMN_JOB_PART_ID));

		// Allow the user to hide columns
		//
		BG_TColumnSelectionPopupMenu popup = new BG_TColumnSelectionPopupMenu(mColumnSelector);
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(this.getTableHeader(), popup);

		// Select the default column
		//
		selectColumnHeader(COLUMN_NAME);

		// Copying rows yields each job's name as text.
		setTransferHandler(new BG_TTableCopyTextTransferHandler(row ->
		{
			CM_TS2Job job = (CM_TS2Job)row;
			return job.getName();
		}));

		addPropertyChangeListener(new HeaderSelectionHandler());		
	
	}
	
	public void setPredicate (BG_IPredicate aPredicate)
	{
		mPredicate = aPredicate;
	}
	
	
	public void refresh()
	{
		((CloudJobsModel)getModel()).refresh();

		// Old row indexes no longer match the reloaded data. In the dialog, this also fires its
		// selection listener, which drops the chosen job and disables the action button.
		clearSelection();
	}

	public void setModelSuspended(boolean suspended)
	{
		((CloudJobsModel)getModel()).setSuspended(suspended);
	}
	
	private class ScrollDataProvider implements BG_IScrollDataProvider<CM_TS2Job>
	{
		private ES_TQueryClauseBuilder mQueryClauseBuilder = new ES_TQueryClauseBuilder();
		
		
		/**
		 * Runs once per page the model needs. For example, offset 50 and limit 25 become "from":50
		 * and "size":25 in the request.
		 */
		public BG_TScrollPage<CM_TS2Job> getPage(int offset, int limit)
		{
			// Get the selected column
			//
			JsonArray sortjson = null;
			int selectedcolumn = getSelectedColumnHeader();
			if (selectedcolumn >= 0)
			{
				String attributeName = getAttributeName(selectedcolumn);
				if (attributeName != null)
				{
					boolean ascending = SortOrder.ASCENDING.equals(getSortOrder(selectedcolumn));

					// build the sort query
					//
					sortjson = Json.createArrayBuilder()
							   .add(Json.createObjectBuilder()
									.add(attributeName, ascending ? "asc" : "desc"))
							   .build();
				}
			}


			// build the filter query
			//
			JsonObject queryclause = mQueryClauseBuilder.createQueryClause(mPredicate);

			// Build the where clause
			//

			// Build filter to only show PDM:Project nodes 
			//			
			JsonObject query_obj = Json.createObjectBuilder()
		            .add("wildcard",  Json.createObjectBuilder()
		                    .add("nodeType", "PDM:Project").build())
		   				.build();	

			// Build filter to only show PDM:Project nodes that have the AEJob aspect 
			//			
			JsonObject filter_obj2 = Json.createObjectBuilder()
		            .add("wildcard",  Json.createObjectBuilder()
		                    .add("ec_id@aspects", "PDM:AEJobAspect").build())
		   				.build();
			
			// Build filter to only show templates, if requested 
			//		
			JsonObject filter_obj3 = null;			
			if (mShowTemplates)
			{
				filter_obj3 = Json.createObjectBuilder()
		            			.add("wildcard",  Json.createObjectBuilder()
		            				.add("ec_id@aspects", "repo:core/Template.json").build())
		   							.build();	
			}
			
			// Build filter to only show jobs
			//	
			JsonObject filter_obj4 = Json.createObjectBuilder()
            						.add("wildcard",  Json.createObjectBuilder()
            							.add("ec_id@AEJob-JobType", "J").build())
   									.build();
			
			// Four branches cover predicate present or absent, crossed with templates on or off.
			// Each builds a bool/must array that holds the project-type, job-aspect and job-type
			// filters, plus the template filter and the predicate clause where present. That makes
			// 3 to 5 clauses that must all match.
			if (queryclause != null)
			{
				if (filter_obj3 != null) 
				{
					query_obj = Json.createObjectBuilder()
		            		.add("bool",  Json.createObjectBuilder()
		            				.add("must",Json.createArrayBuilder()
		            						.add(query_obj)
		            						.add(filter_obj2)
		            						.add(filter_obj3)
		            						.add(filter_obj4)
		            						.add(queryclause)))
		            							.build();
					}
					else
					{
						query_obj = Json.createObjectBuilder()
			            		.add("bool",  Json.createObjectBuilder()
			            				.add("must",Json.createArrayBuilder()
			            						.add(query_obj)
			            						.add(filter_obj2)
			            						.add(filter_obj4)
			            						.add(queryclause)))
			            							.build();
					}
	
			}
			else
			{
				if (filter_obj3 != null)
				{
					query_obj = Json.createObjectBuilder()
		            		.add("bool",  Json.createObjectBuilder()
		            				.add("must",Json.createArrayBuilder()
		            						.add(query_obj)
		            						.add(filter_obj2)
		            						.add(filter_obj3)
		            						.add(filter_obj4)))
		            							.build();
					}
					else
					{
						query_obj = Json.createObjectBuilder()
			            		.add("bool",  Json.createObjectBuilder()
			            				.add("must",Json.createArrayBuilder()
			            						.add(query_obj)
			            						.add(filter_obj2)
			            						.add(filter_obj4)))
			            							.build();
					}
				
				}

			JsonObjectBuilder queryopts = Json.createObjectBuilder()
					.add("from", offset)
					.add("size", limit)
					.add("query", query_obj);
			
			if (sortjson != null)
			{
				queryopts.add("sort", (JsonValue) sortjson);
			}

			JsonObject query = queryopts.build();

			String squery = null;
			try
			{
				squery = query.toString();
				
				// query the cloud server
				//
				ArrayList<CM_TS2Job> jobs = new ArrayList<CM_TS2Job>();
				// Fills the list with this page's jobs and returns the total match count, which
				// the page needs for scrolling.
				int totalcount = getCloudProxy().ListS2Jobs(jobs, squery);
				
				// wrap the S2 jobs in a page
				return new BG_TScrollPage<CM_TS2Job>(totalcount, offset, new ArrayList(jobs));

			}
			catch (Exception exception)
			{
				// Any query or proxy failure is rethrown unchecked, so getPage declares no checked
				// exception.
				throw new RuntimeException(exception);
			}

		}	
		
		/**
		 * Maps a model column to its sortable field; an unknown column gives null, so no sort is
		 * sent.
		 */
		private String getAttributeName(int column)
		{
			switch (column)
			{
				case COLUMN_NAME:			return "ec_s@descriptiveName.norm";
				case COLUMN_DESCRIPTION: 	return "ec_t@description.norm";
				case COLUMN_JOB_ID:			return "ec_s@jobId.norm";				
				case COLUMN_JOB_PART_ID:	return "ec_s@jobPartId.norm";				
			}
			return null;
		}	
	}
	
	/**
	 * The Jobs table model.
	 * 
	 */
	private class CloudJobsModel extends BG_TScrollTableModel<CM_TS2Job>
	{
		public CloudJobsModel()
		{
			setScrollDataProvider(new ScrollDataProvider());			
			
			// Fixes the model to the 4 columns defined above.
			setColumnCount(COLUMN_COUNT);

			// Set the maximum row count
			//
			setMaximumRowCount(10000);
		}

		/**
		 * Return the column name
		 */
		public String getColumnName(int column)
		{
			switch (column)
			{
				case COLUMN_NAME:			return Loc.translate("p.col.jobname");
				case COLUMN_DESCRIPTION:	return Loc.translate("p.col.description");
				case COLUMN_JOB_ID:		return Loc.translate("p.col.ordernr");
				case COLUMN_JOB_PART_ID:	return Loc.translate("p.col.subordernr");
			}
			// Any unknown column gets an empty header.
			return "";
		}		
	}
	

	/**
	 * Renderer for the default columns 
	 *   
	 */
	private class DefaultRenderer extends BG_TDefaultTableCellRenderer
	{
		private DateFormat mDateFormat;
		
		public DefaultRenderer()
		{
			// The table date format is used for any cell value that is a Date.
			mDateFormat = BG_TDateFormats.getTableInstance();
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Get the value for the column
			//						
			Object rendervalue = getColumnValue(table, value, isSelected, hasFocus, row, convertColumnIndexToModel(column)); 
					
			// Format date columns
			//
			if (rendervalue instanceof Date)
			{
				rendervalue = mDateFormat.format((Date) rendervalue);
			}
			
			// Get the renderer
			//
			super.getTableCellRendererComponent(table, rendervalue, isSelected, hasFocus, row, column);
			
			// Clear the icon
			//
			setIcon(null);
						
			return this;
		}
		
		private Object getColumnValue(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			CM_TS2Job job = (CM_TS2Job)value;
			// An empty row renders as a blank cell.
			if (job == null)
			{
				return null;
			}

			switch (column)
			{
				case COLUMN_NAME:         return job.getName();
				case COLUMN_DESCRIPTION:  return job.getDescription();
				case COLUMN_JOB_ID: 	  return job.getJobId();
				case COLUMN_JOB_PART_ID:  return job.getJobPartId();
			}
			
			// Any column not listed falls back to the raw row object.
			return value;
		}
	 }
    
	/**
     * 
     * Renderer for the jobname column
     *
     */
    private class NameRenderer extends BG_TDefaultTableCellRenderer
    {    	
        /**
         * Only attached to the name column, so it needs no column switch; each non-null job shows
         * the same folder icon.
         */
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {			
			CM_TS2Job job = (CM_TS2Job)value;
			
			// Get the job name
			// 
			String name = null;
			if (job != null)
			{
				name = job.getName();
			}
			
			super.getTableCellRendererComponent(table, name, isSelected, hasFocus, row, column );
			
			// Add icon for the Name column
			// 
			if (job != null)
			{
				// Always the closed folder icon
				//
				BG_TImageIcon imageicon = BG_TImageIcon.LoadImageFor("jobfolder_closed-folder");
				
				setIcon(imageicon);
			}
			else
			{
				setIcon( null );
			}

            return this;
        }
    }
    
	
	/**
	 * The column selector
	 * 
	 */
	private class ColumnSelector extends BG_TDefaultColumnSelector
	{
		public ColumnSelector(JTable table, TableColumn[] columns)
		{			
			super(table, columns);
		}
	}

	
	/**
	 * Refreshes the data when the selected column header or sort order changes.
	 * 
	 */
	private class HeaderSelectionHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Only these two properties change which rows come back or in what order; other
			// property changes are ignored.
			if (evt.getPropertyName().equals("selectedColumnHeader") || evt.getPropertyName().equals("sortOrder"))
			{
				// Stop editing
				//
				if (isEditing())
				{
					TableCellEditor editor = getCellEditor();

					// Editing is ended before the reload, so an editor is not left on a row whose
					// data is replaced.
					editor.stopCellEditing();
				}
																									
				refresh();
			}
		}
	}

	/**
	 * Gets the cloud proxy from the container resource
	 * 
	 * @return the cloud proxy
	 * @throws Exception
	 */
	private CM_TProxy getCloudProxy() throws Exception
	{
		// The proxy is looked up from the resource container on every page request, not kept in a
		// field.
		return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
	}
}
