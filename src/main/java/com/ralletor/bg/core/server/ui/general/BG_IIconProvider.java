package com.ralletor.bg.core.server.ui.general;

import javax.swing.Icon;

/**
 * Gives the icon to show for an object, e.g. in a list or table cell next to the text that a
 * BG_IFormatter makes of the object.
 *
 * @param	<T> The type of the objects for which icons are provided.
 */
public interface BG_IIconProvider<T>
{
	/**
	 * @param	object The object to show; may be <TT>null</TT>.
	 * @return	The icon for the object, <TT>null</TT> for none.
	 */
	public Icon getIcon(T object);

	/**
	 * @return	An icon of the size that getIcon returns, used to compute the size of cells before
	 * 			there is an object (e.g. the prototype cell of a list); <TT>null</TT> for none.
	 */
	public Icon getPrototypeIcon();
}
