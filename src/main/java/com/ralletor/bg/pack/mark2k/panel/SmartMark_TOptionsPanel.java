/*
 * Builds a Swing options form whose widgets are bound to a SmartMark_TOptionsModel through
 * property names such as GMF, GMFBack, ReplaceGMF, AllPages, UseBackGMF, FitMargins and
 * MarkSetAtBack. The constructor creates the widgets and stacks them in containers that share one
 * parameter group, with gradient separators between sections. It then sets up a parameter manager
 * whose lockers are keyed to the AllPages and UseBackGMF properties. A model listener reruns the
 * manager when either of those two properties changes, and update() refreshes every bound widget
 * and then the manager.
 */
package com.ralletor.bg.pack.mark2k.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;

/*
 * SmartMark_TOptionsPanel.java
 *
 * Options panel class for the SmartMark pack
 *
 */
public class SmartMark_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
// ************************************
// CLASS Loc
// ************************************
// register the smartmark localization database
  static{
    // Runs once when the class loads, so the smartmark keys are registered before any constructor
    // calls Loc.translate on them.
    Loc.addDatabase("smartmark");
  }

// ************************************
// INTERNAL CLASS PropertyChangeHandler
// ************************************
// listen for some property changes
  private class PropertyChangeHandler implements PropertyChangeListener{
    public void propertyChange(PropertyChangeEvent pvEvent) {
      String lvName = pvEvent.getPropertyName();
      // Only these two names are handled because they are the only properties the lockers built in
      // the constructor are keyed to; other changes leave lock states as they are.
      if(lvName.equals("AllPages") || lvName.equals("UseBackGMF")) {
        // iParameterManager is assigned only at the end of the constructor, so this handler relies
        // on that assignment having happened.
        iParameterManager.update();
      }
    }
  }


// ************************************
// PRIVATE ATTRIBUTES
// ************************************
  private SmartMark_TOptionsModel iModel;
  private TGC_TMarksComboBox iCoB_regMark;
  private TGC_TMarksComboBox iCoB_regMarkBack;
  private TGC_TComboBox iCB_ReplaceMarkSet;
  private TGC_TCheckBox iCB_LoadOnAllPages;
  private TGC_TCheckBox iCB_UseSetForBack;
  private TGC_TCheckBox iCB_FitMargins;
  private TGC_TCheckBox iCB_MarksAtBottom;
  private TGC_TParameterManager iParameterManager;


