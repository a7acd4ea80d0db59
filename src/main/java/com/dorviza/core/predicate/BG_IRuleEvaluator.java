package com.dorviza.core.predicate;

/**
 * Evaluates the rules on one attribute in its own way, for attributes that are no plain dictionary
 * value (a state combined from several columns, a time difference, ...). Registered with
 * BG_TPredicateEvaluator.setRuleEvaluator.
 */
public interface BG_IRuleEvaluator<T>
{
  public boolean evaluate(T object, BG_IRule rule, String attribute, BG_IDictionary<? super T> dictionary);
}
