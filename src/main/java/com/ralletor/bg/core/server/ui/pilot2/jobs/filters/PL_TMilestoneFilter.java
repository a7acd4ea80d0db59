/*
 * Builds the list of filter templates for milestone attributes of a job, so a filter editor can
 * offer them as choices. Each template ties a milestone column key from MS_IIF.sCols, tagged with
 * "@Milestones", to a translated label and description, a rule class and, for some attributes, a
 * renderer. The name renderer asks the server for the current milestone definitions each time
 * templates are built. The state renderer offers a fixed set of three states, and a locale-aware
 * comparator sorts milestone names.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_IIF;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

public class PL_TMilestoneFilter {
    /**
     * Returns a new list of nine templates on every call, so callers may change it freely; each
     * call also repeats the server lookup done for the milestone name renderer.
     */
    public static List<BG_TTemplate> getTemplates() {
        List<BG_TTemplate> list = new ArrayList<>();
        // The name is a choice rule whose values come from the milestone definitions, with an
        // "any" entry first.
        list.add(new BG_TTemplate(MS_IIF.sCols[1] + "@Milestones", Loc.translate("pilot2.attribute.MILESTONE_NAME"),
        Loc.translate("pilot2.description.MILESTONE_NAME"), BG_TChoiceRule.class, createMilestoneNameRenderer()));
            list.add(new BG_TTemplate(MS_IIF.sCols[9] + "@Milestones", Loc.translate("pilot2.attribute.MILESTONE_DESCRIPTION"), Loc
                .translate("pilot2.description.MILESTONE_DESCRIPTION"), BG_TStringRule.class));
            list.add(new BG_TTemplate(MS_IIF.sCols[6] + "@Milestones", Loc.translate("pilot2.attribute.MILESTONE_DUE_DATE"), Loc
                .translate("pilot2.description.MILESTONE_DUE_DATE"), BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
            // The state uses a compound choice rule, whose renderer lists three states with icons.
            list.add(new BG_TTemplate(MS_IIF.sCols[10] + "@Milestones", Loc.translate("pilot2.attribute.MILESTONE_STATE"), Loc
                .translate("pilot2.description.MILESTONE_STATE"), BG_TCompoundChoiceRule.class, new PL_TMilestoneFilter.MilestoneStateRenderer()));
            list.add(new BG_TTemplate(MS_IIF.sCols[13] + "@Milestones", Loc.translate("pilot2.attribute.MILESTONE_CONFIRMED_DATE"), Loc
                .translate("pilot2.description.MILESTONE_CONFIRMED_DATE"), BG_TDateRule.class));
            list.add(new BG_TTemplate(MS_IIF.sCols[7] + "@Milestones", Loc.translate("pilot2.attribute.MILESTONE_REMINDER_DATE"), Loc
                .translate("pilot2.description.MILESTONE_REMINDER_DATE"), BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
            list.add(new BG_TTemplate(MS_IIF.sCols[11] + "@Milestones", Loc.translate("pilot2.attribute.MILESTONE_ACTIONS"), Loc
                .translate("pilot2.description.MILESTONE_ACTIONS"), BG_TMeasureRule.class));
            list.add(new BG_TTemplate(MS_IIF.sCols[12] + "@Milestones", Loc.translate("pilot2.attribute.MILESTONE_FINISHED_ACTIONS"), Loc
                .translate("pilot2.description.MILESTONE_FINISHED_ACTIONS"), BG_TMeasureRule.class));
            list.add(new BG_TTemplate(MS_IIF.sCols[4] + "@Milestones", Loc.translate("pilot2.attribute.MILESTONE_OWNER"), Loc
                .translate("pilot2.description.MILESTONE_OWNER"), BG_TStringRule.class));
        return list;
    }

    /**
     * Produces a renderer even when the server can't be reached: a failed proxy lookup or
     * definition fetch is only printed, and the list falls back to empty, so the renderer then
     * holds just the "any" entry.
     */
    private static BG_TChoiceRuleRenderer createMilestoneNameRenderer() {
        MS_TProxy proxy = null;
        try {
            proxy = BG_TResourceContainer.getInstance().getResource(MS_TProxy.class);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        MS_TNameWrapper[] mileStones = null;
        if (proxy != null) {
            try {
                mileStones = proxy.GetMilestoneDefinitions((short)1);
                // If GetMilestoneDefinitions returns null, Arrays.sort throws, the exception is
                // printed here and the null check below turns the array into an empty one.
                Arrays.sort(mileStones, new PL_TMilestoneFilter.MilestoneNameComparator());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mileStones = new MS_TNameWrapper[0];
        }
        // Catches both a null result from the server and a fetch that threw before the array was
        // assigned.
        if (mileStones == null) {
            mileStones = new MS_TNameWrapper[0];
        }

        // Slot 0 is reserved for "any", whose value is null; milestone i goes to slot i + 1, so
        // three milestones give arrays of length 4.
        Object[] values = new Object[mileStones.length + 1];
        String[] labels = new String[mileStones.length + 1];
        values[0] = null;
        labels[0] = Loc.translate("pilot2.operator.ANY");

        for (int i = 0; i < mileStones.length; ++i) {
            MS_TNameWrapper mileStone = mileStones[i];
            values[i + 1] = mileStone.getName();
            labels[i + 1] = mileStone.getDisplayName();
        }

        return new BG_TChoiceRuleRenderer(values, labels);
    }

    /**
     * The three state values 2, 1 and 0 pair by position with the confirmed, finished and pending
     * icons and with the confirmed, reached and unreached labels, so the three arrays must stay in
     * the same order.
     */
    private static class MilestoneStateRenderer extends BG_TCompoundChoiceRuleRenderer {
        public MilestoneStateRenderer() {
            super(new Object[]{(short)2, (short)1, (short)0}, new Icon[]{BG_TImageIcon.LoadImageFor("table_milestone_confirmed"), BG_TImageIcon.LoadImageFor("table_milestone_finished"), BG_TImageIcon.LoadImageFor("table_milestone_pending")}, new String[]{Loc.translate("pilot2.msf.confirmed"), Loc.translate("pilot2.msf.reached"), Loc.translate("pilot2.msf.unreached")});
        }
    }

    /**
     * Orders milestones by display name using the default locale's Collator, so the name choices
     * appear in the user's alphabetical order rather than in raw character order.
     */
    private static class MilestoneNameComparator implements Comparator<MS_TNameWrapper> {
        public int compare(MS_TNameWrapper m1, MS_TNameWrapper m2) {
            return Collator.getInstance().compare(m1.getDisplayName(), m2.getDisplayName());
        }
    }
}
