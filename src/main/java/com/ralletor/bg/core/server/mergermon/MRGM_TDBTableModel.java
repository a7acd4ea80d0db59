/*
 * Turns each merge entry into a row of nine cells for the monitor tables, indexed by the column
 * constants below. A null entry yields the shared dummy row of empty strings. Sizes are stored for
 * all three units at once, so a unit switch only changes which slice the renderer shows.
 */
package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.merger.MRG_IMergeDB;
import com.ralletor.bg.core.server.merger.MRG_TEntry;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TDBAbstractTableModel;

class MRGM_TDBTableModel extends MRGM_TDBAbstractTableModel
{
	private static Object sDummyRow[] =
	{ null };
	private static double[] sUnitFacs = null;

	/**
	 * Replaces the one-element initial row with nine empty strings, one per column.
	 */
	static
	{
		sDummyRow = new Object[9];
		sDummyRow[0] = "";
		for (int cnt = 1; cnt < sDummyRow.length; cnt++)
			sDummyRow[cnt] = sDummyRow[0];
		sUnitFacs = new double[3];
		// Divisors from the stored size values to each unit, indexed by the MRGM_TDBJTable unit
		// codes.
		sUnitFacs[MRGM_TDBJTable.sMM] = 10000.0;
		sUnitFacs[MRGM_TDBJTable.sMil] = 254.0;
		sUnitFacs[MRGM_TDBJTable.sTMicroM] = 1.0;
	}

	static final int sHold = 0;
	static final int sIDE = 1;
	static final int sJob = 2;
	static final int sInk = 3;
	static final int sPag = 4;
	static final int sSiz = 5;
	static final int sPrio = 6;
	static final int sTaskID = 7;
	static final int sFill = 8;

	public MRGM_TDBTableModel(MRG_IMergeDB aMergeDB)
	{
		super(aMergeDB, sDummyRow);
	}

	public int getColumnCount()
	{
		return 9;
	}

	public String getColumnName(int columnIndex)
	{
		// Headers come from the table's own columns, so names here are left empty.
		return "";
	}

	public Object[] StoreValuesAt(MRG_TEntry aEntry)
	{
		Object values[] = null;

		if (aEntry == null)
			values = sDummyRow;
		else
		{
			int rval;
			StringBuffer sb = new StringBuffer(30);

			values = new Object[9];
			values[sHold] = aEntry.IsOnHold() ? Boolean.TRUE:Boolean.FALSE;
			values[sIDE] = aEntry.GetId();
			values[sJob] = aEntry.GetJobName();
			values[sInk] = InkAsString(aEntry.GetInk());
			values[sPag] = String.valueOf(aEntry.GetPage());

			sb.setLength(0);
			// Example: VSize 1200000 and HSize 800000, not turned, give "120 x 80@4724 x
			// 3150@1200000 x 800000@"; turned entries use " <> " instead of " x ".
			for (int cnt = 0; cnt < sUnitFacs.length; cnt++)
			{
				sb.append(Math.round(aEntry.GetVSize() / sUnitFacs[cnt]));
				sb.append(aEntry.GetTurn() ? " <> " : " x ");
				sb.append(Math.round(aEntry.GetHSize() / sUnitFacs[cnt]));
				sb.append('@');
			}
			values[sSiz] = sb.toString();

			values[sPrio] = aEntry.GetPriority();
			values[sTaskID] = aEntry.GetMainTaskId();
			rval = aEntry.GetFill();
			sb.setLength(0);
			// A fill of 0 or less is shown as " < 1 %".
			if (rval > 0)
			{
				sb.append(" > ");
				sb.append(rval);
				sb.append(" %");
			} else
				sb.append(" < 1 %");
			values[sFill] = sb.toString();
		}
		return values;
	}
}
