/*
 * Loads schedule settings from his/rules.xml below the data root and flattens them into plain
 * tables for HIS_TSheduler. ParseSettingsFile locates the file and parses it with a DOM parser
 * that has external entities and external DTD loading turned off. It then collects every direct
 * Schedule child of the root into a Vector of name-to-text Hashtables stored under "Schedules".
 * The string constants are the element names used both here and by the scheduler when reading
 * those tables. The remaining static helpers walk DOM children and text nodes, and Doc2XMLFile
 * writes a document back to disk.
 */
package com.ralletor.bg.core.server.his.server;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

// Reads/writes the scheduler's rules.xml file (into a DOM doc)
class HIS_TShedules
{ private static Logger  sLogger  = Logger.getLogger(HIS_TShedules.class);
  
  /**
   * These are the element names in rules.xml. Since El2Hashtable keys each table by child element
   * name, they also serve as the lookup keys in the parsed schedule tables.
   */
  public static final String  sSchedules      = "Schedules";
  public static final String  sSchedule       = "Schedule";
  public static final String  sAEAction       = "AEAction";
  public static final String  sAEActionRemoveOld  = "RemoveOld";
  public static final String  sSchType        = "SchedulingType";
  public static final String  sSchStartTime   = "StartTime";
  public static final String  sSchFrequency   = "Frequency";
  public static final String  sSchDays        = "SchedulingDays";

    /**
     * Must be set through setDATAROOT before parsing; while it is null no file is looked for and
     * defaults apply.
     */
    private File    iDataRoot;  //  root of the server's data, the rules file lives below it

  void setDATAROOT(File  aDataRoot)
  { iDataRoot = aDataRoot;
  }

  /**
   * Returns an empty table when there is no data root or no rules.xml. Otherwise it returns a
   * table with "Schedules" mapping to a Vector, which is empty if the root holds no Schedule
   * elements. Parse errors propagate to the caller.
   */
  Hashtable<String, Object>  ParseSettingsFile() throws Exception 
  {  Hashtable<String, Object> lRes = new Hashtable<String, Object>(4);
    File lFile = GetCreateSettingsFile(false);
    Document lDoc;
    if(lFile != null)
    { sLogger.info("Using rules file: "+lFile);
      lDoc = GetXMLParser().parse(lFile);
      ParseSettingsDoc(lRes,lDoc);
    }
    else
    { sLogger.info("Using Defaults (no settings(D) file found)");
    }
    return lRes;
  }

  /**
   * Resolves <dataRoot>/his/rules.xml. With aCreat true, a missing file is created holding only an
   * empty Schedules root; otherwise null is returned.
   */
  private File GetCreateSettingsFile(boolean aCreat) throws Exception 
  { File lXMLFile = null;
    if(iDataRoot == null)
      return lXMLFile;
    File lDir = new File(iDataRoot,"his");
    File lFile = new File(lDir,"rules.xml");
    if(lFile.exists())
      lXMLFile = lFile;
    else if(aCreat)
    { lDir.mkdirs();
      Document lDoc = GetXMLParser().newDocument();
      Element lEl = lDoc.createElement(sSchedules);
      lDoc.appendChild(lEl);
      Doc2XMLFile(lDoc,lFile);
      lXMLFile = lFile;
    }
    return lXMLFile;
  }

  /**
   * The "Schedules" key is added only when the document has a root element.
   */
  private void ParseSettingsDoc(Hashtable<String, Object> aRes,Document aDoc)
  throws Exception 
  { Element lRoot = aDoc.getDocumentElement();
    if(lRoot != null)
    { Vector<Hashtable> lSchedules = new Vector<Hashtable>(5);
      aRes.put(sSchedules,lSchedules);
      ParseSchedules(lRoot, lSchedules);
    }
  }

  /**
   * Only direct children named exactly Schedule are used. With namespace awareness on, getNodeName
   * includes any prefix, so a prefixed Schedule element is not matched.
   */
  private void ParseSchedules(Element aParent,Vector<Hashtable> aSchedules) throws Exception 
  { Node lNode;
    lNode = aParent.getFirstChild();
    while(lNode != null)
    { if(lNode.getNodeType() == Node.ELEMENT_NODE)
      { Element lEl = (Element)lNode;
        if(sSchedule.equals(lEl.getNodeName()))
          aSchedules.add(El2Hashtable(lEl));
      }
      lNode = lNode.getNextSibling();
    }
  }

