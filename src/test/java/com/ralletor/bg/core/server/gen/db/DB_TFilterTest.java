/*
 * Checks that a literal exclusive-between filter with bounds 1 and 5 renders as two strict
 * comparisons.
 */
package com.ralletor.bg.core.server.gen.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DB_TFilterTest
{
	@Test
	public void literalExclusiveBetweenKeepsLowBelowHigh()
	{
		DB_TFilter f = new DB_TFilter("c", DB_TFilter.sBetweenExcl, new Object[] { 1, 5 });
		f.SetLiteral(true);
		assertEquals("c > 1 AND c < 5", f.AsFilterString(false));
	}
}
