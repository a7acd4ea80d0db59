package com.ralletor.bg.core.expose.Frip2JDF.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ENoLic;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.jdf.clt.JDF_TMimePacker;
import com.dorviza.jdf.core.JDFPProcess;

import java.io.File;

import org.cip4.jdflib.core.JDFDoc;

/******************************************************************************
 * Wraps JDF task into a MIME Package (Mjm)
 *
 ******************************************************************************/

class F2J_TMjmTask extends F2J_TBaseTask
  {

  /******************************************************************************
   * Default application constructor
   * @param ticket  used to determine behaviour
   ******************************************************************************/
  F2J_TMjmTask(AT_TTicket ticket)
    {
    super(ticket);
    }

  /**
   * Called by Task Wraptor on process start:
   * checks the licence and produces the JDF
   * --
   * @param ticket  used to determine behaviour
   * @exception throwable whenever
   * @return diagnosis, 0 for OK
   */
  public int Execute(AT_TTicket ticket)
    throws Exception
   {
    if (!CheckLicense("bscdilinkjdf"))
      {
      throw new TW_ENoLic("bscdilinkjdf");
      }
    return ProduceAndHandleJDF(ticket);
    }

  /**
   * nothing to handle for a processed JDF here
   * @param  fJDF JDF returned
   * @param relaJDF related JDF, if available
   * @throws Exception
   * @return rc, always 0
   */
  public int HandleProcessedJDF(File fJDF, JDFPProcess relaJDF)
    throws Exception
    {
    int rc = 0;
    return rc;
    }

  protected int HandleProducedJDF(JDFDoc jdf, AT_TTicket ticket, String controller) throws Exception
    {
    return PackIntoMjm(jdf, ticket);
    }

  /**
   * pack submit jdf into mjm
   * @param jdf doc
   * @param ticket ticket
   * @throws Exception on I/O problem
   * @return 0 ok
   */
  private int PackIntoMjm(JDFDoc jdf, AT_TTicket ticket) throws Exception
    {
    int rc = 0;
    String sTrgName = OutputName();
    BG_TURL urlOutPut = PrepareOutputDirectory();
    if (sTrgName.indexOf(".") < 0)
      sTrgName += ".mjm";
    BG_TURL urlOutput = new BG_TURL(urlOutPut, sTrgName);
    File fOutput = new File(urlOutput.LocalName());
    String sJDFName = urlOutput.FilePart() + "_imgset_" + Frip2JDFTask.DateStr() + ".jdf";
    JDF_TMimePacker mpack = new JDF_TMimePacker();
    mpack.AddJDF(jdf, true, false, sJDFName);
    AddMessage("INFO","Writing "+urlOutput.toString2());
    mpack.Write2File(fOutput);
    TW_TTask.TW_TTaskOutput to = new TW_TTask.TW_TTaskOutput();
    to.AddOutputFile(urlOutput);
    AddTaskOutputContext(to);
    AddOutputFileTypePattern(urlOutput.FileNameAsPattern(),"MJM");
    return rc;
    }
  }