  /**
   * Builds a new non-validating, namespace-aware builder on every call. A parser that rejects one
   * of the security features is still created, with a warning. If the builder itself cannot be
   * made, the error is logged and null is returned.
   */
  private static DocumentBuilder GetXMLParser()
  { DocumentBuilder lRes = null;
    try
    { DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
      lFactory.setValidating(false);
      lFactory.setNamespaceAware(true);
      try
      { lFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        lFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        lFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (Throwable lE)
      { sLogger.warn("XML parser does not support disabling external entities.",lE);
      }
      lRes = lFactory.newDocumentBuilder();
    } catch (Throwable lE)
    { sLogger.error("Problem creating XML parser.",lE);
    }
    return lRes;
  }

  /**
   * Serializes the whole document with the Xerces serializer, overwriting aXMLFile. Close errors
   * are swallowed, while write errors propagate after the stream is closed.
   */
  private static void Doc2XMLFile(Document aDoc,File aXMLFile) throws Exception
  { FileOutputStream lOS = null;
    try
    { lOS = new FileOutputStream(aXMLFile);
      XMLSerializer lS = new XMLSerializer(lOS, new OutputFormat(aDoc));
      lS.serialize (aDoc);
      lOS.flush();
    } finally
    { if(lOS != null)
        try
        { lOS.close();
        } catch (Throwable lE)
        { // ignored
        }
    }
  }

  // returns null if not found
  private static String GetTextOfChild(Element aEl , String aChildName)
  { Element lChild = GetChildEl(aEl,aChildName);
    // GetChildEl with two arguments searches deeply, so this reads the first descendant with that
    // name in document order, not only a direct child.
    return GetElText(lChild);
  }
  
  /**
   * With aDeep false only direct children are examined; with true, getElementsByTagName searches
   * all descendants.
   */
  private static Element GetChildEl(Element aEl , String aChildName,boolean aDeep)
  { Element lRes = null;
    if(!aDeep)
      lRes = GetChildEl(aEl,aChildName,null,null);
    else
    { NodeList lChildren;

      lChildren = aEl.getElementsByTagName(aChildName);
      if(lChildren != null && lChildren.getLength() > 0)
        lRes = (Element)lChildren.item(0);
    }
    return lRes;
  }

  private static Element GetChildEl(Element aEl , String aChildName)
  { return GetChildEl(aEl,aChildName,true);
  }

  /**
   * Returns the first direct element child with the given name and, when aAttrName is given, whose
   * attribute equals aAttrVal; aAttrVal must then be non-null.
   */
  private static Element GetChildEl(Node aEl , String aChildName, String aAttrName, String aAttrVal)
  { Element lRes = null;
    Node lNode;
    lNode = aEl.getFirstChild();
    while(lNode != null)
    { if(lNode.getNodeType() == Node.ELEMENT_NODE)
        if(aChildName.equals(lNode.getNodeName()))
        { if(aAttrName != null)
          { if(aAttrVal.equals(((Element)lNode).getAttribute(aAttrName)))
            { lRes = (Element)lNode;
              break;
            }
          } else
          { lRes = (Element)lNode;
            break;
          }
        }
      lNode = lNode.getNextSibling();
    }
    return lRes;
  }
  
  // Null if there is no text node. Can be empty string!
  private static String GetElText(Element aEl)
  { String lRes = null;
    Text lT = GetElTextAsEl(aEl);
    if(lT != null)
      lRes = lT.getNodeValue();
    return lRes;
  }

  /**
   * Only a node of type TEXT_NODE counts, so CDATA sections and comments are skipped, and for text
   * split by a comment only the first piece is returned.
   */
  private static Text GetElTextAsEl(Element aEl)
  { Text lRes = null;
    if(aEl != null)
    { Node lNode = aEl.getFirstChild();
      while(lRes == null && lNode != null)
      { if(lNode.getNodeType() == Node.TEXT_NODE)
          lRes  = (Text)lNode;
        else
          lNode = lNode.getNextSibling();
      }
    }
    return lRes;
  }

  private static String GetElAttr(Element aEl,String aName)
  { return aEl.getAttribute(aName);
  }

  /**
   * Returns the first child that is an element, skipping text and comments, or null for a null
   * parent or a parent with no element children.
   */
  private static Element GetFirstElement(Element aParent)
  { Element lFirstEl = null;
    if(aParent == null)
      return lFirstEl;
    NodeList lNodes = aParent.getChildNodes();
    if(lNodes != null)
    { for(int i=0 ; lFirstEl == null && i < lNodes.getLength() ; i++)
      { Node lNode = lNodes.item(i);
        if(lNode.getNodeType() == Node.ELEMENT_NODE)
          lFirstEl = (Element)lNode;
      }
    }
    return lFirstEl;
  }

  /**
   * Flattens one Schedule element: each direct child element becomes a name-to-text entry, for
   * example <StartTime>02:05:00</StartTime> gives StartTime=02:05:00. An empty child such as
   * <SchedulingDays></SchedulingDays> has no text node and is left out, and with repeated names
   * the later one wins.
   */
  private static Hashtable<String,String> El2Hashtable(Element aFilterTermEl)
  { Hashtable<String,String> lRes = new Hashtable<String,String>(10);
    
    Node lChildEl;
    lChildEl = aFilterTermEl.getFirstChild();
    while(lChildEl != null)
    { if(lChildEl.getNodeType() == Node.ELEMENT_NODE)
      { Element lEl = (Element)lChildEl;
        String lName = lEl.getNodeName();
        String lText = GetElText(lEl);
        if(lText != null)
          lRes.put(lName,lText);
      }
      lChildEl = lChildEl.getNextSibling();
    }
    return lRes;
  }

}
