/*
 * Lists the files of one share and subfolder that carry a given extension, for a smart combo.
 * getChoices asks the log server proxy once and caches the result until refresh. The getRPC
 * methods describe the same call for remote use: its server, method and five arguments.
 * getFolderUrl resolves the folder through the config server and caches it, and getUrl builds a
 * file URL from a listed name.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * A data provider that lists all the files of a given share/directory
 *
 */
public class TGC_TCustomSettingFileDataProvider extends TGC_TSmartCombo.TAbstractDataProvider {

    private String mShareName;
    private String mSubFolder;
    private String mExtension;
    /**
     * Names sent with every listing request and used as the choices when the request fails; never
     * null after construction.
     */
    private Vector<String> mInitialList;
    /**
     * When true, listed names come back without the extension and getUrl adds it back.
     */
    private boolean mStripExtension;

    /**
     * Cached listing; null means it has not been fetched yet or was cleared by refresh.
     */
    private Vector<String> mFiles;
    private BG_TURL mFolderUrl = null;

    public TGC_TCustomSettingFileDataProvider(String shareName, String subFolder, String extension, Vector<String> initialList) {
        this(shareName, subFolder, extension, initialList, true);
    }

    public TGC_TCustomSettingFileDataProvider(String shareName, String subFolder, String extension, Vector<String> initialList, boolean strip) {
        mShareName = Objects.requireNonNull(shareName);
        mSubFolder = Objects.requireNonNull(subFolder);
        mExtension = Objects.requireNonNull(extension);
        mInitialList = initialList;
        if (mInitialList == null) mInitialList = new Vector<String>();
        mStripExtension = strip;
    }


    @Override
    public Vector<?> getChoices(boolean addNone) {
        if (mFiles == null) {
            try {
                Object objectFiles = getLogProxy().getFilesList(mShareName, mSubFolder, mExtension, mInitialList, mStripExtension);
                // A Vector result is kept as it is; any other List is copied, and a result of some
                // other type would fail the List cast.
                if (objectFiles != null && objectFiles instanceof Vector) {
                    mFiles = (Vector<String>) objectFiles;
                } else if (objectFiles != null) {
                    mFiles = new Vector<String>(((List)objectFiles).size() + 1);
                    mFiles.addAll(((List)objectFiles));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // The fallback is a copy, so changes to the returned choices do not reach
                // mInitialList.
                if (mInitialList != null ) mFiles = new Vector<String>(mInitialList);
            }
        }
        // A null listing returns an empty vector but leaves mFiles null, so the next call asks
        // again.
        return mFiles != null ? mFiles : new Vector<String>(0);
    }


    @Override
    public void refresh() {
        mFiles = null;
    }

    @Override
    public String[] getLocalizedChoices(boolean addNone) {
        // Names are returned unchanged, since this provider reports itself as not localized.
        Vector<?> choices = getChoices(addNone);
        String[] out = new String[choices.size()];
        for (int i = 0; i<choices.size(); i++) {
            out[i] = (String) choices.get(i);
        }
        return out;
    }

    @Override
    public boolean isLocalized() {
        return false;
    }

    @Override
    public boolean isRPC() {
        return true;
    }

    @Override
    public boolean isAddNone() {
        return false;
    }

    @Override
    public String getRPCServer() {
        return "LogServer";
    }

    @Override
    public String getRPCMethod() {
        return "GFL";
    }

    @Override
    public Hashtable<String, Object> getRPCParameters() {
        // P1 to P5 follow the argument order of getFilesList.
        Hashtable<String, Object> paramsRPC = new Hashtable<String, Object>(4);
        paramsRPC.put("P1", mShareName);
        paramsRPC.put("P2", mSubFolder);
        paramsRPC.put("P3", mExtension);
        paramsRPC.put("P4", mInitialList);
        paramsRPC.put("P5", mStripExtension);
        return paramsRPC;
    }


    public BG_TURL getUrl(String fileName) {
        BG_TURL url = getFolderUrl();
        // Example: with ".xml" and stripping on, "default" maps to default.xml. Returns null when
        // the folder is unknown.
        return url != null ? url.Child(fileName + (mStripExtension?mExtension:"")) : null;
    }

    public BG_TURL getFolderUrl() {
        if (mFolderUrl == null) {
            try {
                CFS_TProxy lConfig = Finder.getConfigServer();
                // Looks up the share's resource name under this server's tree, then expands that
                // resource's RootDirectory to a URL.
                BG_TURL lUrl = (BG_TURL)lConfig.Expand("Resources/" + (String)lConfig.Get("Resources/" + lConfig.GetServerTreeName() + "/Resources/" + mShareName) + "/RootDirectory");
                mFolderUrl = lUrl.Child(mSubFolder);
            }
            catch(Exception e) {
                // On failure mFolderUrl stays null, so the lookup is retried on the next call.
                e.printStackTrace();
            }
        }
        return mFolderUrl;
    }


    /**
     * Compares the text from the last dot onward, dot included, exactly and case-sensitively.
     * "a.tar.gz" passes for ".gz", and a name without a dot never passes.
     */
    public boolean accept(File dir, String name) {
        int index = name.lastIndexOf('.');
        if (index == -1) return false;

        String ex = name.substring(index);
        if (!mExtension.equals(ex)) return false;
        return true;
    }

    public String getExtension() {
        return mExtension;
    }

    //helper
    private static Log_TProxy getLogProxy() throws Exception {
        return BG_TResourceContainer.getInstance().getResource(Log_TProxy.class);
    }
}
