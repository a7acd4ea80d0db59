/*
 * Combines several lockers into one whose isLocked applies AND or OR over them, stopping at the
 * first locker that settles the answer; the two-locker constructors use AND unless given an
 * operator.
 */
package com.ralletor.bg.core.server.ui.tgc.panel;

/**
 * Compound locker combine at least two possible lockers with a boolean operation (AND/OR)
 * 
 */
public class TGC_TCompoundLocker implements TGC_ILocker
{
  /**
   * Boolean operation
   * 
   */
  public enum Operator
  {
    AND, OR
  }

  private Operator mOperator;
  private TGC_ILocker[] mLockers;


  public TGC_TCompoundLocker(final TGC_ILocker someLockerA, final TGC_ILocker someLockerB)
  {
    this(Operator.AND, someLockerA, someLockerB);
  }


  public TGC_TCompoundLocker(final TGC_ILocker someLockerA, final TGC_ILocker someLockerB, final Operator aBooleanOperation)
  {
    this(aBooleanOperation, someLockerA, someLockerB);
  }


  /**
   * The varargs array is stored as is, and a null operator makes the switch in isLocked throw
   * NullPointerException.
   */
  public TGC_TCompoundLocker(final Operator aBooleanOperation, final TGC_ILocker... someLockers)
  {
    super();
    mOperator = aBooleanOperation;
    mLockers = someLockers;
  }


  @Override
  public boolean isLocked()
  {
    // With AND, an empty array gives true because no locker clears it; with OR, it gives false.
    boolean lReturn = true;
    switch (mOperator)
    {
      case AND:
        for (final TGC_ILocker lLocker : mLockers)
        {
          if (!lLocker.isLocked())
          {
            lReturn = false;
            break;
          }
        }
        break;
      case OR:
        lReturn = false;
        for (final TGC_ILocker lLocker : mLockers)
        {
          if (lLocker.isLocked())
          {
            lReturn = true;
            break;
          }
        }
        break;
      default:
        lReturn = false;
        break;
    }
    return lReturn;
  }
}
