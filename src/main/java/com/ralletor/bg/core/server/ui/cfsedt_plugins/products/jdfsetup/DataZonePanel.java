/*
 * A tab panel for the JDF setup with two sections: creating a product part URL from smart-name
 * folder and file fields, and applying a data zone structure from a template folder. update copies
 * a ProductJDFConfig into the widgets and then re-runs the enablement rules, and consolidate
 * writes the widget values back into a config. The smart-name templates for the three fields are
 * built from the config server once and cached in static fields shared by every instance; pressing
 * F5 inside a field rebuilds that field's templates. One directory chooser, created on first use,
 * serves both browse buttons. The data zone section can only be used while URL creation is on.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.jdfsetup;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.bs.session.ProductJDFConfig;
import com.ralletor.bg.core.server.products.bs.session.ProductSmartNameHelper;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Data zone panel for JDF Setup Config
 */

class DataZonePanel extends BG_TPageBox {
  private BG_TCheckBox iCreateProductPartUrl;
  private JLabel iFolderL;
  private SN_TTextField iFolder;
  private JButton iBrowseButton;
  private JLabel iFileL;
  private SN_TTextField iFile;

  private BG_TCheckBox iApplyDataZoneStructure;
  private JLabel iDataZoneFolderL;
  private SN_TTextField iDataZoneFolder;
  private JButton iDataZoneBrowseButton;

  /**
   * Created lazily by getChooser; stays null if creation failed, and the next browse click then
   * tries again.
   */
  private GenChooser iChooser;

  /**
   * Models behind the three smart-name fields; the F5 refresh actions swap a newly built template
   * set into them.
   */
  private SN_TModel iFolderModel,iFileModel,iDataZoneFolderModel;

  /**
   * Static caches shared by all panels and filled on first use; a forced rebuild replaces the
   * object, while models of other panels keep the one they already hold.
   */
  private static T_TName sFolderTemplates;
  private static T_TName sFileTemplates;
  private static T_TName sDataZoneTemplates;