// ************************************
// PUBLIC METHODS
// ************************************
  public SmartMark_TOptionsPanel() throws Exception {
    super(new SmartMark_TOptionsModel());
    setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
    // The cast holds because the constructor passed a new SmartMark_TOptionsModel to super.
    iModel = (SmartMark_TOptionsModel)getModel();
    iModel.addPropertyChangeListener(new PropertyChangeHandler());
    iModel.setAllowPublicParameters(true);

    // create and configure all components
    iCoB_regMark = new TGC_TMarksComboBox("GMF", iModel);
    iCoB_regMark.setDisplayName(Loc.translate("mark2k.panel.caption.regmark"));

    iCB_LoadOnAllPages = new TGC_TCheckBox(iModel, Loc.translate("mark2k.panel.caption.allpages"), "AllPages",false);
    iCB_UseSetForBack = new TGC_TCheckBox(iModel, Loc.translate("mark2k.panel.caption.setonback"), "UseBackGMF",false);
    iCoB_regMarkBack = new TGC_TMarksComboBox("GMFBack", iModel);
    iCoB_regMarkBack.setDisplayName(Loc.translate("mark2k.panel.caption.regmarkback"));

    // Values and captions pair by index for ReplaceGMF: index 0 maps FALSE to the addset caption
    // and index 1 maps TRUE to the replaceset caption, so both arrays must keep the same order and
    // length.
    Vector lvValues = new Vector(2);
    lvValues.addElement(Boolean.FALSE); lvValues.addElement(Boolean.TRUE);
    String[] lvCaptions = new String[] { Loc.translate("mark2k.panel.caption.addset"),
                                         Loc.translate("mark2k.panel.caption.replaceset") };
    iCB_ReplaceMarkSet = new TGC_TComboBox(iModel, "ReplaceGMF", lvValues, lvCaptions);

    iCB_FitMargins = new TGC_TCheckBox(iModel, Loc.translate("mark2k.panel.caption.fitmargins"), "FitMargins",false);
    iCB_MarksAtBottom = new TGC_TCheckBox(iModel, Loc.translate("mark2k.panel.caption.marksatbottom"), "MarkSetAtBack",false);

    // re-organize checkboxes in parameter boxes
    TGC_TParameterGroup lvParamGrp = new TGC_TParameterGroup(true);
    TGC_TParameterBox lvSQpRow1 = new TGC_TParameterBox();
    // The 14-pixel strut indents the back-side checkbox under the all-pages checkbox.
    lvSQpRow1.add(Box.createHorizontalStrut(14));
    lvSQpRow1.add(iCB_UseSetForBack);

    TGC_TParameterBox lvSQpRow2 = new TGC_TParameterBox();
    // The 42-pixel strut indents this row 28 pixels deeper than the checkbox row above, so the
    // back mark combo reads as nested under it; the 4-pixel strut spaces the label from the combo.
    lvSQpRow2.add(Box.createHorizontalStrut(42));
    lvSQpRow2.add(new JLabel(Loc.translate("mark2k.panel.caption.regmarkback") + ":"));
    lvSQpRow2.add(Box.createHorizontalStrut(4));
    lvSQpRow2.add(iCoB_regMarkBack);

    setLayout(new BG_TPageBoxLayout());
    add(new TGC_TParameterContainer(lvParamGrp, iCB_ReplaceMarkSet, null));
    add(new TGC_TParameterContainer(lvParamGrp, iCoB_regMark, Loc.translate("mark2k.panel.caption.regmark") + ":",true));
    add(TGC_TParameterSeparator.createGradientSeparator());
    add(new TGC_TParameterContainer(lvParamGrp, iCB_LoadOnAllPages));
    add(new TGC_TParameterContainer(lvParamGrp, lvSQpRow1));
    add(new TGC_TParameterContainer(lvParamGrp, lvSQpRow2, null, true));
    add(TGC_TParameterSeparator.createGradientSeparator());
    add(new TGC_TParameterContainer(lvParamGrp, iCB_MarksAtBottom));
    add(new TGC_TParameterContainer(lvParamGrp, iCB_FitMargins));

    // create the parameter manager
    TGC_TParameterUnlocker lvUnlocker = new TGC_TParameterUnlocker(iModel, "AllPages", Boolean.TRUE);
    // The back-side row is governed by both unlockers joined with OR, while the UseBackGMF
    // checkbox depends only on AllPages being TRUE.
    TGC_TParameterUnlocker lvBackUnlocker = new TGC_TParameterUnlocker(iModel, "UseBackGMF", Boolean.TRUE);
    TGC_TCompoundLocker lvDisplacedMarksLocker = new TGC_TCompoundLocker(TGC_TCompoundLocker.Operator.OR,
                                                                         new TGC_ILocker[] { lvUnlocker, lvBackUnlocker });
    // Created after all rows exist because each addLocker call attaches a locker to an already
    // built component or row.
    iParameterManager = new TGC_TParameterManager();
    iParameterManager.addLocker(iCB_UseSetForBack, lvUnlocker);
    iParameterManager.addLocker(lvSQpRow2, lvDisplacedMarksLocker);
  }

  public void update() {
    // Reloads each bound widget from the model, then reapplies the lock states through the
    // parameter manager.
    iCB_ReplaceMarkSet.update();
    iCoB_regMark.update();
    iCoB_regMarkBack.update();
    iCB_LoadOnAllPages.update();
    iCB_UseSetForBack.update();
    iCB_MarksAtBottom.update();
    iCB_FitMargins.update();
    iParameterManager.update();
  }
}
