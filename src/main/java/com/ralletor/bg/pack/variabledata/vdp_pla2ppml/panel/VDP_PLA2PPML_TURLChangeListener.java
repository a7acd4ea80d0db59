/*
 * Writes a URL into one model option when an output spec changes, then pushes the same value back
 * to the source control. It tries the source's own URL first; if that throws, it parses the spec
 * joined to the base; if that also throws, it stores and shows the raw string.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

public class VDP_PLA2PPML_TURLChangeListener
implements BG_IBG_TURLChangeListener
{
	protected TGF_IOptions 		iModel;
	protected String 			iOptionName;
	protected VDP_PLA2PPML_TURL 	iSource;

	public VDP_PLA2PPML_TURLChangeListener (TGF_IOptions zModel,String zOptionName,VDP_PLA2PPML_TURL zSource)
	{
		iModel = zModel; iOptionName = zOptionName; iSource = zSource;
	}

	public void OutputSpecChanged(BG_TURL zBase, String zSpec)
	{
		try
		{
			BG_TURL zNewValue = iSource.GetBG_TURL();
			iModel.setOption(iOptionName,zNewValue);
			iSource.update(zNewValue);
		}
		catch (Exception zException2)
		{
			String zParsedString = zSpec;
			if (zBase != null)
			{
				// With a non-null base the spec is taken as relative to it, joined with "/"; with
				// a null base the spec is parsed as given.
				zParsedString = zBase.toString2() + "/" + zSpec;
			}

			try
			{
				BG_TURL zParsedURL =
					VDP_PLA2PPML_TURL.String2URL(zParsedString);
				iModel.setOption(iOptionName,zParsedURL);
				iSource.update(zParsedURL);
			}
			catch (Exception zException)
			{
				zException.printStackTrace();
				iModel.setOption(iOptionName,zParsedString);
				iSource.update(null,zParsedString);
			}
		}
	}

}
