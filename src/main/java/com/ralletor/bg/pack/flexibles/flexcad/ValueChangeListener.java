package com.ralletor.bg.pack.flexibles.flexcad;

/**
 * A true return reports that the value really changed.
 */
interface ValueChangeListener {
    // returns: changed or not. 
    public boolean valueChanged();
}
