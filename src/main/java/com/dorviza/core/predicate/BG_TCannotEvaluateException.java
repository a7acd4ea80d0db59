package com.dorviza.core.predicate;

/**
 * Thrown by BG_IRule.evaluate when the rule is not complete enough to be evaluated.
 */
public class BG_TCannotEvaluateException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public BG_TCannotEvaluateException()
  {
    super("the rule cannot be evaluated");
  }
}
