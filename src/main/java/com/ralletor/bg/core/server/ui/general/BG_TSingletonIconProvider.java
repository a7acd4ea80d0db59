/*
 * Supplies one fixed icon for every non-null object, and a blank icon of the same size for null,
 * which also serves as the prototype icon.
 */
package com.ralletor.bg.core.server.ui.general;

import java.util.Objects;

import javax.swing.Icon;

public class BG_TSingletonIconProvider<T> implements BG_IIconProvider<T>
{

	private Icon mIcon;
	private Icon mEmptyIcon;



	public BG_TSingletonIconProvider(Icon icon)
	{
		mIcon      = Objects.requireNonNull(icon);
		mEmptyIcon = BG_TImageIcon.GetEmptyIcon(mIcon.getIconHeight(), mIcon.getIconWidth());
	}



	@Override
	public Icon getIcon(T object)
	{
		if (object == null) {
			return mEmptyIcon;
		}
		else {
			return mIcon;
		}
	}



	@Override
	public Icon getPrototypeIcon()
	{
		return mEmptyIcon;
	}

}
