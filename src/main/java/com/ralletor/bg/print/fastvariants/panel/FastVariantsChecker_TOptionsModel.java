/*
 * Options model for a checker task that allows public parameters and keeps the output section
 * enabled. It refuses to launch when ignorevariant is 1 and no ink variant is named. At launch it
 * splits the template ticket into one ticket per input file, taking files from the model's inputs
 * or, when those are empty, from the chain inputs.
 */
package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Vector;

public class FastVariantsChecker_TOptionsModel
   extends TGF_TDefaultOptionsModel
{
   public boolean getAllowPublicParameters()
   {
      return true;
   }

   public boolean IsOutputSectionDisabled()
   {
      return false;
   }

   BG_TFileInfo[] getFileInfos()
   {
      // The chain inputs are used when the direct inputs are null or empty.
      BG_TFileInfo[] inputs = getInputs();
      if (inputs == null || inputs.length == 0)
         inputs = getChainInputs();
      return inputs;
   }

   public boolean OKToLaunch() throws Exception
   {
      // Both options are cast without a null check, so they are expected to be present.
      final Number ignVariant = (Number)getOptions().get("ignorevariant");
      final String varLib = (String)getOptions().get("inkvariant");
      if (ignVariant.intValue() == 1 && varLib.length() == 0)
      {
         System.out.println("variant ink not specified!");
         throw new Exception(Loc.translate("fastvariantschecker.launch.error.NoInkVariant"));
      }
      return super.OKToLaunch();
   }

   public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] inputFiles, AT_TTicket ticket, TGFS_ITaskLaunchOptionsModel childModel)
   {
      if (inputFiles == null)
      {
         System.out.println("FastVariantsChecker_TOptionsModel::TicketsToLaunch - Inputs = NULL");
         return null;
      }

      // OutputName_TE is put into the template's parameters before copying, so every per-file
      // ticket carries it as template_outputname.
      Object templateName = ticket.TaskInfo().get("OutputName_TE");

      ticket.Parameters().put("template_outputname", templateName);

      final AT_TTicket[] res = new AT_TTicket[inputFiles.length];

      // one ticket per input file
      for(int i=0; i<inputFiles.length; i++)
      {
         // Each ticket is a copy of the template whose inputs are replaced by a one-element vector
         // holding that file's URL. Three files give three tickets, and an empty array gives an
         // empty result.
         res[i] = (AT_TTicket)UTL_TObjectCopier.Copy(ticket);
         Vector v = new Vector(1);
         v.addElement(inputFiles[i].GetURL());

         res[i].SetInputs(v);
      }

      return res;
   }
}
