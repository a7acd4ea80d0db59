/*
 * Configures a predicate editor for auto-move rule conditions. It draws a grey border whose shape
 * depends on the platform and offers the task-filter attribute templates, with one template
 * swapped for a task-type string template. An empty predicate is not allowed.
 */
package com.ralletor.bg.core.server.monitor.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TTaskLocalizedStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.plugins.tasks.PL_TTasksFilter;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.Color;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class AutoMovePredicateEditor extends BG_TPredicateEditor
{
    //--------------------------------------------------------------
    public AutoMovePredicateEditor(BG_IResourceContainer aContainer)
    {
        if (BG_TSystem.MAC_OS_X)
        {
            // On macOS the top edge is left off; elsewhere a full grey frame is drawn with a
            // 2-pixel empty inset at the top.
            this.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(190, 190, 190)));
        }
        else
        {
            Border outside = BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(190, 190, 190));
            Border inside = BorderFactory.createEmptyBorder(2, 0, 0, 0);
            this.setBorder(new CompoundBorder(outside, inside));
        }

        BG_TTemplate[] temps = getDefaultTemplates(aContainer);
        this.setTemplates(temps);
        this.setAllowEmpty(false);
    }


    //--------------------------------------------------------------
    private static BG_TTemplate[] getDefaultTemplates(BG_IResourceContainer aContainer)
    {
        // The list from PL_TTasksFilter.getTemplates is changed in place, so it must be mutable,
        // and every template must have a non-null attribute for the equals call below.
        List temps = PL_TTasksFilter.getTemplates(aContainer);

        // replace the template of column 4 by a task type template at the same position
        int index = -1;
        // Only the first template whose attribute matches the column-4 name is found.
        for (int i = 0; i < temps.size(); i++)
        {
            BG_TTemplate template = (BG_TTemplate) temps.get(i);
            String column = template.getAttribute();
            if (column.equals(TM_TProxy.ColumnName((short) 4)))
            {
                index = i;
                break;
            }
        }

        if (index >= 0)
        {
            temps.remove(index);
        }

        // When no such template exists, nothing is removed and the new template goes at the front.
        if (index < 0)
        {
            index = 0;
        }

        // The inserted template uses the column-3 name with a string rule and the localized task
        // renderer. Example: if the match was at index 2, the list keeps its size and the new
        // template takes index 2.
        temps.add(index, new BG_TTemplate(
            TM_TProxy.ColumnName((short) 3),
            Loc.translate("tasksplugin.attribute.TASK_TYPE"), "", BG_TStringRule.class,
            new FV_TTaskLocalizedStringRuleRenderer()));


        // Make array of result, as expected by setTemplates
        BG_TTemplate[] templates = new BG_TTemplate[temps.size()];
        temps.toArray(templates);

        return templates;
    }

}
