/*
 * Combo box for picking a custom setting file by name, kept in step with one key of an options
 * model. GetContents builds the list once from the initial files plus the file server's listing of
 * the resolved folder, and Recall installs it as a new model. refresh, also bound to F5, clears
 * that cache, rebuilds the list and calls update, which reselects the stored option or falls back
 * to an empty entry. selectedItemChanged writes each non-null selection back to the option. The
 * nested Publishable exposes the option as a public parameter and builds an Editor around a copy
 * bound to a separate options model.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TCustomSettingsType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

/**
 * Component to select filenames of files that are located in custom settings.
 * <p>
 * The content of the list is cached; it is only reloaded on {@link #refresh()} (also bound to F5).
 * </p>
 */
public class TGC_TCustomSettingFileSelector extends BG_TComboBox implements

  BG_IFreeable, BG_IInsetable
{

  private String iShareName;
  private String iSubFolder;
  private String iExt;
  /**
   * Folder URL, cached only after a successful config lookup.
   */
  private BG_TURL iCachedURL;
  private String iOptionsKey;
  private TGF_IOptions iOptionsModel;
  /**
   * When true, update warns about a stored value missing from the list; when false it silently
   * stores the fallback back into the options model.
   */
  private boolean bShowMessage;
  /**
   * Cached list; null means GetContents must rebuild it.
   */
  private Vector<String> iFiles;
  private Vector<String> iInitialFiles;
  private Publishable iPublishable;

  //
  // constructors
  //
  public TGC_TCustomSettingFileSelector(TGF_IOptions pOptionsModel, String pKey, String pShareName, String pSubFolder)
  {
    // With the extension ".*" the file server is asked for the pattern "*.*".
    this(pOptionsModel, pKey, pShareName, pSubFolder, ".*", null);
  }

  public TGC_TCustomSettingFileSelector(TGF_IOptions pOptionsModel, String pKey, String pShareName, String pSubFolder, String pExtension)
  {
    this(pOptionsModel, pKey, pShareName, pSubFolder, pExtension, null);
  }

  public TGC_TCustomSettingFileSelector(TGF_IOptions pOptionsModel, String pKey, String pShareName, String pSubFolder, String pExtension, Vector<String> pInitialList)
  {
    iFiles = null;
    iCachedURL = null;
    iOptionsKey = pKey;
    iOptionsModel = pOptionsModel;
    iShareName = pShareName;
    iSubFolder = pSubFolder;
    iExt = pExtension;
    iInitialFiles = pInitialList;
    bShowMessage = true;
    // Wraps the current renderer instead of replacing it, so its look is kept.
    ListCellRenderer lBaseRenderer = getRenderer();
    setRenderer(new TGC_TNoneCBRenderer(lBaseRenderer));
    this.registerKeyboardAction(new ActionHandler(), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), JComponent.WHEN_FOCUSED);
    // Fills the combo from GetContents before the publishable is attached, fetching from the file
    // server if the cache is empty.
    Recall();
    iPublishable = new Publishable(this);
  }

  public String getOptionName()
  {
    return iOptionsKey;
  }

  public TGF_IOptions getOptionsModel()
  {
    return iOptionsModel;
  }

  public String getShareName()
  {
    return iShareName;
  }

  public String getSubFolder()
  {
    return iSubFolder;
  }

  public String getExtension()
  {
    return iExt;
  }

  public Vector<String> getInitialFiles()
  {
    return iInitialFiles;
  }

  public BG_TURL getFolderURL()
  {
    if (iCachedURL == null)
    {
      try
      {
        CFS_TProxy lConfigServer = Finder.getConfigServer();
        String lTreeName = lConfigServer.GetServerTreeName();
        // Same lookup chain as the data provider: the share name leads to a resource key via the
        // server tree, then the key's RootDirectory expands to the root URL, and the subfolder is
        // taken as a child.
        String lResourcesKey = (String)lConfigServer.Get("Resources/" + lTreeName + "/Resources/" + iShareName);

        BG_TURL lRootDirectory = (BG_TURL)lConfigServer.Expand("Resources/" + lResourcesKey + "/RootDirectory");
        iCachedURL = lRootDirectory.Child(iSubFolder);
      }
      catch (Throwable lThrowable)
      {
        lThrowable.printStackTrace();
      }
    }
    return iCachedURL;
  }

  public BG_TURL getURL()
  {
    String lSelected = (String)getModel().getSelectedItem();
    // An empty selection, such as the fallback "" entry, yields no URL.
    if (lSelected == null || lSelected.length() == 0)
    {
      return null;
    }
    BG_TURL lFolderURL = getFolderURL();
    // The extension is appended to the selected name, e.g. "bla" with ".lut" becomes "bla.lut"
    // under the folder.
    return ((lFolderURL != null) ? lFolderURL.Child(lSelected + iExt) : null);
  }

  public boolean isShowMessage()
  {
    return bShowMessage;
  }

  public boolean getAllowPublicParameterSupport()
  {
    return iPublishable.getAllowPublicParameterSupport();
  }

  public String getDisplayName()
  {
    return iPublishable.getDisplayName();
  }

  public void setAllowPublicParameterSupport(boolean pEnable)
  {
    iPublishable.setAllowPublicParameterSupport(pEnable);
  }

  public void setDisplayName(String pName)
  {
    iPublishable.setDisplayName(pName);
  }

  //
  // public methods
  //
  public void showMessage(boolean pShowMessage)
  {
    bShowMessage = pShowMessage;
  }

  public void update()
  {
    // Checks the stored value against the current model contents, so the list must already have
    // been loaded by Recall.
    Object lSelectedItem = iOptionsModel.getOption(iOptionsKey);
    String lDefaultItem;
    if (lSelectedItem instanceof BG_TAnyNull)
    {
      // A BG_TAnyNull option is treated as the empty entry.
      lSelectedItem = "";
    }
    DefaultComboBoxModel<?> lModel = (DefaultComboBoxModel<?>)getModel();
    // For example, a stored "old" that is no longer in the list produces a warning (when messages
    // are on), and the empty entry is selected instead.
    if (lModel.getIndexOf(lSelectedItem) < 0)
    {
      String lOption = (lSelectedItem != null) ? lSelectedItem.toString() : "";
      lDefaultItem = "";
      if (bShowMessage)
      {
        Msg.warning(this, "tgc.msg.CUST_NONEXISTING", new Object[]
        { lOption });
      }
      lSelectedItem = lDefaultItem;
    }
    getModel().setSelectedItem(lSelectedItem);
    if (!bShowMessage)
    {
      // With messages off, the fallback selection is written back so the options model matches
      // what is shown.
      iOptionsModel.setOption(iOptionsKey, getModel().getSelectedItem());
    }
  }

  public void refresh()
  {
    // Order matters: the cache is cleared so Recall refetches, and update then reselects the
    // option against the new list.
    ClearContents();
    Recall();
    update();
  }

  @Override
  public Dimension getMinimumSize()
  {
    // Keeps the preferred height but lets the width shrink to 40 pixels.
    Dimension lSize = super.getPreferredSize();
    lSize.width = 40;
    return lSize;
  }

  /**
   * Free this instance when it's no longer used.
   */
  @Override
  public void BGFree()
  {
    // After this, the public parameter accessors must not be called, because iPublishable is null.
    if (iPublishable != null)
    {
      iPublishable.deactivate(false);
      iPublishable = null;
    }
  }

  void Recall()
  {
    setModel(new DefaultComboBoxModel<String>(GetContents()));
  }

  protected TGC_TCustomSettingFileSelector createEditorComponent(TGF_IOptions pOptions, String pOptionName)
  {
    // Subclasses must override this, since the copy built below would be a plain selector without
    // their behaviour; without an override the call fails instead.
    if (!getClass().equals(TGC_TCustomSettingFileSelector.class))
    {
      throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
    }

    return new TGC_TCustomSettingFileSelector(pOptions, pOptionName, getShareName(), getSubFolder(), getExtension(), getInitialFiles());
  }

  @Override
  protected void selectedItemChanged()
  {
    // A null selection is not stored, so the option keeps its previous value.
    if (getModel().getSelectedItem() != null)
    {
      iOptionsModel.setOption(iOptionsKey, getModel().getSelectedItem());
    }
    super.selectedItemChanged();
  }

  //
  // private stuff
  //
  private void ClearContents()
  {
    iFiles = null;
  }

  private Vector<String> GetContents()
  {
    if (iFiles == null)
    {
      // Initial files come first, and files found on the server are appended after them.
      iFiles = new Vector<String>();

      if (iInitialFiles != null)
      {
        for (int i = 0; i < iInitialFiles.size(); i++)
        {
          iFiles.addElement((iInitialFiles.elementAt(i)));
        }
      }

      try
      {
        FS_TProxy lFileServer = Finder.getFileServer();
        // If the folder URL cannot be resolved, AddItems returns without adding anything, so the
        // list may hold only the initial files or be empty.
        AddItems(iFiles, lFileServer, getFolderURL(), "*" + iExt);
      }
      catch (Throwable lThrowable)
      {
        lThrowable.printStackTrace();
        // A single empty entry is added only when the lookup throws and nothing was collected, so
        // the combo still has something to select.
        if (iFiles.size() < 1)
        {
          iFiles = new Vector<String>(1);
          iFiles.addElement("");
        }
      }
    }
    return iFiles;
  }

  private static void AddItems(Vector<String> pFiles, FS_TProxy pFileServer, BG_TURL pDir, String pExt) throws Exception
  {
    if ((pDir == null) || (pFileServer == null))
    {
      return;
    }
    BG_TList lEntries = pFileServer.Children(pDir, "*", pExt, false, 2);
    for (int i = 0; i < lEntries.size(); i++)
    {
      BG_TFileInfo info = (BG_TFileInfo)lEntries.elementAt(i);
      BG_TURL lURL = info.GetURL();
      // Each entry contributes the file part of its URL as a display name.
      String lName = lURL.FilePart();
      pFiles.addElement(lName);
    }
  }

  //
  // inner classes
  //
  private class ActionHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent pAE)
    {
      refresh();
    }
  }

  private static class Publishable extends TGFS_TAbstractPublishable
  {
    public Publishable(TGC_TCustomSettingFileSelector pComponent)
    {
      super(pComponent);
    }

    @Override
    protected AT_ITypeInfo createTypeInfo()
    {
      TGC_TCustomSettingFileSelector lComponent = (TGC_TCustomSettingFileSelector)getComponent();
      return new AT_TCustomSettingsType(lComponent.getShareName(), lComponent.getSubFolder(), lComponent.getExtension(), lComponent.getInitialFiles());
    }

    @Override
    public String getOptionName()
    {
      return ((TGC_TCustomSettingFileSelector)getComponent()).getOptionName();
    }

    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
      TGF_IOptions lOptions = ((TGC_TCustomSettingFileSelector)getComponent()).getOptionsModel();
      return lOptions == null ? null : lOptions.getPublicParametersModel();
    }

    @Override
    protected void addPublicParameterMouseListener(MouseListener pL)
    {
      // Also registers on the combo's child components, so clicks on them reach the listener too;
      // removal below mirrors this in reverse order.
      super.addPublicParameterMouseListener(pL);
      Component[] lComponents = getComponent().getComponents();
      for (Component lComp : lComponents)
      {
        lComp.addMouseListener(pL);
      }
    }

    @Override
    protected void removePublicParameterMouseListener(MouseListener pL)
    {
      Component[] lComponents = getComponent().getComponents();
      for (Component lComp : lComponents)
      {
        lComp.removeMouseListener(pL);
      }
      super.removePublicParameterMouseListener(pL);
    }

    @Override
    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
      TGC_TCustomSettingFileSelector lComponent = (TGC_TCustomSettingFileSelector)getComponent();
      // The copy works on its own options model seeded with the current value, so edits in the
      // editor do not touch the original model.
      TGF_IOptions lOptionsModel = new TGF_TSimpleOptionsModel();
      lOptionsModel.setOption(getOptionName(), lComponent.getOptionsModel().getOption(getOptionName()));
      TGC_TCustomSettingFileSelector lCopy = lComponent.createEditorComponent(lOptionsModel, getOptionName());
      // With messages off, update selects the value silently, or the empty entry if the value is
      // missing, and writes that back to the copy's model.
      lCopy.showMessage(false);
      lCopy.update();
      return new Editor(lCopy);
    }
  }

  private static class Editor extends TGFS_TAbstractPublishableEditor
  {
    public Editor(TGC_TCustomSettingFileSelector pEditorComponent)
    {
      super(pEditorComponent);
    }

    @Override
    protected Object launch()
    {
      TGC_TCustomSettingFileSelector lComponent = (TGC_TCustomSettingFileSelector)getEditorComponent();
      // Returns the value held by the copy's options model, which selectedItemChanged keeps in
      // step with the copy's selection.
      return lComponent.getOptionsModel().getOption(lComponent.getOptionName());
    }

    @Override
    protected void update(Object pValue)
    {
      TGC_TCustomSettingFileSelector lComponent = (TGC_TCustomSettingFileSelector)getEditorComponent();
      lComponent.getOptionsModel().setOption(lComponent.getOptionName(), pValue);
    }
  }

}
