/*
 * Carries the curve set, ink set and resolution of one printing condition, and can fetch that
 * condition's print units from the server. PrintingCondition.getParameters fixes the three scalar
 * values at construction. getPrintUnits instead issues a fresh GetPrintingCondition RPC with the
 * stored client and id on every call, then turns each returned unit table into a PrintUnit.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy;

import com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv.PC_IServer;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class PrintingConditionParameters {
	private BGM_TClient	iPrintingConditionsServer	= null;
	private String		iId							= null;
	private String		iCurveSet					= null;
	private String		iInkSet						= null;
	private int			iResolution					= 0;


	public PrintingConditionParameters(BGM_TClient aprintingConditionsServer, String aId, String aCurveSet, String aInkSet, int aResolution) {
		iPrintingConditionsServer = aprintingConditionsServer;
		iId = aId;
		iCurveSet = aCurveSet;
		iInkSet = aInkSet;
		iResolution = aResolution;
	}

	public String getCurveSet(){
		return iCurveSet;
	}
	public String getInkSet(){
		return iInkSet;
	}
	public int getResolution(){
		return iResolution;
	}
	public Vector<PrintUnit> getPrintUnits(){
		Vector<PrintUnit> printUnits = new Vector<PrintUnit>();
		// Asks for the unit fields "Ink_Name", "Screen_Name", "Screen_Angle" and "Screen_Ruling"
		// (unit key indices 5, 10, 11 and 12). The loop reads these same fields back from each
		// unit table.
		String keys[] = {
				PC_IServer.sPrintingUnitKeys[5],
				PC_IServer.sPrintingUnitKeys[10],
				PC_IServer.sPrintingUnitKeys[11],
				PC_IServer.sPrintingUnitKeys[12]};
		try {
			Hashtable params = (Hashtable) iPrintingConditionsServer.RPC(
					PC_IServer.sGetPrintingCondition,
					new Object[] { iId, new Vector(Arrays.asList(keys)) });
			// The units arrive under the condition key "Print_Unit" (sPrintingConditionKeys[10])
			// and are expected as a Vector of Hashtables. Any other type gives an empty result,
			// and items that are not tables are skipped.
			Object unit = (Object) params.get(PC_IServer.sPrintingConditionKeys[10]);
			if (unit instanceof Vector<?>) {
				for (Object item : (Vector) unit) {
					if (item instanceof Hashtable<?, ?>) {
						Hashtable printUnit = (Hashtable) item;
						String ink = (String) printUnit.get(PC_IServer.sPrintingUnitKeys[5]);
						String screen = (String) printUnit.get(PC_IServer.sPrintingUnitKeys[10]);
						// The angle must come back as a Float and the ruling as an Integer. A
						// wrong or missing value throws and ends the loop.
						float angle = (Float) printUnit.get(PC_IServer.sPrintingUnitKeys[11]);
						int ruling = (Integer) printUnit.get(PC_IServer.sPrintingUnitKeys[12]);
						printUnits.add(new PrintUnit(ink, screen, angle, ruling));
					}
				}
			}
		} catch (Exception e) {
			// Any failure, remote or during conversion, is printed and swallowed. The caller gets
			// the units added before the failure, possibly none, and never an exception.
			e.printStackTrace();
		}
		return printUnits;
	}

}
