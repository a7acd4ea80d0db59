/*
 * Edits an upload point of protocol "FOLDER", which is defined only by the folder URL stored in
 * the point's host. setPoint loads an existing point into the folder browser, and getPoint writes
 * the browser's folder back, creating a new active point with the current date when none was
 * loaded. isValidPoint must pass before the folder is accepted: the folder must be filled in, must
 * not already be a hot folder, and must not already be watched by another point. Those two last
 * checks query the hot folder proxy and the upload point proxy from the proxy provider.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;

import java.util.Collection;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * This panel (JPanel) displays the Access Point parameters of the Folder
 * protocol and provides operations to the parent object (Panel) that
 * manages it.
 */
public class UPLC_TFolderPointSettingsPanel extends UPLC_TAbstractPointSettingsPanel {

    /**
     * The point being edited, or null for a new one. isFolderAlreadyMonitored also uses it to let
     * an edited point keep its own folder.
     */
    private BUC_TPoint iPoint;
    private BG_TBG_TURL iFolder;

    public UPLC_TFolderPointSettingsPanel(PL_TProxyProvider proxyProvider, BG_TParameterGroup aPG) {
        super(proxyProvider);
        build(aPG);
    }

    @Override
    public void setPoint(BUC_TPoint aPoint) {
        iPoint = aPoint;

        // A null point or an empty host leaves the folder field as it is.
        if (aPoint != null && aPoint.getHost() != null && !aPoint.getHost().isEmpty()) {
            BG_TURL url;
            try {
                String template = null;
                // A host with smart name templates cannot be parsed as a URL, so it is passed to
                // the browser as a template with a null URL.
                if (SmartName.ContainsTemplates(aPoint.getHost())) {
                    url = null;
                    // smart name found in aPoint.getHost()! swap roles of aPoint.getHost()/template for BG_TBG_TURL
                    template = aPoint.getHost();
                } else {
                    url = BG_TURL.FromString2(aPoint.getHost());
                }
                iFolder.SetBrowseStartPoint(url, template);
                // expand/select the folder, if it exists in the browser
                iFolder.update(url, template);
            } catch (Exception ex) {
                // On a parse or browser error the stack trace is printed and the field keeps its
                // earlier contents.
                ex.printStackTrace();
            }
        }
    }

    @Override
    public BUC_TPoint getPoint() {
            if (iPoint == null) {
            iPoint = new BUC_TPoint();
            iPoint.setProtocol("FOLDER");
            iPoint.setCreationDate(new Date());
            iPoint.setActive("Y");
        }

        // The host is rewritten from the folder field on every call, including for a point loaded
        // through setPoint.
        iPoint.setHost(getFolderURL().toString2());

        return iPoint;
    }

    @Override
    public boolean isValidPoint() {
        BG_TURL folderURL = getFolderURL();
        // The checks run in order and stop at the first failure. Each failure shows a warning and
        // moves focus back to the folder field.
        if (folderURL == null) {
            Msg.warning(this, "upl.point.folder.folder.notfilledin.message", new Object[0]);
            iFolder.requestOutputDirFocusInWindow();
            return false;
        }

        if (isFolderAlreadyHot()) {
            Msg.warning(this, "upl.point.folder.folder.alreadyhot.message", new Object[]{folderURL.toString2()});
            iFolder.requestOutputDirFocusInWindow();
            return false;
        }

        if (isFolderAlreadyMonitored()) {
            Msg.warning(this, "upl.point.folder.folder.alreadymonitored.message", new Object[]{folderURL.toString2()});
            iFolder.requestOutputDirFocusInWindow();
            return false;
        }

        return true;
    }

    private void build(BG_TParameterGroup aPG) {
        iFolder = new BG_TBG_TURL(false, false, false, false);
        iFolder.SetDirOnly(true);
        BG_TInfoTextArea info = new BG_TInfoTextArea(Loc.translate("upl.point.folder.folder.info"));

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        add(new BG_TParameterContainer(aPG, iFolder, new JLabel(Loc.translate("upl.point.folder.folder")), 1));
        add(new BG_TParameterContainer(aPG, info, null, 1));
    }

    /**
     * Returns null when the field has no usable URL or reading it throws; the exception is only
     * printed.
     */
    private BG_TURL getFolderURL() {
        BG_TURL url = null;
        try {
            url = iFolder.GetBG_TURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    private boolean isFolderAlreadyHot() {
        BG_TURL folderURL = getFolderURL();
        if (folderURL == null)
            return false;

        try {
            // A folder counts as hot when its own name is among the hot subfolder names of its
            // parent folder.
            Collection paths = getHFProxy().ListHotSubFolderNames(folderURL.Parent());
            return paths.contains(folderURL.FileName());
        } catch (BGM_TProxy.BGM_EServerCouldNotStart bgm) {
            // hot folder server not available: treat the folder as not hot
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Looks up the folder points of the parent folder and reports whether this folder's name is
     * among them. The lookup is skipped when the folder equals the edited point's current host, so
     * re-saving an unchanged point passes. Any lookup error counts as not monitored.
     */
    private boolean isFolderAlreadyMonitored() {
        BG_TURL folderURL = getFolderURL();
        if (folderURL == null)
            return false;

        // we are editing the previous one, so this one is okay
        if (iPoint != null && folderURL.toString2().equals(iPoint.getHost()))
            return false;

        try {
            Collection paths = getBUCProxy().ListSubFolderPoints(folderURL.Parent());
            return paths.contains(folderURL.FileName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private HF_TProxy getHFProxy() throws Exception {
        return iProxyProvider.getResource(HF_TProxy.class);
    }

    private BUC_TProxy getBUCProxy() throws Exception {
        return iProxyProvider.getResource(BUC_TProxy.class);
    }
}
