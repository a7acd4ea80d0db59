package com.dorviza.core.predicate;

/**
 * Gives the value of an attribute of an object, for BG_TPredicateEvaluator. A value a dictionary
 * does not know is null.
 */
public interface BG_IDictionary<T>
{
  public Object get(T object, String attribute);
}
