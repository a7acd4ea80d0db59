package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.List;

/**
 * The TD_TFilter provides the templates for the filterpanel.
 */
public class TD_TFilter {

    /**
     * Generates the templates to be used in the filterpanel.
     *
     * @param fc
     *            The framecontext.
     *
     * @return List The list with templates.
     */
    public static List<BG_TTemplate> getTemplates(PL_IFrameContext fc) {
        // The order of the adds is the order of the templates in the returned list, eleven in all.
        ArrayList<BG_TTemplate> templates = new ArrayList<BG_TTemplate>();
        // Subject
        templates.add(new BG_TTemplate(TD_IIF.sCols[14],
                        Loc.translate("todolist.attribute.SUBJECT"),
                        "", BG_TStringRule.class));
        // Body
        templates.add(new BG_TTemplate(TD_IIF.sCols[15],
                        Loc.translate("todolist.attribute.BODY"),
                        "", BG_TStringRule.class));
        // Files
        templates.add(new BG_TTemplate(TD_IIF.sCols[20],
                        Loc.translate("todolist.attribute.FILES"),
                        "", BG_TStringRule.class));
        // Due date
        templates.add(new BG_TTemplate(TD_IIF.sCols[8],
                        Loc.translate("todolist.attribute.DUE_DATE"),
                        "", BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
        // Receiver
        templates.add(new BG_TTemplate(TD_IIF.sCols[13],
                        Loc.translate("todolist.attribute.RECEIVER"),
                        "", BG_TStringRule.class, new FV_TOperatorStringRuleRenderer()));
        // Creation date
        templates.add(new BG_TTemplate(TD_IIF.sCols[10],
                        Loc.translate("todolist.attribute.CREATION_DATE"),
                        "", BG_TDateRule.class));
        // Auto release date
        templates.add(new BG_TTemplate(TD_IIF.sCols[18],
                        Loc.translate("todolist.attribute.AUTO_RELEASE_DATE"),
                        "", BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
        // Type
        templates.add(new BG_TTemplate(TD_IIF.sCols[1],
                        Loc.translate("todolist.attribute.TYPE"),
                        "", BG_TChoiceRule.class, createTypeRenderer()));
        // State
        templates.add(new BG_TTemplate(TD_IIF.sCols[3],
                        Loc.translate("todolist.attribute.STATE"),
                        "", BG_TChoiceRule.class, createStateRenderer()));
        // Sender
        templates.add(new BG_TTemplate(TD_IIF.sCols[12],
                        Loc.translate("todolist.attribute.Sender"),
                        "", BG_TStringRule.class, new FV_TOperatorStringRuleRenderer()));
        // JobName
        templates.add(new BG_TTemplate(TD_IIF.sCols[5],
                        Loc.translate("todolist.attribute.JOB_NAME"),
                        "", BG_TStringRule.class));
        // Returns a growable ArrayList, which TD_TFilterProvider copies into an array of the same
        // size.
        return templates;
    }

    /**
     * Creates the choice rule renderer for the Type column.
     *
     * @return BG_TChoiceRuleRenderer The renderer.
     */
    private static BG_TChoiceRuleRenderer createTypeRenderer() {
        // Both branches below assign these two arrays, so the nulls are never passed on.
        Object[] values = null;
        String[] titles = null;
        // When the flag is set, the renderer offers four choices including MilestoneAction;
        // otherwise it offers three.
        if (BG_TPerm.FlexInfo("fljobenabled")) {
            // The leading null value is the "any" choice, and it pairs with the first title below.
            values =
                    new Object[] {null, "CheckPoint",
                            "MilestoneAction",
                            "UserAction"};
            // Titles match the values by index, so both arrays must keep the same length and order
            // (four here).
            titles = new String[] {Loc.translate("todolist.operator.ANY"),
                            Loc.translate("td.type.checkpoint"),
                            Loc.translate("td.type.msaction"),
                            Loc.translate("td.type.useraction")};
        } else {
            // The same list without MilestoneAction, leaving three values.
            values =
                    new Object[] {null, "CheckPoint",
                            "UserAction"};
            // Three titles, matching the three values above by index.
            titles = new String[] {Loc.translate("todolist.operator.ANY"),
                            Loc.translate("td.type.checkpoint"),
                            Loc.translate("td.type.useraction")};
        }
        // Each call builds a new renderer from the arrays just filled.
        return new BG_TChoiceRuleRenderer(values, titles);
    }

    /**
     * Creates the choice rule renderer for the State column.
     *
     * @return BG_TChoiceRuleRenderer The renderer.
     */
    private static BG_TChoiceRuleRenderer createStateRenderer() {
        // The casts box these as Short rather than Integer, the same short values 0 and 1 that
        // TD_TPanelModel's HandlingBoxModel writes with setState.
        Object[] values =
                new Object[] {null, (short) 0,
                        (short) 1};
        // By index, null pairs with the ANY key, 0 with WAITING and 1 with BUSY.
        String[] titles =
                new String[] {Loc.translate("todolist.operator.ANY"),
                        Loc.translate("todolist.operator.WAITING"),
                        Loc.translate("todolist.operator.BUSY")};
        // No permission check here, so the three State choices are always the same.
        return new BG_TChoiceRuleRenderer(values, titles);
    }

}
