package com.ralletor.bg.core.server.ui.fileinfo;

import java.net.URI;
import java.util.Hashtable;

import javax.swing.Icon;

/**
 * Provider of plugin-specific file data.
 */

public interface FI_IDataProvider {

  /**
   * Get the VBG type of this file.
   *
   * @param inFileUri [in] File URI
   * @return VBG type of the file
   */
  public String fileType (URI inFileUri) throws FI_EDataException;

  /**
   * Query the existence of a file.
   *
   * @param inFileUri [in] File URI
   * @return true when the file (still) exists
   */
  public boolean fileExists (URI inFileUri) throws FI_EDataException;

  /**
   * Collect all XMP packets from the file represented by <code>inFileUri</code>.
   *
   * @param inFileUri [in] File URI
   * @return List with all XMP packets from the file (empty if no XMP could be
   *         retrieved). Can be <code>null</code> in case of file not found or exception.
   */
  public String [] getXMPBlocks (URI inFileUri) throws FI_EDataException;

  /**
   * Query a PostScript or PDF file
   *
   * @param inFileUri             [in] File URI
   * @param inQueryStringHashtable  [in] A key-value pair with query parameters
   * @return A Hashtable with the file info on this PDF
   */
  public Hashtable <String, Object>  queryFile (URI inFileUri, Hashtable <String, Object> inQueryStringHashtable)
    throws FI_EDataException;


  /**
   * Translate the ink color space book name.
   *
   * @param inBookName [in] The (untranslated) name of the book to translate
   * @return The translated name
   */
  public String translateInkBookName (String inBookName) throws FI_EDataException;


  /**
   * Translate the ink color space name (e.g. a color space name, a SPOT color name, ...) for the given color model.
   *
   * @param inColorModel [in] The color model to which the <code>inInkName</code> belongs (e.g. "DeviceRGB", "Opaque varnish", ...)
   * @param inInkName The (untranslated) name of the color to translate
   * @return The translated name (<code>null</code> if <code>inInkName == null</code>)
   */
  public String translateInkName (String inColorModel, String inInkName) throws FI_EDataException;


  /**
   * Get the size of the thumbnails the client displays of the document provieded
   * by this provider.
   *
   * @return The maximum size the width or height of a client-side imlemented quick view icon.
   */
  public Integer getIconSize ();

  /**
   * Get the thumbnail as icon maybe linked to a page or to the whole file
   *
   * @return The current quick view icon of the document defined through inFileURI
   */
  public Icon createIcon (URI inFileUri, int inNumber, int inSheet) throws FI_EDataException;

  /**
   * Do the stamp-data in <code>inCheckStamp</code> represent an up-to-date
   * version of the <code>inFile</code>.
   *
   * @param inFile        [in] The file to check
   * @param inFileSize    [in] The fileSize property to use for the check
   * @param inTimeStamp   [in] The time-stamp property to use for the check
   * @param inMD5         [in] The MD5 string to use for the check
   */
  public boolean checkStamp (URI inFile, String inFileSize, String inTimeStamp, String inMD5) throws FI_EDataException;
}
