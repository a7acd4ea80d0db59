/*
 * Runs the commands in a service element: it walks the element's direct children in document
 * order, logs the text of each echo element, and dispatches each cmd element by its "nam"
 * attribute. Only "start" is handled, and any other name throws. A start command parses its
 * arguments through the env handler, requires a "name" argument, runs NET START with that name and
 * logs the output unless told to ignore it. Every path that does not throw returns 0.
 */
package com.dorviza.server.install;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TServiceHandler
{
  private AE_TEnvHandler              iEnvHandler;
  private static final Logger sLogger = Logger.getLogger(AE_TServiceHandler.class);

  AE_TServiceHandler(AE_TEnvHandler envHandler)
  {
    iEnvHandler = envHandler;
  }

  /**
   * Text nodes, comments and unknown element names are skipped, and an exception from a cmd stops
   * processing of all later siblings.
   */
  int Process(Element serviceEl) throws Exception
  {
    int res = 0;
    Node node = serviceEl.getFirstChild();
    while (node != null)
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        Element el = (Element)node;
        String name = el.getNodeName();
        if ("echo".equals(name))
        {
          String msg = AE_TUtl.GetElText(el);
          sLogger.info(msg);
        }
        else if ("cmd".equals(name))
        {
          res = ProcessCmd(el);
        }
      }
      node = node.getNextSibling();
    }
    return res;
  }

  private int ProcessCmd(Element cmdEl) throws Exception
  {
    int res = 0;
    String cmd = cmdEl.getAttribute("nam");
    // DOM getAttribute returns an empty string for a missing attribute, so the length test is what
    // catches an absent nam.
    if (cmd != null && cmd.length() > 0)
    {
      if ("start".equals(cmd))
      {
        res = DoServiceStart(cmdEl);
      }
      else
      {
        throw new Exception("Not implemented: " + cmd);
      }
    }
    else
    {
      throw new Exception("Problem in service element: no cmd specified.");
    }
    return res;
  }

  private int DoServiceStart(Element cmdEl) throws Exception
  {
    int res = 0;
    Hashtable<String,String> args = AE_TUtl.ParseArgs(cmdEl,iEnvHandler);
    String svc = args.get("name");
    if (svc == null)
    {
      throw new Exception("Problem in service start: no name specified.");
    }
    // Only the exact value "1" suppresses output; a missing attribute gives an empty string and
    // output is logged.
    boolean ignOutp = "1".equals(cmdEl.getAttribute("ignOutp"));
    sLogger.info("Starting service " + svc);
    Object[] result = AE_TUtl.ExecuteDosCommand("NET START " + svc);
    String msg = (String)result[1];//second entry holds the command output
    // Output is also not logged when it is empty or contains "2182".
    if (!ignOutp && (msg != null) && (msg.length() > 0) && (msg.indexOf("2182") < 0))
    {
      sLogger.info(msg);
    }
    return res;
  }
}
