/*
 * Keeps a task's option table, fills in defaults for any missing options, and lets callers read or
 * change options one at a time or as a whole XML block. SetTicket and SetParams both set the
 * shared iOptions field. Until one of them gets a non-null table, SetParam and GetParam return
 * null. SetParams stores the table it is given, so the defaults are added to that same Hashtable.
 */
package com.ralletor.bg.pack.tools.linkedge.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class LinkEdge_TTicketContext implements AT_ITicketContext {
    private Hashtable iOptions = null;

    public String TaskName() {
	return "LINKEDGETASK";
    }

    public void SetTicket(AT_TTicket parTicket) {
	// The ticket's parameter table becomes the option store, and registerOptions then adds only
	// the keys it lacks.
	iOptions = parTicket.Parameters();
	if (iOptions == null) return;
	registerOptions();
    }

    public void SetParams(Hashtable parOptions) {
	iOptions = parOptions;
	if (iOptions == null) return;
	registerOptions();
    }

    public Hashtable SetParam(String parKey, Object parValue) {

	Hashtable cChangedParams = new Hashtable(1);

	if (iOptions == null) return null;
	// The XML is turned into an options dictionary, and each entry goes back through SetParam.
	// Every key ends up in the returned map, even when the nested call returned null.
	if (parKey.equals("AsXML")) {
	    AT_TLinkEdgeXMLTicketTransl ctr =
	      new AT_TLinkEdgeXMLTicketTransl(false);
	    if (parValue instanceof Element) {
		ctr.NewDocument((Element) parValue);

	    } else {
		byte[] value = null;
		try {
		    // A value that is not a String throws ClassCastException here, which is caught, so the
		    // call returns null.
		    value = ((String) parValue).getBytes("UTF-8");
		} catch (Exception e) {
		    e.printStackTrace();
		    return null;
		}
		ctr.LoadXML(value);

	    }
	    Hashtable cTemp = ctr.GetOptionsDict();
	    Enumeration cEnum = cTemp.keys();
	    while (cEnum.hasMoreElements()) {
		String s = (String) cEnum.nextElement();
		Object val = cTemp.get(s);
		Hashtable result = SetParam(s, val);
		if(result == null){}
		cChangedParams.put(s, val);
	    }
	    return cChangedParams;
	}
	// These flag changes happen before ReplaceParam, so they stay even when the replace fails.
	if (parKey.equals("PassWord")) {
	    iOptions.put("UsePassWord", new Boolean(true));
	}
	if (parKey.equals("XMP")) {
	    // The value must be a Boolean. Any other type throws ClassCastException, and null throws
	    // NullPointerException.
	    if ( ((Boolean) parValue).booleanValue()) {
		iOptions.put("XML", new Boolean(true));
	    }
	}
	// Setting a resolution marks it fixed, while setting rows or columns clears the flag. For
	// example, SetParam("JPEGNumberOfRows", v) stores JPEGResolutionFixed = false.
	if (parKey.equals("JPEGResolution")) {
	    iOptions.put("JPEGResolutionFixed", new Boolean(true));
	} else if (parKey.equals("JPEGNumberOfCols")
		   || (parKey.equals("JPEGNumberOfRows"))) {
	    iOptions.put("JPEGResolutionFixed", new Boolean(false));
	}

	// If ReplaceParam refuses the change, null is returned instead of the changed-params map.
	if (! UTL_TTicketContext.ReplaceParam(iOptions, parKey, true, parValue))
	{
	    return null;
	}
	cChangedParams.put(parKey, parValue);
	return cChangedParams;
    }

    public Object GetParam(String name) {
	Object result = null;
	if (iOptions != null) {
	    if (!"AsXML".equals(name)) {
		result = iOptions.get(name);
	    } else {
		// Builds XML from the whole table. The bytes become a String in the platform's default
		// charset.
		AT_TLinkEdgeXMLTicketTransl ctr = new AT_TLinkEdgeXMLTicketTransl(false);
		ctr.NewDocument("LinkEdgePARAM");
		ctr.LoadOptionsDict(iOptions);
		result = (Object) (new String(ctr.GetXML()));
	    }
	}
	return result;
    }

    public String[] GetKnownParams() {
	String[] result = {
	    "IncludeFonts", "PAF", "XML",
	    "XMLMetric", "PassWord", "JPEG",
	    "JPEGNumberOfRows", "JPEGNumberOfCols",
	    "JPEGResolution", "JPEGCompression",
	    "JPEGAntiAliasing", "JPEGAntiAccountForMargins"
	};

	return result;
    }

    private void registerOptions() {

	registerOption("IncludeFonts", new Boolean(true));
	registerOption("PAF", new Boolean(true));
	registerOption("XML", new Boolean(false));
	registerOption("XMP", new Boolean(true));
	registerOption("XMLMetric", new BG_TUInt32((long)1));
	registerOption("UsePassWord", new Boolean(false));
	registerOption("PassWord", new String(""));

	registerOption("JPEGNumberOfRows", new BG_TUInt32((long)0));
	registerOption("JPEGNumberOfCols", new BG_TUInt32((long)0));
	registerOption("JPEGResolution", new Double(72.0));
    registerOption("JPEGResolutionFixed", new Boolean(true));
	registerOption("JPEG", new Boolean(false));
	// 100 / 100.0 evaluates to 1.0.
	registerOption("JPEGCompression", new Double(100 / 100.0));
	registerOption("JPEGAntiAliasing", new BG_TUInt32((long)0));
	registerOption("JPEGAntiAccountForMargins", new Boolean(true));
	registerOption("JPEGPageRange", new String("*"));
	registerOption("JPEGLimitNumberOfCols", new BG_TUInt32((long)0));
	registerOption("JPEGLimitNumberOfRows", new BG_TUInt32((long)0));
	registerOption("JPEGLimitHeight", new Boolean(false));
	registerOption("JPEGLimitWidth", new Boolean(false));
    }

    private void registerOption(String par_key, Object par_DefaultValue) {

	if (par_key == null)
	    return;

	setDefaultOption(par_key, par_DefaultValue);
    }
    /**
     * If the key exists, its current value is returned and left unchanged. Otherwise put stores
     * the default and returns the previous value, which is null here.
     */
    private Object setDefaultOption(String par_key, Object par_DefaultValue) {

	Object cResult = null;

	if ( (par_key == null) || (par_DefaultValue == null) ||
	    (iOptions == null) ) {
	    return cResult;
	}

	if (iOptions.containsKey(par_key)) {
	    cResult = iOptions.get(par_key);
	} else {
	    cResult = iOptions.put(par_key, par_DefaultValue);
	}
	return cResult;
    }
}
