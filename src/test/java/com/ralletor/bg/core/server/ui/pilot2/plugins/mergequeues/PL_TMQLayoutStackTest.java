/*
 * Checks that the layout a PL_TMQLayoutStack shows, read through getTopLayout, stays the same
 * object while another layout is added, the cursor is stepped and a layout is removed; identity is
 * checked with assertSame.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import org.junit.Test;

/** The cursor of a layout stack stays on the layout it shows while layouts are added or removed. */
public class PL_TMQLayoutStackTest
{
	private static Hashtable<String, Object> layout(String id, String device)
	{
		Hashtable<String, Object> proposal = new Hashtable<String, Object>();
		proposal.put("Id", id);
		proposal.put("Device", device);
		Hashtable<String, Object> layout = new Hashtable<String, Object>();
		layout.put("Proposal", proposal);
		return layout;
	}

	@Test
	public void cursorFollowsItsLayout()
	{
		Hashtable<String, Object> b = layout("2", "B");
		PL_TMQLayoutStack stack = new PL_TMQLayoutStack(b);
		stack.addLayout(layout("1", "A"));
		assertSame(b, stack.getTopLayout());

		Hashtable<String, Object> c = layout("3", "C");
		stack.addLayout(c);
		stack.nextLayout();
		assertSame(c, stack.getTopLayout());
		// The layout removed is a fresh copy of A, equal in content to the one added but not that
		// same instance.
		stack.removeLayout(layout("1", "A"));
		assertSame(c, stack.getTopLayout());
	}
}