  //=============================================================================================
  // cTor & Lifecycle
  //=============================================================================================
  DataZonePanel() {
    setBorder(BG_TBorderFactory.createDefaultTabBorder());

    // components
    iCreateProductPartUrl = new BG_TCheckBox(Loc.translate("BSProducts.CFSEdit.JDFSetup.CreateProductPartURL"));
    iCreateProductPartUrl.setOpaque(false);

    iFolderL = new JLabel(Loc.translate("BSProducts.CFSEdit.JDFSetup.Folder"));
    // The first panel created contacts the config server here; a failure there comes out of this
    // constructor as a RuntimeException.
    iFolderModel = new SN_TModel(getFolderTName(false));
    iFolder = new SN_TTextField(iFolderModel, true);
    // The folder field always accepts URLs, while the file field below never does.
    iFolder.AllowURLAlways();

    // smart folder
    iBrowseButton = new JButton(Loc.translate("BSProducts.CFSEdit.JDFSetup.Browse"));
    iBrowseButton.setUI(new BG_TTextFieldButtonUI());
    iBrowseButton.setText(Loc.translate("applications.caption.BROWSE"));
    // The browse button sits inside the field's scroll pane rather than as a separate component.
    iFolder.getScrollPane().addButton(iBrowseButton);
    // F5 works while focus is anywhere inside the field and runs the "refresh" action registered
    // on the next line.
    iFolder.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F5"), "refresh");
    iFolder.getActionMap().put("refresh", new RefreshFolderTNameAction());

    iFileL = new JLabel(Loc.translate("BSProducts.CFSEdit.JDFSetup.File"));
    iFileModel = new SN_TModel(getFileTName(false));
    iFile = new SN_TTextField(iFileModel, true);
    iFile.AllowURLNever();
    iFile.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F5"), "refresh");
    iFile.getActionMap().put("refresh", new RefreshFileTNameAction());

    iApplyDataZoneStructure = new BG_TCheckBox(Loc.translate("BSProducts.CFSEdit.JDFSetup.ApplyDataZoneStructure"));
    iApplyDataZoneStructure.setOpaque(false);

    iDataZoneFolderL = new JLabel(Loc.translate("BSProducts.CFSEdit.JDFSetup.DataZoneFolder"));
    iDataZoneFolderModel = new SN_TModel(getDataZoneTName(false));
    iDataZoneFolder = new SN_TTextField(iDataZoneFolderModel, true);
    iDataZoneFolder.AllowURLAlways();

    iDataZoneBrowseButton = new JButton(Loc.translate("BSProducts.CFSEdit.JDFSetup.DataZoneBrowse"));
    iDataZoneBrowseButton.setUI(new BG_TTextFieldButtonUI());
    iDataZoneBrowseButton.setText(Loc.translate("applications.caption.BROWSE"));
    iDataZoneFolder.getScrollPane().addButton(iDataZoneBrowseButton);
    iDataZoneFolder.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F5"), "refresh");
    iDataZoneFolder.getActionMap().put("refresh", new RefreshDataZoneTNameAction());

    // Create Parameter Groups
    //---------------------------------------
    BG_TParameterGroup pg = new BG_TParameterGroup(true);
    BG_TParameterGroup pg2 = new BG_TParameterGroup(true);

    // Dependent fields are indented by the checkbox's text offset minus its inset, so they start
    // in line with the checkbox caption.
    int indentation = iCreateProductPartUrl.getLeftTextMargin() - iCreateProductPartUrl.getInsetableMarginInsets().left;

    BG_TPageBox urlpb = new BG_TPageBox();
    urlpb.setBorder(new EmptyBorder(0, indentation, 0, 0));
    // The three smart-name rows use parameter group pg, and the two checkbox rows use pg2.
    urlpb.add(new BG_TParameterContainer(pg, iFolder.getScrollPane(), iFolderL, 1));
    urlpb.add(new BG_TParameterContainer(pg, iFile.getScrollPane(), iFileL, 1));

    BG_TPageBox dzPg = new BG_TPageBox();
    dzPg.setBorder(new EmptyBorder(0, indentation,0,0));
    dzPg.add(new BG_TParameterContainer(pg, iDataZoneFolder.getScrollPane(),iDataZoneFolderL, 1));

    add(new BG_TParameterContainer(pg2, iCreateProductPartUrl));
    add(urlpb);
    // Fixed 23-pixel gap between the URL section and the data zone section.
    add(Box.createVerticalStrut(23));
    add(new BG_TParameterContainer(pg2, iApplyDataZoneStructure));
    add(dzPg);

    //add Listeners
    //------------------------------------------------
    iCreateProductPartUrl.addActionListener(e -> syncCreateProductPartUrl());
    iApplyDataZoneStructure.addActionListener(e -> syncApplyDataZoneStructure());

    iBrowseButton.addActionListener(e -> browseButtonClicked());
    iDataZoneBrowseButton.addActionListener(e -> dataZoneBrowseButtonClicked());


  } // cTor

  //=============================================================================================
  // Operations
  //=============================================================================================
  void update(final ProductJDFConfig aConfig) {
    // Values are set before the sync calls so that the enablement reflects the loaded config. If
    // URL creation is off and the data zone flag is on, syncCreateProductPartUrl shows the
    // conflict message and clears that flag, and a later consolidate then stores it as false.
    iCreateProductPartUrl.setSelected(aConfig.getURLCreationEnabled());
    iFolder.setText(aConfig.getFolder());
    iFile.setText(aConfig.getFile());

    iApplyDataZoneStructure.setSelected(aConfig.getApplyDataZoneStructureEnabled());
    iDataZoneFolder.setText(aConfig.getTemplate());

    syncCreateProductPartUrl();
    syncApplyDataZoneStructure();
  }

  //=============================================================================================
  void consolidate(final ProductJDFConfig aConfig) {
    // Writes each smart-name field's model string, not its displayed text, back into the config.
    aConfig.setURLCreationEnabled(iCreateProductPartUrl.isSelected());
    aConfig.setFolder(iFolder.getModelString());
    aConfig.setFile(iFile.getModelString());
    aConfig.setApplyDataZoneStructureEnabled(iApplyDataZoneStructure.isSelected());
    aConfig.setTemplate(iDataZoneFolder.getModelString());
  }

