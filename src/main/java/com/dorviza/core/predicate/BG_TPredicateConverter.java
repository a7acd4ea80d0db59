package com.dorviza.core.predicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rewrites a predicate tree: each comparison predicate goes through the converter registered for
 * its attribute, or else through the one registered for the class of its rule or the nearest
 * superclass (BG_IRule.class catches every rule); exists predicates get their collection renamed by
 * the collection converter. Converters return null to remove a comparison; compound and exists
 * predicates left without operands are removed too. Parts that are not changed are kept as they are,
 * so converting without any change gives back the same predicate.
 */
public class BG_TPredicateConverter
{
  /** BG_IRuleConverter or BG_IPredicateConverter by rule class. */
  private final Map<Class<?>, Object> mClassConverters = new HashMap<Class<?>, Object>();
  /** BG_IRuleConverter or BG_IPredicateConverter by attribute. */
  private final Map<String, Object> mAttributeConverters = new HashMap<String, Object>();
  private BG_ICollectionConverter mCollectionConverter;

  public BG_TPredicateConverter()
  {
  }

  public void setConverter(Class<? extends BG_IRule> ruleClass, BG_IRuleConverter converter)
  {
    mClassConverters.put(ruleClass, converter);
  }

  public void setConverter(Class<? extends BG_IRule> ruleClass, BG_IPredicateConverter converter)
  {
    mClassConverters.put(ruleClass, converter);
  }

  public void setConverter(String attribute, BG_IRuleConverter converter)
  {
    mAttributeConverters.put(attribute, converter);
  }

  public void setConverter(String attribute, BG_IPredicateConverter converter)
  {
    mAttributeConverters.put(attribute, converter);
  }

  public void setConverter(BG_ICollectionConverter converter)
  {
    mCollectionConverter = converter;
  }

  /**
   * The converted predicate, or null when nothing of it is left. A null predicate gives null.
   */
  public BG_IPredicate convert(BG_IPredicate predicate)
  {
    if (predicate instanceof BG_TComparisonPredicate)
    {
      return convertComparison((BG_TComparisonPredicate) predicate);
    }
    if (predicate instanceof BG_TCompoundPredicate)
    {
      BG_TCompoundPredicate compound = (BG_TCompoundPredicate) predicate;
      BG_IPredicate[] predicates = compound.getPredicates();
      if (predicates == null || predicates.length == 0)
      {
        return compound;
      }
      List<BG_IPredicate> converted = new ArrayList<BG_IPredicate>(predicates.length);
      boolean changed = false;
      for (BG_IPredicate child : predicates)
      {
        BG_IPredicate result = convert(child);
        changed |= result != child;
        if (result != null)
        {
          converted.add(result);
        }
      }
      if (converted.isEmpty())
      {
        return null;
      }
      return changed ? compound.withPredicates(converted.toArray(new BG_IPredicate[converted.size()])) : compound;
    }
    if (predicate instanceof BG_TExistsPredicate)
    {
      BG_TExistsPredicate exists = (BG_TExistsPredicate) predicate;
      BG_IPredicate inner = convert(exists.getPredicate());
      if (inner == null)
      {
        return null;
      }
      String collection = exists.getCollection();
      if (mCollectionConverter != null)
      {
        collection = mCollectionConverter.convert(collection);
      }
      return exists.withPredicate(inner).withCollection(collection);
    }
    return predicate;
  }

  private BG_IPredicate convertComparison(BG_TComparisonPredicate comparison)
  {
    BG_IRule rule = comparison.getRule();
    Object converter = mAttributeConverters.get(comparison.getAttribute());
    if (converter == null && rule != null)
    {
      for (Class<?> c = rule.getClass(); converter == null && c != null; c = c.getSuperclass())
      {
        converter = mClassConverters.get(c);
      }
    }
    if (converter instanceof BG_IPredicateConverter)
    {
      return ((BG_IPredicateConverter) converter).convert(comparison);
    }
    if (converter instanceof BG_IRuleConverter)
    {
      BG_IRule result = ((BG_IRuleConverter) converter).convert(rule, comparison.getAttribute());
      if (result == null)
      {
        return null;
      }
      return result == rule ? comparison : comparison.withRule(result);
    }
    return comparison;
  }
}
