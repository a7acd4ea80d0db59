/*
 * Lays out two components side by side or one above the other, with a separator between them and a
 * padding gap on each side of it. The group sits in an inner panel held in a single GridBagLayout
 * cell, so the anchor decides where the group rests when the panel is larger than the group. The
 * shorter constructors default to the northwest corner and a 10-pixel padding.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

//-------------------------------------------------------------------------------------
public class BG_TSeparatorPanel extends JPanel {
  /**
   * Orientation values; any value other than HORIZONTAL stacks the components vertically.
   */
  public static final int HORIZONTAL = 1;
  public static final int VERTICAL   = 2;

  /**
   * Anchor names mapped directly onto GridBagConstraints values.
   */
  public static final int CENTER_ANCHOR    = GridBagConstraints.CENTER;
  public static final int NORTH_ANCHOR     = GridBagConstraints.NORTH;
  public static final int NORTHEAST_ANCHOR = GridBagConstraints.NORTHEAST;
  public static final int EAST_ANCHOR      = GridBagConstraints.EAST;
  public static final int SOUTHEAST_ANCHOR = GridBagConstraints.SOUTHEAST;
  public static final int SOUTH_ANCHOR     = GridBagConstraints.SOUTH;
  public static final int SOUTHWEST_ANCHOR = GridBagConstraints.SOUTHWEST;
  public static final int WEST_ANCHOR      = GridBagConstraints.WEST;
  public static final int NORTHWEST_ANCHOR = GridBagConstraints.NORTHWEST;

  /**
   * Inner panel that holds both components, the struts and the separator; the outer panel only
   * positions it.
   */
  private JPanel iDummy = new JPanel();

  //-------------------------------------------------------------------------------------------
  /**
   * Constructor
   *
   * @param aOrientation The orientation
   * @param aAnchor The anchor
   * @param aPadding The split padding
   * @param aLeftComponent The left component
   * @param aRightComponent The right component
   */
  //-------------------------------------------------------------------------------------------------
  public BG_TSeparatorPanel(int aOrientation, int aAnchor, int aPadding, Component aLeftComponent, Component aRightComponent) {
    GridBagLayout       l = new GridBagLayout();
    GridBagConstraints  c = new GridBagConstraints();

    setLayout(l);

    c.gridx   = 0;
    c.gridy   = 0;
    // Weight 1 gives this lone cell all the spare space while fill stays NONE, so the inner panel
    // keeps its preferred size and the anchor places it within the cell.
    c.weightx = 1;
    c.weighty = 1;
    c.anchor  = aAnchor;

    l.setConstraints(iDummy, c);
    add(iDummy);

    if (aOrientation == HORIZONTAL) {
      iDummy.setLayout(new BoxLayout(iDummy, BoxLayout.X_AXIS));

      iDummy.add(aLeftComponent);
      // Padding goes on both sides of the separator; e.g. 10 leaves 20 pixels plus the separator's
      // width between the two components.
      iDummy.add(Box.createHorizontalStrut(aPadding));
      iDummy.add(new JSeparator(SwingConstants.VERTICAL));
      iDummy.add(Box.createHorizontalStrut(aPadding));
      iDummy.add(aRightComponent);
    } else {
      iDummy.setLayout(new BoxLayout(iDummy, BoxLayout.Y_AXIS));

      // In the vertical case the left component goes on top and the right one below it.
      iDummy.add(aLeftComponent);
      iDummy.add(Box.createVerticalStrut(aPadding));
      iDummy.add(new JSeparator(SwingConstants.HORIZONTAL));
      iDummy.add(Box.createVerticalStrut(aPadding));
      iDummy.add(aRightComponent);
    }
  }

  //-------------------------------------------------------------------------------------------
  /**
   * Constructor
   *
   * @param aOrientation The orientation
   * @param aPadding The split padding
   * @param aLeftComponent The left component
   * @param aRightComponent The right component
   */
  //-------------------------------------------------------------------------------------------------
  public BG_TSeparatorPanel(int aOrientation, int aPadding, Component aLeftComponent, Component aRightComponent) {
    // The group rests in the top-left corner.
    this(aOrientation, NORTHWEST_ANCHOR, aPadding, aLeftComponent, aRightComponent);
  }

  //-------------------------------------------------------------------------------------------
  /**
   * Constructor
   *
   * @param aOrientation The orientation
   * @param aLeftComponent The left component
   * @param aRightComponent The right component
   */
  //-------------------------------------------------------------------------------------------------
  public BG_TSeparatorPanel(int aOrientation, Component aLeftComponent, Component aRightComponent) {
    this(aOrientation, NORTHWEST_ANCHOR, 10, aLeftComponent, aRightComponent);
  }
}
//-------------------------------------------------------------------------------------------
