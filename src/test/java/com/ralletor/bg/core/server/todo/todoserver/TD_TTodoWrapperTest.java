package com.ralletor.bg.core.server.todo.todoserver;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The dictionary form of a to-do (toDict, as the to-do server takes it for the old values of an
 * update) and its way back (takeValues, as the to-do checker reads those old values).
 */
public class TD_TTodoWrapperTest
{
	@Test
	public void forcedDictionaryOfATodoWithAnEmptyFileList() throws Exception
	{
		TD_TTodoWrapper todo = new TD_TTodoWrapper();
		todo.setFiles(new Vector<BG_TURL>());

		Hashtable<String, Object> dict = todo.toDict(true);

		assertEquals(BG_TAnyNull.sInstance, dict.get(TD_IIF.sCols[7]));
		assertEquals(new Vector<BG_TURL>(), dict.get(TD_IIF.sCols[20]));
	}

	@Test
	public void jobIdAndReleaseOutputComeBackFromTheDictionary() throws Exception
	{
		TD_TTodoWrapper todo = new TD_TTodoWrapper();
		todo.setJobId("JID-1");
		todo.setReleaseOutput("Approved");

		TD_TTodoWrapper back = new TD_TTodoWrapper();
		back.takeValues(todo.toDict());

		assertEquals("JID-1", back.getJobId());
		assertEquals("Approved", back.getReleaseOutput());
	}
}
