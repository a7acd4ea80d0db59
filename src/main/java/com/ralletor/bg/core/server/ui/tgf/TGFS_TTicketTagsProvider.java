/*
 * Supplies a tags field with the tag vocabulary held by a ticket monitor. Each request copies the
 * monitor's current global tag set into a fresh array.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TTagsField;

import java.util.Set;

public class TGFS_TTicketTagsProvider implements BG_TTagsField.TagsProvider
{
	//
	// members
	private TGFS_TTicketMonitor mTicketMonitor;

	public TGFS_TTicketTagsProvider(TGFS_TTicketMonitor aTicketMonitor)
	{
		mTicketMonitor = aTicketMonitor;
	}
	
	@Override
	public String[] getTags() 
	{
		Set<String> tGlobalTags = mTicketMonitor.getGlobalTags();
		// When the monitor has no tag set, an empty array is returned rather than null, so the
		// tags field always receives an array.
		if(tGlobalTags == null)
		{
			//
			// no global tags available.
			return new String[]{};
		}
		//
		// return the set
		String[] tTagsAsArray = new String[tGlobalTags.size()];
		tGlobalTags.toArray(tTagsAsArray);
		return tTagsAsArray;
	}

}
