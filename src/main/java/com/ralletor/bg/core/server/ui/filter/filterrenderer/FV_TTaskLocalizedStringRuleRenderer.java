/*
 * Builds a localized string rule renderer for task types by pairing each raw task name from FV_TTA
 * with its translation. A superclass constructor call must come first, so the public constructor
 * delegates to a private one through ArgumentBuilder. ArgumentBuilder computes the choice arrays
 * and the string provider before super is invoked.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TTA;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TLocalizedStringRuleRenderer;

public class FV_TTaskLocalizedStringRuleRenderer extends BG_TLocalizedStringRuleRenderer
{
	static
	{
		Loc.addDatabase("filter");
	}

	private static class ArgumentBuilder
	{
		private String[] mChoices;
		private String[] mLocalizedChoices;
		private BG_IStringProvider mStringProvider;

		public ArgumentBuilder()
		{
			String[] choices = FV_TTA.getTaskNames();
			// Both arrays share indexes: localizedChoices[i] holds the translation of choices[i],
			// and both are passed to the superclass in that pairing.
			String[] localizedChoices = new String[choices.length];

			for (int i = 0; i < choices.length; i++)
				localizedChoices[i] = FV_TTA.translateTaskName(choices[i]);

			mChoices = choices;
			mLocalizedChoices = localizedChoices;

			// The provider is given the translated names, so the list offered for selection shows
			// display strings, while the raw names travel separately as choices.
			mStringProvider = new BG_TDefaultStringProvider(
													Loc.translate("filter.label.SELECT_ONE_ORE_MORE_TASKS"),
													Loc.translate("filter.column.TASK_TYPE"),
													localizedChoices);
		}

		public String[] getChoices()
		{
			return mChoices;
		}

		public String[] getLocalizedStrings()
		{
			return mLocalizedChoices;
		}

		public BG_IStringProvider getStringProvider()
		{
			return mStringProvider;
		}
	}

	public FV_TTaskLocalizedStringRuleRenderer()
	{
		this(new ArgumentBuilder());
	}

	private FV_TTaskLocalizedStringRuleRenderer(ArgumentBuilder builder)
	{
		super(builder.getChoices(), builder.getLocalizedStrings(), builder.getStringProvider());
	}
}
