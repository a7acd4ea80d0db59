/*
 * Specializes the imposition-to-file task for PDF(X) output. Media width and height come from the
 * PaperWidth and PaperHeight parameters of the imposition ticket, and the scale comes from the
 * PDFOptions table of the output ticket.
 */
package com.ralletor.bg.core.pdfout.task.imp;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.print.impose.task.IMP2FileTask;

import java.util.Hashtable;

public class PDFOut_TIMPTask extends IMP2FileTask
{
  /**
   * Passes this class's name and the command-line arguments to the inherited Initialize.
   */
  public static void main(String[] parameters)
  {
    Initialize(PDFOut_TIMPTask.class.getName(), parameters);
  }
  
  protected String outputType()
  {
    return "PDF(X)";
  }
  
  public BG_TUInt32 getMediaWidth()
      throws Exception
  {
    return (BG_TUInt32)getIMP2GRSTicket().Parameters().get("PaperWidth");
  }
  
  public BG_TUInt32 getMediaHeight()
      throws Exception
  {
    return (BG_TUInt32)getIMP2GRSTicket().Parameters().get("PaperHeight");
  }
  
  /**
   * Both scale getters read the same single "scale" entry, so they always return equal values. A
   * missing PDFOptions table or scale entry throws at run time.
   */
  public double getVScale()
      throws Exception
  {
    Hashtable htbl = (Hashtable)getGRS2OutputTicket().Parameters().get("PDFOptions");
    return ((Double)htbl.get("scale")).doubleValue();
  }
  
  public double getHScale()
      throws Exception
  {
    Hashtable htbl = (Hashtable)getGRS2OutputTicket().Parameters().get("PDFOptions");
    return ((Double)htbl.get("scale")).doubleValue();
  }
}
