/*
 * Collects the merger results of one rip request in arrival order, together with a flag for
 * holding it in the rip queue. GetMergerResults copies the results into an array under the
 * vector's lock. CalcNameForTicket builds one ticket name from the names each result reports.
 */
package com.ralletor.bg.core.server.merger;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 RipRequest for the following merger steps.
*/
public class MRG_TRipRequest implements Serializable
{
	private boolean iHoldInRipQ;
	private Vector iMrgResults;

	MRG_TRipRequest()
	{
		this(5);
	}

	MRG_TRipRequest(int aSize)
	{
		iMrgResults = new Vector(aSize);
		iHoldInRipQ = false;
	}

	void SetHoldInRipQ(boolean aFlag)
	{
		iHoldInRipQ = aFlag;
	}

	boolean IsHoldInRipQ()
	{
		return iHoldInRipQ;
	}

	/**
	 Get the mergerResults from the rip.
	 @return the mergerResults
	*/
	public MRG_TMergerResult[] GetMergerResults()
	{
		int i;
		MRG_TMergerResult[] result = new MRG_TMergerResult[iMrgResults.size()];

		i = 0;
		synchronized (iMrgResults)
		{
			for (Enumeration e = iMrgResults.elements(); e.hasMoreElements();)
			{
				result[i++] = (MRG_TMergerResult)e.nextElement();
			}
		}

		return result;
	}

	void AddMergerResult(MRG_TMergerResult aResult)
	{
		iMrgResults.addElement(aResult);
	}

	String CalcNameForTicket(MRG_IMergeDBS aMergeDB)
	{
		String result = null, tmp;
		StringBuffer sb;
		Vector names = new Vector(1 + iMrgResults.size());
		MRG_TMergerResult mr;

		synchronized (iMrgResults)
		{
			for (Enumeration e = iMrgResults.elements(); e.hasMoreElements();)
			{
				mr = (MRG_TMergerResult)e.nextElement();
				tmp = mr.CalcNameForTicket(aMergeDB);

				// Null names and repeats are dropped and first-seen order is kept, so results
				// naming A, null, B, A give A then B.
				if ((tmp != null) && !names.contains(tmp))
				{
					names.addElement(tmp);
				}
			}
		}

		if (names.size() > 0)
		{
			sb = new StringBuffer(80);
			for (Enumeration e = names.elements(); e.hasMoreElements();)
			{
				sb.append(e.nextElement().toString());
			}
			result = sb.toString();
		}

		// The kept names are joined with no separator ("AB" above). With no names, or only empty
		// ones, the ticket is called "Merged".
		if ((result == null) || (result.length() <= 0))
		{
			result = "Merged";
		}

		return result;
	}
}
