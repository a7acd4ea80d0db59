/*
 * Supplies the container filter with its rule templates and an evaluator that reads values out of
 * container hashtables. getTemplates offers five rules keyed by the attribute names Name, URL,
 * status, Available and Capacity. getPredicateEvaluator attaches a dictionary that resolves those
 * same keys, so a template key and a switch case must stay spelled alike. The dictionary turns raw
 * sizes into byte measures and URLs into text before any rule sees them.
 */
package com.ralletor.bg.core.server.containerserver.wizard;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Defines the predicate elements that may be used
 * to filter containers.
 */

public class CW_TContainerFilter
{

	/** Return all the predicates that may be used for filtering. */
	public static List<BG_TTemplate> getTemplates()
	{
		List<BG_TTemplate> templates = new ArrayList<BG_TTemplate>();

		// Paired index by index with texts below, so both arrays must keep the same length and
		// order; the leading null entry is shown with the translated ANY label.
		Object[] values = new Object[] {
				null, 
				"ACC",
				"NACC" };
		String[] texts = new String[] {
				Loc.translate("predicate.operator.ANY"),
				Loc.translate("containerwizard.state.ready"),
				Loc.translate("containerwizard.state.offline")};
		BG_TChoiceRuleRenderer stateChoice = new BG_TChoiceRuleRenderer(values, texts);

		templates.add(new BG_TTemplate("Name", Loc.translate("containerserver.attribute.name"), "", BG_TStringRule.class));
		templates.add(new BG_TTemplate("URL", Loc.translate("containerserver.attribute.url"), "", BG_TStringRule.class));
		templates.add(new BG_TTemplate("status", Loc.translate("containerserver.attribute.state"), "", BG_TChoiceRule.class, stateChoice));
		// Sizes are entered against a gigabyte unit while the dictionary reports byte measures, so
		// the two meet only through the Measure units.
		templates.add(new BG_TTemplate("Available", Loc.translate("containerserver.attribute.available"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getGigabyteUnit())));
		templates.add(new BG_TTemplate("Capacity", Loc.translate("containerserver.attribute.capacity"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getGigabyteUnit())));

		return templates;
	}
	
	/** Return a predicate evaluator. */
	public static BG_TPredicateEvaluator<Hashtable<String, Object>> getPredicateEvaluator()
	{
		BG_TPredicateEvaluator<Hashtable<String, Object>> predicateEvaluator = new BG_TPredicateEvaluator<Hashtable<String, Object>>();
		predicateEvaluator.setDictionary(new ContainerDictionary());
		return predicateEvaluator;
	}
	
	/** Dictionary that is used as a translation between attributes and values in a container object. */
	private static class ContainerDictionary implements BG_IDictionary<Hashtable<String, Object>>
	{
		/** Return the requested attribute from the provided object. */
		public Object get(Hashtable<String, Object> container, String attribute)
		{
			Object value;
			switch (attribute)
			{
			case "Available":
			case "Capacity":
				// Any Number type is accepted; a missing key yields null instead of a Measure, and
				// 1073741824 becomes a Measure of 1073741824.0 bytes.
				Number n = (Number)container.get(attribute);
				if (n == null)
					value = null;
				else
					value = new Measure(n.doubleValue(), Unit.getByteUnit());
				break;
				
			case "URL":
				// The stored BG_TURL is turned into text with toString2 so string rules can match
				// it.
				BG_TURL url = (BG_TURL)container.get(attribute);
				if (url == null)
					value = null;
				else
					value = url.toString2();
				break;
				
			default:
				// Name, status and any other key are handed back exactly as stored.
				value = container.get(attribute); 
			}
			return value;
		}
	}	
}
