package com.ralletor.bg.core.server.ui.general.smartnames;

import java.awt.Window;

/**
 * Pluggable editor for the smartnames of a model. Callers test isEditable or isSmartNameEditable
 * before calling editSmartName. The outcome arrives later through the observer, not as a return
 * value, so callers must not expect the edit to be finished when editSmartName returns.
 */
public interface SN_ISmartNameEditor {
    /**
     * Determines whether the template editor supports editing <i>any</i>
     * smartname with the given model.
     * 
     * @param model the model to test, not null
     * @return <code>true</code> if the editor could support editing
     *         smartnames with the given model, <code>false</code> otherwise
     */
    public boolean isEditable(SN_TModel model);
    
    /**
     * Determines whether the template editor supports editing given smartname
     * with given model.
     * 
     * @param smartname the smartname to test, not null
     * @param model the model of the smartname to test, not null
     * @return <code>true</code> if the editor supports editing the named
     *         smartname with the given model, <code>false</code> otherwise
     */
    public boolean isSmartNameEditable(String smartname, SN_TModel model);
    
    /**
     * Shows the template editor and starts editing given named smartname with
     * given model.  When the editor stops editing due to click on OK, the
     * editor should call {@link SN_ISmartNameEditorObserver#editingStopped(String)}
     * on the given observer to inform them about the result.  When the editor
     * stops editing due to click on Cancel, the editor should call
     * {@link SN_ISmartNameEditorObserver#editingCanceled()} on the given
     * observer to inform them about the cancellation.
     * 
     * <p>Note that clients of this interface should check with
     * {@link #isSmartNameEditable(String, SN_TModel)} first to determine
     * whether the smartname is supported for editing with given model.
     * 
     * @param dialog the parent dialog, can be <code>null</code> if there is
     *               none
     * @param smartname the name of the smartname to edit, not null
     * @param model the model for the smartname, not null
     * @param observer the observer that wants to be informed when the editor
     *        has finished editing the smartname, not null
     */
    public void editSmartName(Window dialog, String smartname, SN_TModel model, SN_ISmartNameEditorObserver observer);
}
