/*
 * Holds the flags for a ticket view: whether it is editable, whether output context may change,
 * and two three-state ticket markers.
 */
package com.ralletor.bg.core.server.ui.tgf;

public class TGFS_TViewOptionsModel {
    private boolean mOutputContextChangesAllowed = true;
    private boolean mEditable = true;
    /**
     * The boxed flags stay null until they are set, so callers can tell "unknown" apart from true
     * or false.
     */
    private Boolean mPersistedTicket = null;
    private Boolean mReferencedTicket = null;

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    public void setOutputContextChangesAllowed(boolean allowed) {
        mOutputContextChangesAllowed = allowed;
    }

    /**
     * Editability gates this flag: after setEditable(false) it returns false even if output
     * context changes were allowed.
     */
    public boolean areOutputContextChangesAllowed() {
        return mEditable && mOutputContextChangesAllowed;
    }

    public boolean isEditable() {
        return mEditable;
    }

    @Deprecated
    public void setPersistedTicket(Boolean isPersisted) {
        mPersistedTicket = isPersisted;
    }

    @Deprecated
    public Boolean isPersistedTicket() {
        return mPersistedTicket;
    }

    public Boolean isReferencedTicket() {
    	return mReferencedTicket;
    }

    public void setReferencedTicket(Boolean referenced) {
    	mReferencedTicket = referenced;
    }
}
