/*
 * Builds the general options panel of the IPL task. At construction it asks the IPL server for the
 * plate-setting and press-configuration names and turns them into combo choices. It then creates
 * label and editor pairs bound to keys of the shared options model and lays them out in two grid
 * groups stacked inside an inner panel. update() pushes model values into every editor and stores
 * the first combo entry when the plate or press option is missing, empty or "none".
 * initTemplates() must run after every template field and the smart name model exist.
 */
package com.ralletor.bg.core.expose.IPL.panel;

import com.ralletor.bg.core.expose.IPL.Server.IPLS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

class IPL_TGeneralPanel extends TGF_TAbstractOptionsPanel {

    /**
     * The options model shared with every widget: each editor reads and writes its own key here,
     * and update() also reads PlateSettingFile and PressConfigFile from it directly.
     */
    private TGF_TAbstractOptionsModel iOptionsModel;
    /**
     * Task name given to setTemplate in initTemplates; the template name it yields is shared by
     * the output filename, the job ticket fields and the smart name model.
     */
    private static final String sTaskName = "ipltask";
    TGC_TComboBox iCIP3PlateSettingCombo;
    TGC_TLabel iCIP3PlateSettingLabel;
    TGC_TComboBox iCIP3PressConfigCombo;
    TGC_TLabel iCIP3PressConfigLabel;
    TGC_TComboBox iCIP3PageSideCombo;
    TGC_TLabel iCIP3PageSideLabel;
    TGC_TTemplateText iCIP3OutputFilename;
    TGC_TLabel iCIP3OutputFileLabel;
    TGC_TTemplateText iCIP3JobName;
    TGC_TLabel iCIP3JobNameLabel;
    TGC_TTemplateText iCIP3SheetName;
    TGC_TLabel iCIP3SheetNameLabel;
    TGC_TTemplateText iCIP3JobCode;
    TGC_TLabel iCIP3JobCodeLabel;
    TGC_TTemplateText iCIP3Make;
    TGC_TLabel iCIP3MakeLabel;
    TGC_TTemplateText iCIP3Artist;
    TGC_TLabel iCIP3ArtistLabel;
    TGC_TTemplateText iCIP3Customer;
    TGC_TLabel iCIP3CustomerLabel;
    TGC_TTextField iCIP3Software;
    TGC_TLabel iCIP3SoftwareLabel;
    /**
     * Set in the constructor only; it stays null if the host lookup or the proxy creation throws.
     */
    IPLS_TProxy iIPLProxy;
    TGC_TFormattedTemplateTextField iCIP3PaperWeight;
    TGC_TLabel iCIP3PaperWeightLabel;
    TGC_TFormattedTemplateTextField iCIP3PaperThickness;
    TGC_TLabel iCIP3PaperThicknessLabel;
    /**
     * Shared by the paper weight and paper thickness fields; initTemplates turns URLs off in it
     * and gives it the shared template name.
     */
    SN_TModel iSmartNameModel;
    
