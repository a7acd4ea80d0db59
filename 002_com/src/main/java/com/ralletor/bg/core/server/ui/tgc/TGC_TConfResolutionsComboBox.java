/*
 * Supplies the resolution values of one configuration as combo box entries and publishes them as a
 * popup parameter. getFripInfoObjects reads the "Conf" option from the options model and falls
 * back to iConf when that option is unset. It then asks the info source for that configuration's
 * resolution table and turns each key into a Double. setUsedConfiguration stores a new fallback
 * configuration and, when a device is set, reruns update with forceUpdate raised. It then switches
 * public parameter support off and on so the published popup is built again.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TGC_TConfResolutionsComboBox extends TGC_TAbstractFripInfoComboBox
{
    private static final long serialVersionUID = 1L;
    /**
     * Fallback configuration, used only when the options model has no "Conf" option; set by the
     * three-argument constructor and by setUsedConfiguration.
     */
    private String iConf;

    public TGC_TConfResolutionsComboBox(String anOptionName, TGF_IOptions model, String aConf)
    {
        // The two-argument constructor runs first, so iConf is still null while the superclass is
        // being constructed and is only assigned afterwards.
        this(anOptionName, model);
        iConf = aConf;
    }

    public TGC_TConfResolutionsComboBox(String anOptionName, TGF_IOptions model)
    {
        super(anOptionName, model);
    }

    public TGC_TConfResolutionsComboBox(TGF_IOptions model)
    {
        this("Resolution", model);
    }

    public Object[] getFripInfoObjects(TGC_IFripInfo aFTI)
        throws TGC_EFripInfoException
    {
        String c = (String)iOptionsModel.getOption("Conf");
        if (c == null)
        {
            c = iConf;
        }
        Hashtable td = aFTI.getResolutionsForConfiguration(c);
        // Only the table's keys become entries, in the Hashtable's enumeration order rather than
        // in numeric order.
        Object[] ans = new Object[td.size()];
        int i = 0;
        Object o;
        for (Enumeration e = td.keys(); e.hasMoreElements();)
        {
            o = e.nextElement();
            try
            {
                // Keys may be Double or Integer: when the cast to Double fails, the Integer branch
                // converts instead, so key 600 becomes 600.0. A key of any other type makes the
                // second cast throw out of the method.
                ans[i] = (Double)o;
            }
            catch (Exception ex)
            {
                ans[i] = new Double(((Integer)o).doubleValue());
            }
            i++;
        }
        return ans;
    }

    public void setUsedConfiguration(String aConf)
    {
        iConf = aConf;
        try
        {
            TGFS_TDBG.Type(2, " TGC_TConfResolutionsComboBox: propertychange - configuration has changed.");
            if (iDevice == null)
            {
                return;
            }
            // forceUpdate is true only for the duration of this update call on the current device.
            forceUpdate = true;
            this.update(iDevice);
            forceUpdate = false;
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        this.setAllowPublicParameterSupport(false); // Force rebuild of publicparam stuff
        this.setAllowPublicParameterSupport(true);

    }

    protected TGC_TAbstractFripInfoComboBox createEditorComponent(String anOptionName, TGF_IOptions anOptions)
    {
        // A subclass that does not override this would get a plain resolutions box as its editor,
        // so it is refused at once.
        if (!this.getClass().equals(TGC_TConfResolutionsComboBox.class))
        {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() +
                ". Please override createEditorComponent() for " + getClass().getSimpleName());
        }
        // The copy carries iConf, so it falls back to the same configuration as this box.
        return new TGC_TConfResolutionsComboBox(anOptionName, anOptions, iConf);
    }

    protected TGC_TAbstractFripInfoComboBox.Publishable createPublishable(TGC_TAbstractFripInfoComboBox aComponent)
    {
        return new ResolutionPublishable((TGC_TConfResolutionsComboBox)aComponent);
    }

    private class ResolutionPublishable extends TGC_TAbstractFripInfoComboBox.Publishable
    {
        protected ResolutionPublishable(TGC_TConfResolutionsComboBox aComponent)
        {
            super(aComponent);
        }
        protected AT_ITypeInfo createTypeInfo()
        {
            TGC_TConfResolutionsComboBox component = (TGC_TConfResolutionsComboBox)this.getComponent();

            // The user's resolution unit preference is appended to every display value; a null
            // preference is shown as "null" by string concatenation.
            String userpref = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
            Vector vListValues = new Vector();
            Vector vDisplayValues = new Vector();
            for (int i = 0; i < component.getModel().getSize(); i++)
            {
                Object o = component.getModel().getElementAt(i);
                // Entries that are not Double are skipped, so vListValues and vDisplayValues stay
                // paired index by index.
                if (o instanceof Double)
                {
                    vListValues.add((Double)o);
                    vDisplayValues.add(o.toString() + " " + userpref);
                }
            }

            return new AT_TPopupType(vDisplayValues, vListValues);
        }
    }

}
