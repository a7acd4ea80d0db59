/*
 * Contract for a freeable option editor: it reports layout hints, exposes its Swing component,
 * loads an option through update, returns values through getOption or launch, and notifies
 * option-change listeners.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import javax.swing.JComponent;

public interface TGFS_ISimpleUI extends BG_IFreeable
{
    public boolean needsLabel();
    public boolean fillHorizontal();
    public boolean restrictWidth();
    public JComponent getUI();
    public void update(Object anOption);
    public Object launch();
    public Object getOption();

    public void addOptionChangeListener(TGF_IOptionChangeListener aListener);
    public void removeOptionChangeListener(TGF_IOptionChangeListener aListener);
}
