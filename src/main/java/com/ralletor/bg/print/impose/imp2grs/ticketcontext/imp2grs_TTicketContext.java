/*
 * Exposes the imp2grs task's parameters to the ticket framework. SetTicket takes the ticket's
 * parameter table and fills in defaults for the six named options without overwriting values
 * already there; after that, GetParam and SetParam read and write that table. The pseudo-name
 * "AsXML" switches both methods to an eg:-prefixed XML form: GetParam writes out the selection and
 * recto/verso options, and SetParam parses an Element back into typed values. Until SetTicket has
 * run, both methods return null.
 */
package com.ralletor.bg.print.impose.imp2grs.ticketcontext;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.NumberSelection;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class imp2grs_TTicketContext implements AT_ITicketContext
{
	private static final String sNSEG = "eg";
	/**
	 * Option keys shared by every instance and filled by the static block. Their order matters
	 * because the XML code addresses options by position: 0 to 3 are the selections, 4 is
	 * recto/verso and 5 is the debug level.
	 */
	private static String[] sOptionNames = new String[6];


	/**
	 * The table returned by the ticket's Parameters(). It stays null until SetTicket, and every
	 * read and write below goes through it.
	 */
	private Hashtable iOptions;
    /**
     * Defaults are "*" for the four selections, "R/V" for recto/verso and 0 for the debug level.
     */
    private void RegisterOptions()
	{
		RegisterOption(sOptionNames[0], "*");
		RegisterOption(sOptionNames[1], "*");
		RegisterOption(sOptionNames[2], "*");
		RegisterOption(sOptionNames[3], "*");
		RegisterOption(sOptionNames[4], "R/V");
		RegisterOption(sOptionNames[5], new Integer(0));
	}
	private void RegisterOption(String iName, Object iValue)
	{
		if (iName != null) SetDefaultOption(iName, iValue);
	}
	/**
	 * Puts iValue only when iName is absent, so values from the ticket win over defaults. It
	 * returns the existing value when one is present, otherwise what put returns, which is null
	 * for a new key; null arguments or an unset table change nothing.
	 */
	private Object SetDefaultOption(String iName, Object iValue)
	{
		Object res = null;
		// parameters must be here
		if (iName != null && iValue != null && iOptions != null) {
			if (iOptions.containsKey(iName)) res = iOptions.get(iName);
			else res = iOptions.put(iName, iValue);
		}
		return res;
	}
	static {
		sOptionNames[0] = "SheetSelection";
		sOptionNames[1] = "LayerSelection";
		sOptionNames[2] = "PageSelection";
		sOptionNames[3] = "BookSelection";
		sOptionNames[4] = "RectoVerso";
		sOptionNames[5] = "DebugLevel";

	}
	// ITicketContext interface
	public String[] GetKnownParams()
	{ // have nothing special
		// Returns the shared static array itself, so a caller writing into it changes the keys for
		// all instances.
		return sOptionNames;
	}
	public String TaskName()
	{
		return "imp2grsTask";
	}
	public void SetTicket(AT_TTicket iTicket)
	{
		iOptions = iTicket.Parameters();
		RegisterOptions();
	}
	public Object GetParam(String iName)
	{
		Object res = null;
		if (iOptions != null) {
			// Any name other than AsXML is a plain lookup, giving null for unknown keys.
			if (!"AsXML".equals(iName)) {
				res = iOptions.get(iName);
			}
			else {
				// Write my parameters as an XML string
				StringBuffer sb = new StringBuffer(100);
				sb.append("<eg:imp2grsParam>");
				// Stops one short of the array length, so DebugLevel is not written out; with
				// defaults the result is
				// "<eg:imp2grsParam><eg:SheetSelection>*</eg:SheetSelection>...<eg:RectoVerso>R/V</eg:RectoVerso>
				// </eg:imp2grsParam>".
				for (int i = 0; i < sOptionNames.length -1; i++)
				{ // do not write our debuglevel
					sb.append(selectionParam(i));
				}
				sb.append(" </eg:imp2grsParam>");
				res = sb.toString();
			}
		}
		return res;
	}

	private StringBuffer getSingleParam(int index){
    if(sOptionNames[index].equals("pageSelection")){
    	return surroundParam(index,(String)iOptions.get(sOptionNames[index]));
    }else if(sOptionNames[index].equals("rectoVerso")){
    	return surroundParam(index,(String)iOptions.get(sOptionNames[index]));
    }
    return selectionParam(index);
	}

	/**
	 * Writes one element per entry of a Vector under that name, using its toString(); any other
	 * value is written as a single element. An empty Vector yields an empty buffer.
	 */
	private StringBuffer selectionParam(int index){
    StringBuffer sb = new StringBuffer(100);
    Object val = iOptions.get(sOptionNames[index]);
    // A missing value is written as the text "null" by String.valueOf. Page selections parsed from
    // XML are Vectors of Vectors, so each inner Vector is written through its own toString.
    if (!(val instanceof Vector)) return surroundParam(index, String.valueOf(val));
    Vector sels = (Vector)val;
  	for (int j = 0; j < sels.size(); j++)
  	{
  		sb.append(surroundParam(index,sels.get(j).toString()));
  	}
    return sb;
	}

	/**
	 * val is appended exactly as given, with no escaping of XML characters.
	 */
	private StringBuffer surroundParam(int index, String val){
    StringBuffer sb = new StringBuffer(100);
    sb.append("<eg:");
    sb.append(sOptionNames[index]);
    sb.append(">");
    sb.append(val);
    sb.append("</eg:");
    sb.append(sOptionNames[index]);
    sb.append(">");
    return sb;
	}

	/**
	 * Returns undo information. For a plain name it is a one-entry table holding the value
	 * iOptions has after a successful UTL_TTicketContext.ReplaceParam. For AsXML with an Element
	 * it is the table built by FromXMLElement, and in every other case it is null.
	 */
	public Hashtable SetParam(String iName, Object iValue)
	{
		Hashtable res = null; // return undo info
		if (iOptions != null) {
			if (!"AsXML".equals(iName)) {
				// write back iValue
				if (UTL_TTicketContext.ReplaceParam(iOptions, iName, true, iValue)) {
					res = new Hashtable(1);
					res.put(iName, iOptions.get(iName));
				}
			}

			else if (iValue instanceof Element) {
				res = FromXMLElement((Element)iValue);
			}
			else if (iValue instanceof String) {
				// maybe it is one of our sub-parameter strings
				// need parser but leave for now
				System.out.println("MS_TTicketContext: ignored " + iValue);
				// With a null element FromXMLElement returns null, so string input changes nothing
				// and yields no undo table.
				res = FromXMLElement(null);
			}

		}
		return res;
	}


	/**
	 * Looks for eg:-prefixed elements for each of the six options anywhere under iElement. Each
	 * option found replaces its entry in iOptions and is also recorded in the returned table.
	 * Selections become Vectors of BG_TUInt32, page selections Vectors of such Vectors,
	 * recto/verso a String and the debug level an Integer.
	 */
	private Hashtable FromXMLElement(Element iElement)
	{
		Hashtable res = null;
		if (iElement != null) {
		  NodeList sheetSelections =
			iElement.getElementsByTagName("eg:" + sOptionNames[0]);
		  NodeList layerSelections =
			iElement.getElementsByTagName("eg:" + sOptionNames[1]);
		  NodeList pageSelections =
			iElement.getElementsByTagName("eg:" + sOptionNames[2]);
		  NodeList bookSelections =
			iElement.getElementsByTagName("eg:" + sOptionNames[3]);
		  NodeList rectoVersoSelections =
			iElement.getElementsByTagName("eg:" + sOptionNames[4]);
		  NodeList debugLevelSelections =
			iElement.getElementsByTagName("eg:" + sOptionNames[5]);

		  // The returned table is created only when at least one option is present, and the
		  // res.put calls below rely on that.
		  if (
			  sheetSelections.getLength() > 0 ||
			  layerSelections.getLength() > 0 ||
			  pageSelections.getLength() > 0 ||
         	bookSelections.getLength() > 0 ||
			  rectoVersoSelections.getLength() > 0 ||
			  debugLevelSelections.getLength() > 0
			)
			{
				res = new Hashtable(7);
			}

		  if (sheetSelections.getLength() > 0)
		  {

			  iOptions.put(sOptionNames[0], FromXMLNodeList(sheetSelections));
				res.put(sOptionNames[0], FromXMLNodeList(sheetSelections));
		  }
		  if (layerSelections.getLength() > 0)
		  {

			  iOptions.put(sOptionNames[1], FromXMLNodeList(layerSelections));
				res.put(sOptionNames[1], FromXMLNodeList(layerSelections));
		  }

		  if (pageSelections.getLength() > 0)
		  {
			// A page range that fails to parse is printed and dropped, leaving the earlier
			// PageSelection value in place while the other options still apply.
			try{
				iOptions.put(sOptionNames[2], FromXMLRangeNodeList(pageSelections));
				res.put(sOptionNames[2], FromXMLRangeNodeList(pageSelections));
			}catch(Exception e){
				e.printStackTrace();
			}
		  }
		  if (bookSelections.getLength() > 0)
		  {

			  iOptions.put(sOptionNames[3], FromXMLNodeList(bookSelections));
				res.put(sOptionNames[3], FromXMLNodeList(bookSelections));
		  }
		  if (rectoVersoSelections.getLength() > 0)
		  {

			  iOptions.put(sOptionNames[4], StringFromXMLNodeList(rectoVersoSelections));
				res.put(sOptionNames[4], StringFromXMLNodeList(rectoVersoSelections));
		  }
		  if (debugLevelSelections.getLength() > 0)
		  {

			  iOptions.put(sOptionNames[5], IntegerFromXMLNodeList(debugLevelSelections));
				res.put(sOptionNames[5], IntegerFromXMLNodeList(debugLevelSelections));
		  }

		}
		return res;
	}


    /**
     * Each element's first child must be a text node holding a decimal integer; for example
     * <eg:SheetSelection>3</eg:SheetSelection> gives BG_TUInt32(3). Non-numeric text throws
     * NumberFormatException from the Integer constructor.
     */
    private Vector FromXMLNodeList(NodeList iNodeList)
	{
		Vector res = new Vector(iNodeList.getLength());
		for (int i = 0; i < iNodeList.getLength(); i++)
		{
			Node n = iNodeList.item(i); // textnode is child of element
			n = n.getFirstChild();
			String str = n.getNodeValue();
			Integer num = new Integer(str);
			res.add(new BG_TUInt32(num.intValue()));
		}
		return res;
	}
    /**
     * Reads only the first element; any text other than R, V or R/V falls back to R/V.
     */
    private String StringFromXMLNodeList(NodeList iNodeList)
	{
		String res = new String("R/V");
		// should only be one
		Node n = iNodeList.item(0); // textnode is child of element
		n = n.getFirstChild();
		String str = n.getNodeValue();
		if(str.equals("R") || str.equals("V") || str.equals("R/V")){
			res = str;
		}
		return res;
	}
    /**
     * Reads only the first element and parses its text as an Integer, so non-numeric text throws
     * NumberFormatException.
     */
    private Integer IntegerFromXMLNodeList(NodeList iNodeList)
	{
		Integer res = new Integer(0);
		// should only be one
		Node n = iNodeList.item(0); // textnode is child of element
		n = n.getFirstChild();
		String str = n.getNodeValue();
		return new Integer(str);
	}

    private Vector FromXMLRangeNodeList(NodeList iNodeList) throws Exception
	{
		Vector res = new Vector(iNodeList.getLength());
		for (int i = 0; i < iNodeList.getLength(); i++)
		{
			Node n = iNodeList.item(i); // textnode is child of element
			n = n.getFirstChild();
			String str = n.getNodeValue();
			res.addAll(FromRange(str));
		}
		return res;
	}


	/**
	 * Each row of the int[][] from NumberSelection.parse becomes its own Vector of BG_TUInt32, so
	 * one range string can add several groups to the page selection.
	 */
	private Vector FromRange(String iRange) throws Exception
	{
		Vector res = new Vector();
		int[][] num;
		num = new NumberSelection().parse(iRange);
		for (int j = 0; j < num.length; j++) {
			Vector subRes = new Vector();
			for (int k = 0; k < num[j].length; k++) {
				subRes.add(new BG_TUInt32(num[j][k]));
			}
			res.add(subRes);
		}
		return res;
	}
}
