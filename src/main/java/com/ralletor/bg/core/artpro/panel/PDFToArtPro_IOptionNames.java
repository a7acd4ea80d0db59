/*
 * String keys naming the options of a PDF-to-ArtPro conversion.
 */
package com.ralletor.bg.core.artpro.panel;

public interface PDFToArtPro_IOptionNames
{
  String sKeepTempPDF = "KeepTempPDF";

  String sVersion     = "Version";

  String sPages       = "Pages";

  String sArchive     = "Archive";
}
