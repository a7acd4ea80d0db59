/*
 * Loads one shared icon from an image resource on first request, then returns that cached instance
 * on later calls.
 */
package com.ralletor.bg.core.server.ui.general;

public class BG_TJDFIcon
{

	/***************************
	 * VARIABLES
	 ***************************/

	private static BG_TImageIcon sIcon = null;

	/***************************
	 * PUBLIC INTERFACE
	 ***************************/

	public static BG_TImageIcon getIcon()
	{
		if (sIcon == null)
		{
			// If loading yields null, sIcon stays null and the next call tries again.
			sIcon = BG_TImageIcon.LoadImageFor("jdf_now.png");
		}
		return sIcon;
	}
}
