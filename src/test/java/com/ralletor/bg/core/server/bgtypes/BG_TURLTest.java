package com.ralletor.bg.core.server.bgtypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Two URLs that BG_TURL.equals takes as one (the share written in another case) are one key in a
 * hash set too.
 */
public class BG_TURLTest
{
	@Test
	public void equalUrlsAreOneHashKey() throws Exception
	{
		BG_TURL url = new BG_TURL("file://srv/Share/jobs/a.pdf");
		BG_TURL other = new BG_TURL("file://srv/SHARE/jobs/a.pdf");
		assertEquals(url, other);
		Set<BG_TURL> set = new HashSet<>();
		set.add(url);
		assertTrue(set.contains(other));
	}
}
