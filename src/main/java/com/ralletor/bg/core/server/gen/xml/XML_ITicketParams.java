package com.ralletor.bg.core.server.gen.xml;

import java.util.Hashtable;

import org.jdom.Element;

/**
 * must be implemented by all classes that may have a xml equivalent in ticket
 *
 */
public interface XML_ITicketParams {
  
  /**
   * Builds the parameter table from an element; TicketParams2Elem does the reverse.
   */
  Hashtable Elem2TicketParams (Element theElem) throws Exception;
  Element TicketParams2Elem (Hashtable theHashtable) throws Exception;

  }
