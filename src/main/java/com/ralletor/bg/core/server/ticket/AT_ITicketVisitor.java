package com.ralletor.bg.core.server.ticket;

import org.w3c.dom.Element;

/**
 * Visitor pattern element, meant to hold a single visitor version
 * for all the KirraTaskElement XML elements.
 */
public interface AT_ITicketVisitor {

 public void visitTicket(Element in_elem, AT_TTicket in_obj);
 
 /**
  * A referenced ticket arrives as a file name, not as an AT_TTicket object.
  */
 public void visitReferencedTicket(Element in_elem, String in_file_name);
 
 public void visitWorkflowControl(Element in_elem, Element in_ctrl_elem);
}
