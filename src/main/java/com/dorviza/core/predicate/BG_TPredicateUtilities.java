package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Helpers over predicate trees. Predicates and rules do not define equals, so two predicates are
 * compared by content: they are equal when they pack to the same bytes, that is when they have the
 * same structure, attributes, operators and operands.
 */
public final class BG_TPredicateUtilities
{
  private BG_TPredicateUtilities()
  {
  }

  /**
   * True when both are null or both have the same content.
   */
  public static boolean equals(BG_IPredicate predicate1, BG_IPredicate predicate2)
  {
    if (predicate1 == predicate2)
    {
      return true;
    }
    if (predicate1 == null || predicate2 == null || predicate1.getClass() != predicate2.getClass())
    {
      return false;
    }
    byte[] packed1 = pack(predicate1);
    byte[] packed2 = pack(predicate2);
    if (packed1 == null || packed2 == null)
    {
      return false;
    }
    return Arrays.equals(packed1, packed2);
  }

  /**
   * A hash code that agrees with equals; 0 for null.
   */
  public static int hashCode(BG_IPredicate predicate)
  {
    if (predicate == null)
    {
      return 0;
    }
    byte[] packed = pack(predicate);
    return packed != null ? Arrays.hashCode(packed) : predicate.getClass().hashCode();
  }

  /**
   * The number of comparison predicates (rules) in the tree, inside compound and exists predicates
   * included.
   */
  public static int getRuleCount(BG_IPredicate predicate)
  {
    if (predicate instanceof BG_TComparisonPredicate)
    {
      return 1;
    }
    int count = 0;
    if (predicate instanceof BG_TCompoundPredicate)
    {
      BG_IPredicate[] predicates = ((BG_TCompoundPredicate) predicate).getPredicates();
      if (predicates != null)
      {
        for (BG_IPredicate child : predicates)
        {
          count += getRuleCount(child);
        }
      }
    }
    else if (predicate instanceof BG_TExistsPredicate)
    {
      count = getRuleCount(((BG_TExistsPredicate) predicate).getPredicate());
    }
    return count;
  }

  /**
   * The packed form, or null when the predicate holds something that cannot be packed.
   */
  private static byte[] pack(BG_IPredicate predicate)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      BG_TOutputStream stream = new BG_TOutputStream(bytes);
      stream.WriteObject(predicate);
      stream.GetDataOutputStream().flush();
      return bytes.toByteArray();
    }
    catch (IOException | RuntimeException e)
    {
      return null;
    }
  }
}
