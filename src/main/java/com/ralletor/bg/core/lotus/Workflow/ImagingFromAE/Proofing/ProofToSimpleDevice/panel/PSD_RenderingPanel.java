package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_AdvancedRenderingSettings;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ResamplingOptions;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class PSD_RenderingPanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    private PSD_OptionsModel iModel;
    // Fields required for the parameter groups.
    protected T_TName iSNTemplate;
    private SN_TModel iSNModel;
    
    protected static String sBaseRenderingOption = "ie.rendering.option.";

    // Parameter groups.
    protected TGC_TParameterGroup iLayout;
    
    // Center Scan.
    private TGC_TTemplateCheckBox iCenterscanCheckBox;
    protected TGC_TParameterContainer iCenterscanContainer;
    
    // Resampling.
    protected IE_ResamplingOptions iResampleOptions;

    private boolean initialized = false;
    
    private TGC_TSmartCombo iIdenticalOneUpCombo;
    protected TGC_TParameterContainer iIdenticalOneUpContainer;
    
    protected IE_AdvancedRenderingSettings iAdvancedSettings;
    protected TGC_TParameterContainer iAdvancedSettingsContainer;

    /**
     * Creates a PSD_RenderingPanel on the given model for hosting the Rendering Options.
     *
     * @param	model	the options model containing the stored rendering options.
     */
    public PSD_RenderingPanel(PSD_OptionsModel model)
    {
        super();
        // Unlike the PDF objects panel, this one is built in the constructor. Only template names
        // and enablement are deferred to the first update.
        iModel = model;
        initializeComponents();
        buildOnPanel();
        iModel.addOptionChangeListener(new RenderingPanelListener());
    }

    /**
     * This method declares and instantiates all the fields of this Panel.
     */
    private void initializeComponents()
    {
        // Create a parameter group using a parameter container.
        // This is needed whenever a user of PageWork Components needs to exactly align a group of components.
        // Pass true in case you want two parts to the layout: a left and right part with a gap between them.
        // Each container added to this container group must get a description for the right hand side
        // and the right hand side CAN NOT become to wide for preferred size calculations.
        iLayout = new TGC_TParameterGroup(true);

        // Fields required for the parameter groups.
        iSNTemplate = new T_TName();
        iSNModel = new SN_TModel();
        
        // Box with centerscan checkbox.
        iCenterscanCheckBox = new TGC_TTemplateCheckBox(iModel, "Centerscan", Loc.translate("ie.rendering.label.centerscan"), iSNModel);
        iCenterscanCheckBox.setMultiLineToolTipText(Loc.translate("ie.rendering.tooltip.centerscan"));
        iCenterscanContainer = new TGC_TParameterContainer(iLayout, iCenterscanCheckBox, "", true);

        // Resampling.
        iResampleOptions = new IE_ResamplingOptions(iModel, iSNTemplate, iLayout, 4);
        
        // Box with IdenticalOneUp combobox.
        String label = Loc.translate("ie.rendering.label.identicalOneUp") + ":";
        Vector emptyChoices = new Vector();
        String[] labels = {};
        // The combo starts empty; setIdenticalOneUpChoices supplies the real choices on every
        // update.
        iIdenticalOneUpCombo = new TGC_TSmartCombo(iModel, "IdenticalOneUp", emptyChoices, labels, iSNTemplate);
        BG_TInfoPane pane = new BG_TInfoPane(iIdenticalOneUpCombo, Loc.translate("ie.rendering.info.identicalOneUp"));
        iIdenticalOneUpContainer = new TGC_TParameterContainer(iLayout, pane, label, true);
        iIdenticalOneUpContainer.getLabel().setLabelFor(iIdenticalOneUpCombo);
        
        // Box with AdvancedSettings expander.
        iAdvancedSettings = new IE_AdvancedRenderingSettings(iModel, iSNTemplate);
        iAdvancedSettingsContainer = new TGC_TParameterContainer(iLayout, iAdvancedSettings, "", true);
    }

    /**
     * Builds the RenderingTab on the panel.
     * This panel puts all the WizardComponents with their labels in the right place.
     */
    private void buildOnPanel()
    {
        // Set a 20 pixels empty border.
        setOpaque(false);
        // Insets are top, left, bottom, right: 10 px above and below, and 20 px at the sides.
        setBorder(BorderFactory.createEmptyBorder(10,20,10,20));

        // Create a vertical stack of parameter containers.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Add the containers to the panel.
        add(iCenterscanContainer);
        add(Box.createVerticalStrut(10));
        add(iResampleOptions.getAntiAliasContainer());
        add(iResampleOptions.getResampleImagesContainer());
        add(TGC_TParameterSeparator.createGradientSeparator());
        
        add(iIdenticalOneUpContainer);
        add(TGC_TParameterSeparator.createGradientSeparator());
        
        add(iAdvancedSettingsContainer);
    }

    /**
     * Update the values on screen.
     */
    public void update()
    {
        // Defaults and choices are refreshed on every update, before the one-time setup. This way
        // the "use from file" label follows the model's current screen registration.
        setDefaultValues();
        
        if (!initialized)
        {
            iSNTemplate = iModel.getTemplateNames();
            iResampleOptions.setSNTemplate(iSNTemplate);
            iSNModel.SetTName(iSNTemplate);
            iIdenticalOneUpCombo.setSNTemplate(iSNTemplate);
            iAdvancedSettings.setSNTemplate(iSNTemplate);
            iModel.setCenterScanValue(this);
            // JDF input: identical one-up and resampling cannot be changed.
            String inType = iModel.getInputType();
            // The JDF check is case-insensitive and runs only once. A null input type leaves the
            // controls enabled, and nothing here re-enables them later.
            if(inType != null) {
            	if(inType.equalsIgnoreCase("JDF")) {
            		iIdenticalOneUpContainer.setEnabled(false);
                    iResampleOptions.setEnabled(false);
            	}
            }
            
            initialized = true;
        }
        
        // Update the CenterScan checkbox.
        iCenterscanCheckBox.update();
        
        // Update the IdenticalOneUp combobox.
        iIdenticalOneUpCombo.update();
        
        // Update the resampling options.
        iResampleOptions.update();
    }

    /**
     * Sets all the default values for all the option in this panel is they where not allready specified.
     */
    protected void setDefaultValues()
    {
        // Only null counts as missing here, so an empty string is kept as the stored value.
        if (iModel.getOption("Centerscan") == null) {
            iModel.setOption("Centerscan", "false");
        }
        
        if (iModel.getOption("IdenticalOneUp") == null) {
            iModel.setOption("IdenticalOneUp", "off");
        }
        
        setIdenticalOneUpChoices();
    }

    /**
     * Set the choices for the IdenticalOneUp combobox.
     * 
     * If the input is PDF/PLA and the file specifies screen registration,
     * that value is shown between parentheses after the "use from file" choice.
     */
    private void setIdenticalOneUpChoices()
    {
        String on = Loc.translate(sBaseRenderingOption + "on");
        String off = Loc.translate(sBaseRenderingOption + "off");
        Vector<String> options = new Vector<String>();
        // options and labels are parallel, so index i labels option i. The stored values stay
        // "on", "off" and "useFromFile" whatever the translations are.
        String[] labels = new String[3];
        
        options.add("on");
        labels[0] = on;
        
        options.add("off");
        labels[1] = off;
        
        options.add("useFromFile");
        labels[2] = Loc.translate(sBaseRenderingOption + "useFromFile");
        if(iModel.isPDFPLA()) {
            Boolean screenRegistration = iModel.getScreenRegistration();
            // The null check guards the auto-unboxing in the conditional. For example, true gives
            // the "use from file" text followed by the translated "on" in parentheses.
            if (screenRegistration != null) {
                labels[2] += " (" + (screenRegistration ? on : off) + ")";
            }
        }
        
        iIdenticalOneUpCombo.setChoices(options, labels);
    }

    /**
     * Inner class which listens for option changes.
     */
    private class RenderingPanelListener implements TGF_IOptionChangeListener
    {
        public void optionChange(TGF_TOptionChangeEvent event)
        {
        	// Only AntiAliasing changes refresh the resampling controls immediately; all other
        	// options wait for the next update().
        	if (event.getOptionName().equals("AntiAliasing"))
        		iResampleOptions.update();
        }
    }
}
