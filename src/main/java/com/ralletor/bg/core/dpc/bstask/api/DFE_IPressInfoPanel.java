/*
 * Plugin-supplied Swing panel showing press information, bound to a press handler.
 */
package com.ralletor.bg.core.dpc.bstask.api;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;

import javax.swing.JPanel;

public interface DFE_IPressInfoPanel
{




   public void setPressHandler(DFE_IPressHandler pressHandler);

   public JPanel getPanel();
}
