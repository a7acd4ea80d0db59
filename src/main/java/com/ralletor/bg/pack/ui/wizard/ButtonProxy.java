package com.ralletor.bg.pack.ui.wizard;

/**
 * The interface that buttons must implement so that wizard pages can manipulate
 * which buttons are shown and enabled. All wizard buttons are represented by
 * ButtonProxy objects, so implementations can treat the button differently if
 * that's what the underlying native platform needs.
 * 
 */
interface ButtonProxy {

    public void setEnabled(boolean enabled);

    public void requestFocus();

    public boolean ownsFocus();

    /**
     * click may act later rather than at once; both shown implementations queue the action.
     */
    public void click();
}
