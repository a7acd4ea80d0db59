package com.ralletor.bg.core.io.jobsheet.js2grs.panel;

import com.ralletor.bg.core.io.grswrap.basepanel.Any2GRS_TOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Hashtable;
import java.util.Vector;

class JS2GRS_TOptionsModel extends Any2GRS_TOptionsModel
{
  static
  {
    // This runs once per class load, so "js2grs" translations are available before OKToLaunch
    // calls Loc.translate.
    Loc.addDatabase("js2grs");
  }

  T_TName iTName = new T_TName();
  String iMessage = null;

  public JS2GRS_TOptionsModel()
  {
    try
    {
      CFS_TProxy lRootServer = Finder.getConfigServer();
      String tTreename = lRootServer.GetServerTreeName();
      int lCount = 0;
      // lCount sums the FillTempl results for the four template names. Any exception is printed,
      // and construction continues with iTName as filled so far.
      lCount += T_TCFS.FillTempl(iTName, lRootServer, tTreename, "TemplateNames", "global",
          "fileurl");
      lCount += T_TCFS.FillTempl(iTName, lRootServer, tTreename, "TemplateNames", "global",
          "jobcturl");
      lCount += T_TCFS.FillTempl(iTName, lRootServer, tTreename, "TemplateNames", "global",
          "jobtempurl");
      lCount += T_TCFS.FillTempl(iTName, lRootServer, tTreename, "TemplateNames", "global",
          "joburl");
      System.out.println("JS2GRS_TOptionsModel - nr of added templates=" + lCount);

    } catch (Exception ex)
    {
      ex.printStackTrace();
    }

  }

  public T_TName getTName()
  {
    return iTName;
  }

  /**
   * Message used to show the error the job is not OK.
   * If not set a default message using the Loc class is used
   * 
   * @param aMessage the error message
   */
  public void setMessage(String aMessage)
  {
    iMessage = aMessage;
  }

  @Override
  public boolean OKToLaunch() throws Exception
  {
    BG_TUInt32 lbBindmap = (BG_TUInt32)getOption("JSI.BindMap");
    // A missing option becomes -1, so only an explicit 0 blocks the launch.
    int lBindmap = (lbBindmap == null) ? -1 : lbBindmap.intValue();

    if (lBindmap == 0)
    {
      // The first translated message is stored and reused. A message given through setMessage
      // takes precedence.
      if (iMessage == null)
        iMessage = Loc.translate("JS2GRS.Error.JobNotOK");
      throw new Exception(iMessage);
    } else
    {
      return super.OKToLaunch();
    }
  }

