/*
 * Shows an output folder field and, optionally, an output file name field, and lets each one be
 * published as a public parameter. The constructor always builds a folder publishable and builds a
 * file publishable only when a file field is requested. Each publishable gets a property-change
 * handler on its text field. setPublicParametersModel stores the shared model, which both
 * publishables read back from the panel, and activates them when a non-null model arrives. When a
 * publishable is edited, it builds a fresh, narrower copy of this panel and moves the value in and
 * out through the panel's output directory or output name accessors.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;

import java.awt.event.MouseListener;

public class TGFS_TOutputSpecPanel extends BG_TBG_TURL
{
    // ------ Attributes --------------------------------------------------

    private final FolderPublishable iFolderPublishable;
    /**
     * Null when the panel was built without a file field; every file-related accessor below checks
     * for this and then does nothing or returns a neutral value.
     */
    private final FilePublishable iFilePublishable;

    /**
     * Public parameters model shared with both publishables; it stays null until
     * setPublicParametersModel is called.
     */
    private TGFS_TPublicParametersModel iPublicParametersModel;


    // ------ Constructor(s) ----------------------------------------------

    public TGFS_TOutputSpecPanel(final boolean pAllowRelative)
    {
        // Folder-only panel: multiple selection, templates and the file field are all off.
        this(pAllowRelative, false, false, false);
    }


    public TGFS_TOutputSpecPanel(final boolean pAllowRelative,
                                 final boolean pAllowMultiple,
                                 final boolean pAllowTemplate,
                                 final boolean pWithFile)
    {
        // Same as the four-flag form but never allows an unset value.
        this(pAllowRelative, pAllowMultiple, pAllowTemplate, pWithFile, false);
    }


    public TGFS_TOutputSpecPanel(final boolean pAllowRelative,
                                 final boolean pAllowMultiple,
                                 final boolean pAllowTemplate,
                                 final boolean pWithFile,
                                 final boolean pAllowUnset)
    {
        super(pAllowRelative, pAllowMultiple, pAllowTemplate, pWithFile, pAllowUnset);
        // Width hint for the text fields; it is set before the publishables are attached to those
        // fields.
        setColumns(20);

        // Created unconditionally, so the folder accessors below can call it without a null check.
        iFolderPublishable = new FolderPublishable(this);
        final SN_TTextField outDirSNTextField = getOutputDirectoryField();
        // The base panel may not expose a folder field, so the change handler is attached only
        // when one exists.
        if (outDirSNTextField != null)
        {
            outDirSNTextField.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iFolderPublishable));
        }

        if (pWithFile)
        {
            // A file publishable exists only when the panel was asked for a file field; even then
            // the handler is attached only if that field is present.
            iFilePublishable = new FilePublishable(this);
            final SN_TTextField outFileNameSNTextField = getOutputFileNameField();
            if (outFileNameSNTextField != null)
            {
                outFileNameSNTextField.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iFilePublishable));
            }
        }
        else
        {
            // Assigned explicitly because the field is final and must be set on every constructor
            // path.
            iFilePublishable = null;
        }

        // This must run after both publishables exist; without a file field the file display name
        // call does nothing.
        setDisplayNames();
        setSmartNameEditor(SN_TDlg.getDefaultEditor());
    }


    // ------ Accessing ---------------------------------------------------


    public boolean getAllowFilePublicParameterSupport()
    {
        // Reports false when there is no file field, so callers need no null check of their own.
        return (iFilePublishable == null ? false : iFilePublishable.getAllowPublicParameterSupport());
    }


    public String getFileDisplayName()
    {
        // Returns null when the panel has no file field.
        return (iFilePublishable == null ? null : iFilePublishable.getDisplayName());
    }


    /**
     * Has no effect on a panel without a file field.
     */
    public void setAllowFilePublicParameterSupport(final boolean pSupported)
    {
        if (iFilePublishable != null)
        {
            iFilePublishable.setAllowPublicParameterSupport(pSupported);
        }
    }


    public void setFileDisplayName(final String pDisplayName)
    {
        if (iFilePublishable != null)
        {
            iFilePublishable.setDisplayName(pDisplayName);
        }
    }


    public boolean getAllowFolderPublicParameterSupport()
    {
        return iFolderPublishable.getAllowPublicParameterSupport();
    }


    public String getFolderDisplayName()
    {
        return iFolderPublishable.getDisplayName();
    }


    public void setAllowFolderPublicParameterSupport(final boolean pSupported)
    {
        iFolderPublishable.setAllowPublicParameterSupport(pSupported);
    }


    public void setFolderDisplayName(final String pDisplayName)
    {
        iFolderPublishable.setDisplayName(pDisplayName);
    }


    /**
     * Compares by identity, so passing the current model again does nothing. A new non-null model
     * activates the folder publishable, and the file publishable too when it exists. Passing null
     * only clears the field.
     */
    public void setPublicParametersModel(final TGFS_TPublicParametersModel pPublicParametersModel)
    {
        if (iPublicParametersModel != pPublicParametersModel)
        {
            iPublicParametersModel = pPublicParametersModel;
            if (pPublicParametersModel != null)
            {
                iFolderPublishable.activate();
            }
            if (pPublicParametersModel != null && iFilePublishable != null)
            {
                iFilePublishable.activate();
            }
        }
    }


    /**
     * Option key reported by the folder publishable; it is protected so that a subclass can supply
     * a different key.
     */
    protected String getFolderOptionName()
    {
        return "/TaskInfo/OutputDir_TE";
    }


    /**
     * Option key reported by the file publishable.
     */
    protected String getFileOptionName()
    {
        return "/TaskInfo/OutputName_TE";
    }

    /**
     * Builds a separate folder-only panel for the public-parameter editor. It copies the relative
     * and template flags and turns off multiple selection and the file field. The copy is limited
     * to folders when this panel is split or already directory-only.
     */
    protected TGFS_TOutputSpecPanel createFolderEditorComponent()
    {
        final TGFS_TOutputSpecPanel pathPanel = new TGFS_TOutputSpecPanel(getAllowRelative(), false, getAllowTemplate(), false);
        pathPanel.SetDirOnly(getSplit() || getDirOnly());

        if (pathPanel.getAllowTemplate())
        {
            // The template name comes from this panel's smart-name model. Any failure is printed,
            // and the panel is still returned without the template applied.
            try
            {
                pathPanel.allowTemplate(getSNModel().GetTName());
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
        }

        return pathPanel;
    }


    protected TGFS_TOutputSpecPanel createFileEditorComponent()
    {
        // The editor copy has a file field but hides the folder part and turns off directory-only
        // mode, so only the name can be edited.
        final TGFS_TOutputSpecPanel pathPanel = new TGFS_TOutputSpecPanel(getAllowRelative(), false, getAllowTemplate(), true);
        pathPanel.SetDirOnly(false);
        pathPanel.setVisibleFolder(false);

        if (pathPanel.getAllowTemplate())
        {
            try
            {
                pathPanel.allowTemplate(getSNModel().GetTName());
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
        }

        return pathPanel;
    }


    // ------ Utilities ---------------------------------------------------

    private void setDisplayNames()
    {
        // Called from the constructor; the file display name is dropped when there is no file
        // field.
        setFolderDisplayName(Loc.translate("tgf.pubparam.outputdir"));
        setFileDisplayName(Loc.translate("tgf.pubparam.outputname"));
    }

    // ------ Inner Classes -----------------------------------------------

    private static class FolderPublishable
            extends TGFS_TAbstractPublishable
    {
        public FolderPublishable(final TGFS_TOutputSpecPanel pComponent)
        {
            super(pComponent);
        }


        /**
         * The parameter is typed as smart text when the panel allows templates and as a plain
         * string otherwise.
         */
        protected AT_ITypeInfo createTypeInfo()
        {
            final TGFS_TOutputSpecPanel outputSpecPanel = (TGFS_TOutputSpecPanel) getComponent();
            return new AT_TSimpleType(outputSpecPanel.getAllowTemplate() ? AT_TSimpleType.Type.SmartText : AT_TSimpleType.Type.String);
        }


        /**
         * Goes through the panel's overridable getFolderOptionName rather than holding a key of
         * its own.
         */
        public String getOptionName()
        {
            final TGFS_TOutputSpecPanel outputSpecPanel = (TGFS_TOutputSpecPanel) getComponent();
            return outputSpecPanel.getFolderOptionName();
        }


        /**
         * After the base registration, the listener is added to the folder field and then removed
         * from the panel. It ends up on the folder field only, so the file part does not trigger
         * the folder's popup.
         */
        protected void addPublicParameterMouseListener(final MouseListener pMouseListener)
        {
            super.addPublicParameterMouseListener(pMouseListener);
            ((TGFS_TOutputSpecPanel) getComponent()).addFolderMouseListener(pMouseListener);
            getComponent().removeMouseListener(pMouseListener);
        }


        /**
         * Undoes the registration in reverse order: first the folder field, then whatever the base
         * class registered.
         */
        protected void removePublicParameterMouseListener(final MouseListener pMouseListener)
        {
            ((TGFS_TOutputSpecPanel) getComponent()).removeFolderMouseListener(pMouseListener);
            super.removePublicParameterMouseListener(pMouseListener);
        }


        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            // The nested class can read the panel's private field directly, so both publishables
            // always see the model that was set most recently.
            return ((TGFS_TOutputSpecPanel) getComponent()).iPublicParametersModel;
        }


        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            // Each call builds a new editor panel, so no state carries over from one editing
            // session to the next.
            final TGFS_TOutputSpecPanel pathPanel = ((TGFS_TOutputSpecPanel) getComponent()).createFolderEditorComponent();
            return new FolderEditor(pathPanel);
        }
    }


    private static class FolderEditor
            extends TGFS_TAbstractPublishableEditor
    {
        public FolderEditor(final TGFS_TOutputSpecPanel pPathPanel)
        {
            super(pPathPanel);
        }


        /**
         * Reads the value edited in the folder-only panel as the folder string.
         */
        protected Object launch()
        {
            return ((TGFS_TOutputSpecPanel) getEditorComponent()).getOutputDir();
        }


        /**
         * Expects a String, or null; any other type fails the cast.
         */
        protected void update(final Object pValue)
        {
            ((TGFS_TOutputSpecPanel) getEditorComponent()).setOutputDir((String) pValue);
        }
    }


    private static class FilePublishable extends TGFS_TAbstractPublishable
    {
        public FilePublishable(final TGFS_TOutputSpecPanel pComponent)
        {
            super(pComponent);
        }


        protected AT_ITypeInfo createTypeInfo()
        {
            final TGFS_TOutputSpecPanel outputSpecPanel = (TGFS_TOutputSpecPanel) getComponent();
            // Same typing rule as the folder publishable: smart text when templates are allowed,
            // otherwise string.
            return new AT_TSimpleType(outputSpecPanel.getAllowTemplate() ? AT_TSimpleType.Type.SmartText : AT_TSimpleType.Type.String);
        }


        public String getOptionName()
        {
            final TGFS_TOutputSpecPanel outputSpecPanel = (TGFS_TOutputSpecPanel) getComponent();
            return outputSpecPanel.getFileOptionName();
        }


        /**
         * Mirrors the folder version but moves the listener onto the file name field.
         */
        protected void addPublicParameterMouseListener(final MouseListener pMouseListener)
        {
            super.addPublicParameterMouseListener(pMouseListener);
            ((TGFS_TOutputSpecPanel) getComponent()).addFileMouseListener(pMouseListener);
            getComponent().removeMouseListener(pMouseListener);
        }


        /**
         * Detaches from the file name field before the base removal.
         */
        protected void removePublicParameterMouseListener(final MouseListener pMouseListener)
        {
            ((TGFS_TOutputSpecPanel) getComponent()).removeFileMouseListener(pMouseListener);
            super.removePublicParameterMouseListener(pMouseListener);
        }


        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            return ((TGFS_TOutputSpecPanel) getComponent()).iPublicParametersModel;
        }


        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            // A fresh file-name editor panel is built on every call.
            final TGFS_TOutputSpecPanel pathPanel = ((TGFS_TOutputSpecPanel) getComponent()).createFileEditorComponent();
            return new FileEditor(pathPanel);
        }
    }


    private static class FileEditor extends TGFS_TAbstractPublishableEditor
    {
        public FileEditor(final TGFS_TOutputSpecPanel pPathPanel)
        {
            super(pPathPanel);
        }


        protected Object launch()
        {
            // Reads the edited file name rather than the folder.
            return ((TGFS_TOutputSpecPanel) getEditorComponent()).getOutputName();
        }


        /**
         * Writes the value back as the output name; the value must be a String or null.
         */
        protected void update(final Object pValue)
        {
            ((TGFS_TOutputSpecPanel) getEditorComponent()).setOutputName((String) pValue);
        }
    }
}
