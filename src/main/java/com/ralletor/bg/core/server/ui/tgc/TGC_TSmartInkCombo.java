/*
 * Combo box that edits an ink-name option, with choices supplied by a TGC_TInkDataProvider built
 * from a CMS proxy. It starts with no choices. setInputs hands the input files to the provider,
 * rebuilds the choices and then reloads the current value from the model. Its publishable offers
 * no editor and declares the public parameter with a separation-name type.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

@SuppressWarnings("serial")
public class TGC_TSmartInkCombo extends TGC_TSmartCombo
{
    private TGC_TInkDataProvider mInkDataProvider;
    
    public TGC_TSmartInkCombo(TGF_IOptions aModel, String aOptionName, T_TName aTemplate, CMS_TProxy aCMSProxy)
    {
        // No initial choices; the provider set below fills them once inputs arrive.
        super(aModel, aOptionName, new Vector(0), new String[]{}, aTemplate, TPublishable.class);
        mInkDataProvider = new TGC_TInkDataProvider(aCMSProxy);
        setDataProvider(mInkDataProvider);
        // Newlines and tabs are rejected in typed ink names.
        setIllegalCharacterSet(new char[] {'\n', '\t'});
    }
    
    public TGFS_TAbstractPublishable getPublishable()
    {
       return iPublishable;
    }
    
    public String getValue()
    {
        // The cast expects the option to hold a String or null.
        return (String)getOptionsModel().getOption(getOptionName());
    }
    
    public void setValue(String aInk)
    {
        getOptionsModel().setOption(getOptionName(), aInk);
        // Refreshes the combo from the value just stored.
        update();
    }
    
    public void update(BG_TFileInfo[] aInputs)
    {
        setInputs(aInputs);
        
    }
    
    @Override
    public void setInputs(BG_TFileInfo[] aInputs)
    {
        try
        {
            mInkDataProvider.setInputs(aInputs);
            // A failure while loading ink data is printed, and update below still runs so the
            // shown value follows the model.
            updateChoices();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        update();
    }
    
    protected static class TPublishable extends TGC_TSmartCombo.Publishable
    {

        public TPublishable(TGC_TSmartCombo aCombo)
        {
            super(aCombo);
        }
        
        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            // no public parameter support, editor not needed.
            return null;
        }
        
        @Override
        public AT_TPublicParameter createPublicParameter()
        {
            Vector list = new Vector();
            list.add(new AT_TSimpleType(AT_TSimpleType.Type.SeparationName));
            // The type infos are replaced by a single separation-name type.
            AT_TPublicParameter publicParameter = super.createPublicParameter(false);
            publicParameter.setTypeInfos(list);
            return publicParameter;
        }   
    }
    
}
