/*
 * Lazily builds one shared default settings map whose "Columns" entry lists the model column
 * indexes 3, 6, 4, 7, 8, 10 and 11 in that order; later calls return the same map instance.
 */
package com.ralletor.bg.core.server.his.monitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class HIS_TUserPreferences
{
	private static Map<String, Object> sDefaultSettings;
	
	private HIS_TUserPreferences()
	{
	}
	
	public static Map<String, Object> getDefaultSettings()
	{
		if(sDefaultSettings == null)
		{
			Vector<Integer> columns = new Vector<Integer>();
						
			columns.addElement(3);
			columns.addElement(6);
			columns.addElement(4);
			columns.addElement(7);
			columns.addElement(8);
			columns.addElement(10);
			columns.addElement(11);
	
			sDefaultSettings = new HashMap<String, Object>();
			sDefaultSettings.put("Columns", columns);
		}
		
		return sDefaultSettings;
	}
}