  //=============================================================================================
  private GenChooser getChooser() {
    // The first call builds the chooser for the current host with the busy indicator on; finally
    // turns the indicator off even when creation throws.
    if (iChooser == null) {
      final String server = Finder.getHost();
      try {
        BGUtilities.setGlobalBusyOn(this);

        final FileResourceMgr frm = new FileResourceMgr(server);
        iChooser = new GenChooser(frm);
        // Only single directories can be picked, and both browse buttons share these settings.
        iChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        iChooser.setMultiSelectionEnabled(false);
        iChooser.setDialogTitle(Loc.translate("applications.seloutput.dirs_only"));
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        BGUtilities.setGlobalBusyOff(this);
      }
    }
    return iChooser;
  }

  //=============================================================================================
  private void browseButtonClicked() {
    final GenChooser chooser = getChooser();
    // A chooser that could not be created makes the click do nothing.
    if (chooser == null) {
      return;
    }

    // Preselects the field's current folder unless the field holds smart names.
    setSelectedFolder(chooser, iFolder.getModelString());
    int res = chooser.showDialog(BGUtilities.WindowForComponent(this), Loc.translate("applications.caption.OK"));
    // Cancelling the dialog leaves the field unchanged.
    if (res != JFileChooser.APPROVE_OPTION) {
      return;
    }

    // The chooser built from a FileResourceMgr yields FileResource entries, whose URL becomes the
    // new field text.
    final FileResource fres = (FileResource) chooser.getSelectedFile();
    BG_TURL selectedDir = fres.getURL();
    iFolder.setText(selectedDir.toString2());
  }

  //=============================================================================================
  private void dataZoneBrowseButtonClicked() {
    final GenChooser chooser = getChooser();
    if ( chooser == null) {
      return;
    }
    // Same flow as browseButtonClicked, applied to the data zone folder field.
    setSelectedFolder(chooser, iDataZoneFolder.getModelString());
    int res = chooser.showDialog(BGUtilities.WindowForComponent(this), Loc.translate("applications.caption.OK"));
    if (res != JFileChooser.APPROVE_OPTION) {
      return;
    }

    final FileResource fres = (FileResource) chooser.getSelectedFile();
    BG_TURL selectedDir = fres.getURL();
    iDataZoneFolder.setText(selectedDir.toString2());

  }

  //=============================================================================================
  private void syncCreateProductPartUrl(){
    boolean staticUrl = iCreateProductPartUrl.isSelected();
    //enable/disable folder components
    iFolderL.setEnabled(staticUrl);
    iFolder.setEnabled(staticUrl);
    iBrowseButton.setEnabled(staticUrl);
    //enable/disable file components
    iFileL.setEnabled(staticUrl);
    iFile.setEnabled(staticUrl);

    // Turning URL creation off while the data zone flag is set shows an info message, clears the
    // flag and disables the data zone fields.
    if ((!staticUrl) && (iApplyDataZoneStructure.isSelected())) {
      Msg.info(this, "BSProducts.CFSEdit.JDFSetup.Info.ApplyDataZoneConflict");
      iApplyDataZoneStructure.setSelected(false);
      setEnabledApplyDataZoneStructure(staticUrl);
    }
    // The data zone checkbox can be used only while URL creation is selected.
    iApplyDataZoneStructure.setEnabled(staticUrl);

  }

  //=============================================================================================
  private void syncApplyDataZoneStructure() {
    // The data zone fields are enabled exactly when their checkbox is selected.
    setEnabledApplyDataZoneStructure(iApplyDataZoneStructure.isSelected());
  }

  //=============================================================================================
  private void setEnabledApplyDataZoneStructure(boolean aEnabled) {
    iDataZoneFolderL.setEnabled(aEnabled);
    iDataZoneFolder.setEnabled(aEnabled);
    iDataZoneBrowseButton.setEnabled(aEnabled);
  }

