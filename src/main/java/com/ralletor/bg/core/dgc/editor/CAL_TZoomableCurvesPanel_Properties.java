/*
 * Holds graph settings as a string-keyed map pre-filled with defaults for title, graph sizes and
 * both axes. ChangeProp changes only keys that already exist, and only with a value of exactly the
 * same class as the one stored. The typed getters return 0, 0.0 or null when the key is missing or
 * holds another type.
 */
package com.ralletor.bg.core.dgc.editor;

import java.util.HashMap;

class CAL_TZoomableCurvesPanel_Properties {
	private HashMap<String,Object> mProperties;
	
	
	public CAL_TZoomableCurvesPanel_Properties(){
		mProperties = new HashMap<String,Object>(10);
		
		mProperties.put("TITLE", new String(""));
		mProperties.put("MAX_NORMAL_GRAPH_SIZE", new Integer(1000));
		mProperties.put("NORMAL_GRAPH_SIZE", new Integer(240));
		mProperties.put("ZOOMED_GRAPH_SIZE", new Integer(1500));
		
		mProperties.put("AXIS_X_NAME", new String("X%"));
		mProperties.put("AXIS_X_MINIMUM", new Double(0.0));
		mProperties.put("AXIS_X_MAXIMUM", new Double(1.0));
		mProperties.put("AXIS_X_UNIT", new String("%%"));
		mProperties.put("AXIS_X_MINORGRID_WIDTH", new Double(0.01));
		mProperties.put("AXIS_X_MAJORGRID_WIDTH", new Double(0.1));
		mProperties.put("AXIS_X_SCALE", new Double(100.));
		mProperties.put("AXIS_X_FRACTIONS_AXISLBL", new Integer(0));
		mProperties.put("AXIS_X_FRACTIONS_CURSOR", new Integer(1));
		mProperties.put("AXIS_X_PRECISION_CURSOR", new Double(0.005));
		
		mProperties.put("AXIS_Y_NAME", new String("Y%"));
		mProperties.put("AXIS_Y_UNIT", new String("%%"));
		mProperties.put("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
		mProperties.put("AXIS_Y_MAJORGRID_WIDTH", new Double(0.1));
		mProperties.put("AXIS_Y_SCALE", new Double(100.));
		mProperties.put("AXIS_Y_MINIMUM", new Double(0.0));
		mProperties.put("AXIS_Y_MAXIMUM", new Double(1.0));
		mProperties.put("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0));
		mProperties.put("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
		mProperties.put("AXIS_Y_PRECISION_CURSOR", new Double(0.005));
		
	}
	
	/**
	 * Class equality is exact, so an Integer for a Double key, or any unknown key, is rejected and
	 * returns false. A null newVal on an existing key throws NullPointerException from getClass.
	 */
	public boolean ChangeProp(String propName, Object newVal){
		if(mProperties.containsKey(propName)){
			Class<? extends Object> sameType = mProperties.get(propName).getClass();
			if(sameType == newVal.getClass()){
				mProperties.put(propName, newVal);
				return true;
			}		
		}
		return false;
	}

	public boolean propNameExists(String propName){
		return mProperties.containsKey(propName);
	}
	
	
	public Object getPropValue(String propName){
		// The assert only fires when assertions are enabled; otherwise a missing key simply
		// returns null.
		assert (propNameExists(propName));
		return mProperties.get(propName);
	}
	
	/**
	 * Returns 0 for a missing key or a non-Integer value; for example, reading AXIS_Y_SCALE, which
	 * holds a Double, gives 0.
	 */
	public int getPropIntValue(String propName){
		assert (propNameExists(propName));
		Object value = mProperties.get(propName);
		if(value != null){
			if(value instanceof Integer)
				return ((Integer)value).intValue();
		}
		return 0;
	}
	
	public double getPropDoubleValue(String propName){
		assert (propNameExists(propName));
		Object value = mProperties.get(propName);
		if(value != null){
			if(value instanceof Double)
				return ((Double)value).doubleValue();
		}
		return 0.;
	}
	
	/**
	 * Returns null for a missing key or a non-String value.
	 */
	public String getPropStringValue(String propName){
		assert (propNameExists(propName));
		Object value = mProperties.get(propName);
		if(value != null){
			if(value instanceof String)
				return (String)value;
		}
		return null;
	}
	
}
