/*
 * Overrides the file server and colour server proxies given to the utilities: a metadata query
 * returns only a screen of 150 lpi at 45 degrees, and ink extraction from the file name returns
 * Cyan in the Process book. It then checks that the first separation built from one input file
 * keeps both the ink name and the screening.
 */
package com.ralletor.bg.core.proof.flowconnecttask;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.proof.flowconnecttask.panel.GMGFlowConnect_TOptionNames;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/**
 * A file whose metadata holds screening but no ink list: its screening values and the ink named by
 * its file name are kept.
 */
public class GMG_FlowConnectCommonUtilsTest
{
	@Test
	public void fileWithoutInksKeepsScreeningAndFileNameInk() throws Exception
	{
		FS_TProxy fs = new FS_TProxy("localhost") {
			@Override
			public Hashtable<String, Object> Query(BG_TURL aURL, Map<?, ?> aPropsIn)
			{
				Hashtable<String, Object> answer = new Hashtable<String, Object>();
				// Only a query asking for Screens gets an answer; any other query, such as one for
				// an ink list, gets an empty table, which is the file-without-inks case.
				if (aPropsIn.containsKey("Screens"))
				{
					Hashtable<String, Object> screen = new Hashtable<String, Object>();
					screen.put("Frequency", 150.0);
					screen.put("Angle", 45.0);
					Vector<Object> screens = new Vector<Object>();
					screens.addElement(screen);
					answer.put("Screens", screens);
				}
				return answer;
			}
		};
		CMS_TProxy cms = new CMS_TProxy("localhost", false) {
			@Override
			public Vector ExtractInkNameFromFile(Vector v)
			{
				Vector<Object> names = new Vector<Object>();
				names.addElement("Cyan");
				names.addElement("Process");
				return names;
			}

			@Override
			public Boolean TIDB_InkExists(String bookName, String inkName)
			{
				// The ink is reported as unknown to the ink book, and the test still expects Cyan
				// to be kept.
				return Boolean.FALSE;
			}
		};
		// init hands the two proxies to the utilities before extractInks is called.
		GMG_FlowConnectCommonUtils.init(fs, cms);
		Vector<Object> inputs = new Vector<Object>();
		inputs.addElement(new BG_TURL("file://localhost/jobs/Job_C.tif"));

		// The second argument is an empty vector; the first element of the result is the
		// separation table of the one input.
		Hashtable sep = (Hashtable) GMG_FlowConnectCommonUtils.extractInks(inputs, new Vector()).elementAt(0);
		assertEquals("Cyan", sep.get(GMGFlowConnect_TOptionNames.INK_NAME));
		assertEquals(150.0, sep.get(GMGFlowConnect_TOptionNames.LPI));
		assertEquals(45.0, sep.get(GMGFlowConnect_TOptionNames.ANGLE));
	}
}
