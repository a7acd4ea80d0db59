/*
 * Fills a combo box with the resolutions a device supports and keeps its selection in step with
 * one option of a TGF_IOptions model. update() gets the device's data from TGFS_TFripInfo, turns
 * the resolution keys into Doubles, sorts them ascending and loads them into a
 * TGC_TResolutionsComboBoxModel. It then selects the option's value or, when that value is
 * missing, writes the model's selected item back through SetValue. The list is rebuilt only when
 * the device changes or forceUpdate is set. A verbose flag governs the invalid-resolution warning.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.SortArray;

import java.util.Enumeration;
import java.util.Hashtable;

public class TGC_TResolutionsComboBox extends TGC_TAbstractFripInfoComboBox
{
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    public TGC_TResolutionsComboBox(String optionName, TGF_IOptions model)
    {
        super(optionName, model);
        // Installs the resolutions model; iResModel keeps the typed reference that update() uses.
        setModel( createFripInfoComboBoxModel() );
        iResModel = (TGC_TResolutionsComboBoxModel)getModel();
        iModel = iResModel; // Must immediately be set because super cannot call createFripInfoComboBoxModel()
        // Gives the model a back-reference to this combo.
        iResModel.setResComboBox( this );
        iPublishable = new Publishable(this);
    }


    public TGC_TResolutionsComboBox(TGF_IOptions model)
    {
        this("Resolution", model);
    }


    public boolean getAllowPublicParameterSupport()
    {
        return iPublishable.getAllowPublicParameterSupport();
    }


    public String getDisplayName()
    {
        return iPublishable.getDisplayName();
    }


    public void setAllowPublicParameterSupport(boolean allow)
    {
        iPublishable.setAllowPublicParameterSupport(allow);
    }


    public void setDisplayName(String displayName)
    {
        iPublishable.setDisplayName(displayName);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    boolean isVerbose()
    {
        return iVerbose;
    }

    void setVerbose(boolean verbose)
    {
        iVerbose = verbose;
    }

    public void update(String deviceName) throws TGC_EFripInfoException
    {

        // Reloads when no device is loaded yet, the device name differs, or forceUpdate is set;
        // repeat calls with the same device only re-sync the selection below.
        if(iDevice == null || !iDevice.equals(deviceName) || forceUpdate)
        {
            /// we need to update the resolution ComboBox every time the device is changed
            TGC_IFripInfo ripInspector = TGFS_TFripInfo.getInstance(deviceName);
            iDevice = deviceName;
            Object[] resolutions = getFripInfoObjects(ripInspector);
            // Hashtable order is unspecified, so the values are sorted. For example, keys 600, 300
            // and 1200 become the items 300.0, 600.0 and 1200.0.
            SortArray.SortArrayAscending(resolutions);
            iResModel.update(resolutions, GetValue());
        }

        // Read after any reload so that the option value is checked against the current list.
        Object res = GetValue();

        if(iResModel.getIndexOf(res) >= 0)
        {
            /// avoid reselecting the item that is already selected
            if(!res.equals(iResModel.getSelectedItem()))
                iResModel.setSelectedItem(res);
        }
        else
        {
            /// msg [does_not_contain_the_specified_resolution]
            if(isVerbose()) Msg.warning(this, "tgc.msg.RESOLUTIONNOTVALID", new Object[0]);

            /// fall back to the model's currently selected item, unless the combobox is empty
            if(getItemCount() > 0)
                SetValue(iResModel.getSelectedItem());
        }

        // Fires an action event on every call, whether or not the selection changed.
        fireActionEvent();
    }

  /**
   * Only the keys of getResolutions() are used, and each must be a Double or an Integer; Integer
   * 600 becomes 600.0, while any other key type fails the Integer cast in the catch with
   * ClassCastException.
   */
  public Object[] getFripInfoObjects(TGC_IFripInfo ripInspector) throws TGC_EFripInfoException
  {
    Hashtable resolutions = ripInspector.getResolutions();
    int cntr = 0;
    Object[] allElements = new Object[ resolutions.size() ];

    for(Enumeration enum2 = resolutions.keys(); enum2.hasMoreElements(); cntr++) {

      Object res= enum2.nextElement();
      // check whether the object is a double or not, because sometimes it is passed as an integer from the rip
      // inspector.
      try{
        Double dd = (Double)res;
        // Stored as a boxed Double so items compare equal to Double option values.
        allElements[cntr] = dd.doubleValue();
      }catch(Exception e){
        allElements[cntr] = ((Integer)res).doubleValue();
      }
    }
    return allElements;
  }

    /**
     * Static, so the constructor can call it right after super() without relying on instance
     * state.
     */
    private static TGC_TFripInfoComboBoxModel createFripInfoComboBoxModel()
    {
        return new TGC_TResolutionsComboBoxModel();
    }

    /// This method is used by the Publishable class to clone this combobox for use inside an editor
    /// dialog
    protected TGC_TAbstractFripInfoComboBox createEditorComponent(String optionName,TGF_IOptions model)
    {
        if (!getClass().equals(TGC_TResolutionsComboBox.class))
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());

        TGC_TResolutionsComboBox res = new TGC_TResolutionsComboBox(optionName, model);
        // The editor copy always runs non-verbose, so it never raises the invalid-resolution
        // warning.
        res.setVerbose(false);
        return res;
    }

    protected Publishable createPublishable( TGC_TAbstractFripInfoComboBox comps )
    {
        // Supplies the PPI-typed ResolutionPublishable in place of the generic Publishable.
        return new ResolutionPublishable( (TGC_TResolutionsComboBox)comps);
    }

    private class ResolutionPublishable extends Publishable
    {
        protected ResolutionPublishable(TGC_TResolutionsComboBox resCombo)
        {
            super(resCombo);
        }

        protected AT_ITypeInfo createTypeInfo()
        {
            return new AT_TUnitType(AT_TUnitType.Unit.PPI);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    TGC_TResolutionsComboBoxModel iResModel;
    private Publishable iPublishable;
    private boolean iVerbose = true;
}
