/*
 * Plugin-supplied Swing panel showing DFE information; setDfe supplies its handler factory.
 */
package com.ralletor.bg.core.dpc.bstask.api;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory;

import javax.swing.JPanel;

public interface DFE_IDfeInfoPanel
{



   public void setDfe(DFE_IHandlerFactory dfeHandlerFactory);


   public JPanel getPanel();
}
