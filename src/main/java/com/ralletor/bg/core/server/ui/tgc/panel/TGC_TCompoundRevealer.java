package com.ralletor.bg.core.server.ui.tgc.panel;

/** Revealer check whether a combination of revealers is fulfilled.
 * Optionally the two conditions can be combined with an AND or OR.
 *
 */
public class TGC_TCompoundRevealer implements TGC_IRevealer
{
   /**
    * This enum is separate from TGC_TCompoundLocker.Operator; the two are not interchangeable.
    */
   public static enum Operator {AND, OR}

   private TGC_IRevealer mRevealer1;
   private TGC_IRevealer mRevealer2;
   private Operator mOperator;

   /** Creates some conditions that must all be fulfilled. (AND)
    */
   public TGC_TCompoundRevealer(TGC_IRevealer parameterRevealer1,
                                TGC_IRevealer parameterRevealer2)
   {
      this(parameterRevealer1, parameterRevealer2, Operator.AND);
   }

   /** Creates some conditions using the specified logical operator for its conditions.
    */
   public TGC_TCompoundRevealer(TGC_IRevealer revealer1,
                                TGC_IRevealer revealer2,
                                Operator operator)
   {
      mRevealer1 = revealer1;
      mRevealer2 = revealer2;
      mOperator = operator;
   }

   /**
    * {@inheritDoc}
    * @see com.ralletor.bg.core.server.ui.tgc.panel.TGC_IRevealer#isVisible()
    */
   @Override
   public boolean isVisible()
   {
      // operator must not be null, because switching on a null enum throws NullPointerException.
      switch (mOperator)
      {
      case AND:
         // Evaluation short-circuits, so the second revealer is not asked once the first has
         // decided the result.
         return mRevealer1.isVisible() && mRevealer2.isVisible();
      case OR:
         return mRevealer1.isVisible() || mRevealer2.isVisible();
      default:
         return false;
      }
   }
}
