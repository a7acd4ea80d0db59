/*
 * Feeds a string rule renderer with the task types to pick from, plus its icon, prompt and column
 * label. The base renderer receives a private provider at construction, and the static block
 * registers the "filter" localization database so the keys resolve.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TTAModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;

import javax.swing.Icon;

public class FV_TTaskStringRuleRenderer extends BG_TStringRuleRenderer
{
    public FV_TTaskStringRuleRenderer()
    {
        super(new TaskStringProvider());
    }

    private static class TaskStringProvider implements BG_IStringProvider
    {
        public Icon getIcon() { return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"); }

        public String getMessage()
        {
            return Loc.translate("filter.label.SELECT_ONE_ORE_MORE_TASKS");
        }
        public String getAttributeName() { return Loc.translate("filter.column.TASK_TYPE"); }

        public String[] getStrings()
        {
            FV_TTAModel oModel = new FV_TTAModel();
            String[] oResult = (String[])oModel.GetSelectionData();
            // The model yields localization keys, and each one is translated into a parallel array
            // of the same length, so index i of the result is the display text for key i.
            String[] aResult = new String[oResult.length];

            for(int i = 0; i < oResult.length; i++)
            {
                aResult[i] = Loc.translate(oResult[i]);
            }

            return aResult;
        }
    }
    static
    {
        Loc.addDatabase("filter");
    }
}
