package com.ralletor.bg.core.server.merger;

import java.util.Iterator;

import org.jdom.Element;

/**
 Template based merge algorithm that puts each ibb in its own merger result.
*/
class MRG_TSimpleTemplateMergeAlgorithm
	extends MRG_TTemplateBasedMergeAlgorithm
{

	//-----------------------------------------------------------------------*/
  /**
    Constructor of MRG_TSimpleTemplateMergeAlgorithm.
  */
	public MRG_TSimpleTemplateMergeAlgorithm()
	{
		super();
	}

	//-----------------------------------------------------------------------*/
  /**
    This method prints out the configuration parameters.
    @param aConfig the configuration element to work with.
  */
	public void Initialize(org.jdom.Element aConfig)
		throws Exception
	{
		// Print out the parameters that are coming in
		Iterator it = aConfig.getChildren().iterator();
		Element tmp;

		System.out.println("MRG_TSimpleTemplateMergeAlgorithm parameters:");
		while (it.hasNext())
		{
			tmp = (Element)it.next();
			System.out.println(tmp.getName() + ":" + tmp.getText());
		}
		System.out.println("MRG_TSimpleTemplateMergeAlgorithm -----------");
	}

	//-----------------------------------------------------------------------*/
  /**
    This method will chek if the algorithm can use the given parameters to create
    a mergeresult.
    @param aTargetHeight the target height
    @param aTargetWidth the target width
    @param aInksOnSepFilm true if inks are on separate films
    @return always true
  */
	public boolean Accepts(int aTargetHeight, int aTargetWidth, boolean aInksOnSepFilm)
		throws Exception
	{
		// Simple just accepts any ROLL
		return true;
	}


	//-----------------------------------------------------------------------*/
  /**
    This method will merge each of the given ibb's into its own result.
    @param aIBBs an array with ibb's to merge
    @return the result
  */
	public MRG_TMergerResult[] Merge(MRG_IBB[] aIBBs)
	{
    // One result per ibb, at the same index. The margin, gap and size fields are inherited.
    MRG_TMergerResult[] result = new MRG_TMergerResult[aIBBs.length];

    for (int i=0; i < aIBBs.length; i++)
    {
      // We want to fit this ibb in a merger result with each having only 1 ibb in.
      // Else this mergeoption isn't matching as an rr2film algorythm.
      int turn = 0;
      // Box in box tests if there is more fit rotated or not (get the largest size of the ibb)
      int bb = MRG_TUtlMethods.BoxInBox(iHeight - (2 * iMargin), iWidth - (2 * iMargin),
                                        aIBBs[i].GetVSize() + (2 * iGap),
                                        aIBBs[i].GetHSize() + (2 * iGap),
                                        aIBBs[i].GetTurn());

      // 2 means the box fits rotated
      if (bb == 2)
      {
        turn = 1;
      }

      MRG_TMergerResult mr;

      if (turn == 0)
      {
        // The result size includes the margins but not the gap, and the box is placed at the
        // margin offset.
        mr = new MRG_TMergerResult(1,
                                   aIBBs[i].GetVSize() + (2 * iMargin),
                                   aIBBs[i].GetHSize() + (2 * iMargin));

        // The origin of the total merger result is 0, so this box starts with margin
        mr.AddEntry(aIBBs[i], new MRG_TMergePosition(iMargin, iMargin, 0));
      } else
      {
        // When rotated, the sizes swap and the box is placed at 90 degrees.
        mr = new MRG_TMergerResult(1,
                                   aIBBs[i].GetHSize() + (2 * iMargin),
                                   aIBBs[i].GetVSize() + (2 * iMargin));
        mr.AddEntry(aIBBs[i], new MRG_TMergePosition(iMargin, iMargin, 90));
      }

      result[i] = mr;
    }

    return result;

	}

	//end MRG_TSimpleTemplateMergeAlgorithm class
}
