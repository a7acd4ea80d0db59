/*
 * Supplies a string rule renderer with upload point names, returned directly from GetPointNames of
 * a BUC_TProxy. The proxy is resolved through the resource container passed to the constructor.
 * The lookup happens on each getStrings call, and any Throwable during lookup or listing is
 * printed and turned into an empty array. Icon, prompt and column label come from the shared image
 * and the filter localization database loaded in the static block.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.dorviza.server.buc.clt.BUC_TProxy;

import javax.swing.Icon;

public class FV_TUplPtStringRuleRenderer extends BG_TStringRuleRenderer
{
	static
	{
		Loc.addDatabase("filter");
	}

	public FV_TUplPtStringRuleRenderer(BG_IResourceContainer iResourceContainer)
	{
		super(new UploadPointtStringProvider(iResourceContainer));
	}

	private static class UploadPointtStringProvider implements BG_IStringProvider
	{
		private BG_IResourceContainer iResourceContainer;

		public UploadPointtStringProvider(BG_IResourceContainer iResourceContainer)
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
			return Loc.translate("filter.label.SELECT_ONE_OR_MORE_UplPts");
		}

		@Override
		public String getAttributeName()
		{
			return Loc.translate("filter.column.UplPt");
		}

		@Override
		public String[] getStrings()
		{
			try
			{
				// The proxy's array is returned as is, so its order and contents reach the
				// renderer unchanged.
				return getBUCProxy().GetPointNames();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				return new String[0];
			}
		}

		private BUC_TProxy getBUCProxy() throws Exception
		{
			return iResourceContainer.getResource(BUC_TProxy.class);
		}
	}
}
