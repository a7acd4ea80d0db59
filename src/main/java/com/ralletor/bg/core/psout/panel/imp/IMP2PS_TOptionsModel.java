package com.ralletor.bg.core.psout.panel.imp;

import com.ralletor.bg.core.psout.panel.PSOut_TOptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFileOutputOptionsModelIMP;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOutputOptionsModelIMP;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Options model for the IMP to PostScript output, wrapping a PSOut_TOptionsModel.
 */
public class IMP2PS_TOptionsModel extends TGC_TFileOutputOptionsModelIMP 
{
	/**
	 * Wraps a fresh PSOut model.
	 */
	public IMP2PS_TOptionsModel()
	{
	    this(new PSOut_TOptionsModel());
	}
	
    public IMP2PS_TOptionsModel(PSOut_TOptionsModel aModel)
    {
        super(aModel);
    }
  
    /**
     * Return whether or not public parameters should be used here.
     * @return whether or not to use public parameters
     */
    @Override
    public boolean getAllowPublicParameters()
    {
    	return GetGRSModel().getAllowPublicParameters();
    }

    /**
     * Get the media sizes of the currently picked paper.
     * @return a vector with both media sizes (in mm)
     * @throws Exception if the paper sizes cannot be retrieved
     */
    public Vector getMediaSizes() throws Exception
    {
    	PSOut_TOptionsModel tGRS = (PSOut_TOptionsModel) GetGRSModel();
        String tPaperName = null;
        tPaperName = (String) tGRS.getOption("paper");
        // Null when the current paper has no entry in the PPD "PaperSizes" table.
        Vector tSizes = (Vector) ((Hashtable) tGRS.getPPDOption("PaperSizes")).get(tPaperName);
        return tSizes;
    }

    /**
     * The model must be extended with the correct defaults etc.
     */
    @Override
    public void update()
    {
    	PSOut_TOptionsModel tGRS = (PSOut_TOptionsModel) GetGRSModel();
    	// Wrapped model first, then super, so the settings below are applied last.
    	tGRS.update();

		super.update();
    	
        // deal with model specific things as well
        if (tGRS.getOption("scale") == null)
   		    tGRS.setOption("scale", new Double(1.0));  // default scale if not set
        // Forced off on every update, whatever the earlier updates set.
        tGRS.setOption("Tiling", Boolean.FALSE);      // never use that!!!
        tGRS.setOption("pagelist", BG_TAnyNull.sInstance);
    }

    @Override
    public void launch()
    {
        TGC_TOutputOptionsModelIMP.IMP2GRSModel tIMP = getIMP2GRSModel(); 
		try {
			GetGRSModel().launch();
			
		    // determine the media size here if needed - search matching PPD paper name in our list
            Boolean tImposeProof = (Boolean)tIMP.getImposeProofOption("ImposeProof");
		    if (tImposeProof != null && tImposeProof.booleanValue())
		    {
		        Vector tSizes = getMediaSizes();
                if (tSizes != null)
                {
    		        // The vector is read as horizontal then vertical size, as Integer mm.
    		        Integer tHSize = (Integer)tSizes.elementAt(0);
    		        Integer tVSize = (Integer)tSizes.elementAt(1);
                    
                    // Units of 1/10000 mm, e.g. 210 mm becomes 2100000. The int product overflows
                    // above 214748 mm.
                    tIMP.setOption("DeviceHSize", new BG_TUInt32(tHSize.intValue() * 10000)); // must make 10000 long from mm
                    tIMP.setOption("DeviceVSize", new BG_TUInt32(tVSize.intValue() * 10000));
                }
                else
                {
                    // No size for this paper, so both sizes are cleared to the null value.
                    tIMP.setOption("DeviceHSize", BG_TAnyNull.sInstance); // we use external default here
                    tIMP.setOption("DeviceVSize", BG_TAnyNull.sInstance);
                }
		    }
		} 
		catch (Throwable e) {
			// gather everything that may be thrown here in launch
			e.printStackTrace();
	        // Any Throwable, including one from the wrapped launch, clears both sizes, even when
	        // ImposeProof is off.
	        tIMP.setOption("DeviceHSize", BG_TAnyNull.sInstance); // we use external default here
	        tIMP.setOption("DeviceVSize", BG_TAnyNull.sInstance);
		}
    }
    
}
