/*
 * Configures selection of locations from TGC_TLocationDataProvider, with a single Location column.
 * The multiValue flag, false by default, only changes the prompt to ask for one or more locations
 * instead of one.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;

public class TGC_TLocationSelectProvider extends TGC_TAbstractSelectProviderAdapter
{
	private boolean mMultiValue;
	
	public TGC_TLocationSelectProvider()
	{
		this(false);
	}
	
	public TGC_TLocationSelectProvider(boolean multiValue)
	{
		super(new TGC_TLocationDataProvider());
		
		mMultiValue = multiValue;
	}
	
	@Override
	public String getMessage()
	{
		if (mMultiValue)
			return Loc.translate("tgc.message.selectoneoremorelocations");
		else
			return Loc.translate("tgc.message.selectalocation");
	}
	
	@Override
	public String[] getAttributeNames()
	{
		return new String[] { Loc.translate("tgc.header.location") };
	}
}
