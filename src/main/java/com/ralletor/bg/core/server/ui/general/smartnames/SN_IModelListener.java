package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.templatenames.T_TName;

/**
 * Told by SN_TModel about what happens to its smart names, so that text fields and dialogs
 * sharing the model stay in step.
 */
public interface SN_IModelListener
{
    /**
     * A smart name was chosen for insertion (menu, dialog).
     *
     * @param aSmartName the smart name
     * @param aTxfID the id of the text field that is active (SN_TModel.GetActiveTextField), the
     *        one that should insert it; -1 when none is
     */
    public void SmartNameInserted(SmartName aSmartName, int aTxfID);

    /**
     * A smart name was selected, e.g. in the smart names dialog.
     */
    public void SmartNameSelected(SmartName aSmartName);

    /**
     * URL smart names became allowed or not allowed.
     */
    public void URLAllowed(boolean aAllow);

    /**
     * The model got another set of template names, so all smart names may have changed.
     */
    public void TNameChanged(T_TName aTName);
}
