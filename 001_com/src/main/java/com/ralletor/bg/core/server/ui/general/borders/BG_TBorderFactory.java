/*
 * Supplies the borders used across the UI. The segmented gradient, rounded and table borders are
 * built on first request and held in static fields, so every later call returns that same shared
 * instance. Every other method builds a new border on each call. The titled border depends on the
 * platform: on Mac OS X it uses the custom titled border with its content insets zeroed, and
 * elsewhere a standard Swing titled border.
 */
package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_TRoundedBorder;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class BG_TBorderFactory {

  /**
   * Lazily created on the first call to createSegmentedGradientBorder and returned from then on.
   */
  private static Border mSegmentedGradientBorder; 
  /**
   * Lazily created on the first call to createRoundedBorder and returned from then on.
   */
  private static Border mRoundedBorder;
  /**
   * Lazily created on the first call to createTableBorder and returned from then on.
   */
  private static Border mTableBorder;

  public static Border createDarkGradientBorder() {
    return new BG_TDarkGradientBorder();
  }
  
  public static Border createSegmentedGradientBorder() {
    if( mSegmentedGradientBorder == null ) {
      mSegmentedGradientBorder = new BG_TSegmentedGradientBorder();
    }
    return mSegmentedGradientBorder;
  }

  public static Border createRoundedBorder() {
    if( mRoundedBorder == null ) {
      mRoundedBorder = new BG_TRoundedBorder();
    }
    return mRoundedBorder;
  }
  
  public static Border createTableBorder() {
    if( mTableBorder == null ) {
      mTableBorder = new BG_TTableBorder();
    }
    return mTableBorder;
  }


  public static Border createComponentTitledBorder(Component aParent, JComponent aTitleComponent, Border aDelegate) {
    return new ComponentTitledBorder(aParent, aTitleComponent, aDelegate);
  }

  /**
   * Creates a BG_TTitledBorder with default settings for the color and font, and with the given title.
   * @param aTitle The border title, or null if the border should not have a title
   * @return the formatted border
   */
  public static Border createDefaultTitledBorder(String aTitle) {
    return new BG_TTitledBorder(aTitle);
  }

  public static Border createDefaultTabBorder() {
    return new BG_TDefaultTabBorder();
  }

  public static Border createTitledBorder(String aTitle) {
    // On Mac OS X the content insets are cleared, so only the custom border's fixed and title
    // insets remain.
    if (BG_TSystem.MAC_OS_X) {
      Border border = new BG_TTitledBorder(aTitle);
      ((BG_TTitledBorder) border).setContentInsets(new Insets(0, 0, 0, 0));
      return border;
    } else {
      return new TitledBorder(aTitle);
    }
  }

  public static Border createBottomShadowBorder() {
    return new BG_TBottomShadowBorder();
  }
}
