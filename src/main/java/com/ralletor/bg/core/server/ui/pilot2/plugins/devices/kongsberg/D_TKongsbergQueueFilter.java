/*
 * Provides the filter definitions and the evaluator for a device's job queue. getTemplates lists
 * the attributes a user can filter on, each with a label, a rule type and, where needed, a
 * renderer. getPredicateEvaluator wires an evaluator to QueueDictionary, which reads the same keys
 * from a queue entry's property table. QueueDictionary wraps numeric values in Measures whose
 * units match the templates' renderers: a plain Unit for copy counts, millimetres for media size
 * and seconds for estimated cutting time. The Status choices come from StateRenderer's fixed list
 * of five states.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Icon;

public class D_TKongsbergQueueFilter {

	/**
	 * Each template key must equal a property key that QueueDictionary looks up on an entry; a
	 * measure template's renderer unit has to match the unit QueueDictionary attaches to that key.
	 */
	public static List<BG_TTemplate> getTemplates() {
		List<BG_TTemplate> templates = new ArrayList<BG_TTemplate>();
		templates.add(new BG_TTemplate("Name", Loc.translate("devices.attribute.NAME"), "", BG_TStringRule.class));
		templates.add(new BG_TTemplate("ProductID", Loc.translate("devices.attribute.MATERIAL"), "", BG_TStringRule.class));
		templates.add(new BG_TTemplate("Amount", Loc.translate("devices.attribute.COPIES"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(new Unit())));
		templates.add(new BG_TTemplate("AmountProduced", Loc.translate("devices.attribute.COPIES_PRODUCED"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(new Unit())));
		templates.add(new BG_TTemplate("AmountRejected", Loc.translate("devices.attribute.COPIES_REJECTED"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(new Unit())));
		templates.add(new BG_TTemplate("CreationDate", Loc.translate("devices.attribute.CREATED_DATE"), "", BG_TDateRule.class));
		templates.add(new BG_TTemplate("MediaX", Loc.translate("devices.attribute.MEDIA_X"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getMillimeterUnit())));
		templates.add(new BG_TTemplate("MediaY", Loc.translate("devices.attribute.MEDIA_Y"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getMillimeterUnit())));
		templates.add(new BG_TTemplate("Status", Loc.translate("devices.attribute.STATUS"), "", BG_TCompoundChoiceRule.class, new StateRenderer()));
		templates.add(new BG_TTemplate("EstimatedCuttingTime", Loc.translate("devices.attribute.ESTIMATED_DURATION"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getSecondUnit())));
		templates.add(new BG_TTemplate("CuttingProfile", Loc.translate("devices.attribute.CUTTING_PROFILE"), "", BG_TStringRule.class));
		templates.add(new BG_TTemplate("ToolingPreset", Loc.translate("devices.attribute.TOOLING_PRESET"), "", BG_TStringRule.class));
		templates.add(new BG_TTemplate("Optimisation", Loc.translate("devices.attribute.OPTIMISATION"), "", BG_TStringRule.class));
		templates.add(new BG_TTemplate("ProductionSetup", Loc.translate("devices.attribute.PRODUCTION_SETUP"), "", BG_TStringRule.class));
		return templates;
	}

	/**
	 * Each call builds a new evaluator with its own QueueDictionary, so callers share no evaluator
	 * state.
	 */
	public static BG_TPredicateEvaluator<D_TQueueEntry> getPredicateEvaluator() {
		BG_TPredicateEvaluator<D_TQueueEntry> evaluator = new BG_TPredicateEvaluator<D_TQueueEntry>();
		evaluator.setDictionary(new QueueDictionary());
		return evaluator;
	}

	/**
	 * Keys with special cases are turned into Measures so that measure rules compare numbers with
	 * units; every other key returns the raw stored property.
	 */
	private static class QueueDictionary implements BG_IDictionary<D_TQueueEntry> {

		public Object get(D_TQueueEntry queueEntry, String key) {
			Hashtable<String, Object> properties = queueEntry.getProperties();

			// Only an Integer is accepted here, so a Long or Double stored under this key yields
			// null; for example, 90 becomes Measure(90.0, seconds).
			if ("EstimatedCuttingTime".equals(key)) {
				Object value = properties.get(key);
				if (value instanceof Integer) {
					double seconds = ((Integer) value).doubleValue();
					return new Measure(seconds, Unit.getSecondUnit());
				}
				else
					return null;
			}
			else if ("MediaX".equals(key) || "MediaY".equals(key)) {
				// Any Number is accepted for the media sizes and is read as millimetres, so 210
				// and 210.5 both yield a Measure.
				Object value = properties.get(key);
				if (value instanceof Number) {
					return new Measure(((Number) value).doubleValue(), Unit.getMillimeterUnit());
				}
				else
					return null;
			}
			else if ("Amount".equals(key)) {
				Object value = properties.get(key);
				// A missing or non-Integer Amount gives null, unlike the produced and rejected
				// counts below.
				if (value instanceof Integer) {
					return new Measure(((Integer) value).doubleValue(), new Unit());
				}
				else
					return null;
			}
			else if ("AmountProduced".equals(key) || "AmountRejected".equals(key)) {
				// A missing produced or rejected count is treated as 0 rather than null, so a rule
				// such as "rejected > 0" still evaluates on entries that lack the key.
				Object value = properties.get(key);
				if (value instanceof Integer) {
					return new Measure(((Integer) value).doubleValue(), new Unit());
				}
				else
					return new Measure(0, new Unit());
			}
			else
				return properties.get(key);
		}
	}

	/**
	 * The value, icon and label arrays are matched by position, so adding or reordering a state
	 * means changing all three at the same index; for example, READY_FOR_PRODUCTION pairs with the
	 * "status_waiting" icon.
	 */
	private static class StateRenderer extends BG_TCompoundChoiceRuleRenderer {
		public StateRenderer() {
			super(new Object[] { "WAITING_FOR_VERIFICATION", "NOT_READY_FOR_PRODUCTION", "READY_FOR_PRODUCTION", "STARTED", "SUSPENDED" }, new Icon[] { BG_TImageIcon.LoadImageFor("status_waiting_for_verification"), BG_TImageIcon.LoadImageFor("status_not_ready_for_production"), BG_TImageIcon.LoadImageFor("status_waiting"), BG_TImageIcon.LoadImageFor("status_running"), BG_TImageIcon.LoadImageFor("status_suspended") },//$NON-NLS-1$
					new String[] { Loc.translate("devices.tabjob.state.WAITING_FOR_VERIFICATION"), Loc.translate("devices.tabjob.state.NOT_READY_FOR_PRODUCTION"), Loc.translate("devices.tabjob.state.READY_FOR_PRODUCTION"), Loc.translate("devices.tabjob.state.STARTED"), Loc.translate("devices.tabjob.state.SUSPENDED") }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
	}

}
