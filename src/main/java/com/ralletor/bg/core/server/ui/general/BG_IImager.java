package com.ralletor.bg.core.server.ui.general;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Older form of BG_IIconProvider that gives ImageIcons for untyped objects. It is a
 * BG_IIconProvider, so an imager can be given to the renderers that take icon providers.
 */
public interface BG_IImager extends BG_IIconProvider<Object>
{
	/**
	 * @return the image for the object, null for none
	 */
	public ImageIcon getImage(Object aObject);

	/**
	 * @return an image of the size that getImage returns, used to size cells
	 */
	public ImageIcon getPrototypeImage();

	@Override
	public default Icon getIcon(Object aObject)
	{
		return getImage(aObject);
	}

	@Override
	public default Icon getPrototypeIcon()
	{
		return getPrototypeImage();
	}
}
