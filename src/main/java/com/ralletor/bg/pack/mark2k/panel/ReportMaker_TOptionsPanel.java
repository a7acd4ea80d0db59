/*
 * Builds the report maker options panel on a ReportMaker_TOptionsModel. The constructor creates
 * every widget, binds each to an option key and lays them out. The first update() adds
 * job-specific data: the ticket monitor, template names, the template file filter and the browse
 * start folder. Every update() refreshes the widgets from the model. A model listener keeps the
 * PDF ticket row enabled only while the export checkbox is selected, and update() hides the page
 * range row for a single-page job.
 */
package com.ralletor.bg.pack.mark2k.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPagesGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTicketComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

public class ReportMaker_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    /**
     * Makes initialize() run only on the first update(), after the model can supply the job folder
     * and proxies.
     */
    private boolean iInitialized = false;
    private ReportMaker_TOptionsModel iModel;
    
    static {
        // Loads the "reportmaker" translations once at class load, before any "reportmaker.*" key
        // is translated.
        Loc.addDatabase("reportmaker");
    }
    
    private TGC_TSmartDestinationSelector   iReportMakerTemplate;
    private TGC_TPagesGroup                 iPageRangePanel;
    private TGC_TTicketComboBox             iPdfTicket;
    private TGC_TCheckBox                   iExportPdf;
    /**
     * Kept in a field so both the listener and update() can enable or disable the whole ticket
     * row.
     */
    private TGC_TParameterContainer         iPdfTicketContainer;
    /**
     * The separator and container are kept so update() can hide the page range row.
     */
    private TGC_TParameterSeparator         iPageRangeSeparator;
    private TGC_TParameterContainer         iPageRangeContainer;
    private TGC_TSmartCombo                 iReportUnit;
    
    /**
     * Prefix for unit labels; for example "mm" is shown as the translation of
     * "applications.unit.mm".
     */
    private static final String sKey = "applications.unit.";               // Trans Key. (<app id>.unit.)
    /**
     * Reacts only to ExportPDF changes. It reads the checkbox's current state, not the event's new
     * value.
     */
    private class ModelListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent pEvent)
        {
            if(pEvent.getPropertyName().equals( ReportMaker_IOptionNames.sExportPDF))
                iPdfTicketContainer.setEnabled(iExportPdf.isSelected());
        }
    }
    
    public ReportMaker_TOptionsPanel()
    {
        super(new ReportMaker_TOptionsModel());

        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
        iModel = (ReportMaker_TOptionsModel)getModel();
        // The listener is added before iExportPdf and iPdfTicketContainer are assigned further
        // down this constructor, and it reads both of them.
        iModel.addPropertyChangeListener(new ModelListener());
        iModel.setAllowPublicParameters(true);
        iReportMakerTemplate = new TGC_TSmartDestinationSelector(iModel, ReportMaker_IOptionNames.sTemplate);
        // Matches names ending in ".pdf" in any letter case, e.g. "Layout.PDF" but not
        // "layout.pdfx".
        iReportMakerTemplate.setFileRegex(".*\\.[Pp][Dd][Ff]");
        iReportMakerTemplate.setAllowPublicParameterSupport(true);
        iReportMakerTemplate.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
        iReportMakerTemplate.setDisplayName(Loc.translate("reportmaker.caption.layout"));
        

        // Stored values and display labels line up by index: index 0 stores "mm" and shows its
        // translation; "mm" is also the model's default unit.
        Vector lUnits = new Vector(Arrays.asList(new String[] {"mm", "cm", "inch", "mil" }));
        String lTransUnits[] = new String[4];
        lTransUnits[0] = Loc.translate(sKey + "mm");
        lTransUnits[1] = Loc.translate(sKey + "cm");
        lTransUnits[2] = Loc.translate(sKey + "inch");
        lTransUnits[3] = Loc.translate(sKey + "mil");
        iReportUnit = new TGC_TSmartCombo(iModel, ReportMaker_IOptionNames.sUnit, lUnits, lTransUnits, iModel.getTemplateNames());
        
        iPageRangePanel = new TGC_TPagesGroup(iModel); 
        // Lets the page range group use the model's single shared GRX plug-in.
        iPageRangePanel.addPlugIn(iModel.getGRXPlugIn()); // Add GRX support
        
        // The trailing false is passed as the checkbox's default state.
        iExportPdf = new TGC_TCheckBox(iModel, Loc.translate("reportmaker.caption.exportpdf"), ReportMaker_IOptionNames.sExportPDF, false);
        iPdfTicket = new TGC_TTicketComboBox(iModel, ReportMaker_IOptionNames.sPDFTicket);
        iPdfTicket.setDisplayName(Loc.translate("reportmaker.caption.pdfticket"));
        
        TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);
        
        iPdfTicketContainer = new TGC_TParameterContainer(parameterGroup, iPdfTicket,    Loc.translate("reportmaker.caption.pdfticket")+":");
        iPageRangeSeparator = TGC_TParameterSeparator.createGradientSeparator();
        // The row wraps the pages group's content component under that group's own translated
        // label.
        iPageRangeContainer = new TGC_TParameterContainer(parameterGroup, iPageRangePanel.getContentComponent(),    iPageRangePanel.getTranslatedLabel()+":",true);
        
        
        // Rows appear in this order: template, unit, page range, separator, export checkbox, PDF
        // ticket.
        setLayout(new BG_TPageBoxLayout());
        add(new TGC_TParameterContainer(parameterGroup, iReportMakerTemplate, Loc.translate("reportmaker.caption.layout")+":",true));
        add(new TGC_TParameterContainer(parameterGroup, iReportUnit,    Loc.translate("reportmaker.caption.unit")+":",true));
        add(iPageRangeSeparator);
        add(iPageRangeContainer);
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(parameterGroup, iExportPdf));
        add(iPdfTicketContainer);
    }


    public void update()
    {
        if ( !iInitialized )
        {
            initialize();
            iInitialized = true;
        }

        iExportPdf.update();
        iPageRangePanel.update();
        iPdfTicket.update();
        iReportMakerTemplate.update();
        iReportUnit.update();
        
        // For a single-page job the page range row and its separator are hidden; otherwise both
        // are shown.
        boolean lPageRangeVisibility = !iPageRangePanel.selectionContainsSinglePageJob();
        iPageRangeSeparator.setVisible(lPageRangeVisibility);
        iPageRangeContainer.setVisible(lPageRangeVisibility);
       
        // The listener only reacts to events, so the enabled state is synced here as well, e.g.
        // after the model loads a ticket with ExportPDF already set.
        iPdfTicketContainer.setEnabled(iExportPdf.isSelected());
    }
    
    private void initialize()
    {
        BG_TURL lJobFolder = null;
        String lJID = null;
        // With no job reference, lJID and lJobFolder stay null; the ticket combo then gets a null
        // job id and the browse start is left unchanged.
        BG_TJFRef lJobRef = iModel.GetJobFolder();
        if ( lJobRef != null )
        {
            lJID = lJobRef.GetJID();
            lJobFolder = lJobRef.GetUrl();
        }        
        TGFS_TTicketMonitor lTicketMon = TGFS_TTicketMonitor.getRegisteredInstance(iModel.GetProxyProvider());
        
        
        // Starts the ticket combo on the "batchbrix.pdfout" tickets from the registered monitor,
        // using the All filter and the current job id.
        iPdfTicket.start(lTicketMon, "batchbrix.pdfout",TGFS_TTicketFilterModel.TicketFilter.All, lJID);
       
        iReportMakerTemplate.setTemplate(getModel().getTemplateNames());
        // Restricts template browsing to files the file server recognises as PDFSC; see
        // TemplateResourceFilter.
        iReportMakerTemplate.addFilter(new TemplateResourceFilter(iModel.GetProxyProvider().GetFileServerProxy()));
        
        if ( lJobFolder != null ) {
        	iReportMakerTemplate.setBrowseStartPoint(lJobFolder, "");
        }
    }
    
    /**
     * Null resources and directories always pass, so browsing can still move through folders. A
     * file passes only if the file server reports it as type "PDFSC". Any error while checking is
     * printed, and the file is then rejected.
     */
    private static class TemplateResourceFilter extends ResourceFilter
    {
        private final FS_TProxy iFSProxy;
        public TemplateResourceFilter(FS_TProxy pFSProxy)
        {
            iFSProxy = pFSProxy;
        }
        public boolean accept(IResource pResource)
        {
            if(pResource != null && !pResource.isDirectory())
            {
                boolean lAccept = false;

                try
                {
                    BG_TURL lUrl = new BG_TURL(pResource.getPath());
                    // lAccept stays false if the URL cannot be built or the type check throws.
                    lAccept = iFSProxy.IsOfType(lUrl, "PDFSC");
                }
                catch(Throwable pTr){pTr.printStackTrace();}

                if(!lAccept)
                    return false;
            }
            
            return true;
        }

        public String getDescription()
        {
            // Shows the translated caption with "(*.pdf)" appended directly, with no space between
            // them.
            return Loc.translate("reportmaker.panel.caption.templateFileName") + "(*.pdf)";
        }
    }
    
    
}
