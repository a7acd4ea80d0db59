package com.dorviza.core.predicate;

/**
 * Renames the collection of exists predicates, for BG_TPredicateConverter.
 */
public interface BG_ICollectionConverter
{
  public String convert(String collection);
}
