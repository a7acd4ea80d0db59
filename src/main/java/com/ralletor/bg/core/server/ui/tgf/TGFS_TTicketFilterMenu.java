/*
 * Builds one radio-button menu item per filter action the filter model offers, and checks the item
 * matching the model's active filter. A property listener keeps that check current whenever the
 * model fires a "TF" change. Matching compares the filter's string form with each item's action
 * command, which the model's actions set to the enum name. BGFree removes the listener and drops
 * all references, so GetMenuItems returns null afterwards.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

public class TGFS_TTicketFilterMenu implements BG_IFreeable
{
	private TGFS_TTicketFilterModel iModel;
	private PL1 iPL1;
	private JRadioButtonMenuItem[] iItems;

	private class PL1 implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (TGFS_TTicketFilterModel.sTFProp.equals(evt.getPropertyName()))
				setSelected((TGFS_TTicketFilterModel.TicketFilter) evt.getNewValue());
		}
	}

	public TGFS_TTicketFilterMenu(final TGFS_TTicketFilterModel model)
	{
		iModel = model;
		iPL1 = new PL1();
		// The items have to exist before the listener is added, because a change event runs
		// setSelected over iItems.
		Build();
		iModel.addPropertyChangeListener(iPL1);
	}

	public JRadioButtonMenuItem[] GetMenuItems()
	{
		return iItems;
	}

	private void Build()
	{
		final List<Action> actions = iModel.getAvailableFilterActions();
		iItems = new JRadioButtonMenuItem[actions.size()];
		int i = 0;

		for (final Action action : actions)
		{
			final BG_TActionAdapter menuAction = new BG_TActionAdapter(action, (String)action.getValue(Action.NAME));
			menuAction.putValue(Action.SMALL_ICON, null); // ensure no icon is set for Menus
			iItems[i] = new JRadioButtonMenuItem(menuAction);
			i++;
		}
		setSelected(iModel.getActiveTicketFilter());
	}

	private void setSelected(final TGFS_TTicketFilterModel.TicketFilter ticketFilter)
	{
		// String.valueOf turns a null filter into "null", which matches no item, so every item
		// ends up unchecked.
		final String strSel = String.valueOf(ticketFilter);

		for (int i = 0; i < iItems.length; i++)
		{
			iItems[i].setSelected(strSel.equals(iItems[i].getActionCommand()));
		}
	}

	
	@Override
	public void BGFree()
	{
		if ( iModel != null && iPL1 != null  )
			 iModel.removePropertyChangeListener( iPL1 );
		iPL1 = null;
		iModel = null;
		iItems = null;
	}
}
