/*
 * A transparent panel that places its children in a row with BG_TParameterBoxLayout. The gap and
 * baseline calls are passed on to that layout. Enabling or disabling the box reaches its direct
 * children too.
 */
package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;

import java.awt.Component;
import java.awt.LayoutManager;

public class BG_TParameterBox extends BG_TInsetablePanel {

  public BG_TParameterBox() {
    this(0);
  }

  public BG_TParameterBox(int aGap) {
    super();

    setOpaque(false);

    setLayout(new BG_TParameterBoxLayout(aGap));
  }

  /**
   * Throws IllegalStateException if another layout manager has replaced the default one.
   */
  public void setGap(int aGap) {
    LayoutManager manager = getLayout();
    
    if (!(manager instanceof BG_TParameterBoxLayout)) {
      throw new IllegalStateException("Gap requires a BG_TParameterBoxLayout to be installed.");
    }
    
    ((BG_TParameterBoxLayout)manager).setGap(aGap);
  }
  
  /**
   * Throws IllegalStateException under the same condition as setGap.
   */
  public int getGap() {
    LayoutManager manager = getLayout();
    
    if (!(manager instanceof BG_TParameterBoxLayout)) {
      throw new IllegalStateException("Gap requires a BG_TParameterBoxLayout to be installed.");
    }
    
    return ((BG_TParameterBoxLayout)manager).getGap();
  }

  @Override
  public int getBaseline(int aWidth, int aHeight) {
    // Falls back to the panel's own baseline when a different layout manager is installed.
    LayoutManager manager = getLayout();
    
    if (!(manager instanceof BG_TParameterBoxLayout)) {
      return super.getBaseline(aWidth, aHeight);
    }
    else {
      return ((BG_TParameterBoxLayout)manager).getBaseline(this, aWidth, aHeight);
    }
  }

  @Override
  public void setEnabled(boolean aEnable) {
    // Only direct children are changed here; nested children follow only if their own setEnabled
    // passes it on.
    Component[] components = getComponents();

    for (Component component : components) {
      component.setEnabled(aEnable);
    }

    super.setEnabled(aEnable);
  }
}
