/*
 * Shows a CDI queue as a four-column Swing table whose rows are queue-entry hashtables from a
 * D_TDeviceQueueTableModel. Each column gets a text renderer driven by a formatter that turns the
 * whole entry into one cell string: the job name from URL, PLATE, STATE, and ESTTIME in minutes.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueTableModel;

import java.util.Hashtable;

import javax.swing.table.TableColumn;

public class D_TCDIQueueTable extends BG_TListTable<Hashtable<String, Object>>
{
	public final int COLUMN_JOB = 0;
	public final int COLUMN_PLATE = 1;
	public final int COLUMN_STATUS = 2;
	public final int COLUMN_ESTIMATION = 3;
	
	public final int COLUMN_COUNT = 4;
	
	public D_TCDIQueueTable(D_TDeviceQueueTableModel pModel)
	{
		super(pModel);
		
		// The columns must exist before the lines below fetch them by index.
		setColumnCount(COLUMN_COUNT);
		
		TableColumn lJobColumn = getColumnModel().getColumn(COLUMN_JOB);
		lJobColumn.setCellRenderer(new BG_TTextTableRenderer(new JobNameFormatter()));
		lJobColumn.setHeaderValue("Job");
		
		TableColumn lPlateColumn = getColumnModel().getColumn(COLUMN_PLATE);
		lPlateColumn.setCellRenderer(new BG_TTextTableRenderer(new AttributeFormatter("PLATE")));
		lPlateColumn.setHeaderValue("Plate");
		
		TableColumn lStatusColumn = getColumnModel().getColumn(COLUMN_STATUS);
		lStatusColumn.setCellRenderer(new BG_TTextTableRenderer(new AttributeFormatter("STATE")));
		lStatusColumn.setHeaderValue("Status");
		
		TableColumn lEstimationColumn = getColumnModel().getColumn(COLUMN_ESTIMATION);
		lEstimationColumn.setCellRenderer(new BG_TTextTableRenderer(new EstimationFormatter()));
		lEstimationColumn.setHeaderValue("Estimation");
	}

	private class JobNameFormatter implements BG_IFormatter<Hashtable<String, Object>>
	{
		
		@Override
		public String getString(Hashtable<String, Object> pQueueEntry)
		{
			String lName = (String)pQueueEntry.get("URL");
			if(lName == null)
				return "--";
			
			//filter out the file path up to the file name
			int lIndex = lName.lastIndexOf("/");
			// If the slash is the very last character, the whole string is kept; otherwise only
			// the part after the last slash remains.
			if (lIndex >= 0 && lIndex != (lName.length() - 1))
				lName = lName.substring(lIndex + 1, lName.length());

			//filter out the extension
			if (lName.endsWith("_cdi.par"))
			{
				// "_cdi.par" is tested before ".par" because it also ends with ".par". For
				// example, /jobs/a_cdi.par gives a, and /jobs/b.par gives b.
				lName = lName.substring(0, lName.length() - "_cdi.par".length());
			}
			else if (lName.endsWith(".par"))
			{
				lName = lName.substring(0, lName.length() - ".par".length());
			}
			
			return lName;
		}
	}

	private class EstimationFormatter implements BG_IFormatter<Hashtable<String, Object>>
	{
		@Override
		public String getString(Hashtable<String, Object> pQueueEntry)
		{
			String lEstTime = (String)pQueueEntry.get("ESTTIME");
			if(lEstTime == null)
				return "--";
			// Shows ESTTIME in whole minutes by integer division, so 150 gives "2 min". A
			// non-numeric value throws.
			return (Integer.valueOf(lEstTime)/60)+" min";
		}
	}
	
	private class AttributeFormatter implements BG_IFormatter<Hashtable<String, Object>>
	{
		private String mAttribute;
		
		public AttributeFormatter(String pAttribute)
		{
			mAttribute = pAttribute;
		}
		
		@Override
		public String getString(Hashtable<String, Object> pQueueEntry)
		{
			// A missing key renders as the text "null".
			return String.valueOf(pQueueEntry.get(mAttribute));
		}
	}
}
