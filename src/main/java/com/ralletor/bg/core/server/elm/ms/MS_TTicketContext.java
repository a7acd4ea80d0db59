package com.ralletor.bg.core.server.elm.ms;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Hashtable;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * class implementing AT_ITicketContext for milestone tasks
 *
 */
public class MS_TTicketContext implements AT_ITicketContext
{
  private static String sOptionNames[];
  private Hashtable iOptions;
  
  private static final String sNSEG = "eg";

  /**
   * The option order is fixed: index 0 is MSName, 1 is Confirm and 2 is Create, and
   * RegisterOptions, GetParam and FromXMLElement all rely on these indices. GetKnownParams hands
   * out this shared array itself.
   */
  static
  {
    sOptionNames = new String[3];
    sOptionNames[0] = "MSName";
    sOptionNames[1] = "Confirm";
    sOptionNames[2] = "Create";
  }
  
  /**
   * registers all known options with their default values
   *
   */
  private void RegisterOptions()
  {
    RegisterOption(sOptionNames[0], "");
    RegisterOption(sOptionNames[1], Boolean.TRUE);
    RegisterOption(sOptionNames[2], Boolean.TRUE);
  }
  
  /**
   * registers a single option with its default value
   * 
   * @param name option name
   * @param value default value to be used if the option is missing
   */
  private void RegisterOption(String name, Object value)
  {
    if (name != null)
      SetDefaultOption(name, value);
  }
  /**
   * An existing value is kept and only a missing name gets the default. A null value or an unbound
   * table does nothing. The result is the existing value, or null for a newly added default.
   */
  private Object SetDefaultOption(String name, Object value)
  {
    Object result = null;
    
    if (name != null && value != null && iOptions != null)
    {
      if (iOptions.containsKey(name))
        result = iOptions.get(name);
      else
        result = iOptions.put(name, value);
    }
    return result;
  }
  public String[] GetKnownParams()
  {
    return sOptionNames;
  }
  
  public String TaskName()
  {
    return "MilestoneTask";
  }

  public void SetTicket(AT_TTicket ticket)
  {
    // Defaults are registered after binding, so values already in the ticket's parameters take
    // precedence over them.
    iOptions = ticket.Parameters();
    RegisterOptions();
    
  }
  public Object GetParam(String name)
  {
    Object result = null;
    
    if (iOptions != null)
    {
      // AsXML is a pseudo-parameter. With the defaults it yields <eg:MilestoneTaskParam
      // eg:MSName="" eg:Confirm="true" eg:Create="true"  />.
      if ("AsXML".equals(name))
      {
        StringBuffer buffer = new StringBuffer(100);
        
        buffer.append("<" + sNSEG + ":MilestoneTaskParam ");
        for (int i = 0; i < sOptionNames.length; i++)
        {
          buffer.append(sNSEG + ":");
          buffer.append(sOptionNames[i]);
          buffer.append("=\"");
          // it is known all option values are objects
          buffer.append(StringEscapeUtils.escapeXml(iOptions.get(sOptionNames[i]).toString()));
          buffer.append("\" ");
        }
        buffer.append(" />");
        result = buffer.toString();
      }
      else
      {
        result = iOptions.get(name);
      }
    }
    return result;
  }
  /**
   * Returns the options that changed with their stored values, or null when nothing was set or no
   * ticket is bound.
   */
  public Hashtable SetParam(String name, Object value)
  {
    Hashtable result = null;
    
    if (iOptions == null)
    {
      // can't set an option without a ticket... or at least default options!
    }
    else if ("AsXML".equals(name))
    {
      if (value instanceof Element)
      { // most wanted version: we need to set from a document element
        result = FromXMLElement((Element) value);
      }
      else if (value instanceof String)
      {
        System.out.println("MS_TTicketContext: ignored " + value);
        // A string is not parsed, so this always yields null.
        result = FromXMLElement((Element) null);
      }
    }
    else if (UTL_TTicketContext.ReplaceParam(iOptions, name, true, value))
    {
      result = new Hashtable(1);
      result.put(name, iOptions.get(name));
    }
    
    return result;
  }
  
  /**
   * sets the parameters from XML sub-tree
   * only those which appear in the sub-tree are replaced
   * 
   * @param element
   * @return Hashtable containing those options which were successfully replaced
   */
  private Hashtable FromXMLElement(Element element)
  {
    // Attributes are looked up by their prefixed name, such as "eg:Confirm". MSName is stored as
    // given, while Confirm and Create go through ReplaceParam and are reported only when it
    // succeeds.
    Hashtable result = null;
    
    if (element != null)
    {
      Attr msname = element.getAttributeNode(sNSEG + ":" + sOptionNames[0]);
      Attr confirm = element.getAttributeNode(sNSEG + ":" + sOptionNames[1]);
      Attr create = element.getAttributeNode(sNSEG + ":" + sOptionNames[2]);
      
      // The result exists only when at least one attribute is present, so the puts below never see
      // a null table.
      if (msname != null || confirm != null || create != null)
      {
        result = new Hashtable(5);
      }
      if (msname != null)
      { // strings are easy...
        iOptions.put(sOptionNames[0], msname.getValue());
        result.put(sOptionNames[0], msname.getValue());
      }
      if (confirm != null &&
          UTL_TTicketContext.ReplaceParam
          (iOptions, sOptionNames[1], true, confirm.getValue()))
      {
        result.put(sOptionNames[1], iOptions.get(sOptionNames[1]));
      }
      if (create != null &&
          UTL_TTicketContext.ReplaceParam
          (iOptions, sOptionNames[2], true, create.getValue()))
      {
        result.put(sOptionNames[2], iOptions.get(sOptionNames[2]));
      }
    }
    return result;
  }
}
