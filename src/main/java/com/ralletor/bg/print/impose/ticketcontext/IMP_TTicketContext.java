/*
 * Combines two ticket contexts behind one interface for a sequence ticket: element 0 of the
 * sequence goes to a fixed context for task "batchbrix.imp2grs", and element 1 goes to a context
 * built from that ticket's own task name. Parameter reads and writes try the first context and
 * fall through to the second only when the first returns null. The tag "AsXML" instead writes both
 * contexts as one eg:impsequence element, or parses such XML and sends each part to its context.
 * SetTicket must run before any method that uses the second context, because that context is only
 * created there.
 */
package com.ralletor.bg.print.impose.ticketcontext;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketContextFactory;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IMP_TTicketContext implements AT_ITicketContext
{
	
	public String TaskName() {
		return "";
	}

	private static final String sIMP2GRSTaskName = "batchbrix.imp2grs";

	/**
	 * Built when the object is constructed, unlike the second context, which depends on the ticket
	 * passed to SetTicket.
	 */
	private AT_ITicketContext iIMP2GRSTicketContext = AT_TTicketContextFactory.GetInstance() .NewInstance(sIMP2GRSTaskName);
	private AT_ITicketContext iGRS2XXXTicketContext;
	private AT_TTicket iTicket;

	public String[] GetKnownParams() {
		String[] lIMP2GRSParams = iIMP2GRSTicketContext.GetKnownParams();
		String[] lGRS2XXXParams = iGRS2XXXTicketContext.GetKnownParams();

		// Plain concatenation with the first context's names first: with 3 and 2 names, indexes
		// 0-2 hold the first set and 3-4 the second; duplicates are kept.
		String[] lKnownParams = new String[lIMP2GRSParams.length
				+ lGRS2XXXParams.length];

		for (int i = 0; i < lIMP2GRSParams.length; i++) {
			lKnownParams[i] = lIMP2GRSParams[i];
		}

		for (int i = 0; i < lGRS2XXXParams.length; i++) {
			lKnownParams[i + lIMP2GRSParams.length] = lGRS2XXXParams[i];
		}

		return lKnownParams;
	}

	protected AT_TTicket getIMP2GRSTicket(AT_TTicket aTicket) {
		// Assumes the sequence holds at least two tickets, with the first stage at index 0 and the
		// second at index 1.
		return aTicket.SequenceTickets().elementAt(0);
	}

	protected void setIMP2GRSTicket(AT_TTicket aTicket,
			AT_TTicket aIMP2GRSTicket) {
		aTicket.SequenceTickets().setElementAt(aIMP2GRSTicket, 0);
	}

	protected AT_TTicket getGRS2XXXTicket(AT_TTicket aTicket) {
		return aTicket.SequenceTickets().elementAt(1);
	}

	protected void setGRS2XXXTicket(AT_TTicket aTicket,
			AT_TTicket aGRS2XXXTicket) {
		aTicket.SequenceTickets().setElementAt(aGRS2XXXTicket, 1);
	}

	public void SetTicket(AT_TTicket aTicket) {
		iTicket = aTicket;

		AT_TTicket lIMP2GRSTicket = getIMP2GRSTicket(iTicket);

		iIMP2GRSTicketContext.SetTicket(lIMP2GRSTicket);

		AT_TTicket lGRS2XXXTicket = getGRS2XXXTicket(iTicket);

		// The context type follows the second ticket's task name, so each SetTicket call replaces
		// this context.
		iGRS2XXXTicketContext = AT_TTicketContextFactory.GetInstance()
				.NewInstance(lGRS2XXXTicket.TaskName());

		iGRS2XXXTicketContext.SetTicket(lGRS2XXXTicket);
	}

	public Hashtable SetParam(String aTag, Object aValue) {
		if ("AsXML".equals(aTag)) {
			return fromXML(aValue);
		}

		Hashtable lResult = null;

		// A non-null result means the first context handled the tag, so a tag it accepts never
		// reaches the second context.
		if ((lResult = iIMP2GRSTicketContext.SetParam(aTag, aValue)) != null) {
			return lResult;
		}

		lResult = iGRS2XXXTicketContext.SetParam(aTag, aValue);

		return lResult;
	}

	public Object GetParam(String aTag) {
		if ("AsXML".equals(aTag)) {
			return toXML();
		}

		// Reads follow the same priority: the second context is asked only when the first returns
		// null for the tag.
		Object lResult = iIMP2GRSTicketContext.GetParam(aTag);

		if (lResult != null) {
			return lResult;
		}

		lResult = iGRS2XXXTicketContext.GetParam(aTag);

		return lResult;
	}

	private Hashtable fromXMLElement(Element aElement) {
		// Three shapes are accepted: the eg:impsequence wrapper with parameter children, a bare
		// eg:imp2grsParam element, and any other element, which goes to the second context.
		if (aElement.getTagName().equals("eg:impsequence")) {
			Hashtable lResult = new Hashtable();
			NodeList lParams = aElement.getChildNodes();

			// Children that are not elements, such as whitespace text, are skipped. A later child
			// of the same kind replaces the earlier result under the same
			// key.
			for (int i = 0; i < lParams.getLength(); i++) {
				if (!(lParams.item(i) instanceof Element)) continue;
				Element lParam = (Element) lParams.item(i);

				if (lParam.getTagName().equals("eg:imp2grsParam")) {
					lResult.put("IMP2GRS", iIMP2GRSTicketContext.SetParam(
							"AsXML", lParam));
				} else {
					// Any element child whose tag is not eg:imp2grsParam is treated as a
					// second-context parameter.
					lResult.put("GRS2XXX", iGRS2XXXTicketContext.SetParam(
							"AsXML", lParam));
				}
			}

			return lResult;
		} else if (aElement.getTagName().equals("eg:imp2grsParam")) {
			return iIMP2GRSTicketContext.SetParam("AsXML", aElement);
		} else {
			return iGRS2XXXTicketContext.SetParam("AsXML", aElement);
		}
	}

	/**
	 * Accepts either a DOM Element that is already parsed or a String, which is encoded as UTF-8
	 * and parsed here; any other type fails the String cast inside the try.
	 */
	protected Hashtable fromXML(Object aValue) {
		if (aValue instanceof Element) {
			return fromXMLElement((Element) aValue);
		} else {
			try {
				// external entities are not resolved
				DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
				lFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				lFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				lFactory.setExpandEntityReferences(false);

				DocumentBuilder lDocumentBuilder = null;
				lDocumentBuilder = lFactory.newDocumentBuilder();

				Document lDocument = lDocumentBuilder
						.parse(new ByteArrayInputStream(
								((String) aValue).getBytes("UTF-8")));

				return fromXMLElement(lDocument.getDocumentElement());
			} catch (Exception x) {
				// Parse, cast and configuration failures all produce null, which SetParam callers
				// cannot tell apart from an unhandled tag.
				x.printStackTrace();

				return null;
			}
		}
	}

	/**
	 * Produces the wrapper form that fromXMLElement reads back, with each context's own XML in
	 * sequence order.
	 */
	protected String toXML() {
		StringBuffer lResult = new StringBuffer();

		lResult.append("<eg:impsequence>");
		lResult.append((String) iIMP2GRSTicketContext.GetParam("AsXML"));
		lResult.append((String) iGRS2XXXTicketContext.GetParam("AsXML"));
		lResult.append("</eg:impsequence>");

		return lResult.toString();
	}

}
