package com.dorviza.utl.xml;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Helper class for transforming a non-indented XML document with pretty
 * printing, i.e. indentation.
 *
 */
public class XMLUtilities {

	/**
	 * Pretty printing of the supplied XML document.
	 *
	 * @param document
	 *            The document to pretty print.
	 * @return A nicely formatted String describing the XML document.
	 * @throws Exception
	 *             An error occurred creating the output.
	 */
	public static String getPrettyText(Document document) throws Exception {
		StringWriter strWtr = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance()
				.createXMLStreamWriter(strWtr);

		// Encoding and version are taken from the parsed document, but the result is a Java
		// String, so the declared encoding is only a label.
		writer.writeStartDocument(document.getXmlEncoding(),
				document.getXmlVersion());

		writeDocType(document.getDoctype(), writer);

		processNode(document.getDocumentElement(), writer, 0);

		writer.writeEndDocument();
		writer.flush();
		writer.close();

		return strWtr.getBuffer().toString();
	}

	private static void writeDocType(DocumentType docType,
			XMLStreamWriter writer) throws XMLStreamException {

		if (docType == null) {
			return;
		}

		newLine(writer);
		StringBuffer buf = new StringBuffer();

		buf.append("<!DOCTYPE ");
		buf.append(docType.getName());
		// PUBLIC is written only when both ids are present; a public id without a system id is
		// dropped, leaving just the name.
		if (docType.getPublicId() != null && docType.getSystemId() != null) {
			buf.append(" PUBLIC \"" + docType.getPublicId() + "\" \""
					+ docType.getSystemId() + "\"");
		} else if (docType.getSystemId() != null) {
			buf.append(" SYSTEM \"" + docType.getSystemId() + "\"");
		}
		buf.append(">");
		writer.writeDTD(buf.toString());

	}

	/**
	 *
	 * @param node
	 *            The node to process.
	 * @param writer
	 *            An opened {@link XMLStreamWriter} used to produce XML output.
	 * @param depth
	 *            The distance from the document root element.
	 * @throws XMLStreamException
	 *             An error occurred creating the output.
	 */
	private static void processNode(Node node, XMLStreamWriter writer,
			int depth) throws XMLStreamException {

		if (Node.ELEMENT_NODE == node.getNodeType()) {
			newLine(writer);
			indent(writer, depth);
			Element el = (Element) node;
			if (el.hasChildNodes()) {
				// Childless elements are written self-closing, so the end-element step below is
				// skipped for them.
				writer.writeStartElement(el.getTagName());
			} else {
				writer.writeEmptyElement(el.getTagName());
			}
			if (el.hasAttributes()) {
				NamedNodeMap attrs = el.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					final Attr attr = (Attr) attrs.item(i);
					writer.writeAttribute(attr.getName(), attr.getValue());
				}
			}
		} else if (Node.TEXT_NODE == node.getNodeType()) {
			// Whitespace-only text is dropped so source indentation does not mix with the
			// generated tabs; leading and trailing whitespace of real text is removed too.
			String characters = ((Text) node).getData().trim();
			if (!characters.isEmpty()) {
				writer.writeCharacters(characters);
			}
		} else if (Node.COMMENT_NODE == node.getNodeType()) {

			newLine(writer);
			indent(writer, depth);
			writer.writeComment(((Comment) node).getData());

		} else if (Node.CDATA_SECTION_NODE == node.getNodeType()) {
			writer.writeCData(((CDATASection) node).getData());
		} else if (Node.ENTITY_NODE == node.getNodeType()
				|| Node.ENTITY_REFERENCE_NODE == node.getNodeType()
				|| Node.NOTATION_NODE == node.getNodeType()
				|| Node.PROCESSING_INSTRUCTION_NODE == node.getNodeType()
				|| Node.DOCUMENT_FRAGMENT_NODE == node.getNodeType()
				|| Node.DOCUMENT_TYPE_NODE == node.getNodeType()) {
		}

		// Children of every node type are visited one level deeper, including the node types that
		// write nothing themselves.
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			processNode(nl.item(i), writer, depth + 1);
		}

		if (Node.ELEMENT_NODE == node.getNodeType()) {
			Element el = (Element) node;
			if (el.hasChildNodes()) {
				boolean hasTags = false;
				final NodeList childNodes = el.getChildNodes();
				// The closing tag gets its own indented line only when element or comment children
				// were put on new lines; text-only content stays inline, e.g. <a>x</a>.
				for (int i = 0; i < childNodes.getLength(); i++) {
					if (Node.ELEMENT_NODE == childNodes.item(i).getNodeType()
							|| Node.COMMENT_NODE == childNodes.item(i)
									.getNodeType()) {
						hasTags = true;
						break;
					}
				}
				if (hasTags) {
					newLine(writer);
					indent(writer, depth);
				}

				// end the element
				writer.writeEndElement();
			}

		}

	}

	/**
	 * Adds a new line to the output
	 *
	 * @param writer
	 *            to write to
	 * @throws XMLStreamException
	 *             An error occurred creating the output.
	 */
	private static void newLine(XMLStreamWriter writer)
			throws XMLStreamException {
		writer.writeCharacters("\n");
	}

	/**
	 * Write a number of tabs to reflect the depth of the document tree we are
	 * traversing.
	 *
	 * @param writer
	 *            to write to
	 * @param depth
	 *            to indicate the number of tabs required.
	 * @throws XMLStreamException
	 *             An error occurred creating the output.
	 */
	private static void indent(XMLStreamWriter writer, int depth)
			throws XMLStreamException {
		for (int i = 0; i < depth; i++) {
			writer.writeCharacters("\t");
		}
	}

}
