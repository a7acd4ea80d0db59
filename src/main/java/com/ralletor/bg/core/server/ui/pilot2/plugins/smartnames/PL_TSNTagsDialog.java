/*
 * Shows a dialog that edits the tags of one or more smart names at once and writes the result back
 * through the smart-name proxy. initialize gathers the tags of the user-defined names, loads every
 * distinct tag into the tags field and marks the tags not shared by all of them as mixed. The Yes
 * button stays disabled until the field's text changes. yes() turns the edited field back into a
 * tag list for each name, sends the old and new names to the proxy, and stores the new array that
 * edit() returns.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTagsField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Window;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog for viewing/editing the tags associated with a smart names.
 */
public class PL_TSNTagsDialog extends BG_TOptionDialog {

    /**
     * Opens the dialog and returns the edited names. The result is null unless yes() ran, since
     * only yes() fills mNewSmartNames.
     */
    public static PL_TSNName[] edit(Window window, PL_TSNName[] smartNames, PL_TSNProxy sNProxy) {
        PL_TSNTagsDialog dlg = new PL_TSNTagsDialog(window, smartNames, sNProxy);
        dlg.setVisible(true);
        return dlg.getSmartNames();
    }

    private PL_TSNName[] mSmartNames;
    /**
     * Parallel to mSmartNames: index i holds the updated version of mSmartNames[i], or the same
     * object when that name is not user-defined.
     */
    private PL_TSNName[] mNewSmartNames;
    private BG_TTagsField mTags;
    private PL_TSNProxy mSNProxy;

    private PL_TSNTagsDialog(Window window, PL_TSNName[] smartNames, PL_TSNProxy sNProxy) {
        super(window);
        initialize(smartNames, sNProxy);
    }

    private void initialize(PL_TSNName[] smartNames, PL_TSNProxy sNProxy) {
        mSmartNames = smartNames;
        mSNProxy = sNProxy;

        if (mSmartNames.length == 1) {
            setTitle(Loc.translate("smartnames.title.ASSIGN_TAGS_TO_FILE", PL_TSNFormatters.formatName(mSmartNames[0])));
        }
        else {
            setTitle(Loc.translate("smartnames.title.ASSIGN_TAGS_TO_FILES"));
        }

        mTags = new BG_TTagsField();
        mTags.setColumns(30);
        mTags.setRows(3);
        mTags.setMultiline(true);
        mTags.setLineSpacing(1);
        mTags.setTagsProvider(new PL_TSNTagsProvider(sNProxy));

        String colon = Loc.translate("applications.colon");

        BG_TParameterGroup selectGrp = new BG_TParameterGroup(true);

        BG_TPageBox groupBox = new BG_TPageBox();
        BG_TParameterContainer tagsContainer = new BG_TParameterContainer(selectGrp, mTags.getScrollPane(), new JLabel(Loc.translate("smartnames.model.Tags") + colon), 2);
        groupBox.add(tagsContainer, "Vertical");

        setContent(groupBox);
        getYesButton().setVisible(true);
        getYesButton().setEnabled(false);
        getCancelButton().setVisible(true);

        // Stays null until the first user-defined name is seen. If no name is user-defined, no
        // tags are shown and no mixed set is built.
        HashSet<String> commonTags = null;

        LinkedHashSet<String> allTags = new LinkedHashSet<String>();
        for (PL_TSNName smartName : smartNames) {
            if (smartName.isUserDefined()) {
                Map smartNameDef = smartName.getDefinition();

                @SuppressWarnings("unchecked")
                Vector<String> tags = (Vector<String>) smartNameDef.get("Tags");
                if (commonTags == null) {
                    commonTags = new HashSet<String>();
                    if (tags != null) {
                        commonTags.addAll(tags);
                    }
                }

                // A user-defined name with no tags means no tag is shared by all names, so the set
                // is emptied. Example: A has x,y and B has y,z; allTags becomes x,y,z in
                // first-seen order and commonTags ends as y.
                if ((tags == null) || tags.isEmpty()) {
                    commonTags.clear();
                }
                else {
                    allTags.addAll(tags);
                    commonTags.retainAll(tags);
                }
            }
        }

        String[] tags = new String[allTags.size()];
        allTags.toArray(tags);
        mTags.setTags(tags);

        // commonTags is a subset of allTags, so equal sizes mean every tag is on every name and
        // nothing is mixed. In the example above, x and z are passed as mixed tags.
        if ((commonTags != null) && (commonTags.size() != allTags.size())) {
            Vector<String> mixedTags = new Vector<String>(allTags.size() - commonTags.size());

            for (String tag : allTags) {
                if (!commonTags.contains(tag)) {
                    mixedTags.add(tag);
                }
            }

            tags = new String[mixedTags.size()];
            mixedTags.toArray(tags);
            mTags.setMixedTags(tags);
        }

        pack();
        setMinimumSize(getSize());
        setLocationRelativeTo(null);
        getRootPane().requestFocusInWindow();

        // The listener is added after the field is filled, so loading the initial tags does not
        // enable the Yes button.
        mTags.getDocument().addDocumentListener(new DocumentHandler());
    }

