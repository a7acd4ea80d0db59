/*
 * Options page for test runs: three checkboxes choose which tests run, and three text fields hold
 * the program and the two restart scripts. Each control is bound to a key of the inner Model.
 * Model defaults the three checkbox options to true, and a change to any option fires a property
 * change. The panel listens for that event and reruns checkOptions, so each text field is enabled
 * only while a checkbox that uses it is selected.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

public class DFE_TTestOptionsPanel extends TGF_TAbstractOptionsPanel {

    private TGC_TCheckBox iTestQueries;
    private TGC_TCheckBox iTestRestartDFE;
    private TGC_TCheckBox iTestRestartPrintController;
    private TGC_TTextField iProgram;
    private TGC_TTextField iRestartDFEScript;
    private TGC_TTextField iRestartPrintControllerScript;

    /**
     * Option keys are the string constants below; the controls and the defaults in update use the
     * same keys.
     */
    private static class Model extends TGF_TDefaultOptionsModel {

        public static String sTestQueries = "TestQueries";
        public static String sTestRestartDFE = "TestRestartDFE";
        public static String sTestRestartPrintController = "TestRestartPrintController";
        public static String sProgram = "Program";
        public static String sRestartDFEScript = "RestartDFEScript";
        public static String sRestartPrintControllerScript = "RestartPrintControllerScript";

        @Override
        public void update() {
            // Defaults are applied after the superclass update and only to options that are still
            // null, so values already set are kept.
            super.update();
            if (getOption(sTestQueries) == null) {
                setOption(sTestQueries, Boolean.TRUE);
            }
            if (getOption(sTestRestartDFE) == null) {
                setOption(sTestRestartDFE, Boolean.TRUE);
            }
            if (getOption(sTestRestartPrintController) == null) {
                setOption(sTestRestartPrintController, Boolean.TRUE);
            }
        }

        @Override
        public Object setOption(String key, Object value) {
            Object result = super.setOption(key, value);
            if (result != value) {
                firePropertyChange(key, result, value);
            }
            return result;
        }
    }

    public DFE_TTestOptionsPanel() {
        super(new Model());

        // The listener is registered on the model before the controls exist, so the model's enable
        // rules apply to every change after that.
        getModel().addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                checkOptions();
            }
        });

        iTestQueries = new TGC_TCheckBox(getModel(), "Test Queries", Model.sTestQueries);
        iTestRestartDFE = new TGC_TCheckBox(getModel(), "Test Restart DFE", Model.sTestRestartDFE);
        iTestRestartPrintController = new TGC_TCheckBox(getModel(), "Test Restart PrintController", Model.sTestRestartPrintController);
        iProgram = new TGC_TTextField(getModel(), Model.sProgram);
        iProgram.setColumns(40);
        iRestartDFEScript = new TGC_TTextField(getModel(), Model.sRestartDFEScript);
        iRestartDFEScript.setColumns(40);
        iRestartPrintControllerScript = new TGC_TTextField(getModel(), Model.sRestartPrintControllerScript);
        iRestartPrintControllerScript.setColumns(40);

        // The three restart fields share one parameter group and the top-level rows share another.
        TGC_TParameterGroup restartInner = new TGC_TParameterGroup();
        BG_TGroup restartOptions = new BG_TGroup("Restart options");
        restartOptions.setLayout(new BoxLayout(restartOptions, BoxLayout.PAGE_AXIS));
        restartOptions.add(new TGC_TParameterContainer(restartInner, iProgram, "PsExec:"));
        restartOptions.add(new TGC_TParameterContainer(restartInner, iRestartDFEScript, "Restart DFE script:"));
        restartOptions.add(new TGC_TParameterContainer(restartInner, iRestartPrintControllerScript, "Restart PrintController script:"));

        TGC_TParameterGroup inner = new TGC_TParameterGroup();
        setBorder(BorderFactory.createEmptyBorder(8, 20, 20, 20));
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        add(new TGC_TParameterContainer(inner, iTestQueries, ""));
        add(new TGC_TParameterContainer(inner, iTestRestartDFE, ""));
        add(new TGC_TParameterContainer(inner, iTestRestartPrintController, ""));
        add(Box.createVerticalStrut(5));  // gap
        add(new TGC_TParameterContainer(inner, restartOptions, ""));
        add(Box.createVerticalGlue());
    }

    /**
     * Calls update on each control and then reapplies the enable rules, since updates may change
     * which checkboxes are selected.
     */
    public void update() {
        iTestQueries.update();
        iTestRestartDFE.update();
        iTestRestartPrintController.update();
        iProgram.update();
        iRestartDFEScript.update();
        iRestartPrintControllerScript.update();
        checkOptions();
    }

    public void launch() {
        iTestQueries.launch();
        iTestRestartDFE.launch();
        iTestRestartPrintController.launch();
        iProgram.launch();
        iRestartDFEScript.launch();
        iRestartPrintControllerScript.launch();
    }

    private void checkOptions() {
        // The program field is needed by either restart test, so it stays enabled if at least one
        // restart checkbox is selected.
        iProgram.setEnabled(iTestRestartDFE.isSelected() || iTestRestartPrintController.isSelected());
        iRestartDFEScript.setEnabled(iTestRestartDFE.isSelected());
        iRestartPrintControllerScript.setEnabled(iTestRestartPrintController.isSelected());
    }
}
