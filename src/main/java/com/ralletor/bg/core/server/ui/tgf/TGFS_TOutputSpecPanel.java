/*
 * Makes the output folder field, and the file-name field when one exists, of this output panel
 * publishable as public parameters. Each field gets a publishable object whose type is SmartText
 * when templates are allowed and String otherwise, and whose option name comes from an overridable
 * method. Its editor is a new copy of this panel that shows only that field: the editor reads the
 * field's text on launch and writes the edited value back on update. Context-menu actions copy
 * either the option name's last path segment or the field's current value to the system clipboard.
 * setPublicParametersModel activates the publishables when it receives a new non-null model.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

public class TGFS_TOutputSpecPanel extends BG_TBG_TURL {
    /**
     * Publishes the output-directory field, and reaches the enclosing panel through getComponent
     * and a cast.
     */
    private static class FolderPublishable extends TGFS_TAbstractPublishable {
        public FolderPublishable(final TGFS_TOutputSpecPanel aComponent) {
            super(aComponent, true, false);
        }

        @Override
        protected AT_ITypeInfo createTypeInfo() {
            final TGFS_TOutputSpecPanel component = (TGFS_TOutputSpecPanel) getComponent();
            // The type is chosen at each call from the panel's current template setting, so a
            // later change to that setting affects types created afterwards.
            return new AT_TSimpleType(component.getAllowTemplate() ? AT_TSimpleType.Type.SmartText : AT_TSimpleType.Type.String);
        }

        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
            // Each call builds a new folder-only panel rather than reusing this one.
            final TGFS_TOutputSpecPanel editorComponent = ((TGFS_TOutputSpecPanel) getComponent()).createFolderEditorComponent();
            return new FolderEditor(editorComponent);
        }

        @Override
        public String getOptionName() {
            return ((TGFS_TOutputSpecPanel) getComponent()).getFolderOptionName();
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel() {
            // Reads the panel's shared model field, which stays null until
            // setPublicParametersModel is given a model.
            return ((TGFS_TOutputSpecPanel) getComponent()).iPublicParametersModel;
        }
    }

    /**
     * Bridges the folder editor panel and the publishable: launch returns the panel's current
     * directory text, and update casts the edited value to String, so any non-String value fails
     * with ClassCastException.
     */
    private static class FolderEditor extends TGFS_TAbstractPublishableEditor {
        public FolderEditor(final TGFS_TOutputSpecPanel aEditorComponent) {
            super(aEditorComponent);
        }

        @Override
        protected Object launch() {
            return ((TGFS_TOutputSpecPanel) getEditorComponent()).getOutputDir();
        }

        @Override
        protected void update(final Object aModifiedValue) {
            ((TGFS_TOutputSpecPanel) getEditorComponent()).setOutputDir((String) aModifiedValue);
        }
    }

    /**
     * Same as FolderPublishable but for the file-name field, with mouse listeners placed on that
     * field rather than on the whole panel.
     */
    private static class FilePublishable extends TGFS_TAbstractPublishable {
        public FilePublishable(final TGFS_TOutputSpecPanel aComponent) {
            super(aComponent, true, false);
        }

        @Override
        protected AT_ITypeInfo createTypeInfo() {
            final TGFS_TOutputSpecPanel component = (TGFS_TOutputSpecPanel) getComponent();
            return new AT_TSimpleType(component.getAllowTemplate() ? AT_TSimpleType.Type.SmartText : AT_TSimpleType.Type.String);
        }

        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
            final TGFS_TOutputSpecPanel editorComponent = ((TGFS_TOutputSpecPanel) getComponent()).createFileEditorComponent();
            return new FileEditor(editorComponent);
        }

        @Override
        public String getOptionName() {
            return ((TGFS_TOutputSpecPanel) getComponent()).getFileOptionName();
        }

        @Override
        protected void addPublicParameterMouseListener(final MouseListener aLitener) {
            super.addPublicParameterMouseListener(aLitener);
            ((TGFS_TOutputSpecPanel) getComponent()).addFileMouseListener(aLitener);
            // Runs after the base registration so that the listener ends up on the file field only
            // and not on the panel itself.
            getComponent().removeMouseListener(aLitener);
        }

        @Override
        protected void removePublicParameterMouseListener(final MouseListener aLitener) {
            ((TGFS_TOutputSpecPanel) getComponent()).removeFileMouseListener(aLitener);
            // Undoes the add in reverse order: the listener comes off the file field before the
            // base removal runs.
            super.removePublicParameterMouseListener(aLitener);
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel() {
            return ((TGFS_TOutputSpecPanel) getComponent()).iPublicParametersModel;
        }
    }

    /**
     * Works like FolderEditor but reads and writes the output file name.
     */
    private static class FileEditor extends TGFS_TAbstractPublishableEditor {
        public FileEditor(final TGFS_TOutputSpecPanel aEditorComponent) {
            super(aEditorComponent);
        }

        @Override
        protected Object launch() {
            return ((TGFS_TOutputSpecPanel) getEditorComponent()).getOutputName();
        }

        @Override
        protected void update(final Object aModifiedValue) {
            ((TGFS_TOutputSpecPanel) getEditorComponent()).setOutputName((String) aModifiedValue);
        }
    }

    /**
     * Shared by both publishables; null until setPublicParametersModel stores a model.
     */
    private TGFS_TPublicParametersModel iPublicParametersModel;

    private final FolderPublishable iFolderPublishable;

    /**
     * Null when the panel was built without allowFileName, which is why every file accessor checks
     * for null.
     */
    private final FilePublishable iFilePublishable;

    public boolean getAllowFilePublicParameterSupport() {
        // With no file field this reports false, and getFileDisplayName reports null; the setters
        // then do nothing.
        return iFilePublishable == null ? false : iFilePublishable.getAllowPublicParameterSupport();
    }

    public String getFileDisplayName() {
        return iFilePublishable == null ? null : iFilePublishable.getDisplayName();
    }

    public void setAllowFilePublicParameterSupport(final boolean aAllow) {
        if (iFilePublishable != null) {
            iFilePublishable.setAllowPublicParameterSupport(aAllow);
        }
    }

    public void setFileDisplayName(final String aDisplayName) {
        if (iFilePublishable != null) {
            iFilePublishable.setDisplayName(aDisplayName);
        }
    }

    /**
     * Only the relative flag is taken; split, template, file name and public-parameter support are
     * all off.
     */
    public TGFS_TOutputSpecPanel(final boolean allowRelative) {
        this(allowRelative, false, false, false);
    }

    public TGFS_TOutputSpecPanel(final boolean allowRelative, final boolean allowSplit,
            final boolean allowTemplate, final boolean allowFileName) {
        this(allowRelative, allowSplit, allowTemplate, allowFileName, false);
    }

    public TGFS_TOutputSpecPanel(final boolean allowRelative, final boolean allowSplit,
            final boolean allowTemplate, final boolean allowFileName, final boolean allowPublicParameterSupport) {
        super(allowRelative, allowSplit, allowTemplate, allowFileName, allowPublicParameterSupport);
        // Width is set before the publishables and menus are attached to the fields.
        setColumns(20);
        
        // Create a publishable for the folder field
        iFolderPublishable = new FolderPublishable(this);
        // When the folder field is absent, the publishable still exists but gets no change handler
        // and no copy menu items.
        final SN_TTextField folderTextField = getOutputDirectoryField();
        if (folderTextField != null) {
            // A SmartName is present: add both a context menu for publishing and the property change
            // listener for marking the field as "published" if it contains a public parameter
            folderTextField.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iFolderPublishable));
            folderTextField.AddPopupMenuItem(new JMenuItem(new CopyFolderParameterNameAction()), true);
            folderTextField.AddPopupMenuItem(new JMenuItem(new CopyFolderParameterValueAction()), false);
        }
        // Create a publishable for the file field
        if (allowFileName) {
            // Assigned only in this branch or in the else branch, because a final field must be
            // assigned exactly once on every path.
            iFilePublishable = new FilePublishable(this);
            final SN_TTextField fileTextField = getOutputFileNameField();
            if (fileTextField != null) {
                // A SmartName is present: add both a context menu for publishing and the property change
                // listener for marking the field as "published" if it contains a public parameter
                fileTextField.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iFilePublishable));
                fileTextField.AddPopupMenuItem(new JMenuItem(new CopyFileParameterNameAction()), true);
                fileTextField.AddPopupMenuItem(new JMenuItem(new CopyFileParameterValueAction()), false);
            }
        } else {
            iFilePublishable = null;
        }
        
        // Set the default display names
        setDisplayNames();
        
        // Set default smartname editor
        setSmartNameEditor(SN_TDlg.getDefaultEditor());
    }

    /**
     * No null check is needed here because the constructor always creates the folder publishable.
     */
    public boolean getAllowFolderPublicParameterSupport() {
        return iFolderPublishable.getAllowPublicParameterSupport();
    }

    public String getFolderDisplayName() {
        return iFolderPublishable.getDisplayName();
    }

    public void setAllowFolderPublicParameterSupport(final boolean aAllow) {
        iFolderPublishable.setAllowPublicParameterSupport(aAllow);
    }

    public void setFolderDisplayName(final String aDisplayName) {
        iFolderPublishable.setDisplayName(aDisplayName);
    }

    public void setPublicParametersModel(final TGFS_TPublicParametersModel aModel) {
        // The identity check makes a repeated set of the same model a no-op; passing null clears
        // the field without calling anything on the publishables.
        if (iPublicParametersModel != aModel) {
            iPublicParametersModel = aModel;
            if (aModel != null) {
                iFolderPublishable.activate();
            }
            // The file publishable is activated only if this panel has a file field.
            if ((aModel != null) && (iFilePublishable != null)) {
                iFilePublishable.activate();
            }
        }
    }

    /**
     * Subclasses may override this; the copy-name action copies only the text after the last '/',
     * so "/TaskInfo/OutputDir_TE" becomes "OutputDir_TE".
     */
    protected String getFolderOptionName() {
        return "/TaskInfo/OutputDir_TE";
    }

    protected String getFileOptionName() {
        return "/TaskInfo/OutputName_TE";
    }

    protected TGFS_TOutputSpecPanel createFolderEditorComponent() {
        // The folder editor copies only the relative and template flags, and turns split and file
        // name off; it is directory-only when this panel splits or is itself directory-only.
        final TGFS_TOutputSpecPanel panel = new TGFS_TOutputSpecPanel(getAllowRelative(), false, getAllowTemplate(), false);
        panel.SetDirOnly(getSplit() || getDirOnly());
        if (panel.getAllowTemplate()) {
            try {
                // The template name comes from this panel's smart-name model; on any exception the
                // trace is printed and the panel is returned without a template.
                panel.allowTemplate(getSNModel().GetTName());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return panel;
    }

    protected TGFS_TOutputSpecPanel createFileEditorComponent() {
        // The file editor turns the file name on and hides the folder, so only the name field is
        // editable.
        final TGFS_TOutputSpecPanel panel = new TGFS_TOutputSpecPanel(getAllowRelative(), false, getAllowTemplate(), true);
        panel.SetDirOnly(false);
        panel.setVisibleFolder(false);
        if (panel.getAllowTemplate()) {
            try {
                panel.allowTemplate(getSNModel().GetTName());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return panel;
    }

    /**
     * Both names are translated through localization keys; the file name is ignored when no file
     * field exists.
     */
    private void setDisplayNames() {
        setFolderDisplayName(Loc.translate("tgf.pubparam.outputdir"));
        setFileDisplayName(Loc.translate("tgf.pubparam.outputname"));
    }

    /**
     * An inner, non-static class, so it calls the possibly overridden getFolderOptionName of the
     * enclosing panel at click time.
     */
    private class  CopyFolderParameterNameAction extends AbstractAction {
        public CopyFolderParameterNameAction() {
            putValue(NAME, Loc.translate("tgf.mi.copyparametername"));
        }

        @Override
        public void actionPerformed(final ActionEvent aEvent) {
            final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            String optionName = getFolderOptionName();
            int index = optionName.lastIndexOf((int) '/');
            // With no '/' the index is -1, and the whole option name is copied unchanged.
            if (index >= 0) {
                optionName = optionName.substring(index + 1);
            }
            // A null owner means no callback runs when another program replaces the clipboard
            // contents.
            clipboard.setContents(new StringSelection(optionName), null);
        }
    }

    private class  CopyFolderParameterValueAction extends AbstractAction {
        public CopyFolderParameterValueAction() {
            putValue(NAME, Loc.translate("tgf.mi.copyparametervalue"));
        }

        @Override
        public void actionPerformed(final ActionEvent aEvent) {
            // Copies the directory text as it is at click time.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(getOutputDir()), null);
        }
    }

    /**
     * Mirrors CopyFolderParameterNameAction, using getFileOptionName.
     */
    private class  CopyFileParameterNameAction extends AbstractAction {
        public CopyFileParameterNameAction() {
            putValue(NAME, Loc.translate("tgf.mi.copyparametername"));
        }

        @Override
        public void actionPerformed(final ActionEvent aEvent) {
            final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            String optionName = getFileOptionName();
            int index = optionName.lastIndexOf((int) '/');
            if (index >= 0) {
                optionName = optionName.substring(index + 1);
            }
            clipboard.setContents(new StringSelection(optionName), null);
        }
    }

    private class  CopyFileParameterValueAction extends AbstractAction {
        public CopyFileParameterValueAction() {
            putValue(NAME, Loc.translate("tgf.mi.copyparametervalue"));
        }

        @Override
        public void actionPerformed(final ActionEvent aEvent) {
            // Copies the file name text as it is at click time.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(getOutputName()), null);
        }
    }
}
