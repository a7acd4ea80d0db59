/*
 * Wraps another file-data provider and forwards every call to it unchanged, except queryFile,
 * which rewrites the returned table in place so URL values become BG_TURL objects. A Vector under
 * DependenciesEx is replaced by a BG_TList, then each dependency table's URL and the Job table's
 * URL are converted. Conversion failures surface as FI_EDataException.
 */
package com.ralletor.bg.core.server.ui.fileinfo;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;

public class FI_TDataProviderAdapter implements FI_IDataProvider {
  
  public FI_TDataProviderAdapter (FI_IDataProvider inDelegate) {
    mDelegate = inDelegate;
  }


  @Override
  public String fileType (URI inFileUri) throws FI_EDataException {
    return mDelegate.fileType (inFileUri);
  }


  @Override
  public boolean fileExists (URI inFileUri) throws FI_EDataException {
    return mDelegate.fileExists (inFileUri);
  }


  @Override
  public String [] getXMPBlocks (URI inFileUri) throws FI_EDataException {
    return mDelegate.getXMPBlocks (inFileUri);
  }


  @Override
  public Hashtable queryFile (URI inFileUri, Hashtable inQueryStringHashtable) throws FI_EDataException {
    // The delegate's table is modified and returned as is, so callers get the same object the
    // delegate built.
    Hashtable theResult = mDelegate.queryFile (inFileUri, inQueryStringHashtable);
      
    BG_TList theDependenciesListObject = null;
    Object theDependenciesObject = theResult.get ("DependenciesEx");

    // A plain Vector is wrapped in a BG_TList and stored back, so later readers of DependenciesEx
    // find a BG_TList in either case; any other type leaves the list null and skips the URL pass.
    if (theDependenciesObject instanceof Vector) {
      theDependenciesListObject = new BG_TList ((Vector) theDependenciesObject);
      theResult.put ("DependenciesEx", theDependenciesListObject);
    } else if (theDependenciesObject instanceof BG_TList) {
      theDependenciesListObject = (BG_TList) theDependenciesObject;
    }

    if ((theDependenciesListObject != null) && !theDependenciesListObject.isEmpty ()) {
      Enumeration theCIs_Enum = null;

      theCIs_Enum = theDependenciesListObject.elements ();

      while (theCIs_Enum.hasMoreElements ()) {
        // Every element is cast to Hashtable, so a list holding anything else fails with a
        // ClassCastException here.
        Hashtable theHashtable2 = (Hashtable) theCIs_Enum.nextElement ();

        Object o = theHashtable2.get ("URL"); 
        if (o != null) {
          try {
            if (o instanceof BG_TURL) {

              // Do nothing

            } else {

              // For example, a String URL is replaced by the result of BG_TURL.FromString2 and a
              // URI by BG_TURL.FromURI; an Integer makes parseBG_TURL throw
              // IllegalArgumentException, reported by the catch below.
              o = parseBG_TURL (o);

              theHashtable2.put ("URL", o); // Overrides the value

            }

          } catch (Exception ex) {
            // The property path in the message tells which table held the bad URL, with the
            // original exception kept as cause.
            throw new FI_EDataException ("Exception while transforming property 'DependenciesEx/URL' to a BG_TURL", ex);
          }
        }

      }

    }

    // The Job table gets the same conversion as the dependencies; a missing or non-Hashtable Job
    // is left alone.
    if (theResult.get ("Job") instanceof Hashtable) {
      Hashtable inJobInfo = (Hashtable) theResult.get ("Job");

      Object o = inJobInfo.get ("URL");
      if (o != null) {
        try {
          if (o instanceof BG_TURL) {

            // Do nothing

          } else {

            o = parseBG_TURL (o);

            inJobInfo.put ("URL", o); // Overrides the value

          }

        } catch (Exception ex) {
          throw new FI_EDataException ("Exception while transforming property 'Job/URL' to a BG_TURL", ex);
        }        
      }
    }

    return theResult;
  }


  @Override
  public String translateInkBookName (String inBookName) throws FI_EDataException {
    return mDelegate.translateInkBookName (inBookName);
  }


  @Override
  public String translateInkName (String inColorModel, String inInkName) throws FI_EDataException {
    return mDelegate.translateInkName (inColorModel, inInkName);
  }


  @Override
  public Integer getIconSize () {
    return mDelegate.getIconSize ();
  }


  @Override
  public boolean checkStamp (URI inFile, String inFileSize, String inTimeStamp, String inMD5) throws FI_EDataException {
    return mDelegate.checkStamp (inFile, inFileSize, inTimeStamp, inMD5);
  }


  @Override
  public Icon createIcon (URI inFileUri, int inNumber, int inSheet) throws FI_EDataException {
    return mDelegate.createIcon (inFileUri, inNumber, inSheet);
  }


  // ------------------------------------------------------------------------------
  // -- Attributes: 


  private FI_IDataProvider mDelegate;

  // ------------------------------------------------------------------------------
  // -- Utility:


  private static BG_TURL parseBG_TURL (Object theObj) throws Exception {

    if (theObj instanceof BG_TURL) {
      return (BG_TURL) theObj;
    }
      
    if (theObj instanceof URI) {
      return BG_TURL.FromURI ((URI) theObj);
    }

    if (theObj instanceof String) {
      return BG_TURL.FromString2 ((String) theObj);
    }

    // Any type other than BG_TURL, URI or String is rejected; the callers wrap this into
    // FI_EDataException.
    throw new IllegalArgumentException ();
  }
  
  
  // ------------------------------------------------------------------------------
}
