package com.dorviza.core.predicate;

/**
 * Replaces the rule of a comparison predicate, for BG_TPredicateConverter. Returning the same rule
 * keeps the predicate; returning null removes it.
 */
public interface BG_IRuleConverter
{
  public BG_IRule convert(BG_IRule rule, String attribute);
}
