/*
 * Extends the shared document-inks panel with two proofing rows: a checkbox bound to
 * ErrorIfUnregisteredInksPresent and a warning label about PantoneLive. The layout is rebuilt from
 * the inherited containers with these rows inserted. update() runs the base update, loads the
 * model's template names on its first call only, refreshes the warning label and defaults the
 * checkbox option to "false". A listener on the model refreshes the warning whenever the selected
 * inks change.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_DocumentInksPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

public class IEPrf_DocumentInksPanel extends IE_DocumentInksPanel
{
    private IEPrf_OptionsModel iModel;
    private T_TName iSNTemplate;
    private SN_TModel iSNModel;

    private TGC_TTemplateCheckBox iFailIfUnregisteredInksPresent;
    private TGC_TParameterContainer iFailIfUnregisteredInksPresentContainer;
    private TGC_TLabel iPantoneLiveInk;
    private TGC_TParameterContainer iPantoneLiveContainer;

    /**
     * Set after the first update() so the template names are read from the model only once.
     */
    private boolean initialized = false;

    //--------------------------------------------------------------------------------------------------------------------------------

    public IEPrf_DocumentInksPanel(IEPrf_OptionsModel theModel)
    {
        // The base constructor builds the inherited containers and iLayout that the code below
        // uses.
        super(theModel);

        iModel = theModel;

        initializeComponents();
        buildOnPanel();

        //add a listener for selected Inks changes
        ProofDocumentInksPanelListener listener = new ProofDocumentInksPanelListener();
        iModel.addOptionChangeListener(listener);
    }//-constructor

    //--------------------------------------------------------------------------------------------------------------------------------

    private void initializeComponents()
    {
        //SmartName
        iSNTemplate = new T_TName();
        // Starts with empty template names; the first update() replaces them with the model's
        // names.
        iSNModel = new SN_TModel();
    
        //FailIfUnregisteredInksPresent
        String labelValue = Loc.translate("ie.documentInks.label.failifunregisteredinkspresent");
        iFailIfUnregisteredInksPresent = new TGC_TTemplateCheckBox(iModel, "ErrorIfUnregisteredInksPresent", labelValue, iSNModel);
        iFailIfUnregisteredInksPresentContainer = new TGC_TParameterContainer(iLayout, iFailIfUnregisteredInksPresent, "", false);

        //PantoneLive warning
        iPantoneLiveInk = new TGC_TLabel(Loc.translate("ie.documentInks.label.PantoneLiveLicenseNotAvailable"), BG_TImageIcon.LoadImageFor("rule-warning-list.png"),
                                                       SwingConstants.CENTER);
        iPantoneLiveContainer = new TGC_TParameterContainer(iLayout, iPantoneLiveInk, "", false);
    }//-initializeComponents

    //--------------------------------------------------------------------------------------------------------------------------------

    private void buildOnPanel()
    {
        // Removes whatever the base constructor added, then adds the inherited rows again with the
        // two new rows between the manual ink table and the hideable separator.
        removeAll();

        add(iSelectedInksContainer);
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(iCriteriaContainer);
        add(iInkRulesContainer);
        add(iManualInkTableContainer);
        add(iPantoneLiveContainer);
        add(iFailIfUnregisteredInksPresentContainer);
        add(iHideableSeparator);
    }//-buildOnPanel

    //--------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void update()
    {
        super.update();

        if(!initialized)
        {
            // Later changes to the model's template names do not reach this panel's smart-name
            // model.
            iSNTemplate = iModel.getTemplateNames();
            iSNModel.SetTName(iSNTemplate);
            initialized = true;
        }
        //-if

        updatePantoneLiveCheck();

        String failIfUnregisteredInksPresent = (String)iModel.getOption("ErrorIfUnregisteredInksPresent");
        // Empty and null both count as unset and become "false", so the checkbox always has a
        // value.
        if(StringUtils.isEmpty(failIfUnregisteredInksPresent))
            iModel.setOption("ErrorIfUnregisteredInksPresent", "false");

        iFailIfUnregisteredInksPresent.update();
    }//-update

//----------------------------------------------------------------------------------------------------------------------------------

    private void updatePantoneLiveCheck()
    {
        // A missing license takes precedence: its message shows even if an ink is also missing.
        // The missing-ink message shows only when the license is present, and the label is hidden
        // when neither is missing.
        if(iModel.missingPantoneLiveLicense())
        {
            iPantoneLiveInk.setVisible(true);
            iPantoneLiveInk.setText(Loc.translate("ie.documentInks.label.PantoneLiveLicenseNotAvailable"));
        }
        else {
            if (iModel.missingPantoneLiveInk()) {
                iPantoneLiveInk.setVisible(true);
                iPantoneLiveInk.setText(Loc.translate("ie.documentInks.label.PantoneLiveInkNotAvailable"));
            } else
                iPantoneLiveInk.setVisible(false);
        }
    }//updatePantoneLiveCheck

    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Update UI if Selected Inks are changed
     */
    private class ProofDocumentInksPanelListener implements TGF_IOptionChangeListener
    {

        public ProofDocumentInksPanelListener()
        {
        }//constructor

        /**
         * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener#optionChange(com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent)
         */
        @Override
        public void optionChange(TGF_TOptionChangeEvent theEvent)
        {
            String optionName = theEvent.getOptionName();
            // Only a change to the selected inks is handled. The checkbox and the other rows are
            // left to update().
            if(optionName.equals(IE_OptionsModel.sSelectedInksChangedOption))
            {
                updatePantoneLiveCheck();
            }
            //if
        }

    }//innerclass
}//-DocumentInksPanel
