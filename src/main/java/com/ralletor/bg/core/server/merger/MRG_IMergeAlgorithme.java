/*
 * Setters set the dimensions, margin, gap and minimum fill percentage, and Merge turns an array of
 * MRG_IBB items into results.
 */
package com.ralletor.bg.core.server.merger;

public interface MRG_IMergeAlgorithme
{
   public void SetHeight(int pHeight);
   public void SetMaxHeight(int pMaxHeight);
   public void SetWidth(int pWidth);
   public void SetMargin(int pMargin);
   public void SetGap(int pGap);
   public void SetMinimumFillPercentage(int pPercentage);
   public MRG_TMergerResult [] Merge(MRG_IBB pBBs[]) 
									throws Exception;

}