    /**
     * Any insert, remove or attribute change in the field's document enables Yes, and it is never
     * disabled again.
     */
    private class DocumentHandler implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            update();
        }

        private void update() {
            PL_TSNTagsDialog.this.getYesButton().setEnabled(true);
        }
    }

    private PL_TSNName[] getSmartNames() {
        return mNewSmartNames;
    }

    /**
     * Update tags handler for OK button
     */
    @Override
    public void yes() {

        // The variable named commonTags holds the field's mixed tags, the ones that were not on
        // every selected name.
        Vector<String> allTags = new Vector<String>(Arrays.asList(mTags.getTags()));
        HashSet<String> commonTags = new HashSet<String>(Arrays.asList(mTags.getMixedTags()));
        mNewSmartNames = new PL_TSNName[mSmartNames.length];

        for (int i = 0; i < mSmartNames.length; i++) {
            PL_TSNName smartName = mSmartNames[i];

            if (!smartName.isUserDefined()) {
                mNewSmartNames[i] = smartName;
            }
            else {
                // With no mixed tags, or an empty field, each user-defined name gets exactly the
                // field's tag list.
                Vector<String> tags = allTags;

                // Mixed tags are kept only on names that already carried them, and the other tags
                // go to every name. Example: A has x,y, B has y,z, and the user adds w; A becomes
                // x,y,w and B becomes y,z,w.
                if (!commonTags.isEmpty() && !allTags.isEmpty()) {
                    tags = new Vector<String>(allTags);
                    Map smartNameDef = smartName.getDefinition();
                    Vector<String> myTags = (Vector<String>) smartNameDef.get("Tags");

                    if((myTags != null) && !myTags.isEmpty()) {
                        for (String c : commonTags) {
                            if (!myTags.contains(c)) {
                                tags.remove(c);
                            }
                        }
                    }
                    else {
                        // A name with no tags of its own drops every mixed tag.
                        tags.removeAll(commonTags);
                    }
                }

                // Drop the tags entry entirely when no tags remain.
                Map smartNameDef = smartName.getDefinition();
                if (tags.isEmpty()) {
                    smartNameDef.remove("Tags");
                }
                else {
                    smartNameDef.put("Tags", new Vector<String>(tags));
                }

                // The updated definition map is passed to withDefinition to build the replacement
                // name, which is stored at the same index.
                PL_TSNName newSN = smartName.withDefinition(smartNameDef);
                mNewSmartNames[i] = newSN;
            }
        }

        // A failed update is shown to the user and printed, but the dialog still completes through
        // super.yes() and mNewSmartNames keeps the new names.
        try {
            mSNProxy.updateTags(mSmartNames, mNewSmartNames);
        }
        catch (BG_EUARException e) {
            BG_EUARException.Msg(this, e);
            e.printStackTrace();
        }

        super.yes();
    }
}
