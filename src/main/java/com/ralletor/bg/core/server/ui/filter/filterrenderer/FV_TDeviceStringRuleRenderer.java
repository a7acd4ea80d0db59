/*
 * Supplies a string rule renderer with the device names to choose from. These are read as the
 * child names of the configuration server node at Devices/Instances. The nested provider also
 * gives the renderer its button icon, prompt and column label. The prompt and label are translated
 * through the filter localization database, which the static block loads when the class is
 * initialized.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;

import javax.swing.Icon;

public class FV_TDeviceStringRuleRenderer extends BG_TStringRuleRenderer
{
	static
	{
		Loc.addDatabase("filter");
	}

	public FV_TDeviceStringRuleRenderer()
	{
		super(new DeviceStringProvider());
	}

	private static class DeviceStringProvider implements BG_IStringProvider
	{
		private static final String CFS_DEVICE_INSTANCES_PATH = "Devices/Instances";

		@Override
		public Icon getIcon()
		{
			return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
		}

		@Override
		public String getMessage()
		{
			return Loc.translate("filter.label.SELECT_ONE_ORE_MORE_DEVICES");
		}

		@Override
		public String getAttributeName()
		{
			return Loc.translate("filter.column.DEVICE");
		}

		@Override
		public String[] getStrings()
		{
			return getDeviceNames();
		}

		private String[] getDeviceNames()
		{
			try
			{
				// The cast assumes the node stored at this path is a tree; any other type throws
				// here and ends in the empty result below.
				BG_TTree deviceList = (BG_TTree) Finder.getConfigServer().Get(CFS_DEVICE_INSTANCES_PATH);
				if (deviceList != null)
					return deviceList.GetChildrenList();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Reached when the node is absent or the lookup failed, so callers get an empty array
			// rather than null.
			return new String[0];
		}
	}
}
