package com.ralletor.bg.core.server.ui.tgc.panel;

/** Concealer check whether a combination of concealers is fulfilled.
 * It simply negates the result of a TCompoundRevealer's isVisible().
 * Optionally the two conditions can be combined with an AND or OR.
 *
 */
public class TGC_TCompoundConcealer implements TGC_IRevealer
{
   private TGC_TCompoundRevealer mRevealer;

   /** Creates some conditions that must all be fulfilled. (AND)
    */
   public TGC_TCompoundConcealer(TGC_IRevealer concealer1,
                                 TGC_IRevealer concealer2)
   {
      this(concealer1, concealer2, TGC_TCompoundRevealer.Operator.AND);
   }

   /** Creates some conditions using the specified logical operator for its conditions.
    *
    */
   public TGC_TCompoundConcealer(TGC_IRevealer concealer1,
                                 TGC_IRevealer concealer2,
                                 TGC_TCompoundRevealer.Operator operator)
   {
      // The wrapped revealer uses the same operator; the negation happens in isVisible.
      mRevealer = new TGC_TCompoundRevealer(concealer1, concealer2, operator);
   }

   @Override
   public boolean isVisible()
   {
      // Because of the negation, AND hides only when both revealers are visible, and OR hides when
      // either one is visible.
      return !mRevealer.isVisible();
   }
}
