package com.ralletor.bg.core.server.ui.general.smartnames;

/**
 * Receives the outcome of SN_ISmartNameEditor.editSmartName. In editingStopped, a null or empty
 * result means the smartname was deleted, which differs from a cancel.
 */
public interface SN_ISmartNameEditorObserver {
    /**
     * Called by the {@link SN_ISmartNameEditor} when editing of a smartname has
     * finished due to click on OK.  The editor may have changed or deleted the
     * edited smartname in the model.  It is recommended to take action (e.g. 
     * insert editedSmartName in some document) only if it is not the empty
     * string.  The observer should release all references to the passed
     * editedSmartName as this a temporary object.
     * 
     * @param editedSmartName the data of the edited smartname as a formated
     *        string, <code>null</code> or empty if the edited smartname was
     *        deleted
     */
    public void editingStopped(String editedSmartName);
    
    /**
     * Called by the {@link SN_ISmartNameEditor} when editing of a smartname has
     * been canceled.
     */
    public void editingCanceled();
}
