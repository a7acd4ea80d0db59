/*
 * Keeps the AutoImpose option values and turns a set of chosen files into a launch ticket. update
 * fills in every option the panel reads that is still unset, so after it runs the paper and trim
 * sizes each carry a value and a matching "use template" setting. setOption lets a null value for
 * one of the four size options delete the stored entry. TicketsToLaunch reuses the template ticket
 * as the single ticket and replaces its inputs with the files' URLs.
 */
package com.ralletor.bg.print.impose.autoimp.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Options model for the AutoImpose toolbox.
 */
class AUTOIMP_TOptionsModel extends TGF_TDefaultOptionsModel {

  public AUTOIMP_TOptionsModel() {
  }

  public boolean getAllowPublicParameters() {
    return true;
  }

    /**
     * Returns null when the array is null or empty. Otherwise it returns a one-element array
     * holding aTemplate itself, so the caller's template is modified: its inputs vector is emptied
     * and then holds one URL per file, in array order. For example, three files give one ticket
     * with three input URLs, not three tickets. aLaunchModel is not read.
     */
    public AT_TTicket[] TicketsToLaunch (BG_TFileInfo[] aFileInfoArray, AT_TTicket aTemplate, TGFS_ITaskLaunchOptionsModel aLaunchModel) {
        AT_TTicket lTickets[] = null;

        if (null != aFileInfoArray && aFileInfoArray.length >= 1) {
            lTickets = new AT_TTicket[1];
            lTickets[0] = aTemplate;

      Vector lInputs = aTemplate.Inputs();
      // Clearing first drops any inputs the template already held, so only the files passed in
      // this call remain.
      lInputs.removeAllElements();
      int lLength = aFileInfoArray.length;
      lInputs.ensureCapacity(lLength);

            for (int i = 0; i < lLength; i++) {
        lInputs.addElement(aFileInfoArray[i].GetURL());
            }
        }

        return lTickets;
    }

    public void update() {
    makeValidTicket();
  }

    /**
     * Only options that are null get a value and stored values are never overwritten, so calling
     * update repeatedly changes nothing after the first call.
     */
    private void makeValidTicket() {
        if ((Boolean) getOption("AddBlanks") == null) {
            this.setOption("AddBlanks", Boolean.FALSE);
        }

        if ((Boolean) getOption("Incremental") == null) {
            this.setOption("Incremental", Boolean.FALSE);
        }

        if (getOption("Template") == null) {
            // If the URL cannot be built, the error is printed and Template stays unset.
            try {
                this.setOption("Template", new BG_TURL("file:///"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // One zero instance is shared as the default for all four sizes.
        BG_TUInt32 lZero = new BG_TUInt32(0L);
        Object lWidth = getOption("PaperWidth");
        Boolean lUseWidth = (Boolean)getOption("UseTemplatePaperWidth");
        // The flag is derived from the width before the width is defaulted. A stored width gives
        // FALSE, and a missing width gives TRUE and then a zero width. For example, with both
        // width and flag unset, the result is flag TRUE and width 0.
        if(lUseWidth == null) {
            lUseWidth = (lWidth != null) ? Boolean.FALSE : Boolean.TRUE;
            setOption("UseTemplatePaperWidth", lUseWidth);
        }
        if(lWidth == null) {
            setOption("PaperWidth", lZero);
        }
        Object lHeight = getOption("PaperHeight");
        Boolean lUseHeight = (Boolean)getOption("UseTemplatePaperHeight");
        if(lUseHeight == null) {
            lUseHeight =  (lHeight != null) ? Boolean.FALSE : Boolean.TRUE;
            setOption("UseTemplatePaperHeight", lUseHeight);
        }
        if(lHeight == null) {
            setOption("PaperHeight", lZero);
        }

        Object lTrimWidth = getOption("FinishedPageWidth");
        Object lUseUseTrimWidth = getOption("UseTemplateTrimWidth");
        // The trim choice is an Integer, not a Boolean. It is 0 when a finished width is stored
        // and 1 when it is not; the panel's combo also offers 2.
        if(lUseUseTrimWidth == null) {
            lUseUseTrimWidth =  (lTrimWidth != null) ?  Integer.valueOf(0) :  Integer.valueOf(1);
            setOption("UseTemplateTrimWidth", lUseUseTrimWidth);
        }
        if(lTrimWidth == null) {
            setOption("FinishedPageWidth", lZero);
        }

        Object lTrimHeight = getOption("FinishedPageHeight");
        Object lUseUseTrimHeight = getOption("UseTemplateTrimHeight");
        if(lUseUseTrimHeight == null) {
            lUseUseTrimHeight =  (lTrimHeight != null) ?  Integer.valueOf(0) :  Integer.valueOf(1);
            setOption("UseTemplateTrimHeight", lUseUseTrimHeight);
        }
        if(lTrimHeight == null) {
            setOption("FinishedPageHeight", lZero);
        }
    }

  /**
   * A non-null value, or a null for any other option, goes to the base class. A null for one of
   * the four size options instead removes that key from the options table and returns the value
   * that was stored there, or null if there was none.
   */
  public Object setOption(String aName, Object aValue) {
    if (aValue != null) {
      return super.setOption(aName, aValue);
    }
    Hashtable lOptions = getOptions();
    if(aName.equals("FinishedPageWidth")) {
      return lOptions.remove(aName);
    }
    else if(aName.equals("FinishedPageHeight")) {
      return lOptions.remove(aName);
    }
    else if(aName.equals("PaperWidth")) {
      return lOptions.remove(aName);
    }
    else if(aName.equals("PaperHeight")) {
      return lOptions.remove(aName);
    }
    else {
      return super.setOption(aName, aValue);
    }
  }
}
