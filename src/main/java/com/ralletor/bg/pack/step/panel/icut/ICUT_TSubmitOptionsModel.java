/*
 * Extends the prep options model so that update registers default sheet options (plate, VPlate,
 * HPlate and four margins) and grouping keys (ExtId plus GroupingKey1 to GroupingKey4) before the
 * parent update runs. It always reports the output section as disabled and returns no marks
 * option.
 */
package com.ralletor.bg.pack.step.panel.icut;

import java.util.Hashtable;

public class ICUT_TSubmitOptionsModel extends ICUT_TPrepOptionsModel 
{
  public Object getMarksOption(String aFile)
  {
    return null;
  }
  public boolean IsOutputSectionDisabled()
  {
    return true;
  }
	/**
	 * registers the default sheet options (plate and margins)
	 */
	 private void registerSheetOptions()
	{          
    Hashtable opt = getOptions();
    setDefaultOption(opt, "Plate", "<ANY>");
    setDefaultOption(opt, "VPlate", "");
    setDefaultOption(opt, "HPlate", "");        
    setDefaultOption(opt, "TopMargin", "");
    setDefaultOption(opt, "BottomMargin", "");
    setDefaultOption(opt, "LeftMargin", "");
    setDefaultOption(opt, "RightMargin", "");
	}
	 
	private void registerGroupingKeys()
	{
		Hashtable opt = getOptions();
		setDefaultOption(opt, "ExtId", "");
		
		for (int i=1;i<=4;i++)
		{
			setDefaultOption(opt, "GroupingKey"+i, "");
		}
	}
	
    public void update()
    {
        try
        {
            iOptions = getOptions();
            // With no options table there is nothing to register defaults into, so both the
            // defaults and the parent update are skipped.
            if (iOptions == null)
                return;
            
            registerSheetOptions();
            registerGroupingKeys();
            
            //call super:
            super.update();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
  
}
