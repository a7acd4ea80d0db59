package com.ralletor.bg.core.server.gen.xml;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.OutputStream;
import java.io.Writer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**-------------------------------------------------------
* Performs the elem2ticket or ticktet2elem conversion .
*
* @see AT_TTicket
* 
*--------------------------------------------------------*/

public class XML_TTicketHandler
{
//
// members
// 
private XMLOutputter 	iOutputter;
private SAXBuilder		iInputter;

private void SetupOutput()
{
	if(iOutputter == null)
		iOutputter = new XMLOutputter();
}
private void SetupInput()
{
	if(iInputter == null) {
		iInputter = new SAXBuilder();
		iInputter.setFeature("http://xml.org/sax/features/external-general-entities", false);
		iInputter.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		iInputter.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
}
/**-------------------------------------------------------
* Get the SAXBuilder or build it.
* @return <code>SAXBuilder</code>.
*-------------------------------------------------------*/
public SAXBuilder GetInputter()
{
	if(iInputter == null)
		SetupInput();
	return iInputter;
}
/**-------------------------------------------------------
* Make a ticket from the given xml socket stream.
*
* Here is resolved what handler to use.
*-------------------------------------------------------*/
public AT_TTicket XML2Ticket(InputSource isrc) throws Exception
{
	if(iInputter == null)
		SetupInput();
Document	doc = iInputter.build(isrc);

	Element e = doc.getRootElement();
	return XML_ITicket.HandlerForXMLElem(e.getName()).Elem2Ticket(e);
}
/**-------------------------------------------------------
* Writes a Ticket as xml to the given stream.
* @param out		<code>OutputStream</code> for the socket stream.
* @param tick <code>Ticket</code> with info to send.
* @see XML_ITicket
* @see AT_TTicket
*-------------------------------------------------------*/
public void Ticket2XML(AT_TTicket tick,OutputStream out) throws Exception
{
	if(iOutputter == null)
		SetupOutput();
	Element e = XML_ITicket.HandlerForTask(tick.TaskName()).Ticket2Elem(tick);

	Document doc = new Document(e);

	iOutputter.output(doc,out);
}
/**-------------------------------------------------------
* Writes a Ticket as xml to the given writer.
*
* Here is resolved what handler to use.
*-------------------------------------------------------*/
public void Ticket2XML(AT_TTicket tick,Writer wrt) throws Exception
{
	if(iOutputter == null)
		SetupOutput();
	Element e = XML_ITicket.HandlerForTask(tick.TaskName()).Ticket2Elem(tick);

	Document doc = new Document(e);

	iOutputter.output(doc,wrt);
}
}
