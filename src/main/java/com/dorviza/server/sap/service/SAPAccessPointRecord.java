/*
 * Holds the eight string settings of an SAP access point and converts them to and from XML text,
 * with one child element per set field under a fixed root. marshallRecord builds a DOM document
 * and writes it out through an identity transform; unmarshallRecord parses such text into a new
 * record, matching children by element name. Writing failures give null, and a failed parse gives
 * an empty record.
 */
package com.dorviza.server.sap.service;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The settings of an SAP access point, kept as XML text in the point's Opt4 field: the SAP server,
 * the program id, the communication type (idoc or rfc) with the IDoc type, or the RFC type
 * (srfc/trfc), function name, whether the file content is sent and its size limit.
 * <p>
 * Example: &lt;SAPAccessPointRecord&gt;&lt;ServerName&gt;SAP1&lt;/ServerName&gt;&lt;ProgID&gt;P&lt;/ProgID&gt;
 * &lt;CommType&gt;idoc&lt;/CommType&gt;&lt;IdocType&gt;ORDERS05&lt;/IdocType&gt;&lt;/SAPAccessPointRecord&gt;.
 * Fields that are not set are left out.
 */
public class SAPAccessPointRecord
{
  /**
   * Root element name shared by both directions; unmarshallRecord returns an empty record for any
   * other root.
   */
  private static final String sRoot = "SAPAccessPointRecord";

  /**
   * Every value is kept as text, including the flag and the size limit, so neither direction
   * checks numbers or booleans.
   */
  private String iServerName;
  private String iProgID;
  private String iCommType;
  private String iIdocType;
  private String iRFCType;
  private String iFunctionName;
  private String iSendFileContent;
  private String iFileSizeLimit;

  public String getiServerName() { return iServerName; }
  public void setiServerName(String pValue) { iServerName = pValue; }

  public String getiProgID() { return iProgID; }
  public void setiProgID(String pValue) { iProgID = pValue; }

  public String getiCommType() { return iCommType; }
  public void setiCommType(String pValue) { iCommType = pValue; }

  public String getiIdocType() { return iIdocType; }
  public void setiIdocType(String pValue) { iIdocType = pValue; }

  public String getiRFCType() { return iRFCType; }
  public void setiRFCType(String pValue) { iRFCType = pValue; }

  public String getiFunctionName() { return iFunctionName; }
  public void setiFunctionName(String pValue) { iFunctionName = pValue; }

  public String getiSendFileContent() { return iSendFileContent; }
  public void setiSendFileContent(String pValue) { iSendFileContent = pValue; }

  public String getiFileSizeLimit() { return iFileSizeLimit; }
  public void setiFileSizeLimit(String pValue) { iFileSizeLimit = pValue; }

  /**
   * The record as XML text; null when it cannot be written.
   */
  public String marshallRecord()
  {
    try
    {
      // A fresh document for each call, so no XML state is kept between calls.
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = document.createElement(sRoot);
      document.appendChild(root);
      // Child order follows these calls; fields left null produce no element.
      add(document, root, "ServerName", iServerName);
      add(document, root, "ProgID", iProgID);
      add(document, root, "CommType", iCommType);
      add(document, root, "IdocType", iIdocType);
      add(document, root, "RFCType", iRFCType);
      add(document, root, "FunctionName", iFunctionName);
      add(document, root, "SendFileContent", iSendFileContent);
      add(document, root, "FileSizeLimit", iFileSizeLimit);

      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // Leaves out the XML declaration, so the text starts with the root element as in the class
      // example.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
    }
    catch (Exception e)
    {
      // Errors are only printed; callers get null and must handle it.
      e.printStackTrace();
      return null;
    }
  }

  /**
   * A new record read from pText, as written by marshallRecord. Text that is no such record gives
   * an empty record.
   */
  public SAPAccessPointRecord unmarshallRecord(String pText)
  {
    // The record is built anew; the fields of the object the method is called on are neither read
    // nor changed.
    SAPAccessPointRecord rec = new SAPAccessPointRecord();
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // With DOCTYPE declarations disallowed, text containing one fails to parse and ends in the
      // catch with the empty record.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder parser = factory.newDocumentBuilder();
      Document document = parser.parse(new InputSource(new StringReader(pText)));
      Element root = document.getDocumentElement();
      // A well-formed document with another root, such as a lone empty element of a different
      // name, also yields the empty record.
      if (!sRoot.equals(root.getNodeName()))
        return rec;

      NodeList children = root.getChildNodes();
      for (int i = 0; i < children.getLength(); i++)
      {
        Node child = children.item(i);
        // Skips non-element children such as whitespace text between elements and comments.
        if (child.getNodeType() != Node.ELEMENT_NODE)
          continue;
        // getTextContent joins all text under the element, so an empty ProgID element reads back
        // as an empty string, not null.
        String value = child.getTextContent();
        // Unknown names are ignored; when an element repeats, the last one wins.
        switch (child.getNodeName())
        {
          case "ServerName":      rec.iServerName = value; break;
          case "ProgID":          rec.iProgID = value; break;
          case "CommType":        rec.iCommType = value; break;
          case "IdocType":        rec.iIdocType = value; break;
          case "RFCType":         rec.iRFCType = value; break;
          case "FunctionName":    rec.iFunctionName = value; break;
          case "SendFileContent": rec.iSendFileContent = value; break;
          case "FileSizeLimit":   rec.iFileSizeLimit = value; break;
          default: break;
        }
      }
    }
    catch (Exception e)
    {
      // Parse errors are only printed; the record returned then has no fields set.
      e.printStackTrace();
    }
    return rec;
  }

  private static void add(Document pDocument, Element pRoot, String pName, String pValue)
  {
    // Null fields are left out, while an empty string still writes an empty element.
    if (pValue != null)
    {
      Element element = pDocument.createElement(pName);
      element.setTextContent(pValue);
      pRoot.appendChild(element);
    }
  }
}
