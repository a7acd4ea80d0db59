package com.ralletor.bg.core.server.merger;

/**
<br>This is the
<strong>Repro To Film</strong> matrix
<strong>Merge</strong> algorithem.
 This algorithm adds some margins and gaps round each box. It tries to rotate
 boxes to have the best place in the available height/width as possible.
 <br>Following settings are configured for this algorithm:
 <table border="1">
  <tr>
   <td><strong>Name</strong></td>
   <td><strong>Default</strong></td>
   <td><strong>Description</strong></td>
  </tr><tr>
    <td>Margin</td>
    <td>0</td>
    <td>Amount of whitespace outside the report (on the rip)</td>
  </tr><tr>
    <td>Gap</td>
    <td>0</td>
    <td>Amount of whitespace inside the report (on the rip)</td>
  </tr>
 </table>
*/
public class MRG_TR2FMergeAlgorithm implements MRG_IMergeAlgorithme {

  /**
   * All settings default to 0 until the setters are called.
   */
  private int iMargin = 0;

  private int iGap = 0;

  private int iHeight = 0;

  private int iWidth = 0;


  /**
   The constructor for this algorithm.
  */
  public MRG_TR2FMergeAlgorithm() {
    super();
  }

  /**
   This method sets the margin.
   @param aMargin the margin
  */
  public void SetMargin(int aMargin) {
    iMargin = aMargin;
  }

  /**
   This method sets the gap.
   @param aGap the gap
  */
  public void SetGap(int aGap) {
    iGap = aGap;
  }

  /**
   This method sets the height.
   @param aHeight the height
  */
  public void SetHeight(int aHeight) {
    iHeight = aHeight;
  }

  /**
   This method is only here because the interface needs it.
   @param aMaxHeight ignored
  */
  public void SetMaxHeight(int aMaxHeight)
  {
	  // Is not used
  }

  /**
   This method sets the width.
   @param aWidth the width
  */
  public void SetWidth(int aWidth) {
    iWidth = aWidth;
  }

  /**
   This method is only here because the interface needs it.
   @param aMinFill ignored
  */
  public void SetMinimumFillPercentage(int aMinFill)
  {
	  // Is not used
  }

  /**
   This method will merge each of the given ibb's into its own result.
   The result-vector contains the objects to get the resulting position and
   turn for the ibb's they are passed. Following parameters are given to this
   method: The margin, the gap aand the height/width.
   @param aIBBs an array with ibb's to merge
   @return the result
  */
  public MRG_TMergerResult[] Merge(MRG_IBB[] aIBBs) {
    // Produces exactly one result per ibb, at the same index.
    MRG_TMergerResult[] result = new MRG_TMergerResult[aIBBs.length];

    for (int i=0; i<aIBBs.length; i++) {
      // We want to fit this ibb in a merger result with each having only 1 ibb in.
      // Else this mergeoption isn't matching as an rr2film algorythm.
      int turn = 0;
      // Box in box tests if there is more fit rotated or not (get the largest size of the ibb)
      int bb = MRG_TUtlMethods.BoxInBox(iHeight - (2 * iMargin), iWidth - (2 * iMargin),
                                        aIBBs[i].GetVSize() + (2 * iGap),
                                        aIBBs[i].GetHSize() + (2 * iGap),
                                        aIBBs[i].GetTurn());

      // 2 means the box fits rotated
      if (bb == 2) {
        // Any BoxInBox answer other than 2, including no fit at all, leaves the box unrotated.
        turn = 1;
      }

      MRG_TMergerResult mr;

      if (turn == 0) {
        // The result size adds the margins but not the gap; the gap only affects the fit test.
        mr = new MRG_TMergerResult(1,
                                   aIBBs[i].GetVSize() + (2 * iMargin),
                                   aIBBs[i].GetHSize() + (2 * iMargin));

        // The origin of the total merger result is 0, so this box starts with margin
        mr.AddEntry(aIBBs[i], new MRG_TMergePosition(iMargin, iMargin, 0));
      } else {
        // When rotated, width and height swap and the box is placed at 90 degrees.
        mr = new MRG_TMergerResult(1,
                                   aIBBs[i].GetHSize() + (2 * iMargin),
                                   aIBBs[i].GetVSize() + (2 * iMargin));
        mr.AddEntry(aIBBs[i], new MRG_TMergePosition(iMargin, iMargin, 90));
      }

      result[i] = mr;
    }

    return result;
  }

}
