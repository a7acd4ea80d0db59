package com.ralletor.bg.core.pdfout.panel;

import com.ralletor.bg.core.psout.panel.PSOut_TDotGainPanel;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * To handle the DGC and screen specific DGCs.
 */
public class PDFXOut_TDotGainPanel extends PSOut_TDotGainPanel 
{
	public PDFXOut_TDotGainPanel(PDFXOut_TOptionsModel theModel)
	{
	    super(theModel);
		// Listen to the model to update the panel if one of the following options change:
		// * bitmapmode, pdfversion, cmsconversiontype
		iModel.addPropertyChangeListener(new ModelListener());
	}
		

	/**
	 * Check if the current option (DGC or per screen specific DGCs) can be used,
	 * depending on the pdf version, the bitmap mode and the cms conversion type.
	 */
	protected void checkDGCOptions()
	{
		// check pdf version
		Object pdfversion = iModel.getOption("pdfversion");
		// A null or BG_TAnyNull pdfversion counts as 0, which keeps DGC supported.
		int version = 0;
		if(pdfversion != null && !BG_TAnyNull.sInstance.equals( pdfversion ))
		{
			version = ((BG_TUInt32) pdfversion).intValue();
		}
		// Only versions 5, 6, 8 and 10 turn DGC off. The default of 13 keeps it on.
		boolean dgcSupported = !(version == 5 ||
							     version == 6 ||
							     version == 8 ||
                                 version == 10);

		// do not group CMYK in the screen dgc selection
		iCoB_screenDgc.setGroupCMYK(false);
		
		// check system bitmap mode option
		boolean bitmapMode = ((Boolean)iModel.getOption( "bitmapmode" )).booleanValue();
		
		// check cms conversion type
		int cmsconversion = ((BG_TUInt32)iModel.getOption( "cmsconversiontype" )).intValue();
		// DGC is allowed only when cmsconversiontype is not 2. Both bitmapmode and
		// cmsconversiontype must be set, because the casts fail on null.
		boolean contoneCMS = (cmsconversion != 2);

		boolean setScreenDgc = true;
		
		// disable per screen dgc
        // check pdf version, bitmap mode and cms conversion type
        if( bitmapMode || !dgcSupported || !contoneCMS )
		{
			setScreenDgc = false;
		}
		// Bitmap mode alone disables only the per-screen DGC. It leaves the global DGC and both
		// stored values as they are.
		if( !dgcSupported || !contoneCMS )
		{
			// An unusable DGC is cleared in the model as well as disabled, so it cannot be
			// launched.
			iModel.setOption("dgc", "");
			iModel.setOption("screendgc", "");
		}

		// enable/disable depending on the pdf version, the bitmap mode and the cms conversion type
		iL_globalDgc.setEnabled( dgcSupported && contoneCMS );
		iCoB_globalDgc.setEnabled( dgcSupported && contoneCMS );
		iL_screenDgc.setEnabled( setScreenDgc );
		iCoB_screenDgc.setEnabled( setScreenDgc );
		
	}
	
	/**
	 * Inner class to listen to model changes and update the panel accordingly.
	 */
	private class ModelListener implements PropertyChangeListener 
	{
		public void propertyChange( PropertyChangeEvent ev ) 
		{
			String propertyName = ev.getPropertyName();
			if ( "pdfversion".equals( propertyName ) ||
			     "bitmapmode".equals( propertyName ) ||
  			     "cmsconversiontype".equals( propertyName ) )
			{
				// Other properties are ignored.
				checkDGCOptions();
			}
		}
	}
}
