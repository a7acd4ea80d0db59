/*
 * Modal dialog that lets the user overrule the type assigned to selected file nodes. The
 * constructor keeps only the leaf nodes, shows their common type, or a translated mixed label when
 * they differ, next to a combo box of choosable types, and blocks in setVisible until the dialog
 * closes. The choices are the file server's supported types, sorted, with configured private types
 * moved to the front. On confirmation yes() passes the chosen type and the kept nodes to the
 * selector's data model and repaints the selector.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

/**
 * Dialog to change the type of files. Several different files can be
 * selected, however, if there are differences, they cannot be shown
 * very meaningful.
 */
class FS_TChangeTypeDialog extends BG_TOptionDialog {
    /**
     * Configuration key whose list of types is moved to the front of the choices.
     */
    private static final String sPrivFileTypes = "Resources/FileSelector/PrivFileTypes";

    private FS_TFileSelector iSelector;
    private Vector<FS_TNode> iNodes;

    private Vector<String> iTypes;
    private BG_TComboBox<String> iNewType;

    /**
     * Because the dialog is modal and setVisible(true) comes last, the constructor returns only
     * after the dialog closes, so every field used by yes() must be set before that call.
     */
    FS_TChangeTypeDialog(FS_TFileSelector aSelector, Vector<FS_TNode> aNodes, PL_TProxyProvider aProxyProvider) {
        super(BGUtilities.FrameForComponent(aSelector));
        this.setTitle(Loc.translate("appl.fs.overruletype"));

        this.setModal(true);

        this.setDefaultCloseOperation(BG_TOptionDialog.DISPOSE_ON_CLOSE);

        // --

        this.iSelector = aSelector;
        this.iTypes = CalcFileTypeList(aProxyProvider);

        // Only leaf nodes are kept, so folders never reach overrideType; with no leaf at all
        // curType stays null and the assumed-type label shows no text.
        this.iNodes = new Vector<FS_TNode>(aNodes.size());
        String curType = null;

        for (Enumeration<FS_TNode> e2 = aNodes.elements(); e2.hasMoreElements(); ) {
            FS_TNode n2 = e2.nextElement();
            if (n2.isLeaf()) {
                this.iNodes.addElement(n2);
                if (curType == null) {
                    // The first type establishes the current
                    curType = n2.getType();
                }
                else if (!curType.equals(n2.getType())) {
                    // Next times, we either get the same type or we get "Mixed"
                    curType = Loc.translate("appl.fs.mixed");
                }
            }
        }

        // --

        this.iNewType = new BG_TComboBox<String>(new DefaultComboBoxModel<String>(this.iTypes));
        // The prototype value fixes the combo width instead of sizing it to the longest type name.
        this.iNewType.setPrototypeDisplayValue("XXXXXXXXXXXXXXXX"); //$NON-NLS-1$

        JLabel curLabel = new JLabel(curType);

        BG_TParameterGroup pg = new BG_TParameterGroup(true);
        BG_TPageBox content = new BG_TPageBox();

        content.add(new BG_TParameterContainer(pg, curLabel, new JLabel(Loc.translate("appl.fs.assumed") + ": ")));
        content.add(new BG_TParameterContainer(pg, this.iNewType, new JLabel(Loc.translate("appl.fs.newtype") + ": ")));

        this.setContent(content);

        // --

        this.getYesButton().setText(Loc.translate("appl.fs.button.CHANGE"));
        this.getYesButton().setVisible(true);
        this.getCancelButton().setVisible(true);
        this.setResizable(false);
        this.pack();
        this.setLocationRelativeTo(null);

        // --

        this.setVisible(true);
    }

    /**
     * Applies the type only when one is selected, which is null when the list is empty, and calls
     * super.yes() in either case.
     */
    @Override
    public void yes() {
        String newType = (String) this.iNewType.getSelectedItem();
        if (newType != null) {
            ((FS_TDataModel)this.iSelector.getModel()).overrideType(this.iNodes, newType);
            this.iSelector.repaint();
        }
        super.yes();
    }

    /**
     * Example: supported [C, A, B] sorts to [A, B, C]; private [B, X, A] moves B then A out, skips
     * unsupported X, and the reinsertion gives [B, A, C].
     */
    private static Vector<String> CalcFileTypeList(PL_TProxyProvider aProxyProvider) {
        Vector<String> allTypes = new Vector<String>(25);

        // Any failure here, including initialize, is printed and keeps whatever types were
        // collected so far, so the dialog still opens.
        try {
            FS_TNode.initialize(aProxyProvider.GetHost());
            for (Enumeration<?> e = aProxyProvider.GetFileServerProxy().SupportedFileTypes().elements(); e.hasMoreElements(); ) {
                String type = (String) e.nextElement();
                allTypes.addElement(type);
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Sorting comes before the private reordering so private types keep their configured order
        // instead of alphabetical.
        Collections.sort(allTypes);

        BG_TList privTypes = null;
        try {
            // A missing entry or a value that is not a BG_TList ends in the catch and leaves the
            // sorted list unchanged.
            privTypes = (BG_TList)aProxyProvider.GetConfigServerProxy().Get(FS_TChangeTypeDialog.sPrivFileTypes);
            if (privTypes != null && privTypes.size() > 0) {

                Vector<String> typeList = new Vector<String>(privTypes.size());
                for (Enumeration<?> en = privTypes.elements(); en.hasMoreElements(); ) {
                    String type = (String) en.nextElement();
                    // removeElement both tests that the type is supported and takes it out, so
                    // unsupported private types are dropped and none appears twice.
                    if (allTypes.removeElement(type))
                        typeList.addElement(type);
                }

                // Add the private types at the start, keeping their order.
                for (int i = typeList.size() - 1; i >= 0; i--) {
                    // Inserting from last to first at index 0 keeps the configured order of the
                    // private types.
                    allTypes.insertElementAt(typeList.elementAt(i), 0);
                }
            }
        }
        catch (Throwable t) {
            // Private file types are optional
        }

        return allTypes;
    }
}
