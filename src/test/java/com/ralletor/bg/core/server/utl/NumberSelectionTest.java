package com.ralletor.bg.core.server.utl;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * NumberSelection.parse merges overlapping ranges, also one lying inside another.
 */
public class NumberSelectionTest
{
	@Test
	public void containedRangeIsMerged() throws Exception
	{
		assertArrayEquals(new int[][] {{1, 10}}, new NumberSelection().parse("1-10,3-5"));
	}
}
