package com.ralletor.bg.core.server.mergermon.kernel;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.merger.MRG_TEntry;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Test;

/**
 * The merger monitor's table model applying an entry event of one pool: deletions, additions,
 * updates.
 */
public class MRGM_TDBAbstractTableModelTest
{
	private static MRGM_TDBAbstractTableModel Model()
	{
		return new MRGM_TDBAbstractTableModel(null, new Object[] {""})
		{
			public Object[] StoreValuesAt(MRG_TEntry pEntry)
			{
				return new Object[] {pEntry.GetId()};
			}

			public int getColumnCount()
			{
				return 1;
			}
		};
	}

	private static MRG_TEntry Entry(String pId) throws Exception
	{
		MRG_TEntry entry = new MRG_TEntry();
		Field id = MRG_TEntry.class.getDeclaredField("iId");
		id.setAccessible(true);
		id.set(entry, pId);
		return entry;
	}

	/** An entry deleted and updated in the same event: the update is skipped, the event goes on. */
	@Test
	public void entryDeletedAndUpdatedInOneEvent() throws Exception
	{
		final MRGM_TDBAbstractTableModel model = Model();
		final Vector pool = new Vector();
		pool.addElement(new Object[] {"a", new Object[] {"a"}});
		pool.addElement(new Object[] {"b", new Object[] {"b"}});
		final int[] rowsAtDelete = {-1};
		model.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				if (e.getType() == TableModelEvent.DELETE)
					rowsAtDelete[0] = pool.size();
			}
		});

		Vector deleted = new Vector();
		deleted.addElement("a");
		Vector updated = new Vector();
		updated.addElement(Entry("a"));
		updated.addElement(Entry("b"));
		Vector info = new Vector();
		info.addElement(new Vector());
		info.addElement(deleted);
		info.addElement(updated);

		model.ProcessEntryInfo(pool, info, 0);

		// listeners are told of the deletion once the row is gone
		assertEquals(1, rowsAtDelete[0]);
		assertEquals(1, pool.size());
		assertEquals("b", ((Object[]) pool.elementAt(0))[0]);
	}
}
