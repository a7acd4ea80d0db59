/*
 * Builds the design wizard's options panel on a DesignWizard_TOptionsModel. The constructor only
 * creates the model and border. The first update() builds a mark-set combo bound to the "GMF"
 * option and an XML file chooser bound to the "XML" option, and lays them out. That update and
 * every later one refresh both widgets from the model. Widget construction waits for update()
 * because it needs the model's template names and job folder.
 */
package com.ralletor.bg.pack.mark2k.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

public class DesignWizard_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    static {
        // Runs once when the class loads, so the "designwizard" translations exist before
        // initialize() calls Loc.translate on "designwizard.*" keys.
        Loc.addDatabase("designwizard");
    }
    /**
     * The model passed to super, kept with its concrete type so initialize() can hand it to both
     * widgets.
     */
    private DesignWizard_TOptionsModel  iModel;
    private TGC_TMarksComboBox          iSmartMarks;
    private TGC_TURL                    iXmlFile;
    /**
     * Guards initialize() so the widgets are built and added only once; until the first update(),
     * iSmartMarks and iXmlFile are null.
     */
    private boolean                     iInitialized = false;
    
    public DesignWizard_TOptionsPanel() throws Exception
    {
        super(new DesignWizard_TOptionsModel());
        iModel = (DesignWizard_TOptionsModel)getModel();

        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

    }
    
    public void update()
    {
        if ( !iInitialized )
        {
            initialize();
            iInitialized = true;
        }
        
        // Each call re-reads the widgets' values from the model, so this must follow initialize(),
        // which creates both fields.
        iSmartMarks.update();
        iXmlFile.update();
    }
    
    private void initialize()
    {
    	T_TName templateNames = getModel().getTemplateNames();
        // Accepts .xml files; the chooser label is the translated file-type name followed by "
        // (*.xml)".
        ResourceFilter_Ext xmlFileFilter = new ResourceFilter_Ext("xml", Loc.translate("designwizard.filetype.XMLFileName") + " (*.xml)");
        BG_TURL lJobFolder = null;
        // With no job folder, lJobFolder stays null and the chooser keeps its default start point.
        BG_TJFRef jobRef = getModel().GetJobFolder();
        if (jobRef != null)
        	lJobFolder = jobRef.GetUrl();
        
        iSmartMarks = new TGC_TMarksComboBox(DesignWizard_IOptionNames.sMarkSet, iModel);
        iXmlFile = new TGC_TURL(iModel, DesignWizard_IOptionNames.sXML);
        iXmlFile.AddFilter(xmlFileFilter);
        iXmlFile.setTemplate(templateNames);

        if ( lJobFolder != null ) 
        {
        	iXmlFile.SetBrowseStartPoint(lJobFolder, "");
        }
        
        setLayout(new BG_TPageBoxLayout());
        // One group shared by both rows.
        TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);
        add(new TGC_TParameterContainer(parameterGroup, iSmartMarks,                   Loc.translate("designwizard.caption.markset") + ":", true));
        add(new TGC_TParameterContainer(parameterGroup, iXmlFile, Loc.translate("designwizard.label.xml") + ":", true));
    }
}
