/*
 * String keys under which the ArtPro-to-PDF conversion options are stored; both the options model
 * and the options panel look options up by these names.
 */
package com.ralletor.bg.core.artpro.panel;

public interface ArtProToPDF_IOptionNames
{
  String sKeepTempPDF = "KeepTempPDF";

  String sFolderMapping = "PictureMappingFolders";

  String sEmbedImages = "EmbedImages";

  String sAddNonPrintableLayers = "AddNonPrintableLayers";

  String sOutputFullyTransparentObjects = "OutputFullyTransparentObjects";

  String sPreferredInkBook = "PreferredInkBook";

  String sUseRootFolder = "UseRootFolder";

  String sRootFolderURL = "RootFolderURL";

  String sRootFolderName = "RootFolderName";
}
