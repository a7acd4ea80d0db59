package com.ralletor.bg.core.server.merger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Merger's MDB merge (MRG_TMDBMergeAlgorithme over MRG_TMDB and its merge database library,
 * the stand-in of stubs/native/mdbjbltin): exposures placed on films of the set width.
 */
public class MRG_TMDBMergeAlgorithmeTest
{
	private static MRG_IBB Box(final String id, final int v, final int h, final String prio)
	{
		return new MRG_IBB()
		{
			public String GetId() { return id; }
			public int GetHSize() { return h; }
			public int GetVSize() { return v; }
			public boolean GetTurn() { return true; }
			public Object GetWhatEver() { return null; }
			public String GetPriority() { return prio; }
		};
	}

	private static MRG_TMDBMergeAlgorithme Algorithm(int height, int minFill)
	{
		MRG_TMDBMergeAlgorithme a = new MRG_TMDBMergeAlgorithme();
		a.SetWidth(1000);
		a.SetHeight(height);
		a.SetMargin(10);
		a.SetGap(5);
		a.SetMinimumFillPercentage(minFill);
		return a;
	}

	@Test
	public void twoExposuresOnOneFilm() throws Exception
	{
		// no film height set: the merge database finds one
		MRG_TMergerResult[] films = Algorithm(0, 0).Merge(new MRG_IBB[] {
			Box("a", 300, 400, "n"), Box("b", 200, 500, "n") });
		assertEquals(1, films.length);
		MRG_TMergePosition a = (MRG_TMergePosition) films[0].GetEntries().get("a");
		MRG_TMergePosition b = (MRG_TMergePosition) films[0].GetEntries().get("b");
		assertEquals(2, films[0].GetEntries().size());
		// side by side on one shelf, the higher first, gap and margin kept
		assertEquals(15, a.iVPos);
		assertEquals(15, a.iHPos);
		assertEquals(15, b.iVPos);
		assertEquals(425, b.iHPos);
		assertTrue(films[0].GetWidth() <= 1000);
		assertEquals(330, films[0].GetHeight());
	}

	@Test
	public void belowMinimumFillWaitsUnlessImmediate() throws Exception
	{
		MRG_IBB small = Box("s", 100, 100, "n");
		assertEquals(0, Algorithm(800, 50).Merge(new MRG_IBB[] { small }).length);
		MRG_IBB urgent = Box("u", 100, 100, "i");
		assertEquals(1, Algorithm(800, 50).Merge(new MRG_IBB[] { small, urgent }).length);
	}

	@Test
	public void largeExposureFittingAcrossStaysUnturned() throws Exception
	{
		// too large with margin and gap either way: alone on a film, unturned as it fits across
		MRG_TMergerResult[] films = Algorithm(0, 0).Merge(new MRG_IBB[] { Box("big", 1200, 990, "n") });
		assertEquals(1, films.length);
		assertEquals(0, ((MRG_TMergePosition) films[0].GetEntries().get("big")).iRot);
		assertEquals(1220, films[0].GetHeight());
	}
}
