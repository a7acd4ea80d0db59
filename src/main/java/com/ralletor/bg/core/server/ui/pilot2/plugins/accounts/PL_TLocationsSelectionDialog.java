/*
 * Lets the user pick several locations from a table of strings. The constructor shows the throbber
 * and starts a SwingWorker that loads the list off the event thread. When the worker ends, the
 * throbber is hidden and the values fill the table, or the failure is reported.
 * getSelectedLocations returns the chosen strings.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TLocations;

import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

public class
	PL_TLocationsSelectionDialog
	extends
		BG_TTableSelectionDialog<String>
{
	public PL_TLocationsSelectionDialog(Window parent)
	{
		super(parent, Loc.translate("accounts.column.location"), (BG_IFormatter) new BG_TDefaultFormatter());

		setTitle(Loc.translate("accounts.title.selectlocations"));
		setMessage(Loc.translate("accounts.message.selectmultiplelocations"));
		// Allows any mix of selected rows, not only a single row or a single range.
		getTable().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		getTable().setPreferredScrollableViewportSize(new Dimension(450, 400));
		
		pack();
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(null);

		getThrobber().setVisible(true);
		new RetrieveAllLocationsWorker().execute();	
	}

	public List<String> getSelectedLocations()
	{
		return getSelectedValues();
	}

	private class RetrieveAllLocationsWorker
		extends
			SwingWorker<List<String>, Void>
	{
		public RetrieveAllLocationsWorker()
		{
		}

		@Override
		protected List<String> doInBackground() throws Exception
		{
			List<String> list = PL_TLocations.getLocations();			
			return list;
		}

		@Override
		protected void done()
		{
			try
			{
				getThrobber().setVisible(false);
				// get rethrows a failure from doInBackground wrapped in an ExecutionException,
				// which lands in the catch below; done itself runs on the event thread.
				List<String> locations = get();
				setValues(locations);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.exerr(PL_TLocationsSelectionDialog.this, Loc.translate("accounts.message.failedtogetlocations"), e.getLocalizedMessage(), e);
			}
		}
		
	}
}
