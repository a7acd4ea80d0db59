package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.CS_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingAccessLogonServer;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Options model for CIP3 output. It adds a license check and a cached surface list to the contone
 * separation model.
 */
public class CIP3_OptionsModel extends CS_OptionsModel
// ************************************************************************************************
{
  private Vector<Hashtable> iSurfacesInfo = null;

  /**
   * The combo value tables are shared static arrays. The getters below return them as they are, so
   * a caller changing an element changes it for every panel.
   */
  private static String[] sGuidingSheetEdgeComboValues = {"Undefined", "Left", "Right"};
  private static String[] sWorkSylesComboValues = {"Undefined", "Simplex", "WorkAndBack", "Perfecting", "WorkAndTurn", "WorkAndTumble", "WorkAndTwist"};
  private static String[] sHDMPaperTypeFrontComboValues = {"uncoated", "glosscoated", "mattcoated", "web", "uncoatedyellowish"};
  /**
   * Unlike the front list, the back paper type list starts with "Undefined".
   */
  private static String[] sHDMPaperTypeBackComboValues = {"Undefined", "uncoated", "glosscoated", "mattcoated", "web", "uncoatedyellowish"};
  private static String[] sHDMGrainDirectionComboValues = {"Undefined", "LongEdge", "ShortEdge", "XDirection", "YDirection"};


/**
 * This method checks if the user has a license for CIP3 output.
 * @return true if the license is available, false if not.
 */
@Override
protected boolean checkOutputLicense()
// --------------------------------------------------------------------------------------------
{
    boolean bAllHaveAccess = false;

    // Builds the name "iepmcip3output".
    String licenseName = getCIP3LicenseString("cip3");

    // Any exception from the logon server lookup or the check is swallowed and treated as no
    // license.
    try
    {
        ImagingAccessLogonServer lServer = new ImagingAccessLogonServer(Finder.getLogonServer());
        bAllHaveAccess = lServer.checkLicense(licenseName);
    }
    catch (Exception e) {}

    // The error dialog is shown on every failed check, including when an exception was swallowed.
    if (!bAllHaveAccess)
        Msg.error((Component)null, Loc.translate("ie.model.error.LicOutputFormat")); 

    return (bAllHaveAccess);
}


/**
 * Private convenience method.
 * See checkOutputLicense()
 *
 * @param fileType (String)
 * @return String
 */
private String getCIP3LicenseString(String fileType)
// --------------------------------------------------------------------------------------------
{
    return ("iepm"+fileType+"output");
}


//*****************************************************************************************************
// CIP3 specifics
//*****************************************************************************************************

/**
 * Get the surface information of the specified job.
 *
 */

public Vector<Hashtable> getSurfaceInfo(int aJobNr)
// --------------------------------------------------------------------------------------------
{
  // Once loaded, the list is returned for any aJobNr without a new query. A null result is not
  // cached, so the query runs again on the next call.
  if (iSurfacesInfo == null)
  {
    // Query the document
    // ------------------

    BG_TFileInfo chainInputs[] = getChainInputs();

    // With no chain inputs there is nothing to query, so null is returned.
    if(chainInputs.length == 0)
      return null;

    BG_TURL url = (chainInputs[aJobNr]).GetURL();

    Hashtable surfaces = new Hashtable();

    try
    {
      String[] myQuery = new String[1];
      myQuery[0] = "Imp.Surfaces";

      surfaces = iPmProxy.Query(url, myQuery);
      // The cast is unchecked; the value stored under "Imp.Surfaces" is expected to be a Vector of
      // Hashtables.
      iSurfacesInfo = (Vector<Hashtable>)surfaces.get("Imp.Surfaces");

      return (iSurfacesInfo);
    }
    catch (Exception e)
    {
      // Any failure in the query or the cast makes the method return null and leaves the cache
      // empty.
      surfaces.put("Imp.Surfaces", "ILLEGAL");
      return null;
    }
  }
  else
  {
    return (iSurfacesInfo);
  }
}

/**
 * Returns the guiding sheet edge values used as combobox. <br>
 * This is a constant, so no need to update this every time.
 */
public static String[] getGuidingSheetEdgeComboValues()
// --------------------------------------------------------------------------------------------
{
  return (sGuidingSheetEdgeComboValues);
}

/**
 * Returns the worksyles values used as combobox. <br>
 * This is a constant, so no need to update this every time.
 */
public static String[] getWorkSylesComboValues()
// --------------------------------------------------------------------------------------------
{
  return (sWorkSylesComboValues);
}
/**
 * Returns the grain direction values used as combobox. <br>
 * This is a constant, so no need to update this every time.
 */
public static String[] getHDMGrainDirectionComboValues()
// --------------------------------------------------------------------------------------------
{
  return (sHDMGrainDirectionComboValues);
}
/**
 * Returns the paper type values for the front side used as combobox.<br>
 * This is a constant, so no need to update this every time.
 */
public static String[] getHDMPaperTypeFrontComboValues()
// --------------------------------------------------------------------------------------------
{
  return (sHDMPaperTypeFrontComboValues);
}
/**
 * Returns the paper type values for the back side used as combobox.<br>
 * This is a constant, so no need to update this every time.
 */
public static String[] getHDMPaperTypeBackComboValues()
// --------------------------------------------------------------------------------------------
{
  return (sHDMPaperTypeBackComboValues);
}
}
