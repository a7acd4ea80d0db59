package com.dorviza.core.predicate;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates predicates against objects of type T. The value of an attribute comes from the
 * dictionary, unless a rule evaluator is registered for the attribute; exists predicates go to the
 * exists evaluator registered for their collection, or else run over the elements of the collection
 * value the dictionary gives (an Iterable or an array).
 * <p>
 * Rules that cannot be evaluated yet (an empty search string, a missing date) set no condition: they
 * are left out of the compound predicates around them, and a predicate made only of such rules
 * holds for every object. canEvaluate tells whether all rules of a predicate can be evaluated.
 */
public class BG_TPredicateEvaluator<T>
{
  private BG_IDictionary<? super T> mDictionary;
  private final Map<String, BG_IRuleEvaluator<? super T>> mRuleEvaluators =
      new HashMap<String, BG_IRuleEvaluator<? super T>>();
  private final Map<String, BG_IExistsPredicateEvaluator<? super T>> mExistsPredicateEvaluators =
      new HashMap<String, BG_IExistsPredicateEvaluator<? super T>>();

  public BG_TPredicateEvaluator()
  {
  }

  public void setDictionary(BG_IDictionary<? super T> dictionary)
  {
    mDictionary = dictionary;
  }

  /**
   * Evaluates the rules on this attribute with the given evaluator instead of the dictionary value.
   */
  public void setRuleEvaluator(String attribute, BG_IRuleEvaluator<? super T> evaluator)
  {
    mRuleEvaluators.put(attribute, evaluator);
  }

  /**
   * Evaluates the exists predicates on this collection with the given evaluator.
   */
  public void setExistsPredicateEvaluator(String collection, BG_IExistsPredicateEvaluator<? super T> evaluator)
  {
    mExistsPredicateEvaluators.put(collection, evaluator);
  }

  /**
   * True when the object satisfies the predicate; a null predicate holds for every object.
   */
  public boolean evaluate(T object, BG_IPredicate predicate)
  {
    return evaluate(object, predicate, mDictionary);
  }

  /**
   * Same as evaluate(object, predicate), reading values from the given dictionary.
   */
  public boolean evaluate(T object, BG_IPredicate predicate, BG_IDictionary<? super T> dictionary)
  {
    Boolean result = evaluatePredicate(object, predicate, dictionary);
    return result == null || result.booleanValue();
  }

  /**
   * True when every rule of the predicate can be evaluated. A null predicate can.
   */
  public boolean canEvaluate(BG_IPredicate predicate)
  {
    if (predicate instanceof BG_TComparisonPredicate)
    {
      BG_IRule rule = ((BG_TComparisonPredicate) predicate).getRule();
      return rule != null && rule.canEvaluate();
    }
    if (predicate instanceof BG_TCompoundPredicate)
    {
      BG_IPredicate[] predicates = ((BG_TCompoundPredicate) predicate).getPredicates();
      if (predicates != null)
      {
        for (BG_IPredicate child : predicates)
        {
          if (!canEvaluate(child))
          {
            return false;
          }
        }
      }
      return true;
    }
    if (predicate instanceof BG_TExistsPredicate)
    {
      return canEvaluate(((BG_TExistsPredicate) predicate).getPredicate());
    }
    return true;
  }

  /**
   * The value of the predicate, or null when it sets no condition.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private Boolean evaluatePredicate(T object, BG_IPredicate predicate, BG_IDictionary<? super T> dictionary)
  {
    if (predicate instanceof BG_TComparisonPredicate)
    {
      BG_TComparisonPredicate comparison = (BG_TComparisonPredicate) predicate;
      BG_IRule rule = comparison.getRule();
      if (rule == null || !rule.canEvaluate())
      {
        return null;
      }
      String attribute = comparison.getAttribute();
      try
      {
        BG_IRuleEvaluator evaluator = mRuleEvaluators.get(attribute);
        if (evaluator != null)
        {
          return Boolean.valueOf(evaluator.evaluate(object, rule, attribute, dictionary));
        }
        Object value = dictionary != null ? ((BG_IDictionary) dictionary).get(object, attribute) : null;
        return Boolean.valueOf(rule.evaluate(value));
      }
      catch (BG_TCannotEvaluateException e)
      {
        return null;
      }
    }
    if (predicate instanceof BG_TCompoundPredicate)
    {
      BG_TCompoundPredicate compound = (BG_TCompoundPredicate) predicate;
      BG_IPredicate[] predicates = compound.getPredicates();
      if (predicates == null || compound.getOperator() == null)
      {
        return null;
      }
      boolean and = compound.getOperator() == BG_TCompoundPredicate.Operator.AND;
      Boolean result = null;
      for (BG_IPredicate child : predicates)
      {
        Boolean value = evaluatePredicate(object, child, dictionary);
        if (value == null)
        {
          continue;
        }
        result = value;
        // AND stops at the first false, OR and NOT (the negation of OR) at the first true.
        if (value.booleanValue() != and)
        {
          break;
        }
      }
      if (result != null && compound.getOperator() == BG_TCompoundPredicate.Operator.NOT)
      {
        result = Boolean.valueOf(!result.booleanValue());
      }
      return result;
    }
    if (predicate instanceof BG_TExistsPredicate)
    {
      BG_TExistsPredicate exists = (BG_TExistsPredicate) predicate;
      BG_IPredicate inner = exists.getPredicate();
      if (inner == null || !hasCondition(inner))
      {
        return null;
      }
      boolean found;
      BG_IExistsPredicateEvaluator evaluator = mExistsPredicateEvaluators.get(exists.getCollection());
      if (evaluator != null)
      {
        found = evaluator.evaluate(object, exists.getCollection(), inner, dictionary);
      }
      else
      {
        Object elements = dictionary != null ? ((BG_IDictionary) dictionary).get(object, exists.getCollection()) : null;
        found = anyElement(elements, inner, dictionary);
      }
      return Boolean.valueOf(exists.getOperator() == BG_TExistsPredicate.Operator.NOT_EXISTS ? !found : found);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private boolean anyElement(Object elements, BG_IPredicate predicate, BG_IDictionary<? super T> dictionary)
  {
    if (elements instanceof Iterable)
    {
      for (Object element : (Iterable<?>) elements)
      {
        if (evaluate((T) element, predicate, dictionary))
        {
          return true;
        }
      }
    }
    else if (elements != null && elements.getClass().isArray())
    {
      for (int i = 0; i < Array.getLength(elements); ++i)
      {
        if (evaluate((T) Array.get(elements, i), predicate, dictionary))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when the predicate holds at least one rule that can be evaluated.
   */
  private static boolean hasCondition(BG_IPredicate predicate)
  {
    if (predicate instanceof BG_TComparisonPredicate)
    {
      BG_IRule rule = ((BG_TComparisonPredicate) predicate).getRule();
      return rule != null && rule.canEvaluate();
    }
    if (predicate instanceof BG_TCompoundPredicate)
    {
      BG_IPredicate[] predicates = ((BG_TCompoundPredicate) predicate).getPredicates();
      if (predicates != null)
      {
        for (BG_IPredicate child : predicates)
        {
          if (hasCondition(child))
          {
            return true;
          }
        }
      }
      return false;
    }
    if (predicate instanceof BG_TExistsPredicate)
    {
      BG_IPredicate inner = ((BG_TExistsPredicate) predicate).getPredicate();
      return inner != null && hasCondition(inner);
    }
    return false;
  }
}
