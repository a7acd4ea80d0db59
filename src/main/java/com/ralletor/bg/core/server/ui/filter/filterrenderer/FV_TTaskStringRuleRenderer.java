/*
 * Supplies a string rule renderer with task type names by returning FV_TTA's localized task names
 * on every getStrings call. It pairs them with the shared button icon and a translated prompt and
 * column label. Unlike the localized variant, only display strings are handed over, with no raw
 * names alongside.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TTA;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;

import javax.swing.Icon;

public class FV_TTaskStringRuleRenderer extends BG_TStringRuleRenderer
{
	static
	{
		Loc.addDatabase("filter");
	}

	public FV_TTaskStringRuleRenderer()
	{
		super(new TaskStringProvider());
	}

	private static class TaskStringProvider implements BG_IStringProvider
	{
		@Override
		public Icon getIcon()
		{
			return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
		}

		@Override
		public String getMessage()
		{
			return Loc.translate("filter.label.SELECT_ONE_ORE_MORE_TASKS");
		}

		@Override
		public String getAttributeName()
		{
			return Loc.translate("filter.column.TASK_TYPE");
		}

		@Override
		public String[] getStrings()
		{
			return FV_TTA.getLocalizedTaskNames();
		}
	}
}
