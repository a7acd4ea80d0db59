/*
 * Event holding the tokens selected after a caret change; the array is stored and returned just as
 * it was passed in.
 */
package com.ralletor.bg.core.server.ui.general;

import java.util.EventObject;

class BG_TTokenSelectionEvent
    extends EventObject {

    private BG_TAbstractToken[] mSelectedTokens;
    
    public BG_TTokenSelectionEvent(Object source, BG_TAbstractToken[] selectedTokens) {
        super(source);
        mSelectedTokens = selectedTokens;
    }
    
    public BG_TAbstractToken[] getSelectedTokens() {
        return mSelectedTokens;
    }
}
