/*
 * Builds and maintains a combo for the "AntiAliasing" option that offers "None" plus the factors 2
 * up to a maximum, and wraps it in a labelled container placed in a caller-supplied group. update
 * checks the stored value and resets it to "None", with a warning for a bad number. getLocker
 * combines one locker per factor with OR, and setMaximumAntialiasingFactor rebuilds the choices
 * and clamps the stored value when the maximum shrinks.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;

import java.util.Vector;

/**
 * creates an antialiasing combo-box
 *
 */
public class IE_AntiAliasingCombo
{
	public static String sNoAntiAliasing = "None";	
	public static String sNoAntiAliasingLoc = "ie.rendering.option." + sNoAntiAliasing;
	
	
	private IE_OptionsModel iModel;
	private T_TName iSNTemplate;
	private TGC_TParameterGroup iLayout;
	
	/**
	 * Sizes the label array and bounds the valid factors; it must be at least 1, since index 0 is
	 * always written.
	 */
	private int iMaxAntiAliasFactor = 8;
	
  private TGC_TSmartCombo iAntiAliasCombo;
	private TGC_TParameterContainer iAntiAliasContainer;
	
	public IE_AntiAliasingCombo(IE_OptionsModel aModel, T_TName aSNTemplate, TGC_TParameterGroup aLayout, int aMaxAntiAliasFactor) {
		this.iModel = aModel;
		this.iSNTemplate = aSNTemplate;
		this.iLayout = aLayout;
		this.iMaxAntiAliasFactor = aMaxAntiAliasFactor;
		
		initialize();
	}

  private void initialize() {
      // initialize combobox

      String[] languageChoices = new String[iMaxAntiAliasFactor];
      Vector result = new Vector();
      // Example with a maximum of 4: limit is 4, i runs 1 to 3 and adds "2", "3", "4", giving
      // values [None, 2, 3, 4] with labels at indices 0 to 3.
      int startValue = 1;
      languageChoices[0] = Loc.translate(sNoAntiAliasingLoc);
      result.add(sNoAntiAliasing);

      int limit = startValue + iMaxAntiAliasFactor-1;
      for (int i = startValue; i < limit; i++) {
          String elt = Integer.toString(i+1);
          result.add(elt);
          languageChoices[i-startValue+1] = elt;
      }

      String txt_0 = Loc.translate("ie.rendering.label.antialiasing")+":";
      iAntiAliasCombo = new TGC_TSmartCombo(iModel, "AntiAliasing", result, languageChoices, iSNTemplate);
      iAntiAliasContainer = new TGC_TParameterContainer(iLayout, iAntiAliasCombo, txt_0, true);
      iAntiAliasContainer.getLabel().setLabelFor(iAntiAliasCombo);

  }
   
  public void update() {

      Object aaValue = iModel.getOption("AntiAliasing");
      // A null or non-string value is replaced by "None" without a warning.
      if (!(aaValue instanceof String)) {
          iModel.setOption("AntiAliasing", sNoAntiAliasing);
      } else {
          Boolean isValidValue = true;
          String strAAValue = (String) aaValue;
          // "None" in any letter case and values holding templates skip the numeric check and are
          // accepted as they are.
          if(!strAAValue.equalsIgnoreCase("None") && (!SmartName.ContainsTemplates(strAAValue))) {
            try {
                int value = Integer.parseInt(strAAValue);
                // With a maximum of 4, "3" passes while "1", "8" or "abc" fail and lead to the
                // warning and a reset to "None".
                isValidValue = value >= 2 && value <= iMaxAntiAliasFactor;
            } catch (NumberFormatException e) {
                isValidValue = false;
            }
          }
          if (!isValidValue) {
              Msg.warning(iAntiAliasCombo, Loc.translate("ie.rendering.warning.InvalidIntiAliasFactor"));
              iModel.setOption("AntiAliasing", sNoAntiAliasing);
          }
      }

      iAntiAliasCombo.update();
  }
  
  public TGC_TParameterContainer getOptionContainer() {
    return iAntiAliasContainer;
  }
  
  /**
   * One locker per factor from 2 to the maximum; a maximum below 2 leaves the list empty and
   * get(0) throws.
   */
  public TGC_ILocker getLocker() {
    Vector locks = new Vector();
    for (int i = 2; i <= iMaxAntiAliasFactor; i++) {
  	  locks.add(new TGC_TParameterLocker(iModel, "AntiAliasing", String.valueOf(i)));
    }
    // Pairs from the front are merged and appended until one remains, e.g. [L2, L3, L4] becomes
    // [L4, L2|L3], then [L4|(L2|L3)].
    while(locks.size() > 1) {
      locks.add(new TGC_TCompoundLocker((TGC_ILocker)locks.remove(0), (TGC_ILocker)locks.remove(0), TGC_TCompoundLocker.Operator.OR));
    }
    return (TGC_ILocker) locks.get(0);
  }

  public void setSNTemplate(T_TName aSNTemplate) {
    this.iSNTemplate = aSNTemplate;
    iAntiAliasCombo.setSNTemplate(this.iSNTemplate);
  }
  
  public void setMaximumAntialiasingFactor(int aMaxAntiAliasFactor) {
      
      Vector result = new Vector();
      // Built exactly as in initialize, so a maximum of 4 again yields [None, 2, 3, 4].
      String[] languageChoices = new String[aMaxAntiAliasFactor];
      int startValue = 1;
      languageChoices[0] = Loc.translate(sNoAntiAliasingLoc);
      result.add(sNoAntiAliasing);

      int limit = startValue + aMaxAntiAliasFactor-1;
      for (int i = startValue; i < limit; i++) {
          String elt = Integer.toString(i+1);
          result.add(elt);
          languageChoices[i-startValue+1] = elt;
      }

      iAntiAliasCombo.getCombo().SetChoices(result, languageChoices);
      // The stored value is checked only when the maximum shrinks; a numeric value no longer
      // listed becomes the last, largest entry, e.g. "6" with a new maximum of 4 becomes "4".
      if (aMaxAntiAliasFactor < iMaxAntiAliasFactor) {
          Object antiAlias = iModel.getOption("AntiAliasing");
          if (!(antiAlias instanceof String)) {
              iModel.setOption("AntiAliasing", sNoAntiAliasing);
          } else if (!SmartName.ContainsTemplates((String) antiAlias)) {
              if ( !result.contains(antiAlias)) {
            	  iModel.setOption("AntiAliasing", result.get(result.size()-1));
              }
          }
      }
      // Assigned only after the comparison above, which needs the old maximum.
      iMaxAntiAliasFactor = aMaxAntiAliasFactor;
      iAntiAliasCombo.update();
  }
  
}
