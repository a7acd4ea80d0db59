package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TConfigurationsComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.SortArray;

/**
 * A combo box that shows the available configurations for a selected device and
 * manages the selected configuration of the combo box.
 */
public class FRPGen_TConfigurationsComboBox extends TGC_TConfigurationsComboBox
{

  /************************************************************************/
  // Data
  // ----------------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  /** The i options model. */
  protected TGF_IOptions    iOptionsModel;

  /**
   * Set by SelectConfigurationWithEmptyOutputPath; FRPGen_TConfigurationGroup.update passes it to
   * the output group and then clears it.
   */
  public boolean iNextTime = false;

  /************************************************************************/
  // Construction
  // ----------------------------------------------------------------------

  /**
   * This class EXTENDS TGC_TConfigurationsComboBox.
   * 
   * @param aBoxName
   *          is the options key of this combo box.
   * @param aOptionsModel
   *          is the TGF_IOptions implementation that holds the selected
   *          configuration.
   * @param aWithEmptyRow
   *          indicates if an empty row is added to the list of configurations.
   */
  public FRPGen_TConfigurationsComboBox(String aBoxName, TGF_IOptions aOptionsModel,
      boolean aWithEmptyRow)
  {
    super(aBoxName, aOptionsModel, aWithEmptyRow);
    this.iOptionsModel = aOptionsModel;
    // Overwrites the superclass key with the box name, e.g. "Conf", which is the option this box
    // reads and writes.
    iOptionsKey = aBoxName;
    // Force this combo box to be non-opaque.
    setOpaque(false);
  }

  /************************************************************************/
  // Methods
  // ----------------------------------------------------------------------

  /**
   * Initializes the list with the available configuration names of the given
   * device.
   * 
   * @param aDeviceUUID
   *          is the UUID of the currently selected device.
   */
  public void update(String aDeviceUUID) throws TGC_EFripInfoException
  {
	TGC_IFripInfo info = TGFS_TFripInfo.getInstance(aDeviceUUID);
	
	iDevice = aDeviceUUID;
	
	Object[] aValues = getFripInfoObjects(info);

    // Sort array in alphabetical order.
    SortArray.SortArrayAscending(aValues);

    // Update displayed conf from array.
    iModel.update(aValues, GetValue());

    // Warn if the previous selection is no longer available.
    Object lCurrentSelection = GetValue();
    // An empty selection never warns; only a non-empty value missing from the refreshed list does.
    if (!lCurrentSelection.toString().equals("")
        && iModel.getIndexOf(lCurrentSelection) < 0)
    {
      String lFirstConf   = (String)iModel.getElementAt(0);
      Msg.warning(this, "tgc.msg.CONFIGURATIONNOTVALID",new Object[] {lFirstConf});
    }
  }

  
  
  /**
	 * Specialupdate.
	 * 
	 * @param aDeviceUUID
	 *            the device uuid
	 * 
	 * @return the first configuration if the previous selection is no longer
	 *         available, otherwise an empty string
	 * 
	 * @throws TGC_EFripInfoException
	 *             the TGC_ E frip info exception
	 */
  public String specialupdate(String aDeviceUUID) throws TGC_EFripInfoException
  {
	// Same refresh as update, but also returns the first configuration's name when the previous
	// selection vanished. Returns "" otherwise, including when nothing was selected.
	String aValue=""; 
	TGC_IFripInfo info = TGFS_TFripInfo.getInstance(aDeviceUUID);
	
	iDevice = aDeviceUUID;
	
	Object[] aValues = getFripInfoObjects(info);

    // Sort array in alphabetical order.
    SortArray.SortArrayAscending(aValues);

    // Update displayed conf from array.
    iModel.update(aValues, GetValue());

    // Warn if the previous selection is no longer available.
    Object lCurrentSelection = GetValue();
    if (!lCurrentSelection.toString().equals("")
        && iModel.getIndexOf(lCurrentSelection) < 0)
    {
      String lFirstConf   = (String)iModel.getElementAt(0);
      Msg.warning(this, "tgc.msg.CONFIGURATIONNOTVALID",new Object[] {lFirstConf});
      aValue=(String)iModel.getElementAt(0);    
        }
    return aValue;
  }

  /**
	 * Select configuration with empty output path.
	 * 
	 * @throws TGC_EFripInfoException
	 *             the TGC_ E frip info exception
	 */
  public void SelectConfigurationWithEmptyOutputPath() throws TGC_EFripInfoException
  {
    // Set before the search, so it stays true even when no configuration qualifies.
    iNextTime = true;
    for (int i = 0; i < iModel.getSize(); i++)
    {
      String lConf = (String) iModel.getElementAt(i);
      // Walks the list in its sorted order and picks the first configuration whose output
      // directory is empty.
      if (TGFS_TFripInfo.getInstance(iDevice).getOutdir(lConf).equals(""))
      {
        iModel.setSelectedItem(lConf);
        return;
      }
    }
    Msg.warning(this, Loc.translate("frpgen.warning.noconfwithemptyoutputpath"), new Object[0]);

  }

  /**
	 * Gets the first conf.
	 * 
	 * @return the first conf
	 */
  public Object GetFirstConf(){
   	// After update or specialupdate this is the alphabetically first configuration.
   	return iModel.getElementAt(0); 
   }

}
