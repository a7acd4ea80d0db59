package com.ralletor.bg.core.expose.fripbi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_IOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMergeOptionsModel;

import java.util.Vector;

/**
 * Interface of FRPBI-specific options.
 */
public interface FRPBI_IOptionsModel extends FRPGen_IOptionsModel, TGC_IMergeOptionsModel
{
	/**
	 * Get the optics type found in FripInfo.
	 *
	 * @return optics type
	 */
    public String getOptics();
    /**
     * Get the nr of beams of the model; getBeamsVector narrows or widens its list by this value.
     */
    public Integer getBeams();
    
    /**
     * Get vector with the selectable nr of beams for the current optics.
     *
     * @return Vector with nr of beams
     */
    public Vector getBeamsVector();
}
