/*
 * Dialog that shows a smart name's fixed details (name, type, modification date and modifier) and
 * lets the user edit its tags, private flag and description. info builds and shows the dialog.
 * initialize fills the fields from the name's definition map and attaches change listeners only
 * afterwards, so Yes stays disabled until the user edits something. yes copies the definition,
 * applies the edits, stores the result through the proxy and passes the new name to the observer.
 * cancel only notifies the observer.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TRichTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTagsField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PL_TSNInfoDialog extends BG_TOptionDialog
{
    /**
     * The name as opened; yes creates a new PL_TSNName rather than changing this one.
     */
    private PL_TSNName mSmartName;
    private PL_TSNProxy mSNProxy;
    private PL_ISNEditDialogObserver mObserver;

    private BG_TTagsField mTags;
    private BG_TCheckBox mPrivate;
    private BG_TRichTextField mDescription;

    /**
     * Returns nothing; the result reaches the caller only through the observer callbacks.
     */
    public static void info(Window owner, PL_TSNName smartName, PL_TSNProxy snProxy, PL_ISNEditDialogObserver sn)
    {
        new PL_TSNInfoDialog(owner, smartName, snProxy, sn).setVisible(true);
    }

    /** @see BG_TOptionDialog#yes() */
    @Override
    public void yes()
    {
        // Edits go into a copy, so the definition held by mSmartName is left alone, including when
        // the save below fails.
        Hashtable newDefinition = new Hashtable(mSmartName.getDefinition());
        String[] tags = mTags.getTags();
        // An empty tag list removes the key instead of storing an empty Vector.
        if (tags != null && tags.length > 0)
        {
            newDefinition.put("Tags", new Vector(Arrays.asList(tags)));
        } else
        {
            newDefinition.remove("Tags");
        }
        if (mPrivate.isSelected())
        {
            // Private is stored as the string "0" and public by removing the key, which matches
            // the test in PL_TSNName.isPrivate.
            newDefinition.put("Visibility", "0");
        } else
        {
            newDefinition.remove("Visibility");
        }
        newDefinition.put("UserDescription", mDescription.getText());
        // Stamped on every confirmed save, even when the edits were typed and then undone.
        newDefinition.put("LastSavedDate", new Date());
        PL_TSNName newSmartName = mSmartName.withDefinition(newDefinition);

        try
        {
            // The stored copy is looked up by ID and used as the old value. If none is found,
            // nothing is written, but the observer still receives the new name and the dialog
            // closes.
            PL_TSNName oldSmartName = mSNProxy.getSmartName(mSmartName.getID());
            if (oldSmartName != null)
            {
                mSNProxy.updateSmartName(oldSmartName, newSmartName);
            }
        } catch (BG_EUARException e)
        {
            // On failure the error is shown and the method returns before super.yes, so the dialog
            // stays open and the observer is not told.
            BG_EUARException.Msg(this, e);
            return;
        }
        // The observer is optional; with null, only the proxy update happens.
        if (mObserver != null) mObserver.editingStopped(newSmartName);
        super.yes();
    }

    /** @see BG_TOptionDialog#cancel() */
    @Override
    public void cancel()
    {
        // Cancel never touches the proxy.
        if (mObserver != null) mObserver.editingCanceled();
        super.cancel();
    }

    private PL_TSNInfoDialog(Window owner, PL_TSNName smartName, PL_TSNProxy snProxy, PL_ISNEditDialogObserver sn)
    {
        super(owner);
        initialize(snProxy, smartName, sn);
    }

    private void initialize(PL_TSNProxy snProxy, PL_TSNName smartName, PL_ISNEditDialogObserver sn)
    {
        mSmartName = smartName;
        mSNProxy = snProxy;
        mObserver = sn;
        // The display strings are computed once here, so the labels do not follow later changes.
        String name = PL_TSNFormatters.formatName(smartName);
        String type = PL_TSNFormatters.formatType(smartName);
        String modDate = PL_TSNFormatters.createModificationDateFormatter().getString(smartName);
        String modBy = PL_TSNFormatters.createModifiedByFormatter().getString(smartName);

        setTitle(Loc.translate("smartnames.title.INFO", name));
        JLabel nameLabel = createLabel(name);
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        mTags = new BG_TTagsField();
        mTags.setColumns(30);
        mTags.setRows(3);
        mTags.setMultiline(true);
        mTags.setLineSpacing(1);
        mTags.setTagsProvider(new PL_TSNTagsProvider(mSNProxy));

        mPrivate = new BG_TCheckBox(Loc.translate("smartnames.checkbox.VISIBILITY"));
        mDescription = new BG_TRichTextField();
        mDescription.setRows(3);
        mDescription.setColumns(30);
        mDescription.setMultiline(true);

        String appColon = Loc.translate("applications.colon");
        BG_TParameterGroup pgroup = new BG_TParameterGroup(true);
        BG_TPageBox page = new BG_TPageBox();

        page.add(new BG_TParameterContainer(pgroup, nameLabel,
                                            new JLabel(Loc.translate("smartnames.caption.name") + appColon)));
        page.add(new BG_TParameterContainer(pgroup, createLabel(type),
                                            new JLabel(Loc.translate("smartnames.caption.type") + appColon)));
        page.add(new BG_TParameterContainer(pgroup, createLabel(modDate),
                                            new JLabel(Loc.translate("smartnames.caption.modificationdate") + appColon)));
        page.add(new BG_TParameterContainer(pgroup, createLabel(modBy),
                                            new JLabel(Loc.translate("smartnames.caption.modifiedby") + appColon)));
        // The tags and description rows add the fields' scroll panes, not the fields themselves.
        page.add(new BG_TParameterContainer(pgroup, mTags.getScrollPane(),
                                            new JLabel(Loc.translate("smartnames.model.Tags") + appColon), 2),
                 "Vertical");
        page.add(Box.createVerticalStrut(13));
        page.add(new BG_TParameterContainer(pgroup, mPrivate));
        page.add(new BG_TParameterContainer(pgroup, mDescription.getScrollPane(),
                                            new JLabel(Loc.translate("smartnames.caption.description") + appColon), 1));
        setContent(page);
        // Visible but disabled; a document or checkbox listener enables it on the first edit.
        getYesButton().setVisible(true);
        getYesButton().setEnabled(false);
        getCancelButton().setVisible(true);

        // Tags must be stored as a Vector of Strings; another List type throws ClassCastException,
        // and non-String elements make toArray throw ArrayStoreException.
        Vector tags = (Vector)mSmartName.getDefinition().get("Tags");
        if (tags != null && !tags.isEmpty())
        {
            String[] tagsArray = new String[tags.size()];
            tags.toArray(tagsArray);
            mTags.setTags(tagsArray);
        }
        String description = PL_TSNFormatters.formatDescription(mSmartName);
        mDescription.setText(description);
        boolean visibility = false;
        // Only the string "0" ticks the box; a missing key or any other string leaves it clear.
        if ("0".equals((String)mSmartName.getDefinition().get("Visibility")))
        {
            visibility = true;
        }
        mPrivate.setSelected(visibility);
        pack();

        // The minimum size is the packed size plus 30 pixels of width; for example, a packed
        // 400-pixel width gives a minimum of 430. Window enlarges itself to a minimum size that is
        // larger than its current size.
        Dimension d = getSize();
        d.width += 30;
        setMinimumSize(d);

        setLocationRelativeTo(null);
        getRootPane().requestFocusInWindow();
        // The listeners are attached only after setTags, setText and setSelected have run, so
        // loading the current values does not enable Yes.
        mTags.getDocument().addDocumentListener(new DocumentHandler());
        mDescription.getDocument().addDocumentListener(new DocumentHandler());

        mPrivate.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                getYesButton().setEnabled(true);
            }
        });
    }

    /**
     * Any insert, remove or attribute change enables Yes. Nothing disables it again, so reverting
     * an edit still leaves Yes enabled.
     */
    private class DocumentHandler implements DocumentListener
    {
        /** @see javax.swing.event.DocumentListener#insertUpdate(DocumentEvent) */
        public void insertUpdate(DocumentEvent e)
        {
            update();
        }

        /** @see javax.swing.event.DocumentListener#removeUpdate(DocumentEvent) */
        public void removeUpdate(DocumentEvent e)
        {
            update();
        }

        /** @see javax.swing.event.DocumentListener#changedUpdate(DocumentEvent) */
        public void changedUpdate(DocumentEvent e)
        {
            update();
        }

        private void update()
        {
            getYesButton().setEnabled(true);
        }
    }

    private static JLabel createLabel(String text)
    {
        JLabel l = BG_TLabel.createValueLabel();
        l.setText(text);
        return l;
    }
}