  //=============================================================================================
  private static void fillTempl(T_TName aTempl, final String aGlobal) {
    try {
      CFS_TProxy cfsSrv = Finder.getConfigServer();
      String serverTreeName = cfsSrv.GetServerTreeName().toLowerCase();
      // Adds the global templates, limited to the comma-separated categories in aGlobal, then the
      // user templates with no such limit.
      T_TCFS.FillTempl(aTempl, cfsSrv, serverTreeName, "TemplateNames", "global", null, aGlobal);
      T_TCFS.FillTempl(aTempl, cfsSrv, serverTreeName, "TemplateNames", "user", null, null);
    } catch (Exception ex) {
      // Any server failure becomes an unchecked exception for the caller, which may be the
      // constructor or an F5 action.
      throw new RuntimeException("Failed to read smartnames from server", ex);
    }
  }

  //=============================================================================================
  private static T_TName getFolderTName(final boolean aForceUpdate) {
    // aForceUpdate=true always rebuilds the template set; false rebuilds only if nothing is cached
    // yet.
    if (aForceUpdate || sFolderTemplates == null) {
      // create local stuid copy
      sFolderTemplates = new T_TName();
      fillTempl(sFolderTemplates, "job,product,date,misc");
      // Only the folder set gets the smart product location folder names, the file set gets the
      // file names, and the data zone set gets neither.
      ProductSmartNameHelper.defineSmartProductLocationFolder(sFolderTemplates);
    }
    return sFolderTemplates;
  }

  //=============================================================================================
  private static T_TName getFileTName(final boolean aForceUpdate) {
    if (aForceUpdate || sFileTemplates == null) {
      // create local stuid copy
      sFileTemplates = new T_TName();
      fillTempl(sFileTemplates, "job,product,date,misc");
      ProductSmartNameHelper.defineSmartProductLocationFile(sFileTemplates);
    }
    return sFileTemplates;
  }

  //=============================================================================================
  private static T_TName getDataZoneTName(final boolean aForceUpdate) {
    if (aForceUpdate || sDataZoneTemplates == null) {
      // create local stuid copy
      sDataZoneTemplates = new T_TName();
      fillTempl(sDataZoneTemplates, "job,product,date,misc");
    }
    return sDataZoneTemplates;
  }

  //=============================================================================================
  private static void setSelectedFolder(final GenChooser chooser, final String aModelString) {
    // A model string with smart-name markup is not a real path, so the chooser keeps its previous
    // selection.
    if (containsSmartNames(aModelString)) {
      // never set smartnames (tag or templated) as directory in the chooser
      return;
    }

    BG_TURL url=null;
    try {
      // A string that does not parse as a URL is only logged, and the chooser selection is left as
      // it was.
      url = new BG_TURL(aModelString);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    File file = null;
    if (url != null) {
      chooser.setSelectedFile(new FileResource(url, false));
    }
  }

  //=============================================================================================
  private static boolean containsSmartNames(String aValue) {
    //very small shortcuts
    //----------------------
    int first = aValue.indexOf("<");
    // Returns true only when "<" occurs and the first "/>" starts after the first "<". For
    // "a/<date/>", first is 2 and last is 7, so the result is true; for "x/>y<", last is 1 and
    // first is 4, so it is false.
    if (first < 0) {
      return false;
    }
    int last = aValue.indexOf("/>");
    if (last < 0) {
      return false;
    }
    if (last < first) {
      return false;
    }
    return true;
  }

  //=============================================================================================
  // Inner Classes
  //=============================================================================================
  private class RefreshFolderTNameAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Rebuilds the folder templates from the server and hands them to this panel's model; the
      // two actions below do the same for the file and data zone fields.
      iFolderModel.SetTName(getFolderTName(true));
    }
  }

  //=============================================================================================
  private class RefreshFileTNameAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      iFileModel.SetTName(getFileTName(true));
    }
  }

  //=============================================================================================
  private class RefreshDataZoneTNameAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      iDataZoneFolderModel.SetTName(getDataZoneTName(true));
    }
  }


} // DataZonePanel
