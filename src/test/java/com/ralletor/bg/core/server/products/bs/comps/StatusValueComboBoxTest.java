package com.ralletor.bg.core.server.products.bs.comps;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.stubs.StubProcesses;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

/**
 * Switching the "multiple values" entry on a built combo box tells the list views of the new entry.
 */
public class StatusValueComboBoxTest
{
	@Test
	public void multipleEntryIsAnnounced() throws Exception
	{
		StatusValueComboBox box;
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartEventBroker();
			BG_TEBListener.SetHost(StubProcesses.sHost);
			box = new StatusValueComboBox();
		}
		List<ListDataEvent> events = new ArrayList<ListDataEvent>();
		box.getModel().addListDataListener(new ListDataListener()
		{
			public void intervalAdded(ListDataEvent aEvent) { events.add(aEvent); }
			public void intervalRemoved(ListDataEvent aEvent) { events.add(aEvent); }
			public void contentsChanged(ListDataEvent aEvent) { events.add(aEvent); }
		});
		box.setMultiple(true);
		// Exactly one event is allowed, so a contentsChanged refresh sent alongside the insert
		// would fail this.
		assertEquals(1, events.size());
		assertEquals(ListDataEvent.INTERVAL_ADDED, events.get(0).getType());
		assertEquals(1, events.get(0).getIndex0());
		assertEquals(StatusValueComboBox.MULTIPLE_VALUES, box.getModel().getElementAt(1));
	}
}
