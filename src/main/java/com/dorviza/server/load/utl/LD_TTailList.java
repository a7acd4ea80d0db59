package com.dorviza.server.load.utl;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A JList that scrolls to its newest entry whenever its model changes. Optionally a very long
 * prototype cell value is set, so the cells are measured once rather than entry by entry.
 */
@SuppressWarnings("serial")
class LD_TTailList extends JList<String>
{
	LD_TTailList(ListModel<String> pListModel, boolean pPrototypeCellValue)
	{
		super(pListModel);
		pListModel.addListDataListener(new TListDataHandler());
		if (pPrototypeCellValue)
		{
			StringBuilder sb = new StringBuilder(600);
			for (int i = 0; i < 600; i++)
				sb.append('M');
			setPrototypeCellValue(sb.toString());
		}
	}

	private class TListDataHandler implements ListDataListener, Runnable
	{
		public void contentsChanged(ListDataEvent e)
		{
			SwingUtilities.invokeLater(this);
		}

		public void intervalAdded(ListDataEvent e)
		{
			SwingUtilities.invokeLater(this);
		}

		public void intervalRemoved(ListDataEvent e)
		{
			SwingUtilities.invokeLater(this);
		}

		public void run()
		{
			int size = getModel().getSize();
			if (size > 0)
				ensureIndexIsVisible(size - 1);
		}
	}
}
