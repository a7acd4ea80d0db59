/*
 * Adds a copy-link entry to the label's popup menu that puts the label's URI on the system
 * clipboard. initialize registers a disabled CopyLinkAction under the key "copyLink" in the action
 * map. setURI enables that action only for a non-empty URI, and createPopupMenu appends the same
 * action to the inherited menu. The factory methods return selectable labels with default tool
 * tips, optionally in the small size variant.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * Extends the BG_TLabel with a context menu containing an action to copy the URI of the label into the clipboard.
 */
public class BG_TURILabel extends BG_TLabel
{
    public static BG_TURILabel createURIValueLabel()
    {
        BG_TURILabel l = new BG_TURILabel();
        l.setAutoCreateDefaultToolTipText(true);
        l.setTextSelectable(true);
        l.setMinimumWidth(0);
        return l;
    }

    public static BG_TURILabel createSmallURIValueLabel()
    {
        BG_TURILabel l = createURIValueLabel();
        l.putClientProperty("JComponent.sizeVariant", "small");
        return l;
    }

    public BG_TURILabel()
    {
        // Every constructor calls initialize, because setURI and createPopupMenu expect the
        // "copyLink" action to be in the action map.
        initialize();
    }

    public BG_TURILabel(Icon image, int horizontalAlignment)
    {
        super(image, horizontalAlignment);
        initialize();
    }

    public BG_TURILabel(Icon image)
    {
        super(image);
        initialize();
    }

    public BG_TURILabel(String text, Icon icon, int horizontalAlignment)
    {
        super(text, icon, horizontalAlignment);
        initialize();
    }

    public BG_TURILabel(String text, int horizontalAlignment)
    {
        super(text, horizontalAlignment);
        initialize();
    }

    public BG_TURILabel(String text)
    {
        super(text);
        initialize();
    }

    /**
     * Sets the URI of the label.
     * @param uri is URI of the label or {@code null}
     */
    public void setURI(String uri)
    {
        mURI = uri;
        // For example, setURI("") or setURI(null) stores the value but leaves the copy entry
        // disabled.
        getActionMap().get("copyLink").setEnabled(uri != null && !uri.isEmpty());
    }

    /**
     * Gets the URI of the label.
     * @return the URI or {@code null}
     */
    public String getURI()
    {
        return mURI;
    }

    @Override
    protected JPopupMenu createPopupMenu()
    {
        JPopupMenu popupMenu = super.createPopupMenu();
        popupMenu.add(getActionMap().get("copyLink"));
        return popupMenu;
    }

    private void initialize()
    {
        CopyLinkAction copyLinkAction = new CopyLinkAction();
        // Stays disabled until setURI supplies a non-empty URI.
        copyLinkAction.setEnabled(false);
        getActionMap().put("copyLink", copyLinkAction);
    }

    private String mURI;


    private class CopyLinkAction extends AbstractAction
    {
        public CopyLinkAction()
        {
            super(Loc.translate("applications.menuitem.COPY_LINK"));
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            // Reads the URI at the time of the click, so later setURI calls are reflected.
            String uri = getURI();
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(uri), null);
        }
    }
}
