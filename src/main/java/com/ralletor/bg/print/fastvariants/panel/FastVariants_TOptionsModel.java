/*
 * Options model for the variants task, limited to an output directory and allowing public
 * parameters. Every setOption call fires a property change with the old and new value. update()
 * puts the first input file into _inputfile and turns a keeppart option into the ExtractMaster and
 * ExtractVariant flags before clearing it. OKToLaunch requires an ink variant and the master and
 * variant names that the chosen flags call for.
 */
package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

public class FastVariants_TOptionsModel
   extends TGF_TDefaultOptionsModel
{
   public boolean IsOutputDirOnly()
   {
      return true;
   }

   public boolean getAllowPublicParameters()
   {
      return true;
   }

   BG_TFileInfo[] getFileInfos()
   {
      BG_TFileInfo[] inputs =  getInputs();
      if ( inputs== null || inputs.length == 0 )
         inputs = getChainInputs();
      return inputs;
   }

   public void update()
   {
      final BG_TFileInfo[] infos = getFileInfos(); // Get the list of input files

      if (infos.length > 0)
      {
         // Only the first input goes into _inputfile; any further inputs are left untouched.
         setOption("_inputfile", infos[0].GetURL()); // Put the first file from the input list into the main input file field
      }
      final Integer keepPart = (Integer)getOption("keeppart");
      if (keepPart != null) // Conversion is needed
      {
         // keeppart 0 gives master only (true, false), 1 gives variant only (false, true), and 2
         // gives both (true, true).
         setOption("ExtractMaster", keepPart.intValue() == 0 || keepPart.intValue() == 2);
         setOption("ExtractVariant", keepPart.intValue() > 0);
         // Clearing keeppart makes the conversion run once, so later update calls keep the flags
         // as they are.
         setOption("keeppart", null);
      }
   }

   public Object setOption(String optionName, Object value)
   {
      Object previous = super.setOption(optionName, value);
      // Because this override fires the event, the option changes made in update() also reach
      // listeners.
      firePropertyChange(optionName, previous, value);
      return previous;
   }

   public boolean OKToLaunch() throws Exception
   {
      final String varLib = (String)getOption("inkvariant");
      if (varLib.length() == 0)
      {
         throw new Exception(Loc.translate("fastvariants.launch.error.NoInkVariant"));
      }

      final String masterName = (String)getOption("mastername");
      final String variantName = (String)getOption("variantname");
      final Boolean extrM = (Boolean)getOption("ExtractMaster");
      final Boolean extrV = (Boolean)getOption("ExtractVariant");
      // A master name is required only when extracting the master, and a variant name only when
      // extracting the variant. When both are extracted the names must differ.
      if (extrM && masterName.length() <= 0)
         throw new Exception(Loc.translate("fastvariants.launch.error.NoMasterName"));
      if (extrV && variantName.length() <= 0)
         throw new Exception(Loc.translate("fastvariants.launch.error.NoVariantName"));
      if (extrM && extrV && masterName.equals(variantName))
         throw new Exception(Loc.translate("fastvariants.launch.error.SameNames"));

      return super.OKToLaunch();
   }
}
