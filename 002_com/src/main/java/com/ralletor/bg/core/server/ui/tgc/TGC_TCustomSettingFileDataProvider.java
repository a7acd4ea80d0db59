/*
 * Supplies a combo box's choice list of custom setting files in one share folder. The list is
 * fetched once through the log proxy and cached in mFiles until refresh clears it. getChoices
 * falls back to a copy of the initial list when the fetch throws. getRPCServer, getRPCMethod and
 * getRPCParameters describe the same lookup as a remote call. getFolderUrl resolves and caches the
 * folder through two config server lookups, and getUrl and accept build on it and on the
 * extension.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.io.File;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

/**
 * Data provider implementation for custom setting file lists.
 */
public class TGC_TCustomSettingFileDataProvider extends TGC_TSmartCombo.TAbstractDataProvider
{
  /**
   * Resolved folder, cached by getFolderUrl only after a successful lookup, so a failed lookup is
   * retried on the next call.
   */
  private BG_TURL mFolderUrl = null;
  private String mShareName;
  private String mSubFolder;
  private String mExtension;
  private Vector<String> mInitialList;
  /**
   * Cached choice list; null means it has not been loaded yet.
   */
  private Vector<String> mFiles;
  private boolean mStripExtension;

  public TGC_TCustomSettingFileDataProvider(String pShareName, String pSubFolder, String pExtension, Vector<String> pInitialList)
  {
    // Defaults to stripping the extension from the listed names.
    this(pShareName, pSubFolder, pExtension, pInitialList, true);
  }

  /**
   * Creates an instance with the given share name, subfolder and extension.
   *
   * @param pShareName
   *          the resource share name
   * @param pSubFolder
   *          the subfolder name
   * @param pExtension
   *          the file extension (like ".lut")
   */
  public TGC_TCustomSettingFileDataProvider(String pShareName, String pSubFolder, String pExtension, Vector<String> pInitialList, boolean pStripExtension)
  {
    // Share, subfolder and extension must be non-null, otherwise a NullPointerException is thrown
    // here; a null initial list becomes an empty one, so mInitialList is never null afterwards.
    mShareName = Objects.requireNonNull(pShareName);
    mSubFolder = Objects.requireNonNull(pSubFolder);
    mExtension = Objects.requireNonNull(pExtension);
    mInitialList = pInitialList;
    if (mInitialList == null)
    {
      mInitialList = new Vector<String>();
    }
    mStripExtension = pStripExtension;
  }

  //
  // TGC_TSmartCombo.TAbstractDataProvider
  //
  @Override
  public boolean isLocalized()
  {
    return false;
  }

  @Override
  public boolean isRPC()
  {
    return true;
  }

  @Override
  public boolean isAddNone()
  {
    return false;
  }

  @Override
  public Vector<?> getChoices(boolean pLocalized)
  {
    if (mFiles == null)
    {
      try
      {
        // The result is cached even when it comes from the fallback below, so the fetch is retried
        // only after refresh.
        mFiles = getLogProxy().getFilesList(mShareName, mSubFolder, mExtension, mInitialList, mStripExtension);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        // use the initial list
        if (mInitialList != null)
        {
          // Copies the initial list so the cached list and the caller's vector are separate
          // objects.
          mFiles = new Vector<String>(mInitialList);
        }
      }
    }
    if (mFiles != null)
    {
      return mFiles;
    }
    // Reached only when the proxy returned null.
    return new Vector<String>(0);
  }

  @Override
  public void refresh()
  {
    mFiles = null;
  }

  @Override
  public String[] getLocalizedChoices(boolean pAddNone)
  {
    Vector<?> lChoices = getChoices(pAddNone);
    String[] lLocalizedChoices = new String[lChoices.size()];
    for (int i = 0; i < lChoices.size(); i++)
    {
      // Each choice is cast to String, so a non-string element throws ClassCastException.
      lLocalizedChoices[i] = (String) lChoices.get(i);
    }
    return lLocalizedChoices;
  }

  @Override
  public String getRPCServer()
  {
    return "LogServer";
  }

  @Override
  public String getRPCMethod()
  {
    return "GFL";
  }

  @Override
  public Hashtable<String, Object> getRPCParameters()
  {
    Hashtable<String, Object> htab = new Hashtable<String, Object>(4);
    int paramNum = 1;
    // Post-increment gives the keys P1 to P5 in the order share, subfolder, extension, initial
    // list, strip flag, the same order getChoices passes them to getFilesList.
    htab.put("P" + paramNum++, mShareName);
    htab.put("P" + paramNum++, mSubFolder);
    htab.put("P" + paramNum++, mExtension);
    htab.put("P" + paramNum++, mInitialList);
    htab.put("P" + paramNum++, mStripExtension);
    return htab;
  }

  /**
   * Get the full file url.
   *
   * @param pFileBaseName
   *          base name of the file (eg "bla")
   * @return url of the file, if it can be found
   */
  public BG_TURL getUrl(String pFileBaseName)
  {
    BG_TURL lUrl = getFolderUrl();
    if (lUrl != null)
    {
      // For example the base name "bla" with the extension ".lut" gives the child "bla.lut"; the
      // result stays null if the folder cannot be resolved.
      lUrl = lUrl.Child(pFileBaseName + mExtension);
    }
    return lUrl;
  }

  /**
   * Get the folder url.
   */
  public BG_TURL getFolderUrl()
  {
    if (mFolderUrl == null)
    {
      try
      {
        CFS_TProxy lConfigServer = Finder.getConfigServer();
        String lTreeName = lConfigServer.GetServerTreeName();
        // The share name maps through the server tree's resource table to a resource key, whose
        // RootDirectory entry then expands to the root URL.
        String lResourcesKey = (String)lConfigServer.Get("Resources/" + lTreeName + "/Resources/" + mShareName);
        BG_TURL lRootDirectory = (BG_TURL)lConfigServer.Expand("Resources/" + lResourcesKey + "/RootDirectory");
        mFolderUrl = lRootDirectory.Child(mSubFolder);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return mFolderUrl;
  }

  public boolean accept(File pDir, String pName)
  {
    // Compares the suffix from the last dot, dot included, exactly with mExtension: "a.b.lut"
    // gives ".lut" and is accepted for ".lut", and a name without a dot is rejected; pDir is not
    // used.
    int lDotIndex = pName.lastIndexOf('.');
    if (lDotIndex == -1)
    {
      return false;
    }
    String lExtension = pName.substring(lDotIndex);
    if (!mExtension.equals(lExtension))
    {
      return false;
    }
    return true;
  }

  public String getExtension()
  {
    return mExtension;
  }

  private static Log_TProxy getLogProxy() throws Exception
  {
    return (Log_TProxy) BG_TResourceContainer.getInstance().getResource(Log_TProxy.class);
  }
}
