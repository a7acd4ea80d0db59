package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class PSD_PDFObjectsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private IEPrf_OptionsModel iModel;
    // Fields required for the parameter groups.
    private T_TName iSNTemplate;
    private SN_TModel iSNModel;
    
    private TGC_TTemplateCheckBox iFailIfFontHintingError;
    protected TGC_TParameterContainer iFailIfFontHintingErrorContainer;
    
    private TGC_TTemplateCheckBox iFailIfOutdatedExtRef;
    protected TGC_TParameterContainer iFailIfOutdatedExtRefContainer;

    private boolean iInitialized = false;
    protected TGC_TParameterGroup iLayout;
    /**
     * Creates a PSD_PDFObjectsPanel in the wizard on the given model.
     */
    
	public PSD_PDFObjectsPanel (IEPrf_OptionsModel model)
	{
        super();
        iModel = model;
        initializeComponents();
    }
	
	private void initializeComponents()
    {
        // Create a parameter group using a parameter container.
        // This is needed whenever a user of PageWork Components needs to
        // exactly align a group of components.
        // Pass true in case you want two parts to the layout:
        // a left and right part with a gap between them.
        // Each container added to this container group
        // must get a description for the right hand side
        // and the right hand side CAN NOT become to wide for
        // preferred size calculations.
        iLayout = new TGC_TParameterGroup(true);

        iSNTemplate = new T_TName();
        iSNModel = new SN_TModel();
        
	    iFailIfFontHintingError = new TGC_TTemplateCheckBox(
	                iModel, "ErrorIfFontHintingError", Loc.translate("ie.pdfObjects.label.FailIfFontHintingError"), iSNModel);
	    iFailIfFontHintingErrorContainer = new TGC_TParameterContainer(iLayout, iFailIfFontHintingError, "", true);
	    
	    
	    iFailIfOutdatedExtRef = new TGC_TTemplateCheckBox(
                iModel, "ErrorIfOutdatedExtRef", Loc.translate("ie.pdfObjects.label.FailIfOutdatedExtRef"), iSNModel);
        iFailIfOutdatedExtRefContainer = new TGC_TParameterContainer(iLayout, iFailIfOutdatedExtRef, "", true);
    }

    /**
     * Builds the PDF Objects panel.
     * This panel puts all the WizardComponents with their labels in the right place.
     */
    private void buildOnPanel()
    {
        // Set a 20 pixels empty border.
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10,20,10,20));

        // Create a vertical stack of parameter containers.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Add the containers to the panel.
        add(iFailIfFontHintingErrorContainer);
        if(iModel.showOutdatedExtRefError())
        {
        	add(iFailIfOutdatedExtRefContainer);
        }
        
    }

    /**
     * Update the values on screen.
     */
    public void update()
    {
        // The panel is built on the first update rather than in the constructor, so
        // showOutdatedExtRefError() is read once at that moment. A later change of that flag
        // neither adds nor removes the outdated-reference row.
        if (!iInitialized)
        {
            buildOnPanel();
            iSNTemplate = iModel.getTemplateNames();
            // The checkboxes were created with iSNModel, so setting the names on that same model
            // object reaches them. Reassigning iSNTemplate alone would not.
            iSNModel.SetTName(iSNTemplate);
            iInitialized = true;
        }
        
        // StringUtils.isEmpty treats both null and "" as unset, so either becomes "true". The
        // default is written before the checkbox update so the checkbox shows it.
        if (StringUtils.isEmpty((String)iModel.getOption("ErrorIfFontHintingError"))) {
        		iModel.setOption("ErrorIfFontHintingError", "true" );
        }
        iFailIfFontHintingError.update();
        
        // This defaults to "false". The checkbox is updated even when its container was never
        // added to the panel.
        if (StringUtils.isEmpty((String)iModel.getOption("ErrorIfOutdatedExtRef"))) {
    		iModel.setOption("ErrorIfOutdatedExtRef", "false" );
        }
        iFailIfOutdatedExtRef.update();
    }
}
