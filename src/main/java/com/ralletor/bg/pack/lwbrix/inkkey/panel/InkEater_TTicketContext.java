/*
 * Holds ink eater settings for a ticket as name/value pairs in a Hashtable that it receives from
 * its caller, and fills in defaults for any missing option. SetTicket or SetParams must be called
 * first; until then, and whenever they receive null, SetParam and GetParam return null. The
 * pseudo-parameter AsXML lets callers set or read the whole option set as XML through
 * AT_TInkEaterXMLTicketTransl.
 */
package com.ralletor.bg.pack.lwbrix.inkkey.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;

//====================================================================
//
//--------------------------------------------------------------------
// Inkkey Panel Ticket Context
//--------------------------------------------------------------------
//
// This Context is NOT THREAD SAFE
//
//====================================================================
public class InkEater_TTicketContext implements AT_ITicketContext {

	// Set of options (name,value) known by this Context
	//-------------------------------------------------
	private Hashtable iOptions = null;

	//------------------------------------------------
	private void registerOptions(){

		// Defaults are added only for names not already present, so values supplied in the ticket
		// win. For example, a ticket with KeepAway 2.0 keeps 2.0 rather than 5.0.
		registerOption("CreateInkEaterFromNamedObject",				new String(""));
		registerOption("StartFrom",									new String("DieShape")	);
		registerOption("EndAt",										new String("TrimBox")	);
		registerOption("KeepAway",									new Double(5.0)			);
		registerOption("ExcludeSmartMarks",							new Boolean(true)		);
		registerOption("InkKeyScan",									new BG_TUInt32(0L)		);
		registerOption("Position",									new BG_TUInt32(0L)		);
		registerOption("Resolution",								new BG_TUInt32(30L)		);
		registerOption("SolidDensity",								new Double(20.0)		);
		registerOption("Strategy",									new BG_TUInt32(1L)		);
		registerOption("Preset",									new BG_TUInt32(2L)		);
		registerOption("UseMinimumInkDensity",						new Boolean(false)		);
		registerOption("UseMinimumInkkeyValue",						new Boolean(false)		);
		registerOption("UseLimitTotalAreaCoverage",					new Boolean(false)		);
		registerOption("MinimumInkDensity",							new Double(5.0)			);
		registerOption("MinimumInkkeyValue",						new Double(5.0)			);
		registerOption("TotalAreaCoverage",							new BG_TUInt32(270L)		);
		registerOption("CommonOnTop",								new Boolean(true)		);
		registerOption("ExcludeVarnishInks",						new Boolean(false)		);
		registerOption("ExcludeOpaqueInks",							new Boolean(false)		);
		registerOption("ExcludeNonProcessInks",						new Boolean(false)		);
		registerOption("InkSelection",								new String("*")			);

	}

	//------------------------------------------------
	private void registerOption(String name, Object value){
		if(name == null) return;
		// always . . add to Options
		setDefaultOption(name,value);
	}

	/**
	 * Returns the existing value when the name is already present. Otherwise it stores the default
	 * and returns the put result, which is null because the key was absent. A null name, a null
	 * default or no table leaves everything unchanged.
	 */
	private Object setDefaultOption(String name, Object defaultValue){
		if( (name == null) || (defaultValue == null) ) 
		return null;
		if( iOptions == null ) 
		return null;
		// already set?
		if( iOptions.containsKey(name) ) 
		return (iOptions.get(name));
		// set default
		return (iOptions.put(name,defaultValue));
	}

	//====================================================================
	// AT_ITicketContext API
	//--------------------------------------------------------------------

	//------------------------------------------------
	public String TaskName () {	
		return "batchbrix.inkeater";
	}

	//------------------------------------------------
	public void SetTicket(AT_TTicket ticket){
		// The table returned by the ticket is stored as it is, and the defaults are written into
		// it.
		iOptions = ticket.Parameters();
		if( iOptions == null ) return;
		registerOptions();
	}

