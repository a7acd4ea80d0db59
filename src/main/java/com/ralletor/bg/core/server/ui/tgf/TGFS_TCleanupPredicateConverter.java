package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * Rule converter used when cleaning up predicate rules.
 * A rule is kept only if a template exists for the attribute and the rule
 * is of the template's rule class; otherwise it is dropped.
 */
class TGFS_TCleanupPredicateConverter implements BG_IRuleConverter
{
	// the templates identified by their attribute name
	private Map<String, BG_TTemplate> mTemplates;

	/**
	 * Construct a TGFS_TCleanupPredicateConverter for the given templates
	 *
	 * @param inTemplates
	 */
	public TGFS_TCleanupPredicateConverter(BG_TTemplate[] inTemplates) 
	{
		// If two templates share an attribute, the later one replaces the earlier.
		mTemplates = new HashMap<String, BG_TTemplate>();
		for (BG_TTemplate t: inTemplates)
			mTemplates.put(t.getAttribute(), t);
	}

	/**
	 * @see com.dorviza.core.predicate.BG_IRuleConverter#convert(BG_IRule, String)
	 */
	public BG_IRule convert(BG_IRule inRule, String inAttribute)
	{
		// do we have a template for the given attribute?
		BG_TTemplate t = mTemplates.get(inAttribute);
		// Returning null drops the rule.
		if (t == null)
			return null;

		// is the current predicate rule of correct type?
		return (inRule.getClass().equals(t.getRuleClass()) ? inRule : null);
	}
}
