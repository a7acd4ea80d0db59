package com.dorviza.core.predicate;

/**
 * Evaluates an exists predicate over one collection of an object: true when an element of the
 * collection satisfies the predicate. Registered with
 * BG_TPredicateEvaluator.setExistsPredicateEvaluator.
 */
public interface BG_IExistsPredicateEvaluator<T>
{
  public boolean evaluate(T object, String collection, BG_IPredicate predicate, BG_IDictionary<? super T> dictionary);
}
