/*
 * Builds a settings panel with two controls bound to one default options model: a units selector
 * offering millimetres or inches, and an integer field for the number of decimals used with units.
 * The model is created here and handed to the superclass, and both controls store their values in
 * it under the keys "Imp2RepUnits" and "Imp2ReportUnitsDecimals". Each control is wrapped with a
 * translated label in one shared parameter group, and update() forwards to both controls.
 */
package com.ralletor.bg.print.impose.imp2report.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Vector;

//==============================================================================
/**
*<p>Description: Definition of the options panel of the report plugin</p>
*/
//==============================================================================


public class IMP2Report_TOptionsPanel
  extends TGF_TAbstractOptionsPanel
{
  static {
	  // The static block runs when the class loads, so the "imp2report" translations are
	  // registered before any constructor call translates a key.
	  Loc.addDatabase("imp2report");
  }

  private TGC_TComboBox iUnitsList;
  private TGC_TNumericField iUnitsDecimalsField;

  public IMP2Report_TOptionsPanel()
  {
    super(new TGF_TDefaultOptionsModel());

    setBorder(BG_TBorderFactory.createDefaultTitledBorder( null ) );
    // The cast holds because the constructor passed a TGF_TDefaultOptionsModel to the superclass
    // just above.
    TGF_TDefaultOptionsModel model = (TGF_TDefaultOptionsModel)getModel();

    //Choice of units
    Vector initialDialogUnitValue = new Vector(2);
    initialDialogUnitValue.addElement("mm");
    initialDialogUnitValue.addElement("in");
    // These names pair with the values by position: index 0 shows the mm label for "mm", and index
    // 1 shows the inch label for "in".
    String[] initialDialogUnitDisplayNames = new String[]{
        Loc.translate("imp2report.task.panel.units.option.mm"),
        Loc.translate("imp2report.task.panel.units.option.in")
    };

    iUnitsList = new TGC_TComboBox(model, "Imp2RepUnits", initialDialogUnitValue , initialDialogUnitDisplayNames);
    iUnitsList.setDisplayName(Loc.translate("imp2report.task.panel.units.label"));

    //Number of decimals to be used for unit field
    iUnitsDecimalsField = new TGC_TNumericField(model, "Imp2ReportUnitsDecimals", 2, Integer.class);
    iUnitsDecimalsField.setColumns(6);
    iUnitsDecimalsField.setDisplayName(Loc.translate("imp2report.task.panel.unitsdecimals.label"));

    //Group of all parameters
    TGC_TParameterGroup group = new TGC_TParameterGroup();

    //Layout and container for each parameter
    setLayout(new BG_TPageBoxLayout());

    // The container labels reuse the display-name keys with a trailing colon, so one translation
    // change affects both.
    add(new TGC_TParameterContainer(group, iUnitsList,
                                    Loc.translate("imp2report.task.panel.units.label") + ":"));
    add(new TGC_TParameterContainer(group, iUnitsDecimalsField,
                                    Loc.translate("imp2report.task.panel.unitsdecimals.label") + ":"));
  }

  public void update()
  {
    iUnitsList.update();
    iUnitsDecimalsField.update();
  }
}
