/*
 * A named group entry with an icon. Equality, ordering and hash depend only on the name, so a
 * sorted set keeps one entry per name whatever the icon, and lists display the name through
 * toString.
 */
package com.ralletor.bg.core.server.ui.tgf;

import javax.swing.Icon;

class TGFS_TPublishablesGroupModel implements Comparable<TGFS_TPublishablesGroupModel>
{
	private String mName;
	private Icon mIcon;

	TGFS_TPublishablesGroupModel(String pName, Icon pIcon)
	{
		super();
		this.mName = pName;
		this.mIcon = pIcon;
	}

	public String getName()
	{
		return this.mName;
	}

	public Icon getIcon()
	{
		return this.mIcon;
	}

	@Override
	public String toString()
	{
		return this.mName;
	}

	@Override
	public boolean equals(Object pObject)
	{
		if (pObject instanceof TGFS_TPublishablesGroupModel)
		{
			TGFS_TPublishablesGroupModel lModel = (TGFS_TPublishablesGroupModel) pObject;
			// Equality tolerates a null name, but compareTo and hashCode dereference mName, so a
			// group needs a non-null name before it is sorted or hashed.
			return this.mName == null ? lModel.mName == null : this.mName.equals(lModel.mName);
		}
		return false;
	}

	public int compareTo(TGFS_TPublishablesGroupModel pGroup)
	{
		// Case-sensitive String order, so "Input" sorts before "Output" and "Zeta" before "alpha".
		return this.mName.compareTo(pGroup.mName);
	}

	@Override
	public int hashCode()
	{
		return this.mName.hashCode();
	}

}
