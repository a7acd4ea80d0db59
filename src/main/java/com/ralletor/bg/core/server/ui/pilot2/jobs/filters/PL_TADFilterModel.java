package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;

import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.DefaultListModel;

/**
 * This is the model class for the advanced filter. It stores both the column selected and the pattern searched. The
 * list model shows each rule as a formatted text in the JList, so getSplitElementAt() is defined to give access to
 * the raw (column, pattern) Vector.
 */
public class PL_TADFilterModel extends FE_TFilterModel
{
	private ListModel	iListModel	= null;								// list of (column, pattern) rules
	
	/**
	 * Contructor for an advanced filter model. It deals with a list of pairs (column, pattern)
	 */
	public PL_TADFilterModel(final String aId)
	{
		super(aId);
		this.iListModel = new ListModel();
	}
	
	/**
	 * Returns the JList model associated to this filter
	 */
	protected ListModel GetListModel()
	{
		return this.iListModel;
	}
	
	/**
	 * Add this Vector at the end of the list
	 */
	protected void AddToListModel(final Vector aElement)
	{
		this.iListModel.addElement(aElement);
	}
	
	/**
	 * Returns true if there is no filter or if the filter contains the value
	 */
	public boolean IsValueFiltered(final Object aObj)
	{
		// Each rule is a (column, pattern) Vector, so aObj matches only when it equals one of
		// those Vectors element by element.
		final Vector v = (Vector) this.GetFilter();
		if(v == null)
			return true;
		if(v.contains(aObj))
			return true;
		else
			return false;
	}
	
	/**
	 * Get the filter for Jobs
	 */
	public Object GetFilter()
	{
		// An empty rule list means no filter, and callers treat null as "show everything".
		if(this.iListModel.getSize() == 0)
			return null;
		Vector lRes = new Vector(this.iListModel.getSize());
		for(int i = 0; i < this.iListModel.getSize(); i++)
			lRes.addElement(this.iListModel.getSplitElementAt(i));
		return lRes;
	}
	
	/**
	 * Get the filter for DB
	 */
	public Object GetDBFilter()
	{
		if(this.iListModel == null || this.iListModel.getSize() == 0)
			return null;
		DB_TFilterSet lFilter = new DB_TFilterSet();
		for(int i = 0; i < this.iListModel.getSize(); i++)
		{
			final Vector element = this.iListModel.getSplitElementAt(i);
			// column like %pattern%
			final StringBuffer str = new StringBuffer("%");
			str.append((String) element.elementAt(1));
			str.append("%");
			lFilter.Add(new DB_TFilter((String) element.elementAt(0), " like ", new Object[] { str.toString() }));
			// Rules are joined with AND, and none follows the last one: three rules give two AND
			// operators.
			if(i != this.iListModel.getSize() - 1)
				lFilter.AddAnd();
		}
		return lFilter;
	}
	
	/**
	 * Set a filter
	 */
	public void SetFilter(final Object aFilter) throws FE_EWrongDataType
	{
		// A null filter leaves the current rules untouched. Only a non-null non-Vector is
		// rejected.
		if(aFilter != null)
		{
			if(!(aFilter instanceof Vector))
			{
				throw (new FE_EWrongDataType("filters.error.wrongdatatype", this.GetName()));
			}
			else
			{
				final Vector filter = (Vector) aFilter;
				Vector element;
				try
				{
					// The list is cleared first. A non-Vector element then ends the loop through
					// the catch, keeping only the rules added before it.
					this.iListModel.removeAllElements();
					for(int i = 0; i < filter.size(); i++)
					{
						element = (Vector) filter.elementAt(i);
						this.iListModel.addElement(element);
					}
				}
				catch(final Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Refresh selection data
	 */
	public void RefreshSelectionData(final Object aData) throws FE_EWrongDataType
	{
		this.GetListModel().Refresh();
	}
	
	/**
	 * Get the possible selections for this filter
	 */
	public Object GetSelectionData()
	{
		try
		{
			// Five job columns, reordered by Sort before use. Any exception makes this return
			// null.
			String[] retVal = new String[5];
			retVal[0] = J_IIF.sJobCols[0];
			retVal[1] = J_IIF.sJobCols[3];
			retVal[2] = J_IIF.sJobCols[4];
			retVal[3] = J_IIF.sJobCols[1];
			retVal[4] = J_IIF.sJobCols[2];
			this.Sort(retVal);
			return retVal;
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * ListModel used in JList. This is a DefaultListModel where the getElementAt() is overridden
	 */
	protected class ListModel extends DefaultListModel
	{
		/**
		 * MessageFormat pattern built from translated texts. A single quote in those texts is
		 * treated as a quote character by MessageFormat.
		 */
		String	iFormat	= null;
		
		/**
		 * Builds the display format from the localized texts
		 */
		public ListModel()
		{
			StringBuffer str = new StringBuffer(Loc.translate("pilot2.advancedfilter.text.column"));
			str.append(" \"{0}\" ");
			str.append(Loc.translate("pilot2.advancedfilter.text.containing"));
			str.append(" \"{1}\"");
			this.iFormat = str.toString();
		}
		
		/**
		 * Overloading of the DefaultListModel getElementAt method. It formats the Vector (column, pattern)
		 * into a message to be displayed in the JList
		 */
		public Object getElementAt(final int aPos)
		{
			final Vector v = (Vector) super.getElementAt(aPos);
			final String pattern = (String) v.elementAt(1);
			final String column = this.getLocalizedString((String) v.elementAt(0));
			final String[] param = new String[] { column, pattern };
			return MessageFormat.format(this.iFormat, (Object[]) param);
		}
		
		/**
		 * Return a Vector (column, pattern). This method is used by the model to get the split elements to update the
		 * filter itself. If the getElementAt is used instead, then the filter could not be consistent
		 */
		public Vector getSplitElementAt(final int aPos)
		{
			return (Vector) super.getElementAt(aPos);
		}
		
		/**
		 * Returns a localized string for the column name
		 */
		private String getLocalizedString(final String aColumn)
		{
			final String column = "pilot2.column.";
			final StringBuffer key = new StringBuffer(column);
			key.append(aColumn);
			final String caption = Loc.translate(key.toString());
			if(caption.equalsIgnoreCase(key.toString()))
				return aColumn;
			else
				return caption;
		}
		
		/**
		 * Refresh the JList
		 */
		public void Refresh()
		{
			// Notifies listeners that every row changed, so all rows are formatted again.
			this.fireContentsChanged(this, 0, this.getSize());
		}
	}
}
