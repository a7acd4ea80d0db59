package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

/**
 * The test that a comparison predicate applies to the value of its attribute. A rule that is not
 * filled in yet (an empty search string, a missing date) cannot be evaluated: canEvaluate() is then
 * false and evaluate() throws BG_TCannotEvaluateException.
 * <p>
 * Every rule has a public no-argument constructor that makes the default rule shown when a filter
 * row is added; the streams use it too when reading a rule back.
 */
public abstract class BG_IRule implements BG_IPackable, BG_IHumanReadable
{
  public abstract boolean canEvaluate();

  /**
   * Tests the value of an attribute, which may be null.
   *
   * @throws BG_TCannotEvaluateException when canEvaluate() is false.
   */
  public abstract boolean evaluate(Object object);

  /**
   * The default rule of the class, made with its no-argument constructor.
   *
   * @throws IllegalArgumentException when the class cannot be instantiated that way.
   */
  public static <R extends BG_IRule> R createDefaultRule(Class<R> ruleClass)
  {
    try
    {
      return ruleClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalArgumentException("no default rule for " + ruleClass.getName(), e);
    }
  }
}
