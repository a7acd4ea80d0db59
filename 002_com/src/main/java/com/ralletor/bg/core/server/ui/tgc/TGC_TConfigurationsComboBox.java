/*
 * Lists the configurations reported by the info source as combo entries bound to an option, "Conf"
 * unless another name is given. Entries are copied in the order the source's vector holds them,
 * and the renderer is wrapped in TGC_TNoneCBRenderer. setConf selects an id straight in the model.
 * CaptionForLabel picks the paper caption for "p" and the configuration caption for anything else.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Enumeration;
import java.util.Vector;

public class TGC_TConfigurationsComboBox extends TGC_TAbstractFripInfoComboBox
{

    public static String CaptionForLabel(String aCaption)
    {
        // Only the exact string "p" selects the paper caption; a null caption throws.
        return Loc
            .translate(aCaption.equals("p") ? "tgc.caption.PAPER" : "tgc.caption.CONFIGURATION");
    }

    public TGC_TConfigurationsComboBox(String anOptionName, TGF_IOptions model)
    {
        super(anOptionName, model);
        setRenderer(new TGC_TNoneCBRenderer(getRenderer()));
    }

    public TGC_TConfigurationsComboBox(TGF_IOptions model)
    {
        this("Conf", model);
    }

    /**
     * aSome is not used, so this behaves exactly like the two-argument constructor.
     */
    public TGC_TConfigurationsComboBox(String anOptionName, TGF_IOptions model, boolean aSome)
    {
        this(anOptionName, model);
    }

    public Object[] getFripInfoObjects(TGC_IFripInfo aFTI)
        throws TGC_EFripInfoException
    {
        Vector td = aFTI.getConfigurations();
        Object[] ans = new Object[td.size()];
        int i = 0;
        for (Enumeration e = td.elements(); e.hasMoreElements(); )
            ans[i++] = e.nextElement();
        return ans;
    }

    public void setConf(String anID)
    {
        iModel.setSelectedItem(anID);
    }

    protected TGC_TAbstractFripInfoComboBox createEditorComponent(String anOptionName, TGF_IOptions anOptions)
    {
        // Refuses to build a plain configurations box as the editor of a subclass that has not
        // overridden this method.
        if (!this.getClass().equals(TGC_TConfigurationsComboBox.class))
        {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() +
                ". Please override createEditorComponent() for " + getClass().getSimpleName());
        }
        return new TGC_TConfigurationsComboBox(anOptionName, anOptions);
    }
}
