package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icon is the task icon of the ticket. The prototype is one blank, transparent 40 by 40 image
 * shared by every instance.
 */
public class TGFS_TTicketTaskIconImager implements BG_IIconProvider<TGFS_ITicketProxy>
{
	
	/**
	 * Prototype image for the ticket
	 */
	private static final ImageIcon mPrototypeImage = new ImageIcon(new BufferedImage(40,40,BufferedImage.TYPE_INT_ARGB));
	
	/**
	 * @see com.ralletor.bg.core.server.ui.general.BG_IIconProvider#getIcon(java.lang.Object)
	 */
	public Icon getIcon(TGFS_ITicketProxy aObject)
	{
		//
		// return the icon of the task
		return aObject.getTask().getIcon();
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.general.BG_IIconProvider#getPrototypeIcon()
	 */
	public Icon getPrototypeIcon()
	{
		//
		// return the prototype image
		return mPrototypeImage;
	}
}
