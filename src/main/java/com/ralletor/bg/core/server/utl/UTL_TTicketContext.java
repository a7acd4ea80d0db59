/*
 * Updates one entry of a parameter map while keeping the type of the value already stored there.
 * ReplaceParam acts only when the name already maps to a non-null value. It takes a replacement of
 * the same class, replaces a BG_TAnyNull placeholder with anything, and, when lenient, converts a
 * String to the old value's type chosen by BaseClassName. It returns whether the stored value
 * changed; the helpers SameClass and BaseClassName hold no state.
 */
package com.ralletor.bg.core.server.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.xml.XML_TDateParser;

import java.util.Map;

public abstract class UTL_TTicketContext {
	
	// We shouldn't need to instantiate this class.
    private UTL_TTicketContext () {
        super ();
    }
    
    /**
     * A missing or null old value, a null replacement, or a conversion that fails or is
     * unsupported leaves the map untouched and returns false; conversion exceptions are printed,
     * not thrown.
     */
    public static boolean ReplaceParam (Map<String, Object> iParams, String name, boolean lenient, Object value) {
        boolean changed = false;
        Object old = iParams.get (name);
        if (old != null) {
        	Object n = null;
            if (SameClass(old, value)) {
                n = value;
            }
            else if (old instanceof BG_TAnyNull) {
                n = value;
            }
            else if (lenient && value instanceof String) {
            	try {
	            	String classname = BaseClassName(old);
	            	if (classname.equals("BG_TURL")) {
                        // Backslashes become forward slashes before BG_TURL.ToHex, and the result
                        // is prefixed with "file:" before the BG_TURL is built.
                        value = "file:" + BG_TURL.ToHex(((String) value).replace('\\', '/'));
	                    n = new BG_TURL ((String) value);
	            	}
	            	else if (classname.equals("Date")) {
	            		n = XML_TDateParser.parse((String)value);
	            	}
	            	else if (old instanceof Boolean) {
	            		// Cast Double to Boolean will always fail.
	        			if (((String)value).equalsIgnoreCase("true")) {
	        				n = Boolean.TRUE;
	        			}
	        			else if (((String)value).equalsIgnoreCase("false")) {
	        				n = Boolean.FALSE;
	        			}
	        			else {
	        				Double t = Double.valueOf((String) value);
	        				// longValue truncates first, so the thresholds act as a nonzero test
	        				// on the integer part: "2" and "-1" give TRUE, "0.9" gives FALSE.
	        				n = (t.longValue () > +0.0001 || t.longValue() < -0.0010)
	                                ? Boolean.TRUE
	                                : Boolean.FALSE;
	        			}
	            	}
	            	else {
		            	// Every numeric target goes through Double, so fractions are truncated and
		            	// narrowing wraps: "3.7" into an Integer gives 3, and "300" into a Byte
		            	// gives 44.
		            	Double t = Double.valueOf((String) value);
		            	if (classname.equals("Byte")) {
			            	n = t.byteValue();
		            	}
		            	else if (classname.equals("Short")) {
		    				n = t.shortValue();
		            	}
		            	else if (classname.equals("Integer")) {
		    				n = t.intValue();
		            	}
		            	else if (classname.equals("Long")) {
		    				n = t.longValue();
		            	}
		            	else if (classname.equals("Double")) {
		    				n = t;
		            	}
		            	else if (classname.equals("Boolean")) {
		    				n = (t.longValue () > +0.0001 || t.longValue() < -0.0010)
		                            ? Boolean.TRUE
		                            : Boolean.FALSE;
		            	}
		            	else if (classname.equals("BG_TUInt8")) {
		    				n = new BG_TUInt8 (t.intValue());
		            	}
		            	else if (classname.equals("BG_TUInt16")) {
		    				n = new BG_TUInt16 (t.intValue());
		            	}
		            	else if (classname.equals("BG_TUInt32")) {
		                    n = new BG_TUInt32 (t.longValue());
		            	}
		            	else {
// The target type has no conversion, so n stays null and the entry is kept.
System.out.println ("Converting to "+classname+" not supported.");
		            	}
	            	}
            	}
            	catch (Exception ioe) {
            		ioe.printStackTrace();
            	}
            }
            if (n != null) {
            	// put returns the previous value, so the entry is always overwritten, and changed
            	// is true only when the new value does not equal the old one.
            	if (!n.equals (iParams.put (name, n))) {
                    changed = true;
            	}
            }
        }

        return (changed);
    }
    
    
    
    
    /**
     * True when c2 is an instance of c1's runtime class or of a subclass of it; false when either
     * is null.
     */
    private static boolean SameClass (Object c1, Object c2) {
        return (c1 != null && c1.getClass ().isInstance (c2));
    }

    /**
     * Returns the class name after the last '.', e.g. "Integer" for java.lang.Integer; null gives
     * "null:", which matches no conversion.
     */
    private static String BaseClassName (Object o) {
    	if (o == null) {
    		return ("null:");
    	}
        String s = o.getClass ().getName ();
        int n = s.lastIndexOf ('.');
        if (n < 0) {
            n = -1;
        }
        return (s.substring (n + 1));
    }
    
    
}
