package com.ralletor.bg.pack.step.panel;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.TableModelEvent;

import org.junit.Test;

/**
 * Replacing the rule of an existing row keeps the row count, so the table is told that row was
 * updated, not that a row was inserted.
 */
public class QuickStep_TRuleTableModelTest
{
	@Test
	public void replacingARuleAnnouncesAnUpdatedRow()
	{
		QuickStep_TOptionsModel options = new QuickStep_TOptionsModel();
		options.iOptions = new Hashtable<String, Object>();
		QuickStep_TRuleTableModel table = new QuickStep_TRuleTableModel(options);
		table.update();
		table.addNewRuleLine(new Hashtable());
		table.addNewRuleLine(new Hashtable());
		Vector<Integer> types = new Vector<Integer>();
		table.addTableModelListener(e -> types.add(e.getType()));

		table.setRuleLineAt(0, new Hashtable());

		assertEquals(2, table.getRowCount());
		assertEquals(1, types.size());
		assertEquals(TableModelEvent.UPDATE, (int)types.get(0));
	}
}
