/*
 * Maps XML element names and task names to XML_ITicket handlers, which convert between JDOM
 * Elements and AT_TTicket objects. A lookup first checks a cache for that kind of name. On a miss
 * it reads a class name from the classpath resource META-INF/services/ticket/<kind>/<name> and
 * instantiates that class, or else falls back to one shared generic handler that is created
 * reflectively when the class initialises. The fallback is cached too, so the classpath is probed
 * once per name. Subclasses supply the two conversion methods.
 */
package com.ralletor.bg.core.server.gen.xml;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.jdom.Element;

public abstract class XML_ITicket {

  /**
   * Cache from XML element name to handler, filled only by HandlerForXMLElem; entries are never
   * removed.
   */
  private static Hashtable           sXMLElem       = new Hashtable(10);
  /**
   * Cache from task name to handler, filled only by HandlerForTask and separate from sXMLElem, so
   * one name can map to different handlers in each.
   */
  private static Hashtable           sTaskNames     = new Hashtable(10);
  private static XML_ITicket sGenericTicket;



  static {
    // If this reflective load fails, the trace is printed and sGenericTicket stays null, so a name
    // without a registered class then resolves to null.
    try {
      sGenericTicket = (XML_ITicket) XML_ITicket.class.getClassLoader().loadClass
                                                        ("com.ralletor.bg.core.server.gen.xml.XML_TGenericTicket").newInstance();
      } catch (Throwable e) {
        e.printStackTrace();
        }
    }
  protected XML_ITicket() {}


  // handlers are looked up once per name and cached; the generic ticket is the fallback
  static public XML_ITicket HandlerForXMLElem (String theXMLElem) {
    XML_ITicket aHandler = (XML_ITicket) sXMLElem.get (theXMLElem);
    if (aHandler == null)
      synchronized (sXMLElem) {
        // The second read inside the lock makes sure only one thread probes the classpath for a
        // given name; the others reuse the handler it cached.
        aHandler = (XML_ITicket) sXMLElem.get (theXMLElem);
        if (aHandler == null) {
          aHandler = FindRegisteredTicketClass (theXMLElem, "xml");
          if (aHandler == null)
            aHandler = sGenericTicket;
          sXMLElem.put (theXMLElem, aHandler);
          }
        }
    return aHandler;
    }


  static public XML_ITicket HandlerForTask (String theTaskName) {
    XML_ITicket aHandler = (XML_ITicket) sTaskNames.get (theTaskName);
    if (aHandler == null)
      synchronized (sTaskNames) {
        aHandler = (XML_ITicket) sTaskNames.get (theTaskName);
        if (aHandler == null) {
          // Same pattern as HandlerForXMLElem, but the resource is looked up under the "task"
          // directory.
          aHandler = FindRegisteredTicketClass (theTaskName, "task");
          if (aHandler == null)
            aHandler = sGenericTicket;
          sTaskNames.put (theTaskName, aHandler);
          }
        }
    return aHandler;
    }

  public abstract AT_TTicket Elem2Ticket (Element theTicket) throws Exception;

  public abstract Element Ticket2Elem (AT_TTicket theTicket) throws Exception;


  private static XML_ITicket FindRegisteredTicketClass (String theSub, String theKind) {
    XML_ITicket anInstance = null;
    // For example, theKind "xml" and theSub "order" give "META-INF/services/ticket/xml/order".
    String aResource = "META-INF/services/ticket/"+theKind+"/"+theSub;
    try {
      ClassLoader aCL = XML_ITicket.class.getClassLoader();
      System.err.println ("Trying :"+aResource);
      InputStream aStream = null;
      // getClassLoader returns null for a class loaded by the bootstrap loader, so the system
      // loader is used to find the resource.
      if (aCL == null)
        aStream = ClassLoader.getSystemResourceAsStream (aResource);
      else
        aStream = aCL.getResourceAsStream (aResource);
      if (aStream != null) {
        System.err.println ("Found :"+aResource);
        BufferedReader aReader = new BufferedReader (new InputStreamReader (aStream));
        // Only the first line of the resource is read, and it is taken as a fully qualified class
        // name; a missing or empty line yields null.
        aResource = aReader.readLine();
        aReader.close();      
        System.err.println ("   value :"+aResource);
        if (aResource != null && !"".equals (aResource)) {
          anInstance = (XML_ITicket) aCL.loadClass (aResource).newInstance();
          System.err.println ("   instantiated :"+anInstance.getClass().getName());
          }
      } 
    }
    
    catch (Throwable e) {
      // Any failure, including a missing class or one that is not an XML_ITicket, is printed here
      // and leads to a null return.
      e.printStackTrace();
      }
    return anInstance;
    }

  }
