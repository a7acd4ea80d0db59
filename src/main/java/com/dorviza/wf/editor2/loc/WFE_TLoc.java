package com.dorviza.wf.editor2.loc;

import java.text.MessageFormat;

/**
 * Access of the editor's classes to the localizer and image provider the application set. Without
 * a localizer a text is its key (with the parameters appended by MessageFormat rules when the key
 * holds {0}...); without an image provider there are no images.
 */
public class WFE_TLoc
{
	private static WFE_ILocalizer sLocalizer;
	private static WFE_IImageProvider sImageProvider;

	private WFE_TLoc()
	{
	}

	public static void setLocalizer(WFE_ILocalizer aLocalizer)
	{
		sLocalizer = aLocalizer;
	}

	public static WFE_ILocalizer getLocalizer()
	{
		return sLocalizer;
	}

	public static void setImageProvider(WFE_IImageProvider aImageProvider)
	{
		sImageProvider = aImageProvider;
	}

	/**
	 * @return the image provider, or null when none is set
	 */
	public static WFE_IImageProvider getImageProvider()
	{
		return sImageProvider;
	}

	public static String translate(String aKey)
	{
		return sLocalizer != null ? sLocalizer.translate(aKey) : aKey;
	}

	public static String translate(String aKey, Object... aParams)
	{
		if (sLocalizer != null)
			return sLocalizer.translate(aKey, aParams);
		return aKey.indexOf('{') >= 0 ? MessageFormat.format(aKey, aParams) : aKey;
	}
}
