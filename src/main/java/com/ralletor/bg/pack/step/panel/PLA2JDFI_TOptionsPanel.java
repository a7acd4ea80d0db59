/*
 * Options panel for a step with two settings: a combo box offering the JDF versions "1.2" and
 * "1.3", created against the panel's model with the option name "JDFVersion", and a check box
 * created against the option name "MIME" with the initial value false. Both widgets are built on
 * the first call to update(); that call and every later one then refresh them from the model.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Vector;

import javax.swing.BoxLayout;

public class PLA2JDFI_TOptionsPanel extends TGF_TAbstractOptionsPanel
// == start
{

    static {
        // A static block runs once, when the class is initialized, which is before any instance
        // exists, so the database is registered before initialize() translates its captions.
        Loc.addDatabase("step2k"); // for "pla2jdfi.panel.caption.mime"
    }

    // class PLA2JDFI_TOptionsPanel extends TGF_TAbstractOptionsPanel
    // ---------------------------------------------------------------------------------------------
    // <Attributes>
    // ---------------------------------------------------------------------------------------------
    private boolean iInitialized = false;
    /**
     * Field initializers run after super(...) returns, so getModel() already yields the model
     * passed by the constructor, and the cast holds because that model is a
     * TGF_TDefaultOptionsModel.
     */
    private TGF_TDefaultOptionsModel iModel = (TGF_TDefaultOptionsModel) getModel();

    private TGC_TCheckBox iCreateMimeFile;
    private TGC_TComboBox iJdfVersion;
    // ---------------------------------------------------------------------------------------------
    // </Attributes>
    // ---------------------------------------------------------------------------------------------

    // class PLA2JDFI_TOptionsPanel extends TGF_TAbstractOptionsPanel
    // ---------------------------------------------------------------------------------------------
    // <Constructors>
    // ---------------------------------------------------------------------------------------------
    public PLA2JDFI_TOptionsPanel()
    // ==
    {
        super(new TGF_TDefaultOptionsModel());

    } // end_constructor
    // ---------------------------------------------------------------------------------------------
    // </Constructors>
    // ---------------------------------------------------------------------------------------------

    // class PLA2JDFI_TOptionsPanel extends TGF_TAbstractOptionsPanel
    // ---------------------------------------------------------------------------------------------
    // <Methods>
    // ---------------------------------------------------------------------------------------------
    public void update()
    // ==
    {
        // The flag makes initialize() run only once; without it every update would build new
        // widgets and add them to the panel again.
        if (!iInitialized) {
            initialize();
            iInitialized = true;
        }

        // Both widgets are null until initialize() has run, so these calls rely on the block above
        // having run first.
        iCreateMimeFile.update();
        iJdfVersion.update();

    } // end_method

    // ---------------------------------------------------------------------------------------------
    private void initialize()
    // ==
    {
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        // The jdf version combo
        Vector values = new Vector(2);
        // These are the values kept for the option; they pair by position with the label array
        // below, so "1.2" is shown as "JDF 1.2".
        values.add("1.2");
        values.add("1.3");

        iJdfVersion = new TGC_TComboBox(iModel, "JDFVersion", values, new String[] {
                "JDF 1.2", "JDF 1.3", });

        iCreateMimeFile = new TGC_TCheckBox(iModel, Loc.translate("pla2jdfi.panel.caption.mime"), "MIME", false);

        // PAGE_AXIS stacks the containers top to bottom in the order they are added, so the
        // version combo sits above the MIME check box; both share one parameter group.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup();
        add(new TGC_TParameterContainer(parameterGroup, iJdfVersion, Loc.translate("pla2jdfi.panel.caption.version") + ": "));
        add(new TGC_TParameterContainer(parameterGroup, iCreateMimeFile));

    } // end_method
    // ---------------------------------------------------------------------------------------------
    // </Methods>
    // ---------------------------------------------------------------------------------------------

} // end_class PLA2JDFI_TOptionsPanel
// == end
