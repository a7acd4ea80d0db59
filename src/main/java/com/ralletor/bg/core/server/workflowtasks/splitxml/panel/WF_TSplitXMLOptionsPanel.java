/*
 * Builds the split-XML task's options panel: an XPath template field, a keep-context checkbox and
 * a two-button radio group that chooses DOM or SAX parsing, each bound to a key in a
 * WF_TSplitXMLOptionsModel. The widgets are created on the first update call. Each later update
 * refreshes them from the model and then hands the model's chain inputs to the XPath field.
 */
package com.ralletor.bg.core.server.workflowtasks.splitxml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import javax.swing.Box;
import javax.swing.JRadioButton;

/**
 * Split XML options panel.
 */
public final class WF_TSplitXMLOptionsPanel
        extends TGF_TAbstractOptionsPanel {
    // Instance Variables

    private boolean mInitialized = false;
    // UI components.
    private TGC_TTemplateTextField mSplitXpathTextField;
    private TGC_TCheckBox mKeepContextToggle;
    private TGC_TRadioGroup2 mImplementation;

    static {
        // Registers the localization databases used by the translate calls in this class; this
        // runs once, when the class is loaded.
        Loc.addDatabase("applications");
        Loc.addDatabase("workflowtasks");
    }

    /**
     * These keys name the model options that the three widgets read and write.
     */
    private static final String PARAMETER_KEY_SPLIT_XPATH = "SPLIT_XPATH";
    private static final String PARAMETER_KEY_KEEP_CONTEXT = "KEEP_CONTEXT";
    /**
     * Holds a Boolean taken from the radio values: FALSE means DOM, TRUE means SAX.
     */
    private static final String PARAMETER_KEY_USE_SAX_PARSER = "USE_SAX_PARSER";

    public WF_TSplitXMLOptionsPanel() {
        super(new WF_TSplitXMLOptionsModel());
    }

    @Override
    public boolean isPackable() {
        return true;
    }

    @Override
    public void update() {
        if (!mInitialized) {
            initialize();

            mInitialized = true;
        }

        mSplitXpathTextField.update();
        mKeepContextToggle.update();
        mImplementation.update();

        // The chain inputs are set again on every update, after the refresh, so the XPath field
        // sees inputs that changed since the last call.
        mSplitXpathTextField.setInputs(getModel().getChainInputs());
    }

    private void initialize() {
        setOpaque(false);

        // A separate name set is built from the model's template names with "filenumber" and
        // "paddedfilenumber" removed, so the XPath field does not offer those two names.
        T_TName xpathNames = new T_TName();
        xpathNames.ImportKeys(getModel().getTemplateNames());
        xpathNames.UnDefine("filenumber");
        xpathNames.UnDefine("paddedfilenumber");

        mSplitXpathTextField = new TGC_TTemplateTextField(
                getModel(),
                PARAMETER_KEY_SPLIT_XPATH,
                new SN_TModel(xpathNames),
                false);
        mSplitXpathTextField.setColumns(25);
        mSplitXpathTextField.setRows(5);
        mSplitXpathTextField.setDisplayName(Loc.translate("splitxml.publishable.split_xpath"));
        // The XPath editor has to be installed before getXPathEditor is used on the next line.
        mSplitXpathTextField.installXPathEditor();
        mSplitXpathTextField.getXPathEditor().setSelectSiblingsSelected(true);

        TGC_TTemplateTextFieldContainer splitXPathContainer =
                new TGC_TTemplateTextFieldContainer(mSplitXpathTextField);

        mKeepContextToggle = new TGC_TCheckBox(
                getModel(),
                Loc.translate("splitxml.label.keepcontext"),
                PARAMETER_KEY_KEEP_CONTEXT);

        // Values and captions are parallel arrays: index 0 pairs FALSE with the DOM caption and
        // index 1 pairs TRUE with the SAX caption, and the tooltips below use the same indices.
        Object[] lImplementationValues = {Boolean.FALSE, Boolean.TRUE};
        String[] lImplementationCaptions = {
            Loc.translate("splitxml.label.usedomparser"),
            Loc.translate("splitxml.label.usesaxparser")
        };

        mImplementation = new TGC_TRadioGroup2(
                getModel(),
                PARAMETER_KEY_USE_SAX_PARSER,
                lImplementationValues,
                lImplementationCaptions);

        TGC_TParameterBox lParamBox = new TGC_TParameterBox();
        mImplementation.GetRadioButtons()[0].setToolTipText(Loc.translate("splitxml.tooltip.usedomparser"));
        mImplementation.GetRadioButtons()[1].setToolTipText(Loc.translate("splitxml.tooltip.usesaxparser"));

        // Both radio buttons go into one parameter box, which becomes a single row below.
        for (JRadioButton lRadioButton : mImplementation.GetRadioButtons()) {
            lParamBox.add(lRadioButton);
        }

        TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);

        BG_TTitledContainer splitXPathCnt =
                new BG_TTitledContainer(Loc.translate("splitxml.label.splitxpath"),
                splitXPathContainer);

        // The border and layout are set after all widgets are built and before anything is added.
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        setLayout(new BG_TPageBoxLayout());

        add(splitXPathCnt);
        // Leaves a 5-pixel vertical gap between the XPath block and the checkbox row.
        add(Box.createVerticalStrut(5));
        add(new TGC_TParameterContainer(lGroup, mKeepContextToggle));
        add(new TGC_TParameterContainer(lGroup, lParamBox));
    }
}
