/*
 * Feeds a URL rule renderer with the hot folder URLs to pick from, plus its icon, prompt and
 * column label. The base renderer receives a private provider at construction and queries it,
 * while the static block registers the "filter" localization database for the translate keys.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.monitor.application.tmfilters.TM_THFModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TURLRuleRenderer;

import java.util.Vector;

import javax.swing.Icon;

public class FV_THotFolderURLRuleRenderer extends BG_TURLRuleRenderer
{
    public FV_THotFolderURLRuleRenderer()
    {
        super(new HotFolderURLProvider());
    }

    private static class HotFolderURLProvider implements BG_TURLRuleRenderer.URLProvider
    {
        public Icon getIcon() { return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"); }
        public String getMessage() { return Loc.translate("filter.label.SELECT_ONE_OR_MORE_HOT_FOLDERS"); }
        public String getAttributeName() { return Loc.translate("filter.column.HOT_FOLDER"); }
        public BG_TURL[] getURLs()
        {
            TM_THFModel oModel = new TM_THFModel(TM_THFModel.sName);
            Vector oResult = (Vector)oModel.GetSelectionData();
            // The model's selection data is a Vector that is copied into a typed array of matching
            // size, so an empty Vector yields an empty array.
            BG_TURL[] aResult = new BG_TURL[oResult.size()];
            oResult.toArray(aResult);
            return aResult;
        }
    }
    static
    {
        Loc.addDatabase("filter");
    }
}
