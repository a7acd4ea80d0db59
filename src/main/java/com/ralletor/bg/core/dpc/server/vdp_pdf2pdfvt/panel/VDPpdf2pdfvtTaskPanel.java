/*
 * Builds the option panel for this task: each control is bound to one option path in the options
 * model, and the controls are laid out in a page box. A database-type combo switches between a box
 * of file settings and a box with only a record count. It does this through revealers in the
 * parameter manager, which also locks the header-file field while "Database/UseHeaderFile" is
 * false. Each model property change makes the manager re-evaluate visibility and locks. update()
 * refreshes every control, and Model2String hands option values to a text field as strings.
 */
package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

public class VDPpdf2pdfvtTaskPanel extends TGF_TAbstractOptionsPanel {

    /**
     * The model is passed to the superclass before createPanel runs because createPanel reads it
     * back through getModel(); every control field is assigned there, so update() depends on the
     * constructor having finished.
     */
    public VDPpdf2pdfvtTaskPanel(){
        super(new VDPpdf2pdfvtOptionsModel());
        createPanel();
    }

    // ------------------------------------------------------------ Attributes

    private TGC_TComboBox       cmbDatabaseType;
    /**
     * Bound through Model2String rather than the raw model, so a non-string record count is shown
     * as its text form.
     */
    private TGC_TTemplateText   editNrRecords;
    private TGC_TSmartDestinationSelector editDatabaseFile;
    private TGC_TSmartCombo     cmbEncoding;
    private TGC_TSmartCombo     cmbFieldSeparator;
    private TGC_TSmartCombo     cmbFieldNames;
    private TGC_TSmartCombo     cmbEmptyLines;
    private TGC_TSmartDestinationSelector   editHeaderFile;
    private TGC_TSmartDestinationSelector   editImagePath;
    private TGC_TSmartDestinationSelector   editFontPath;
    private TGC_TTemplateCheckBox   createSBF;

    /**
     * Holds the two revealers and the header-file locker; it is refreshed both from update() and
     * from every model property change.
     */
    private TGC_TParameterManager parameterManager;

    // --------------------------------------------------------- Public_Update

    public void update(){
        // Calls update on each control in turn and on the parameter manager last; a control added
        // to createPanel needs a matching call here.
        cmbDatabaseType.update();
        editNrRecords.update();
        editDatabaseFile.update();
        cmbEncoding.update();
        cmbFieldSeparator.update();
        cmbFieldNames.update();
        cmbEmptyLines.update();
        editHeaderFile.update();
        editImagePath.update();
        editFontPath.update();
        createSBF.update();
        parameterManager.update();
    }

    private void createPanel() {
        // The cast relies on the model created in the constructor being a VDPOptionsModel.
        VDPOptionsModel from_model = (VDPOptionsModel)getModel();
        T_TName ON_options = from_model.getTemplateNames();
        // ON_task is derived from the options' template names and serves as the template for the
        // text and path fields and the smart combos; SNModelTask wraps it for the checkbox.
        T_TName ON_task = (new SN_TModel(ON_options)).GetTName();
        SN_TModel SNModelTask = new SN_TModel(ON_task);

        setOpaque(false);
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        parameterManager = new TGC_TParameterManager();

        // These stored values are the exact strings the revealers compare against, and the display
        // labels below are paired with them by position, so "file" shows the first label and
        // "virtual" the second.
        Vector<String> vdatabasetype = new Vector<>(2);
        vdatabasetype.add("file");
        vdatabasetype.add("virtual");
        cmbDatabaseType = new TGC_TComboBox( from_model, "Database/DatabaseType", vdatabasetype,
                new String[] { Msg.getString( "VDPpdf2pdfvtTaskPanel.dbType.File"),
                        Msg.getString( "VDPpdf2pdfvtTaskPanel.dbType.Virtual")});

        cmbDatabaseType.setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( Msg.getString( "VDPpdf2pdfvtTaskPanel.label.DatabaseType")));
        // Two rows fit both entries, so the list opens without scrolling.
        cmbDatabaseType.setMaximumRowCount(2);

