/*
 * Builds the options panel for a database-expansion task. Each control is bound to one model
 * option key, such as "Database/Encoding", "Template", "FontsFolder" or "SBFMode", and the
 * controls sit in three titled sections (database, template, output) stacked vertically.
 * createPanel reads the model through getModel(), so it runs only after the constructor has passed
 * a new options model to the superclass. A parameter manager holds a locker that reports the
 * header-file row locked when "Database/UseHeaderFile" is "FALSE". A listener on the model re-runs
 * that manager on every option change, and update() refreshes every control and then the manager.
 * A nested filter limits file browsing to one or two extensions while always letting directories
 * through.
 */
package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class VDPExpandDbTaskPanel extends TGF_TAbstractOptionsPanel
{
    private TGC_TSmartCombo cmbEncoding = null;
    private TGC_TSmartCombo cmbFieldSeparator = null;
    private TGC_TSmartCombo cmbFieldNames = null;
    private TGC_TSmartCombo cmbEmptyLines = null;
    private TGC_TSmartDestinationSelector editHeaderFile = null;
    private TGC_TSmartDestinationSelector editTemplatePath = null;
    private TGC_TSmartDestinationSelector editImagePath = null;
    private TGC_TSmartDestinationSelector editFontPath = null;
    private TGC_TTemplateCheckBox createSBF = null;

    /**
     * Holds the header-file locker; both update() and OptionChangedHandler call its update to
     * re-evaluate that locker.
     */
    private TGC_TParameterManager parameterManager = null;

    public VDPExpandDbTaskPanel()
    {
        super(new VDPExpandDbOptionsModel());

        createPanel();
    }

    private void createPanel()
    {
        TGF_TAbstractOptionsModel model = getModel();
        T_TName template = model.getTemplateNames();
        // Built from the task's template names and used only by the SBF checkbox below.
        SN_TModel smartNamesModel = new SN_TModel(template);

        setOpaque(false);

        parameterManager = new TGC_TParameterManager();

        // Create panel Database
        cmbEncoding = new DatabaseEncodingCombo(model, "Database/Encoding", template);
        // The display name comes from the same localized label key that the matching row label in
        // the database section uses.
        cmbEncoding.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Msg.getString("VDPpdf2pdfvtTaskPanel.label.Encoding")));
        cmbFieldSeparator = new FieldSeparatorCombo(model, "Database/Separator", template);
        cmbFieldSeparator.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Msg.getString("VDPpdf2pdfvtTaskPanel.label.FieldSeparator")));
        cmbEmptyLines = new DatabaseEmptyLinesCombo(model, "Database/EmptyLines", template);
        cmbEmptyLines.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Msg.getString("VDPpdf2pdfvtTaskPanel.label.EmptyLines")));
        cmbFieldNames = new DatabaseHeaderCombo(model, "Database/UseHeaderFile", template);
        cmbFieldNames.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Msg.getString("VDPpdf2pdfvtTaskPanel.label.FieldNames")));

        // These filters are shared by the header selector only; with the all-files filter turned
        // off, only CSV or TXT names and directories are listed, with CSV preselected.
        FileExtensionFilter csvFilter = new FileExtensionFilter("CSV", Msg.getString("VDPExpandDbTaskPanel.filebrowser.CsvFiles"));
        FileExtensionFilter txtFilter = new FileExtensionFilter("TXT", Msg.getString("VDPExpandDbTaskPanel.filebrowser.TxtFiles"));
        editHeaderFile = new TGC_TSmartDestinationSelector(model, "Database/HeaderFileName", true, true);
        editHeaderFile.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Msg.getString("VDPpdf2pdfvtTaskPanel.label.HeaderFile")));
        editHeaderFile.setTemplate(template);
        editHeaderFile.setColumns(10);
        editHeaderFile.setAcceptAllFileFilterUsed(false);
        editHeaderFile.addFilter(csvFilter);
        editHeaderFile.addFilter(txtFilter);
        editHeaderFile.setSelectedFilter(csvFilter);

        // Create panel Template (global file)
        FileExtensionFilter pdfFilter = new FileExtensionFilter("VDT", "PDF", Msg.getString("VDPExpandDbTaskPanel.filebrowser.PdfFiles"));
        // The filter given to this selector is the two-extension form, so both ".VDT" and ".PDF"
        // names are accepted.
        editTemplatePath = new TGC_TSmartDestinationSelector(model, "Template", true, true);
        editTemplatePath.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Msg.getString("VDPExpandDbTaskPanel.label.TemplatePath")));
        editTemplatePath.setTemplate(template);
        editTemplatePath.setColumns(10);
        editTemplatePath.setAcceptAllFileFilterUsed(false);
        editTemplatePath.addFilter(pdfFilter);
        // The image and font selectors browse directories only and get no file filters.
        editImagePath = new TGC_TSmartDestinationSelector(model, "ImageRoot", true, true);
        editImagePath.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Msg.getString("VDPpdf2pdfvtTaskPanel.label.ImagePath")));
        editImagePath.setTemplate(template);
        editImagePath.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
        editImagePath.setColumns(10);

        editFontPath = new TGC_TSmartDestinationSelector(model, "FontsFolder", true, true);
        editFontPath.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Msg.getString("vdp_pdf2pdfvt.panel.FontPath")));
        editFontPath.setTemplate(template);
        editFontPath.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
        editFontPath.setColumns(10);

        // Create panels Output

        createSBF = new TGC_TTemplateCheckBox(model, "SBFMode", Msg.getString("vdp_pdf2pdfvt.panel.CreateSBF"), smartNamesModel);

        // Create parameter container with gradient separators

        TGC_TParameterGroup group = new TGC_TParameterGroup(true);
        // Kept in a variable, unlike the other containers, because the locker registered after
        // layout is attached to this exact container.
        TGC_TParameterContainer parameterHeaderFileName = new TGC_TParameterContainer(group, editHeaderFile, Msg.getString("VDPpdf2pdfvtTaskPanel.label.HeaderFile"), true);
        JPanel databaseOptionPanel = new JPanel();
        databaseOptionPanel.setOpaque(false);
        databaseOptionPanel.setBorder(BG_TBorderFactory.createDefaultTitledBorder(Msg.getString("VDPExpandDbTaskPanel.title.Database")));
        databaseOptionPanel.setLayout(new BoxLayout(databaseOptionPanel, BoxLayout.PAGE_AXIS));
        databaseOptionPanel.add(new TGC_TParameterContainer(group, cmbEncoding, Msg.getString("VDPpdf2pdfvtTaskPanel.label.Encoding")));
        databaseOptionPanel.add(new TGC_TParameterContainer(group, cmbFieldSeparator, Msg.getString("VDPpdf2pdfvtTaskPanel.label.FieldSeparator")));
        databaseOptionPanel.add(new TGC_TParameterContainer(group, cmbEmptyLines, Msg.getString("VDPpdf2pdfvtTaskPanel.label.EmptyLines")));
        // Places a gradient separator between the parsing options above and the header options
        // below.
        databaseOptionPanel.add(TGC_TParameterSeparator.createGradientSeparator());
        databaseOptionPanel.add(new TGC_TParameterContainer(group, cmbFieldNames, Msg.getString("VDPpdf2pdfvtTaskPanel.label.FieldNames")));
        databaseOptionPanel.add(parameterHeaderFileName);
        JPanel templateOptionPanel = new JPanel();
        templateOptionPanel.setOpaque(false);
        templateOptionPanel.setBorder(BG_TBorderFactory.createDefaultTitledBorder(Msg.getString("VDPExpandDbTaskPanel.title.Template")));
        templateOptionPanel.setLayout(new BoxLayout(templateOptionPanel, BoxLayout.PAGE_AXIS));
        templateOptionPanel.add(new TGC_TParameterContainer(group, editTemplatePath, Msg.getString("VDPExpandDbTaskPanel.label.TemplatePath"), true));
        templateOptionPanel.add(new TGC_TParameterContainer(group, editImagePath, Msg.getString("VDPpdf2pdfvtTaskPanel.label.ImagePath"), true));
        templateOptionPanel.add(new TGC_TParameterContainer(group, editFontPath, Msg.getString("vdp_pdf2pdfvt.panel.FontPath"), true));
        JPanel outputOptionPanel = new JPanel();
        outputOptionPanel.setOpaque(false);
        outputOptionPanel.setBorder(BG_TBorderFactory.createDefaultTitledBorder(Msg.getString("vdp_pdf2pdfvt.panel.title.Output")));
        outputOptionPanel.setLayout(new BoxLayout(outputOptionPanel, BoxLayout.PAGE_AXIS));
        outputOptionPanel.add(new TGC_TParameterContainer(group, createSBF), Boolean.TRUE);

        // Add panels

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        add(databaseOptionPanel);
        // 12-pixel struts separate the three sections, and the glue added last absorbs spare
        // height so the sections stay packed at the top.
        add(Box.createVerticalStrut(12));
        add(templateOptionPanel);
        add(Box.createVerticalStrut(12));
        add(outputOptionPanel);
        add(Box.createGlue());

        // Registered once the container exists; the manager consults UseHeaderFileLocker each time
        // its update runs.
        parameterManager.addLocker(parameterHeaderFileName, new UseHeaderFileLocker());

        // The listener refreshes only the parameter manager, not the controls. For example,
        // setting "Database/UseHeaderFile" to "FALSE" makes the header row report locked on the
        // next event.
        getModel().addPropertyChangeListener(new OptionChangedHandler());
    }

    public boolean isPackable()
    {
        return true;
    }

    public void update()
    {
        // Each control re-reads its option from the model.
        cmbEncoding.update();
        cmbFieldSeparator.update();
        cmbFieldNames.update();
        cmbEmptyLines.update();
        editHeaderFile.update();
        editTemplatePath.update();
        editImagePath.update();
        editFontPath.update();
        createSBF.update();
        // The manager runs last, so its locker sees the option values as they stand after the
        // controls have refreshed.
        parameterManager.update();
    }

    /**
     * Bound to the model in createPanel and fired for any option name; the event's contents are
     * ignored.
     */
    private class OptionChangedHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent event)
        {
            parameterManager.update();
        }
    }

    private class UseHeaderFileLocker implements TGC_ILocker
    {
        public boolean isLocked()
        {
            // The option must hold a String here.
            String value = (String)getModel().getOption("Database/UseHeaderFile");

            // The row is locked only for "FALSE" in any case. A null option, "TRUE" or any other
            // text leaves it unlocked.
            return "FALSE".equalsIgnoreCase(value);
        }
    }

    /**
     * Matches resource names case-insensitively against one or two extensions, and lets
     * directories through whatever their names.
     */
    private static class FileExtensionFilter extends ResourceFilter
    {
        private String iExtension = null;
        private String iExtension2 = null;
        private String iDescription = null;

        public FileExtensionFilter(String extension, String description)
        {
            // Upper-casing the extension with a leading dot, together with upper-casing the name
            // in accept, makes matching case-insensitive: "report.csv" becomes "REPORT.CSV", which
            // ends with ".CSV".
            iExtension = "." + extension.toUpperCase();
            // A null second extension marks a single-extension filter and is skipped in accept.
            iExtension2 = null;
            iDescription = description;
        }

        public FileExtensionFilter(String extension, String extension2, String description)
        {
            iExtension = "." + extension.toUpperCase();
            iExtension2 = "." + extension2.toUpperCase();
            iDescription = description;
        }

        public boolean accept(IResource resource)
        {
            // Directories pass first, so browsing can still move into folders. The second
            // extension is tested only when it was given.
            return resource.isDirectory() || resource.getName().toUpperCase().endsWith(iExtension) || (iExtension2 != null && resource.getName().toUpperCase().endsWith(iExtension2));
        }

        public String getDescription()
        {
            return iDescription;
        }
    }
}
