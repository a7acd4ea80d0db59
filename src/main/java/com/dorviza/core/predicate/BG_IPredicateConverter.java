package com.dorviza.core.predicate;

/**
 * Replaces a comparison predicate as a whole, for BG_TPredicateConverter. Returning null removes
 * it.
 */
public interface BG_IPredicateConverter
{
  public BG_IPredicate convert(BG_IPredicate predicate);
}