        // Newline and tab are refused in the record-count field, keeping the stored value on a
        // single line.
        char[] illegalChars = {'\n', '\t'};
        editNrRecords = new TGC_TTemplateText( new Model2String( from_model), "Database/NumberOfRecords");
        editNrRecords.setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( Msg.getString("VDPpdf2pdfvtTaskPanel.label.NrRecords")));
        editNrRecords.setIllegalCharacterSet(illegalChars);
        editNrRecords.setTemplate( ON_task);
        editNrRecords.setColumns( 10);

        editImagePath = new TGC_TSmartDestinationSelector( from_model, "ImageRoot", true, true);
        editImagePath.setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( Msg.getString( "VDPpdf2pdfvtTaskPanel.label.ImagePath")));
        editImagePath.setTemplate( ON_task);
        // Restricted to directories; the font path below is configured the same way.
        editImagePath.setBrowseMode( BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
        editImagePath.setColumns( 10);

        editFontPath = new TGC_TSmartDestinationSelector( from_model, "FontsFolder", true, true);
        editFontPath.setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( Msg.getString( "vdp_pdf2pdfvt.panel.FontPath")));
        editFontPath.setTemplate( ON_task);
        editFontPath.setBrowseMode( BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
        editFontPath.setColumns( 10);

        editDatabaseFile = new TGC_TSmartDestinationSelector( from_model, "Database/DataFileName", true, true);
        editDatabaseFile.setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( Msg.getString( "VDPpdf2pdfvtTaskPanel.label.DatabaseFile")));
        editDatabaseFile.setTemplate( ON_task);
        editDatabaseFile.setColumns( 10);

        // The encoding, separator, empty-lines and header combos take ON_task in their
        // constructors instead of through setTemplate.
        cmbEncoding = new DatabaseEncodingCombo( from_model, "Database/Encoding", ON_task);
        cmbEncoding.setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( Msg.getString( "VDPpdf2pdfvtTaskPanel.label.Encoding")));

        cmbFieldSeparator = new FieldSeparatorCombo( from_model, "Database/Separator", ON_task);
        cmbFieldSeparator.setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( Msg.getString( "VDPpdf2pdfvtTaskPanel.label.FieldSeparator")));

        cmbEmptyLines = new DatabaseEmptyLinesCombo( from_model, "Database/EmptyLines", ON_task);
        cmbEmptyLines.setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( Msg.getString( "VDPpdf2pdfvtTaskPanel.label.EmptyLines")));

        cmbFieldNames = new DatabaseHeaderCombo( from_model, "Database/UseHeaderFile", ON_task);
        cmbFieldNames.setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( Msg.getString( "VDPpdf2pdfvtTaskPanel.label.FieldNames")));

        editHeaderFile = new TGC_TSmartDestinationSelector( from_model, "Database/HeaderFileName", true, true);
        editHeaderFile.setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( Msg.getString( "VDPpdf2pdfvtTaskPanel.label.HeaderFile")));
        editHeaderFile.setTemplate( ON_task);
        editHeaderFile.setColumns( 10);

        createSBF = new TGC_TTemplateCheckBox( from_model, "SBFMode", Msg.getString( "vdp_pdf2pdfvt.panel.CreateSBF"), SNModelTask);

        // One group is shared by every parameter container on the panel, including those inside
        // the two switched boxes.
        TGC_TParameterGroup group = new TGC_TParameterGroup( true);
        // Kept in a variable because the locker is attached to this container later; it is added
        // last to the file box, after the field-names combo that controls it.
        TGC_TParameterContainer cParamDatabaseFile = new TGC_TParameterContainer( group, editHeaderFile, Msg.getString( "VDPpdf2pdfvtTaskPanel.label.HeaderFile"), true);
        BG_TPageBox fileBox = new BG_TPageBox();
        fileBox.add( new TGC_TParameterContainer( group, editDatabaseFile, Msg.getString( "VDPpdf2pdfvtTaskPanel.label.DatabaseFile"), true));
        fileBox.add( new TGC_TParameterContainer( group, cmbEncoding, Msg.getString( "VDPpdf2pdfvtTaskPanel.label.Encoding")));
        fileBox.add( new TGC_TParameterContainer( group, cmbFieldSeparator, Msg.getString( "VDPpdf2pdfvtTaskPanel.label.FieldSeparator")));
        fileBox.add( new TGC_TParameterContainer( group, cmbEmptyLines, Msg.getString( "VDPpdf2pdfvtTaskPanel.label.EmptyLines")));
        fileBox.add( TGC_TParameterSeparator.createGradientSeparator());
        fileBox.add( new TGC_TParameterContainer( group, cmbFieldNames, Msg.getString( "VDPpdf2pdfvtTaskPanel.label.FieldNames")));
        fileBox.add( cParamDatabaseFile);

        BG_TPageBox virtualBox = new BG_TPageBox();
        virtualBox.add( new TGC_TParameterContainer( group, editNrRecords, Msg.getString( "VDPpdf2pdfvtTaskPanel.label.NrRecords"), true));
        // The overlay layout stacks the file box and the virtual box in the same area, and the
        // revealers decide which of them appears.
        BG_TInsetablePanel DatabasePanel = new BG_TInsetablePanel();
        DatabasePanel.setOpaque( false);
        DatabasePanel.setLayout( new BG_TOverlayLayout());

        DatabasePanel.add( fileBox);
        DatabasePanel.add( virtualBox);

        // The panel itself stacks its rows vertically: database type, the switched database area,
        // image and font paths, then the checkbox.
        setLayout(new BG_TPageBoxLayout());

        add(new TGC_TParameterContainer( group, cmbDatabaseType, Msg.getString("VDPpdf2pdfvtTaskPanel.label.DatabaseType")));
        add( TGC_TParameterSeparator.createGradientSeparator());
        add( DatabasePanel);
        add( TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer( group, editImagePath, Msg.getString("VDPpdf2pdfvtTaskPanel.label.ImagePath"), true));
        add(new TGC_TParameterContainer( group, editFontPath, Msg.getString("vdp_pdf2pdfvt.panel.FontPath"), true));
        add( TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer( group, createSBF), true);

        //----------------------------------------------------
        // hide/show parameters with a combo
        //----------------------------------------------------
        parameterManager.addRevealer( fileBox, new TGC_TParameterRevealer( from_model, "Database/DatabaseType", "file"));
        // The file box is revealed when DatabaseType is "file" and this box when it is "virtual",
        // so choosing either combo entry swaps the boxes.
        parameterManager.addRevealer( virtualBox, new TGC_TParameterRevealer( from_model, "Database/DatabaseType", "virtual"));
        // The header-file container is locked whenever UseHeaderFileLocker reports true.
        parameterManager.addLocker( cParamDatabaseFile, new UseHeaderFileLocker());

        // Without this listener, changing the database type or header setting would not re-run the
        // revealers and the locker until the next explicit update().
        from_model.addPropertyChangeListener( new ModelChangeHandler());
    }

    /**
     * Locked only when the option equals "false" ignoring case: "FALSE" or "False" locks, while
     * "TRUE" or an absent value (null) does not. The value is cast to String, so the option must
     * be a String or null.
     */
    private class UseHeaderFileLocker implements TGC_ILocker{
        public boolean isLocked() {
            return ("FALSE").equalsIgnoreCase( (String)getModel().getOption( "Database/UseHeaderFile"));
        }
    }

    /**
     * Ignores the event details and re-evaluates every revealer and locker on any property change.
     */
    private class ModelChangeHandler implements PropertyChangeListener{
        public void propertyChange(PropertyChangeEvent evt) {
            parameterManager.update();
        }
    }

    //---------------------------------------------------------------------
    // INNER CLASS
    //  Translates from Abstract model to String model.
    //---------------------------------------------------------------------
    public static class Model2String implements TGF_IOptions {
        /**
         * Wrapped model; every call delegates to it.
         */
        TGF_IOptions iModel;
        public Model2String( TGF_IOptions iModel){
            this.iModel = iModel;
        }

        /**
         * Values are written unchanged, so only reads are converted.
         */
        public Object setOption( String id, Object value){
            return iModel.setOption( id, value);
        }
        public Object getOption( String id){
            // A String is returned as is, any other non-null value through toString (an Integer 25
            // becomes "25"), and null stays null.
            Object obj = iModel.getOption( id);
            if( obj instanceof String){
                return obj;
            }else if( obj != null){
                return obj.toString();
            }else{
                return null;
            }
        }
        /**
         * Passed straight through without conversion.
         */
        public TGFS_TPublicParametersModel getPublicParametersModel(){
            return iModel.getPublicParametersModel();
        }
    }

}