	public void SetParams(Hashtable options){
		iOptions = options;
		if( iOptions == null ) return;
		registerOptions();
	}
	//------------------------------------------------
	public Hashtable SetParam(String name, Object value){
		// The returned table holds the values this call set, not earlier ones. Null means no table
		// is set, the XML string could not be encoded, or ReplaceParam refused the change.
		Hashtable rollBack = new Hashtable(1);
		if( iOptions == null ) return null;
		// AsXML takes either a DOM Element, which becomes the document and is echoed to standard
		// output, or an XML string that is encoded as UTF-8 and parsed. Each option parsed from it
		// is then set through a nested SetParam call whose key never equals AsXML, so recursion
		// stops at one level.
		if (name.equals("AsXML")) {
			// normalize it, option=value
			AT_TInkEaterXMLTicketTransl xmlTicket = new AT_TInkEaterXMLTicketTransl(false);
			if (value instanceof Element) {
				xmlTicket.NewDocument((Element) value);
				try {
					byte[] xmloutput = xmlTicket.GetXML();
					System.out.println("XML dump=");
					System.out.write(xmloutput);
					System.out.flush();
				}
				catch (Exception e) {
				}
			}
			else{
				byte[] xmlinput;
				try {
					xmlinput = ((String)value).getBytes("UTF-8");
				} 
				catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				xmlTicket.LoadXML(xmlinput);
			}
			Hashtable options = xmlTicket.GetOptionsDict();
			Enumeration e = options.keys();
			while (e.hasMoreElements()){
				String key = (String) e.nextElement();
				Object val = options.get(key);
				Object oldval = SetParam(key, val);
				if (oldval == null) 
				// normal ticket processing shouldn't bother about this
				;
				rollBack.put(key, val);
			}
		}
		// The named value itself is then stored through ReplaceParam. For AsXML this also stores
		// the raw value under the AsXML name, beside the options it expanded into.
		if( UTL_TTicketContext.ReplaceParam(iOptions,name,true,value) ) {
			rollBack.put(name,value);
			return rollBack;
		}
		else{
			return null;
		}
	}

	//------------------------------------------------
	public Object GetParam (String theParam){

		if( iOptions == null ) return null;
		// Reading AsXML serializes the current table into a new INKEATERPARAM document, so only
		// the options the translator maps appear in the string.
		if( "AsXML".equals(theParam) ){
			AT_TInkEaterXMLTicketTransl ticketTrans = 
			new AT_TInkEaterXMLTicketTransl(false);
			ticketTrans.NewDocument("INKEATERPARAM");
			ticketTrans.LoadOptionsDict(iOptions);
			return new String(ticketTrans.GetXML());
		}

		return (iOptions.get(theParam));
	}

	//------------------------------------------------
	public String[] GetKnownParams(){

		// Lists 19 names. CreateInkEaterFromNamedObject, InkKeyScan, Position and InkSelection get
		// defaults but are not listed. ExcludeInks is listed without a registered default, so
		// GetParam returns null for it unless the table already held it.
		String[] names = new String[19];

		names[0] = "StartFrom";
		names[1] = "EndAt";
		names[2] = "KeepAway";
		names[3] = "ExcludeSmartMarks";
		names[4] = "ExcludeVarnishInks";
		names[5] = "ExcludeOpaqueInks";
		names[6] = "ExcludeNonProcessInks";
		names[7] = "ExcludeInks";
		names[8] = "CommonOnTop";
		names[9] = "Strategy";
		names[10] = "Preset";
		names[11] = "Resolution";
		names[12] = "SolidDensity";
		names[13] = "MinimumInkDensity";
		names[14] = "MinimumInkkeyValue";
		names[15] = "TotalAreaCoverage";
		names[16] = "UseMinimumInkDensity";
		names[17] = "UseMinimumInkkeyValue";
		names[18] = "UseLimitTotalAreaCoverage";

		return names;
	}
}
