/*
 * Supplies a string rule renderer with the names of known substrates. They come from an SD_TProxy
 * that the provider resolves through the resource container given at construction. The proxy is
 * looked up afresh on each getStrings call, and the returned Vector is copied into a String array
 * of the same size. The icon, prompt and column label follow the same pattern as the other filter
 * renderers.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.dorviza.server.snd.clt.SD_TProxy;

import java.util.Vector;

import javax.swing.Icon;

public class FV_TSnDSubstrateStringRuleRenderer extends BG_TStringRuleRenderer
{
	static
	{
		Loc.addDatabase("filter");
	}

	public FV_TSnDSubstrateStringRuleRenderer(BG_IResourceContainer iResourceContainer)
	{
		super(new TSnDSubstrateStringProvider(iResourceContainer));
	}

	private static class TSnDSubstrateStringProvider implements BG_IStringProvider
	{
		private BG_IResourceContainer iResourceContainer;

		public TSnDSubstrateStringProvider(BG_IResourceContainer iResourceContainer)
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
			return Loc.translate("filter.label.SELECT_ONE_OR_MORE_SnDSubstr");
		}

		@Override
		public String getAttributeName()
		{
			return Loc.translate("filter.column.SnDSubstr");
		}

		@Override
		public String[] getStrings()
		{
			try
			{
				Vector subs = getSDProxy().ListKnownSubstratesPP();
				String[] ss = new String[subs.size()];
				subs.toArray(ss);
				return ss;
			}
			catch (Throwable ex)
			{
				// Any Throwable, including a failed proxy lookup, yields an empty array so the
				// renderer still receives a list.
				ex.printStackTrace();
				return new String[0];
			}
		}

		private SD_TProxy getSDProxy() throws Exception
		{
			return iResourceContainer.getResource(SD_TProxy.class);
		}
	}
}
