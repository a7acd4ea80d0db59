/*
 * Supplies a string rule renderer with the names of merge queues. The names are fetched on each
 * getStrings call from a PL_TProxy looked up in the resource container passed to the constructor.
 * The provider only keeps that container and resolves the proxy when strings are requested, so no
 * proxy is needed when the renderer is built. Failures while listing fall back to an empty array.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;

import java.util.Vector;

import javax.swing.Icon;

public class FV_TMergeQueueStringRuleRenderer extends BG_TStringRuleRenderer
{
	static
	{
		Loc.addDatabase("filter");
	}

	public FV_TMergeQueueStringRuleRenderer(BG_IResourceContainer iResourceContainer)
	{
		super(new FV_TMergeQueueStringProvider(iResourceContainer));
	}

	private static class FV_TMergeQueueStringProvider implements BG_IStringProvider
	{
		/**
		 * Held for the provider's whole life; every getStrings call looks the proxy up through it
		 * again.
		 */
		private BG_IResourceContainer iResourceContainer;

		public FV_TMergeQueueStringProvider(BG_IResourceContainer iResourceContainer)
		{
			this.iResourceContainer = iResourceContainer;
		}

		@Override
		public Icon getIcon()
		{
			return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
		}

		@Override
		public String getMessage()
		{
			return Loc.translate("filter.label.SELECT_ONE_OR_MORE_MERGE_QUEUES");
		}

		@Override
		public String getAttributeName()
		{
			return Loc.translate("filter.column.MERGE_QUEUE");
		}

		@Override
		public String[] getStrings()
		{
			try
			{
				// The Vector is copied into a String array of equal size; a non-String element
				// would make toArray throw, which lands in the catch below.
				Vector mergeQueueNames = getPLProxy().ListMQNames();
				String[] mergeQueueNamesArray = new String[mergeQueueNames.size()];
				mergeQueueNames.toArray(mergeQueueNamesArray);
				return mergeQueueNamesArray;
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				return new String[0];
			}
		}

		private PL_TProxy getPLProxy() throws Exception
		{
			return iResourceContainer.getResource(PL_TProxy.class);
		}
	}
}
