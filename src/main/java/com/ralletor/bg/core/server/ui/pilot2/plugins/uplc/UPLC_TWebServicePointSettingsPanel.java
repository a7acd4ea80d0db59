/*
 * Edits the URL where a web service point can be reached: a fixed base built from protocol, server
 * host and port, plus a relative path that is stored in the point's host field. Protocol and port
 * come from the default configuration read in the constructor; if that read throws, they stay at
 * http and 4415. When the text field is empty, the point name with spaces written as %20 serves as
 * both placeholder and relative path. Under the "aesaas" flex flag, a public https URL on the
 * public host is also shown and rebuilt on every edit of the field.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.web.W_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Settings panel for web service point.
 *
 */
public class UPLC_TWebServicePointSettingsPanel extends UPLC_TAbstractPointSettingsPanel
{
    /**
     * Fallback port, used when the configuration cannot be read.
     */
    private static final Integer DEFAULT_WEB_SERVICE_PORT = 4415;

    private BUC_TPoint iPoint;

    private String iProtocol = "http";
    /**
     * Field initializers run after the superclass constructor, so these read iProxyProvider as
     * that constructor left it.
     */
    private String iPublicHost = iProxyProvider.GetHost();
    /**
     * The server FQDN forms the local base URL, while the public host above is used only for the
     * public https URL.
     */
    private String iHost = iProxyProvider.GetServerFQDN();
    private Integer iPort = DEFAULT_WEB_SERVICE_PORT;

    private BG_TTextField iRelativePath;
    private BG_TLabel iPublicUrl;

    public UPLC_TWebServicePointSettingsPanel(PL_TProxyProvider proxyProvider, BG_TParameterGroup settingsParameterGroup)
    {
        super(proxyProvider);

        try
        {
            W_TProxy wProxy = new W_TProxy(iProxyProvider.GetJobProxy().GetBGMClient());
            W_TProxy.TCfg config = wProxy.getElemDefaultConfiguration();
            iProtocol = config.isHttpsEnabled() ? "https" : "http";
            // The port follows the protocol: the HTTPS port when HTTPS is on, otherwise the HTTP
            // port.
            iPort = config.isHttpsEnabled() ? config.getHttpsPort() : config.getHttpPort();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Runs after the configuration is read, so the base label shows the fetched protocol and
        // port.
        build(settingsParameterGroup);
    }

    public void setPointName(String name)
    {
        // name must not be null. Spaces become %20, e.g. "My Point" gives "My%20Point".
        iRelativePath.setPlaceholderText(name.replace(" ", "%20"));
        
        // Refreshes the public URL because, with an empty field, the new placeholder is the
        // relative path.
        iPublicUrl.setText(createPublicUrl(getRelativePath()));
    }

    public void setPoint(BUC_TPoint point)
    {
        iPoint = point;
        if (point != null)
        {
            iRelativePath.setText(point.getHost());
        }
        else
        {
            // Clearing the text makes getRelativePath fall back to the placeholder.
            iRelativePath.setText(null);
        }
    }

    public BUC_TPoint getPoint()
    {
        if (iPoint == null)
        {
            // Created on the first call when no point was set; later calls reuse and update the
            // same object.
            iPoint = new BUC_TPoint();
            iPoint.setProtocol("H_POST");
            iPoint.setCreationDate(new Date());
            iPoint.setActive("Y");
        }

        // Uses getRelativePath, so an empty field stores the placeholder derived from the point
        // name.
        iPoint.setHost(getRelativePath());
        
        iPublicUrl.setText(createPublicUrl(getRelativePath()));

        return iPoint;
    }

    public boolean isValidPoint()
    {
        String relPath = getRelativePath();
        // Null or empty only when both the field text and the placeholder are empty, e.g. before
        // setPointName has been called.
        if (relPath == null || relPath.isEmpty())
        {
            Msg.warning(this, "upl.point.webservice.url.notfilledin.message", new Object[0]);
            iRelativePath.requestFocusInWindow();
            
            return false;
        }

        return true;
    }
    
    private void build(BG_TParameterGroup settingsParameterGroup)
    {
        // The flag decides both whether the public URL row is added and whether it tracks each
        // edit.
        boolean isAesaas = BG_TPerm.FlexInfo("aesaas");
        
        JLabel urlBase = new JLabel(iProtocol + "://" + iHost + ":" + Integer.toString(iPort) + "/ws/");
        urlBase.setEnabled(false);

        iRelativePath = new BG_TTextField(10);
        iRelativePath.addFocusListener(new RelativePathFocusHandler());

        iPublicUrl = new BG_TLabel();
        iPublicUrl.setMinimumWidth(0);
        iPublicUrl.setAutoCreateDefaultToolTipText(true);
        iPublicUrl.setTextSelectable(true);
        iPublicUrl.setText(createPublicUrl(""));

        BG_TParameterBox urlBox = new BG_TParameterBox(BG_TSystem.MAC_OS_X ? 0 : 2);
        urlBox.add(urlBase);
        urlBox.add(iRelativePath);

        BG_TInfoTextArea info1 = new BG_TInfoTextArea(Loc.translate("upl.point.webservice.url.info"));

        setLayout(new BG_TPageBoxLayout());

        add(new BG_TParameterContainer(settingsParameterGroup, urlBox, new JLabel(Loc.translate("upl.point.webservice.url")), 1));
        add(new BG_TParameterContainer(settingsParameterGroup, info1, null, 1));

        if (isAesaas)
        {
            add(new BG_TParameterContainer(settingsParameterGroup, iPublicUrl, new JLabel(Loc.translate("upl.point.webservice.publicurl"))));
        }

        if (isAesaas)
        {
            // Without this listener the public URL label is refreshed only by setPointName and
            // getPoint.
            iRelativePath.getDocument().addDocumentListener(new RelativePathChangeHandler());
        }
    }

    private String getRelativePath()
    {
        if (iRelativePath.getText() == null || iRelativePath.getText().isEmpty())
        {
            return iRelativePath.getPlaceholderText();
        }
        else
        {
            return iRelativePath.getText();
        }
    }

    private String createPublicUrl(String localUrl)
    {
        localUrl = localUrl != null ? localUrl : "";

        return "https://" + iPublicHost + "/ws/" + localUrl;
    }
    
    private class RelativePathFocusHandler implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
        }

        public void focusLost(FocusEvent e)
        {
            // Writing the encoded text back fires document events, so with the change listener
            // installed the public URL updates as well.
            iRelativePath.setText(iRelativePath.getText().replace(" ", "%20"));
        }        
        
    }    
    
    private class RelativePathChangeHandler implements DocumentListener
    {
        public void insertUpdate(DocumentEvent e)
        {
            update();
        }

        public void removeUpdate(DocumentEvent e)
        {
            update();
        }

        public void changedUpdate(DocumentEvent e)
        {
            update();
        }

        private void update()
        {
            // Each document event rebuilds the whole public URL from the current relative path.
            iPublicUrl.setText(createPublicUrl(getRelativePath()));
        }
    }
}
