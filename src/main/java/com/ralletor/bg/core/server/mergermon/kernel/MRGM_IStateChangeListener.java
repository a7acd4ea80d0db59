/*
 * Declares a callback that receives the new merger state as a boolean.
 */
package com.ralletor.bg.core.server.mergermon.kernel;

public interface MRGM_IStateChangeListener {
    public void StateChanged(boolean pNewMergerState);
}
