/*
 * Swing panel for the ArtPro-to-PDF options, with controls bound to an ArtProToPDF_TOptionsModel:
 * an ink book combo box, three check boxes, a root folder browser and a folder mapping table.
 * update() pulls data into the controls. It refills the ink book choices from the CMS proxy,
 * refreshes each control and turns the model's two parallel path lists into one Hashtable per
 * table row. Edits flow back through inner classes. FolderMappingChangeHandler rebuilds the two
 * lists from the rows, RootFolderBrowser writes the URL and name, and ModelListener enables or
 * disables the browser whenever sUseRootFolder changes.
 */
package com.ralletor.bg.core.artpro.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_TTextFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class ArtProToPDF_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
  /**
   * The same model instance handed to the superclass, kept with its concrete type.
   */
  private ArtProToPDF_TOptionsModel iModel;

  /**
   * Separate adapter holding a single "FOLDER_MAPPING" option, a Vector of row Hashtables with
   * "CLIENT" and "SERVER" keys; it is not the model itself.
   */
  private TGF_TOptionsAdapter iFolderMappingModel;

  private TGC_TCheckBox iRootFolder;

  private TGC_TListTable iFolderMappingTable;

  private TGC_TCheckBox iEmbedImages;

  private TGC_TCheckBox iAddNonPrintableLayers;

  private TGC_TCheckBox iOutputFullyTransparentObjects;

  private TGC_TComboBox iPrefCustBook;

  private RootFolderBrowser iRootFolderBrowser;

  static {
    try{Loc.addDatabase("artproconversion");}
    catch (Exception pEx) { pEx.printStackTrace(); }
  }

  public ArtProToPDF_TOptionsPanel() throws Exception
  {
    super(new ArtProToPDF_TOptionsModel());

    setOpaque(false);
    setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
    iModel = (ArtProToPDF_TOptionsModel)getModel();
    // Receives events only for keys the model flags, and acts only on sUseRootFolder.
    iModel.addPropertyChangeListener( new ModelListener() );

    //Setup of the Folder Mapping Table
    iFolderMappingModel = new TGF_TOptionsAdapter(new Hashtable());
    // Carries every table edit back into the model's two-list form.
    iFolderMappingModel.addOptionChangeListener(new FolderMappingChangeHandler());
    iFolderMappingTable = new TGC_TListTable(iFolderMappingModel,"FOLDER_MAPPING");
    iFolderMappingTable.setEditor( new FolderMappingEditor() );
    iFolderMappingTable.setColumnCount(2);
    iFolderMappingTable.setColumnName(0,Loc.translate("artproconversion.caption.Client"));
    iFolderMappingTable.setColumnName(1,Loc.translate("artproconversion.caption.Server"));
    // Each column's renderer shows one key, "CLIENT" or "SERVER", of the row Hashtable.
    iFolderMappingTable.setCellRenderer(0,new BG_TTextTableRenderer(new TGC_THashtableFormatterAdapter("CLIENT",new TGC_TTextFieldFormatter())));
    iFolderMappingTable.setCellRenderer(1,new BG_TTextTableRenderer(new TGC_THashtableFormatterAdapter("SERVER",new TGC_TTextFieldFormatter())));
    iFolderMappingTable.setVisibleRowCount(12);
    String[] lDummyArray = new String[1];
    lDummyArray[0] = "ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZ";
    Vector lDummyVectorKeys = new Vector(2);
    lDummyVectorKeys.addElement("1");
    // The combo box starts with the single key "1" and one long label; update() replaces these
    // with the real book list through SetChoices.
    iPrefCustBook = new TGC_TComboBox(iModel, ArtProToPDF_IOptionNames.sPreferredInkBook,lDummyVectorKeys,lDummyArray);
    // The model fires change events for this key, which ModelListener turns into updateRootFolder.
    iRootFolder = new TGC_TCheckBox(iModel,Loc.translate("artproconversion.caption.RootFolder") + ":",ArtProToPDF_IOptionNames.sUseRootFolder,false);

    iEmbedImages = new TGC_TCheckBox(iModel,Loc.translate("artproconversion.caption.EmbedImages"),ArtProToPDF_IOptionNames.sEmbedImages,false);
    iAddNonPrintableLayers = new TGC_TCheckBox(iModel,Loc.translate("artproconversion.caption.AddNonPrintableLayers"),ArtProToPDF_IOptionNames.sAddNonPrintableLayers,false);
    iOutputFullyTransparentObjects = new TGC_TCheckBox(iModel,Loc.translate("artproconversion.caption.OutputFullyTransparentObjects"),ArtProToPDF_IOptionNames.sOutputFullyTransparentObjects,false);

    iRootFolderBrowser = new RootFolderBrowser(false);

    TGC_TParameterBox lBox1 = new TGC_TParameterBox();
    lBox1.add(iRootFolder);
    lBox1.add(iRootFolderBrowser);

    BG_TTitledContainer lFolderMappingContainer = new BG_TTitledContainer(Loc.translate("artproconversion.caption.FolderMapping")+":",iFolderMappingTable);

    TGC_TParameterGroup lParameterGroup = new TGC_TParameterGroup(true);

    setLayout(new BG_TPageBoxLayout());
    add(new TGC_TParameterContainer(new TGC_TParameterGroup(true),iPrefCustBook, Loc.translate("artproconversion.caption.PreferredInkBook") + ":"));
    add(Box.createVerticalStrut(7));
    add(new TGC_TParameterContainer(lParameterGroup, lBox1, (String)null, true));
    add(new TGC_TParameterContainer(lParameterGroup, iEmbedImages));
    add(new TGC_TParameterContainer(lParameterGroup, iAddNonPrintableLayers));
    add(new TGC_TParameterContainer(lParameterGroup, iOutputFullyTransparentObjects));
    add(Box.createVerticalStrut(15));
    add(lFolderMappingContainer, "Vertical");
  }

  /**
   * The ink book list and the control refresh sit in separate try blocks, so a failed CMS lookup
   * does not stop the other controls from updating. The choices are set before
   * iPrefCustBook.update(), so the stored book can be matched against them.
   */
  public void update()
  {
    try
    {
      LinkedHashMap lvCustBook = getListOfCustBooks();
      Vector lKeys = new Vector();
      lKeys.addAll(lvCustBook.keySet());
      String lValues[] = new String[lvCustBook.size()];
      lvCustBook.values().toArray(lValues);
      iPrefCustBook.SetChoices(lKeys, lValues);
    }
    catch (Throwable t)
    {
          t.printStackTrace();
    }
    try
    {
      iRootFolderBrowser.allowTemplate(iModel.getTemplateNames());
      iAddNonPrintableLayers.update();
      iOutputFullyTransparentObjects.update();
      iEmbedImages.update();
      iPrefCustBook.update();
      iRootFolder.update();
      updateFolderMapping();
      // When the stored book is not among the choices, "designer" is selected; getListOfCustBooks
      // adds that entry once its book list has been fetched.
      if (iPrefCustBook.getSelectedIndex() < 0)
      {
        if (iPrefCustBook.getItemCount() > 0)
          iPrefCustBook.setSelectedItem("designer");
      }
      updateRootFolder();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  /**
   * Reuses a CMS proxy registered under its class name, and creates and registers one if none
   * exists. "designer" is added to the fetched book IDs, the list is sorted, and each ID is mapped
   * to its display name. The LinkedHashMap keeps the sorted order. For example, "Gold" and "Alpha"
   * give Alpha, Gold, designer, because uppercase sorts first. On an exception the entries
   * collected so far are returned.
   */
  private LinkedHashMap<String,String> getListOfCustBooks()
  {
    LinkedHashMap lReturn = new LinkedHashMap<String,String>();
    try
    {
      PL_TProxyProvider lProxyProv = iModel.GetProxyProvider();
      String lClass1 = "com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy";
      CMS_TProxy lCMSProxy1 = (CMS_TProxy)lProxyProv.GetResource(lClass1);
      if (lCMSProxy1 == null)
      {
        lCMSProxy1 = new CMS_TProxy(lProxyProv.GetHost());
        lProxyProv.RegisterResource(lClass1,lCMSProxy1);
      }

      Vector lvCustBook = lCMSProxy1.GetListOfCustBooks();
      Vector lVector = new Vector();
      lVector.addElement("designer");
      Iterator lIter = lvCustBook.iterator();
      while (lIter.hasNext())
      {
        lVector.addElement((String)lIter.next());
      }
      Collections.sort(lVector);
      String lBookID, lBookname;
      for (int i = 0;i<lVector.size();i++)
      {
        lBookID = (String)lVector.elementAt(i);
        lBookname = lCMSProxy1.BGNameToGUINameOfBook(lBookID);
        lReturn.put(lBookID,lBookname);
      }

    }
    catch (Exception pEx)
    {
      pEx.printStackTrace();
    }

    return lReturn;
  }

  /**
   * Needs the option registered by registerOptions and a server list at least as long as the
   * client list. The row count comes from the client list. For example, client ["C:/a"] and server
   * ["/srv/a"] give one row {CLIENT=C:/a, SERVER=/srv/a}.
   */
  private void updateFolderMapping()
  {
    BG_TList pOption = (BG_TList)iModel.getOption(ArtProToPDF_IOptionNames.sFolderMapping);

    BG_TList lClient = (BG_TList)pOption.elementAt(0);
    BG_TList lServer = (BG_TList)pOption.elementAt(1);

    int requiredCapacity = lClient.size();
    Vector lMappingList = new Vector(requiredCapacity);

    for (int i = 0; i < requiredCapacity; i++ )
    {
      String lvClient = (String)lClient.elementAt(i);
      String lvServer = (String)lServer.elementAt(i);

      Hashtable lMapping = new Hashtable();
      lMapping.put("CLIENT",lvClient);
      lMapping.put("SERVER",lvServer);

      lMappingList.add(lMapping);
    }

    iFolderMappingModel.setOption("FOLDER_MAPPING",lMappingList);
    iFolderMappingTable.update();
  }

  /**
   * The browser is enabled exactly when sUseRootFolder is true. A failing cast is caught, so the
   * browser then receives the values read before the failure, or null and "".
   */
  private void updateRootFolder()
  {
    Boolean lvUseRootFolder = (Boolean)iModel.getOption(ArtProToPDF_IOptionNames.sUseRootFolder);
    iRootFolderBrowser.setEnabled(lvUseRootFolder);
    BG_TURL lRootFolderURL = null;
    String lRootFolderName = "";
    try
    {
      lRootFolderName = (String)iModel.getOption(ArtProToPDF_IOptionNames.sRootFolderName);
      lRootFolderURL = (BG_TURL)iModel.getOption(ArtProToPDF_IOptionNames.sRootFolderURL);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    iRootFolderBrowser.update(lRootFolderURL, lRootFolderName);
  }

  /**
   * These two keys are not flagged to fire in the model, so writing them does not trigger
   * ModelListener again.
   */
  private void fireTRootFolderBrowserOutputSpecChange(BG_TURL pURL, String pTemplateName)
  {
    iModel.setOption(ArtProToPDF_IOptionNames.sRootFolderURL, pURL);
    iModel.setOption(ArtProToPDF_IOptionNames.sRootFolderName, pTemplateName);
  }

  /**
   * Listens to its own output changes and forwards each one to the model.
   */
  private class RootFolderBrowser extends BG_TBG_TURL implements BG_IBG_TURLChangeListener
  {
    protected class TRootFolderResourceFilter extends ResourceFilter
    {
      // returns true if the directory object passed in should be displayed in the list
      public boolean accept(IResource f) {
        // Every resource is accepted.
        return true;
      }

      // returns the displayed description of this filter
      public String getDescription() {
        return Loc.translate("step2k.panel.caption.templateFileName");
      }
    }

    public RootFolderBrowser(boolean pTemplateButton)
    {
      super(pTemplateButton,false,true,false);
      AddOutputSpecChangeListener(this);
      AddFilter(new TRootFolderResourceFilter());
    }

    public void OutputSpecChanged(BG_TURL pURL, String pTemplateName)
    {
      fireTRootFolderBrowserOutputSpecChange(pURL, pTemplateName);
    }
  }

  /**
   * Shows a modal dialog and returns the edited row, or null if it is cancelled. A null row starts
   * a new entry.
   */
  private class FolderMappingEditor implements TGC_TListTable.Editor
  {
    public Hashtable<String, Object> editValue(Window pWindow, Hashtable<String, Object> pValue)
    {
      FolderMappingDialog lDialog = new FolderMappingDialog(pWindow,pValue);
      lDialog.setModal(true);
      lDialog.setVisible(true);
      return lDialog.getValue();
    }
  }

  private class FolderMappingDialog extends BG_TOptionDialog
  {
    private Hashtable        mValue;

    private TGC_TTextField mClient;

    private TGC_TTextField mServer;

    public FolderMappingDialog(Window pParent,Hashtable pValue)
    {
      super(pParent);
      initialize(pValue);
    }

    public void cancel()
    {
      // Clearing the value makes getValue, and so editValue, return null after a cancel.
      mValue = null;
      super.cancel();
    }

    private void initialize(Hashtable pValue)
    {

      setModal(true);
      setTitle(Loc.translate("artproconversion.caption.FolderMapping"));

      mValue = pValue;

      // A new row starts with empty CLIENT and SERVER text, and the Yes button is labelled Add
      // further down.
      if (mValue == null)
      {
        mValue = new Hashtable();

        mValue.put("CLIENT","");
        mValue.put("SERVER","");
      }

      TGF_TOptionsAdapter lModel = new TGF_TOptionsAdapter(mValue);
      mClient = new TGC_TTextField(lModel,"CLIENT");
      mClient.setColumns(25);
      mServer = new TGC_TTextField(lModel,"SERVER");
      mServer.setColumns(25);

      TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);
      JPanel lContent = new JPanel(true);
      lContent.setLayout(new BoxLayout(lContent,BoxLayout.PAGE_AXIS));
      lContent.add(new TGC_TParameterContainer(lGroup,mClient,Loc.translate("artproconversion.caption.Client") + ":",true));
      lContent.add(new TGC_TParameterContainer(lGroup,mServer,Loc.translate("artproconversion.caption.Server") + ":",true));
      lContent.add(Box.createVerticalGlue());

      setContent(lContent);

      // Loads the current row values into the two text fields.
      update();

      if (pValue == null)
      {
        getYesButton().setText(Loc.translate("applications.caption.ADD"));
      }

      getYesButton().setVisible(true);
      getCancelButton().setVisible(true);

      pack();
      // The packed size becomes the minimum, so the dialog cannot shrink below its content.
      setMinimumSize(getSize());
      setLocationRelativeTo(null);
    }

    private Hashtable getValue()
    {
      return mValue;
    }

    private void update()
    {
      mClient.update();
      mServer.update();
    }
  }

  private class FolderMappingChangeHandler implements TGF_IOptionChangeListener
  {
    /**
     * Rows are split back into two parallel lists in row order. For example, rows {CLIENT=a,
     * SERVER=x} and {CLIENT=b, SERVER=y} give [[a, b], [x, y]].
     */
    public void optionChange(TGF_TOptionChangeEvent event)
    {
      Vector lValue = (Vector)event.getNewValue();

      BG_TList lClient = new BG_TList();
      BG_TList lServer = new BG_TList();

      Iterator lIterator = lValue.iterator();

      while (lIterator.hasNext())
      {
        Hashtable lMapping = (Hashtable)lIterator.next();
        lClient.addElement((String)lMapping.get("CLIENT"));
        lServer.addElement((String)lMapping.get("SERVER"));
      }

      BG_TList lOption = new BG_TList();
      lOption.addElement(lClient);
      lOption.addElement(lServer);

      iModel.setOption(ArtProToPDF_IOptionNames.sFolderMapping,lOption);
    }
  }

  private class ModelListener implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent e)
    {
      if (e.getPropertyName().equals(ArtProToPDF_IOptionNames.sUseRootFolder))
        updateRootFolder();
    }
  }
}