  @Override
  /**
   * Hook function where multiple AT_TTicket objects can be generated from 1 AT_TTicket object.
   * Normally only 1 AT_TTicket object is returned containing a list of input files.
   */
  public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aFileInfo, AT_TTicket aTemplateTicket,
      TGFS_ITaskLaunchOptionsModel aMainOptionsModel)
  {
    // If selected files are more than 1 and bindmap != 0 (ie job sheet images) then a single
    // ticket is to be returned.
    if (aFileInfo != null && aFileInfo.length > 1)
    {
      // classify each input by its type and image subtype

      BG_TURL urlCT = null;
      BG_TURL urlLP = null;
      BG_TURL urlHC = null;
      BG_TURL urlTIFF = null;
      // bindmap can be:
      // - 0 : failed
      // - 2 : fp input
      // - 3 : lp & hc inputs
      int bindmap = 0;
      try
      {
        for (int i = 0; i < aFileInfo.length; i++)
        {
          BG_TURL url = aFileInfo[i].GetURL();

          // connect to fileserver & get info
          FS_TProxy lProxy = Finder.getFileServer();
          // Each key is requested with a null placeholder. Type and IOB.$ImageSubtype are read
          // back from the reply.
          Hashtable lQVars = new Hashtable();
          lQVars.put("Type", BG_TAnyNull.sInstance);
          lQVars.put("TypeVariant", BG_TAnyNull.sInstance);
          lQVars.put("Info", BG_TAnyNull.sInstance);
          lQVars.put("IOB.$ImageSubtype", BG_TAnyNull.sInstance);

          Hashtable lVars = lProxy.Query(url, lQVars);
          String imageType = (String)lVars.get("Type");
          String imagesubtype = (String)lVars.get("IOB.$ImageSubtype");

          // TIFF is tested on Type before any subtype check, so a TIFF file is never classified as
          // FP, LP or HC.
          if (imageType.equalsIgnoreCase("TIFF"))
          {
            if (urlTIFF == null)
            {
              urlTIFF = url;
              // a single TIFF is allowed
            } else
            {
              // A second file of the same kind stops the scan with 0, which falls back to one
              // ticket per file.
              bindmap = 0; // failed
              break;
            }
          } else if (imagesubtype.equalsIgnoreCase("FP"))
          {
            if (urlCT == null)
            {
              urlCT = url;
              bindmap = 2;
            } else
            {
              bindmap = 0; // failed
              break;
            }
          } else if (imagesubtype.equalsIgnoreCase("LP"))
          {
            if (urlLP == null)
            {
              urlLP = url;
              // A value of 2 set by an earlier FP file is kept. LP and HC only raise 0 to 3.
              if (bindmap != 2)
                bindmap = 3;
            } else
            {
              bindmap = 0; // failed
              break;
            }
          } else if (imagesubtype.equalsIgnoreCase("HC"))
          {
            if (urlHC == null)
            {
              urlHC = url;
              if (bindmap != 2)
                bindmap = 3;
            } else
            {
              bindmap = 0; // failed
              break;
            }
          } else
          {
            // not supported
            bindmap = 0; // failed
            break;
          }
        }

      } catch (Exception ex)
      {
        bindmap = 0; // failed
        System.out.println("JS2GRS_TOptionsPanel .. error while getting info about the input file");
      }

      // if bindmap <> 0 then a single ticket can be build .. else one ticket per selected file
      // is returned
      AT_TTicket[] lTickets;
      if (bindmap != 0)
      {
        lTickets = new AT_TTicket[1];
        lTickets[0] = (AT_TTicket)UTL_TObjectCopier.Copy(aTemplateTicket);
        // and set the inputs
        Vector vInputs = new Vector();

        // Output bindmap bits: LP sets 4, HC sets 2, TIFF sets 1. For example, LP plus HC plus
        // TIFF gives 7, and HC plus TIFF gives 3.
        int lBindmap = 0;
        if (urlLP != null)
        {
          lBindmap |= 4;
          vInputs.addElement(urlLP);
        }
        if (urlHC != null)
        {
          lBindmap |= 2;
          // HC becomes the main input only when there is no LP. Otherwise it is passed by name in
          // JSI.HC_name.
          if (vInputs.size() == 0)
            vInputs.addElement(urlHC);
          else
            lTickets[0].Parameters().put("JSI.HC_name", urlHC.toString());
        }
        if (urlTIFF != null)
        {
          lBindmap |= 1;
          lTickets[0].Parameters().put("JSI.CT_name", urlTIFF.toString());
        }
        lTickets[0].Parameters().put("JSI.BindMap", new BG_TUInt32(lBindmap));
        
        if (urlCT != null)
          vInputs.addElement(urlCT);

        // no LP, HC or FP input: use the first selected file as input
        if (vInputs.size() == 0)
          vInputs.addElement(aFileInfo[0].GetURL());
        
        lTickets[0].SetInputs(vInputs);
      } else
      {
        System.out.println("JS2GRS_TOptionsPanel .. input list contains multiselection");
        
        // one ticket per selected file
        lTickets = new AT_TTicket[aFileInfo.length];
        for (int i = 0; i < aFileInfo.length; i++)
        {
          lTickets[i] = (AT_TTicket)UTL_TObjectCopier.Copy(aTemplateTicket);
          Vector vInputs = new Vector();
          vInputs.add(aFileInfo[i].GetURL());
          lTickets[i].SetInputs(vInputs);
        }
      }
      return lTickets;
    } else
    {
      // With zero or one file, the base class builds the tickets.
      return super.TicketsToLaunch(aFileInfo, aTemplateTicket, aMainOptionsModel);
    }
  }

}
