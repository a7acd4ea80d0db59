/*
 * Default options model whose only change is to report the output section as disabled.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

public class ICUT_TSubmitXMLOptionsModel extends TGF_TDefaultOptionsModel
{
    public boolean IsOutputSectionDisabled()
    {
        return true;
    }
  
}
