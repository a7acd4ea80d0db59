package com.ralletor.bg.core.server.gen.xml;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

/**
* XML_generic ticket handler. This handler uses the attributes of the
* <code>AT_TTicket</code> class for the definition of the xml.
*
* @see XML_ITicket
* @see AT_TTicket
* */

public class XML_TGenericTicket extends XML_ITicket implements XML_ITicketParams
{


private static final String sTicketInfo = "TICKETINFO";
private static final String sTaskInfo   = "TASK";

private static final String sWFInfo     = "WF";

private static final String sInputs     	= "INPUTS";
private static final String sOutputs    	= "OUTPUTS";
private static final String sParameters 	= "PARAMETERS";
private static final String sResults    	= "RESULTS";

private static final String sTicketChain	= "TicketChain";

public XML_TGenericTicket()
{
}
/**--------------------------------------------
* Constructs a <code>Ticket</code> from the given element.
*
* @param elem (<code>Element</code>) jdom xml element
*--------------------------------------------*/
public AT_TTicket Elem2Ticket(Element elem) throws Exception
{
	Element
		langInfo = elem.getChild(sTicketInfo),
		langWF   = elem.getChild(sWFInfo),
		taskInfo = elem.getChild(sTaskInfo),
		params   = elem.getChild(sParameters),
		results  = elem.getChild(sResults),
		inputs   = elem.getChild(sInputs),
		outputs  = elem.getChild(sOutputs);
	AT_TTicket ticket = new AT_TTicket();

	Elem2Hashtable(ticket.TicketInfo()  ,langInfo,"TI"   );
	Elem2Hashtable(ticket.TaskInfo()    ,taskInfo,"T"    );
	Elem2Vector  (ticket.Inputs()       ,inputs  ,"INP");
	Elem2Vector  (ticket.Outputs()      ,outputs ,"OUT");
	Elem2Hashtable(ticket.Results()     ,results ,"R"    );

	ticket.SetParameters(Elem2TicketParams(params));

	if (langWF != null)
		ticket.SetTicketChain(WFElem2WFHasht(langWF));

	return ticket;
}
/**---------------------------------------------------
* Creates an <code>Element</code> with the ticket data.
* TICKETINFO is created unconditionally.
* TASK is created unconditionally.
* INPUTS is created unconditionally.
* OUTPUTS is created unconditionally.
* RESULTS is created unconditionally.
*<br>
* If the ticket has a ticket chain, the TicketChain entry is
* left out of TICKETINFO, and a WF element is added when the
* chain is not empty.
*
*
* @param tick (<code>Ticket</code>)
* @return jdoc type root document
*---------------------------------------------------*/
public Element Ticket2Elem(AT_TTicket tick) throws Exception
{
Namespace
	nsTic = Namespace.getNamespace("tic","ticketv1"),
	nsBgt = Namespace.getNamespace("bgt","xmlbgtypesv1"),
	nsXsi = Namespace.getNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");


Element
	ticket  = new Element("TICKET",nsTic),
	info    = new Element(sTicketInfo),
	task    = new Element(sTaskInfo),
	inputs  = new Element(sInputs),
	outputs = new Element(sOutputs),
	results = new Element(sResults),
	params  = TicketParams2Elem(tick.Parameters());

Hashtable mWFHasht = tick.TicketChain();
boolean isWFHasht  = mWFHasht!=null;

	ticket.addNamespaceDeclaration(nsXsi);
	ticket.addNamespaceDeclaration(nsBgt);
	ticket.setAttribute("version","1");
	ticket.setAttribute(
		new Attribute(
			"schemaLocation",
			"ticketv1 ticketv1.xsd",
			nsXsi));

	ticket.addContent(info);

	if(isWFHasht && mWFHasht.size()>0)
		ticket.addContent(WFHasht2WFElem(mWFHasht));

	ticket.addContent(task   );
	ticket.addContent(inputs );
	ticket.addContent(outputs);
	ticket.addContent(params );
	ticket.addContent(results);

	Hashtable2Elem(info   ,tick.TicketInfo()  ,"TI", isWFHasht);
	Hashtable2Elem(task   ,tick.TaskInfo()    ,"T", false);
	Vector2Elem   (inputs ,tick.Inputs()      ,"INP");
	Vector2Elem   (outputs,tick.Outputs()     ,"OUT");
	Hashtable2Elem(results,tick.Results()     ,"R", false);

	return ticket;
}
/**---------------------------------------------------
* Converts a <code>Element</code> to an <code>Hashtable</code>
* with the ticket parameters.
*
* @param elem (<code>Element</code>)
* @return (<code>Hashtable</code>) may be empty
*---------------------------------------------------*/
public Hashtable Elem2TicketParams(Element elem) throws Exception
{
Hashtable result = new Hashtable(20);

	Elem2Hashtable(result,elem,"P");

	return result;
}
/**---------------------------------------------------
* Creates an Element from an Hastable with ticket parameters.
* The Parameter element with List of global taskjob parameters,
* can be empty
*
* @param par (<code>Hashtable</code>)
* @return (<code>Element</code>)
*---------------------------------------------------*/
public Element TicketParams2Elem(Hashtable par) throws Exception
{
Element result = new Element(sParameters);

	Hashtable2Elem(result,par,"P", false);

	return result;
}
/**-------------------------------------------------------
* Converts a hashtable into n elements named tagName, one per entry.
* String keys are stored in the "key" attribute, other keys in a
* KEY child; the value is stored in a VAL child.
*
* The elements are created under the given parent.
* If filter is set, the TicketChain entry is skipped.
*-------------------------------------------------------*/
public static void Hashtable2Elem(Element parent, Hashtable hasht, String tagName, boolean filter) throws Exception
{
Enumeration e = hasht.keys();

	while (e.hasMoreElements())
	{
	Object 
		key  = e.nextElement(),
		val  = hasht.get(key);

		if( !(filter && sTicketChain.equals(key)) ){
			Element
				parElem = new Element(tagName);
			
			parent.addContent(parElem);

			if(key instanceof String)
				parElem.setAttribute("key", (String)key);
			else
				AddSimpleNode(parElem, "KEY", key);

			AddSimpleNode(parElem, "VAL", val);
		}
	}
}
/**-------------------------------------------------------
* Reads the children of the parent with the given name into an hashtable.
* The key is taken from the "key" attribute, or from the KEY child
* when the attribute is missing; the value is taken from the VAL child.
*-------------------------------------------------------*/
private static void Elem2Hashtable(Hashtable hasht,Element par,String name) throws Exception
{
	List l = par.getChildren(name);

	Iterator iter = l.iterator();

	while (iter.hasNext())
	{
	Object
		key,
		val;
	Element
		el = (Element) iter.next();

		key   = el.getAttributeValue("key");

		if(key == null)
			key = ExtractSimpleNode(el.getChild("KEY"));

		val   = ExtractSimpleNode(el.getChild("VAL"));
		hasht.put(key, val);
	}
}
/**-------------------------------------------------------
* Converts a Vector into n elements named elName, one per non null entry.
* Each element holds its position in the "idx" attribute and
* the value in a V child.
*
* The elements are created under the given parent.
*-------------------------------------------------------*/
private static void Vector2Elem(Element par, Vector v, String elName) throws Exception
{
Enumeration e = v.elements();
int count = 0;

	while (e.hasMoreElements())
	{
	Object val  = e.nextElement();

		if(val != null) {
			Element el = new Element(elName);
			par.addContent(el);
			el.setAttribute("idx", String.valueOf(count));

			AddSimpleNode(el,"V",val);
		}
		count++;
	}
}
/**-------------------------------------------------------
* Reads the children of the parent with the given name into a vector.
* Each child holds its position in the "idx" attribute and
* the value in a V child.
* -------------------------------------------------------*/
private static void Elem2Vector(Vector v, Element par, String name) throws Exception
{
	List l = par.getChildren(name);

	Iterator iter = l.iterator();

	while (iter.hasNext())
	{
	Object
		obj;
	Element
		el = (Element) iter.next();
	int idx = Integer.parseInt(el.getAttributeValue("idx"));

		obj = ExtractSimpleNode(el.getChild("V"));

		// Insert into the vector, growing it if needed
		if(idx >= v.size())
			v.setSize(idx+1);
		v.setElementAt(obj,idx);
	}
}
/**---------------------------------------------------
*  Creates a Ticket Chain from the given element.
*
* @param prnt  Element to read from.
* @return		<code>Hashtable</code> the wfhasht, or null if there is no chain
*---------------------------------------------------*/
private static Hashtable WFElem2WFHasht(Element prnt) throws Exception
{
Hashtable wfhasht = null;

	// Extract
	Iterator iter = prnt.getChildren("CHAIN").iterator();

	while(iter.hasNext())
	{
	Element elInpFmt = (Element) iter.next();
	String inpfmt  = elInpFmt.getAttributeValue("inpfmt");

		// Get Ticket
		Element wftick = (Element) elInpFmt.getChildren().iterator().next();
		XML_ITicket hndl = HandlerForXMLElem(wftick.getName());
		AT_TTicket ticket = hndl.Elem2Ticket(wftick);

		// Add to Hasht
		if(wfhasht == null)
			wfhasht = new Hashtable(10);

		wfhasht.put(inpfmt,ticket);
	}
	return wfhasht;
}
/**---------------------------------------------------
* Create a Element for the WF
*
* @param wfhasht <code>Hashtable</code> to convert
* @return	<code>Element</code>
*---------------------------------------------------*/
private static Element WFHasht2WFElem(Hashtable wfhasht) throws Exception
{
Element 	elWF = new Element(sWFInfo);

	Enumeration 	enu = wfhasht.keys();
	while (enu.hasMoreElements()) {
	String inpfmt = (String) enu.nextElement();
	AT_TTicket 	value 	= (AT_TTicket)wfhasht.get(inpfmt);

		Element elInpFmt = new Element("CHAIN");
		elWF.addContent(elInpFmt);

		elInpFmt.setAttribute(
				new Attribute(
					"inpfmt",
					inpfmt));

		XML_ITicket hndl = HandlerForTask(value.TaskName());
		elInpFmt.addContent(hndl.Ticket2Elem(value));
	}

	return elWF;
}
/**---------------------------------------------------
* Adds a simple node to the given parent
*
* @param parent <code>Element</code> to add element
* @param name   <code>String</code> the name of the new element
* @param val    <code>Object</code> the value to add
*---------------------------------------------------*/
private static void AddSimpleNode(Element parent, String name, Object val) throws Exception
{
Element child = new Element(name);
	parent.addContent(child);
	XML_TBGType.ToXML(child,val);
}
/**---------------------------------------------------
* Extracts the value of a simple node
*
* @param elem <code>Element</code> 
* @return    <code>Object</code> the value found
*---------------------------------------------------*/
private static Object ExtractSimpleNode(Element elem) throws Exception
{
	return XML_TBGType.FromXML(elem);
}
/**---------------------------------------------------
* Adds the given <code>Vector</code> as a set of child elements to
* the given parent.
*
* @param prnt		<code>Element</code> to add children to
* @param urls      <code>Vector</code> with the urls to add.
* @param tag  <code>String</code> with the tag name for the children
*---------------------------------------------------*/
private static void AddUrls(Vector urls, String tag, Element prnt)
{
	if(urls != null && urls.size() > 0) {
		Enumeration e = urls.elements();

		while (e.hasMoreElements()) {
		try{
			BG_TURL url = (BG_TURL)e.nextElement();

			// Create el
			Element el = new Element(tag);
			prnt.addContent(el);
			el.setText(url.LocalName(true));
		}catch (Exception ea){
		}
		}
	}
}
/**--------------------------------------------------------------------------------------------------------------------
* Create an element representation of the task from a ticket.
*
* @param tick <code>Ticket</code>
* @param tagName    <code>String</code> with the element tag name
* @return <code>Element</code>
*--------------------------------------------------------------------------------------------------------------------*/
public static Element Task2Elem(AT_TTicket tick, String tagName) throws Exception
{
Hashtable 	tasknfo	= tick.TaskInfo();
Element 	root 	= new Element(tagName);
Object		obj		= null;
String		val		= null;

// build element
Element elem = new Element("TASKNAME");
root.addContent(elem);
elem.setText(tick.TaskName());

	String	name 	= tick.Name();
	String	prefix	= "no";

	if(name.endsWith("*"))
	{
		prefix	= "maybe";
		name	= name.substring(0,name.length()-1);
	}
	else
		prefix	= "no";
	elem = new Element("TICKETNAME");
	root.addContent(elem);
	elem.setAttribute("Modified",prefix);
	elem.setText(name);

val = (String)tasknfo.get("WFLab");
if(val != null)
{
	elem = new Element("TICKETWFLAB");
	root.addContent(elem);
	elem.setText(val);
}

	// operator
	elem = new Element("OPERATOR");
	root.addContent(elem);
	elem.setText(tick.UserName().toString2());

	Date 				dStarted, dEnded;
	Date 				dEndedAsync, dFinished;
	BG_TUInt32 			eState;

	dStarted  = (Date) 				tasknfo.get("Started");
	dEnded    = (Date) 				tasknfo.get("Ended");
	dEndedAsync = (Date) 			tasknfo.get("EndedASync");
	dFinished = (Date) 				tasknfo.get("Finished");
	eState    = (BG_TUInt32)        tasknfo.get("ExecutionStatus");
	String sat	= (String)tasknfo.get("Sat");
	Short wfStatus =
					tick.WFStatus();

	// dates
	if(dStarted != null){
		elem = new Element("STARTED");
		root.addContent(elem);
		elem.setText(XML_TDateParser.getIsoDate(dStarted));
	}
	if(dEnded != null){
		elem = new Element("ENDED");
		root.addContent(elem);
		elem.setText(XML_TDateParser.getIsoDate(dEnded));
	}
	if(dEndedAsync != null){
		elem = new Element("ENDEDASYNC");
		root.addContent(elem);
		elem.setText(XML_TDateParser.getIsoDate(dEndedAsync));
	}
	// sat id
	if(null!= sat && sat.length()>0)
	{
		elem = new Element("SERVER");
		root.addContent(elem);
		elem.setText(sat);
	}
	// status
	if(eState != null){
		elem = new Element("STATUS");
		root.addContent(elem);
		elem.setText(ExecState2Str(eState.intValue()));
	}
	// workflow status
	if(wfStatus != null){
		elem = new Element("WORKFLOWSTATUS");
		root.addContent(elem);
		String wfStatusStr = "";
		switch(wfStatus.intValue()) {
		case 0 :
			wfStatusStr = "OK";
			break;
		case 1 :
			wfStatusStr = "OK,Warning";
			break;
		case 2 :
			wfStatusStr = "Chain failed";
			break;
		case 3 :
			wfStatusStr = "Error";
			break;
		case 4 :
			wfStatusStr = "Exception";
			break;
		case 5 :
			wfStatusStr = "Canceled";
			break;
		default:
			wfStatusStr = "Unknown";
			break;
		}
		elem.setText(wfStatusStr);
	}
	// priority
	int prio = tick.Priority();
	String priority = null;
	if (prio<-50) {
		priority = "Idle";
	} else if (prio<0) {
		priority = "Low";
	} else if (prio>126) {
		priority = "Immediate";
	} else if (prio>50) {
		priority = "Rush";
	} else if (prio>0) {
		priority = "High";
	} else {
		priority = "Normal";
	}
	elem = new Element("PRIORITY");
	root.addContent(elem);
	elem.setText(priority);
	elem.setAttribute("prio", Integer.toString(prio));
	// device

String	dest = tick.TaskDestination();
	if(dest != null && dest.length()>0) {
		elem = new Element("DEVICENAME");
		root.addContent(elem);
		elem.setText(dest);
	}
	// jobfolder
String	jfname = tick.JobFolder();
	if(jfname != null && jfname.length()>0) {
		elem = new Element("JOBFOLDER");
		root.addContent(elem);
		elem.setText(jfname);
	}
	// jobfolder url
BG_TURL	jfurl = tick.JobFolderURL();
	if(jfurl != null) {
		try{
			String jfunc = jfurl.LocalName(true);
			elem = new Element("JOBFOLDERUNC");
			root.addContent(elem);
			elem.setText(jfunc);
		}catch (Exception ea){
		}
	}
	// jobname
String	jname = tick.JobName();
	if(jname != null && jname.length()>0) {
		elem = new Element("JOBNAME");
		root.addContent(elem);
		elem.setText(jname);
	}
	// jobID
String jid = tick.JID();
	if(jid != null && jid.length()>0) {
		elem = new Element("JID");
		root.addContent(elem);
		elem.setText(jid);
	}
	// WFID
String wfid = tick.GetWFID();
	if(wfid != null && wfid.length()>0) {
		elem = new Element("WFID");
		root.addContent(elem);
		elem.setText(wfid);
	}
	// Shortid
String shortid = tick.ShortTaskID();
	if(shortid != null && shortid.length()<36) {
		elem = new Element("SHORTID");
		root.addContent(elem);
		elem.setText(shortid);
	}
	// Inputs and outputs
	{
	Vector 		v 		= tick.Inputs();

		if(v != null && v.size() > 0)
		{
			elem = new Element("INPUT");
			root.addContent(elem);
			AddUrls(v, "INPUTUNC", elem);
		}
	Vector		vel 	= tick.Outputs();

		if(vel != null && vel.size() > 0){
		elem = new Element("OUTPUT");
		root.addContent(elem);
		AddUrls(vel, "OUTPUTUNC", elem);
		}
	Vector		vrepel 	= tick.GetReports();

		if(vrepel != null && vrepel.size() > 0)
		{
		Vector rep = new Vector(vrepel.size());

			elem = new Element("REPORT");
			root.addContent(elem);

			Enumeration enu = vrepel.elements();

			while (enu.hasMoreElements())
			{
			BG_TURL 		url;
			Hashtable 	hasht = (Hashtable)enu.nextElement();

				url = (BG_TURL) hasht.get("url");
				if(url != null)
					rep.addElement(url);
			}
			AddUrls(rep, "REPORTUNC", elem);
		}
	}

	return root;
}
/**--------------------------------------------------------
* Creates a String representation of a execution state value.
*
* @param execState
* @return
* 
*-------------------------------------------------------*/
public static String ExecState2Str(int execState)
{
String str = null;

	switch(execState) {
	case 0 :
		str = "OK";
		break;
	case 1 :
		str = "OK,Warning";
		break;
	case 2 :
		str = "Chain failed";
		break;
	case 3 :
		str = "Error";
		break;
	case 4 :
		str = "Exception";
		break;
	case 5 :
		str = "Canceled";
		break;
	default:
		str = "Unknown";
		break;
	}
	return str;
}
}