    IPL_TGeneralPanel(TGF_TAbstractOptionsModel theOptionsModel) {
        iOptionsModel = theOptionsModel;
        // These empty lists are the fallback. If a server call throws, any list not yet fetched
        // stays empty and its combo is built with no entries, so the panel is still created.
        BG_TList lPlateSettingFiles = new BG_TList();
        BG_TList lPressConfigFiles = new BG_TList();
        // contact the server
        try
        {
            // Any exception in this block is printed and construction continues. If the press list
            // call fails after the plate list arrived, the plate entries are still used.
            String lHostname = Finder.getHost();
            iIPLProxy = new IPLS_TProxy(lHostname);
            // get an list of the files
            lPlateSettingFiles = iIPLProxy.GetPlateSettingList();
            lPressConfigFiles = iIPLProxy.GetPressConfigList();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Each server list is copied element by element into a Vector of display items; an element
        // that is not a String throws ClassCastException at the cast.
        Vector lPlateSettingFilesVis = new Vector();
        for( int i = 0; i < lPlateSettingFiles.size(); i++) {
            String lModelName = (String) lPlateSettingFiles.elementAt(i);
            lPlateSettingFilesVis.addElement(lModelName);
        }
        Vector lPressConfigFilesVis = new Vector();
        for( int i = 0; i < lPressConfigFiles.size(); i++) {
            String lModelName = (String) lPressConfigFiles.elementAt(i);
            lPressConfigFilesVis.addElement(lModelName);
        }
        // Page side choices are fixed, and the same three strings serve as both the displayed
        // items and the stored values.
        Vector lPageSideFilesVis = new Vector();
        lPageSideFilesVis.addElement("Automatic");
        lPageSideFilesVis.addElement("Front");
        lPageSideFilesVis.addElement("Back");
        // Each value array is sized from its source list and filled index by index from the
        // matching Vector, so displayed entry i and stored value i are always the same string; for
        // example, two plate names give a two-slot array holding those same two names.
        String[] lPlateSettingFilesValues = new String[lPlateSettingFiles.size()];
        String[] lPressConfigFilesValues = new String[lPressConfigFiles.size()];
        String[] lPageSideFilesValues = new String[3];
        for( int i = 0; i < 3; i++) {
            lPageSideFilesValues[i] = (String) lPageSideFilesVis.elementAt(i);
        }
        for( int i = 0; i < lPlateSettingFiles.size(); i++) {
            lPlateSettingFilesValues[i] = (String) lPlateSettingFilesVis.elementAt(i);
        }
        for( int i = 0; i < lPressConfigFiles.size(); i++) {
            lPressConfigFilesValues[i] = (String) lPressConfigFilesVis.elementAt(i);
        }
        // create all the elements
        iCIP3PlateSettingCombo       = new TGC_TComboBox( iOptionsModel, "PlateSettingFile", lPlateSettingFilesVis,lPlateSettingFilesValues);
        // The plate combo is the only widget given a listener; it is built from this panel and the
        // model, so plate selection changes reach IPL_TPlateController.
        iCIP3PlateSettingCombo.addItemListener( new IPL_TPlateController( this, theOptionsModel) );
        iCIP3PlateSettingLabel = new TGC_TLabel( Loc.translate("ipl.cap.plate"), SwingConstants.LEFT );
        iCIP3PlateSettingLabel.setLabelFor( iCIP3PlateSettingCombo );
        iCIP3PressConfigCombo        = new TGC_TComboBox( iOptionsModel, "PressConfigFile",lPressConfigFilesVis,lPressConfigFilesValues);
        iCIP3PressConfigLabel = new TGC_TLabel( Loc.translate("ipl.cap.press"), SwingConstants.LEFT );
        iCIP3PressConfigLabel.setLabelFor( iCIP3PressConfigCombo );
        iCIP3PageSideCombo        = new TGC_TComboBox( iOptionsModel, "PageSide",lPageSideFilesVis,lPageSideFilesValues);
        iCIP3PageSideLabel = new TGC_TLabel( Loc.translate("ipl.cap.pageside"), SwingConstants.LEFT );
        iCIP3PageSideLabel.setLabelFor( iCIP3PageSideCombo );
        // Bound to the OutputFileName key; AllowURLNever is called again in initTemplates after
        // the template is set.
        iCIP3OutputFilename  = new TGC_TTemplateText( iOptionsModel, "OutputFileName");
        iCIP3OutputFilename.AllowURLNever();
        iCIP3OutputFileLabel = new TGC_TLabel( Loc.translate("ipl.cap.output"), SwingConstants.LEFT );
        iCIP3OutputFileLabel.setLabelFor( iCIP3OutputFilename );
        
        // create the layouts       
        BG_TGroup lCIP3 = new BG_TGroup("");
        // The base group puts labels in column 0 with weightx 0 and editors in column 1 with
        // weightx 1, one row per gridy from 0 to 3. The same constraints object is reused for
        // every add, so a field set for one widget carries over to the next unless it is
        // overwritten.
        GridBagConstraints lCIP3Cons = new GridBagConstraints();
        GridBagLayout lCIP3Layout = new GridBagLayout();
        lCIP3.setLayout( lCIP3Layout );
        lCIP3Cons.anchor = GridBagConstraints.NORTHWEST;
        lCIP3Cons.fill = GridBagConstraints.BOTH;
        lCIP3Cons.gridy = 0;
        lCIP3Cons.insets = new Insets(0, 10, 0, 0);
                
        lCIP3Cons.weightx = 0;
        lCIP3Cons.gridx = 0;
        lCIP3Cons.ipadx = 0;
        lCIP3Layout.setConstraints( iCIP3PlateSettingLabel, lCIP3Cons );
        lCIP3.add( iCIP3PlateSettingLabel );
        
        lCIP3Cons.weightx = 1;
        lCIP3Cons.gridx = 1;
        // ipadx 200 adds 200 pixels to each editor's minimum width; it is set back to 0 before
        // each label, or the label would inherit it.
        lCIP3Cons.ipadx = 200;
        lCIP3Layout.setConstraints( iCIP3PlateSettingCombo, lCIP3Cons );
        lCIP3.add( iCIP3PlateSettingCombo );
        
        lCIP3Cons.gridy = 1;
        lCIP3Cons.weightx = 0;
        lCIP3Cons.gridx = 0;
        lCIP3Cons.ipadx = 0;
        lCIP3Layout.setConstraints( iCIP3PressConfigLabel, lCIP3Cons );
        lCIP3.add( iCIP3PressConfigLabel );
        
        lCIP3Cons.weightx = 1;
        lCIP3Cons.gridx = 1;
        lCIP3Cons.ipadx = 200;
        lCIP3Layout.setConstraints( iCIP3PressConfigCombo, lCIP3Cons );
        lCIP3.add( iCIP3PressConfigCombo );
       
        lCIP3Cons.gridy = 2;
        lCIP3Cons.weightx = 0;
        lCIP3Cons.gridx = 0;
        lCIP3Cons.ipadx = 0;
        lCIP3Layout.setConstraints( iCIP3OutputFileLabel, lCIP3Cons );
        lCIP3.add( iCIP3OutputFileLabel );
        
        lCIP3Cons.weightx = 1.0;
        // gridwidth is set only here, and 1 is already the default of a new GridBagConstraints, so
        // every widget in this group spans one column.
        lCIP3Cons.gridwidth = 1;
        lCIP3Cons.gridx = 1;
        lCIP3Cons.ipadx = 200;
        lCIP3Layout.setConstraints( iCIP3OutputFilename, lCIP3Cons );
        lCIP3.add( iCIP3OutputFilename );      
        
        // The page side row is placed last, at gridy 3, even though its combo was created before
        // the output filename field.
        lCIP3Cons.gridy = 3;
        lCIP3Cons.weightx = 0;
        lCIP3Cons.gridx = 0;
        lCIP3Cons.ipadx = 0;
        lCIP3Layout.setConstraints( iCIP3PageSideLabel, lCIP3Cons );
        lCIP3.add( iCIP3PageSideLabel );
        
        lCIP3Cons.weightx = 1;
        lCIP3Cons.gridx = 1;
        lCIP3Cons.ipadx = 200;
        lCIP3Layout.setConstraints( iCIP3PageSideCombo, lCIP3Cons );
        lCIP3.add( iCIP3PageSideCombo );
       
        
        // The job ticket group uses rows 0 to 8. Labels get a 10-pixel left inset and editors a
        // 68-pixel one; the inset is swapped before every add because one constraints object is
        // shared.
        BG_TGroup lJobTicket = new BG_TGroup("CIP3");
        GridBagConstraints lJobTicketCons=new GridBagConstraints();
        GridBagLayout lJobTicketLayout = new GridBagLayout();
        lJobTicket.setLayout( lJobTicketLayout );
        lJobTicketCons.anchor = GridBagConstraints.NORTHWEST;
        lJobTicketCons.fill=GridBagConstraints.BOTH;
        
        // Each job ticket text field is bound to a Cip_ option key. AllowURLNever is called here
        // and again after setTemplate in initTemplates.
        iCIP3JobName  = new TGC_TTemplateText( iOptionsModel, "Cip_JobName");
        iCIP3JobName.AllowURLNever();
        iCIP3JobNameLabel = new TGC_TLabel( Loc.translate("ipl.cap.job"), SwingConstants.LEFT );
        iCIP3JobNameLabel.setLabelFor( iCIP3JobName );
        lJobTicketCons.gridy = 0;
        lJobTicketCons.insets = new Insets(0, 10, 0, 0);
        lJobTicketCons.weightx = 0;
        lJobTicketCons.gridx = 0;
        lJobTicketLayout.setConstraints( iCIP3JobNameLabel, lJobTicketCons );
        lJobTicket.add( iCIP3JobNameLabel );
        lJobTicketCons.weightx = 1;
        lJobTicketCons.insets = new Insets(0, 68, 0, 0);
        lJobTicketCons.gridx = 1;
        lJobTicketLayout.setConstraints( iCIP3JobName, lJobTicketCons );
        lJobTicket.add( iCIP3JobName );
        
        iCIP3SheetName  = new TGC_TTemplateText( iOptionsModel, "Cip_SheetName");
        iCIP3SheetName.AllowURLNever();
        iCIP3SheetNameLabel = new TGC_TLabel( Loc.translate("ipl.cap.sheet"), SwingConstants.LEFT );
        iCIP3SheetNameLabel.setLabelFor( iCIP3SheetName );
        lJobTicketCons.gridy = 1;
        lJobTicketCons.insets = new Insets(0, 10, 0, 0);
        lJobTicketCons.weightx = 0;
        lJobTicketCons.gridx = 0;
        lJobTicketLayout.setConstraints( iCIP3SheetNameLabel, lJobTicketCons );
        lJobTicket.add( iCIP3SheetNameLabel );
        lJobTicketCons.weightx = 1;
        lJobTicketCons.insets = new Insets(0, 68, 0, 0);
        lJobTicketCons.gridx = 1;
        lJobTicketLayout.setConstraints( iCIP3SheetName, lJobTicketCons );
        lJobTicket.add( iCIP3SheetName );
        
        iCIP3JobCode  = new TGC_TTemplateText( iOptionsModel, "Cip_JobCode");
        iCIP3JobCode.AllowURLNever();
        iCIP3JobCodeLabel = new TGC_TLabel( Loc.translate("ipl.cap.jc"), SwingConstants.LEFT );
        iCIP3JobCodeLabel.setLabelFor( iCIP3JobCode );
        lJobTicketCons.gridy = 2;
        lJobTicketCons.insets = new Insets(0, 10, 0, 0);
        lJobTicketCons.weightx = 0;
        lJobTicketCons.gridx = 0;
        lJobTicketLayout.setConstraints( iCIP3JobCodeLabel, lJobTicketCons );
        lJobTicket.add( iCIP3JobCodeLabel );
        lJobTicketCons.weightx = 1;
        lJobTicketCons.insets = new Insets(0, 68, 0, 0);
        lJobTicketCons.gridx = 1;
        lJobTicketLayout.setConstraints( iCIP3JobCode, lJobTicketCons );
        lJobTicket.add( iCIP3JobCode );
        
        iCIP3Make  = new TGC_TTemplateText( iOptionsModel, "Cip_Make");
        iCIP3Make.AllowURLNever();
        iCIP3MakeLabel = new TGC_TLabel( Loc.translate("ipl.cap.mak"), SwingConstants.LEFT );
        iCIP3MakeLabel.setLabelFor( iCIP3Make );
        lJobTicketCons.gridy = 3;
        lJobTicketCons.insets = new Insets(0, 10, 0, 0);
        lJobTicketCons.weightx = 0;
        lJobTicketCons.gridx = 0;
        lJobTicketLayout.setConstraints( iCIP3MakeLabel, lJobTicketCons );
        lJobTicket.add( iCIP3MakeLabel );
        lJobTicketCons.weightx = 1;
        lJobTicketCons.insets = new Insets(0, 68, 0, 0);
        lJobTicketCons.gridx = 1;
        lJobTicketLayout.setConstraints( iCIP3Make, lJobTicketCons );
        lJobTicket.add( iCIP3Make );
        
        iCIP3Artist  = new TGC_TTemplateText( iOptionsModel, "Cip_Artist");
        iCIP3Artist.AllowURLNever();
        iCIP3ArtistLabel = new TGC_TLabel( Loc.translate("ipl.cap.art"), SwingConstants.LEFT );
        iCIP3ArtistLabel.setLabelFor( iCIP3Artist );
        lJobTicketCons.gridy = 4;
        lJobTicketCons.insets = new Insets(0, 10, 0, 0);
        lJobTicketCons.weightx = 0;
        lJobTicketCons.gridx = 0;
        lJobTicketLayout.setConstraints( iCIP3ArtistLabel, lJobTicketCons );
        lJobTicket.add( iCIP3ArtistLabel );
        lJobTicketCons.weightx = 1;
        lJobTicketCons.insets = new Insets(0, 68, 0, 0);
        lJobTicketCons.gridx = 1;
        lJobTicketLayout.setConstraints( iCIP3Artist, lJobTicketCons );
        lJobTicket.add( iCIP3Artist );
        
        iCIP3Customer  = new TGC_TTemplateText( iOptionsModel, "Cip_Customer");
        iCIP3Customer.AllowURLNever();
        iCIP3CustomerLabel = new TGC_TLabel( Loc.translate("ipl.cap.cus"), SwingConstants.LEFT );
        iCIP3CustomerLabel.setLabelFor( iCIP3Customer );
        lJobTicketCons.gridy = 5;
        lJobTicketCons.insets = new Insets(0, 10, 0, 0);
        lJobTicketCons.weightx = 0;
        lJobTicketCons.gridx = 0;
        lJobTicketLayout.setConstraints( iCIP3CustomerLabel, lJobTicketCons );
        lJobTicket.add( iCIP3CustomerLabel );
        lJobTicketCons.weightx = 1;
        lJobTicketCons.insets = new Insets(0, 68, 0, 0);
        lJobTicketCons.gridx = 1;
        lJobTicketLayout.setConstraints( iCIP3Customer, lJobTicketCons );
        lJobTicket.add( iCIP3Customer );
        
        // Software is a plain text field rather than a template field, so initTemplates does not
        // touch it.
        iCIP3Software  = new TGC_TTextField( iOptionsModel, "Cip_Software");
        iCIP3SoftwareLabel = new TGC_TLabel( Loc.translate("ipl.cap.sw"), SwingConstants.LEFT );
        iCIP3SoftwareLabel.setLabelFor( iCIP3Software );
        lJobTicketCons.gridy = 6;
        lJobTicketCons.insets = new Insets(0, 10, 0, 0);
        lJobTicketCons.weightx = 0;
        lJobTicketCons.gridx = 0;
        lJobTicketLayout.setConstraints( iCIP3SoftwareLabel, lJobTicketCons );
        lJobTicket.add( iCIP3SoftwareLabel );
        lJobTicketCons.weightx = 1;
        lJobTicketCons.insets = new Insets(0, 68, 0, 0);
        lJobTicketCons.gridx = 1;
        lJobTicketLayout.setConstraints( iCIP3Software, lJobTicketCons );
        lJobTicket.add( iCIP3Software );
        
        // The smart name model is created before the two formatted fields, because both take it in
        // their constructors.
        iSmartNameModel        = new SN_TModel();
        iCIP3PaperWeight  = new TGC_TFormattedTemplateTextField( iOptionsModel, "Cip_PaperWeight", iSmartNameModel );
        PL_TPreferenceModel pref = PL_TPreferenceModel.getInstance();
        String lUnit = "g/m\u00B2";
        // The current user's DIST_PREC preference sets the fraction digits, and minimum and
        // maximum are equal. With a precision of 2, for example, every weight is shown with
        // exactly two decimals.
        int lPrecision = ((Integer) pref.GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
        SN_TUnitFormat WeightFormat = new SN_TUnitFormat("percent_one", "percent_one", lUnit);
        WeightFormat.setMaximumFractionDigits(lPrecision);
        WeightFormat.setMinimumFractionDigits(lPrecision);
        iCIP3PaperWeight.setFormat(WeightFormat);
        iCIP3PaperWeightLabel = new TGC_TLabel( Loc.translate("ipl.cap.weight"), SwingConstants.LEFT );
        iCIP3PaperWeightLabel.setLabelFor( iCIP3PaperWeight );
        lJobTicketCons.gridy = 7;
        lJobTicketCons.insets = new Insets(0, 10, 0, 0);
        lJobTicketCons.weightx = 0;
        lJobTicketCons.gridx = 0;
        lJobTicketLayout.setConstraints( iCIP3PaperWeightLabel, lJobTicketCons );
        lJobTicket.add( iCIP3PaperWeightLabel );
        lJobTicketCons.weightx = 1;
        lJobTicketCons.insets = new Insets(0, 68, 0, 0);
        lJobTicketCons.gridx = 1;
        lJobTicketLayout.setConstraints( iCIP3PaperWeight, lJobTicketCons );
        lJobTicket.add( iCIP3PaperWeight );
        
        iCIP3PaperThickness  = new TGC_TFormattedTemplateTextField( iOptionsModel, "Cip_PaperThickness", iSmartNameModel );
        // The unit shown for thickness follows the user's DIST_UNIT preference, and its label is
        // the localized text under "tgc.units." plus that unit, e.g. unit "inch" looks up
        // "tgc.units.inch". The fraction digits reuse DIST_PREC, read again here.
        String lDistUnit = (String) pref.GetPreference(UserInfo.Who(), "DIST_UNIT");
        int lDistPrec = ((Integer) pref.GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
        SN_TUnitFormat ThicknessFormat = new SN_TUnitFormat("mm", lDistUnit, Loc.translate("tgc.units." + lDistUnit));
        ThicknessFormat.setMaximumFractionDigits(lDistPrec);
        ThicknessFormat.setMinimumFractionDigits(lDistPrec);
        iCIP3PaperThickness.setFormat(ThicknessFormat);
        iCIP3PaperThicknessLabel = new TGC_TLabel( Loc.translate("ipl.cap.thickness"), SwingConstants.LEFT );
        iCIP3PaperThicknessLabel.setLabelFor( iCIP3PaperThickness );
        lJobTicketCons.gridy = 8;
        lJobTicketCons.insets = new Insets(0, 10, 0, 0);
        lJobTicketCons.weightx = 0;
        lJobTicketCons.gridx = 0;
        lJobTicketLayout.setConstraints( iCIP3PaperThicknessLabel, lJobTicketCons );
        lJobTicket.add( iCIP3PaperThicknessLabel );
        lJobTicketCons.weightx = 1;
        lJobTicketCons.insets = new Insets(0, 68, 0, 0);
        lJobTicketCons.gridx = 1;
        lJobTicketLayout.setConstraints( iCIP3PaperThickness, lJobTicketCons );
        lJobTicket.add( iCIP3PaperThickness );
        
        // Runs only after all template fields and the smart name model exist, because it calls
        // into each of them.
        initTemplates();
        
        GridBagLayout lCIP3PanelLayout=new GridBagLayout();
        GridBagConstraints lCIP3PanelCons=new GridBagConstraints();
        JPanel lCIP3Panel=new JPanel( lCIP3PanelLayout );
        //----------
        lCIP3PanelCons.fill = GridBagConstraints.HORIZONTAL;
        // The bottom and right insets of 3 pixels apply to both groups, since nothing resets them
        // later.
        lCIP3PanelCons.insets = new Insets( 0, 0, 3, 3 );

        lCIP3PanelCons.gridx = 0;
        lCIP3PanelCons.gridy = 0;
        // Setting fill to BOTH overrides the HORIZONTAL set just above, so HORIZONTAL never takes
        // effect.
        lCIP3PanelCons.fill = GridBagConstraints.BOTH;
        lCIP3PanelLayout.setConstraints( lCIP3, lCIP3PanelCons );
        lCIP3Panel.add( lCIP3 );
        //----------
        lCIP3PanelCons.gridx = 0;
        lCIP3PanelCons.gridy = 1;
        lCIP3PanelCons.fill = GridBagConstraints.BOTH;
        lCIP3PanelLayout.setConstraints( lJobTicket, lCIP3PanelCons );
        lCIP3Panel.add( lJobTicket);
        //----------
        
        //----------
        lCIP3PanelCons.gridy = 3;
        // A blank panel at column 2, row 3 gets the only nonzero weights. It takes all spare
        // space, which keeps the two groups at their preferred size in the top left.
        lCIP3PanelCons.gridx = 2;
        lCIP3PanelCons.weightx = 0.2d;
        lCIP3PanelCons.weighty = 1.0d;
        lCIP3PanelCons.fill = GridBagConstraints.BOTH;
        JPanel lEmptyPanel = new JPanel();
        lCIP3PanelLayout.setConstraints( lEmptyPanel, lCIP3PanelCons );
        lCIP3Panel.add( lEmptyPanel );
        //----------
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        // The inner panel fills this panel, with weight 1 in both directions.
        this.setLayout(layout);
        cons.fill = GridBagConstraints.BOTH;
        cons.anchor = GridBagConstraints.NORTHWEST;
        cons.weightx = 1;
        cons.weighty = 1;
        cons.gridy = 0;
        cons.gridx = 0;
        layout.setConstraints(lCIP3Panel, cons);
        this.add(lCIP3Panel);
    }

   /**
    * Refreshes every widget from the model. The first eight updates are outside the try, so an
    * exception there reaches the caller. From the output filename on, an exception is printed and
    * the remaining steps are skipped.
    */
   public void update() {
        iCIP3JobName.update();
        iCIP3SheetName.update();
        iCIP3JobCode.update();
        iCIP3Make.update();
        iCIP3Artist.update();
        iCIP3Customer.update();
        iCIP3PaperWeight.update();
        iCIP3PaperThickness.update();
	    
      try
      {
          iCIP3OutputFilename.update();
          iCIP3Software.update();
          iCIP3PressConfigCombo.update();
          iCIP3PageSideCombo.update();
          Object lPlateSettingFile = iOptionsModel.getOption("PlateSettingFile");
          Object lPressConfig = iOptionsModel.getOption("PressConfigFile");
          // A copy of the press option is taken before the plate combo is changed below. The press
          // branch later uses this copy, not a new read of the option.
          Object lPressConfigObj = null;
          if (lPressConfig != null)
          {
              lPressConfigObj = UTL_TObjectCopier.Copy(lPressConfig);
          }
          // A plate option that is null, empty or "none" is replaced by the first combo entry,
          // which is written back to the model. This happens before the plate combo's own update,
          // so that update sees the stored default.
          if (lPlateSettingFile == null || lPlateSettingFile.toString().equals("") || lPlateSettingFile.toString().equals("none"))
          {
              iCIP3PlateSettingCombo.setSelectedIndex(0);
              iOptionsModel.setOption("PlateSettingFile", iCIP3PlateSettingCombo.getSelectedItem());
          }
          iCIP3PlateSettingCombo.update();

          // Same fallback for the press configuration; otherwise the combo selects the saved copy.
          if (lPressConfigObj == null  ||
              lPressConfigObj.toString().equals("") || lPressConfigObj.toString().equals("none"))
          {
              iCIP3PressConfigCombo.setSelectedIndex(0);
              iOptionsModel.setOption("PressConfigFile", iCIP3PressConfigCombo.getSelectedItem());
          }
          else
          {
              iCIP3PressConfigCombo.setSelectedItem(lPressConfigObj);
          }
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
   }

   /**
    * Does nothing for this panel.
    */
   public void launch() {
   }
   
   private void initTemplates()
   {
       // A single template name is obtained from the output filename field for the task "ipltask".
       // It is then handed to the six job ticket template fields and the smart name model, so they
       // all resolve against the same template.
       T_TName lTName=iCIP3OutputFilename.setTemplate(IPL_TGeneralPanel.sTaskName,true,true);
       iCIP3OutputFilename.AllowURLNever();
       iCIP3JobName.setTemplate(lTName);
       iCIP3JobName.AllowURLNever();
       iCIP3SheetName.setTemplate(lTName);
       iCIP3SheetName.AllowURLNever();
       iCIP3JobCode.setTemplate(lTName);
       iCIP3JobCode.AllowURLNever();
       iCIP3Make.setTemplate(lTName);
       iCIP3Make.AllowURLNever();
       iCIP3Artist.setTemplate(lTName);
       iCIP3Artist.AllowURLNever();
       iCIP3Customer.setTemplate(lTName);
       iCIP3Customer.AllowURLNever();
       iSmartNameModel.SetURLAllowed(false);
       iSmartNameModel.SetTName(lTName);
   }
}
