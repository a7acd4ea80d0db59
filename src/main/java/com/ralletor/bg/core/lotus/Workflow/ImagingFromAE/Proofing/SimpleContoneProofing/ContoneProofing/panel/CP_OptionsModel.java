/*
 * Narrows the inherited contone proofing options to TIFF, PDF and JPEG output, with per-type file
 * assembly lists and a JPEG compression list added to the inherited compressions. Both tables are
 * keyed by the upper-cased file type name, so lookups must upper-case the type too.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.ContoneProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel.SCP_OptionsModel;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class CP_OptionsModel extends SCP_OptionsModel
{
   private static String[] sCpTiffFileAssembly =
   {
         "FilePerSeparation", "FilePerPage"
   };

   private static String[] sCpPdfFileAssembly =
   {
      "FilePerPage"
   };

   private static String[] sCpFileTypeOptions =
   {
         "Tiff", "PDF", "Jpeg"
   };

   private static String[] sIEJpegCompressions =
   {
         "JPEGLimited", "JPEGLow", "JPEGStandardLow", "JPEGStandard", "JPEGStandardHigh", "JPEGHigh", "JPEGExtreme"
   };

   public CP_OptionsModel()
   {
      super();
   }

   @Override
   public String[] getPossibleFileTypes()
   {
      return sCpFileTypeOptions;
   }

   @Override
   public Hashtable<String, Vector<String>> getFileAssemblies()
   {
      Hashtable<String, Vector<String>> hs = new Hashtable<String, Vector<String>>();
      // Each call builds a new table and new vectors copied from the static arrays. TIFF allows
      // per-separation or per-page files; PDF and JPEG both get the single per-page list.
      hs.put("Tiff".toUpperCase(), new Vector<String>(Arrays.asList(sCpTiffFileAssembly)));
      hs.put("PDF".toUpperCase(), new Vector<String>(Arrays.asList(sCpPdfFileAssembly)));
      hs.put("Jpeg".toUpperCase(), new Vector<String>(Arrays.asList(sCpPdfFileAssembly)));

      return hs;
   }

   @Override
   public Hashtable<String, Vector<String>> getCompressions()
   {
      // The JPEG entry is added to the table returned by the parent, replacing any JPEG entry it
      // already had.
      Hashtable<String, Vector<String>> compressions = super.getCompressions();
      compressions.put("Jpeg".toUpperCase(), new Vector<String>(Arrays.asList(sIEJpegCompressions)));
      return compressions;
   }
}
