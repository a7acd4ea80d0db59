/*
 * Options panel for the pyramid conversion task. It creates one PYR_TOptionsModel and shares it
 * with the pyramid panel, the output panel and the multiple-input checkbox, then stacks them at
 * the top of the panel. update and launch are forwarded to those three children in the same order,
 * and launch also raises a deprecation warning.
 */
package com.ralletor.bg.pack.tools.pyramidfileconverter.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PYR_TOptionsPanel extends TGF_TAbstractOptionsPanel {

    private PYR_TOptionsModel iModel;
    private PYR_TPyramidPanel iCreateViewsPanel;
    private PYR_TOutputPanel  iOutputPanel;
    private TGC_TCheckBox     iCanHandleMultipleInput;

    public PYR_TOptionsPanel() {
        this(new PYR_TOptionsModel());
    }

    private PYR_TOptionsPanel(PYR_TOptionsModel aModel) {

        super(aModel);

        iModel = aModel;

        // Both localization databases are registered before any Loc.translate call, here or in the
        // child panels' constructors, which translate their captions.
        Loc.addDatabase("tgc");
        Loc.addDatabase("pyr");

        super.add(new JPanel(new BorderLayout()), BorderLayout.NORTH);

        iCreateViewsPanel = new PYR_TPyramidPanel(iModel);
        iOutputPanel = new PYR_TOutputPanel(iModel);
        // The checkbox is bound by the "CanHandleMultipleInput" key, which the model keeps in
        // ticket info rather than in the options map.
        iCanHandleMultipleInput = new TGC_TCheckBox (iModel,
                                                     Loc.translate("pyr.caption.canhandlemultipleinput"),
                                                     PYR_TOptionsModel.sCanHandleMultipleInput,
                                                     false);
        layoutOnPanel();
    }

    private void layoutOnPanel() {
        setLayout(new BorderLayout());


        JPanel templatesPanel = new JPanel(new BorderLayout(0,5));


        super.add(templatesPanel, BorderLayout.NORTH);

        JPanel outputPanel = new JPanel(new BorderLayout(5,0));
        templatesPanel.add(outputPanel, BorderLayout.NORTH);
        // The pyramid and output panels sit side by side in the upper row, and the checkbox sits
        // below them.
        templatesPanel.add (iCanHandleMultipleInput,
                            BorderLayout.CENTER);

        outputPanel.add(iCreateViewsPanel, BorderLayout.WEST);
        outputPanel.add(iOutputPanel, BorderLayout.CENTER);
    }
    /**
     * Updates the panel.
     */
    public void update() {

        iCreateViewsPanel.update();
        iOutputPanel.update();
        iCanHandleMultipleInput.update ();
    }


    /**
     * Launches the panel.
     */
    public void launch() {
        iCreateViewsPanel.launch();
        iOutputPanel.launch();
        iCanHandleMultipleInput.launch ();
        // The warning is raised on every launch, after all three children have launched.
        Msg.warning(this, "pyr.warning.deprecated");
    }


}
