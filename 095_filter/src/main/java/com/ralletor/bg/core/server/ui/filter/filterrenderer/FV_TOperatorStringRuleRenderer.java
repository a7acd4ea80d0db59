/*
 * Feeds a string rule renderer with the user names taken from the operator model, plus its icon,
 * prompt and column label. The base renderer receives a private provider at construction, and the
 * static block registers the "filter" localization database for the translate keys.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TOPModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;

import javax.swing.Icon;

public class FV_TOperatorStringRuleRenderer extends BG_TStringRuleRenderer
{
    public FV_TOperatorStringRuleRenderer()
    {
        super(new UserStringProvider());
    }

    private static class UserStringProvider implements BG_IStringProvider
    {
        public Icon getIcon() { return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"); }
        public String getMessage() { return Loc.translate("filter.label.SELECT_ONE_ORE_MORE_USERS"); }
        public String getAttributeName() { return Loc.translate("filter.column.USER"); }
        public String[] getStrings()
        {
            FV_TOPModel oModel = new FV_TOPModel();
            // Each call builds a new model, and the cast succeeds only when the returned array is
            // a String[] at runtime.
            Object[] oResult = (Object[])oModel.GetSelectionData();
            return (String[])oResult;
        }
    }
    static
    {
        Loc.addDatabase("filter");
    }
}
